/*
 * Wraps the platform message sender, fetched once in the constructor, so subclasses can send
 * hex-string commands to a module and read the reply back as a hex string. Both boolean
 * sendMessage overloads go through the String-returning one, which converts the hex to bytes,
 * sends synchronously and logs both directions. Success means the reply starts with the command
 * itself or with a given prefix. Asynchronous sends pass raw bytes and an optional callback
 * straight to the sender.
 */
package com.sollerix.smartlight.controler.impl;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.cmd.IMessageSender;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public class BaseController {
    protected static final String RESPONSE_PREFIX_FD09 = "FD09";
    protected IMessageSender messageSender;

    protected BaseController() {
        this.messageSender = HFIotSystem.getMessageSender();
    }

    /**
     * Judges success by a reply prefix other than the command, such as RESPONSE_PREFIX_FD09; any
     * other reply gives false.
     */
    protected boolean sendMessage(Module module, String command, String responsePrefix) throws HFIotsException {
        return this.sendMessage(module, command, true).startsWith(responsePrefix);
    }

    protected boolean sendMessage(Module module, String command) throws HFIotsException {
        // Counts a reply that echoes the command as success: sending FE0600028201 and getting back
        // FE0600028201... returns true.
        return this.sendMessage(module, command, true).startsWith(command);
    }

    /**
     * Returns the whole reply as a hex string so callers can parse fields out of it themselves.
     */
    protected String sendMessage(Module module, String command, boolean flag) throws HFIotsException {
        HFLog.v(this, "Send " + module.getMac() + " T2-" + command);
        byte[] messageBytes = this.messageSender.sendMessage(module, HexBin.stringToBytes(command));
        String result = HexBin.bytesToString(messageBytes);
        HFLog.v(this, "Receive " + module.getMac() + " T2-" + result);
        return result;
    }

    protected void sendMessageAsync(Module module, byte[] data) {
        this.sendMessageAsync(module, data, null);
    }

    protected void sendMessageAsync(Module module, byte[] data, AsyncMessageCallback event) {
        HFLog.v(this, "sendMessageAsync " + module.getMac() + " T2-" + HexBin.bytesToString(data));
        messageSender.sendMessageAsync(module, data, event);
    }
}
