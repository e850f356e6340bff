/*
 * Controls an RGB light with colour temperature over Wi-Fi. Its own getState decodes on/off,
 * colour, brightness and colour temperature from one reply. Get and set calls for colour
 * temperature and brightness are forwarded to a private WifiCtLedController, so those getters send
 * that controller's state query rather than this one. RGB and on/off handling come from
 * WifiRgbLedController.
 */
package com.sollerix.smartlight.controler.impl;

import android.graphics.Color;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbCtLedController;
import com.sollerix.smartlight.controler.ModuleState;

public class WifiRgbCtLedController extends WifiRgbLedController implements IRgbCtLedController {

    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE = "FD0600011F";
    private static final String T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX = "FD06000A1F";

    /**
     * Delegate for colour temperature and brightness; it gets its own sender from BaseController's
     * constructor and uses its own state request.
     */
    private WifiCtLedController ctLedController = new WifiCtLedController();

    @Override
    public boolean setColorTemperature(Module module, int tcValue) throws HFIotsException {
        return this.ctLedController.setColorTemperature(module, tcValue);
    }

    @Override
    public void setColorTemperatureAsync(Module module, int tcValue, AsyncMessageCallback event) throws HFIotsException {
        this.ctLedController.setColorTemperatureAsync(module, tcValue, event);
    }

    @Override
    public void setColorTemperatureAsync(Module module, int tcValue) throws HFIotsException {
        this.setColorTemperatureAsync(module, tcValue, null);
    }

    @Override
    public int getColorTemperature(Module module) throws HFIotsException {
        // Sends the colour-temperature controller's state query, not this class's, and reads the
        // third payload byte of that reply.
        return this.ctLedController.getColorTemperature(module);
    }

    @Override
    public boolean setBrightness(Module module, int brightness) throws HFIotsException {
        return this.ctLedController.setBrightness(module, brightness);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness, AsyncMessageCallback event) throws HFIotsException {
        this.ctLedController.setBrightnessAsync(module, brightness, event);
    }

    @Override
    public void setBrightnessAsync(Module module, int brightness) throws HFIotsException {
        this.setBrightnessAsync(module, brightness, null);
    }

    @Override
    public int getBrightness(Module module) throws HFIotsException {
        return this.ctLedController.getBrightness(module);
    }

    @Override
    public ModuleState getState(Module module) throws HFIotsException {
        ModuleState result;
        // The reply is read by hex position: 0-5 header, 6-7 length, 8-9 command, and the payload
        // from 10 on. A reply shorter than 10 characters counts as offline.
        String response = this.sendMessage(module, T2_STRING_FORMAT_CONTENT_GET_STATE, true);
        // Match "FD0600" and the "1F" command byte, ignoring the length byte in between
        if (response.length() < 10 || !response.startsWith(T2_STRING_FORMAT_CONTENT_GET_STATE_RESPONSE_PREFIX.substring(0, 6)) || !response.substring(8, 10).equals("1F")) {
            result = ModuleState.newOfflineInstance(module.getMac());
        } else {
            // Payload order is on/off, red, green, blue, brightness, colour temperature, so 01 FF
            // 80 00 32 46 gives open, colour FF8000, brightness 50, temperature 70.
            response = response.substring(10);
            byte[] bytes = HexBin.stringToBytes(response);
            // A payload shorter than six bytes counts as offline.
            if (bytes.length >= 6) {
                result = ModuleState.newOnlineInstance(module.getMac());
                result.setOpen(bytes[0] == 0 ? false : true);
                // Alpha is fixed at 255, so the packed int is an opaque colour.
                result.setRGB(Color.argb(255, bytes[1] & 0x00FF, bytes[2] & 0x00FF, bytes[3] & 0x00FF));
                // The RGB level stored is the second element that Transformer.getColorBrightness
                // returns for the decoded colour.
                result.setRGBLevel(Transformer.getColorBrightness(result.getRGB())[1]);
                result.setBrightness(Transformer.edgeInt(bytes[4] & 0x00FF, 0, 100));
                result.setColorTemperature(Transformer.edgeInt(bytes[5] & 0x00FF, 0, 100));
            } else {
                result = ModuleState.newOfflineInstance(module.getMac());
            }
        }
        return result;
    }

    public boolean pause(Module module) throws HFIotsException {
        return false;
    }

    public boolean resume(Module module) throws HFIotsException {
        return false;
    }

    public boolean setMode(Module module, int mode) throws HFIotsException {
        return false;
    }

    public int getColorTemperature(int[] bytes) {
        return 0;
    }

    public boolean isPaused(int[] bytes) {
        return false;
    }

    public int getMode(int[] bytes) {
        return 0;
    }

    public int getGradientSpeed(int[] bytes) {
        return 0;
    }

    public boolean setGradientSpeed(Module module, int speed) throws HFIotsException {
        return false;
    }
}
