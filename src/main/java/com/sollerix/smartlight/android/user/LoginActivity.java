/*
 * Collects account, password and region, then logs in on a background task. handleLogin checks the
 * fields and picks the Region whose ordinal equals the spinner position. login runs the cloud
 * login and stores the region on the active local user; on success it broadcasts and opens the
 * device center. The other buttons open registration for a result, password retrieval, or the
 * device center in local mode.
 */
package com.sollerix.smartlight.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.dto.Region;
import com.sollerix.smartlight.utils.Utils;

/**
 * Login screen. A successful login tells the screens through USER_LOGIN_CHANGED and opens the
 * device center. Register, password retrieval and local use start from here too.
 */
public class LoginActivity extends BaseBackActivity {
    private static final int REQUEST_CODE_REGISTER = 1;

    private EditText mAccountEditText;
    private EditText mPasswordEditText;
    private Spinner mRegionSpinner;
    private View mLoginButton;
    private View mRegisterButton;
    private View mRetrievePasswordButton;
    private View mLocallyUseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        setupViews();
    }

    private void setupViews() {
        mAccountEditText = (EditText) findViewById(R.id.editText_account);
        mPasswordEditText = (EditText) findViewById(R.id.editText_password);
        mRegionSpinner = (Spinner) findViewById(R.id.spinner_region);
        mLoginButton = findViewById(R.id.button_login);
        mRegisterButton = findViewById(R.id.button_register);
        mRetrievePasswordButton = findViewById(R.id.button_retrieve_password);
        mLocallyUseButton = findViewById(R.id.button_locally_use);

        // The spinner's entries must follow Region's ordinal order, because this selection and
        // handleLogin both map position to ordinal. For example, AMERICA has ordinal 1 and selects
        // the second entry.
        mRegionSpinner.setSelection(Utils.getRegion(this).ordinal());
        mLoginButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mRetrievePasswordButton.setOnClickListener(this);
        mLocallyUseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mLoginButton) {
            handleLogin();
        } else if (v == mRegisterButton) {
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
        } else if (v == mRetrievePasswordButton) {
            startActivity(new Intent(this, RetrievePasswordActivity.class));
        } else if (v == mLocallyUseButton) {
            startActivity(new Intent(this, DeviceCenterActivity.class));
            // Records the choice of local use under key_use_locally. Finishing drops the login
            // screen from the back stack, so going back from the device center does not return
            // here.
            Preferencer.saveBooleanPreference(this, "key_use_locally", true);
            finish();
        }
    }

    /**
     * RegisterActivity returns the new account with RESULT_OK, or 101 when the user chose local
     * use there and the device center is already open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REGISTER) {
            if (resultCode == RESULT_OK) {
                // Fills in the new account and moves focus to the password, which the user still
                // has to type.
                mAccountEditText.setText(data.getStringExtra("EXTRA_ACCOUNT"));
                mPasswordEditText.requestFocus();
            } else if (resultCode == 101) {
                finish();
            }
        }
    }

    private void handleLogin() {
        final String account = mAccountEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString().trim();
        // An empty trimmed field stops here with a toast and focus on that field. The account is
        // checked first.
        if (TextUtils.isEmpty(account)) {
            showToast(R.string.tips_empty_account);
            mAccountEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.tips_empty_password);
            mPasswordEditText.requestFocus();
        } else {
            // Example: spinner position 2 gives Region.values()[2], which is EUROPE.
            login(account, password, Region.values()[mRegionSpinner.getSelectedItemPosition()]);
        }
    }

    /**
     * The region is kept only on the local user; the cloud does not hold it.
     */
    private void login(final String account, final String password, final Region region) {
        new WebAsyncTask(this) {
            // The default message, replaced only for the wrong-credential codes.
            private int tips = R.string.tips_login_failed;

            @Override
            protected Boolean onDoInBackground() {
                try {
                    mRemoteManager.login(account, password);
                    User user = mUserDao.getActiveUser();
                    user.setRegion(region.name());
                    mUserDao.saveUser(user);
                    return true;
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    // -101..-103: the user name or the password is wrong
                    if (e.getErrorCode() <= -101 && e.getErrorCode() >= -103) {
                        tips = R.string.tips_invalid_user_username_password;
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The base dismisses the loading dialog before the result is handled here.
                super.onPostExecute(result);
                if (result) {
                    // The broadcast with EXTRA_LOGIN true goes out before the device center
                    // starts, and finish then closes the login screen.
                    Intent intent = new Intent("com.sollerix.smartlight.action.USER_LOGIN_CHANGED");
                    intent.putExtra("EXTRA_LOGIN", true);
                    sendBroadcast(intent);
                    startActivity(new Intent(LoginActivity.this, DeviceCenterActivity.class));
                    finish();
                } else {
                    showToast(tips);
                }
            }
        }.execute();
    }
}
