/*
 * Shows one module's settings screen: its type, MAC, firmware version and an optional background
 * photo, with buttons to rename it and to delete or unbind it. onCreate first replaces the
 * inherited mModule with its stored record, then builds the views, loads the saved photo off the
 * UI thread and starts a firmware query. Rename, Zigbee delete and unbind each run their device,
 * cloud and database work in a WebAsyncTask and report the outcome with a toast in onPostExecute.
 * The photo path and the name are kept per MAC in the module setting store under the keys "image"
 * and "name".
 */
package com.sollerix.smartlight.android.device;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Welrerio.ModelCompat;
import com.Welrerio.smartlight.R;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.base.BaseSmartLightActivity;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.ISmartController;
import com.sollerix.smartlight.controler.SmartControllerFactory;
import com.sollerix.smartlight.controler.impl.BaseWifiController;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.utils.ModuleHelper;

public class ModuleSettingActivity extends AbstractDeviceCaptureActivity {
    private ViewGroup mEditViewGroup;
    private ViewGroup mInfoViewGroup;
    private Button mRenameButton;
    private Button mDeleteButton;
    private TextView mTypeTextView;
    private TextView mMacTextView;
    private TextView mFirmwareTextView;
    /**
     * Holds only the bitmap decoded from the saved image path in onCreate, so that onDestroy can
     * recycle it; bitmaps passed to onImageCaptured are not stored here.
     */
    private Bitmap mCapturedBitmap;
    private IModuleSettingDao mModuleSettingDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupViews and the setting lookup, which read mModule's type, MAC and
        // owner; with no stored record the module passed in is kept as it is.
        loadModuleInfo();

        mModuleSettingDao = new ModuleSettingDao(this);
        setContentView(R.layout.activity_module_setting);
        setupViews();

        // The "image" setting holds the file path saved by onImageCaptured; with no such setting
        // the screen keeps its layout background.
        ModuleSetting setting = mModuleSettingDao.getModuleSetting(mModule.getMac(), "image");
        if (setting != null) {
            // The AsyncTask.execute() needs to be run in UI thread
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    // params[0] is the saved path; decoding on the worker thread keeps a large
                    // image from blocking the UI.
                    return loadBitmap(params[0]);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // Runs on the UI thread, so views can be touched here; keeping the bitmap lets
                    // onDestroy recycle it later.
                    showImage(bitmap);
                    mCapturedBitmap = bitmap;
                }
            }.execute(setting.getValue());
        }

        showFirmwareVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no image setting existed or the load has not finished yet.
        if (mCapturedBitmap != null) {
            mCapturedBitmap.recycle();
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mEditViewGroup = (ViewGroup) findViewById(R.id.viewGroup_edit_zone);
        mInfoViewGroup = (ViewGroup) findViewById(R.id.viewGroup_info_zone);
        mRenameButton = (Button) findViewById(R.id.button_edit);
        mDeleteButton = (Button) findViewById(R.id.button_delete);
        mTypeTextView = (TextView) findViewById(R.id.textView_type);
        mMacTextView = (TextView) findViewById(R.id.textView_mac);
        mFirmwareTextView = (TextView) findViewById(R.id.textView_firmware);

        // Only Wi-Fi modules change the delete button: it is hidden when the module has no cloud
        // id or the current user does not own it, and relabelled as unbind for the owner. Other
        // modules keep the button as laid out.
        if (ModelCompat.isWifiModule(mModule)) {
            if (TextUtils.isEmpty(mModule.getModuleId())) {
                mDeleteButton.setVisibility(View.GONE);
            } else {
                User user = UserHelper.getCurrentUser(this);
                if (user != null && user.getUserId().equals(mModule.getUserId())) {
                    mDeleteButton.setText(R.string.unbind_device);
                } else {
                    mDeleteButton.setVisibility(View.GONE);
                }
            }
        }

        mTypeTextView.setText(ModuleHelper.getModuleTypeString(this, mModule.getType()));
        mMacTextView.setText(mModule.getMac());

        mRenameButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onImageCaptured(String imagePath, Bitmap bitmap) {
        // The path is saved under the MAC so that onCreate reloads this image the next time the
        // screen opens for the same module.
        super.onImageCaptured(imagePath, bitmap);
        showImage(bitmap);
        mModuleSettingDao.saveModuleSetting(new ModuleSetting(mModule.getMac(),
                "image", imagePath));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void showImage(Bitmap bitmap) {
        super.showImage(bitmap);
        // A null bitmap leaves the panels unchanged. From Honeycomb on, both panels are made 88%
        // opaque so the photo shows through; earlier versions lack View.setAlpha, so
        // semi-transparent background colours are used instead.
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mEditViewGroup.setAlpha(0.88f);
                mInfoViewGroup.setAlpha(0.88f);
            } else {
                mEditViewGroup.setBackgroundColor(getResources().getColor(R.color.dark_gray_bgd_1_alpha_85));
                mInfoViewGroup.setBackgroundColor(getResources().getColor(R.color.dark_gray_bgd_alpha_85));
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Zigbee modules are removed from their gateway; every other module goes through the cloud
        // unbind path, which is what the Wi-Fi owner's relabelled button triggers.
        if (v == mRenameButton) {
            editModule(mModule);
        } else if (v == mDeleteButton) {
            if (mModule.isZigbee()) {
                deleteZigbeeModule(mModule);
            } else {
                unbindModule(mModule);
            }
        }
    }

    /**
     * Replaces mModule with a clone of the record stored for its MAC; when no record is stored,
     * mModule stays unchanged.
     */
    private void loadModuleInfo() {
        final Module localModule = mModuleDao.getModule(mModule.getMac());
        if (localModule != null) {
            mModule = localModule.clone();
        }
    }

    private void editModule(final Module module) {
        final EditText editText = new EditText(this);
        // Prefilled with the current display name, so OK starts enabled; the watcher below
        // disables it only after the text is edited to blank.
        editText.setText(ModuleHelper.getModuleDisplayName(this, mModule));
        editText.setSingleLine();
        // Counts every character, including spaces that trim() later removes from the name.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)}); // max 8 chars
        editText.setSelection(editText.getText().length());

        final AlertDialog dialog =  new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed name is set on a clone, which setCloudModule sends to the
                        // device and, on success, stores.
                        Module newModule = module.clone();
                        newModule.setName(editText.getText().toString().trim());
                        setCloudModule(newModule);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button is looked up in the show listener because it is only
                // available once the dialog has been shown.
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
                        // Blank or whitespace-only text disables OK, so an empty name is not sent.
                        okButton.setEnabled(editText.getText().toString().trim().length() > 0);
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Sends the new name to the device through the controller for its radio, then, for a Wi-Fi
     * module owned by the current user, to the cloud. The result reflects only the device call: a
     * failed cloud update is logged and ignored, and the local module record and its "name"
     * setting are written only when the device call succeeded. A module that is neither Wi-Fi nor
     * Zigbee reports failure.
     */
    private void setCloudModule(final Module module) {
        new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {
                boolean success = false;
                if (ModelCompat.isWifiModule(module)) {
                    ISmartController moduleController = new BaseWifiController();
                    try {
                        success = moduleController.setName(module, module.getName());
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                } else if (module.isZigbee()) {
                    // Zigbee modules are reached through a controller from the factory built with
                    // the inherited mGateway.
                    IModuleController moduleController = SmartControllerFactory.getLedController(module, mGateway);
                            try {
                                success = moduleController.setName(module, module.getName());
                            } catch (HFIotsException e) {
                                e.printStackTrace();
                            }
                }

                // update module name in cloud
                User user = UserHelper.getCurrentUser(getApplicationContext());
                // The cloud update is attempted even when the device rename failed.
                if (user != null && ModelCompat.isWifiModule(module) && user.getUserId().equals(module.getUserId())) {
                    try {
                        mRemoteManager.setModule(UserHelper.getCurrentUserToken(getApplicationContext()), module);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only a confirmed device rename is written locally.
                if (success) {
                    mModuleDao.saveModule(module);

                    IModuleSettingDao moduleSettingDao = new ModuleSettingDao(getApplicationContext());
                    moduleSettingDao.saveModuleSetting(new ModuleSetting(module.getMac(),
                            "name", module.getName()));
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Boolean.TRUE.equals also treats a null result as failure.
                if (Boolean.TRUE.equals(result)) {
                    showToast(R.string.rename_success);
                } else {
                    showToast(R.string.rename_failed);
                }
            }
        }.execute();
    }

    /**
     * After the user confirms, asks the module's gateway to drop it by network address, then
     * removes its node paths and local record. Fails without any change when the module has no
     * gateway MAC or the gateway has no local record. Local data is removed only after the gateway
     * call returns without throwing, so a failed call leaves the module listed. On success the
     * device list is opened and this screen closes.
     */
    private void deleteZigbeeModule(final Module module) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                new WebAsyncTask(ModuleSettingActivity.this) {
                    @Override
                    protected Boolean onDoInBackground() {
                        boolean success ;
                        // delete the module from its gateway
                        String macGateway = module.getGateway();
                        if (TextUtils.isEmpty(macGateway)) {
                            success = false;
                        } else {
                            Module gateway = mModuleDao.getModule(macGateway);
                            if (gateway == null) {
                                success = false;
                            } else {
                                try {
                                    // The controller is built from the gateway's stored record
                                    // rather than from mGateway.
                                    ZigbeeGatewayController controller = new ZigbeeGatewayController(gateway);
                                    controller.deleteModule(module.getNetworkAddress());

                                    new NodePathDao(getApplicationContext()).removeNodePaths(module.getMac());
                                    mModuleDao.deleteModule(module.getMac());

                                    success = true;
                                } catch (HFIotsException e) {
                                    e.printStackTrace();
                                    success = false;
                                }
                            }
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        if (result) {
                            showToast(R.string.tips_delete_success);

                            Intent intent = new Intent(ModuleSettingActivity.this, DeviceCenterActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            showToast(R.string.tips_delete_failure);
                        }
                    }
                }.execute();
            }
        };

        showDialog(R.string.delete_device, R.string.delete_device_message,
                android.R.string.yes, android.R.string.cancel, action);
    }

    /**
     * After confirmation, deletes the module's cloud binding and then updates local records while
     * DemonService is stopped. Runs only when the stored record has a cloud module id and the user
     * token is valid; otherwise it returns false without touching the service.
     */
    private void unbindModule(final Module module) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                new WebAsyncTask(ModuleSettingActivity.this) {
                    // Set on the worker thread when the local record was removed; onPostExecute
                    // reads it to decide whether to open the device list.
                    boolean deleted;

                    @Override
                    protected Boolean onDoInBackground() {
                        boolean success = false;
                        try {
                            Module localModule = mModuleDao.getModule(module.getMac());
                            if (localModule != null && !TextUtils.isEmpty(localModule.getModuleId())
                                    && UserHelper.isUserTokenValid(getApplicationContext())) {
                                // DemonService is stopped while the cloud and local records
                                // change, and started again afterwards, also when that fails.
                                stopService(new Intent(ModuleSettingActivity.this, DemonService.class));

                                // If this call throws, the catch below restarts the service and
                                // all local records stay as they were.
                                mRemoteManager.deleteModule(UserHelper.getCurrentUserToken(getApplicationContext()),
                                        module.getModuleId());

                                // a module with a local IP is kept, only its cloud properties are cleared
                                if (TextUtils.isEmpty(localModule.getLocalIp())) {
                                    // With no local IP the module is dropped locally together with
                                    // its node paths, and a gateway also takes the modules
                                    // recorded under it.
                                    new NodePathDao(getApplicationContext()).removeNodePaths(module.getMac());
                                    mModuleDao.deleteModule(module.getMac());
                                    if (localModule.isGateway()) {
                                        mModuleDao.deleteModulesByGateway(module.getMac());
                                    }

                                    deleted = true;
                                } else {
                                    // A module with a local IP stays listed with its cloud
                                    // properties cleared, so deleted stays false.
                                    ModuleHelper.clearModuleCloudPropeities(localModule);
                                    mModuleDao.saveModule(localModule);
                                }

                                startService(new Intent(ModuleSettingActivity.this, DemonService.class));

                                success = true;
                                return success;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            startService(new Intent(ModuleSettingActivity.this, DemonService.class));
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // On success this screen always closes; the device list is opened only
                        // when the module was removed locally.
                        if (result) {
                            showToast(R.string.unbind_device_success);

                            if (deleted) {
                                Intent intent = new Intent(ModuleSettingActivity.this, DeviceCenterActivity.class);
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            showToast(R.string.unbind_device_failed);
                        }
                    }

                }.execute();
            }
        };

        showDialog(R.string.unbind_device, R.string.unbind_device_message,
                android.R.string.yes, android.R.string.cancel, action);
    }

    /**
     * Shows the stored firmware version at once, or the MAC when no record is stored, then asks
     * the device for its version in the background. A non-empty reply is saved on the stored
     * record and replaces the shown text; an empty reply or a controller exception leaves the
     * first value in place. The task returns null because onPostExecute reads only the version
     * field.
     */
    private void showFirmwareVersion() {
        Module module = mModuleDao.getModule(mModule.getMac());
        if (module != null) {
            mFirmwareTextView.setText(module.getSoftwareVer());
        } else {
            mFirmwareTextView.setText(mModule.getMac());
        }

        new BaseSmartLightActivity.ModelessWebAsyncTask() {
            // Written on the worker thread and read in onPostExecute.
            String version;

            @Override
            protected Boolean onDoInBackground() {
                if (ModelCompat.isWifiModule(mModule)) {
                    ISmartController moduleController = new BaseWifiController();
                    try {
                        version = moduleController.getFirmwareVersion(mModule);
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                } else if (mModule.isZigbee()) {
                    IModuleController moduleController = SmartControllerFactory.getLedController(mModule, mGateway);
                    try {
                        version = moduleController.getFirmwareVersion(mModule);
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(version)) {
                    // update module firmware version
                    Module module = mModuleDao.getModule(mModule.getMac());
                    // Only an existing record is updated; no new record is created here.
                    if (module != null) {
                        module.setSoftwareVer(version);
                        mModuleDao.saveModule(module);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(version)) {
                    mFirmwareTextView.setText(version);
                }
            }
        }.execute();
    }
}
