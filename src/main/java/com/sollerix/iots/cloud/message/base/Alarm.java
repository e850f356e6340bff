/*
 * Message subtype whose constructor presets class id 8 and name Alarm.
 */
package com.sollerix.iots.cloud.message.base;

public class Alarm extends Message {

    public Alarm() {
        this.setClassId(8);
        this.setName("Alarm");
    }

}
