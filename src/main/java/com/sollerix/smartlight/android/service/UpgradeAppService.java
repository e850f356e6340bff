/*
 * Supplies the update-check URL for UpgradeService and stores the newest version code it reports.
 */
package com.sollerix.smartlight.android.service;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.upgrade.UpgradeService;
import com.obdavio.commons.upgrade.Version;
import com.sollerix.commons.utils.Preferencer;

/**
 * 检查app新版本
 */
public class UpgradeAppService extends UpgradeService {
	
	@Override
	public String prepareServiceUrl() {
		String packageName = getPackageName();
		// A test build appends /test to the package name in the URL.
		if (getResources().getBoolean(R.bool.test_version)) {
			packageName += "/test";
		}
		return getString(R.string.upgrade_service_url, packageName);
	}
	
	@Override
	public void onCheckVersionCompleted(Version version) {
		super.onCheckVersionCompleted(version);
		// A null result leaves the stored key_latest_version unchanged.
		if (version != null) Preferencer.saveIntPreference(this, "key_latest_version", version.getVersionCode());
	}

}
