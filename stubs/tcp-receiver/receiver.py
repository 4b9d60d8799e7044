#!/usr/bin/env python3
"""Stand-in for another device running the app's TCP server (the receiving side of "Send to"),
on one loopback address, so that the LAN scan of the sending device finds it and sends to it.

Protocol, as the app's TcpSender speaks it: "*model*" is answered with "NAME|MODEL" and the
connection ends. Otherwise each file comes as one header, the app's encrypted value (fixed key,
the same in every install: AES-128-CBC, "#" + base64 of IV and cipher text) of
"encrypted|password|size|/path", answered with "dataread"; then size bytes of data, answered with
"finished". Files are written under ROOT; a wrong password or a ".." in the path ends the session.

Usage: receiver.py ROOT [IP] [PORT] [NAME] [PASSWORD]
       defaults 127.0.0.2 5225 Tablet janedoe (the app's password when none is set).
Decrypting needs the openssl command.
"""
import base64, hashlib, os, socket, subprocess, sys, threading

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
IP = sys.argv[2] if len(sys.argv) > 2 else '127.0.0.2'
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 5225
NAME = sys.argv[4] if len(sys.argv) > 4 else 'Tablet'
PASSWORD = sys.argv[5] if len(sys.argv) > 5 else 'janedoe'
KEY = hashlib.sha256(b'com.fenbemex:values').digest()[:16]


def decrypt(value):
    raw = base64.b64decode(value[1:] if value.startswith('#') else value)
    out = subprocess.run(['openssl', 'enc', '-d', '-aes-128-cbc', '-K', KEY.hex(), '-iv', raw[:16].hex()],
                         input=raw[16:], capture_output=True, check=True)
    return out.stdout.decode('utf-8')


def serve(conn):
    with conn:
        conn.settimeout(20)
        while True:
            request = conn.recv(8192)
            if not request:
                return
            if request == b'*model*':
                conn.sendall(('%s|%s' % (NAME, 'stand-in')).encode('utf-8'))
                return
            fields = decrypt(request.decode('utf-8')).split('|', 3)
            if len(fields) != 4 or fields[1] != PASSWORD or '..' in fields[3].replace('\\', '/').split('/'):
                print('refused', fields[3:] if len(fields) == 4 else fields, flush=True)
                return
            size, target = int(fields[2]), os.path.join(ROOT, fields[3].lstrip('/'))
            conn.sendall(b'dataread')
            os.makedirs(os.path.dirname(target), exist_ok=True)
            got = 0
            with open(target, 'wb') as out:
                while got < size:
                    data = conn.recv(min(262144, size - got))
                    if not data:
                        return
                    out.write(data)
                    got += len(data)
            print('received', target, got, flush=True)
            conn.sendall(b'finished')


def main():
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((IP, PORT))
    server.listen(16)
    print('TCP receiver %s on %s:%d, saving to %s' % (NAME, IP, PORT, ROOT), flush=True)
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


if __name__ == '__main__':
    main()
