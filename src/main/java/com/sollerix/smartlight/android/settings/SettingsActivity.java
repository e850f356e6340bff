/*
 * Settings menu. onCreate finds the two buttons and sends their clicks to this activity's onClick,
 * which opens either the device chooser or the feedback form.
 */
package com.sollerix.smartlight.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.android.base.BaseBackActivity;
import com.sollerix.smartlight.android.device.DeviceChooseActivity;

/**
 * Two entries: managing the devices and sending feedback.
 */
public class SettingsActivity extends BaseBackActivity {
    private View mManageDevicesButton;
    private View mFeedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        mManageDevicesButton = findViewById(R.id.button_manage_devices);
        mFeedbackButton = findViewById(R.id.button_feedback);
        mManageDevicesButton.setOnClickListener(this);
        mFeedbackButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handles its own views first. Each button then starts its screen on top, and
        // this screen stays open beneath it.
        super.onClick(v);
        if (v == mManageDevicesButton) {
            startActivity(new Intent(this, DeviceChooseActivity.class));
        } else if (v == mFeedbackButton) {
            startActivity(new Intent(this, SuggestionActivity.class));
        }
    }
}
