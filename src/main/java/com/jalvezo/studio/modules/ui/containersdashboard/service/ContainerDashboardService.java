package com.jalvezo.studio.modules.ui.containersdashboard.service;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.docker.modules.hub.RegistryStatusRow;
import com.jalvezo.studio.docker.modules.images.DockerImageRow;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow;
import com.jalvezo.studio.modules.ui.containersdashboard.model.ContainerDashboardSnapshot;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class ContainerDashboardService {

    /**
     * Network names are trimmed and lowercased before they are looked up here. Networks with these
     * names are left out of the custom and bridge counts.
     */
    private static final Set<String> SYSTEM_NETWORKS = Set.of("bridge", "host", "none");

    /**
     * The single source for every list, the registry status, the version text and the display name
     * shown in the snapshot.
     */
    private final ContainerRuntimeService runtime;

    public ContainerDashboardService(ContainerRuntimeService runtime) {
        this.runtime = runtime;
    }

    /**
     * Every future is created before any is awaited, so the queries are not made one after another
     * by this method. A failed version lookup becomes "--", and `summarizeVersion` passes that
     * through unchanged unless the registry supplies a version.
     */
    public CompletableFuture<ContainerDashboardSnapshot> load() {
        CompletableFuture<List<DockerContainerRow>> containersFuture = runtime.containers().list();
        CompletableFuture<List<DockerImageRow>> imagesFuture = runtime.images().list();
        CompletableFuture<List<DockerVolumeRow>> volumesFuture = runtime.volumes().list();
        CompletableFuture<List<DockerNetworkRow>> networksFuture = runtime.networks().list();
        CompletableFuture<List<ContainerBuildRow>> buildsFuture = runtime.builds().list();
        CompletableFuture<RegistryStatusRow> registryFuture = runtime.registry().status();
        CompletableFuture<String> versionFuture = runtime.system().version()
                .exceptionally(error -> "--");

        // `allOf` completes only when all seven are done, so each `join` inside `thenApply`
        // returns at once instead of blocking. If any future except the version one fails,
        // `thenApply` is skipped and the returned future completes exceptionally.
        return CompletableFuture.allOf(
                containersFuture,
                imagesFuture,
                volumesFuture,
                networksFuture,
                buildsFuture,
                registryFuture,
                versionFuture
        ).thenApply(ignored -> buildSnapshot(
                containersFuture.join(),
                imagesFuture.join(),
                volumesFuture.join(),
                networksFuture.join(),
                buildsFuture.join(),
                registryFuture.join(),
                versionFuture.join()
        ));
    }

    /**
     * Pure computation over already-fetched rows: it makes no further runtime calls except
     * `displayName`, and it returns immutable `List.of` collections inside the snapshot.
     */
    private ContainerDashboardSnapshot buildSnapshot(
            List<DockerContainerRow> containers,
            List<DockerImageRow> images,
            List<DockerVolumeRow> volumes,
            List<DockerNetworkRow> networks,
            List<ContainerBuildRow> builds,
            RegistryStatusRow registry,
            String versionOutput
    ) {
        int runningContainers = countContainers(containers, "running");
        int pausedContainers = countContainers(containers, "paused");
        int restartingContainers = countContainers(containers, "restarting");
        int createdContainers = countContainers(containers, "created");
        // Each container matches at most one of the four named states, so the remainder counts
        // everything else as stopped, including exited, dead, blank or unknown states. For
        // example, 10 containers with 4 running, 1 paused, 0 restarting and 2 created give 3
        // stopped.
        int stoppedContainers = Math.max(containers.size() - runningContainers - pausedContainers - restartingContainers - createdContainers, 0);
        // `untaggedCount` uses the same test as `untaggedImages` below, so with 3 stopped, 1
        // paused and 2 untagged images the cleanup figure is 6.
        int cleanupCandidates = stoppedContainers + pausedContainers + untaggedCount(images);
        int publishingContainers = (int) containers.stream().filter(container -> hasValue(container.portsProperty().get())).count();
        // Only running containers whose ports field holds a real value count as publishing. This
        // is the number used by every "Published" and "Exposure" entry.
        int runningPublishingContainers = (int) containers.stream()
                .filter(container -> "running".equalsIgnoreCase(safe(container.stateProperty().get())))
                .filter(container -> hasValue(container.portsProperty().get()))
                .count();
        // Multi-network detection relies on the networks field being a comma-separated list.
        int multiNetworkContainers = (int) containers.stream()
                .filter(container -> hasMultipleNetworks(container.networksProperty().get()))
                .count();
        // Counts images, not containers: an image used by several containers still adds one.
        int assignedImages = countImagesInUse(containers, images);
        int taggedImages = (int) images.stream().filter(image -> isTagged(image.tagProperty().get())).count();
        int untaggedImages = Math.max(images.size() - taggedImages, 0);
        // Placeholder repositories map to null and are dropped. `distinct` compares the trimmed
        // text, so names differing only by case count separately.
        int repositories = (int) images.stream()
                .map(image -> normalizeRepository(image.repositoryProperty().get()))
                .filter(repository -> repository != null)
                .distinct()
                .count();
        int labeledVolumes = (int) volumes.stream().filter(volume -> hasValue(volume.labelsProperty().get())).count();
        int localVolumes = (int) volumes.stream()
                .filter(volume -> "local".equalsIgnoreCase(safe(volume.driverProperty().get())))
                .count();
        // A network with a null or blank name trims to "" and is therefore counted as custom.
        int customNetworks = (int) networks.stream()
                .filter(network -> !SYSTEM_NETWORKS.contains(safe(network.nameProperty().get()).toLowerCase(Locale.ROOT)))
                .count();
        // The IPv6 flag is matched as text, accepting "true" or "yes" in any case.
        int ipv6Networks = (int) networks.stream()
                .filter(network -> "true".equalsIgnoreCase(safe(network.ipv6Property().get()))
                        || "yes".equalsIgnoreCase(safe(network.ipv6Property().get())))
                .count();
        // The built-in "bridge" network is excluded by name, so this counts only user-created
        // networks whose driver is "bridge".
        int bridgeNetworks = (int) networks.stream()
                .filter(network -> !SYSTEM_NETWORKS.contains(safe(network.nameProperty().get()).toLowerCase(Locale.ROOT)))
                .filter(network -> "bridge".equalsIgnoreCase(safe(network.driverProperty().get())))
                .count();
        // `countBuilds` matches by substring of the lowercased status, so a status such as
        // "Succeeded (cached)" still counts as succeeded.
        int successfulBuilds = countBuilds(builds, "succeeded");
        int failedBuilds = countBuilds(builds, "failed");
        int runningBuilds = countBuilds(builds, "running");
        int noCacheBuilds = (int) builds.stream().filter(ContainerBuildRow::noCache).count();
        // A heuristic that subtracts failed builds from tagged images without linking builds to
        // images, floored at zero. Five tagged images and 2 failed builds give 3; one tagged image
        // and 3 failed builds give 0.
        int readyCandidates = Math.max(taggedImages - failedBuilds, 0);
        // A meaningful registry-reported version takes precedence over the engine's own version
        // output.
        String versionText = summarizeVersion(versionOutput, registry.version());
        String accountName = hasValue(registry.username()) ? registry.username() : "Guest";
        // Only a status equal to "connected" (ignoring case and surrounding spaces) counts as
        // connected. The raw status text is still what the snapshot displays.
        boolean connected = "connected".equalsIgnoreCase(safe(registry.status()));
        // Containers and builds are not part of this asset total.
        int totalAssets = images.size() + volumes.size() + networks.size();

        // Tone strings ("good", "warn", "info", "neutral", "accent") are chosen per value
        // alongside each label. Runtime Health is "Stable" only when nothing is stopped or paused;
        // restarting and created containers do not affect it.
        return new ContainerDashboardSnapshot(
                runtime.displayName(),
                versionText,
                registry.status(),
                accountName,
                List.of(
                        new ContainerDashboardSnapshot.Metric("Runtime", runtime.displayName()),
                        new ContainerDashboardSnapshot.Metric("Active Workload", runningContainers + "/" + containers.size()),
                        new ContainerDashboardSnapshot.Metric("Cleanup Debt", Integer.toString(cleanupCandidates)),
                        new ContainerDashboardSnapshot.Metric("Images In Use", ratio(assignedImages, images.size())),
                        new ContainerDashboardSnapshot.Metric("Published", Integer.toString(runningPublishingContainers)),
                        new ContainerDashboardSnapshot.Metric("Build Ready", Integer.toString(readyCandidates))
                ),
                List.of(
                        new ContainerDashboardSnapshot.Tile(
                                "Runtime Health",
                                stoppedContainers == 0 && pausedContainers == 0 ? "Stable" : "Attention",
                                runningContainers + " running, " + stoppedContainers + " stopped, " + pausedContainers + " paused",
                                stoppedContainers == 0 && pausedContainers == 0 ? "good" : "warn"
                        ),
                        new ContainerDashboardSnapshot.Tile(
                                "Exposure",
                                Integer.toString(runningPublishingContainers),
                                runningPublishingContainers == 0
                                        ? "No running containers publish ports"
                                        : runningPublishingContainers + " running containers publish ports",
                                runningPublishingContainers == 0 ? "good" : "info"
                        ),
                        new ContainerDashboardSnapshot.Tile(
                                "Registry",
                                connected ? "Ready" : "Anonymous",
                                connected ? "Authenticated as " + accountName : "docker.io public pull posture",
                                connected ? "good" : "warn"
                        ),
                        new ContainerDashboardSnapshot.Tile(
                                "Cleanup Focus",
                                Integer.toString(cleanupCandidates),
                                stoppedContainers + " stopped, " + pausedContainers + " paused, " + untaggedImages + " untagged",
                                cleanupCandidates == 0 ? "good" : "warn"
                        ),
                        new ContainerDashboardSnapshot.Tile(
                                "Delivery Readiness",
                                Integer.toString(readyCandidates),
                                failedBuilds == 0 ? "Tagged images ready for push or run" : failedBuilds + " failed builds reduce delivery confidence",
                                failedBuilds == 0 ? "good" : "warn"
                        )
                ),
                List.of(
                        new ContainerDashboardSnapshot.ChartDatum("Running", runningContainers),
                        new ContainerDashboardSnapshot.ChartDatum("Stopped", stoppedContainers),
                        new ContainerDashboardSnapshot.ChartDatum("Paused", pausedContainers),
                        new ContainerDashboardSnapshot.ChartDatum("Restarting", restartingContainers),
                        new ContainerDashboardSnapshot.ChartDatum("Created", createdContainers)
                ),
                List.of(
                        new ContainerDashboardSnapshot.ChartDatum("Containers", containers.size()),
                        new ContainerDashboardSnapshot.ChartDatum("Images", images.size()),
                        new ContainerDashboardSnapshot.ChartDatum("Volumes", volumes.size()),
                        new ContainerDashboardSnapshot.ChartDatum("Networks", networks.size()),
                        new ContainerDashboardSnapshot.ChartDatum("Published", runningPublishingContainers)
                ),
                List.of(
                        new ContainerDashboardSnapshot.ChartDatum("In Use", assignedImages),
                        new ContainerDashboardSnapshot.ChartDatum("Tagged", taggedImages),
                        new ContainerDashboardSnapshot.ChartDatum("Untagged", untaggedImages),
                        new ContainerDashboardSnapshot.ChartDatum("Repositories", repositories)
                ),
                List.of(
                        new ContainerDashboardSnapshot.ChartDatum("Succeeded", successfulBuilds),
                        new ContainerDashboardSnapshot.ChartDatum("Failed", failedBuilds),
                        new ContainerDashboardSnapshot.ChartDatum("Running", runningBuilds),
                        new ContainerDashboardSnapshot.ChartDatum("No Cache", noCacheBuilds)
                ),
                List.of(
                        new ContainerDashboardSnapshot.Detail("Runtime", runtime.displayName(), "Active container engine", "info"),
                        new ContainerDashboardSnapshot.Detail("Engine Version", versionText, "Detected runtime version", "neutral"),
                        new ContainerDashboardSnapshot.Detail("Registry Access", registry.status(), "Primary registry posture", connected ? "good" : "warn"),
                        new ContainerDashboardSnapshot.Detail("Registry User", accountName, "Authenticated identity", connected ? "good" : "neutral"),
                        new ContainerDashboardSnapshot.Detail("Published Runtime", Integer.toString(runningPublishingContainers), "Running containers with external reachability", runningPublishingContainers == 0 ? "good" : "info"),
                        new ContainerDashboardSnapshot.Detail("Asset Footprint", Integer.toString(totalAssets), "Images, volumes, and networks in inventory", "accent"),
                        new ContainerDashboardSnapshot.Detail("Image Coverage", ratio(assignedImages, images.size()), "Images currently backing live or stopped containers", assignedImages == 0 ? "neutral" : "good")
                ),
                List.of(
                        new ContainerDashboardSnapshot.Detail("Stopped Containers", Integer.toString(stoppedContainers), "Cleanup candidates left on the host", stoppedContainers == 0 ? "good" : "warn"),
                        new ContainerDashboardSnapshot.Detail("Paused Containers", Integer.toString(pausedContainers), "Containers intentionally or unexpectedly paused", pausedContainers == 0 ? "good" : "info"),
                        new ContainerDashboardSnapshot.Detail("Untagged Images", Integer.toString(untaggedImages), "Dangling image references", untaggedImages == 0 ? "good" : "warn"),
                        new ContainerDashboardSnapshot.Detail("Multi-network Containers", Integer.toString(multiNetworkContainers), "Containers attached to more than one network", multiNetworkContainers == 0 ? "neutral" : "info"),
                        new ContainerDashboardSnapshot.Detail("Custom Networks", Integer.toString(customNetworks), "User-created network segmentation", customNetworks == 0 ? "neutral" : "info"),
                        new ContainerDashboardSnapshot.Detail("IPv6 Networks", Integer.toString(ipv6Networks), "Networks with IPv6 enabled", ipv6Networks == 0 ? "neutral" : "accent"),
                        new ContainerDashboardSnapshot.Detail("Bridge Segments", Integer.toString(bridgeNetworks), "Custom bridge-style networks for runtime isolation", bridgeNetworks == 0 ? "neutral" : "info"),
                        new ContainerDashboardSnapshot.Detail("Labeled Volumes", Integer.toString(labeledVolumes), "Volumes carrying metadata or ownership labels", labeledVolumes == 0 ? "neutral" : "good")
                ),
                List.of(
                        new ContainerDashboardSnapshot.Detail("Tracked Builds", Integer.toString(builds.size()), "Build records available to the Docker delivery view", "info"),
                        new ContainerDashboardSnapshot.Detail("Successful Builds", Integer.toString(successfulBuilds), "Completed without runtime errors", successfulBuilds == 0 ? "neutral" : "good"),
                        new ContainerDashboardSnapshot.Detail("Failed Builds", Integer.toString(failedBuilds), "Investigate and rebuild candidates", failedBuilds == 0 ? "good" : "warn"),
                        new ContainerDashboardSnapshot.Detail("Running Builds", Integer.toString(runningBuilds), "Active build operations", runningBuilds == 0 ? "neutral" : "accent"),
                        new ContainerDashboardSnapshot.Detail("No-cache Builds", Integer.toString(noCacheBuilds), "Fresh rebuilds without cache reuse", noCacheBuilds == 0 ? "neutral" : "info"),
                        new ContainerDashboardSnapshot.Detail("Local Volumes", Integer.toString(localVolumes), "Volumes using the local driver", localVolumes == 0 ? "neutral" : "accent"),
                        new ContainerDashboardSnapshot.Detail("Delivery Candidates", Integer.toString(readyCandidates), "Tagged images with recent build posture suitable for push", readyCandidates == 0 ? "neutral" : "good")
                ),
                List.of(
                        new ContainerDashboardSnapshot.Highlight(
                                "Runtime Posture",
                                runningContainers + " of " + containers.size() + " containers are active, with "
                                        + runningPublishingContainers + " currently publishing ports and "
                                        + multiNetworkContainers + " attached to multiple networks.",
                                runningPublishingContainers == 0 ? "good" : "info"
                        ),
                        new ContainerDashboardSnapshot.Highlight(
                                "Cleanup Focus",
                                cleanupCandidates == 0
                                        ? "No immediate cleanup debt is visible across containers and images."
                                        : stoppedContainers + " stopped containers, " + pausedContainers + " paused containers, and " + untaggedImages + " untagged images are the main cleanup targets on this host.",
                                cleanupCandidates == 0 ? "good" : "warn"
                        ),
                        new ContainerDashboardSnapshot.Highlight(
                                "Delivery Signal",
                                builds.size() + " tracked builds, " + failedBuilds + " failed records, and "
                                        + readyCandidates + " delivery-ready image candidates are available.",
                                failedBuilds == 0 ? "good" : "warn"
                        )
                ),
                List.of(
                        new ContainerDashboardSnapshot.QuickLink("DockerContainers", "Containers", Integer.toString(containers.size()), runningContainers + " active, " + stoppedContainers + " stopped", stoppedContainers > 0 ? "warn" : "good"),
                        new ContainerDashboardSnapshot.QuickLink("DockerImages", "Images", Integer.toString(images.size()), assignedImages + " backing current containers", assignedImages == 0 ? "neutral" : "accent"),
                        new ContainerDashboardSnapshot.QuickLink("DockerVolumes", "Volumes", Integer.toString(volumes.size()), localVolumes + " local-driver volumes", "good"),
                        new ContainerDashboardSnapshot.QuickLink("DockerNetworks", "Networks", Integer.toString(networks.size()), customNetworks + " custom segments available", customNetworks == 0 ? "neutral" : "info"),
                        new ContainerDashboardSnapshot.QuickLink("DockerBuilds", "Builds", Integer.toString(builds.size()), failedBuilds + " failed, " + runningBuilds + " running", failedBuilds > 0 ? "warn" : "good"),
                        new ContainerDashboardSnapshot.QuickLink("DockerHub", "Docker Hub", connected ? accountName : "Guest", connected ? "Registry session ready for push/pull" : "Anonymous registry browsing and pull", connected ? "good" : "accent")
                )
        );
    }

    /**
     * The negation of the `isTagged` test used for `taggedImages`, so this always equals
     * `untaggedImages`.
     */
    private int untaggedCount(List<DockerImageRow> images) {
        return (int) images.stream().filter(image -> !isTagged(image.tagProperty().get())).count();
    }

    /**
     * Checks every image against every container, so the cost grows with images times containers.
     * Each image adds at most one to the count.
     */
    private int countImagesInUse(List<DockerContainerRow> containers, List<DockerImageRow> images) {
        return (int) images.stream()
                .map(DockerImageRow::reference)
                .filter(reference -> containers.stream().anyMatch(container -> sameImageReference(container.image(), reference)))
                .count();
    }

    /**
     * Tries looser matches in turn. Equal text ignoring case matches. A left side of the form
     * "web@abc" matches right "web" through the case-sensitive digest-prefix test. Right equal to
     * left with its digest removed matches. Finally both sides are compared with digests removed
     * and ":latest" added where no tag is present, so "web" matches "web:latest". The container
     * reference is passed as left and the image reference as right.
     */
    private boolean sameImageReference(String leftReference, String rightReference) {
        String left = safe(leftReference);
        String right = safe(rightReference);
        // Blank references never match, so containers with no recorded image cannot mark any image
        // as in use.
        if (left.isBlank() || right.isBlank()) {
            return false;
        }
        return left.equalsIgnoreCase(right)
                || left.startsWith(right + '@')
                || right.equalsIgnoreCase(stripDigest(left))
                || withDefaultTag(stripDigest(left)).equalsIgnoreCase(withDefaultTag(stripDigest(right)));
    }

    /**
     * Adds ":latest" only when `stripTag` finds no tag. "app:1.2" stays as is, while
     * "registry:5000/app" becomes "registry:5000/app:latest" because its colon sits before the
     * last slash.
     */
    private String withDefaultTag(String reference) {
        return stripTag(reference).equals(reference) ? reference + ":latest" : reference;
    }

    /**
     * Cuts at the first '@'; a reference without one is returned unchanged.
     */
    private String stripDigest(String reference) {
        int digestIndex = reference.indexOf('@');
        return digestIndex >= 0 ? reference.substring(0, digestIndex) : reference;
    }

    /**
     * The digest is removed first because digests may themselves contain a colon. A colon counts
     * as a tag separator only if it comes after the last slash, which keeps a registry host's port
     * from being read as a tag.
     */
    private String stripTag(String reference) {
        String withoutDigest = stripDigest(reference);
        int slash = withoutDigest.lastIndexOf('/');
        int colon = withoutDigest.lastIndexOf(':');
        return colon > slash ? withoutDigest.substring(0, colon) : withoutDigest;
    }

    /**
     * Exact state match ignoring case and surrounding spaces, unlike `countBuilds`, which matches
     * by substring.
     */
    private int countContainers(List<DockerContainerRow> containers, String state) {
        return (int) containers.stream()
                .filter(container -> state.equalsIgnoreCase(safe(container.stateProperty().get())))
                .count();
    }

    private int countBuilds(List<ContainerBuildRow> builds, String status) {
        return (int) builds.stream()
                .filter(build -> safe(build.statusProperty().get()).toLowerCase(Locale.ROOT).contains(status))
                .count();
    }

    private boolean isTagged(String tag) {
        String value = safe(tag);
        return !value.isBlank() && !"<none>".equalsIgnoreCase(value) && !"--".equals(value);
    }

    /**
     * Returns null for placeholder values so the repository stream can filter them out before
     * `distinct`.
     */
    private String normalizeRepository(String repository) {
        String value = safe(repository);
        if (value.isBlank() || "<none>".equalsIgnoreCase(value) || "--".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * One comma means at least two entries: "a,b" is true and "a" is false.
     */
    private boolean hasMultipleNetworks(String networks) {
        String value = safe(networks);
        return hasValue(value) && value.contains(",");
    }

    private boolean hasValue(String value) {
        String trimmed = safe(value);
        return !trimmed.isBlank()
                && !"--".equals(trimmed)
                && !"<none>".equalsIgnoreCase(trimmed)
                && !"n/a".equalsIgnoreCase(trimmed);
    }

    /**
     * Formats as "numerator/denominator", for example ratio(3, 8) gives "3/8". A zero or negative
     * denominator is shown as "/0".
     */
    private String ratio(int numerator, int denominator) {
        if (denominator <= 0) {
            return numerator + "/0";
        }
        return numerator + "/" + denominator;
    }

    /**
     * Converts null to "" and trims, so the callers' equality and blank checks ignore surrounding
     * whitespace.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Tries each source in order: a meaningful registry version, then "--" for empty output, then
     * the first "Version:" line, then a truncated copy of the raw output.
     */
    private String summarizeVersion(String versionOutput, String registryVersion) {
        if (hasValue(registryVersion)) {
            return registryVersion;
        }

        String output = safe(versionOutput);
        if (output.isBlank()) {
            return "--";
        }

        // `\R` matches any line break, so output with "\r\n" or "\n" is split the same way. Each
        // line is trimmed, so an indented line such as "  Version: 1.2.3" yields "1.2.3", and the
        // first such line wins.
        for (String line : output.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Version:")) {
                return trimmed.substring("Version:".length()).trim();
            }
        }

        // When no "Version:" line exists, output longer than 32 characters is cut to its first 32
        // and re-trimmed; shorter output is returned whole.
        return output.length() > 32 ? output.substring(0, 32).trim() : output;
    }
}
