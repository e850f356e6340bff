/*
 * Controls a whole group of Zigbee devices through a ZigbeeGatewayController built from mGateway.
 * Turning all devices on or off cancels the shared state timer and sends one group attribute
 * write. It then waits for the gateway's module list to refresh, and restarts the timer after 3000
 * ms unless that refresh succeeded. Brightness writes run on a bare thread and are only logged.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.controler.IModuleGroupController;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;

/**
 * Template fragment for a group of Zigbee based devices.
 *
 */
public abstract class BaseZigbeeDeviceGridFragment extends AbstractDeviceGridFragment {
	protected IModuleGroupController mModuleGroupController;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so turnAllOn and adjustAllBrightness rely on onCreate having run
		// first.
		mModuleGroupController = new ZigbeeGatewayController(mGateway);
	}

	@Override
	protected void turnAllOn(final boolean isOn) {
		mSmartLightActivity.new ModelessWebAsyncTask() {
			private boolean zigbeeModulesRetrieved;

			@Override
			protected Boolean onDoInBackground() {
				try {
					// Polling is stopped before the group write; only onPostExecute restarts it.
					mRetrieveDeviceStatesTimer.cancel();
					boolean success = mModuleGroupController.setModuleGroupAttribute(
							mModuleGroup.getId(),
							new byte[]{0x00},
							new byte[] { (byte) (isOn ? 1 : 0) }
					);
					// wait for zigbee module state changed
					if (success) {
						// There are up to two attempts, each after a 300 ms sleep, so about 600 ms
						// of sleeping at most; the loop stops at the first non-null module list.
						for (int i = 0; i < 2; i++) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            zigbeeModulesRetrieved = new RefreshModuleListRunnable(mSmartLightActivity).
                                    refreshZigbeeModules(mGateway) != null;
                            if (zigbeeModulesRetrieved)
                                break;
						}
                    }
					return success;
				} catch (HFIotsException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				SmartLightingApplication.showShortToast(result ? R.string.succeed : R.string.failed);
				if (result) {
					refreshDeviceGrid();
				}
				// The flag also stays false when the write fails or throws, so polling restarts
				// after 3000 ms in every case except a successful refresh.
				if (!zigbeeModulesRetrieved) {
					mRetrieveDeviceStatesTimer.start(3000);
				}
			}
        }.execute();
	}

	/**
	 * Adjust brightness of all devices in the group.
	 *
	 * @param brightness brightness in percent
	 */
    @Override
    protected void adjustAllBrightness(final int brightness) {
        // Runs outside any web task, so no toast or grid refresh follows; the result only goes to
        // the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = mModuleGroupController.setModuleGroupAttribute(
                            mModuleGroup.getId(),
                            new byte[]{ 0x01 },
                            new byte[] { (byte) Transformer.scale100to0xFF(brightness) });
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
                HFLog.d(BaseZigbeeDeviceGridFragment.this, String.format(
                        "set brightness to level-%s success-%s", brightness, success));
            }
        }).start();
    }

	/**
	 * Refresh zigbee gateway itself to trigger devices to report states.
	 */
    @Override
	protected void retrieveModulesStates() {
		new RefreshModuleListRunnable(mSmartLightActivity).refreshZigbeeGateway(mGateway);
	}

}
