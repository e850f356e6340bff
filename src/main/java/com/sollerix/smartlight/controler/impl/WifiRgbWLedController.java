/*
 * Controls an RGBW light over Wi-Fi. Colour and on/off reuse the RGB controller, while brightness
 * calls go through an inner WifiBrightnessController. That inner controller's getState calls back
 * into this outer object, so brightness reads come from the fifth payload byte of the RGB state
 * reply. Brightness writes send the shared FE06 brightness command.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbWLedController;
import com.sollerix.smartlight.controler.ModuleState;

/**
 * RGBW LED over Wi-Fi; brightness commands go through a separate brightness controller.
 */
public class WifiRgbWLedController extends WifiRgbLedController implements IRgbWLedController {

    /**
     * This getState is the RGB state query of the outer controller, whose reply also carries the
     * brightness.
     */
    private WifiBrightnessController brightnessController =
            new WifiBrightnessController() {
                @Override
                public ModuleState getState(Module module) throws HFIotsException {
                    return WifiRgbWLedController.this.getState(module);
                }
            };

    @Override
    public boolean setBrightness(Module module, int brightness) throws HFIotsException {
        return this.brightnessController.setBrightness(module, brightness);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness, AsyncMessageCallback event) throws HFIotsException {
        this.brightnessController.setBrightnessAsync(module, brightness, event);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness) throws HFIotsException {
        this.setBrightnessAsync(module, brightness, null);
    }

    @Override
    public int getBrightness(Module module) throws HFIotsException {
        // Each call sends one RGB state query through the outer getState; a null state gives 0.
        return this.brightnessController.getBrightness(module);
    }

}
