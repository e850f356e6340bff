/*
 * Lets the user send the current Wi-Fi network's password to new devices through the shared smart
 * linker, then opens the device list when suitable devices joined. A connectivity receiver,
 * registered only while the screen is started, refills the network name and the password last
 * saved for it. Pressing connect saves the password under "wifi_" plus the SSID, checks Wi-Fi,
 * clears the MAC set and starts the linker, which reports each new MAC and finally calls
 * onCompleted.
 */
package com.sollerix.smartlight.android.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.log.GLog;
import com.sollerix.commons.utils.Connectivity;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.smartlink.ISmartLinker;
import com.sollerix.iots.smartlink.OnSmartLinkListener;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.utils.Configuration;
import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.widget.ShadowButton;

import java.util.HashSet;

public class NetworkConnectionActivity extends BaseBackActivity implements OnSmartLinkListener {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    private ShadowButton mConnectButton;
    private EditText mNetworkEditText;
    private EditText mPasswordEditText;
    private String mPassword;
    private ISmartLinker mSmartLinker;
    private BroadcastReceiver mWifiConnectiveChangedReceiver;
    private Dialog mDialog;
    private String mTitle;
    /**
     * MACs reported during the current run; the set drops repeated reports and is cleared before
     * each start.
     */
    private HashSet<String> mNewDeviceMacs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state wins over the launching intent, and a missing or empty title falls back
        // to the add-device string.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(EXTRA_TITLE);
        } else {
            mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        }
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.add_device);
        }

        mWifiConnectiveChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showWifiInfo();
            }
        };

        setContentView(R.layout.activity_network_connection);
        setTitle(mTitle);
        setupViews();

        mNewDeviceMacs = new HashSet<String>();
        mSmartLinker = HFIotSystem.getSmartLinker();
        mSmartLinker.setOnSmartLinkListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TITLE, mTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the fields are refreshed only while the
        // screen is visible.
        registerReceiver(mWifiConnectiveChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mWifiConnectiveChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared linker outlives this screen; it must not call back into it.
        mSmartLinker.setOnSmartLinkListener(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mConnectButton) {
            retrieveUserInput();
            if (validateUserInput()) {
                mNewDeviceMacs.clear();
                mDialog = Notifier.showLoadingDialog(this);
                try {
                    // The loading dialog stays until onCompleted dismisses it, or is dismissed
                    // below when start throws.
                    mSmartLinker.start(mPassword);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    showToast(R.string.tips_add_failed);
                    mDialog.dismiss();
                }
            }
        }
    }

    private void setupViews() {
        mNetworkEditText = (EditText) findViewById(R.id.editText_network);
        mPasswordEditText = (EditText) findViewById(R.id.editText_password);
        mConnectButton = (ShadowButton) findViewById(R.id.button_1);
        mConnectButton.setOnClickListener(this);
    }

    private void showWifiInfo() {
        if (Connectivity.isWifiConnected(this)) {
            mNetworkEditText.setText(Connectivity.getWifiSSID(this));
            // The password is looked up by the trimmed SSID, the same key retrieveUserInput saves
            // under.
            mPasswordEditText.setText(Preferencer.readStringPreference(this, "wifi_" + mNetworkEditText.getText().toString().trim()));
            mPasswordEditText.setSelection(mPasswordEditText.getText().length());
        } else {
            mNetworkEditText.setText(null);
            mPasswordEditText.setText(null);
            showToast(R.string.tips_error_no_wifi);
        }
    }

    private boolean validateUserInput() {
        boolean isValid = true;
        if (!Connectivity.isWifiConnected(this)) {
            showToast(R.string.tips_error_no_wifi);
            isValid = false;
        }
        return isValid;
    }

    private void retrieveUserInput() {
        mPassword = mPasswordEditText.getText().toString();
        // The password is stored before validation, so it is kept even when Wi-Fi turns out to be
        // off; an empty network name stores nothing.
        if (mNetworkEditText.getText().toString().trim().length() > 0)
            Preferencer.saveStringPreference(this, "wifi_" + mNetworkEditText.getText().toString().trim(), mPassword);
    }

    @Override
    public void onNewDevice(String deviceMac) {
        mNewDeviceMacs.add(deviceMac);
    }

    @Override
    public void onCompleted() {
        if (mDialog != null)
            mDialog.dismiss();

        showToast(R.string.tips_add_finished);
        // With no new MACs, or none having a local record, only the toast is shown and the screen
        // stays open.
        if (!mNewDeviceMacs.isEmpty()) {
            ModuleDao moduleDao = new ModuleDao(getApplicationContext());
            // bit 0: wifi module found, bit 4: gateway found
            int valid = 0;
            for (String mac : mNewDeviceMacs) {
                Module module = moduleDao.getModule(mac);
                if (module != null) {
                    // A Wi-Fi module sets 1 and a gateway sets 16, so Wi-Fi only gives 1, gateway
                    // only 16 and both together 17.
                    valid |= module.isGateway() ? 0x01 << 4 : 0x01;
                }
            }
            if (valid == 0) {
                return;
            }
            String radioType = Configuration.getInstance().getRadioType();
            // With radio type "wifi" only the value 1 continues, so a gateway alone or mixed with
            // Wi-Fi (16 or 17) is ignored.
            if ("wifi".equals(radioType) && valid != 0x01) {
                GLog.i(this, "This version noly supports Wifi module, the connected module is a gateway, ignore it!");
                return;
            }
            // With radio type "zigbee" only 16 continues; any other radio type accepts every
            // nonzero value.
            if ("zigbee".equals(radioType) && valid != 0x01 << 4) {
                GLog.i(this, "This version noly supports zigbee module, the connected module is a wifi module, ignore it!");
                return;
            }

            Intent intent = new Intent(this, DeviceCenterActivity.class);
            startActivity(intent);

            // After opening the device list, listeners are told the link finished and the caller
            // receives RESULT_OK.
            sendBroadcast(new Intent("com.sollerix.smartlight.action.SMART_LINK_FINISHED"));
            setResult(RESULT_OK);
            finish();
        }
    }
}
