/*
 * Handles a crash by turning it into a bug report: after the base handling, it hands the report to
 * UserReportService for mailing and closes itself.
 */
package com.sollerix.smartlight.android.others;

import android.content.Intent;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.exception.UncaughtExceptionActivity;
import com.sollerix.smartlight.android.service.UserReportService;
import com.sollerix.smartlight.dto.UserReport;

public class UncaughtExceptionHandlerActivity extends UncaughtExceptionActivity {

	@Override
	public void reportError(Throwable error) {
		super.reportError(error);

		UserReport report = new UserReport();
		report.setSubject(getString(R.string.mail_subject_bug));
		// Type 1 makes UserReportService.createMail pick the bug-report mail settings.
		report.setMethod(1);
		report.setType(1);
		report.setTime(System.currentTimeMillis());
		// This text becomes the content that UserReportService compares to skip duplicate reports.
		report.setContent(genErrorMessage(error));
		Intent intent = new Intent(this, UserReportService.class);
		intent.putExtra(UserReportService.EXTRA_USER_REPORT, report);
		startService(intent);
		
		finish();
		
	}

	@Override
	public String prepareErrorDialogMessage() {
		return getString(R.string.tips_internal_error);
	}
}
