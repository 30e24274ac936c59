/*
 * Reports whether a local Ollama is installed, running and has models, and opens the matching
 * install, start or model-pull actions. status runs three checks: whether the command is on the
 * path, its version output and a /api/tags request. It combines them into one OllamaRuntimeStatus
 * with a summary line. Version and tags failures are turned into empty values, so they do not fail
 * the status future. The action methods choose between a terminal dialog and the browser by
 * testing whether the OS name contains "linux".
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.check.VersionChecker;
import com.jalvezo.studio.service.ProcessRunner;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class OllamaSetupService {

    public static final String DOWNLOAD_URL = "https://ollama.com/download";
    public static final String LINUX_INSTALL_URL = "https://ollama.com/download/linux";
    private static final String LINUX_INSTALL_COMMAND = "curl -fsSL https://ollama.com/install.sh | sh";

    private final HttpClient http;
    private final ObjectMapper mapper;

    public OllamaSetupService() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.mapper = new ObjectMapper();
    }

    public CompletableFuture<OllamaRuntimeStatus> status(String endpoint) {
        String baseUrl = normalizeEndpoint(endpoint);
        CompletableFuture<Boolean> installedFuture = CompletableFuture
                .supplyAsync(() -> ProcessRunner.isCommandAvailable("ollama"));
        // The version is read only if the command exists. If "--version" prints nothing, "-v" is
        // tried as a fallback. Failures count as blank output through commandOutput.
        CompletableFuture<String> versionFuture = installedFuture.thenCompose(installed -> installed
                ? commandOutput(List.of("ollama", "--version")).thenCompose(output -> {
                    if (safe(output).isBlank()) {
                        return commandOutput(List.of("ollama", "-v"));
                    }
                    return CompletableFuture.completedFuture(output);
                })
                : CompletableFuture.completedFuture(""));
        // The tags request starts at once, in parallel with the install check. A failed request
        // becomes null, which is how "not running" is detected below.
        CompletableFuture<JsonNode> tagsFuture = requestTags(baseUrl)
                .exceptionally(throwable -> null);

        // allOf only waits for all three checks to finish, so the join calls below do not block.
        return CompletableFuture.allOf(installedFuture, versionFuture, tagsFuture)
                .thenApply(ignored -> {
                    boolean installed = installedFuture.join();
                    String version = firstLine(versionFuture.join());
                    JsonNode root = tagsFuture.join();
                    boolean running = root != null;
                    List<String> models = new ArrayList<>();
                    int modelCount = 0;
                    if (root != null && root.has("models")) {
                        for (JsonNode model : root.path("models")) {
                            // The model id is read from "model", then "name". Entries whose id is
                            // blank are skipped and not counted, so two entries where one has no
                            // id give modelCount 1.
                            String name = model.path("model").asText(model.path("name").asText("")).trim();
                            if (!name.isBlank()) {
                                models.add(name);
                            }
                        }
                        modelCount = models.size();
                    }
                    String summary;
                    // Being installed is checked before running, so a server that answers while
                    // the command is not on the path is still reported as not installed.
                    if (!installed) {
                        summary = "Ollama is not installed";
                    } else if (!running) {
                        summary = "Installed but not running";
                    } else if (modelCount == 0) {
                        summary = "Running with no local models";
                    } else {
                        summary = "Running with " + modelCount + " local models";
                    }
                    return new OllamaRuntimeStatus(installed, running, version, modelCount, models, summary);
                });
    }

    public void openInstallFlow() {
        // On Linux the install script runs in a terminal dialog. On other systems the download
        // page opens in the browser, because installCommand has no command there.
        if (osName().contains("linux")) {
            TerminalDialog.open("Install Ollama", installCommand());
            return;
        }
        VersionChecker.openBrowser(DOWNLOAD_URL);
    }

    public void openDownloadPage() {
        if (osName().contains("linux")) {
            VersionChecker.openBrowser(LINUX_INSTALL_URL);
            return;
        }
        VersionChecker.openBrowser(DOWNLOAD_URL);
    }

    public void openStartFlow() {
        TerminalDialog.open("Start Ollama", startCommand());
    }

    public void openPullModelFlow(String model) {
        // A null or blank model name falls back to a built-in default. Any other name is trimmed.
        TerminalDialog.open("Pull Ollama Model", "ollama pull " + (model == null || model.isBlank() ? "llama3.2" : model.trim()));
    }

    public String installCommand() {
        if (osName().contains("linux")) {
            return LINUX_INSTALL_COMMAND;
        }
        return "";
    }

    public String startCommand() {
        if (osName().contains("linux")) {
            // The shell's || falls back to running the server directly if starting the system
            // service fails.
            return "systemctl start ollama || ollama serve";
        }
        return "ollama serve";
    }

    private CompletableFuture<String> commandOutput(List<String> command) {
        // Any failure to run the process yields an empty string, so the version fallback in status
        // can try again.
        return ProcessRunner.runCommandCapture(command).exceptionally(throwable -> "");
    }

    private CompletableFuture<JsonNode> requestTags(String baseUrl) {
        HttpRequest request;
        // A malformed endpoint makes URI.create throw IllegalArgumentException. Returning it as a
        // failed future lets status treat it as not running instead of throwing to its caller.
        try {
            request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A status of 300 or above, or a body that is not JSON, fails the future.
                    // status then maps that to null.
                    if (response.statusCode() >= 300) {
                        throw new IllegalStateException("HTTP " + response.statusCode());
                    }
                    try {
                        return mapper.readTree(response.body());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * A blank endpoint uses the local default server address, and one trailing slash is removed
     * before "/api/tags" is appended.
     */
    private String normalizeEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return "http://localhost:11434";
        }
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private String firstLine(String value) {
        if (value == null || value.isBlank()) {
            // "--" is shown in place of a version when the command is missing or printed nothing.
            return "--";
        }
        return value.lines().findFirst().orElse(value).trim();
    }

    private String osName() {
        // The property defaults to empty, so an unknown OS counts as not Linux.
        return System.getProperty("os.name", "").toLowerCase();
    }
}
