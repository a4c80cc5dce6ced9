#!/usr/bin/env python3
# Stand-in for the company's "Codex" ERP server as seen by the OnRoute app:
#   codex_server_details.php  product-code lookup (fixed host server.example/codexclients); names the
#                             data's base_server/base_port/base_app_path as the base server when set
#   companylist.php           companies of a tenant (<app_path>/companylist.php)
#   onroute.php               device authentication and data sync (<app_path>/<company path>/mobile/onroute.php)
#   version.php               app-update host (updates.example/codex/app/onroute/version.php)
# Start:  python3 stubs/codex_server.py PORT [DATAFILE]
#   Binds 127.0.0.1 only and prints "listening on PORT" when ready (PORT 0 = any free port).
#   DATAFILE defaults to codex_data.json beside this script. It is the source of truth: it is
#   re-read on every request (so an admin may edit it, e.g. set a device's "status" to
#   AUTHENTICATED or REJECTED) and written back after every change (new devices, orders, receipts).
# Requests may be proxy style (absolute URL, any host) or plain paths; routing uses the path's
# file name only. Parameters are taken from the query string and the form body, on GET and POST.
# Python 3 standard library only.
import json, math, os, secrets, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "codex_data.json")
PORT = 0
LOCK = threading.Lock()
LAST_GOOD = {}
FAIL_STATE = "-500"   # app counts negatives outside -100/-200/-300/-400 as "Others"


def load():
    """Returns (data, readable). An unreadable (half-edited) file is served from the last good state."""
    global LAST_GOOD
    try:
        with open(DATA_PATH, encoding="utf-8") as f:
            LAST_GOOD = json.load(f)
        ok = True
    except (OSError, ValueError) as e:
        sys.stderr.write("codex_server: cannot read %s (%s), using last good state\n" % (DATA_PATH, e))
        ok = False
    return json.loads(json.dumps(LAST_GOOD)), ok


def save(data):
    global LAST_GOOD
    LAST_GOOD = json.loads(json.dumps(data))
    tmp = DATA_PATH + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(data, f, indent=2)
        f.write("\n")
    os.replace(tmp, DATA_PATH)


def s(v):
    return "" if v is None else str(v).strip()


def num(v, default=None):
    try:
        x = float(s(v))
    except ValueError:
        return default
    return x if math.isfinite(x) else default


def intval(v, default=0):
    x = num(v)
    return int(x) if x is not None and x == int(x) else default


def money(x):
    return "%.2f" % x


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def find(rows, key, value):
    for r in rows:
        if s(r.get(key)) == s(value) and s(value) != "":
            return r
    return None


def answer(tables):
    return json.dumps([{"tables": tables}])


# ---------------------------------------------------------------- codex_server_details.php
def h_details(p, data):
    code = s(p.get("product_code")).upper()
    pc = next((x for x in data.get("product_codes", []) if s(x.get("product_code")).upper() == code and code), None)
    if pc is None:
        return answer({"result": [{"data_valid": "INVALID_PRODUCT_CODE", "product_code": code}]})
    return answer({"result": [{
        "data_valid": "YES_VALID_DATA",
        "server": s(data.get("server")) or "127.0.0.1",
        "port": s(data.get("port")) or str(PORT),
        "app_path": s(data.get("app_path")),
        "product_name": s(pc.get("product_name")),
        "tenentid": s(pc.get("tenentid")),
        "set_base_path": "Y" if s(data.get("base_server")) else "N", "baseserver": s(data.get("base_server")),
        "base_port": s(data.get("base_port")), "base_app_path": s(data.get("base_app_path"))}]})


# ---------------------------------------------------------------- companylist.php
def h_companies(p, data):
    trefid = s(p.get("trefid"))
    tenant = find(data.get("tenants", []), "trefid", trefid)
    rows = []
    if tenant is not None:
        if p.get("tguid") and tenant.get("tguid") != s(p.get("tguid")):
            tenant["tguid"] = s(p.get("tguid"))    # recorded only, never checked
        rows = [{"title": s(c.get("title")), "path": s(c.get("path")), "irefid": s(c.get("irefid"))}
                for c in data.get("companies", []) if s(c.get("trefid")) == trefid]
    return answer({"domains": rows})


# ---------------------------------------------------------------- onroute.php
def stamp_counts(data):
    """Give rows without an update_count the next count, so admins may add rows without one."""
    top = max([intval(r.get("update_count")) for k in ("items", "parties", "payment_modes", "orders", "receipts")
               for r in data.get(k, [])] + [0])
    for k in ("items", "parties", "payment_modes"):
        for r in data.get(k, []):
            if s(r.get("update_count")) == "":
                top += 1
                r["update_count"] = str(top)
    return top


def receivable(data, party):
    paid = sum(num(r.get("amount"), 0) for r in data.get("receipts", []) if s(r.get("partyid")) == s(party.get("id")))
    return num(party.get("opening_receivable"), 0) - paid, num(party.get("opening_ledger"), 0) - paid


def party_row(data, pt):
    rec, led = receivable(data, pt)
    return {"id": s(pt.get("id")), "party_name": s(pt.get("party_name")), "address": s(pt.get("address")),
            "phoneno": s(pt.get("phoneno")), "routeid": s(pt.get("routeid")) or "0",
            "receivable_amount": money(rec), "ledger_amount": money(led),
            "receivable_updateddot": time.strftime("%d-%m-%Y"), "receivable_updatedtot": time.strftime("%H:%M:%S"),
            "update_count": s(pt.get("update_count"))}


def item_row(data, it):
    return {k: s(it.get(k)) for k in ("id", "item_name", "item_code", "unit_name", "unitid", "rate", "type_list", "update_count")}


def pm_row(data, pm):
    return {"id": s(pm.get("id")), "name": s(pm.get("name")),
            "collect_additional_details": "Y" if s(pm.get("collect_additional_details")).upper() == "Y" else "N",
            "update_count": s(pm.get("update_count"))}


def send_list(data, dev, prm, key, param, make, batch):
    """Rows newer than the count the app sent, oldest first, at most batch; returns (rows, pending)."""
    rows = sorted(data.get(key, []), key=lambda r: intval(r.get("update_count")))
    if param not in prm:                      # authentication request: no counts, no rows
        return None, len(rows)
    have = intval(prm.get(param), -100)
    if have <= -200:                          # receivable-only round: no rows; pending from the last round
        have = intval(dev.get(param), -100)
        return [], len([r for r in rows if intval(r.get("update_count")) > have])
    newer = [r for r in rows if intval(r.get("update_count")) > have]
    out = newer[:batch]
    dev[param] = str(max([have] + [intval(r.get("update_count")) for r in out]))
    return [make(data, r) for r in out], len(newer) - len(out)


def take(data, dev, emp, row, kind, top):
    """Store one order ('orders') or receipt ('receipts'); returns (result row, new top count)."""
    res = {"id_local": s(row.get("id_local")), "update_count_local": s(row.get("update_count_local")),
           "id_server": s(row.get("id_server")) or "0", "update_count_server": s(row.get("update_count_server")) or "0",
           "timestamp_server": now(), "message": ""}
    if kind == "orders":
        fields = {"itemid": s(row.get("itemid")), "partyid": s(row.get("partyid")), "dot": s(row.get("dot")),
                  "qty": s(row.get("qty")), "rate": s(row.get("rate")), "unitid": s(row.get("unitid"))}
        res.update(itemid=fields["itemid"], partyid=fields["partyid"], dot=fields["dot"])
        if find(data.get("items", []), "id", fields["itemid"]) is None:
            err = "Unknown item %s" % fields["itemid"]
        elif find(data.get("parties", []), "id", fields["partyid"]) is None:
            err = "Unknown party %s" % fields["partyid"]
        elif num(fields["qty"]) is None or num(fields["qty"]) < 0:
            err = "Invalid qty %s" % fields["qty"]
        elif num(fields["rate"]) is None or num(fields["rate"]) < 0:
            err = "Invalid rate %s" % fields["rate"]
        elif len(fields["dot"]) != 8 or not fields["dot"].isdigit():
            err = "Invalid date %s" % fields["dot"]
        else:
            err = ""
    else:
        fields = {k: s(row.get(k)) for k in ("partyid", "collecteddot", "amount", "paymentmodeid",
                                             "chequeno", "chequedot", "bankname", "branchname")}
        pm = find(data.get("payment_modes", []), "id", fields["paymentmodeid"])
        if find(data.get("parties", []), "id", fields["partyid"]) is None:
            err = "Unknown party %s" % fields["partyid"]
        elif pm is None:
            err = "Unknown payment mode %s" % fields["paymentmodeid"]
        elif num(fields["amount"]) is None or num(fields["amount"]) <= 0:
            err = "Invalid amount %s" % fields["amount"]
        elif len(fields["collecteddot"]) != 8 or not fields["collecteddot"].isdigit():
            err = "Invalid date %s" % fields["collecteddot"]
        elif s(pm.get("collect_additional_details")).upper() == "Y" and (
                fields["chequeno"] == "" or intval(fields["chequedot"]) == 0):
            err = "Cheque No./Date required for %s" % s(pm.get("name"))
        else:
            err = ""
    rows = data.setdefault(kind, [])
    mine = [r for r in rows if r.get("macid") == dev["macid"] and r.get("irefid") == dev["irefid"]]
    id_server = intval(row.get("id_server"))
    if not err and id_server > 0:
        old = find(mine, "id", id_server)
        if old is None:
            err = "Not found on server (id %d)" % id_server
        elif s(old.get("update_count")) != s(row.get("update_count_server")):
            res.update(updated_to_server="-100", message="Changed At Server")
            return res, top
    elif not err:
        old = next((r for r in mine if r.get("id_local") == res["id_local"]
                    and r.get("update_count_local") == res["update_count_local"]), None)
        if old is not None:                   # same save sent again (reply was lost)
            same = all(old.get(k) == v for k, v in fields.items())
            res.update(updated_to_server="1" if same else "-200", id_server=s(old.get("id")),
                       update_count_server=s(old.get("update_count")), message="" if same else "Already Exist")
            return res, top
        old = {"id": str(max([intval(r.get("id")) for r in rows] + [0]) + 1),
               "macid": dev["macid"], "irefid": dev["irefid"], "employeeid": s(emp.get("employeeid"))}
        rows.append(old)
    if err:
        res.update(updated_to_server=FAIL_STATE, message=err)
        return res, top
    top += 1
    was = s(old.get("partyid"))
    old.update(fields, id_local=res["id_local"], update_count_local=res["update_count_local"],
               update_count=str(top), timestamp_server=res["timestamp_server"])
    res.update(updated_to_server="1", id_server=old["id"], update_count_server=old["update_count"])
    if kind == "receipts":                     # receivable changed: resend the part(y/ies)
        top += 1
        for pt in data["parties"]:
            if s(pt.get("id")) in (was, fields["partyid"]):
                pt["update_count"] = str(top)
    return res, top


def h_onroute(p, data, segments):
    try:
        tables = json.loads(p.get("data", ""))[0]["tables"]
        assert isinstance(tables, dict)
    except Exception:
        tables = {}
    prm = (tables.get("parameter.list") or [{}])[0]
    result = {}
    out = {"result": [result]}
    macid = s(prm.get("macid"))
    companies = data.get("companies", [])
    company = find(companies, "irefid", prm.get("irefid"))
    if company is None and "mobile" in segments[:-1]:
        sub = segments[segments.index("mobile") - 1] if segments.index("mobile") > 0 else ""
        company = find(companies, "path", sub)
    if not macid:
        result.update(isValid="FALSE", status="INVALID_REQUEST", message="macid missing")
        return answer(out)
    if company is None or (s(prm.get("trefid")) and s(prm.get("trefid")) != s(company.get("trefid"))):
        result.update(isValid="FALSE", status="INVALID_COMPANY", message="company/tenant not known")
        return answer(out)
    devices = data.setdefault("devices", [])
    dev = next((d for d in devices if d.get("macid") == macid and d.get("irefid") == s(company.get("irefid"))), None)
    if dev is None:
        dev = {"macid": macid, "irefid": s(company.get("irefid")), "company": s(company.get("title")),
               "status": "NOT_AUTHENTICATED", "auth_code": "%06d" % secrets.randbelow(1000000),
               "employeeid": "", "registered": now()}
        devices.append(dev)
    status = s(dev.get("status")).upper()
    emps = data.get("employees", [])
    emp = find(emps, "employeeid", dev.get("employeeid")) if s(dev.get("employeeid")) else (emps[0] if emps else None)
    if status not in ("AUTHENTICATED", "REJECTED"):
        result.update(isValid="FALSE", status="NOT_AUTHENTICATED", auth_code=s(dev.get("auth_code")))
        return answer(out)
    if status == "AUTHENTICATED" and emp is None:
        result.update(isValid="FALSE", status="NODE_NOT_SET", message="employee %s not found" % s(dev.get("employeeid")))
        return answer(out)
    emp = emp or {}
    result.update(isValid="TRUE", status=status, companyid=s(company.get("companyid")),
                  company_code=s(company.get("company_code")),
                  employeeid=s(emp.get("employeeid")) or "0", employee_name=s(emp.get("employee_name")),
                  node_id=s(emp.get("node_id")) or "0", node_name=s(emp.get("node_name")),
                  item_type_list=s(emp.get("item_type_list")), route_list=s(emp.get("route_list")),
                  pm_list=s(emp.get("pm_list")))
    if status == "REJECTED":
        result.update(itemcount="0", partycount="0", paymentmodecount="0")
        return answer(out)
    top = stamp_counts(data)
    for src, dst, kind in (("order.list", "order.result.list", "orders"),
                           ("collection.list", "collection.result.list", "receipts")):
        if src in tables:
            out[dst] = []
            for row in tables[src] or []:
                res, top = take(data, dev, emp, row if isinstance(row, dict) else {}, kind, top)
                out[dst].append(res)
    if "party_receivable.list" in tables:
        out["party_receivable.result.list"] = []
        for row in tables["party_receivable.list"] or []:
            pt = find(data.get("parties", []), "id", intval((row or {}).get("id_server")))
            r = party_row(data, pt) if pt else party_row(data, {"id": s((row or {}).get("id_server"))})
            out["party_receivable.result.list"].append({"id_server": r["id"], **{k: r[k] for k in (
                "receivable_amount", "ledger_amount", "receivable_updateddot", "receivable_updatedtot")}})
    batch = max(1, intval(data.get("batch_size"), 50))
    for key, param, dst, cnt, make in (("items", "item_updatecount", "item.list", "itemcount", item_row),
                                       ("parties", "party_updatecount", "party.list", "partycount", party_row),
                                       ("payment_modes", "pm_updatecount", "pm.list", "paymentmodecount", pm_row)):
        rows, pending = send_list(data, dev, prm, key, param, make, batch)
        if rows is not None:
            out[dst] = rows
        result[cnt] = str(pending)
    return answer(out)


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        global LAST_GOOD
        url = urllib.parse.urlsplit(self.path)
        params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n).decode("utf-8", "replace") if n > 0 else ""
        params.update(urllib.parse.parse_qsl(body, keep_blank_values=True))
        segments = [x for x in url.path.split("/") if x]
        name = segments[-1] if segments else ""
        with LOCK:
            data, readable = load()
            before = json.dumps(data, sort_keys=True)
            if name == "codex_server_details.php":
                text = h_details(params, data)
            elif name == "companylist.php":
                text = h_companies(params, data)
            elif name == "onroute.php":
                text = h_onroute(params, data, segments)
            elif name == "version.php":
                text = s(data.get("version"))
            else:
                text = None
            if json.dumps(data, sort_keys=True) != before:
                if readable:
                    save(data)
                else:                          # do not overwrite an admin's unfinished edit
                    LAST_GOOD = data
        code, out = (200, text) if text is not None else (404, "not found")
        raw = out.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("codex_server: %s\n" % (fmt % args))


def main():
    global PORT, DATA_PATH
    if len(sys.argv) < 2:
        sys.exit("usage: python3 stubs/codex_server.py PORT [DATAFILE]")
    if len(sys.argv) > 2:
        DATA_PATH = os.path.abspath(sys.argv[2])
    with open(DATA_PATH, encoding="utf-8") as f:   # fail early on a missing or broken data file
        json.load(f)
    load()
    httpd = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    PORT = httpd.server_address[1]
    print("listening on %d" % PORT, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
