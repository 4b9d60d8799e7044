#!/usr/bin/env python3
"""Stand-in for the cloud storage services and their web sign-in, on 127.0.0.1.

The app sends every request for a cloud host here when its cloud_server setting (or -Dcloud.server=)
holds this server's base URL: https://HOST/PATH?QUERY arrives as /HOST/PATH?QUERY. The first path
segment, the original host, picks the service (HOSTS), whose files are the folder ROOT/{service}/
(named as the storage schemes are: box, dropbox, drive, onedrive, onedriveb, yandex, clouddrive).
Each service's handler (registered with @service) speaks the part of its API that the app's client
calls and does the real work on that folder: list, read, write, make folders, rename, move, delete
(to ROOT/{service}/.trash where the service keeps a trash). Items that the API names by id carry
their inode number (the root has the service's own name for it), so ids survive a rename.

Sign-in, the same for every service:
  GET  any page with response_type and redirect_uri   302 to redirect_uri with a new code and the
                                                      given state (the user always agrees)
  POST any form with grant_type=authorization_code    access_token, refresh_token, token_type,
       or grant_type=refresh_token                    expires_in (LIFETIME seconds), uid; a refresh
                                                      replaces both tokens of the session
API calls need a live access token of their service (Authorization: Bearer or OAuth), else 401.

Usage: server.py ROOT [PORT] [LIFETIME]   (PORT 0 or none picks a free one; the base URL is printed;
LIFETIME, default 3600, is what expires_in says and how long an access token lives)
"""
import email.parser, email.policy, hashlib, json, mimetypes, os, re, secrets, shutil, sys, threading, time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
LIFETIME = int(sys.argv[3]) if len(sys.argv) > 3 else 3600
HOSTS = [('box.com', 'box'), ('dropboxapi.com', 'dropbox'), ('dropbox.com', 'dropbox'),
         ('googleapis.com', 'drive'), ('google.com', 'drive'), ('live.net', 'onedrive'), ('live.com', 'onedrive'),
         ('microsoftonline.com', 'onedriveb'), ('office.com', 'onedriveb'), ('sharepoint.com', 'onedriveb'),
         ('yandex.net', 'yandex'), ('yandex.com', 'yandex'), ('amazon.com', 'clouddrive'), ('amazonaws.com', 'clouddrive')]
SERVICES = {}
QUOTA = 10 * 1024 ** 3
lock = threading.RLock()
codes, access, refresh, uploads = {}, {}, {}, {}


def service(name):
    def register(handler):
        SERVICES[name] = handler
        return handler
    return register


class Reply(Exception):
    """Ends a request with a status and a JSON body (or raw bytes, or headers only)."""

    def __init__(self, code, obj=None, headers=None, raw=None):
        super().__init__(code)
        self.code, self.obj, self.headers, self.raw = code, obj, headers or {}, raw


# ---- the service's folder -------------------------------------------------------------------

def base_of(name):
    path = os.path.join(ROOT, name)
    os.makedirs(path, exist_ok=True)
    return path


def inside(base, rel):
    """The file at the service path rel ('/a/b', 'a/b', '' for the root), never outside base."""
    path = os.path.normpath(os.path.join(base, rel.lstrip('/')))
    if path != base and not path.startswith(base + os.sep):
        raise Reply(400, {'error': 'bad path'})
    return path


def rel_of(base, path):
    return '/' + os.path.relpath(path, base).replace(os.sep, '/') if path != base else '/'


def ident(base, path, root):
    return root if path == base else str(os.stat(path).st_ino)


def locate(base, ident_, root):
    """The file whose id is ident_ (its inode number; root for the service's root), else 404."""
    if ident_ in (root, '', None):
        return base
    for d, dirs, files in os.walk(base):
        for n in dirs + files:
            p = os.path.join(d, n)
            if str(os.lstat(p).st_ino) == ident_:
                return p
    raise Reply(404, {'error': 'not_found', 'message': 'no item ' + str(ident_)})


def children(base, folder):
    if not os.path.isdir(folder):
        raise Reply(404, {'error': 'not_found'})
    return [os.path.join(folder, n) for n in sorted(os.listdir(folder)) if not (folder == base and n == '.trash')]


def walk(base):
    for d, dirs, files in os.walk(base):
        if d == base and '.trash' in dirs:
            dirs.remove('.trash')
        for n in dirs + files:
            yield os.path.join(d, n)


def free_name(path):
    stem, ext = os.path.splitext(path)
    n = 1
    while os.path.exists(path):
        n += 1
        path = '%s (%d)%s' % (stem, n, ext)
    return path


def make_folder(path):
    if os.path.exists(path):
        raise Reply(409, {'error': 'exists'})
    os.makedirs(path)
    return path


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    return path


def move(src, dst):
    if os.path.exists(dst):
        raise Reply(409, {'error': 'exists'})
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    shutil.move(src, dst)
    return dst


def copy(src, dst):
    dst = free_name(dst)
    (shutil.copytree if os.path.isdir(src) else shutil.copy2)(src, dst)
    return dst


def delete(path):
    (shutil.rmtree if os.path.isdir(path) else os.remove)(path)


def trash(base, path):
    return move(path, free_name(os.path.join(base, '.trash', os.path.basename(path))))


def used(base):
    return sum(os.path.getsize(p) for p in walk(base) if os.path.isfile(p))


def mtime(path, fmt):
    return time.strftime(fmt, time.gmtime(os.path.getmtime(path)))


def size(path):
    return os.path.getsize(path) if os.path.isfile(path) else 0


def md5(path):
    return hashlib.md5(open(path, 'rb').read()).hexdigest() if os.path.isfile(path) else ''


def mime(path):
    return mimetypes.guess_type(path)[0] or 'application/octet-stream'


# ---- the request ----------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        parts = url.path.split('/', 2)
        self.host = parts[1].lower() if len(parts) > 1 else ''
        self.rest = '/' + parts[2] if len(parts) > 2 else '/'
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        self.data = self.read_body()
        name = next((s for suffix, s in HOSTS if self.host == suffix or self.host.endswith('.' + suffix)), None)
        try:
            with lock:
                if name is None:
                    raise Reply(404, {'error': 'unknown host ' + self.host})
                self.service = name
                self.sign_in()
                self.check_token()
                SERVICES[name](self, base_of(name))
            raise Reply(404, {'error': 'not_found', 'path': self.rest})
        except Reply as r:
            self.send(r)

    def read_body(self):
        if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
            data = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def send(self, r):
        body = r.raw if r.raw is not None else (json.dumps(r.obj).encode() if r.obj is not None else b'')
        self.send_response(r.code)
        self.send_header('Content-Type', 'application/octet-stream' if r.raw is not None else 'application/json')
        for k, v in r.headers.items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def json(self):
        try:
            return json.loads(self.data or b'{}')
        except ValueError:
            raise Reply(400, {'error': 'bad json'})

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.data.decode(), keep_blank_values=True).items()}

    def parts(self):
        """The parts of a multipart body: (form name or None, file name or None, content type, bytes)."""
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + self.headers.get('Content-Type', '').encode() + b'\r\n\r\n' + self.data)
        return [(p.get_param('name', header='content-disposition'), p.get_filename(), p.get_content_type(),
                 p.get_payload(decode=True) or b'') for p in msg.iter_parts()]

    def content(self, path, extra=None):
        """The file's bytes from the offset of a Range header."""
        if not os.path.isfile(path):
            raise Reply(404, {'error': 'not_found'})
        data = open(path, 'rb').read()
        m = re.match(r'bytes=(\d+)-', self.headers.get('Range') or '')
        start = min(int(m.group(1)), len(data)) if m else 0
        headers = dict(extra or {})
        if m:
            headers['Content-Range'] = 'bytes %d-%d/%d' % (start, max(len(data) - 1, start), len(data))
        raise Reply(206 if m else 200, headers=headers, raw=data[start:])

    # -- sign-in --

    def sign_in(self):
        if self.command == 'GET' and 'redirect_uri' in self.query and 'response_type' in self.query:
            code = secrets.token_hex(8)
            codes[code] = self.service
            to = self.query['redirect_uri']
            to += ('&' if '?' in to else '?') + 'code=' + code
            if self.query.get('state'):
                to += '&state=' + urllib.parse.quote(self.query['state'], safe='')
            raise Reply(302, headers={'Location': to})
        form = self.form() if self.command == 'POST' and b'grant_type=' in self.data else {}
        grant = form.get('grant_type')
        if grant == 'authorization_code' and codes.pop(form.get('code'), None) == self.service \
                or grant == 'refresh_token' and refresh.pop(form.get('refresh_token'), None) == self.service:
            if grant == 'refresh_token':
                for token in [t for t, (s, _, r) in access.items() if r == form.get('refresh_token')]:
                    del access[token]
            token, renew = secrets.token_hex(16), secrets.token_hex(16)
            access[token] = (self.service, time.time() + LIFETIME, renew)
            refresh[renew] = self.service
            raise Reply(200, {'access_token': token, 'refresh_token': renew, 'token_type': 'bearer',
                              'expires_in': LIFETIME, 'uid': '1'})
        if grant:
            raise Reply(400, {'error': 'invalid_grant'})

    def check_token(self):
        if self.service == 'onedriveb' and self.rest.startswith('/_api/v2.0/uploads/'):
            return  # an upload session's address is its own authorization
        words = (self.headers.get('Authorization') or '').split()
        known = access.get(words[-1]) if words else None
        if not known or known[0] != self.service or known[1] < time.time():
            raise Reply(401, {'error': 'invalid_token'})


for _m in ('GET', 'HEAD', 'POST', 'PUT', 'PATCH', 'DELETE', 'MOVE', 'COPY'):
    setattr(Handler, 'do_' + _m, Handler.handle_any)
import password_services  # noqa: E402  Backblaze, IDrive, MediaFire, SugarSync, Mail.Ru, Mega


# ---- Box: api.box.com/2.0, upload.box.com/api/2.0; folder and file ids, root "0" ---------------

@service('box')
def box(h, base):
    def item(p, **more):
        folder = os.path.isdir(p)
        return dict({'type': 'folder' if folder else 'file', 'id': ident(base, p, '0'), 'name': os.path.basename(p),
                     'modified_at': mtime(p, '%Y-%m-%dT%H:%M:%S+0000'), 'size': size(p),
                     'etag': str(int(os.path.getmtime(p))), 'sha1': ''}, **more)

    def parent(body):
        return locate(base, str(body.get('parent', {}).get('id')), '0')

    m = re.match(r'/(?:api/)?2\.0/(files|folders)(?:/([^/]+))?(/.*)?$', h.rest)
    kind, id_, tail = m.groups() if m else (None, None, None)
    path = locate(base, id_, '0') if id_ and id_ != 'content' else None
    if h.command == 'GET' and kind == 'folders' and tail == '/items':
        raise Reply(200, {'total_count': len(children(base, path)), 'entries': [item(p) for p in children(base, path)]})
    if h.command == 'GET' and kind == 'files' and tail == '/content':
        h.content(path)
    if h.command == 'POST' and kind == 'files' and id_ == 'content':
        fields = {n: (f, d) for n, f, _, d in h.parts()}
        upload = next((v for v in fields.values() if v[0]), None)
        folder = locate(base, fields.get('parent_id', (None, b'0'))[1].decode(), '0')
        raise Reply(201, {'total_count': 1, 'entries': [item(write(inside(folder, upload[0]), upload[1]))]})
    if h.command == 'POST' and kind and tail == '/copy':
        raise Reply(201, item(copy(path, os.path.join(parent(h.json()), os.path.basename(path)))))
    if h.command == 'DELETE' and path:
        delete(path)
        raise Reply(204)
    if h.command == 'POST' and kind == 'folders' and not id_:
        body = h.json()
        raise Reply(201, item(make_folder(inside(parent(body), body['name']))))
    if h.command in ('PUT', 'GET') and path and not tail:
        body = h.json() if h.command == 'PUT' else {}
        if 'parent' in body:
            path = move(path, os.path.join(parent(body), os.path.basename(path)))
        if 'name' in body:
            path = move(path, inside(os.path.dirname(path), body['name']))
        link = body.get('shared_link')
        raise Reply(200, item(path, shared_link={'url': 'https://app.box.com/s/' + ident(base, path, '0'),
                                                 'download_url': 'https://app.box.com/d/' + ident(base, path, '0'),
                                                 'access': link.get('access')} if link else None))
    if h.command == 'GET' and h.rest == '/2.0/search':
        word = h.query.get('query', '').lower()
        raise Reply(200, {'entries': [item(p) for p in walk(base) if word in os.path.basename(p).lower()]})
    if h.command == 'GET' and h.rest == '/2.0/users/me':
        raise Reply(200, {'type': 'user', 'id': '1', 'name': 'Stand-in', 'login': 'user@example.com',
                          'space_amount': QUOTA, 'space_used': used(base)})


# ---- Dropbox: api.dropboxapi.com/2, content.dropboxapi.com/2; paths ('' the root) or "id:N" ----

@service('dropbox')
def dropbox(h, base):
    def at(p):
        p = p or ''
        return locate(base, p[3:], '') if p.startswith('id:') else inside(base, p)

    def meta(p, tag=None):
        folder = os.path.isdir(p)
        out = {'.tag': tag or ('folder' if folder else 'file'), 'id': 'id:' + ident(base, p, ''),
               'name': os.path.basename(p), 'path_lower': rel_of(base, p).lower(), 'path_display': rel_of(base, p)}
        if not folder:
            out.update(size=size(p), client_modified=mtime(p, '%Y-%m-%dT%H:%M:%SZ'),
                       server_modified=mtime(p, '%Y-%m-%dT%H:%M:%SZ'))
        return out

    arg = json.loads(h.headers.get('Dropbox-API-Arg') or '{}')
    body = h.json() if h.headers.get('Content-Type', '').startswith('application/json') else {}
    if h.rest == '/2/files/list_folder':
        raise Reply(200, {'entries': [meta(p) for p in children(base, at(body.get('path')))], 'cursor': '', 'has_more': False})
    if h.rest == '/2/files/list_folder/continue':
        raise Reply(200, {'entries': [], 'cursor': '', 'has_more': False})
    if h.rest == '/2/files/download':
        h.content(at(arg.get('path')), {'Dropbox-API-Result': json.dumps(meta(at(arg.get('path'))))})
    if h.rest == '/2/files/upload':
        path = at(arg.get('path'))
        if arg.get('mode') == 'add' and arg.get('autorename') and os.path.exists(path):
            path = free_name(path)
        raise Reply(200, meta(write(path, h.data)))
    if h.rest in ('/2/files/delete', '/2/files/delete_v2'):
        path = at(body.get('path'))
        out = meta(path)
        delete(path)
        raise Reply(200, out)
    if h.rest in ('/2/files/create_folder', '/2/files/create_folder_v2'):
        out = meta(make_folder(at(body.get('path'))))
        del out['.tag']
        raise Reply(200, out)
    if h.rest in ('/2/files/copy', '/2/files/move'):
        src, dst = at(body.get('from_path')), at(body.get('to_path'))
        if body.get('autorename'):
            dst = free_name(dst)
        raise Reply(200, meta((copy if h.rest.endswith('copy') else move)(src, dst)))
    if h.rest == '/2/files/search':
        word, folder = body.get('query', '').lower(), at(body.get('path'))
        raise Reply(200, {'matches': [{'metadata': meta(p)} for p in walk(folder) if word in os.path.basename(p).lower()],
                          'more': False, 'start': 0})
    if h.rest == '/2/users/get_space_usage':
        raise Reply(200, {'used': used(base), 'allocation': {'.tag': 'individual', 'allocated': QUOTA}})
    if h.rest == '/2/sharing/create_shared_link':
        raise Reply(200, {'url': 'https://www.dropbox.com/s/%s/%s' % (ident(base, at(body.get('path')), ''),
                                                                    urllib.parse.quote(os.path.basename(at(body.get('path')))))})


# ---- Drive: www.googleapis.com/drive/v3 and /upload/drive/v3; file ids, root "root" ----------

FOLDER = 'application/vnd.google-apps.folder'


@service('drive')
def drive(h, base):
    def meta(p):
        folder = os.path.isdir(p)
        parent = os.path.dirname(p)
        out = {'kind': 'drive#file', 'id': ident(base, p, 'root'), 'name': os.path.basename(p),
               'mimeType': FOLDER if folder else mime(p), 'modifiedTime': mtime(p, '%Y-%m-%dT%H:%M:%S.000Z'),
               'parents': ['trash' if parent == os.path.join(base, '.trash') else ident(base, parent, 'root')],
               'version': str(int(os.path.getmtime(p)))}
        if not folder:
            out.update(size=str(size(p)), md5Checksum=md5(p))
        return out

    def new_file(body, data):
        folder = locate(base, (body.get('parents') or ['root'])[0], 'root')
        return meta(write(free_name(inside(folder, body['name'])), data))

    m = re.match(r'/(upload/)?drive/v3/(files|about)(?:/([^/]+))?(/[a-z]+)?$', h.rest)
    upload, what, id_, tail = m.groups() if m else (None, None, None, None)
    path = locate(base, id_, 'root') if id_ else None
    if what == 'about':
        raise Reply(200, {'user': {'displayName': 'Stand-in', 'emailAddress': 'user@example.com'},
                          'storageQuota': {'limit': str(QUOTA), 'usage': str(used(base))}})
    if what != 'files':
        return
    if h.command == 'GET' and not id_:
        q = h.query.get('q', '')
        parent = re.search(r"'([^']*)' in parents", q)
        word = re.search(r"name contains '([^']*)'", q)
        if 'sharedWithMe' in q:
            found = []
        elif 'trashed=true' in q:
            found = children(base, os.path.join(base, '.trash')) if os.path.isdir(os.path.join(base, '.trash')) else []
        elif parent:
            found = children(base, locate(base, parent.group(1), 'root'))
        else:
            found = list(walk(base))
        if word:
            found = [p for p in found if word.group(1).lower() in os.path.basename(p).lower()]
        raise Reply(200, {'kind': 'drive#fileList', 'files': [meta(p) for p in found]})
    if h.command == 'GET' and path and not tail:
        if h.query.get('alt') == 'media':
            h.content(path)
        raise Reply(200, meta(path))
    if h.command == 'POST' and upload and h.query.get('uploadType') == 'multipart':
        parts = h.parts()
        raise Reply(200, new_file(json.loads(parts[0][3]), parts[1][3]))
    if h.command == 'POST' and upload and h.query.get('uploadType') == 'resumable':
        session = secrets.token_hex(8)
        uploads[session] = h.json()
        raise Reply(200, headers={'Location': 'https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=' + session})
    if h.command == 'PUT' and upload and h.query.get('upload_id') in uploads:
        raise Reply(200, new_file(uploads.pop(h.query['upload_id']), h.data))
    if h.command == 'POST' and upload and h.query.get('uploadType') == 'media':
        body = h.json()
        path = locate(base, body.get('id'), 'root')
        raise Reply(200, meta(path))
    if h.command == 'POST' and not id_:
        body = h.json()
        if body.get('mimeType') != FOLDER:
            raise Reply(200, new_file(body, b''))
        folder = locate(base, (body.get('parents') or ['root'])[0], 'root')
        raise Reply(200, meta(make_folder(inside(folder, body['name']))))
    if h.command == 'PATCH' and path:
        body = h.json()
        if str(body.get('trashed')).lower() == 'true':
            path = trash(base, path)
        if 'name' in body:
            path = move(path, inside(os.path.dirname(path), body['name']))
        raise Reply(200, meta(path))
    if h.command == 'DELETE' and path:
        delete(path)
        raise Reply(204)
    if h.command == 'POST' and tail == '/copy':
        folder = locate(base, (h.json().get('parents') or ['root'])[0], 'root')
        raise Reply(200, meta(copy(path, os.path.join(folder, os.path.basename(path)))))
    if tail == '/permissions':
        raise Reply(200, {'id': 'anyoneWithLink', 'role': 'reader', 'type': 'anyone'} if h.command == 'POST'
                    else {'permissions': [{'id': 'owner', 'role': 'owner'}]})


# ---- OneDrive: apis.live.net/v5.0; ids "folder.N" and "file.N", the root "folder.root" --------

@service('onedrive')
def onedrive(h, base):
    def oid(p):
        return 'folder.root' if p == base else ('folder.' if os.path.isdir(p) else 'file.') + ident(base, p, '')

    def at(i):
        return locate(base, i.split('.', 1)[-1], 'root') if i != 'me/skydrive' else base

    def item(p):
        folder = os.path.isdir(p)
        out = {'id': oid(p), 'name': os.path.basename(p) if p != base else 'SkyDrive', 'type': 'folder' if folder else 'file',
               'updated_time': mtime(p, '%Y-%m-%dT%H:%M:%S+0000'), 'size': size(p),
               'parent_id': None if p == base else oid(os.path.dirname(p))}
        if folder:
            out['count'] = len(children(base, p))
        else:
            out['source'] = 'https://apis.live.net/v5.0/%s/content' % oid(p)
        return out

    rest = urllib.parse.unquote(h.rest)
    if not rest.startswith('/v5.0/'):
        return
    rest = rest[len('/v5.0/'):]
    if rest == 'me/skydrive/quota':
        raise Reply(200, {'quota': QUOTA, 'available': QUOTA - used(base)})
    m = re.match(r'(me/skydrive|[a-z]+\.[^/]+)(?:/(files|content|search|shared_read_link))?(?:/(.+))?$', rest)
    if not m:
        return
    id_, tail, name = m.groups()
    path = at(id_)
    if h.command == 'GET' and not tail:
        raise Reply(200, item(path))
    if h.command == 'GET' and tail == 'files':
        raise Reply(200, {'data': [item(p) for p in children(base, path)]})
    if h.command == 'GET' and tail == 'content':
        h.content(path)
    if h.command == 'GET' and tail == 'search':
        word = h.query.get('q', '').lower()
        raise Reply(200, {'data': [item(p) for p in walk(path) if word in os.path.basename(p).lower()]})
    if h.command == 'GET' and tail == 'shared_read_link':
        raise Reply(200, {'link': 'https://onedrive.live.com/redir?resid=' + oid(path)})
    if h.command == 'PUT' and tail == 'files' and name:
        target = inside(path, name)
        if os.path.exists(target) and h.query.get('overwrite') != 'true':
            raise Reply(409, {'error': {'code': 'resource_already_exists'}})
        out = item(write(target, h.data))
        raise Reply(201, {'id': out['id'], 'name': out['name'], 'source': out['source']})
    if h.command == 'POST' and not tail:
        raise Reply(201, item(make_folder(inside(path, h.json()['name']))))
    if h.command in ('MOVE', 'COPY') and not tail:
        folder = at(h.json()['destination'])
        raise Reply(201, item((move if h.command == 'MOVE' else copy)(path, os.path.join(folder, os.path.basename(path)))))
    if h.command == 'PUT' and not tail:
        raise Reply(200, item(move(path, inside(os.path.dirname(path), h.json()['name']))))
    if h.command == 'DELETE' and not tail:
        delete(path)
        raise Reply(204)


# ---- OneDrive Business: api.office.com discovery, then my.sharepoint.com/_api/v2.0; ids N -----

ENDPOINT = 'https://my.sharepoint.com/_api/v2.0'


@service('onedriveb')
def onedriveb(h, base):
    def item(p):
        out = {'id': ident(base, p, ''), 'name': os.path.basename(p), 'size': size(p),
               'lastModifiedDateTime': mtime(p, '%Y-%m-%dT%H:%M:%SZ'),
               'parentReference': {'id': ident(base, os.path.dirname(p), '')} if p != base else {}}
        if os.path.isdir(p):
            out['folder'] = {'childCount': len(children(base, p))}
        else:
            out['file'] = {'mimeType': mime(p)}
        return out

    def parent_of(body):
        ref = body.get('parentReference') or {}
        return locate(base, ref.get('id'), '') if ref.get('id') else base

    if h.host == 'api.office.com' and h.rest == '/discovery/v2.0/me/services':
        raise Reply(200, {'value': [{'capability': 'MyFiles', 'serviceApiVersion': 'v2.0',
                                     'serviceResourceId': 'https://my.sharepoint.com/', 'serviceEndpointUri': ENDPOINT}]})
    rest = urllib.parse.unquote(h.rest)
    if not rest.startswith('/_api/v2.0/'):
        return
    rest = rest[len('/_api/v2.0'):]
    if rest.lower() == '/drive':
        raise Reply(200, {'id': 'drive', 'quota': {'total': QUOTA, 'used': used(base)},
                          'owner': {'user': {'displayName': 'Stand-in'}}})
    m = re.match(r'/uploads/(\w+)$', rest)
    if m and m.group(1) in uploads:
        target, have = uploads[m.group(1)]
        r = re.match(r'bytes (\d+)-(\d+)/(\d+)', h.headers.get('Content-Range') or '')
        start, end, total = (int(x) for x in r.groups()) if r else (0, len(h.data) - 1, len(h.data))
        have = have[:start] + h.data
        if len(have) < total:
            uploads[m.group(1)] = (target, have)
            raise Reply(202, {'nextExpectedRanges': ['%d-' % len(have)]})
        del uploads[m.group(1)]
        raise Reply(201, item(write(target, have)))
    m = re.match(r'/drive/(?:root|items/([^/:]+))(?::/([^:]*):)?/?([a-zA-Z.]+)?$', rest)
    if not m:
        return
    id_, name, tail = m.groups()
    tail = '/' + tail if tail else None
    path = locate(base, id_, '') if id_ else base
    if tail == '/upload.createSession':
        session = secrets.token_hex(8)
        uploads[session] = (free_name(inside(path, name)), b'')
        raise Reply(200, {'uploadUrl': ENDPOINT + '/uploads/' + session})
    if h.command == 'GET' and tail == '/children':
        raise Reply(200, {'value': [item(p) for p in children(base, path)]})
    if h.command == 'POST' and tail == '/children':
        if h.headers.get('Content-Type', '').startswith('multipart/'):
            parts = h.parts()
            meta = json.loads(parts[0][3])
            raise Reply(201, item(write(free_name(inside(path, meta['name'])), parts[1][3])))
        raise Reply(201, item(make_folder(inside(path, h.json()['name']))))
    if h.command == 'GET' and tail == '/content':
        h.content(path)
    if h.command == 'GET' and tail == '/view.search':
        word = h.query.get('q', '').lower()
        raise Reply(200, {'value': [item(p) for p in walk(path) if word in os.path.basename(p).lower()]})
    if h.command == 'POST' and tail == '/action.copy':
        done = copy(path, os.path.join(parent_of(h.json()), os.path.basename(path)))
        raise Reply(202, headers={'Location': ENDPOINT + '/drive/items/' + ident(base, done, '')})
    if h.command == 'POST' and tail == '/action.createLink':
        raise Reply(200, {'link': {'type': 'view', 'webUrl': 'https://my.sharepoint.com/:f:/' + ident(base, path, '')}})
    if h.command == 'GET' and not tail:
        raise Reply(200, item(path))
    if h.command == 'PATCH' and not tail:
        body = h.json()
        if 'parentReference' in body:
            path = move(path, os.path.join(parent_of(body), os.path.basename(path)))
        if 'name' in body:
            path = move(path, inside(os.path.dirname(path), body['name']))
        raise Reply(200, item(path))
    if h.command == 'DELETE' and not tail:
        delete(path)
        raise Reply(204)


# ---- Yandex: cloud-api.yandex.net/v1/disk, paths "disk:/a/b"; content through its own hosts ------

@service('yandex')
def yandex(h, base):
    def at(p):
        p = p or ''
        return inside(base, p[5:] if p.startswith('disk:') else p)

    def res(p, listing=False):
        folder = os.path.isdir(p)
        out = {'name': os.path.basename(p) if p != base else 'disk', 'type': 'dir' if folder else 'file',
               'path': 'disk:' + rel_of(base, p), 'modified': mtime(p, '%Y-%m-%dT%H:%M:%S+00:00'),
               'created': mtime(p, '%Y-%m-%dT%H:%M:%S+00:00')}
        if not folder:
            out.update(size=size(p), md5=md5(p), mime_type=mime(p))
        if folder and listing:
            items = [res(c) for c in children(base, p)]
            out['_embedded'] = {'items': items, 'total': len(items), 'limit': len(items), 'offset': 0, 'path': out['path']}
        return out

    path = h.query.get('path')
    if h.host == 'downloader.disk.yandex.net' and h.rest == '/get':
        h.content(at(path))
    if h.host == 'uploader.disk.yandex.net' and h.rest == '/put' and h.command == 'PUT':
        write(at(path), h.data)
        raise Reply(201)
    if h.host != 'cloud-api.yandex.net' or not h.rest.startswith('/v1/disk'):
        return
    rest = h.rest[len('/v1/disk'):]
    if rest in ('', '/'):
        raise Reply(200, {'used_space': used(base), 'total_space': QUOTA, 'trash_size': 0})
    if rest == '/resources' and h.command == 'GET':
        if not os.path.exists(at(path)):
            raise Reply(404, {'error': 'DiskNotFoundError'})
        raise Reply(200, res(at(path), True))
    if rest == '/resources' and h.command == 'PUT':
        make_folder(at(path))
        raise Reply(201, {'href': 'https://cloud-api.yandex.net/v1/disk/resources?path=' + urllib.parse.quote(path), 'method': 'GET'})
    if rest == '/resources' and h.command == 'DELETE':
        p = at(path)
        delete(p) if h.query.get('permanently') == 'true' else trash(base, p)
        raise Reply(204)
    if rest == '/resources/download':
        if not os.path.isfile(at(path)):
            raise Reply(404, {'error': 'DiskNotFoundError'})
        raise Reply(200, {'href': 'https://downloader.disk.yandex.net/get?path=' + urllib.parse.quote(path), 'method': 'GET'})
    if rest == '/resources/upload':
        if os.path.exists(at(path)) and h.query.get('overwrite') != 'true':
            raise Reply(409, {'error': 'DiskResourceAlreadyExistsError'})
        raise Reply(200, {'href': 'https://uploader.disk.yandex.net/put?path=' + urllib.parse.quote(path), 'method': 'PUT'})
    if rest in ('/resources/move', '/resources/copy'):
        (move if rest.endswith('move') else copy)(at(h.query.get('from')), at(path))
        raise Reply(201, {'href': 'https://cloud-api.yandex.net/v1/disk/resources?path=' + urllib.parse.quote(path), 'method': 'GET'})
    if rest in ('/resources/publish', '/resources/unpublish'):
        raise Reply(200, {'href': 'https://cloud-api.yandex.net/v1/disk/resources?path=' + urllib.parse.quote(path), 'method': 'GET'})
    if rest == '/resources/files':
        raise Reply(200, {'items': [res(p) for p in walk(base) if os.path.isfile(p)]})


# ---- Cloud Drive: drive.amazonaws.com gives the metadata and content addresses; node ids ---------

METADATA, CONTENT = 'https://metadata.drive.amazonaws.com/drive/v1/', 'https://content.drive.amazonaws.com/cdproxy/'


@service('clouddrive')
def clouddrive(h, base):
    def node(p):
        out = {'id': ident(base, p, 'root'), 'name': os.path.basename(p), 'kind': 'FOLDER' if os.path.isdir(p) else 'FILE',
               'modifiedDate': mtime(p, '%Y-%m-%dT%H:%M:%S.000Z'), 'status': 'AVAILABLE', 'isShared': False,
               'isRoot': p == base, 'parents': [] if p == base else [ident(base, os.path.dirname(p), 'root')]}
        if os.path.isfile(p):
            out['contentProperties'] = {'size': size(p), 'md5': md5(p), 'contentType': mime(p)}
        return out

    if h.host == 'drive.amazonaws.com' and h.rest == '/drive/v1/account/endpoint':
        raise Reply(200, {'customerExists': True, 'contentUrl': CONTENT, 'metadataUrl': METADATA})
    prefix = {'metadata.drive.amazonaws.com': '/drive/v1/', 'content.drive.amazonaws.com': '/cdproxy/'}.get(h.host)
    if not prefix or not h.rest.startswith(prefix):
        return
    rest, filters = h.rest[len(prefix):], h.query.get('filters', '')
    m = re.match(r'(nodes|trash)(?:/([^/]+))?(?:/(children|content))?$', rest)
    if rest == 'account/quota':
        raise Reply(200, {'quota': QUOTA, 'available': QUOTA - used(base)})
    if not m:
        return
    what, id_, tail = m.groups()
    path = locate(base, id_, 'root') if id_ else None
    if what == 'nodes' and not id_ and h.command == 'GET':
        if filters == 'isRoot:true':
            raise Reply(200, {'count': 1, 'data': [node(base)]})
        word = re.sub(r'\\(.)', r'\1', filters[len('name:'):]).rstrip('*').lower() if filters.startswith('name:') else ''
        found = [node(p) for p in walk(base) if os.path.basename(p).lower().startswith(word)]
        raise Reply(200, {'count': len(found), 'data': found})
    if what == 'nodes' and tail == 'children' and h.command == 'GET':
        found = [node(p) for p in children(base, path)]
        raise Reply(200, {'count': len(found), 'data': found})
    if what == 'nodes' and tail == 'children' and h.command == 'POST':
        child = locate(base, h.json().get('childId'), 'root')
        raise Reply(200, node(move(child, os.path.join(path, os.path.basename(child)))))
    if what == 'nodes' and tail == 'content' and h.command == 'GET':
        h.content(path)
    if what == 'nodes' and tail == 'content' and h.command == 'PUT':
        data = next((d for n, f, _, d in h.parts() if n == 'content'), b'')
        raise Reply(200, node(write(path, data)))
    if what == 'nodes' and not id_ and h.command == 'POST':
        if h.headers.get('Content-Type', '').startswith('multipart/'):
            fields = {n: (f, d) for n, f, _, d in h.parts()}
            meta = json.loads(fields['metadata'][1])
            folder = locate(base, (meta.get('parents') or ['root'])[0], 'root')
            target = inside(folder, meta['name'])
            if os.path.exists(target):
                raise Reply(409, {'message': 'Node exists'})
            raise Reply(201, node(write(target, fields['content'][1])))
        body = h.json()
        folder = locate(base, (body.get('parents') or ['root'])[0], 'root')
        raise Reply(201, node(make_folder(inside(folder, body['name']))))
    if what == 'nodes' and id_ and not tail and h.command == 'PATCH':
        raise Reply(200, node(move(path, inside(os.path.dirname(path), h.json()['name']))))
    if what == 'nodes' and id_ and not tail and h.command == 'GET':
        out = node(path)
        if h.query.get('tempLink') == 'true':
            out['tempLink'] = CONTENT + 'nodes/%s/content' % ident(base, path, 'root')
        raise Reply(200, out)
    if what == 'trash' and id_ and h.command == 'PUT':
        out = node(path)
        trash(base, path)
        raise Reply(200, dict(out, status='TRASH'))


import web_signin  # noqa: E402  pCloud, HiDrive, MEO, Baidu, VDisk, hubiC, 4Shared, 4Sync

if __name__ == '__main__':
    os.makedirs(ROOT, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
