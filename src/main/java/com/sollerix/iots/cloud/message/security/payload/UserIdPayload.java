package com.sollerix.iots.cloud.message.security.payload;

/**
 * The id the cloud gives a user: {"userId": ...}.
 */
public class UserIdPayload {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
