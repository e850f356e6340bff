/*
 * Sends a string body by HTTP POST and returns the response text, decoded as UTF-8 with line
 * breaks removed. Every failure is turned into an HFException. A bad URL gives
 * ERROR_CODE_MALFORMED_URL, and any other I/O error gives ERROR_CODE_HTTP, including an error
 * status that makes getInputStream throw. Streams are closed and the connection is disconnected in
 * finally, whether or not the call succeeds. The three-argument overload uses a 5000 ms timeout.
 */
package com.sollerix.commons.net;

import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.log.HFLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * HTTP发送代理
 * 
 */
public class HttpProxy {

    /**
     * In milliseconds, applied to both the connect and the read timeout.
     */
    private static final int DEFAULT_TIME_OUT = 5000;

    /**
     * HTTP请求
     * 
     * @param url 请求地址
     * @param header 请求头
     * @param request 请求正文
     * @param timeOut 超时
     * @return 响应正文
     * @throws HFException 抛出异常
     */
    public static String post(String url, Map<String, String> header,
            String request, int timeOut) throws HFException {
        HttpURLConnection connection = null;
        BufferedOutputStream outStream = null;
        BufferedReader reader = null;
        try {
            HFLog.v(HttpProxy.class, "Url: " + url);
            HFLog.v(HttpProxy.class, "Header: " + header);
            HFLog.v(HttpProxy.class, "Body: " + request);

            String response = null;

            URL postUrl = new URL(url);

            connection = (HttpURLConnection) postUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            // These defaults are set before the caller's headers. setRequestProperty replaces an
            // existing value, so a header map entry with the same key overrides them.
            connection.setRequestProperty("Content-Type",
                    "application/x-javascript->json");
            connection.setRequestProperty("Content-Encoding", "utf-8");
            // header must be non-null. A null map throws NullPointerException, which the catch
            // blocks do not convert to HFException.
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // timeOut applies separately to connecting and to each read; 0 means no limit.
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);

            connection.connect();

            outStream = new BufferedOutputStream(connection.getOutputStream());

            // request must be non-null and is always encoded as UTF-8.
            byte[] request_bytes = request.getBytes("UTF-8");
            outStream.write(request_bytes);

            outStream.flush();

            reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "utf-8"));
            String line = null;
            StringBuffer result_sb = new StringBuffer();
            // readLine strips line terminators, so a body of "a\r\nb" is returned as "ab".
            while ((line = reader.readLine()) != null) {
                result_sb.append(line);
            }
            response = result_sb.toString();

            HFLog.v(HttpProxy.class, "Response: " + response);

            return response;

        } catch (MalformedURLException e) {
            HFLog.w(HttpProxy.class,
                    "reqByHttpPost MalformedURLException:" + e.getMessage());
            throw new HFException(HFException.ERROR_CODE_MALFORMED_URL,
                    e.getMessage());
        } catch (IOException e) {
            HFLog.v(HttpProxy.class,
                    "reqByHttpPost IOException:" + e.getMessage());
            throw new HFException(HFException.ERROR_CODE_HTTP, e.getMessage());
        } finally {
            // Close errors are swallowed so that they cannot replace the returned result or the
            // HFException already thrown.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * HTTP请求
     * 
     * @param url 请求地址
     * @param header 请求头
     * @param request 请求正文
     * @return 响应正文
     * @throws HFException 抛出异常
     */
    public static String post(String url, Map<String, String> header,
            String request) throws HFException {
        // Delegates with DEFAULT_TIME_OUT, which is 5000 ms.
        return post(url, header, request, DEFAULT_TIME_OUT);
    }
}
