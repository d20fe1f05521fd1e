#!/usr/bin/env python3
"""Generate placeholder art: the sprite index /res/pic.ndx, its sheet
/res/p0.png, and the plain one-colour pictures /res/back1..8.png (level
backgrounds and gallery) and /res/l0..7.png (board previews of the endless
picker).

Everything here is a blank placeholder: each sprite frame is its own
rectangle of one colour in the sheet p0.png (a 1px darker border where the
frame is big enough), the six block colours told apart. Python 3 stdlib only.

pic.ndx, as SpriteBank.load reads it (big-endian, DataInputStream):
  int layers, int images, int frames;
  per layer: int images; per image: int frames;
  per frame: short x, y, w, h inside the image /res/p<image>.png
Here: one layer, one image (p0), NFRAMES frames.

Block size W: LevelBoard takes blockWidth = frameWidth(7), cellH = blockWidth,
cellW = blockWidth >> 1, so a block is W x W and a board column (half a block)
is W/2 wide. W = 20 fits a 240x320 screen.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))),
                   "src", "main", "resources", "res")

W = 20          # block size (frame 7 width); keep it even
NFRAMES = 200   # highest index the code draws is 196
SHEET_W = 256

# Block colours 0..5 (the six colours of play), 6 and 7 (cell & 7 may reach them).
BLOCK_RGB = [
    (220, 40, 40),    # 0 red
    (40, 180, 60),    # 1 green
    (50, 90, 230),    # 2 blue
    (240, 210, 40),   # 3 yellow
    (170, 60, 200),   # 4 purple
    (250, 140, 30),   # 5 orange
    (140, 90, 50),    # 6 brown (not dealt by the game)
    (128, 128, 128),  # 7 grey  (not dealt by the game)
]


def lighter(rgb, k=0.45):
    return tuple(int(c + (255 - c) * k) for c in rgb)


# Styles: solid = filled, 1px darker border; ring = 2px outline, clear inside;
# dot = clear frame with a filled square of half size in the middle;
# ring_l / ring_r = ring with a filled bar on the left / right side.
# index: (w, h, rgb, style, what)
FRAMES = {
    3:   (W, W, (255, 255, 255), "ring", "cursor ring over each of the six neighbours"),
    4:   (W, W, (255, 160, 0), "ring_r", "mover facing right (l.rbl value 4)"),
    5:   (W, W, (255, 160, 0), "ring_l", "mover facing left (l.rbl value 5)"),
    7:   (W, W, (100, 100, 100), "solid", "block size reference (blockWidth = its width)"),
    10:  (5, W, (70, 110, 150), "solid", "board side border, left and right"),
    11:  (W, W, (90, 80, 70), "solid", "wall tile for level data (W wide: follow it with 255)"),
    12:  (W // 2, W, (90, 80, 70), "solid", "half wall tile for level data (one column)"),
    34:  (10, 6, (70, 110, 150), "solid", "board top border tile"),
    36:  (W, W, (200, 200, 200), "ring", "mover track (l.rbl value 36)"),
    38:  (W, W, (255, 255, 255), "dot", "0x10 bonus mark over a block; flash"),
    39:  (W, W, (42, 58, 68), "solid", "board cell background"),
    56:  (W, W, (235, 235, 235), "solid", "0x20 joker block (anim 9)"),
    57:  (W, W, (255, 250, 190), "solid", "0x20 joker block highlighted (anim 10)"),
    58:  (W, W, (20, 20, 20), "dot", "0x08 bomb mark over a block (anim 1)"),
    59:  (W, W, (255, 90, 0), "ring", "explosion ring (anim 0)"),
    60:  (W, W, (255, 230, 60), "dot", "explosion core (anim 0)"),
    61:  (4, 4, (150, 200, 255), "solid", "drop particle, large (anim 2)"),
    62:  (3, 3, (150, 200, 255), "solid", "drop particle, medium (anim 2)"),
    63:  (2, 2, (150, 200, 255), "solid", "drop particle, small (anim 2)"),
    64:  (4, 4, (255, 230, 0), "solid", "cursor corner dot (anims 36..38)"),
    65:  (16, 16, (120, 190, 255), "solid", "HUD clock icon (anim 30)"),
    66:  (16, 16, (255, 200, 40), "solid", "HUD target icon (anim 31)"),
    67:  (6, 8, (60, 200, 80), "solid", "progress bar segment (anims 28, 29)"),
    68:  (6, 8, (200, 255, 200), "solid", "progress bar cap (anims 28, 29)"),
    69:  (20, 8, (255, 200, 40), "solid", "phrase title, small (anim 19)"),
    70:  (40, 14, (255, 200, 40), "solid", "phrase title, medium (anim 19)"),
    71:  (60, 20, (255, 200, 40), "solid", "phrase title, full (anim 19)"),
    72:  (4, 4, (255, 255, 120), "solid", "phrase star, small (anims 20, 21)"),
    73:  (6, 6, (255, 255, 120), "solid", "phrase star, medium (anims 20, 21)"),
    74:  (8, 8, (255, 255, 120), "solid", "phrase star, full (anims 20, 21)"),
    75:  (30, 30, (60, 170, 170), "solid", "menu ornament left, lit (anim 33)"),
    76:  (30, 30, (40, 120, 170), "solid", "menu ornament right (anim 34)"),
    77:  (30, 30, (60, 150, 210), "solid", "menu ornament right, lit (anim 34)"),
    78:  (6, 6, (240, 240, 255), "solid", "flake, large (anim 35)"),
    79:  (4, 4, (240, 240, 255), "solid", "flake, small (anim 35)"),
    80:  (96, 72, (30, 50, 60), "solid", "board preview background (anim 41)"),
    99:  (10, 4, (200, 50, 50), "solid", "danger line tile"),
    114: (8, 8, (255, 255, 120), "solid", "phrase star band tile"),
    135: (6, 18, (20, 40, 90), "solid", "stage label box, left cap"),
    136: (16, 18, (30, 60, 120), "solid", "stage label box, middle"),
    137: (6, 18, (20, 40, 90), "solid", "stage label box, right cap"),
    152: (240, 40, (25, 35, 70), "solid", "HUD panel (hudHeight = its height)"),
    159: (30, 30, (40, 140, 140), "solid", "menu ornament left (anim 33)"),
    167: (6, 4, (150, 150, 170), "solid", "scrollbar bottom cap"),
    169: (6, 4, (150, 150, 170), "solid", "scrollbar top cap"),
    173: (16, 16, (210, 60, 60), "solid", "right soft key icon"),
    176: (6, 8, (90, 90, 110), "solid", "scrollbar track"),
    177: (16, 16, (60, 180, 60), "solid", "left soft key icon"),
    182: (6, 12, (230, 230, 240), "solid", "scrollbar thumb"),
    188: (16, 16, (240, 150, 40), "solid", "left soft key icon: undo (puzzle mode)"),
    193: (12, 12, (230, 230, 230), "solid", "picker arrow left"),
    194: (12, 12, (230, 230, 230), "solid", "picker arrow right"),
    195: (12, 12, (255, 220, 0), "solid", "picker arrow left, pressed"),
    196: (12, 12, (255, 220, 0), "solid", "picker arrow right, pressed"),
}
# Blocks: 41 + 2a is colour a as drawn on the board, 40 + 2a the same colour
# highlighted (cursor neighbours, goal row of the level intro).
for _a, _rgb in enumerate(BLOCK_RGB):
    FRAMES[40 + 2 * _a] = (W, W, lighter(_rgb), "solid", "block colour %d, highlighted" % _a)
    FRAMES[41 + 2 * _a] = (W, W, _rgb, "solid", "block colour %d" % _a)

UNUSED = (8, 8, (255, 0, 255), "solid", "unused: magenta placeholder (one shared rectangle)")


def darker(rgb, k=0.6):
    return tuple(int(c * k) for c in rgb)


def paint(pix, sw, x0, y0, w, h, rgb, style):
    """Draw one frame into the RGBA pixel list pix (sheet width sw)."""
    edge = darker(rgb)

    def put(x, y, c):
        pix[(y0 + y) * sw + x0 + x] = c + (255,)

    for y in range(h):
        for x in range(w):
            border1 = x == 0 or y == 0 or x == w - 1 or y == h - 1
            border2 = x <= 1 or y <= 1 or x >= w - 2 or y >= h - 2
            if style == "solid":
                put(x, y, edge if border1 and w >= 4 and h >= 4 else rgb)
            elif style in ("ring", "ring_l", "ring_r"):
                bar = (style == "ring_l" and x < 5) or (style == "ring_r" and x >= w - 5)
                if border2 or (bar and h // 4 <= y < h - h // 4):
                    put(x, y, rgb)
            elif style == "dot":
                if w // 4 <= x < w - w // 4 and h // 4 <= y < h - h // 4:
                    ix, iy = x - w // 4, y - h // 4
                    iw, ih = w - 2 * (w // 4), h - 2 * (h // 4)
                    put(x, y, edge if ix in (0, iw - 1) or iy in (0, ih - 1) else rgb)
            else:
                raise ValueError(style)


def png(width, height, rows, alpha):
    """PNG bytes from rows of (r, g, b[, a]) tuples; colour type 6 or 2, 8 bit."""
    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = bytearray()
    for row in rows:
        raw.append(0)
        for px in row:
            raw.extend(px[:4] if alpha else px[:3])
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def solid_png(w, h, rgb):
    return png(w, h, [[rgb] * w] * h, False)


def layout():
    """Shelf-pack the frames; returns {index: (x, y, w, h)} and sheet height."""
    rects = {}
    x = y = shelf = 0
    order = sorted(FRAMES, key=lambda i: (-FRAMES[i][1], i)) + ["unused"]
    for key in order:
        w, h = (FRAMES[key] if key != "unused" else UNUSED)[:2]
        if x + w > SHEET_W:
            x, y, shelf = 0, y + shelf, 0
        rects[key] = (x, y, w, h)
        x += w
        shelf = max(shelf, h)
    return rects, y + shelf


def main():
    os.makedirs(OUT, exist_ok=True)
    rects, sheet_h = layout()
    pix = [(0, 0, 0, 0)] * (SHEET_W * sheet_h)
    for key, (x, y, w, h) in rects.items():
        _, _, rgb, style, _ = FRAMES[key] if key != "unused" else UNUSED
        paint(pix, SHEET_W, x, y, w, h, rgb, style)
    rows = [pix[r * SHEET_W:(r + 1) * SHEET_W] for r in range(sheet_h)]
    with open(os.path.join(OUT, "p0.png"), "wb") as f:
        f.write(png(SHEET_W, sheet_h, rows, True))

    ndx = struct.pack(">iii", 1, 1, NFRAMES) + struct.pack(">i", 1) + struct.pack(">i", NFRAMES)
    for i in range(NFRAMES):
        ndx += struct.pack(">hhhh", *rects[i if i in FRAMES else "unused"])
    with open(os.path.join(OUT, "pic.ndx"), "wb") as f:
        f.write(ndx)

    # Level backgrounds and gallery pictures, screen-sized, one colour each.
    backs = [(60, 30, 30), (30, 60, 30), (30, 30, 70), (70, 60, 20),
             (60, 30, 70), (20, 60, 70), (70, 40, 20), (50, 50, 50)]
    for n, rgb in enumerate(backs, 1):
        with open(os.path.join(OUT, "back%d.png" % n), "wb") as f:
            f.write(solid_png(240, 320, rgb))
    # Board previews for the endless-mode picker (BoardPicker), small.
    for n in range(8):
        with open(os.path.join(OUT, "l%d.png" % n), "wb") as f:
            f.write(solid_png(96, 72, lighter(BLOCK_RGB[n], 0.2)))


if __name__ == "__main__":
    main()
