#!/usr/bin/env python3
"""Stand-in for the Stripe API (/v1), as stripe-java 20.136.0 calls it (form-encoded requests,
JSON objects with "object" and "id"), written from service/billing/StripePaymentServiceImpl.java and
its callers. The program points stripe-java here with the setting stripe.api.base.

It keeps customers, payment methods, products, prices, subscriptions, invoices, payment intents,
charges and tokens in memory (create: POST /v1/<type>, retrieve: GET /v1/<type>/<id>, update:
POST /v1/<type>/<id>, list: GET /v1/<type>, delete: DELETE /v1/<type>/<id>; a subscription DELETE
cancels it), plus POST /v1/payment_methods/<id>/attach|detach, /v1/payment_intents/<id>/confirm|cancel,
/v1/invoices/<id>/finalize|pay|void.

It answers UNPAID: nothing is ever paid through it. Payment intents stay requires_payment_method /
requires_confirmation (confirming one is declined), charges and invoice payments are declined
(402 card_declined), subscriptions are "incomplete" with an "open" unpaid latest invoice. It never
sends webhooks; only a test's own (signed) webhook call may report a payment.
Auth: any "Bearer sk_..." / "rk_..." key. Start: python3 stubs/stripe.py [--port 12111]
"""
import argparse, json, re, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

LOCK = threading.Lock()
TYPES = {"customers": ("cus", "customer"), "payment_methods": ("pm", "payment_method"), "products": ("prod", "product"),
         "prices": ("price", "price"), "subscriptions": ("sub", "subscription"), "invoices": ("in", "invoice"),
         "invoiceitems": ("ii", "invoiceitem"), "payment_intents": ("pi", "payment_intent"), "charges": ("ch", "charge"),
         "tokens": ("tok", "token")}
DB = {t: {} for t in TYPES}
INT_FIELDS = {"amount", "unit_amount", "exp_month", "exp_year", "trial_period_days", "interval_count", "quantity",
              "limit", "days_until_due"}
DECLINED = {"type": "card_error", "code": "card_declined", "decline_code": "generic_decline",
            "message": "Your card was declined."}


class StripeError(Exception):
    def __init__(self, status, **error):
        super().__init__(error.get("message"))
        self.status, self.error = status, error


def parse_form(raw):
    """'a[b][0][c]=v&expand[]=x' -> {'a': {'b': [{'c': 'v'}]}, 'expand': ['x']} (metadata values stay strings)."""
    root = {}
    for key, value in parse_qsl(raw, keep_blank_values=True):
        parts = re.findall(r"[^\[\]]+|\[\]", key)
        parts = [p if p != "[]" else "" for p in parts]
        node = root
        for i, p in enumerate(parts):
            if i == len(parts) - 1:
                if p == "":
                    p = str(len(node))
                node[p] = int(value) if p in INT_FIELDS and value.lstrip("-").isdigit() else value
            else:
                p = p or str(len(node))
                node = node.setdefault(p, {})
    return listify(root)


def listify(d):
    if not isinstance(d, dict):
        return d
    d = {k: listify(v) for k, v in d.items()}
    if d and all(k.isdigit() for k in d):
        return [d[k] for k in sorted(d, key=int)]
    return d


def new_id(kind):
    return "%s_%s" % (TYPES[kind][0], secrets.token_hex(12))


def get(kind, oid):
    obj = DB[kind].get(oid)
    if obj is None:
        raise StripeError(404, type="invalid_request_error", code="resource_missing", param="id",
                          message="No such %s: '%s'" % (TYPES[kind][1].replace("_", " "), oid))
    return obj


def store(kind, **fields):
    obj = {"id": new_id(kind), "object": TYPES[kind][1], "created": int(time.time()), "livemode": False, "metadata": {}}
    obj.update(fields)
    DB[kind][obj["id"]] = obj
    return obj


def card_details(card):
    number = str(card.get("number", "")).replace(" ", "")
    if not (number.isdigit() and 12 <= len(number) <= 19 and luhn(number)):
        raise StripeError(402, type="card_error", code="incorrect_number", param="number",
                          message="Your card number is incorrect.")
    month, year = int(card.get("exp_month") or 0), int(card.get("exp_year") or 0)
    year = year + 2000 if year < 100 else year
    if not 1 <= month <= 12:
        raise StripeError(402, type="card_error", code="invalid_expiry_month", param="exp_month",
                          message="Your card's expiration month is invalid.")
    if (year, month) < time.gmtime()[:2]:
        raise StripeError(402, type="card_error", code="invalid_expiry_year", param="exp_year",
                          message="Your card's expiration year is invalid.")
    brand = "visa" if number[0] == "4" else "mastercard" if number[0] in "25" else "amex" if number[:2] in ("34", "37") \
        else "discover" if number[0] == "6" else "unknown"
    return {"brand": brand, "last4": number[-4:], "exp_month": month, "exp_year": year, "funding": "credit",
            "country": "US", "fingerprint": secrets.token_hex(8), "checks": {"cvc_check": "unchecked"}}


def luhn(number):
    digits = [int(c) for c in reversed(number)]
    return (sum(digits[0::2]) + sum(sum(divmod(2 * d, 10)) for d in digits[1::2])) % 10 == 0


def create(kind, p):
    now = int(time.time())
    if kind == "payment_methods":
        return store(kind, type=p.get("type", "card"), card=card_details(p.get("card") or {}), customer=None,
                     billing_details=p.get("billing_details") or {"name": None, "email": None}, metadata=p.get("metadata", {}))
    if kind == "tokens":
        return store(kind, type="card", card=dict(card_details(p.get("card") or {}), object="card", id="card_" + secrets.token_hex(12)),
                     used=False)
    if kind == "customers":
        pm = p.get("payment_method")
        c = store(kind, email=p.get("email"), name=p.get("name"), description=p.get("description"), balance=0,
                  currency=None, delinquent=False, metadata=p.get("metadata", {}),
                  invoice_settings={"default_payment_method": (p.get("invoice_settings") or {}).get("default_payment_method")})
        if pm:
            get("payment_methods", pm)["customer"] = c["id"]
        return c
    if kind == "products":
        return store(kind, name=p.get("name"), active=True, description=p.get("description"), metadata=p.get("metadata", {}))
    if kind == "prices":
        get("products", p.get("product"))
        rec = p.get("recurring")
        if rec:
            rec = {"interval": rec.get("interval"), "interval_count": rec.get("interval_count", 1),
                   "usage_type": "licensed", "aggregate_usage": None, "trial_period_days": None}
        return store(kind, active=True, currency=str(p.get("currency", "")).lower(), unit_amount=p.get("unit_amount"),
                     unit_amount_decimal=str(p.get("unit_amount")), product=p.get("product"), recurring=rec,
                     type="recurring" if rec else "one_time", billing_scheme="per_unit", metadata=p.get("metadata", {}))
    if kind == "subscriptions":
        return create_subscription(p, now)
    if kind == "invoices":
        get("customers", p.get("customer"))
        return store(kind, customer=p.get("customer"), status="draft", paid=False, amount_due=0, amount_paid=0,
                     amount_remaining=0, currency="usd", subscription=None, payment_intent=None, hosted_invoice_url=None,
                     lines={"object": "list", "data": [], "has_more": False}, metadata=p.get("metadata", {}))
    if kind == "invoiceitems":
        get("customers", p.get("customer"))
        return store(kind, customer=p.get("customer"), amount=p.get("amount"), currency=str(p.get("currency", "usd")).lower(),
                     description=p.get("description"), invoice=p.get("invoice"), metadata=p.get("metadata", {}))
    if kind == "payment_intents":
        if p.get("customer"):
            get("customers", p["customer"])
        pi = store(kind, amount=p.get("amount"), amount_received=0, currency=str(p.get("currency", "")).lower(),
                   customer=p.get("customer"), payment_method=p.get("payment_method"), description=p.get("description"),
                   status="requires_confirmation" if p.get("payment_method") else "requires_payment_method",
                   payment_method_types=p.get("payment_method_types") or ["card"], last_payment_error=None,
                   capture_method="automatic", confirmation_method="automatic", metadata=p.get("metadata", {}))
        pi["client_secret"] = pi["id"] + "_secret_" + secrets.token_hex(8)
        if str(p.get("confirm")).lower() == "true":
            decline_intent(pi)
        return pi
    if kind == "charges":
        ch = store(kind, amount=p.get("amount"), currency=str(p.get("currency", "")).lower(), customer=p.get("customer"),
                   source=p.get("source"), status="failed", paid=False, captured=False, failure_code="card_declined",
                   failure_message=DECLINED["message"], metadata=p.get("metadata", {}))
        raise StripeError(402, charge=ch["id"], **DECLINED)


def create_subscription(p, now):
    customer = get("customers", p.get("customer"))
    items = []
    for it in p.get("items") or []:
        price = get("prices", it.get("price"))
        items.append({"id": "si_" + secrets.token_hex(12), "object": "subscription_item", "price": price,
                      "quantity": it.get("quantity", 1), "created": now, "metadata": {}})
    if not items:
        raise StripeError(400, type="invalid_request_error", param="items", message="Missing required param: items.")
    amount = sum((i["price"]["unit_amount"] or 0) * i["quantity"] for i in items)
    trial = p.get("trial_period_days") or 0
    sub = store("subscriptions", customer=customer["id"], status="incomplete",
                default_payment_method=p.get("default_payment_method"), cancel_at_period_end=False, canceled_at=None,
                ended_at=None, current_period_start=now, current_period_end=now + 30 * 86400, start_date=now,
                trial_start=now if trial else None, trial_end=now + trial * 86400 if trial else None,
                metadata=p.get("metadata", {}))
    for i in items:
        i["subscription"] = sub["id"]
    sub["items"] = {"object": "list", "data": items, "has_more": False, "total_count": len(items),
                    "url": "/v1/subscription_items?subscription=" + sub["id"]}
    inv = store("invoices", customer=customer["id"], subscription=sub["id"], status="open", paid=False,
                amount_due=amount, amount_paid=0, amount_remaining=amount, currency=items[0]["price"]["currency"],
                payment_intent=None, hosted_invoice_url=None, billing_reason="subscription_create",
                lines={"object": "list", "data": [], "has_more": False})
    sub["latest_invoice"] = inv["id"]
    return sub


def decline_intent(pi):
    pi["status"] = "requires_payment_method"
    pi["last_payment_error"] = dict(DECLINED, payment_method={"id": pi.get("payment_method")})
    raise StripeError(402, payment_intent=pi, **DECLINED)


def update(kind, obj, p):
    if kind == "payment_methods" and "card" in p:
        for k in ("exp_month", "exp_year"):
            if k in p["card"]:
                obj["card"][k] = int(p["card"][k])
        p = {k: v for k, v in p.items() if k != "card"}
    for k, v in p.items():
        if k == "metadata" and isinstance(v, dict):
            obj["metadata"].update(v)
        elif k not in ("expand", "id", "object"):
            obj[k] = v
    return obj


def action(kind, obj, verb, p):
    if kind == "payment_methods" and verb == "attach":
        obj["customer"] = get("customers", p.get("customer"))["id"]
    elif kind == "payment_methods" and verb == "detach":
        obj["customer"] = None
    elif kind == "payment_intents" and verb == "confirm":
        update(kind, obj, {k: v for k, v in p.items() if k == "payment_method"})
        decline_intent(obj)
    elif kind == "payment_intents" and verb == "cancel":
        obj.update(status="canceled", canceled_at=int(time.time()), cancellation_reason=p.get("cancellation_reason"))
    elif kind == "invoices" and verb == "finalize":
        obj["status"] = "open"
    elif kind == "invoices" and verb == "pay":
        raise StripeError(402, **DECLINED)
    elif kind == "invoices" and verb == "void":
        obj["status"] = "void"
    else:
        raise StripeError(404, type="invalid_request_error", message="Unrecognized request URL.")
    return obj


def expand(obj, paths):
    """Replaces id fields named in expand[] (dotted paths allowed) with the stored objects."""
    obj = json.loads(json.dumps(obj))
    for path in paths:
        node, parts = obj, path.split(".")
        for i, part in enumerate(parts):
            if not isinstance(node, dict) or part not in node:
                break
            value = node[part]
            if isinstance(value, str):
                found = next((DB[t][value] for t in DB if value in DB[t]), None)
                if found is None:
                    break
                node[part] = value = json.loads(json.dumps(found))
            node = value
    return obj


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        print("[stripe] %s - %s" % (self.address_string(), fmt % a), flush=True)

    def send(self, status, body):
        data = json.dumps(body, indent=2).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Request-Id", "req_" + secrets.token_hex(7))
        self.send_header("Stripe-Version", self.headers.get("Stripe-Version") or "2020-08-27")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        logged = re.sub(r"(card%5Bnumber%5D|card%5Bcvc%5D|card\[number\]|card\[cvc\])=[^&]*", r"\1=***", raw)
        if raw:
            print("[stripe]   body: %s" % logged[:2000], flush=True)
        p = parse_form(raw if method == "POST" else url.query)
        key = (self.headers.get("Authorization") or "")[7:]
        if not re.match(r"(sk|rk)_\w+", key):
            return self.send(401, {"error": {"type": "invalid_request_error",
                                             "message": "Invalid API Key provided: %s" % (key[:8] + "***" if key else "(none)")}})
        m = re.fullmatch(r"/v1/([a-z_]+)(?:/([^/]+))?(?:/([a-z_]+))?/?", url.path)
        try:
            if not m or m.group(1) not in TYPES:
                raise StripeError(404, type="invalid_request_error", message="Unrecognized request URL (%s: %s)." % (method, url.path))
            kind, oid, verb = m.groups()
            with LOCK:
                if oid is None and method == "GET":
                    data = [o for o in DB[kind].values() if all(o.get(k) == v for k, v in p.items()
                                                              if k in ("customer", "subscription", "status", "type"))]
                    data.sort(key=lambda o: o["created"], reverse=True)
                    return self.send(200, {"object": "list", "url": "/v1/" + kind, "has_more": False,
                                           "data": data[:int(p.get("limit") or 10)]})
                if oid is None and method == "POST":
                    obj = create(kind, p)
                elif verb:
                    obj = action(kind, get(kind, oid), verb, p) if method == "POST" else None
                elif method == "GET":
                    obj = get(kind, oid)
                elif method == "POST":
                    obj = update(kind, get(kind, oid), p)
                else:  # DELETE
                    obj = get(kind, oid)
                    if kind == "subscriptions":
                        obj.update(status="canceled", canceled_at=int(time.time()), ended_at=int(time.time()))
                    else:
                        DB[kind][oid] = obj = {"id": oid, "object": obj["object"], "deleted": True}
                if obj is None:
                    raise StripeError(404, type="invalid_request_error", message="Unrecognized request URL.")
                self.send(200, expand(obj, p.get("expand") or []))
        except StripeError as e:
            self.send(e.status, {"error": e.error})
        except Exception as e:  # e.g. an update on a deleted object
            self.send(500, {"error": {"type": "api_error", "message": "Stand-in error: %r" % e}})


def main():
    ap = argparse.ArgumentParser(description="Stripe stand-in (never takes a payment)")
    ap.add_argument("--port", type=int, default=12111)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    print("[stripe] stand-in listening on http://127.0.0.1:%d" % args.port, flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
