/*
 * Wraps the app's default SharedPreferences with typed read and save calls. A missing key reads as
 * false, null or 0, so a caller can't tell a stored default from an absent key. Saves use commit,
 * which writes at once and blocks the calling thread.
 */
package com.sollerix.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences.
 */
public class Preferencer {

	public static boolean readBooleanPreference(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static String readStringPreference(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static int readIntPreference(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	public static void saveBooleanPreference(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void saveStringPreference(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void saveIntPreference(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * Looked up on every call instead of being cached, so any context of the app reaches the same
	 * default file.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
