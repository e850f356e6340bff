/*
 * Wraps the five android.util.Log levels so that each tag is LOG_PRE followed by either a given
 * tag or a simple class name. Each level has an Object overload and a String overload, and Java
 * picks between them by the argument's static type. A String literal therefore selects the tag
 * form, while a String held in an Object variable selects the class form and logs under the tag
 * LOG_PRE + "String".
 */
package com.obdavio.commons.log;

import android.util.Log;

public class GLog {
	/**
	 * Empty by default, so tags are the bare tag or class name until this is set. It is public,
	 * static and mutable, so a new value changes the prefix of every later call.
	 */
	public static String LOG_PRE = "";

	public static void v(Object clazz, String msg) {
		if (msg == null) {
			msg = "";
		}
		// A Class argument gives its own simple name, and any other object gives the simple name
		// of its runtime class. For example, passing this from an instance of Foo logs under
		// LOG_PRE + "Foo".
		if (clazz instanceof Class) {
			Log.v(LOG_PRE + ((Class<?>) clazz).getSimpleName(), msg);
		} else {
			Log.v(LOG_PRE + clazz.getClass().getSimpleName(), msg);
		}
	}

	/**
	 * Unlike the Object overload, msg is passed on as given, without replacing null by an empty
	 * string.
	 */
	public static void v(String tag, String msg) {
		Log.v(LOG_PRE + tag, msg);
	}

	public static void d(Object clazz, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (clazz instanceof Class) {
			Log.d(LOG_PRE + ((Class<?>) clazz).getSimpleName(), msg);
		} else {
			Log.d(LOG_PRE + clazz.getClass().getSimpleName(), msg);
		}
	}

	public static void d(String tag, String msg) {
		Log.d(LOG_PRE + tag, msg);
	}

	public static void i(Object clazz, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (clazz instanceof Class) {
			Log.i(LOG_PRE + ((Class<?>) clazz).getSimpleName(), msg);
		} else {
			Log.i(LOG_PRE + clazz.getClass().getSimpleName(), msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(LOG_PRE + tag, msg);
	}

	public static void w(Object clazz, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (clazz instanceof Class) {
			Log.w(LOG_PRE + ((Class<?>) clazz).getSimpleName(), msg);
		} else {
			Log.w(LOG_PRE + clazz.getClass().getSimpleName(), msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(LOG_PRE + tag, msg);
	}

	public static void e(Object clazz, String msg) {
		if (msg == null) {
			msg = "";
		}
		if (clazz instanceof Class) {
			Log.e(LOG_PRE + ((Class<?>) clazz).getSimpleName(), msg);
		} else {
			Log.e(LOG_PRE + clazz.getClass().getSimpleName(), msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(LOG_PRE + tag, msg);
	}
}
