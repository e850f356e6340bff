package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hf.lib.util.HexBin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in of the cloud service (sign-in service and device relay), HTTP on 127.0.0.1 only.
 * One POST URL (/cloud); the request's CID picks the operation, replies carry RC (1 = success) and
 * on failure the reason in RS (for DEVICE_SET a JSON object of the MAC to its code). It holds
 * accounts, captcha tokens, sessions, key-values and the modules bound to each account, and relays
 * device messages to the stand-in lamps of Devices.
 */
public class Cloud implements HttpHandler {

	static final int CAPTCHA_TEXT = 10041, CAPTCHA_IMAGE = 10051, REGISTER = 10201, LOGIN = 10001,
			LOGOUT = 10005, USER_GET = 10231, USER_SET = 10221, CHANGE_PASSWORD = 10241,
			RETRIEVE_PASSWORD = 10251, KV_SET = 30511, KV_GET = 30521, KV_DELETE = 30531,
			MODULE_SET = 30011, MODULE_GET = 30021, MODULE_DELETE = 30031, MODULE_GET_ALL = 30051,
			DEVICE_SET = 20011;

	static final long SESSION_AGE = 60 * 60 * 1000L, CAPTCHA_AGE = 5 * 60 * 1000L;

	/** An operation refused with its code; the reason goes to RS. */
	static class Refused extends Exception {
		final int code;

		Refused(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	private final Devices devices;
	private HttpServer server;
	private final Random random = new Random();

	/** By user name; each account is a JSON object of the user payload keys plus userId. */
	final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Captcha token to its expiry time. */
	final Map<String, Long> captchas = new HashMap<String, Long>();
	/** Session id to {userId, expires}. */
	final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
	/** userId to its key-values. */
	final Map<String, Map<String, String>> keyValues = new HashMap<String, Map<String, String>>();
	/** moduleId to the module payload plus the owner's userId under "owner". */
	final Map<String, JSONObject> modules = new LinkedHashMap<String, JSONObject>();

	public Cloud(Devices devices) {
		this.devices = devices;
	}

	/** Starts on 127.0.0.1:port (0 = a free one) and returns the port; the URL is /cloud. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/cloud", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new Refused(-16, "POST only");
			}
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			JSONObject request = JSON.parseObject(new String(body.toByteArray(), "UTF-8"));
			synchronized (this) {
				reply = answer(request);
			}
			reply.put("RC", 1);
		} catch (Refused e) {
			reply = new JSONObject();
			reply.put("RC", e.code);
			reply.put("RS", e.getMessage());
		} catch (RuntimeException e) {
			reply = new JSONObject();
			reply.put("RC", -16);
			reply.put("RS", String.valueOf(e));
		}
		reply.put("NM", "Response");
		byte[] out = reply.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	JSONObject answer(JSONObject request) throws Refused {
		int cid = request.getIntValue("CID");
		JSONObject pl = request.getJSONObject("PL");
		if (pl == null) {
			pl = new JSONObject();
		}
		JSONObject reply = new JSONObject();
		reply.put("CID", cid);
		switch (cid) {
		case CAPTCHA_TEXT:
			if (pl.getString("email") == null && pl.getString("sms") == null) {
				throw new Refused(-17, "no receiver");
			}
			// falls through: the token and its image are made the same way
		case CAPTCHA_IMAGE:
			reply.put("PL", newCaptcha());
			return reply;
		case REGISTER:
			return register(pl, reply);
		case LOGIN:
			return login(pl, reply);
		case RETRIEVE_PASSWORD:
			if (findAccount(pl.getString("email"), pl.getString("sms")) == null) {
				throw new Refused(-103, "user not exist");
			}
			return reply;
		}
		String sid = request.getString("SID");
		// a DEVICE_SET refusal carries RS as JSON, the MAC to its code
		JSONObject account = account(sid, cid == DEVICE_SET ? "{}" : "session id illegal");
		String userId = account.getString("userId");
		switch (cid) {
		case LOGOUT:
			sessions.remove(sid);
			return reply;
		case USER_GET:
			sessions.get(sid)[1] = System.currentTimeMillis() + SESSION_AGE;
			JSONObject user = new JSONObject(new LinkedHashMap<String, Object>(account));
			user.remove("password");
			user.remove("captcha");
			reply.put("PL", user);
			return reply;
		case USER_SET:
			checkUnused(account, null, pl.getString("email"), pl.getString("cellPhone"));
			for (String key : new String[] { "cellPhone", "displayName", "email", "idNumber" }) {
				account.put(key, pl.getString(key));
			}
			reply.put("PL", userIdPayload(userId));
			return reply;
		case CHANGE_PASSWORD:
			if (!account.getString("password").equals(pl.getString("oldPwd"))) {
				throw new Refused(-101, "password invalid");
			}
			if (isEmpty(pl.getString("newPwd"))) {
				throw new Refused(-102, "password empty");
			}
			account.put("password", pl.getString("newPwd"));
			return reply;
		case KV_SET:
			keyValues(userId).put(pl.getString("key"), pl.getString("value"));
			return reply;
		case KV_GET:
		case KV_DELETE:
			if (!keyValues(userId).containsKey(pl.getString("key"))) {
				throw new Refused(-204, "data not exist");
			}
			String value = cid == KV_GET ? keyValues(userId).get(pl.getString("key"))
					: keyValues(userId).remove(pl.getString("key"));
			if (cid == KV_GET) {
				JSONObject v = new JSONObject();
				v.put("value", value);
				reply.put("PL", v);
			}
			return reply;
		case MODULE_SET:
			reply.put("PL", setModule(userId, pl));
			return reply;
		case MODULE_GET:
			reply.put("PL", payload(module(userId, pl.getString("moduleId"))));
			return reply;
		case MODULE_DELETE:
			modules.remove(module(userId, pl.getString("moduleId")).getString("moduleId"));
			return reply;
		case MODULE_GET_ALL:
			JSONArray list = new JSONArray();
			for (JSONObject m : modules.values()) {
				if (userId.equals(m.getString("owner"))) {
					list.add(payload(m));
				}
			}
			reply.put("PL", list);
			return reply;
		case DEVICE_SET:
			return relay(userId, pl, reply);
		}
		throw new Refused(-11, "unknown message " + cid);
	}

	private JSONObject newCaptcha() {
		String code = String.format("%04d", random.nextInt(10000));
		String token = code + UUID.randomUUID().toString().replace("-", "");
		captchas.put(token, System.currentTimeMillis() + CAPTCHA_AGE);
		JSONObject captcha = new JSONObject();
		captcha.put("captchaToken", token);
		captcha.put("agingTime", (int) (CAPTCHA_AGE / 1000));
		captcha.put("captchaStubImage", image(code));
		return captcha;
	}

	/** The code drawn as a small PNG, Base64 text. */
	private static String image(String code) {
		BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.drawString(code, 8, 15);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private JSONObject register(JSONObject pl, JSONObject reply) throws Refused {
		Long expires = captchas.remove(pl.getString("captcha"));
		if (expires == null || expires < System.currentTimeMillis()) {
			throw new Refused(-114, "captcha illegal");
		}
		if (isEmpty(pl.getString("password"))) {
			throw new Refused(-102, "password empty");
		}
		checkUnused(null, pl.getString("userName"), pl.getString("email"), pl.getString("cellPhone"));
		JSONObject account = new JSONObject(new LinkedHashMap<String, Object>(pl));
		account.remove("captcha");
		String userId = String.valueOf(100000 + accounts.size() + 1);
		account.put("userId", userId);
		account.put("createTime", String.valueOf(System.currentTimeMillis()));
		accounts.put(pl.getString("userName"), account);
		reply.put("PL", userIdPayload(userId));
		return reply;
	}

	private void checkUnused(JSONObject self, String userName, String email, String cellPhone) throws Refused {
		if (userName != null && accounts.containsKey(userName)) {
			throw new Refused(-104, "user already exist");
		}
		for (JSONObject a : accounts.values()) {
			if (a != self && email != null && email.equals(a.getString("email"))) {
				throw new Refused(-105, "email already used");
			}
			if (a != self && cellPhone != null && cellPhone.equals(a.getString("cellPhone"))) {
				throw new Refused(-106, "phone already used");
			}
		}
	}

	private JSONObject findAccount(String email, String cellPhone) {
		for (JSONObject a : accounts.values()) {
			if ((email != null && email.equals(a.getString("email")))
					|| (cellPhone != null && cellPhone.equals(a.getString("cellPhone")))) {
				return a;
			}
		}
		return null;
	}

	private JSONObject login(JSONObject pl, JSONObject reply) throws Refused {
		JSONObject account = accounts.get(pl.getString("userName"));
		if (account == null) {
			throw new Refused(-103, "user not exist");
		}
		if (isEmpty(pl.getString("password"))) {
			throw new Refused(-102, "password empty");
		}
		if (!pl.getString("password").equals(account.getString("password"))) {
			throw new Refused(-101, "password invalid");
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, new Object[] { account.getString("userId"), System.currentTimeMillis() + SESSION_AGE });
		reply.put("SID", sid);
		reply.put("PL", userIdPayload(account.getString("userId")));
		return reply;
	}

	/** The account of a live session, else the session error -13 with the reason given. */
	private JSONObject account(String sid, String reason) throws Refused {
		Object[] session = sid == null ? null : sessions.get(sid);
		if (session == null || (Long) session[1] < System.currentTimeMillis()) {
			sessions.remove(sid);
			throw new Refused(-13, reason);
		}
		for (JSONObject a : accounts.values()) {
			if (a.getString("userId").equals(session[0])) {
				return a;
			}
		}
		throw new Refused(-13, reason);
	}

	private Map<String, String> keyValues(String userId) {
		Map<String, String> kv = keyValues.get(userId);
		if (kv == null) {
			kv = new HashMap<String, String>();
			keyValues.put(userId, kv);
		}
		return kv;
	}

	/** Binds or updates: by moduleId when given, else by MAC; a MAC bound to another account is refused. */
	private JSONObject setModule(String userId, JSONObject pl) throws Refused {
		String mac = pl.getString("mac");
		if (isEmpty(mac)) {
			throw new Refused(-17, "no mac");
		}
		JSONObject module = null;
		for (JSONObject m : modules.values()) {
			if (mac.equals(m.getString("mac"))) {
				if (!userId.equals(m.getString("owner"))) {
					throw new Refused(-202, "module has already been added");
				}
				module = m;
			}
		}
		if (pl.getString("moduleId") != null && module != null
				&& !pl.getString("moduleId").equals(module.getString("moduleId"))) {
			throw new Refused(-203, "module not exist");
		}
		if (module == null) {
			if (pl.getString("moduleId") != null) {
				throw new Refused(-203, "module not exist");
			}
			module = new JSONObject();
			module.put("moduleId", String.valueOf(200000 + random.nextInt(800000)));
			module.put("owner", userId);
			module.put("bindTime", String.valueOf(System.currentTimeMillis()));
			modules.put(module.getString("moduleId"), module);
		}
		for (Map.Entry<String, Object> e : pl.entrySet()) {
			if (!"moduleId".equals(e.getKey()) && !"bindTime".equals(e.getKey()) && e.getValue() != null) {
				module.put(e.getKey(), e.getValue());
			}
		}
		module.put("internetIp", "127.0.0.1");
		return payload(module);
	}

	private JSONObject module(String userId, String moduleId) throws Refused {
		JSONObject module = moduleId == null ? null : modules.get(moduleId);
		if (module == null || !userId.equals(module.getString("owner"))) {
			throw new Refused(-203, "module not exist");
		}
		return module;
	}

	private static JSONObject payload(JSONObject module) {
		JSONObject payload = new JSONObject(new LinkedHashMap<String, Object>(module));
		payload.remove("owner");
		return payload;
	}

	/** Passes each T2 to the addressed lamp; a lamp not bound here gives -303, one that does not answer -302. */
	private JSONObject relay(String userId, JSONObject pl, JSONObject reply) throws Refused {
		JSONObject answers = new JSONObject();
		JSONObject failures = new JSONObject();
		for (String mac : pl.keySet()) {
			boolean bound = false;
			for (JSONObject m : modules.values()) {
				bound |= mac.equals(m.getString("mac")) && userId.equals(m.getString("owner"));
			}
			byte[] answer = bound ? devices.relay(mac, HexBin.stringToBytes(pl.getString(mac))) : null;
			if (!bound) {
				failures.put(mac, -303);
			} else if (answer == null) {
				failures.put(mac, -302);
			} else {
				answers.put(mac, HexBin.bytesToString(answer));
			}
		}
		if (!failures.isEmpty()) {
			throw new Refused(failures.containsValue(-302) ? -302 : -303, failures.toJSONString());
		}
		reply.put("PL", answers);
		return reply;
	}

	private static JSONObject userIdPayload(String userId) {
		JSONObject payload = new JSONObject();
		payload.put("userId", userId);
		return payload;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
