#!/usr/bin/env python3
"""Stand-in for the link-sharing transfer service, on 127.0.0.1.

Serves the endpoints the app's transfer tasks call, from a local folder: each sub-folder of ROOT
is a key, and its files are what that key shares.

  POST /key/search/KEY      what a key is: {"key", "server", "mode", "expires_time"}, 404 if unknown
  POST /key/create          a new key for the files listed in the body
  POST /key/update/KEY      the same for an existing key
  POST /recv, POST /send    one step of a receive or send: the body carries the key, the state the
                            client asks for ("query", "transfer", "complete", "cancel", "fail") and
                            its files; the reply the state that follows and the files with their URLs
  GET  /files/KEY/NAME      a shared file, from the offset of a Range header
  PUT  /upload/KEY/NAME     a sent file, from the offset of a Content-Range header

With --passive a send is answered in passive mode, as the service can: the app then serves the files from
its own local server (LocalServer, on the first free of its ports) and this one fetches them from 127.0.0.1.

Usage: server.py ROOT [PORT] [--passive]   (PORT 0 or none picks a free one; the base URL is printed)
The app finds it through the transfer_server setting (or -Dtransfer.server=) set to that URL.
"""
import email.utils, json, os, random, re, sys, threading, time, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PASSIVE = '--passive' in sys.argv
ARGS = [a for a in sys.argv[1:] if a != '--passive']
ROOT = os.path.abspath(ARGS[0] if ARGS else '.')
LOCAL_SERVER_PORTS = (8080, 8000, 8888, 8668, 3882)
LIFETIME = 86400
lock = threading.Lock()


def key_dir(key):
    path = os.path.join(ROOT, key)
    if not key or '/' in key or key.startswith('.') or not os.path.isdir(path):
        return None
    return path


def safe_path(folder, name):
    path = os.path.abspath(os.path.join(folder, name))
    return path if path.startswith(folder + os.sep) else None


def shared_files(folder):
    names = []
    for d, _, files in os.walk(folder):
        names += [os.path.relpath(os.path.join(d, f), folder).replace(os.sep, '/') for f in files]
    return sorted(names)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def base(self):
        return 'http://%s/' % self.headers.get('Host', '%s:%d' % self.server.server_address)

    def reply(self, code, obj=None):
        body = json.dumps(obj).encode() if obj is not None else b''
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        return json.loads(data) if data.strip() else {}

    def file_url(self, prefix, key, name):
        return self.base() + prefix + '/' + urllib.parse.quote(key) + '/' + urllib.parse.quote(name)

    def do_POST(self):
        path = urllib.parse.unquote(urllib.parse.urlparse(self.path).path)
        req = self.body()
        if path.startswith('/key/search/'):
            key = path[len('/key/search/'):]
            folder = key_dir(key)
            if folder is None:
                return self.reply(404, {'error': 'no such key'})
            created = int(os.path.getctime(folder))
            return self.reply(200, {'key': key, 'device_id': 'transfer-server', 'server': self.base(),
                                    'mode': 'upload', 'expires_time': created + LIFETIME})
        if path == '/key/create' or path.startswith('/key/update/'):
            with lock:
                key = path[len('/key/update/'):] if path.startswith('/key/update/') else None
                if key is None or key_dir(key) is None:
                    key = None
                    while key is None or os.path.exists(os.path.join(ROOT, key)):
                        key = '%08d' % random.randrange(10 ** 8)
                    os.makedirs(os.path.join(ROOT, key))
            now = int(time.time())
            return self.reply(200, {'key': key, 'region': req.get('region') or 'local', 'server': self.base(),
                                    'link': self.base() + 'key/search/' + key, 'created_time': now,
                                    'expires_time': now + int(req.get('timeout') or LIFETIME)})
        if path in ('/recv', '/send'):
            return self.step(path[1:], req)
        self.reply(404, {'error': 'not found'})

    def step(self, direction, req):
        key = str(req.get('key'))
        folder = key_dir(key)
        if folder is None:
            return self.reply(404, {'state': 'fail'})
        state = req.get('state') or 'transfer'
        if state not in ('query', 'transfer'):
            return self.reply(200, {'state': state, 'key': key})
        local = req.get('file') or []
        out = []
        if direction == 'recv':
            for i, name in enumerate(shared_files(folder)):
                st = os.stat(os.path.join(folder, name))
                have = local[i].get('size', -1) if i < len(local) and local[i].get('name') == name else -1
                out.append({'name': name, 'url': self.file_url('files', key, name), 'size': st.st_size,
                            'sent': max(0, min(have, st.st_size)), 'time': int(st.st_mtime)})
        else:
            for f in local:
                target = safe_path(folder, f['name'])
                if target is None:
                    return self.reply(400, {'state': 'fail'})
                have = os.path.getsize(target) if os.path.exists(target) else 0
                out.append({'name': f['name'], 'url': self.file_url('upload', key, f['name']),
                            'size': f.get('size', -1), 'sent': have, 'time': f.get('time', 0)})
        passive = PASSIVE and direction == 'send'
        if passive and state == 'transfer':
            threading.Thread(target=fetch_from_app, args=(folder, out), daemon=True).start()
        self.reply(200, {'state': state, 'key': key, 'file': out, 'passive': passive,
                         'parallel_transfer': False, 'peer_device_id': 'transfer-server'})

    def target(self, prefix):
        parts = urllib.parse.unquote(urllib.parse.urlparse(self.path).path).split('/', 3)
        if len(parts) < 4 or parts[1] != prefix:
            return None, None
        folder = key_dir(parts[2])
        return (parts[2], safe_path(folder, parts[3])) if folder else (None, None)

    def do_GET(self):
        key, path = self.target('files')
        if path is None or not os.path.isfile(path):
            return self.reply(404, {'error': 'not found'})
        size = os.path.getsize(path)
        m = re.match(r'bytes=(\d+)-', self.headers.get('Range') or '')
        start = min(int(m.group(1)), size) if m else 0
        self.send_response(206 if m else 200)
        if m:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, max(size - 1, start), size))
        self.send_header('Content-Length', str(size - start))
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Last-Modified', email.utils.formatdate(os.path.getmtime(path), usegmt=True))
        self.end_headers()
        with open(path, 'rb') as f:
            f.seek(start)
            while True:
                chunk = f.read(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)

    def do_PUT(self):
        key, path = self.target('upload')
        if path is None:
            return self.reply(404, {'error': 'not found'})
        m = re.match(r'bytes (\d+)-', self.headers.get('Content-Range') or '')
        start = int(m.group(1)) if m else 0
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'r+b' if start and os.path.exists(path) else 'wb') as f:
            f.seek(start)
            f.truncate()
            left = int(self.headers.get('Content-Length') or 0)
            while left > 0:
                chunk = self.rfile.read(min(left, 65536))
                if not chunk:
                    break
                f.write(chunk)
                left -= len(chunk)
        self.reply(200 if left == 0 else 400, {})


def fetch_from_app(folder, files):
    """Passive mode: fetches each sent file from the app's local server under the path of its URL."""
    for f in files:
        path = urllib.parse.urlparse(f['url']).path
        target = safe_path(folder, f['name'])
        for _ in range(40):
            for port in LOCAL_SERVER_PORTS:
                try:
                    with urllib.request.urlopen('http://127.0.0.1:%d%s' % (port, path), timeout=5) as r:
                        data = r.read()
                except OSError:
                    continue
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, 'wb') as out:
                    out.write(data)
                break
            else:
                time.sleep(0.5)
                continue
            break


if __name__ == '__main__':
    os.makedirs(ROOT, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', int(ARGS[1]) if len(ARGS) > 1 else 0), Handler)
    print('http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()
