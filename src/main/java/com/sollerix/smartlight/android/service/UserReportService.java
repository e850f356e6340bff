/*
 * onStart stores the incoming report unless one with identical content is already stored, then
 * hands each unsent report to sendUserReport. sendUserReport builds the mail with createMail,
 * reserves the report id in sendingReportIds and sends on a new thread. That thread marks the
 * report sent and saves it only when MailSender succeeds, then frees the id.
 */
package com.sollerix.smartlight.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Welrerio.smartlight.R;
import com.obdavio.mail.Mail;
import com.obdavio.mail.MailSender;
import com.sollerix.commons.log.HFLog;
import com.sollerix.smartlight.dao.IUserReportDao;
import com.sollerix.smartlight.dao.impl.UserReportDao;
import com.sollerix.smartlight.dto.UserReport;
import com.sollerix.smartlight.utils.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用户报告服务。以邮件发送用户反馈和错误报告
 */
public class UserReportService extends Service {
	/**
	 * Intent extra holding the UserReport to queue, as set by the crash handler.
	 */
	public static final String EXTRA_USER_REPORT = "EXTRA_USER_REPORT";

	private IUserReportDao userReportDao;
	/** Ids of the reports whose send thread still runs. */
	private final Set<Integer> sendingReportIds = Collections.synchronizedSet(new HashSet<Integer>());

	@Override
	public void onCreate() {
		super.onCreate();
		userReportDao = new UserReportDao(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY restarts the service with a null intent, which skips saving but still
		// resends stored reports.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		HFLog.d(this, "onStart");
		if (intent != null) {
			Serializable report = intent.getSerializableExtra(EXTRA_USER_REPORT);
			if (report != null && report instanceof UserReport) {
				// Deduplicates by content: the same crash text reported twice is stored once.
				List<UserReport> reports = userReportDao.getUserReports(((UserReport) report).getContent());
				if (reports == null || reports.isEmpty()) {
					userReportDao.saveUserReport((UserReport) report);
				}
			}
		}
		// Every start resends all stored reports not yet sent, older ones included, each on its
		// own thread; a report whose earlier send still runs is left to it.
		List<UserReport> reportList = userReportDao.getAllUnsucceedUserReports();
		if (reportList == null) {
			return;
		} else {
			for (UserReport report : reportList) {
				sendUserReport(report);
			}
		}
	}

	private void sendUserReport(final UserReport report) {
		final Mail mail = createMail(report);
		// add() returns false when the id is already being sent, and createMail returns null for
		// types other than 1 and 2; in either case nothing is sent.
		if (mail != null && sendingReportIds.add(report.getId())) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// A failed send leaves the report unsent in storage, so the next start of the
					// service tries it again.
					if (MailSender.send(mail)) {
						report.setMethod(1);
						report.setSuccess(true);
						userReportDao.saveUserReport(report);
					}
					sendingReportIds.remove(report.getId());
				}
			}).start();
		}
	}

	private Mail createMail(UserReport report) {
		Mail mail = null;
		if (report != null) {
			// Type 2 uses the feedback mail resources and type 1 the bug resources; the account
			// values pass through Utils.decryptString, while the host does not.
			if (report.getType() == 2) {
				mail = new Mail();
				mail.setSmtpHost(getString(R.string.mail_smtp_host_feedback));
				mail.setUsername(Utils.decryptString(this, getString(R.string.mail_username_feedback)));
				mail.setPassword(Utils.decryptString(this, getString(R.string.mail_password_feedback)));
				mail.setFrom(Utils.decryptString(this, getString(R.string.mail_from_feedback)));
				mail.setTo(Utils.decryptString(this, getString(R.string.mail_to_feedback)));
				mail.setSubject(report.getSubject());
				mail.setContent(report.getContent());
			} else if (report.getType() == 1) {
				mail = new Mail();
				mail.setSmtpHost(getString(R.string.mail_smtp_host_bug));
				mail.setUsername(Utils.decryptString(this, getString(R.string.mail_username_bug)));
				mail.setPassword(Utils.decryptString(this, getString(R.string.mail_password_bug)));
				mail.setFrom(Utils.decryptString(this, getString(R.string.mail_from_bug)));
				mail.setTo(Utils.decryptString(this, getString(R.string.mail_to_bug)));
				mail.setSubject(report.getSubject());
				mail.setContent(report.getContent());
			}
		}
		return mail;
	}

}
