#!/usr/bin/env python3
"""Stand-in for a Windows/Samba host on the local network: answers NetBIOS node status requests
(RFC 1002, NBSTAT) on UDP port 137 of one loopback address, with its names and MAC address, as
the LAN scan ("Search the local network") asks every host.

Usage: nodestatus.py [IP] [NAME] [MAC] [WORKGROUP]
       defaults 127.0.0.2 FILESERVER 001122334455 WORKGROUP; port 137 needs root.
It answers for the wildcard name "*" and for its own name; other packets are dropped.
"""
import socket, struct, sys

IP = sys.argv[1] if len(sys.argv) > 1 else '127.0.0.2'
NAME = (sys.argv[2] if len(sys.argv) > 2 else 'FILESERVER').upper()[:15]
MAC = bytes.fromhex(sys.argv[3] if len(sys.argv) > 3 else '001122334455')
GROUP = (sys.argv[4] if len(sys.argv) > 4 else 'WORKGROUP').upper()[:15]
NBSTAT, IN = 0x21, 0x01
ACTIVE, GROUP_BIT = 0x0400, 0x8000


def decode_name(encoded):
    """First-level decoding of a 32-byte encoded NetBIOS name: 15 name bytes and a suffix."""
    raw = bytes(((encoded[i] - 0x41) << 4) | (encoded[i + 1] - 0x41) for i in range(0, 32, 2))
    return raw[:15].decode('ascii', 'replace').rstrip(' \0'), raw[15]


def node_name(name, suffix, flags):
    return name.encode('ascii').ljust(15, b' ') + bytes([suffix]) + struct.pack('>H', flags)


def answer(packet):
    if len(packet) < 12 + 34 + 4:
        return None
    trn_id, flags, qdcount = struct.unpack('>HHH', packet[:6])
    if flags & 0x8000 or qdcount != 1 or packet[12] != 32:
        return None
    qname = packet[12:12 + 34]
    qtype, qclass = struct.unpack('>HH', packet[46:50])
    name, _ = decode_name(qname[1:33])
    if qtype != NBSTAT or qclass != IN or name not in ('*', NAME):
        return None
    names = [node_name(NAME, 0x00, ACTIVE), node_name(NAME, 0x20, ACTIVE), node_name(GROUP, 0x00, ACTIVE | GROUP_BIT)]
    # Statistics: the unit id (MAC) first, then counters, all zero here.
    rdata = bytes([len(names)]) + b''.join(names) + MAC + bytes(40)
    header = struct.pack('>HHHHHH', trn_id, 0x8400, 0, 1, 0, 0)
    return header + qname + struct.pack('>HHIH', NBSTAT, IN, 0, len(rdata)) + rdata


def main():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((IP, 137))
    print('node status for %s (%s) on %s:137' % (NAME, MAC.hex(), IP), flush=True)
    while True:
        packet, peer = sock.recvfrom(1024)
        reply = answer(packet)
        if reply is not None and peer[0].startswith('127.'):
            sock.sendto(reply, peer)


if __name__ == '__main__':
    main()
