package com.jalvezo.studio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IkubySecretRedactorTest {

    @Test
    void credentialsAreMaskedAndOtherTextKept() {
        assertEquals("key: [REDACTED]", IkubySecretRedactor.redact(
                "key: -----BEGIN RSA PRIVATE KEY-----\nMIIEow\n-----END RSA PRIVATE KEY-----"));
        assertEquals("openai [REDACTED], aws [REDACTED], jwt [REDACTED]", IkubySecretRedactor.redact(
                "openai sk-abcdefghijklmnopqrstu, aws AKIAABCDEFGHIJKLMNOP, jwt eyJhbGciOiJIUzI1.eyJzdWIiOiIx.c2ln"));
        assertEquals("{\"apiKey\": [REDACTED], client_secret: [REDACTED]}", IkubySecretRedactor.redact(
                "{\"apiKey\": \"s3cr3t value\", client_secret: abc123}"));
        assertEquals("pod web-1 in namespace shop is CrashLoopBackOff", IkubySecretRedactor.redact(
                "pod web-1 in namespace shop is CrashLoopBackOff"));
        assertEquals("", IkubySecretRedactor.redact(null));
    }
}
