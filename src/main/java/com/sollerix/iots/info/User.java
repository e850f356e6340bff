/*
 * Stores one user as an ORMLite row keyed by a generated integer id, with the cloud's userId, the
 * login token and its expiry, and the profile fields as plain columns. The userId, token and
 * active columns are the ones UserDao looks up by value. isTokenValid checks the token and its
 * expiry against the clock.
 */
package com.sollerix.iots.info;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户
 * <p>At most one stored user is active: the one logged in.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set by the database on insert; userId is a separate column, and nothing declared here makes
	 * it unique.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField(columnName = "userId")
	private String userId;
	@DatabaseField
	private String userName;
	/**
	 * Held as given; this class neither hashes nor checks it.
	 */
	@DatabaseField
	private String password;
	@DatabaseField(columnName = "token")
	private String token;
	/** 会话过期时间(毫秒) */
	@DatabaseField
	private long tokenExpiredTime;
	@DatabaseField
	private String accessKey;
	@DatabaseField
	private String cellPhone;
	@DatabaseField
	private String displayName;
	@DatabaseField
	private String email;
	@DatabaseField
	private String idNumber;
	/** Region的枚举名 */
	@DatabaseField
	private String region;
	@DatabaseField
	private String createTime;
	/**
	 * Queried with true by UserDao.getActiveUser; it is a primitive, so rows default to false.
	 */
	@DatabaseField(columnName = "active")
	private boolean active;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getTokenExpiredTime() {
		return tokenExpiredTime;
	}

	public void setTokenExpiredTime(long tokenExpiredTime) {
		this.tokenExpiredTime = tokenExpiredTime;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * A token is set and has not expired.
	 */
	public boolean isTokenValid() {
		// Compares epoch milliseconds with System.currentTimeMillis, so an expiry left at 0 is
		// always in the past; an unset or empty token fails before the time is checked.
		return !TextUtils.isEmpty(token) && tokenExpiredTime > System.currentTimeMillis();
	}

	@Override
	public String toString() {
		// Leaves out the password, the token and the other columns.
		return "User [userId=" + userId + ", userName=" + userName + ", displayName="
				+ displayName + ", active=" + active + "]";
	}
}
