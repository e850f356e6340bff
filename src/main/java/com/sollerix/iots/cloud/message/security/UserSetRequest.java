/*
 * UserRequest subtype that differs only in the class id it sets.
 */
package com.sollerix.iots.cloud.message.security;

public class UserSetRequest extends UserRequest {

    public UserSetRequest() {
        this.setClassId(0x27ED);
    }
}
