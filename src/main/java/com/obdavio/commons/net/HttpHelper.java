/*
 * Sends HTTP GET, POST and PUT requests through Apache HttpClient. Each request builds its own
 * client with getHttpClient, copies headers onto the request, logs the endpoint, headers and
 * usually the body through GLog, executes the request, and shuts the connection manager down after
 * the reply is read. The typed variants parse the body of a 200 reply with fastjson into the given
 * class, and otherwise log the status and error body. The GHttpResponse variants hand every reply
 * to setupGHttpResponse instead. Exceptions inside each request are caught and logged as warnings
 * rather than rethrown, so a failure before a result is set returns null.
 */
package com.obdavio.commons.net;

import com.alibaba.fastjson.JSON;
import com.obdavio.commons.log.GLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	/**
	 * Used for the protocol content charset, for request entities, for form encoding and for
	 * decoding every response body.
	 */
	private static final String CHARSET = "UTF-8";
	protected static final String CONTENTTYPE_APP_JSON = "application/json";

	/**
	 * In milliseconds: 20 * 1000 = 20 seconds allowed to establish a connection.
	 */
	protected static final int CONNECTION_TIMEOUT = 20 * 1000;

	/**
	 * Every call builds a new client and connection manager. Each request method below calls this
	 * once per request and shuts its manager down once the reply is read, so no connections are
	 * pooled across requests.
	 */
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		// With Expect: 100-continue, a POST or PUT sends its headers first and waits for the
		// server's go-ahead before sending the body.
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Waits at most 3000 ms to obtain a connection from the manager, which is separate from
		// the connect timeout below.
		ConnManagerParams.setTimeout(params, 3000);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// Socket read timeout: 10 s of inactivity while waiting for data aborts the call.
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);

		SchemeRegistry schReg = new SchemeRegistry();
		// Only http on port 80 and https on port 443 are registered by default; a URL with another
		// scheme fails in execute.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

		return new DefaultHttpClient(conMgr, params);
	}

	/**
	 * Returns the body of a 200 reply parsed into cls. It returns null on any other status, on a
	 * parse error, or on any exception, including the one a null headers map throws inside the
	 * try.
	 */
	public static <T> T get(String endPoint, Map<String, String> headers, Class<T> cls) {
		T result = null;
		try {
			HttpClient httpClient = getHttpClient();
			HttpGet getMethod = new HttpGet(endPoint);
			// setHeader replaces any header of the same name, and map keys are unique, so each
			// entry is sent once.
			for (String name : headers.keySet()) {
				getMethod.setHeader(name, headers.get(name));
			}

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				GLog.d(HttpHelper.class, "[" + key + ":" + headers.get(key) + "\t]");
			}

			// Blocks the calling thread, so this must not run on a thread that cannot wait up to
			// the connect and read timeouts.
			HttpResponse res = httpClient.execute(getMethod);
			StatusLine statusLine = res.getStatusLine();
			// Only exactly 200 counts as success: a 201 or 204 takes the error branch and the
			// method returns null.
			if (statusLine != null && statusLine.getStatusCode() == 200) {
				// ok
				String response = EntityUtils.toString(res.getEntity(), CHARSET);
				try {
					result = JSON.parseObject(response, cls);
				} catch (Exception e) {
					// A parse failure goes to stderr rather than GLog, and result stays null.
					e.printStackTrace();
				}
			} else {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				String error = EntityUtils.toString(res.getEntity(), CHARSET);
				GLog.d(HttpHelper.class, "Error message is:" + error);
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Unlike the typed get, a reply with any status is returned wrapped, so the caller must
	 * inspect its status. Null comes back only when an exception is caught.
	 */
	public static GHttpResponse get(String endPoint, Map<String, String> headers) {
		GHttpResponse result = null;
		try {
			HttpClient httpClient = getHttpClient();
			HttpGet getMethod = new HttpGet(endPoint);
			for (String name : headers.keySet()) {
				getMethod.setHeader(name, headers.get(name));
			}

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			// Logs all headers as one JSON object, for example {"Accept":"application/json"},
			// instead of one line per header.
			GLog.d(HttpHelper.class, JSON.toJSONString(headers));

			HttpResponse res = httpClient.execute(getMethod);
			result = setupGHttpResponse(res);
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:" + result);
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Serialises body to JSON with fastjson, sends it as the POST entity, and parses a 200 reply
	 * into clazz. Unlike get, the client is created only after the request has been built and
	 * logged.
	 */
	public static <T> T post(String endPoint, Map<String, String> headers, Object body, Class<T> clazz) throws Exception {
		T result = null;
		try {
			String bodyJson = JSON.toJSONString(body);
			// Content-Type comes only from headers.
			StringEntity entity = new StringEntity(bodyJson, CHARSET);

			HttpPost request = new HttpPost(endPoint);
			for (String name : headers.keySet()) {
				request.setHeader(name, headers.get(name));
			}
			request.setEntity(entity);

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				GLog.d(HttpHelper.class, "[" + key + ":" + headers.get(key) + "\t]");
			}
			GLog.d(HttpHelper.class, "=Body=");
			GLog.d(HttpHelper.class, bodyJson);

			HttpClient client = getHttpClient();
			HttpResponse res = client.execute(request);

			StatusLine statusLine = res.getStatusLine();
			if (statusLine != null && statusLine.getStatusCode() == 200) {
				// ok
				HttpEntity ent = res.getEntity();
				// A 200 reply without an entity leaves result null instead of throwing.
				if (ent != null) {
					String response = EntityUtils.toString(ent, CHARSET);
					try {
						// If parsing fails, the stack trace is printed and result stays null; the
						// response text itself is not logged.
						result = JSON.parseObject(response, clazz);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				String error = EntityUtils.toString(res.getEntity(), CHARSET);
				GLog.d(HttpHelper.class, "Error message is:" + error);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * bodyJson is sent exactly as given and must be non-null. Unlike the Object-body post, the body
	 * is not serialised here and is not logged.
	 */
	public static <T> T post(String endPoint, Map<String, String> headers, String bodyJson, Class<T> clazz) throws Exception {
		// Same flow as the Object-body post, except that the caller supplies the JSON text.
		T result = null;
		try {
			StringEntity entity = new StringEntity(bodyJson, CHARSET);

			HttpPost request = new HttpPost(endPoint);
			for (String name : headers.keySet()) {
				request.setHeader(name, headers.get(name));
			}
			request.setEntity(entity);

			GLog.d(HttpHelper.class, "entity===" + entity.toString());
			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				GLog.d(HttpHelper.class, "[" + key + ":" + headers.get(key) + "\t]");
			}
			// Only the heading is logged here; the body text itself is not.
			GLog.d(HttpHelper.class, "=Body=");

			HttpClient client = getHttpClient();
			HttpResponse res = client.execute(request);

			StatusLine statusLine = res.getStatusLine();
			if (statusLine != null && statusLine.getStatusCode() == 200) {
				// ok
				HttpEntity ent = res.getEntity();
				if (ent != null) {
					String response = EntityUtils.toString(ent, CHARSET);
					try {
						result = JSON.parseObject(response, clazz);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				String error = EntityUtils.toString(res.getEntity(), CHARSET);
				GLog.d(HttpHelper.class, "Error message is:" + error);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Sends formData as an application/x-www-form-urlencoded body and returns the reply, whatever
	 * its status, via setupGHttpResponse.
	 */
	public static GHttpResponse postForm(String endPoint, Map<String, String> headers, Map<String, String> formData) throws Exception {
		GHttpResponse result = null;
		try {
			HttpPost request = new HttpPost(endPoint);
			for (String name : headers.keySet()) {
				request.setHeader(name, headers.get(name));
			}
			// Pairs follow the map's iteration order. With a LinkedHashMap holding a=1 and b="x
			// y", the encoded body is a=1&b=x+y.
			List<BasicNameValuePair> lst = new ArrayList<BasicNameValuePair>();
			Iterator<String> iter = formData.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				lst.add(new BasicNameValuePair(name, formData.get(name)));
			}
			request.setEntity(new UrlEncodedFormEntity(lst, CHARSET));

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			// Headers and form fields are each logged as a single JSON object, so form values
			// appear in the log unencoded.
			GLog.d(HttpHelper.class, JSON.toJSONString(headers));
			GLog.d(HttpHelper.class, "=Body=");
			GLog.d(HttpHelper.class, JSON.toJSONString(formData));

			HttpClient client = getHttpClient();
			HttpResponse res = client.execute(request);

			result = setupGHttpResponse(res);
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Same as the Object-body post but with the PUT method; only a 200 reply is parsed into clazz.
	 */
	public static <T> T put(String endPoint, Map<String, String> headers, Object body, Class<T> clazz) throws Exception {
		T result = null;
		try {
			String bodyJson = JSON.toJSONString(body);
			StringEntity entity = new StringEntity(bodyJson, CHARSET);

			HttpPut request = new HttpPut(endPoint);
			for (String name : headers.keySet()) {
				request.setHeader(name, headers.get(name));
			}
			request.setEntity(entity);

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				GLog.d(HttpHelper.class, "[" + key + ":" + headers.get(key) + "\t]");
			}
			GLog.d(HttpHelper.class, "=Body=");
			GLog.d(HttpHelper.class, bodyJson);

			HttpClient client = getHttpClient();
			HttpResponse res = client.execute(request);

			StatusLine statusLine = res.getStatusLine();
			if (statusLine != null && statusLine.getStatusCode() == 200) {
				// ok
				HttpEntity ent = res.getEntity();
				if (ent != null) {
					String response = EntityUtils.toString(ent, CHARSET);
					try {
						result = JSON.parseObject(response, clazz);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				String error = EntityUtils.toString(res.getEntity(), CHARSET);
				GLog.d(HttpHelper.class, "Error message is:" + error);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Sends body as JSON with PUT and returns the raw text of a 200 reply without parsing it. A
	 * 200 with no entity returns null, and any other status is logged and returns null.
	 */
	public static String put(String endPoint, Map<String, String> headers, Object body) throws Exception {
		String result = null;
		try {
			String bodyJson = JSON.toJSONString(body);
			StringEntity entity = new StringEntity(bodyJson, CHARSET);

			HttpPut request = new HttpPut(endPoint);
			for (String name : headers.keySet()) {
				request.setHeader(name, headers.get(name));
			}
			request.setEntity(entity);

			GLog.d(HttpHelper.class, "========== Call Service ==========");
			GLog.d(HttpHelper.class, "=EndPoint is:" + endPoint);
			GLog.d(HttpHelper.class, "=Headers=");
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				GLog.d(HttpHelper.class, "[" + key + ":" + headers.get(key) + "\t]");
			}
			GLog.d(HttpHelper.class, "=Body=");
			GLog.d(HttpHelper.class, bodyJson);

			HttpClient client = getHttpClient();
			HttpResponse res = client.execute(request);

			StatusLine statusLine = res.getStatusLine();
			if (statusLine != null && statusLine.getStatusCode() == 200) {
				// ok
				HttpEntity ent = res.getEntity();
				if (ent != null) {
					// The body is decoded with CHARSET, so an empty reply body gives "" rather
					// than null.
					result = EntityUtils.toString(ent, CHARSET);
				}
			} else {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				String error = EntityUtils.toString(res.getEntity(), CHARSET);
				GLog.d(HttpHelper.class, "Error message is:" + error);
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			GLog.w(HttpHelper.class, e.getMessage());
		}
		GLog.d(HttpHelper.class, "=Result:");
		GLog.d(HttpHelper.class, result != null ? result.toString() : "NULL");
		GLog.d(HttpHelper.class, "========== Call Service End ==========");

		return result;
	}

	/**
	 * Copies the status code, the body decoded as CHARSET, and the first Location and Set-Cookie
	 * header values into a new GHttpResponse. It returns null only when res is null. Non-200
	 * statuses are logged but still returned. Only the first Set-Cookie header is kept, so a reply
	 * setting two cookies loses the second.
	 */
	private static GHttpResponse setupGHttpResponse(HttpResponse res) throws IOException {
		GHttpResponse result = null;
		if (res != null) {
			result = new GHttpResponse();
			StatusLine statusLine = res.getStatusLine();
			result.setStatus(statusLine.getStatusCode());
			HttpEntity ent = res.getEntity();
			if (ent != null) {
				// The body must be read here, before the caller shuts down the connection manager,
				// because the entity streams from the open connection.
				result.setBody(EntityUtils.toString(ent, CHARSET));
			}

			Header header_Location = res.getFirstHeader("Location");
			Header header_SetCookie = res.getFirstHeader("Set-Cookie");
			if (header_Location != null) {
				result.setLocaltion(header_Location.getValue());
			}
			if (header_SetCookie != null) {
				result.setCookie(header_SetCookie.getValue());
			}
			if (statusLine.getStatusCode() != 200) {
				GLog.d(HttpHelper.class, "status is not 200," + statusLine);
				GLog.d(HttpHelper.class, "Error message is:" + result.getBody());
			}
		}
		return result;
	}
}
