/*
 * Sends GET requests that expect JSON. A millisecond timestamp parameter and no-cache headers are
 * added so caches and proxies return fresh content. The URL, status and a few response headers are
 * logged through LoggerUtil. A 200 response returns the body stream, which the caller must close.
 * Any other status logs the error body and throws IllegalStateException.
 */
package com.jalvezo.studio.core.net;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpClientUtil {

    private HttpClientUtil() {}

    public static InputStream get(String urlStr, Map<String, String> headers) throws Exception {
        // "/x" becomes "/x?_ts=<millis>" and "/x?a=1" becomes "/x?a=1&_ts=<millis>".
        String cacheBust = (urlStr.contains("?") ? "&" : "?") + "_ts=" + System.currentTimeMillis();
        String requestUrl = urlStr + cacheBust;
        // LoggerUtil masks query values such as token= or password= before the URL is written.
        LoggerUtil.info("[HTTP] GET " + requestUrl);
        URL url = new URL(requestUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read each wait up to 5 seconds, and a timeout surfaces as an exception from
        // this method.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Expires", "0");

        // Caller headers are set after the defaults, so a header of the same name, such as Accept,
        // replaces the default.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // This call sends the request, and connection failures throw from here.
        int responseCode = conn.getResponseCode();
        LoggerUtil.info("[HTTP] Response code=" + responseCode);
        // Only 200 counts as success; other 2xx codes such as 204 take the error path.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            LoggerUtil.info("[HTTP] Response source=" + summarizeHeaders(conn));
            return conn.getInputStream();
        }

        LoggerUtil.error("[HTTP] Non-OK response: " + readError(conn), null);
        throw new IllegalStateException("HTTP " + responseCode);
    }

    private static String readError(HttpURLConnection conn) {
        // getErrorStream may return null, and the resulting exception is caught and yields the
        // placeholder. Body lines are joined with no separator.
        try (BufferedReader err = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = err.readLine()) != null) {
                buf.append(line);
            }
            return buf.toString();
        } catch (Exception ignored) {
            return "(no error body)";
        }
    }

    private static String summarizeHeaders(HttpURLConnection conn) {
        // Despite its name, this variable holds the Server header.
        String via = conn.getHeaderField("Server");
        String xCache = conn.getHeaderField("X-Cache");
        String etag = conn.getHeaderField("ETag");
        StringBuilder summary = new StringBuilder();
        if (via != null && !via.isBlank()) {
            summary.append("server=").append(via);
        }
        if (xCache != null && !xCache.isBlank()) {
            if (summary.length() > 0) summary.append(", ");
            summary.append("cache=").append(xCache);
        }
        if (etag != null && !etag.isBlank()) {
            if (summary.length() > 0) summary.append(", ");
            summary.append("etag=").append(etag);
        }
        // With only Server and ETag present, the result is "server=…, etag=…".
        return summary.length() == 0 ? "headers unavailable" : summary.toString();
    }
}
