/*
 * Drives a colour-temperature light: a brightness bar and a colour-temperature bar send commands
 * through controllers taken from the inherited mLedContoller, and each new value is written into
 * the module's latest stored state. onViewCreated casts the controllers, adds the layout and wires
 * the views. showModuleState then mirrors reported state onto the bars, enabling them only while
 * the device is open. While a bar is dragged, commands may be throttled and the periodic state
 * refresh is paused; release sends the final value and restarts the refresh five seconds later.
 */
package com.sollerix.smartlight.android.device;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.controler.IBrightnessController;
import com.sollerix.smartlight.controler.ICtLedController;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.widget.ColorThermometryIndicatorView;
import com.sollerix.smartlight.widget.ColorThermometrySeekBar;

public class CtLightFragment extends BaseDeviceControlFragment implements SeekBar.OnSeekBarChangeListener {

    protected IBrightnessController mBrightnessController;
    protected ICtLedController mCtLedController;
    protected SeekBar mBrightnessSeekBar;

    protected ColorThermometrySeekBar mColorThermometrySeekBar;
    protected ViewGroup mViewGroup;
    protected ColorThermometryIndicatorView mColorThermometryIndicatorView;
    /**
     * Time in milliseconds of the last brightness command sent by a throttled call; it starts at
     * 0, so the first throttled call sees a gap equal to the whole current epoch time.
     */
    protected long mLastTimeSetBrightness;

    /**
     * Kept apart from the brightness stamp so the two bars throttle independently of each other.
     */
    protected long mLastTimeSetColorTemperature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewGroup = (ViewGroup) view;
        // This cast is unconditional, so the inherited controller must implement
        // IBrightnessController; the colour-temperature controller is optional and stays null
        // otherwise.
        mBrightnessController = (IBrightnessController) mLedContoller;
        if (mLedContoller instanceof ICtLedController) {
            mCtLedController = (ICtLedController) mLedContoller;
        }

        setContentBackgroundResource(R.drawable.bgd_device_control_panel);
        this.addContentView(R.layout.fragment_ct_light);
        // Runs after the layout is added, since it looks up the bars and the indicator by id under
        // the root view.
        setupViews(mViewGroup);
    }

    private void setupViews(ViewGroup viewGroup) {
        mBrightnessSeekBar = (SeekBar) viewGroup.findViewById(R.id.seekBar_brightness);
        mColorThermometrySeekBar = (ColorThermometrySeekBar) viewGroup.findViewById(R.id.seekBar_color_thermometry);
        mColorThermometryIndicatorView = (ColorThermometryIndicatorView) viewGroup.findViewById(R.id.imageView_color_thermometry_indicator);
        // Controls start disabled with a transparent indicator until showModuleState reports the
        // device open.
        mBrightnessSeekBar.setEnabled(false);
        mColorThermometrySeekBar.setEnabled(false);
        mColorThermometryIndicatorView.setColor(Color.TRANSPARENT);

        // With no module, no listeners are attached, so dragging a bar sends nothing and the bar
        // keeps its layout visibility.
        if (mModule != null) {
            mBrightnessSeekBar.setOnSeekBarChangeListener(this);
            mColorThermometrySeekBar.setOnSeekBarChangeListener(this);
            // Each colour the thermometry bar reports is copied to the indicator, and the bar is
            // redrawn.
            mColorThermometrySeekBar.setOnColorChangedListener(new ColorThermometrySeekBar.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    mColorThermometryIndicatorView.setColor(color);
                    mColorThermometrySeekBar.invalidate();
                }
            });
            // Type 518 shows the bar, and 513 shows it only for a non-virtual module; any other
            // type hides it with INVISIBLE, so its layout space is kept.
            if (mModule.getType().intValue() == 518) {
                mColorThermometrySeekBar.setVisibility(View.VISIBLE);
            } else if (mModule.getType().intValue() == 513 && !ModuleHelper.isVirtualModule(mModule)) {
                mColorThermometrySeekBar.setVisibility(View.VISIBLE);
            } else {
                mColorThermometrySeekBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void showModuleState(ModuleStatePlus moduleStatePlus) {
        super.showModuleState(moduleStatePlus);
        showColorThermometryIndicatorView(moduleStatePlus.isOpen());
        mBrightnessSeekBar.setEnabled(moduleStatePlus.isOpen());
        mColorThermometrySeekBar.setEnabled(moduleStatePlus.isOpen());

        // 将设备状态渲染到相关控件中
        if (moduleStatePlus.isOpen()) {
            mBrightnessSeekBar.setProgress(moduleStatePlus.getBrightness());
            mColorThermometrySeekBar.setProgress(moduleStatePlus.getColorTemperature());
        }
    }

    protected void showColorThermometryIndicatorView(boolean opened) {
        if (opened) {
            mColorThermometryIndicatorView.setVisibility(View.VISIBLE);
            // On opening, the indicator is reset to a fixed colour until the bar's colour listener
            // next reports one.
            mColorThermometryIndicatorView.setColor(Color.parseColor("#c8f9ff"));
        } else {
            mColorThermometryIndicatorView.setVisibility(View.INVISIBLE);
            mColorThermometryIndicatorView.setColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags send commands, so the setProgress calls in showModuleState are not
        // echoed back to the device.
        if (fromUser) {
            if (seekBar == mBrightnessSeekBar) {
                // Throttling is requested only when the module has a non-empty id and no local IP;
                // with a local IP set, every move step sends a command.
                this.changeBrightness(progress, !TextUtils.isEmpty(mModule.getModuleId()) && TextUtils.isEmpty(mModule.getLocalIp()));
            } else if (seekBar == mColorThermometrySeekBar) {
                this.changeColorTemperature(progress, !TextUtils.isEmpty(mModule.getModuleId()) && TextUtils.isEmpty(mModule.getLocalIp()));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 开始调节色温和亮度时，不自动刷新设备状态
        mRetrieveModuleStateTimer.cancel();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == mBrightnessSeekBar) {
            // The release value is sent with isSkipable false, so it reaches the device even if
            // the last move step was dropped.
            this.changeBrightness(seekBar.getProgress(), false);
        } else if (seekBar == mColorThermometrySeekBar) {
            this.changeColorTemperature(seekBar.getProgress(), false);
        }

        // 结束调节色温和亮度时，5秒后自动刷新设备状态
        mRetrieveModuleStateTimer.start(5 * 1000, new RetrieveModuleStateParams(true, false, false));
    }

    /**
     * 调节色温时，如果isSkipable参数为true，则距上次发送色温命令的间隔大于mSkipableTime时才会改变设备色温，
     * 否则每次都会改变设备色温
     *
     * @param colorTemperature 色温值
     * @param isSkipable       是否允许跳过命令的标志
     */
    protected void changeColorTemperature(int colorTemperature, boolean isSkipable) {
        // When the module is not open, no command is sent, but the value is still saved below.
        if (isModuleOpened()) {
            if (isSkipable) {
                long currentTime = System.currentTimeMillis();
                // For example, if mSkipableTime were 300 and the last send was at 1000, a call at
                // 1200 is skipped, while one at 1400 sends and moves the stamp to 1400;
                // unthrottled sends never update the stamp.
                if (currentTime - mLastTimeSetColorTemperature > mSkipableTime) {
                    isSkipable = false;
                    mLastTimeSetColorTemperature = currentTime;
                }
            }
            if (!isSkipable) {
                try {
                    mCtLedController.setColorTemperatureAsync(mModule, colorTemperature);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    // not sent, so not saved as the module's state
                    return;
                }
            }
        }

        // 保存变化后的色温值
        ModuleStatePlus moduleStatePlus = ModuleHelper.getLatestModuleStatePlus(mModule);
        moduleStatePlus.setColorTemperature(colorTemperature);
        ModuleHelper.saveModuleStatePlus(moduleStatePlus);
    }

    /**
     * 调节亮度时，如果isSkipable参数为true，则距上次发送亮度命令的间隔大于mSkipableTime时才会改变设备亮度，
     * 否则每次都会改变设备亮度
     *
     * @param brightness     亮度值
     * @param isSkipable     是否允许跳过命令的标志
     */
    protected void changeBrightness(int brightness, boolean isSkipable) {
        // As with colour temperature, a closed module gets no command but the brightness is still
        // saved.
        if (isModuleOpened()) {
            if (isSkipable) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - mLastTimeSetBrightness > mSkipableTime) {
                    isSkipable = false;
                    mLastTimeSetBrightness = currentTime;
                }
            }
            // Either the call was unthrottled or the interval since the last throttled send has
            // passed.
            if (!isSkipable) {
                try {
                    mBrightnessController.setBrightnessAsync(mModule, brightness);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    // not sent, so not saved as the module's state
                    return;
                }
            }
        }

        // 保存变化后的亮度值
        ModuleStatePlus moduleStatePlus = ModuleHelper.getLatestModuleStatePlus(mModule);
        moduleStatePlus.setBrightness(brightness);
        ModuleHelper.saveModuleStatePlus(moduleStatePlus);
    }
}
