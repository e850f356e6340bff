/*
 * Drives the colour temperature of a Zigbee light through the gateway controller inherited from
 * the brightness controller. A 0-100 value is rescaled, packed into two big-endian bytes and sent
 * to one device's network address as the colour-temperature attribute, either waiting for the
 * gateway's reply or asynchronously. Reading goes back through the inherited state query.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.controler.ICtLedController;
import com.sollerix.smartlight.controler.ModuleState;

/**
 * Zigbee的灯
 */
public class ZigbeeCtLedController extends ZigbeeBrightnessController implements
        ICtLedController {
    public ZigbeeCtLedController(com.sollerix.iots.info.Module gateway) {
        super(gateway);
    }

    @Override
    public boolean setColorTemperature(com.sollerix.iots.info.Module device, int ct)
            throws HFIotsException {
        // After scaling, the value fits in 16 bits and is split high byte first, so 0xFEFF becomes
        // {0xFE, 0xFF}.
        ct = Transformer.scale100to0xFEFF(ct);// 0-100映射到[0,0xFEFF]
        byte[] values = new byte[] { (byte) ((ct & 0xFF00) >> 8),
                (byte) (ct & 0xFF) };
        // false marks a single device rather than a group, and the result is true only when the
        // gateway's reply carries command 0x11 with status 0.
        return gatewatController.setAttribute(device.getNetworkAddress(),
                ZigbeeGatewayController.ATTRIBUTE_CT, values, false);
    }

    @Override
    public void setColorTemperatureAsync(com.sollerix.iots.info.Module device, int ct,
            AsyncMessageCallback callback) throws HFIotsException {
        ct = Transformer.scale100to0xFEFF(ct);// 0-100映射到[0,0xFEFF]
        byte[] values = new byte[] { (byte) ((ct & 0xFF00) >> 8),
                (byte) (ct & 0xFF) };
        gatewatController.setAttributeAsync(device.getNetworkAddress(),
                ZigbeeGatewayController.ATTRIBUTE_CT, values, false, callback);

    }

    @Override
    public void setColorTemperatureAsync(com.sollerix.iots.info.Module device, int ct)
            throws HFIotsException {
        setColorTemperatureAsync(device, ct, null);
    }

    @Override
    public int getColorTemperature(com.sollerix.iots.info.Module device) throws HFIotsException {
        ModuleState state = getState(device);
        // A missing state yields 0, which cannot be told apart from a real reading of 0.
        return state != null ? state.getColorTemperature() : 0;
    }

}
