/*
 * Collects an account, password, confirmation and region for sign-up, validates them, then
 * registers the user remotely in a background task, or lets the user skip sign-up and use the app
 * locally. Clicks reach onClick, which sends the register button to handleRegister; validateForm
 * copies the trimmed input into the m-fields through retrieveUserInput, and register then receives
 * those values. The same m-fields carry the form across recreation: onSaveInstanceState fills them
 * from the views before writing the bundle, and onCreate reads the bundle before setupViews writes
 * the values back into the views.
 */
package com.sollerix.smartlight.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.commons.utils.Validator;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.User;
import com.sollerix.iots.info.captcha.Captcha;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.dto.Region;
import com.sollerix.smartlight.utils.ErrorCode;
import com.sollerix.smartlight.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class RegisterActivity extends BaseBackActivity {
    /**
     * Bundle keys for the saved form; EXTRA_ACCOUNT also names the result extra that carries the
     * registered account back to the caller.
     */
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    private static final String EXTRA_CONFIRM_PASSWORD = "EXTRA_CONFIRM_PASSWORD";
    private static final String EXTRA_REGION = "EXTRA_REGION";

    /**
     * Parallel to EDIT_TEXTS by index (0 account, 1 password, 2 confirmation), so reordering one
     * array must be mirrored in the other or the wrong tip is shown.
     */
    private static final int[] EMPTY_FIELD_TIPS = new int[]{
            R.string.tips_empty_account,
            R.string.tips_empty_password,
            R.string.tips_empty_confirm_password
    };

    /**
     * Minimum trimmed length for both account and password, e.g. "abc12" (5 characters) is too
     * short and "abc123" passes the length check.
     */
    private static final int MIN_LENGTH = 6;

    private Spinner mRegionSpinner;
    private EditText mAccountEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private View mRegisterButton;
    private View mLocallyUseButton;

    private String mAccount;
    private String mPassword;
    private String mConfirmPassword;
    /**
     * -1 means no region has been chosen yet; setupViews replaces it with the default region's
     * ordinal, so spinner positions are treated as Region ordinals.
     */
    private int mRegion = -1;

    /**
     * Built in setupViews, so it is null until then; validateForm walks it alongside
     * EMPTY_FIELD_TIPS.
     */
    private EditText[] EDIT_TEXTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values only land in fields here; they reach the views in setupViews, which must
        // therefore run after this block.
        if (savedInstanceState != null) {
            mAccount = savedInstanceState.getString(EXTRA_ACCOUNT);
            mPassword = savedInstanceState.getString(EXTRA_PASSWORD);
            mConfirmPassword = savedInstanceState.getString(EXTRA_CONFIRM_PASSWORD);
            mRegion = savedInstanceState.getInt(EXTRA_REGION);
        }
        setContentView(R.layout.activity_register);
        setTitle(R.string.register);

        setupViews();
    }

    private void setupViews() {
        mAccountEditText = (EditText) findViewById(R.id.editText_account);
        mPasswordEditText = (EditText) findViewById(R.id.editText_password);
        mConfirmPasswordEditText = (EditText) findViewById(R.id.editText_confirm_password);
        mRegionSpinner = (Spinner) findViewById(R.id.spinner_region);
        mRegisterButton = findViewById(R.id.button_register);
        mLocallyUseButton = findViewById(R.id.button_locally_use);

        EDIT_TEXTS = new EditText[]{
                mAccountEditText,
                mPasswordEditText,
                mConfirmPasswordEditText
        };

        mAccountEditText.setText(mAccount);
        mPasswordEditText.setText(mPassword);
        mConfirmPasswordEditText.setText(mConfirmPassword);
        mRegionSpinner.setSelection(mRegion);

        // No saved region, so the default from Utils.getRegion is used and stored as its ordinal.
        if (mRegion == -1) {
            Region region = Utils.getRegion(this);
            mRegion = region.ordinal();
        }

        mRegionSpinner.setSelection(mRegion);
        // The activity is the listener for both buttons, and onClick tells them apart by view
        // identity.
        mRegisterButton.setOnClickListener(this);
        mLocallyUseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mRegisterButton) {
            handleRegister();
        } else if (v == mLocallyUseButton) {
            handleLocallyUse();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the fields from the views first, so the bundle holds what is on screen rather
        // than the values from the last validation.
        retrieveUserInput();
        outState.putString(EXTRA_ACCOUNT, mAccount);
        outState.putString(EXTRA_PASSWORD, mPassword);
        outState.putString(EXTRA_CONFIRM_PASSWORD, mConfirmPassword);
        outState.putInt(EXTRA_REGION, mRegion);
    }

    private void handleRegister() {
        if (validateForm()) {
            register(mAccount, mPassword, mRegion);
        }
    }

    /**
     * Opens the device center, hands result code 101 to the caller, records the "key_use_locally"
     * preference as true and closes this screen.
     */
    private void handleLocallyUse() {
        startActivity(new Intent(this, DeviceCenterActivity.class));
        setResult(101);
        Preferencer.saveBooleanPreference(this, "key_use_locally", true);
        finish();
    }

    private void retrieveUserInput() {
        // Input is trimmed, e.g. "  abc123 " is stored as "abc123"; the region becomes the
        // spinner's selected position.
        mAccount = mAccountEditText.getText().toString().trim();
        mPassword = mPasswordEditText.getText().toString().trim();
        mConfirmPassword = mConfirmPasswordEditText.getText().toString().trim();
        mRegion = mRegionSpinner.getSelectedItemPosition();
    }

    private boolean validateForm() {
        // Fields are checked in order and the first blank one wins, e.g. a filled account with a
        // blank password shows tips_empty_password and focuses the password field.
        for (int i = 0; i < EDIT_TEXTS.length; i++) {
            if (TextUtils.isEmpty(EDIT_TEXTS[i].getText().toString().trim())) {
                showToast(EMPTY_FIELD_TIPS[i]);
                EDIT_TEXTS[i].requestFocus();
                return false;
            }
        }

        // Values reach the fields only once all three are non-empty, so the length checks below
        // never see an empty string.
        retrieveUserInput();

        // check if format is valid
        if (mAccount.length() < MIN_LENGTH || !Utils.matchAccountFormat(mAccount)) {
            // An account under MIN_LENGTH gets the too-short tip, e.g. "ab"; a long enough account
            // that fails Utils.matchAccountFormat gets the invalid-account tip.
            showToast(mAccount.length() < MIN_LENGTH ? R.string.tips_account_too_short : R.string.tips_invalid_account);
            mAccountEditText.requestFocus();
        } else if (!Utils.matchAccountFormat(mAccount)) {
            showToast(R.string.tips_invalid_account);
            mAccountEditText.requestFocus();
        } else if (mPassword.length() < MIN_LENGTH) {
            showToast(R.string.tips_password_too_short);
            mPasswordEditText.requestFocus();
        } else if (!mPassword.equals(mConfirmPassword)) {
            showToast(R.string.tips_invalid_confirm_password);
            mConfirmPasswordEditText.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs in the WebAsyncTask background method: it first asks the remote manager for a captcha,
     * then registers the user with that captcha's token.
     */
    private void register(final String account, final String password, final int region) {
        new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {
                // Starts as the failure message and changes only on success or on one of the three
                // conflict codes, so a missing captcha or any other error shows the generic
                // failure.
                String tips = Utils.getString(RegisterActivity.this, R.string.tips_register_failed);

                IRemoteManager remoteManager = HFIotSystem.getRemoteManager();
                Captcha captcha = null;
                try {
                    // A captcha error is printed and leaves captcha null, which skips registration
                    // entirely.
                    captcha = remoteManager.captchaText(new MessageReceiver(
                            2,
                            "1@1.com"));
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }

                HFLog.d(RegisterActivity.this, "captcha: " + captcha);

                if (captcha != null) {
                    // The account is always the user name; it is also stored as the email when it
                    // looks like one, else as the cell phone when it looks like one, else as
                    // neither.
                    User user = new User();
                    user.setAccessKey(HFConfigration.accessKey);
                    user.setUserName(account);
                    user.setPassword(password);
                    if (Validator.isEmail(account)) {
                        user.setEmail(account);
                    } else if (Validator.isPhone(account)) {
                        user.setCellPhone(account);
                    }

                    try {
                        // On success the account goes back to the caller under EXTRA_ACCOUNT with
                        // RESULT_OK before the screen closes.
                        String userId = remoteManager.registerUser(user, captcha.getCaptchaToken());
                        HFLog.d(RegisterActivity.this, "userId is " + userId);
                        tips = Utils.getString(RegisterActivity.this, R.string.tips_register_success);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_ACCOUNT, account);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (HFIotsException e) {
                        e.printStackTrace();

                        int errorCode = e.getErrorCode();
                        // Only these three "already exists or already used" codes get their own
                        // message from ErrorCode; every other code keeps the generic failure tip.
                        Set<Integer> errorCodes = new HashSet<Integer>();
                        errorCodes.add(ErrorCode.ERROR_CODE_SECURITY_USER_ALREADY_EXIST.getCode());
                        errorCodes.add(ErrorCode.ERROR_CODE_SECURITY_USER_PHONE_ALREADY_USED.getCode());
                        errorCodes.add(ErrorCode.ERROR_CODE_SECURITY_USER_EMAIL_ALREADY_USED.getCode());
                        if (errorCodes.contains(errorCode)) {
                            tips = ErrorCode.getErrorMessage(errorCode);
                        }
                    }
                }

                // One toast is shown for every outcome, built from whichever tips value was
                // reached.
                showToast(tips);
                return null;
            }
        }.execute();
    }
}
