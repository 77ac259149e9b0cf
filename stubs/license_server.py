#!/usr/bin/env python3
"""Stand-in for the licence (vendor) server at ${app.onpremise.api.url} = http://127.0.0.1:8093/api,
i.e. another instance of this program acting as the vendor. It ALWAYS REFUSES: no token and no
licence key ever come from it. Answers are shaped like this program's own controllers
(MessageResponseData: {"statusMessage": "<ResponseMessages enum name>"}):
  POST /api/user/on-premise/login                {"username", "password"}
       missing field -> 400 INVALID_DATA, not an e-mail -> 400 INVALID_USERNAME,
       otherwise -> 400 WRONG_CREDENTIALS (as UserAuthenticationController answers a failed login)
  POST /api/on-premise/license/generate/on-line  "Authorization: Bearer <token>", {"machineId"}
       no bearer token -> 401 MISSING_AUTHORIZATION_TOKEN, any token -> 401 INVALID_ACCESS_TOKEN
       (no token it could accept was ever issued)
  anything else -> 404
Start: python3 stubs/license_server.py [--port 8093]
"""
import argparse, json, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

EMAIL = re.compile(r"^[\w!#$%&'*+/=?`{|}~^-]+(?:\.[\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\.)+[a-zA-Z]{2,6}$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[license-server] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def refuse(self, status, message):
        data = json.dumps({"statusMessage": message}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0].rstrip("/")
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {}
        if path == "/api/user/on-premise/login":
            print("[license-server]   login attempt for %r" % body.get("username"), flush=True)
            if not body.get("username") or not body.get("password"):
                return self.refuse(400, "INVALID_DATA")
            if not EMAIL.match(str(body["username"])):
                return self.refuse(400, "INVALID_USERNAME")
            return self.refuse(400, "WRONG_CREDENTIALS")
        if path == "/api/on-premise/license/generate/on-line":
            print("[license-server]   licence requested for machine %r" % body.get("machineId"), flush=True)
            if not (self.headers.get("Authorization") or "").startswith("Bearer "):
                return self.refuse(401, "MISSING_AUTHORIZATION_TOKEN")
            return self.refuse(401, "INVALID_ACCESS_TOKEN")
        self.refuse(404, "NOT_FOUND")

    def do_GET(self):
        self.refuse(404, "NOT_FOUND")


def main():
    ap = argparse.ArgumentParser(description="Licence server stand-in (always refuses)")
    ap.add_argument("--port", type=int, default=8093)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    print("[license-server] stand-in listening on http://127.0.0.1:%d/api (refuses everything)" % args.port, flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
