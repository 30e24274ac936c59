/*
 * Runs container operations by handing argument lists to DockerClient.exec and turning each
 * asynchronous ExecResult into a row list, formatted text or an exit code. `list` and `parse` read
 * `docker ps` output as JSON lines and turn them into DockerContainerRow objects. The inspect,
 * logs, metrics and files methods return text for display. The lifecycle methods pass back the raw
 * exit code without checking it. Only `remove` also writes an audit entry, one per completed
 * result, through the shared AuditLogService instance.
 */
package com.jalvezo.studio.docker.modules.containers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.api.ContainerRuntimeContainersApi;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DockerContainersApi implements ContainerRuntimeContainersApi {
    private final DockerClient docker;
    /**
     * One mapper per instance, used both to read the `ps` JSON lines and to pretty-print `inspect`
     * output.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DockerContainersApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<List<DockerContainerRow>> list() {
        // `-a` also lists stopped containers, and the `{{json .}}` template makes docker print one
        // JSON object per container per line, which is the form `parse` expects.
        return docker.exec("ps", "-a", "--format", "{{json .}}")
            .thenApply(this::parse);
    }

    @Override
    public CompletableFuture<String> inspect(String containerId) {
        return docker.exec("inspect", containerId)
            .thenApply(result -> DockerJsonSupport.prettyJson(result.stdout(), mapper));
    }

    @Override
    public CompletableFuture<String> logs(String containerId) {
        return logs(containerId, 200);
    }

    @Override
    public CompletableFuture<String> logs(String containerId, int lines) {
        // A non-positive count falls back to the default, so `logs(id, 0)` and `logs(id, -5)` both
        // run `--tail 200`.
        int tail = lines <= 0 ? 200 : lines;
        return docker.exec("logs", "--tail", String.valueOf(tail), containerId)
            .thenApply(ExecResult::stdout);
    }

    @Override
    public CompletableFuture<String> metrics(String containerId) {
        return docker.exec(
                "stats",
                "--no-stream",
                "--format",
                "Container: {{.Name}}\n"
                        + "CPU: {{.CPUPerc}}\n"
                        + "Memory: {{.MemUsage}}\n"
                        + "Memory %: {{.MemPerc}}\n"
                        + "Network I/O: {{.NetIO}}\n"
                        + "Block I/O: {{.BlockIO}}\n"
                        + "PIDs: {{.PIDs}}",
                containerId)
                .thenApply(result -> {
                    // A null stdout is treated as empty, so the blank check below never
                    // dereferences null.
                    String output = result.stdout() == null ? "" : result.stdout().trim();
                    if (!output.isBlank()) {
                        return output;
                    }
                    // When there is no output, the exit code decides the message: exit 0 gives "No
                    // metrics available.", and exit 1 gives "Metrics unavailable (exit 1).".
                    return result.exitCode() == 0
                            ? "No metrics available."
                            : "Metrics unavailable (exit " + result.exitCode() + ").";
                });
    }

    @Override
    public CompletableFuture<String> files(String containerId, String path) {
        // A null or blank path lists the container root, and any other path is trimmed, so " /etc
        // " becomes "/etc".
        String target = path == null || path.isBlank() ? "/" : path.trim();
        // With `sh -c`, the first argument after the script becomes `$0`, so "--" fills that slot
        // and the target arrives as `$1`. The path is passed as data and quoted inside the script,
        // not spliced into the script text. Directories are listed with `ls -la`, regular files
        // show only their first 200 lines, and any other path prints a not-found line.
        return docker.exec(
                        "exec",
                        containerId,
                        "sh",
                        "-c",
                        "TARGET=\"$1\"; "
                                + "if [ -d \"$TARGET\" ]; then "
                                + "echo \"Directory: $TARGET\"; echo; ls -la \"$TARGET\"; "
                                + "elif [ -f \"$TARGET\" ]; then "
                                + "echo \"File: $TARGET\"; echo; sed -n '1,200p' \"$TARGET\"; "
                                + "else echo \"Path not found: $TARGET\"; fi",
                        "--",
                        target)
                .thenApply(ExecResult::stdout);
    }

    @Override
    public CompletableFuture<Integer> start(String containerId) {
        // The future completes with the exit code whether or not docker succeeded, so callers must
        // check for 0 themselves. This holds for every lifecycle method below.
        return docker.exec("start", containerId).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> stop(String containerId) {
        return docker.exec("stop", containerId).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> pause(String containerId) {
        return docker.exec("pause", containerId).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> resume(String containerId) {
        return docker.exec("unpause", containerId).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> restart(String containerId) {
        return docker.exec("restart", containerId).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> remove(String containerId) {
        // This string is only the command text stored in the audit log. It must be kept in step
        // with the arguments passed to exec on the next line.
        String command = "docker rm -f " + containerId;
        return docker.exec("rm", "-f", containerId)
                .thenApply(result -> {
                    // Exit 0 is recorded as a success and any other code as a failure, for example
                    // "Remove failed for container abc (exit 1)". If the exec future completes
                    // exceptionally, this lambda does not run and no audit entry is written.
                    int exitCode = result.exitCode();
                    if (exitCode == 0) {
                        auditLogService.recordSuccess(
                                "DELETE",
                                "Containers",
                                "Container",
                                containerId,
                                "-",
                                "docker",
                                "Removed container " + containerId,
                                command);
                    } else {
                        auditLogService.recordFailure(
                                "DELETE",
                                "Containers",
                                "Container",
                                containerId,
                                "-",
                                "docker",
                                "Remove failed for container " + containerId + " (exit " + exitCode + ")",
                                command);
                    }
                    return exitCode;
                });
    }

    @Override
    public CompletableFuture<Integer> pruneStopped() {
        // `-f` skips docker's confirmation prompt, which a non-interactive call could not answer.
        return docker.exec("container", "prune", "-f").thenApply(ExecResult::exitCode);
    }

    /**
     * Produces one row per JSON line, in docker's output order; empty output gives an empty list.
     * Each absent field becomes "--", and the ID goes through DockerJsonSupport.shortId before it
     * is stored.
     */
    private List<DockerContainerRow> parse(ExecResult result) {
        List<DockerContainerRow> rows = new ArrayList<>();
        for (JsonNode n : DockerJsonSupport.jsonLines(result.stdout(), mapper)) {
            rows.add(new DockerContainerRow(
                DockerJsonSupport.shortId(DockerJsonSupport.text(n, "ID", "--")),
                DockerJsonSupport.text(n, "Names", "--"),
                DockerJsonSupport.text(n, "Image", "--"),
                DockerJsonSupport.text(n, "State", "--"),
                DockerJsonSupport.text(n, "Status", "--"),
                DockerJsonSupport.text(n, "Ports", "--"),
                DockerJsonSupport.text(n, "RunningFor", "--"),
                DockerJsonSupport.text(n, "Networks", "--")
            ));
        }
        return rows;
    }
}
