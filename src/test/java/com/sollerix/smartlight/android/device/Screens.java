package com.sollerix.smartlight.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.hf.lib.util.HexBin;
import com.sollerix.smartlight.android.service.DemonService;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Devices;
import standin.StandIns;

/**
 * Test helper of the screen tests here: drives the main looper and real time, and reads the
 * stand-in gateway through its own frames.
 */
final class Screens {

	private static final String GW = Devices.MAC_GATEWAY;

	/** The next DemonService start that carries an action. */
	static Intent awaitService() {
		Intent[] found = { null };
		await("DemonService started", () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			found[0] = i != null && i.hasExtra("EXTRA_ACTION_TYPE") ? i : found[0];
			return found[0] != null;
		});
		assertEquals(DemonService.class.getName(), found[0].getComponent().getClassName());
		return found[0];
	}

	/** A frame to the stand-in gateway (FD09, lengths, command, data) and its reply. */
	static byte[] gateway(int... cmd) {
		byte[] t2 = new byte[6 + cmd.length];
		t2[0] = (byte) 0xFD;
		t2[1] = 0x09;
		t2[3] = (byte) (cmd.length + 2);
		t2[5] = (byte) cmd.length;
		for (int i = 0; i < cmd.length; i++) {
			t2[6 + i] = (byte) cmd[i];
		}
		return StandIns.devices.relay(GW, t2);
	}

	/** Permit join; the stand-in gateway lets one lamp in a few seconds later. Returns its MAC. */
	static String join() {
		int before = children().size();
		gateway(0x01, 0x00, 0x3C);
		await("a lamp joins", () -> children().size() > before);
		return children().get(before);
	}

	/** Child MACs in joining order. */
	static List<String> children() {
		return new ArrayList<String>(lamps().keySet());
	}

	/** The gateway's lamps (type bit, MAC, address, online, 32-byte name, state bytes by type). */
	static Map<String, int[]> lamps() {
		Map<String, int[]> lamps = new LinkedHashMap<String, int[]>();
		byte[] r = gateway(0x10, 0x00);
		for (int i = 0, at = 8; i < (r[7] & 0xFF); i++) {
			int[] state = new int[r[at] == 0x01 ? 1 : r[at] == 0x02 ? 4 : r[at] == 0x04 ? 2 : r[at] == 0x08 ? 6 : r[at] == 0x10 ? 7 : 9];
			for (int j = 0; j < state.length; j++) {
				state[j] = r[at + 44 + j] & 0xFF;
			}
			lamps.put(HexBin.bytesToString(Arrays.copyOfRange(r, at + 1, at + 9)), state);
			at += 44 + state.length;
		}
		return lamps;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drives the main looper and real time until the condition holds (at most 25 s). */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
