/*
 * Creates or edits a group of modules on a Zigbee gateway. The action type and group come from
 * saved state, else from the intent; adding needs a typed name, while editing hides the name field
 * and keeps the existing group's id and name. Each name edit and selection change reruns
 * validateForm to enable the submit button, which needs one to eight selected modules. On submit,
 * a background task builds a new group, sends it through ZigbeeGatewayController for mGateway,
 * stores it in the local database only if the gateway accepted it, and then toasts and closes on
 * success.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.DeviceCheckerGridAdapter;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

public class SetModuleGroupActivity extends BaseModuleBackActivity implements
        TextWatcher, DeviceCheckerGridAdapter.OnSelectedChangedListener {
    /**
     * These keys serve both the intent extras and the saved state.
     */
    private static final String EXTRA_ACTION_TYPE = "EXTRA_ACTION_TYPE";
    private static final String EXTRA_MODULE_GROUP = "EXTRA_MODULE_GROUP";
    private static final int ACTION_TYPE_ADD = 1;
    private static final int ACTION_TYPE_EDIT = 2;

    private DeviceCheckerGridAdapter mAdapter;
    private GridView mGridView;
    private EditText mNameEditText;
    private ImageView mSubmitView;

    private ModuleGroup mModuleGroup;
    private int mActionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing action type defaults to add, and the group may be absent when adding.
            mActionType = savedInstanceState.getInt(EXTRA_ACTION_TYPE,
                    ACTION_TYPE_ADD);
            if (savedInstanceState.getSerializable(EXTRA_MODULE_GROUP) != null) {
                mModuleGroup = (ModuleGroup) savedInstanceState
                        .getSerializable(EXTRA_MODULE_GROUP);
            }
        } else {
            mActionType = getIntent().getIntExtra(EXTRA_ACTION_TYPE,
                    ACTION_TYPE_ADD);
            mModuleGroup = (ModuleGroup) getIntent().getSerializableExtra(
                    EXTRA_MODULE_GROUP);
        }

        // Set Title.
        if (mActionType == ACTION_TYPE_ADD) {
            setTitle(R.string.add_group);
        } else if (mActionType == ACTION_TYPE_EDIT) {
            setTitle(R.string.edit);
        } else {
            // Any other action type stops creation before the layout is set.
            throw new RuntimeException("Cannot support action type "
                    + mActionType);
        }

        setContentView(R.layout.activity_set_module_group);
        setupViews();
    }

    private void setupViews() {
        mNameEditText = (EditText) findViewById(R.id.editText_1);
        mGridView = (GridView) findViewById(R.id.gridView_1);
        mSubmitView = (ImageView) findViewById(R.id.button_submit);

        // Disabled first, then rechecked once the adapter exists, because validateForm reads the
        // adapter's selection.
        mSubmitView.setEnabled(false);
        // In edit mode the name field is hidden and validateForm skips the name check.
        mNameEditText.setVisibility(mActionType == ACTION_TYPE_EDIT ? View.GONE
                : View.VISIBLE);

        mGridView.setNumColumns(Utils.calcureDeviceGridViewColumn(this));
        Utils.showModuleListEmptyLayout(this, mGridView);
        // The adapter gets the gateway and the existing group, and it decides which modules start
        // selected.
        mAdapter = new DeviceCheckerGridAdapter(this, mGateway, mModuleGroup);
        mGridView.setAdapter(mAdapter);

        mSubmitView.setOnClickListener(this);
        mNameEditText.addTextChangedListener(this);
        mAdapter.setOnSelectedChangedListener(this);
        // When editing a group whose modules start selected, this can enable submit at once.
        mSubmitView.setEnabled(validateForm());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_MODULE_GROUP, mModuleGroup);
        outState.putInt(EXTRA_ACTION_TYPE, mActionType);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mSubmitView) {
            setModuleGroup();
        }
    }

    /**
     * Left empty because only afterTextChanged needs to revalidate.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        mSubmitView.setEnabled(validateForm());
        HFLog.d(this, "afterTextChanged:" + mSubmitView.isEnabled());
    }

    @Override
    public void onSelectedChanged(int position, View view,
                                  Set<Module> selectedModules) {
        mSubmitView.setEnabled(validateForm());
        HFLog.d(this, "onSelectedChanged:" + mSubmitView.isEnabled());
    }

    private boolean validateForm() {
        boolean isNameValid = true;
        if (mActionType == ACTION_TYPE_ADD) {
            if (mNameEditText.getText().toString().trim().length() > 0) {
                isNameValid = true;
            } else {
                isNameValid = false;
            }
        }

        int selectCount = mAdapter.getSelectModules().size();
        // The toast repeats on every validation while more than eight modules are selected.
        if (selectCount > 8) {
            showToast(R.string.group_can_only_support_devices);
        }

        // Example: adding with name "Kitchen" and 3 selected gives true; 0 or 9 selected gives
        // false; a name of only spaces trims to empty and gives false.
        return !isNameValid || selectCount <= 0 || selectCount > 8 ? false
                : true;
    }

    private void setModuleGroup() {
        new WebAsyncTask(this) {
            // Keeps the gateway's error code; it stays 0 on success or when the gateway simply
            // returns false.
            int error = 0;
            // A new group is built on each submit, and mModuleGroup itself is not changed here.
            ModuleGroup moduleGroup = new ModuleGroup();

            @Override
            protected Boolean onDoInBackground() {
                boolean result;
                if (mActionType == ACTION_TYPE_ADD) {
                    moduleGroup.setName(mNameEditText.getText().toString()
                            .trim());
                } else {
                    moduleGroup.setId(mModuleGroup.getId());
                    moduleGroup.setName(mModuleGroup.getName());
                }

                // The selection is copied into a list when the task runs.
                moduleGroup.addModules(new ArrayList<Module>(mAdapter
                        .getSelectModules()));
                try {
                    result = new ZigbeeGatewayController(mGateway)
                            .setModuleGroup(moduleGroup);
                    // The group is written to the database only after the gateway returns true.
                    if (result) {
                        ModuleHelper.saveModuleGroupInDB(mGateway.getMac(),
                                moduleGroup);
                    }
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    error = e.getErrorCode();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (mActionType == ACTION_TYPE_ADD) {
                    if (result) {
                        showToast(R.string.tips_add_success);
                        // The activity stays open on failure so the user can try again.
                        finish();
                    } else {
                        // Only adding tells a full gateway group table apart; a failed edit shows
                        // the general failure toast.
                        if (error == HFIotsException.ERR_OUT_OF_GROUPS_BOUND) {
                            showToast(R.string.tips_set_group_failure_no_space);
                        } else {
                            showToast(R.string.tips_add_failed);
                        }
                    }
                } else if (mActionType == ACTION_TYPE_EDIT) {
                    if (result) {
                        showToast(R.string.tips_edit_succeed_1);
                        finish();
                    } else {
                        showToast(R.string.tips_edit_failed_1);
                    }
                }
            }
        }.execute();
    }
}
