package com.sollerix.smartlight.dao;

import com.sollerix.smartlight.dto.UserReport;

import java.util.List;

/**
 * DAO for user feedbacks
 * 
 */
public interface IUserReportDao {
    /**
     * Save user feedback
     * 
     * @param userReport
     *            The user feedback
     * @return Return true if save successfully
     */
    boolean saveUserReport(UserReport userReport);

    /**
     * Get all user feedbacks which not send to server successfully
     * 
     * @return Return the user feedbacks
     */
    List<UserReport> getAllUnsucceedUserReports();

    /**
     * Get user feedbacks by their content
     * 
     * @param content
     *            Feedback content
     * @return Return the user feedbacks
     */
    List<UserReport> getUserReports(String content);
}
