/*
 * Answers questions about the logged-in user by reading the active User from the local store on
 * every call, with nothing cached, so each method sees the latest saved state.
 */
package com.sollerix.iots.helper;

import android.content.Context;

import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.info.User;

/**
 * The current user is the active one in the local store.
 */
public class UserHelper {

	/**
	 * 获取当前登录的用户，没有时返回null
	 */
	public static User getCurrentUser(Context context) {
		return new UserDao(context).getActiveUser();
	}

	/**
	 * 当前用户的会话，没有用户时返回null
	 */
	public static String getCurrentUserToken(Context context) {
		User user = getCurrentUser(context);
		// Null both when no user is active and when that user has no token.
		return user != null ? user.getToken() : null;
	}

	public static boolean isUserLogined(Context context) {
		return getCurrentUser(context) != null;
	}

	public static boolean isUserTokenValid(Context context) {
		User user = getCurrentUser(context);
		return user != null && user.isTokenValid();
	}
}
