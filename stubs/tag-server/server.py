#!/usr/bin/env python3
"""Stand-in for the online tag look-ups of the tag editor's search (MusicBrainz, the iTunes search
and the Cover Art Archive), on 127.0.0.1, answering from the files of a local folder:

  ROOT/releases/ID.json   a release as MusicBrainz gives it: {"title", "date", "artist-credit":
                          [{"name"}], "label-info": [{"label": {"name"}}]} (the id is the file name)
  ROOT/releases/ID.jpg    its front cover
  ROOT/songs/NAME.json    a song as the iTunes search gives it: {"trackName", "artistName",
                          "collectionName", "releaseDate", "trackNumber", "discNumber",
                          "primaryGenreName"}; its artwork is ROOT/songs/NAME.jpg

  GET /ws/2/release?fmt=json&limit=N&query=release:"TITLE" AND artist:"ARTIST"   (also /release-group)
        the releases whose title holds TITLE and one of whose artists holds ARTIST (case aside),
        scored 100 when both are equal, else 90
  GET /search?limit=N&entity=song&term=WORDS    the songs whose track, artist and album hold every word
  GET /release/ID/front, /release-group/ID/front, /artwork/NAME.jpg    the images

Usage: server.py ROOT [PORT]   (PORT 0 or none picks a free one; the base URL is printed)
The app finds it through the tag_server setting (or -Dtag.server=), set to that URL without the last slash.
"""
import glob, json, os, re, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')


def load(folder):
    items = []
    for path in sorted(glob.glob(os.path.join(ROOT, folder, '*.json'))):
        with open(path, encoding='utf-8') as f:
            item = json.load(f)
        item['_name'] = os.path.splitext(os.path.basename(path))[0]
        items.append(item)
    return items


def releases(query, limit, group):
    title = re.search(r'release:"([^"]*)"', query)
    artist = re.search(r'artist:"([^"]*)"', query)
    title, artist = (title.group(1).lower() if title else ''), (artist.group(1).lower() if artist else '')
    found = []
    for r in load('releases'):
        names = [a.get('name', '').lower() for a in r.get('artist-credit', [])]
        if title in r.get('title', '').lower() and any(artist in n for n in names):
            exact = r.get('title', '').lower() == title and artist in names
            found.append(dict({k: v for k, v in r.items() if k != '_name'}, id=r['_name'], score=100 if exact else 90))
    found = found[:limit]
    return {'count': len(found), 'release-groups' if group else 'releases': found}


def songs(term, limit, base):
    words = term.lower().split()
    found = []
    for s in load('songs'):
        text = ' '.join(str(s.get(k, '')) for k in ('trackName', 'artistName', 'collectionName')).lower()
        if all(w in text for w in words):
            found.append(dict({k: v for k, v in s.items() if k != '_name'}, artworkUrl100=base + '/artwork/' + s['_name'] + '.jpg'))
    found = found[:limit]
    return {'resultCount': len(found), 'results': found}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        args = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        limit = int(args.get('limit', '10'))
        base = 'http://%s:%d' % self.server.server_address
        if url.path in ('/ws/2/release', '/ws/2/release-group'):
            answer = releases(args.get('query', ''), limit, url.path.endswith('group'))
        elif url.path == '/search':
            answer = songs(args.get('term', ''), limit, base)
        else:
            image = re.fullmatch(r'/release(?:-group)?/([^/]+)/front', url.path)
            art = re.fullmatch(r'/artwork/([^/]+\.jpg)', url.path)
            path = os.path.join(ROOT, 'releases', image.group(1) + '.jpg') if image else \
                os.path.join(ROOT, 'songs', art.group(1)) if art else None
            if path and os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.send(200, f.read(), 'image/jpeg')
            return self.send(404, b'', 'text/plain')
        self.send(200, json.dumps(answer).encode('utf-8'), 'application/json')


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
