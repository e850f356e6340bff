/*
 * Opens the SDK's private SQLite database through ORMLite as one process-wide instance and creates
 * the User and Module tables. Any version change drops and recreates both tables, so stored users
 * and modules are lost on upgrade. DAOs for both entities are created on first request and cached
 * in the instance.
 */
package com.sollerix.iots.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

final class SqliteDBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "SqliteDBHelper";

    private static Context s_ctx = null;

    private Dao<User, Integer> userDao = null;
    private Dao<Module, Integer> moduleDao = null;

    private static final String DB_NAME = "sollerix_iots_sdk_internal.db";
    private static final int DB_VERSION_INIT = 1;
    /**
     * Raising this triggers onUpgrade, which wipes both tables.
     */
    private static final int DB_VERSION = 3;



	private SqliteDBHelper (Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

    /**
     * The holder class is initialized on first access, so only the context from the first call
     * builds the helper, through its application context; later contexts are stored but unused. A
     * null context on that first call fails class initialization.
     */
    public static SqliteDBHelper getInstance(Context contxt) {
        s_ctx = contxt;
        return SqliteDBHelperInner.instance;
    }
	
	@Override
	public void onCreate(SQLiteDatabase database,ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");

        createTable(connectionSource, User.class);
        createTable(connectionSource, Module.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,ConnectionSource connectionSource,int oldVersion,int newVersion){
        Log.i(TAG, "onUpgrade");

        // Drop runs before create, so upgrades start from empty tables; oldVersion and newVersion
        // are not consulted.
        dropTable(connectionSource, User.class);
        dropTable(connectionSource, Module.class);

        createTable(connectionSource, User.class);
        createTable(connectionSource, Module.class);
	}

    public Dao<User, Integer> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Module, Integer> getModuleDao() throws SQLException {
        if (moduleDao == null) {
            moduleDao = getDao(Module.class);
        }
        return moduleDao;
    }

	private void createTable(ConnectionSource connectionSource, Class<?> clz) {
		try {
			TableUtils.createTable(connectionSource, clz);
		} catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Create database failed");

            // On failure the table is dropped and created once more; a second failure is ignored,
            // which leaves the table missing.
            dropTable(connectionSource, clz);
            try {
                TableUtils.createTable(connectionSource, clz);
            } catch (Exception e1) {
            }
		}
	}

    private void dropTable(ConnectionSource connectionSource, Class<?> clz) {
        try {
            // The true argument makes ORMLite ignore drop errors, such as a table that does not
            // exist.
            TableUtils.dropTable(connectionSource, clz, true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
	
	private static final class SqliteDBHelperInner {
		private final static SqliteDBHelper instance = new SqliteDBHelper(s_ctx.getApplicationContext());
	}
}
