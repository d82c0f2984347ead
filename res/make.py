#!/usr/bin/env python3
"""Builds the game's resources from the readable sources beside this file.

    python3 res/make.py OUTDIR

writes OUTDIR/lang.dat, all.pak, misc.pak, env1.pak and env2.pak. Every byte is laid out in
the order the game's loaders read it (DataInputStream, big-endian):

  lang.dat   int count, then count UTF strings                       (SceneNode.loadTexts)
  *.pak      short headerSize, short count, per entry UTF name, int offset (from the end of
             the header), short size; then the entries' bytes          (GameEngine.openPack)
  1.dat      the AI data                                              (GameObject.loadData)
  2.dat      level file names and the game tables                     (GameEngine.run)
  3.dat      how sprite sets are cut into frames                      (Sprite.loadSpriteData)
  a/m/o/iNN.png   one plain single-colour image per sprite set
  theme.ott  one tone                                                 (Sprite music)
  _NAME      each level: header (GameEngine.run), then the map and the records
             (the level constructor of GameEngine and the SceneNode record constructor)

Sources: lang.txt (texts), tables.py (1.dat, 2.dat, 3.dat and the sprite sets),
levels/*.txt (the ten levels). Only the standard library is used.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- binary writer (DataOutput)

class Out:
    def __init__(self):
        self.buf = bytearray()

    def byte(self, v):
        v = int(v)
        if not -128 <= v <= 255:
            raise ValueError("byte out of range: %r" % v)
        self.buf += struct.pack(">B", v & 0xff)

    def boolean(self, v):
        self.byte(1 if v else 0)

    def short(self, v):
        v = int(v)
        if not -32768 <= v <= 65535:
            raise ValueError("short out of range: %r" % v)
        self.buf += struct.pack(">H", v & 0xffff)

    def int(self, v):
        self.buf += struct.pack(">i", int(v))

    def long(self, v):
        self.buf += struct.pack(">q", int(v))

    def utf(self, s):
        # modified UTF-8 as DataOutputStream.writeUTF writes it
        data = bytearray()
        units = s.encode("utf-16-be")
        for unit in struct.unpack(">%dH" % (len(units) // 2), units):
            if 1 <= unit <= 0x7f:
                data.append(unit)
            elif unit <= 0x7ff:
                data += bytes([0xc0 | unit >> 6, 0x80 | unit & 0x3f])
            else:
                data += bytes([0xe0 | unit >> 12, 0x80 | unit >> 6 & 0x3f, 0x80 | unit & 0x3f])
        if len(data) > 65535:
            raise ValueError("string too long")
        self.short(len(data))
        self.buf += data

    # Array forms read by SceneNode.readBytes and GameEngine.readShorts/readInts/...: a signed
    # count byte, then the values; a count of 0 reads back as null.
    def count(self, values):
        n = 0 if values is None else len(values)
        if n > 127:
            raise ValueError("more than 127 values")
        self.byte(n)
        return values or []

    def bytes_(self, values):
        for v in self.count(values):
            self.byte(v)

    def shorts(self, values):
        for v in self.count(values):
            self.short(v)

    def ints(self, values):
        for v in self.count(values):
            self.int(v)

    def longs(self, values):
        for v in self.count(values):
            self.long(v)

    def booleans(self, values):
        for v in self.count(values):
            self.boolean(v)

    def byte_arrays(self, values):
        for v in self.count(values):
            self.bytes_(v)

    def short_arrays(self, values):
        for v in self.count(values):
            self.shorts(v)

    def int_arrays(self, values):
        for v in self.count(values):
            self.ints(v)

    def data(self):
        return bytes(self.buf)


# ---------------------------------------------------------------- images and tone

def png(width, height, rgb):
    """A plain single-colour RGB PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def tone():
    """The least tone data: one ringing-tone message holding one pattern of one note."""
    bits = []

    def put(value, n):
        bits.extend((value >> (n - 1 - k)) & 1 for k in range(n))

    put(2, 8)                        # command length: two commands
    put(0b0100101, 7)                # ringing tone programming
    put(0, 1)                        # filler to the octet
    put(0b0011101, 7)                # sound
    put(0b001, 3)                    # basic song type
    put(0, 4)                        # title length 0
    put(1, 8)                        # one song pattern
    put(0b000, 3)                    # pattern header
    put(0, 2)                        # pattern id A
    put(0, 4)                        # no loop
    put(1, 8)                        # one pattern instruction
    put(0b001, 3)                    # note instruction
    put(0b0001, 4)                   # note C
    put(0b010, 3)                    # quarter
    put(0b00, 2)                     # no specifier
    while len(bits) % 8:
        put(0, 1)
    put(0, 8)                        # command end
    return bytes(int("".join(map(str, bits[k:k + 8])), 2) for k in range(0, len(bits), 8))


# ---------------------------------------------------------------- packs

def pack(entries):
    """entries: list of (name, bytes). Offsets count from the end of the header."""
    header = Out()
    names = Out()
    offset = 0
    for name, body in entries:
        if len(body) > 32767:
            raise ValueError("%s: an entry size is read as a signed short" % name)
        names.utf(name)
        names.int(offset)
        names.short(len(body))
        offset += len(body)
    size = 4 + len(names.buf)
    header.short(size)
    header.short(len(entries))
    return header.data() + names.data() + b"".join(body for _, body in entries)


# ---------------------------------------------------------------- sources

def load_texts():
    texts = {}
    with open(os.path.join(HERE, "lang.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            key, _, text = line.partition(": ")
            texts[int(key)] = text.replace("\\n", "\n")
    count = max(texts) + 1
    missing = [k for k in range(count) if k not in texts]
    if missing:
        raise ValueError("lang.txt lacks ids %s" % missing)
    return [texts[k] for k in range(count)]


def load_tables():
    scope = {}
    path = os.path.join(HERE, "tables.py")
    with open(path, encoding="utf-8") as f:
        exec(compile(f.read(), path, "exec"), scope)
    return scope


def lang_dat(texts):
    out = Out()
    out.int(len(texts))
    for t in texts:
        out.utf(t)
    return out.data()


# ---------------------------------------------------------------- 1.dat (GameObject.loadData)

def data1(t):
    out = Out()
    boxes = t["ENEMY_BOXES"]
    out.byte(len(boxes))
    for row in boxes:
        assert len(row) == 4
        for v in row:
            out.short(v)
    kinds = t["ENEMY_KINDS"]
    out.byte(len(kinds))
    for kind in kinds:
        out.byte(kind["frames"])
        assert len(kind["phases"]) == 3
        for p in kind["phases"]:
            out.byte(p["anim"])
            out.byte(p["moveX"])
            out.byte(p["moveY"])
            out.short(p["detect"])
            out.short(p["attack"])
            out.short(p["chase"])
            out.short(p["pause"])
            out.short(p["health"])
            out.byte(p["fast"])
            out.byte(p["rules"])
    rulesets = t["RULE_SETS"]
    out.byte(len(rulesets))
    nine = t["RULE_SET_INDEX"]
    assert len(nine) == 9
    for v in nine:
        out.byte(v)
    for rules in rulesets:
        out.byte(len(rules))
        for conds, weights in rules:
            out.bytes_(conds)
            assert len(weights) == 5
            for w in weights:
                if not 0 <= w <= 255:
                    raise ValueError("rule weights are read as unsigned bytes")
                out.byte(w)
    return out.data()


# ---------------------------------------------------------------- 2.dat (GameEngine.run)

WRITERS = {
    "bytes": Out.bytes_, "shorts": Out.shorts, "ints": Out.ints, "longs": Out.longs,
    "booleans": Out.booleans, "byte_arrays": Out.byte_arrays, "short_arrays": Out.short_arrays,
    "int_arrays": Out.int_arrays,
}


def data2(t, level_files):
    out = Out()
    out.byte(len(level_files))
    for name in level_files:
        out.utf(name)
    for name, form, values in t["GAME_TABLES"]:
        WRITERS[form](out, values)
    states = t["STATE_ANIMATIONS"]
    assert len(states) == 29, "GameEngine.run reads 29 states"
    for state in states:
        shared = state.get("shared")
        slots = state.get("slots", {})
        mask = 0x1000 if state.get("share_6_9") else 0
        for slot in slots:
            assert 0 <= slot < 12
            mask |= 1 << slot
        out.short(mask)
        out.bytes_(shared)
        for slot in range(12):
            if slot in slots:
                out.bytes_(slots[slot])
    return out.data()


# ---------------------------------------------------------------- 3.dat and sprite sets

def sprite_sets(t):
    """Returns (3.dat bytes, {pack: [(file name, png bytes)]})."""
    out = Out()
    layouts = [s for s in t["SPRITE_SETS"] if s.get("frame")]
    out.byte(len(layouts))
    files = {}
    for s in t["SPRITE_SETS"]:
        name = s["name"]
        fw, fh = s.get("frame") or s["size"]
        cols, rows = s.get("grid", (1, 1))
        files.setdefault(s["pack"], []).append((name + ".png", png(fw * cols, fh * rows, s["colour"])))
        if not s.get("frame"):
            continue
        out.utf(name)
        for v in (fw, fh):
            if not 1 <= v <= 255:
                raise ValueError("%s: frame size %d" % (name, v))
            # read back as a signed byte plus 256 when negative
            out.byte(v)
        ops = s.get("extra", [])
        out.byte(len(ops))
        for op in ops:
            if op[0] == 4:
                flags, ref, base = op
                out.byte(flags)
                out.byte(ref)
                out.byte(base)
            else:
                flags, ref = op
                assert flags != 4
                out.byte(flags)
                out.byte(ref)
    return out.data(), files


# ---------------------------------------------------------------- levels

def level(path):
    """Parses one level description (see levels/README.txt) into the level file's bytes."""
    head = {}
    legend = {".": -1}
    rows = []
    records = {"object": [], "drop": [], "group": [], "trigger": []}
    section = None
    with open(path, encoding="utf-8") as f:
        for raw in f:
            line = raw.rstrip("\n")
            if section == "map":
                if line.strip() == "end":
                    section = None
                else:
                    rows.append(line)
                continue
            line = line.split("--", 1)[0].strip()
            if not line or line.startswith("#"):
                continue
            word, _, rest = line.partition(" ")
            if word == "map":
                section = "map"
            elif word == "tile":
                ch, value = rest.split()
                legend[ch] = int(value)
            elif word in records:
                records[word].append(fields(rest))
            else:
                head[word] = int(rest)
    out = Out()
    # header read by GameEngine.run: skipped byte, name text id, skipped byte, theme, skipped byte
    out.byte(0)
    out.byte(head["name"])
    out.byte(0)
    out.byte(head["theme"])
    out.byte(0)
    width = max(len(r) for r in rows)
    out.short(width)
    out.short(len(rows))
    for r in rows:                               # stored top to bottom
        cells = [legend[c] for c in r.ljust(width, ".")]
        k = 0
        while k < width:
            run = 1
            while k + run < width and cells[k + run] == cells[k] and run < 127:
                run += 1
            v = cells[k]
            if run > 1:
                out.byte(0x80 | run)
                out.byte(v)
            elif v == -1:
                out.byte(0x7f)
            else:
                assert 0 <= v < 64
                out.byte(v)
            k += run
    objects = records["object"]
    out.byte(len(objects))
    for o in objects:
        write_object(out, o)
    drops = records["drop"]
    out.byte(len(drops))
    for d in drops:
        out.byte(d["type"])
        out.byte(d["value"])
    groups = records["group"]
    out.byte(len(groups))
    for g in groups:
        write_group(out, g)
    triggers = records["trigger"]
    out.byte(len(triggers))
    for t in triggers:
        write_trigger(out, t)
    return head, out.data()


def fields(text):
    """'a=1 b=2,3 c=[1,2;3]' -> {'a': 1, 'b': [2, 3], 'c': [[1, 2], [3]]}"""
    result = {}
    for item in text.split():
        key, _, value = item.partition("=")
        if value.startswith("["):
            result[key] = [[int(x) for x in part.split(",") if x] for part in value[1:-1].split(";")]
        elif "," in value or key in LIST_KEYS:
            result[key] = [int(x) for x in value.split(",") if x]
        else:
            result[key] = int(value)
    return result


LIST_KEYS = {"data", "data2", "actors", "actions"}


def write_object(out, o):
    """A type-0 record, as the SceneNode record constructor reads it."""
    kind, mode = o.get("kind", 0), o.get("mode", 0)
    out.int(o["x"])
    out.int(o["y"])
    out.byte(kind << 4 | mode)
    out.byte(o.get("enter", -1))
    out.byte(o.get("exit", -1))
    if kind == 1:                                # an area: width and height in pixels
        out.int(o["w"])
        out.int(o["h"])
    elif kind == 2:                              # a line at x
        out.int(o["lineX"])
    if mode == 0:
        out.byte(o.get("param", -2))
        if o.get("param", -2) > -2:
            out.short(o.get("state", 1))
            out.bytes_(o.get("data"))
    elif mode == 1:
        if "chain" in o:                         # flag 1: one byte, two nibbles
            out.byte(1)
            out.byte(o["chain"])
        else:
            out.byte(0)
            lists = o.get("lists", [])
            out.byte(len(lists))
            for l in lists:
                out.bytes_(l)
    elif mode == 2:
        out.short(o.get("value", 0))
    elif mode == 3:
        out.byte(o.get("child", 0))


def write_group(out, g):
    """A type-1 record (spawn group)."""
    param, child, flag = g.get("param", 0), g.get("child", 0), g.get("flag", 0)
    assert 0 <= param < 16 and 0 <= child < 8
    out.byte(param | child << 4 | (0x80 if flag else 0))
    count, side = g.get("count", 1), g.get("side", 0)
    assert 0 <= count < 64 and 0 <= side < 4
    out.byte(count | side << 6)
    out.bytes_(g.get("data"))
    out.bytes_(g.get("data2"))


def write_trigger(out, t):
    """A type-2 record: state, actors released, actions run, then command rows."""
    out.byte(t.get("state", 1))
    out.bytes_(t.get("actors"))
    out.bytes_(t.get("actions"))
    cmds = t.get("cmd", [])
    out.byte(len(cmds))
    for row in cmds:
        command, args = row[0], row[1:]
        assert 0 <= command < 16 and len(args) < 16
        out.byte(command << 4 | len(args))
        for a in args:
            out.byte(a)


# ---------------------------------------------------------------- main

def build(outdir):
    texts = load_texts()
    t = load_tables()
    level_files = t["LEVEL_FILES"]
    sets3, pngs = sprite_sets(t)
    packs = {
        "all": [("1.dat", data1(t)), ("2.dat", data2(t, level_files)), ("3.dat", sets3)]
               + pngs.get("all", []) + [("theme.ott", tone())],
        "misc": pngs.get("misc", []),
        "env1": pngs.get("env1", []),
        "env2": pngs.get("env2", []),
    }
    for k, name in enumerate(level_files):
        head, body = level(os.path.join(HERE, "levels", name + ".txt"))
        if head["name"] < 0 or head["name"] >= len(texts):
            raise ValueError("level %s: no text %d" % (name, head["name"]))
        packs["env1" if k < 5 else "env2"].append(("_" + name, body))
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, "lang.dat"), "wb") as f:
        f.write(lang_dat(texts))
    for name, entries in packs.items():
        data = pack(entries)
        with open(os.path.join(outdir, name + ".pak"), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    build(sys.argv[1] if len(sys.argv) > 1 else "target/classes")
