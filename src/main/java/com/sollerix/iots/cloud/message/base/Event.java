/*
 * Message subtype whose constructor presets class id 4 and name Event.
 */
package com.sollerix.iots.cloud.message.base;

public class Event extends Message {

    public Event() {
        this.setClassId(4);
        this.setName("Event");
    }

}
