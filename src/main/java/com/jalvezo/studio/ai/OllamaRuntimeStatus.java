package com.jalvezo.studio.ai;

import java.util.List;

/** What OllamaSetupService found about the local Ollama install and server. */
public record OllamaRuntimeStatus(boolean installed,
                                  boolean running,
                                  String version,
                                  int modelCount,
                                  List<String> modelNames,
                                  String summary) {
}
