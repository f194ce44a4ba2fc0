#!/usr/bin/env python3
"""Generate the sprite-sheet / font containers and placeholder pictures.

Run from the repository root:  python3 tools/make_sheets.py
Output goes to src/main/resources.  Standard library only; the output is
byte-identical from run to run.  Every pixel here is drawn by this script.

Container (.dat) layout, read by SpriteSheet.loadFont / parseData / loadImage:
  u16 N, u32 offset[N], payload.  Chunk 0 = sprite data, chunk 1.. = PNGs.
Sprite data: 6 zero bytes, modules, part refs, frames, anim-frames, anims
(all little-endian, see /work/shared/design/resources.md section 2.2).
"""
import os
import struct
import unicodedata
import zlib

OUT = os.path.join('src', 'main', 'resources')

# Palette of the game (SudokuCanvas.palette) and SpriteSheet.hashKeys.  A font
# PNG patched by SpriteSheet.loadImage gets palette[id] as colour 0 and
# hashKeys[id] as the PLTE CRC, which is only right if colour 1 is FF00FF.
PALETTE = [0xFFFFFF, 0xFF9D96, 0xCFDB99, 0xFF6C60, 0xA8E37A, 0xFFDFDC, 0xFFBEB9, 0x7F7F7F,
           0x000000, 0x638E29, 0xBD2800, 0xCDB0A8, 0x1287FF, 0x77DD77, 0x646665, 0x555555,
           0xF78631, 0x999999, 0x106373, 0xB5C584, 0xDE0000, 0x249758, 0x106496, 0xB7C864]
HASH_KEYS = [-967309282, 1669633210, -399626584, -1243765716, -1471935269, -1256314934,
             498368006, -2074666385, 922575535, 1802629404, 1628964545, 59987515,
             -1524585652, -1487438821, -1089295809, 1721648320, 1213960696, 281726571,
             -1842126117, 1060415150, 516497392, -950011454, -1045295167, 1544782380]
KEY = 0xFF00FF          # transparent second palette entry of patched fonts


def rgb(c):
    return bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))


for _i, _c in enumerate(PALETTE):
    assert zlib.crc32(b'PLTE' + rgb(_c) + rgb(KEY)) == HASH_KEYS[_i] & 0xFFFFFFFF, _i


# ----------------------------------------------------------------------------- PNG

def chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data +
            struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(width, height, rows, colour_type, depth=8, plte=None, trns=None, pre=b''):
    """rows: list of bytes objects, one per scanline, already packed."""
    raw = b''.join(b'\0' + r for r in rows)
    out = b'\x89PNG\r\n\x1a\n'
    out += chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, depth, colour_type, 0, 0, 0))
    out += pre
    if plte is not None:
        out += chunk(b'PLTE', plte)
    if trns is not None:
        out += chunk(b'tRNS', trns)
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    out += chunk(b'IEND', b'')
    return out


def font_png(bitmap, width, height, ru=False):
    """1-bit indexed PNG, index 0 = ink (black, patched at load time),
    index 1 = FF00FF made transparent.  PLTE data starts at byte 41, or at 94
    for the _ru sheets, which get a 53-byte tEXt chunk before PLTE."""
    rows = []
    for y in range(height):
        bits = 0
        row = bytearray()
        for x in range(width):
            bits = (bits << 1) | (0 if bitmap[y][x] else 1)
            if x % 8 == 7:
                row.append(bits)
                bits = 0
        if width % 8:
            row.append(bits << (8 - width % 8))
        rows.append(bytes(row))
    pre = b''
    if ru:
        pre = chunk(b'tEXt', b'Comment\0' + b'Russian sheet layout: PLTE at 94.'.ljust(33))
        assert len(pre) == 53
    data = png(width, height, rows, 3, 1, rgb(0) + rgb(KEY), b'\xff\x00', pre)
    p = 94 if ru else 41
    assert data[p - 4:p] == b'PLTE' and data[p - 8:p - 4] == b'\0\0\0\6'
    return data


def rgba_png(img):
    """img: list of rows of 0xAARRGGBB ints.  Written as RGB when opaque."""
    opaque = all((c >> 24) == 255 for row in img for c in row)
    rows = []
    for row in img:
        b = bytearray()
        for c in row:
            b += rgb(c)
            if not opaque:
                b.append((c >> 24) & 255)
        rows.append(bytes(b))
    return png(len(img[0]), len(img), rows, 2 if opaque else 6)


def indexed_png(img, colours):
    """img: rows of palette indices; colours: list of 0xAARRGGBB."""
    plte = b''.join(rgb(c) for c in colours)
    alpha = bytes((c >> 24) & 255 for c in colours)
    while alpha and alpha[-1] == 255:
        alpha = alpha[:-1]
    return png(len(img[0]), len(img), [bytes(r) for r in img], 3, 8, plte, alpha or None)


# ----------------------------------------------------------------------------- container

class Sheet:
    """Modules (rectangles of the PNG), frames (lists of parts) and animations."""

    def __init__(self):
        self.modules = []       # (x, y, w, h)
        self.frames = []        # list of [(module, dx, dy)]
        self.anims = []         # list of [(frame, duration)]

    def module(self, x, y, w, h):
        assert 0 <= x < 256 and 0 <= y < 256 and 0 <= w < 256 and 0 <= h < 256
        self.modules.append((x, y, w, h))
        return len(self.modules) - 1

    def data(self):
        refs = [p for f in self.frames for p in f]
        out = bytearray(6)
        out += struct.pack('<H', len(self.modules))
        for m in self.modules:
            out += bytes(m)
        out += struct.pack('<H', len(refs))
        for m, dx, dy in refs:
            out += struct.pack('<Bbbx', m, dx, dy)
        out += struct.pack('<H', len(self.frames))
        first = 0
        for f in self.frames:
            out += struct.pack('<BxH', len(f), first if f else 0)
            first += len(f)
        out += bytes(4 * len(self.frames))
        steps = [s for a in self.anims for s in a]
        out += struct.pack('<H', len(steps))
        for frame, duration in steps:
            out += struct.pack('<Bb3x', frame, duration)
        out += struct.pack('<H', len(self.anims))
        first = 0
        for a in self.anims:
            out += struct.pack('<BxH', len(a), first)
            first += len(a)
        return bytes(out)


def container(sheet, pngs):
    """N = chunks + 1 offsets: every chunk start, then the end (offset[k+1]
    bounds chunk k; loadFont reads offset[2] even for one PNG)."""
    chunks = [sheet.data()] + list(pngs)
    offsets, pos = [0], 0
    for c in chunks:
        pos += len(c)
        offsets.append(pos)
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(chunks)


# ----------------------------------------------------------------------------- glyphs
# Two hand-drawn bitmap fonts: '#' = ink.  SMALL is 5 rows high (3 px wide for
# most glyphs), BIG is 7 rows high (5 px wide for most glyphs).

def glyphs(text):
    table = {}
    for block in text.strip().split('\n\n'):
        lines = block.split('\n')
        key = lines[0].strip()
        key = {'SPACE': ' ', 'HASH': '#'}.get(key, key)
        table[key] = [row.strip() for row in lines[1:]]
    return table


SMALL = glyphs('''
A
.#.
#.#
###
#.#
#.#

B
##.
#.#
##.
#.#
##.

C
.##
#..
#..
#..
.##

D
##.
#.#
#.#
#.#
##.

E
###
#..
##.
#..
###

F
###
#..
##.
#..
#..

G
.##
#..
#.#
#.#
.##

H
#.#
#.#
###
#.#
#.#

I
###
.#.
.#.
.#.
###

J
..#
..#
..#
#.#
.#.

K
#.#
#.#
##.
#.#
#.#

L
#..
#..
#..
#..
###

M
#...#
##.##
#.#.#
#...#
#...#

N
#..#
##.#
#.##
#..#
#..#

O
.#.
#.#
#.#
#.#
.#.

P
##.
#.#
##.
#..
#..

Q
.##.
#..#
#..#
#.#.
.#.#

R
##.
#.#
##.
#.#
#.#

S
.##
#..
.#.
..#
##.

T
###
.#.
.#.
.#.
.#.

U
#.#
#.#
#.#
#.#
###

V
#.#
#.#
#.#
#.#
.#.

W
#...#
#...#
#.#.#
##.##
#...#

X
#.#
#.#
.#.
#.#
#.#

Y
#.#
#.#
.#.
.#.
.#.

Z
###
..#
.#.
#..
###

0
###
#.#
#.#
#.#
###

1
.#.
##.
.#.
.#.
###

2
##.
..#
.#.
#..
###

3
##.
..#
.#.
..#
##.

4
#.#
#.#
###
..#
..#

5
###
#..
##.
..#
##.

6
.##
#..
###
#.#
###

7
###
..#
.#.
.#.
.#.

8
###
#.#
###
#.#
###

9
###
#.#
###
..#
##.

!
#
#
#
.
#

?
##.
..#
.#.
...
.#.

:
.
#
.
#
.

-
...
...
###
...
...

+
...
.#.
###
.#.
...

*
#.#
.#.
###
.#.
#.#

.
.
.
.
.
#

,
..
..
..
.#
#.

'
#
#
.
.
.

%
#.#
..#
.#.
#..
#.#

/
..#
..#
.#.
#..
#..

"
#.#
#.#
...
...
...

HASH
.#.#.
#####
.#.#.
#####
.#.#.

SPACE
...
...
...
...
...

¡
#
.
#
#
#

¿
.#.
...
.#.
#..
.##

°
###
#.#
###
...
...
''')

BIG = glyphs('''
A
.###.
#...#
#...#
#####
#...#
#...#
#...#

B
####.
#...#
#...#
####.
#...#
#...#
####.

C
.###.
#...#
#....
#....
#....
#...#
.###.

D
####.
#...#
#...#
#...#
#...#
#...#
####.

E
#####
#....
#....
####.
#....
#....
#####

F
#####
#....
#....
####.
#....
#....
#....

G
.###.
#...#
#....
#.###
#...#
#...#
.####

H
#...#
#...#
#...#
#####
#...#
#...#
#...#

I
###
.#.
.#.
.#.
.#.
.#.
###

J
..###
...#.
...#.
...#.
...#.
#..#.
.##..

K
#...#
#..#.
#.#..
##...
#.#..
#..#.
#...#

L
#....
#....
#....
#....
#....
#....
#####

M
#...#
##.##
#.#.#
#.#.#
#...#
#...#
#...#

N
#...#
#...#
##..#
#.#.#
#..##
#...#
#...#

O
.###.
#...#
#...#
#...#
#...#
#...#
.###.

P
####.
#...#
#...#
####.
#....
#....
#....

Q
.###.
#...#
#...#
#...#
#.#.#
#..#.
.##.#

R
####.
#...#
#...#
####.
#.#..
#..#.
#...#

S
.####
#....
#....
.###.
....#
....#
####.

T
#####
..#..
..#..
..#..
..#..
..#..
..#..

U
#...#
#...#
#...#
#...#
#...#
#...#
.###.

V
#...#
#...#
#...#
#...#
#...#
.#.#.
..#..

W
#...#
#...#
#...#
#.#.#
#.#.#
#.#.#
.#.#.

X
#...#
#...#
.#.#.
..#..
.#.#.
#...#
#...#

Y
#...#
#...#
.#.#.
..#..
..#..
..#..
..#..

Z
#####
....#
...#.
..#..
.#...
#....
#####

0
.###.
#...#
#..##
#.#.#
##..#
#...#
.###.

1
..#..
.##..
..#..
..#..
..#..
..#..
.###.

2
.###.
#...#
....#
...#.
..#..
.#...
#####

3
#####
...#.
..#..
...#.
....#
#...#
.###.

4
...#.
..##.
.#.#.
#..#.
#####
...#.
...#.

5
#####
#....
####.
....#
....#
#...#
.###.

6
..##.
.#...
#....
####.
#...#
#...#
.###.

7
#####
....#
...#.
..#..
.#...
.#...
.#...

8
.###.
#...#
#...#
.###.
#...#
#...#
.###.

9
.###.
#...#
#...#
.####
....#
...#.
.##..

!
#
#
#
#
#
.
#

?
.###.
#...#
....#
...#.
..#..
.....
..#..

:
.
.
#
.
.
#
.

-
....
....
....
####
....
....
....

+
.....
..#..
..#..
#####
..#..
..#..
.....

*
.....
#.#.#
.###.
#####
.###.
#.#.#
.....

.
.
.
.
.
.
.
#

,
..
..
..
..
..
.#
#.

'
#
#
.
.
.
.
.

%
##..#
##..#
...#.
..#..
.#...
#..##
#..##

/
....#
....#
...#.
..#..
.#...
#....
#....

"
#.#
#.#
...
...
...
...
...

HASH
.#.#.
.#.#.
#####
.#.#.
#####
.#.#.
.#.#.

SPACE
....
....
....
....
....
....
....

¡
#
.
#
#
#
#
#

¿
..#..
.....
..#..
.#...
#....
#...#
.###.

°
.#.
#.#
.#.
...
...
...
...
''')

# Text-font frames in SpriteSheet.mapChar order.
PUNCT = '!?:-+*. #,\'%/"'            # frames 36..49
CHAR_MAP = [70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58, 0, 0, 59, 60, 61, 62, 63, 64,
            0, 0, 65, 66, 67, 68, 0, 0, 69, 99, 100, 0, 101, 102, 0, 0, 103, 104, 105, 106, 0, 108,
            107, 109, 0, 0, 110, 111, 112, 113, 114, 115, 0, 0, 116, 117, 118, 119]   # SpriteSheet.charMap


def frame_chars():
    """Character drawn by each of the 128 text-font frames."""
    chars = ['?'] * 128
    for i in range(26):
        chars[i] = chr(65 + i)
        chars[75 + i] = chr(65 + i)        # lowercase frames reuse the capitals
    for i in range(10):
        chars[26 + i] = str(i)
    for i, c in enumerate(PUNCT):
        chars[36 + i] = c
    chars[73], chars[74] = '¡', '°'
    for c in range(191, 253):              # accented letters: plain base letter
        if CHAR_MAP[c - 191]:
            base = unicodedata.normalize('NFD', chr(c))[0]
            chars[CHAR_MAP[c - 191] + 2] = 'S' if base == 'ß' else base.upper()
    return chars


def trim(rows):
    """Drop blank columns on both sides (proportional width); keep blank glyphs."""
    cols = [x for x in range(len(rows[0])) if any(r[x] == '#' for r in rows)]
    if not cols:
        return rows
    return [r[cols[0]:cols[-1] + 1] for r in rows]


def text_font(table, line_height, ru=False, pad_top=0):
    """Sheet + 1-bit PNG for a mapChar font (53 modules, 128 frames).  Module
    0 is 'A'; every module is line_height high, glyph ink starting at pad_top."""
    order = [chr(65 + i) for i in range(26)] + [str(i) for i in range(10)] + list(PUNCT) + ['¡', '¿', '°']
    sheet, places = Sheet(), {}
    width, x, y = 248, 0, 0
    bitmap = [[0] * width for _ in range(3 * (line_height + 1))]
    for c in order:
        rows = table[c] if c == ' ' else trim(table[c])
        w = len(rows[0])
        if x + w > width:
            x, y = 0, y + line_height + 1
        for gy, row in enumerate(rows):
            for gx, px in enumerate(row):
                bitmap[y + pad_top + gy][x + gx] = px == '#'
        places[c] = sheet.module(x, y, w, line_height)
        x += w + 1
    height = y + line_height
    bitmap = bitmap[:height]
    assert sheet.modules[0][3] == line_height and len(sheet.modules) not in (71,) and 15 < len(sheet.modules) < 90
    for c in frame_chars():
        sheet.frames.append([(places[c], 0, 0)])
    return sheet, font_png(bitmap, width, height, ru)


# ----------------------------------------------------------------------------- font_01 (board digits)

SEGMENTS = {'0': 'abcdef', '1': 'bc', '2': 'abdeg', '3': 'abcdg', '4': 'bcfg', '5': 'acdfg',
            '6': 'acdefg', '7': 'abc', '8': 'abcdefg', '9': 'abcdfg'}


def seven_segment(c):
    """5x9 seven-segment digit."""
    g = [['.'] * 5 for _ in range(9)]
    segs = SEGMENTS[c]
    for s, cells in (('a', [(x, 0) for x in range(1, 4)]), ('g', [(x, 4) for x in range(1, 4)]),
                     ('d', [(x, 8) for x in range(1, 4)]), ('f', [(0, y) for y in range(0, 5)]),
                     ('b', [(4, y) for y in range(0, 5)]), ('e', [(0, y) for y in range(4, 9)]),
                     ('c', [(4, y) for y in range(4, 9)])):
        if s in segs:
            for x, y in cells:
                g[y][x] = '#'
    return [''.join(r) for r in g]


def digit_styles(c):
    """The six board-digit styles A..F of one character, each as a list of rows."""
    base = BIG[c]
    if c == ':':
        return [base, base, base, base, SMALL[c], base]
    bold = [''.join('#' if (a == '#' or b == '#') else '.' for a, b in zip(r + '.', '.' + r)) for r in base]
    tall = [base[0], base[1], base[1], base[2], base[3], base[4], base[5], base[5], base[6]]
    italic = [('.' + r) if y < 3 else (r + '.') for y, r in enumerate(base)]
    return [base, bold, tall, italic, SMALL[c], seven_segment(c)]


def font_01():
    """Numeric font (11 modules <= 15): frames 0..8 = '1'..'9', 9 = '0', 10 = ':'.
    Every module is a 7x9 cell; six PNG chunks hold the six styles."""
    chars = '1234567890:'
    sheet = Sheet()
    for i in range(len(chars)):
        sheet.module(8 * i, 0, 7, 9)
        sheet.frames.append([(i, 0, 0)])
    pngs = []
    for style in range(6):
        bitmap = [[0] * (8 * len(chars)) for _ in range(9)]
        for i, c in enumerate(chars):
            rows = digit_styles(c)[style]
            ox, oy = 8 * i + (7 - len(rows[0])) // 2, (9 - len(rows)) // 2
            for y, row in enumerate(rows):
                for x, px in enumerate(row):
                    bitmap[oy + y][ox + x] = px == '#'
        pngs.append(font_png(bitmap, 8 * len(chars), 9))
    # style s is read from chunk (s+5)%6+1: chunk 1 = style B ... chunk 6 = style A
    return container(sheet, [pngs[n % 6] for n in range(1, 7)])


# ----------------------------------------------------------------------------- pixel canvas

T, K, W = 0x00000000, 0xFF000000, 0xFFFFFFFF


class Canvas:
    def __init__(self, w, h, fill=T):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def frame(self, x, y, w, h, c, t=1):
        for i in range(t):
            self.rect(x + i, y + i, w - 2 * i, 1, c)
            self.rect(x + i, y + h - 1 - i, w - 2 * i, 1, c)
            self.rect(x + i, y + i, 1, h - 2 * i, c)
            self.rect(x + w - 1 - i, y + i, 1, h - 2 * i, c)

    def ellipse(self, cx, cy, rx, ry, c):
        for yy in range(int(cy - ry), int(cy + ry) + 1):
            for xx in range(int(cx - rx), int(cx + rx) + 1):
                if ((xx - cx) / rx) ** 2 + ((yy - cy) / ry) ** 2 <= 1.0:
                    self.set(xx, yy, c)

    def art(self, x, y, rows, colours):
        for yy, row in enumerate(rows):
            for xx, ch in enumerate(row):
                if ch != '.':
                    self.set(x + xx, y + yy, colours[ch])

    def text(self, x, y, s, c, scale=1, table=None):
        table = table or BIG
        for ch in s:
            rows = table[ch] if ch == ' ' else trim(table[ch])
            for gy, row in enumerate(rows):
                for gx, px in enumerate(row):
                    if px == '#':
                        self.rect(x + gx * scale, y + gy * scale, scale, scale, c)
            x += (len(rows[0]) + 1) * scale

    def text_width(self, s, scale=1, table=None):
        table = table or BIG
        return sum((len((table[ch] if ch == ' ' else trim(table[ch]))[0]) + 1) * scale for ch in s) - scale


def canvas_to_indexed(cv):
    colours = sorted({c for row in cv.px for c in row})
    index = {c: i for i, c in enumerate(colours)}
    return indexed_png([[index[c] for c in row] for row in cv.px], colours)


class Atlas:
    """Packs drawn modules into one canvas, left to right in rows."""

    def __init__(self, sheet, width=128, height=128):
        self.sheet, self.cv = sheet, Canvas(width, height)
        self.x = self.y = self.row_h = 0
        self.names = {}

    def add(self, name, w, h, draw):
        if self.x + w > self.cv.w:
            self.x, self.y, self.row_h = 0, self.y + self.row_h + 1, 0
        draw(self.cv, self.x, self.y)
        self.names[name] = self.sheet.module(self.x, self.y, w, h)
        self.x += w + 1
        self.row_h = max(self.row_h, h)
        return self.names[name]

    def art(self, name, rows, colours):
        return self.add(name, len(rows[0]), len(rows), lambda cv, x, y: cv.art(x, y, rows, colours))

    def image(self):
        used = self.y + self.row_h
        self.cv.px, self.cv.h = self.cv.px[:used], used
        return canvas_to_indexed(self.cv)


# ----------------------------------------------------------------------------- icon.dat

BLUE, LBLUE, RED, GREEN, LGREEN = 0xFF1287FF, 0xFF8CC8FF, 0xFFDE0000, 0xFF249758, 0xFF77DD77
ORANGE, YELLOW, GREY, DGREY, PINK = 0xFFF78631, 0xFFFFE040, 0xFF999999, 0xFF555555, 0xFFFF9D96
ICON_COLOURS = {'#': K, 'w': W, 'b': BLUE, 'l': LBLUE, 'r': RED, 'g': GREEN, 'G': LGREEN,
                'o': ORANGE, 'y': YELLOW, 'x': GREY, 'd': DGREY, 'p': PINK}


def icon():
    sheet = Sheet()
    at = Atlas(sheet, 128, 128)

    def ring(name, size, colour, thick=1):
        return at.add(name, size, size, lambda cv, x, y: cv.frame(x, y, size, size, colour, thick))

    ring('cur', 13, BLUE, 2)
    ring('cur_l', 13, LBLUE, 2)
    ring('ring15', 15, BLUE)
    ring('ring17', 17, LBLUE)
    ring('ring9', 9, BLUE)
    ring('ring5', 5, LBLUE)
    ring('red', 13, RED, 2)
    ring('red_l', 13, RED)
    ring('grn', 13, GREEN, 2)
    ring('grn_l', 13, LGREEN, 2)
    ring('tut', 13, ORANGE, 2)
    ring('tut_l', 13, ORANGE)
    at.add('quad', 6, 7, lambda cv, x, y: cv.frame(x, y, 6, 7, ORANGE))
    at.add('quad_l', 6, 7, lambda cv, x, y: cv.frame(x, y, 6, 7, YELLOW))
    A = lambda name, rows: at.art(name, rows, ICON_COLOURS)
    A('up', ['..b..', '.bbb.', 'bbbbb'])
    A('left', ['..b', '.bb', 'bbb', '.bb', '..b'])
    A('right', ['b..', 'bb.', 'bbb', 'bb.', 'b..'])
    A('more', ['#####', '.###.', '..#..'])
    A('menu_r', ['#...', '##..', '#w#.', '#ww#', '#w#.', '##..', '#...'])
    A('menu_l', ['...#', '..##', '.#w#', '#ww#', '.#w#', '..##', '...#'])
    A('opt_l', ['...##', '..#w#', '.#ww#', '#www#', '.#ww#', '..#w#', '...##'])
    A('opt_r', ['##...', '#w#..', '#ww#.', '#www#', '#ww#.', '#w#..', '##...'])
    A('clock', ['..####..', '.#wwww#.', '#www#ww#', '#www#ww#', '#www###.', '#wwwwww#', '.#wwww#.', '..####..'])
    A('softmenu', ['########', '#wwwwww#', '#w####w#', '#wwwwww#', '#w####w#', '#wwwwww#', '########'])
    A('tail_r', ['#....', 'w#...', 'ww#..', 'www#.', 'ww#..', 'w#...', '#....'])
    A('tail_d', ['#wwwww#', '.#www#.', '..#w#..', '...#...'])
    A('check', ['....g', '...gg', 'g.gg.', 'ggg..', '.g...'])
    A('bulb', ['.###.', '#yyy#', '#yyy#', '.#y#.', '.###.', '..#..'])
    A('pen', ['....##', '...###', '..###.', '.###..', '###...', '#.....'])
    A('pencil', ['....xx', '...oxx', '..ooo.', '.ooo..', 'woo...', '#.....'])
    A('eraser', ['..####', '.#pp##', '#pp#.#', '#ww#.#', '#ww##.', '.###..'])
    A('saved', ['.ggg.', 'ggggg', 'ggggg', 'ggggg', '.ggg.'])
    A('idle', ['.xxx.', 'x...x', 'x...x', 'x...x', '.xxx.'])
    A('lock', ['..###..', '.#...#.', '.#...#.', '#######', '#xxxxx#', '#xx#xx#', '#xx#xx#', '#xxxxx#', '#######'])
    A('back', ['########', '#ww#www#', '#w#wwww#', '######w#', '#w#wwww#', '#ww#www#', '########'])
    A('ok', ['########', '#wwwwww#', '#wwwwwg#', '#gwwwgw#', '#wgwgww#', '#wwgwww#', '########'])
    M = at.names
    f = [[] for _ in range(77)]
    f[1] = [(M['up'], 3, -4)]
    f[2] = [(M['right'], 12, 3)]
    f[3] = [(M['more'], 3, 12)]        # down; also the dialogs' "continue" marker
    f[4] = [(M['left'], -4, 3)]
    f[32] = [(M['clock'], 0, 0)]
    f[33] = [(M['tut'], -1, -1)]
    f[34] = [(M['tut_l'], -1, -1)]
    f[35] = [(M['softmenu'], -8, -7)]
    f[43] = [(M['tail_r'], 0, 0)]
    f[61] = [(M['opt_l'], -63, 0), (M['opt_r'], 56, 0)]
    f[62] = [(M['opt_l'], -64, 0), (M['opt_r'], 57, 0)]
    f[66] = [(M['tail_d'], 0, 0)]
    f[67] = [(M['check'], 0, 0)]
    f[68] = [(M['bulb'], 0, 0)]
    f[69] = [(M['pen'], 0, 0)]
    f[70] = [(M['pencil'], 0, 0)]
    f[71] = [(M['eraser'], 0, 0)]
    f[72] = [(M['saved'], 0, 0)]
    f[73] = [(M['idle'], 0, 0)]
    f[74] = [(M['lock'], 0, 0)]
    f[75] = [(M['back'], -8, -8)]
    f[76] = [(M['ok'], -8, -8)]
    sheet.frames = f

    def new(parts):
        sheet.frames.append(parts)
        return len(sheet.frames) - 1

    cur = new([(M['cur'], -1, -1)])
    cur_l = new([(M['cur_l'], -1, -1)])
    grow1 = new([(M['ring15'], -2, -2)])
    grow2 = new([(M['ring17'], -3, -3)])
    shrink1 = new([(M['ring9'], 1, 1)])
    shrink2 = new([(M['ring5'], 3, 3)])
    red = new([(M['red'], -1, -1)])
    red_l = new([(M['red_l'], -1, -1)])
    grn = new([(M['grn'], -1, -1)])
    grn_l = new([(M['grn_l'], -1, -1)])
    menu_a = new([(M['menu_r'], -60, -3), (M['menu_l'], 54, -3)])
    menu_b = new([(M['menu_r'], -58, -3), (M['menu_l'], 52, -3)])
    slot = [(0, -1), (5, -1), (0, 5), (5, 5)]      # note slots: top-left, top-right, bottom-left, bottom-right
    quad = [new([(M['grn'], -1, -1), (M['quad'], dx, dy)]) for dx, dy in slot]
    quad_l = [new([(M['grn'], -1, -1), (M['quad_l'], dx, dy)]) for dx, dy in slot]

    idle = [(cur, 6), (cur_l, 4)]
    sheet.anims = [idle, idle, idle, idle, idle,                      # 0..4 idle cursor
                   [(cur, 1), (grow1, 1), (grow2, 1)],               # 5 digit placed (finishes)
                   [(cur, 1), (shrink1, 1), (shrink2, 1)],           # 6 cell cleared (finishes)
                   [(red, 2), (red_l, 2), (red, 2), (red_l, 2)],     # 7 refused (finishes)
                   [(grn, 4), (grn_l, 4)],                           # 8 digit entry, control mode 2
                   [(grn, 4), (grn_l, 4)],                           # 9 digit entry, modes 0/1
                   [(menu_a, 3), (menu_b, 3)]]                       # 10 main-menu marker
    sheet.anims += [[(quad[k], 4), (quad_l[k], 4)] for k in range(4)]     # 11..14 note slot k
    sheet.anims += [[(quad[k], 4), (quad_l[k], 4)] for k in range(4)]     # 15..18 note slot k
    return container(sheet, [at.image()])


# ----------------------------------------------------------------------------- babe.dat

def babe():
    """A 28x48 placeholder character hanging up-left of its origin (127, b)."""
    sheet = Sheet()
    cv = Canvas(48, 48)
    skin, hair, shirt, skirt = 0xFFFFD7B5, 0xFF8A4B22, 0xFF1287FF, 0xFF106496
    # body (module 0): 28x48 at (0,0)
    cv.ellipse(13.5, 11, 10, 10.5, hair)              # hair behind the head
    cv.rect(4, 11, 20, 17, hair)
    cv.ellipse(13.5, 12, 7.5, 8.5, skin)              # face
    cv.rect(8, 3, 12, 4, hair)                         # fringe
    cv.rect(11, 20, 6, 4, skin)                        # neck
    cv.rect(6, 23, 16, 14, shirt)                      # shirt
    cv.rect(3, 24, 4, 12, shirt)                       # arms
    cv.rect(21, 24, 4, 12, shirt)
    cv.rect(3, 36, 4, 3, skin)                         # hands
    cv.rect(21, 36, 4, 3, skin)
    cv.rect(7, 37, 14, 7, skirt)                       # skirt
    cv.rect(9, 44, 3, 4, skin)                         # legs
    cv.rect(16, 44, 3, 4, skin)
    cv.frame(6, 23, 16, 14, 0xFF0A5AB0)                # outline of the shirt
    cv.rect(9, 11, 2, 3, K)                            # eyes open
    cv.rect(17, 11, 2, 3, K)
    cv.art(11, 16, ['#....#', '.####.'], {'#': 0xFFB03030})   # smile
    body = sheet.module(0, 0, 28, 48)
    # overlays: closed eyes (10x3), open mouth (6x3), drawn over the face
    cv.rect(30, 0, 10, 3, skin)
    cv.rect(30, 1, 2, 1, K)
    cv.rect(38, 1, 2, 1, K)
    eyes = sheet.module(30, 0, 10, 3)
    cv.art(30, 5, ['#....#', '.#rr#.', '..##..'], {'#': 0xFFB03030, 'r': 0xFFE06060})
    mouth = sheet.module(30, 5, 6, 3)
    sheet.frames = [[(body, -28, -48)],
                    [(body, -28, -48), (mouth, 11 - 28, 16 - 48)],
                    [(body, -28, -48), (eyes, 9 - 28, 11 - 48)]]
    talk = [(1, 2), (0, 2)]
    idle = [(0, 30), (2, 2)]
    sheet.anims = [talk if k % 2 == 0 else idle for k in range(12)]   # face k: 2k talks, 2k+1 idles
    return container(sheet, [canvas_to_indexed(cv)])


# ----------------------------------------------------------------------------- pictures

def picture(w, h, bg, border):
    cv = Canvas(w, h, bg)
    cv.frame(0, 0, w, h, border, 2)
    return cv


def centred_text(cv, y, s, colour, scale):
    cv.text((cv.w - cv.text_width(s, scale)) // 2, y, s, colour, scale)


def logo():
    cv = Canvas(96, 40, T)
    cv.rect(2, 0, 92, 40, 0xFF303848)
    cv.rect(0, 2, 96, 36, 0xFF303848)
    cv.frame(4, 4, 88, 32, 0xFFFFFFFF)
    centred_text(cv, 13, 'LOGO', 0xFFFFFFFF, 2)
    return cv


def splash():
    cv = Canvas(128, 160, 0xFF2C5F9E)
    for y in range(160):                                   # stripes
        if y % 8 < 4:
            cv.rect(0, y, 128, 1, 0xFF3169AD)
    cv.frame(0, 0, 128, 160, 0xFF0E2F5A, 2)
    centred_text(cv, 12, 'SUDOKU', 0xFF0E2F5A, 3)         # shadow
    centred_text(cv, 10, 'SUDOKU', 0xFFFFFFFF, 3)
    for i in range(4):                                     # a small 3x3 grid
        cv.rect(46 + 12 * i, 38, 1, 37, 0xFFFFFFFF)
        cv.rect(46, 38 + 12 * i, 37, 1, 0xFFFFFFFF)
    cv.text(50, 41, '5', 0xFFFFE040)
    cv.text(74, 53, '3', 0xFFFFE040)
    cv.text(62, 65, '9', 0xFFFFE040)
    cv.rect(4, 80, 120, 33, 0xFF106373)                    # menu band y 80..112 (palette 18)
    cv.frame(4, 80, 120, 33, 0xFF0E2F5A)
    centred_text(cv, 122, 'SPLASH', 0xFF8CC8FF, 1)
    return cv


BACKGROUNDS = [(0xFFE4F0FF, 0xFFC8DDF5), (0xFFE8F8E0, 0xFFCDEBBE), (0xFFFFEEDD, 0xFFF5D6B8),
               (0xFFF6E6FA, 0xFFE2C8EA), (0xFFFFF8D8, 0xFFF0E4A8), (0xFFE6F6F4, 0xFFC4E6E2)]


def background(n):
    light, dark = BACKGROUNDS[n - 1]
    cv = Canvas(128, 160, light)
    for y in range(160):
        for x in range(128):
            if [(x + y) % 8 == 0, (x // 8 + y // 8) % 2 == 0 and (x + y) % 2 == 0,
                x % 6 == 0 and y % 6 == 0, (x - y) % 8 == 0, y % 4 == 0, (x % 8 in (0, 1)) and (y % 8 in (0, 1))][n - 1]:
                cv.set(x, y, dark)
    cv.text(121, 60, str(n), 0xFF808080, 1, SMALL)         # the number, in the right margin
    return cv


def solved_badge():
    cv = Canvas(92, 24, T)
    cv.rect(2, 0, 88, 24, K)
    cv.rect(0, 2, 92, 20, K)
    cv.rect(2, 2, 88, 20, 0xFFFFE040)
    cv.rect(1, 1, 1, 1, K)
    cv.rect(90, 1, 1, 1, K)
    cv.rect(1, 22, 1, 1, K)
    cv.rect(90, 22, 1, 1, K)
    centred_text(cv, 5, 'SOLVED!', 0xFFBD2800, 2)
    return cv


# ----------------------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    for name, table, height, pad in (('font_02', SMALL, 6, 0), ('font_03', SMALL, 5, 0)):
        for ru in (False, True):
            sheet, image = text_font(table, height, ru, pad)
            files[name + ('_ru' if ru else '') + '.dat'] = container(sheet, [image])
    for ru in (False, True):                  # font_05 is used as is: never patched
        sheet, image = text_font(BIG, 7)
        files['font_05' + ('_ru' if ru else '') + '.dat'] = container(sheet, [image])
    files['font_01.dat'] = font_01()
    files['icon.dat'] = icon()
    files['babe.dat'] = babe()
    files['gameloft.png'] = rgba_png(logo().px)
    files['splash.png'] = rgba_png(splash().px)
    for n in range(1, 7):
        files['bg_%d.png' % n] = rgba_png(background(n).px)
    files['40.png'] = rgba_png(solved_badge().px)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(files[name])
        print('%-16s %6d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
