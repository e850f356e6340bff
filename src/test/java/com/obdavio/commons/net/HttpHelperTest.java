/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it after. Its /echo
 * context answers with JSON giving the method, body, X-Token and Content-Type it received, and
 * /gone answers 404 with Location and Set-Cookie headers. The tests call the typed and raw GET,
 * POST, PUT and form-post helpers of HttpHelper against these contexts and read the echoes back.
 */
package com.obdavio.commons.net;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	/** What the server saw, sent back as JSON. */
	public static class Echo {
		public String method;
		public String body;
		public String token;
		public String contentType;
	}

	private HttpServer server;
	private String base;
	/**
	 * Sent with every request; /echo returns it as token to show that caller headers are
	 * forwarded.
	 */
	private Map<String, String> headers = Collections.singletonMap("X-Token", "t-1");

	@Before
	public void setUp() throws Exception {
		// Port 0 asks the OS for a free port; the real port is read back once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				Map<String, String> seen = new HashMap<String, String>();
				seen.put("method", ex.getRequestMethod());
				seen.put("body", read(ex.getRequestBody()));
				seen.put("token", ex.getRequestHeaders().getFirst("X-Token"));
				seen.put("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
				reply(ex, 200, JSON.toJSONString(seen));
			}
		});
		server.createContext("/gone", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Drains the request body before replying, as /echo does.
				read(ex.getRequestBody());
				ex.getResponseHeaders().add("Location", "/elsewhere");
				ex.getResponseHeaders().add("Set-Cookie", "sid=42");
				reply(ex, 404, "no such thing");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The loop ends when read returns -1 at end of stream, or 0.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// Decodes as UTF-8, the same charset reply uses to encode.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The byte length is known before anything is written, so it is sent as a fixed
		// Content-Length; sendResponseHeaders must come before any write to the response body.
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		// Closing the response stream completes the exchange.
		out.close();
	}

	@Test
	public void requestsReachTheServerAndRepliesAreRead() throws Exception {
		Echo got = HttpHelper.get(base + "/echo", headers, Echo.class);
		assertEquals("GET", got.method);
		assertEquals("t-1", got.token);

		// The two-argument get returns the raw response, with its status and body, rather than a
		// parsed object.
		GHttpResponse raw = HttpHelper.get(base + "/echo", headers);
		assertEquals(200, raw.getStatus());
		assertEquals("GET", JSON.parseObject(raw.getBody(), Echo.class).method);

		// JSON bodies keep non-Latin text
		Map<String, String> lamp = Collections.singletonMap("name", "客厅灯");
		Echo posted = HttpHelper.post(base + "/echo", headers, lamp, Echo.class);
		assertEquals("POST", posted.method);
		assertEquals("{\"name\":\"客厅灯\"}", posted.body);
		// A String body is sent as given and gives the same echo as the map serialized above.
		assertEquals("{\"name\":\"客厅灯\"}", HttpHelper.post(base + "/echo", headers, "{\"name\":\"客厅灯\"}", Echo.class).body);
		Echo put = HttpHelper.put(base + "/echo", headers, lamp, Echo.class);
		assertEquals("PUT", put.method);
		assertEquals("{\"name\":\"客厅灯\"}", put.body);
		// Without a target class, put returns the response body as a string.
		assertEquals("PUT", JSON.parseObject(HttpHelper.put(base + "/echo", headers, lamp), Echo.class).method);

		// LinkedHashMap keeps a before b, so the encoded form is fixed, and the space in "x y" is
		// sent as '+'.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("a", "1");
		form.put("b", "x y");
		Echo formEcho = JSON.parseObject(HttpHelper.postForm(base + "/echo", headers, form).getBody(), Echo.class);
		assertEquals("a=1&b=x+y", formEcho.body);
		assertTrue(formEcho.contentType.startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void nonOkReplies() throws Exception {
		// Typed calls return null on a non-200 status.
		assertNull(HttpHelper.get(base + "/gone", headers, Echo.class));
		assertNull(HttpHelper.post(base + "/gone", headers, "{}", Echo.class));

		GHttpResponse res = HttpHelper.get(base + "/gone", headers);
		assertEquals(404, res.getStatus());
		assertEquals("no such thing", res.getBody());
		// The raw response exposes the Location and Set-Cookie headers of a 404 reply as well.
		assertEquals("/elsewhere", res.getLocaltion());
		assertEquals("sid=42", res.getCookie());
		// The header map is reused here as the form fields; only the status is checked.
		assertEquals(404, HttpHelper.postForm(base + "/gone", headers, headers).getStatus());
	}
}
