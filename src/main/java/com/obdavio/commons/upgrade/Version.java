/*
 * Holds one upgrade entry: a numeric code, a display name and a download address, each filled in
 * through a setter. It is Serializable, so a Version can be written out and read back as a whole
 * object.
 */
package com.obdavio.commons.upgrade;

import java.io.Serializable;

/**
 * One entry of the upgrade server's "firmwares" list; a new Version (code 0) means nothing newer.
 */
public class Version implements Serializable {
	/**
	 * Kept fixed because Java serialization compares it when a stored Version is read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until set, which matches the empty entry.
	 */
	private int versionCode;
	private String versionName;
	private String downloadUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@Override
	public String toString() {
		return "Version [versionCode=" + versionCode + ", versionName=" + versionName
				+ ", downloadUrl=" + downloadUrl + "]";
	}
}
