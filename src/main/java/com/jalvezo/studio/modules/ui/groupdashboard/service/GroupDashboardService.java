/*
 * Builds a dashboard snapshot for one navigation group by querying Kubernetes through the kubectl
 * facade or the container runtime, then reducing the returned rows to counts, ratios and tone
 * strings. load picks one loader from the group's dashboard route. Each loader starts its list
 * queries together, wraps each in a fallback so a failed query reads as an empty result, and waits
 * for all of them with allOf. It then assembles a GroupDashboardSnapshot in a single thenApply
 * stage. Context and namespace come from suppliers read during each load, so every call reflects
 * the shell's current selection, and the private helpers below normalise text, parse loosely
 * formatted numeric columns and count distinct values for the loaders.
 */
package com.jalvezo.studio.modules.ui.groupdashboard.service;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.docker.modules.hub.RegistryStatusRow;
import com.jalvezo.studio.docker.modules.images.DockerImageRow;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.kubectl.modules.cluster.nodes.NodeRow;
import com.jalvezo.studio.kubectl.modules.configs.configmap.ConfigMapRow;
import com.jalvezo.studio.kubectl.modules.configs.secrets.SecretRow;
import com.jalvezo.studio.kubectl.modules.configs.serviceaccounts.ServiceAccountRow;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.cronjobs.CronJobRow;
import com.jalvezo.studio.kubectl.modules.workloads.daemonsets.DaemonSetRow;
import com.jalvezo.studio.kubectl.modules.workloads.deployments.DeploymentRow;
import com.jalvezo.studio.kubectl.modules.workloads.jobs.JobRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.kubectl.modules.workloads.statefulsets.StatefulSetRow;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.ChartDatum;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.Detail;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.Highlight;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.Metric;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.QuickLink;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot.Tile;
import com.jalvezo.studio.view.layout.ShellNavigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Keeps no mutable state of its own: every field is set once in the constructor, and each load
 * call recomputes everything from fresh queries. Tones are plain strings such as good, warn, info,
 * neutral and accent, chosen per entry from the derived counts.
 */
public final class GroupDashboardService {

    private final KubectlFacade kubectl;
    private final ContainerRuntimeService runtime;
    /**
     * The group decides two things: its dashboard route selects the loader in load, and its
     * resource items supply the routes that quickLink attaches to each quick link.
     */
    private final ShellNavigation.NavGroup group;
    /**
     * Read once before the queries and again whenever contextLabel builds a tile, so the displayed
     * context comes from a second get call rather than from the value captured for the queries.
     */
    private final Supplier<String> contextSupplier;
    /**
     * May yield null or blank; namespace() turns either into All, which the kubectl lists receive
     * as their scope and which namespaceLabel renders as ALL.
     */
    private final Supplier<String> namespaceSupplier;

    /**
     * Only stores its arguments; no query runs until load is called, and none of the arguments is
     * checked for null here.
     */
    public GroupDashboardService(
            KubectlFacade kubectl,
            ContainerRuntimeService runtime,
            ShellNavigation.NavGroup group,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier) {
        this.kubectl = kubectl;
        this.runtime = runtime;
        this.group = group;
        this.contextSupplier = contextSupplier;
        this.namespaceSupplier = namespaceSupplier;
    }

    /**
     * Dispatches on the exact, case-sensitive route string of the group's dashboard. A route that
     * matches none of the seven cases gets an already-completed future holding a placeholder
     * snapshot, so callers handle every result through the same future-based path.
     */
    public CompletableFuture<GroupDashboardSnapshot> load() {
        return switch (group.dashboard().route()) {
            case "WorkloadsDashboard" -> loadWorkloads();
            case "BatchSchedulingDashboard" -> loadBatchAndScheduling();
            case "TrafficAccessDashboard" -> loadTrafficAndAccess();
            case "ConfigIdentityDashboard" -> loadConfigAndIdentity();
            case "ClusterOpsDashboard" -> loadClusterOps();
            case "ContainersRuntimeDashboard" -> loadContainersRuntime();
            case "ContainersDeliveryDashboard" -> loadContainersDelivery();
            default -> CompletableFuture.completedFuture(emptySnapshot("Overview", "neutral"));
        };
    }

    /**
     * Collects pods and the three controller kinds for the current scope, then derives pod health
     * and controller convergence. Example: 2 deployments, 1 statefulset and 2 daemonsets give 5
     * workloads; if 4 of them count as healthy, rolloutDrift is 1 and the tone turns warn even
     * when no pod needs attention.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadWorkloads() {
        // Context and namespace are captured once here so all four queries share the same scope
        // even if the suppliers change while the queries run.
        var context = currentContext();
        var namespace = namespace();
        // Each query is wrapped by safe, so a failed call yields an empty list instead of failing
        // allOf and with it the whole snapshot.
        var pods = safe(kubectl.pods.list(context, namespace), List.<PodRow>of());
        var deployments = safe(kubectl.deployments.list(context, namespace), List.<DeploymentRow>of());
        var statefulSets = safe(kubectl.statefulSets.list(context, namespace), List.<StatefulSetRow>of());
        var daemonSets = safe(kubectl.daemonSets.list(context, namespace), List.<DaemonSetRow>of());
        // The joins inside this stage do not wait, because allOf only runs the stage after all
        // four futures have completed, and safe has already replaced any failure with a list.
        return CompletableFuture.allOf(pods, deployments, statefulSets, daemonSets).thenApply(ignored -> {
            var podRows = pods.join();
            var deploymentRows = deployments.join();
            var statefulSetRows = statefulSets.join();
            var daemonSetRows = daemonSets.join();
            // Running is matched after trimming and lowercasing; a pod counted here is never also
            // counted as needing attention, since countAttentionPods excludes running.
            var runningPods = countPodsWithStatus(podRows, "Running");
            var unhealthyPods = countAttentionPods(podRows);
            var deploymentsHealthy = countHealthyDeployments(deploymentRows);
            var statefulSetsHealthy = countHealthyStatefulSets(statefulSetRows);
            var daemonSetsHealthy = countHealthyDaemonSets(daemonSetRows);
            // Healthy and total counts span all three controller kinds, so one lagging StatefulSet
            // lowers the same Healthy Controllers ratio that deployments feed.
            var healthyWorkloads = deploymentsHealthy + statefulSetsHealthy + daemonSetsHealthy;
            var totalWorkloads = deploymentRows.size() + statefulSetRows.size() + daemonSetRows.size();
            // The count comes from namespaces present on the returned rows, not from the
            // selection, so a scope with no resources reports 0 and a namespace appearing in
            // several kinds counts once.
            var namespaceCount = uniqueNamespaces(
                    namespacesOf(podRows),
                    namespacesOf(deploymentRows),
                    namespacesOf(statefulSetRows),
                    namespacesOf(daemonSetRows));
            // podsManaged is a long from count and is narrowed with an int cast wherever a ratio
            // or chart datum needs it.
            var podsManaged = podRows.stream().filter(PodRow::managedByController).count();
            // Each healthy count filters its own list, so the healthy sum cannot exceed the total;
            // the max only keeps the displayed drift non-negative.
            var rolloutDrift = Math.max(totalWorkloads - healthyWorkloads, 0);
            // Tone and headline share one rule: any attention pod or any unconverged controller
            // switches both to the warning form.
            var tone = unhealthyPods > 0 || rolloutDrift > 0 ? "warn" : "good";
            var headline = unhealthyPods > 0 || rolloutDrift > 0 ? "Attention needed" : "Healthy rollout";
            // Arguments follow the snapshot's positional order: a one-line summary, headline,
            // tone, four metrics, two chart series, two tile lists, details, highlights and quick
            // links; every other builder fills the same slots in the same order.
            return new GroupDashboardSnapshot(
                    "Live application runtime view across controllers and pods.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Applications", Integer.toString(totalWorkloads)),
                            new Metric("Running Pods", ratio(runningPods, podRows.size())),
                            new Metric("Healthy Controllers", ratio(healthyWorkloads, totalWorkloads)),
                            new Metric("Namespaces", Integer.toString(namespaceCount))),
                    List.of(
                            new ChartDatum("Deployments", deploymentRows.size()),
                            new ChartDatum("StatefulSets", statefulSetRows.size()),
                            new ChartDatum("DaemonSets", daemonSetRows.size())),
                    List.of(
                            new ChartDatum("Running", runningPods),
                            new ChartDatum("Attention", unhealthyPods),
                            new ChartDatum("Managed", (int) podsManaged)),
                    List.of(
                            tile("Context", contextLabel(), "Active Kubernetes target", "info"),
                            tile("Namespace", namespaceLabel(namespace), namespaceScopeNote(namespace), "accent"),
                            tile("Controller Coverage", ratio((int) podsManaged, podRows.size()), "Pods managed by higher-level workloads", "good"),
                            tile("Runtime Scale", podRows.size() + " pods", "Live pod fleet in this scope", "neutral")),
                    List.of(
                            tile("Pods Needing Attention", Integer.toString(unhealthyPods), "Pending, crashloop, failed, or unknown pods", unhealthyPods > 0 ? "warn" : "good"),
                            tile("Rollout Drift", Integer.toString(rolloutDrift), "Workloads not fully converged yet", rolloutDrift > 0 ? "warn" : "good"),
                            tile("Application Mix", deploymentRows.size() + " dep / " + statefulSetRows.size() + " sts / " + daemonSetRows.size() + " ds", "Controller distribution in this workload scope", "info")),
                    List.of(
                            detail("Deployments", Integer.toString(deploymentRows.size()), deploymentsHealthy + " fully ready", deploymentsHealthy == deploymentRows.size() ? "good" : "warn"),
                            detail("StatefulSets", Integer.toString(statefulSetRows.size()), statefulSetsHealthy + " stable controllers", statefulSetsHealthy == statefulSetRows.size() ? "good" : "warn"),
                            detail("DaemonSets", Integer.toString(daemonSetRows.size()), daemonSetsHealthy + " converged across nodes", daemonSetsHealthy == daemonSetRows.size() ? "good" : "warn"),
                            detail("Managed Pods", ratio((int) podsManaged, podRows.size()), "Pods owned by a deployment-style controller", "info")),
                    List.of(
                            highlight("Application readiness", healthyWorkloads + " of " + totalWorkloads + " controllers are fully healthy in the current scope.", healthyWorkloads == totalWorkloads ? "good" : "warn"),
                            highlight("Runtime watch", unhealthyPods == 0 ? "No pod exceptions detected right now." : unhealthyPods + " pods need review for crashes, pending state, or failed startup.", unhealthyPods == 0 ? "good" : "warn"),
                            highlight("Operational scope", namespaceCount + " namespaces are contributing workload activity in this view.", "info")),
                    List.of(
                            quickLink("Pods", Integer.toString(podRows.size()), runningPods + " running, " + unhealthyPods + " with attention", unhealthyPods > 0 ? "warn" : "good"),
                            quickLink("Deployments", Integer.toString(deploymentRows.size()), ratio(deploymentsHealthy, deploymentRows.size()) + " fully ready", deploymentsHealthy == deploymentRows.size() ? "good" : "warn"),
                            quickLink("StatefulSets", Integer.toString(statefulSetRows.size()), ratio(statefulSetsHealthy, statefulSetRows.size()) + " stable", statefulSetsHealthy == statefulSetRows.size() ? "good" : "warn"),
                            quickLink("DaemonSets", Integer.toString(daemonSetRows.size()), ratio(daemonSetsHealthy, daemonSetRows.size()) + " converged", daemonSetsHealthy == daemonSetRows.size() ? "good" : "warn"))
            );
        });
    }

    /**
     * Summarises jobs and cronjobs in the current scope. Job states are exact text matches on the
     * status column, so a job whose status is none of Complete, Failed or Running adds to the Jobs
     * total but to none of the three state counts.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadBatchAndScheduling() {
        var context = currentContext();
        var namespace = namespace();
        // Both lists are fetched in parallel for the captured context and namespace, each falling
        // back to an empty list on failure.
        var jobs = safe(kubectl.jobs.list(context, namespace), List.<JobRow>of());
        var cronJobs = safe(kubectl.cronJobs.list(context, namespace), List.<CronJobRow>of());
        return CompletableFuture.allOf(jobs, cronJobs).thenApply(ignored -> {
            var jobRows = jobs.join();
            var cronJobRows = cronJobs.join();
            var completedJobs = (int) jobRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Complete")).count();
            var failedJobs = (int) jobRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Failed")).count();
            var runningJobs = (int) jobRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Running")).count();
            var suspendedCronJobs = (int) cronJobRows.stream().filter(CronJobRow::suspended).count();
            // The active column is parsed leniently, keeping only its digits, so a blank or marker
            // value counts as 0; the sum is the number of active runs, not the number of cronjobs
            // that have a run.
            var activeCronJobs = cronJobRows.stream().mapToInt(row -> parseInt(row.activeProperty().get())).sum();
            // A suspended cronjob is excluded even if it never ran, so each cronjob lands in at
            // most one of the suspended and never-scheduled counts.
            var missedSchedules = (int) cronJobRows.stream()
                    .filter(row -> !row.suspended() && equalsText(row.lastScheduleProperty().get(), "Never"))
                    .count();
            // Failed jobs outrank paused schedules for the headline: with 1 failed job and 2
            // suspended cronjobs it reads Jobs failing; never-scheduled cronjobs affect neither
            // tone nor headline.
            var tone = failedJobs > 0 || suspendedCronJobs > 0 ? "warn" : "good";
            var headline = failedJobs > 0 ? "Jobs failing" : suspendedCronJobs > 0 ? "Schedules paused" : "Schedules healthy";
            return new GroupDashboardSnapshot(
                    "Execution posture for scheduled and one-off workloads.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Jobs", Integer.toString(jobRows.size())),
                            new Metric("Completed", Integer.toString(completedJobs)),
                            new Metric("Running", Integer.toString(runningJobs)),
                            new Metric("CronJobs", Integer.toString(cronJobRows.size()))),
                    List.of(
                            new ChartDatum("Jobs", jobRows.size()),
                            new ChartDatum("CronJobs", cronJobRows.size())),
                    List.of(
                            new ChartDatum("Completed", completedJobs),
                            new ChartDatum("Running", runningJobs),
                            new ChartDatum("Failed", failedJobs),
                            new ChartDatum("Suspended", suspendedCronJobs)),
                    List.of(
                            tile("Context", contextLabel(), "Active Kubernetes target", "info"),
                            tile("Namespace", namespaceLabel(namespace), namespaceScopeNote(namespace), "accent"),
                            tile("Active Schedules", Integer.toString(activeCronJobs), "CronJobs currently executing", activeCronJobs > 0 ? "good" : "neutral"),
                            tile("Execution Scope", Integer.toString(uniqueNamespaces(namespacesOf(jobRows), namespacesOf(cronJobRows))), "Namespaces participating in batch activity", "neutral")),
                    List.of(
                            tile("Failed Jobs", Integer.toString(failedJobs), "Completed unsuccessfully and need investigation", failedJobs > 0 ? "warn" : "good"),
                            tile("Suspended Schedules", Integer.toString(suspendedCronJobs), "CronJobs paused by policy or maintenance", suspendedCronJobs > 0 ? "warn" : "good"),
                            tile("Never Scheduled", Integer.toString(missedSchedules), "CronJobs without a recorded execution", missedSchedules > 0 ? "info" : "good")),
                    List.of(
                            detail("Job completions", Integer.toString(completedJobs), runningJobs + " running, " + failedJobs + " failed", failedJobs > 0 ? "warn" : "good"),
                            detail("Cron schedules", Integer.toString(cronJobRows.size()), suspendedCronJobs + " suspended entries", suspendedCronJobs > 0 ? "warn" : "good"),
                            detail("Active executions", Integer.toString(activeCronJobs), "CronJobs with active pods right now", activeCronJobs > 0 ? "good" : "neutral"),
                            detail("Unsatisfied cadence", Integer.toString(missedSchedules), "Schedules that have never fired yet", missedSchedules > 0 ? "info" : "good")),
                    List.of(
                            highlight("Execution health", failedJobs == 0 ? "No failed batch runs are currently reported." : failedJobs + " job runs failed and should be inspected.", failedJobs == 0 ? "good" : "warn"),
                            highlight("Scheduling posture", suspendedCronJobs == 0 ? "All schedules are enabled." : suspendedCronJobs + " schedules are paused and may be intentionally gated.", suspendedCronJobs == 0 ? "good" : "warn"),
                            highlight("Live workload pressure", runningJobs + " batch jobs and " + activeCronJobs + " cron executions are active in the current scope.", "info")),
                    List.of(
                            quickLink("Jobs", Integer.toString(jobRows.size()), completedJobs + " complete, " + failedJobs + " failed", failedJobs > 0 ? "warn" : "good"),
                            quickLink("CronJobs", Integer.toString(cronJobRows.size()), suspendedCronJobs + " suspended, " + activeCronJobs + " active", suspendedCronJobs > 0 ? "warn" : "good"))
            );
        });
    }

    /**
     * Measures service exposure, ingress TLS and endpoint readiness. Edge surfaces add NodePort or
     * LoadBalancer services to every ingress object, so 2 exposed services and 3 ingresses report
     * 5.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadTrafficAndAccess() {
        var context = currentContext();
        var namespace = namespace();
        var services = safe(kubectl.services.list(context, namespace), List.<ServiceRow>of());
        var ingress = safe(kubectl.ingress.list(context, namespace), List.<IngressRow>of());
        var endpoints = safe(kubectl.endpoints.list(context, namespace), List.<EndpointRow>of());
        return CompletableFuture.allOf(services, ingress, endpoints).thenApply(ignored -> {
            var serviceRows = services.join();
            var ingressRows = ingress.join();
            var endpointRows = endpoints.join();
            // Compares the row's plain type accessor after trimming and lowercasing, so
            // loadbalancer and LoadBalancer both count as exposed.
            var edgeServices = (int) serviceRows.stream()
                    .filter(row -> equalsText(row.type(), "NodePort") || equalsText(row.type(), "LoadBalancer"))
                    .count();
            // An ingress counts as TLS when its TLS column holds anything except a blank marker or
            // No, compared ignoring case; any other text qualifies.
            var tlsIngresses = (int) ingressRows.stream()
                    .filter(row -> !isBlankMarker(row.tlsProperty().get()) && !equalsText(row.tlsProperty().get(), "No"))
                    .count();
            // An endpoint object counts as healthy only with zero not-ready addresses and at least
            // one ready address, so an object reporting 0 ready and 0 not-ready is neither healthy
            // nor adds to notReadyEndpoints.
            var readyEndpoints = (int) endpointRows.stream()
                    .filter(row -> parseInt(row.notReadyProperty().get()) == 0 && parseInt(row.readyProperty().get()) > 0)
                    .count();
            // Unlike readyEndpoints, this sums addresses rather than counting objects, so one
            // object with 3 not-ready addresses adds 3.
            var notReadyEndpoints = endpointRows.stream()
                    .mapToInt(row -> parseInt(row.notReadyProperty().get()))
                    .sum();
            // Host rules come from splitting each row's hosts text on commas; a wildcard or
            // blank-marker value contributes 0.
            var hostCount = ingressRows.stream()
                    .mapToInt(row -> csvSegments(row.hostsProperty().get()))
                    .sum();
            // Only not-ready addresses drive tone and headline; missing TLS changes tiles and
            // highlights but never the overall tone.
            var tone = notReadyEndpoints > 0 ? "warn" : "good";
            var headline = notReadyEndpoints > 0 ? "Endpoints degraded" : "Traffic healthy";
            return new GroupDashboardSnapshot(
                    "Service exposure, ingress posture, and endpoint health.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Services", Integer.toString(serviceRows.size())),
                            new Metric("Ingress", Integer.toString(ingressRows.size())),
                            new Metric("Healthy Endpoints", ratio(readyEndpoints, endpointRows.size())),
                            new Metric("Edge Surfaces", Integer.toString(edgeServices + ingressRows.size()))),
                    List.of(
                            new ChartDatum("Services", serviceRows.size()),
                            new ChartDatum("Ingress", ingressRows.size()),
                            new ChartDatum("Endpoints", endpointRows.size())),
                    List.of(
                            new ChartDatum("Healthy Sets", readyEndpoints),
                            new ChartDatum("Not Ready", notReadyEndpoints),
                            new ChartDatum("TLS", tlsIngresses),
                            new ChartDatum("Exposed", edgeServices)),
                    List.of(
                            tile("Context", contextLabel(), "Active Kubernetes target", "info"),
                            tile("Namespace", namespaceLabel(namespace), namespaceScopeNote(namespace), "accent"),
                            tile("TLS Coverage", ratio(tlsIngresses, ingressRows.size()), "Ingress resources with TLS configured", tlsIngresses == ingressRows.size() && !ingressRows.isEmpty() ? "good" : "info"),
                            tile("Host Rules", Integer.toString(hostCount), "Ingress host entries published from this scope", "neutral")),
                    List.of(
                            tile("Endpoint Degradation", Integer.toString(notReadyEndpoints), "Not-ready endpoint addresses currently reported", notReadyEndpoints > 0 ? "warn" : "good"),
                            tile("Externally Exposed", Integer.toString(edgeServices), "Services published through NodePort or LoadBalancer", edgeServices > 0 ? "info" : "neutral"),
                            tile("Service Mix", serviceTypesSummary(serviceRows), "Traffic distribution across service types", "neutral")),
                    List.of(
                            detail("Published services", Integer.toString(edgeServices), "NodePort and LoadBalancer entries", edgeServices > 0 ? "info" : "neutral"),
                            detail("Ingress TLS", ratio(tlsIngresses, ingressRows.size()), "Ingress objects protected with TLS", tlsIngresses == ingressRows.size() && !ingressRows.isEmpty() ? "good" : "info"),
                            detail("Endpoint sets", Integer.toString(endpointRows.size()), readyEndpoints + " healthy endpoint objects", notReadyEndpoints > 0 ? "warn" : "good"),
                            detail("Host routing", Integer.toString(hostCount), "Total ingress host rules discovered", "info")),
                    List.of(
                            highlight("Traffic exposure", (edgeServices + ingressRows.size()) + " edge surfaces are currently publishing application traffic.", "info"),
                            highlight("Endpoint health", notReadyEndpoints == 0 ? "No not-ready endpoint addresses are reported." : notReadyEndpoints + " endpoint addresses are degraded and may impact traffic.", notReadyEndpoints == 0 ? "good" : "warn"),
                            highlight("Routing posture", tlsIngresses == 0 && !ingressRows.isEmpty() ? "Ingress routes exist without TLS coverage." : "Ingress coverage is present and aligned with routing rules.", tlsIngresses == 0 && !ingressRows.isEmpty() ? "warn" : "good")),
                    List.of(
                            quickLink("Services", Integer.toString(serviceRows.size()), edgeServices + " externally exposed", edgeServices > 0 ? "info" : "good"),
                            quickLink("Ingress", Integer.toString(ingressRows.size()), tlsIngresses + " with TLS, " + hostCount + " host rules", tlsIngresses < ingressRows.size() ? "info" : "good"),
                            quickLink("Endpoints", Integer.toString(endpointRows.size()), readyEndpoints + " healthy sets, " + notReadyEndpoints + " not-ready addresses", notReadyEndpoints > 0 ? "warn" : "good"))
            );
        });
    }

    /**
     * Inventories configmaps, secrets and service accounts. Key totals come from each row's data
     * count column, parsed leniently, so a row with an unreadable count adds 0 instead of failing
     * the load.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadConfigAndIdentity() {
        var context = currentContext();
        var namespace = namespace();
        var configMaps = safe(kubectl.configMaps.list(context, namespace), List.<ConfigMapRow>of());
        var secrets = safe(kubectl.secrets.list(context, namespace), List.<SecretRow>of());
        var serviceAccounts = safe(kubectl.serviceAccounts.list(context, namespace), List.<ServiceAccountRow>of());
        return CompletableFuture.allOf(configMaps, secrets, serviceAccounts).thenApply(ignored -> {
            var configMapRows = configMaps.join();
            var secretRows = secrets.join();
            var serviceAccountRows = serviceAccounts.join();
            var configKeys = configMapRows.stream().mapToInt(row -> parseInt(row.dataCountProperty().get())).sum();
            var secretKeys = secretRows.stream().mapToInt(row -> parseInt(row.dataCountProperty().get())).sum();
            // Any secret whose type is not Opaque counts as specialised, including rows with a
            // null or blank type, because those normalise to empty text and so differ from opaque.
            var typedSecrets = (int) secretRows.stream().filter(row -> !equalsText(row.typeProperty().get(), "Opaque")).count();
            // Only an automount value of No, ignoring case and surrounding space, counts as
            // disabled; every other value, blank included, counts as default behaviour.
            var skipAutomount = (int) serviceAccountRows.stream().filter(row -> equalsText(row.automountProperty().get(), "No")).count();
            var namespaces = uniqueNamespaces(
                    namespacesOf(configMapRows),
                    namespacesOf(secretRows),
                    namespacesOf(serviceAccountRows));
            // Tone and headline are driven by different counts: tone becomes info when any
            // specialised secret exists, while the headline depends only on whether some account
            // has automount off.
            var tone = typedSecrets > 0 ? "info" : "good";
            var headline = skipAutomount > 0 ? "Identity hardened" : "Config surface active";
            return new GroupDashboardSnapshot(
                    "Configuration inventory and identity controls for the selected scope.",
                    headline,
                    tone,
                    List.of(
                            new Metric("ConfigMaps", Integer.toString(configMapRows.size())),
                            new Metric("Secrets", Integer.toString(secretRows.size())),
                            new Metric("Service Accounts", Integer.toString(serviceAccountRows.size())),
                            new Metric("Managed Keys", Integer.toString(configKeys + secretKeys))),
                    List.of(
                            new ChartDatum("ConfigMaps", configMapRows.size()),
                            new ChartDatum("Secrets", secretRows.size()),
                            new ChartDatum("ServiceAccounts", serviceAccountRows.size())),
                    List.of(
                            new ChartDatum("Config Keys", configKeys),
                            new ChartDatum("Secret Keys", secretKeys),
                            new ChartDatum("Automount Off", skipAutomount),
                            new ChartDatum("Specialized", typedSecrets)),
                    List.of(
                            tile("Context", contextLabel(), "Active Kubernetes target", "info"),
                            tile("Namespace", namespaceLabel(namespace), namespaceScopeNote(namespace), "accent"),
                            tile("Coverage", Integer.toString(namespaces), "Namespaces covered by current config scope", "neutral"),
                            tile("Identity Posture", skipAutomount + " hardened", "ServiceAccounts with automount disabled", skipAutomount > 0 ? "good" : "neutral")),
                    List.of(
                            tile("Specialized Secrets", Integer.toString(typedSecrets), "TLS, registry, and service-account secret types", typedSecrets > 0 ? "info" : "neutral"),
                            tile("Automount Disabled", Integer.toString(skipAutomount), "Reduced default credential exposure", skipAutomount > 0 ? "good" : "neutral"),
                            tile("Config Density", Integer.toString(configKeys), "ConfigMap data entries managed in this scope", configKeys > 0 ? "info" : "neutral")),
                    List.of(
                            detail("ConfigMap keys", Integer.toString(configKeys), "Data entries stored in ConfigMaps", configKeys > 0 ? "info" : "neutral"),
                            detail("Secret keys", Integer.toString(secretKeys), "Sensitive entries tracked by Secret objects", secretKeys > 0 ? "info" : "neutral"),
                            detail("Identity hardening", Integer.toString(skipAutomount), "Accounts with automount disabled", skipAutomount > 0 ? "good" : "neutral"),
                            detail("Namespace reach", Integer.toString(namespaces), "Namespaces participating in this config scope", "neutral")),
                    List.of(
                            highlight("Configuration scale", (configKeys + secretKeys) + " managed entries are present across config and secret resources.", "info"),
                            highlight("Identity posture", skipAutomount == 0 ? "Service accounts are using default automount behavior." : skipAutomount + " service accounts have reduced default credential exposure.", skipAutomount == 0 ? "neutral" : "good"),
                            highlight("Secret specialization", typedSecrets == 0 ? "Secrets are mostly generic opaque entries." : typedSecrets + " secrets use specialized types such as TLS or registry auth.", typedSecrets == 0 ? "neutral" : "info")),
                    List.of(
                            quickLink("ConfigMaps", Integer.toString(configMapRows.size()), configKeys + " managed keys", configKeys > 0 ? "info" : "neutral"),
                            quickLink("Secrets", Integer.toString(secretRows.size()), typedSecrets + " specialized secret types", typedSecrets > 0 ? "info" : "neutral"),
                            quickLink("ServiceAccounts", Integer.toString(serviceAccountRows.size()), skipAutomount + " with automount disabled", skipAutomount > 0 ? "good" : "neutral"))
            );
        });
    }

    /**
     * Builds a cluster-wide view from nodes, namespaces and pods. The namespace supplier plays no
     * part here: nodes and namespaces are listed by context alone, and pods are requested with the
     * All scope.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadClusterOps() {
        var context = currentContext();
        var nodes = safe(kubectl.nodes.list(context), List.<NodeRow>of());
        var namespaces = safe(kubectl.namespaces.list(context), List.<NamespaceRow>of());
        // The literal All is passed regardless of the namespace selection, the same value
        // namespace() returns for an unscoped selection.
        var allPods = safe(kubectl.pods.list(context, "All"), List.<PodRow>of());
        return CompletableFuture.allOf(nodes, namespaces, allPods).thenApply(ignored -> {
            var nodeRows = nodes.join();
            var namespaceRows = namespaces.join();
            var podRows = allPods.join();
            // Readiness tests each comma-separated part of the status, so Ready,SchedulingDisabled
            // counts as ready, while NotReady does not, because a whole part must equal Ready.
            var readyNodes = (int) nodeRows.stream().filter(row -> hasStatusPart(row.statusProperty().get(), "Ready")).count();
            var activeNamespaces = (int) namespaceRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Active")).count();
            // Role matching is a case-sensitive substring test, so a roles value containing
            // control-plane or master counts the node once; a null roles value never matches.
            var controlPlaneNodes = (int) nodeRows.stream().filter(row -> {
                var roles = row.rolesProperty().get();
                return roles != null && (roles.contains("control-plane") || roles.contains("master"));
            }).count();
            // This compares the whole status text, so only a status of exactly SchedulingDisabled
            // counts here, and a node reporting Ready,SchedulingDisabled is counted as ready but
            // not as unschedulable.
            var unschedulableNodes = (int) nodeRows.stream().filter(row -> equalsText(row.statusProperty().get(), "SchedulingDisabled")).count();
            // Every node not counted as ready is treated as not ready; for example 5 nodes with 4
            // ready give 1.
            var notReadyNodes = Math.max(nodeRows.size() - readyNodes, 0);
            var namespaceAttention = Math.max(namespaceRows.size() - activeNamespaces, 0);
            // Values are compared exactly as returned, without case folding, so two spellings of
            // the same cluster type count as two.
            var clusterTypes = distinctValues(nodeRows, row -> row.clusterTypeProperty().get());
            // Running and attention pods are disjoint, but completed or succeeded pods fall into
            // neither, so the two counts need not add up to the pod total.
            var runningPods = countPodsWithStatus(podRows, "Running");
            var podAttention = countAttentionPods(podRows);
            // Standalone is the complement of managedByController, so standalone pods plus managed
            // pods always equal the pod total.
            var standalonePods = (int) podRows.stream().filter(row -> !row.managedByController()).count();
            // A node whose status is exactly SchedulingDisabled is counted both as not ready and
            // as unschedulable, so it adds 2 to this sum.
            var nodePressure = notReadyNodes + unschedulableNodes;
            var tone = nodePressure > 0 || namespaceAttention > 0 || podAttention > 0 ? "warn" : "good";
            // Headline priority is nodes, then pods, then namespaces; for example 1 attention pod
            // together with 2 non-active namespaces still reads Pod attention required.
            var headline = nodePressure > 0
                    ? "Node attention required"
                    : podAttention > 0
                            ? "Pod attention required"
                            : namespaceAttention > 0
                                    ? "Namespace review needed"
                                    : "Cluster steady";
            return new GroupDashboardSnapshot(
                    "Cluster-wide posture across node health, namespace governance, and live pod pressure.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Nodes Ready", ratio(readyNodes, nodeRows.size())),
                            new Metric("Attention Pods", Integer.toString(podAttention)),
                            new Metric("Active Namespaces", ratio(activeNamespaces, namespaceRows.size())),
                            new Metric("Control Plane", Integer.toString(controlPlaneNodes))),
                    List.of(
                            new ChartDatum("Nodes", nodeRows.size()),
                            new ChartDatum("Namespaces", namespaceRows.size()),
                            new ChartDatum("Pods", podRows.size())),
                    List.of(
                            new ChartDatum("Ready", readyNodes),
                            new ChartDatum("Not Ready", notReadyNodes),
                            new ChartDatum("Unschedulable", unschedulableNodes),
                            new ChartDatum("Attention Pods", podAttention)),
                    List.of(
                            tile("Context", contextLabel(), "Active Kubernetes target", "info"),
                            tile("Namespace", "Cluster-wide", "This group ignores namespace scope", "accent"),
                            tile("Cluster Types", Integer.toString(clusterTypes), "Detected node runtime / provider categories", "neutral"),
                            tile("Running Pods", Integer.toString(runningPods), "Pods currently in the Running phase cluster-wide", podAttention > 0 ? "info" : "good")),
                    List.of(
                            tile("Node Attention", Integer.toString(nodePressure), "Nodes not ready or cordoned from new scheduling", nodePressure > 0 ? "warn" : "good"),
                            tile("Non-ready Nodes", Integer.toString(notReadyNodes), "Nodes not currently reporting healthy readiness", notReadyNodes > 0 ? "warn" : "good"),
                            tile("Unschedulable Nodes", Integer.toString(unschedulableNodes), "Nodes cordoned or scheduling disabled", unschedulableNodes > 0 ? "warn" : "good"),
                            tile("Non-active Namespaces", Integer.toString(namespaceAttention), "Namespaces outside the Active phase", namespaceAttention > 0 ? "warn" : "good"),
                            tile("Standalone Pods", Integer.toString(standalonePods), "Pods without a higher-level controller owner", standalonePods > 0 ? "info" : "neutral")),
                    List.of(
                            detail("Node fleet", Integer.toString(nodeRows.size()), readyNodes + " ready, " + unschedulableNodes + " unschedulable", nodePressure > 0 ? "warn" : "good"),
                            detail("Namespace estate", Integer.toString(namespaceRows.size()), activeNamespaces + " active namespaces", namespaceAttention > 0 ? "warn" : "good"),
                            detail("Pod pressure", Integer.toString(podRows.size()), runningPods + " running, " + podAttention + " needing review", podAttention > 0 ? "warn" : "good"),
                            detail("Control-plane count", Integer.toString(controlPlaneNodes), "Nodes running control-plane roles", "info"),
                            detail("Cluster types", Integer.toString(clusterTypes), "Detected infrastructure categories", "neutral"),
                            detail("Standalone pods", Integer.toString(standalonePods), "Pods not backed by a controller", standalonePods > 0 ? "info" : "good")),
                    List.of(
                            highlight("Node health", nodePressure == 0 ? "All nodes are ready and schedulable." : nodePressure + " node-level conditions need review across readiness or scheduling state.", nodePressure == 0 ? "good" : "warn"),
                            highlight("Namespace governance", namespaceAttention == 0 ? "All namespaces are active." : namespaceAttention + " namespaces are outside the Active phase.", namespaceAttention == 0 ? "good" : "warn"),
                            highlight("Pod pressure", podAttention == 0 ? "No cluster-wide pod exceptions are currently reported." : podAttention + " pods are pending, failed, crash-looping, or otherwise need review.", podAttention == 0 ? "good" : "warn")),
                    List.of(
                            quickLink("Nodes", Integer.toString(nodeRows.size()), readyNodes + " ready, " + nodePressure + " with attention", nodePressure > 0 ? "warn" : "good"),
                            quickLink("Namespaces", Integer.toString(namespaceRows.size()), activeNamespaces + " active, " + namespaceAttention + " non-active", namespaceAttention > 0 ? "warn" : "good"),
                            quickLink("Pods", Integer.toString(podRows.size()), runningPods + " running, " + podAttention + " needing review", podAttention > 0 ? "warn" : "good"),
                            quickLink("Helm", "Releases", "Open the release catalog for package operations", "info"))
            );
        });
    }

    /**
     * Reads the local container runtime rather than Kubernetes, so context and namespace play no
     * part in the queries. The registry query falls back to a row built from fixed text, so the
     * registry tile and highlight still render when the status call fails.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadContainersRuntime() {
        var containers = safe(runtime.containers().list(), List.<DockerContainerRow>of());
        var images = safe(runtime.images().list(), List.<DockerImageRow>of());
        // The volumes list is only ever counted, so its fallback needs no element type.
        var volumes = safe(runtime.volumes().list(), List.of());
        var networks = safe(runtime.networks().list(), List.<DockerNetworkRow>of());
        var registry = safe(runtime.registry().status(), new RegistryStatusRow(runtime.displayName(), "--", "docker.io", "Unknown", "--"));
        return CompletableFuture.allOf(containers, images, volumes, networks, registry).thenApply(ignored -> {
            var containerRows = containers.join();
            var imageRows = images.join();
            var volumeRows = volumes.join();
            var networkRows = networks.join();
            var registryStatus = registry.join();
            // State values are matched after trimming and lowercasing; only running and paused are
            // recognised, and every other state falls into the stopped count below.
            var runningContainers = (int) containerRows.stream().filter(row -> equalsText(row.state(), "running")).count();
            var pausedContainers = (int) containerRows.stream().filter(row -> equalsText(row.state(), "paused")).count();
            // Example: 10 containers with 6 running and 1 paused leave 3 stopped, whatever other
            // state those 3 report.
            var stoppedContainers = Math.max(containerRows.size() - runningContainers - pausedContainers, 0);
            var danglingImages = (int) imageRows.stream().filter(row -> equalsText(row.tagProperty().get(), "<none>")).count();
            var ipv6Networks = (int) networkRows.stream().filter(row -> equalsText(row.ipv6Property().get(), "Yes")).count();
            var portedContainers = (int) containerRows.stream().filter(row -> !isBlankMarker(row.portsProperty().get())).count();
            // Counts images that at least one container references, using the looser matching of
            // sameRuntimeImage rather than plain equality.
            var activeImages = countRuntimeImagesInUse(containerRows, imageRows);
            // Every network except bridge, host and none counts as custom.
            var customNetworks = (int) networkRows.stream().filter(row -> !isSystemNetwork(row.name())).count();
            // Example: 3 stopped, 1 paused and 2 dangling images give a cleanup debt of 6; any
            // single signal is enough to turn the tone to warn.
            var cleanupDebt = stoppedContainers + pausedContainers + danglingImages;
            var tone = cleanupDebt > 0 ? "warn" : "good";
            var headline = cleanupDebt > 0 ? "Cleanup needed" : "Runtime healthy";
            return new GroupDashboardSnapshot(
                    "Live runtime posture across containers, images, storage, and network segments.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Active Containers", ratio(runningContainers, containerRows.size())),
                            new Metric("Cleanup Debt", Integer.toString(cleanupDebt)),
                            new Metric("Images In Use", ratio(activeImages, imageRows.size())),
                            new Metric("Published", Integer.toString(portedContainers))),
                    List.of(
                            new ChartDatum("Containers", containerRows.size()),
                            new ChartDatum("Images", imageRows.size()),
                            new ChartDatum("Volumes", volumeRows.size()),
                            new ChartDatum("Networks", networkRows.size())),
                    List.of(
                            new ChartDatum("Running", runningContainers),
                            new ChartDatum("Paused", pausedContainers),
                            new ChartDatum("Stopped", stoppedContainers),
                            new ChartDatum("Untagged", danglingImages),
                            new ChartDatum("Published", portedContainers)),
                    List.of(
                            tile("Runtime", runtime.displayName(), "Container runtime provider", "accent"),
                            tile("Registry Status", registryStatus.status(), "Runtime registry access posture", registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"),
                            tile("Network Segments", Integer.toString(customNetworks), "Custom runtime networks available", customNetworks > 0 ? "info" : "neutral"),
                            tile("Image Hygiene", Integer.toString(danglingImages), "Images without a stable tag", danglingImages > 0 ? "warn" : "good")),
                    List.of(
                            tile("Stopped Containers", Integer.toString(stoppedContainers), "Containers present but not running", stoppedContainers > 0 ? "warn" : "good"),
                            tile("Paused Containers", Integer.toString(pausedContainers), "Paused workloads needing operator awareness", pausedContainers > 0 ? "info" : "good"),
                            tile("Persistent Assets", Integer.toString(volumeRows.size() + networkRows.size()), "Volumes and networks currently managed", "neutral")),
                    List.of(
                            detail("Container fleet", Integer.toString(containerRows.size()), runningContainers + " active, " + pausedContainers + " paused, " + stoppedContainers + " stopped", cleanupDebt > 0 ? "warn" : "good"),
                            detail("Published runtime", Integer.toString(portedContainers), "Containers with host-exposed ports", portedContainers > 0 ? "info" : "good"),
                            detail("Image coverage", ratio(activeImages, imageRows.size()), "Images currently backing known containers", activeImages > 0 ? "good" : "neutral"),
                            detail("Image hygiene", Integer.toString(danglingImages), "Images without a stable tag", danglingImages > 0 ? "warn" : "good"),
                            detail("Volume estate", Integer.toString(volumeRows.size()), "Persistent volume inventory", "neutral"),
                            detail("Network estate", Integer.toString(networkRows.size()), customNetworks + " custom networks, " + ipv6Networks + " IPv6-enabled", customNetworks > 0 || ipv6Networks > 0 ? "info" : "neutral")),
                    List.of(
                            highlight("Runtime posture", cleanupDebt == 0 ? "All tracked containers are active and image hygiene is clean." : cleanupDebt + " cleanup signals are present across stopped, paused, or untagged runtime assets.", cleanupDebt == 0 ? "good" : "warn"),
                            highlight("Registry presence", "The runtime is operating with " + registryStatus.status().toLowerCase() + " access to " + registryStatus.registry() + ".", registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"),
                            highlight("Persistent assets", volumeRows.size() + networkRows.size() + " persistent runtime assets support the current container estate, with " + customNetworks + " custom network segments available.", "info")),
                    List.of(
                            quickLink("Containers", Integer.toString(containerRows.size()), runningContainers + " active, " + stoppedContainers + " stopped", stoppedContainers > 0 ? "warn" : "good"),
                            quickLink("Images", Integer.toString(imageRows.size()), activeImages + " in use, " + danglingImages + " untagged", danglingImages > 0 ? "warn" : "good"),
                            quickLink("Volumes", Integer.toString(volumeRows.size()), "Persistent storage inventory", "neutral"),
                            quickLink("Networks", Integer.toString(networkRows.size()), customNetworks + " custom, " + ipv6Networks + " IPv6-enabled", customNetworks <= 0 && ipv6Networks <= 0 ? "neutral" : "info"))
            );
        });
    }

    /**
     * Combines build history, local images and registry access into a delivery view; like the
     * runtime dashboard, it takes no Kubernetes scope.
     */
    private CompletableFuture<GroupDashboardSnapshot> loadContainersDelivery() {
        var builds = safe(runtime.builds().list(), List.<ContainerBuildRow>of());
        var images = safe(runtime.images().list(), List.<DockerImageRow>of());
        // Uses the same fixed fallback row as the runtime dashboard, so a failed status call still
        // yields a row for the registry, access and link entries.
        var registry = safe(runtime.registry().status(), new RegistryStatusRow(runtime.displayName(), "--", "docker.io", "Unknown", "--"));
        return CompletableFuture.allOf(builds, images, registry).thenApply(ignored -> {
            var buildRows = builds.join();
            var imageRows = images.join();
            var registryStatus = registry.join();
            // Build states are exact text matches, so a build with any other status is in the
            // Builds total but in none of the three state counts.
            var failedBuilds = (int) buildRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Failed")).count();
            var succeededBuilds = (int) buildRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Succeeded")).count();
            var runningBuilds = (int) buildRows.stream().filter(row -> equalsText(row.statusProperty().get(), "Running")).count();
            var noCacheBuilds = (int) buildRows.stream().filter(ContainerBuildRow::noCache).count();
            var taggedImages = (int) imageRows.stream().filter(row -> !equalsText(row.tagProperty().get(), "<none>")).count();
            var untaggedImages = (int) imageRows.stream().filter(row -> equalsText(row.tagProperty().get(), "<none>")).count();
            // Failed builds are subtracted from tagged images and the result is clamped at zero;
            // for example 8 tagged and 2 failed give 6, while 1 tagged with 3 failed gives 0.
            var readyImages = Math.max(taggedImages - failedBuilds, 0);
            // Failure outranks registry access: any failed build gives warn; otherwise a Connected
            // status in any case gives good and every other status gives info.
            var tone = failedBuilds > 0 ? "warn" : registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info";
            var headline = failedBuilds > 0 ? "Delivery risk present" : registryStatus.status().equalsIgnoreCase("Connected") ? "Delivery ready" : "Registry anonymous";
            return new GroupDashboardSnapshot(
                    "Build execution and registry posture for image delivery workflows.",
                    headline,
                    tone,
                    List.of(
                            new Metric("Tracked Builds", Integer.toString(buildRows.size())),
                            new Metric("Running Builds", Integer.toString(runningBuilds)),
                            new Metric("Failed", Integer.toString(failedBuilds)),
                            new Metric("Delivery Ready", Integer.toString(readyImages))),
                    List.of(
                            new ChartDatum("Builds", buildRows.size()),
                            new ChartDatum("Tagged Images", taggedImages),
                            new ChartDatum("No-cache", noCacheBuilds),
                            new ChartDatum("Ready", readyImages)),
                    List.of(
                            new ChartDatum("Succeeded", succeededBuilds),
                            new ChartDatum("Failed", failedBuilds),
                            new ChartDatum("Running", runningBuilds),
                            new ChartDatum("Anonymous", registryStatus.status().equalsIgnoreCase("Connected") ? 0 : 1),
                            new ChartDatum("Connected", registryStatus.status().equalsIgnoreCase("Connected") ? 1 : 0)),
                    List.of(
                            tile("Runtime", runtime.displayName(), "Active container engine", "accent"),
                            tile("Registry", registryStatus.registry(), "Primary image distribution target", "info"),
                            tile("Access", registryStatus.status(), registryStatus.username().equals("--") ? "Anonymous pull posture" : "Authenticated as " + registryStatus.username(), registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"),
                            tile("Delivery Ready", Integer.toString(readyImages), failedBuilds == 0 ? "Tagged images ready for push or promotion" : "Failed builds are reducing delivery confidence", failedBuilds == 0 ? "good" : "warn")),
                    List.of(
                            tile("Failed Builds", Integer.toString(failedBuilds), "Builds requiring inspection or retry", failedBuilds > 0 ? "warn" : "good"),
                            tile("Running Builds", Integer.toString(runningBuilds), "Currently active build operations", runningBuilds > 0 ? "accent" : "neutral"),
                            tile("No-cache Builds", Integer.toString(noCacheBuilds), "Explicit clean builds tracked in history", noCacheBuilds > 0 ? "info" : "neutral"),
                            tile("Tagged Images", Integer.toString(taggedImages), untaggedImages + " untagged images still need cleanup or tagging", taggedImages > 0 ? "good" : "neutral")),
                    List.of(
                            detail("Build history", Integer.toString(buildRows.size()), succeededBuilds + " successful, " + failedBuilds + " failed, " + runningBuilds + " running", failedBuilds > 0 ? "warn" : "good"),
                            detail("Registry access", registryStatus.status(), registryStatus.username().equals("--") ? "Anonymous pull workflow" : "Signed in as " + registryStatus.username(), registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"),
                            detail("Tagged inventory", Integer.toString(taggedImages), readyImages + " images are in a delivery-ready posture", taggedImages > 0 ? "good" : "neutral"),
                            detail("Untagged inventory", Integer.toString(untaggedImages), "Images still missing a stable delivery tag", untaggedImages > 0 ? "warn" : "good"),
                            detail("Clean builds", Integer.toString(noCacheBuilds), "Builds executed without cache reuse", noCacheBuilds > 0 ? "info" : "neutral")),
                    List.of(
                            highlight("Delivery health", failedBuilds == 0 ? "No failed builds are currently tracked." : failedBuilds + " tracked builds failed and should be reviewed before pushing downstream.", failedBuilds == 0 ? "good" : "warn"),
                            highlight("Registry posture", registryStatus.status().equalsIgnoreCase("Connected") ? "Registry authentication is active for distribution workflows." : "Registry access is anonymous; push or private workflows may be limited.", registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"),
                            highlight("Build discipline", noCacheBuilds + " no-cache builds are present in the tracked history, and " + readyImages + " images look ready for promotion.", noCacheBuilds > 0 ? "info" : "neutral")),
                    List.of(
                            quickLink("Builds", Integer.toString(buildRows.size()), succeededBuilds + " succeeded, " + failedBuilds + " failed, " + runningBuilds + " running", failedBuilds > 0 ? "warn" : "good"),
                            quickLink("Docker Hub", registryStatus.status(), registryStatus.username().equals("--") ? "Registry browsing and pull workflows" : "Authenticated as " + registryStatus.username(), registryStatus.status().equalsIgnoreCase("Connected") ? "good" : "info"))
            );
        });
    }

    /**
     * Placeholder for unmatched routes. The headline parameter fills the first snapshot slot,
     * where loaders put their summary sentence, and the fixed text Ready fills the headline slot.
     * Chart, detail, highlight and link lists stay empty. The namespace supplier is read twice,
     * once for the label and once for the scope note.
     */
    private GroupDashboardSnapshot emptySnapshot(String headline, String tone) {
        return new GroupDashboardSnapshot(
                headline,
                "Ready",
                tone,
                List.of(
                        new Metric("Resources", "0"),
                        new Metric("Signals", "0"),
                        new Metric("Scope", "0"),
                        new Metric("Actions", "0")),
                List.of(),
                List.of(),
                List.of(
                        tile("Context", contextLabel(), "Active shell context", "info"),
                        tile("Namespace", namespaceLabel(namespace()), namespaceScopeNote(namespace()), "accent")),
                List.of(
                        tile("Status", "No data", "No live signals collected for this group yet", tone)),
                List.of(),
                List.of(),
                List.of());
    }

    private Tile tile(String title, String value, String detail, String tone) {
        return new Tile(title, value, detail, tone);
    }

    /**
     * The route comes from scanning the group's resource items for one whose text equals the title
     * ignoring case, and the first match wins; a title such as Docker Hub or Helm only gets a real
     * route when the group has an item with that text.
     */
    private QuickLink quickLink(String title, String value, String detail, String tone) {
        // Falls back to the title when the group has no matching navigation item
        var route = title;
        for (var item : group.resourceItems()) {
            if (item.text().equalsIgnoreCase(title)) {
                route = item.route();
                break;
            }
        }
        return new QuickLink(route, title, value, detail, tone);
    }

    private Detail detail(String label, String value, String detail, String tone) {
        return new Detail(label, value, detail, tone);
    }

    private Highlight highlight(String title, String body, String tone) {
        return new Highlight(title, body, tone);
    }

    /**
     * Replaces any exceptional completion with the fallback, which is what lets every loader join
     * without handling exceptions; the cause is dropped, so on the dashboard a failed query looks
     * the same as an empty result.
     */
    private <T> CompletableFuture<T> safe(CompletableFuture<T> future, T fallback) {
        return future.exceptionally(ignored -> fallback);
    }

    /**
     * Returns the supplier's value as is, possibly null or blank; only contextLabel substitutes a
     * display fallback.
     */
    private String currentContext() {
        return contextSupplier.get();
    }

    /**
     * Null or blank becomes All, the same literal loadClusterOps passes for its cluster-wide pod
     * query.
     */
    private String namespace() {
        var namespace = namespaceSupplier.get();
        return namespace == null || namespace.isBlank() ? "All" : namespace;
    }

    private String contextLabel() {
        return valueOrFallback(contextSupplier.get(), "--");
    }

    /**
     * Any casing of All renders as ALL; null and blank also map to ALL, though namespace() has
     * already replaced those before this is called.
     */
    private String namespaceLabel(String namespace) {
        return namespace == null || namespace.isBlank() || equalsText(namespace, "All") ? "ALL" : namespace;
    }

    /**
     * Only All, ignoring case and surrounding space, reads as aggregated; a null argument
     * normalises to empty text and reads as scoped.
     */
    private String namespaceScopeNote(String namespace) {
        return equalsText(namespace, "All") ? "Aggregated across all namespaces" : "Scoped to the selected namespace";
    }

    /**
     * Formats value/total without dividing, so there is no divide-by-zero case; a zero or negative
     * total prints as value/0, for example ratio(3, 0) gives 3/0 and ratio(2, -1) gives 2/0.
     */
    private String ratio(int value, int total) {
        if (total <= 0) {
            return value + "/0";
        }
        return value + "/" + total;
    }

    /**
     * Exact status match after trimming and lowercasing both sides, so a status carrying extra
     * words after the expected one does not match.
     */
    private int countPodsWithStatus(List<PodRow> rows, String status) {
        return (int) rows.stream().filter(row -> equalsText(row.statusProperty().get(), status)).count();
    }

    /**
     * A pod needs attention when its status is anything but running, completed or succeeded; this
     * covers pending, failed and crash-looping states as well as a null or blank status, which
     * normalises to empty text.
     */
    private int countAttentionPods(List<PodRow> rows) {
        return (int) rows.stream().filter(row -> {
            var status = normalize(row.statusProperty().get());
            return !status.equals("running") && !status.equals("completed") && !status.equals("succeeded");
        }).count();
    }

    /**
     * A deployment is healthy when the left side of its ready ratio reaches the right side and
     * available reaches replicas. Example: ready 3/3 with available 3 and replicas 3 is healthy;
     * ready 2/3 is not. A ready value without a slash has a right side of 0, so it always passes
     * the first test.
     */
    private int countHealthyDeployments(List<DeploymentRow> rows) {
        return (int) rows.stream().filter(row -> parseRatioLeft(row.readyProperty().get()) >= parseRatioRight(row.readyProperty().get())
                && parseInt(row.availableProperty().get()) >= parseInt(row.replicasProperty().get())).count();
    }

    /**
     * Only the ready ratio is checked, so a statefulset showing 0/0 counts as healthy because 0 is
     * at least 0.
     */
    private int countHealthyStatefulSets(List<StatefulSetRow> rows) {
        return (int) rows.stream().filter(row -> parseRatioLeft(row.readyProperty().get()) >= parseRatioRight(row.readyProperty().get())).count();
    }

    /**
     * Both ready and available must reach desired; for example desired 4, ready 4 and available 3
     * is not healthy. A desired of 0 or an unparsable value makes the set healthy, since that
     * value parses as 0.
     */
    private int countHealthyDaemonSets(List<DaemonSetRow> rows) {
        return (int) rows.stream().filter(row -> parseInt(row.readyProperty().get()) >= parseInt(row.desiredProperty().get())
                && parseInt(row.availableProperty().get()) >= parseInt(row.desiredProperty().get())).count();
    }

    /**
     * Merges the sets into one HashSet, so a namespace present in several resource kinds counts
     * once, while names differing only in case count separately.
     */
    private int uniqueNamespaces(Set<String>... sets) {
        var values = new HashSet<String>();
        for (var set : sets) {
            values.addAll(set);
        }
        return values.size();
    }

    private Set<String> namespacesOf(List<?> rows) {
        var values = new HashSet<String>();
        for (var row : rows) {
            if (row instanceof PodRow pod) {
                values.add(pod.namespace());
            } else if (row instanceof DeploymentRow deployment) {
                values.add(deployment.namespace());
            } else if (row instanceof StatefulSetRow statefulSet) {
                values.add(statefulSet.namespace());
            } else if (row instanceof DaemonSetRow daemonSet) {
                values.add(daemonSet.namespace());
            } else if (row instanceof JobRow job) {
                values.add(job.namespace());
            } else if (row instanceof CronJobRow cronJob) {
                values.add(cronJob.namespace());
            } else if (row instanceof ServiceRow service) {
                values.add(service.namespace());
            } else if (row instanceof IngressRow ingress) {
                values.add(ingress.namespace());
            } else if (row instanceof EndpointRow endpoint) {
                values.add(endpoint.namespace());
            } else if (row instanceof ConfigMapRow configMap) {
                values.add(configMap.namespace());
            } else if (row instanceof SecretRow secret) {
                values.add(secret.namespace());
            } else if (row instanceof ServiceAccountRow serviceAccount) {
                values.add(serviceAccount.namespace());
            }
        }
        values.removeIf(this::isBlankMarker);
        return values;
    }

    /**
     * Keeps only values that are not blank markers and compares them exactly, without trimming or
     * case folding.
     */
    private int distinctValues(List<NodeRow> rows, Function<NodeRow, String> extractor) {
        var values = new HashSet<String>();
        for (var row : rows) {
            var value = extractor.apply(row);
            if (!isBlankMarker(value)) {
                values.add(value);
            }
        }
        return values.size();
    }

    /**
     * Groups services by their type column, with blank markers grouped as Unknown, and renders
     * text such as ClusterIP 3 / LoadBalancer 1. Lines are sorted as whole strings, so the order
     * is alphabetical by type, with uppercase letters sorting before lowercase.
     */
    private String serviceTypesSummary(List<ServiceRow> rows) {
        var counts = new HashMap<String, Integer>();
        for (var row : rows) {
            var type = valueOrFallback(row.typeProperty().get(), "Unknown");
            counts.put(type, counts.getOrDefault(type, 0) + 1);
        }
        if (counts.isEmpty()) {
            return "No services";
        }
        var lines = new ArrayList<String>();
        counts.forEach((type, count) -> lines.add(type + " " + count));
        lines.sort(String::compareTo);
        return String.join(" / ", lines);
    }

    /**
     * Counts non-blank comma-separated entries: a,b gives 2 and a,,b also gives 2. A lone * or a
     * blank marker yields 0, so a wildcard-only ingress adds no host rules.
     */
    private int csvSegments(String value) {
        if (isBlankMarker(value) || equalsText(value, "*")) {
            return 0;
        }
        var parts = value.split(",");
        var total = 0;
        for (var part : parts) {
            if (!part.isBlank()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Each image counts once when any container's image text matches its reference, so the result
     * never exceeds the image count; the nested scan costs images times containers comparisons.
     */
    private int countRuntimeImagesInUse(List<DockerContainerRow> containers, List<DockerImageRow> images) {
        return (int) images.stream()
                .map(DockerImageRow::reference)
                .filter(reference -> containers.stream().anyMatch(container -> sameRuntimeImage(container.image(), reference)))
                .count();
    }

    // Matches exact references, references differing only by digest, or an untagged reference against its default tag
    private boolean sameRuntimeImage(String left, String right) {
        // Both sides are trimmed and lowercased, and a blank side never matches. Example:
        // container image app against image reference app:latest fails the first two tests; then
        // stripTag(app) equals stripDigest(app), marking the left side untagged, and app:latest
        // equals the right side, so they match. The default-tag rule only applies when the left
        // side, the container's image, is the untagged one.
        var normalizedLeft = normalize(left);
        var normalizedRight = normalize(right);
        if (normalizedLeft.isBlank() || normalizedRight.isBlank()) {
            return false;
        }
        return normalizedLeft.equals(normalizedRight)
                || stripDigest(normalizedLeft).equals(stripDigest(normalizedRight))
                || (stripTag(normalizedLeft).equals(stripDigest(normalizedLeft))
                        && (stripDigest(normalizedLeft) + ":latest").equals(stripDigest(normalizedRight)));
    }

    /**
     * Splits on commas and compares each part trimmed and ignoring case; a null status has no
     * parts and returns false.
     */
    private boolean hasStatusPart(String status, String part) {
        if (status == null) {
            return false;
        }
        for (var segment : status.split(",")) {
            if (equalsText(segment, part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is trimmed and lowercased first, so Bridge and bridge are both treated as system
     * networks.
     */
    private boolean isSystemNetwork(String name) {
        var normalized = normalize(name);
        return normalized.equals("bridge") || normalized.equals("host") || normalized.equals("none");
    }

    /**
     * Drops everything from the first @, so app@sha256:abc becomes app; a reference without @ is
     * returned unchanged.
     */
    private String stripDigest(String reference) {
        var digestIndex = reference.indexOf('@');
        return digestIndex >= 0 ? reference.substring(0, digestIndex) : reference;
    }

    /**
     * Example: registry:5000/app:v1 has its last slash at 13 and last colon at 17, so the tag is
     * cut to give registry:5000/app; for registry:5000/app the last colon at 8 comes before the
     * slash at 13, so nothing is cut.
     */
    private String stripTag(String reference) {
        var digestless = stripDigest(reference);
        var slashIndex = digestless.lastIndexOf('/');
        var colonIndex = digestless.lastIndexOf(':');
        // A colon before the last slash belongs to a registry port, not a tag
        return colonIndex > slashIndex ? digestless.substring(0, colonIndex) : digestless;
    }

    /**
     * Returns the integer before the first slash: 2/3 gives 2, a bare 5 gives 5, and null gives 0.
     */
    private int parseRatioLeft(String value) {
        if (value == null) {
            return 0;
        }
        // A value of just / splits into an empty array, because split drops trailing empty
        // strings, and the length check then yields 0.
        var parts = value.split("/");
        return parts.length > 0 ? parseInt(parts[0]) : 0;
    }

    /**
     * Returns the integer after the first slash: 2/3 gives 3, while a value with no slash or null
     * gives 0.
     */
    private int parseRatioRight(String value) {
        if (value == null) {
            return 0;
        }
        var parts = value.split("/");
        return parts.length > 1 ? parseInt(parts[1]) : 0;
    }

    /**
     * Lenient parse that removes every non-digit character first, so 12m gives 12, -3 gives 3, and
     * 1/2 would give 12, which is why ratios are split before parsing. Null, digit-free text and
     * values too large for an int all give 0.
     */
    private int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        var normalized = value.replaceAll("[^0-9]", "");
        if (normalized.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Compares after trimming and lowercasing both sides; null equals blank, since both normalise
     * to empty text.
     */
    private boolean equalsText(String left, String right) {
        return normalize(left).equals(normalize(right));
    }

    /**
     * toLowerCase without arguments uses the default locale, and a null value becomes empty text
     * so callers never need their own null check.
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    private boolean isBlankMarker(String value) {
        var normalized = normalize(value);
        return normalized.isBlank() || normalized.equals("--") || normalized.equals("<none>");
    }

    /**
     * Returns the value unchanged and untrimmed unless it is a blank marker.
     */
    private String valueOrFallback(String value, String fallback) {
        return isBlankMarker(value) ? fallback : value;
    }
}
