/*
 * Shows one device group and lets the user rename, edit or delete it from a right-hand popup menu.
 * The group comes from the saved state or the launching intent and is passed, with the inherited
 * gateway, to a ZigbeeDeviceGroupFragment that draws the members. Turn-all and brightness events
 * from the DeviceGroupControllerPanel go through this activity to that fragment. Rename and delete
 * first run against the gateway through a ZigbeeGatewayController in a background WebAsyncTask,
 * and the local database is updated only when that call reports success. The title is read again
 * from the stored name setting each time the activity starts.
 */
package com.sollerix.smartlight.android.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.adapter.MenuAdapter;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.android.base.SmartLightActivityHelper;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.IModuleGroupController;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dto.MenuItem;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.DeviceGroupControllerPanel;

import java.util.ArrayList;

/**
 * Activity hosting the fragment of a device group.
 */
public class ViewDeviceGroupActivity extends BaseModuleBackActivity
        implements DeviceGroupControllerPanel.OnDeviceGroupControlledListener {

    /**
     * Group being shown; the rename task updates its name in place once the gateway accepts the
     * new name.
     */
    private ModuleGroup mModuleGroup;

    /**
     * Member view that receives the turn-all and brightness commands from the control panel.
     */
    private ZigbeeDeviceGroupFragment mViewDeviceGroupFragment;

    /**
     * Overlay shown while the brightness adjuster is open. It is created on first use and then
     * reused.
     */
    private View mMaskView;

    private DeviceGroupControllerPanel mDeviceGroupControllerPanel;

    /**
     * Sends rename and delete requests for the group to the gateway held in mGateway.
     */
    private IModuleGroupController mModuleGroupController;

    /**
     * Used only in onStart, to read the stored display name of the group.
     */
    private IModuleSettingDao mModuleSettingDao;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state wins over the intent, so a recreated activity keeps the group, including a
        // name changed by rename, that onSaveInstanceState stored.
        if(savedInstanceState != null){
            if(savedInstanceState.getSerializable("EXTRA_MODULE_GROUP") != null){
                mModuleGroup = (ModuleGroup) savedInstanceState.getSerializable("EXTRA_MODULE_GROUP");
            }
        }else{
            mModuleGroup = (ModuleGroup) getIntent().getSerializableExtra("EXTRA_MODULE_GROUP");
        }
        // Neither source gave a group, for example an intent without the EXTRA_MODULE_GROUP extra,
        // so the activity fails at once rather than with a null later.
        if (mModuleGroup == null) {
            throw new IllegalArgumentException("Any componets start activity " + getClass().getSimpleName() + " must pass a ModuleGroup");
        }
        HFLog.d(this, "mModuleGroup: " + mModuleGroup);
        //dao
        mModuleSettingDao = new ModuleSettingDao(this);
        //controller
        mModuleGroupController = new ZigbeeGatewayController(mGateway);
        //right menu
        View contentView = createRightMenuPopupWindowContent();
        // The menu content is built and handed to the base class before the layout is set; its
        // clicks are handled in createRightMenuPopupWindowContent.
        enableRightMenu(contentView);
        //content view
        setContentView(R.layout.activity_view_device_group);
        setContentBackgroundResource(R.drawable.bgd_device_center);
        // The fragment reads the group and gateway from these arguments under the same keys used
        // for the intent.
        mViewDeviceGroupFragment = new ZigbeeDeviceGroupFragment();
        Bundle argument = new Bundle();
        argument.putSerializable("EXTRA_MODULE_GROUP", mModuleGroup);
        argument.putSerializable("EXTRA_GATEWAY_INFO", mGateway);
        mViewDeviceGroupFragment.setArguments(argument);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_fragements, mViewDeviceGroupFragment).commit();

        mDeviceGroupControllerPanel = (DeviceGroupControllerPanel) findViewById(R.id.deviceGroupControllerPanel_1);
        mDeviceGroupControllerPanel.setOnDeviceGroupControlledListener(this);
        // The panel is looked up only after setContentView, because findViewById needs the
        // inflated layout.
        mDeviceGroupControllerPanel.setGroupOperationDelayed(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        //update title
        ModuleSetting moduleSetting = mModuleSettingDao.getModuleSetting(
                mGateway.getMac(), ModuleHelper.getGroupNameSettingProperty(mModuleGroup));
        // With no stored name setting the group's own name is the title. Because onStart runs
        // every time the activity comes back into view, a name stored while another screen was in
        // front shows up on return.
        if (moduleSetting == null) {
            setTitle(mModuleGroup.getName());
        } else {
            setTitle(moduleSetting.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back from savedInstanceState.
        outState.putSerializable("EXTRA_MODULE_GROUP", mModuleGroup);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PopupWindow createPopupWindow(View contentView) {
        PopupWindow popupWindow = super.createPopupWindow(contentView);
        // Height is three times the space_45 dimension, and width is one third of the screen
        // width; for example a 1080-pixel-wide display gives a 360-pixel-wide menu.
        popupWindow.setHeight(getResources().getDimensionPixelSize(R.dimen.space_45) * 3);
        popupWindow.setWidth(Utils.getDisplayMetrics(this).widthPixels / 3);
        return popupWindow;
    }

    @Override
    public void onBackPressed() {
        // While the brightness seek bar is open, Back closes only that bar and the activity stays.
        if (mDeviceGroupControllerPanel.isAdjustBrightnessSeekBarVisible()) {
            mDeviceGroupControllerPanel.toogleBrightnessAdjuster();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTurnAllOn(boolean turnOn) {
        mViewDeviceGroupFragment.turnAllOn(turnOn);
    }

    @Override
    public void onAdjustAllBrightnessToggled(boolean isBringToFront) {
        // Built once. Its bottom margin is set to the panel height as measured at the first
        // toggle, so the mask stops above the panel.
        if (mMaskView == null) {
            mMaskView = SmartLightActivityHelper.createMaskView(this);
            FrameLayout.LayoutParams maskViewParams =
                    (FrameLayout.LayoutParams) mMaskView.getLayoutParams();
            maskViewParams.bottomMargin = mDeviceGroupControllerPanel.getHeight();
            mMaskView.setLayoutParams(maskViewParams);
        }
        if (isBringToFront) {
            SmartLightActivityHelper.showMaskView(this, mMaskView, true, R.anim.fade_in);
        } else {
            SmartLightActivityHelper.showMaskView(this, mMaskView, false, R.anim.fade_out);
        }
    }

    @Override
    public void onAdjustAllBrightness(int progress) {
        mViewDeviceGroupFragment.adjustAllBrightness(progress);
    }

    private View createRightMenuPopupWindowContent() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The menu rows are fixed in this order, and onItemClick relies on it: position 0 is
        // rename, 1 is edit, 2 is delete.
        ListView listView = (ListView) inflater.inflate(R.layout.window_choose_device_type, null);
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(null, getString(R.string.rename)));
        menuItems.add(new MenuItem(null, getString(R.string.edit)));
        menuItems.add(new MenuItem(null, getString(R.string.delete)));
        listView.setAdapter(new MenuAdapter(this, menuItems, R.layout.list_item_icon_name));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 or 1 falls through to delete. The popup is dismissed
                // after every choice.
                if (position == 0) {
                    rename();
                } else if (position == 1) {
                    edit();
                } else {
                    delete();
                }
                dismissPopwindow(getRightMenuPopupWindow());
            }
        });
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event on the list closes the popup, and returning true consumes the key.
                dismissPopwindow(getRightMenuPopupWindow());
                return true;
            }
        });

        return listView;
    }

    private void rename() {
        final EditText editText = new EditText(this);
        editText.setText(mModuleGroup.getName());
        editText.setSingleLine();
        // Names are limited to 8 characters, and the cursor starts after the current name.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        editText.setSelection(editText.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.rename).setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so leading and trailing spaces are never sent to the gateway.
                        String name = editText.getText().toString().trim();
                        setGroupName(mModuleGroup.getId(), name);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        // The OK button can be fetched only after the dialog is shown, so the text watcher is
        // attached in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface innerDialoginterface) {
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // OK is enabled only while the trimmed text is not empty. For example,
                        // typing only spaces disables it.
                        okButton.setEnabled(editText.getText().toString().trim().length() > 0);
                    }
                });
            }
        });
        dialog.show();
    }

    private void setGroupName(final String groupId, final String name) {
        WebAsyncTask task = new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {
                boolean result = false;
                try {
                    // Runs off the UI thread. The in-memory group and the database copy change
                    // only when the gateway call returns true. An HFIotsException is logged and
                    // leaves result false.
                    result = mModuleGroupController.setModuleGroupName(groupId, name);
                    if (result) {
                        mModuleGroup.setName(name);
                        ModuleHelper.saveModuleGroupNameInDB(mGateway.getMac(), mModuleGroup);
                    }
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Back on the UI thread: on success the title shows the new name directly, without
                // reading the database again.
                if (result) {
                    showToast(R.string.rename_success);
                    setTitle(name);
                } else {
                    showToast(R.string.rename_failed);
                }
            }
        };
        task.execute();
    }

    protected void edit() {
        // The group is read fresh from the database rather than taken from mModuleGroup, so the
        // edit screen gets the stored copy.
        ModuleGroup moduleGroup = ModuleHelper.readModuleGroupInDB
                (mGateway.getMac(), mModuleGroup.getId());
        Intent intent = newStartModuleActivityIntent(
                this, SetModuleGroupActivity.class);
        intent.putExtra("EXTRA_MODULE_GROUP", moduleGroup);
        // Action type 2 is passed as is to SetModuleGroupActivity.
        intent.putExtra("EXTRA_ACTION_TYPE", 2);
        startActivity(intent);
    }

    private void delete() {
        // The runnable runs only if the user confirms the dialog shown at the end of this method.
        Runnable deleteGroupRunnable = new Runnable() {
            @Override
            public void run() {
                WebAsyncTask task = new WebAsyncTask(ViewDeviceGroupActivity.this) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Boolean onDoInBackground() {
                        Boolean success = false;
                        try {
                            // The local record is removed only after the gateway reports the group
                            // deleted. An exception is logged and counts as failure.
                            success = mModuleGroupController.deleteModuleGroup(mModuleGroup.getId());
                            if (success) {
                                ModuleHelper.removeModuleGroupInDB(mGateway.getMac(), mModuleGroup);
                            }
                        } catch (HFIotsException e) {
                            e.printStackTrace();
                        }
                        return success;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result) {
                            showToast(R.string.tips_delete_success);
                            // After a successful delete the activity closes, since its group no
                            // longer exists.
                            finish();
                        } else {
                            showToast(R.string.tips_delete_failure);
                        }
                    }
                };
                task.execute();
            }
        };
        showDialog(R.string.delete, R.string.delete_group_message,
                android.R.string.yes, android.R.string.cancel, deleteGroupRunnable);
    }
}
