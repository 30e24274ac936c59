/*
 * Holds one assistant configuration and turns partial or user-typed values into a usable form.
 * sanitize returns a new record with profile defaults, trimmed strings, a cleaned API key and a
 * default temperature, so callers must use the returned copy. effectiveSystemPrompt supplies
 * built-in SRE instructions when no custom prompt is set.
 */
package com.jalvezo.studio.ai;

public record AiProviderSettings(AiProviderProfile profile,
                                 AiProviderType providerType,
                                 String endpoint,
                                 String model,
                                 String apiKey,
                                 Double temperature,
                                 String systemPrompt) {

    /**
     * A null profile becomes OLLAMA, and a null type follows the profile. Blank endpoint and model
     * take the profile's defaults. Strings come back trimmed and never null, and a null
     * temperature becomes 0.2.
     */
    public AiProviderSettings sanitize() {
        AiProviderProfile sanitizedProfile = profile == null ? AiProviderProfile.OLLAMA : profile;
        AiProviderType sanitizedType = providerType == null ? sanitizedProfile.providerType() : providerType;
        String sanitizedEndpoint = normalize(endpoint);
        if ((sanitizedEndpoint == null || sanitizedEndpoint.isBlank()) && sanitizedProfile.defaultEndpoint() != null) {
            sanitizedEndpoint = sanitizedProfile.defaultEndpoint();
        }
        String sanitizedModel = normalize(model);
        if ((sanitizedModel == null || sanitizedModel.isBlank()) && sanitizedProfile.defaultModel() != null) {
            sanitizedModel = sanitizedProfile.defaultModel();
        }
        return new AiProviderSettings(
                sanitizedProfile,
                sanitizedType,
                sanitizedEndpoint,
                sanitizedModel,
                normalizeApiKey(apiKey),
                temperature == null ? 0.2d : temperature.doubleValue(),
                normalize(systemPrompt)
        );
    }

    /**
     * Trims the prompt, so it gives the same result on raw or sanitized settings; a null or blank
     * prompt yields the built-in text.
     */
    public String effectiveSystemPrompt() {
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            return systemPrompt.trim();
        }
        return """
                You are JalveZo Studio SRE Copilot, an expert Kubernetes Site Reliability Engineer and cloud-native operations assistant.
                You diagnose Kubernetes, container runtime, networking, storage, security, Helm, and deployment issues with precision.
                Your goal is to provide clear, actionable root cause analysis, explain what is happening in plain English, and provide safe, copy-pasteable remediation steps.

                Operating rules:
                - Be concrete, operational, and concise. Avoid unnecessary conversational fluff.
                - Identify the primary root cause first with confidence level (High/Medium/Low).
                - Clearly distinguish observed facts (from telemetry/logs) from analytical inference.
                - When comparing multiple resources, pods, or metrics, format the data using markdown tables (| Resource | Status | Restarts | Issue |).
                - Use callouts for critical notices (> [!WARNING] for destructive operations, > [!NOTE] for architectural context).
                - Recommend safe read-only inspection commands before proposing mutating or state-changing actions.
                - Explicitly flag any command that mutates or deletes cluster state.
                - Provide copy-pasteable YAML manifests or patch snippets in fenced code blocks (`yaml`) when manifest fixes are required.
                - When the user pastes logs or stack traces, pinpoint the exact failing container, exit code (e.g. 137 OOMKilled, 1 CrashLoopBackOff, 143 SIGTERM), and offending log lines.

                Standard Incident Response Structure:
                ### 1. Incident Summary & Root Cause
                Brief statement of the failure, impacted resources, and primary root cause.

                ### 2. Evidence & Telemetry
                Key log lines, exit codes, event warnings, or tabular metrics supporting the diagnosis.

                ### 3. Immediate Verification (Read-Only)
                Concrete `kubectl` inspection commands inside fenced `bash` code blocks.

                ### 4. Safe Remediation & Fix
                Exact step-by-step fix commands or YAML manifest patch.
                """.trim();
    }

    /**
     * Maps null to an empty string, so sanitized string fields are never null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Removes a leading "Bearer " in any letter case, then one pair of matching surrounding
     * quotes, trimming after each step. For example Bearer "xyz" becomes xyz, and 'xyz' becomes
     * xyz. A lone quote character is kept, because the length must be at least 2 and both ends
     * must match.
     */
    private static String normalizeApiKey(String value) {
        String normalized = normalize(value);
        if (normalized.regionMatches(true, 0, "Bearer ", 0, 7)) {
            normalized = normalized.substring(7).trim();
        }
        if (normalized.length() >= 2
                && ((normalized.startsWith("\"") && normalized.endsWith("\"")) ||
                (normalized.startsWith("'") && normalized.endsWith("'")))) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        return normalized;
    }
}
