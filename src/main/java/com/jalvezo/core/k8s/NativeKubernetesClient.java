/*
 * Wraps a fabric8 KubernetesClient and turns cluster objects into the application's PodDto and
 * DeploymentDto records. The list methods run through CompletableFuture.supplyAsync with no
 * executor, so they use the common ForkJoinPool. Each one catches every exception and completes
 * with an empty list or "--" instead of failing. The watch methods register fabric8 watchers that
 * convert each event with the same toPodDto and toDeploymentDto mappers and pass it to the
 * caller's callbacks. In every list and watch method, a null, blank or case-insensitive "all"
 * namespace selects all namespaces.
 */
package com.jalvezo.core.k8s;

import com.jalvezo.core.kubectl.dto.DeploymentDto;
import com.jalvezo.core.kubectl.dto.PodDto;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.VersionInfo;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.AnyNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native Kubernetes client implementation using fabric8 Kubernetes Client.
 */
public class NativeKubernetesClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NativeKubernetesClient.class);

    /**
     * Shared by every list and watch call on this instance, and closed by close.
     */
    private final KubernetesClient client;

    public NativeKubernetesClient() {
        // With no client supplied, the fabric8 builder takes its configuration from the
        // environment, such as the kubeconfig.
        this(new KubernetesClientBuilder().build());
    }

    /**
     * The supplied client becomes owned by this wrapper, and close will close it.
     */
    public NativeKubernetesClient(KubernetesClient client) {
        this.client = client;
    }

    /**
     * Checks if the client is connected to a cluster.
     */
    public boolean isConnected() {
        try {
            // Runs on the calling thread and blocks for one request to the API server. Any error,
            // such as an unreachable cluster, is logged at debug level and reported as false.
            return client.getKubernetesVersion() != null;
        } catch (Exception e) {
            log.debug("Cluster connection check failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns server version string.
     */
    public CompletableFuture<String> getServerVersion() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                VersionInfo versionInfo = client.getKubernetesVersion();
                // "--" is returned both when the server sends no version and when the request
                // fails, so callers cannot tell the two cases apart.
                return versionInfo != null ? versionInfo.getGitVersion() : "--";
            } catch (Exception e) {
                return "--";
            }
        });
    }

    /**
     * Lists all namespaces.
     */
    public CompletableFuture<List<String>> listNamespaces() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The names are sorted so the result order does not depend on the order the server
                // returns them in.
                return client.namespaces().list().getItems().stream()
                        .map(ns -> ns.getMetadata().getName())
                        .sorted()
                        .toList();
            } catch (Exception e) {
                log.error("Failed to list namespaces", e);
                return Collections.emptyList();
            }
        });
    }

    /**
     * Lists pods in a namespace. Use "all" or null for all namespaces.
     */
    public CompletableFuture<List<PodDto>> listPods(String namespace) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<Pod> pods;
                // Example: "ALL", "" and null all take the any-namespace branch, while "default"
                // lists only that namespace.
                if (namespace == null || namespace.isBlank() || "all".equalsIgnoreCase(namespace)) {
                    pods = client.pods().inAnyNamespace().list().getItems();
                } else {
                    pods = client.pods().inNamespace(namespace).list().getItems();
                }

                List<PodDto> dtos = new ArrayList<>();
                for (Pod pod : pods) {
                    dtos.add(toPodDto(pod));
                }
                return dtos;
            } catch (Exception e) {
                log.error("Failed to list pods in namespace {}", namespace, e);
                // A failure completes the future normally with an empty list, so the caller sees
                // the same result as for a namespace with no pods.
                return Collections.emptyList();
            }
        });
    }

    /**
     * Lists deployments in a namespace. Use "all" or null for all namespaces.
     */
    public CompletableFuture<List<DeploymentDto>> listDeployments(String namespace) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<Deployment> deployments;
                // Uses the same namespace rule as listPods.
                if (namespace == null || namespace.isBlank() || "all".equalsIgnoreCase(namespace)) {
                    deployments = client.apps().deployments().inAnyNamespace().list().getItems();
                } else {
                    deployments = client.apps().deployments().inNamespace(namespace).list().getItems();
                }

                List<DeploymentDto> dtos = new ArrayList<>();
                for (Deployment dep : deployments) {
                    dtos.add(toDeploymentDto(dep));
                }
                return dtos;
            } catch (Exception e) {
                log.error("Failed to list deployments in namespace {}", namespace, e);
                return Collections.emptyList();
            }
        });
    }

    /**
     * Watches Pod changes in a namespace.
     */
    public Watch watchPods(String namespace, Consumer<PodDto> onUpdate, Consumer<String> onDelete) {
        AnyNamespaceOperation<Pod, PodList, PodResource> op;
        if (namespace == null || namespace.isBlank() || "all".equalsIgnoreCase(namespace)) {
            op = client.pods().inAnyNamespace();
        } else {
            op = client.pods().inNamespace(namespace);
        }

        // The returned Watch stays open until the caller closes it. The callbacks below run on
        // fabric8's watch threads, not on the caller's thread.
        return op.watch(new Watcher<>() {
            @Override
            public void eventReceived(Action action, Pod resource) {
                // Only DELETED goes to onDelete, and it passes just the resource name. Every other
                // action goes to onUpdate as a full PodDto. Either callback may be null, and
                // events of that kind are then dropped.
                if (action == Action.DELETED) {
                    if (onDelete != null && resource.getMetadata() != null) {
                        onDelete.accept(resource.getMetadata().getName());
                    }
                } else {
                    if (onUpdate != null) {
                        onUpdate.accept(toPodDto(resource));
                    }
                }
            }

            @Override
            public void onClose(WatcherException cause) {
                // A null cause means a normal close, which is not logged.
                if (cause != null) {
                    log.warn("Pod watcher closed with error: {}", cause.getMessage());
                }
            }
        });
    }

    /**
     * Watches Deployment changes in a namespace.
     */
    public Watch watchDeployments(String namespace, Consumer<DeploymentDto> onUpdate, Consumer<String> onDelete) {
        AnyNamespaceOperation<Deployment, DeploymentList, RollableScalableResource<Deployment>> op;
        if (namespace == null || namespace.isBlank() || "all".equalsIgnoreCase(namespace)) {
            op = client.apps().deployments().inAnyNamespace();
        } else {
            op = client.apps().deployments().inNamespace(namespace);
        }

        return op.watch(new Watcher<>() {
            @Override
            public void eventReceived(Action action, Deployment resource) {
                // Routes events the same way as watchPods: DELETED passes only the name, and every
                // other action passes a mapped DeploymentDto.
                if (action == Action.DELETED) {
                    if (onDelete != null && resource.getMetadata() != null) {
                        onDelete.accept(resource.getMetadata().getName());
                    }
                } else {
                    if (onUpdate != null) {
                        onUpdate.accept(toDeploymentDto(resource));
                    }
                }
            }

            @Override
            public void onClose(WatcherException cause) {
                if (cause != null) {
                    log.warn("Deployment watcher closed with error: {}", cause.getMessage());
                }
            }
        });
    }

    /**
     * Returns the underlying fabric8 KubernetesClient for advanced operations.
     */
    public KubernetesClient getUnderlyingClient() {
        return client;
    }

    @Override
    public void close() {
        // The null check covers a null client passed to the second constructor.
        if (client != null) {
            client.close();
        }
    }

    private PodDto toPodDto(Pod pod) {
        // Each field falls back to a placeholder when its part of the object is missing: "-" for
        // namespace, name and age, "Unknown" for phase, and 0 for the counts.
        String ns = pod.getMetadata() != null ? pod.getMetadata().getNamespace() : "-";
        String name = pod.getMetadata() != null ? pod.getMetadata().getName() : "-";
        String phase = pod.getStatus() != null && pod.getStatus().getPhase() != null ? pod.getStatus().getPhase() : "Unknown";

        // Counts the containers declared in the spec. Ready containers are counted separately from
        // the statuses below.
        int totalContainers = pod.getSpec() != null && pod.getSpec().getContainers() != null
                ? pod.getSpec().getContainers().size() : 0;

        int readyContainers = 0;
        int restartCount = 0;
        if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
            for (ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
                // getReady returns a Boolean that may be null, and Boolean.TRUE.equals counts null
                // as not ready.
                if (Boolean.TRUE.equals(cs.getReady())) {
                    readyContainers++;
                }
                if (cs.getRestartCount() != null) {
                    restartCount += cs.getRestartCount();
                }
            }
        }
        // Example: three containers in the spec, two of them ready, with restart counts 1 and 2,
        // give readyStr "2/3" and restartCount 3.
        String readyStr = readyContainers + "/" + totalContainers;

        String age = "-";
        if (pod.getMetadata() != null && pod.getMetadata().getCreationTimestamp() != null) {
            // age holds the raw creation timestamp string from the metadata, not an elapsed
            // duration.
            age = pod.getMetadata().getCreationTimestamp();
        }

        return new PodDto(ns, name, phase, String.valueOf(restartCount), readyStr, age);
    }

    private DeploymentDto toDeploymentDto(Deployment dep) {
        String ns = dep.getMetadata() != null ? dep.getMetadata().getNamespace() : "-";
        String name = dep.getMetadata() != null ? dep.getMetadata().getName() : "-";

        // Missing replica counts become 0, so a deployment with no status reports 0 ready, updated
        // and available.
        int desired = dep.getSpec() != null && dep.getSpec().getReplicas() != null
                ? dep.getSpec().getReplicas() : 0;
        int ready = dep.getStatus() != null && dep.getStatus().getReadyReplicas() != null
                ? dep.getStatus().getReadyReplicas() : 0;
        int updated = dep.getStatus() != null && dep.getStatus().getUpdatedReplicas() != null
                ? dep.getStatus().getUpdatedReplicas() : 0;
        int available = dep.getStatus() != null && dep.getStatus().getAvailableReplicas() != null
                ? dep.getStatus().getAvailableReplicas() : 0;

        String image = "-";
        if (dep.getSpec() != null && dep.getSpec().getTemplate() != null
                && dep.getSpec().getTemplate().getSpec() != null
                && dep.getSpec().getTemplate().getSpec().getContainers() != null
                && !dep.getSpec().getTemplate().getSpec().getContainers().isEmpty()) {
            // Only the first container's image is reported, even when the pod template declares
            // several.
            image = dep.getSpec().getTemplate().getSpec().getContainers().get(0).getImage();
        }

        String age = "-";
        if (dep.getMetadata() != null && dep.getMetadata().getCreationTimestamp() != null) {
            age = dep.getMetadata().getCreationTimestamp();
        }

        // Labels fall back to an empty map, so the record never receives null labels.
        Map<String, String> labels = dep.getMetadata() != null && dep.getMetadata().getLabels() != null
                ? dep.getMetadata().getLabels()
                : Collections.emptyMap();

        return new DeploymentDto(ns, name, desired, ready, updated, available, image, age, labels);
    }
}
