/*
 * Fragment base holding a module and a gateway. On create it restores both from saved state, then
 * lets the fragment arguments replace either one when the MAC address differs, and it saves both
 * for recreation. Its Intent builders pass them on under the keys the module activities read,
 * without a group id.
 */
package com.sollerix.smartlight.android.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollerix.iots.info.Module;

public class BaseModuleFragment extends BaseFragment {

    protected Module mModule;
    protected Module mGateway;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mGateway = (Module) savedInstanceState
                    .getSerializable("EXTRA_GATEWAY_INFO");
            mModule = (Module) savedInstanceState
                    .getSerializable("EXTRA_MODULE_INFO");
        }

        // getArguments() is dereferenced directly, so fragments of this type must be created with
        // an arguments Bundle.
        if (getArguments().getSerializable("EXTRA_GATEWAY_INFO") != null) {
            Module gateway = (Module) getArguments().getSerializable(
                    "EXTRA_GATEWAY_INFO");
            // A saved gateway is kept if the argument has the same MAC and replaced if not. For
            // example, saved MAC A with argument MAC A keeps the saved object; argument MAC B
            // replaces it.
            if (mGateway == null || !mGateway.getMac().equals(gateway.getMac())) {
                mGateway = gateway;
            }
        }

        if (getArguments().getSerializable("EXTRA_MODULE_INFO") != null) {
            Module module = (Module) getArguments().getSerializable(
                    "EXTRA_MODULE_INFO");
            // The module follows the same MAC rule as the gateway.
            if (mModule == null || !mModule.getMac().equals(module.getMac())) {
                mModule = module;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("EXTRA_MODULE_INFO", mModule);
        outState.putSerializable("EXTRA_GATEWAY_INFO", mGateway);
    }

    /**
     * Any field that is null is put into the Intent as null, and the returned Intent has no target
     * until the overload sets one.
     */
    protected Intent newStartModuleActivityIntent() {
        final Intent intent = new Intent();
        intent.putExtra("EXTRA_MODULE_INFO", mModule);
        intent.putExtra("EXTRA_GATEWAY_INFO", mGateway);
        return intent;
    }

    protected Intent newStartModuleActivityIntent(Context packageContext,
                                                  Class<?> cls) {
        final Intent intent = newStartModuleActivityIntent();
        intent.setClass(packageContext, cls);
        return intent;
    }
}
