#!/usr/bin/env python3
"""Stand-in for Trail's backend, for runs on this machine: login, the batch upload of calls (each
stored once, keyed by number and time) and the latest APK with its download. Standard library only.

python3 stubs/backend.py --port 8000 --user NAME:PASSWORD [--user ...] --apk FILE --build N
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8000)
parser.add_argument("--user", action="append", default=[])
parser.add_argument("--apk", required=True)
parser.add_argument("--build", type=int, required=True)
args = parser.parse_args()
users = dict(u.split(":", 1) for u in args.user)
stored = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=b"{}", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/login":
            form = {k: v[0] for k, v in parse_qs(data.decode()).items()}
            self.answer(200 if users.get(form.get("username")) == form.get("password", "") else 401)
        elif self.path == "/api/calls/batch":
            try:
                calls = json.loads(data)["calls"]
            except (ValueError, KeyError, TypeError):
                return self.answer(400)
            created = 0
            for call in calls:
                key = (call["number"], call["timestamp"])
                if key not in stored:
                    stored[key] = call
                    created += 1
                    print("stored", json.dumps(call), flush=True)
            self.answer(200, json.dumps({"created": created}).encode())
        else:
            self.answer(404)

    def do_GET(self):
        if self.path == "/api/apk/latest":
            url = f"http://{self.headers['Host']}/apk/trail.apk"
            info = {"build": args.build, "size": os.path.getsize(args.apk), "url": url}
            self.answer(200, json.dumps(info).encode())
        elif self.path == "/apk/trail.apk":
            with open(args.apk, "rb") as f:
                self.answer(200, f.read(), "application/vnd.android.package-archive")
        else:
            self.answer(404)


ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
