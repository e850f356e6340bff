/*
 * Drives the control screen of an RGB light. The ring color picker and the brightness seek bar
 * both feed changeColorBrightness, which scales the picked color by the bar's level, sends the
 * result through the RGB controller and stores the level in the cached module state. While the
 * user drags either control, the module state refresh timer is stopped, and on release the final
 * value is sent unthrottled and the refresh is restarted after 5000 ms. showModuleState enables
 * the controls only when the reported state is open and then moves them to the reported color and
 * level. A mode button, hidden for Zigbee modules, opens the mode settings screen.
 */
package com.sollerix.smartlight.android.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.controler.IRgbLedController;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.widget.RingColorPicker;

public class RgbLightFragment extends BaseDeviceControlFragment implements
        RingColorPicker.OnColorChangedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the inherited controller cast in onCreate, so the base class must supply one that
     * implements IRgbLedController, or the cast throws ClassCastException.
     */
    protected IRgbLedController mRgbLedController;

    protected RingColorPicker mColorPicker;
    protected FrameLayout mColorPickerFrameLayout;
    protected ViewGroup mViewGroup;
    protected SeekBar mBrightnesSeekBar;
    /**
     * Wall-clock time of the last throttled send, which changeColorBrightness uses to allow at
     * most one intermediate send per 250 ms.
     */
    protected long mLastTimeSetRGB;
    private ImageView mRgbModeSettingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the controller exists before any view callback can send a color.
        mRgbLedController = (IRgbLedController) mLedContoller;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The RGB layout is added into the base content before setupViews looks up its views in
        // the fragment root.
        addContentView(R.layout.fragment_rgb_light);
        mViewGroup = (ViewGroup) view;
        setupViews(mViewGroup);
    }

    private void setupViews(ViewGroup viewGroup) {
        mColorPickerFrameLayout = (FrameLayout) viewGroup
                .findViewById(R.id.frameLayout_1);
        mColorPicker = (RingColorPicker) viewGroup
                .findViewById(R.id.ringColorPicker_1);
        mBrightnesSeekBar = (SeekBar) viewGroup
                .findViewById(R.id.seekBar_brightness);
        mRgbModeSettingView = (ImageView) viewGroup
                .findViewById(R.id.imageView_rgb_mode_setting);
        mRgbModeSettingView.setVisibility(mModule.isZigbee() ? View.GONE : View.VISIBLE);
        mRgbModeSettingView.setOnClickListener(this);

        // The controls start disabled with a transparent backdrop until showModuleState reports
        // the light open.
        mColorPicker.setEnabled(false);
        mBrightnesSeekBar.setEnabled(false);
        mColorPickerFrameLayout.setBackgroundColor(Color.TRANSPARENT);
        mColorPicker.setEnabled(false);

        // Listeners are attached only when there is a module, because every callback reads
        // mModule.
        if (mModule != null) {
            mBrightnesSeekBar.setOnSeekBarChangeListener(this);
            mColorPicker.setOnColorChangedListener(this);
        }
    }

    @Override
    public void onColorChangeStart(int rgb) {
        HFLog.d(this, "onColorChangeStart:" + rgb);
        // Stopping the refresh while the finger is down keeps incoming state from moving the
        // picker mid-gesture.
        mRetrieveModuleStateTimer.cancel();
    }

    @Override
    public void onColorChanging(int rgb) {
        HFLog.d(this, "onColorChanging:" + rgb);
        // Intermediate colors may be throttled only when the module has an id and no local IP;
        // otherwise each change is sent.
        changeColorBrightness(rgb, mBrightnesSeekBar.getProgress(),
                !TextUtils.isEmpty(mModule.getModuleId())
                        && TextUtils.isEmpty(mModule.getLocalIp()));

    }

    @Override
    public void onColorChangeStop(int rgb) {
        HFLog.d(this, "onColorChangeStop:" + rgb);
        // The released color is always sent, so the light ends on it even if the last intermediate
        // value was skipped.
        changeColorBrightness(rgb, mBrightnesSeekBar.getProgress(), false);
        mRetrieveModuleStateTimer.start(5000, new RetrieveModuleStateParams(
                true, false, false));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mRetrieveModuleStateTimer.cancel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags send a command, so setProgress from showModuleState does not echo the
        // device state back to it.
        if (fromUser) {
            HFLog.d(this, "onProgressChanged:" + progress);
            changeColorBrightness(mColorPicker.getColor(), progress,
                    !TextUtils.isEmpty(mModule.getModuleId())
                            && TextUtils.isEmpty(mModule.getLocalIp()));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        HFLog.d(this, "onStopTrackingTouch:" + mBrightnesSeekBar.getProgress());
        changeColorBrightness(mColorPicker.getColor(),
                mBrightnesSeekBar.getProgress(), false);
        mRetrieveModuleStateTimer.start(5000, new RetrieveModuleStateParams(
                true, false, false));
    }

    @Override
    protected void showModuleState(ModuleStatePlus moduleStatePlus) {
        super.showModuleState(moduleStatePlus);
        enableColorPicker(moduleStatePlus.isOpen());
        mBrightnesSeekBar.setEnabled(moduleStatePlus.isOpen());
        // Color and level are applied only when open; when closed the controls keep their previous
        // positions while disabled.
        if (moduleStatePlus.isOpen()) {
            mColorPicker.positionColor(moduleStatePlus.getRGB());
            mBrightnesSeekBar.setProgress(moduleStatePlus.getRGBLevel());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mRgbModeSettingView) {
            Intent intent = new Intent(mActivity, RgbModeSettingActivity.class);
            // RgbModeSettingActivity reads the module back under this same key.
            intent.putExtra("EXTRA_MODULE_INFO", mModule);
            startActivity(intent);
        }
    }

    protected void enableColorPicker(boolean enabled) {
        // Resource id 0 clears the backdrop when the picker is disabled.
        mColorPickerFrameLayout
                .setBackgroundResource(enabled ? R.drawable.circle_backlight
                        : 0);
        mColorPicker.setEnabled(enabled);
    }

    protected void setRGB(int rgb) {
        // The command goes out only while the module is open and a thrown exception is only
        // printed, but the color is cached either way so it can be restored later.
        if (isModuleOpened()) {
            HFLog.d(this, "setRGB:" + rgb);
            try {
                mRgbLedController.setRGBAsync(mModule, rgb);
            } catch (HFIotsException e) {
                e.printStackTrace();
            }
        }
        ModuleStatePlus moduleStatePlus = ModuleHelper
                .getLatestModuleStatePlus(mModule);
        moduleStatePlus.setRGB(rgb);
        ModuleHelper.saveModuleStatePlus(moduleStatePlus);
    }

    private void changeColorBrightness(int rgb, int brightness, boolean isSkipable) {
        // Example: last send at 1000 ms; a call at 1200 gives 200, not over 250, so it is skipped;
        // a call at 1300 gives 300, so it is sent and 1300 becomes the new time.
        if (isSkipable) {
            long time = System.currentTimeMillis();
            if (time - mLastTimeSetRGB > 250) {
                isSkipable = false;
                mLastTimeSetRGB = time;
            }
        }

        if (!isSkipable) {
            // The device gets one combined value, and setRGB caches this scaled color rather than
            // the raw picker color.
            setRGB(Transformer.scaleColorWithBrightness(rgb, brightness));
        }
        // The level is cached even when the send was skipped.
        ModuleStatePlus moduleStatePlus = ModuleHelper
                .getLatestModuleStatePlus(mModule);
        moduleStatePlus.setRGBLevel(brightness);
        ModuleHelper.saveModuleStatePlus(moduleStatePlus);
    }
}
