/*
 * Controls a colour-temperature LED over Wi-Fi. It queries state with an FD06 request and decodes
 * on/off, brightness and colour temperature from the reply. It sets colour temperature with an
 * FE06 command, which succeeds only if the reply echoes it. Brightness and on/off come from the
 * superclasses, and the colour-temperature and brightness getters each send a fresh state query.
 */
package com.sollerix.smartlight.controler.impl;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.ICtLedController;
import com.sollerix.smartlight.controler.ModuleState;

public class WifiCtLedController extends WifiBrightnessController implements ICtLedController {

    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE = "FD06000183";
    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX = "FD06000483";
    private static final String T2_STRING_FORMAT_CONTENT_SET_COLOR_TEMPERATURE = "FE06000280%02X";

    @Override
    public ModuleState getState(Module module) throws HFIotsException {
        ModuleState result;
        String response = this.sendMessage(module, T2_STRING_FORMAT_CONTENT_GET_STATE, true);
        // Any reply that does not start with the expected prefix, including an empty one, is
        // reported as an offline state rather than thrown as an error.
        if (!response.startsWith(T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX)) {
            result = ModuleState.newOfflineInstance(module.getMac());
        } else {
            // After the prefix the payload is on/off, brightness, colour temperature, so
            // FD06000483 01 32 64 decodes to open, brightness 50, temperature 100.
            response = response.substring(T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX.length());
            byte[] bytes = HexBin.stringToBytes(response);
            if (bytes.length >= 3) {
                result = ModuleState.newOnlineInstance(module.getMac());
                result.setOpen(bytes[0] == 0 ? false : true);
                // Bytes are read unsigned and then clamped to 0-100, so 0xC8 (200) becomes 100.
                result.setBrightness(Transformer.edgeInt(bytes[1] & 0x00FF, 0, 100));
                result.setColorTemperature(Transformer.edgeInt(bytes[2] & 0x00FF, 0, 100));
            } else {
                // A payload shorter than three bytes also counts as offline.
                result = ModuleState.newOfflineInstance(module.getMac());
            }
        }
        return result;
    }

    @Override
    public boolean setColorTemperature(Module module, int tcValue) throws HFIotsException {
        // tcValue goes out as two hex digits, so 40 gives FE0600028028.
        String content = String.format(T2_STRING_FORMAT_CONTENT_SET_COLOR_TEMPERATURE, tcValue);
        return this.sendMessage(module, content);
    }

    @Override
    public void setColorTemperatureAsync(Module module, int tcValue, AsyncMessageCallback event) throws HFIotsException {
        String content = String.format(T2_STRING_FORMAT_CONTENT_SET_COLOR_TEMPERATURE, tcValue);
        byte[] contentBuffer = HexBin.stringToBytes(content);
        this.sendMessageAsync(module, contentBuffer, event);
    }

    @Override
    public int getColorTemperature(Module module) throws HFIotsException {
        ModuleState state = this.getState(module);
        return null != state ? state.getColorTemperature() : 0;
    }


    @Override
    public void setColorTemperatureAsync(Module module, int tcValue) throws HFIotsException {
        this.setColorTemperatureAsync(module, tcValue, null);
    }


}
