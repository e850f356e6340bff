/*
 * Runs onTask repeatedly on the thread of this Handler's Looper. Each what-0 message runs the task
 * and, when interval is positive, posts the next message after interval milliseconds. Queued
 * messages are cleared first so only one chain runs; cancel sets a flag and clears the queue, and
 * start resets it.
 */
package com.sollerix.commons.async;

import android.os.Handler;
import android.os.Message;

public abstract class HandlerTimer extends Handler {
    
    private boolean cancel;
    private long interval;

    public HandlerTimer(long interval) {
        this.interval = interval;
    }

    @Override
    public final void handleMessage(Message msg) {
        // remove all other message
        while (this.hasMessages(0)) {
            this.removeMessages(0);
        }
        if (!cancel) {
            this.onTask();
            // A zero or negative interval makes the task run once.
            if (interval > 0) {
                this.sendEmptyMessageDelayed(0, interval);
            }
        }
    }
    
    
    public abstract void onTask();
    
    public synchronized void cancel() {
        cancel = true;
        // remove all other message
        while (this.hasMessages(0)) {
            this.removeMessages(0);
        }
    }
    
    public synchronized void start() {
        cancel();
        // The flag is reset only after cancel() has cleared the queue, so restarting while a tick
        // is pending leaves a single chain.
        cancel = false;
        this.sendEmptyMessage(0);
    }
    
    public synchronized void start(long delayMills) {
        cancel();
        cancel =false;
        this.sendEmptyMessageDelayed(0, delayMills);
    }

    public synchronized void startDelayOneInterval() {
        start(interval);
    }
  
}
