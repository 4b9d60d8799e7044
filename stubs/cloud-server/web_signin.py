"""Stand-ins for the cloud services of the second group, those that sign in on a web page: pCloud,
HiDrive, MEO, Baidu, VDisk, hubiC (OAuth 2, the sign-in of server.py), 4Shared and 4Sync
(OAuth 1.0a: oauth/initiate, the authorize page, oauth/token; signatures are not checked).
server.py imports this module, which registers them into its HOSTS and SERVICES; their files are
ROOT/{service}/ (pcloud, hidrive, meo, baidu, vdisk, hubic, forshared, forsync). Each speaks the part
of its API that the app's client calls and does the real work on its folder. The addresses that
replies hand out (pCloud's download hosts, hubiC's storage endpoint) name hosts that the app's
cloud_server setting routes here too.
"""
import base64, json, os, re, secrets, sys, time, urllib.parse

server = sys.modules.get('server') or sys.modules['__main__']
Reply, service, inside, ident, locate, children, walk = (server.Reply, server.service, server.inside, server.ident,
                                                         server.locate, server.children, server.walk)
free_name, make_folder, write, move, copy, delete, trash = (server.free_name, server.make_folder, server.write,
                                                            server.move, server.copy, server.delete, server.trash)
used, mtime, size, mime, md5, rel_of, QUOTA = (server.used, server.mtime, server.size, server.mime, server.md5,
                                               server.rel_of, server.QUOTA)

server.HOSTS += [('pcloud.com', 'pcloud'), ('strato.com', 'hidrive'), ('free-hidrive.com', 'hidrive'),
                 ('meocloud.pt', 'meo'), ('baidu.com', 'baidu'),
                 ('sina.com.cn', 'vdisk'), ('weipan.cn', 'vdisk'), ('weibo.com', 'vdisk'),
                 ('hubic.com', 'hubic'), ('hubic.ovh.net', 'hubic'),
                 ('4shared.com', 'forshared'), ('4sync.com', 'forsync')]

_sign_in = server.Handler.sign_in


def sign_in(h):
    """The sign-in of server.py; a token reply also names the user as these services do, and hubiC's
    refresh token stays the same (its client keeps the one it had)."""
    old = h.form().get('refresh_token') if h.command == 'POST' and b'grant_type=refresh_token' in h.data else None
    try:
        _sign_in(h)
    except Reply as r:
        if r.code == 200 and isinstance(r.obj, dict) and 'access_token' in r.obj:
            r.obj.update(userid='1', user_id='1')
            if old and h.service == 'hubic':
                server.refresh.pop(r.obj['refresh_token'], None)
                server.refresh[old] = 'hubic'
                token = server.access[r.obj['access_token']]
                server.access[r.obj['access_token']] = (token[0], token[1], old)
                r.obj['refresh_token'] = old
        raise


server.Handler.sign_in = sign_in

_check_token = server.Handler.check_token


def check_token(h):
    """HiDrive's client sends its bearer token in base64; others send it as the query's access_token."""
    words = (h.headers.get('Authorization') or '').split()
    if not words and h.query.get('access_token'):
        h.headers['Authorization'] = 'Bearer ' + h.query['access_token']
    if h.service == 'hidrive' and len(words) == 2:
        try:
            h.headers.replace_header('Authorization', 'Bearer ' + base64.b64decode(words[1]).decode())
        except ValueError:
            pass
    if h.service in ('forshared', 'forsync'):
        if not h.rest.startswith('/v1_2/oauth/') and oauth_pair(h)[0] not in oauth_access:
            raise Reply(401, {'code': 'unauthorized', 'message': 'invalid token'})
        return
    if h.service == 'hubic' and h.host.endswith('.ovh.net'):
        if h.headers.get('X-Auth-Token') not in hubic_storage:
            raise Reply(401, {'error': 'invalid_token'})
        return
    _check_token(h)


server.Handler.check_token = check_token


# ---- pCloud: api.pcloud.com by path; getfilelink hands a download host and path ----------------

@service('pcloud')
def pcloud(h, base):
    def meta(p, listing=False):
        folder = os.path.isdir(p)
        out = {'name': os.path.basename(p) if p != base else '/', 'path': rel_of(base, p), 'isfolder': folder,
               'modified': mtime(p, '%a, %d %b %Y %H:%M:%S +0000'), 'size': size(p), 'hash': md5(p),
               'fileid' if not folder else 'folderid': int(ident(base, p, '0')), 'isshared': False}
        if listing:
            out['contents'] = [meta(c, h.query.get('recursive') == '1') for c in children(base, p)]
        return out

    def at(key='path'):
        return inside(base, h.query.get(key) or '/')

    q, rest = h.query, h.rest
    if h.host.startswith('p-') and rest.startswith('/dl/'):
        h.content(inside(base, urllib.parse.unquote(rest[len('/dl/'):]).split('/', 1)[1]))
    if h.host != 'api.pcloud.com':
        return
    if rest == '/userinfo':
        raise Reply(200, {'result': 0, 'userid': 1, 'email': 'user@example.com', 'quota': QUOTA, 'usedquota': used(base)})
    if rest == '/listfolder':
        if not os.path.isdir(at()):
            raise Reply(404, {'result': 2005, 'error': 'Directory does not exist.'})
        raise Reply(200, {'result': 0, 'metadata': meta(at(), True)})
    if rest == '/getfilelink':
        if not os.path.isfile(at()):
            raise Reply(404, {'result': 2009, 'error': 'File not found.'})
        raise Reply(200, {'result': 0, 'hosts': ['p-lux1.pcloud.com'],
                          'path': '/dl/' + secrets.token_hex(4) + urllib.parse.quote(rel_of(base, at()))})
    if rest == '/uploadfile':
        folder = at()
        target = inside(folder, q.get('filename', ''))
        if q.get('renameifexists') == '1':
            target = free_name(target)
        raise Reply(200, {'result': 0, 'metadata': [meta(write(target, h.data))]})
    if rest == '/createfolder':
        raise Reply(200, {'result': 0, 'metadata': meta(make_folder(at()))})
    if rest in ('/renamefile', '/renamefolder'):
        to = at('topath')
        if os.path.isdir(to):
            to = os.path.join(to, os.path.basename(at()))
        raise Reply(200, {'result': 0, 'metadata': meta(move(at(), to))})
    if rest == '/copyfile':
        raise Reply(200, {'result': 0, 'metadata': meta(copy(at(), at('topath')))})
    if rest in ('/deletefile', '/deletefolderrecursive'):
        out = meta(at())
        delete(at())
        raise Reply(200, {'result': 0, 'metadata': out})


# ---- HiDrive: api.hidrive.strato.com/2.1 by path "root/users/{alias}/a/b" -----------------------

HIDRIVE_HOME = 'root/users/user'


@service('hidrive')
def hidrive(h, base):
    def at(key='path'):
        p = h.query.get(key) or ''
        if p != HIDRIVE_HOME and not p.startswith(HIDRIVE_HOME + '/'):
            raise Reply(403, {'code': '403', 'msg': 'Forbidden'})
        return inside(base, p[len(HIDRIVE_HOME):])

    def entry(p):
        folder = os.path.isdir(p)
        return {'name': urllib.parse.quote(os.path.basename(p)), 'path': HIDRIVE_HOME + rel_of(base, p).rstrip('/'),
                'type': 'dir' if folder else 'file', 'size': size(p), 'mtime': int(os.path.getmtime(p)),
                'ctime': int(os.path.getmtime(p)), 'id': ident(base, p, 'root'), 'mime_type': '' if folder else mime(p),
                'writable': True, 'rshare': []}

    m = re.match(r'/2\.1/(user/me|zone|dir|file|share)(?:/(rename|move|copy))?$', h.rest)
    if h.host != 'api.hidrive.strato.com' or not m:
        return
    what, action, q = m.group(1), m.group(2), h.query
    if what == 'user/me':
        raise Reply(200, {'account': '1', 'alias': 'user', 'email': 'user@example.com', 'home': HIDRIVE_HOME,
                          'home_id': 'root', 'is_admin': True, 'is_owner': True, 'encrypted': False})
    if what == 'zone':
        raise Reply(200, [{'quota': QUOTA, 'used': used(base)}])
    if action == 'rename':
        raise Reply(200, entry(move(at(), inside(os.path.dirname(at()), q.get('name', '')))))
    if action in ('move', 'copy'):
        to = at('dst')
        if q.get('on_exist') == 'autoname':
            to = free_name(to)
        raise Reply(200, entry((move if action == 'move' else copy)(at('src'), to)))
    if what == 'dir' and h.command == 'GET':
        if not os.path.isdir(at()):
            raise Reply(404, {'code': '404', 'msg': 'Not Found'})
        raise Reply(200, dict(entry(at()), members=[entry(c) for c in children(base, at())]))
    if what == 'dir' and h.command == 'POST':
        raise Reply(201, entry(make_folder(at())))
    if what in ('dir', 'file') and h.command == 'DELETE':
        delete(at())
        raise Reply(204)
    if what == 'file' and h.command == 'GET':
        h.content(at())
    if what == 'file' and h.command in ('POST', 'PUT'):
        target = inside(at('dir'), q.get('name', ''))
        if q.get('on_exist') == 'autoname':
            target = free_name(target)
        raise Reply(201, entry(write(target, h.data)))
    if what == 'share':
        raise Reply(200, {'href': 'https://my.hidrive.com/share/' + ident(base, at(), 'root')})


# ---- MEO: publicapi.meocloud.pt/1 and api-content.meocloud.pt/1 by path, root "meocloud" -----------

@service('meo')
def meo(h, base):
    def meta(p, listing=False):
        folder = os.path.isdir(p)
        out = {'path': rel_of(base, p), 'is_dir': folder, 'bytes': str(size(p)), 'size': '%d bytes' % size(p),
               'modified': mtime(p, '%a, %d %b %Y %H:%M:%S +0000'), 'md5': md5(p), 'rev': str(int(os.path.getmtime(p))),
               'root': 'meocloud', 'is_link': False, 'mime_type': '' if folder else mime(p)}
        if listing and folder:
            out['contents'] = [meta(c) for c in children(base, p)]
        return out

    form = h.form() if h.command == 'POST' else {}

    def at(key='path'):
        return inside(base, urllib.parse.unquote(form.get(key) or ''))

    rest = urllib.parse.unquote(h.rest)
    m = re.match(r'/1/(Metadata|Files|Shares|Thumbnails)/meocloud(/.*)?$', rest)
    if m:
        path = inside(base, m.group(2) or '')
        if m.group(1) == 'Metadata':
            if not os.path.exists(path):
                raise Reply(404, {'error': 'not found'})
            raise Reply(200, meta(path, h.query.get('list') == 'true'))
        if m.group(1) == 'Files' and h.command == 'GET':
            h.content(path)
        if m.group(1) == 'Files' and h.command in ('PUT', 'POST'):
            if os.path.exists(path) and h.query.get('overwrite') == 'false':
                raise Reply(409, {'error': 'exists'})
            raise Reply(200, meta(write(path, h.data)))
        if m.group(1) == 'Shares':
            raise Reply(200, {'url': 'https://meocloud.pt/link/' + ident(base, path, 'root'), 'shareid': ident(base, path, 'root')})
        return
    if rest == '/1/Account/Info':
        raise Reply(200, {'uid': '1', 'user_name': 'Stand-in', 'email': 'user@example.com',
                          'quota_info': {'quota': QUOTA, 'normal': used(base), 'shared': 0}})
    if rest == '/1/Fileops/CreateFolder':
        raise Reply(200, meta(make_folder(at())))
    if rest == '/1/Fileops/Move':
        raise Reply(200, meta(move(at('from_path'), at('to_path'))))
    if rest == '/1/Fileops/Copy':
        raise Reply(200, meta(copy(at('from_path'), at('to_path'))))
    if rest == '/1/Fileops/Delete':
        out = dict(meta(at()), is_deleted=True)
        delete(at())
        raise Reply(200, out)


# ---- Baidu: pcs.baidu.com/rest/2.0/pcs by path under the app's folder "/apps/{app}" -------------

@service('baidu')
def baidu(h, base):
    def at(key='path'):
        p = h.query.get(key) or ''
        m = re.match(r'/apps/[^/]+(/.*)?$', p)
        if not m:
            raise Reply(403, {'error_code': 31064, 'error_msg': 'file is not authorized'})
        return inside(base, m.group(1) or '')

    def entry(p):
        return {'fs_id': int(ident(base, p, '0')), 'path': '/apps/app' + rel_of(base, p).rstrip('/'),
                'isdir': 1 if os.path.isdir(p) else 0, 'size': size(p), 'md5': md5(p),
                'ctime': int(os.path.getmtime(p)), 'mtime': int(os.path.getmtime(p))}

    def exists(p):
        if not os.path.exists(p):
            raise Reply(404, {'error_code': 31066, 'error_msg': 'file does not exist'})
        return p

    m = re.match(r'/rest/2\.0/pcs/(file|quota)$', h.rest)
    if h.host != 'pcs.baidu.com' or not m:
        return
    method = h.query.get('method')
    if m.group(1) == 'quota' and method == 'info':
        raise Reply(200, {'quota': QUOTA, 'used': used(base), 'request_id': 1})
    if method == 'list':
        raise Reply(200, {'list': [entry(c) for c in children(base, exists(at()))], 'request_id': 1})
    if method == 'download':
        h.content(exists(at()))
    if method == 'upload':
        target = at()
        if h.query.get('ondup') == 'newcopy':
            target = free_name(target)
        data = next((d for n, f, _, d in h.parts() if f is not None), b'') \
            if h.headers.get('Content-Type', '').startswith('multipart/') else h.data
        raise Reply(200, entry(write(target, data)))
    if method == 'mkdir':
        raise Reply(200, entry(make_folder(at())))
    if method in ('move', 'copy'):
        src, dst = exists(at('from')), at('to')
        (move if method == 'move' else copy)(src, dst)
        raise Reply(200, {'extra': {'list': [{'from': h.query['from'], 'to': h.query['to']}]}, 'request_id': 1})
    if method == 'delete':
        delete(exists(at()))
        raise Reply(200, {'request_id': 1})
    if method == 'search':
        word = h.query.get('wd', '').lower()
        raise Reply(200, {'list': [entry(p) for p in walk(exists(at())) if word in os.path.basename(p).lower()]})


# ---- VDisk: api.weipan.cn/2 and upload-vdisk.sina.com.cn/2 by path, root "basic" ------------------

@service('vdisk')
def vdisk(h, base):
    def meta(p, listing=False):
        folder = os.path.isdir(p)
        out = {'path': rel_of(base, p), 'is_dir': folder, 'bytes': str(size(p)), 'size': '%d bytes' % size(p),
               'modified': mtime(p, '%a, %d %b %Y %H:%M:%S +0000'), 'md5': md5(p), 'sha1': '', 'root': 'basic',
               'rev': str(int(os.path.getmtime(p))), 'mime_type': '' if folder else mime(p)}
        if listing and folder:
            out['contents'] = [meta(c) for c in children(base, p)]
        return out

    form = h.form() if h.command == 'POST' and not h.rest.startswith('/2/shares/') else {}

    def at(key='path'):
        return inside(base, form.get(key) or '')

    rest = urllib.parse.unquote(h.rest)
    m = re.match(r'/2/(metadata|files|files_put|shares|search)/basic(/.*)?$', rest)
    if m:
        path = inside(base, m.group(2) or '')
        if m.group(1) == 'files_put':
            if os.path.exists(path) and h.query.get('overwrite') == 'false':
                raise Reply(403, {'error': 'exists'})
            raise Reply(200, meta(write(path, h.data)))
        if not os.path.exists(path):
            raise Reply(404, {'error': 'not found', 'error_code': 404})
        if m.group(1) == 'metadata':
            raise Reply(200, meta(path, h.query.get('list') == 'true'))
        if m.group(1) == 'files':
            h.content(path)
        if m.group(1) == 'shares':
            raise Reply(200, {'url': 'https://vdisk.weibo.com/s/' + ident(base, path, 'root')})
        if m.group(1) == 'search':
            word = h.query.get('query', '').lower()
            raise Reply(200, [meta(p) for p in walk(path) if word in os.path.basename(p).lower()])
        return
    if rest == '/2/account/info':
        raise Reply(200, {'uid': '1', 'user_name': 'Stand-in',
                          'quota_info': {'quota': str(QUOTA), 'consumed': str(used(base))}})
    if rest == '/2/fileops/create_folder':
        raise Reply(200, meta(make_folder(at())))
    if rest in ('/2/fileops/move', '/2/fileops/copy'):
        raise Reply(200, meta((move if rest.endswith('move') else copy)(at('from_path'), at('to_path'))))
    if rest == '/2/fileops/delete':
        out = dict(meta(at()), is_deleted=True)
        delete(at())
        raise Reply(200, out)


# ---- hubiC: api.hubic.com gives a Swift storage endpoint and token; container "default" --------

HUBIC_STORAGE = 'https://lb1.hubic.ovh.net/v1/AUTH_user'
hubic_storage = set()


@service('hubic')
def hubic(h, base):
    def obj(p):
        folder = os.path.isdir(p)
        return {'name': rel_of(base, p)[1:], 'content_type': 'application/directory' if folder else mime(p),
                'bytes': size(p), 'hash': md5(p), 'last_modified': mtime(p, '%Y-%m-%dT%H:%M:%S.000000')}

    if h.host == 'api.hubic.com':
        if h.rest == '/1.0/account/credentials':
            token = secrets.token_hex(16)
            hubic_storage.add(token)
            raise Reply(200, {'token': token, 'endpoint': HUBIC_STORAGE,
                              'expires': time.strftime('%Y-%m-%dT%H:%M:%S+00:00', time.gmtime(time.time() + 86400))})
        if h.rest == '/1.0/account/usage':
            raise Reply(200, {'quota': QUOTA, 'used': used(base)})
        if h.rest == '/1.0/account/links':
            raise Reply(200, {'indirectUrl': 'https://hubic.com/link/' + secrets.token_hex(4)})
        return
    prefix = urllib.parse.urlsplit(HUBIC_STORAGE).path + '/default'
    rest = urllib.parse.unquote(h.rest)
    if not (rest == prefix or rest.startswith(prefix + '/')):
        return
    name = rest[len(prefix) + 1:]
    path = inside(base, name)
    if not name and h.command == 'GET':
        if 'path' in h.query:
            found = children(base, inside(base, h.query['path']))
        else:
            found = [p for p in walk(base) if rel_of(base, p)[1:].startswith(h.query.get('prefix', ''))]
        raise Reply(200, [obj(p) for p in found])
    if h.command in ('GET', 'HEAD'):
        if os.path.isdir(path):
            raise Reply(200, raw=b'', headers={'Content-Type': 'application/directory'})
        h.content(path)
    if h.command == 'PUT' and h.headers.get('X-Copy-From'):
        src = urllib.parse.unquote(h.headers['X-Copy-From']).lstrip('/')
        if not src.startswith('default/'):
            raise Reply(404, {'error': 'no such container'})
        src = inside(base, src[len('default/'):])
        if not os.path.isfile(src):
            raise Reply(404, {'error': 'not found'})
        write(path, open(src, 'rb').read())
        raise Reply(201)
    if h.command == 'PUT':
        if (h.headers.get('Content-Type') or '').startswith('application/directory'):
            os.makedirs(path, exist_ok=True)
        else:
            write(path, h.data)
        raise Reply(201)
    if h.command == 'DELETE':
        if not os.path.exists(path):
            raise Reply(404, {'error': 'not found'})
        if os.path.isdir(path):
            # the folder's own object; the objects inside it stay
            if not os.listdir(path):
                os.rmdir(path)
        else:
            os.remove(path)
        raise Reply(204)


# ---- 4Shared and 4Sync: api.{host}/v1_2 by folder and file ids, OAuth 1.0a -----------------------

oauth_requests, oauth_access = {}, {}  # request token -> (service, secret, verifier or None); access token -> service


def oauth_pair(h):
    """The oauth_token and oauth_verifier of the request: its OAuth header, else its query."""
    words = dict(re.findall(r'(oauth_\w+)="([^"]*)"', h.headers.get('Authorization') or ''))
    words = {k: urllib.parse.unquote(v) for k, v in words.items()}
    return words.get('oauth_token') or h.query.get('oauth_token'), words.get('oauth_verifier') or h.query.get('oauth_verifier')


def four(h, base):
    api = 'https://api.' + ('4shared.com' if h.service == 'forshared' else '4sync.com')

    def item(p):
        folder = os.path.isdir(p)
        out = {'id': ident(base, p, 'home'), 'name': os.path.basename(p), 'modified': mtime(p, '%Y-%m-%dT%H:%M:%S.000+00:00'),
               'parentId': ident(base, os.path.dirname(p), 'home') if p != base else None, 'ownerOnly': True,
               'downloadPage': 'https://www.%s/%s/%s' % (h.service, 'folder' if folder else 'file', ident(base, p, 'home'))}
        if not folder:
            out.update(size=size(p), md5=md5(p), mimeType=mime(p))
        return out

    def form():
        return h.form() if h.data else {}

    rest = h.rest
    if rest == '/v1_2/oauth/initiate':
        token, secret = secrets.token_hex(8), secrets.token_hex(8)
        words = dict(re.findall(r'(oauth_\w+)="([^"]*)"', h.headers.get('Authorization') or ''))
        callback = urllib.parse.unquote(words.get('oauth_callback') or h.query.get('oauth_callback') or 'oob')
        oauth_requests[token] = (h.service, secret, None, callback)
        raise Reply(200, raw=urllib.parse.urlencode({'oauth_token': token, 'oauth_token_secret': secret,
                                                     'oauth_callback_confirmed': 'true'}).encode(),
                    headers={'Content-Type': 'application/x-www-form-urlencoded'})
    if rest == '/v1_2/oauth/authorize':
        # the user always agrees
        token = h.query.get('oauth_token')
        known = oauth_requests.get(token)
        if not known or known[0] != h.service:
            raise Reply(400, {'message': 'unknown request token'})
        verifier = secrets.token_hex(4)
        oauth_requests[token] = known[:2] + (verifier, known[3])
        to = known[3]
        raise Reply(302, headers={'Location': to + ('&' if '?' in to else '?') + 'oauth_token=%s&oauth_verifier=%s' % (token, verifier)})
    if rest == '/v1_2/oauth/token':
        token, verifier = oauth_pair(h)
        known = oauth_requests.get(token)
        if not known or known[0] != h.service or not known[2] or verifier and verifier != known[2]:
            raise Reply(401, {'message': 'request token not authorized'})
        del oauth_requests[token]
        access, secret = secrets.token_hex(16), secrets.token_hex(16)
        oauth_access[access] = h.service
        raise Reply(200, raw=urllib.parse.urlencode({'oauth_token': access, 'oauth_token_secret': secret}).encode(),
                    headers={'Content-Type': 'application/x-www-form-urlencoded'})
    if rest == '/v1_2/user':
        raise Reply(200, {'id': '1', 'email': 'user@example.com', 'rootFolderId': 'home', 'totalSpace': QUOTA,
                          'freeSpace': QUOTA - used(base), 'uploadSizeLimit': QUOTA, 'verified': True})
    if rest.startswith('/v1_2/user/trash'):
        trashed = os.path.join(base, '.trash')
        found = children(base, trashed) if os.path.isdir(trashed) else []
        raise Reply(200, {'folders': [item(p) for p in found if os.path.isdir(p)],
                          'files': [item(p) for p in found if os.path.isfile(p)]})
    m = re.match(r'/v1_2/upload(?:/(\w+)(/status)?)?$', rest)
    if h.host.startswith('upload.') and m:
        if not m.group(1):
            fields = form()
            folder = locate(base, fields.get('folderId'), 'home')
            target = free_name(inside(folder, fields.get('name', '')))
            write(target, b'')
            uploads[ident(base, target, 'home')] = int(fields.get('size') or 0)
            raise Reply(200, item(target))
        path = locate(base, m.group(1), 'home')
        have = os.path.getsize(path)
        if m.group(2):
            raise Reply(308 if have < uploads.get(m.group(1), 0) else 200,
                        headers={'Range': 'bytes=0-%d' % (have - 1)} if have else {})
        r = re.match(r'bytes (\d+)-(\d+)/(\d+)', h.headers.get('Content-Range') or '')
        start = int(r.group(1)) if r else 0
        with open(path, 'r+b') as f:
            f.seek(start)
            f.write(h.data)
        raise Reply(200, item(path))
    m = re.match(r'/v1_2/(folders|files)(?:/([^/]+))?(?:/(children|files|download|move|copy|trash))?$', rest)
    if not m:
        return
    kind, id_, tail = m.groups()
    path = locate(base, id_, 'home') if id_ else None
    if kind == 'folders' and not id_ and h.command == 'POST':
        fields = form()
        folder = locate(base, fields.get('parentId'), 'home')
        raise Reply(200, item(make_folder(inside(folder, fields.get('name', '')))))
    if tail == 'children':
        raise Reply(200, {'folders': [item(p) for p in children(base, path) if os.path.isdir(p)]})
    if tail == 'files':
        raise Reply(200, {'files': [item(p) for p in children(base, path) if os.path.isfile(p)]})
    if tail == 'download':
        h.content(path)
    if tail in ('move', 'copy'):
        folder = locate(base, form().get('folderId'), 'home')
        raise Reply(200, item((move if tail == 'move' else copy)(path, os.path.join(folder, os.path.basename(path)))))
    if tail == 'trash':
        trash(base, path)
        raise Reply(200, {})
    if h.command == 'DELETE':
        delete(path)
        raise Reply(200, {})
    if h.command == 'PUT':
        fields = form()
        if 'name' in fields:
            path = move(path, inside(os.path.dirname(path), fields['name']))
        raise Reply(200, item(path))
    if h.command == 'GET':
        raise Reply(200, item(path))


uploads = {}  # upload id (the new file's id) -> its announced size
service('forshared')(four)
service('forsync')(four)
