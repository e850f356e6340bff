/*
 * Adds brightness control to the Wi-Fi module controller. Setting brightness sends an FE06 command
 * whose last byte is the value, and reading takes the brightness field from the subclass's
 * getState. A synchronous set succeeds only when the reply echoes the command.
 */
package com.sollerix.smartlight.controler.impl;

import com.hf.lib.util.HexBin;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IBrightnessController;
import com.sollerix.smartlight.controler.ModuleState;

public abstract class WifiBrightnessController extends WifiModuleController implements IBrightnessController {
    protected static final String T2_STRING_FORMAT_CONTENT_BRIGHTNESS = "FE06000281%02X";

    @Override
    public boolean setBrightness(Module module, int brightness) throws HFIotsException {
        // %02X writes the value as two hex digits, so 50 gives FE0600028132; values above 255 give
        // more digits and lengthen the command.
        String message = String.format(T2_STRING_FORMAT_CONTENT_BRIGHTNESS, brightness);
        return sendMessage(module, message);
    }

    @Override
    public int getBrightness(Module module) throws HFIotsException {
        ModuleState state = this.getState(module);
        // A null state yields 0, the same reading as a fully dimmed light.
        return null != state ? state.getBrightness() : 0;
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness, AsyncMessageCallback event) throws HFIotsException {
        String message = String.format(T2_STRING_FORMAT_CONTENT_BRIGHTNESS, brightness);
        byte[] contentBuffer = HexBin.stringToBytes(message);
        sendMessageAsync(module, contentBuffer, event);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness) throws HFIotsException {
        setBrightnessAsync(module, brightness, null);
    }
}
