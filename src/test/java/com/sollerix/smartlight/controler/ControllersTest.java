package com.sollerix.smartlight.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.StandInSetup;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.controler.impl.BaseWifiController;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.Devices;

/**
 * The lamps, the gateway and its groups through the controllers, against the stand-in devices and
 * cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllersTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, while the matching StandInSetup.stop in tearDown runs only once,
		// after the last test.
		StandInSetup.start();
	}

	@AfterClass
	public static void tearDown() {
		StandInSetup.stop();
	}

	@Test
	public void eachWifiLampTypeThroughTheFactory() throws Exception {
		String[] macs = { Devices.MAC_CT, Devices.MAC_RGB, Devices.MAC_RGBW, Devices.MAC_RGB_CT };
		// Paired by index with macs, so CT gets 513, RGB 514, RGBW 517 and RGB+CT 518; the cloud
		// test reuses 517 for the RGBW lamp.
		int[] types = { 513, 514, 517, 518 };
		int rgb = 0xFF336699;
		for (int i = 0; i < macs.length; i++) {
			Module m = StandInSetup.lan(macs[i], types[i], "127.0.0." + (2 + i));
			// The factory picks the controller from the module's type. The interfaces it
			// implements decide which of the checks below run, so a controller lacking an
			// interface skips those checks without failing.
			IModuleController c = SmartControllerFactory.getLedController(m);
			assertTrue(c.open(m));
			assertTrue(c.isOpen(m));
			if (c instanceof IBrightnessController) {
				assertTrue(((IBrightnessController) c).setBrightness(m, 40));
			}
			if (c instanceof ICtLedController) {
				assertTrue(((ICtLedController) c).setColorTemperature(m, 70));
			}
			if (c instanceof IRgbLedController) {
				assertTrue(((IRgbLedController) c).setRGB(m, rgb));
				assertTrue(((IRgbLedController) c).setRGBMode(m, 3));
			}
			ModuleState s = c.getState(m);
			assertTrue(s.isOnline());
			assertTrue(s.isOpen());
			if (c instanceof IBrightnessController) {
				assertEquals(40, s.getBrightness());
				assertEquals(40, ((IBrightnessController) c).getBrightness(m));
			}
			if (c instanceof ICtLedController) {
				assertEquals(70, s.getColorTemperature());
			}
			if (c instanceof IRgbLedController) {
				assertEquals(rgb, s.getRGB());
				// The RGB level is never set in this test, so the state and the getter are only
				// required to agree with each other.
				assertEquals(s.getRGBLevel(), ((IRgbLedController) c).getRGBLevel(m));
			}
			assertTrue(c.close(m));
			// A fresh getState after close must report the lamp as not open.
			assertFalse(c.getState(m).isOpen());
		}
	}

	@Test
	public void zigbeeLampsDevicesAndGroupsThroughTheGateway() throws Exception {
		Module gw = StandInSetup.lan(Devices.MAC_GATEWAY, 769, "127.0.0.6");
		ZigbeeGatewayController gateway = new ZigbeeGatewayController(gw);
		List<Module> children = gateway.getAllModules();
		// The children are taken by position, so the gateway must list them in the order RGB, CT,
		// RGB+CT.
		assertEquals(3, children.size());
		Module rgbLamp = children.get(0), ctLamp = children.get(1), rgbCtLamp = children.get(2);
		assertEquals(196616, rgbLamp.getType().intValue());
		assertEquals(Devices.NWK_FIRST_ZIGBEE, rgbLamp.getNetworkAddress());
		assertEquals(196610, ctLamp.getType().intValue());
		assertEquals(196640, rgbCtLamp.getType().intValue());
		assertEquals(Devices.MAC_GATEWAY, ctLamp.getGateway());

		// The Zigbee lamp's controller is asked for with the gateway module as a second argument.
		// The cast throws ClassCastException if the factory returns another kind of controller.
		ICtLedController ct = (ICtLedController) SmartControllerFactory.getLedController(ctLamp, gw);
		assertTrue(ct.open(ctLamp));
		assertTrue(ct.isOpen(ctLamp));
		assertTrue(ct.setBrightness(ctLamp, 60));
		assertEquals(60, ct.getBrightness(ctLamp));
		assertTrue(ct.setColorTemperature(ctLamp, 30));
		// The three int arguments widen to JUnit's delta overload, so any read-back from 29 to 31
		// passes.
		assertEquals(30, ct.getColorTemperature(ctLamp), 1);
		assertTrue(ct.close(ctLamp));
		assertFalse(ct.getState(ctLamp).isOpen());

		IRgbLedController color = (IRgbLedController) SmartControllerFactory.getLedController(rgbLamp, gw);
		assertTrue(color.setRGB(rgbLamp, Color.RED));
		int got = color.getRGB(rgbLamp);
		// The read-back colour is only required to be clearly red, not exactly Color.RED. For
		// example, (250, 10, 10) passes, while (200, 120, 0) fails because 200 is not above 2 ×
		// 120.
		assertTrue(Color.red(got) > 2 * Color.green(got) && Color.red(got) > 2 * Color.blue(got));
		assertTrue(color.setRGBLevel(rgbLamp, 50));
		assertEquals(50, color.getRGBLevel(rgbLamp));

		IRgbCtLedController rgbCt = (IRgbCtLedController) SmartControllerFactory.getLedController(rgbCtLamp, gw);
		assertTrue(rgbCt.setBrightness(rgbCtLamp, 80));
		assertTrue(rgbCt.setColorTemperature(rgbCtLamp, 20));
		ModuleState state = rgbCt.getState(rgbCtLamp);
		assertEquals(80, state.getBrightness());
		assertEquals(20, state.getColorTemperature(), 1);

		// groups: create, list, members, rename, switch and dim together, delete
		ModuleGroup group = new ModuleGroup();
		group.setName("Living");
		group.addModule(rgbLamp);
		group.addModule(ctLamp);
		// setModuleGroup must write the new id into the group object passed in; the next line
		// checks for it.
		assertTrue(gateway.setModuleGroup(group));
		assertFalse(ModuleGroup.EMPTY_ID.equals(group.getId()));
		List<ModuleGroup> groups = gateway.getAllModuleGroups();
		assertEquals(1, groups.size());
		assertEquals("Living", groups.get(0).getName());
		List<String> members = new ArrayList<String>();
		for (Module m : gateway.getModuleGroup(group.getId()).getModules()) {
			members.add(m.getMac());
		}
		assertEquals(2, members.size());
		assertTrue(members.contains(ctLamp.getMac()) && members.contains(rgbLamp.getMac()));
		assertTrue(gateway.setModuleGroupName(group.getId(), "Kitchen"));
		assertEquals("Kitchen", gateway.getModuleGroup(group.getId()).getName());
		// Attribute 0x00 acts as on/off here. Value 1 opens both members, while the RGB+CT lamp,
		// which is outside the group and never opened, stays off.
		assertTrue(gateway.setModuleGroupAttribute(group.getId(), new byte[] { 0x00 }, new byte[] { 1 }));
		assertTrue(ct.isOpen(ctLamp));
		assertTrue(color.isOpen(rgbLamp));
		assertFalse(rgbCt.isOpen(rgbCtLamp));
		// The raw group value 0x80 (128) must read back as brightness 50 through the CT
		// controller, so the group byte and the lamp brightness are on different scales.
		assertTrue(gateway.setModuleGroupAttribute(group.getId(), new byte[] { 0x01 }, new byte[] { (byte) 0x80 }));
		assertEquals(50, ct.getBrightness(ctLamp));
		assertTrue(gateway.setModuleGroupAttribute(group.getId(), new byte[] { 0x00 }, new byte[] { 0 }));
		assertFalse(ct.isOpen(ctLamp));
		assertTrue(gateway.deleteModuleGroup(group.getId()));
		assertTrue(gateway.getAllModuleGroups().isEmpty());

		// delete a device
		assertTrue(gateway.deleteModule(rgbCtLamp.getNetworkAddress()));
		// The device is deleted by its network address but looked up by its MAC, so both must lead
		// to the same child. Its own controller then reports no name.
		assertNull(gateway.getModule(rgbCtLamp.getMac()));
		assertNull(rgbCt.getName(rgbCtLamp));
		// Three children minus the deleted one.
		assertEquals(2, gateway.getAllModules().size());
	}

	@Test
	public void wifiNameAndFirmwareOnTheLanAndThroughTheCloud() throws Exception {
		Module m = StandInSetup.lan(Devices.MAC_RGBW, 517, "127.0.0.4");
		BaseWifiController wifi = new BaseWifiController();
		assertEquals("RGBW lamp", wifi.getName(m));
		assertTrue(wifi.setName(m, "Desk"));
		assertEquals("Desk", wifi.getName(m));
		assertEquals("1.0.3", wifi.getFirmwareVersion(m));

		// bound to the user and off the LAN: the cloud answers
		User user = StandInSetup.signIn();
		// The name and firmware are copied onto the module before binding, so the bound copy
		// carries them once the LAN address is gone.
		m.setName("Desk");
		m.setSoftwareVer(wifi.getFirmwareVersion(m));
		Module bound = SmartLightingApplication.mRemoteManager.setModule(user.getToken(), m);
		assertNotNull(bound.getModuleId());
		// Clearing the local IP and saving the module through mModuleDao takes it off the LAN for
		// the reads below.
		bound.setLocalIp(null);
		SmartLightingApplication.mModuleDao.saveModule(bound);
		assertEquals("Desk", wifi.getName(bound));
		assertEquals("1.0.3", wifi.getFirmwareVersion(bound));
		assertTrue(wifi.setName(bound, "Hall"));
		assertEquals("Hall", wifi.getName(bound));
		// and the lamp is driven through the cloud's relay
		IModuleController lamp = SmartControllerFactory.getLedController(bound);
		assertTrue(lamp.open(bound));
		assertTrue(lamp.getState(bound).isOpen());
		// another user's module is not renamed
		bound.setUserId("someone-else");
		assertFalse(wifi.setName(bound, "Porch"));
		assertEquals("Hall", wifi.getName(bound));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownTypeHasNoController() throws HFIotsException {
		Module m = new Module();
		// 0x207 is 519, one above the highest Wi-Fi type used here (518), and the factory must
		// throw IllegalArgumentException for it.
		m.setType(0x207);
		SmartControllerFactory.getLedController(m);
	}
}
