/*
 * Shows the user screen for someone not signed in; its one button opens LoginActivity and finishes
 * this screen, so going back from login does not return here.
 */
package com.sollerix.smartlight.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.android.base.BaseBackActivity;

public class UnregisteredUserActivity extends BaseBackActivity {
    private View mRegisterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregistered_user);
        setTitle(R.string.user);
        mRegisterView = findViewById(R.id.button_1);

        mRegisterView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mRegisterView) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
