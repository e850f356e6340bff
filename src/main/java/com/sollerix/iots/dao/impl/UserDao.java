/*
 * Reads and writes User rows through one ORMLite Dao, taken from SqliteDBHelper when the object is
 * built. Every lookup goes through getFirst, which matches one column against a value and keeps
 * the first hit.
 */
package com.sollerix.iots.dao.impl;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.info.User;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite-backed, like ModuleDao. SQL errors are logged and become false or null.
 */
public class UserDao implements IUserDao {
	private Dao<User, Integer> sqliteUserDao;

	public UserDao(Context context) {
		Dao<User, Integer> userDao = null;
		try {
			userDao = SqliteDBHelper.getInstance(context).getUserDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sqliteUserDao = userDao;
	}

	@Override
	public boolean saveUser(User user) {
		try {
			// createOrUpdate picks insert or update by the generated id, not by userId, so a User
			// whose id is still unset becomes a new row.
			sqliteUserDao.createOrUpdate(user);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean deleteUser(String userId) {
		try {
			DeleteBuilder<User, Integer> deleteBuilder = sqliteUserDao.deleteBuilder();
			deleteBuilder.where().eq("userId", userId);
			// Removes every row with that userId and returns true only when at least one was
			// deleted, so an unknown userId gives false.
			return sqliteUserDao.delete(deleteBuilder.prepare()) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public User getUser(String userId) {
		return getFirst("userId", userId);
	}

	@Override
	public User getUserByToken(String token) {
		return getFirst("token", token);
	}

	@Override
	public User getActiveUser() {
		return getFirst("active", true);
	}

	private User getFirst(String column, Object value) {
		try {
			List<User> result = sqliteUserDao.queryForEq(column, value);
			if (result == null || result.isEmpty()) {
				return null;
			}
			// When several rows match, the rest are ignored; no order is set on the query.
			return result.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
