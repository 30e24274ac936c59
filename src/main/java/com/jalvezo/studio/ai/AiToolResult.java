package com.jalvezo.studio.ai;

/** The command as requested, as run after the workspace context was applied, and its trimmed output. */
public record AiToolResult(String requestedCommand, String effectiveCommand, String output) {
}
