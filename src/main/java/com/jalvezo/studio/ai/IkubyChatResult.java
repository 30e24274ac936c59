package com.jalvezo.studio.ai;

import java.util.List;

/** Parsed Ikuby /v1/chat/completions result. */
public record IkubyChatResult(
        String reply,
        String provider,
        String skill,
        Double confidence,
        List<IkubyStudioAction> studioActions) {}
