package com.jalvezo.studio.ai;

/** Studio action parsed from Ikuby ikuby_meta.studio_actions. */
public record IkubyStudioAction(
        String id,
        String type,
        String label,
        String command,
        String applyCommand,
        String risk,
        boolean requiresConfirmation,
        boolean dryRunFirst,
        boolean hasPlaceholders,
        String targetKind,
        String targetName,
        String targetNamespace,
        String yaml) {}
