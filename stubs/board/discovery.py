"""Stand-in for a board's discovery and emergency-config answers on UDP 773 (a part of board.py).

Not the board's firmware: it answers the app's Scan and Config (broadcasts to port 773 of this
machine's broadcast address, 127.255.255.255):
  "GD Discovery"                                  -> MAC (6 bytes) + IPv4 address 127.0.0.1
  "GD Emergency" + MAC + 'm','1','r',0,0,0        -> 'm','1','r',0,0,0,0 + the 512-byte config block
  "GD Emergency" + MAC + 'm','2','w',0,0,0 + 512  -> stores the block;  'm','2','w',0,0,0,0
The config block is kept in the file given (made as "CONFIG" + zeros when it does not exist).
Several stand-ins may run at once, each with its own MAC. board.py takes it on with
"--mac MAC FILE" among its arguments (taken off sys.argv here, at import).
"""
import os
import socket
import sys
import threading


def start(mac, path):
    mac = bytes.fromhex(mac.replace("-", "").replace(":", ""))
    if not os.path.exists(path):
        with open(path, "wb") as f:
            f.write(b"CONFIG".ljust(512, b"\0"))
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("127.255.255.255", 773))

    def serve():
        while True:
            req, peer = sock.recvfrom(2048)
            if req == b"GD Discovery":
                sock.sendto(mac + socket.inet_aton("127.0.0.1"), peer)
            elif req[:12] == b"GD Emergency" and req[12:18] == mac:
                cmd = req[18:24]
                if cmd[:3] == b"m1r":
                    with open(path, "rb") as f:
                        sock.sendto(cmd + b"\0" + f.read(512).ljust(512, b"\0"), peer)
                elif cmd[:3] == b"m2w" and len(req) == 24 + 512:
                    with open(path, "wb") as f:
                        f.write(req[24:])
                    print("config written", flush=True)
                    sock.sendto(cmd + b"\0", peer)

    threading.Thread(target=serve, daemon=True).start()


if "--mac" in sys.argv:
    i = sys.argv.index("--mac")
    start(sys.argv[i + 1], sys.argv[i + 2])
    del sys.argv[i:i + 3]
