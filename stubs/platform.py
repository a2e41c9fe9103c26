#!/usr/bin/env python3
"""Stand-in for the maker's platform (tenant config, version notice, device sessions, install ping).

Answers on 127.0.0.1:PORT from the files in platform/ (beside this file), re-read on every request,
and prints one line per request:
  GET  /config.php?t=CODE        that tenant's entry in tenants.json, or 404
  GET  /version.php?edition=...  version.json
  GET  /api/session.php?u=&d=&t=&a=...  the verdict for user u in sessions.json (allowed by default)
  POST /api/ping.php             accepted
Usage: python3 stubs/platform.py [PORT]   (default 8089); start the program with
-Dxplay.platform=http://127.0.0.1:PORT
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "platform")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, obj, note=""):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(f"{self.command} {self.path} -> {code} {note}".rstrip(), flush=True)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/config.php":
            tenant = load("tenants.json").get(q.get("t", ""))
            return self.answer(200, tenant) if tenant else self.answer(404, {"error": "unknown tenant"})
        if url.path == "/version.php":
            return self.answer(200, load("version.json"))
        if url.path == "/api/session.php":
            verdict = {"allowed": True, "signout": False, "reason": ""}
            verdict.update(load("sessions.json").get(q.get("u", ""), {}))
            return self.answer(200, verdict, f"[{q.get('a')} user={q.get('u')} device={q.get('d')}]")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if urlparse(self.path).path == "/api/ping.php":
            return self.answer(200, {"ok": True}, body)
        self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"platform stub on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
