#!/usr/bin/env python3
"""Stand-in for the licence/commerce server behind `license_api_base_url` (https://localhost:8443).

The maker's server can't be had; this one answers the app's five calls on this machine:
  POST /api/activate          always refuses (a stand-in never grants a licence)
  GET  /api/purchase-guide    serves purchase-guide.json beside this file
  GET  /api/version           serves version.json beside this file
  POST /api/quota/sync        counts for real: a set of job ids per device binding,
                              used_count = its size, revision bumped when it grows
TLS uses a self-signed certificate for localhost, made with openssl at start in --cert-dir
(cert.pem, key.pem); whoever calls it trusts cert.pem from outside the app.
Prints "ready <port>" once listening. State lives in memory for the life of the process.
"""
import argparse, json, os, re, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CODE = re.compile(r"[A-HJ-NP-Z2-9]{16}")
BINDING = re.compile(r"[a-f0-9]{64}")
lock = threading.Lock()
synced = {}  # device binding -> (set of job ids, revision)


def data(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def activate(req):
    ok = (set(req) == {"code", "device_binding", "app_version_code"} and CODE.fullmatch(str(req["code"]))
          and BINDING.fullmatch(str(req["device_binding"]))
          and type(req["app_version_code"]) is int and req["app_version_code"] > 0)
    return (403, {"error": "invalid_code"}) if ok else (400, {"error": "invalid_request"})


def quota_sync(req):
    ids = req.get("job_ids")
    ok = (set(req) == {"schema_version", "device_binding", "job_ids"} and req["schema_version"] == 1
          and BINDING.fullmatch(str(req["device_binding"])) and isinstance(ids, list) and len(ids) <= 8
          and len(set(map(str, ids))) == len(ids)
          and all(isinstance(i, str) and 1 <= len(i.encode()) <= 128
                  and not any(ord(c) < 32 or 127 <= ord(c) < 160 for c in i) for i in ids))
    if not ok:
        return 400, {"error": "invalid_request"}
    with lock:
        jobs, revision = synced.get(req["device_binding"], (set(), 0))
        grown = jobs | set(ids)
        if len(grown) > len(jobs):
            revision += 1
        synced[req["device_binding"]] = (grown, revision)
    return 200, {"schema_version": 1, "free_limit": 8, "used_count": len(grown), "revision": revision,
                 "acknowledged_job_ids": ids}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path in ("/api/purchase-guide", "/api/purchase-guide?schemaVersion=2"):
            self.reply(200, data("purchase-guide.json"))
        elif self.path == "/api/version":
            self.reply(200, data("version.json"))
        else:
            self.reply(404, {"error": "not_found"})

    def do_POST(self):
        routes = {"/api/activate": activate, "/api/quota/sync": quota_sync}
        if self.path not in routes:
            return self.reply(404, {"error": "not_found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
            assert isinstance(req, dict)
        except (ValueError, AssertionError):
            return self.reply(400, {"error": "invalid_request"})
        self.reply(*routes[self.path](req))


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8443)
    p.add_argument("--cert-dir", default=None, help="where cert.pem/key.pem are made (default: a temp dir)")
    p.add_argument("--exit-with-stdin", action="store_true", help="stop when stdin closes (the caller is gone)")
    a = p.parse_args()
    cert_dir = a.cert_dir or tempfile.mkdtemp(prefix="commerce-stand-in-")
    cert, key = os.path.join(cert_dir, "cert.pem"), os.path.join(cert_dir, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    server = ThreadingHTTPServer(("localhost", a.port), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print(f"ready {a.port} cert {cert}", flush=True)
    if a.exit_with_stdin:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
