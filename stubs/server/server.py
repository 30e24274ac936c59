#!/usr/bin/env python3
"""Stand-in for the JalveZo server and its sign-in service (not the real services).

One plain HTTP server on 127.0.0.1:8787 for the endpoints the studio calls:
  user registration       POST /api/v1/users/register      (kept in users.json)
  usage signals           POST /api/v1/usage               (appended to usage.jsonl)
  release manifest        GET  /api/v1/releases/latest[/<platform>]
                          served as is from release-manifest.json, which a user may edit; a
                          missing file is written with an up-to-date manifest (latest 1.0.0)
  SSO account creation    POST /api/v1/auth/register       (kept in accounts.json)
  SSO sign-in (OAuth2 authorization code with PKCE, as the Authentik paths):
                          GET  /application/o/authorize/   no login page: it redirects straight
                               to the loopback redirect_uri with a new code and the given state
                          POST /application/o/token/       issues a token only for a code it
                               handed out, checked against redirect_uri, client_id and the
                               S256 code challenge
                          GET  /application/o/userinfo/    the user behind a bearer token
The signed-in user is the last account created through /api/v1/auth/register, else the last
registered user, else <login name>@example.com. Installers are not served (/downloads answers
404). Files live in $JALVEZO_STUBS_STATE/server.
"""
import base64
import getpass
import hashlib
import json
import os
import re
import secrets
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PORT = 8787
STATE_DIR = os.path.join(os.environ.get("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "server")
MANIFEST_FILE = os.path.join(STATE_DIR, "release-manifest.json")
EMAIL = re.compile(r"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}$", re.IGNORECASE)
LOCK = threading.Lock()
CODES = {}   # code -> {client_id, redirect_uri, challenge, user, expires}
TOKENS = {}  # access token -> {user, expires}


def path(name):
    return os.path.join(STATE_DIR, name)


def load(name, default):
    try:
        with open(path(name)) as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, value):
    with open(path(name), "w") as f:
        json.dump(value, f, indent=2)


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def write_default_manifest():
    if os.path.exists(MANIFEST_FILE):
        return
    manifest = {
        "app": {"name": "JalveZo Studio"},
        "version": {"latest": "1.0.0"},
        "update": {
            "force": False,
            "message": "A new JalveZo Studio release is available.",
            "notes": [],
            "downloadUrl": "http://127.0.0.1:%d/downloads/jalvezo-studio.AppImage" % PORT,
        },
        "meta": {"tag": "v1.0.0", "source": "jalvezo-server stand-in", "generatedAt": now()},
    }
    with open(MANIFEST_FILE, "w") as f:
        json.dump(manifest, f, indent=2)


def signed_in_user():
    accounts = load("accounts.json", [])
    if accounts:
        return {"email": accounts[-1]["email"], "name": accounts[-1]["name"]}
    users = load("users.json", {})
    if users:
        last = max(users.values(), key=lambda u: u.get("registeredAt", ""))
        return {"email": last["email"], "name": last["email"].split("@")[0]}
    login = getpass.getuser()
    return {"email": login + "@example.com", "name": login}


def s256(verifier):
    digest = hashlib.sha256(verifier.encode("ascii")).digest()
    return base64.urlsafe_b64encode(digest).rstrip(b"=").decode("ascii")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, headers=None):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if "application/x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            return {k: v[0] for k, v in parse_qs(raw).items()}
        try:
            value = json.loads(raw or "{}")
            return value if isinstance(value, dict) else {}
        except ValueError:
            return {}

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path in ("/", "/api/v1/health"):
            return self.reply(200, {"service": "jalvezo-server stand-in", "status": "ok"})
        if url.path.rstrip("/") == "/api/v1/releases/latest" or url.path.startswith("/api/v1/releases/latest/"):
            write_default_manifest()
            with open(MANIFEST_FILE, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        if url.path == "/application/o/authorize/":
            return self.authorize(query)
        if url.path == "/application/o/userinfo/":
            token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
            with LOCK:
                grant = TOKENS.get(token)
            if not grant or grant["expires"] < time.time():
                return self.reply(401, {"error": "invalid_token"})
            user = grant["user"]
            return self.reply(200, {"sub": hashlib.sha256(user["email"].encode()).hexdigest(),
                                    "email": user["email"], "email_verified": True,
                                    "name": user["name"], "preferred_username": user["name"]})
        return self.reply(404, {"error": "not found: " + url.path})

    def authorize(self, query):
        redirect = query.get("redirect_uri", "")
        target = urlsplit(redirect)
        if target.scheme != "http" or target.hostname not in ("127.0.0.1", "localhost", "::1"):
            return self.reply(400, {"error": "invalid_request", "error_description": "redirect_uri must be a loopback address"})
        params = {"state": query.get("state", "")}
        if query.get("response_type") != "code" or not query.get("client_id"):
            params["error"] = "unsupported_response_type" if query.get("client_id") else "invalid_client"
        elif query.get("code_challenge_method") != "S256" or not query.get("code_challenge"):
            params["error"] = "invalid_request"
        else:
            code = secrets.token_urlsafe(24)
            with LOCK:
                CODES[code] = {"client_id": query["client_id"], "redirect_uri": redirect,
                               "challenge": query["code_challenge"], "user": signed_in_user(),
                               "expires": time.time() + 120}
            params["code"] = code
        self.send_response(302)
        self.send_header("Location", redirect + ("&" if target.query else "?") + urlencode(params))
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.body()
        if url.path == "/application/o/token/":
            return self.token(body)
        with LOCK:
            if url.path == "/api/v1/users/register":
                if not body.get("userId") or not body.get("email"):
                    return self.reply(400, {"error": "userId and email are required"})
                users = load("users.json", {})
                users[body["userId"]] = dict(users.get(body["userId"], {}), **body)
                save("users.json", users)
                return self.reply(200, {"status": "registered", "userId": body["userId"]})
            if url.path == "/api/v1/usage":
                if not body.get("installId"):
                    return self.reply(400, {"error": "installId is required"})
                with open(path("usage.jsonl"), "a") as f:
                    f.write(json.dumps(dict(body, receivedAt=now())) + "\n")
                return self.reply(202, {"status": "recorded"})
            if url.path == "/api/v1/auth/register":
                return self.create_account(body)
        return self.reply(404, {"error": "not found: " + url.path})

    def create_account(self, body):
        name, email, password = (body.get("name") or "").strip(), (body.get("email") or "").strip(), body.get("password") or ""
        if not name or not EMAIL.match(email):
            return self.reply(400, {"error": "A name and a valid email are required."})
        if len(password) < 10 or not re.search(r"[A-Za-z]", password) or not re.search(r"[0-9]", password):
            return self.reply(400, {"error": "Password needs 10+ characters with letters and numbers."})
        accounts = load("accounts.json", [])
        if any(a["email"].lower() == email.lower() for a in accounts):
            return self.reply(409, {"error": "An account with this email already exists."})
        salt = secrets.token_hex(8)
        accounts.append({"name": name, "email": email, "salt": salt, "createdAt": now(),
                         "passwordHash": hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 100000).hex()})
        save("accounts.json", accounts)
        return self.reply(201, {"status": "created", "email": email})

    def token(self, body):
        if body.get("grant_type") != "authorization_code":
            return self.reply(400, {"error": "unsupported_grant_type"})
        with LOCK:
            grant = CODES.pop(body.get("code", ""), None)
        if (not grant or grant["expires"] < time.time() or grant["client_id"] != body.get("client_id")
                or grant["redirect_uri"] != body.get("redirect_uri")
                or s256(body.get("code_verifier", "")) != grant["challenge"]):
            return self.reply(400, {"error": "invalid_grant"})
        token = secrets.token_urlsafe(32)
        with LOCK:
            TOKENS[token] = {"user": grant["user"], "expires": time.time() + 3600}
        return self.reply(200, {"access_token": token, "token_type": "Bearer", "expires_in": 3600,
                                "scope": "openid email profile"})

    def log_message(self, fmt, *args):
        print("%s %s" % (now(), fmt % args), flush=True)


if __name__ == "__main__":
    os.makedirs(STATE_DIR, exist_ok=True)
    write_default_manifest()
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
