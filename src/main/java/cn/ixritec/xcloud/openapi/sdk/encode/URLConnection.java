/*
 * Sends one HTTP request with HttpURLConnection and parses the answer with fastjson. The four
 * public methods differ only in verb and in whether a body goes out. Headers are set on the
 * connection before any body is written, because request properties can no longer be set once the
 * output stream is open.
 */
package cn.ixritec.xcloud.openapi.sdk.encode;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 发送HTTP请求，返回解析为JSON的响应体（4xx、5xx状态时为错误流）
 */
public class URLConnection {

    public static JSONObject doPost(String url, Map<String, String> headers, String body) throws IOException {
        return request("POST", url, headers, body);
    }

    public static JSONObject doPut(String url, Map<String, String> headers, String body) throws IOException {
        return request("PUT", url, headers, body);
    }

    public static JSONObject doGet(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers, null);
    }

    public static JSONObject doDelete(String url, Map<String, String> headers) throws IOException {
        return request("DELETE", url, headers, null);
    }

    private static JSONObject request(String method, String url, Map<String, String> headers, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // headers must not be null; iterating a null map throws NullPointerException before
        // anything is sent.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // GET and DELETE pass null, so no output is opened; an empty string still opens it and
        // sends zero bytes.
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // getResponseCode sends the request; for 400 and above the body comes from the error
        // stream, so a 404 or 500 answer is still read and parsed rather than thrown as
        // IOException.
        InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            text.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return JSONObject.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }
}
