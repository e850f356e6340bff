/*
 * Refreshes an expired login for the stored active user. If the token is invalid, it logs in again
 * with the saved user name and password. An error code from -103 to -101 deactivates the user,
 * clears the saved password, shows a toast, opens LoginActivity and returns false. Every other
 * case returns true, including no active user or any other login error.
 */
package com.sollerix.smartlight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.user.LoginActivity;

public final class UserHelper extends com.sollerix.iots.helper.UserHelper {
	public static boolean doLoginIfNeed(Context context) {
		// 已过期，重新登录
		UserDao userDao = new UserDao(context);
		User user = userDao.getActiveUser();
		if (user != null && !user.isTokenValid()) {
			// 自动登录
			try {
				HFIotSystem.getRemoteManager().login(user.getUserName(),
						user.getPassword());
			} catch (HFIotsException e) {
				e.printStackTrace();
				// 用户名或密码无效
				if (e.getErrorCode() <= -101
						&& e.getErrorCode() >= -103) {
					user.setActive(false);
					user.setPassword(null);
					userDao.saveUser(user);
					Notifier.showShortToast(R.string.tips_invalid_user_username_password);
					Intent intent = new Intent(context, LoginActivity.class);
					// Starting an activity from a non-Activity context requires
					// FLAG_ACTIVITY_NEW_TASK.
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
					return false;
				}
			}
		}
		return true;
	}
}
