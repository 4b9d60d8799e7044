"""Stand-ins for the cloud services that sign in with a user name and password (or an account id
and key): Backblaze B2, IDrive, MediaFire, SugarSync, Mail.Ru and Mega. server.py imports this
module, which registers them into its HOSTS and SERVICES; their files are ROOT/{service}/
(backblaze, idrive, mediafire, sugarsync, mailru, mega). Each knows one account, user USER and
password PASSWORD (Backblaze: account id and application key), signs it in its own way, checks
what it handed out on every call and does the real work on its folder: list, read, write, make
folders, rename, move, delete (to ROOT/{service}/.trash where the service keeps a trash). Items
that the API names by key or handle carry their inode number; the addresses that replies hand out
(B2's apiUrl, downloadUrl and upload address, IDrive's server, MediaFire's download links,
SugarSync's references, Mail.Ru's get and upload hosts, Mega's transfer addresses) name hosts that
the app's cloud_server setting routes here too.

- Backblaze (www.backblaze.com, api.backblaze.com, *.backblazeb2.com): b2api/v1 JSON; the top
  folders are buckets, files are named by their path in the bucket, a folder is its ".bzEmpty".
- IDrive (evs.idrive.com, then the webApiServer it gives): evs/* form posts with uid and pwd, XML.
- MediaFire (www.mediafire.com, download*.mediafire.com): api/1.5 JSON with a session token.
- SugarSync (api.sugarsync.com): XML; app-authorization gives a refresh token, authorization an
  access token (an address sent as the Authorization header); the top folders are sync folders.
- Mail.Ru (auth.mail.ru, cloud.mail.ru, *.datacloudmail.ru): the sign-in form sets the Mpop
  cookie and leads to the cloud page with the csrf token and the get/upload hosts; api/v2 by path.
- Mega (g.api.mega.co.nz, *.userstorage.mega.co.nz): cs command lists. The account's master key
  and RSA key live here; names and keys go out encrypted, uploads come in AES-CTR encrypted and
  are stored as plain files (needs python3-cryptography).
"""
import base64, hashlib, json, os, re, secrets, shutil, sys, time, urllib.parse
import xml.etree.ElementTree as ElementTree
from xml.sax.saxutils import escape, quoteattr

server = sys.modules.get('server') or sys.modules['__main__']
Reply, service, inside, ident, locate, children, walk = (server.Reply, server.service, server.inside, server.ident,
                                                         server.locate, server.children, server.walk)
free_name, make_folder, write, move, copy, delete, trash = (server.free_name, server.make_folder, server.write,
                                                            server.move, server.copy, server.delete, server.trash)
used, mtime, size, mime, QUOTA = server.used, server.mtime, server.size, server.mime, server.QUOTA

USER, PASSWORD = 'user@example.com', 'secret'
OWN = ('backblaze', 'idrive', 'mediafire', 'sugarsync', 'mailru', 'mega')
server.HOSTS += [('backblaze.com', 'backblaze'), ('backblazeb2.com', 'backblaze'), ('idrive.com', 'idrive'),
                 ('mediafire.com', 'mediafire'), ('sugarsync.com', 'sugarsync'), ('mail.ru', 'mailru'),
                 ('datacloudmail.ru', 'mailru'), ('mega.nz', 'mega'), ('mega.co.nz', 'mega')]
issued = {}  # what each service handed out (tokens, sessions, upload targets): key -> (service, value)

_check_token = server.Handler.check_token


def check_token(h):
    # these services check their own sessions
    if h.service not in OWN:
        _check_token(h)


server.Handler.check_token = check_token


def issue(kind, value=True):
    token = secrets.token_hex(16)
    issued[token] = (kind, value)
    return token


def known(kind, token):
    """What was handed out as token for kind, else None."""
    entry = issued.get(token or '')
    return entry[1] if entry and entry[0] == kind else None


def data_of(h):
    """The file part and the other fields of a multipart body."""
    upload, fields = None, {}
    for name, filename, _, data in h.parts():
        if filename is not None:
            upload = (filename, data)
        else:
            fields[name] = data.decode()
    return upload, fields


def xml_reply(text, code=200, headers=None):
    raise Reply(code, headers=headers, raw=('<?xml version="1.0" encoding="UTF-8"?>' + text).encode())


def ranged(h, data):
    """The bytes from the offset of a Range header."""
    m = re.match(r'bytes=(\d+)-', h.headers.get('Range') or '')
    start = min(int(m.group(1)), len(data)) if m else 0
    headers = {'Content-Range': 'bytes %d-%d/%d' % (start, max(len(data) - 1, start), len(data))} if m else {}
    raise Reply(206 if m else 200, headers=headers, raw=data[start:])


# ---- Backblaze B2: buckets are the top folders; a folder inside is its "dir/.bzEmpty" file ------

B2_ACCOUNT = 'a0123456789b'
B2_MARKER = '.bzEmpty'


@service('backblaze')
def backblaze(h, base):
    def bucket_of(bucket_id):
        bucket = locate(base, bucket_id, None)
        if os.path.dirname(bucket) != base or not os.path.isdir(bucket):
            raise Reply(400, {'status': 400, 'code': 'bad_bucket_id', 'message': 'no bucket ' + str(bucket_id)})
        return bucket

    def bucket_json(bucket):
        return {'accountId': B2_ACCOUNT, 'bucketId': ident(base, bucket, ''), 'bucketName': os.path.basename(bucket),
                'bucketType': 'allPrivate', 'bucketInfo': {}, 'revision': 1}

    def name_in(bucket, p):
        name = os.path.relpath(p, bucket).replace(os.sep, '/')
        return name + '/' + B2_MARKER if os.path.isdir(p) else name

    def file_json(bucket, p):
        folder = os.path.isdir(p)
        data = b'' if folder else open(p, 'rb').read()
        return {'accountId': B2_ACCOUNT, 'bucketId': ident(base, bucket, ''), 'fileId': ident(base, p, ''),
                'fileName': name_in(bucket, p), 'contentLength': len(data), 'size': len(data),
                'contentSha1': hashlib.sha1(data).hexdigest(), 'contentType': 'application/x-bz-empty' if folder else mime(p),
                'fileInfo': {'src_last_modified_millis': str(int(os.path.getmtime(p) * 1000))}, 'action': 'upload',
                'uploadTimestamp': int(os.path.getmtime(p) * 1000)}

    m = re.match(r'/b2api/v1/(b2_\w+)(?:/(\w+))?$', h.rest)
    if not m:
        return
    call, token = m.group(1), h.headers.get('Authorization') or ''
    if call == 'b2_authorize_account':
        user, _, key = base64.b64decode(token.split()[-1] if token else '').decode().partition(':')
        if (user, key) != (USER, PASSWORD):
            raise Reply(401, {'status': 401, 'code': 'unauthorized', 'message': 'invalid account id or application key'})
        raise Reply(200, {'accountId': B2_ACCOUNT, 'authorizationToken': issue('b2'), 'apiUrl': 'https://api001.backblazeb2.com',
                          'downloadUrl': 'https://f001.backblazeb2.com', 'recommendedPartSize': 100000000,
                          'absoluteMinimumPartSize': 5000000, 'minimumPartSize': 100000000})
    if call == 'b2_upload_file':
        bucket = known('b2 upload', token)
        if not bucket or ident(base, bucket, '') != m.group(2):
            raise Reply(401, {'status': 401, 'code': 'bad_auth_token', 'message': 'invalid upload token'})
        name = urllib.parse.unquote(h.headers.get('X-Bz-File-Name') or '')
        if hashlib.sha1(h.data).hexdigest() != h.headers.get('X-Bz-Content-Sha1'):
            raise Reply(400, {'status': 400, 'code': 'bad_request', 'message': 'sha1 did not match data received'})
        path = inside(bucket, name)
        if os.path.basename(path) == B2_MARKER:
            os.makedirs(os.path.dirname(path), exist_ok=True)
            raise Reply(200, file_json(bucket, os.path.dirname(path)))
        raise Reply(200, file_json(bucket, write(path, h.data)))
    if not known('b2', token):
        raise Reply(401, {'status': 401, 'code': 'bad_auth_token', 'message': 'invalid authorization token'})
    if call == 'b2_download_file_by_id':
        path = locate(base, h.query.get('fileId'), None)
        if not os.path.isfile(path):
            raise Reply(404, {'status': 404, 'code': 'not_found', 'message': 'no file'})
        h.content(path)
    if call == 'b2_create_bucket':
        # the client names the bucket in its JSON body, {...,"bucketName":"NAME",...}
        named = re.search(r'bucketName"?\s*[=:]\s*"([^"]*)"', h.data.decode())
        name = named.group(1) if named else ''
        if not re.match(r'^[A-Za-z0-9-]{1,50}$', name):
            raise Reply(400, {'status': 400, 'code': 'bad_bucket_name', 'message': 'bad bucket name ' + name})
        raise Reply(200, bucket_json(make_folder(inside(base, name))))
    body = h.json()
    if call == 'b2_list_buckets':
        raise Reply(200, {'buckets': [bucket_json(p) for p in children(base, base) if os.path.isdir(p)]})
    if call == 'b2_get_upload_url':
        bucket = bucket_of(body.get('bucketId'))
        raise Reply(200, {'bucketId': body.get('bucketId'), 'authorizationToken': issue('b2 upload', bucket),
                          'uploadUrl': 'https://pod-000-1000-00.backblaze.com/b2api/v1/b2_upload_file/' + body.get('bucketId')})
    if call == 'b2_list_file_names':
        bucket = bucket_of(body.get('bucketId'))
        names = sorted((name_in(bucket, p), p) for p in walk(bucket))
        names = [(n, p) for n, p in names if n >= (body.get('startFileName') or '') and n.startswith(body.get('prefix') or '')]
        count = int(body.get('maxFileCount') or 100)
        raise Reply(200, {'files': [file_json(bucket, p) for _, p in names[:count]],
                          'nextFileName': names[count][0] if len(names) > count else None})
    if call == 'b2_delete_bucket':
        bucket = bucket_of(body.get('bucketId'))
        if os.listdir(bucket):
            raise Reply(400, {'status': 400, 'code': 'cannot_delete_non_empty_bucket', 'message': 'bucket not empty'})
        out = bucket_json(bucket)
        os.rmdir(bucket)
        raise Reply(200, out)
    if call == 'b2_delete_file_version':
        path = locate(base, body.get('fileId'), None)
        bucket = os.path.join(base, os.path.relpath(path, base).split(os.sep)[0])
        if path == bucket or name_in(bucket, path) != body.get('fileName'):
            raise Reply(400, {'status': 400, 'code': 'bad_request', 'message': 'file name does not match the id'})
        delete(path)
        raise Reply(200, {'fileId': body.get('fileId'), 'fileName': body.get('fileName')})


# ---- IDrive: evs/* form posts carrying uid and pwd, XML replies; items by their path ------------

@service('idrive')
def idrive(h, base):
    if h.command != 'POST' or not h.rest.startswith('/evs/'):
        return
    call = h.rest[len('/evs/'):]
    multipart = (h.headers.get('Content-Type') or '').startswith('multipart/')
    upload, form = data_of(h) if multipart else (None, h.form())
    # multipart fields come as the client encoded them
    fields = {k: urllib.parse.unquote(v) for k, v in form.items()} if multipart else form

    def reply(items=(), **attrs):
        xml_reply('<tree message="SUCCESS"%s>%s</tree>' % (''.join(' %s=%s' % (k, quoteattr(str(v))) for k, v in attrs.items()),
                                                           ''.join(items)))

    def item(p):
        return '<item restype="%d" resname=%s lmd="%s" size="%d"/>' % (
            0 if os.path.isdir(p) else 1, quoteattr(os.path.basename(p)), mtime(p, '%Y/%m/%d %H:%M:%S'), size(p))

    if (fields.get('uid'), fields.get('pwd')) != (USER, PASSWORD):
        xml_reply('<tree message="ERROR" desc="INVALID USERNAME OR PASSWORD"/>')
    if call == 'getServerAddress':
        reply(webApiServer='evsweb1.idrive.com', webApiServerIP='', cmdUtilityServer='evsweb1.idrive.com')
    path = inside(base, fields.get('p', ''))
    if call in ('browseFolder', 'downloadFile', 'deleteFile') and not os.path.exists(path):
        xml_reply('<tree message="ERROR" desc="NO SUCH FILE OR DIRECTORY"/>')
    if call == 'browseFolder':
        reply([item(p) for p in children(base, path)])
    if call == 'downloadFile':
        h.content(path)
    if call == 'uploadFile':
        write(inside(path, urllib.parse.unquote(upload[0])), upload[1])
        reply()
    if call == 'createFolder':
        make_folder(inside(path, fields['foldername']))
        reply()
    if call == 'renameFileFolder':
        move(inside(base, fields['oldpath']), inside(base, fields['newpath']))
        reply()
    if call == 'deleteFile':
        trash(base, path)
        reply()
    if call == 'searchFiles':
        word = fields.get('searchkey', '').lower()
        reply([item(p) for p in walk(path) if word in os.path.basename(p).lower()])
    if call == 'getAccountQuota':
        reply(['<totalquota>%d</totalquota><usedquota>%d</usedquota>' % (QUOTA, used(base))])


# ---- MediaFire: api/1.5 with a session token; folder keys and quick keys, the root "" ------------

@service('mediafire')
def mediafire(h, base):
    args = dict(h.query, **(h.form() if h.command == 'POST' and not h.headers.get('Content-Type', '').startswith('multipart/') else {}))

    def ok(**body):
        raise Reply(200, {'response': dict({'result': 'Success', 'current_api_version': '1.5'}, **body)})

    def error(code, message):
        raise Reply(200, {'response': {'result': 'Error', 'error': code, 'message': message}})

    def at(key, folder):
        path = locate(base, key, '') if key not in (None, '', 'myfiles') else base
        if os.path.isdir(path) != folder:
            error(110 if folder else 111, 'the key does not name a ' + ('folder' if folder else 'file'))
        return path

    def folder_json(p):
        return {'folderkey': ident(base, p, ''), 'name': os.path.basename(p), 'description': '', 'tags': '', 'privacy': 'private',
                'created': mtime(p, '%Y-%m-%d %H:%M:%S'), 'revision': '1', 'flag': '2', 'dropbox_enabled': 'no',
                'folder_count': str(sum(os.path.isdir(c) for c in children(base, p))),
                'file_count': str(sum(os.path.isfile(c) for c in children(base, p)))}

    def file_json(p):
        return {'quickkey': ident(base, p, ''), 'filename': os.path.basename(p), 'size': str(size(p)),
                'hash': hashlib.sha256(open(p, 'rb').read()).hexdigest(), 'created': mtime(p, '%Y-%m-%d %H:%M:%S'),
                'mimetype': mime(p), 'filetype': mime(p).split('/')[0], 'privacy': 'private', 'password_protected': 'no',
                'views': '0', 'downloads': '0', 'flag': '2', 'description': '', 'revision': '1',
                'links': {'view': 'https://www.mediafire.com/view/' + ident(base, p, '')}}

    m = re.match(r'/(\w+)/(\d+)/', h.rest)
    if h.host.startswith('download') and m and known('mediafire link', m.group(1)):
        h.content(at(m.group(2), False))
    if h.rest == '/api/user/get_session_token.php':
        if (args.get('email'), args.get('password')) != (USER, PASSWORD) or not re.match(r'^[0-9a-f]{40}$', args.get('signature', '')):
            error(107, 'The Credentials you entered are invalid')
        ok(session_token=issue('mediafire', time.time() + 600), secret_key='1', time=str(time.time()))
    m = re.match(r'/api/1\.5/(\w+)/(\w+)\.php$', h.rest)
    if not m:
        return
    if (known('mediafire', args.get('session_token')) or 0) < time.time():
        error(105, 'Session token is missing or invalid')
    call = m.group(1) + '/' + m.group(2)
    if call == 'user/renew_session_token':
        ok(session_token=issue('mediafire', time.time() + 600))
    if call == 'user/get_info':
        ok(user_info={'email': USER, 'display_name': 'Stand-in', 'first_name': 'Stand', 'last_name': 'In', 'premium': 'no',
                      'validated': 'yes', 'used_storage_size': str(used(base)), 'base_storage': str(QUOTA), 'bonus_storage': '0',
                      'storage_limit': QUOTA, 'created': '2020-01-01'})
    if call == 'folder/get_content':
        folder, kind = at(args.get('folder_key'), True), args.get('content_type', 'folders')
        items = [(folder_json if kind == 'folders' else file_json)(p) for p in children(base, folder)
                 if os.path.isdir(p) == (kind == 'folders')]
        ok(folder_content={'chunk_size': '1000', 'content_type': kind, 'chunk_number': args.get('chunk', '1'),
                           'folderkey': args.get('folder_key', ''), kind: items, 'more_chunks': 'no', 'revision': '1'})
    if call == 'file/get_links':
        p = at(args.get('quick_key'), False)
        ok(links=[{'quickkey': args['quick_key'], 'direct_download': 'https://download1.mediafire.com/%s/%s/%s' % (
            issue('mediafire link'), args['quick_key'], urllib.parse.quote(os.path.basename(p)))}])
    if call == 'upload/simple':
        upload, fields = data_of(h)
        target = inside(at(args.get('uploadkey'), True), upload[0])
        if os.path.exists(target) and args.get('action_on_duplicate') != 'replace':
            target = free_name(target)
        write(target, upload[1])
        ok(doupload={'result': '0', 'key': secrets.token_hex(6)})
    if call == 'folder/create':
        ok(**folder_json(make_folder(inside(at(args.get('parent_key'), True), args['foldername']))))
    if call in ('file/update', 'folder/update'):
        folder = call == 'folder/update'
        p = at(args.get('folder_key' if folder else 'quick_key'), folder)
        name = args.get('foldername' if folder else 'filename')
        if name:
            move(p, inside(os.path.dirname(p), name))
        ok()
    if call == 'file/move':
        p = at(args.get('quick_key'), False)
        move(p, os.path.join(at(args.get('folder_key'), True), os.path.basename(p)))
        ok()
    if call == 'folder/move':
        p = at(args.get('folder_key_src'), True)
        move(p, os.path.join(at(args.get('folder_key_dst'), True), os.path.basename(p)))
        ok()
    if call in ('file/delete', 'folder/delete'):
        folder = call == 'folder/delete'
        trash(base, at(args.get('folder_key' if folder else 'quick_key'), folder))
        ok()


# ---- SugarSync: XML; references are addresses, /folder/N and /file/N; the top lists sync folders --

SS = 'https://api.sugarsync.com'


@service('sugarsync')
def sugarsync(h, base):
    def ref(p):
        return '%s/%s/%s' % (SS, 'folder' if os.path.isdir(p) else 'file', ident(base, p, ''))

    def entry(p, top=False):
        stamp = time.strftime('%Y-%m-%dT%H:%M:%S.000+00:00', time.gmtime(os.path.getmtime(p)))
        if os.path.isdir(p):
            return '<collection type="%s"><displayName>%s</displayName><ref>%s</ref><contents>%s/contents</contents></collection>' % (
                'syncFolder' if top else 'folder', escape(os.path.basename(p)), ref(p), ref(p))
        return ('<file><displayName>%s</displayName><ref>%s</ref><size>%d</size><lastModified>%s</lastModified><mediaType>%s</mediaType>'
                '<presentOnServer>true</presentOnServer><fileData>%s/data</fileData></file>') % (
            escape(os.path.basename(p)), ref(p), size(p), stamp, mime(p), ref(p))

    def field(name):
        found = body.find('.//' + name) if body is not None else None
        return found.text or '' if found is not None else None

    body = ElementTree.fromstring(h.data) if h.data.strip().startswith(b'<') else None
    if h.command == 'POST' and h.rest == '/app-authorization':
        if (field('username'), field('password')) != (USER, PASSWORD):
            raise Reply(401, raw=b'Authorization failed')
        raise Reply(201, headers={'Location': SS + '/app-authorization/' + issue('sugarsync refresh')}, raw=b'')
    if h.command == 'POST' and h.rest == '/authorization':
        if not known('sugarsync refresh', (field('refreshToken') or '').rsplit('/', 1)[-1]):
            raise Reply(401, raw=b'Authorization failed')
        access = SS + '/authorization/' + issue('sugarsync', time.time() + 3600)
        xml_reply('<authorization><expiration>%s</expiration><user>%s/user</user></authorization>' % (
            time.strftime('%Y-%m-%dT%H:%M:%S.000+00:00', time.gmtime(time.time() + 3600)), SS), 201, {'Location': access})
    if (known('sugarsync', (h.headers.get('Authorization') or '').rsplit('/', 1)[-1]) or 0) < time.time():
        raise Reply(401, raw=b'Authorization required')
    if h.rest == '/user':
        xml_reply('<user><username>%s</username><nickname>Stand-in</nickname><quota><limit>%d</limit><usage>%d</usage></quota>'
                  '<syncfolders>%s/user/1/folders/contents</syncfolders></user>' % (USER, QUOTA, used(base), SS))
    m = re.match(r'/(?:user/1/folders|(folder|file)/(\d+))(/contents|/data)?$', h.rest)
    if not m:
        return
    path = locate(base, m.group(2), None) if m.group(2) else base
    if m.group(3) == '/contents' and h.command == 'GET':
        items = children(base, path)
        start, count = int(h.query.get('start', 0)), int(h.query.get('max', 500))
        xml_reply('<collectionContents start="%d" hasMore="%s" end="%d">%s</collectionContents>' % (
            start, str(start + count < len(items)).lower(), min(start + count, len(items)) - 1,
            ''.join(entry(p, path == base) for p in items[start:start + count])))
    if m.group(3) == '/data' and h.command == 'GET':
        h.content(path)
    if m.group(3) == '/data' and h.command == 'PUT':
        write(path, h.data)
        raise Reply(204)
    if m.group(3):
        return
    if h.command == 'GET':
        xml_reply(entry(path).replace('<collection type="folder">', '<folder>').replace('</collection>', '</folder>'))
    if h.command == 'POST' and body is not None:
        target = inside(path, field('displayName'))
        if body.tag == 'folder':
            make_folder(target)
        else:
            write(free_name(target), b'')
        raise Reply(201, headers={'Location': ref(target)}, raw=b'')
    if h.command == 'PUT' and body is not None:
        if field('parent'):
            path = move(path, os.path.join(locate(base, field('parent').rsplit('/', 1)[-1], None), os.path.basename(path)))
        if field('displayName'):
            move(path, inside(os.path.dirname(path), field('displayName')))
        raise Reply(204)
    if h.command == 'DELETE':
        trash(base, path)
        raise Reply(204)


# ---- Mail.Ru: the sign-in form, the cloud page, api/v2 by path, get and upload hosts -------------

MAILRU_HOSTS = {'get': [{'count': '1', 'url': 'https://cloclo1.datacloudmail.ru/get/'}],
                'upload': [{'count': '1', 'url': 'https://cloclo1-upload.cloud.mail.ru/upload/'}],
                'thumbnails': [{'count': '1', 'url': 'https://cloclo1.datacloudmail.ru/thumb/'}]}
mailru_blobs = {}


@service('mailru')
def mailru(h, base):
    cookie = re.search(r'Mpop=([0-9a-f]+)', h.headers.get('Cookie') or '')
    csrf = known('mailru', cookie.group(1)) if cookie else None
    args = dict(h.query, **(h.form() if h.command == 'POST' and 'multipart/' not in h.headers.get('Content-Type', '') else {}))
    if h.host == 'auth.mail.ru' and h.rest == '/cgi-bin/auth' and h.command == 'POST':
        if ('%s@%s' % (args.get('Login'), args.get('Domain')), args.get('Password')) != (USER, PASSWORD):
            raise Reply(200, raw=b'<html><body>Incorrect username or password</body></html>')
        mpop = issue('mailru', secrets.token_hex(16))
        # the page to go to, on this server
        page = urllib.parse.urlsplit(args.get('page') or 'https://cloud.mail.ru/')
        raise Reply(302, headers={'Location': '/%s%s?%s' % (page.netloc, page.path or '/', page.query),
                                  'Set-Cookie': 'Mpop=%s; Path=/' % mpop})
    if not csrf:
        raise Reply(403, {'status': 403, 'body': 'user'})
    if h.host == 'cloud.mail.ru' and h.rest == '/':
        settings = {'params': {'csrf': csrf, 'email': USER}, 'dispatcher': MAILRU_HOSTS}
        raise Reply(200, raw=('<html><script>window.cloudSettings = %s;</script></html>' % json.dumps(settings)).encode())
    if h.host.endswith('datacloudmail.ru') and h.rest.startswith('/get/'):
        h.content(inside(base, urllib.parse.unquote(h.rest[len('/get'):])))
    if h.host.endswith('-upload.cloud.mail.ru') and h.command == 'POST':
        upload, _ = data_of(h)
        digest = hashlib.sha1(upload[1]).hexdigest().upper()
        mailru_blobs[digest] = upload[1]
        raise Reply(200, raw=('%s;%d' % (digest, len(upload[1]))).encode())
    if h.host != 'cloud.mail.ru' or not h.rest.startswith('/api/v2/'):
        return
    if args.get('token') != csrf:
        raise Reply(403, {'status': 403, 'body': 'token'})
    call, home = h.rest[len('/api/v2/'):], args.get('home', '')
    path = inside(base, home)

    def done(body=None):
        raise Reply(200, {'email': USER, 'body': home if body is None else body, 'time': int(time.time() * 1000), 'status': 200})

    def home_of(p):
        return '/' + os.path.relpath(p, base).replace(os.sep, '/')

    def item(p):
        out = {'name': os.path.basename(p), 'home': home_of(p),
               'type': 'folder' if os.path.isdir(p) else 'file', 'kind': 'folder' if os.path.isdir(p) else 'file'}
        if os.path.isfile(p):
            out.update(size=size(p), mtime=int(os.path.getmtime(p)), hash=hashlib.sha1(open(p, 'rb').read()).hexdigest().upper())
        return out

    if call in ('folder', 'file/rename', 'file/move', 'file/remove', 'file/copy') and not os.path.exists(path):
        raise Reply(404, {'email': USER, 'body': {'home': {'error': 'not_exists'}}, 'status': 404})
    if call == 'folder':
        done({'list': [item(p) for p in children(base, path)], 'home': home or '/', 'name': os.path.basename(path),
              'type': 'folder', 'kind': 'folder'})
    if call == 'dispatcher':
        done(MAILRU_HOSTS)
    if call == 'folder/add':
        make_folder(path)
        done()
    if call == 'file/add':
        blob = mailru_blobs.pop(args.get('hash'), None)
        if blob is None or len(blob) != int(args.get('size', -1)):
            raise Reply(400, {'email': USER, 'body': {'home': {'error': 'invalid'}}, 'status': 400})
        write(path, blob)
        done()
    if call == 'file/rename':
        done(home_of(move(path, inside(os.path.dirname(path), args['name']))))
    if call in ('file/move', 'file/copy'):
        out = (move if call == 'file/move' else copy)(path, os.path.join(inside(base, args['folder']), os.path.basename(path)))
        done(home_of(out))
    if call == 'file/remove':
        trash(base, path)
        done()
    if call == 'user/space':
        done({'used': used(base) // 1024 ** 2, 'total': QUOTA // 1024 ** 2, 'overquota': False})


# ---- Mega: cs command lists; the account's keys live here, names and contents go out encrypted ----

MEGA_INITIAL = bytes.fromhex('93c467e37db0c7a4d1be3f810152cb56')  # prepare_key's first block
mega = {}  # the account (made on first use), node keys by inode, uploads and downloads by token


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b'=').decode()


def unb64(text):
    return base64.urlsafe_b64decode(text + '=' * (-len(text) % 4))


def aes(key, data, decrypt=False, mode=None):
    from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
    cipher = Cipher(algorithms.AES(key), mode or modes.CBC(bytes(16)))
    worker = cipher.decryptor() if decrypt else cipher.encryptor()
    return worker.update(data) + worker.finalize()


def ecb(key, data, decrypt=False):
    from cryptography.hazmat.primitives.ciphers import modes
    return aes(key, data, decrypt, modes.ECB())


def ctr(key, data):
    """Encrypts or decrypts a file's contents with its 32-byte node key."""
    from cryptography.hazmat.primitives.ciphers import modes
    return aes(fold(key), data, False, modes.CTR(key[16:24] + bytes(8)))


def fold(key):
    return key if len(key) == 16 else bytes(a ^ b for a, b in zip(key[:16], key[16:32]))


def zero_pad(data):
    return data + bytes(-len(data) % 16)


def prepare_key(password):
    from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
    raw = zero_pad(bytes(ord(c) & 0xFF for c in password)) or bytes(16)
    keys = [Cipher(algorithms.AES(raw[i:i + 16]), modes.ECB()).encryptor() for i in range(0, len(raw), 16)]
    block = MEGA_INITIAL
    for _ in range(65536):
        for key in keys:
            block = key.update(block)
    return block


def login_hash(email, password_key):
    from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
    block = bytearray(16)
    for i, b in enumerate(email.lower().encode()):
        block[i & 15] ^= b
    key = Cipher(algorithms.AES(password_key), modes.ECB()).encryptor()
    block = bytes(block)
    for _ in range(16384):
        block = key.update(block)
    return b64(block[0:4] + block[8:12])


def mpi(n):
    return n.bit_length().to_bytes(2, 'big') + n.to_bytes((n.bit_length() + 7) // 8, 'big')


def mega_account():
    if not mega:
        from cryptography.hazmat.primitives.asymmetric import rsa
        rsa_key = rsa.generate_private_key(public_exponent=65537, key_size=2048)
        numbers = rsa_key.private_numbers()
        mega.update(master=secrets.token_bytes(16), numbers=numbers, user=b64(secrets.token_bytes(8)), keys={},
                    uh=login_hash(USER, prepare_key(PASSWORD)))
        mega['privk'] = b64(ecb(mega['master'], zero_pad(mpi(numbers.p) + mpi(numbers.q) + mpi(numbers.d) + mpi(numbers.iqmp))))
    return mega


@service('mega')
def mega_api(h, base):
    account = mega_account()
    rubbish = os.path.join(base, '.trash')
    os.makedirs(rubbish, exist_ok=True)

    def handle(p):
        return b64(os.stat(p).st_ino.to_bytes(6, 'big'))

    def at(text):
        try:
            return locate(base, str(int.from_bytes(unb64(text), 'big')), None)
        except (ValueError, TypeError):
            raise Reply(200, raw=b'[-9]')

    def key_of(p):
        # files have 32-byte keys (AES key, nonce, MAC folded in), folders 16-byte ones
        return account['keys'].setdefault(os.stat(p).st_ino, secrets.token_bytes(16 if os.path.isdir(p) else 32))

    def node(p):
        kind = 2 if p == base else 4 if p == rubbish else 1 if os.path.isdir(p) else 0
        out = {'h': handle(p), 'p': handle(os.path.dirname(p)) if kind < 2 else '', 'u': account['user'], 't': kind,
               'ts': int(os.path.getmtime(p))}
        if kind < 2:
            key = key_of(p)
            out.update(a=b64(aes(fold(key), zero_pad(b'MEGA' + json.dumps({'n': os.path.basename(p)}).encode()))),
                       k='%s:%s' % (account['user'], b64(ecb(account['master'], key))))
        if kind == 0:
            out['s'] = size(p)
        return out

    def name_of(attributes, key):
        text = aes(fold(key), unb64(attributes), True).rstrip(b'\0').decode()
        if not text.startswith('MEGA'):
            raise Reply(200, raw=b'[-14]')
        return json.loads(text[4:])['n']

    def run(command):
        a = command.get('a')
        if a == 'us':
            if command.get('user', '').lower() != USER or command.get('uh') != account['uh']:
                return -9
            sid = b'\x01' + secrets.token_bytes(42)
            account.setdefault('sessions', set()).add(b64(sid))
            numbers = account['numbers']
            n = numbers.public_numbers.n
            plain = sid + secrets.token_bytes((n.bit_length() + 7) // 8 - 1 - len(sid))
            return {'u': account['user'], 'ach': 1, 'k': b64(ecb(prepare_key(PASSWORD), account['master'])),
                    'privk': account['privk'], 'csid': b64(mpi(pow(int.from_bytes(plain, 'big'), numbers.public_numbers.e, n)))}
        if h.query.get('sid') not in account.get('sessions', ()):
            return -15
        if a == 'f':
            tree = [base, rubbish] + [p for p in walk(base)] + [p for p in walk(rubbish)]
            return {'f': [node(p) for p in tree], 'u': [{'u': account['user'], 'c': 2, 'm': USER}], 'ok': [], 's': []}
        if a == 'uq':
            return {'mstrg': QUOTA, 'cstrg': used(base)}
        if a == 'g':
            p = at(command.get('n'))
            if not os.path.isfile(p):
                return -9
            return {'s': size(p), 'at': node(p)['a'], 'g': 'https://gfs262n300.userstorage.mega.co.nz/dl/' + issue('mega dl', p)}
        if a == 'u':
            return {'p': 'https://gfs270n001.userstorage.mega.co.nz/ul/' + issue('mega ul', int(command.get('s', 0)))}
        if a == 'p':
            folder, made = at(command.get('t')), []
            for n in command.get('n', []):
                key = ecb(account['master'], unb64(n['k']), True)
                target = inside(folder, name_of(n['a'], key))
                if n.get('t') == 1:
                    make_folder(target)
                else:
                    data = mega.get('uploaded', {}).pop(n.get('h'), None)
                    if data is None:
                        return -9
                    write(target, ctr(key, data))
                account['keys'][os.stat(target).st_ino] = key
                made.append(node(target))
            return {'f': made}
        if a == 'a':
            p = at(command.get('n'))
            key = ecb(account['master'], unb64(command['k']), True)
            target = move(p, inside(os.path.dirname(p), name_of(command['at'], key)))
            account['keys'][os.stat(target).st_ino] = key
            return 0
        if a == 'm':
            p, folder = at(command.get('n')), at(command.get('t'))
            target = os.path.join(folder, os.path.basename(p))
            move(p, free_name(target) if folder == rubbish else target)
            return 0
        if a == 'd':
            delete(at(command.get('n')))
            return 0
        if a == 'l':
            return handle(at(command.get('n')))
        return -2

    m = re.match(r'/(dl|ul)/(\w+)$', h.rest)
    if m and m.group(1) == 'dl' and known('mega dl', m.group(2)):
        p = known('mega dl', m.group(2))
        ranged(h, ctr(key_of(p), open(p, 'rb').read()))
    if m and m.group(1) == 'ul' and h.command == 'POST' and known('mega ul', m.group(2)) is not None:
        done = b64(secrets.token_bytes(27))
        mega.setdefault('uploaded', {})[done] = h.data
        raise Reply(200, raw=done.encode())
    if h.rest == '/cs' and h.command == 'POST':
        raise Reply(200, [run(c) for c in h.json()])
