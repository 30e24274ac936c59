/*
 * Drives docker volume commands through the injected client; where the volume CLI has no matching
 * command, it starts a throwaway alpine container with the volume mounted at /volume. Listing
 * parses one JSON object per line into rows, and attachments lists containers filtered by the
 * volume and renders their tab-separated fields as text. Files shows a directory listing or the
 * first 200 lines of a file inside the volume, export and import run tar against a host directory
 * mounted at /backup, and empty deletes the volume's contents. Paths and archive names that reach
 * a shell script go in as its $1 argument rather than being pasted into the script text, and only
 * removal is written to the audit log.
 */
package com.jalvezo.studio.docker.modules.volumes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.api.ContainerRuntimeVolumesApi;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DockerVolumesApi implements ContainerRuntimeVolumesApi {

    private final DockerClient docker;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DockerVolumesApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<List<DockerVolumeRow>> list() {
        return docker.exec("volume", "ls", "--format", "{{json .}}")
            .thenApply(this::parse);
    }

    @Override
    public CompletableFuture<Integer> create(String volume) {
        return docker.exec("volume", "create", volume).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<String> inspect(String volume) {
        return docker.exec("volume", "inspect", volume)
            .thenApply(result -> DockerJsonSupport.prettyJson(result.stdout(), mapper));
    }

    @Override
    public CompletableFuture<String> attachments(String volume) {
        // The -a flag includes stopped containers, and the volume filter keeps only containers
        // that mount this volume. The format prints five tab-separated fields per line, which
        // formatAttachments reads back by position in the same order.
        return docker.exec(
            "ps",
            "-a",
            "--filter",
            "volume=" + volume,
            "--format",
            "{{.Names}}\t{{.ID}}\t{{.Image}}\t{{.State}}\t{{.Status}}"
        ).thenApply(result -> formatAttachments(volume, result.stdout()));
    }

    @Override
    public CompletableFuture<String> files(String volume, String volumePath) {
        // A null or blank path becomes "/", which normalizeVolumePath then maps to "", so TARGET
        // is /volume itself; "logs" becomes "/logs", giving TARGET /volume/logs.
        String normalizedPath = volumePath == null || volumePath.isBlank() ? "/" : volumePath.trim();
        // With sh -c, the "--" after the script fills $0, so the normalized path lands in $1. Only
        // stdout is returned, whatever the exit code, and --rm removes the helper container once
        // it exits.
        return docker.exec(
            "run",
            "--rm",
            "-v",
            volume + ":/volume",
            "alpine",
            "sh",
            "-c",
            "TARGET=\"/volume$1\"; "
                + "if [ -d \"$TARGET\" ]; then echo \"Directory: $TARGET\"; echo; ls -la \"$TARGET\"; "
                + "elif [ -f \"$TARGET\" ]; then echo \"File: $TARGET\"; echo; sed -n '1,200p' \"$TARGET\"; "
                + "else echo \"Path not found: $TARGET\"; fi",
            "--",
            normalizeVolumePath(normalizedPath)
        ).thenApply(ExecResult::stdout);
    }

    @Override
    public CompletableFuture<Integer> exportArchive(String volume, String hostDirectory, String archiveName) {
        String normalizedArchiveName = sanitizeArchiveName(volume, archiveName);
        String normalizedHostDirectory = normalizeHostPath(hostDirectory);
        // The volume is mounted read-only, and -C /volume . stores entries relative to the volume
        // root, so import can extract them into any volume. With a blank name for volume "data",
        // the file is written as data.tar.gz in the host directory.
        return docker.exec(
            "run",
            "--rm",
            "-v",
            volume + ":/volume:ro",
            "-v",
            normalizedHostDirectory + ":/backup",
            "alpine",
            "sh",
            "-c",
            "tar -czf \"/backup/$1\" -C /volume .",
            "--",
            normalizedArchiveName
        ).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> importArchive(String volume, String hostArchivePath) {
        String normalizedArchivePath = normalizeHostPath(hostArchivePath);
        // The split takes the later of the last '/' and the last '\'. For example,
        // "C:\backups\data.tgz" gives the directory "C:\backups" and the name "data.tgz". When
        // neither separator is present, the whole string serves as both directory and name.
        int separatorIndex = Math.max(normalizedArchivePath.lastIndexOf('/'), normalizedArchivePath.lastIndexOf('\\'));
        String hostDirectory = separatorIndex >= 0 ? normalizedArchivePath.substring(0, separatorIndex) : normalizedArchivePath;
        String archiveName = separatorIndex >= 0 ? normalizedArchivePath.substring(separatorIndex + 1) : normalizedArchivePath;
        // Names ending in .tar.gz or .tgz are extracted through gzip; any other name, including
        // .tar, is read as a plain tar.
        String tarMode = archiveName.endsWith(".tar.gz") || archiveName.endsWith(".tgz") ? "-xzf" : "-xf";
        // The host directory is mounted read-only, and the archive is extracted over whatever the
        // volume already holds.
        return docker.exec(
            "run",
            "--rm",
            "-v",
            volume + ":/volume",
            "-v",
            hostDirectory + ":/backup:ro",
            "alpine",
            "sh",
            "-c",
            "mkdir -p /volume && tar " + tarMode + " \"/backup/$1\" -C /volume",
            "--",
            archiveName
        ).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> empty(String volume) {
        // The three globs cover all entries except . and ..: * skips dot names, .[!.]* matches
        // names with a single leading dot, and ..?* matches names that start with two dots plus at
        // least one more character. The volume itself is kept.
        return docker.exec(
            "run",
            "--rm",
            "-v",
            volume + ":/volume",
            "alpine",
            "sh",
            "-c",
            "rm -rf /volume/* /volume/.[!.]* /volume/..?*"
        ).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> remove(String volume) {
        // Used only as the command text in the audit record; exec receives the separate arguments.
        String command = "docker volume rm " + volume;
        return docker.exec("volume", "rm", volume).thenApply(result -> {
            int exitCode = result.exitCode();
            if (exitCode == 0) {
                auditLogService.recordSuccess(
                    "DELETE",
                    "Containers",
                    "Volume",
                    volume,
                    "-",
                    "docker",
                    "Removed volume " + volume,
                    command
                );
            } else {
                auditLogService.recordFailure(
                    "DELETE",
                    "Containers",
                    "Volume",
                    volume,
                    "-",
                    "docker",
                    "Remove failed for volume " + volume + " (exit " + exitCode + ")",
                    command
                );
            }
            return exitCode;
        });
    }

    @Override
    public CompletableFuture<Integer> pruneUnused() {
        return docker.exec("volume", "prune", "-f").thenApply(ExecResult::exitCode);
    }

    /**
     * Fields missing from a JSON line become "--", and labels are kept exactly as docker prints
     * them.
     */
    private List<DockerVolumeRow> parse(ExecResult result) {
        List<DockerVolumeRow> rows = new ArrayList<>();
        for (JsonNode node : DockerJsonSupport.jsonLines(result.stdout(), mapper)) {
            rows.add(new DockerVolumeRow(
                DockerJsonSupport.text(node, "Name", "--"),
                DockerJsonSupport.text(node, "Driver", "--"),
                DockerJsonSupport.text(node, "Scope", "--"),
                DockerJsonSupport.text(node, "Labels", "--")
            ));
        }
        return rows;
    }

    /**
     * Root maps to "" so the script's TARGET becomes /volume, and any other path gets a leading
     * slash so "/volume$1" stays a proper path.
     */
    private String normalizeVolumePath(String volumePath) {
        if (volumePath == null || volumePath.isBlank() || "/".equals(volumePath.trim())) {
            return "";
        }
        String trimmed = volumePath.trim();
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }

    /**
     * A null host path becomes "" instead of failing.
     */
    private String normalizeHostPath(String hostPath) {
        return hostPath == null ? "" : hostPath.trim();
    }

    /**
     * A blank name defaults to the volume name plus .tar.gz, and names without a .tar.gz, .tgz or
     * .tar suffix get .tar.gz appended. Separators are then replaced so the archive always lands
     * directly in /backup: "jan/data" becomes "jan/data.tar.gz" and then "jan_data.tar.gz".
     */
    private String sanitizeArchiveName(String volume, String archiveName) {
        String normalized = archiveName == null || archiveName.isBlank()
            ? volume + ".tar.gz"
            : archiveName.trim();
        if (!(normalized.endsWith(".tar.gz") || normalized.endsWith(".tgz") || normalized.endsWith(".tar"))) {
            normalized = normalized + ".tar.gz";
        }
        return normalized.replace('\\', '_').replace('/', '_');
    }

    private String formatAttachments(String volume, String stdout) {
        if (stdout == null || stdout.isBlank()) {
            return "No containers currently mount this volume.";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Containers mounting volume ").append(volume).append(':').append("\n\n");
        // The \R pattern splits on any line-break sequence, so both \n and \r\n output work.
        for (String line : stdout.strip().split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so field positions stay aligned with the
            // format string even when the last values are blank.
            String[] parts = line.split("\\t", -1);
            builder.append("- Name: ").append(part(parts, 0)).append('\n');
            builder.append("  ID: ").append(part(parts, 1)).append('\n');
            builder.append("  Image: ").append(part(parts, 2)).append('\n');
            builder.append("  State: ").append(part(parts, 3)).append('\n');
            builder.append("  Status: ").append(part(parts, 4)).append('\n');
            builder.append('\n');
        }
        // The trim drops the blank line appended after the last container.
        return builder.toString().trim();
    }

    /**
     * Returns "--" for an index outside the array or for a null or blank field, so a short line
     * still prints all five labels.
     */
    private String part(String[] parts, int index) {
        return index < 0 || index >= parts.length || parts[index] == null || parts[index].isBlank() ? "--" : parts[index];
    }
}
