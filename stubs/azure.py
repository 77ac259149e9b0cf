#!/usr/bin/env python3
"""Stand-in for Azure DevOps Services (REST API 6.0) and its OAuth/profile endpoints.

Written from the calls this program makes (service/util/azure/AzureEndpointClient.java,
service/integration/azure/api/AzureDevopsApiServiceImpl.java,
rest/integration/azure/AzureDevopsConnectionController.java). The organisation URL entered in the
program is http://127.0.0.1:8092/<org> (any org name); the paths below follow it:
  POST /oauth2/token                                     form: assertion grant (code, single-use) or refresh_token grant
  GET  /_apis/profile/profiles/me                        profile of the token's user
  GET  /<org>/_apis/graph/descriptors/<profileId>        user descriptor
  GET  /<org>/_apis/graph/users/<descriptor>             graph user with _links.avatar.href
  GET  /<org>/_apis/GraphProfile/MemberAvatars/<id>      a PNG
  GET  /<org>/_apis/projects, /<org>/_apis/projects/<id or name>
  GET  /<org>/_apis/work/processes[?$expand=projects], /<org>/_apis/work/processes/<typeId>/workitemtypes
  POST /<org>/<project id or name>/_apis/wit/workitems/$<type>   JSON-patch body, creates a work item
  POST /<org>/_apis/wit/workitemsbatch                   {"ids": [...]}
  GET  /<org>/<project>/_apis/wit/workitemtypes/<type>/states
Auth: "Bearer <token issued by /oauth2/token>" (tokens are signed with --secret, so they survive restarts).
Projects are seeded; work items live in memory. Start: python3 stubs/azure.py [--port 8092]
"""
import argparse, base64, datetime, hashlib, hmac, itertools, json, re, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

ARGS = None
LOCK = threading.Lock()
WI_IDS = itertools.count(1)
WORK_ITEMS = {}   # id -> {"id", "rev", "fields"}
USED_CODES = set()  # authorization codes already exchanged
PNG = base64.b64decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
STATES = {  # work item type -> [(state, colour)]
    "Bug": [("New", "b2b2b2"), ("Active", "007acc"), ("Resolved", "ff9d00"), ("Closed", "339933")],
    "Task": [("New", "b2b2b2"), ("Active", "007acc"), ("Closed", "339933"), ("Removed", "ffffff")],
    "User Story": [("New", "b2b2b2"), ("Active", "007acc"), ("Resolved", "ff9d00"), ("Closed", "339933"), ("Removed", "ffffff")],
    "Epic": [("New", "b2b2b2"), ("Active", "007acc"), ("Resolved", "ff9d00"), ("Closed", "339933")],
    "Issue": [("To Do", "b2b2b2"), ("Doing", "007acc"), ("Done", "339933")],
}
PROCESSES = [
    {"typeId": "0b1e5a4c-1d3e-4a7b-9c1f-5a6b7c8d9e01", "name": "Agile", "isDefault": True,
     "types": [("Bug", "CC293D", "icon_insect"), ("Task", "F2CB1D", "icon_clipboard"),
               ("User Story", "009CCC", "icon_book"), ("Epic", "FF7B00", "icon_crown")]},
    {"typeId": "0b1e5a4c-1d3e-4a7b-9c1f-5a6b7c8d9e02", "name": "Basic", "isDefault": False,
     "types": [("Issue", "339947", "icon_clipboard"), ("Task", "F2CB1D", "icon_clipboard"), ("Epic", "FF7B00", "icon_crown")]},
]
PROJECTS = [
    {"id": "6ce954b1-ce1f-45d1-b94d-e6bf2464ba2c", "name": "Demo Project", "process": 0,
     "team": "66df9be7-3586-467b-9c5f-425b29afedfd"},
    {"id": "8e5a1a5c-8d2a-4f0e-9b7e-3f1b2c4d5e6f", "name": "QA Project", "process": 1,
     "team": "a1b2c3d4-0000-4000-8000-00000000a0a0"},
]


def sign(r):
    return hmac.new(ARGS.secret.encode(), r.encode(), hashlib.sha256).hexdigest()[:24]


def new_token(kind):
    r = kind + "." + secrets.token_urlsafe(18)
    return r + "." + sign(r)


def valid_token(token, kind):
    r, _, sig = (token or "").rpartition(".")
    return r.startswith(kind + ".") and hmac.compare_digest(sig, sign(r))


def now():
    return datetime.datetime.utcnow().strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[azure] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % ARGS.port)

    def send(self, status, body=None, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, key="VssServiceException"):
        self.send(status, {"$id": "1", "innerException": None, "message": message, "typeName": key,
                           "typeKey": key, "errorCode": 0, "eventId": 3000})

    def find_project(self, ref):
        ref = unquote(ref)
        return next((p for p in PROJECTS if ref == p["id"] or ref.lower() == p["name"].lower()), None)

    def project_json(self, org, p, full=False):
        d = {"id": p["id"], "name": p["name"], "description": p["name"] + " (stand-in)",
             "url": "%s/%s/_apis/projects/%s" % (self.base(), org, p["id"]), "state": "wellFormed", "revision": 1,
             "visibility": "private", "lastUpdateTime": "2024-01-01T00:00:00.000Z"}
        if full:
            d["defaultTeam"] = {"id": p["team"], "name": p["name"] + " Team",
                                "url": "%s/%s/_apis/projects/%s/teams/%s" % (self.base(), org, p["id"], p["team"])}
        return d

    def work_item_json(self, org, wi):
        url = "%s/%s/%s/_apis/wit/workItems/%d" % (self.base(), org, wi["project"], wi["id"])
        return {"id": wi["id"], "rev": wi["rev"], "fields": wi["fields"], "_links": {"self": {"href": url}}, "url": url}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", unquote(url.path)).rstrip("/")
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if raw:
            print("[azure]   body: %s" % raw[:2000].decode("utf-8", "replace"), flush=True)
        with LOCK:
            if method == "POST" and path == "/oauth2/token":
                return self.oauth_token(raw)
            m = re.fullmatch(r"/[^/]+/_apis/GraphProfile/MemberAvatars/[^/]+", path)
            if method == "GET" and m:
                return self.send(200, PNG, "image/png")
            auth = self.headers.get("Authorization") or ""
            if not (auth[:7].lower() == "bearer " and valid_token(auth[7:].strip(), "at")):
                return self.send(401, b"", "text/plain")
            if method == "GET" and re.fullmatch(r"/_apis/profile/profiles/[^/]+", path):
                return self.send(200, {"displayName": ARGS.display_name, "publicAlias": ARGS.profile_id,
                                       "emailAddress": ARGS.email, "coreRevision": 1, "timeStamp": now(),
                                       "id": ARGS.profile_id, "revision": 1})
            m = re.fullmatch(r"/([^/]+)(/.*)", path)
            if not m:
                return self.error(404, "No stand-in route for %s %s" % (method, url.path))
            org, rest = m.groups()
            return self.org_route(method, org, rest, q, raw)

    def org_route(self, method, org, rest, q, raw):
        descriptor = "aad." + base64.urlsafe_b64encode(ARGS.profile_id.encode()).decode().rstrip("=")
        if method == "GET" and re.fullmatch(r"/_apis/graph/descriptors/[^/]+", rest):
            if rest.rsplit("/", 1)[1] != ARGS.profile_id:
                return self.error(404, "The storage key was not found.", "StorageKeyNotFoundException")
            return self.send(200, {"value": descriptor, "_links": {}})
        if method == "GET" and re.fullmatch(r"/_apis/graph/users/[^/]+", rest):
            if rest.rsplit("/", 1)[1] != descriptor:
                return self.error(404, "The graph user was not found.", "GraphSubjectNotFoundException")
            href = "%s/%s/_apis/GraphProfile/MemberAvatars/%s" % (self.base(), org, descriptor)
            return self.send(200, {"subjectKind": "user", "displayName": ARGS.display_name, "mailAddress": ARGS.email,
                                   "principalName": ARGS.email, "origin": "aad", "descriptor": descriptor,
                                   "url": "%s/%s/_apis/graph/users/%s" % (self.base(), org, descriptor),
                                   "_links": {"self": {"href": "%s/%s/_apis/graph/users/%s" % (self.base(), org, descriptor)},
                                              "avatar": {"href": href}}})
        if method == "GET" and rest == "/_apis/projects":
            values = [self.project_json(org, p) for p in PROJECTS]
            if str(q.get("getDefaultTeamImageUrl")).lower() == "true":
                for v, p in zip(values, PROJECTS):
                    v["defaultTeamImageUrl"] = "%s/%s/_apis/GraphProfile/MemberAvatars/%s" % (self.base(), org, p["team"])
            return self.send(200, {"count": len(values), "value": values})
        m = re.fullmatch(r"/_apis/projects/([^/]+)", rest)
        if method == "GET" and m:
            p = self.find_project(m.group(1))
            return self.send(200, self.project_json(org, p, True)) if p else \
                self.error(404, "TF200016: The following project does not exist: %s." % m.group(1), "ProjectDoesNotExistWithNameException")
        if method == "GET" and rest == "/_apis/work/processes":
            out = []
            for i, pr in enumerate(PROCESSES):
                d = {"typeId": pr["typeId"], "name": pr["name"], "referenceName": None, "description": pr["name"] + " process",
                     "parentProcessTypeId": None, "isEnabled": True, "isDefault": pr["isDefault"], "customizationType": "system"}
                if "projects" in (q.get("$expand") or ""):
                    d["projects"] = [{k: v for k, v in self.project_json(org, p).items() if k in ("id", "name", "description", "url")}
                                     for p in PROJECTS if p["process"] == i]
                out.append(d)
            return self.send(200, {"count": len(out), "value": out})
        m = re.fullmatch(r"/_apis/work/processes/([^/]+)/workitemtypes", rest)
        if method == "GET" and m:
            pr = next((p for p in PROCESSES if p["typeId"] == m.group(1)), None)
            if not pr:
                return self.error(404, "VS402356: The process %s was not found." % m.group(1), "ProcessNotFoundByTypeIdException")
            out = [{"referenceName": "Microsoft.VSTS.WorkItemTypes." + t.replace(" ", ""), "name": t, "description": t,
                    "url": "%s/%s/_apis/work/processes/%s/workItemTypes/%s" % (self.base(), org, pr["typeId"], t.replace(" ", "")),
                    "customization": "system", "color": c, "icon": ic, "isDisabled": False, "inherits": None}
                   for t, c, ic in pr["types"]]
            return self.send(200, {"count": len(out), "value": out})
        m = re.fullmatch(r"/([^/]+)/_apis/wit/workitems/\$(.+)", rest)
        if method == "POST" and m:
            return self.create_work_item(org, m.group(1), m.group(2), raw)
        if method == "POST" and rest == "/_apis/wit/workitemsbatch":
            try:
                req = json.loads(raw or b"{}")
            except ValueError:
                return self.error(400, "The request body is not valid JSON.")
            out = []
            for i in req.get("ids") or []:
                wi = WORK_ITEMS.get(int(i))
                if wi is None and req.get("errorPolicy", "fail").lower() != "omit":
                    return self.error(404, "TF401232: Work item %s does not exist, or you do not have permissions to read it." % i,
                                      "WorkItemUnauthorizedAccessException")
                out.append(self.work_item_json(org, wi) if wi else None)
            return self.send(200, {"count": len(out), "value": out})
        m = re.fullmatch(r"/([^/]+)/_apis/wit/workitemtypes/([^/]+)/states", rest)
        if method == "GET" and m:
            p, wit = self.find_project(m.group(1)), m.group(2)
            types = [t[0] for t in PROCESSES[p["process"]]["types"]] if p else []
            if wit not in types:
                return self.error(404, "VS402323: Work item type %s does not exist in project %s." % (wit, m.group(1)),
                                  "WorkItemTypeNotFoundException")
            states = [{"name": s, "color": c, "category": "Proposed" if k == 0 else "Completed" if k == len(STATES[wit]) - 1 else "InProgress"}
                      for k, (s, c) in enumerate(STATES[wit])]
            return self.send(200, {"count": len(states), "value": states})
        self.error(404, "No stand-in route for %s /%s%s" % (method, org, rest))

    def create_work_item(self, org, project_ref, wit, raw):
        p = self.find_project(project_ref)
        if not p:
            return self.error(404, "TF200016: The following project does not exist: %s." % project_ref, "ProjectDoesNotExistWithNameException")
        if wit not in [t[0] for t in PROCESSES[p["process"]]["types"]]:
            return self.error(404, "VS402323: Work item type %s does not exist in project." % wit, "WorkItemTypeNotFoundException")
        try:
            ops = json.loads(raw or b"[]")
            values = {o["path"].split("/fields/", 1)[1]: o["value"] for o in ops
                      if o.get("op") in ("add", "replace") and o.get("value") is not None}
        except (ValueError, KeyError, IndexError, AttributeError, TypeError):
            return self.error(400, "You must pass a valid patch document in the body of the request.")
        if not (values.get("System.Title") or "").strip():
            return self.error(400, "TF401320: Rule Error for field Title. Error code: Required, HasValues, LimitedToValues.",
                              "RuleValidationException")
        wid, ts = next(WI_IDS), now()
        user = {"displayName": ARGS.display_name, "uniqueName": ARGS.email, "id": ARGS.profile_id}
        fields = {"System.AreaPath": p["name"], "System.TeamProject": p["name"], "System.IterationPath": p["name"],
                  "System.WorkItemType": wit, "System.State": STATES[wit][0][0], "System.Reason": "New",
                  "System.CreatedDate": ts, "System.CreatedBy": user, "System.ChangedDate": ts, "System.ChangedBy": user,
                  "System.CommentCount": 0}
        fields.update(values)
        WORK_ITEMS[wid] = {"id": wid, "rev": 1, "project": p["id"], "fields": fields}
        self.send(200, self.work_item_json(org, WORK_ITEMS[wid]))

    def oauth_token(self, raw):
        form = {k: v[-1] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
        if form.get("client_assertion") != ARGS.client_assertion or \
                form.get("client_assertion_type") != "urn:ietf:params:oauth:client-assertion-type:jwt-bearer":
            return self.send(401, {"Error": "invalid_client", "ErrorDescription": "Invalid client assertion"})
        grant = form.get("grant_type")
        code = form.get("assertion")  # any code the UI brings back, once (codes are single-use)
        by_code = grant == "urn:ietf:params:oauth:grant-type:jwt-bearer" and code and code not in USED_CODES
        by_refresh = grant == "refresh_token" and valid_token(form.get("assertion"), "rt")
        if not (by_code or by_refresh):
            return self.send(400, {"Error": "invalid_grant", "ErrorDescription": "Invalid authorization code or refresh token"})
        if by_code:
            USED_CODES.add(code)
        self.send(200, {"access_token": new_token("at"), "token_type": "jwt-bearer", "expires_in": "3599",
                        "refresh_token": new_token("rt"), "scope": "vso.work_write vso.profile vso.graph"})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Azure DevOps stand-in")
    ap.add_argument("--port", type=int, default=8092)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--client-assertion", default="qacoverage-azure-client-assertion",
                    help="client secret the token call must carry (azureDevops.client_assertion)")
    ap.add_argument("--secret", default="azure-stand-in", help="key that signs the tokens it issues")
    ap.add_argument("--display-name", default="Azure User")
    ap.add_argument("--email", default="azure.user@example.com")
    ap.add_argument("--profile-id", default="3b7a2a5e-7d51-4a31-8d3c-1f2e3d4c5b6a")
    ARGS = ap.parse_args()
    print("[azure] stand-in listening on http://127.0.0.1:%d" % ARGS.port, flush=True)
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
