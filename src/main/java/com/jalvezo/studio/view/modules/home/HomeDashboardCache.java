/*
 * Holds one shared, process-wide set of dashboard data for the home view: six immutable snapshot
 * records, each in its own volatile field, and two rolling CPU and RAM sample lists. Every field
 * starts from a built-in initial value, so a getter never returns null, even before any update
 * arrives. Writers replace a whole snapshot through its setter, and readers get that whole object
 * back. The sample lists are capped at 14 entries and are handed out as copies. formatAge turns a
 * snapshot or event timestamp into a short relative label.
 */
package com.jalvezo.studio.view.modules.home;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HomeDashboardCache {

    /**
     * Created eagerly when the class loads. Together with the private constructor, this keeps
     * every caller of getInstance on the same cache.
     */
    private static final HomeDashboardCache INSTANCE = new HomeDashboardCache();

    public static HomeDashboardCache getInstance() {
        return INSTANCE;
    }

    // -------------------------------------------------------------------------
    // Snapshot records
    // -------------------------------------------------------------------------

    public record ClusterSnapshot(
            boolean connected,
            String context,
            String version,
            int totalNodes,
            int readyNodes,
            double cpuPercent,
            double memoryPercent,
            Instant timestamp
    ) {
        /**
         * Sets the timestamp to the moment of the call. A label from formatAge therefore starts at
         * "Just now" and grows from there.
         */
        public static ClusterSnapshot initial() {
            return new ClusterSnapshot(true, "k3d-cluster-cx", "v1.31.5+k3s1", 2, 2, 28, 54, Instant.now());
        }
    }

    public record TopPodItem(
            String name,
            String namespace,
            String cpu,
            String memory
    ) {}

    public record ClusterEventItem(
            String type,
            String reason,
            String message,
            String involvedObject,
            String namespace,
            Instant timestamp
    ) {}

    public record WorkloadsSnapshot(
            int totalPods,
            int runningPods,
            int pendingPods,
            int failedPods,
            int crashLoopPods,
            int totalDeployments,
            int readyDeployments,
            int daemonSetsCount,
            int statefulSetsCount,
            int totalJobs,
            int activeJobs,
            int cronJobsCount,
            List<TopPodItem> topPods,
            Instant timestamp
    ) {
        /**
         * The counts agree with each other: all 6 pods are running and 4 of 4 deployments are
         * ready. The top-pod list is fixed and immutable.
         */
        public static WorkloadsSnapshot initial() {
            return new WorkloadsSnapshot(
                    6, 6, 0, 0, 0,   // pods
                    4, 4,           // deployments
                    1,              // daemonsets
                    0,              // statefulsets
                    0, 0,           // jobs
                    0,              // cronjobs
                    List.of(
                            new TopPodItem("ingress-nginx-controller-6f7f6f59c-8w7x9", "ingress-nginx", "12m", "142Mi"),
                            new TopPodItem("coredns-ccb96694c-q2gt6", "kube-system", "4m", "32Mi"),
                            new TopPodItem("metrics-server-5985cbc7c4-m6t9z", "kube-system", "8m", "48Mi"),
                            new TopPodItem("local-path-provisioner-57c5987fd4-b2x5q", "kube-system", "1m", "18Mi")
                    ),
                    Instant.now()
            );
        }
    }

    public record EventsSnapshot(
            List<ClusterEventItem> events,
            int warningCount,
            Instant timestamp
    ) {
        /**
         * Event times are offsets from the moment of the call: 15 minutes, 42 minutes and 1 hour
         * earlier. formatAge shows them as "15m ago", "42m ago" and "1h ago". The warning count is
         * 0 because every event has the type "Normal".
         */
        public static EventsSnapshot initial() {
            return new EventsSnapshot(
                    List.of(
                            new ClusterEventItem("Normal", "UpdatedLoadBalancer", "Updated LoadBalancer with new ingress gateway endpoints", "service/ingress-nginx-controller", "ingress-nginx", Instant.now().minus(java.time.Duration.ofMinutes(15))),
                            new ClusterEventItem("Normal", "Started", "Started container coredns successfully", "pod/coredns-ccb96694c-q2gt6", "kube-system", Instant.now().minus(java.time.Duration.ofMinutes(42))),
                            new ClusterEventItem("Normal", "LeaderElection", "k3d-cluster-server-0 became leader", "lease/kube-system", "kube-system", Instant.now().minus(java.time.Duration.ofHours(1)))
                    ),
                    0,
                    Instant.now()
            );
        }
    }

    public record TrafficSnapshot(
            int servicesCount,
            int ingressCount,
            int endpointsCount,
            int portForwardsCount,
            Instant timestamp
    ) {
        public static TrafficSnapshot initial() {
            return new TrafficSnapshot(5, 0, 5, 0, Instant.now());
        }
    }

    public record ConfigSnapshot(
            int configMapsCount,
            int secretsCount,
            int serviceAccountsCount,
            int namespacesCount,
            int helmReleasesCount,
            int pvcsCount,
            Instant timestamp
    ) {
        /**
         * Lets callers leave out the PVC count. That field is always filled with 3, so this form
         * never reports a real PVC count.
         */
        public ConfigSnapshot(int configMapsCount, int secretsCount, int serviceAccountsCount, int namespacesCount, int helmReleasesCount, Instant timestamp) {
            this(configMapsCount, secretsCount, serviceAccountsCount, namespacesCount, helmReleasesCount, 3, timestamp);
        }

        public static ConfigSnapshot initial() {
            return new ConfigSnapshot(11, 5, 4, 5, 2, 3, Instant.now());
        }
    }

    public record ContainersSnapshot(
            boolean dockerAvailable,
            int totalContainers,
            int runningContainers,
            int stoppedContainers,
            int imagesCount,
            int volumesCount,
            int networksCount,
            int buildsCount,
            Instant timestamp
    ) {
        public static ContainersSnapshot initial() {
            return new ContainersSnapshot(true, 10, 9, 1, 49, 11, 4, 2, Instant.now());
        }
    }

    // -------------------------------------------------------------------------
    // Cache fields (immutable snapshots exchanged via volatile references)
    // -------------------------------------------------------------------------

    private volatile ClusterSnapshot clusterSnapshot = ClusterSnapshot.initial();
    /**
     * As with the cluster field above, each snapshot field starts from its initial() value. A
     * snapshot is swapped as one reference, so a reader sees either the old object or the new one,
     * never a mix of fields.
     */
    private volatile WorkloadsSnapshot workloadsSnapshot = WorkloadsSnapshot.initial();
    private volatile EventsSnapshot eventsSnapshot = EventsSnapshot.initial();
    private volatile TrafficSnapshot trafficSnapshot = TrafficSnapshot.initial();
    private volatile ConfigSnapshot configSnapshot = ConfigSnapshot.initial();
    private volatile ContainersSnapshot containersSnapshot = ContainersSnapshot.initial();

    /**
     * Private, so the only instance is INSTANCE.
     */
    private HomeDashboardCache() {
    }

    // -------------------------------------------------------------------------
    // Getters & Setters
    // -------------------------------------------------------------------------

    public ClusterSnapshot getCluster() {
        return clusterSnapshot;
    }

    /**
     * A null argument is ignored and the previous snapshot stays in place. The same rule applies
     * to every setter below.
     */
    public void setCluster(ClusterSnapshot snapshot) {
        if (snapshot != null) {
            this.clusterSnapshot = snapshot;
        }
    }

    public WorkloadsSnapshot getWorkloads() {
        return workloadsSnapshot;
    }

    public void setWorkloads(WorkloadsSnapshot snapshot) {
        if (snapshot != null) {
            this.workloadsSnapshot = snapshot;
        }
    }

    public EventsSnapshot getEvents() {
        return eventsSnapshot;
    }

    public void setEvents(EventsSnapshot snapshot) {
        if (snapshot != null) {
            this.eventsSnapshot = snapshot;
        }
    }

    public TrafficSnapshot getTraffic() {
        return trafficSnapshot;
    }

    public void setTraffic(TrafficSnapshot snapshot) {
        if (snapshot != null) {
            this.trafficSnapshot = snapshot;
        }
    }

    public ConfigSnapshot getConfig() {
        return configSnapshot;
    }

    public void setConfig(ConfigSnapshot snapshot) {
        if (snapshot != null) {
            this.configSnapshot = snapshot;
        }
    }

    public ContainersSnapshot getContainers() {
        return containersSnapshot;
    }

    public void setContainers(ContainersSnapshot snapshot) {
        if (snapshot != null) {
            this.containersSnapshot = snapshot;
        }
    }

    // -------------------------------------------------------------------------
    // Sparkline metrics history (rolling 14 samples)
    // -------------------------------------------------------------------------

    private final List<Double> cpuHistory = new CopyOnWriteArrayList<>(
            List.of(22.0, 24.0, 25.0, 23.0, 26.0, 27.0, 26.0, 29.0, 28.0, 27.0, 28.0, 28.0)
    );

    /**
     * Both histories start with 12 seeded samples. The first two add calls grow them to the cap of
     * 14 before any trimming begins.
     */
    private final List<Double> ramHistory = new CopyOnWriteArrayList<>(
            List.of(50.0, 51.0, 52.0, 51.0, 53.0, 52.0, 54.0, 53.0, 54.0, 55.0, 54.0, 54.0)
    );

    /**
     * Returns an immutable copy. Callers can iterate or hold it while samples keep arriving, but
     * they cannot change the stored history.
     */
    public List<Double> getCpuHistory() {
        return List.copyOf(cpuHistory);
    }

    /**
     * Appends the new sample, then drops from the front until at most 14 remain. Example: with 14
     * samples stored, adding one gives 15, and the oldest is removed. Each add and remove copies
     * the backing array of the CopyOnWriteArrayList.
     */
    public void addCpuSample(double sample) {
        cpuHistory.add(sample);
        while (cpuHistory.size() > 14) {
            cpuHistory.remove(0);
        }
    }

    public List<Double> getRamHistory() {
        return List.copyOf(ramHistory);
    }

    /**
     * Same rule as addCpuSample: append, then trim the oldest entries until 14 are left.
     */
    public void addRamSample(double sample) {
        ramHistory.add(sample);
        while (ramHistory.size() > 14) {
            ramHistory.remove(0);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public static String formatAge(Instant timestamp) {
        // A null timestamp gets the same label as a very recent one.
        if (timestamp == null) return "Just now";
        // A timestamp in the future gives a negative count of seconds, which falls under the
        // 10-second rule below and also shows "Just now".
        long seconds = java.time.Duration.between(timestamp, Instant.now()).getSeconds();
        if (seconds < 10) return "Just now";
        if (seconds < 60) return seconds + "s ago";
        // Uses integer division, so units are cut off, not rounded. Example: 119 seconds is 1
        // minute, so the label is "1m ago".
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        // There is no unit above hours. Example: 3700 s is 61 minutes, which gives "1h ago", and
        // 50 hours shows as "50h ago".
        long hours = minutes / 60;
        return hours + "h ago";
    }
}
