/*
 * Runs image operations through DockerClient.exec and maps each asynchronous ExecResult to rows,
 * text or an exit code. `list` and `parse` read `image ls` JSON lines into DockerImageRow objects.
 * `inspect` and `history` return text for display. The other methods return docker's exit code
 * unchecked, and `remove` is the only one that also writes to the shared AuditLogService.
 */
package com.jalvezo.studio.docker.modules.images;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.api.ContainerRunRequest;
import com.jalvezo.studio.container.api.ContainerRuntimeImagesApi;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DockerImagesApi implements ContainerRuntimeImagesApi {
    private final DockerClient docker;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DockerImagesApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<List<DockerImageRow>> list() {
        // The `{{json .}}` template prints one JSON object per image per line, the shape `parse`
        // reads.
        return docker.exec("image", "ls", "--format", "{{json .}}")
            .thenApply(this::parse);
    }

    @Override
    public CompletableFuture<String> inspect(String reference) {
        // The raw inspect stdout is re-indented by DockerJsonSupport.prettyJson using this
        // instance's mapper.
        return docker.exec("image", "inspect", reference)
            .thenApply(result -> DockerJsonSupport.prettyJson(result.stdout(), mapper));
    }

    @Override
    public CompletableFuture<String> history(String reference) {
        // `--no-trunc` keeps the full layer commands instead of docker's shortened columns.
        return docker.exec("history", "--no-trunc", reference)
                .thenApply(ExecResult::stdout);
    }

    @Override
    public CompletableFuture<Integer> run(ContainerRunRequest request) {
        // Builds the argv step by step so optional flags can be left out. `-d` always runs the
        // container detached, so the future completes when docker returns, not when the container
        // exits.
        List<String> args = new ArrayList<>();
        args.add("run");
        args.add("-d");
        if (request.containerName() != null && !request.containerName().isBlank()) {
            args.add("--name");
            args.add(request.containerName());
        }
        // A port mapping is added only when both ports are non-blank: host "8080" with container
        // "80" gives `-p 8080:80`, and if either side is blank no `-p` flag is added.
        if (request.hostPort() != null && !request.hostPort().isBlank()
                && request.containerPort() != null && !request.containerPort().isBlank()) {
            args.add("-p");
            args.add(request.hostPort() + ":" + request.containerPort());
        }
        // The image reference goes last because `docker run` reads every option before the image
        // name.
        args.add(request.imageReference());
        return docker.exec(args.toArray(String[]::new)).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> tag(String source, String target) {
        return docker.exec("tag", source, target).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> push(String reference) {
        return docker.exec("push", reference).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> saveArchive(String reference, String archivePath) {
        // `-o` writes the tar archive to the given path; `loadArchive` below reads the same format
        // back with `-i`.
        return docker.exec("image", "save", "-o", archivePath, reference)
                .thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> loadArchive(String archivePath) {
        return docker.exec("image", "load", "-i", archivePath).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> remove(String reference) {
        // This text is only the command stored in the audit log and must match the arguments
        // passed to exec on the next line.
        String command = "docker image rm " + reference;
        return docker.exec("image", "rm", reference)
                .thenApply(result -> {
                    int exitCode = result.exitCode();
                    // Exit 0 is logged as a success and any other code as a failure that includes
                    // the code. The exit code is returned either way.
                    if (exitCode == 0) {
                        auditLogService.recordSuccess(
                                "DELETE",
                                "Containers",
                                "Image",
                                reference,
                                "-",
                                "docker",
                                "Removed image " + reference,
                                command);
                    } else {
                        auditLogService.recordFailure(
                                "DELETE",
                                "Containers",
                                "Image",
                                reference,
                                "-",
                                "docker",
                                "Remove failed for image " + reference + " (exit " + exitCode + ")",
                                command);
                    }
                    return exitCode;
                });
    }

    @Override
    public CompletableFuture<Integer> pull(String reference) {
        return docker.exec("pull", reference).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> pruneDangling() {
        // `-f` skips the confirmation prompt.
        return docker.exec("image", "prune", "-f").thenApply(ExecResult::exitCode);
    }

    /**
     * Produces one row per JSON line, with "--" for each absent field and the ID passed through
     * DockerJsonSupport.shortId. Usage is not read from docker here; every row starts at "0
     * containers" until something calls setUsedBy.
     */
    private List<DockerImageRow> parse(ExecResult result) {
        List<DockerImageRow> rows = new ArrayList<>();
        for (JsonNode n : DockerJsonSupport.jsonLines(result.stdout(), mapper)) {
            rows.add(new DockerImageRow(
                DockerJsonSupport.text(n, "Repository", "--"),
                DockerJsonSupport.text(n, "Tag", "--"),
                DockerJsonSupport.shortId(DockerJsonSupport.text(n, "ID", "--")),
                DockerJsonSupport.text(n, "Size", "--"),
                DockerJsonSupport.text(n, "CreatedSince", "--"),
                "0 containers"
            ));
        }
        return rows;
    }
}
