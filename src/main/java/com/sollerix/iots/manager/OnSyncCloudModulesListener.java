package com.sollerix.iots.manager;

/**
 * Told when RemoteManager.syncCloudModules has finished.
 */
public interface OnSyncCloudModulesListener {
	void onFinished(boolean success);
}
