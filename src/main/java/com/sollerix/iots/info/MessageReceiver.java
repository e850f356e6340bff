package com.sollerix.iots.info;

/**
 * Where a captcha or a password goes: type 1 is a phone number (SMS), type 2 an e-mail address.
 */
public class MessageReceiver {

	private int receiverType;
	private String address;

	public MessageReceiver(int receiverType, String address) {
		this.receiverType = receiverType;
		this.address = address;
	}

	public int getReceiverType() {
		return receiverType;
	}

	public String getAddress() {
		return address;
	}
}
