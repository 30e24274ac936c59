package com.jalvezo.studio.ai;

/** A check to run: its kind, the resource it targets (or null), the command text and whether to analyze the output after. */
public record AiToolRequest(AiToolKind kind, String target, String command, boolean analyzeAfter) {
}
