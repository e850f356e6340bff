/*
 * After the superclass writes back a retrieved state, this Wi-Fi RGB light fragment also sends
 * that colour to the module asynchronously, logging an HFIotsException instead of rethrowing it.
 */
package com.sollerix.smartlight.android.device;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.dto.ModuleStatePlus;

public class WifiRgbLightFragment extends RgbLightFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBackRetrievedModuleState(ModuleStatePlus moduleStatePlus) {
        super.writeBackRetrievedModuleState(moduleStatePlus);
        try {
            mRgbLedController.setRGBAsync(mModule, moduleStatePlus.getRGB());
        } catch (HFIotsException e) {
            e.printStackTrace();
        }
    }
}
