/*
 * Asks for an e-mail address or phone number and requests password retrieval for it in a
 * background task. A click on the retrieve button goes through validEmail, which accepts only
 * input that Validator treats as an e-mail or a phone number. retrievePassword then stores the
 * trimmed input and sends it to the remote manager as a receiver of the matching type. The screen
 * closes only after the request succeeds.
 */
package com.sollerix.smartlight.android.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Validator;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.widget.ShadowButton;

public class RetrievePasswordActivity extends BaseBackActivity {
    /**
     * Bundle key for the trimmed input text.
     */
    private static final String EXTRA_USER_INPUT = "EXTRA_USER_INPUT";

    private EditText mEmailEditText;
    private ShadowButton mRetrieveButton;

    private String mEmailOrPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mEmailOrPhone = savedInstanceState.getString(EXTRA_USER_INPUT);
        }
        setContentView(R.layout.activity_retrieve_password);
        setTitle(R.string.retrieve_password);
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the view directly, so the saved text is whatever is on screen, even if it was
        // never submitted.
        outState.putString(EXTRA_USER_INPUT, mEmailEditText.getText().toString().trim());
    }

    private void setupViews() {
        mEmailEditText = (EditText) findViewById(R.id.editText_1);
        mRetrieveButton = (ShadowButton) findViewById(R.id.button_retrieve_password);
        mRetrieveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mRetrieveButton) {
            if (validEmail()) {
                retrievePassword();
            }
        }
    }

    /**
     * Empty input after trimming gets the empty-account tip; non-empty input that is neither an
     * e-mail nor a phone, e.g. "abc", gets the invalid-account tip.
     */
    private boolean validEmail() {
        String email = mEmailEditText.getText().toString().trim();
        if (email.length() == 0) {
            showToast(R.string.tips_empty_account);
            return false;
        } else if (!Validator.isEmail(email) && !Validator.isPhone(email)) {
            showToast(R.string.tips_invalid_account);
            return false;
        }
        return true;
    }

    private void retrievePassword() {
        // Takes the input before the task starts, so the background code reads this field rather
        // than the view.
        mEmailOrPhone = mEmailEditText.getText().toString().trim();
        new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {

                // 2: e-mail receiver, 1: phone receiver
                int type = 2;
                // After validEmail, input that is not a phone is an e-mail, so it keeps type 2.
                if (Validator.isPhone(mEmailOrPhone)) {
                    type = 1;
                }

                MessageReceiver receiver = new MessageReceiver(type, mEmailOrPhone);
                try {
                    // Success toast and finish happen only when the call returns normally; on an
                    // exception the screen stays open with a failure toast so the user can retry.
                    HFIotSystem.getRemoteManager().retrievePassword(receiver);
                    showToast(R.string.tips_retrieve_password_success);
                    finish();
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    showToast(R.string.tips_retrieve_password_failed);
                }
                return null;
            }
        }.execute();
    }
}
