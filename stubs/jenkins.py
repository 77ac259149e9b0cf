#!/usr/bin/env python3
"""Stand-in for a Jenkins server, as jenkins-client 0.3.8 (com.offbytwo.jenkins) talks to it.

Written from the calls in service/integration/jenkins/JenkinsRestClient.java and what that library
requests for them:
  GET  /api/json                                 isRunning(), getJobs() (root view with its jobs)
  GET  /job/<a>/job/<b>/api/json                 a folder (has "jobs") or a job (builds, lastBuild, ...)
  GET  /crumbIssuer/api/json                     crumb, if the client asks for one
  POST /job/<..>/buildWithParameters[/api/json]?k=v&...   queues a build: 201, Location: <base>/queue/item/<n>/
  GET  /queue/item/<n>/api/json                  queue item (id, executable {number, url})
  GET  /job/<..>/<n>/api/json                    build details (number, queueId, result, building, actions)
It runs nothing: a queued build starts at once and ends with --result (default SUCCESS), except the
seeded jobs "nightly" (ends FAILURE) and "stopped" (ends ABORTED); the test report reaches the
program through its own webhook, which this stand-in never calls.
Auth: preemptive Basic user:apiToken (--user/--token). Jobs are seeded; builds live in memory.
Start: python3 stubs/jenkins.py [--port 8095]
"""
import argparse, base64, itertools, json, re, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, unquote

ARGS = None
LOCK = threading.Lock()
QUEUE_IDS = itertools.count(1)
QUEUE = {}   # id -> (job path list, build number, params)


def job(name, result=None):
    return {"name": name, "builds": [], "result": result}


# Folders have "jobs"; plain jobs have "builds".
ROOT = {"jobs": {"smoke": job("smoke"), "nightly": job("nightly", "FAILURE"), "stopped": job("stopped", "ABORTED"),
                 "team": {"name": "team", "jobs": {"api": {"name": "api", "jobs": {"regression": job("regression")}},
                                                   "ui-tests": job("ui-tests")}},
                 "empty-folder": {"name": "empty-folder", "jobs": {}}}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[jenkins] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % ARGS.port)

    def send(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("X-Jenkins", "2.440.3")
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def url_of(self, names):
        return self.base() + "/" + "".join("job/%s/" % n for n in names)

    def entry(self, names, node):
        cls = "com.cloudbees.hudson.plugins.folder.Folder" if "jobs" in node else "hudson.model.FreeStyleProject"
        d = {"_class": cls, "name": node["name"], "fullName": "/".join(names), "url": self.url_of(names)}
        if "builds" in node:
            d["color"] = "notbuilt" if not node["builds"] else "blue" if node["builds"][-1]["result"] == "SUCCESS" else "red"
        return d

    def build_ref(self, names, b):
        return {"_class": "hudson.model.FreeStyleBuild", "number": b["number"], "url": self.url_of(names) + "%d/" % b["number"]}

    def job_json(self, names, node):
        d = self.entry(names, node)
        d.update({"displayName": node["name"], "description": "", "fullDisplayName": " » ".join(names)})
        if "jobs" in node:
            d["jobs"] = [self.entry(names + [k], v) for k, v in node["jobs"].items()]
            d["views"] = [{"_class": "hudson.model.AllView", "name": "All", "url": d["url"]}]
            return d
        bs = node["builds"]
        ref = lambda b: self.build_ref(names, b) if b else None
        last = bs[-1] if bs else None
        d.update({"buildable": True, "builds": [ref(b) for b in reversed(bs)], "firstBuild": ref(bs[0] if bs else None),
                  "lastBuild": ref(last), "lastCompletedBuild": ref(last),
                  "lastSuccessfulBuild": ref(next((b for b in reversed(bs) if b["result"] == "SUCCESS"), None)),
                  "lastFailedBuild": ref(next((b for b in reversed(bs) if b["result"] == "FAILURE"), None)),
                  "nextBuildNumber": len(bs) + 1, "inQueue": False, "queueItem": None, "concurrentBuild": False,
                  "downstreamProjects": [], "upstreamProjects": [],
                  "property": [{"_class": "hudson.model.ParametersDefinitionProperty", "parameterDefinitions": [
                      {"_class": "hudson.model.StringParameterDefinition", "name": n, "type": "StringParameterDefinition",
                       "defaultParameterValue": {"name": n, "value": ""}} for n in ("test_run_id", "test_case_list")]}]})
        return d

    def build_json(self, names, b):
        d = self.build_ref(names, b)
        d.update({"id": str(b["number"]), "displayName": "#%d" % b["number"],
                  "fullDisplayName": "%s #%d" % (" » ".join(names), b["number"]), "queueId": b["queueId"],
                  "building": False, "result": b["result"], "duration": 1000, "estimatedDuration": 1000,
                  "timestamp": b["timestamp"], "description": None, "keepLog": False, "builtOn": "",
                  "artifacts": [], "changeSets": [], "culprits": [],
                  "actions": [{"_class": "hudson.model.ParametersAction",
                               "parameters": [{"_class": "hudson.model.StringParameterValue", "name": k, "value": v}
                                              for k, v in b["params"].items()]},
                              {"_class": "hudson.model.CauseAction",
                               "causes": [{"_class": "hudson.model.Cause$UserIdCause", "shortDescription": "Started by user " + ARGS.user,
                                           "userId": ARGS.user, "userName": ARGS.user}]}]})
        return d

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            self.rfile.read(n)
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Basic "):
            return self.send(403, {"message": "Authentication required"})
        try:
            ok = base64.b64decode(auth[6:]).decode() == "%s:%s" % (ARGS.user, ARGS.token)
        except Exception:
            ok = False
        if not ok:
            return self.send(401, {"message": "Invalid password/token for user: " + ARGS.user})
        path = re.sub(r"/api/json$", "", url.path.rstrip("/")).strip("/")
        segs = [unquote(s) for s in path.split("/")] if path else []
        with LOCK:
            if method == "GET" and segs == ["crumbIssuer"]:
                return self.send(200, {"_class": "hudson.security.csrf.DefaultCrumbIssuer", "crumb": "stand-in-crumb",
                                       "crumbRequestField": "Jenkins-Crumb"})
            if method == "GET" and len(segs) == 3 and segs[:2] == ["queue", "item"] and int(segs[2]) in QUEUE:
                return self.queue_item(int(segs[2]))
            node, names = ROOT, []
            while len(segs) >= 2 and segs[0] == "job" and segs[1] in node.get("jobs", {}):
                node = node["jobs"][segs[1]]; names.append(segs[1]); segs = segs[2:]
            if method == "GET" and not segs and not names:
                return self.send(200, {"_class": "hudson.model.Hudson", "mode": "NORMAL", "nodeName": "",
                                       "nodeDescription": "Jenkins stand-in", "numExecutors": 2, "useCrumbs": True,
                                       "useSecurity": True, "jobs": [self.entry([k], v) for k, v in ROOT["jobs"].items()],
                                       "views": [{"_class": "hudson.model.AllView", "name": "all", "url": self.base() + "/"}],
                                       "primaryView": {"_class": "hudson.model.AllView", "name": "all", "url": self.base() + "/"}})
            if method == "GET" and not segs and names:
                return self.send(200, self.job_json(names, node))
            if "builds" in node and len(segs) == 1:
                if method == "POST" and segs[0] in ("build", "buildWithParameters"):
                    return self.queue_build(names, node, dict(parse_qsl(url.query)))
                b = self.find_build(node, segs[0])
                if method == "GET" and b:
                    return self.send(200, self.build_json(names, b))
            self.send(404, {"message": "Not found: " + url.path})

    def find_build(self, node, ref):
        bs = node["builds"]
        if ref in ("lastBuild", "lastCompletedBuild") and bs:
            return bs[-1]
        return next((b for b in bs if str(b["number"]) == ref), None)

    def queue_build(self, names, node, params):
        qid = next(QUEUE_IDS)
        b = {"number": len(node["builds"]) + 1, "queueId": qid, "params": params, "result": node["result"] or ARGS.result,
             "timestamp": int(time.time() * 1000)}
        node["builds"].append(b)
        QUEUE[qid] = (names, b)
        self.send(201, None, [("Location", "%s/queue/item/%d/" % (self.base(), qid))])

    def queue_item(self, qid):
        names, b = QUEUE[qid]
        self.send(200, {"_class": "hudson.model.Queue$LeftItem", "id": qid, "blocked": False, "buildable": False,
                        "cancelled": False, "stuck": False, "why": None, "inQueueSince": b["timestamp"],
                        "url": "queue/item/%d/" % qid, "params": "".join("\n%s=%s" % kv for kv in b["params"].items()),
                        "task": {"_class": "hudson.model.FreeStyleProject", "name": names[-1], "url": self.url_of(names),
                                 "color": "blue"},
                        "actions": [{"_class": "hudson.model.ParametersAction"}],
                        "executable": self.build_ref(names, b)})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Jenkins stand-in")
    ap.add_argument("--port", type=int, default=8095)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--user", default="jenkins")
    ap.add_argument("--token", default="jenkins-api-token")
    ap.add_argument("--result", default="SUCCESS", help="result every build ends with (SUCCESS, FAILURE, ABORTED, ...)")
    ARGS = ap.parse_args()
    print("[jenkins] stand-in listening on http://127.0.0.1:%d" % ARGS.port, flush=True)
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
