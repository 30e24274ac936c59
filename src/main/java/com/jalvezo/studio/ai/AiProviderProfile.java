/*
 * Lists the selectable assistant profiles. Each one bundles a display name, the protocol type used
 * to pick a client, a default endpoint and model, whether an API key is expected, whether it runs
 * locally, and a list of suggested model names. AiProviderSettings.sanitize reads the type,
 * endpoint and model defaults from here to fill in blanks.
 */
package com.jalvezo.studio.ai;

import java.util.List;

public enum AiProviderProfile {
    /**
     * The Ikuby profile carries the OPENAI_COMPATIBLE type, but AiAssistantService.testConnection
     * routes it by profile to the Ikuby client instead.
     */
    IKUBY("Ikuby AI", AiProviderType.OPENAI_COMPATIBLE, "https://ai.vendor.example/api/v1/ai", "ikuby", false, false,
            List.of("ikuby", "ikuby-k8s-7b", "ikuby-mini-3b")),
    OPENAI("OpenAI (GPT)", AiProviderType.OPENAI_COMPATIBLE, "https://api.openai.com/v1", "gpt-4o", true, false,
            List.of("gpt-4o", "gpt-4o-mini", "o1-preview", "o1-mini")),
    ANTHROPIC("Anthropic (Claude)", AiProviderType.ANTHROPIC, "https://api.anthropic.com", "claude-3-5-sonnet-20241022", true, false,
            List.of("claude-3-5-sonnet-20241022", "claude-3-5-haiku-20241022", "claude-3-opus-20240229")),
    OLLAMA("Ollama (Local Offline)", AiProviderType.OLLAMA, "http://localhost:11434", "llama3.2", false, true,
            List.of("llama3.2", "qwen2.5-coder", "deepseek-r1", "mistral"));

    private final String displayName;
    private final AiProviderType providerType;
    private final String defaultEndpoint;
    private final String defaultModel;
    private final boolean apiKeyRequired;
    private final boolean managedLocal;
    private final List<String> recommendedModels;

    AiProviderProfile(String displayName,
                      AiProviderType providerType,
                      String defaultEndpoint,
                      String defaultModel,
                      boolean apiKeyRequired,
                      boolean managedLocal,
                      List<String> recommendedModels) {
        this.displayName = displayName;
        this.providerType = providerType;
        this.defaultEndpoint = defaultEndpoint;
        this.defaultModel = defaultModel;
        this.apiKeyRequired = apiKeyRequired;
        this.managedLocal = managedLocal;
        // The list is copied into an unmodifiable one so the getter can return it directly; a null
        // list becomes empty.
        this.recommendedModels = recommendedModels != null ? List.copyOf(recommendedModels) : List.of();
    }

    public String displayName() {
        return displayName;
    }

    public AiProviderType providerType() {
        return providerType;
    }

    public String defaultEndpoint() {
        return defaultEndpoint;
    }

    public String defaultModel() {
        return defaultModel;
    }

    public boolean apiKeyRequired() {
        return apiKeyRequired;
    }

    public boolean managedLocal() {
        return managedLocal;
    }

    public List<String> recommendedModels() {
        return recommendedModels;
    }

    /**
     * Returns the display name rather than the constant name, so anything that renders a profile
     * as text shows the readable label.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
