/*
 * Saves user feedback records and queries them by delivery status or exact content, using the
 * ORMLite Dao from the shared DBHelper. If the Dao lookup failed, the queries return null and a
 * save returns false.
 */
package com.sollerix.smartlight.dao.impl;

import android.content.Context;

import com.sollerix.smartlight.dao.IUserReportDao;
import com.sollerix.smartlight.dto.UserReport;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO implementation for user feedbacks
 * 
 */
public class UserReportDao implements IUserReportDao {
    /** Dao object */
    private Dao<UserReport, Integer> dao;

    public UserReportDao(Context context) {
        try {
            this.dao = DBHelper.newInstance(context).getUserReportDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<UserReport> getAllUnsucceedUserReports() {
        if (this.dao != null) {
            try {
                // Selects the rows whose success column is false, which are the reports still
                // waiting to be sent.
                return this.dao.queryForEq("success", false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public List<UserReport> getUserReports(String content) {
        if (this.dao != null) {
            try {
                // This is an exact equality match on the whole content text, not a substring
                // search.
                return this.dao.queryForEq("content", content);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public boolean saveUserReport(UserReport userReport) {
        if (this.dao != null) {
            try {
                // The report is inserted, or the row with the same id is updated, for example to
                // record a later successful send.
                this.dao.createOrUpdate(userReport);
                return true;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
