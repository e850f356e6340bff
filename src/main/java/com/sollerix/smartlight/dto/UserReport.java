/*
 * Carries one report between the feedback form, UserReportService and the UserReport table. It is
 * Serializable so that it can travel in an Intent extra.
 */
package com.sollerix.smartlight.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A report for the developers, kept until it has been sent. Type 1 is a bug report, type 2 a
 * feedback; method 1 means by mail.
 */
@DatabaseTable(tableName = "UserReport")
public class UserReport implements Serializable {

	/**
	 * A fixed id keeps a serialized report readable on the other side while the class's fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String subject;

	@DatabaseField
	private String content;

	@DatabaseField
	private int type;

	@DatabaseField
	private int method;

	/**
	 * Milliseconds since the epoch when set from System.currentTimeMillis, as the feedback form
	 * does.
	 */
	@DatabaseField
	private long time;

	/**
	 * False on a new report until a sender sets it.
	 */
	@DatabaseField
	private boolean success;

	public Integer getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public String toString() {
		return "UserReport [id=" + id + ", subject=" + subject + ", type="
				+ type + ", method=" + method + ", time=" + time
				+ ", success=" + success + "]";
	}

}
