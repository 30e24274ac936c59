/*
 * Runs kubectl commands for Services through KubectlClient and maps each result asynchronously.
 * Listing parses JSON into ServiceRow objects through ServiceParser. Describe, YAML and events
 * return raw stdout. Delete records the outcome in the shared audit log. Selector and port lookups
 * re-fetch one Service as JSON. The port-forward method only builds command text and runs nothing.
 */
package com.jalvezo.studio.kubectl.modules.networking.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ServicesApi {

  private final KubectlClient kubectl;
  private final ObjectMapper mapper = new ObjectMapper();
  private final AuditLogService auditLogService = AuditLogService.getInstance();

  public ServicesApi(KubectlClient kubectl) {
    this.kubectl = kubectl;
  }

  /**
   * A null, blank or "All" namespace lists Services across all namespaces with -A; any other value
   * is passed to -n as given.
   */
  public CompletableFuture<List<ServiceRow>> list(String context, String namespace) {
    if (isAll(namespace)) {
      return kubectl.exec(context, "get", "svc", "-A", "-o", "json").thenApply(this::parseServices);
    }
    return kubectl.exec(context, "get", "svc", "-n", namespace, "-o", "json")
        .thenApply(this::parseServices);
  }

  /**
   * Returns stdout whatever the exit code, so a failed command reaches the caller as empty or
   * partial text rather than as an error.
   */
  public CompletableFuture<String> describe(String context, String namespace, String serviceName) {
    return kubectl.exec(context, "describe", "svc", "-n", namespace, serviceName).thenApply(ExecResult::stdout);
  }

  public CompletableFuture<String> yaml(String context, String namespace, String serviceName) {
    return kubectl.exec(context, "get", "svc", "-n", namespace, serviceName, "-o", "yaml").thenApply(ExecResult::stdout);
  }

  public CompletableFuture<String> events(String context, String namespace, String serviceName) {
    // With serviceName "api" the selector is
    // "involvedObject.kind=Service,involvedObject.name=api", which limits the events to that
    // Service in the given namespace.
    String selector = "involvedObject.kind=Service,involvedObject.name=" + serviceName;
    return kubectl.exec(context, "get", "events", "-n", namespace, "--field-selector", selector).thenApply(ExecResult::stdout);
  }

  public CompletableFuture<Integer> delete(String context, String namespace, String serviceName) {
    // The future yields the exit code, and the audit entry is written before it completes: success
    // only for exit 0, failure with the code otherwise.
    return kubectl.exec(context, "delete", "svc", "-n", namespace, serviceName).thenApply(result -> {
      int code = result.exitCode();
      // Readable form of the command for the audit record; it is rebuilt here, not taken from the
      // arguments passed to exec.
      String cmd = "kubectl delete svc " + serviceName + " -n " + namespace + " --context " + context;
      if (code == 0) {
        auditLogService.recordSuccess("DELETE", "Kubernetes", "Service", serviceName, namespace, context,
            "Deleted Service " + serviceName, cmd);
      } else {
        auditLogService.recordFailure("DELETE", "Kubernetes", "Service", serviceName, namespace, context,
            "Delete failed for Service " + serviceName + " (exit " + code + ")", cmd);
      }
      return code;
    });
  }

  /**
   * Returns the service selector rendered as a comma-joined label-selector expression
   * (e.g. {@code app=foo,tier=bar}), or an empty string if the service has no selector.
   */
  public CompletableFuture<String> selector(String context, String namespace, String serviceName) {
    return kubectl.exec(context, "get", "service", serviceName, "-n", namespace, "-o", "json")
        .thenApply(result -> {
          try {
            JsonNode root = mapper.readTree(result.stdout());
            JsonNode sel = root.path("spec").path("selector");
            // A missing selector, a non-object value or an empty object all yield "", the same as
            // a Service without a selector.
            if (!sel.isObject() || sel.isEmpty()) {
              return "";
            }
            List<String> parts = new ArrayList<>();
            sel.fields().forEachRemaining(e -> parts.add(e.getKey() + "=" + e.getValue().asText("")));
            return String.join(",", parts);
          } catch (Exception ex) {
            // Throwing inside thenApply makes the returned future complete exceptionally, so JSON
            // errors reach the caller through the future.
            throw new RuntimeException("Failed to parse service selector", ex);
          }
        });
  }

  /**
   * Builds display text only. For context "dev", namespace "web", service "api" and mapping
   * "8080:80" the result is "kubectl --context dev -n web port-forward svc/api 8080:80". A null or
   * blank context and an "all" namespace are left out, and portMapping is appended unchanged.
   */
  public String buildPortForwardCommand(String context, String namespace, String serviceName,
                                        String portMapping) {
    StringBuilder command = new StringBuilder("kubectl");
    if (context != null && !context.isBlank()) {
      command.append(" --context ").append(context);
    }
    if (!isAll(namespace)) {
      command.append(" -n ").append(namespace);
    }
    command.append(" port-forward svc/").append(serviceName)
        .append(" ").append(portMapping);
    return command.toString();
  }

  /**
   * Returns one entry per port, in spec order. The targetPort is preferred, so a named target such
   * as "http" comes back as that name, and the port number is used only when targetPort is absent.
   * Ports with neither value are skipped.
   */
  public CompletableFuture<List<String>> listPortNumbers(String context, String namespace, String serviceName) {
    return kubectl.exec(context, "get", "service", serviceName, "-n", namespace, "-o", "json")
        .thenApply(result -> {
          try {
            JsonNode portsNode = mapper.readTree(result.stdout()).path("spec").path("ports");
            List<String> values = new ArrayList<>();
            for (JsonNode portNode : portsNode) {
              String targetPort = portNode.path("targetPort").asText("");
              String value = targetPort != null && !targetPort.isBlank()
                  ? targetPort
                  : portNode.path("port").asText("");
              if (value != null && !value.isBlank()) {
                values.add(value);
              }
            }
            return values;
          } catch (Exception e) {
            throw new RuntimeException("Failed to parse service ports", e);
          }
        });
  }

  /**
   * Shared rule for "no specific namespace": null, blank, or "All" in any letter case.
   */
  private boolean isAll(String namespace) {
    return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
  }

  /**
   * A response without an items array gives an empty list. Malformed JSON fails the list future
   * with a RuntimeException instead.
   */
  private List<ServiceRow> parseServices(ExecResult result) {
    List<ServiceRow> items = new ArrayList<>();
    try {
      JsonNode root = mapper.readTree(result.stdout());
      for (JsonNode svc : root.path("items")) {
        items.add(ServiceParser.parse(svc));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse Services", e);
    }
    return items;
  }
}
