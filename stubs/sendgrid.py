#!/usr/bin/env python3
"""Stand-in for the SendGrid v3 Web API mail endpoint, as sendgrid-java 4.2.1 calls it from
service/util/MailingServiceImpl.java (the program points the library here with sendgrid.api.host).

  POST /v3/mail/send   JSON mail (from, subject, personalizations, content, attachments), header
                       "Authorization: Bearer <api key>": kept, answered 202 with an empty body
  GET  /mails          the kept mails as JSON, oldest first, each with a "received" time and the key used
  DELETE /mails        forgets them
Mails live in memory. Start: python3 stubs/sendgrid.py [--port 8094]
"""
import argparse, json, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
MAILS = []


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[sendgrid] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def send(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def errors(self, status, *messages):
        self.send(status, {"errors": [{"message": m, "field": None, "help": None} for m in messages]})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0] != "/v3/mail/send":
            return self.errors(404, "Not found: " + self.path)
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or not auth[7:].strip() or auth[7:].strip() == "null":
            return self.errors(401, "The provided authorization grant is invalid, expired, or revoked")
        try:
            mail = json.loads(raw)
        except ValueError:
            return self.errors(400, "Bad Request")
        missing = [m for m, ok in (("The from object must be provided for every email send.", (mail.get("from") or {}).get("email")),
                                   ("The personalizations field is required and must have at least one personalization.",
                                    mail.get("personalizations")),
                                   ("The content value must be a string at least one character in length.", mail.get("content")))
                   if not ok]
        if missing:
            return self.errors(400, *missing)
        to = [t.get("email") for p in mail["personalizations"] for t in p.get("to") or []]
        print("[sendgrid]   mail from %s to %s: %s" % (mail["from"].get("email"), to, mail.get("subject")), flush=True)
        with LOCK:
            MAILS.append({"received": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "apiKey": auth[7:].strip(), "mail": mail})
        self.send(202)

    def do_GET(self):
        if self.path.split("?")[0] != "/mails":
            return self.errors(404, "Not found: " + self.path)
        with LOCK:
            self.send(200, MAILS)

    def do_DELETE(self):
        if self.path.split("?")[0] != "/mails":
            return self.errors(404, "Not found: " + self.path)
        with LOCK:
            MAILS.clear()
        self.send(200, [])


def main():
    ap = argparse.ArgumentParser(description="SendGrid mail-send stand-in")
    ap.add_argument("--port", type=int, default=8094)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    print("[sendgrid] stand-in listening on http://127.0.0.1:%d" % args.port, flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
