package com.sollerix.smartlight.utils;

import com.sollerix.iots.cloud.exception.HFCloudException;

/**
 * Cloud error codes that get their own message for the user.
 */
public enum ErrorCode {
	ERROR_CODE_SECURITY_USER_ALREADY_EXIST(
			HFCloudException.ERROR_CODE_SECURITY_USER_ALREADY_EXIST,
			"The user already exists"),
	ERROR_CODE_SECURITY_USER_EMAIL_ALREADY_USED(
			HFCloudException.ERROR_CODE_SECURITY_USER_EMAIL_ALREADY_USED,
			"The e-mail address is already used"),
	ERROR_CODE_SECURITY_USER_PHONE_ALREADY_USED(
			HFCloudException.ERROR_CODE_SECURITY_USER_PHONE_ALREADY_USED,
			"The phone number is already used");

	private final int code;

	private final String message;

	private ErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The message of the code, or null for a code not listed here.
	 */
	public static String getErrorMessage(int code) {
		for (ErrorCode errorCode : values()) {
			if (errorCode.code == code) {
				return errorCode.message;
			}
		}
		return null;
	}

}
