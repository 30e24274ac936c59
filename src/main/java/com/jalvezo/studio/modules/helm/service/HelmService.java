/*
 * Runs the helm command-line tool in a child process to list releases and to read a release's
 * history, values, manifests and notes, and also to roll a release back or upgrade it. Each public
 * async method runs its work on the common pool through CompletableFuture.supplyAsync. It builds
 * an argument list, adding -n and --kube-context only for a non-blank namespace and context, and
 * hands the list to executeCommand. executeCommand returns the merged stdout and stderr as one
 * trimmed string. The list methods pass that text to parseReleases or parseHistory, which turn
 * helm's JSON array into rows, while the text methods return it as is.
 */
package com.jalvezo.studio.modules.helm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.modules.helm.model.HelmReleaseRow;
import com.jalvezo.studio.modules.helm.model.HelmRevisionRow;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class HelmService {
    /**
     * Shared by both parsers, which only call readTree on it.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Resolves to an empty list on any exception, including helm output that is not JSON, so a
     * failure looks the same as a cluster with no releases.
     */
    public CompletableFuture<List<HelmReleaseRow>> listReleases(String context, String namespace) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "list", "-o", "json"));
                // A null, blank or "all-namespaces" (any case) namespace selects -A, which lists
                // every namespace; the other methods simply leave out -n for a blank namespace.
                if (namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase("all-namespaces")) {
                    cmd.add("-A");
                } else {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                
                String output = executeCommand(cmd);
                return parseReleases(output);
            } catch (Exception e) {
                return List.of();
            }
        });
    }

    /**
     * Returns a new mutable list. Null, blank, non-array or malformed JSON gives an empty list,
     * and because readTree parses the whole text before any row is built, a syntax error yields no
     * rows at all.
     */
    public List<HelmReleaseRow> parseReleases(String json) {
        List<HelmReleaseRow> result = new ArrayList<>();
        if (json == null || json.isBlank()) return result;
        try {
            JsonNode array = mapper.readTree(json);
            if (array != null && array.isArray()) {
                for (JsonNode node : array) {
                    String name = node.path("name").asText("");
                    // A missing field falls back to a default: namespace "default", revision "1"
                    // and status "deployed", while name, chart and app version become empty. A
                    // numeric revision comes back as its text, so 3 becomes "3".
                    String ns = node.path("namespace").asText("default");
                    String rev = node.path("revision").asText("1");
                    String updated = node.path("updated").asText("");
                    // Keeps the first 19 characters, date and time to the second as in
                    // yyyy-MM-ddTHH:mm:ss, and turns a T separator into a space. A value of 19
                    // characters or fewer is left whole, T included.
                    if (updated.length() > 19) updated = updated.substring(0, 19).replace('T', ' ');
                    String status = node.path("status").asText("deployed");
                    String chart = node.path("chart").asText("");
                    String appVersion = node.path("app_version").asText("");
                    result.add(new HelmReleaseRow(name, ns, rev, updated, status, chart, appVersion));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Unlike listReleases, a blank namespace only omits -n here. Failure still resolves to an
     * empty list.
     */
    public CompletableFuture<List<HelmRevisionRow>> getHistory(String release, String namespace, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "history", release, "-o", "json"));
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                
                String output = executeCommand(cmd);
                return parseHistory(output);
            } catch (Exception e) {
                return List.of();
            }
        });
    }

    /**
     * Follows the same parsing rules as parseReleases, except that every missing field defaults to
     * an empty string.
     */
    public List<HelmRevisionRow> parseHistory(String json) {
        List<HelmRevisionRow> result = new ArrayList<>();
        if (json == null || json.isBlank()) return result;
        try {
            JsonNode array = mapper.readTree(json);
            if (array != null && array.isArray()) {
                for (JsonNode node : array) {
                    String rev = node.path("revision").asText("");
                    String updated = node.path("updated").asText("");
                    if (updated.length() > 19) updated = updated.substring(0, 19).replace('T', ' ');
                    String status = node.path("status").asText("");
                    String chart = node.path("chart").asText("");
                    String appVer = node.path("app_version").asText("");
                    String desc = node.path("description").asText("");
                    result.add(new HelmRevisionRow(rev, updated, status, chart, appVer, desc));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Because stderr is merged into the output, a helm error message comes back as the values
     * text. The "# Failed" string appears only when the process can't be started or read.
     */
    public CompletableFuture<String> getValues(String release, String namespace, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "get", "values", release));
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                return executeCommand(cmd);
            } catch (Exception e) {
                return "# Failed to fetch values: " + e.getMessage();
            }
        });
    }

    /**
     * The revision is passed as its decimal text, so 0 becomes "0". The result is helm's own
     * output, whether the rollback succeeds or fails.
     */
    public CompletableFuture<String> rollback(String release, int revision, String namespace, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "rollback", release, String.valueOf(revision)));
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                return executeCommand(cmd);
            } catch (Exception e) {
                return "Rollback failed: " + e.getMessage();
            }
        });
    }

    /**
     * Returns the rendered manifest as helm prints it and handles failure the same way getValues
     * does.
     */
    public CompletableFuture<String> getManifests(String release, String namespace, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "get", "manifest", release));
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                return executeCommand(cmd);
            } catch (Exception e) {
                return "# Failed to fetch manifests: " + e.getMessage();
            }
        });
    }

    /**
     * Same shape as getManifests, but for the release notes.
     */
    public CompletableFuture<String> getNotes(String release, String namespace, String context) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "get", "notes", release));
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                return executeCommand(cmd);
            } catch (Exception e) {
                return "# Failed to fetch notes: " + e.getMessage();
            }
        });
    }

    /**
     * When chart is null or blank, the release name goes in the chart position, so upgrading "web"
     * runs helm upgrade web web. A non-blank version is passed with --version.
     */
    public CompletableFuture<String> upgradeWithValues(String release, String chart, String version, String namespace, String context, String valuesYaml) {
        return CompletableFuture.supplyAsync(() -> {
            File tempFacade = null;
            try {
                List<String> cmd = new ArrayList<>(List.of("helm", "upgrade", release));
                if (chart != null && !chart.isBlank()) {
                    cmd.add(chart);
                } else {
                    cmd.add(release);
                }
                if (version != null && !version.isBlank()) {
                    cmd.add("--version");
                    cmd.add(version);
                }
                
                if (namespace != null && !namespace.isBlank()) {
                    cmd.add("-n");
                    cmd.add(namespace);
                }
                if (context != null && !context.isBlank()) {
                    cmd.add("--kube-context");
                    cmd.add(context);
                }
                
                // Non-blank YAML is written as UTF-8 to a temp file passed with -f. With no YAML,
                // --reuse-values keeps the release's current values.
                if (valuesYaml != null && !valuesYaml.isBlank()) {
                    tempFacade = File.createTempFile("helm-upgrade-values-", ".yaml");
                    Files.writeString(tempFacade.toPath(), valuesYaml, StandardCharsets.UTF_8);
                    cmd.add("-f");
                    cmd.add(tempFacade.getAbsolutePath());
                } else {
                    cmd.add("--reuse-values");
                }
                
                return executeCommand(cmd);
            } catch (Exception e) {
                return "Upgrade failed: " + e.getMessage();
            } finally {
                if (tempFacade != null && tempFacade.exists()) {
                    tempFacade.delete();
                }
            }
        });
    }

    /**
     * Merges stderr into stdout so that one reader drains everything. The stream is read to its
     * end before waitFor, so the child never stalls on a full pipe. The exit value is not
     * returned, so callers see only the text, trimmed, with lines joined by the platform
     * separator.
     */
    private String executeCommand(List<String> cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        // Passes the builder to ProcessRunner before start, so whatever it configures applies to
        // every helm call.
        ProcessRunner.configureProcessBuilder(pb);
        Process p = pb.start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        }
        p.waitFor();
        return sb.toString().trim();
    }
}
