/*
 * Stores per-module settings as one row per mac and property pair, using the ORMLite Dao taken
 * from the shared DBHelper. Every method checks its arguments first and throws
 * IllegalArgumentException on a null setting or an empty mac or property. After that check it uses
 * the Dao only if it is set. When the constructor's lookup failed, the methods return false or
 * null instead.
 */
package com.sollerix.smartlight.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Module setting dao
 */
public class ModuleSettingDao implements IModuleSettingDao {
    /**
     * Null when the Dao lookup in the constructor threw.
     */
    private Dao<ModuleSetting, Integer> dao;

    public ModuleSettingDao(Context context) {
        try {
            this.dao = DBHelper.newInstance(context).getModuleSettingDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean saveModuleSetting(ModuleSetting moduleSetting) {
        if (moduleSetting == null) {
            throw new IllegalArgumentException("Parameter moduleSetting is null");
        }

        if (TextUtils.isEmpty(moduleSetting.getMac())) {
            throw new IllegalArgumentException("Parameter moduleSetting's mac is null or empty");
        }

        if (TextUtils.isEmpty(moduleSetting.getProperty())) {
            throw new IllegalArgumentException("Parameter moduleSetting's property is null or empty");
        }

        if (this.dao != null) {
            try {
                // Rows are matched on both mac and property, so the same property on different
                // modules stays separate.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mac", moduleSetting.getMac());
                params.put("property", moduleSetting.getProperty());
                List<ModuleSetting> lst = this.dao.queryForFieldValues(params);
                if (lst != null && !lst.isEmpty()) {
                    // Keep the first match, drop duplicates and update its value
                    ModuleSetting _moduleSetting = lst.get(0);
                    // Only the first matching row is kept. For example, three matches leave the
                    // first one updated and delete the other two, so one row per pair remains.
                    lst.remove(_moduleSetting);
                    this.dao.delete(lst);

                    _moduleSetting.setValue(moduleSetting.getValue());
                    this.dao.update(_moduleSetting);
                } else {
                    // A new pair is inserted as passed in, including its id field.
                    this.dao.create(moduleSetting);
                }
                return true;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public ModuleSetting getModuleSetting(String macAddress, String property) {
        if (TextUtils.isEmpty(macAddress)) {
            throw new IllegalArgumentException("Parameter mac is null or empty");
        }

        if (TextUtils.isEmpty(property)) {
            throw new IllegalArgumentException("Parameter moduleSetting's property is null or empty");
        }

        if (this.dao != null) {
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mac", macAddress);
                params.put("property", property);
                // Returns the first of any matches, which is the same row saveModuleSetting keeps.
                List<ModuleSetting> lst = this.dao.queryForFieldValues(params);
                if (lst != null && !lst.isEmpty()) {
                    return lst.get(0);
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public boolean removeModuleSetting(ModuleSetting moduleSetting) {
        if (moduleSetting == null) {
            throw new IllegalArgumentException("Parameter moduleSetting is null");
        }

        if (TextUtils.isEmpty(moduleSetting.getMac())) {
            throw new IllegalArgumentException("Parameter moduleSetting's mac is null or empty");
        }

        if (TextUtils.isEmpty(moduleSetting.getProperty())) {
            throw new IllegalArgumentException("Parameter moduleSetting's property is null or empty");
        }

        if (this.dao != null) {
            DeleteBuilder<ModuleSetting, Integer> deleteBuilder = this.dao.deleteBuilder();
            try {
                // Deletes every row with this mac and property, whatever its value or id. It
                // returns true even when no row matched.
                deleteBuilder.where().eq("mac", moduleSetting.getMac()).and().eq("property", moduleSetting.getProperty());
                this.dao.delete(deleteBuilder.prepare());
                return true;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
