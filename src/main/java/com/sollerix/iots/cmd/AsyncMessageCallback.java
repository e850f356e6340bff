/*
 * Async send outcome: reply bytes or a failure reason, each tagged with the receiving module.
 */
package com.sollerix.iots.cmd;

import com.sollerix.iots.info.Module;

public interface AsyncMessageCallback {
    void onReceived(Module receiver, byte[] message);

    void onFailure(Module receiver, String reason);

}
