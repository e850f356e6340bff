/*
 * Shows the about screen and lets the user ask for an update check. onCreate fills both version
 * lines, hooks up the button and binds UpgradeAppService. The connection callbacks set and clear
 * mUpgradeService, which onClick reads, and onDestroy unbinds what onCreate bound.
 */
package com.sollerix.smartlight.android.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.upgrade.UpgradeService;
import com.obdavio.commons.util.AppHelper;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.service.UpgradeAppService;

/**
 * Shows the app's version and, when the last check found one, the newer version code. The button
 * asks the bound UpgradeAppService for a check, which opens the upgrade screen on a result.
 */
public class AboutActivity extends BaseBackActivity {
    private View mCheckUpdateButton;
    /**
     * Set only between onServiceConnected and onServiceDisconnected, and null before the bind
     * completes, so every reader must check it.
     */
    private UpgradeService mUpgradeService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's binder to be an UpgradeService.LocalBinder; any other
            // binder throws ClassCastException here.
            mUpgradeService = ((UpgradeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpgradeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);

        ((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.version_name,
                AppHelper.getAppVersionName(this)));
        // key_latest_version is the version code UpgradeAppService saved after its last check.
        int latestVersion = Preferencer.readIntPreference(this, "key_latest_version");
        TextView latestVersionTextView = (TextView) findViewById(R.id.textView_latest_version);
        // Example: a saved 12 with an installed 11 shows the line, while a saved 11 or lower hides
        // it, so the line appears only for a strictly newer code.
        if (latestVersion > AppHelper.getAppVersionCode(this)) {
            latestVersionTextView.setText(getString(R.string.latest_version, latestVersion));
        } else {
            latestVersionTextView.setVisibility(View.GONE);
        }

        mCheckUpdateButton = findViewById(R.id.button_check_update);
        mCheckUpdateButton.setOnClickListener(this);
        bindService(new Intent(this, UpgradeAppService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate, so the connection is released when the activity
        // goes.
        unbindService(mServiceConnection);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A tap before the connection arrives, or after it drops, does nothing.
        if (v == mCheckUpdateButton && mUpgradeService != null) {
            mUpgradeService.checkVersion();
        }
    }
}
