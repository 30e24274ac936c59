package com.jalvezo.studio.ai;

import java.util.regex.Pattern;

/**
 * Masks credentials in text before it leaves the process: private key blocks, bearer tokens,
 * well-known key formats and the values of password, token, secret and key assignments.
 */
public final class IkubySecretRedactor {

    static final String MASK = "[REDACTED]";

    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----");
    private static final Pattern BEARER = Pattern.compile("(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=-]{8,}");
    private static final Pattern KNOWN_TOKENS = Pattern.compile(
            "\\b(?:sk-[A-Za-z0-9_-]{16,}|AKIA[0-9A-Z]{16}|gh[pousr]_[A-Za-z0-9]{20,}|xox[abpr]-[A-Za-z0-9-]{10,}"
                    + "|eyJ[A-Za-z0-9_-]{8,}\\.eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]+)");
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?i)([\"']?[A-Za-z0-9_.-]*(?:password|passwd|secret|token|api[_-]?key|access[_-]?key|private[_-]?key)"
                    + "[A-Za-z0-9_.-]*[\"']?\\s*[:=]\\s*)(?!\\[REDACTED\\])(\"[^\"\\n]*\"|'[^'\\n]*'|[^\\s,;}\"']+)");

    private IkubySecretRedactor() {
    }

    /** Returns the text with every match masked; null becomes an empty string. */
    public static String redact(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String value = PRIVATE_KEY.matcher(text).replaceAll(MASK);
        value = BEARER.matcher(value).replaceAll("$1 " + MASK);
        value = KNOWN_TOKENS.matcher(value).replaceAll(MASK);
        return ASSIGNMENT.matcher(value).replaceAll("$1" + MASK);
    }
}
