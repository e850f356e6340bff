package com.obdavio.commons.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class Intenter {

	/** Opens the system's details screen of the given package. */
	public static Intent showInstalledAppDetailsIntent(String packageName) {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
	}
}
