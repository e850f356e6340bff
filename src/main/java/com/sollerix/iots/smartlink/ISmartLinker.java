/*
 * Defines how a smart-link session is started for an SSID, stopped, queried and observed.
 */
package com.sollerix.iots.smartlink;

import com.sollerix.iots.exception.HFIotsException;

public interface ISmartLinker {
	public static final int V3 = 3;
	
	void start(final String ssid) throws HFIotsException;

	void stop();
	
	boolean isSmartLinking();

	void setOnSmartLinkListener(OnSmartLinkListener l);
}
