/*
 * Sending contract for messages addressed to a Module. Synchronous variants return a String, byte
 * array or boolean and may throw HFIotsException. Asynchronous variants return nothing and, where
 * a callback is passed, report through AsyncMessageCallback.
 */
package com.sollerix.iots.cmd;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface IMessageSender {
    String sendMessage(Module receiver, String message) throws HFIotsException;

    byte[] sendMessage(Module receiver, byte[] message) throws HFIotsException;

    byte[] sendLocalMessage(Module receiver, byte[] message) throws HFIotsException;

    byte[] sendServerMessage(Module receiver, byte[] message) throws HFIotsException;

    boolean sendMessage(Module receiver, String message, String codeFormat) throws HFIotsException;

    void sendMessageAsync(Module receiver, byte[] message, AsyncMessageCallback callback);

    void sendMessageAsync(Module receiver, byte[] message);

    void sendLocalMessageAsync(Module receiver, byte[] message, AsyncMessageCallback callback);

}
