#!/usr/bin/env python3
"""Generate placeholder sounds: /res/Down .. /res/Menu, the eleven
sounds of GameResources.resourcePaths (index = Menu.pushKey sound number),
as tiny Standard MIDI Files (format 0, one track, a few notes of a piano).
These are blank placeholders. Python 3 stdlib only.

They are meant for SMTYPE 0, read as MIDI: SoundManager opens resourcePaths[i]
as it stands with the content type "audio/midi".
"""
import os
import struct
import sys

sys.dont_write_bytecode = True  # keep tools/ free of __pycache__
from make_sprites import OUT

EXT = ""  # the game opens /res/<name> as it stands; SMTYPE 0 names the format (MIDI)
TPQ = 96  # ticks per quarter note; tempo 500000 us per quarter: 1 tick ~ 5 ms

# index, name, notes as (MIDI key, length in ticks)
SOUNDS = [
    (0, "Down", [(48, 12)]),                                  # a block lands
    (1, "Effect", [(72, 12), (79, 12)]),                      # phrase
    (2, "Rotate", [(67, 8)]),                                 # cursor rotates
    (3, "Vanish", [(76, 10), (72, 10)]),                      # blocks cleared
    (4, "Bomb", [(36, 24)]),                                  # bomb
    (5, "Bonus", [(84, 8), (88, 8), (91, 8)]),                # joker / bonus
    (6, "Click", [(96, 4)]),                                  # menu click
    (7, "GameWin", [(60, 24), (64, 24), (67, 24), (72, 48)]),
    (8, "Lose", [(60, 24), (56, 24), (52, 48)]),
    (9, "Win", [(67, 24), (72, 48)]),
    (10, "Menu", [(60, 48), (64, 48), (67, 48), (64, 48)]),   # menu music (looped)
]


def varlen(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def midi(notes):
    ev = varlen(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big")   # tempo
    ev += varlen(0) + b"\xc0\x00"                                    # piano
    for key, length in notes:
        ev += varlen(0) + bytes([0x90, key, 100]) + varlen(length) + bytes([0x80, key, 0])
    ev += varlen(0) + b"\xff\x2f\x00"                                # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, TPQ)
            + b"MTrk" + struct.pack(">I", len(ev)) + ev)


def main():
    os.makedirs(OUT, exist_ok=True)
    for _, name, notes in SOUNDS:
        with open(os.path.join(OUT, name + EXT), "wb") as f:
            f.write(midi(notes))


if __name__ == "__main__":
    main()
