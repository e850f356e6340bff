/*
 * Controls an RGB light over Wi-Fi. getState sends an FD06 query and decodes on/off, colour and
 * brightness. setRGB and setRGBMode send FE06 commands built with %02X fields and succeed only
 * when the reply echoes them. The RGB and RGB-level getters each send a fresh query, and on/off
 * comes from WifiModuleController.
 */
package com.sollerix.smartlight.controler.impl;

import android.graphics.Color;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbLedController;
import com.sollerix.smartlight.controler.ModuleState;

public class WifiRgbLedController extends WifiModuleController implements IRgbLedController {

    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE = "FD06000191";
    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX = "FD06000691";
    private static final String T2_STRING_FORMAT_CONTENT_SET_RGB_MODE = "FE06000211%02X";
    private static final String T2_STRING_FORMAT_CONTENT_SET_RGB = "FE06000490%02X%02X%02X";

    @Override
    public ModuleState getState(Module module) throws HFIotsException {
        ModuleState result;
        String response = this.sendMessage(module, T2_STRING_FORMAT_CONTENT_GET_STATE, true);
        // A reply that does not start with FD06000691, the prefix carrying a length byte of 06, is
        // reported as offline.
        if (!response.startsWith(T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX)) {
            result = ModuleState.newOfflineInstance(module.getMac());
        } else {
            // Payload order is on/off, red, green, blue, brightness, so 01 00 FF 00 64 gives open,
            // pure green, brightness 100.
            response = response.substring(T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX.length());
            byte[] bytes = HexBin.stringToBytes(response);
            // A payload shorter than five bytes counts as offline.
            if (bytes.length >= 5) {
                result = ModuleState.newOnlineInstance(module.getMac());
                result.setOpen(bytes[0] == 0 ? false : true);
                // Each channel is masked to 0-255 before packing, and alpha is fixed at 255.
                result.setRGB(Color.argb(255, bytes[1] & 0x00FF, bytes[2] & 0x00FF, bytes[3] & 0x00FF));
                // The RGB level stored is the second element of Transformer.getColorBrightness for
                // the packed colour.
                result.setRGBLevel(Transformer.getColorBrightness(result.getRGB())[1]);
                result.setBrightness(Transformer.edgeInt(bytes[4] & 0x00FF, 0, 100));
            } else {
                result = ModuleState.newOfflineInstance(module.getMac());
            }
        }
        return result;
    }

    @Override
    public boolean setRGB(Module module, int rgb) throws HFIotsException {
        // Only the red, green and blue channels of rgb are sent and alpha is dropped, so
        // 0xFF336699 gives FE06000490336699.
        return this.sendMessage(module, String.format(T2_STRING_FORMAT_CONTENT_SET_RGB, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
    }

    @Override
    public void setRGBAsync(Module module, int rgb, AsyncMessageCallback event) throws HFIotsException {
        String content = String.format(T2_STRING_FORMAT_CONTENT_SET_RGB, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
        byte[] contentBuffer = HexBin.stringToBytes(content);
        this.sendMessageAsync(module, contentBuffer, event);
    }

    @Override
    public void setRGBAsync(Module module, int rgb) throws HFIotsException {
        this.setRGBAsync(module, rgb, null);
    }

    @Override
    public int getRGB(Module module) throws HFIotsException {
        ModuleState state = this.getState(module);
        return null != state ? state.getRGB() : 0;
    }

    @Override
    public int getRGBLevel(Module module) throws HFIotsException {
        ModuleState state = this.getState(module);
        // Needs a full state query; a null state gives 0.
        return null != state ? state.getRGBLevel() : 0;
    }

    @Override
    public boolean setRGBLevel(Module module, int percent) throws HFIotsException {
        return false;
    }

    @Override
    public void setRGBLevelAsync(Module module, int percent, AsyncMessageCallback event) throws HFIotsException {
        ;
    }

    @Override
    public void setRGBLevelAsync(Module module, int percent) throws HFIotsException {
        this.setRGBLevelAsync(module, percent, null);
    }

    @Override
    public boolean setRGBMode(Module module, int mode) throws HFIotsException {
        // mode goes out as two hex digits, so 3 gives FE0600021103.
        return this.sendMessage(module, String.format(T2_STRING_FORMAT_CONTENT_SET_RGB_MODE, mode));
    }

}
