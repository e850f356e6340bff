/*
 * Stores Module rows in the app's SQLite database through an ORMLite DAO taken from the
 * SqliteDBHelper singleton. Blank or null keys are rejected with IllegalArgumentException before
 * any query. SQLException is printed and turned into false, -1 or null, depending on the return
 * type. Single-key lookups return the first match, and most list queries sort by moduleId
 * descending, then MAC ascending.
 */
package com.sollerix.iots.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.info.Module;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleDao implements IModuleDao {
	/**
	 * DAO held by the helper singleton; every method goes through it.
	 */
	private Dao<Module, Integer> sqliteModuleDao;
	
	public ModuleDao(Context context) {
		Dao<Module, Integer> moduleDao = null;
		try {
			// getInstance uses this context only if this is the first call in the process to
			// create the helper.
			moduleDao = SqliteDBHelper.getInstance(context).getModuleDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		sqliteModuleDao = moduleDao;
	}
	
	@Override
	public boolean saveModule(Module module) {
		if(module == null) {
			throw new IllegalArgumentException("Parameter module is null");
		}
		// MAC is the key for getModule and deleteModule, so a blank one is rejected.
		if(TextUtils.isEmpty(module.getMac())) {
			throw new IllegalArgumentException("the mac of module is null or empty");
		}
		try {
			// Module's id column is the MAC, so a module of a stored MAC updates that row.
			sqliteModuleDao.createOrUpdate(module);
			// True once createOrUpdate returns, whether it inserted or updated.
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public List<Module> saveModules(List<Module> modules) {
		if(modules == null) {
			throw new IllegalArgumentException("Parameter modules is null");
		}
		// Empty input returns an immutable empty list. Otherwise a new list holds just the modules
		// that saved, in input order. A null element throws from saveModule and stops the loop.
		if(modules.isEmpty()) {
			return Collections.emptyList();
		}
		List<Module> list = new ArrayList<Module>();
		for(Module m : modules) {
			if(saveModule(m)) {
				list.add(m);
			}
		}
		return list;
	}

	@Override
	public boolean deleteModule(String mac) {
		if(TextUtils.isEmpty(mac)) {
			throw new IllegalArgumentException("Parameter mac is null or empty");
		}
		try {
			Dao<Module, Integer> dao = sqliteModuleDao;
			DeleteBuilder<Module, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("mac", mac);
			// True only when at least one row with this MAC was removed.
			if(dao.delete(deleteBuilder.prepare()) > 0) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int deleteModules(String userId) {
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("Parameter userId is null or empty");
		}
		try {
			Dao<Module, Integer> dao = sqliteModuleDao;
			DeleteBuilder<Module, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("userId", userId);
			// Returns the number of rows deleted, which is 0 when the user has none.
			return dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int clearAllModules() {
		try {
			Dao<Module, Integer> dao = sqliteModuleDao;
			DeleteBuilder<Module, Integer> deleteBuilder = dao.deleteBuilder();
			// A delete builder with no where clause removes every row of the table.
			return dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public Module getModule(String mac) {
		if(TextUtils.isEmpty(mac)) {
			throw new IllegalArgumentException("Parameter mac is null or empty");
		}
		try {
			Dao<Module, Integer> dao= sqliteModuleDao;
			List<Module> result = dao.queryForEq("mac", mac);
			if(result == null || result.isEmpty()) {
				return null;
			}
			// If several rows share one MAC, the first row SQLite returns is used.
			return result.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<Module> getAllModules() {
		try {
			Dao<Module, Integer> dao= sqliteModuleDao;
			QueryBuilder<Module, Integer> queryBuilder = dao.queryBuilder();
			// SQLite sorts NULL below every value, so descending order puts modules with a
			// moduleId first and those without last, with MAC ascending breaking ties. Example:
			// ids B, null, A come back as B, A, null.
			queryBuilder.orderBy("moduleId", false).orderBy("mac", true);
			return sqliteModuleDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<Module> getModulesByUserId(String userId) {
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("Parameter userId is null or empty");
		}
		try {
			// Unordered, unlike the other list queries.
			return sqliteModuleDao.queryForEq("userId", userId);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<Module> getBindedModulesByUserId(String userId) {
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("Parameter userId is null or empty");
		}
		try {
			Dao<Module, Integer> dao= sqliteModuleDao;
			QueryBuilder<Module, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("moduleId", false).orderBy("mac", true);
			// Bound means moduleId is set; the unbound query below uses isNull instead, so its
			// moduleId ordering has no effect.
			queryBuilder.where().eq("userId", userId).and().isNotNull("moduleId");
			return sqliteModuleDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public List<Module> getUnbindedModulesByUserId(String userId) {
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("Parameter userId is null or empty");
		}
		try {
			Dao<Module, Integer> dao= sqliteModuleDao;
			QueryBuilder<Module, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("moduleId", false).orderBy("mac", true);
			queryBuilder.where().eq("userId", userId).and().isNull("moduleId");
			return sqliteModuleDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int deleteModulesByGateway(String gateway) {
		if(TextUtils.isEmpty(gateway)) {
			throw new IllegalArgumentException("Parameter gateway is null or empty");
		}
		try {
			Dao<Module, Integer> dao = sqliteModuleDao;
			DeleteBuilder<Module, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("gateway", gateway);
			// Returns the number of rows deleted, or -1 on a database error.
			return dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public List<Module> getModulesByGateway(String gateway) {
		if(TextUtils.isEmpty(gateway)) {
			throw new IllegalArgumentException("Parameter gateway is null or empty");
		}
		try {
			return sqliteModuleDao.queryForEq("gateway", gateway);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Module getModuleByModuleId(String moduleId) {
		if(TextUtils.isEmpty(moduleId)) {
			throw new IllegalArgumentException("Parameter moduleId is null or empty");
		}
		try {
			Dao<Module, Integer> dao= sqliteModuleDao;
			// The first row with this module id is returned; any others are ignored.
			List<Module> result = dao.queryForEq("moduleId", moduleId);
			if(result == null || result.isEmpty()) {
				return null;
			}
			return result.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
