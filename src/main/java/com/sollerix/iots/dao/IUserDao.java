/*
 * Declares persistence of users by id or token, plus lookup of the logged-in user.
 */
package com.sollerix.iots.dao;

import com.sollerix.iots.info.User;

public interface IUserDao {
	boolean saveUser(User user);
	
	boolean deleteUser(String userId);
	
	User getUser(String userId);
	
	User getUserByToken(String token);

	/**
	 * 获取当前已经登录的用户
	 */
	User getActiveUser();
}
