/*
 * Talks to Docker Hub and other registries through the Docker CLI to report login state and client
 * version, search images, pull, and log in and out. Most calls go through DockerClient.exec and
 * either reduce the result to its exit code or parse its standard output as JSON. login instead
 * starts docker itself so it can feed the password on standard input. The shared ObjectMapper is
 * used only for reading.
 */
package com.jalvezo.studio.docker.modules.hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.api.ContainerRuntimeRegistryApi;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ExecResult;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DockerHubApi implements ContainerRuntimeRegistryApi {
    private final DockerClient docker;
    private final ObjectMapper mapper = new ObjectMapper();

    public DockerHubApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<RegistryStatusRow> status() {
        // Both commands start before either finishes, because the second exec is called while
        // building the thenCombine argument. The combiner runs only once both outputs are in.
        return docker.exec("info", "--format", "{{json .}}")
            .thenApply(ExecResult::stdout)
            .thenCombine(
                docker.exec("version", "--format", "{{json .Client}}").thenApply(ExecResult::stdout),
                (infoJson, versionJson) -> {
                    String username = "--";
                    String version = "--";
                    // Each parse is tried on its own, so a failure in one keeps "--" for that
                    // field only. A missing Username key also yields "--" through asText's
                    // default.
                    try {
                        JsonNode info = mapper.readTree(infoJson);
                        username = info.path("Username").asText("--");
                    } catch (Exception ignored) {
                        // Keep the default value
                    }
                    try {
                        JsonNode clientVersion = mapper.readTree(versionJson);
                        version = clientVersion.path("Version").asText("--");
                    } catch (Exception ignored) {
                        // Keep the default value
                    }
                    // A blank or "--" username is reported as Anonymous, with "--" as the user.
                    // For example, a Username of "builder" gives Connected with "builder".
                    boolean connected = username != null && !username.isBlank() && !"--".equals(username);
                    return new RegistryStatusRow(
                        "Docker",
                        connected ? username : "--",
                        "docker.io",
                        connected ? "Connected" : "Anonymous",
                        version
                    );
                }
            );
    }

    @Override
    public CompletableFuture<List<DockerHubSearchRow>> search(String query) {
        // A null or blank query returns an empty list without running docker. Otherwise
        // surrounding spaces are trimmed before the search.
        if (query == null || query.isBlank()) {
            return CompletableFuture.completedFuture(List.of());
        }
        return docker.exec("search", query.trim(), "--format", "{{json .}}")
                .thenApply(this::parse);
    }

    @Override
    public CompletableFuture<Integer> pull(String reference) {
        return docker.exec("pull", reference).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> login(String registry, String username, String password) {
        // A missing registry falls back to docker.io, a null username becomes empty, and a null
        // password becomes an empty string.
        String server = registry == null || registry.isBlank() ? "docker.io" : registry.trim();
        String user = username == null ? "" : username.trim();
        String pass = password == null ? "" : password;
        // The password goes to docker on standard input, so it never shows in the process list.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ProcessBuilder pb = new ProcessBuilder("docker", "login", server, "-u", user, "--password-stdin");
                // Merging stderr into stdout leaves a single stream to drain below.
                pb.redirectErrorStream(true);
                ProcessRunner.configureProcessBuilder(pb);
                Process process = pb.start();
                // Closing the stream at the end of this block marks the end of the password input,
                // which docker reads before it logs in.
                try (OutputStream in = process.getOutputStream()) {
                    in.write(pass.getBytes(StandardCharsets.UTF_8));
                }
                // The merged output is read and discarded so the process is not held up on a full
                // output pipe. waitFor then returns docker's own exit code.
                process.getInputStream().transferTo(OutputStream.nullOutputStream());
                return process.waitFor();
            } catch (Exception e) {
                // Any failure to start, write or wait is reported as exit code 1.
                return 1;
            }
        });
    }

    @Override
    public CompletableFuture<Integer> logout(String registry) {
        String server = registry == null || registry.isBlank() ? "docker.io" : registry.trim();
        return docker.exec("logout", server).thenApply(ExecResult::exitCode);
    }

    private List<DockerHubSearchRow> parse(ExecResult result) {
        List<DockerHubSearchRow> rows = new ArrayList<>();
        // Each JSON node from the search output becomes one row. "--" is passed as the default for
        // name and description and "0" for stars, and absent official or automated flags count as
        // No.
        for (JsonNode n : DockerJsonSupport.jsonLines(result.stdout(), mapper)) {
            rows.add(new DockerHubSearchRow(
                    DockerJsonSupport.text(n, "Name", "--"),
                    DockerJsonSupport.text(n, "Description", "--"),
                    DockerJsonSupport.text(n, "StarCount", "0"),
                    yesNo(n.path("IsOfficial").asBoolean(false)),
                    yesNo(n.path("IsAutomated").asBoolean(false))
            ));
        }
        return rows;
    }

    private String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }
}
