#!/usr/bin/env python3
"""Write src/main/resources/dcn.bin from tools/dcn.txt.

dcn.bin is read by PayCodes: UTF-8 text, one "Key:value" per line, each line
ended by '\n' (PayCodes.lookupValue ignores a last line without one). The
values of DJSMSCode*, DJSMSDest*, DJFreeCode and DJFreeDest go through
PayCodes.decodeCode, which maps every character and drops the last one:

    decoded   0-2 -> 7-9, 3-9 -> 0-6, A-C -> X-Z, D-Z -> A-W, others unchanged

so this script writes the inverse of that map and one padding character.

Usage: python3 tools/make_dcn.py [SOURCE [OUTPUT]]
"""
import os
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE = os.path.join(ROOT, "tools", "dcn.txt")
OUTPUT = os.path.join(ROOT, "src", "main", "resources", "dcn.bin")

ENCODED_PREFIXES = ("DJSMSCode", "DJSMSDest", "DJFreeCode", "DJFreeDest")
PAD = "0"  # the character decodeCode drops


def encode_char(ch):
    if "7" <= ch <= "9":
        return chr(ord(ch) - 7)
    if "0" <= ch <= "6":
        return chr(ord(ch) + 3)
    if "X" <= ch <= "Z":
        return chr(ord(ch) - ord("X") + ord("A"))
    if "A" <= ch <= "W":
        return chr(ord(ch) + 3)
    return ch


def decode(text):
    """PayCodes.decodeCode, for the self-check."""
    out = []
    for ch in text[:-1]:
        if "0" <= ch <= "9":
            ch = chr(ord(ch) + (7 if ch <= "2" else -3))
        elif "A" <= ch <= "Z":
            ch = chr(ord(ch) + (ord("X") - ord("A") if ch <= "C" else -3))
        out.append(ch)
    return "".join(out)


def encode(value):
    return "".join(encode_char(ch) for ch in value) + PAD


def main():
    source = sys.argv[1] if len(sys.argv) > 1 else SOURCE
    output = sys.argv[2] if len(sys.argv) > 2 else OUTPUT
    lines = []
    with open(source, encoding="ascii") as f:
        for number, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            key, colon, value = line.partition(":")
            if not colon or not key or value != value.strip():
                sys.exit("%s:%d: expected 'Key:value'" % (source, number))
            if key.startswith(ENCODED_PREFIXES):
                plain, value = value, encode(value)
                assert decode(value) == plain, (key, plain)
            lines.append(key + ":" + value + "\n")
    os.makedirs(os.path.dirname(output), exist_ok=True)
    with open(output, "w", encoding="ascii", newline="") as f:
        f.writelines(lines)
    print("%s: %d lines" % (output, len(lines)))


if __name__ == "__main__":
    main()
