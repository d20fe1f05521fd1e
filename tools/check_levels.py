#!/usr/bin/env python3
"""Reads the level files back the way the game does and checks them.

l.rbl / p.rbl are decoded at the record positions LevelBoard.startLevel uses, the
board is assembled as startLevel assembles it (top grid, the middle grid
repeated, the bottom grid), and the puzzle rules are LevelBoard's, ported
line for line: rotateLeft/rotateRight around the cursor, dropBlocks (a block
slides one row down-left or down-right while that hexagon is empty, left
first in the puzzle mode), scanMatches (rows and both diagonals, with the
same scan ranges), checkLevelEnd (cleared board wins; all colours under
three, or no moves left, loses).

  python3 tools/check_levels.py            check every stage and board
  python3 tools/check_levels.py --search   also search each puzzle for its
                                           fewest moves (slow for big ones)
Exit status 1 when a check fails.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res')
WALL, EMPTY, LEFT_HALF = -1, -2, -3
LEVEL_BLOCK_COUNTS = [14, 17, 13, 17, 13, 17, 13, 12]    # LevelBoard.levelBlockCounts
CELL = 20          # block size of the placeholder art (frame 7), for the danger line
SCREEN_MID = 6     # middle rows on a 240x320 screen: (320 - 40 - 20 - 120) / 20, less one


def is_block(v):
    return v <= -100           # the right half of a block: -100 - colour


# ----------------------------------------------------------------- readers

def read_grid(data, pos):
    w, h = data[pos], data[pos + 1]
    pos += 2
    g = []
    for _ in range(w):
        col = []
        for _ in range(h):
            v = data[pos]
            pos += 1
            col.append(-1 if v == 255 else -2 if v == 254 else v)
        g.append(col)
    return g, pos


def read_board(l_rbl, layout):
    """l.rbl record: as startLevel: skip 4*layout+1, int, skip 29-n+int."""
    (off,) = struct.unpack('>i', l_rbl[4 * layout + 1:4 * layout + 5])
    pos = 33 + off
    width, hidden = struct.unpack('>bb', l_rbl[pos:pos + 2])
    pos += 3
    top, pos = read_grid(l_rbl, pos)
    mid, pos = read_grid(l_rbl, pos)
    bot, pos = read_grid(l_rbl, pos)
    return width, hidden, top, mid, bot


def read_puzzle(p_rbl, stage):
    (off,) = struct.unpack('>i', p_rbl[4 * (stage - 1) + 1:4 * (stage - 1) + 5])
    pos = 115 + off
    layout, moves, w, h = struct.unpack('>bbbb', p_rbl[pos:pos + 4])
    pos += 4
    over = [[p_rbl[pos + x * h + y] for y in range(h)] for x in range(w)]
    return layout, moves, over


def read_rows(path):
    data = open(path, 'rb').read()
    vals = struct.unpack('>%dh' % (len(data) // 2), data)
    rows, row = [], []
    for v in vals:
        if v == -1:
            rows.append(row)
            row = []
        else:
            row.append(v)
    if row:
        rows.append(row)
    return rows


# ------------------------------------------------------------------- board

class Board:
    """grid[x][y] as LevelBoard.grid; a block is -3 at x and -100-colour at x+1."""

    def __init__(self, l_rbl, layout, mid_count, overlay=None):
        width, hidden, top, mid, bot = read_board(l_rbl, layout)
        assert len(top) == len(mid) == len(bot) == width, 'grid widths differ'
        if overlay is not None:                       # mode 0: p.rbl over the bottom grid
            for x in range(len(overlay)):
                for y in range(len(overlay[0])):
                    if overlay[x][y] < 254:
                        bot[x][y] = overlay[x][y]
        th, mh, bh = len(top[0]), len(mid[0]), len(bot[0])
        board_height = th + bh + mid_count * mh
        self.top_h = th
        self.left_edge = th
        self.top_row = board_height - hidden
        self.width, self.height = width, board_height
        g = [[0] * board_height for _ in range(width)]
        for x in range(width):
            for y in range(th):
                g[x][y] = top[x][y]
            for m in range(mid_count):
                for y in range(mh):
                    g[x][th + m * mh + y] = mid[x][y]
        scan = th + mid_count * mh
        self.counts = [0] * 6
        self.movers = []
        for layer, y0 in ((top, 0), (mid, th), (bot, scan)):
            for x in range(width):
                for y in range(len(layer[0])):
                    if layer[x][y] in (4, 5):
                        self.movers.append((x, y0 + y, layer[x][y]))
        if overlay is not None:
            self.top_row -= 1
            self.bottom_row = None
            for y in range(bh):
                x = 0
                while x < width:
                    v = bot[x][y]
                    g[x][scan + y] = v
                    if v in (41, 43, 45, 47, 49, 51):
                        c = (v - 41) >> 1
                        g[x][scan + y] = LEFT_HALF
                        g[x + 1][scan + y] = -100 - c
                        x += 1
                        self.counts[c] += 1
                        self.bottom_row = scan + y
                    x += 1
        else:
            for x in range(width):
                for y in range(bh):
                    g[x][scan + y] = bot[x][y]
            self.bottom_row = board_height - 1
            while self.bottom_row >= 0 and not any(g[x][self.bottom_row] < -1 for x in range(width)):
                self.bottom_row -= 1
        self.g = g
        self.flip = True
        for x in range(width):
            if g[x][self.bottom_row] < -1:
                self.flip = (x & 1) == (self.bottom_row & 1)
                break

    # LevelBoard.cellOffset
    def pdir(self, x, y):
        if (y & 1) == 0:
            if (x & 1) == 0:
                return 0 if self.flip else 1
            if not self.flip:
                return 0
        else:
            if (x & 1) == 0:
                return 1 if self.flip else 0
            if self.flip:
                return 0
        return -1

    def is_hex(self, x, y):
        return self.pdir(x, y) == 0

    def pair(self, x, y):                                    # isBoardCell
        g = self.g
        return 0 <= x and x + 1 < self.width and 0 <= y < self.height and g[x][y] < -1 and g[x + 1][y] < -1

    def cursors(self):
        """Every cursor centre ringFit accepts."""
        out = []
        for y in range(self.top_row + 1, self.height):
            for x in range(self.width):
                if self.is_hex(x, y) and all(self.pair(x + dx, y + dy) for dx, dy in RING):
                    out.append((x, y))
        return out

    def key(self):
        return tuple(tuple(c) for c in self.g)

    def copy(self):
        b = object.__new__(Board)
        b.__dict__.update(self.__dict__)
        b.g = [c[:] for c in self.g]
        b.counts = self.counts[:]
        return b

    # ------------------------------------------------ rotation and cascade
    def swap(self, x1, y1, x2, y2):
        g, w, h = self.g, self.width, self.height
        if not (0 <= x1 and x1 + 1 < w and 0 <= y1 < h and 0 <= x2 and x2 + 1 < w and 0 <= y2 < h):
            return
        g[x1][y1], g[x2][y2] = g[x2][y2], g[x1][y1]
        g[x1 + 1][y1], g[x2 + 1][y2] = g[x2 + 1][y2], g[x1 + 1][y1]

    def rotate_left(self, x, y):           # key LEFT: the ring turns counter-clockwise
        s = self.swap
        s(x + 1, y - 1, x + 2, y); s(x + 2, y, x + 1, y + 1); s(x + 1, y + 1, x - 1, y + 1)
        s(x - 1, y + 1, x - 2, y); s(x - 2, y, x - 1, y - 1)

    def rotate_right(self, x, y):          # key RIGHT: clockwise
        s = self.swap
        s(x + 1, y - 1, x - 1, y - 1); s(x - 1, y - 1, x - 2, y); s(x - 2, y, x - 1, y + 1)
        s(x - 1, y + 1, x + 1, y + 1); s(x + 1, y + 1, x + 2, y)

    def drop_pass(self, left_first=True):                     # dropBlocks
        g, moved = self.g, False
        for row in range(self.bottom_row - 1, -1, -1):
            col = self.pdir(0, row)
            if col < 0:
                col += 2
            while col < self.width - 1:
                cur, cz = g[col][row], g[col + 1][row]
                if cur == LEFT_HALF and is_block(cz):
                    assert col >= 1 and col + 2 < self.width, 'block at the grid edge'
                    lb, mb, rb, r2 = g[col - 1][row + 1], g[col][row + 1], g[col + 1][row + 1], g[col + 2][row + 1]
                    fall = True
                    if lb == EMPTY and mb == EMPTY and (left_first or not (rb == EMPTY and r2 == EMPTY)):
                        g[col - 1][row + 1], g[col][row + 1] = cur, cz
                    elif rb == EMPTY and r2 == EMPTY:
                        g[col + 1][row + 1], g[col + 2][row + 1] = cur, cz
                    else:
                        fall = False
                    if fall:
                        moved = True
                        g[col][row] = g[col + 1][row] = EMPTY
                col += 2
        return moved

    def _mark(self, marks, x, y, dx, dy, n):                  # clearRun
        for _ in range(n):
            if 0 <= x and x + 1 < self.width and 0 <= y < self.height:
                if self.g[x][y] == LEFT_HALF and is_block(self.g[x + 1][y]):
                    marks.add((x, y))
            x += dx
            y += dy

    def scan(self):                                           # scanMatches + scanDiagonals
        g, w, marks = self.g, self.width, set()
        for row in range(self.bottom_row, -1, -1):
            col = self.pdir(0, row)
            if col < 0:
                col += 2
            cnt, kind = 0, None
            while col < w - 1:
                a, b = g[col][row], g[col + 1][row]
                if a != LEFT_HALF or not is_block(b):
                    if cnt >= 3:
                        self._mark(marks, col - 2, row, -2, 0, cnt)
                    cnt, kind = 0, None
                elif kind is None or b != kind:
                    if cnt >= 3:
                        self._mark(marks, col - 2, row, -2, 0, cnt)
                    cnt, kind = 1, b
                else:
                    cnt += 1
                col += 2
            if cnt >= 3:
                self._mark(marks, col - 2, row, -2, 0, cnt)
        shift = self.bottom_row - self.left_edge
        for step in (1, -1):
            if step == 1:
                start = self.pdir(-shift, 0)
                sx = -shift + (start + 2 if start < 0 else start)
                starts = range(sx, w - 1, 2)
            else:
                start = self.pdir(w + shift, 0)
                sx = w + shift + (start + 2 if start < 0 else start)
                starts = range(sx, -1, -2)
            for x0 in starts:
                x, cnt, kind = x0, 0, None
                for y in range(0, self.bottom_row + 2):
                    ok = 0 <= x and x + 1 < w and y < self.height and g[x][y] == LEFT_HALF and is_block(g[x + 1][y])
                    if ok and (kind is None or g[x + 1][y] == kind):
                        cnt, kind = cnt + 1, g[x + 1][y]
                    else:
                        if cnt >= 3:
                            self._mark(marks, x - step, y - 1, -step, -1, cnt)
                        cnt, kind = (1, g[x + 1][y]) if ok else (0, None)
                    x += step
        return marks

    def settle(self):
        """After a move: drop, scan, remove, repeat, as states 6 and 5 do."""
        while True:
            while self.drop_pass():
                pass
            marks = self.scan()
            if not marks:
                return
            for x, y in marks:
                self.counts[-100 - self.g[x + 1][y]] -= 1
                self.g[x][y] = self.g[x + 1][y] = EMPTY

    def cleared(self):
        return sum(self.counts) == 0

    def dead(self):
        """checkLevelEnd's loss (every colour left has fewer than three), or a
        colour stuck below three (it can never be cleared)."""
        return any(0 < c < 3 for c in self.counts)

    def move(self, x, y, turns):
        """One move: the cursor at x,y, turns > 0 presses LEFT, < 0 RIGHT."""
        for _ in range(abs(turns)):
            (self.rotate_left if turns > 0 else self.rotate_right)(x, y)
        self.settle()

    def deal(self, count):
        """startLevel's first blocks (modes 1-3): up to 70 % of the cells from
        the movers' row down, filled row by row from the bottom; returns the
        highest row that got a block."""
        max_row = max(y for _, y, _ in self.movers)
        total = sum(1 for y in range(max_row, self.bottom_row + 1)
                    for x in range(self.width) if self.g[x][y] < -1) >> 1
        count = min(count, total * 70 // 100)
        top = self.bottom_row + 1
        row = self.bottom_row
        while row > max_row and count > 0:
            x = self.pdir(0, row)
            if x < 0:
                x += 2
            while x < self.width and count > 0:
                if self.pair(x, row):
                    self.g[x][row], self.g[x + 1][row] = LEFT_HALF, -100
                    count -= 1
                    top = row
                x += 2
            row -= 1
        return top

    def stable(self):
        b = self.copy()
        return not b.drop_pass() and not b.scan()

    def hexmap(self, rows=None):
        out = []
        for y in (rows or range(self.height)):
            s = ''
            x = 0
            while x < self.width:
                v = self.g[x][y]
                if v == LEFT_HALF and x + 1 < self.width and is_block(self.g[x + 1][y]):
                    s += 'RGBYPO'[-100 - self.g[x + 1][y]] + ' '
                    x += 2
                    continue
                if self.is_hex(x, y) and self.pair(x, y):
                    s += 'o '
                    x += 2
                    continue
                s += {WALL: '#', EMPTY: '.', 4: 'R', 5: 'L', 36: '=', 11: 'X', 12: '|'}.get(v, '?')
                x += 1
            out.append(s)
        return '\n'.join(out)


RING = ((-2, 0), (2, 0), (-1, -1), (1, -1), (-1, 1), (1, 1))


def search(board, moves, limit=400000):
    """Fewest moves that clear the board (None if not within moves)."""
    frontier, seen = [board], {board.key()}
    for depth in range(1, moves + 1):
        nxt = []
        for b in frontier:
            for (x, y) in b.cursors():
                ring = [(b.g[x + dx][y + dy], b.g[x + dx + 1][y + dy]) for dx, dy in RING]
                if sum(1 for a, _ in ring if a == LEFT_HALF) == 0:
                    continue
                for t in (1, 2, 3, -2, -1):
                    c = b.copy()
                    c.move(x, y, t)
                    if c.cleared():
                        return depth
                    k = c.key()
                    if k in seen or c.dead():
                        continue
                    seen.add(k)
                    nxt.append(c)
                    if len(seen) > limit:
                        return '>%d?' % depth
        frontier = nxt
    return None


# ------------------------------------------------------------------ checks

def parse_solution(text):
    """'8,2 L; 6,1 R2' -> [(x, rows above the floor, turns)]"""
    out = []
    for part in text.split(';'):
        pos, turn = part.split()
        x, up = pos.split(',')
        n = int(turn[1:] or 1)
        out.append((int(x), int(up), n if turn[0] == 'L' else -n))
    return out


def check(do_search=False, mid_counts=(0, 1, 4)):
    sys.path.insert(0, HERE)
    import make_levels as ml
    l_rbl = open(os.path.join(RES, 'l.rbl'), 'rb').read()
    p_rbl = open(os.path.join(RES, 'p.rbl'), 'rb').read()
    errors = []
    boards, puzzles, walk, arkada = ml.load_sources()

    # boards: every mode needs a cursor place, walls at the grid's edges, a
    # floor, and movers on tracks that end over the well
    for layout in range(8):
        for mc in mid_counts:
            b = Board(l_rbl, layout, mc)
            name = 'board %d (mid x%d)' % (layout + 1, mc)
            if not b.cursors():
                errors.append(name + ': no cursor position')
            if not 1 <= len(b.movers) <= 4:
                errors.append(name + ': %d movers' % len(b.movers))
            for x, y, kind in b.movers:
                step = 2 if kind == 4 else -2
                col = x + step
                while b.g[col][y] == 36:          # the opening: the two cells after the track
                    col += step
                if not (b.g[col][y] == EMPTY and b.g[col + 1][y] == EMPTY):
                    errors.append(name + ': mover at %d has no opening after its track' % x)
                if not (b.g[col][y + 1] == EMPTY and b.g[col + 1][y + 1] == EMPTY):
                    errors.append(name + ': mover at %d drops onto no well' % x)
            for y in range(b.height):
                for x in (0, 1, b.width - 2, b.width - 1):
                    if b.g[x][y] == EMPTY and y > 0:
                        errors.append(name + ': playfield at the grid edge')
            if any(b.g[x][b.height - 1] < -1 for x in range(b.width)):
                errors.append(name + ': no floor row')

    # puzzles: decode p.rbl, rebuild as mode 0 does, replay the solution
    for n, pz in enumerate(puzzles, 1):
        layout, moves, over = read_puzzle(p_rbl, n)
        for mc in mid_counts:
            b = Board(l_rbl, layout, mc, over)
            name = 'puzzle %d (mid x%d)' % (n, mc)
            if b.bottom_row is None:
                errors.append(name + ': no blocks')
                continue
            if not b.stable():
                errors.append(name + ': the start position moves or matches')
            if b.dead():
                errors.append(name + ': a colour has fewer than three blocks')
            base = b.height - 1                       # the floor row
            sol = parse_solution(pz['solve'])
            if len(sol) > moves:
                errors.append(name + ': solution longer than the move limit')
            cur = set(b.cursors())
            for x, up, t in sol:
                if (x, base - up) not in cur:
                    errors.append(name + ': cursor %d,%d is not a cursor place' % (x, up))
                    break
                b.move(x, base - up, t)
                cur = set(b.cursors())
            if not b.cleared():
                errors.append(name + ': solution leaves\n' + b.hexmap(range(b.height - 7, b.height)))
        if do_search:
            b = Board(l_rbl, layout, 1, over)
            print('puzzle %2d: moves %d, fewest %s' % (n, moves, search(b, moves)))

    # the blocks startLevel deals at the start (walk, arkada; endless deals
    # levelBlockCounts with danger 7) must lie below the danger line on a
    # 240x320 screen (mid x6), and the line must sit below the movers
    starts = [(i + 1, n, 7, 'endless board %d' % (i + 1)) for i, n in enumerate(LEVEL_BLOCK_COUNTS)]
    starts += [(r[0], r[3], r[5], 'walk row %d' % i) for i, r in enumerate(walk, 1)]
    starts += [(r[0], r[3], r[5], 'arkada row %d' % i) for i, r in enumerate(arkada, 1)]
    for board_id, count, danger, name in starts:
        b = Board(l_rbl, board_id - 1, SCREEN_MID)
        top = b.deal(count)
        if top <= b.bottom_row - danger:
            errors.append('%s: the %d first blocks reach row %d, over the danger line' % (name, count, top))
        if (b.height - danger - 1) * CELL <= max(y for _, y, _ in b.movers) * CELL + CELL:
            errors.append('%s: the danger line would sit on the movers (dangerRows is then 0)' % name)

    # walk / arkada rows
    for fname, rows, want in (('walk.bin', walk, 12), ('arkada.bin', arkada, 8)):
        got = read_rows(os.path.join(RES, fname))
        if got != rows:
            errors.append(fname + ': does not read back as its source')
        if len(got) != 40:
            errors.append(fname + ': %d rows' % len(got))
        for i, r in enumerate(got, 1):
            if len(r) != want:
                errors.append('%s row %d: %d values' % (fname, i, len(r)))
                continue
            if not 1 <= r[0] <= 8 or not 3 <= r[1] <= 6 or r[2] < 1 or r[5] < 1:
                errors.append('%s row %d: board/colours/speed/danger out of range' % (fname, i))
            if fname == 'walk.bin':
                if r[6] > r[1] or (r[8] and r[8] > r[1]) or (r[10] and r[10] > r[1]):
                    errors.append('walk row %d: goal colour above the colour count' % i)
            elif r[7] <= 0 and r[6] <= 0:
                errors.append('arkada row %d: neither a score nor a time' % i)
    return errors


if __name__ == '__main__':
    errs = check('--search' in sys.argv)
    for e in errs:
        print('FAIL', e)
    print('%d problems' % len(errs))
    sys.exit(1 if errs else 0)
