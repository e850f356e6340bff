/*
 * Sets and reads the brightness of a Zigbee light through the gateway controller held by the
 * superclass. The percentage is clamped, scaled to a one-byte level and written as the level
 * attribute at the module's network address. Reads take the brightness from the state returned by
 * getState.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IBrightnessController;
import com.sollerix.smartlight.controler.ModuleState;

public class ZigbeeBrightnessController extends ZigbeeModuleController implements IBrightnessController {
    public ZigbeeBrightnessController(Module gatewayModule) {
        super(gatewayModule);
    }

    @Override
    public boolean setBrightness(Module module, int brightness) throws HFIotsException {
        // Out-of-range input is clamped first, so -5 sends level 0 and 150 sends the same level as
        // 100.
        brightness = Transformer.edgeInt(brightness, 0, 100);
        // Scale 0-100 percent to a 0-255 level
        byte level = (byte) (brightness * 255 * 0.01f);
        return this.gatewatController
                .setAttribute(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_LEVEL, new byte[]{level}, false);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness, AsyncMessageCallback event) throws HFIotsException {
        brightness = Transformer.edgeInt(brightness, 0, 100);
        // Uses the same clamping and scaling as the synchronous setter, and the callback is handed
        // to the gateway's setAttributeAsync.
        byte level = (byte) (brightness * 255 * 0.01f);
        this.gatewatController
                .setAttributeAsync(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_LEVEL, new byte[]{level}, false, event);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness) throws HFIotsException {
        this.setBrightnessAsync(module, brightness, null);
    }

    @Override
    public int getBrightness(Module module) throws HFIotsException {
        ModuleState moduleState = this.getState(module);
        // A null state gives 0.
        return null != moduleState ? moduleState.getBrightness() : 0;
    }
}
