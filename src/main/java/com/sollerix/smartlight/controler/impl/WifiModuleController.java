/*
 * Supplies the on/off control shared by the Wi-Fi light controllers. open and close send fixed
 * FE06 commands that count as successful only when the reply echoes them. isOpen relies on
 * getState from the concrete subclass, and a null state reads as closed.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.ModuleState;

public abstract class WifiModuleController extends BaseWifiController implements IModuleController {
    protected static final String T2_STRING_FORMAT_CONTENT_CLOSE = "FE0600028200";
    protected static final String T2_STRING_FORMAT_CONTENT_OPEN = "FE0600028201";

    @Override
    public boolean open(Module module) throws HFIotsException {
        return this.sendMessage(module, T2_STRING_FORMAT_CONTENT_OPEN);
    }

    @Override
    public boolean close(Module module) throws HFIotsException {
        return this.sendMessage(module, T2_STRING_FORMAT_CONTENT_CLOSE);
    }

    @Override
    public boolean isOpen(Module module) throws HFIotsException {
        ModuleState state = this.getState(module);
        return null != state && state.isOpen();
    }

    boolean isOpen(int[] bytes) {
        // True only when the first element is exactly 1; null or empty input gives false.
        return null != bytes && bytes.length > 0 && bytes[0] == 1;
    }
}
