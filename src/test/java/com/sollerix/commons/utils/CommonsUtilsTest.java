/*
 * Checks assorted utility classes. HttpProxy is tested against a loopback HttpServer, then come
 * hex and byte conversions, level and colour scaling including a CIE x/y round trip, email and
 * phone validation, date formatting, and Preferencer's stored values. Robolectric supplies the
 * application Context for the preference checks.
 */
package com.sollerix.commons.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.net.HttpProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonsUtilsTest {

	@Test
	public void httpProxySendsTheCallersHeaders() throws Exception {
		// Port 0 lets the OS choose a free port; the URL below reads the real one back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Drains the request body before replying.
				ex.getRequestBody().readAllBytes();
				// Echoing both the header and the method in one reply lets a single assertion
				// check both.
				byte[] reply = (ex.getRequestHeaders().getFirst("X-Token") + " " + ex.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
		try {
			assertEquals("t-1 POST", HttpProxy.post("http://127.0.0.1:" + server.getAddress().getPort() + "/",
					Collections.singletonMap("X-Token", "t-1"), "{}"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void hexAndBytes() {
		// Each byte becomes two upper-case hex digits, so 0 gives "00" and 0xFF gives "FF".
		assertEquals("0AFF7F00", HexBin.bytesToString(new byte[] { 0x0A, (byte) 0xFF, 0x7F, 0 }));
		// A null array gives an empty string rather than an exception.
		assertEquals("", HexBin.bytesToString(null));
		// Parsing accepts lower, upper and mixed case.
		assertArrayEquals(new byte[] { (byte) 0xFE, 0x06, (byte) 0xAB }, HexBin.stringToBytes("fe06Ab"));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, ByteTool.hexStringToBytes("1234"));

		// ints go out as two bytes, big-endian, low 16 bits
		assertArrayEquals(new byte[] { 0x07, (byte) 0xDF }, ByteTool.Int2Byte(2015));
		// 0x12345 keeps only its low 16 bits, 0x2345.
		assertArrayEquals(new byte[] { 0x23, 0x45 }, ByteTool.Int2Byte(0x12345));
		// -2 as a short is 0xFFFE, so its two bytes are FF FE.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, ByteTool.Int2Byte((short) -2));
		// The bytes are read as unsigned, so FF FE gives 65534, not -2.
		assertEquals(0xFFFE, ByteTool.Byte2Int(new byte[] { (byte) 0xFF, (byte) 0xFE }));
		assertEquals("0A FF 01", ByteTool.Byte2StringWithSpace(new byte[] { 0x0A, (byte) 0xFF, 1 }));
	}

	@Test
	public void levelsAndColours() {
		// edgeInt clamps to the given range: -3 gives 0, 130 gives 100, and 42 is kept.
		assertEquals(0, Transformer.edgeInt(-3, 0, 100));
		assertEquals(100, Transformer.edgeInt(130, 0, 100));
		assertEquals(42, Transformer.edgeInt(42, 0, 100));
		// 100 maps to the top of the range, 0xFEFF (65279), not 0xFFFF.
		assertEquals(0xFEFF, Transformer.scale100to0xFEFF(100));
		assertEquals(0, Transformer.scale100to0xFEFF(0));
		assertEquals(100, Transformer.scale0xFEFFto100(0xFEFF));
		// Scaling 37 up and back down returns 37, so rounding loses nothing at this value.
		assertEquals(37, Transformer.scale0xFEFFto100(Transformer.scale100to0xFEFF(37)));
		assertEquals(0xFF, Transformer.scale100to0xFF(100));
		// 50 × 255 / 100 is 127.5, and the expected 0x80 (128) shows that it rounds up.
		assertEquals(0x80, Transformer.scale100to0xFF(50));

		// brightness is the largest component; [0] is the same hue at full brightness
		int[] cb = Transformer.getColorBrightness(0xFF402010);
		// Traced: the components 0x40, 0x20 and 0x10 have a maximum of 64, and 64/255 is about
		// 25%. Scaling each component by 255/64 gives FF, 80 and 40.
		assertEquals(0xFFFF8040, cb[0]);
		assertEquals(25, cb[1]);
		// Half brightness halves each component: FF, 80 and 40 become 80, 40 and 20.
		assertEquals(0xFF804020, Transformer.scaleColorWithBrightness(0xFFFF8040, 50));
		// Black has no hue to scale, so it stays black at any brightness.
		assertEquals(0xFF000000, Transformer.scaleColorWithBrightness(0xFF000000, 100));

		// CIE x/y round trip of full-brightness colours
		for (int rgb : new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0xFF8040, 0xFFFFFF, 0x40FFC0 }) {
			// The two shorts hold x and y as fractions of 65536; they are read as unsigned with &
			// 0xFFFF, as done for the red primary below.
			short[] xy = Transformer.rgb2Yxy(rgb);
			double[] back = Transformer.Yxy2Rgb(xy[0], xy[1]);
			for (int i = 0; i < 3; i++) {
				// i = 0, 1 and 2 shift by 16, 8 and 0 to take red, green and blue, and each must
				// come back within 0.01 of its 0–1 value.
				assertEquals(Integer.toHexString(rgb), ((rgb >> (16 - 8 * i)) & 0xFF) / 255.0, back[i], 0.01);
			}
		}
		// the standard red primary lies at x 0.64, y 0.33
		short[] red = Transformer.rgb2Yxy(0xFF0000);
		assertEquals(0.64, (red[0] & 0xFFFF) / 65536.0, 0.001);
		assertEquals(0.33, (red[1] & 0xFFFF) / 65536.0, 0.001);
	}

	@Test
	public void validatorAndFormator() {
		assertTrue(Validator.isEmail("lamp.owner+1@home.example"));
		// A domain without a dot is rejected.
		assertFalse(Validator.isEmail("lamp.owner@home"));
		assertFalse(Validator.isEmail(""));
		assertFalse(Validator.isEmail(null));
		assertTrue(Validator.isPhone("13800138000"));
		// A leading '+' is allowed.
		assertTrue(Validator.isPhone("+4930123456"));
		assertFalse(Validator.isPhone("1380abc"));
		assertFalse(Validator.isPhone(null));

		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence Calendar.MARCH; milliseconds are left as they were
		// but do not show in the format.
		c.set(2015, Calendar.MARCH, 7, 8, 9, 10);
		String date = Formator.getDateString(c.getTime());
		assertEquals("2015-03-07 08:09:10", date);
		// The substrings check the MM-dd and HH:mm parts of the formatted date.
		assertEquals("03-07", date.substring(5, 10));
		assertEquals("08:09", date.substring(11, 16));
	}

	@Test
	public void preferences() {
		Context context = RuntimeEnvironment.getApplication();
		// Unset keys read as false for booleans and null for strings.
		assertFalse(Preferencer.readBooleanPreference(context, "key_use_locally"));
		assertNull(Preferencer.readStringPreference(context, "key_last_module"));

		Preferencer.saveBooleanPreference(context, "key_use_locally", true);
		Preferencer.saveStringPreference(context, "wifi_Home", "secret");
		Preferencer.saveIntPreference(context, "key_latest_version", 7);
		assertTrue(Preferencer.readBooleanPreference(context, "key_use_locally"));
		assertEquals("secret", Preferencer.readStringPreference(context, "wifi_Home"));
		assertEquals(7, Preferencer.readIntPreference(context, "key_latest_version"));
	}
}
