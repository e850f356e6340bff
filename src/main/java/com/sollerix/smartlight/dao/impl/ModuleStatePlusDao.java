/*
 * Keeps timestamped state records per module mac address and returns only the newest one that
 * falls inside a recent time window. It uses the ORMLite Dao from the shared DBHelper. When the
 * Dao lookup failed, reads return null and saves return false.
 */
package com.sollerix.smartlight.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.sollerix.smartlight.dao.IModuleStatePlusDao;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class ModuleStatePlusDao implements IModuleStatePlusDao {

    private Dao<ModuleStatePlus, Integer> dao;

    public ModuleStatePlusDao(Context context) {
        try {
            this.dao = DBHelper.newInstance(context).getModuleStatePlusDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ModuleStatePlus getModuleStatePlus(String mac, long inTime) {
        if (this.dao != null) {
            QueryBuilder<ModuleStatePlus, Integer> queryBuilder = this.dao.queryBuilder();
            try {
                // With inTime 60000 and a current time of 1,000,000, the query keeps rows whose
                // timestamp is greater than 940,000. The comparison is strict, and mac is not
                // validated here.
                queryBuilder.where().eq("mac", mac).and()
                        .gt("timestamp", System.currentTimeMillis() - inTime);
                // Sorting newest first lets queryForFirst return the latest row in the window, or
                // null if there is none.
                queryBuilder.orderBy("timestamp", false);
                return this.dao.queryForFirst(queryBuilder.prepare());
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public boolean saveModuleStatePlus(ModuleStatePlus state) {
        if (state == null) {
            throw new IllegalArgumentException("Parameter state is null");
        }

        if (TextUtils.isEmpty(state.getMac())) {
            throw new IllegalArgumentException("Parameter state's mac is empty");
        }

        if (this.dao != null) {
            try {
                // createOrUpdate inserts the state or updates the row with the same id, so
                // repeated saves of one object do not duplicate it.
                this.dao.createOrUpdate(state);
                return true;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
