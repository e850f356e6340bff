package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the app upgrade server, HTTP GET on 127.0.0.1 only. GET /upgrade/<package>[/test]
 * answers {"firmwares":[{versionCode, versionName, downloadUrl}]} with the versions it was given;
 * GET /apk/<versionCode>.apk serves that version's APK bytes.
 */
public class UpgradeServer implements HttpHandler {

	private HttpServer server;
	private int port;
	/** versionCode to {versionName, apk bytes}. */
	private final Map<Integer, Object[]> versions = new LinkedHashMap<Integer, Object[]>();

	public synchronized void addVersion(int versionCode, String versionName, byte[] apk) {
		versions.put(versionCode, new Object[] { versionName, apk });
	}

	/** Starts on 127.0.0.1:port (0 = a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			if (!"GET".equals(exchange.getRequestMethod())) {
				body = null;
			} else if (path.startsWith("/upgrade/")) {
				JSONArray firmwares = new JSONArray();
				for (Map.Entry<Integer, Object[]> v : versions.entrySet()) {
					JSONObject firmware = new JSONObject();
					firmware.put("versionCode", v.getKey());
					firmware.put("versionName", v.getValue()[0]);
					firmware.put("downloadUrl", "http://127.0.0.1:" + port + "/apk/" + v.getKey() + ".apk");
					firmwares.add(firmware);
				}
				JSONObject reply = new JSONObject();
				reply.put("firmwares", firmwares);
				body = reply.toJSONString().getBytes("UTF-8");
			} else if (path.matches("/apk/\\d+\\.apk")) {
				Object[] v = versions.get(Integer.valueOf(path.substring(5, path.length() - 4)));
				body = v == null ? null : (byte[]) v[1];
				type = "application/vnd.android.package-archive";
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
