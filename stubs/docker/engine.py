#!/usr/bin/env python3
"""Stand-in for the Docker Engine (not the real daemon) and for Docker Hub behind it.

A plain HTTP server on 127.0.0.1:12375 (DOCKER_HOST=tcp://127.0.0.1:12375) that answers the Engine
API calls the docker CLI makes for the studio's commands: ping, version, info; containers
list/inspect/create/start/stop/restart/kill/pause/unpause/remove/prune/logs/stats; images
list/inspect/history/pull/tag/push/remove/prune/save/load; build (legacy builder); volumes and
networks list/create/inspect/remove/prune/connect/disconnect; search; login.
It runs no processes and downloads nothing: a pull records an image (taken from the stand-in
registry when it was pushed there), a build records an image made from the context's Dockerfile,
and a container is a record whose state follows the calls. A container's log holds the engine's
own lines about its starts and stops. Containers that ask to attach (docker run without -d) and
exec are refused, as there is no process to attach to. State lives in
$JALVEZO_STUBS_STATE/docker/state.json.
"""
import base64
import fnmatch
import hashlib
import io
import json
import os
import platform
import re
import secrets
import shlex
import socket
import struct
import tarfile
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

STATE_DIR = os.path.join(os.environ.get("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "docker")
STATE_FILE = os.path.join(STATE_DIR, "state.json")
PORT = 12375
API_VERSION = "1.50"
VERSION = "28.2.2"
PREDEFINED = ("bridge", "host", "none")
INSTRUCTIONS = {"FROM", "RUN", "CMD", "LABEL", "MAINTAINER", "EXPOSE", "ENV", "ADD", "COPY", "ENTRYPOINT",
                "VOLUME", "USER", "WORKDIR", "ARG", "ONBUILD", "STOPSIGNAL", "HEALTHCHECK", "SHELL"}
LOCK = threading.RLock()


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


def parse_iso(value):
    try:
        return datetime.strptime(value, "%Y-%m-%dT%H:%M:%S.%fZ").replace(tzinfo=timezone.utc).timestamp()
    except (TypeError, ValueError):
        return 0


def sha(text):
    return hashlib.sha256(text.encode()).hexdigest()


def human_duration(seconds):
    """Same wording as the engine's status column ("Up 5 minutes", "Exited (0) 2 hours ago")."""
    if seconds < 1:
        return "Less than a second"
    if seconds < 2:
        return "1 second"
    if seconds < 60:
        return "%d seconds" % seconds
    minutes, hours = int(seconds / 60), int(seconds / 3600 + 0.5)
    if minutes == 1:
        return "About a minute"
    if minutes < 60:
        return "%d minutes" % minutes
    if hours == 1:
        return "About an hour"
    if hours < 48:
        return "%d hours" % hours
    if hours < 24 * 7 * 2:
        return "%d days" % (hours / 24)
    if hours < 24 * 30 * 2:
        return "%d weeks" % (hours / 24 / 7)
    if hours < 24 * 365 * 2:
        return "%d months" % (hours / 24 / 30)
    return "%d years" % (hours / 24 / 365)


def load_state():
    try:
        with open(STATE_FILE) as f:
            return json.load(f)
    except (OSError, ValueError):
        state = {"containers": {}, "images": {}, "volumes": {}, "networks": {}, "registry": {}, "logins": {}}
        for name in PREDEFINED:
            state["networks"][sha("network:" + name)] = new_network(name, {"bridge": "bridge", "host": "host", "none": "null"}[name],
                                                                  "172.17.0.0/16" if name == "bridge" else None)
        return state


def save_state():
    os.makedirs(STATE_DIR, exist_ok=True)
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w") as f:
        json.dump(STATE, f)
    os.replace(tmp, STATE_FILE)


def new_network(name, driver, subnet, labels=None, internal=False):
    ipam = [{"Subnet": subnet, "Gateway": subnet.rsplit(".", 2)[0] + ".0.1"}] if subnet else []
    return {"Name": name, "Id": sha("network:" + name + now_iso()) if name not in PREDEFINED else sha("network:" + name),
            "Created": now_iso(), "Scope": "local", "Driver": driver, "EnableIPv4": True, "EnableIPv6": False,
            "IPAM": {"Driver": "default", "Options": None, "Config": ipam}, "Internal": internal, "Attachable": False,
            "Ingress": False, "ConfigFrom": {"Network": ""}, "ConfigOnly": False, "Options": {}, "Labels": labels or {}}


# ---- lookups -------------------------------------------------------------------------------

def split_ref(ref):
    """"nginx" -> ("nginx", "latest"); "docker.io/library/a/b:1" -> ("a/b", "1"); digests are dropped."""
    ref = ref.split("@", 1)[0]
    slash = ref.rfind("/")
    colon = ref.rfind(":")
    name, tag = (ref[:colon], ref[colon + 1:]) if colon > slash else (ref, "latest")
    for prefix in ("docker.io/library/", "index.docker.io/library/", "docker.io/", "index.docker.io/"):
        if name.startswith(prefix):
            name = name[len(prefix):]
            break
    return name, tag


def valid_ref(ref):
    return re.fullmatch(r"[a-z0-9]+([._-]+[a-z0-9]+)*(:[0-9]+)?(/[a-z0-9]+([._-]+[a-z0-9]+)*)*(:[\w][\w.-]{0,127})?", ref or "")


def find_image(ref, required=True):
    if ref:
        name, tag = split_ref(ref)
        for image in STATE["images"].values():
            if name + ":" + tag in image["RepoTags"]:
                return image
        hexpart = ref[7:] if ref.startswith("sha256:") else ref
        if re.fullmatch(r"[0-9a-f]{1,64}", hexpart):
            found = [i for i in STATE["images"].values() if i["Id"][7:].startswith(hexpart)]
            if len(found) == 1:
                return found[0]
    if required:
        raise ApiError(404, "No such image: " + (ref or ""))
    return None


def find_container(ref, required=True):
    ref = ref or ""
    for c in STATE["containers"].values():
        if c["Id"] == ref or c["Name"] == "/" + ref.lstrip("/"):
            return c
    found = [c for c in STATE["containers"].values() if ref and c["Id"].startswith(ref)]
    if len(found) == 1:
        return found[0]
    if required:
        raise ApiError(404, "No such container: " + ref)
    return None


def find_network(ref, required=True):
    for n in STATE["networks"].values():
        if ref in (n["Id"], n["Name"]):
            return n
    found = [n for n in STATE["networks"].values() if ref and n["Id"].startswith(ref)]
    if len(found) == 1:
        return found[0]
    if required:
        raise ApiError(404, "network %s not found" % ref)
    return None


def find_volume(name, required=True):
    volume = STATE["volumes"].get(name)
    if volume is None and required:
        raise ApiError(404, "get %s: no such volume" % name)
    return volume


# ---- images --------------------------------------------------------------------------------

def new_image(key, config=None, history=None, size=0, parent=""):
    return {"Id": "sha256:" + sha(key), "RepoTags": [], "RepoDigests": [], "Parent": parent, "Comment": "",
            "Created": now_iso(), "Config": config or {"Env": [], "Cmd": None, "Entrypoint": None, "WorkingDir": "",
                                                        "Labels": {}, "ExposedPorts": {}, "Volumes": {}, "User": ""},
            "Architecture": "amd64", "Os": "linux", "Size": size, "History": history or [],
            "RootFS": {"Type": "layers", "Layers": []}, "Metadata": {"LastTagTime": now_iso()}}


def tag_image(image, name, tag):
    repo_tag = name + ":" + tag
    for other in STATE["images"].values():
        if repo_tag in other["RepoTags"] and other is not image:
            other["RepoTags"].remove(repo_tag)
    if repo_tag not in image["RepoTags"]:
        image["RepoTags"].append(repo_tag)
    image["Metadata"]["LastTagTime"] = now_iso()


def pull(ref):
    """Records the image in the local store; returns the progress lines of the pull."""
    name, tag = split_ref(ref)
    key = name + ":" + tag
    existing = find_image(key, required=False)
    if existing:
        return [{"status": "Status: Image is up to date for " + key}]
    pushed = STATE["registry"].get(key)
    if pushed:
        image = json.loads(json.dumps(pushed))
        image["RepoTags"] = []
    else:
        image = new_image("pull:" + key, history=[{"Created": int(time.time()), "CreatedBy": "pulled " + key,
                                                    "Size": 0, "Comment": ""}])
        STATE["registry"][key] = json.loads(json.dumps(image))
    image = STATE["images"].setdefault(image["Id"], image)
    tag_image(image, name, tag)
    image["RepoDigests"] = [name + "@" + image["Id"]]
    return [{"status": "Pulling from " + (name if "/" in name else "library/" + name), "id": tag},
            {"status": "Digest: " + image["Id"]},
            {"status": "Status: Downloaded newer image for " + key}]


def image_summary(image):
    return {"Id": image["Id"], "ParentId": image["Parent"], "RepoTags": image["RepoTags"],
            "RepoDigests": image["RepoDigests"], "Created": int(parse_iso(image["Created"])), "Size": image["Size"],
            "SharedSize": -1, "Labels": image["Config"].get("Labels") or {}, "Containers": -1}


def containers_using(image):
    return [c for c in STATE["containers"].values() if c["Image"] == image["Id"]]


def remove_image(ref, force):
    image = find_image(ref)
    name, tag = split_ref(ref)
    by_tag = name + ":" + tag in image["RepoTags"]
    if not by_tag and len(image["RepoTags"]) > 1 and not force:
        raise ApiError(409, "conflict: unable to delete %s (must be forced) - image is referenced in multiple repositories"
                       % image["Id"][7:19])
    if by_tag and len(image["RepoTags"]) > 1:
        image["RepoTags"].remove(name + ":" + tag)
        return [{"Untagged": name + ":" + tag}]
    users = containers_using(image)
    running = [c for c in users if c["State"]["Running"]]
    if running or (users and not force):
        raise ApiError(409, "conflict: unable to remove repository reference \"%s\" (must force) - container %s is using"
                       " its referenced image %s" % (ref, users[0]["Id"][:12], image["Id"][7:19]))
    del STATE["images"][image["Id"]]
    return [{"Untagged": t} for t in image["RepoTags"]] + [{"Deleted": image["Id"]}]


# ---- build ---------------------------------------------------------------------------------

def dockerfile_lines(text):
    """Yields (line number, instruction, arguments), joining continued lines and skipping comments."""
    pending, start = "", 0
    for number, raw in enumerate(text.splitlines(), 1):
        line = raw.strip()
        if not pending and (not line or line.startswith("#")):
            continue
        if not pending:
            start = number
        if line.endswith("\\"):
            pending += line[:-1] + " "
            continue
        pending += line
        word, _, rest = pending.partition(" ")
        yield start, word.upper(), rest.strip()
        pending = ""


def json_or_shell(args):
    try:
        value = json.loads(args)
        if isinstance(value, list):
            return value
    except ValueError:
        pass
    return ["/bin/sh", "-c", args]


def build(query, body):
    tags = query.get("t", [])
    dockerfile = query.get("dockerfile", ["Dockerfile"])[0] or "Dockerfile"
    try:
        archive = tarfile.open(fileobj=io.BytesIO(body), mode="r:*")
        files = {m.name.lstrip("./") if m.name not in (".", "./") else "": m for m in archive.getmembers()}
    except tarfile.TarError as error:
        raise ApiError(400, "failed to read the build context: %s" % error)
    member = files.get(dockerfile.lstrip("./"))
    if member is None or not member.isfile():
        raise ApiError(500, "Cannot locate specified Dockerfile: " + dockerfile)
    steps = list(dockerfile_lines(archive.extractfile(member).read().decode("utf-8", "replace")))
    out, stages, image = [], {}, None
    for number, word, _ in steps:
        if word not in INSTRUCTIONS:
            raise BuildError(out, "dockerfile parse error on line %d: unknown instruction: %s" % (number, word))
    for index, (number, word, args) in enumerate(steps, 1):
        out.append({"stream": "Step %d/%d : %s %s\n" % (index, len(steps), word, args)})
        if word == "ARG" and image is None:
            continue
        if word == "FROM":
            parts = args.split()
            base = parts[0]
            if base.lower() == "scratch":
                image = new_image("scratch")
            elif base in stages:
                image = json.loads(json.dumps(stages[base]))
            else:
                if find_image(base, required=False) is None:
                    out.extend(pull(base))
                image = json.loads(json.dumps(find_image(base)))
            if len(parts) >= 3 and parts[1].upper() == "AS":
                stages[parts[2]] = image
            image["RepoTags"], image["RepoDigests"], image["Parent"] = [], [], image["Id"]
            out.append({"stream": " ---> %s\n" % image["Id"][7:19]})
            continue
        if image is None:
            raise BuildError(out, "no build stage in current context")
        config, size = image["Config"], 0
        if word in ("COPY", "ADD"):
            words = [w for w in (json_or_shell(args) if args.startswith("[") else shlex.split(args)) if not w.startswith("--")]
            if not any(w.startswith("--from") for w in args.split()):
                for source in words[:-1]:
                    source = source.lstrip("./").rstrip("/")
                    if re.match(r"https?://", source):
                        continue
                    matched = [m for path, m in files.items() if m.isfile() and (
                        not source or path == source or path.startswith(source + "/") or fnmatch.fnmatch(path, source))]
                    if not matched:
                        raise BuildError(out, "COPY failed: file not found in build context or excluded by .dockerignore:"
                                              " stat %s: file does not exist" % source)
                    size += sum(m.size for m in matched)
        elif word == "RUN":
            runner = secrets.token_hex(6)
            out.append({"stream": " ---> Running in %s\n" % runner})
            out.append({"stream": " ---> Removed intermediate container %s\n" % runner})
        elif word in ("CMD", "ENTRYPOINT"):
            config["Cmd" if word == "CMD" else "Entrypoint"] = json_or_shell(args)
        elif word == "ENV":
            pairs = re.findall(r'(\w+)=("[^"]*"|\S+)', args) or [tuple(args.split(None, 1) + [""])[:2]]
            config["Env"] = [e for e in config.get("Env") or [] if e.split("=")[0] not in dict(pairs)] + [
                "%s=%s" % (k, v.strip('"')) for k, v in pairs]
        elif word == "EXPOSE":
            config.setdefault("ExposedPorts", {}).update({(p if "/" in p else p + "/tcp"): {} for p in args.split()})
        elif word == "WORKDIR":
            config["WorkingDir"] = args
        elif word == "USER":
            config["User"] = args
        elif word == "LABEL":
            config.setdefault("Labels", {}).update({k: v.strip('"') for k, v in re.findall(r'([\w.-]+)=("[^"]*"|\S+)', args)})
        elif word == "VOLUME":
            config.setdefault("Volumes", {}).update({v: {} for v in (json_or_shell(args) if args.startswith("[") else args.split())})
        created_by = ("/bin/sh -c " + args) if word == "RUN" else "/bin/sh -c #(nop) %s %s" % (word, args)
        image["History"].insert(0, {"Created": int(time.time()), "CreatedBy": created_by, "Size": size, "Comment": ""})
        image["Size"] += size
        image["Id"] = "sha256:" + sha(image["Id"] + created_by + str(size))
        out.append({"stream": " ---> %s\n" % image["Id"][7:19]})
    if image is None:
        raise BuildError(out, "no build stage in current context")
    image["Created"] = now_iso()
    image = STATE["images"].setdefault(image["Id"], image)
    out.append({"aux": {"ID": image["Id"]}})
    out.append({"stream": "Successfully built %s\n" % image["Id"][7:19]})
    for t in tags:
        name, tag = split_ref(t)
        tag_image(image, name, tag)
        out.append({"stream": "Successfully tagged %s:%s\n" % (name, tag)})
    return out


class BuildError(Exception):
    def __init__(self, out, message):
        super().__init__(message)
        self.out = out + [{"errorDetail": {"message": message}, "error": message}]


# ---- containers ----------------------------------------------------------------------------

def log(container, text, stream=1):
    container["Log"].append([now_iso(), stream, text])


def allocate_ip(network):
    config = network["IPAM"]["Config"]
    if not config:
        return ""
    prefix = config[0]["Subnet"].rsplit(".", 2)[0]
    used = {c["NetworkSettings"]["Networks"].get(network["Name"], {}).get("IPAddress") for c in STATE["containers"].values()}
    for n in range(2, 65535):
        ip = "%s.%d.%d" % (prefix, n // 256, n % 256)
        if ip not in used:
            return ip
    raise ApiError(500, "no available IPv4 addresses on this network's address pools: %s" % network["Name"])


def endpoint(network, container_id, aliases=None):
    ip = allocate_ip(network)
    mac = "02:42:" + ":".join("%02x" % int(p) for p in ip.split(".")) if ip else ""
    gateway = network["IPAM"]["Config"][0]["Gateway"] if network["IPAM"]["Config"] else ""
    return {"IPAMConfig": None, "Links": None, "Aliases": aliases, "MacAddress": mac, "NetworkID": network["Id"],
            "EndpointID": sha(network["Id"] + container_id), "Gateway": gateway, "IPAddress": ip,
            "IPPrefixLen": 16 if ip else 0, "IPv6Gateway": "", "GlobalIPv6Address": "", "GlobalIPv6PrefixLen": 0,
            "DNSNames": None}


def volume_record(name, labels=None, anonymous=False):
    labels = dict(labels or {})
    if anonymous:
        labels["com.docker.volume.anonymous"] = ""
    return {"CreatedAt": now_iso(), "Driver": "local", "Labels": labels,
            "Mountpoint": os.path.join(STATE_DIR, "volumes", name, "_data"), "Name": name, "Options": None, "Scope": "local"}


def create_container(name, body):
    if name and not re.fullmatch(r"/?[a-zA-Z0-9][a-zA-Z0-9_.-]+", name):
        raise ApiError(400, "Invalid container name (%s), only [a-zA-Z0-9][a-zA-Z0-9_.-] are allowed" % name)
    other = next((c for c in STATE["containers"].values() if name and c["Name"] == "/" + name.lstrip("/")), None)
    if other:
        raise ApiError(409, 'Conflict. The container name "/%s" is already in use by container "%s". You have to remove'
                            ' (or rename) that container to be able to reuse that name.' % (name.lstrip("/"), other["Id"]))
    if body.get("AttachStdout") or body.get("AttachStderr") or body.get("AttachStdin"):
        raise ApiError(501, "this engine stand-in runs no processes, so a container cannot be attached to: use docker run -d")
    image = find_image(body.get("Image"))
    host = body.get("HostConfig") or {}
    network_name = host.get("NetworkMode") or "default"
    network = find_network("bridge" if network_name == "default" else network_name)
    cid = secrets.token_hex(32)
    name = (name or "%s_%s" % (re.sub(r"[^a-zA-Z0-9]", "_", split_ref(body["Image"])[0].split("/")[-1]), cid[:6])).lstrip("/")
    image_config = image["Config"]
    config = {"Hostname": cid[:12], "Domainname": "", "User": body.get("User") or image_config.get("User", ""),
              "AttachStdin": False, "AttachStdout": False, "AttachStderr": False, "Tty": bool(body.get("Tty")),
              "OpenStdin": bool(body.get("OpenStdin")), "StdinOnce": False,
              "Env": (image_config.get("Env") or []) + (body.get("Env") or []),
              "Cmd": body.get("Cmd") or image_config.get("Cmd"),
              "Image": body["Image"], "Volumes": dict(image_config.get("Volumes") or {}, **(body.get("Volumes") or {})),
              "WorkingDir": body.get("WorkingDir") or image_config.get("WorkingDir", ""),
              "Entrypoint": body.get("Entrypoint") or image_config.get("Entrypoint"),
              "Labels": dict(image_config.get("Labels") or {}, **(body.get("Labels") or {})),
              "ExposedPorts": dict(image_config.get("ExposedPorts") or {}, **(body.get("ExposedPorts") or {}))}
    mounts, bound = [], set()
    for bind in host.get("Binds") or []:
        parts = bind.split(":")
        source, destination = parts[0], parts[1] if len(parts) > 1 else parts[0]
        read_write = not (len(parts) > 2 and "ro" in parts[2].split(","))
        if source.startswith("/"):
            mounts.append({"Type": "bind", "Source": source, "Destination": destination, "Mode": "", "RW": read_write,
                           "Propagation": "rprivate"})
        else:
            volume = STATE["volumes"].setdefault(source, volume_record(source))
            mounts.append({"Type": "volume", "Name": source, "Source": volume["Mountpoint"], "Destination": destination,
                           "Driver": "local", "Mode": parts[2] if len(parts) > 2 else "z", "RW": read_write, "Propagation": ""})
        bound.add(destination)
    for destination in config["Volumes"]:
        if destination not in bound:
            volume_name = secrets.token_hex(32)
            volume = STATE["volumes"].setdefault(volume_name, volume_record(volume_name, anonymous=True))
            mounts.append({"Type": "volume", "Name": volume_name, "Source": volume["Mountpoint"], "Destination": destination,
                           "Driver": "local", "Mode": "", "RW": True, "Propagation": ""})
    for key in (host.get("PortBindings") or {}):
        config["ExposedPorts"].setdefault(key, {})
    container = {"Id": cid, "Created": now_iso(), "Path": ((config["Entrypoint"] or []) + (config["Cmd"] or []) or [""])[0],
                 "Args": ((config["Entrypoint"] or []) + (config["Cmd"] or []))[1:],
                 "State": {"Status": "created", "Running": False, "Paused": False, "Restarting": False, "OOMKilled": False,
                           "Dead": False, "Pid": 0, "ExitCode": 0, "Error": "", "StartedAt": "0001-01-01T00:00:00Z",
                           "FinishedAt": "0001-01-01T00:00:00Z"},
                 "Image": image["Id"], "Name": "/" + name, "RestartCount": 0, "Driver": "overlay2", "Platform": "linux",
                 "HostConfig": host, "Mounts": mounts, "Config": config,
                 "NetworkSettings": {"Bridge": "", "SandboxID": "", "Ports": {}, "SandboxKey": "",
                                     "Networks": {} if network["Name"] == "none" else {network["Name"]: endpoint(network, cid)}},
                 "Log": []}
    STATE["containers"][cid] = container
    return container


def set_state(container, status, exit_code=None):
    state = container["State"]
    if status == "running" and not state["Running"]:
        published = {b.get("HostPort") for bindings in (container["HostConfig"].get("PortBindings") or {}).values()
                     for b in bindings or [] if b.get("HostPort")}
        for other in STATE["containers"].values():
            if other is not container and other["State"]["Running"]:
                for bindings in (other["HostConfig"].get("PortBindings") or {}).values():
                    for b in bindings or []:
                        if b.get("HostPort") in published:
                            raise ApiError(500, "driver failed programming external connectivity on endpoint %s: Bind for"
                                                " 0.0.0.0:%s failed: port is already allocated"
                                           % (container["Name"][1:], b["HostPort"]))
        state.update({"StartedAt": now_iso(), "Pid": 10000 + len(STATE["containers"]), "ExitCode": 0})
        command = " ".join((container["Config"]["Entrypoint"] or []) + (container["Config"]["Cmd"] or []))
        log(container, "engine stand-in: started %s%s (no process runs here)\n"
            % (container["Config"]["Image"], ": " + command if command else ""))
    if status == "exited" and state["Running"]:
        state.update({"FinishedAt": now_iso(), "Pid": 0, "ExitCode": exit_code or 0})
        log(container, "engine stand-in: stopped with exit code %d\n" % state["ExitCode"])
    state["Status"] = status
    state["Running"] = status in ("running", "paused")
    state["Paused"] = status == "paused"
    ports = {}
    if state["Running"]:
        for key in container["Config"]["ExposedPorts"]:
            bindings = (container["HostConfig"].get("PortBindings") or {}).get(key)
            ports[key] = [{"HostIp": b.get("HostIp") or "0.0.0.0", "HostPort": b.get("HostPort") or ""} for b in bindings] \
                if bindings else None
    container["NetworkSettings"]["Ports"] = ports


def status_text(container):
    state = container["State"]
    if state["Status"] == "created":
        return "Created"
    if state["Running"]:
        return "Up " + human_duration(time.time() - parse_iso(state["StartedAt"])) + (" (Paused)" if state["Paused"] else "")
    return "Exited (%d) %s ago" % (state["ExitCode"], human_duration(time.time() - parse_iso(state["FinishedAt"])))


def container_summary(container):
    ports = []
    for key, bindings in container["NetworkSettings"]["Ports"].items():
        number, _, proto = key.partition("/")
        for b in bindings or [None]:
            entry = {"PrivatePort": int(number), "Type": proto or "tcp"}
            if b:
                entry.update({"IP": b["HostIp"], "PublicPort": int(b["HostPort"] or 0)})
            ports.append(entry)
    config = container["Config"]
    return {"Id": container["Id"], "Names": [container["Name"]], "Image": config["Image"], "ImageID": container["Image"],
            "Command": " ".join((config["Entrypoint"] or []) + (config["Cmd"] or [])),
            "Created": int(parse_iso(container["Created"])), "Ports": ports, "Labels": config["Labels"],
            "State": container["State"]["Status"], "Status": status_text(container),
            "HostConfig": {"NetworkMode": container["HostConfig"].get("NetworkMode") or "bridge"},
            "NetworkSettings": {"Networks": container["NetworkSettings"]["Networks"]}, "Mounts": container["Mounts"]}


def container_matches(container, filters):
    for key, values in filters.items():
        values = list(values) if isinstance(values, dict) else values
        if key == "volume" and not any(m.get("Name") in values or m["Destination"] in values for m in container["Mounts"]):
            return False
        if key == "status" and container["State"]["Status"] not in values:
            return False
        if key == "name" and not any(re.search(v, container["Name"][1:]) for v in values):
            return False
        if key == "id" and not any(container["Id"].startswith(v) for v in values):
            return False
        if key == "label":
            labels = container["Config"].get("Labels") or {}
            if not all(labels.get(k) == v if s else k in labels for k, s, v in (f.partition("=") for f in values)):
                return False
        if key == "ancestor":
            images = [find_image(v, required=False) for v in values]
            if not any(i and i["Id"] == container["Image"] for i in images):
                return False
    return True


def inspect_container(container):
    result = {k: v for k, v in container.items() if k != "Log"}
    result["LogPath"] = ""
    return result


def log_frames(container, query, since_index=0):
    lines = container["Log"][since_index:]
    tail = query.get("tail", ["all"])[0]
    if tail != "all" and since_index == 0:
        lines = lines[-int(tail):] if int(tail) > 0 else []
    streams = {1 if query.get("stdout", ["0"])[0] in ("1", "true") else 0, 2 if query.get("stderr", ["0"])[0] in ("1", "true") else 0}
    out = b""
    for stamp, stream, text in lines:
        if stream not in streams:
            continue
        payload = ((stamp + " ") if query.get("timestamps", ["0"])[0] in ("1", "true") else "") + text
        data = payload.encode()
        out += data if container["Config"]["Tty"] else struct.pack(">BxxxL", stream, len(data)) + data
    return out


def stats(container):
    """One stats sample: a stand-in container has no process, so its usage is zero."""
    running = container["State"]["Running"]
    try:
        with open("/proc/meminfo") as f:
            mem_total = int(f.readline().split()[1]) * 1024
    except (OSError, ValueError, IndexError):
        mem_total = 0
    cpu = {"cpu_usage": {"total_usage": 0, "usage_in_kernelmode": 0, "usage_in_usermode": 0},
           "system_cpu_usage": int(time.time() * 1e9) if running else 0, "online_cpus": os.cpu_count() if running else 0,
           "throttling_data": {"periods": 0, "throttled_periods": 0, "throttled_time": 0}}
    return {"read": now_iso(), "preread": now_iso(), "pids_stats": {"current": 0} if running else {},
            "blkio_stats": {"io_service_bytes_recursive": None}, "num_procs": 0, "storage_stats": {},
            "cpu_stats": cpu, "precpu_stats": cpu,
            "memory_stats": {"usage": 0, "stats": {}, "limit": mem_total} if running else {},
            "name": container["Name"], "id": container["Id"],
            "networks": {"eth0": {"rx_bytes": 0, "rx_packets": 0, "rx_errors": 0, "rx_dropped": 0, "tx_bytes": 0,
                                  "tx_packets": 0, "tx_errors": 0, "tx_dropped": 0}} if running else {}}


# ---- system --------------------------------------------------------------------------------

def info():
    containers = STATE["containers"].values()
    running = sum(1 for c in containers if c["State"]["Running"] and not c["State"]["Paused"])
    paused = sum(1 for c in containers if c["State"]["Paused"])
    try:
        with open("/proc/meminfo") as f:
            mem_total = int(f.readline().split()[1]) * 1024
    except (OSError, ValueError, IndexError):
        mem_total = 0
    return {"ID": sha("engine:" + STATE_DIR)[:32], "Containers": len(STATE["containers"]), "ContainersRunning": running,
            "ContainersPaused": paused, "ContainersStopped": len(STATE["containers"]) - running - paused,
            "Images": len(STATE["images"]), "Driver": "overlay2", "DriverStatus": [],
            "Plugins": {"Volume": ["local"], "Network": ["bridge", "host", "null"], "Authorization": None, "Log": ["json-file"]},
            "MemoryLimit": True, "SwapLimit": True, "CpuCfsPeriod": True, "CpuCfsQuota": True, "CPUShares": True,
            "CPUSet": True, "PidsLimit": True, "IPv4Forwarding": True, "Debug": False, "NFd": 0,
            "OomKillDisable": False, "NGoroutines": threading.active_count(), "SystemTime": now_iso(),
            "LoggingDriver": "json-file", "CgroupDriver": "none", "CgroupVersion": "2", "NEventsListener": 0,
            "KernelVersion": platform.release(), "OperatingSystem": "Docker Engine stand-in", "OSVersion": "",
            "OSType": "linux", "Architecture": platform.machine(), "IndexServerAddress": "https://index.docker.io/v1/",
            "RegistryConfig": {"IndexConfigs": {"docker.io": {"Name": "docker.io", "Mirrors": [], "Secure": True, "Official": True}},
                               "InsecureRegistryCIDRs": ["127.0.0.0/8"], "Mirrors": None},
            "NCPU": os.cpu_count(), "MemTotal": mem_total, "GenericResources": None, "DockerRootDir": STATE_DIR,
            "HttpProxy": "", "HttpsProxy": "", "NoProxy": "", "Name": socket.gethostname(), "Labels": [],
            "ExperimentalBuild": False, "ServerVersion": VERSION, "Runtimes": {"runc": {"path": "runc"}},
            "DefaultRuntime": "runc", "Swarm": {"NodeID": "", "NodeAddr": "", "LocalNodeState": "inactive",
                                                 "ControlAvailable": False, "Error": "", "RemoteManagers": None},
            "LiveRestoreEnabled": False, "Isolation": "", "InitBinary": "docker-init",
            "ContainerdCommit": {"ID": ""}, "RuncCommit": {"ID": ""}, "InitCommit": {"ID": ""},
            "SecurityOptions": [], "Warnings": None}


def version():
    return {"Platform": {"Name": "Docker Engine stand-in"}, "Version": VERSION, "ApiVersion": API_VERSION,
            "MinAPIVersion": "1.24", "GitCommit": "stand-in", "GoVersion": "python" + platform.python_version(),
            "Os": "linux", "Arch": {"x86_64": "amd64", "aarch64": "arm64"}.get(platform.machine(), platform.machine()),
            "KernelVersion": platform.release(), "BuildTime": "", "Components": [
                {"Name": "Engine", "Version": VERSION, "Details": {
                    "ApiVersion": API_VERSION, "MinAPIVersion": "1.24", "GitCommit": "stand-in", "Experimental": "false",
                    "GoVersion": "python" + platform.python_version(), "Os": "linux", "KernelVersion": platform.release(),
                    "Arch": {"x86_64": "amd64", "aarch64": "arm64"}.get(platform.machine(), platform.machine())}}]}


def save_images(names):
    buffer = io.BytesIO()
    manifest = []
    with tarfile.open(fileobj=buffer, mode="w") as archive:
        for name in names:
            image = find_image(name)
            data = json.dumps(image).encode()
            member = tarfile.TarInfo(image["Id"][7:] + ".json")
            member.size = len(data)
            archive.addfile(member, io.BytesIO(data))
            manifest.append({"Config": member.name, "RepoTags": image["RepoTags"], "Layers": []})
        data = json.dumps(manifest).encode()
        member = tarfile.TarInfo("manifest.json")
        member.size = len(data)
        archive.addfile(member, io.BytesIO(data))
    return buffer.getvalue()


def load_images(body):
    try:
        archive = tarfile.open(fileobj=io.BytesIO(body), mode="r:*")
        manifest = json.load(archive.extractfile("manifest.json"))
    except (tarfile.TarError, KeyError, ValueError, TypeError):
        raise ApiError(500, "invalid image archive: no manifest.json")
    out = []
    for entry in manifest:
        raw = archive.extractfile(entry["Config"]).read()
        config = json.loads(raw)
        if "Id" not in config:
            # An archive written by a real engine: its config holds the image's settings and history.
            image = new_image("", config.get("config"), [{"Created": 0, "CreatedBy": h.get("created_by", ""), "Size": 0,
                                                          "Comment": h.get("comment", "")} for h in reversed(config.get("history", []))])
            image["Id"] = "sha256:" + hashlib.sha256(raw).hexdigest()
            config = image
        image = STATE["images"].setdefault(config["Id"], dict(config, RepoTags=[]))
        for repo_tag in entry.get("RepoTags") or []:
            tag_image(image, *split_ref(repo_tag))
            out.append({"stream": "Loaded image: %s\n" % repo_tag})
        if not entry.get("RepoTags"):
            out.append({"stream": "Loaded image ID: %s\n" % image["Id"]})
    return out


# ---- HTTP ----------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "Docker/" + VERSION + " (linux)"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, code, body=b"", content_type="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) + "\n").encode()
        self.send_response(code)
        self.send_header("Api-Version", API_VERSION)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def stream(self, items):
        self.send(200, b"".join((json.dumps(i) + "\r\n").encode() for i in items))

    def do_HEAD(self):
        self.handle_request()

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def do_DELETE(self):
        self.handle_request()

    def do_PUT(self):
        self.handle_request()

    def handle_request(self):
        url = urlparse(self.path)
        path = re.sub(r"^/v[0-9.]+", "", url.path)
        query = parse_qs(url.query)
        body = self.read_body() if self.command in ("POST", "PUT") else b""
        if path == "/_ping":
            self.send_response(200)
            for header, value in (("Api-Version", API_VERSION), ("Builder-Version", "1"), ("Docker-Experimental", "false"),
                                  ("Ostype", "linux"), ("Content-Type", "text/plain; charset=utf-8"),
                                  ("Content-Length", "2"), ("Swarm", "inactive")):
                self.send_header(header, value)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(b"OK")
            return
        try:
            with LOCK:
                result = self.route(path, query, body)
                if self.command not in ("GET", "HEAD"):
                    save_state()
            if isinstance(result, tuple):
                self.send(*result)
            elif result is not None:
                self.send(200, result)
        except ApiError as error:
            self.send(error.code, {"message": str(error)})
        except BuildError as error:
            self.stream(error.out)
        except (ValueError, KeyError, TypeError) as error:
            self.send(400, {"message": "bad request: %s" % error})
        except Exception as error:  # an answer rather than a dropped connection
            self.send(500, {"message": "engine stand-in: %s" % error})

    def json_body(self, body):
        return json.loads(body or b"{}")

    def route(self, path, query, body):
        method = self.command if self.command != "HEAD" else "GET"
        flag = lambda name: query.get(name, ["0"])[0] in ("1", "true", "True")
        parts = [unquote(p) for p in path.strip("/").split("/")]
        if path == "/version":
            return version()
        if path == "/info":
            return info()
        if path == "/auth":
            auth = self.json_body(body)
            if not auth.get("username") or not auth.get("password"):
                raise ApiError(401, "login attempt to %s failed with status: 401 Unauthorized" % auth.get("serveraddress"))
            STATE["logins"][auth.get("serveraddress") or "https://index.docker.io/v1/"] = auth["username"]
            return {"Status": "Login Succeeded", "IdentityToken": ""}
        # containers
        if parts[0] == "containers":
            if path == "/containers/json":
                filters = json.loads(query.get("filters", ["{}"])[0])
                listed = [c for c in STATE["containers"].values() if (flag("all") or c["State"]["Running"])
                          and container_matches(c, filters)]
                return [container_summary(c) for c in sorted(listed, key=lambda c: c["Created"], reverse=True)]
            if path == "/containers/create":
                container = create_container(query.get("name", [""])[0], self.json_body(body))
                return (201, {"Id": container["Id"], "Warnings": []})
            if path == "/containers/prune":
                removed = [c["Id"] for c in list(STATE["containers"].values()) if not c["State"]["Running"]]
                for cid in removed:
                    del STATE["containers"][cid]
                return {"ContainersDeleted": removed, "SpaceReclaimed": 0}
            container = find_container(parts[1])
            action = parts[2] if len(parts) > 2 else ""
            state = container["State"]
            if method == "DELETE" and not action:
                if state["Running"] and not flag("force"):
                    raise ApiError(409, "cannot remove container \"%s\": container is running: stop the container before"
                                        " removing or force remove" % container["Name"])
                del STATE["containers"][container["Id"]]
                if flag("v"):
                    for mount in container["Mounts"]:
                        if "com.docker.volume.anonymous" in (STATE["volumes"].get(mount.get("Name"), {}).get("Labels") or {}):
                            del STATE["volumes"][mount["Name"]]
                return (204, b"")
            if action == "json":
                return inspect_container(container)
            if action == "start":
                if state["Running"]:
                    return (304, b"")
                set_state(container, "running")
                return (204, b"")
            if action in ("stop", "kill"):
                if not state["Running"]:
                    if action == "kill":
                        raise ApiError(409, "cannot kill container: %s: container %s is not running" % (parts[1], container["Id"]))
                    return (304, b"")
                set_state(container, "exited", 137 if action == "kill" else 0)
                return (204, b"")
            if action == "restart":
                set_state(container, "exited")
                set_state(container, "running")
                container["RestartCount"] += 1
                return (204, b"")
            if action in ("pause", "unpause"):
                if not state["Running"] or state["Paused"] == (action == "pause"):
                    raise ApiError(409, "container %s is %s" % (container["Id"], "not running" if not state["Running"]
                                                                 else ("already paused" if action == "pause" else "not paused")))
                set_state(container, "paused" if action == "pause" else "running")
                return (204, b"")
            if action == "logs":
                return self.logs(container, query)
            if action == "stats":
                return stats(container)
            if action == "wait":
                return {"StatusCode": state["ExitCode"]}
            if action in ("exec", "attach"):
                raise ApiError(501, "this engine stand-in runs no processes: %s is not available for container %s"
                               % (action, container["Name"][1:]))
        # images
        if parts[0] == "images" or path == "/build" or path == "/build/prune":
            if path == "/images/json":
                images = STATE["images"].values()
                if not flag("all"):
                    images = [i for i in images if i["RepoTags"] or not any(
                        o["Parent"] == i["Id"] for o in STATE["images"].values())]
                return [image_summary(i) for i in sorted(images, key=lambda i: i["Created"], reverse=True)]
            if path == "/images/create":
                ref = query.get("fromImage", [""])[0]
                tag = query.get("tag", [""])[0]
                ref = ref + (":" + tag if tag and not tag.startswith("sha256:") else "")
                if not valid_ref(ref):
                    raise ApiError(400, "invalid reference format")
                self.stream(pull(ref))
                return None
            if path == "/images/search":
                term = query.get("term", [""])[0].lower()
                limit = int(query.get("limit", ["25"])[0] or 25)
                repos = sorted({split_ref(k)[0] for k in STATE["registry"]})
                found = []
                for repo in [r for r in repos if term in r.lower()][:limit]:
                    labels = next((i["Config"].get("Labels") or {} for k, i in STATE["registry"].items()
                                   if split_ref(k)[0] == repo), {})
                    found.append({"name": repo, "description": labels.get("org.opencontainers.image.description", ""),
                                  "star_count": 0, "is_official": "/" not in repo, "is_automated": False})
                return found
            if path == "/images/prune":
                used = {c["Image"] for c in STATE["containers"].values()}
                removed = [i for i in list(STATE["images"].values()) if not i["RepoTags"] and i["Id"] not in used]
                for image in removed:
                    del STATE["images"][image["Id"]]
                return {"ImagesDeleted": [{"Deleted": i["Id"]} for i in removed] or None,
                        "SpaceReclaimed": sum(i["Size"] for i in removed)}
            if path == "/images/get":
                return (200, save_images(query.get("names", [])), "application/x-tar")
            if path == "/images/load":
                self.stream(load_images(body))
                return None
            if path == "/build":
                self.stream(build(query, body))
                return None
            if path == "/build/prune":
                return {"CachesDeleted": None, "SpaceReclaimed": 0}
            name = "/".join(parts[1:-1]) if len(parts) > 2 else parts[1]
            action = parts[-1] if len(parts) > 2 else ""
            if method == "DELETE":
                return remove_image("/".join(parts[1:]), flag("force"))
            if action == "push":
                return self.push(name, query)
            image = find_image(name)
            if action == "json":
                return image
            if action == "history":
                return [dict(h, Id=image["Id"] if i == 0 else "<missing>", Tags=image["RepoTags"] if i == 0 else None)
                        for i, h in enumerate(image["History"])]
            if action == "tag":
                repo, tag = query.get("repo", [""])[0], query.get("tag", [""])[0] or "latest"
                if not valid_ref(repo + ":" + tag):
                    raise ApiError(400, "invalid reference format")
                tag_image(image, *split_ref(repo + ":" + tag))
                return (201, b"")
        # volumes
        if parts[0] == "volumes":
            if path == "/volumes":
                return {"Volumes": list(STATE["volumes"].values()), "Warnings": None}
            if path == "/volumes/create":
                spec = self.json_body(body)
                name = spec.get("Name") or secrets.token_hex(32)
                if not re.fullmatch(r"[a-zA-Z0-9][a-zA-Z0-9_.-]+", name):
                    raise ApiError(400, "create %s: \"%s\" includes invalid characters for a local volume name" % (name, name))
                return (201, STATE["volumes"].setdefault(name, volume_record(name, spec.get("Labels"), not spec.get("Name"))))
            if path == "/volumes/prune":
                filters = json.loads(query.get("filters", ["{}"])[0])
                everything = "true" in (filters.get("all") or {})
                used = {m.get("Name") for c in STATE["containers"].values() for m in c["Mounts"]}
                removed = [n for n, v in list(STATE["volumes"].items()) if n not in used
                           and (everything or "com.docker.volume.anonymous" in (v["Labels"] or {}))]
                for name in removed:
                    del STATE["volumes"][name]
                return {"VolumesDeleted": removed, "SpaceReclaimed": 0}
            volume = find_volume(parts[1])
            if method == "DELETE":
                users = [c["Id"] for c in STATE["containers"].values() if any(m.get("Name") == parts[1] for m in c["Mounts"])]
                if users:
                    raise ApiError(409, "remove %s: volume is in use - [%s]" % (parts[1], ", ".join(users)))
                del STATE["volumes"][parts[1]]
                return (204, b"")
            return volume
        # networks
        if parts[0] == "networks":
            if path == "/networks":
                return [self.network_view(n) for n in STATE["networks"].values()]
            if path == "/networks/create":
                spec = self.json_body(body)
                name = spec.get("Name") or ""
                if not name:
                    raise ApiError(400, "network name must not be empty")
                if find_network(name, required=False) and find_network(name)["Name"] == name:
                    raise ApiError(409, "network with name %s already exists" % name)
                used = {n["IPAM"]["Config"][0]["Subnet"] for n in STATE["networks"].values() if n["IPAM"]["Config"]}
                subnet = next("172.%d.0.0/16" % i for i in range(17, 32) if "172.%d.0.0/16" % i not in used)
                network = new_network(name, spec.get("Driver") or "bridge", subnet, spec.get("Labels"), bool(spec.get("Internal")))
                STATE["networks"][network["Id"]] = network
                return (201, {"Id": network["Id"], "Warning": ""})
            if path == "/networks/prune":
                removed = [n for n in list(STATE["networks"].values()) if n["Name"] not in PREDEFINED
                           and not self.attached(n)]
                for network in removed:
                    del STATE["networks"][network["Id"]]
                return {"NetworksDeleted": [n["Name"] for n in removed]}
            network = find_network(parts[1])
            action = parts[2] if len(parts) > 2 else ""
            if method == "DELETE":
                if network["Name"] in PREDEFINED:
                    raise ApiError(403, "%s is a pre-defined network and cannot be removed" % network["Name"])
                if any(c["State"]["Running"] for c in self.attached(network)):
                    raise ApiError(403, "error while removing network: network %s has active endpoints" % network["Name"])
                for container in self.attached(network):
                    del container["NetworkSettings"]["Networks"][network["Name"]]
                del STATE["networks"][network["Id"]]
                return (204, b"")
            if action in ("connect", "disconnect"):
                spec = self.json_body(body)
                container = find_container(spec.get("Container"))
                networks = container["NetworkSettings"]["Networks"]
                if action == "connect":
                    if network["Name"] in networks:
                        raise ApiError(403, "endpoint with name %s already exists in network %s"
                                       % (container["Name"][1:], network["Name"]))
                    networks[network["Name"]] = endpoint(network, container["Id"], (spec.get("EndpointConfig") or {}).get("Aliases"))
                else:
                    if network["Name"] not in networks:
                        raise ApiError(403, "container %s is not connected to network %s" % (container["Id"], network["Name"]))
                    del networks[network["Name"]]
                return (200, b"")
            return self.network_view(network)
        raise ApiError(404, "page not found")

    def attached(self, network):
        return [c for c in STATE["containers"].values() if network["Name"] in c["NetworkSettings"]["Networks"]]

    def network_view(self, network):
        containers = {c["Id"]: {"Name": c["Name"][1:], "EndpointID": e["EndpointID"], "MacAddress": e["MacAddress"],
                                "IPv4Address": e["IPAddress"] + "/16" if e["IPAddress"] else "", "IPv6Address": ""}
                      for c in self.attached(network) if c["State"]["Running"]
                      for e in [c["NetworkSettings"]["Networks"][network["Name"]]]}
        return dict(network, Containers=containers)

    def push(self, name, query):
        tag = query.get("tag", [""])[0] or "latest"
        repo = split_ref(name)[0]
        registry = repo.split("/")[0] if "/" in repo and re.search(r"[.:]|^localhost$", repo.split("/")[0]) else "docker.io"
        try:
            auth = json.loads(base64.urlsafe_b64decode(self.headers.get("X-Registry-Auth", "") + "==") or b"{}")
        except ValueError:
            auth = {}
        key = repo + ":" + tag
        image = find_image(key, required=False)
        if image is None:
            raise ApiError(404, "An image does not exist locally with the tag: " + repo)
        out = [{"status": "The push refers to repository [%s]" % ((registry + "/" if registry == "docker.io" else "")
                                                                  + (repo if "/" in repo else "library/" + repo))}]
        if registry == "docker.io" and not auth.get("username"):
            message = "push access denied, repository does not exist or may require authorization: server message:" \
                      " insufficient_scope: authorization failed"
            out.append({"errorDetail": {"message": message}, "error": message})
        else:
            STATE["registry"][key] = json.loads(json.dumps(image))
            out.append({"status": "%s: digest: %s size: %d" % (tag, image["Id"], image["Size"])})
        self.stream(out)
        return None

    def logs(self, container, query):
        self.send_response(200)
        self.send_header("Api-Version", API_VERSION)
        self.send_header("Content-Type", "application/vnd.docker.raw-stream" if container["Config"]["Tty"]
                         else "application/vnd.docker.multiplexed-stream")
        follow = query.get("follow", ["0"])[0] in ("1", "true")
        data = log_frames(container, query)
        if not follow:
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return None
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        self.wfile.write(data)
        seen = len(container["Log"])
        LOCK.release()
        try:
            while True:
                time.sleep(0.5)
                with LOCK:
                    current = STATE["containers"].get(container["Id"])
                    data = log_frames(current, query, seen) if current else b""
                    seen = len(current["Log"]) if current else seen
                if data:
                    self.wfile.write(data)
                    self.wfile.flush()
                if not current or not current["State"]["Running"]:
                    return None
        except OSError:
            return None
        finally:
            LOCK.acquire()


STATE = load_state()

if __name__ == "__main__":
    os.makedirs(STATE_DIR, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    with open(os.path.join(STATE_DIR, "engine.pid"), "w") as f:
        f.write(str(os.getpid()))
    server.serve_forever()
