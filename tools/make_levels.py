#!/usr/bin/env python3
"""Builds the level data from the text sources next to this file.

  boards.txt  -> src/main/resources/res/l.rbl   the 8 boards
  puzzles.txt -> src/main/resources/res/p.rbl   the 28 puzzle stages
  stages.txt  -> src/main/resources/res/walk.bin, arkada.bin  (40 rows each)

then runs check_levels.py on the result.  python3 stdlib only.

l.rbl:  byte 8, int offset[8], then record i at 33 + offset[i]:
        byte width, byte hidden rows, byte 0, three grids (top, middle, bottom),
        each byte w, byte h, w*h bytes column by column (x outer, y inner).
p.rbl:  byte 28, int offset[28], 2 bytes 0, then record i at 115 + offset[i]:
        byte board (0-based), byte moves, byte w, byte h, w*h bytes column by
        column laid over the bottom grid (254 = leave the board's cell;
        41, 43, 45, 47, 49, 51 = a block of colour 0..5 on the hexagon that
        starts at that cell).
*.bin:  big-endian shorts, each stage's values followed by -1.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res')

CELL = {'#': 255, '.': 254, 'X': 11, '|': 12, 'R': 4, 'L': 5, '=': 36}
COLOURS = 'RGBYPO'           # block colours 0..5 in puzzles.txt


def lines_of(name):
    """Lines of a source file without the comment lines ("# ...")."""
    for raw in open(os.path.join(HERE, name)):
        line = raw.rstrip('\n')
        if line.startswith('# ') or line.strip() == '#':
            continue
        yield line


def load_boards():
    boards, cur, part = [], None, None
    for line in lines_of('boards.txt'):
        words = line.split()
        if not words:
            continue
        if words[0] == 'board':
            cur = {'id': int(words[1]), 'hidden': int(words[3]), 'top': [], 'mid': [], 'bottom': []}
            boards.append(cur)
        elif words[0] in ('top', 'mid', 'bottom'):
            part = words[0]
        else:
            cur[part].append(words[0])
    for i, b in enumerate(boards, 1):
        assert b['id'] == i, 'boards out of order'
        widths = {len(r) for p in ('top', 'mid', 'bottom') for r in b[p]}
        assert len(widths) == 1, 'board %d: rows of different widths' % i
        b['width'] = widths.pop()
    assert len(boards) == 8
    return boards


def load_puzzles(boards):
    puzzles, cur = [], None
    for line in lines_of('puzzles.txt'):
        words = line.split()
        if not words:
            continue
        if words[0] == 'puzzle':
            head = dict(zip(words[2::2], words[3::2]))
            cur = {'n': int(words[1]), 'board': int(head['board']), 'moves': int(head['moves']),
                   'solve': line.split('solve', 1)[1].strip(), 'rows': []}
            puzzles.append(cur)
        else:
            cur['rows'].append(line.rstrip())
    for i, p in enumerate(puzzles, 1):
        assert p['n'] == i, 'puzzles out of order at %d' % i
        bottom = boards[p['board'] - 1]['bottom']
        rows = p['rows']
        assert len(rows) <= len(bottom), 'puzzle %d: taller than the bottom grid' % i
        pic = bottom[:len(bottom) - len(rows)] + rows
        over = []
        for y, (want, got) in enumerate(zip(bottom, pic)):
            assert len(got) == len(want), 'puzzle %d row %d: width %d, board %d' % (i, y, len(got), len(want))
            row, x = [], 0
            while x < len(got):
                ch = got[x]
                if ch in COLOURS:
                    assert got[x + 1] == ' ' and want[x:x + 2] == '..', 'puzzle %d: block %s at %d,%d' % (i, ch, x, y)
                    row += [41 + 2 * COLOURS.index(ch), 254]
                    x += 2
                    continue
                assert ch == want[x], 'puzzle %d row %d col %d: %r is %r on the board' % (i, y, x, ch, want[x])
                row.append(254)
                x += 1
            over.append(row)
        p['over'] = over                      # over[y][x]
    assert len(puzzles) == 28
    return puzzles


def load_stages():
    tables, cur = {}, None
    for line in lines_of('stages.txt'):
        words = line.split('#')[0].split()
        if not words:
            continue
        if words[0] in ('walk', 'arkada'):
            cur = tables[words[0]] = []
        else:
            cur.append([int(w) for w in words])
    return tables['walk'], tables['arkada']


def load_sources():
    boards = load_boards()
    walk, arkada = load_stages()
    return boards, load_puzzles(boards), walk, arkada


def grid_bytes(rows):
    w, h = len(rows[0]), len(rows)
    out = bytearray([w, h])
    for x in range(w):
        for y in range(h):
            out.append(CELL[rows[y][x]])
    return bytes(out)


def pack(records, header_pad):
    offs, body = [], b''
    for r in records:
        offs.append(len(body))
        body += r
    return bytes([len(records)]) + b''.join(struct.pack('>i', o) for o in offs) + bytes(header_pad) + body


def build():
    boards, puzzles, walk, arkada = load_sources()
    os.makedirs(RES, exist_ok=True)

    recs = []
    for b in boards:
        recs.append(struct.pack('>bbb', b['width'], b['hidden'], 0)
                    + grid_bytes(b['top']) + grid_bytes(b['mid']) + grid_bytes(b['bottom']))
    data = pack(recs, 0)
    assert len(data) == 33 + sum(map(len, recs))
    open(os.path.join(RES, 'l.rbl'), 'wb').write(data)

    recs = []
    for p in puzzles:
        over = p['over']
        w, h = len(over[0]), len(over)
        r = bytearray(struct.pack('>bbbb', p['board'] - 1, p['moves'], w, h))
        for x in range(w):
            for y in range(h):
                r.append(over[y][x])
        recs.append(bytes(r))
    data = pack(recs, 2)
    assert len(data) == 115 + sum(map(len, recs))
    open(os.path.join(RES, 'p.rbl'), 'wb').write(data)

    for name, rows in (('walk.bin', walk), ('arkada.bin', arkada)):
        out = b''
        for r in rows:
            assert -1 not in r
            out += struct.pack('>%dh' % (len(r) + 1), *(r + [-1]))
        open(os.path.join(RES, name), 'wb').write(out)


if __name__ == '__main__':
    build()
    sys.path.insert(0, HERE)
    import check_levels
    errs = check_levels.check('--search' in sys.argv)
    for e in errs:
        print('FAIL', e)
    print('built l.rbl, p.rbl, walk.bin, arkada.bin; %d problems' % len(errs))
    sys.exit(1 if errs else 0)
