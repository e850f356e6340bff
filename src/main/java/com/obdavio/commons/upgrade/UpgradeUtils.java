/*
 * Names string resources that customize the upgrade texts, and resolves them with built-in
 * fallbacks for the package's dialogs and notification.
 */
package com.obdavio.commons.upgrade;

import android.content.Context;

import com.obdavio.commons.util.AppHelper;
import com.obdavio.commons.util.StringHelper;

public class UpgradeUtils {
	//以下是string资源名称定义
	/**
	 * 升级对话框title文字
	 */
	public static final String RES_UPGRADE_TITLE = "upgrade_title";
	/**
	 * 发现了新版本文字<br/>
	 * string 中$1$参数代表存放的新版本名称,如:5.3
	 */
	public static final String RES_FIND_NEW_VERSION  = "upgrade_find_new_version";
	/**
	 * 已经是最新版本文字
	 */
	public static final String RES_ALRADY_LATEST_VERSION = "upgrade_alrady_latest_version";
	/**
	 * 稍后升级文字
	 */
	public static final String RES_UPGRADE_LATER = "upgrade_later";
	/**
	 * 立即升级文字
	 */
	public static final String RES_UPGRADE_NOW = "upgrade_now";
	/**
	 * 下载管理器被禁用文字
	 */
	public static final String RES_DOWNLOAD_MANAGER_DISABLED = "download_manager_disabled";

	static String getUpgradeTitle(Context context) {
		// If the resource is absent, the app name is used as the title.
		return StringHelper.getString(context, RES_UPGRADE_TITLE, AppHelper.getAppName(context));
	}

	static String getFindNewVersion(Context context, Version version) {
		// The version name is passed as the format argument for the resource, and the same name is
		// used in the English fallback.
		return StringHelper.getString(context, RES_FIND_NEW_VERSION, version.getVersionName(),
				"Find new version " + version.getVersionName());
	}

	static String getDownloadManagerDisabled(Context context) {
		// The resource can override this text; otherwise the English fallback message is shown.
		return StringHelper.getString(context, RES_DOWNLOAD_MANAGER_DISABLED,
				"Download Manager was disabled, please enable it!");
	}
}
