/*
 * Decides whether the network is usable by sending a GET to the configured server base URL and,
 * only when that probe reports unreachable, to the release manifest URL. Either one answering
 * yields an ok CheckResult.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChecker implements Checker {

    @Override
    public String getName() {
        return "Network";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking Internet connectivity...");
        try {
            // Basic connectivity check (GET request with short timeouts)
            if (isReachable(AppConfig.getServerBaseUrl()) || isReachable(AppConfig.getReleaseManifestUrl())) {
                return CheckResult.ok(getName(), "Network reachable");
            } else {
                return CheckResult.fail(
                        getName(),
                        "No internet connection detected.",
                        "Check proxy, DNS, or firewall access."
                );
            }
        } catch (Exception e) {
            // An exception from the first probe lands here directly, so the second URL is not
            // tried.
            return CheckResult.fail(getName(), "Network check failed: " + e.getMessage(), "");
        }
    }

    /**
     * Any status from 200 to 499 counts as reachable, so a 404 still proves a server answered,
     * while 5xx counts as unreachable.
     */
    private boolean isReachable(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setInstanceFollowRedirects(true);
        // Each probe can wait about 3 seconds to connect plus 3 more to read.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        conn.setRequestMethod("GET");
        conn.connect();
        int code = conn.getResponseCode();
        conn.disconnect();
        return (code >= 200 && code < 500);
    }
}
