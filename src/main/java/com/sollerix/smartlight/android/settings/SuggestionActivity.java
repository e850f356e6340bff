/*
 * Checks the feedback form, then hands the report to UserReportService and closes. The base's
 * onClick runs first for every click, and only the submit button is handled here.
 */
package com.sollerix.smartlight.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.service.UserReportService;
import com.sollerix.smartlight.dto.UserReport;

/**
 * Feedback form. The subject and text become a feedback report (type 2) that UserReportService
 * stores and mails.
 */
public class SuggestionActivity extends BaseBackActivity {
    private EditText mSubjectEditText;
    private EditText mContentEditText;
    private View mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        setTitle(R.string.feedback);
        mSubjectEditText = (EditText) findViewById(R.id.editText_subject);
        mContentEditText = (EditText) findViewById(R.id.editText_content);
        mSubmitButton = findViewById(R.id.button_submit);
        mSubmitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mSubmitButton) {
            // Both fields are trimmed, so text of only spaces counts as empty. The subject is
            // checked before the content, so each tap shows at most one toast.
            String subject = mSubjectEditText.getText().toString().trim();
            String content = mContentEditText.getText().toString().trim();
            if (TextUtils.isEmpty(subject)) {
                showToast(R.string.tips_empty_subject);
            } else if (TextUtils.isEmpty(content)) {
                showToast(R.string.tips_empty_content);
            } else {
                UserReport report = new UserReport();
                report.setSubject(subject);
                // Method 1 means by mail and type 2 means feedback, as UserReport defines them.
                // The time is in milliseconds since the epoch.
                report.setMethod(1);
                report.setType(2);
                report.setTime(System.currentTimeMillis());
                report.setContent(content);
                Intent intent = new Intent(this, UserReportService.class);
                intent.putExtra(UserReportService.EXTRA_USER_REPORT, report);
                // The report travels as a Serializable extra. The toast and finish follow at once
                // without waiting for the service, so the toast only says the report was handed
                // over.
                startService(intent);
                showToast(R.string.tips_feedback_sent);
                finish();
            }
        }
    }
}
