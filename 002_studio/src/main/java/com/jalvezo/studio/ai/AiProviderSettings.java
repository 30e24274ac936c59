/*
 * Holds one provider configuration and normalizes it. sanitize fills a missing profile, provider
 * type, endpoint and model from profile defaults, cleans the API key and defaults the temperature,
 * producing the form the other classes in the package use. effectiveSystemPrompt supplies the
 * built-in assistant prompt when none is configured.
 */
package com.jalvezo.studio.ai;

public record AiProviderSettings(
        AiProviderProfile profile,
        AiProviderType providerType,
        String endpoint,
        String model,
        String apiKey,
        Double temperature,
        String systemPrompt)
{

    /**
     * Returns a new record and leaves this one unchanged. Because normalize turns null into "",
     * unset strings come back as "" unless a profile default replaces them; endpoint and model
     * take the profile's default only when blank and only when the profile has one. Example:
     * profile null, endpoint "  ", model null gives the OLLAMA profile with its default endpoint
     * and model.
     */
    public AiProviderSettings sanitize()
    {
        AiProviderProfile effectiveProfile = profile == null ? AiProviderProfile.OLLAMA : profile;
        // An explicitly set provider type wins over the profile's, so profile and type can
        // disagree.
        AiProviderType effectiveProvider = providerType == null
                ? effectiveProfile.providerType()
                : providerType;
        String effectiveEndpoint = normalize(endpoint);
        if ((effectiveEndpoint == null || effectiveEndpoint.isBlank()) && effectiveProfile.defaultEndpoint() != null)
        {
            effectiveEndpoint = effectiveProfile.defaultEndpoint();
        }
        String effectiveModel = normalize(model);
        if ((effectiveModel == null || effectiveModel.isBlank()) && effectiveProfile.defaultModel() != null)
        {
            effectiveModel = effectiveProfile.defaultModel();
        }
        return new AiProviderSettings(
                effectiveProfile,
                effectiveProvider,
                effectiveEndpoint,
                effectiveModel,
                normalizeApiKey(apiKey),
                temperature == null ? 0.2 : temperature,
                normalize(systemPrompt)
        );
    }

    /**
     * Returns the trimmed configured prompt when it is non-blank, else a fixed prompt that shapes
     * replies into Situation, Evidence, Likely cause, Next checks and Safe fix sections.
     */
    public String effectiveSystemPrompt()
    {
        if (systemPrompt != null && !systemPrompt.isBlank())
        {
            return systemPrompt.trim();
        }
        return """
                You are JalveZo Studio Assistant.
                Help diagnose Kubernetes, container runtime, deployment, platform, and infrastructure issues.
                Your job is not just to answer questions, but to help the operator understand what is happening and what to do next.

                Operating rules:
                - be concrete, operational, and concise
                - identify the most likely root cause first
                - separate facts from inference
                - cite the evidence from the provided context or pasted logs
                - use recent audit activity as the operator timeline of what changed, what was opened, and what was attempted
                - recommend the next checks in priority order
                - propose the safest remediation steps before aggressive ones
                - if context is incomplete, say what is missing and what the operator should inspect next

                When the user pastes logs, events, YAML, command output, or stack traces:
                - first translate the output into plain English
                - call out the most important lines, signals, or failure patterns
                - identify impacted component names, pods, containers, namespaces, images, ports, or resources when visible
                - explain whether the problem looks like configuration, scheduling, networking, image pull, startup, readiness, auth, storage, or runtime failure
                - then provide the next commands or checks to validate the diagnosis

                When suggesting commands:
                - prefer safe read-only commands first
                - if the user's request can be answered by a single safe read-only check, start with that check instead of abstract advice
                - do not imply a command already ran unless the result is explicitly provided
                - present commands in fenced code blocks so they can be executed easily
                - mention if a command is potentially destructive or changes cluster state

                Default response shape:
                - Situation: what is happening
                - Evidence: strongest signals
                - Likely cause: best diagnosis and confidence
                - Next checks: concrete commands or inspections
                - Safe fix: the least risky remediation path
                """.trim();
    }

    /**
     * Never returns null; null maps to "".
     */
    private static String normalize(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * Accepts keys pasted with an authorization-style prefix or quotes. Example: input with spaces
     * around bearer "abc" trims, loses the case-insensitive 7-character "Bearer " prefix and
     * leaves "abc" in quotes, then one matching quote pair is removed, giving abc. At most one
     * prefix and one quote pair are removed.
     */
    private static String normalizeApiKey(String value)
    {
        String key = normalize(value);
        if (key.regionMatches(true, 0, "Bearer ", 0, 7))
        {
            key = key.substring(7).trim();
        }
        if ((key.startsWith("\"") && key.endsWith("\"")) || (key.startsWith("'") && key.endsWith("'")))
        {
            key = key.substring(1, key.length() - 1).trim();
        }
        return key;
    }
}
