/*
 * UserRequest subtype that differs only in the class id it sets.
 */
package com.sollerix.iots.cloud.message.security;

public class UserRegisterRequest extends UserRequest {

    public UserRegisterRequest() {
        this.setClassId(0x27d9);
    }
}
