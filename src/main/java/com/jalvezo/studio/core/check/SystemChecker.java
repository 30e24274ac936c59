/*
 * Fails the system check when the running Java's major version is below 17, and otherwise reports
 * OS name, architecture and Java version in one message.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.core.logging.LoggerUtil;

public class SystemChecker implements Checker {

    @Override
    public String getName() {
        return "System";
    }

    @Override
    public CheckResult run() {
        LoggerUtil.info("[Check] Checking system environment...");

        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String javaVer = System.getProperty("java.version");

        // Verify Java version
        if (majorVersion(javaVer) < 17) {
            // Old-style strings also land here: "1.8.0_292" parses to 1, while "21.0.2" gives 21
            // and passes.
            return CheckResult.fail(
                    getName(),
                    "Unsupported Java version: " + javaVer,
                    "Install Java 17+"
            );
        }

        return CheckResult.ok(getName(), os + " " + arch + " / Java " + javaVer);
    }

    // Leading numeric part of a version string such as "21.0.2" or "17-ea"; 0 if none.
    private static int majorVersion(String version) {
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            // A digit run too long for an int makes parseInt throw, which maps to 0 and so fails
            // the check.
            return Integer.parseInt(version.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
