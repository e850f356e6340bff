/*
 * Fragment base that shares the application's remote manager and DAOs and keeps its host activity,
 * cast to BaseSmartLightActivity when attached. Every click routed to onClick calls
 * Interactor.play(), so subclasses that override it should call super to keep that.
 */
package com.sollerix.smartlight.android.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.utils.Interactor;

public class BaseFragment extends Fragment implements View.OnClickListener {

    protected BaseSmartLightActivity mSmartLightActivity;
    protected IRemoteManager mRemoteManager = SmartLightingApplication.mRemoteManager;
    protected IUserDao mUserDao = SmartLightingApplication.mUserDao;
    protected IModuleDao mModuleDao = SmartLightingApplication.mModuleDao;

    @Override
    public void onClick(View v) {
        Interactor.play();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity type, so host
        // activities must extend BaseSmartLightActivity.
        mSmartLightActivity = (BaseSmartLightActivity) activity;
    }
}
