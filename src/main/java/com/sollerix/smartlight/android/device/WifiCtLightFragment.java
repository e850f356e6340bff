/*
 * After the superclass writes back a retrieved state, this Wi-Fi CT light fragment also sends that
 * brightness to the module asynchronously, logging an HFIotsException instead of rethrowing it.
 */
package com.sollerix.smartlight.android.device;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.dto.ModuleStatePlus;

public class WifiCtLightFragment extends CtLightFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBackRetrievedModuleState(ModuleStatePlus moduleStatePlus) {
        super.writeBackRetrievedModuleState(moduleStatePlus);
        try {
            mBrightnessController.setBrightnessAsync(mModule, moduleStatePlus.getBrightness());
        } catch (HFIotsException e) {
            e.printStackTrace();
        }
    }
}
