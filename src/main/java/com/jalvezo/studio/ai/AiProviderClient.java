package com.jalvezo.studio.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** One provider protocol: a chat call that returns the reply text, and a connection test. */
interface AiProviderClient {

    CompletableFuture<String> chat(AiProviderSettings settings, List<AiChatMessage> messages);

    CompletableFuture<String> test(AiProviderSettings settings);
}
