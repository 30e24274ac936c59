#!/usr/bin/env python3
"""Stand-in for the AI providers and the assistant's RAG service (not the real services).

One plain HTTP server for the endpoints the studio's clients call:
  Anthropic messages          POST /v1/messages
  OpenAI-compatible           POST /v1/chat/completions, GET /v1/models
  Ikuby RAG (same protocol)   POST /v1/chat/completions with X-Ikuby-Client (adds ikuby_meta),
                              GET /v1/providers, POST /v1/providers/active
  Ollama                      POST /api/chat, GET /api/tags
Replies are built from the request: an intent-extraction request gets the intent JSON that the
question's words name; any other chat gets the last user message quoted back. Models named in
requests are remembered and listed; the active RAG provider is kept. State lives in
$JALVEZO_STUBS_STATE/ai/state.json.
"""
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE_FILE = os.path.join(os.environ.get("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "ai", "state.json")
NAME = r"([a-z0-9][a-z0-9.-]*)"


def load_state():
    try:
        with open(STATE_FILE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {"models": [], "active_provider": "stand-in"}


def save_state(state):
    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with open(STATE_FILE, "w") as f:
        json.dump(state, f)


def remember_model(model):
    state = load_state()
    if model and model not in state["models"]:
        state["models"].append(model)
        save_state(state)


def extract_intent(question):
    """Maps the words of a question to the intent JSON the studio's schema asks for."""
    q = question.lower()
    ns = re.search(r"(?:^|\s)(?:in namespace|in ns|namespace|-n)\s+" + NAME, q)
    words = ("pod", "pods", "deployment", "service", "svc", "node", "ingress", "the", "all", "namespace")
    names = re.findall(r"(?=\b(?:pod|deployment|service|svc|node|ingress|for|of)\s+" + NAME + ")", q)
    target = next((n for n in names if n not in words), None)
    resource = re.search(r"\b(pod|deployment|service|svc|node|ingress)s?\b", q)
    if "log" in q:
        intent = "FETCH_POD_LOGS"
    elif "event" in q:
        intent = "FETCH_POD_EVENTS" if target else "LIST_EVENTS"
    elif "endpoint" in q:
        intent = "LIST_SERVICE_ENDPOINTS"
    elif "describe" in q:
        intent = "DESCRIBE_INGRESS" if resource and resource.group(1) == "ingress" else "DESCRIBE_RESOURCE"
    elif re.search(r"\b(top|usage|cpu|memory)\b", q):
        intent = "TOP_SINGLE_POD" if target else "TOP_PODS"
    elif "pod" in q and re.search(r"\bfor (deployment|service|svc)\b", q):
        intent = "LIST_DEPLOYMENT_PODS" if "deployment" in q else "LIST_SERVICE_PODS"
    elif resource:
        intent = {"pod": "LIST_PODS", "deployment": "LIST_DEPLOYMENTS", "service": "LIST_SERVICES",
                  "svc": "LIST_SERVICES", "node": "LIST_NODES", "ingress": "NONE"}[resource.group(1)]
    elif "namespace" in q:
        intent = "LIST_NAMESPACES"
    else:
        intent = "NONE"
    return json.dumps({
        "intent": intent,
        "resource": resource.group(1) if resource else None,
        "target": target,
        "namespace": ns.group(1) if ns else None,
        "allNamespaces": "all namespaces" in q or " -a" in q,
        "analyzeAfter": False,
    })


def reply_for(system, messages, model):
    users = [m.get("content") or "" for m in messages if m.get("role") == "user"]
    last = users[-1] if users else ""
    if "operator intent" in system and "JSON only" in system:
        return extract_intent(last.split("User request:")[-1])
    quoted = "\n".join("> " + line for line in last.strip().splitlines()[:60])
    return "Stand-in model %s read %d message(s). Your last message was:\n%s" % (model, len(messages), quoted)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        state = load_state()
        if self.path == "/v1/models":
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in state["models"]]})
        elif self.path == "/api/tags":
            self.send_json(200, {"models": [{"name": m, "model": m} for m in state["models"]]})
        elif self.path == "/v1/providers":
            self.send_json(200, {"active_provider": state["active_provider"],
                                 "providers": [{"name": state["active_provider"], "configured": True}]})
        else:
            self.send_json(404, {"error": {"message": "no route for GET " + self.path}})

    def do_POST(self):
        body = self.read_json()
        if body is None:
            return self.send_json(400, {"error": {"message": "request body is not JSON"}})
        model = body.get("model") or ""
        messages = body.get("messages") or []
        if self.path == "/v1/messages":
            if not self.headers.get("x-api-key"):
                return self.send_json(401, {"type": "error", "error": {"type": "authentication_error",
                                                                       "message": "x-api-key header is required"}})
            remember_model(model)
            text = reply_for(body.get("system") or "", messages, model)
            return self.send_json(200, {"id": "msg_%d" % time.time_ns(), "type": "message", "role": "assistant",
                                        "model": model, "content": [{"type": "text", "text": text}],
                                        "stop_reason": "end_turn"})
        system = "\n".join(m.get("content") or "" for m in messages if m.get("role") == "system")
        if self.path == "/v1/chat/completions":
            remember_model(model)
            result = {"id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "model": model,
                      "choices": [{"index": 0, "finish_reason": "stop", "message": {
                          "role": "assistant", "content": reply_for(system, messages, model)}}]}
            if self.headers.get("X-Ikuby-Client"):
                result["ikuby_meta"] = {"provider": body.get("provider") or load_state()["active_provider"],
                                        "skill": "echo", "studio_actions": []}
            return self.send_json(200, result)
        if self.path == "/api/chat":
            remember_model(model)
            return self.send_json(200, {"model": model, "done": True, "message": {
                "role": "assistant", "content": reply_for(system, messages, model)}})
        if self.path == "/v1/providers/active":
            if not self.headers.get("X-Admin-Token"):
                return self.send_json(403, {"error": "admin token required"})
            state = load_state()
            state["active_provider"] = body.get("provider") or state["active_provider"]
            save_state(state)
            return self.send_json(200, {"active_provider": state["active_provider"]})
        self.send_json(404, {"error": {"message": "no route for POST " + self.path}})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 11434), Handler).serve_forever()
