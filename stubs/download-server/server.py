#!/usr/bin/env python3
"""Stand-in for the app's download server (updates, add-ons and language packs), on 127.0.0.1.

Serves the files of a local folder at the paths the settings screen asks for:

  GET /update/version.json     {"items": [{"package", "name", "versionName", "versionCode", "file"}, ...]}:
                               the builds on offer; the app offers those newer than it has
  GET /update/FILE             a build named by "file" above
  GET /addons/PACKAGE.mia      an add-on's package
  GET /locale/values-all.mil   the language pack: a zip of values-xx/ folders (strings.xml ...)

Any other file under ROOT is served the same way; a missing one is a 404.
Usage: server.py ROOT [PORT]   (PORT 0 or none picks a free one; the base URL is printed)
The app finds it through the download_server setting, set to that URL without the last slash.
"""
import os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def file(self):
        name = urllib.parse.unquote(urllib.parse.urlparse(self.path).path).lstrip('/')
        path = os.path.abspath(os.path.join(ROOT, name))
        return path if path.startswith(ROOT + os.sep) and os.path.isfile(path) else None

    def send_head(self):
        path = self.file()
        if path is None:
            self.send_response(404)
            self.send_header('Content-Length', '0')
            self.end_headers()
            return None
        self.send_response(200)
        self.send_header('Content-Length', str(os.path.getsize(path)))
        self.send_header('Content-Type', 'application/json' if path.endswith('.json') else 'application/octet-stream')
        self.end_headers()
        return path

    def do_HEAD(self):
        self.send_head()

    def do_GET(self):
        path = self.send_head()
        if path:
            with open(path, 'rb') as f:
                self.wfile.write(f.read())


if __name__ == '__main__':
    os.makedirs(ROOT, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print('http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()
