/*
 * Back-button activity base for screens about one module. On create it reads a module, a gateway
 * and a group id, preferring saved instance state over the launching Intent, then rejects launches
 * that lack the data it needs. It writes the same three values back to saved state and offers
 * Intent builders that pass them to the next screen under the same keys.
 */
package com.sollerix.smartlight.android.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollerix.iots.info.Module;

public class BaseModuleBackActivity extends BaseBackActivity {
    protected Module mModule;
    protected Module mGateway;
    protected String mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retrieveDatas(getIntent(), savedInstanceState);
        // At least one of the two must be present, so a launch with only a gateway is accepted
        // here.
        if (mModule == null && mGateway == null) {
            throw new IllegalArgumentException("Any componets start activity "
                    + getClass().getSimpleName()
                    + " must pass a module or a gateway");
        }

        // A Zigbee module also needs its gateway.
        if (mModule != null && mModule.isZigbee() && mGateway == null) {
            throw new IllegalArgumentException("Any componets start activity "
                    + getClass().getSimpleName()
                    + " with a zigbee module must pass a gateway module");
        }
    }

    /**
     * For module and gateway a non-null saved value wins; otherwise the Intent extra is used, and
     * if neither has one the field keeps its current value.
     */
    protected void retrieveDatas(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null
                && savedInstanceState.getSerializable("EXTRA_GATEWAY_INFO") != null) {
            mGateway = (Module) savedInstanceState
                    .getSerializable("EXTRA_GATEWAY_INFO");
        } else if (intent.getSerializableExtra("EXTRA_GATEWAY_INFO") != null) {
            mGateway = (Module) intent.getSerializableExtra("EXTRA_GATEWAY_INFO");
        }

        // Unlike the modules, the group id comes from saved state whenever a Bundle exists, even
        // if it holds no group, and from the Intent only on a fresh start.
        if (savedInstanceState != null) {
            mGroupId = savedInstanceState.getString("EXTRA_GROUP_INFO");
        } else {
            mGroupId = intent.getStringExtra("EXTRA_GROUP_INFO");
        }

        if (savedInstanceState != null
                && savedInstanceState.getSerializable("EXTRA_MODULE_INFO") != null) {
            mModule = (Module) savedInstanceState
                    .getSerializable("EXTRA_MODULE_INFO");
        } else if (intent.getSerializableExtra("EXTRA_MODULE_INFO") != null) {
            mModule = (Module) intent.getSerializableExtra("EXTRA_MODULE_INFO");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones retrieveDatas reads, so a recreated activity gets the same
        // values back.
        outState.putSerializable("EXTRA_GATEWAY_INFO", mGateway);
        outState.putSerializable("EXTRA_GROUP_INFO", mGroupId);
        outState.putSerializable("EXTRA_MODULE_INFO", mModule);
    }

    /**
     * The returned Intent has no target class; the two-argument overload sets one.
     */
    protected Intent newStartModuleActivityIntent() {
        final Intent intent = new Intent();
        intent.putExtra("EXTRA_MODULE_INFO", mModule);
        intent.putExtra("EXTRA_GATEWAY_INFO", mGateway);
        intent.putExtra("EXTRA_GROUP_INFO", mGroupId);
        return intent;
    }

    protected Intent newStartModuleActivityIntent(Context packageContext,
                                                  Class<?> cls) {
        final Intent intent = newStartModuleActivityIntent();
        intent.setClass(packageContext, cls);
        return intent;
    }
}
