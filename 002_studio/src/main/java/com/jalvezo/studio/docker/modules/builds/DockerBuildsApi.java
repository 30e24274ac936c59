/*
 * Runs docker build commands and keeps a history of build rows with their captured output, saved
 * to a JSON file under the user's config directory so history survives restarts. The constructor
 * loads that file. build() adds a "Running" row and saves at once, runs docker while collecting
 * output lines, then finalizeRow sets status, duration and log and saves again. history is guarded
 * by synchronizing on the list itself, while logs is a concurrent map. list() returns a
 * newest-first snapshot, and rebuild replays a row's settings as a fresh build.
 */
package com.jalvezo.studio.docker.modules.builds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.container.api.ContainerRuntimeBuildsApi;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class DockerBuildsApi implements ContainerRuntimeBuildsApi {

    /**
     * Zero-padded fixed-width fields make text order match time order, which list() relies on when
     * it compares these strings directly.
     */
    private static final DateTimeFormatter STARTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Mirror of the saved JSON with public fields and implicit default constructors, so Jackson
     * can read and write it without annotations.
     */
    public static final class PersistedState {
        public List<PersistedBuild> rows = new ArrayList<>();
        public Map<String, String> logs = new LinkedHashMap<>();
    }

    public static final class PersistedBuild {
        public String id;
        public String tag;
        public String contextPath;
        public String dockerfilePath;
        public String status;
        public String startedAt;
        public String duration;
        public String noCache;
    }

    private final DockerClient docker;
    private final List<ContainerBuildRow> history = new ArrayList<>();
    private final Map<String, String> logs = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Field initializers run before the constructor body, so this path is set by the time
     * loadState() uses it.
     */
    private final Path stateFile = resolveStateFile();

    public DockerBuildsApi(DockerClient docker) {
        this.docker = docker;
        loadState();
    }

    @Override
    public CompletableFuture<List<ContainerBuildRow>> list() {
        // The comparator is reversed as a whole, which also flips nullsLast, so rows without a
        // start time come first, then the newest. The returned list is new, but its rows are the
        // live objects, so later status changes show through.
        synchronized (history) {
            return CompletableFuture.completedFuture(
                    history.stream()
                            .sorted(Comparator.comparing(
                                    (ContainerBuildRow row) -> row.startedAtProperty().get(),
                                    Comparator.nullsLast(String::compareTo)
                            ).reversed())
                            .toList());
        }
    }

    @Override
    public CompletableFuture<ContainerBuildRow> build(ContainerBuildRequest request) {
        // The random id keys this row's entry in the logs map.
        String id = UUID.randomUUID().toString();
        Instant startedInstant = Instant.now();
        StringBuilder logBuilder = new StringBuilder();
        ContainerBuildRow row = new ContainerBuildRow(
                id,
                request.tag(),
                request.contextPath(),
                request.dockerfilePath(),
                "Running",
                STARTED.format(startedInstant),
                "--",
                request.noCache() ? "Yes" : "No"
        );

        // Saved before docker starts, so the row is on disk even if the build never completes; it
        // then reloads with status "Running".
        synchronized (history) {
            history.add(row);
            persistState();
        }

        // Builds the argument list in order, with the context path last as the positional
        // argument. For example, tag "app:1", Dockerfile "Dockerfile.dev", noCache true and
        // context "." give docker build -t app:1 -f Dockerfile.dev --no-cache . while a blank
        // Dockerfile path drops -f entirely.
        List<String> args = new ArrayList<>();
        args.add("build");
        args.add("-t");
        args.add(request.tag());
        if (request.dockerfilePath() != null && !request.dockerfilePath().isBlank()) {
            args.add("-f");
            args.add(request.dockerfilePath());
        }
        if (request.noCache()) {
            args.add("--no-cache");
        }
        args.add(request.contextPath());

        // Each output line is appended as it arrives; the collected text is read only once, when
        // the exec future completes.
        return docker.exec(line -> logBuilder.append(line).append('\n'), args.toArray(new String[0]))
                .thenApply(result -> finalizeRow(row, logBuilder, startedInstant, result));
    }

    @Override
    public CompletableFuture<Integer> rebuild(ContainerBuildRow row) {
        // Starts a new build with a new id and row rather than updating the given row. It yields 0
        // when the new row succeeded and 1 otherwise.
        return build(new ContainerBuildRequest(
                row.tag(),
                row.contextPath(),
                row.dockerfilePath(),
                row.noCache()
        )).thenApply(updated -> "Succeeded".equalsIgnoreCase(updated.statusProperty().get()) ? 0 : 1);
    }

    @Override
    public CompletableFuture<Integer> pruneCache() {
        // Passes docker's exit code through unchanged.
        return docker.exec("builder", "prune", "-f")
                .thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<String> logs(String key) {
        // Unknown keys, such as ids whose build has not finished, yield an empty string.
        return CompletableFuture.completedFuture(logs.getOrDefault(key, ""));
    }

    private ContainerBuildRow finalizeRow(ContainerBuildRow row,
                                          StringBuilder logBuilder,
                                          Instant startedInstant,
                                          ExecResult result) {
        // The log is stored before saving so the file includes it. Only exit code 0 counts as
        // success.
        logs.put(row.id(), logBuilder.toString());
        row.statusProperty().set(result.exitCode() == 0 ? "Succeeded" : "Failed");
        row.durationProperty().set(formatDuration(Duration.between(startedInstant, Instant.now())));
        synchronized (history) {
            persistState();
        }
        return row;
    }

    private String formatDuration(Duration duration) {
        // Negative durations clamp to 0, and minutes never roll into hours. For example, 45
        // seconds gives "45s", 125 gives "2m 5s" and 3700 gives "61m 40s".
        long seconds = Math.max(duration.toSeconds(), 0);
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        long remainder = seconds % 60;
        return minutes + "m " + remainder + "s";
    }

    private void loadState() {
        // No file means no earlier history, so the lists stay empty.
        if (!java.nio.file.Files.exists(stateFile)) {
            return;
        }
        try {
            PersistedState state = mapper.readValue(stateFile.toFile(), PersistedState.class);
            // A null rows list in the file is tolerated. A read failure only logs a warning and
            // leaves history empty.
            synchronized (history) {
                history.clear();
                if (state.rows != null) {
                    for (PersistedBuild persisted : state.rows) {
                        history.add(new ContainerBuildRow(
                                persisted.id,
                                persisted.tag,
                                persisted.contextPath,
                                persisted.dockerfilePath,
                                persisted.status,
                                persisted.startedAt,
                                persisted.duration,
                                persisted.noCache
                        ));
                    }
                }
            }
            logs.clear();
            if (state.logs != null) {
                logs.putAll(state.logs);
            }
        } catch (IOException ex) {
            LoggerUtil.warn("[DockerBuilds] Failed to load persisted build history: " + ex.getMessage());
        }
    }

    /**
     * Takes a snapshot of every row under the history lock, then writes the whole file again.
     */
    private void persistState() {
        PersistedState state = new PersistedState();
        synchronized (history) {
            for (ContainerBuildRow row : history) {
                PersistedBuild persisted = new PersistedBuild();
                persisted.id = row.id();
                persisted.tag = row.tag();
                persisted.contextPath = row.contextPath();
                persisted.dockerfilePath = row.dockerfilePath();
                persisted.status = row.statusProperty().get();
                persisted.startedAt = row.startedAtProperty().get();
                persisted.duration = row.durationProperty().get();
                persisted.noCache = row.noCacheProperty().get();
                state.rows.add(persisted);
            }
        }
        // Copied outside the lock; a ConcurrentHashMap can be iterated while other threads add
        // entries.
        state.logs.putAll(new LinkedHashMap<>(logs));
        try {
            // Creates missing parent directories first. Write failures are only logged, so memory
            // stays the live copy.
            java.nio.file.Files.createDirectories(stateFile.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(stateFile.toFile(), state);
        } catch (IOException ex) {
            LoggerUtil.warn("[DockerBuilds] Failed to persist build history: " + ex.getMessage());
        }
    }

    /**
     * Resolves to <home>/<config dir name>/docker/build-history.json.
     */
    private Path resolveStateFile() {
        return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "docker", "build-history.json");
    }
}
