/*
 * Reads and changes deployment rollout state by running kubectl as a child process and parsing its
 * output. fetchRevisions first lists ReplicaSets by label selector and turns their JSON into
 * revision rows. If that gives no rows, it falls back to the plain rollout history table, which
 * carries only revision numbers and change causes. The rollout actions build similar command lines
 * and return the combined output text. All work runs asynchronously, and failures end as empty
 * output or an empty list rather than as exceptions.
 */
package com.jalvezo.studio.modules.workloads.rollout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DeploymentRolloutService {
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Fetches all historical revisions of the Deployment.
     * First queries ReplicaSets for full templates. If that yields nothing, falls back to parsing table output of kubectl rollout history.
     */
    public CompletableFuture<List<DeploymentRevisionRow>> fetchRevisions(String context, String namespace, String deploymentName, String selector) {
        // No executor is given, so this runs on CompletableFuture's default async executor, and
        // results arrive off the JavaFX thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try querying replicasets with selector first
                if (selector != null && !selector.isBlank()) {
                    // The context flag is appended only when a context is given; without it,
                    // kubectl uses its current context.
                    List<String> cmd = new ArrayList<>(List.of("kubectl", "get", "rs", "-n", namespace, "-l", selector, "-o", "json"));
                    if (context != null && !context.isBlank()) {
                        cmd.add("--context");
                        cmd.add(context);
                    }
                    String rsJson = executeCommand(cmd);
                    List<DeploymentRevisionRow> rows = parseReplicaSetsJson(rsJson);
                    // An empty ReplicaSet result, including output that is not JSON, falls through
                    // to the history table. For example, kubectl error text yields no rows here.
                    if (!rows.isEmpty()) {
                        return rows;
                    }
                }

                // Fallback to table output parsing
                List<String> cmd = new ArrayList<>(List.of("kubectl", "rollout", "history", "deployment/" + deploymentName, "-n", namespace));
                if (context != null && !context.isBlank()) {
                    cmd.add("--context");
                    cmd.add(context);
                }
                String historyOut = executeCommand(cmd);
                return parseRolloutHistoryTable(historyOut);
            } catch (Exception e) {
                return List.of();
            }
        });
    }

    /**
     * Parse kubectl get replicasets -o json output, filtering by revision annotations.
     */
    public List<DeploymentRevisionRow> parseReplicaSetsJson(String json) {
        List<DeploymentRevisionRow> result = new ArrayList<>();
        // Null or blank input yields an empty list; a parse error further down still returns the
        // rows built before the failure.
        if (json == null || json.isBlank()) return result;

        try {
            JsonNode root = mapper.readTree(json);
            JsonNode items = root.path("items");

            if (items.isArray()) {
                // First, find the maximum revision (to determine active)
                long maxRev = 0;
                for (JsonNode item : items) {
                    JsonNode annotations = item.path("metadata").path("annotations");
                    long rev = 0;
                    if (annotations.has("deployment.kubernetes.io/revision")) {
                        try {
                            // A non-numeric annotation leaves rev at 0, the same result as a
                            // missing annotation.
                            rev = Long.parseLong(annotations.path("deployment.kubernetes.io/revision").asText());
                        } catch (NumberFormatException ignored) {}
                    }
                    if (rev > maxRev) maxRev = rev;
                }

                for (JsonNode item : items) {
                    JsonNode meta = item.path("metadata");
                    JsonNode annotations = meta.path("annotations");
                    long rev = 0;
                    if (annotations.has("deployment.kubernetes.io/revision")) {
                        try {
                            rev = Long.parseLong(annotations.path("deployment.kubernetes.io/revision").asText());
                        } catch (NumberFormatException ignored) {}
                    }
                    // Revision 0 means there is no usable revision annotation, so such ReplicaSets
                    // are left out.
                    if (rev == 0) continue; // Skip replicasets that aren't deployment revisions

                    String changeCause = annotations.path("kubernetes.io/change-cause").asText("<none>");
                    String created = meta.path("creationTimestamp").asText("");
                    String age = formatAge(created);

                    // Extract images
                    JsonNode containers = item.path("spec").path("template").path("spec").path("containers");
                    List<String> images = new ArrayList<>();
                    if (containers.isArray()) {
                        for (JsonNode c : containers) {
                            String img = c.path("image").asText();
                            if (!img.isBlank()) images.add(img);
                        }
                    }
                    // Several container images are joined with a comma and a space, so two images
                    // become 'a:1, b:2'; no images gives a dash.
                    String imageStr = images.isEmpty() ? "—" : String.join(", ", images);

                    // Read replica status to see if it is active
                    int replicas = item.path("status").path("replicas").asInt(0);
                    // During a rollout, several revisions can be marked active. For example, with
                    // a maximum of 4, revision 3 with 2 replicas and revision 4 with 0 replicas
                    // are both active.
                    boolean isActive = (replicas > 0) || (rev == maxRev);

                    // Store the full template as pretty-printed JSON
                    String templateYaml = item.path("spec").path("template").toPrettyString();

                    result.add(new DeploymentRevisionRow(rev, changeCause, imageStr, age, isActive, templateYaml));
                }
            }
        } catch (Exception ignored) {}

        // Rows are sorted newest first, the same order the table parser produces.
        result.sort(Comparator.comparingLong(DeploymentRevisionRow::revision).reversed());
        return result;
    }

    /**
     * Parse raw rollout history table output.
     */
    public List<DeploymentRevisionRow> parseRolloutHistoryTable(String output) {
        List<DeploymentRevisionRow> result = new ArrayList<>();
        if (output == null || output.isBlank()) return result;

        // Splits on LF or CRLF, so either line-ending style parses the same way.
        String[] lines = output.split("\\r?\\n");
        long maxRev = 0;
        List<DeploymentRevisionRow> parsed = new ArrayList<>();

        for (String line : lines) {
            String trimmed = line.trim();
            // Skips blank, header and separator lines; any other line whose first word is not a
            // number is dropped by the parse below.
            if (trimmed.isEmpty() || trimmed.startsWith("REVISION") || trimmed.startsWith("---")) continue;

            // A limit of 2 splits only at the first whitespace run and keeps the spaces inside the
            // change cause. For example, '3  kubectl set image x' gives rev 3 and cause 'kubectl
            // set image x'.
            String[] parts = trimmed.split("\\s+", 2);
            if (parts.length >= 1) {
                try {
                    long rev = Long.parseLong(parts[0]);
                    String cause = parts.length > 1 ? parts[1] : "<none>";
                    if (rev > maxRev) maxRev = rev;
                    parsed.add(new DeploymentRevisionRow(rev, cause, "—", "—", false, ""));
                } catch (NumberFormatException ignored) {}
            }
        }

        // Each row is rebuilt because active is known only after the highest revision has been
        // seen. Only the maximum revision is marked active, and image, age and template stay as
        // placeholders.
        for (DeploymentRevisionRow row : parsed) {
            boolean active = (row.revision() == maxRev);
            result.add(new DeploymentRevisionRow(row.revision(), row.changeCause(), row.image(), row.age(), active, row.yaml()));
        }

        result.sort(Comparator.comparingLong(DeploymentRevisionRow::revision).reversed());
        return result;
    }

    /**
     * Undo rollout to specific revision.
     */
    public CompletableFuture<String> undoRollout(String context, String namespace, String deploymentName, long revision) {
        return CompletableFuture.supplyAsync(() -> {
            // The revision is passed in --to-revision; the returned string is kubectl's combined
            // stdout and stderr, or empty if the process could not be run.
            List<String> cmd = new ArrayList<>(List.of("kubectl", "rollout", "undo", "deployment/" + deploymentName, "-n", namespace, "--to-revision=" + revision));
            if (context != null && !context.isBlank()) {
                cmd.add("--context");
                cmd.add(context);
            }
            return executeCommand(cmd);
        });
    }

    public CompletableFuture<String> restartRollout(String context, String namespace, String deploymentName) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> cmd = new ArrayList<>(List.of("kubectl", "rollout", "restart", "deployment/" + deploymentName, "-n", namespace));
            if (context != null && !context.isBlank()) { cmd.add("--context"); cmd.add(context); }
            return executeCommand(cmd);
        });
    }

    public CompletableFuture<String> pauseRollout(String context, String namespace, String deploymentName) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> cmd = new ArrayList<>(List.of("kubectl", "rollout", "pause", "deployment/" + deploymentName, "-n", namespace));
            if (context != null && !context.isBlank()) { cmd.add("--context"); cmd.add(context); }
            return executeCommand(cmd);
        });
    }

    public CompletableFuture<String> resumeRollout(String context, String namespace, String deploymentName) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> cmd = new ArrayList<>(List.of("kubectl", "rollout", "resume", "deployment/" + deploymentName, "-n", namespace));
            if (context != null && !context.isBlank()) { cmd.add("--context"); cmd.add(context); }
            return executeCommand(cmd);
        });
    }

    /**
     * Produces a compact age in the largest whole unit: 90 seconds gives '1m' and 26 hours gives
     * '1d', while a timestamp in the future is clamped to '0s'.
     */
    private String formatAge(String isoTimestamp) {
        if (isoTimestamp == null || isoTimestamp.isBlank()) return "—";
        try {
            // Text that Instant.parse rejects yields a dash instead of an exception.
            Instant creation = Instant.parse(isoTimestamp);
            Duration duration = Duration.between(creation, Instant.now());
            long seconds = Math.max(0, duration.getSeconds());
            if (seconds < 60) return seconds + "s";
            long minutes = duration.toMinutes();
            if (minutes < 60) return minutes + "m";
            long hours = duration.toHours();
            if (hours < 24) return hours + "h";
            long days = duration.toDays();
            return days + "d";
        } catch (DateTimeParseException ignored) {
            return "—";
        }
    }

    private String executeCommand(List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Merging stderr into stdout lets a single reader drain both streams, so the process
            // cannot stall on a full error pipe. It also means error messages come back as
            // ordinary output.
            pb.redirectErrorStream(true);
            ProcessRunner.configureProcessBuilder(pb);
            Process process = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
            }
            // The wait starts only after the output stream reaches end-of-file. The exit code is
            // not checked, so a failing command returns its message text rather than an error.
            process.waitFor();
            // Trimming removes the trailing newline added above; any exception, including an
            // interrupted wait, yields an empty string.
            return out.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
