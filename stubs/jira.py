#!/usr/bin/env python3
"""Stand-in for Jira Cloud (REST API v3) and Atlassian's 3LO OAuth endpoints.

Written from the calls this program makes (service/util/jira/JiraEndpointsClient.java,
service/jira/JiraApiServiceImpl.java, rest/integration/jira/JiraConnectionController.java):
  POST /oauth/token                         3LO code (single-use) or refresh token -> access/refresh token
  GET  /oauth/token/accessible-resources    sites for a Bearer token (the site URL is this server)
  GET  /rest/api/3/project/search           paged project search (startAt, maxResults, query, expand=lead)
  GET  /rest/api/3/project/{idOrKey}
  POST /rest/api/3/search                   JQL search ({startAt, maxResults, jql})
  GET  /rest/api/3/issue/{idOrKey}          optional fields=a,b,...
  GET  /rest/api/3/issue/createmeta         projectIds=..., expand=issuetypes
  POST /rest/api/3/issue                    create an issue
  GET  /rest/api/3/myself
Auth: "Basic base64(email:apiToken)" (--email/--token) or "Bearer <token issued by /oauth/token>".
Projects and issues live in memory; tokens are signed (--secret), so they stay valid across restarts. Start: python3 stubs/jira.py [--port 8091]
"""
import argparse, base64, datetime, hashlib, hmac, itertools, json, re, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

ARGS = None
LOCK = threading.Lock()
ISSUE_IDS = itertools.count(10001)
ISSUES = {}          # id (str) -> issue record
USED_CODES = set()   # 3LO authorization codes already exchanged
PROJECTS = [         # seeded projects
    {"id": "10000", "key": "DEMO", "name": "Demo project", "next": 1},
    {"id": "10010", "key": "QA", "name": "QA project", "next": 1},
    {"id": "10020", "key": "WEB", "name": "Web shop", "next": 1},
]
ISSUE_TYPES = [("10001", "Task", False), ("10002", "Bug", False), ("10003", "Story", False), ("10004", "Sub-task", True)]
PRIORITIES = [("1", "Highest"), ("2", "High"), ("3", "Medium"), ("4", "Low"), ("5", "Lowest")]
TODO = {"id": "10000", "name": "To Do", "statusCategory": {"id": 2, "key": "new", "colorName": "blue-gray", "name": "To Do"}}
PNG = base64.b64decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")


def new_token(kind):
    """A random token signed with --secret: '<kind>.<random>.<signature>'."""
    r = kind + "." + secrets.token_urlsafe(18)
    return r + "." + new_sig(r)


def valid_token(token, kind):
    r, _, sig = token.rpartition(".")
    return r.startswith(kind + ".") and hmac.compare_digest(sig, new_sig(r))


def new_sig(r):
    return hmac.new(ARGS.secret.encode(), r.encode(), hashlib.sha256).hexdigest()[:24]


class JqlError(Exception):
    pass


def tokenize(jql):
    """Words, numbers, quoted strings (backslash escapes), operators and parentheses."""
    out, i = [], 0
    while i < len(jql):
        c = jql[i]
        if c.isspace():
            i += 1
        elif c in "(),":
            out.append(("op", c)); i += 1
        elif jql.startswith("!=", i) or jql.startswith("!~", i):
            out.append(("op", jql[i:i + 2])); i += 2
        elif c in "=~":
            out.append(("op", c)); i += 1
        elif c in "'\"":
            j, s = i + 1, ""
            while j < len(jql) and jql[j] != c:
                if jql[j] == "\\" and j + 1 < len(jql):
                    j += 1
                s += jql[j]; j += 1
            if j >= len(jql):
                raise JqlError("Error in the JQL Query: The quoted string has not been completed.")
            out.append(("str", s)); i = j + 1
        else:
            m = re.match(r"[^\s(),='\"~!]+", jql[i:])
            out.append(("word", m.group(0))); i += len(m.group(0))
    return out


def parse_jql(jql):
    """Returns (predicate, order) for: clause ((AND|OR) clause | (expr))* [ORDER BY field [ASC|DESC], ...]."""
    toks, pos = tokenize(jql), [0]
    peek = lambda: toks[pos[0]] if pos[0] < len(toks) else (None, None)
    def take():
        t = peek(); pos[0] += 1; return t
    def is_kw(word):
        t = peek(); return t[0] == "word" and t[1].upper() == word
    def expr():
        left = term()
        while is_kw("OR"):
            take(); right = term(); left = (lambda a, b: lambda i: a(i) or b(i))(left, right)
        return left
    def term():
        left = factor()
        while is_kw("AND"):
            take(); right = factor(); left = (lambda a, b: lambda i: a(i) and b(i))(left, right)
        return left
    def factor():
        if peek() == ("op", "("):
            take(); e = expr()
            if take() != ("op", ")"):
                raise JqlError("Error in the JQL Query: Expecting ')'.")
            return e
        kind, field = take()
        _, op = take()
        vkind, value = take()
        if kind != "word" or op not in ("=", "!=", "~", "!~") or vkind not in ("word", "str"):
            raise JqlError("Error in the JQL Query: the query is not valid near '%s'." % field)
        return clause(field.lower(), op, value)
    pred = expr() if peek()[0] and not is_kw("ORDER") else (lambda i: True)
    order = []
    if is_kw("ORDER"):
        take()
        if not is_kw("BY"):
            raise JqlError("Error in the JQL Query: Expecting 'BY'.")
        take()
        while peek()[0] == "word":
            f = take()[1].lower(); d = "ASC"
            if is_kw("ASC") or is_kw("DESC"):
                d = take()[1].upper()
            order.append((f, d))
            if peek() == ("op", ","):
                take()
    if pos[0] != len(toks):
        raise JqlError("Error in the JQL Query: unexpected '%s'." % (peek()[1],))
    return pred, order


def clause(field, op, value):
    neg = op.startswith("!")
    if field == "project" and op in ("=", "!="):
        test = lambda i: value in (i["project"]["id"], i["project"]["key"]) or value.upper() == i["project"]["key"]
    elif field in ("issuekey", "key") and op in ("=", "!="):
        test = lambda i: value.upper() == i["key"] or value == i["id"]
    elif field in ("text", "summary") and op in ("~", "!~"):
        words = value.lower().replace("*", "").split()
        test = lambda i: all(w in (i["summary"] + " " + (adf_text(i["description"]) if field == "text" else "")).lower() for w in words)
    else:
        raise JqlError("Field '%s' does not exist or this field cannot be searched with '%s'." % (field, op))
    return (lambda i: not test(i)) if neg else test


def adf_text(node):
    if isinstance(node, dict):
        return (node.get("text") or "") + " " + " ".join(adf_text(c) for c in node.get("content") or [])
    return ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[jira] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % ARGS.port)

    def send(self, status, body=None, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, errors=None):
        self.send(status, {"errorMessages": [message] if message else [], "errors": errors or {}})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if raw:
            print("[jira]   body: %s" % raw[:2000].decode("utf-8", "replace"), flush=True)
        return raw

    def authorized(self):
        auth = self.headers.get("Authorization") or ""
        if auth.startswith("Bearer "):
            return valid_token(auth[7:].strip(), "at")
        if auth.startswith("Basic "):
            try:
                return base64.b64decode(auth[6:].strip()).decode() == "%s:%s" % (ARGS.email, ARGS.token)
            except Exception:
                return False
        return False

    # ---- JSON shapes (Jira REST v3 names) ----
    def user(self):
        return {"self": self.base() + "/rest/api/3/user?accountId=" + ARGS.account_id, "accountId": ARGS.account_id,
                "accountType": "atlassian", "emailAddress": ARGS.email, "displayName": ARGS.display_name,
                "active": True, "timeZone": "UTC", "locale": "en_US", "avatarUrls": self.avatars("user")}

    def avatars(self, name):
        return {s: "%s/avatars/%s-%s.png" % (self.base(), name, s) for s in ("48x48", "24x24", "16x16", "32x32")}

    def project_json(self, p, lead=True):
        d = {"self": self.base() + "/rest/api/3/project/" + p["id"], "id": p["id"], "key": p["key"], "name": p["name"],
             "avatarUrls": self.avatars("project-" + p["key"]), "projectTypeKey": "software", "simplified": False,
             "style": "classic", "isPrivate": False}
        if lead:
            d["lead"] = self.user()
        return d

    def issue_type_json(self, t):
        return {"self": self.base() + "/rest/api/3/issuetype/" + t[0], "id": t[0], "name": t[1], "subtask": t[2],
                "description": t[1], "iconUrl": "%s/avatars/issuetype-%s.png" % (self.base(), t[1].lower())}

    def priority_json(self, p):
        return {"self": self.base() + "/rest/api/3/priority/" + p[0], "id": p[0], "name": p[1],
                "iconUrl": "%s/images/icons/priorities/%s.svg" % (self.base(), p[1].lower())}

    def issue_json(self, i, wanted=None):
        fields = {"summary": i["summary"], "issuetype": self.issue_type_json(i["issuetype"]),
                  "project": self.project_json(i["project"], lead=False), "priority": self.priority_json(i["priority"]),
                  "status": dict(TODO, self=self.base() + "/rest/api/3/status/10000"), "reporter": self.user(),
                  "description": i["description"], "created": i["created"], "updated": i["created"]}
        if wanted:
            fields = {k: v for k, v in fields.items() if k in wanted}
        return {"expand": "renderedFields,names,schema,operations,editmeta,changelog,versionedRepresentations",
                "id": i["id"], "self": self.base() + "/rest/api/3/issue/" + i["id"], "key": i["key"], "fields": fields}

    def find_project(self, ref):
        ref = str(ref)
        return next((p for p in PROJECTS if ref in (p["id"], p["key"]) or ref.upper() == p["key"]), None)

    def find_issue(self, ref):
        return ISSUES.get(ref) or next((i for i in ISSUES.values() if i["key"] == ref.upper()), None)

    # ---- routing ----
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path = re.sub(r"^/ex/jira/[^/]+", "", url.path).rstrip("/")
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        raw = self.body() if method == "POST" else b""
        with LOCK:
            if method == "POST" and path == "/oauth/token":
                return self.oauth_token(raw)
            if method == "GET" and path.startswith("/avatars/"):
                return self.send(200, PNG, "image/png")
            if not self.authorized():
                return self.error(401, "You are not authenticated. Authentication required to perform this operation.")
            if method == "GET" and path == "/oauth/token/accessible-resources":
                return self.send(200, [{"id": ARGS.cloud_id, "url": self.base(), "name": "stand-in",
                                        "scopes": ["read:jira-work", "write:jira-work", "read:jira-user"],
                                        "avatarUrl": self.base() + "/avatars/site.png"}])
            if method == "GET" and path == "/rest/api/3/myself":
                return self.send(200, self.user())
            if method == "GET" and path == "/rest/api/3/project/search":
                return self.project_search(q)
            m = re.fullmatch(r"/rest/api/3/project/([^/]+)", path)
            if method == "GET" and m:
                p = self.find_project(unquote(m.group(1)))
                return self.send(200, self.project_json(p)) if p else \
                    self.error(404, "No project could be found with key '%s'." % unquote(m.group(1)))
            if method == "POST" and path == "/rest/api/3/search":
                return self.search(raw)
            if method == "GET" and path == "/rest/api/3/issue/createmeta":
                return self.createmeta(q)
            if method == "POST" and path == "/rest/api/3/issue":
                return self.create_issue(raw)
            m = re.fullmatch(r"/rest/api/3/issue/([^/]+)", path)
            if method == "GET" and m:
                i = self.find_issue(unquote(m.group(1)))
                wanted = [f.strip() for f in q["fields"].split(",")] if q.get("fields") else None
                return self.send(200, self.issue_json(i, wanted)) if i else \
                    self.error(404, "Issue does not exist or you do not have permission to see it.")
            self.error(404, "No stand-in route for %s %s" % (method, url.path))

    def oauth_token(self, raw):
        try:
            req = json.loads(raw or b"{}")
        except ValueError:
            req = {k: v[-1] for k, v in parse_qs(raw.decode()).items()}
        if req.get("client_id") != ARGS.client_id or req.get("client_secret") != ARGS.client_secret:
            return self.send(401, {"error": "access_denied", "error_description": "Unauthorized"})
        grant = req.get("grant_type")
        code = req.get("code")  # any code the UI brings back, once (codes are single-use)
        by_code = grant == "authorization_code" and code and code not in USED_CODES
        by_refresh = grant == "refresh_token" and valid_token(req.get("refresh_token") or "", "rt")
        if not (by_code or by_refresh):
            return self.send(403, {"error": "invalid_grant", "error_description": "Invalid authorization code or refresh token"})
        if by_code:
            USED_CODES.add(code)
        self.send(200, {"access_token": new_token("at"), "refresh_token": new_token("rt"), "expires_in": 3600, "token_type": "Bearer",
                        "scope": "read:jira-work write:jira-work read:jira-user offline_access"})

    def project_search(self, q):
        start, size = int(q.get("startAt") or 0), int(q.get("maxResults") or 50)
        term = (q.get("query") or "").lower()
        found = sorted((p for p in PROJECTS if term in p["key"].lower() or term in p["name"].lower()),
                       key=lambda p: p["name"].lower())
        page = found[start:start + size]
        lead = "lead" in (q.get("expand") or "")
        self.send(200, {"self": self.base() + self.path, "maxResults": size, "startAt": start, "total": len(found),
                        "isLast": start + size >= len(found), "values": [self.project_json(p, lead) for p in page]})

    def search(self, raw):
        try:
            req = json.loads(raw or b"{}")
            pred, order = parse_jql(req.get("jql") or "")
        except (ValueError, JqlError) as e:
            return self.error(400, str(e))
        start, size = int(req.get("startAt") or 0), int(req.get("maxResults") or 50)
        found = [i for i in ISSUES.values() if pred(i)]
        found.sort(key=lambda i: int(i["id"]), reverse=True)
        for field, direction in reversed(order):
            key = {"created": lambda i: int(i["id"]), "key": lambda i: (i["project"]["key"], i["num"]),
                   "id": lambda i: int(i["id"]), "summary": lambda i: i["summary"]}.get(field)
            if key is None:
                return self.error(400, "Field '%s' does not exist or you do not have permission to view it." % field)
            found.sort(key=key, reverse=direction == "DESC")
        self.send(200, {"expand": "schema,names", "startAt": start, "maxResults": size, "total": len(found),
                        "issues": [self.issue_json(i) for i in found[start:start + size]]})

    def createmeta(self, q):
        ids = [s for s in (q.get("projectIds") or "").split(",") if s]
        keys = [s for s in (q.get("projectKeys") or "").split(",") if s]
        projects = [p for p in PROJECTS if (not ids and not keys) or p["id"] in ids or p["key"] in keys]
        with_types = "issuetypes" in (q.get("expand") or "")
        out = []
        for p in projects:
            d = {k: v for k, v in self.project_json(p, lead=False).items() if k in ("self", "id", "key", "name", "avatarUrls")}
            if with_types:
                d["issuetypes"] = [self.issue_type_json(t) for t in ISSUE_TYPES]
            out.append(d)
        self.send(200, {"expand": "projects", "projects": out})

    def create_issue(self, raw):
        try:
            fields = (json.loads(raw or b"{}").get("fields")) or {}
        except ValueError:
            return self.error(400, "Unexpected character in the request body.")
        errors = {}
        proj = fields.get("project") or {}
        p = self.find_project(proj.get("id") or proj.get("key") or "")
        if not p:
            errors["project"] = "Specify a valid project ID or key"
        it = fields.get("issuetype") or {}
        t = next((t for t in ISSUE_TYPES if str(it.get("id")) == t[0] or it.get("name") == t[1]), None)
        if not t:
            errors["issuetype"] = "Specify an issue type"
        if not (fields.get("summary") or "").strip():
            errors["summary"] = "You must specify a summary of the issue."
        pr = fields.get("priority") or {"id": "3"}
        prio = next((x for x in PRIORITIES if str(pr.get("id")) == x[0] or pr.get("name") == x[1]), None)
        if not prio:
            errors["priority"] = "Specify the Priority (id or name) in the string format"
        if errors:
            return self.error(400, None, errors)
        iid = str(next(ISSUE_IDS))
        num = p["next"]; p["next"] += 1
        ISSUES[iid] = {"id": iid, "key": "%s-%d" % (p["key"], num), "num": num, "project": p, "issuetype": t,
                       "priority": prio, "summary": fields["summary"], "description": fields.get("description"),
                       "created": datetime.datetime.utcnow().strftime("%Y-%m-%dT%H:%M:%S.000+0000")}
        self.send(201, {"id": iid, "key": ISSUES[iid]["key"], "self": self.base() + "/rest/api/3/issue/" + iid})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Jira Cloud stand-in")
    ap.add_argument("--port", type=int, default=8091)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--email", default="jira.user@example.com", help="basic-auth user (email)")
    ap.add_argument("--token", default="jira-api-token", help="basic-auth API token")
    ap.add_argument("--display-name", default="Jira User")
    ap.add_argument("--account-id", default="5b10ac8d82e05b22cc7d4ef5")
    ap.add_argument("--cloud-id", default="11223344-a1b2-3b33-c444-def123456789")
    ap.add_argument("--client-id", default="qacoverage-jira-client", help="3LO client id (jira.client_id)")
    ap.add_argument("--client-secret", default="qacoverage-jira-secret", help="3LO client secret (jira.client_secret)")
    ap.add_argument("--secret", default="jira-stand-in", help="key that signs the tokens it issues")
    ARGS = ap.parse_args()
    print("[jira] stand-in listening on http://127.0.0.1:%d" % ARGS.port, flush=True)
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
