/*
 * Runs docker network subcommands through the injected client and turns each asynchronous result
 * into rows, text or an exit code. Listing asks docker for one JSON object per line and maps each
 * object to a row, using "--" for absent fields and a shortened ID. Inspect pretty-prints the raw
 * output, while endpoints reads the same inspect output and renders the attached containers as
 * text. Only removal writes to the audit log, recording success or failure with the exit code; the
 * other changing calls just return the exit code.
 */
package com.jalvezo.studio.docker.modules.networks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.api.ContainerRuntimeNetworksApi;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.docker.DockerClient;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class DockerNetworksApi implements ContainerRuntimeNetworksApi {

    private final DockerClient docker;
    /**
     * Shared by parse, inspect and formatEndpoints for reading docker's JSON output.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final AuditLogService auditLogService = AuditLogService.getInstance();

    public DockerNetworksApi(DockerClient docker) {
        this.docker = docker;
    }

    @Override
    public CompletableFuture<List<DockerNetworkRow>> list() {
        // The {{json .}} template makes docker print each network as one JSON object per line,
        // which is the shape parse expects.
        return docker.exec("network", "ls", "--format", "{{json .}}")
            .thenApply(this::parse);
    }

    @Override
    public CompletableFuture<Integer> create(String network) {
        return docker.exec("network", "create", network).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<String> inspect(String network) {
        return docker.exec("network", "inspect", network)
            .thenApply(result -> DockerJsonSupport.prettyJson(result.stdout(), mapper));
    }

    @Override
    public CompletableFuture<String> endpoints(String network) {
        return docker.exec("network", "inspect", network)
            .thenApply(result -> formatEndpoints(network, result.stdout()));
    }

    @Override
    public CompletableFuture<Integer> connect(String network, String container) {
        return docker.exec("network", "connect", network, container).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> disconnect(String network, String container) {
        return docker.exec("network", "disconnect", network, container).thenApply(ExecResult::exitCode);
    }

    @Override
    public CompletableFuture<Integer> remove(String network) {
        // Used only as the command text in the audit record; exec itself receives the separate
        // arguments.
        String command = "docker network rm " + network;
        // The audit entry is written only after the command finishes, and exactly one of the two
        // branches records it; the exit code is passed back unchanged so the caller sees the same
        // value that was logged.
        return docker.exec("network", "rm", network).thenApply(result -> {
            int exitCode = result.exitCode();
            if (exitCode == 0) {
                auditLogService.recordSuccess(
                    "DELETE",
                    "Containers",
                    "Network",
                    network,
                    "-",
                    "docker",
                    "Removed network " + network,
                    command
                );
            } else {
                auditLogService.recordFailure(
                    "DELETE",
                    "Containers",
                    "Network",
                    network,
                    "-",
                    "docker",
                    "Remove failed for network " + network + " (exit " + exitCode + ")",
                    command
                );
            }
            return exitCode;
        });
    }

    @Override
    public CompletableFuture<Integer> pruneUnused() {
        return docker.exec("network", "prune", "-f").thenApply(ExecResult::exitCode);
    }

    /**
     * Each JSON line becomes one row, in the constructor's order of ID, name, driver, scope and
     * IPv6, and any missing field falls back to "--".
     */
    private List<DockerNetworkRow> parse(ExecResult result) {
        List<DockerNetworkRow> rows = new ArrayList<>();
        for (JsonNode node : DockerJsonSupport.jsonLines(result.stdout(), mapper)) {
            rows.add(new DockerNetworkRow(
                DockerJsonSupport.shortId(DockerJsonSupport.text(node, "ID", "--")),
                DockerJsonSupport.text(node, "Name", "--"),
                DockerJsonSupport.text(node, "Driver", "--"),
                DockerJsonSupport.text(node, "Scope", "--"),
                DockerJsonSupport.text(node, "IPv6", "--")
            ));
        }
        return rows;
    }

    /**
     * Reads only the first element of the inspect array, whose Containers object is keyed by
     * container ID. Any parse error is turned into a fixed message, so the future completes with
     * text instead of failing.
     */
    private String formatEndpoints(String network, String json) {
        try {
            JsonNode root = mapper.readTree(json);
            if (root == null || !root.isArray() || root.isEmpty()) {
                return "No network details available.";
            }
            JsonNode containers = root.get(0).path("Containers");
            // An empty object {} has no fields, so it is reported the same way as a missing or
            // null Containers entry.
            if (containers.isMissingNode() || containers.isNull() || !containers.fields().hasNext()) {
                return "No containers currently attach to this network.";
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Endpoints on network ").append(network).append(':').append("\n\n");
            containers.fields().forEachRemaining(entry -> {
                JsonNode endpoint = entry.getValue();
                builder.append("- Name: ").append(text(endpoint, "Name")).append('\n');
                builder.append("  Container ID: ").append(entry.getKey()).append('\n');
                builder.append("  Endpoint ID: ").append(text(endpoint, "EndpointID")).append('\n');
                builder.append("  IPv4: ").append(text(endpoint, "IPv4Address")).append('\n');
                builder.append("  IPv6: ").append(text(endpoint, "IPv6Address")).append('\n');
                builder.append("  MAC: ").append(text(endpoint, "MacAddress")).append('\n');
                builder.append('\n');
            });
            // The trim drops the blank line appended after the last endpoint.
            return builder.toString().trim();
        } catch (Exception ex) {
            return "Unable to read network endpoints.";
        }
    }

    /**
     * Returns "--" for a null node, for a missing or JSON-null field, or for blank text, so an
     * IPv6Address of "" prints as "--".
     */
    private String text(JsonNode node, String field) {
        if (node == null) {
            return "--";
        }
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return "--";
        }
        String text = value.asText();
        return text == null || text.isBlank() ? "--" : text;
    }
}
