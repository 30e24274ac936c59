package com.jalvezo.studio.ai;

/** Wire protocol of an assistant provider; AiAssistantService keeps one client per type. */
public enum AiProviderType {
    ANTHROPIC,
    OPENAI_COMPATIBLE,
    OLLAMA
}
