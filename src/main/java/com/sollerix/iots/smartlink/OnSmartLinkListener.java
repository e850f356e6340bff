/*
 * Receives each newly reported device string and the end of a smart-link session.
 */
package com.sollerix.iots.smartlink;

public interface OnSmartLinkListener {
	void onNewDevice(String smartLinkReturnStr);
	
	void onCompleted();
}
