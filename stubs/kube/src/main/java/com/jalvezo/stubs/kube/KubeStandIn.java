/*
 * Answers Kubernetes API requests from an in-memory store rather than a cluster. Each request goes
 * to StandInDispatcher.dispatch, which turns a protobuf body into JSON and answers the fixed
 * discovery paths itself. Resource paths are split up by ResPath and then checked against the
 * built-in and CRD resource lists. Storage is handed to the fabric8 CRUD dispatcher, and writes
 * that come from requests hold one lock while they read and store.
 */
package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.Dispatcher;
import io.fabric8.mockwebserver.http.Headers;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;
import io.fabric8.mockwebserver.dsl.HttpMethod;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Kubernetes API server (kube-apiserver), for the program's `kubectl` calls and its
 * fabric8 client. No cluster can be had on this machine: this plain-HTTP server on 127.0.0.1 keeps
 * objects in memory through fabric8's {@code kubernetes-server-mock} in CRUD mode and adds what a
 * real API server answers and the mock doesn't:
 * <ul>
 *   <li>discovery ({@code /api}, {@code /apis}, each group version's resource list with kinds, verbs
 *       and short names; CRDs that were applied appear as their own groups), {@code /version},
 *       {@code /healthz}, and an OpenAPI v3 index that tells {@code kubectl} the server validates
 *       fields itself (so {@code kubectl apply} needs no client-side schema);</li>
 *   <li>server-side tables ({@code kubectl get} prints the usual columns), field selectors, the four
 *       patch types ({@code kubectl apply} twice on one object creates, then patches), server-side
 *       apply, and dry runs ({@code kubectl diff}, {@code --dry-run=server}) that store nothing;</li>
 *   <li>protobuf request bodies: the objects that {@code kubectl} makes through typed clients
 *       ({@code create namespace}, {@code create job --from}, {@code create token}, {@code auth can-i} …)
 *       arrive as {@code application/vnd.kubernetes.protobuf} and are read into JSON (see
 *       {@link Protobuf}); answers are always JSON;</li>
 *   <li>a Secret's {@code stringData} goes into its {@code data}, base64-encoded, on every write;</li>
 *   <li>subresources: {@code scale}, {@code status}, pod {@code log}, pod {@code eviction}
 *       (drain), {@code metrics.k8s.io} for {@code kubectl top}, self-subject access and rules
 *       reviews ({@code auth can-i}), self-subject review ({@code auth whoami});</li>
 *   <li>what controllers would do, just enough for the screens: objects get a ready status
 *       (pods run on the node, workloads report their replicas ready, services get a cluster IP,
 *       claims are bound, Services get Endpoints of their pods), events as a scheduler and kubelet
 *       record them, and a Deployment gets a ReplicaSet per pod-template revision, so that
 *       {@code rollout history/undo/restart/status} work. No pods are made for workloads: pods are
 *       only those that were applied. A pod's phase may be given in its status ({@code Pending},
 *       {@code Failed} …); the annotation {@code stubs.jalvezo.com/not-ready} makes it unready and
 *       {@code stubs.jalvezo.com/log} gives its log's text.</li>
 * </ul>
 * It starts as a fresh cluster does: namespaces {@code default}, {@code kube-system},
 * {@code kube-public}, {@code kube-node-lease}, one Ready node {@code stub-node}, and the
 * {@code kubernetes} service in {@code default}. Exec, attach and port-forward reach a kubelet and
 * are answered with an error; a plain HTTP watch ({@code kubectl get -w}) ends after two seconds
 * without events, while the fabric8 client's WebSocket watches get live events. No OpenAPI schemas
 * ({@code kubectl explain} has nothing to show). Started by {@code stubs/kube/start}.
 */
public final class KubeStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String NODE_NAME = "stub-node";
    static final String K8S_VERSION = "v1.32.4";

    /** Held so that its level stays: the mock logs each request at INFO otherwise. */
    private static final java.util.logging.Logger MOCK_LOG = java.util.logging.Logger.getLogger("io.fabric8.mockwebserver");

    public static void main(String[] args) throws Exception {
        if (System.getenv("JALVEZO_KUBE_DEBUG") == null) {
            MOCK_LOG.setLevel(java.util.logging.Level.WARNING);
        }
        String host = "127.0.0.1";
        int port = Integer.parseInt(args.length > 0 ? args[0] : env("JALVEZO_KUBE_PORT", "18080"));
        KubernetesCrudDispatcher crud = new KubernetesCrudDispatcher(new ArrayList<>());
        StandInDispatcher dispatcher = new StandInDispatcher(crud, host + ":" + port);
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(),
                new HashMap<>(), dispatcher, false);
        server.start(InetAddress.getByName(host), port);
        dispatcher.seed();
        System.out.println("Kubernetes API stand-in listening on http://" + host + ":" + port);
        if (args.length > 1) {
            Files.writeString(Path.of(args[1]), "ready\n");
        }
        Thread.currentThread().join();
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    /** One resource that discovery lists. */
    record Res(String group, String version, String name, String singular, String kind, boolean namespaced,
               String verbs, String shortNames, String subresources, String categories) {
        String groupVersion() {
            return group.isEmpty() ? version : group + "/" + version;
        }

        String apiVersion() {
            return groupVersion();
        }

        String prefix() {
            return group.isEmpty() ? "/api/" + version : "/apis/" + group + "/" + version;
        }
    }

    static final String RW = "create,delete,deletecollection,get,list,patch,update,watch";
    static final String RO = "get,list";

    /** The built-in resources that the program reads (and their usual neighbours). */
    static final List<Res> BUILTIN = List.of(
            new Res("", "v1", "pods", "pod", "Pod", true, RW, "po", "log,status,eviction,exec,attach,portforward,binding,ephemeralcontainers", "all"),
            new Res("", "v1", "services", "service", "Service", true, RW, "svc", "status,proxy", "all"),
            new Res("", "v1", "namespaces", "namespace", "Namespace", false, "create,delete,get,list,patch,update,watch", "ns", "status,finalize", ""),
            new Res("", "v1", "nodes", "node", "Node", false, RW, "no", "status,proxy", ""),
            new Res("", "v1", "configmaps", "configmap", "ConfigMap", true, RW, "cm", "", ""),
            new Res("", "v1", "secrets", "secret", "Secret", true, RW, "", "", ""),
            new Res("", "v1", "serviceaccounts", "serviceaccount", "ServiceAccount", true, RW, "sa", "token", ""),
            new Res("", "v1", "persistentvolumeclaims", "persistentvolumeclaim", "PersistentVolumeClaim", true, RW, "pvc", "status", ""),
            new Res("", "v1", "persistentvolumes", "persistentvolume", "PersistentVolume", false, RW, "pv", "status", ""),
            new Res("", "v1", "events", "event", "Event", true, RW, "ev", "", ""),
            new Res("", "v1", "endpoints", "endpoints", "Endpoints", true, RW, "ep", "", ""),
            new Res("", "v1", "replicationcontrollers", "replicationcontroller", "ReplicationController", true, RW, "rc", "scale,status", "all"),
            new Res("", "v1", "resourcequotas", "resourcequota", "ResourceQuota", true, RW, "quota", "status", ""),
            new Res("", "v1", "limitranges", "limitrange", "LimitRange", true, RW, "limits", "", ""),
            new Res("", "v1", "podtemplates", "podtemplate", "PodTemplate", true, RW, "", "", ""),
            new Res("apps", "v1", "deployments", "deployment", "Deployment", true, RW, "deploy", "scale,status", "all"),
            new Res("apps", "v1", "statefulsets", "statefulset", "StatefulSet", true, RW, "sts", "scale,status", "all"),
            new Res("apps", "v1", "daemonsets", "daemonset", "DaemonSet", true, RW, "ds", "status", "all"),
            new Res("apps", "v1", "replicasets", "replicaset", "ReplicaSet", true, RW, "rs", "scale,status", "all"),
            new Res("apps", "v1", "controllerrevisions", "controllerrevision", "ControllerRevision", true, RW, "", "", ""),
            new Res("batch", "v1", "jobs", "job", "Job", true, RW, "", "status", "all"),
            new Res("batch", "v1", "cronjobs", "cronjob", "CronJob", true, RW, "cj", "status", "all"),
            new Res("autoscaling", "v2", "horizontalpodautoscalers", "horizontalpodautoscaler", "HorizontalPodAutoscaler", true, RW, "hpa", "status", "all"),
            new Res("policy", "v1", "poddisruptionbudgets", "poddisruptionbudget", "PodDisruptionBudget", true, RW, "pdb", "status", ""),
            new Res("networking.k8s.io", "v1", "ingresses", "ingress", "Ingress", true, RW, "ing", "status", ""),
            new Res("networking.k8s.io", "v1", "ingressclasses", "ingressclass", "IngressClass", false, RW, "", "", ""),
            new Res("networking.k8s.io", "v1", "networkpolicies", "networkpolicy", "NetworkPolicy", true, RW, "netpol", "", ""),
            new Res("discovery.k8s.io", "v1", "endpointslices", "endpointslice", "EndpointSlice", true, RW, "", "", ""),
            new Res("storage.k8s.io", "v1", "storageclasses", "storageclass", "StorageClass", false, RW, "sc", "", ""),
            new Res("storage.k8s.io", "v1", "volumeattachments", "volumeattachment", "VolumeAttachment", false, RW, "", "status", ""),
            new Res("storage.k8s.io", "v1", "csidrivers", "csidriver", "CSIDriver", false, RW, "", "", ""),
            new Res("storage.k8s.io", "v1", "csinodes", "csinode", "CSINode", false, RW, "", "", ""),
            new Res("rbac.authorization.k8s.io", "v1", "roles", "role", "Role", true, RW, "", "", ""),
            new Res("rbac.authorization.k8s.io", "v1", "rolebindings", "rolebinding", "RoleBinding", true, RW, "", "", ""),
            new Res("rbac.authorization.k8s.io", "v1", "clusterroles", "clusterrole", "ClusterRole", false, RW, "", "", ""),
            new Res("rbac.authorization.k8s.io", "v1", "clusterrolebindings", "clusterrolebinding", "ClusterRoleBinding", false, RW, "", "", ""),
            new Res("apiextensions.k8s.io", "v1", "customresourcedefinitions", "customresourcedefinition", "CustomResourceDefinition", false, RW, "crd,crds", "status", ""),
            new Res("scheduling.k8s.io", "v1", "priorityclasses", "priorityclass", "PriorityClass", false, RW, "pc", "", ""),
            new Res("coordination.k8s.io", "v1", "leases", "lease", "Lease", true, RW, "", "", ""),
            new Res("events.k8s.io", "v1", "events", "event", "Event", true, RW, "ev", "", ""),
            new Res("metrics.k8s.io", "v1beta1", "nodes", "", "NodeMetrics", false, RO, "", "", ""),
            new Res("metrics.k8s.io", "v1beta1", "pods", "", "PodMetrics", true, RO, "", "", ""),
            new Res("authorization.k8s.io", "v1", "selfsubjectaccessreviews", "", "SelfSubjectAccessReview", false, "create", "", "", ""),
            new Res("authorization.k8s.io", "v1", "selfsubjectrulesreviews", "", "SelfSubjectRulesReview", false, "create", "", "", ""),
            new Res("authentication.k8s.io", "v1", "selfsubjectreviews", "", "SelfSubjectReview", false, "create", "", "", "")
    );

    static final class StandInDispatcher extends Dispatcher {
        private final KubernetesCrudDispatcher crud;
        private final String address;
        private final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        private final Object writeLock = new Object();

        StandInDispatcher(KubernetesCrudDispatcher crud, String address) {
            this.crud = crud;
            this.address = address;
        }

        // ------------------------------------------------------------------ seed

        void seed() {
            for (String ns : List.of("default", "kube-system", "kube-public", "kube-node-lease")) {
                ObjectNode o = object("v1", "Namespace", ns, null);
                ((ObjectNode) o.get("metadata")).putObject("labels").put("kubernetes.io/metadata.name", ns);
                create("/api/v1/namespaces", o);
            }
            ObjectNode node = object("v1", "Node", NODE_NAME, null);
            ObjectNode labels = ((ObjectNode) node.get("metadata")).putObject("labels");
            labels.put("kubernetes.io/hostname", NODE_NAME);
            labels.put("kubernetes.io/os", "linux");
            labels.put("kubernetes.io/arch", "amd64");
            labels.put("node-role.kubernetes.io/control-plane", "");
            node.putObject("spec").put("podCIDR", "10.244.0.0/24");
            ObjectNode nst = node.putObject("status");
            ObjectNode cap = nst.putObject("capacity");
            cap.put("cpu", "8").put("memory", "16318924Ki").put("pods", "110").put("ephemeral-storage", "102626232Ki");
            nst.set("allocatable", cap.deepCopy());
            ArrayNode conds = nst.putArray("conditions");
            String since = started.toString();
            String[][] cs = {
                    {"MemoryPressure", "False", "KubeletHasSufficientMemory", "kubelet has sufficient memory available"},
                    {"DiskPressure", "False", "KubeletHasNoDiskPressure", "kubelet has no disk pressure"},
                    {"PIDPressure", "False", "KubeletHasSufficientPID", "kubelet has sufficient PID available"},
                    {"Ready", "True", "KubeletReady", "kubelet is posting ready status"}};
            for (String[] c : cs) {
                conds.addObject().put("type", c[0]).put("status", c[1]).put("lastHeartbeatTime", since)
                        .put("lastTransitionTime", since).put("reason", c[2]).put("message", c[3]);
            }
            ArrayNode addresses = nst.putArray("addresses");
            addresses.addObject().put("type", "InternalIP").put("address", "127.0.0.1");
            addresses.addObject().put("type", "Hostname").put("address", NODE_NAME);
            nst.putObject("daemonEndpoints").putObject("kubeletEndpoint").put("Port", 10250);
            nst.putObject("nodeInfo").put("machineID", "0123456789abcdef0123456789abcdef").put("systemUUID", "00000000-0000-0000-0000-000000000001")
                    .put("bootID", "00000000-0000-0000-0000-000000000002").put("kernelVersion", System.getProperty("os.version"))
                    .put("osImage", "Debian GNU/Linux 12 (bookworm)").put("containerRuntimeVersion", "containerd://1.7.27")
                    .put("kubeletVersion", K8S_VERSION).put("kubeProxyVersion", K8S_VERSION)
                    .put("operatingSystem", "linux").put("architecture", "amd64");
            create("/api/v1/nodes", node);

            ObjectNode svc = object("v1", "Service", "kubernetes", "default");
            ((ObjectNode) svc.get("metadata")).putObject("labels").put("component", "apiserver").put("provider", "kubernetes");
            ObjectNode spec = svc.putObject("spec");
            spec.put("type", "ClusterIP").put("clusterIP", "10.96.0.1");
            spec.putArray("ports").addObject().put("name", "https").put("port", 443).put("protocol", "TCP").put("targetPort", 6443);
            create("/api/v1/namespaces/default/services", svc);
        }

        private static ObjectNode object(String apiVersion, String kind, String name, String namespace) {
            ObjectNode o = JSON.createObjectNode();
            o.put("apiVersion", apiVersion).put("kind", kind);
            ObjectNode m = o.putObject("metadata");
            m.put("name", name);
            if (namespace != null) {
                m.put("namespace", namespace);
            }
            return o;
        }

        private void create(String collectionPath, ObjectNode body) {
            body.with("metadata").put("creationTimestamp", started.toString());
            MockResponse r = crud.handleCreate(request(HttpMethod.POST, collectionPath, body.toString(), "application/json"));
            JsonNode created = parse(bodyOf(r));
            if (created instanceof ObjectNode on) {
                afterWrite(collectionPath + "/" + on.path("metadata").path("name").asText(), on);
            }
        }

        // ------------------------------------------------------------------ dispatch

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            try {
                RecordedRequest json = Protobuf.toJson(request);
                return json == null ? status(415, "UnsupportedMediaType", "the protobuf body of the request could not be read") : route(json);
            } catch (Exception e) {
                e.printStackTrace();
                return status(500, "InternalError", "stand-in: " + e);
            }
        }

        private MockResponse route(RecordedRequest request) {
            String full = request.getPath();
            int q = full.indexOf('?');
            String path = q < 0 ? full : full.substring(0, q);
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> query = parseQuery(q < 0 ? "" : full.substring(q + 1));
            String method = request.getMethod();

            switch (path) {
                case "/", "" -> {
                    ArrayNode paths = JSON.createArrayNode();
                    paths.add("/api").add("/api/v1").add("/apis").add("/healthz").add("/livez").add("/readyz").add("/version").add("/openapi/v3");
                    for (String gv : groupVersions().keySet()) {
                        paths.add("/apis/" + gv);
                    }
                    ObjectNode o = JSON.createObjectNode();
                    o.set("paths", paths);
                    return json(200, o);
                }
                case "/version" -> {
                    ObjectNode v = JSON.createObjectNode();
                    // These version fields are fixed values, whereas a real API server reports the
                    // details of its own build here.
                    v.put("major", "1").put("minor", "32").put("gitVersion", K8S_VERSION)
                            .put("gitCommit", "0000000000000000000000000000000000000000").put("gitTreeState", "clean")
                            .put("buildDate", "2025-04-22T00:00:00Z").put("goVersion", "go1.23.8").put("compiler", "gc")
                            .put("platform", "linux/amd64");
                    return json(200, v);
                }
                case "/healthz", "/livez", "/readyz" -> {
                    return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain").setBody("ok");
                }
                case "/api" -> {
                    ObjectNode o = JSON.createObjectNode();
                    o.put("kind", "APIVersions");
                    o.putArray("versions").add("v1");
                    o.putArray("serverAddressByClientCIDRs").addObject().put("clientCIDR", "0.0.0.0/0").put("serverAddress", address);
                    return json(200, o);
                }
                case "/apis" -> {
                    return json(200, groupList());
                }
                case "/openapi/v2" -> {
                    // A real API server also serves the OpenAPI v2 document at this path, but this
                    // server always answers 404.
                    return status(404, "NotFound", "the server could not find the requested resource");
                }
                case "/openapi/v3" -> {
                    ObjectNode o = JSON.createObjectNode();
                    ObjectNode paths = o.putObject("paths");
                    for (String gv : allGroupVersions().keySet()) {
                        String p = gv.equals("v1") ? "api/v1" : "apis/" + gv;
                        // The hash in each URL is the fixed text "stub", so it never changes as
                        // CRDs come and go, whereas a real API server puts a hash of each
                        // document's content there.
                        paths.putObject(p).put("serverRelativeURL", "/openapi/v3/" + p + "?hash=stub");
                    }
                    return json(200, o);
                }
                default -> {
                }
            }
            if (path.startsWith("/openapi/v3/")) {
                return openApiDoc(path.substring("/openapi/v3/".length()));
            }

            ResPath rp = ResPath.parse(path);
            if (rp == null) {
                return status(404, "NotFound", "the server could not find the requested resource");
            }
            if (rp.resource == null) {
                // /api/v1 or /apis/G/V: the resource list.
                ObjectNode list = resourceList(rp.groupVersion());
                return list == null ? status(404, "NotFound", "the server could not find the requested resource") : json(200, list);
            }
            Res res = findRes(rp.group, rp.version, rp.resource);
            if (res == null) {
                return status(404, "NotFound", "the server could not find the requested resource");
            }
            switch (res.group()) {
                case "metrics.k8s.io" -> {
                    return Metrics.handle(this, rp, query);
                }
                case "authorization.k8s.io", "authentication.k8s.io" -> {
                    return Reviews.handle(request, rp);
                }
                default -> {
                }
            }
            if (rp.subresource != null) {
                return Subresources.handle(this, request, rp, res, query);
            }
            if (method.equals("GET")) {
                if ("true".equals(query.get("watch"))) {
                    return watch(request, full);
                }
                return get(request, rp, res, query);
            }
            if (method.equals("DELETE") && rp.name == null) {
                return deleteCollection(rp, res, query);
            }
            JsonNode deleteOptions = method.equals("DELETE") ? parse(request.getUtf8Body()) : null;
            if (query.containsKey("dryRun") || (deleteOptions != null && deleteOptions.path("dryRun").size() > 0)) {
                return dryRun(request, rp, res);
            }
            return write(request, rp, res);
        }

        /**
         * {@code ?dryRun=All} ({@code kubectl apply --dry-run=server}, {@code kubectl diff}): what
         * the write would give, with nothing stored.
         */
        private MockResponse dryRun(RecordedRequest request, ResPath rp, Res res) {
            JsonNode before = rp.name == null ? null : getObject(rp.mainPath());
            String method = request.getMethod();
            JsonNode result;
            switch (method) {
                case "POST" -> {
                    result = parse(request.getUtf8Body());
                    if (result instanceof ObjectNode o && getObject(rp.collectionPath() + "/" + o.path("metadata").path("name").asText()) != null) {
                        return status(409, "AlreadyExists", res.name() + " \"" + o.path("metadata").path("name").asText() + "\" already exists", res.name(), o.path("metadata").path("name").asText());
                    }
                }
                case "PUT" -> result = parse(request.getUtf8Body());
                case "PATCH" -> {
                    if (before == null && !contentType(request).contains("apply-patch")) {
                        return notFound(res, rp.name);
                    }
                    result = Patches.apply(before, request.getUtf8Body(), contentType(request));
                }
                case "DELETE" -> {
                    return before == null ? notFound(res, rp.name) : json(200, before);
                }
                default -> {
                    return status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
                }
            }
            if (!(result instanceof ObjectNode obj)) {
                return status(400, "BadRequest", "the request body could not be read");
            }
            if (before == null && method.equals("PUT")) {
                return notFound(res, rp.name);
            }
            ObjectNode m = obj.with("metadata");
            if (rp.name != null) {
                m.put("name", rp.name);
            }
            if (res.namespaced() && rp.namespace != null) {
                m.put("namespace", rp.namespace);
            }
            // A new object in a dry run keeps only the uid, creationTimestamp and resourceVersion
            // from its body, so a dry-run create comes back without a generated uid or creation
            // time, which a real API server fills in even on a dry run.
            if (before != null) {
                m.put("uid", before.path("metadata").path("uid").asText());
                m.put("creationTimestamp", before.path("metadata").path("creationTimestamp").asText());
                m.put("resourceVersion", before.path("metadata").path("resourceVersion").asText());
            }
            Defaults.apply(this, res, obj);
            obj.put("apiVersion", res.apiVersion()).put("kind", res.kind());
            return json(before == null ? 201 : 200, obj);
        }

        // ------------------------------------------------------------------ reads

        private MockResponse get(RecordedRequest request, ResPath rp, Res res, Map<String, String> query) {
            MockResponse r = crud.handleGet(rp.mainPath() + labelQuery(query));
            JsonNode body = parse(bodyOf(r));
            if (r.code() == 404 || body == null) {
                return notFound(res, rp.name);
            }
            if (rp.name == null) {
                ObjectNode list = body instanceof ObjectNode on ? on : JSON.createObjectNode();
                list.put("apiVersion", res.apiVersion());
                list.put("kind", res.kind() + "List");
                ObjectNode meta = list.has("metadata") && list.get("metadata").isObject() ? (ObjectNode) list.get("metadata") : list.putObject("metadata");
                if (!meta.has("resourceVersion")) {
                    meta.put("resourceVersion", String.valueOf(crud.requestResourceVersion()));
                }
                ArrayNode items = list.has("items") && list.get("items").isArray() ? (ArrayNode) list.get("items") : list.putArray("items");
                String fieldSelector = query.get("fieldSelector");
                if (fieldSelector != null && !fieldSelector.isBlank()) {
                    for (Iterator<JsonNode> it = items.iterator(); it.hasNext(); ) {
                        if (!FieldSelector.matches(fieldSelector, it.next())) {
                            it.remove();
                        }
                    }
                }
                for (JsonNode item : items) {
                    tidy(item);
                    if (item instanceof ObjectNode io) {
                        io.put("apiVersion", res.apiVersion());
                        io.put("kind", res.kind());
                    }
                }
                sortItems(items);
                if (wantsTable(request)) {
                    return json(200, Tables.table(res, items, tableMeta(meta), "Object".equals(query.get("includeObject"))));
                }
                return json(200, list);
            }
            tidy(body);
            if (wantsTable(request)) {
                ArrayNode one = JSON.createArrayNode().add(body);
                return json(200, Tables.table(res, one, JSON.createObjectNode().put("resourceVersion", body.path("metadata").path("resourceVersion").asText()),
                        "Object".equals(query.get("includeObject"))));
            }
            return json(200, body);
        }

        /** Cluster-scoped objects come back from the mock with {@code metadata.namespace: null}. */
        static void tidy(JsonNode obj) {
            if (obj != null && obj.path("metadata") instanceof ObjectNode m && m.has("namespace") && m.get("namespace").isNull()) {
                m.remove("namespace");
            }
        }

        private static ObjectNode tableMeta(ObjectNode listMeta) {
            ObjectNode m = JSON.createObjectNode();
            m.put("resourceVersion", listMeta.path("resourceVersion").asText(""));
            return m;
        }

        private static void sortItems(ArrayNode items) {
            List<JsonNode> sorted = new ArrayList<>();
            items.forEach(sorted::add);
            sorted.sort((a, b) -> {
                int c = a.path("metadata").path("namespace").asText("").compareTo(b.path("metadata").path("namespace").asText(""));
                return c != 0 ? c : a.path("metadata").path("name").asText("").compareTo(b.path("metadata").path("name").asText(""));
            });
            items.removeAll();
            sorted.forEach(items::add);
        }

        private static boolean wantsTable(RecordedRequest request) {
            String accept = request.getHeader("Accept");
            return accept != null && accept.contains("as=Table");
        }

        private static String labelQuery(Map<String, String> query) {
            String ls = query.get("labelSelector");
            if (ls == null || ls.isBlank()) {
                return "";
            }
            return "?labelSelector=" + java.net.URLEncoder.encode(ls, StandardCharsets.UTF_8);
        }

        /**
         * A plain HTTP watch (kubectl's) is answered with an empty stream that ends after two
         * seconds (a shorter one makes client-go warn of a "very short watch"): the caller lists
         * again. A WebSocket watch (the fabric8 client's) gets the mock's live events.
         */
        private MockResponse watch(RecordedRequest request, String full) {
            String upgrade = request.getHeader("Upgrade");
            if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
                return crud.dispatch(request);
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                    .setBody("\n").setBodyDelay(java.time.Duration.ofSeconds(2));
        }

        JsonNode getObject(String mainPath) {
            MockResponse r = crud.handleGet(mainPath);
            if (r.code() != 200) {
                return null;
            }
            return parse(bodyOf(r));
        }

        List<JsonNode> listObjects(String collectionPath) {
            JsonNode body = parse(bodyOf(crud.handleGet(collectionPath)));
            List<JsonNode> out = new ArrayList<>();
            if (body != null) {
                body.path("items").forEach(out::add);
            }
            return out;
        }

        // ------------------------------------------------------------------ writes

        private MockResponse write(RecordedRequest request, ResPath rp, Res res) {
            String method = request.getMethod();
            synchronized (writeLock) {
                switch (method) {
                    case "POST" -> {
                        if (rp.name != null) {
                            return status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
                        }
                        JsonNode in = parse(request.getUtf8Body());
                        if (!(in instanceof ObjectNode obj)) {
                            return status(400, "BadRequest", "the body of the request was not a JSON object");
                        }
                        String name = obj.path("metadata").path("name").asText("");
                        String generateName = obj.path("metadata").path("generateName").asText("");
                        if (name.isEmpty() && !generateName.isEmpty()) {
                            // The suffix is the base-36 form of the clock's nanoseconds modulo
                            // 16777216, so it is up to five characters, is not random, and is not
                            // checked against a name already stored. A real API server appends
                            // five random characters instead.
                            name = generateName + Long.toString(Math.abs(System.nanoTime()) % 0x1000000, 36);
                            ((ObjectNode) obj.get("metadata")).put("name", name);
                        }
                        if (name.isEmpty()) {
                            return status(422, "Invalid", res.kind() + " \"\" is invalid: metadata.name: Required value: name or generateName is required");
                        }
                        if (res.namespaced() && rp.namespace != null) {
                            if (getObject("/api/v1/namespaces/" + rp.namespace) == null) {
                                return status(404, "NotFound", "namespaces \"" + rp.namespace + "\" not found", "namespaces", rp.namespace);
                            }
                            ((ObjectNode) obj.get("metadata")).put("namespace", rp.namespace);
                        }
                        String mainPath = rp.collectionPath() + "/" + name;
                        if (getObject(mainPath) != null) {
                            return status(409, "AlreadyExists", res.name() + (res.group().isEmpty() ? "" : "." + res.group()) + " \"" + name + "\" already exists", res.name(), name);
                        }
                        Defaults.apply(this, res, obj);
                        MockResponse r = crud.handleCreate(request(HttpMethod.POST, rp.collectionPath(), obj.toString(), "application/json"));
                        return after(r, mainPath, res, null);
                    }
                    case "PUT" -> {
                        JsonNode before = getObject(rp.mainPath());
                        if (before == null) {
                            return notFound(res, rp.name);
                        }
                        JsonNode in = parse(request.getUtf8Body());
                        if (in instanceof ObjectNode obj && rp.namespace != null) {
                            ((ObjectNode) obj.with("metadata")).put("namespace", rp.namespace);
                        }
                        MockResponse r = crud.handleUpdate(request(HttpMethod.PUT, rp.mainPath(), in == null ? request.getUtf8Body() : in.toString(), "application/json"));
                        return after(r, rp.mainPath(), res, before);
                    }
                    case "PATCH" -> {
                        JsonNode before = getObject(rp.mainPath());
                        String ct = contentType(request);
                        if (before == null) {
                            if (ct.contains("apply-patch")) {
                                // Server-side apply of a new object creates it.
                                JsonNode applied = Patches.apply(null, request.getUtf8Body(), ct);
                                if (!(applied instanceof ObjectNode obj)) {
                                    return status(400, "BadRequest", "the applied object could not be read");
                                }
                                obj.with("metadata").put("name", rp.name);
                                if (res.namespaced() && rp.namespace != null) {
                                    obj.with("metadata").put("namespace", rp.namespace);
                                }
                                Defaults.apply(this, res, obj);
                                MockResponse r = crud.handleCreate(request(HttpMethod.POST, rp.collectionPath(), obj.toString(), "application/json"));
                                return after(r, rp.mainPath(), res, null);
                            }
                            return notFound(res, rp.name);
                        }
                        return patchMain(rp.mainPath(), request.getUtf8Body(), ct, res);
                    }
                    case "DELETE" -> {
                        JsonNode before = getObject(rp.mainPath());
                        if (before == null) {
                            return notFound(res, rp.name);
                        }
                        // The object is removed at once even if it lists finalizers, whereas a
                        // real API server keeps such an object with a deletionTimestamp until its
                        // finalizers are cleared.
                        MockResponse r = crud.handleDelete(rp.mainPath());
                        if (r.code() / 100 == 2) {
                            Controllers.afterDelete(this, res, before);
                            return json(200, before);
                        }
                        return r;
                    }
                    default -> {
                        return status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
                    }
                }
            }
        }

        private MockResponse after(MockResponse r, String mainPath, Res res, JsonNode before) {
            if (r.code() / 100 != 2) {
                return r;
            }
            JsonNode now = parse(bodyOf(r));
            if (!(now instanceof ObjectNode obj)) {
                return r;
            }
            if (obj.path("metadata").path("namespace").isNull() && obj.get("metadata") instanceof ObjectNode om) {
                om.remove("namespace");
            }
            ObjectNode fixed = afterWrite(mainPath, obj, before);
            Controllers.afterStored(this, res, fixed, before);
            fixed.put("apiVersion", res.apiVersion());
            fixed.put("kind", res.kind());
            return json(r.code(), fixed);
        }

        ObjectNode afterWrite(String mainPath, ObjectNode obj) {
            return afterWrite(mainPath, obj, null);
        }

        /** Does what a controller would: fills in status (and for a Deployment its ReplicaSets). */
        ObjectNode afterWrite(String mainPath, ObjectNode obj, JsonNode before) {
            Res res = resOf(obj);
            if (res == null) {
                return obj;
            }
            ObjectNode copy = obj.deepCopy();
            Controllers.reconcile(this, res, copy, before);
            if (!copy.equals(obj)) {
                MockResponse r = crud.handleUpdate(request(HttpMethod.PUT, mainPath, copy.toString(), "application/json"));
                JsonNode updated = parse(bodyOf(r));
                if (updated instanceof ObjectNode u) {
                    return u;
                }
            }
            return obj;
        }

        /** Writes an object as a controller would (no defaults), creating or replacing it. */
        void put(String mainPath, ObjectNode obj) {
            if (getObject(mainPath) == null) {
                crud.handleCreate(request(HttpMethod.POST, mainPath.substring(0, mainPath.lastIndexOf('/')), obj.toString(), "application/json"));
            } else {
                obj.with("metadata").remove("resourceVersion");
                crud.handleUpdate(request(HttpMethod.PUT, mainPath, obj.toString(), "application/json"));
            }
        }

        void delete(String mainPath) {
            crud.handleDelete(mainPath);
        }

        /** Applies a patch of any of the four types to a stored object and stores the result. */
        MockResponse patchMain(String mainPath, String patch, String contentType, Res res) {
            JsonNode before = getObject(mainPath);
            if (before == null) {
                return notFound(res, mainPath.substring(mainPath.lastIndexOf('/') + 1));
            }
            JsonNode patched = Patches.apply(before, patch, contentType);
            if (!(patched instanceof ObjectNode obj)) {
                return status(422, "Invalid", "the patch could not be applied to " + res.name() + " \"" + before.path("metadata").path("name").asText() + "\"");
            }
            ObjectNode m = obj.with("metadata");
            String rv = m.path("resourceVersion").asText("");
            if (!rv.isEmpty() && !rv.equals(before.path("metadata").path("resourceVersion").asText())) {
                return status(409, "Conflict", "Operation cannot be fulfilled on " + res.name() + " \"" + before.path("metadata").path("name").asText()
                        + "\": the object has been modified; please apply your changes to the latest version and try again");
            }
            m.put("name", before.path("metadata").path("name").asText());
            if (before.path("metadata").has("namespace") && !before.path("metadata").path("namespace").isNull()) {
                m.put("namespace", before.path("metadata").path("namespace").asText());
            }
            m.put("uid", before.path("metadata").path("uid").asText());
            m.put("resourceVersion", before.path("metadata").path("resourceVersion").asText());
            MockResponse r = crud.handleUpdate(request(HttpMethod.PUT, mainPath, obj.toString(), "application/json"));
            return after(r, mainPath, res, before);
        }

        private MockResponse deleteCollection(ResPath rp, Res res, Map<String, String> query) {
            synchronized (writeLock) {
                List<JsonNode> items = listObjects(rp.collectionPath() + labelQuery(query));
                String fieldSelector = query.get("fieldSelector");
                ArrayNode deleted = JSON.createArrayNode();
                for (JsonNode item : items) {
                    if (fieldSelector != null && !FieldSelector.matches(fieldSelector, item)) {
                        continue;
                    }
                    String ns = item.path("metadata").path("namespace").asText(null);
                    String path = res.prefix() + (res.namespaced() && ns != null ? "/namespaces/" + ns : "") + "/" + res.name() + "/" + item.path("metadata").path("name").asText();
                    crud.handleDelete(path);
                    Controllers.afterDelete(this, res, item);
                    deleted.add(item);
                }
                ObjectNode list = JSON.createObjectNode();
                list.put("apiVersion", res.apiVersion()).put("kind", res.kind() + "List");
                list.putObject("metadata");
                list.set("items", deleted);
                return json(200, list);
            }
        }

        // ------------------------------------------------------------------ discovery

        /** Group versions served: the built-in ones plus those of the CRDs that were applied. */
        Map<String, List<Res>> allGroupVersions() {
            Map<String, List<Res>> out = new LinkedHashMap<>();
            for (Res r : BUILTIN) {
                out.computeIfAbsent(r.groupVersion(), k -> new ArrayList<>()).add(r);
            }
            for (Res r : crdResources()) {
                out.computeIfAbsent(r.groupVersion(), k -> new ArrayList<>()).add(r);
            }
            return out;
        }

        Map<String, List<Res>> groupVersions() {
            Map<String, List<Res>> all = allGroupVersions();
            all.remove("v1");
            return all;
        }

        List<Res> crdResources() {
            List<Res> out = new ArrayList<>();
            // A CRD's served versions appear as soon as the CRD is stored, without the
            // NamesAccepted and Established conditions that a real API server waits for before
            // serving them.
            for (JsonNode crd : listObjects("/apis/apiextensions.k8s.io/v1/customresourcedefinitions")) {
                JsonNode spec = crd.path("spec");
                String group = spec.path("group").asText();
                JsonNode names = spec.path("names");
                boolean namespaced = !"Cluster".equals(spec.path("scope").asText("Namespaced"));
                List<String> shorts = new ArrayList<>();
                names.path("shortNames").forEach(s -> shorts.add(s.asText()));
                List<String> cats = new ArrayList<>();
                names.path("categories").forEach(s -> cats.add(s.asText()));
                for (JsonNode v : spec.path("versions")) {
                    if (!v.path("served").asBoolean(true)) {
                        continue;
                    }
                    String subs = v.path("subresources").has("status") ? "status" : "";
                    if (v.path("subresources").has("scale")) {
                        subs = subs.isEmpty() ? "scale" : subs + ",scale";
                    }
                    out.add(new Res(group, v.path("name").asText(), names.path("plural").asText(), names.path("singular").asText(""),
                            names.path("kind").asText(), namespaced, RW, String.join(",", shorts), subs, String.join(",", cats)));
                }
            }
            return out;
        }

        Res findRes(String group, String version, String resource) {
            for (Res r : BUILTIN) {
                if (r.group().equals(group) && r.version().equals(version) && r.name().equals(resource)) {
                    return r;
                }
            }
            for (Res r : crdResources()) {
                if (r.group().equals(group) && r.version().equals(version) && r.name().equals(resource)) {
                    return r;
                }
            }
            return null;
        }

        Res resOf(JsonNode obj) {
            String apiVersion = obj.path("apiVersion").asText("");
            String kind = obj.path("kind").asText("");
            for (Res r : BUILTIN) {
                if (r.apiVersion().equals(apiVersion) && r.kind().equals(kind)) {
                    return r;
                }
            }
            return null;
        }

        private ObjectNode groupList() {
            ObjectNode o = JSON.createObjectNode();
            o.put("kind", "APIGroupList").put("apiVersion", "v1");
            ArrayNode groups = o.putArray("groups");
            Map<String, List<String>> byGroup = new LinkedHashMap<>();
            for (String gv : groupVersions().keySet()) {
                String[] parts = gv.split("/");
                byGroup.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
            }
            byGroup.forEach((group, versions) -> {
                ObjectNode g = groups.addObject();
                g.put("name", group);
                ArrayNode vs = g.putArray("versions");
                for (String v : versions) {
                    vs.addObject().put("groupVersion", group + "/" + v).put("version", v);
                }
                // The preferred version is simply the first version met in the group list, whereas
                // a real API server chooses it by version priority, for example v1 over v1beta1.
                g.putObject("preferredVersion").put("groupVersion", group + "/" + versions.get(0)).put("version", versions.get(0));
            });
            return o;
        }

        private ObjectNode resourceList(String groupVersion) {
            List<Res> list = allGroupVersions().get(groupVersion);
            if (list == null) {
                return null;
            }
            ObjectNode o = JSON.createObjectNode();
            o.put("kind", "APIResourceList").put("apiVersion", "v1").put("groupVersion", groupVersion);
            ArrayNode resources = o.putArray("resources");
            for (Res r : list) {
                ObjectNode e = resources.addObject();
                e.put("name", r.name()).put("singularName", r.singular()).put("namespaced", r.namespaced()).put("kind", r.kind());
                ArrayNode verbs = e.putArray("verbs");
                for (String v : r.verbs().split(",")) {
                    verbs.add(v);
                }
                if (!r.shortNames().isEmpty()) {
                    ArrayNode sn = e.putArray("shortNames");
                    for (String s : r.shortNames().split(",")) {
                        sn.add(s);
                    }
                }
                if (!r.categories().isEmpty()) {
                    ArrayNode c = e.putArray("categories");
                    for (String s : r.categories().split(",")) {
                        c.add(s);
                    }
                }
                if (!r.subresources().isEmpty()) {
                    for (String sub : r.subresources().split(",")) {
                        ObjectNode s = resources.addObject();
                        s.put("name", r.name() + "/" + sub).put("singularName", "").put("namespaced", r.namespaced());
                        String kind = switch (sub) {
                            case "scale" -> "Scale";
                            case "eviction" -> "Eviction";
                            case "exec", "attach", "portforward" -> r.group().isEmpty() && r.name().equals("pods") ? "Pod" + cap(sub) + "Options" : r.kind();
                            case "binding" -> "Binding";
                            case "token" -> "TokenRequest";
                            default -> r.kind();
                        };
                        s.put("kind", kind);
                        if (sub.equals("scale")) {
                            s.put("group", "autoscaling").put("version", "v1");
                        } else if (sub.equals("eviction")) {
                            s.put("group", "policy").put("version", "v1");
                        }
                        ArrayNode verbs2 = s.putArray("verbs");
                        switch (sub) {
                            case "log" -> verbs2.add("get");
                            case "eviction", "binding", "token" -> verbs2.add("create");
                            case "exec", "attach", "portforward", "proxy" -> verbs2.add("create").add("get");
                            case "finalize" -> verbs2.add("update");
                            default -> verbs2.add("get").add("patch").add("update");
                        }
                    }
                }
            }
            return o;
        }

        private static String cap(String s) {
            return s.equals("portforward") ? "PortForward" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /**
         * An OpenAPI v3 document per group version, with just a PATCH operation per kind that
         * takes {@code fieldValidation}: kubectl then leaves validation to the server and computes
         * its apply patches from its own built-in types.
         */
        private MockResponse openApiDoc(String gvPath) {
            String gv = gvPath.startsWith("api/") ? gvPath.substring(4) : gvPath.startsWith("apis/") ? gvPath.substring(5) : gvPath;
            List<Res> list = allGroupVersions().get(gv);
            if (list == null) {
                return status(404, "NotFound", "the server could not find the requested resource");
            }
            ObjectNode doc = JSON.createObjectNode();
            doc.put("openapi", "3.0.0");
            doc.putObject("info").put("title", "Kubernetes").put("version", K8S_VERSION);
            ObjectNode paths = doc.putObject("paths");
            for (Res r : list) {
                if (!r.verbs().contains("patch")) {
                    continue;
                }
                String p = r.prefix() + (r.namespaced() ? "/namespaces/{namespace}" : "") + "/" + r.name() + "/{name}";
                ObjectNode patch = paths.putObject(p).putObject("patch");
                patch.put("operationId", "patch" + r.kind());
                patch.putObject("x-kubernetes-group-version-kind").put("group", r.group()).put("version", r.version()).put("kind", r.kind());
                patch.putArray("parameters").addObject().put("name", "fieldValidation").put("in", "query").putObject("schema").put("type", "string");
                patch.putObject("responses").putObject("200").put("description", "OK");
            }
            doc.putObject("components");
            return json(200, doc);
        }

        // ------------------------------------------------------- requests and replies

        Instant started() {
            return started;
        }

        static RecordedRequest request(HttpMethod method, String path, String body, String contentType) {
            Headers headers = Headers.builder().add("Content-Type", contentType).build();
            return new RecordedRequest("HTTP/1.1", method, path, headers, new Buffer(body.getBytes(StandardCharsets.UTF_8)));
        }

        static String contentType(RecordedRequest request) {
            String ct = request.getHeader("Content-Type");
            // A missing Content-Type is treated as a JSON merge patch, whereas a real API server
            // rejects a PATCH without one as an unsupported media type.
            return ct == null ? "application/merge-patch+json" : ct;
        }

        static String bodyOf(MockResponse r) {
            Buffer b = r.getBody();
            return b == null ? "" : new String(b.getBytes(), StandardCharsets.UTF_8);
        }

        static JsonNode parse(String s) {
            if (s == null || s.isBlank()) {
                return null;
            }
            try {
                return JSON.readTree(s);
            } catch (Exception e) {
                return null;
            }
        }

        static MockResponse json(int code, JsonNode body) {
            return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
        }

        static MockResponse status(int code, String reason, String message) {
            return status(code, reason, message, null, null);
        }

        static MockResponse status(int code, String reason, String message, String kind, String name) {
            ObjectNode s = JSON.createObjectNode();
            s.put("kind", "Status").put("apiVersion", "v1");
            s.putObject("metadata");
            s.put("status", code / 100 == 2 ? "Success" : "Failure").put("message", message).put("reason", reason).put("code", code);
            if (kind != null) {
                s.putObject("details").put("name", name).put("kind", kind);
            }
            return json(code, s);
        }

        static MockResponse notFound(Res res, String name) {
            String what = res.name() + (res.group().isEmpty() ? "" : "." + res.group());
            return status(404, "NotFound", what + " \"" + (name == null ? "" : name) + "\" not found", res.name(), name);
        }

        static Map<String, String> parseQuery(String q) {
            Map<String, String> out = new LinkedHashMap<>();
            if (q == null || q.isEmpty()) {
                return out;
            }
            for (String part : q.split("&")) {
                int eq = part.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                out.put(k, v);
            }
            return out;
        }
    }

    /** A path under /api or /apis, taken apart. */
    static final class ResPath {
        String group = "";
        String version;
        String namespace;
        String resource;
        String name;
        String subresource;

        String groupVersion() {
            return group.isEmpty() ? version : group + "/" + version;
        }

        String prefix() {
            return group.isEmpty() ? "/api/" + version : "/apis/" + group + "/" + version;
        }

        String collectionPath() {
            return prefix() + (namespace != null ? "/namespaces/" + namespace : "") + "/" + resource;
        }

        String mainPath() {
            return name == null ? collectionPath() : collectionPath() + "/" + name;
        }

        static ResPath parse(String path) {
            String[] s = path.substring(1).split("/");
            ResPath p = new ResPath();
            int i;
            if (s.length >= 2 && s[0].equals("api")) {
                p.version = s[1];
                i = 2;
            } else if (s.length >= 3 && s[0].equals("apis")) {
                p.group = s[1];
                p.version = s[2];
                i = 3;
            } else {
                return null;
            }
            int rest = s.length - i;
            if (rest == 0) {
                return p;
            }
            if (s[i].equals("namespaces") && rest >= 3 && !(rest == 3 && (s[i + 2].equals("status") || s[i + 2].equals("finalize")))) {
                p.namespace = s[i + 1];
                i += 2;
                rest -= 2;
            }
            p.resource = s[i];
            if (rest >= 2) {
                p.name = s[i + 1];
            }
            if (rest >= 3) {
                p.subresource = s[i + 2];
            }
            // Paths with more than a subresource after the name, such as a proxy path with a
            // sub-path, give null and so a 404 here, whereas a real API server routes the extra
            // segments of proxy paths to the proxied target.
            if (rest > 3) {
                return null;
            }
            return p;
        }
    }
}
