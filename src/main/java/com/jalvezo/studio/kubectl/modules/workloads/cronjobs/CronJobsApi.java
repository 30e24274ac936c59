/*
 * Runs kubectl commands for CronJobs through KubectlClient and returns futures mapped from each
 * result. Listing parses JSON items into CronJobRow objects using CronJobParser. Suspend and
 * run-now return only the exit code. Delete also writes a success or failure entry to the shared
 * audit log. runNow creates a one-off Job from the CronJob under a generated name.
 */
package com.jalvezo.studio.kubectl.modules.workloads.cronjobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.kubectl.core.ExecResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class CronJobsApi {

  private final KubectlClient kubectl;
  private final ObjectMapper mapper = new ObjectMapper();
  private final AuditLogService auditLogService = AuditLogService.getInstance();

  public CronJobsApi(KubectlClient kubectl) {
    this.kubectl = kubectl;
  }

  /**
   * Null, blank or "All" namespaces use -A to list across every namespace; otherwise the name goes
   * to -n.
   */
  public CompletableFuture<List<CronJobRow>> list(String context, String namespace) {
    if (isAll(namespace)) {
      return kubectl.exec(context, "get", "cronjobs", "-A", "-o", "json").thenApply(this::parse);
    }
    return kubectl.exec(context, "get", "cronjobs", "-n", namespace, "-o", "json").thenApply(this::parse);
  }

  public CompletableFuture<String> yaml(String context, String namespace, String cronJobName) {
    return kubectl.exec(context, "get", "cronjob", "-n", namespace, cronJobName, "-o", "yaml")
        .thenApply(ExecResult::stdout);
  }

  public CompletableFuture<Integer> suspend(String context, String namespace, String cronJobName, boolean value) {
    // A merge patch that sets only spec.suspend; value true gives {"spec":{"suspend":true}}.
    String patch = "{\"spec\":{\"suspend\":" + value + "}}";
    return kubectl.exec(context, "patch", "cronjob", cronJobName, "-n", namespace, "--type=merge", "-p", patch)
        .thenApply(ExecResult::exitCode);
  }

  public CompletableFuture<Integer> delete(String context, String namespace, String cronJobName) {
    // The audit entry is written before the exit code is returned: a success record only for exit
    // 0, a failure record with the code otherwise.
    return kubectl.exec(context, "delete", "cronjob", cronJobName, "-n", namespace).thenApply(result -> {
      int code = result.exitCode();
      String cmd = "kubectl delete cronjob " + cronJobName + " -n " + namespace + " --context " + context;
      if (code == 0) {
        auditLogService.recordSuccess("DELETE", "Kubernetes", "CronJob", cronJobName, namespace, context,
            "Deleted CronJob " + cronJobName, cmd);
      } else {
        auditLogService.recordFailure("DELETE", "Kubernetes", "CronJob", cronJobName, namespace, context,
            "Delete failed for CronJob " + cronJobName + " (exit " + code + ")", cmd);
      }
      return code;
    });
  }

  /**
   * Unlike delete, this writes no audit entry, and the caller only learns the exit code.
   */
  public CompletableFuture<Integer> runNow(String context, String namespace, String cronJobName) {
    String jobName = buildManualJobName(cronJobName);
    return kubectl.exec(context, "create", "job", "--from=cronjob/" + cronJobName, jobName, "-n", namespace)
        .thenApply(ExecResult::exitCode);
  }

  /**
   * Missing fields fall back to "--" for namespace and name and to the defaults in CronJobParser.
   * A response without items yields an empty list, while invalid JSON fails the future.
   */
  private List<CronJobRow> parse(ExecResult result) {
    List<CronJobRow> rows = new ArrayList<>();
    try {
      JsonNode root = mapper.readTree(result.stdout());
      for (JsonNode item : root.path("items")) {
        rows.add(new CronJobRow(
            item.path("metadata").path("namespace").asText("--"),
            item.path("metadata").path("name").asText("--"),
            CronJobParser.schedule(item),
            CronJobParser.suspend(item),
            CronJobParser.active(item),
            CronJobParser.lastSchedule(item),
            CronJobParser.age(item)));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed to parse CronJobs", e);
    }
    return rows;
  }

  private boolean isAll(String namespace) {
    return namespace == null || namespace.isBlank() || "All".equalsIgnoreCase(namespace);
  }

  /**
   * Makes a lowercase name from letters, digits and hyphens. "My..Job" becomes "my--job", then
   * "my-job", then "my-job-manual-<epoch seconds>". A null or fully stripped name falls back to
   * "cronjob".
   */
  private static String buildManualJobName(String cronJobName) {
    String base = cronJobName == null ? "cronjob" : cronJobName;
    base = base.toLowerCase()
        .replaceAll("[^a-z0-9-]", "-")
        .replaceAll("-{2,}", "-")
        .replaceAll("^-|-$", "");
    if (base.isBlank()) {
      base = "cronjob";
    }
    String suffix = "manual-" + (System.currentTimeMillis() / 1000L);
    // The base is cut to 45 characters; with the 18-character "-manual-" plus ten-digit seconds
    // suffix, the whole name stays within 63 characters.
    int maxBaseLength = 45;
    if (base.length() > maxBaseLength) {
      base = base.substring(0, maxBaseLength);
    }
    return base + "-" + suffix;
  }
}
