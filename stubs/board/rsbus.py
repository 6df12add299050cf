"""Stand-in for the RS-485 bus behind a controller board (S7), used by board.py.

Not the devices' firmware: plain stand-ins that answer the frames the server sends through the
board's 'T' command, in each family's format, with values kept here and changed by typed lines.
  python3 stubs/board/board.py TYPE PORT CONFIG.XML
The devices are the RS devices (tag, id, MAC, key) of the controller in the server's config.xml
whose IP ends with :PORT. A 'T' request [T][n][len][frame] is acknowledged with its 3-byte header;
the answer goes back 30 ms later (bus time) as ['!'][len][answer].
  GD (gd09rm gd09imd gd09imi gd09ima gd09am gd12dm): "UUUU" + to(6) + from(6) + 16-byte blocks
    + checksum (bytes 10.. sum to 0 mod 256); blocks AES-128-ECB with the key unless MAC[0] has
    bit 0x80; block = [seq][1+len][letter][data]: 's' [page] status (12 bytes a page), 'P' outputs
    (GD12DM: [1 backlight | 2 contrast][value] or 64 bytes of text), 'C' clears a notification;
    a changed value is pushed as an 'S' block.
  AC208: 8 bytes [A0 query | A1 control][MAC1][MAC0][4 bytes][(sum) ^ A5].
  LG (lgvent, lgthermav): [80][70 | 80][A0][addr][3 bytes][(sum) ^ 55]; answer [len][...].
  Modbus RTU (rsmodbus, slave = MAC[0]): functions 3/4 read, 5/6 write, CRC16 (A001, low first).
Lines: bus (list) | <id> stop | <id> start | <id> <value name> <number> |
       <id> reg <address> <word> | <id> float <address> <number>  (rsmodbus registers)
"""
import struct
import sys
import threading
import xml.etree.ElementTree as ET

# ---- AES-128 (FIPS-197), one block at a time ----
EXP, LOG = [0] * 510, [0] * 256
x = 1
for i in range(255):
    EXP[i] = EXP[i + 255] = x
    LOG[x] = i
    x ^= ((x << 1) ^ (0x1B if x & 0x80 else 0)) & 0xFF


def mul(a, b):
    return EXP[LOG[a] + LOG[b]] if a and b else 0


SBOX = []
for a in range(256):
    v = EXP[255 - LOG[a]] if a else 0
    SBOX.append(v ^ 0x63 ^ (v << 1 | v >> 7) & 0xFF ^ (v << 2 | v >> 6) & 0xFF ^ (v << 3 | v >> 5) & 0xFF ^ (v << 4 | v >> 4) & 0xFF)
INV = [SBOX.index(a) for a in range(256)]


def expand(key):
    w, rcon = [list(key[i:i + 4]) for i in range(0, 16, 4)], 1
    for i in range(4, 44):
        t = w[i - 1]
        if i % 4 == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = mul(rcon, 2)
        w.append([p ^ q for p, q in zip(w[i - 4], t)])
    return [sum(w[r * 4:r * 4 + 4], []) for r in range(11)]


def mix(s, m):
    return [mul(m[(0 - r) % 4], s[c * 4]) ^ mul(m[(1 - r) % 4], s[c * 4 + 1]) ^ mul(m[(2 - r) % 4], s[c * 4 + 2])
            ^ mul(m[(3 - r) % 4], s[c * 4 + 3]) for c in range(4) for r in range(4)]


def aes(key, block, decrypt=False):
    rk = expand(key)
    if not decrypt:
        s = [p ^ k for p, k in zip(block, rk[0])]
        for r in range(1, 11):
            s = [SBOX[s[(i + 4 * (i % 4)) % 16]] for i in range(16)]
            s = [p ^ k for p, k in zip(mix(s, [2, 3, 1, 1]) if r < 10 else s, rk[r])]
        return bytes(s)
    s = [p ^ k for p, k in zip(block, rk[10])]
    for r in range(9, -1, -1):
        s = [INV[s[(i - 4 * (i % 4)) % 16]] ^ rk[r][i] for i in range(16)]
        s = mix(s, [14, 11, 13, 9]) if r else s
    return bytes(s)


def crc16(b):
    crc = 0xFFFF
    for c in b:
        crc ^= c
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def s8(b):
    return b - 256 if b > 127 else b


# ---- the devices ----
GD = {"gd09rm": ["rl"], "gd09imd": ["in"], "gd09imi": ["in"], "gd09ima": ["in"],
      "gd09am": ["in1", "in2", "in3", "temp", "out1", "out2"], "gd12dm": ["key", "backlight", "contrast"]}
NAMES = dict(GD, ac208=["fan", "lock", "on", "mode", "valve", "cal", "set", "ambient"],
             lgvent=["run", "lock", "mode", "fan", "heater", "quick", "powersave"],
             lgthermav=["run", "lock", "mode", "watersp", "tanksp", "waterin", "waterout", "error"],
             rsmodbus=[])
devices, lock, last = {}, threading.Lock(), [None]


class Dev:
    def __init__(self, el):
        self.tag, self.id, self.name, self.on = el.tag, el.get("id"), el.get("name"), True
        mac = el.get("MAC", "").replace("-", "").replace(":", "")
        self.mac = bytes(int(mac[i:i + 2], 16) for i in range(0, min(12, len(mac) // 2 * 2), 2)).ljust(6, b"\0")
        self.key = bytes.fromhex(el.get("key") or "00" * 16)
        self.v = {n: 0 for n in NAMES[self.tag]}
        if self.tag in ("gd09imd", "gd09imi", "gd09ima"):
            self.v = {"in%d" % (i + 1): 0 for i in range(10 if self.tag == "gd09imd" else 8)}
        if self.tag == "gd09rm":
            self.v = {"rl%d" % (i + 1): 0 for i in range(10)}
        self.regs = {}

    def bits(self, prefix, n):
        return sum((1 << i) for i in range(n) if self.v["%s%d" % (prefix, i + 1)])

    def status(self):  # GD status, as processS reads it
        t, v = self.tag, self.v
        if t == "gd09rm":
            return self.bits("rl", 10).to_bytes(2, "little")
        if t == "gd09imd":
            return self.bits("in", 10).to_bytes(2, "little")
        if t == "gd09imi":
            return b"".join((v["in%d" % (i + 1)] & 0xFFFFFFFF).to_bytes(4, "little") for i in range(8)) + bytes(4)
        if t == "gd09ima":
            return b"".join((v["in%d" % (i + 1)] & 0xFFFF).to_bytes(2, "big") for i in range(8)) + bytes(8)
        if t == "gd09am":  # temperature as an LM75 reads it: degrees, then the half in bit 7
            h = round(v["temp"] * 2) & 0x1FF
            return bytes([self.bits("in", 3), h >> 1, (h & 1) << 7, v["out1"] | v["out2"] << 1]) + bytes(6)
        return bytes([v["key"] & 0xFF, v["backlight"] & 0xFF, v["contrast"] & 0xFF])

    def gd_block(self, seq, letter, data):
        p = bytes([seq, 1 + len(data)]) + letter + data
        p = p.ljust(16, b"\0")
        return p if self.mac[0] & 0x80 else aes(self.key, p)

    def gd_frame(self, to, block):
        f = b"UUUU" + to + self.mac + block
        return f + bytes([-sum(f[10:]) & 0xFF])

    def gd(self, frame):
        if len(frame) < 33 or frame[:4] != b"UUUU" or frame[4:10] != self.mac or (len(frame) - 17) % 16 or sum(frame[10:]) & 0xFF:
            return None
        p = frame[16:-1]
        if not self.mac[0] & 0x80:
            p = b"".join(aes(self.key, p[i:i + 16], True) for i in range(0, len(p), 16))
        seq, letter, args = p[0], p[2:3], p[3:2 + p[1]]
        v, data = self.v, b""
        if letter == b"s":
            page = args[0] if args else 0
            data = self.status()[page * 12:page * 12 + 12]
            if self.tag == "gd12dm":
                v["key"] = 0  # a key press is reported once
        elif letter == b"P" and self.tag == "gd09rm":
            for i in range(10):
                v["rl%d" % (i + 1)] = (args[i // 8] >> (i % 8)) & 1
            say("%s relays %s" % (self.id, "".join(str(v["rl%d" % (i + 1)]) for i in range(10))))
        elif letter == b"P" and self.tag == "gd09am":
            v["out1"], v["out2"] = args[0] & 1, args[0] >> 1 & 1
            say("%s out1 %d out2 %d" % (self.id, v["out1"], v["out2"]))
        elif letter == b"P" and self.tag == "gd12dm" and len(args) == 2:
            v[{1: "backlight", 2: "contrast"}[args[0]]] = args[1]
            say("%s backlight %d contrast %d" % (self.id, v["backlight"], v["contrast"]))
        elif letter == b"P" and self.tag == "gd12dm":
            t = args.decode("latin-1")
            say("%s text |%s|%s|%s|%s|" % (self.id, t[0:16], t[32:48], t[16:32], t[48:64]))
        elif letter == b"C":
            return b""  # notification cleared: nothing to answer
        else:
            return None
        return self.gd_frame(frame[10:16], self.gd_block(seq, letter, data))

    def ac208(self, frame):
        if len(frame) != 8 or frame[0] not in (0xA0, 0xA1) or frame[1:3] != bytes([self.mac[1], self.mac[0]]) \
                or frame[7] != (sum(frame[:7]) & 0xFF) ^ 0xA5:
            return None
        v = self.v
        if frame[0] == 0xA1:
            c = frame[3]
            v.update(fan=c & 3, lock=c >> 2 & 1, on=c >> 4 & 1, mode=c >> 5 & 1, valve=c >> 6 & 1, cal=s8(frame[4]), set=frame[5])
            say("%s control %s" % (self.id, " ".join("%s %s" % i for i in v.items() if i[0] != "ambient")))
        r = bytes([frame[0], frame[1], frame[2], v["fan"] & 3 | v["lock"] << 2 | v["on"] << 4 | v["mode"] << 5 | v["valve"] << 6,
                   v["cal"] & 0xFF, v["set"] & 0xFF, v["ambient"] & 0xFF])
        return r + bytes([(sum(r) & 0xFF) ^ 0xA5])

    def lg(self, frame):
        kind = 0x70 if self.tag == "lgvent" else 0x80
        if len(frame) != 8 or frame[:3] != bytes([0x80, kind, 0xA0]) or frame[3] != self.mac[0] \
                or frame[7] != (sum(frame[:7]) & 0xFF) ^ 0x55:
            return None
        v, c = self.v, frame[4]
        if c & 2:  # control
            v.update(run=c & 1, lock=c >> 2 & 1)
            if kind == 0x70:
                v.update(heater=c >> 7 & 1, powersave=c >> 6 & 1, quick=c >> 5 & 1, fan=frame[5] >> 4 & 7, mode=frame[5] & 7)
            else:
                v.update(mode=c >> 5 & 7, watersp=frame[5] & 0x7F, tanksp=frame[6] & 0x7F)
            say("%s control %s" % (self.id, " ".join("%s %s" % i for i in v.items())))
        b1 = v["run"] | v["lock"] << 2
        if kind == 0x70:
            r = bytes([10, b1, 0xA0, 0x70, self.mac[0], 0, v["fan"] << 4 | v["mode"],
                       v["heater"] << 7 | v["powersave"] << 6 | v["quick"] << 4, 0])
        else:
            r = bytes([16, b1, 0xA0, 0x80, self.mac[0], v["error"] & 0xFF, v["mode"], v["watersp"] & 0x7F, v["tanksp"] & 0x7F, 0,
                       v["waterin"] & 0xFF, v["waterout"] & 0xFF, 0, 0, 0])
        return r + bytes([(sum(r) & 0xFF) ^ 0x55])

    def modbus(self, frame):
        if len(frame) < 4 or frame[0] != self.mac[0] or crc16(frame[:-2]) != frame[-2] | frame[-1] << 8:
            return None
        fn, a = frame[1], int.from_bytes(frame[2:4], "big")
        if fn in (3, 4):
            n = int.from_bytes(frame[4:6], "big")
            r = bytes([frame[0], fn, n * 2]) + b"".join(self.regs.get(a + i, 0).to_bytes(2, "big") for i in range(n))
        elif fn in (5, 6):
            self.regs[a] = int.from_bytes(frame[4:6], "big")
            if fn == 5:
                self.regs[a] = 1 if self.regs[a] == 0xFF00 else 0
            say("%s register %d = %d" % (self.id, a, self.regs[a]))
            r = frame[:6]
        else:
            r = bytes([frame[0], fn | 0x80, 1])
        c = crc16(r)
        return r + bytes([c & 0xFF, c >> 8])

    def answer(self, frame):
        if not self.on:
            return None
        return {"ac208": self.ac208, "lgvent": self.lg, "lgthermav": self.lg, "rsmodbus": self.modbus}.get(self.tag, self.gd)(frame)


def say(sz):
    print(sz, flush=True)


def load(path, port):
    for ctrl in ET.parse(path).getroot().iter():
        if ctrl.get("IP", "").endswith(":" + port):
            for el in ctrl.findall("rsdevices/*"):
                if el.tag in NAMES:
                    devices[el.get("id")] = Dev(el)


def send(pkt, delay=0.03):
    if last[0] and pkt:
        threading.Timer(delay, last[0], [b"!" + bytes([len(pkt)]) + pkt]).start()


def frame(req, sender):
    """A 'T' request from the server: acknowledged at once, the answering device's frame later."""
    last[0] = sender
    with lock:
        for d in devices.values():
            r = d.answer(req[3:3 + req[2]])
            if r is not None:
                send(r)
                break
    return req[:3]


def line(sz):
    """A typed line for the bus; False when it is not one."""
    a = sz.split()
    if a == ["bus"]:
        for d in devices.values():
            say("%s %s %s MAC %s %s %s" % (d.id, d.tag, d.name, d.mac.hex(), "on" if d.on else "stopped", d.regs or d.v))
        return True
    if len(a) < 2 or a[0] not in devices:
        return False
    d = devices[a[0]]
    with lock:
        if a[1] in ("stop", "start"):
            d.on = a[1] == "start"
        elif a[1] == "reg" and len(a) == 4:
            d.regs[int(a[2])] = int(a[3]) & 0xFFFF
        elif a[1] == "float" and len(a) == 4:
            hi, lo = struct.unpack(">HH", struct.pack(">f", float(a[3])))
            d.regs.update({int(a[2]): hi, int(a[2]) + 1: lo})
        elif a[1] in d.v and len(a) == 3:
            d.v[a[1]] = float(a[2]) if a[1] == "temp" else int(a[2])
            if d.tag in ("gd09rm", "gd09imd", "gd09am", "gd12dm") and d.on:  # pushed at once
                send(d.gd_frame(bytes([0x80 if d.mac[0] & 0x80 else 0]) + bytes(5), d.gd_block(0, b"S", d.status())), 0)
                if d.tag == "gd12dm":
                    d.v["key"] = 0
        else:
            say("? " + sz.strip())
            return True
    say("%s %s" % (a[0], " ".join(a[1:])))
    return True


if len(sys.argv) > 3:
    load(sys.argv[3], sys.argv[2])
