/*
 * Polls one module's state on a HandlerTimer built with 10000 ms, caches each reading through
 * ModuleHelper, and keeps the module's stored online flag in the database in step. Each tick runs
 * on a new thread. A failed or offline read bumps a shared atomic counter. The stored flag goes
 * offline only once the counter reaches 2, while any online read marks it online at once and
 * zeroes the counter. start and cancel also zero the counter, so each run begins with no misses.
 */
package com.sollerix.smartlight.async;

import android.content.Context;

import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.ModuleState;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class ZigbeeStatusRefreshTimer extends HandlerTimer {

	private IModuleDao moduleDao;
	private Module module;
	/**
	 * Misses since the last online read, start or cancel; a miss is a thrown HFIotsException or a
	 * state that is null or offline.
	 */
	private final AtomicInteger offlineTimes = new AtomicInteger();
	private IModuleController ledController;

	public ZigbeeStatusRefreshTimer(Context context, Module module,
			IModuleController ledController) {
		super(10000L);
		this.module = module;
		this.ledController = ledController;
		this.moduleDao = new ModuleDao(context);
	}

	@Override
	public void onTask() {
		// Each tick starts its own thread, so overlapping ticks can update offlineTimes at the
		// same time; it is atomic for that.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean online = false;
				try {
					// The snapshot is stamped with the module's MAC and the current time and saved
					// before online is judged, so offline readings are cached too; a thrown
					// exception skips the save.
					ModuleState moduleState = ledController.getState(module);
					ModuleStatePlus moduleStatePlus = ModuleStatePlus
							.copyFrom(moduleState);
					moduleStatePlus.setMac(module.getMac());
					moduleStatePlus.setTimestamp(System.currentTimeMillis());
					ModuleHelper.saveModuleStatePlus(moduleStatePlus);

					if (moduleState != null && moduleState.isOnline()) {
						online = true;
					}
				} catch (HFIotsException e1) {
					e1.printStackTrace();
				}

				if (!online) {
					offlineTimes.incrementAndGet();
				}

				// Example: the first miss makes the count 1 and skips the database; the second
				// makes it 2 and writes offline if needed; later misses keep rechecking until an
				// online read resets it.
				if (offlineTimes.get() >= 2 || online) {
					Module _module = moduleDao.getModule(module.getMac());
					if (_module != null) {
						// Saves only when the stored flag differs from the reading, so a steady
						// state causes no writes.
						if (!_module.getOnline().equals(online)) {
							_module.setOnline(online);
							moduleDao.saveModule(_module);
						}
					}
					if (online) {
						offlineTimes.set(0);
					}
				}
			}
		}).start();

	}

	@Override
	public synchronized void cancel() {
		super.cancel();
		// Zeroed here so a later restart does not inherit old misses.
		offlineTimes.set(0);
	}

	@Override
	public synchronized void start() {
		super.start();
		offlineTimes.set(0);
	}

	@Override
	public synchronized void start(long timerThreadSleepMills) {
		super.start(timerThreadSleepMills);
		offlineTimes.set(0);
	}

}
