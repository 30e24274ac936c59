#!/usr/bin/env python3
# Stand-in for the local cluster creators k3d, kind, minikube and microk8s (not served as packages;
# the real tools start real clusters, which can't be done here). stubs/bin/{k3d,kind,minikube,
# microk8s} link to this file, which acts as the tool it is called as, for the subcommands the
# program runs. A cluster is a record in $JALVEZO_STUBS_STATE/clusters/<tool>.json (default
# /tmp/jalvezo-stubs). Creating one attaches it to the Kubernetes API that the stub-cluster context
# (else the current context) of the kubeconfig points at: it adds the tool's kube context, cluster
# and user with kubectl config (so $KUBECONFIG when set), makes it the current context, and creates
# the cluster's Node objects, Ready, in that API. Deleting removes both. kind keeps no state of its
# own, as the real tool: its nodes are containers of the docker engine that DOCKER_HOST names.
import fcntl
import json
import os
import re
import ssl
import subprocess
import sys
import urllib.request

TOOL = os.path.basename(sys.argv[0])
STATE_DIR = os.path.join(os.environ.get("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "clusters")
VERSIONS = {"k3d": "v5.7.4", "kind": "v0.24.0", "minikube": "v1.34.0", "microk8s": "v1.31.1", "k8s": "v1.31.1"}


class ToolError(Exception):
    pass


def flags(argv, value_flags=()):
    """Splits arguments into positionals and flags ("--a=b", "--a b" for value flags, "-p b")."""
    pos, opts, i = [], {}, 0
    while i < len(argv):
        arg = argv[i]
        if arg.startswith("-"):
            key, sep, val = arg.partition("=")
            if not sep and key in value_flags:
                i += 1
                val = argv[i] if i < len(argv) else ""
            opts.setdefault(key, []).append(val if sep or key in value_flags else "true")
        else:
            pos.append(arg)
        i += 1
    return pos, opts


def opt(opts, *keys, default=""):
    for key in keys:
        if key in opts:
            return opts[key][-1]
    return default


class State:
    """The tool's records, read and written under an exclusive lock."""

    def __enter__(self):
        os.makedirs(STATE_DIR, exist_ok=True)
        self.lock = open(os.path.join(STATE_DIR, TOOL + ".lock"), "w")
        fcntl.flock(self.lock, fcntl.LOCK_EX)
        self.path = os.path.join(STATE_DIR, TOOL + ".json")
        self.data = json.load(open(self.path)) if os.path.exists(self.path) else {}
        return self.data

    def __exit__(self, kind, *_):
        if kind is None:
            with open(self.path + ".tmp", "w") as f:
                json.dump(self.data, f, indent=1)
            os.replace(self.path + ".tmp", self.path)
        self.lock.close()


# ---- kubeconfig and Kubernetes API -------------------------------------------------------------

def kubectl(*args):
    run = subprocess.run(["kubectl", *args], capture_output=True, text=True)
    if run.returncode != 0:
        raise ToolError(run.stderr.strip() or "kubectl " + " ".join(args) + " failed")
    return run.stdout


def api_target():
    """Server and token of the stub-cluster context, else of the current context."""
    config = json.loads(kubectl("config", "view", "--raw", "-o", "json"))
    contexts = {c["name"]: c.get("context", {}) for c in config.get("contexts") or []}
    context = contexts.get("stub-cluster") or contexts.get(config.get("current-context", ""))
    if not context:
        raise ToolError("no Kubernetes API to attach the cluster to: the kubeconfig has no usable context")
    cluster = next((c.get("cluster", {}) for c in config.get("clusters") or [] if c["name"] == context.get("cluster")), {})
    user = next((u.get("user", {}) for u in config.get("users") or [] if u["name"] == context.get("user")), {})
    return {"server": cluster.get("server", ""), "token": user.get("token", "")}


def add_context(name, target):
    kubectl("config", "set-cluster", name, "--server=" + target["server"])
    kubectl("config", "set-credentials", "admin@" + name, "--token=" + (target["token"] or "none"))
    kubectl("config", "set-context", name, "--cluster=" + name, "--user=admin@" + name)
    kubectl("config", "use-context", name)


def remove_context(name):
    """Removes the context and every context that still uses its cluster, the cluster and the user."""
    config = json.loads(kubectl("config", "view", "--raw", "-o", "json"))
    for context in config.get("contexts") or []:
        if context["name"] == name or context.get("context", {}).get("cluster") == name:
            if config.get("current-context") == context["name"]:
                kubectl("config", "unset", "current-context")
            kubectl("config", "delete-context", context["name"])
    if any(c["name"] == name for c in config.get("clusters") or []):
        kubectl("config", "delete-cluster", name)
    if any(u["name"] == "admin@" + name for u in config.get("users") or []):
        kubectl("config", "delete-user", "admin@" + name)


def api(target, method, path, body=None):
    request = urllib.request.Request(target["server"].rstrip("/") + path, method=method,
                                     data=json.dumps(body).encode() if body is not None else None)
    request.add_header("Content-Type", "application/json")
    if target.get("token"):
        request.add_header("Authorization", "Bearer " + target["token"])
    try:
        urllib.request.urlopen(request, timeout=10, context=ssl._create_unverified_context()).read()
    except urllib.error.HTTPError as e:
        if not (method == "DELETE" and e.code == 404 or method == "POST" and e.code == 409):
            raise ToolError("Kubernetes API answered %s to %s %s" % (e.code, method, path))
    except OSError as e:
        raise ToolError("cannot reach the Kubernetes API at %s: %s" % (target["server"], e))


def add_node(target, name, owner, control_plane):
    labels = {"kubernetes.io/hostname": name, "local-cluster": owner}
    if control_plane:
        labels["node-role.kubernetes.io/control-plane"] = "true"
    api(target, "POST", "/api/v1/nodes", {
        "apiVersion": "v1", "kind": "Node", "metadata": {"name": name, "labels": labels},
        "status": {"conditions": [{"type": "Ready", "status": "True", "reason": "KubeletReady"}],
                   "nodeInfo": {"kubeletVersion": VERSIONS["k8s"]}}})


def remove_node(target, name):
    api(target, "DELETE", "/api/v1/nodes/" + name)


# ---- k3d ---------------------------------------------------------------------------------------

def k3d(argv):
    if argv[:1] == ["version"]:
        return print("k3d version %s\nk3s version %s-k3s1 (default)" % (VERSIONS["k3d"], VERSIONS["k8s"]))
    pos, opts = flags(argv, {"--servers", "--agents", "--port", "-p", "--k3s-arg", "--image", "-o", "--output",
                             "--cluster", "--role", "--replicas"})
    group, action, args = (pos + ["", ""])[0], (pos + ["", ""])[1], pos[2:]
    with State() as state:
        clusters = state.setdefault("clusters", {})
        registries = state.setdefault("registries", {})
        if (group, action) == ("cluster", "list"):
            if opt(opts, "-o", "--output") == "json":
                return print(json.dumps([k3d_view(name, c) for name, c in clusters.items()], indent=1))
            print("%-24s %-8s %-8s %s" % ("NAME", "SERVERS", "AGENTS", "LOADBALANCER"))
            for name, c in clusters.items():
                v = k3d_view(name, c)
                print("%-24s %-8s %-8s %s" % (name, "%d/%d" % (v["serversRunning"], v["serversCount"]),
                                              "%d/%d" % (v["agentsRunning"], v["agentsCount"]), "true"))
            return
        if (group, action) == ("cluster", "create"):
            name = args[0] if args else "k3s-default"
            if name in clusters:
                raise ToolError("Failed to create cluster '%s' because a cluster with that name already exists" % name)
            target = api_target()
            nodes = ["k3d-%s-server-%d" % (name, i) for i in range(int(opt(opts, "--servers", default="1")))]
            nodes += ["k3d-%s-agent-%d" % (name, i) for i in range(int(opt(opts, "--agents", default="0")))]
            for node in nodes:
                add_node(target, node, "k3d." + name, "-server-" in node)
            add_context("k3d-" + name, target)
            clusters[name] = {"nodes": nodes, "running": True, "target": target}
            return print("INFO Cluster '%s' created successfully!\nINFO You can now use it like this:\nkubectl cluster-info" % name)
        if group == "cluster" and action in ("start", "stop", "delete"):
            for name in args or list(clusters):
                if name not in clusters:
                    raise ToolError("No nodes found for given cluster" if action != "delete" else
                                    "No nodes found for given cluster '%s'" % name)
                if action == "delete":
                    for node in clusters[name]["nodes"]:
                        remove_node(clusters[name]["target"], node)
                    remove_context("k3d-" + name)
                    del clusters[name]
                else:
                    clusters[name]["running"] = action == "start"
                print("INFO %s cluster '%s'" % ({"start": "Started", "stop": "Stopped", "delete": "Deleted"}[action], name))
            return
        if (group, action) == ("registry", "list"):
            print("NAME                      ROLE       CLUSTER   STATUS")
            for name, r in registries.items():
                print("%-25s registry   %-9s running" % ("k3d-" + name, ""))
            return
        if (group, action) == ("registry", "create"):
            name = args[0] if args else "registry"
            if name in registries:
                raise ToolError("registry 'k3d-%s' already exists" % name)
            registries[name] = {"port": opt(opts, "--port", "-p")}
            return print("INFO Successfully created registry 'k3d-%s'" % name)
        if (group, action) == ("node", "create"):
            cluster = opt(opts, "--cluster", default="k3s-default")
            if cluster not in clusters:
                raise ToolError("Failed to find cluster '%s'" % cluster)
            c = clusters[cluster]
            for _ in range(int(opt(opts, "--replicas", default="1"))):
                index = len([n for n in c["nodes"] if "-agent-" in n])
                while "k3d-%s-agent-%d" % (cluster, index) in c["nodes"]:
                    index += 1
                node = "k3d-%s-agent-%d" % (cluster, index)
                add_node(c["target"], node, "k3d." + cluster, False)
                c["nodes"].append(node)
                print("INFO Successfully created node '%s'" % node)
            return
        if (group, action) == ("node", "delete"):
            for node in args:
                owner = next((c for c in clusters.values() if node in c["nodes"]), None)
                if owner is None:
                    raise ToolError("Failed to find node '%s'" % node)
                remove_node(owner["target"], node)
                owner["nodes"].remove(node)
                print("INFO Successfully deleted node '%s'" % node)
            return
    raise ToolError("unknown command \"%s\" for \"k3d\"" % " ".join(pos))


def k3d_view(name, c):
    servers = len([n for n in c["nodes"] if "-server-" in n])
    agents = len(c["nodes"]) - servers
    return {"name": name, "serversCount": servers, "serversRunning": servers if c["running"] else 0,
            "agentsCount": agents, "agentsRunning": agents if c["running"] else 0}


# ---- kind --------------------------------------------------------------------------------------

def docker(*args):
    run = subprocess.run(["docker", *args], capture_output=True, text=True)
    if run.returncode != 0:
        raise ToolError("docker %s: %s" % (args[0], run.stderr.strip()))
    return run.stdout


def kind_nodes(name):
    """Node containers of the cluster, found by the label kind puts on them."""
    lines = docker("ps", "-a", "--format", '{{.Names}}\t{{.Label "io.x-k8s.kind.cluster"}}').splitlines()
    return sorted(n for n, _, owner in (line.partition("\t") for line in lines) if owner == name)


def kind_clusters():
    lines = docker("ps", "-a", "--format", '{{.Label "io.x-k8s.kind.cluster"}}').splitlines()
    return sorted({line.strip() for line in lines if line.strip()})


def kind(argv):
    if argv[:1] == ["version"]:
        return print("kind %s go1.22.6 linux/amd64" % VERSIONS["kind"])
    pos, opts = flags(argv, {"--name", "--image", "--config", "--kubeconfig", "--wait"})
    name = opt(opts, "--name", default="kind")
    if pos[:2] == ["get", "clusters"]:
        clusters = kind_clusters()
        return print("\n".join(clusters)) if clusters else print("No kind clusters found.", file=sys.stderr)
    if pos[:2] == ["get", "nodes"]:
        nodes = kind_nodes(name)
        return print("\n".join(nodes)) if nodes else print("No nodes found", file=sys.stderr)
    if pos[:2] == ["create", "cluster"]:
        if name in kind_clusters():
            raise ToolError("node(s) already exist for a cluster with the name \"%s\"" % name)
        roles = ["control-plane"]
        if opt(opts, "--config"):
            roles = re.findall(r"^-\s*role:\s*(\S+)", open(opt(opts, "--config")).read(), re.M) or roles
        target = api_target()
        image = opt(opts, "--image", default="kindest/node:" + VERSIONS["k8s"])
        print("Creating cluster \"%s\" ..." % name)
        seen = {}
        for role in roles:
            seen[role] = seen.get(role, 0) + 1
            node = "%s-%s%s" % (name, role, "" if seen[role] == 1 else seen[role])
            docker("run", "-d", "--name", node, "--hostname", node, "--label", "io.x-k8s.kind.cluster=" + name,
                   "--label", "io.x-k8s.kind.role=" + role, image)
            add_node(target, node, "kind." + name, role == "control-plane")
        add_context("kind-" + name, target)
        return print("Set kubectl context to \"kind-%s\"" % name)
    if pos[:2] == ["delete", "cluster"]:
        print("Deleting cluster \"%s\" ..." % name)
        target = api_target()
        for node in kind_nodes(name):
            docker("rm", "-f", node)
            remove_node(target, node)
        return remove_context("kind-" + name)
    raise ToolError("unknown command \"%s\" for \"kind\"" % " ".join(pos))


# ---- minikube ----------------------------------------------------------------------------------

def minikube(argv):
    if argv[:1] == ["version"]:
        return print(VERSIONS["minikube"] if "--short" in argv else
                     "minikube version: %s\ncommit: 210b148df93a80eb872ecbeb7e35281b3c582c61" % VERSIONS["minikube"])
    pos, opts = flags(argv, {"-p", "--profile", "-o", "--output", "--driver", "--cpus", "--memory", "--nodes",
                             "--kubernetes-version"})
    profile = opt(opts, "-p", "--profile", default="minikube")
    with State() as state:
        profiles = state.setdefault("profiles", {})
        p = profiles.get(profile)
        if pos[:2] == ["profile", "list"]:
            valid = [{"Name": n, "Status": "Running" if q["running"] else "Stopped",
                      "Config": {"Driver": q["driver"], "KubernetesConfig": {"KubernetesVersion": q["version"]},
                                 "Nodes": [{"ControlPlane": i == 0} for i in range(len(q["nodes"]))],
                                 "Addons": q["addons"]}} for n, q in profiles.items()]
            if opt(opts, "-o", "--output") == "json":
                return print(json.dumps({"invalid": [], "valid": valid}))
            for v in valid:
                print("| %s | %s | %s | %d |" % (v["Name"], v["Config"]["Driver"], v["Status"], len(v["Config"]["Nodes"])))
            return
        if pos[:1] == ["start"]:
            if p is None:
                target = api_target()
                count = int(opt(opts, "--nodes", default="1"))
                p = profiles[profile] = {"driver": opt(opts, "--driver", default="docker"), "target": target, "addons": {},
                                         "version": opt(opts, "--kubernetes-version", default=VERSIONS["k8s"]),
                                         "nodes": [profile] + ["%s-m%02d" % (profile, i) for i in range(2, count + 1)]}
                for i, node in enumerate(p["nodes"]):
                    add_node(target, node, "minikube." + profile, i == 0)
            add_context(profile, p["target"])
            p["running"] = True
            return print("Done! kubectl is now configured to use \"%s\" cluster and \"default\" namespace by default" % profile)
        if p is None:
            raise ToolError("Profile \"%s\" not found. Run \"minikube profile list\" to view all profiles." % profile)
        if pos[:1] == ["stop"]:
            p["running"] = False
            return print("1 node stopped.")
        if pos[:1] == ["delete"]:
            for node in p["nodes"]:
                remove_node(p["target"], node)
            remove_context(profile)
            del profiles[profile]
            return print("Removed all traces of the \"%s\" cluster." % profile)
        if pos[:2] == ["addons", "enable"] and len(pos) > 2:
            p["addons"][pos[2]] = True
            return print("The '%s' addon is enabled" % pos[2])
        if pos[:2] == ["node", "add"]:
            index = len(p["nodes"]) + 1
            while "%s-m%02d" % (profile, index) in p["nodes"]:
                index += 1
            node = "%s-m%02d" % (profile, index)
            add_node(p["target"], node, "minikube." + profile, False)
            p["nodes"].append(node)
            return print("Successfully added %s to %s!" % (node, profile))
        if pos[:2] == ["node", "delete"] and len(pos) > 2:
            if pos[2] not in p["nodes"][1:]:
                raise ToolError("retrieving node: Could not find node %s" % pos[2])
            remove_node(p["target"], pos[2])
            p["nodes"].remove(pos[2])
            return print("Node %s was successfully deleted." % pos[2])
    raise ToolError("unknown command \"%s\" for \"minikube\"" % " ".join(pos))


# ---- microk8s ----------------------------------------------------------------------------------

def microk8s(argv):
    if argv[:1] == ["version"]:
        return print("MicroK8s %s revision 7229" % VERSIONS["microk8s"])
    pos, _ = flags(argv)
    with State() as state:
        if pos[:1] == ["status"]:
            if not state.get("running"):
                return print("microk8s is not running. Use microk8s inspect for a deeper inspection.")
            print("microk8s is running\nhigh-availability: no\naddons:\n  enabled:")
            return print("\n".join("    %s" % a for a in sorted(state.get("addons", {}))))
        if pos[:1] == ["start"]:
            if "target" not in state:
                state["target"] = api_target()
                add_node(state["target"], "microk8s", "microk8s", True)
            add_context("microk8s", state["target"])
            state["running"] = True
            return
        if pos[:1] == ["stop"]:
            state["running"] = False
            return print("Stopped.")
        if not state.get("running"):
            raise ToolError("microk8s is not running, try microk8s start")
        if pos[:1] == ["enable"] and len(pos) > 1:
            state.setdefault("addons", {})[pos[1].split(":")[0]] = True
            return print("Addon %s is enabled" % pos[1])
        if pos[:1] == ["reset"]:
            remove_node(state.pop("target"), "microk8s")
            remove_context("microk8s")
            state.clear()
            return print("Cleaning resources in namespace default\nMicroK8s is reset")
    raise ToolError("unknown command \"%s\" for \"microk8s\"" % " ".join(pos))


if __name__ == "__main__":
    try:
        {"k3d": k3d, "kind": kind, "minikube": minikube, "microk8s": microk8s}[TOOL](sys.argv[1:])
    except ToolError as e:
        print("ERROR: %s" % e, file=sys.stderr)
        sys.exit(1)
