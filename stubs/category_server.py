"""Stand-in for the app's server: answers getType with the categories in categories.json.

Usage: python3 stubs/category_server.py PORT   (listens on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/chuangkechuangxin/index.php/Home/Creative/getType"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "categories.json")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0] != PATH:
            self.send_error(404)
            return
        with open(DATA, encoding="utf-8") as f:
            body = json.dumps({"stateCode": 0, "data": json.load(f)}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
