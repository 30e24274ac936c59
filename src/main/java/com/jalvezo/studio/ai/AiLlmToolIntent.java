/*
 * Carries one Kubernetes action parsed from LLM output, with a check that treats a missing intent
 * as none.
 */
package com.jalvezo.studio.ai;

/**
 * Structured Kubernetes intent extracted by the LLM mapping layer.
 */
public record AiLlmToolIntent(String intent,
                              String resource,
                              String target,
                              String namespace,
                              boolean allNamespaces,
                              boolean analyzeAfter) {

    /**
     * Null, blank or NONE in any letter case, ignoring surrounding spaces, all count as no intent.
     */
    public boolean isNone() {
        return intent == null || intent.isBlank() || "NONE".equalsIgnoreCase(intent.trim());
    }
}
