#!/usr/bin/env python3
"""Stand-in for a controller board (GD08AC / GD09ACEM door controller) on UDP, on this machine.

Not the board's firmware: it answers what the server asks of a door controller and sends what a
board sends by itself, enough to run access control here.
  python3 stubs/board/board.py TYPE PORT        (TYPE: GD08AC or GD09ACEM, bound to 127.0.0.1)
  ... TYPE PORT CONFIG.XML   adds the RS-485 bus (rsbus.py): 'T' frames, bus lines
  ... --mac MAC FILE         also answers Scan and Config on UDP 773 (discovery.py), block in FILE
Answers (reply = the request's header, then data): 'V' version, 's' status in the type's layout,
'p' RAM read/write (the Lock output is bit 1 of 0x51; it falls back after the time at 0x9C),
anything else a bare acknowledge. Lines typed at it (stdin) send to the last sender:
  ID <card> [reader]   card read: "ID" + 10-character card + reader byte (default 8, reader 1)
  t <inputs>           input change: 't' + inputs byte (bit 0 tamper)
"""
import socket
import sys
import threading
import time

import discovery
import rsbus

VERSIONS = {"GD08AC": "V2.32  CNT CLK GD08AC", "GD09ACEM": "V2.32  CNT CLK GD09ACEM"}

board = sys.argv[1]
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("127.0.0.1", int(sys.argv[2])))
ram = bytearray(0x10000)
inputs = 0
peer = None
lock = threading.Lock()


def say(sz):
    print(sz, flush=True)


def status():
    clock = int(time.time()) - 1199145600  # seconds since 2008-01-01
    r = clock.to_bytes(4, "little") + bytes(5) + bytes([inputs | (ram[0x51] & 2)])
    if board == "GD09ACEM":
        r += bytes(27)  # three impulse counters: count, time, reserved
    return r


def relock(value):
    time.sleep(max(int.from_bytes(ram[0x9C:0x9E], "little") - 0x100, 0x400) / 0x400)
    with lock:
        if ram[0x51] == value:
            ram[0x51] &= ~2
            say("locked")


def answer(req):
    if req[:1] == b"V":
        return req[:2] + VERSIONS[board].encode() + b"\0"
    if req[:1] == b"s":
        return req[:2] + status()
    if req[:1] == b"p" and len(req) >= 6:
        addr, n = req[3] | (req[4] << 8), req[5]
        if req[2:3] == b"w":
            with lock:
                old = ram[0x51]
                ram[addr:addr + n] = req[6:6 + n]
                if addr == 0x51 and ram[0x51] & 2 and not old & 2:
                    say("unlocked")
                    threading.Thread(target=relock, args=(ram[0x51],), daemon=True).start()
            return req[:6]
        return req[:6] + bytes(ram[addr:addr + n])
    if req[:1] == b"T" and len(req) >= 3:
        return rsbus.frame(req, lambda pkt, to=peer: sock.sendto(pkt, to))
    return req[:2]


def serve():
    global peer
    while True:
        req, peer = sock.recvfrom(2048)
        if len(req) >= 2:
            sock.sendto(answer(req), peer)


threading.Thread(target=serve, daemon=True).start()
say("%s on udp 127.0.0.1:%s" % (board, sys.argv[2]))
for line in sys.stdin:
    if rsbus.line(line):
        continue
    args = line.split()
    if not args or peer is None:
        continue
    if args[0] == "ID" and len(args) > 1:
        pkt = b"ID" + args[1].encode()[:10].rjust(10, b"0") + bytes([int(args[2]) if len(args) > 2 else 8])
    elif args[0] == "t" and len(args) > 1:
        inputs = int(args[1]) & ~2
        pkt = b"t" + bytes([inputs | (ram[0x51] & 2)])
    else:
        continue
    sock.sendto(pkt, peer)
    say("sent " + line.strip())
