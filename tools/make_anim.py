#!/usr/bin/env python3
"""Generate placeholder art: the animation table /res/anim.ani.

Each animation is a list of frames; each frame a list of parts (sprite frame
of /res/pic.ndx, x, y), a duration in ticks and up to four anchor points.
The table ANIMS below is the readable source. Sprite frame numbers are those
of make_sprites.py. Python 3 stdlib only.

anim.ani, as Animation.load reads it (big-endian, DataInputStream):
  int version, int count;
  per animation: short frames, short x, y, w, h (size; w and h are read
    by getWidthOf/getHeightOf);
  per frame: short left, top, width, height (bounding box), byte parts,
    byte duration, short offsetX, short offsetY, byte anchors,
    anchors x (x, y) -- bytes, or shorts when version bit 0 is set --,
    then per part: short frame, short x, short y.
Version 1 here: anchors are shorts (HUD label points exceed a byte).
"""
import math
import os
import struct
import sys

sys.dont_write_bytecode = True  # keep tools/ free of __pycache__
from make_sprites import FRAMES, OUT, UNUSED, W

VERSION = 1
H = W // 2  # one board column (cellW); a row is W high (cellH)


def F(parts, dur=1, anchors=()):
    """One frame: parts [(sprite, x, y)], duration, anchors [(x, y)]."""
    return (list(parts), dur, list(anchors))


def P(sprite, x=0, y=0):
    return (sprite, x, y)


def centred(sprite):
    w, h = FRAMES[sprite][:2]
    return P(sprite, -(w // 2), -(h // 2))


# --- cursor rotation (anims 37 clockwise, 38 counter-clockwise) -------------
# RotationAnimation.draw draws parts 0..3 of a frame and reads parts 4..9 as the places
# of the six neighbours, in the order RotationAnimation.start stores them:
# right, lower right, lower left, left, upper left, upper right
# (top-left corners relative to the centre cell's top-left corner).
RING = [(W, 0), (H, W), (-H, W), (-W, 0), (-H, -W), (H, -W)]
CORNERS = [(-2, -2), (W - 2, -2), (W - 2, W - 2), (-2, W - 2)]
ROT_FRAMES = 6


def rotation(step):
    """Frames of a rotation moving neighbour i to place i + step."""
    frames = []
    for k in range(ROT_FRAMES):
        t = k / ROT_FRAMES
        parts = []
        # parts 0..3: the corner dots turn a sixth of a turn with the ring
        for cx, cy in CORNERS:
            a = math.radians(60 * t * step)
            dx, dy = cx + 2 - W / 2, cy + 2 - W / 2
            parts.append(P(64, round(W / 2 + dx * math.cos(a) - dy * math.sin(a)) - 2,
                           round(W / 2 + dx * math.sin(a) + dy * math.cos(a)) - 2))
        # parts 4..9: the neighbours, on the way to the next place
        for i in range(6):
            x0, y0 = RING[i]
            x1, y1 = RING[(i + step) % 6]
            a0, a1 = math.atan2(y0, x0), math.atan2(y1, x1)
            da = (a1 - a0 + math.pi) % (2 * math.pi) - math.pi
            r = math.hypot(x0, y0) * (1 - t) + math.hypot(x1, y1) * t
            a = a0 + da * t
            parts.append(P(3, round(r * math.cos(a)), round(r * math.sin(a))))
        frames.append(F(parts))
    return frames


def bar(segments):
    """Progress bar: segments-1 segment parts, the last part is the cap
    (drawFramePartsClipped draws the last part's frame after the filling)."""
    seg_w = FRAMES[67][0]
    return [F([P(67, seg_w * i) for i in range(segments - 1)] + [P(68, seg_w * (segments - 1))])]


def vanish(a):
    """Colour a being cleared by a match: blinks between highlighted and normal."""
    return [F([P(40 + 2 * a)], 3), F([P(41 + 2 * a)], 3), F([P(40 + 2 * a)], 3), F([P(41 + 2 * a)], 3)]


def hud(*anchors):
    """HUD overlay: the panel (frame 152) at its top-left, label points as anchors."""
    return [F([P(152)], 1, anchors)]


UNUSED_ANIM = [F([P(0)])]  # ids nothing draws: one frame of the magenta placeholder

# id: (size (x, y, w, h) or None to take the parts' bounds, frames, what)
ANIMS = {
    0: (None, [F([P(59)], 3, [(1, 0)]), F([P(59), P(60)], 3, [(1, 0)]),
               F([P(60)], 3, [(0, 0)]), F([P(59)], 3, [(0, 0)])],
        "0x40 block blown by a bomb; anchor 1 x > 0 keeps the block drawn under it"),
    1: (None, [F([P(58)])], "0x08 bomb mark over a block; help icon %bm%"),
    2: (None, [F([centred(61)]), F([centred(62)]), F([centred(63)])],
        "drop particle (Mover, Precipitation), drawn at frame count - life"),
    3: (None, vanish(0), "colour 0 cleared by a match (0x80)"),
    4: (None, vanish(1), "colour 1 cleared"),
    5: (None, vanish(2), "colour 2 cleared"),
    6: (None, vanish(3), "colour 3 cleared"),
    7: (None, vanish(4), "colour 4 cleared"),
    8: (None, vanish(5), "colour 5 cleared"),
    9: (None, [F([P(56)])], "0x20 joker block; help icon %ac%"),
    10: (None, [F([P(57)])], "0x20 joker block next to the cursor (jokerLitSprite/marker)"),
    19: (None, [F([centred(69)], 2), F([centred(70)], 2), F([centred(71)], 2)],
         "phrase title, centred on the phrase line"),
    20: ((-4, -4, 8, 8), [F([centred(72)], 2), F([centred(73)], 2), F([centred(74)], 2)],
         "phrase star, right side"),
    21: ((-4, -4, 8, 8), [F([centred(72)], 2), F([centred(73)], 2), F([centred(74)], 2)],
         "phrase star, left side"),
    # HUD overlays (drawn at hudMargin, screenHeight - hudHeight). Anchors are
    # the places LevelBoard.renderBoard puts icons (top-left) and labels
    # (bottom-left of the text); the score is centred at the top, the soft key
    # icons sit in the bottom corners.
    22: (None, hud((4, 22), (4, 2), (4, 12), (4, 12)),
         "HUD, timed modes: 1 clock + 2 target (both), 3 clock alone, 4 target alone"),
    23: (None, hud((24, 36)), "HUD, puzzle: 1 moves label"),
    24: (None, hud((8, 10)), "HUD, goal colour: 1 goal block"),
    25: (None, hud((4, 10), (54, 10), (26, 30), (76, 30)),
         "HUD, two bonus colours: 1, 2 blocks; 3, 4 labels"),
    26: (None, hud((8, 16)), "HUD, clear the board: 1 progress bar (anim 29)"),
    27: (None, hud(), "HUD, endless"),
    28: (None, bar(10), "score progress bar (part count = barParts)"),
    29: (None, bar(10), "blocks progress bar (part count = barParts)"),
    30: (None, [F([P(65)], 1, [(20, 16)])], "HUD clock icon; anchor 1 = timer label"),
    31: (None, [F([P(66)], 1, [(20, 4)])], "HUD target icon; anchor 1 = progress bar"),
    32: (None, hud((8, 10), (30, 30)), "HUD, one bonus colour: 1 block, 2 label"),
    33: (None, [F([P(159)]), F([P(75)]), F([P(159)]), F([P(75)])],
         "menu ornament, bottom left (Precipitation)"),
    34: (None, [F([P(76)]), F([P(77)]), F([P(76)]), F([P(77)])],
         "menu ornament, bottom right (Precipitation)"),
    35: (None, [F([centred(79)]), F([centred(78)]), F([centred(79)]), F([centred(78)])],
         "menu flake (Precipitation.flakeIndex)"),
    36: ((0, 0, W, W), [F([P(64, x, y) for x, y in CORNERS])],
         "cursor centre, selected (drawn with all parts)"),
    37: ((0, 0, W, W), rotation(1), "cursor rotating clockwise (dir 1): parts 0..3 drawn, 4..9 neighbour places"),
    38: ((0, 0, W, W), rotation(-1), "cursor rotating counter-clockwise: parts 0..3 drawn, 4..9 neighbour places"),
    39: ((-16, 0, 12, 12), [F([P(193, -16)], 6), F([P(193, -18)], 6)],
         "picker arrow left: part 0 x is the arrow's offset from the preview"),
    40: ((4, 0, 12, 12), [F([P(194, 4)], 6), F([P(194, 6)], 6)],
         "picker arrow right"),
    41: ((0, 0, 96, 72), [F([P(80), P(41 + 2 * (i % 6), 8 + 10 * i, 26)]) for i in range(8)],
         "board previews 0..7 (used when /res/l<n>.png is missing)"),
}
COUNT = 42


def size_of(sprite):
    return (FRAMES[sprite] if sprite in FRAMES else UNUSED)[:2]


def bounds(parts):
    if not parts:
        return (0, 0, 0, 0)
    x0 = min(x for s, x, y in parts)
    y0 = min(y for s, x, y in parts)
    x1 = max(x + size_of(s)[0] for s, x, y in parts)
    y1 = max(y + size_of(s)[1] for s, x, y in parts)
    return (x0, y0, x1 - x0, y1 - y0)


def main():
    out = struct.pack(">ii", VERSION, COUNT)
    for n in range(COUNT):
        size, frames, _ = ANIMS.get(n, (None, UNUSED_ANIM, "unused"))
        if size is None:
            size = bounds([p for parts, _, _ in frames for p in parts])
        out += struct.pack(">hhhhh", len(frames), *size)
        for parts, dur, anchors in frames:
            out += struct.pack(">hhhh", *bounds(parts))
            out += struct.pack(">bbhhb", len(parts), dur, 0, 0, len(anchors))
            for ax, ay in anchors:
                out += struct.pack(">hh" if VERSION & 1 else ">bb", ax, ay)
            for s, x, y in parts:
                out += struct.pack(">hhh", s, x, y)
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "anim.ani"), "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
