/*
 * Shows the signed-in user's profile, taken from saved state or the starting intent, read-only
 * until the title-bar edit button calls enableEdit(true). Submit checks that nick name, phone and
 * e-mail are filled and well formed, sends them in the background and copies them into mUser, so
 * saved state keeps the new values. Logout asks for confirmation, logs out remotely, marks every
 * stored active user inactive, deletes this user's remote-only modules and broadcasts the login
 * change. mRemoteManager and mModuleDao come from the base class.
 */
package com.sollerix.smartlight.android.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Validator;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.Region;
import com.sollerix.smartlight.widget.KeyValuePairEditRow;
import com.sollerix.smartlight.widget.KeyValuePairSpinnerRow;

import java.util.List;

public class UserActivity extends BaseBackActivity {
    /**
     * Used as the caller's intent extra and as the saved-state key, both holding a serialized
     * User.
     */
    public static final String EXTRA_USER = "EXTRA_USER";

    private KeyValuePairEditRow mUserNameRow;
    private KeyValuePairEditRow mNickNameRow;
    private KeyValuePairEditRow mCellPhoneRow;
    private KeyValuePairEditRow mEmailRow;
    private KeyValuePairSpinnerRow mRegionRow;
    private View mSubmitView;
    private View mLogoutView;

    /**
     * True while the rows are editable; only enableEdit changes it.
     */
    private boolean mEditing;

    private User mUser;

    /**
     * Rows that must be non-empty on submit; the user name and region rows are not included.
     */
    private KeyValuePairEditRow[] EDIT_ROWS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so edits already copied into mUser
            // survive recreation.
            mUser = (User) savedInstanceState.getSerializable(EXTRA_USER);
        } else {
            mUser = (User) getIntent().getSerializableExtra(EXTRA_USER);
        }

        setContentView(R.layout.activity_user);
        setTitle(R.string.user);
        setRightBtnInTitleBarImage(R.drawable.btn_edit);
        setRightBtnInTitleBarVisibility(View.VISIBLE);

        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_USER, mUser);
    }

    @Override
    public void onBackPressed() {
        if (mEditing) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void setupViews() {
        mUserNameRow = (KeyValuePairEditRow) findViewById(R.id.keyValuePairRow_user_name);
        mNickNameRow = (KeyValuePairEditRow) findViewById(R.id.keyValuePairRow_nick_name);
        mCellPhoneRow = (KeyValuePairEditRow) findViewById(R.id.keyValuePairRow_cell_phone);
        mEmailRow = (KeyValuePairEditRow) findViewById(R.id.keyValuePairRow_email);
        mRegionRow = (KeyValuePairSpinnerRow) findViewById(R.id.keyValuePairRow_region);
        mSubmitView = findViewById(R.id.button_submit);
        mLogoutView = findViewById(R.id.button_logout);

        EDIT_ROWS = new KeyValuePairEditRow[]{
                mNickNameRow,
                mCellPhoneRow,
                mEmailRow
        };
        // Starts read-only; the user name row is disabled on its own here, and enableEdit never
        // turns it back on.
        enableEdit(false);
        mUserNameRow.setEnabled(false);

        mSubmitView.setOnClickListener(this);
        mLogoutView.setOnClickListener(this);

        // With no user, every row stays empty.
        if (mUser != null) {
            mUserNameRow.setValueText(mUser.getUserName());
            mNickNameRow.setValueText(mUser.getDisplayName());
            mCellPhoneRow.setValueText(mUser.getCellPhone());
            if (mUser.getRegion() != null) {
                try {
                    // Region.valueOf needs the exact enum constant name; an unknown name throws,
                    // which is printed, and the spinner keeps its current selection.
                    Region region = Region.valueOf(mUser.getRegion());
                    mRegionRow.setSelection(region.ordinal());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mEmailRow.setValueText(mUser.getEmail());
        }
    }

    @Override
    protected void onRightBtnInTitleBarClicked() {
        super.onRightBtnInTitleBarClicked();
        enableEdit(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mSubmitView) {
            if (validateForm()) {
                submit();
            }
        } else if (v == mLogoutView) {
            logout();
        }
    }

    /**
     * Submit and logout are never visible together: editing shows submit and hides logout, and
     * read-only mode does the opposite.
     */
    private void enableEdit(boolean enabled) {
        mEditing = enabled;

        mNickNameRow.setEnabled(enabled);
        mCellPhoneRow.setEnabled(enabled);
        mEmailRow.setEnabled(enabled);
        mRegionRow.setEnabled(enabled);
        if (enabled) {
            mNickNameRow.requestFocus();
            // These hints are also the toasts validateForm shows for empty rows, which is why they
            // are set before the submit button becomes visible.
            mNickNameRow.setHint(R.string.hint_nick_name);
            mCellPhoneRow.setHint(R.string.hint_cell_phone);
            mEmailRow.setHint(R.string.tips_empty_email);
        } else {
            mNickNameRow.setHint(null);
            mCellPhoneRow.setHint(null);
            mEmailRow.setHint(null);
        }
        mSubmitView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mLogoutView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private boolean validateForm() {
        // Rows are checked in order (nick name, cell phone, e-mail), and the first empty one shows
        // its hint as a toast and takes focus.
        for (KeyValuePairEditRow row : EDIT_ROWS) {
            if (row.getValueText().length() == 0) {
                showToast(row.getValueView().getHint().toString());
                row.requestFocus();
                return false;
            }
        }

        // Format checks run only when every row is filled; the phone is checked before the e-mail.
        if (!Validator.isPhone(mCellPhoneRow.getValueText())) {
            showToast(R.string.tips_invalid_cell_phone);
            mCellPhoneRow.requestFocus();
        } else if (!Validator.isEmail(mEmailRow.getValueText())) {
            showToast(R.string.tips_invalid_email);
            mEmailRow.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    private void submit() {
        new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {

                // The request carries only the edited fields plus the user id; region is not sent.
                User user = new User();
                user.setDisplayName(mNickNameRow.getValueText());
                user.setCellPhone(mCellPhoneRow.getValueText());
                user.setEmail(mEmailRow.getValueText());
                user.setUserId(mUser.getUserId());
                Boolean success;
                try {
                    // Authenticates with the token held by mUser.
                    mRemoteManager.setUser(mUser.getToken(), user);
                    // the shown user keeps the saved values, as the rows are built from it again
                    mUser.setDisplayName(user.getDisplayName());
                    mUser.setCellPhone(user.getCellPhone());
                    mUser.setEmail(user.getEmail());
                    success = true;
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On success the screen goes back to read-only mode; on failure it stays editable
                // so the user can retry.
                if (result) {
                    enableEdit(false);
                    showToast(R.string.tips_update_success);
                } else {
                    showToast(R.string.tips_update_failed);
                }
            }
        }.execute();
    }

    private void logout() {
        // The confirmation dialog; cancel has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebAsyncTask(UserActivity.this) {
                            @Override
                            protected Boolean onDoInBackground() {
                                try {
                                    // A remote logout error is only printed, and local cleanup
                                    // still runs.
                                    mRemoteManager.logout(mUser.getToken());
                                } catch (HFIotsException e) {
                                    e.printStackTrace();
                                }

                                UserDao userDao = new UserDao(getApplicationContext());
                                User user;
                                // Repeats until no active user is left; each pass must save the
                                // inactive flag so the next getActiveUser call returns a different
                                // user or null.
                                while ((user = userDao.getActiveUser()) != null) {
                                    user.setActive(false);
                                    user.setPassword(null);
                                    userDao.saveUser(user);
                                }

                                // remove remote-only modules of this user
                                INodePathDao nodePathDao = new NodePathDao(getApplicationContext());
                                List<Module> modules = mModuleDao.getModulesByUserId(mUser.getUserId());
                                for (Module module : modules) {
                                    // A module counts as remote-only when it has a module id but
                                    // no local IP, e.g. one with an id and an empty IP is deleted
                                    // along with its node path by MAC, while one with a local IP
                                    // is kept.
                                    if (!TextUtils.isEmpty(module.getModuleId()) && TextUtils.isEmpty(module.getLocalIp())) {
                                        mModuleDao.deleteModule(module.getMac());
                                        nodePathDao.removeNodePath(module.getMac());
                                    }
                                }

                                // Broadcasts EXTRA_LOGIN false so receivers learn that the user
                                // signed out, then closes the screen.
                                Intent intent = new Intent("com.sollerix.smartlight.action.USER_LOGIN_CHANGED");
                                intent.putExtra("EXTRA_LOGIN", false);
                                sendBroadcast(new Intent(intent));
                                finish();
                                return null;
                            }
                        }.execute();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
}
