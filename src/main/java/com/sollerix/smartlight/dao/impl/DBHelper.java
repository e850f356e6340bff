/*
 * Opens the app's SQLite database through ORMLite and hands out one shared helper, which builds
 * the tables on first install and migrates older schemas step by step. newInstance stores the
 * caller's context in a static field before reading the lazily built holder instance, so the
 * instance is created from the first caller's context. onUpgrade walks each version between the
 * stored and current one and runs the step registered for it. The getter methods create each
 * table's Dao once and then return the cached one to the dao classes.
 */
package com.sollerix.smartlight.dao.impl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.sollerix.commons.log.HFLog;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.dto.UserReport;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * SQLite database helper
 * 
 */
final class DBHelper extends OrmLiteSqliteOpenHelper {
    /** Log tag */
    private static final String TAG = "SqliteDBHelper";
    /** The database name */
    private static final String DB_NAME = "smartlight.db";
    /** The initial database version */
    private static final int DB_VERSION_INIT = 1;
    /** The current database version */
    private static final int DB_VERSION = 5;
    /** The database upgrade operation for every version */
    private final SparseArray<UpgradeDatabaseRunnable> DB_UPGRADE_RUNNABLES = new SparseArray<UpgradeDatabaseRunnable>();
    /** The access interface for table ModuleSetting */
    private Dao<ModuleSetting, Integer> moduleSettingDao;
    /** The access interface for table ModuleStatePlus */
    private Dao<ModuleStatePlus, Integer> moduleStatePlusDao;
    /** The access interface for table UserReport */
    private Dao<UserReport, Integer> userReportDao;
    /** The access interface for table NodePath */
    private Dao<NodePath, Integer> nodePathDao;
    /** Current context */
    private static Context context;

    /**
     * Database upgrade step
     * 
     */
    private interface UpgradeDatabaseRunnable {
        /**
         * Run upgrade work
         * 
         * @param db
         *            The operation database
         * @param connectionSource
         *            Database connection source
         */
        void run(SQLiteDatabase db, ConnectionSource connectionSource);
    }

    /**
     * Constructor function
     * 
     * @param context
     *            Current context
     */
    private DBHelper(Context context) {
        // Passing version 5 makes the framework call onCreate on a fresh database and onUpgrade
        // when the stored version is lower.
        super(context, DB_NAME, null, DB_VERSION);
        // Steps are keyed by the version being upgraded from, so the key 3 step runs while moving
        // from 3 to 4.
        this.DB_UPGRADE_RUNNABLES.put(3, new UpgradeDatabaseRunnable() {

            @Override
            public void run(SQLiteDatabase db,
                    ConnectionSource connectionSource) {
                HFLog.d(DBHelper.class, "Run db upgrade for v3");
                // Adds the ModuleStatePlus table. If creation fails, createTable drops the table
                // and creates it again.
                createTable(connectionSource, ModuleStatePlus.class);
            }
        });

        this.DB_UPGRADE_RUNNABLES.put(4, new UpgradeDatabaseRunnable() {

            @Override
            public void run(SQLiteDatabase db,
                    ConnectionSource connectionSource) {
                HFLog.d(DBHelper.class, "Run db upgrade for v4");
                // Rebuilds ModuleSetting as key-value rows. Each old row (mac, name) becomes (mac,
                // 'name', name), so a module with name Kitchen gets a property 'name' whose value
                // is 'Kitchen'.
                String sql1 = "alter table ModuleSetting rename to ModuleSetting_Tmp;";
                String sql2 = "CREATE TABLE `ModuleSetting` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `mac` VARCHAR NOT NULL , `property` VARCHAR NOT NULL , `value` VARCHAR);";
                String sql3 = "insert into ModuleSetting(mac, property, value) select mac, 'name' as property, name as value from ModuleSetting_Tmp;";
                String sql4 = "drop table ModuleSetting_Tmp;";
                // All four statements run in one transaction. If any of them throws,
                // setTransactionSuccessful is skipped and endTransaction rolls everything back,
                // which leaves the old table in place.
                db.beginTransaction();
                try {
                    db.execSQL(sql1);
                    db.execSQL(sql2);
                    db.execSQL(sql3);
                    db.execSQL(sql4);
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Get the singleton instance
     * 
     * @param context
     *            Current context
     * @return Return the singleton instance
     */
    public static DBHelper newInstance(Context context) {
        // The context must be set before the holder class is first touched, because the holder's
        // static initializer reads it only once. Later calls return the same instance whatever
        // context they pass.
        DBHelper.context = context;
        return SqliteDBHelperInner.instance;
    }

    /**
     * Inner singleton instance
     * 
     */
    private static final class SqliteDBHelperInner {
        /** Instance object */
        private static final DBHelper instance = new DBHelper(
                DBHelper.context.getApplicationContext());
    }

    /**
     * A fresh install creates all four tables at the current schema, so none of the upgrade steps
     * run.
     */
    @Override
    public void onCreate(SQLiteDatabase database,
            ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");
        createTable(connectionSource, ModuleSetting.class);
        createTable(connectionSource, UserReport.class);
        createTable(connectionSource, NodePath.class);
        createTable(connectionSource, ModuleStatePlus.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
        // For example, with oldVersion 2 and newVersion 5 the loop runs ver 2 (no step), then 3
        // (creates ModuleStatePlus), then 4 (rebuilds ModuleSetting), and stops before 5.
        for (int ver = oldVersion; ver < newVersion; ver++) {
            UpgradeDatabaseRunnable run = this.DB_UPGRADE_RUNNABLES.get(ver);
            if (run != null) {
                run.run(db, connectionSource);
            }
        }
    }

    /**
     * The Dao is created on the first call and reused afterwards. If getDao throws, the field
     * stays null and the exception reaches the caller.
     */
    public Dao<ModuleSetting, Integer> getModuleSettingDao()
            throws java.sql.SQLException {
        if (this.moduleSettingDao == null) {
            this.moduleSettingDao = getDao(ModuleSetting.class);
        }

        return this.moduleSettingDao;
    }

    /**
     * Same lazy caching as getModuleSettingDao, applied to the UserReport table.
     */
    public Dao<UserReport, Integer> getUserReportDao() throws java.sql.SQLException {
        if (this.userReportDao == null) {
            this.userReportDao = getDao(UserReport.class);
        }

        return this.userReportDao;
    }

    public Dao<NodePath, Integer> getNodePathDao() throws java.sql.SQLException {
        if (this.nodePathDao == null) {
            this.nodePathDao = getDao(NodePath.class);
        }

        return this.nodePathDao;
    }

    public Dao<ModuleStatePlus, Integer> getModuleStatePlusDao()
            throws java.sql.SQLException {
        if (this.moduleStatePlusDao == null) {
            this.moduleStatePlusDao = getDao(ModuleStatePlus.class);
        }

        return this.moduleStatePlusDao;
    }

    /**
     * Create a table, dropping and recreating it if the first attempt fails
     * 
     * @param connectionSource
     *            The database connection source
     * @param clazz
     *            The table class
     */
    private void createTable(ConnectionSource connectionSource, Class<?> clazz) {
        // A failed first attempt leads to one drop and one more create. An error in that second
        // create is ignored.
        try {
            TableUtils.createTable(connectionSource, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Create database failed");
            dropTable(connectionSource, clazz);
            try {
                TableUtils.createTable(connectionSource, clazz);
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Drop database table
     * 
     * @param connectionSource
     *            The database connection source
     * @param clazz
     *            The table class
     */
    private void dropTable(ConnectionSource connectionSource, Class<?> clazz) {
        try {
            // The true flag tells ORMLite to ignore errors from the drop, such as a missing table.
            TableUtils.dropTable(connectionSource, clazz, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
