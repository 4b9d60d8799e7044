#!/usr/bin/env python3
"""Stand-in for the paste services that "Send log" posts the app's log to (HasteBin and PasteBin), on
127.0.0.1, keeping each paste as a file of a local folder:

  POST /documents               the body is the paste; answers {"key": KEY} (HasteBin)
  POST /api/api_post.php        a form with api_option=paste, api_dev_key, api_paste_name and
                                api_paste_code; answers the paste's address BASE/KEY as text, or
                                "Bad API request, ..." for another option or an empty paste (PasteBin);
                                the developer key is not checked
  GET  /KEY, /raw/KEY           the paste's text (ROOT/KEY)

KEY is the first ten hex digits of the paste's SHA-1.
Usage: server.py ROOT [PORT]   (PORT 0 or none picks a free one; the base URL is printed)
The app finds it through the paste_server setting (or -Dpaste.server=), set to that URL without the last slash.
"""
import hashlib, json, os, re, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')


def keep(data):
    key = hashlib.sha1(data).hexdigest()[:10]
    with open(os.path.join(ROOT, key), 'wb') as f:
        f.write(data)
    return key


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', '0')))
        base = 'http://%s:%d' % self.server.server_address
        if self.path == '/documents':
            return self.send(200, json.dumps({'key': keep(body)}).encode('utf-8'), 'application/json')
        if self.path == '/api/api_post.php':
            form = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
            if form.get('api_option') != 'paste':
                return self.send(200, b'Bad API request, invalid api_option', 'text/plain')
            if not form.get('api_paste_code'):
                return self.send(200, b'Bad API request, api_paste_code was empty', 'text/plain')
            return self.send(200, (base + '/' + keep(form['api_paste_code'].encode('utf-8'))).encode('utf-8'), 'text/plain')
        self.send(404, b'', 'text/plain')

    def do_GET(self):
        key = re.fullmatch(r'/(?:raw/)?([0-9a-f]{10})', self.path)
        path = os.path.join(ROOT, key.group(1)) if key else None
        if path and os.path.isfile(path):
            with open(path, 'rb') as f:
                return self.send(200, f.read(), 'text/plain; charset=utf-8')
        self.send(404, b'', 'text/plain')


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
