#!/usr/bin/env python3
"""Write src/main/resources/Strings.dat from tools/strings.txt.

Strings.dat is what GameResources.loadStrings reads: a series of
DataOutputStream.writeUTF records (a big-endian u16 byte count, then the
text in Java's modified UTF-8), each "TAG: value", up to the end of the file.
The reader cuts the tag at the first ':' and takes the value from two
characters further on, so every record is written as "TAG" + ": " + value.

Usage: python3 tools/make_strings.py [SOURCE [OUTPUT]]
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE = os.path.join(ROOT, "tools", "strings.txt")
OUTPUT = os.path.join(ROOT, "src", "main", "resources", "Strings.dat")

# Keys that feed the integrity checks and the trial counters: never written.
FORBIDDEN = {"DVV", "MPE", "HJS", "DSU", "MIDlet-Vendor",
             "microedition.platform", "MIDlet-Jar-Size", "MIDlet-Jar-URL"}


def modified_utf8(text):
    """Encode like java.io.DataOutputStream.writeUTF (without the length)."""
    out = bytearray()
    units = text.encode("utf-16-be")
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0x0001 <= c <= 0x007F:
            out.append(c)
        elif c <= 0x07FF:
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F),
                          0x80 | (c & 0x3F)))
    if len(out) > 0xFFFF:
        raise ValueError("record longer than 65535 bytes")
    return bytes(out)


def unescape(value):
    out, i = [], 0
    while i < len(value):
        ch = value[i]
        if ch == "\\" and i + 1 < len(value) and value[i + 1] in "n\\":
            out.append("\n" if value[i + 1] == "n" else "\\")
            i += 2
        else:
            out.append(ch)
            i += 1
    return "".join(out)


def parse(path):
    records = []
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n").rstrip()
            if not line or line.startswith("#"):
                continue
            colon = line.find(":")
            if colon < 0 or (len(line) > colon + 1 and line[colon + 1] != " "):
                sys.exit("%s:%d: expected 'TAG: value'" % (path, number))
            records.append((number, line[:colon], unescape(line[colon + 2:])))
    return records


def check(records, path):
    if not records or records[0][1] != "LANGUAGES":
        sys.exit("%s: the first record must be LANGUAGES" % path)
    language_list = records[0][2]
    languages = language_list.split(",")
    seen, per_language = set(), {}
    for number, tag, value in records:
        where = "%s:%d: %s" % (path, number, tag)
        if tag in seen:
            sys.exit(where + ": given twice")
        seen.add(tag)
        if len(tag) < 2:
            sys.exit(where + ": tags need two characters at least")
        if tag in FORBIDDEN:
            sys.exit(where + ": integrity/trial key, left out on purpose")
        if tag == "CHEAT" and value.strip() != "0":
            sys.exit(where + ": CHEAT stays absent or 0")
        if tag == "LANGUAGES" or "LNG_" in tag:
            continue
        suffix = tag[-2:]
        if suffix in language_list:
            # the reader treats this tag as language specific
            if tag[-3] != "_" or suffix not in languages:
                sys.exit(where + ": its last two letters look like a "
                         "language to the reader (%r)" % language_list)
            per_language.setdefault(tag[:-3], set()).add(suffix)
    for base, have in sorted(per_language.items()):
        missing = [lang for lang in languages if lang not in have]
        if missing:
            sys.exit("%s: %s has no %s text" % (path, base, ", ".join(missing)))


def main():
    source = sys.argv[1] if len(sys.argv) > 1 else SOURCE
    output = sys.argv[2] if len(sys.argv) > 2 else OUTPUT
    records = parse(source)
    check(records, source)
    data = bytearray()
    for _, tag, value in records:
        body = modified_utf8(tag + ": " + value)
        data += struct.pack(">H", len(body)) + body
    os.makedirs(os.path.dirname(output), exist_ok=True)
    with open(output, "wb") as f:
        f.write(data)
    print("%s: %d records, %d bytes" % (output, len(records), len(data)))


if __name__ == "__main__":
    main()
