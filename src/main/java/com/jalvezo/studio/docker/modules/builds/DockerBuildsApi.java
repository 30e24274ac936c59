/*
 * Runs image builds through the Docker CLI and keeps their history and captured output in a JSON
 * file under the user's home config directory. The constructor loads that file. build adds a
 * "Running" row and saves it, then starts docker build, and when the command completes finalizeRow
 * records the log, outcome and duration and saves again. The history list is guarded by
 * synchronizing on itself, and logs sit in a concurrent map. Read or write failures on the file
 * are only logged.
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

/** Docker build history using the Docker CLI, persisted to a JSON file. */
public final class DockerBuildsApi implements ContainerRuntimeBuildsApi {

  /**
   * The fixed-width, zero-padded pattern makes string order match time order within one zone,
   * which the sort in list relies on.
   */
  private static final DateTimeFormatter STARTED =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

  private final DockerClient docker;
  private final List<ContainerBuildRow> history = new ArrayList<>();
  private final Map<String, String> logs = new ConcurrentHashMap<>();
  private final ObjectMapper mapper = new ObjectMapper();
  private final Path stateFile;

  public DockerBuildsApi(DockerClient docker) {
    this.docker = docker;
    this.stateFile = resolveStateFile();
    loadState();
  }

  @Override
  public CompletableFuture<List<ContainerBuildRow>> list() {
    synchronized (history) {
      // Sorts newest first by start text. Because reversed() applies to the whole comparator, rows
      // with a null start time come first.
      return CompletableFuture.completedFuture(
          history.stream()
              .sorted(
                  Comparator.comparing(
                      (ContainerBuildRow row) -> row.startedAtProperty().get(),
                      Comparator.nullsLast(String::compareTo))
                      .reversed())
              .toList());
    }
  }

  @Override
  public CompletableFuture<ContainerBuildRow> build(ContainerBuildRequest request) {
    String id = UUID.randomUUID().toString();
    Instant start = Instant.now();
    StringBuilder buffer = new StringBuilder();
    ContainerBuildRow row =
        new ContainerBuildRow(
            id,
            request.tag(),
            request.contextPath(),
            request.dockerfilePath(),
            "Running",
            STARTED.format(start),
            "--",
            request.noCache() ? "Yes" : "No");

    // The row is added and saved before the command runs, so a Running entry appears in list and
    // on disk right away.
    synchronized (history) {
      history.add(row);
      persistState();
    }

    // For example, tag app:1, Dockerfile docker/Dockerfile, no-cache on and context "." give:
    // build -t app:1 -f docker/Dockerfile --no-cache .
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

    // Each output line is appended to the buffer with a newline, and finalizeRow turns the buffer
    // into the stored log once the command's future completes.
    return docker.exec(
            line -> buffer.append(line).append('\n'),
            args.toArray(String[]::new))
        .thenApply(result -> finalizeRow(row, buffer, start, result));
  }

  @Override
  public CompletableFuture<Integer> rebuild(ContainerBuildRow row) {
    ContainerBuildRequest request =
        new ContainerBuildRequest(row.tag(), row.contextPath(), row.dockerfilePath(), row.noCache());
    // Runs a new build, which gets a new id and history row, and reduces its outcome to 0 for
    // "Succeeded" or 1 otherwise instead of docker's exit code.
    return build(request).thenApply(built -> "Succeeded".equalsIgnoreCase(built.statusProperty().get()) ? 0 : 1);
  }

  @Override
  public CompletableFuture<Integer> pruneCache() {
    return docker.exec("builder", "prune", "-f").thenApply(ExecResult::exitCode);
  }

  @Override
  public CompletableFuture<String> logs(String buildId) {
    // An unknown build id yields an empty string.
    return CompletableFuture.completedFuture(logs.getOrDefault(buildId, ""));
  }

  private ContainerBuildRow finalizeRow(
      ContainerBuildRow row, StringBuilder buffer, Instant start, ExecResult result) {
    logs.put(row.id(), buffer.toString());
    // Exit code 0 means "Succeeded" and any other code means "Failed". rebuild compares against
    // this exact text.
    row.statusProperty().set(result.exitCode() == 0 ? "Succeeded" : "Failed");
    row.durationProperty().set(formatDuration(Duration.between(start, Instant.now())));
    synchronized (history) {
      persistState();
    }
    return row;
  }

  private String formatDuration(Duration duration) {
    // A negative duration is clamped to 0. For example, 59 seconds gives "59s" and 125 seconds
    // gives "2m 5s".
    long seconds = Math.max(duration.toSeconds(), 0);
    if (seconds < 60) {
      return seconds + "s";
    }
    long minutes = seconds / 60;
    long remainder = seconds % 60;
    return minutes + "m " + remainder + "s";
  }

  private void loadState() {
    // A missing file leaves the history empty.
    if (!Files.exists(stateFile)) {
      return;
    }
    try {
      PersistedState state = mapper.readValue(stateFile.toFile(), PersistedState.class);
      synchronized (history) {
        history.clear();
        if (state.rows != null) {
          for (PersistedBuild build : state.rows) {
            history.add(
                new ContainerBuildRow(
                    build.id,
                    build.tag,
                    build.contextPath,
                    build.dockerfilePath,
                    build.status,
                    build.startedAt,
                    build.duration,
                    build.noCache));
          }
        }
      }
      // Logs loaded from the file replace any in memory.
      logs.clear();
      if (state.logs != null) {
        logs.putAll(state.logs);
      }
    } catch (IOException ex) {
      LoggerUtil.warn("[DockerBuilds] Failed to load persisted build history: " + ex.getMessage());
    }
  }

  /**
   * The whole history and every log are rewritten on each save. Rows are copied while holding the
   * history lock.
   */
  private void persistState() {
    PersistedState state = new PersistedState();
    synchronized (history) {
      for (ContainerBuildRow row : history) {
        PersistedBuild build = new PersistedBuild();
        build.id = row.id();
        build.tag = row.tag();
        build.contextPath = row.contextPath();
        build.dockerfilePath = row.dockerfilePath();
        build.status = row.statusProperty().get();
        build.startedAt = row.startedAtProperty().get();
        build.duration = row.durationProperty().get();
        build.noCache = row.noCacheProperty().get();
        state.rows.add(build);
      }
    }
    // Copies the concurrent map into the ordered map that gets serialized.
    state.logs.putAll(new LinkedHashMap<>(logs));
    try {
      // Creates the docker subdirectory on the first save.
      Files.createDirectories(stateFile.getParent());
      mapper.writerWithDefaultPrettyPrinter().writeValue(stateFile.toFile(), state);
    } catch (IOException ex) {
      LoggerUtil.warn("[DockerBuilds] Failed to persist build history: " + ex.getMessage());
    }
  }

  private Path resolveStateFile() {
    return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "docker", "build-history.json");
  }

  /**
   * Public fields and the default constructor let Jackson read and write this type. loadState
   * still checks for null because the JSON can set either field to null explicitly.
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
}
