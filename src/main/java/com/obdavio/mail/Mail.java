/*
 * Carries every value one mail needs as plain mutable strings set one by one: the SMTP server and
 * its login, the sender and the address lists, the subject, the body text and an attachment path.
 * Nothing here splits the comma-separated lists, checks an address or opens the attachment.
 */
package com.obdavio.mail;

/**
 * One mail for MailSender.send: to, cc and bcc may list several addresses separated by commas; a
 * null cc, bcc or attachment (a file path) means none.
 */
public class Mail {
	private String smtpHost;
	private String username;
	/**
	 * Stored and returned as plain text, exactly as given.
	 */
	private String password;
	private String from;
	private String to;
	private String ccTo;
	private String bccTo;
	private String subject;
	private String content;
	/**
	 * A path string only; nothing here checks that the file exists.
	 */
	private String attachement;

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCcTo() {
		return ccTo;
	}

	public void setCcTo(String ccTo) {
		this.ccTo = ccTo;
	}

	public String getBccTo() {
		return bccTo;
	}

	public void setBccTo(String bccTo) {
		this.bccTo = bccTo;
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

	public String getAttachement() {
		return attachement;
	}

	public void setAttachement(String attachement) {
		this.attachement = attachement;
	}
}
