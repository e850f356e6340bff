/*
 * Holds one HTTP reply as plain mutable state: a status code, the body text, and one redirect
 * target and one cookie value. Each string stays null until its setter runs, and nothing here
 * checks any value.
 */
package com.obdavio.commons.net;

/**
 * An HTTP reply as HttpHelper reads it: status, body and the first Location and Set-Cookie headers.
 */
public class GHttpResponse {
	private int status;
	private String body;
	private String localtion;
	private String cookie;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getLocaltion() {
		return localtion;
	}

	public void setLocaltion(String localtion) {
		this.localtion = localtion;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public String toString() {
		// Prints the whole body and cookie, so a large or private reply appears in full wherever
		// this string is logged.
		return "GHttpResponse [status=" + status + ", body=" + body + ", localtion=" + localtion
				+ ", cookie=" + cookie + "]";
	}
}
