/*
 * Immutable chat message pairing a role string with its content; the factories fix the role to
 * "user", "assistant" or "system".
 */
package com.jalvezo.studio.ai;

public record AiChatMessage(String role, String content)
{

    public static AiChatMessage user(String content)
    {
        return new AiChatMessage("user", content);
    }

    public static AiChatMessage assistant(String content)
    {
        return new AiChatMessage("assistant", content);
    }

    public static AiChatMessage system(String content)
    {
        return new AiChatMessage("system", content);
    }
}
