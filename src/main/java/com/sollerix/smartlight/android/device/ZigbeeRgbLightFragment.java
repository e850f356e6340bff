/*
 * Zigbee variant of the RGB light screen that sends colour and brightness only when a drag ends,
 * not while it moves. Each send starts the state-retrieval timer. A retrieved state then triggers
 * a background re-send of its RGB mode.
 */
package com.sollerix.smartlight.android.device;

import android.widget.SeekBar;

import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.utils.ModuleHelper;

public class ZigbeeRgbLightFragment extends RgbLightFragment {
    @Override
    public void onColorChanging(int color) {

    }

    @Override
    public void onColorChangeStop(int color) {
        setRGB(color);
        // Starts the retrieval timer with 5000 so the screen later reads back the device state.
        mRetrieveModuleStateTimer.start(5000, new RetrieveModuleStateParams(true, false, false));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setBrightness(seekBar.getProgress());
        mRetrieveModuleStateTimer.start(5000, new RetrieveModuleStateParams(true, false, false));
    }

    @Override
    protected void writeBackRetrievedModuleState(ModuleStatePlus moduleState) {
        super.writeBackRetrievedModuleState(moduleState);
        swich2RGBMode(moduleState.getRGB());
    }

    private void setBrightness(int value) {
        // The level is sent only while the module is on, but it is saved to the local state either
        // way.
        if (isModuleOpened()) {
            HFLog.d(this, "setBrightness:" + value);
            try {
                mRgbLedController.setRGBLevelAsync(mModule, value);
            } catch (HFIotsException e) {
                e.printStackTrace();
            }
        }

        ModuleStatePlus moduleState = ModuleHelper.getLatestModuleStatePlus(mModule);
        moduleState.setRGBLevel(value);
        ModuleHelper.saveModuleStatePlus(moduleState);
    }

    private void swich2RGBMode(final int rgbType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mode 0 sends nothing.
                if (rgbType == 0) {
                    return;
                }

                // A neighbouring value is sent first and then the mode itself: 3 gives 4 then 3,
                // and -1 gives -2 then -1.
                int[] types = {rgbType + 1, rgbType};
                if (rgbType == -1) {
                    types = new int[]{rgbType - 1, rgbType};
                }
                for (int i = 0; i < types.length; i++) {
                    // Each value gets up to two tries: a true result moves on at once, two false
                    // results also move on, and an exception on the second try stops all remaining
                    // values.
                    for (int j = 0; j < 2; j++) {
                        try {
                            if (mRgbLedController.setRGB(mModule, types[i])) {
                                break;
                            }
                        } catch (HFIotsException e) {
                            e.printStackTrace();

                            if (j == 1) {
                                return;
                            }
                        }
                    }
                }
            }
        }).start();
    }

}
