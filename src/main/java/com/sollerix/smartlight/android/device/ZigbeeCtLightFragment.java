/*
 * CT light fragment for Zigbee modules. It shows the colour temperature bar only for two module
 * type codes. It reverses the bar scale both when showing a state and when sending a change. After
 * a retrieved state is written back, it sets the brightness to a neighbouring value and then back
 * again on a separate thread.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.dto.ModuleStatePlus;

public class ZigbeeCtLightFragment extends CtLightFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //views
        setupViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * setup UI
     */
    private void setupViews() {
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout for other module
        // types.
        if (mModule.getType().intValue() == 196610 ||
                mModule.getType().intValue() == 196640) {
            mColorThermometrySeekBar.setVisibility(View.VISIBLE);
        } else {
            mColorThermometrySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void showModuleState(ModuleStatePlus moduleStatePlus) {
        super.showModuleState(moduleStatePlus);
        // The bar is updated only while the light is on. Its scale is reversed; for example a
        // colour temperature of 30 puts the bar at 70.
        if (moduleStatePlus.isOpen()) {
            mColorThermometrySeekBar.setProgress(
                    100 - moduleStatePlus.getColorTemperature());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBackRetrievedModuleState(ModuleStatePlus moduleStatePlus) {
        super.writeBackRetrievedModuleState(moduleStatePlus);
        // Runs the brightness step with the brightness just retrieved.
        swich2CtMode(moduleStatePlus.getBrightness());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void changeColorTemperature(int progress, boolean isSkipable) {
        // Reverses the bar value back before sending; a bar position of 70 sends 30, matching
        // showModuleState.
        super.changeColorTemperature(100 - progress, isSkipable);
    }

    /**
     * Sets the brightness to a neighbouring value and then back to the original one,
     * trying each step up to twice.
     */
    private void swich2CtMode(final int original) {
        // The setBrightness calls run one after another on their own thread, off the caller's
        // thread.
        Thread forceSet = new Thread(new Runnable() {
            @Override
            public void run() {
                // A brightness of 0 is skipped entirely.
                if (original != 0) {
                    int[] tempValues = new int[]{original + 1, original};
                    // The neighbouring value is one above the original, except at 100 where it is
                    // one below; for example 40 sends 41 then 40, and 100 sends 99 then 100.
                    if (original == 100) {
                        tempValues = new int[]{original - 1, original};
                    }
                    for (int j = 0; j < tempValues.length; j++) {
                        // Up to two tries per value; success moves on to the next value. Two false
                        // results also move on, but an exception on the second try ends the thread
                        // and skips any remaining value.
                        for (int i = 0; i < 2; i++) {
                            try {
                                boolean success = mBrightnessController.setBrightness(mModule, tempValues[j]);
                                if (success) {
                                    break;
                                }
                            } catch (HFIotsException e) {
                                e.printStackTrace();
                                if (i == 1) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        forceSet.start();
    }
}
