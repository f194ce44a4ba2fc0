#!/usr/bin/env python3
"""Generate the data resources of the Sudoku MIDlet (standard library only).

Run from the repository root:   python3 tools/make_data.py

Writes into src/main/resources:
  t_en0.dat t_en1.dat t_ru0.dat t_ru1.dat   text pages (count byte + readUTF strings)
  sol9.dat                                  102 standard puzzles, 81 bytes each
  x.dat                                     50 diagonal puzzles, 81 bytes each
  sound.dat                                 offset table + six SMF format-0 MIDI files

Everything is derived from fixed seeds with a private PRNG, so a re-run gives
byte-identical files on any Python 3 version.  Every file is read back the way
the Java code reads it and checked; a short summary is printed.
"""

import os
import struct
import sys

OUT_DIR = os.path.join("src", "main", "resources")

# ---------------------------------------------------------------------------
# Deterministic PRNG (xorshift64*), independent of Python's random module
# ---------------------------------------------------------------------------


class Rng:
    def __init__(self, seed):
        self.s = (seed * 0x9E3779B97F4A7C15 + 0x1234567) & 0xFFFFFFFFFFFFFFFF or 1

    def next(self):
        s = self.s
        s ^= (s >> 12)
        s ^= (s << 25) & 0xFFFFFFFFFFFFFFFF
        s ^= (s >> 27)
        self.s = s
        return ((s * 0x2545F4914F6CDD1D) & 0xFFFFFFFFFFFFFFFF) >> 32

    def below(self, n):
        return self.next() % n

    def shuffle(self, lst):
        for i in range(len(lst) - 1, 0, -1):
            j = self.below(i + 1)
            lst[i], lst[j] = lst[j], lst[i]
        return lst


# ---------------------------------------------------------------------------
# Text pages
# ---------------------------------------------------------------------------

# Width budgets (characters per line), see resources.md section 4.1.
DT, D, B, L, MM, MB, T, P, F, C, SK, MQ, UN = (
    "DT", "D", "B", "L", "MM", "MB", "T", "P", "F", "C", "SK", "MQ", "UN")
LIMITS = {DT: 14, D: 18, B: 17, L: 22, MM: 22, MB: 20, T: 22, P: 20, F: 28,
          C: 24, SK: 10, MQ: 200, UN: 1}

# index: (budget, text).  '^^' = line break.  Upper case only: the lower-case
# slots of the fonts are the Cyrillic slots of the _ru sheets.
PAGE0 = {
    # tutorial (font05, 97-px box)
    0: (DT, "WELCOME TO^^SUDOKU!"),
    1: (DT, "FILL THE GRID^^WITH DIGITS^^1 TO 9."),
    2: (DT, "THIS IS THE^^BOARD."),
    3: (DT, "IT HAS 81^^CELLS."),
    4: (DT, "SOME DIGITS^^ARE GIVEN."),
    5: (DT, "YOU FILL IN^^THE REST."),
    6: (DT, "THERE ARE^^THREE RULES."),
    7: (DT, "EACH ROW^^HOLDS 1 TO 9^^ONCE."),
    8: (DT, "EACH COLUMN^^HOLDS 1 TO 9^^ONCE."),
    9: (DT, "EACH BOX^^HOLDS 1 TO 9^^ONCE."),
    10: (DT, "NO DIGIT MAY^^REPEAT."),
    11: (DT, "LET'S SOLVE^^ONE BOX."),
    12: (DT, "FIND WHERE^^EACH DIGIT^^CAN GO."),
    13: (DT, "LOOK AT THIS^^BOX."),
    14: (DT, "IT NEEDS^^A 1."),
    15: (DT, "WHERE CAN^^THE 1 GO?"),
    16: (DT, "CHECK ITS ROWS^^AND COLUMNS."),
    17: (DT, "THESE ROWS^^HAVE A 1."),
    18: (DT, "THIS COLUMN^^HAS A 1 TOO."),
    19: (DT, "SO THE 1^^GOES HERE."),
    20: (DT, "NOW THE 2."),
    21: (DT, "WHERE CAN^^THE 2 GO?"),
    22: (DT, "THIS COLUMN^^HAS A 2."),
    23: (DT, "SO THE 2^^GOES HERE."),
    24: (DT, "NOW THE 9."),
    25: (DT, "THIS ROW^^HAS A 9."),
    26: (DT, "SO THE 9^^GOES HERE."),
    27: (DT, "ONE CELL IS^^STILL EMPTY."),
    28: (DT, "ONE DIGIT IS^^MISSING."),
    29: (DT, "NOW YOU TRY!"),
    30: (DT, "MOVE WITH THE^^JOYSTICK OR^^2, 4, 6, 8."),
    31: (DT, "WELL DONE!"),
    32: (DT, "PRESS 5, THEN^^CHOOSE THE^^DIGIT."),
    33: (DT, "CORRECT! THE^^BOX IS DONE."),
    34: (DT, "NOW MOVE TO^^ANOTHER BOX."),
    35: (DT, "PRESS * FOR^^HINTS."),
    36: (DT, "PRESS # TO^^WRITE NOTES."),
    37: (DT, "PRESS 0 TO^^CLEAR A CELL."),
    38: (DT, "NOW FINISH^^THE PUZZLE!"),
    39: (DT, "MOVE WITH THE^^JOYSTICK."),
    40: (DT, "PRESS THE KEY^^OF THE DIGIT."),
    41: (DT, "NOT RIGHT.^^TRY AGAIN."),
    # menus, dialogs, hints, statistics
    42: (MB, "MAIN MENU"),
    43: (MB, "PAUSED"),
    44: (UN, "-"),
    45: (MM, "NEW GAME"),
    46: (MM, "OPTIONS"),
    47: (MM, "ONLINE"),
    48: (MM, "PROFILE"),
    49: (MM, "RANKINGS"),
    50: (MM, "EXIT"),
    51: (B, "SHOW CANDIDATES"),
    52: (B, "REVEAL A CELL"),
    53: (B, "CHECK BOARD"),
    54: (MM, "EASY"),
    55: (MM, "MEDIUM"),
    56: (MM, "HARD"),
    57: (MM, "EXPERT"),
    58: (MM, "DIAGONAL"),
    59: (MM, "ABOUT"),
    60: (L, "JOYSTICK MOVES THE^^CURSOR.^^KEYS 1 TO 9 ENTER^^A DIGIT.^^KEY 0 CLEARS A CELL."),
    61: (L, "JOYSTICK OR 2,4,6,8^^MOVE THE CURSOR.^^PRESS 5, THEN A KEY^^FROM 1 TO 9."),
    62: (L, "JOYSTICK OR 2,4,6,8^^MOVE THE CURSOR.^^PRESS 5, PICK THE^^DIGIT WITH 4 AND 6,^^THEN PRESS 5 AGAIN."),
    63: (MB, "CONTINUE"),
    64: (F, "CHECKING YOUR DIGITS"),
    65: (MM, "RESUME GAME"),
    66: (MM, "STATISTICS"),
    67: (MM, "DIGIT STYLE"),
    68: (MM, "CONTROLS"),
    69: (D, "PUZZLE:"),          # GS inserts " <number>" after the first ':'
    70: (B, "LEVEL"),
    71: (UN, "-"),
    72: (B, "CLUES"),
    73: (B, "COST"),
    74: (B, "HINT POINTS"),
    75: (D, "SHOWS WHICH^^DIGITS FIT THE^^SELECTED CELL."),
    76: (D, "FILLS IN ONE^^RANDOM EMPTY^^CELL."),
    77: (D, "CHECKS EVERY^^DIGIT YOU HAVE^^ENTERED."),
    78: (D, "PUZZLE SOLVED!^^"),
    79: (B, "CANDIDATES:^^"),
    80: (B, "."),
    81: (SK, "YES"),
    82: (SK, "NO"),
    83: (UN, "-"),
    84: (P, "STYLE"),
    85: (B, "TIME"),
    86: (D, "GREAT WORK!"),
    87: (D, "WELL DONE!"),
    88: (D, "EXCELLENT!"),
    89: (D, "FANTASTIC!"),
    90: (D, "BRILLIANT!"),
    91: (UN, "-"),
    92: (MM, "BACKGROUND"),
    93: (MM, "RANDOM"),
    94: (MM, "CHOOSE"),
    95: (UN, "-"),
    96: (UN, "-"),
    97: (UN, "-"),
    98: (F, "SOLVED! PRESS 5"),
    99: (UN, "-"),
    100: (UN, "-"),
    101: (UN, "-"),
    102: (SK, "OK"),
    103: (SK, "BACK"),
    104: (UN, "-"),
    105: (T, "BACKGROUND"),
    106: (MM, "TUTORIAL"),
    107: (UN, "-"),
    108: (L, "--:--"),
    109: (SK, "WAIT"),
    110: (P, "DIRECT KEYS"),
    111: (P, "5 THEN KEY"),
    112: (P, "5 AND SCROLL"),
    113: (UN, "-"),
    114: (L, "TOTAL TIME"),
    115: (L, "GAMES STARTED"),
    116: (L, "GAMES SOLVED"),
    117: (L, "AVERAGE TIME"),
    118: (L, "HINTS USED"),
    119: (L, "BEST TIME"),
    120: (L, "ACCURACY"),
    121: (D, "NO HINTS IN^^EXPERT MODE."),
    122: (C, "ENABLE SOUND?"),
    123: (C, "PLEASE WAIT..."),
    124: (C, "SETTINGS SAVED#SETTINGS SAVED"),   # split at '#'
    125: (T, "DIGIT STYLE"),
    126: (T, "BOARD LAYOUT"),
    127: (T, "CONTROLS"),
    128: (MM, "BOARD LAYOUT"),
    129: (P, "LAYOUT"),
    130: (D, "BOTH DIAGONALS^^MUST ALSO HOLD^^1 TO 9."),
    131: (MB, "NEW GAME"),
    132: (D, "START A NEW^^PUZZLE?"),
    133: (B, "LEFT"),
    134: (D, "THIS CELL IS^^ALREADY FILLED."),
    135: (B, "OR"),
    136: (MM, "SOUND"),
    137: (P, "ON"),
    138: (P, "OFF"),
    139: (D, "NOT ENOUGH^^HINT POINTS."),
    140: (UN, "-"),
    141: (UN, "-"),
    142: (UN, "-"),
    143: (MB, "RESTART"),
    144: (P, "BACKGROUND"),
    145: (UN, "-"),
    146: (D, "TUTORIAL^^COMPLETE!"),
    147: (MQ, "ENTER THE MISSING DIGIT"),
    148: (DT, "THE RULES^^ALWAYS LEAD TO^^THE ANSWER."),
    149: (F, "PUZZLE"),
    150: (D, "RESTART THIS^^PUZZLE?"),
    151: (C, "FINISH THE TUTORIAL^^TO UNLOCK."),
    152: (C, "SOLVE AN EASY^^PUZZLE TO UNLOCK."),
    153: (C, "SOLVE A MEDIUM^^PUZZLE TO UNLOCK."),
    154: (C, "SOLVE A HARD^^PUZZLE TO^^UNLOCK EXPERT."),
    155: (C, "SOLVE AN EXPERT^^PUZZLE TO UNLOCK^^DIAGONAL."),
    156: (C, "YOUR SAVED GAME^^WILL BE LOST.^^CONTINUE?"),
    157: (C, "NEW BACKGROUND"),
    158: (C, "NEW LEVEL"),
    159: (UN, "-"),
    160: (UN, "-"),
    161: (B, " ONLY."),
    162: (F, "HINT"),
    163: (UN, "-"),
    164: (MQ, "MOVE THE CURSOR TO THE TOP LEFT CELL WITH THE JOYSTICK"),
    165: (MQ, "MOVE THE CURSOR TO THE TOP LEFT CELL WITH 2, 4, 6 AND 8"),
    166: (MM, "GUIDE LINES"),
    167: (C, "EXIT THE GAME?"),
    168: (UN, "-"),
    169: (D, "QUIT TO THE^^MAIN MENU?"),
    170: (MM, "AUTO HINT"),
    171: (L, "DRAWS LINES ALONG^^THE CURSOR ROW^^AND COLUMN."),
    172: (L, "MARKS THE EMPTY^^CELL WITH THE^^FEWEST CHOICES."),
    173: (MB, "ENGLISH"),
    174: (MB, "RUSSIAN"),
    175: (MM, "LANGUAGE"),
    176: (T, "LANGUAGE"),
}

# Page 1: About.  0 is static and centred ('#' -> version); 1..13 are the
# flying-letter pages: the last character is dropped by the code (spare space),
# no leading '^', no '^' as second-to-last character, at most 4 lines.
PAGE1 = [
    "SUDOKU^^^^VERSION #^^^^A NUMBER PUZZLE^^FOR YOUR PHONE",
    "SUDOKU^^A GAME OF^^NINE DIGITS ",
    "GAME DESIGN^^THE SUDOKU TEAM ",
    "PROGRAMMING^^THE SUDOKU TEAM ",
    "GRAPHICS^^THE SUDOKU TEAM ",
    "FONTS^^THE SUDOKU TEAM ",
    "MUSIC AND SOUND^^THE SUDOKU TEAM ",
    "PUZZLES^^MADE BY OUR OWN^^GENERATOR ",
    "EVERY PUZZLE^^HAS ONE SOLUTION ",
    "TUTORIAL^^THE SUDOKU TEAM ",
    "TESTING^^THE SUDOKU TEAM ",
    "USE ROWS, COLUMNS^^AND BOXES ",
    "TAKE YOUR TIME^^AND HAVE FUN ",
    "THANKS FOR^^PLAYING! ",
]

ALLOWED = set("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?:-+*.#,'%/\" ^")


def page0_strings(lang):
    assert sorted(PAGE0) == list(range(177))
    out = [PAGE0[i][1] for i in range(177)]
    if lang == "ru":
        # Language 1 drops the extra '^^' before label 120 on the results
        # screen (GS:482-485); this keeps labels in line with the values.
        out[118] = "HINTS USED^^"
    return out


def check_texts():
    problems = []
    for i in range(177):
        budget, s = PAGE0[i]
        for ch in s:
            if ch not in ALLOWED:
                problems.append("page0[%d]: char %r not in fonts" % (i, ch))
        if budget != UN:
            for line in s.replace("^^", "\n").replace("^", "\n").replace("#" if i == 124 else "^", "\n").split("\n"):
                if len(line) > LIMITS[budget]:
                    problems.append("page0[%d]: line %r longer than %d (%s)"
                                    % (i, line, LIMITS[budget], budget))
        if "#" in s and i not in (36, 124):
            problems.append("page0[%d]: unexpected '#'" % i)
    # formula-driven constraints
    if ":" not in PAGE0[69][1]:
        problems.append("page0[69] needs ':'")
    if "#" not in PAGE0[124][1]:
        problems.append("page0[124] needs '#'")
    for a in (102, 103):
        for b in (81, 82, 102, 103):
            if a != b and PAGE0[a][1] == PAGE0[b][1]:
                problems.append("soft keys %d and %d equal" % (a, b))
    if "#" not in PAGE1[0]:
        problems.append("page1[0] needs '#'")
    for i, s in enumerate(PAGE1):
        for ch in s:
            if ch not in ALLOWED:
                problems.append("page1[%d]: char %r not in fonts" % (i, ch))
        body = s if i == 0 else s[:-1]
        for line in body.replace("^^", "\n").split("\n"):
            if len(line) > 24:
                problems.append("page1[%d]: line %r too long" % (i, line))
        if i > 0:
            if s[0] == "^" or s[-2] == "^" or s[-1] != " ":
                problems.append("page1[%d]: bad ends" % i)
            if len(body.replace("^^", "\n").split("\n")) > 4:
                problems.append("page1[%d]: too many lines" % i)
            if sum(1 for c in body if c not in " ^") > 200:
                problems.append("page1[%d]: too many letters" % i)
    return problems


def mutf8(s):
    """Java modified UTF-8 (DataOutputStream.writeUTF) with u16 length."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 1 <= c <= 0x7F:
            b.append(c)
        elif c <= 0x7FF:
            b += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    assert len(b) <= 0xFFFF
    return struct.pack(">H", len(b)) + bytes(b)


def text_page(strings):
    assert len(strings) <= 255
    return bytes([len(strings)]) + b"".join(mutf8(s) for s in strings)


def read_text_page(data):
    """As loadTextPage: count = read() & 0xff, then count x readUTF."""
    pos = 0
    m = data[pos] & 0xFF
    pos += 1
    out = []
    for _ in range(m):
        (n,) = struct.unpack(">H", data[pos:pos + 2])
        pos += 2
        raw = data[pos:pos + n]
        pos += n
        chars = []
        k = 0
        while k < n:
            c = raw[k]
            if c < 0x80:
                chars.append(chr(c)); k += 1
            elif (c & 0xE0) == 0xC0:
                chars.append(chr(((c & 0x1F) << 6) | (raw[k + 1] & 0x3F))); k += 2
            else:
                chars.append(chr(((c & 0x0F) << 12) | ((raw[k + 1] & 0x3F) << 6) | (raw[k + 2] & 0x3F))); k += 3
        out.append("".join(chars))
    assert pos == len(data), "trailing bytes in text page"
    return out


# ---------------------------------------------------------------------------
# Sudoku solver / generator (cell k = y*9+x, x = column, y = row)
# ---------------------------------------------------------------------------

def make_units(diagonal):
    units = []
    for r in range(9):
        units.append([r * 9 + c for c in range(9)])
    for c in range(9):
        units.append([r * 9 + c for r in range(9)])
    for br in range(3):
        for bc in range(3):
            units.append([(br * 3 + i) * 9 + bc * 3 + j for i in range(3) for j in range(3)])
    if diagonal:
        units.append([i * 9 + i for i in range(9)])            # x == y
        units.append([i * 9 + (8 - i) for i in range(9)])      # x + y == 8
    peers = []
    for k in range(81):
        p = set()
        for u in units:
            if k in u:
                p.update(u)
        p.discard(k)
        peers.append(tuple(sorted(p)))
    return units, peers


UNITS_STD, PEERS_STD = make_units(False)
UNITS_X, PEERS_X = make_units(True)
ALL = 0x3FE  # bits 1..9
BITS = [[d for d in range(1, 10) if m >> d & 1] for m in range(1024)]


def solve(grid, peers, limit=2, rng=None):
    """Count solutions up to limit; returns (count, first_solution)."""
    g = list(grid)
    cand = [0] * 81
    for k in range(81):
        if g[k] == 0:
            m = ALL
            for p in peers[k]:
                if g[p]:
                    m &= ~(1 << g[p])
            cand[k] = m
        else:
            for p in peers[k]:
                if g[p] == g[k]:
                    return 0, None
    result = [0, None]

    def rec():
        best, bestn = -1, 10
        for k in range(81):
            if g[k] == 0:
                m = cand[k]
                for p in peers[k]:
                    v = g[p]
                    if v:
                        m &= ~(1 << v)
                n = len(BITS[m])
                if n < bestn:
                    best, bestn, bestm = k, n, m
                    if n <= 1:
                        break
        if best < 0:
            result[0] += 1
            if result[1] is None:
                result[1] = list(g)
            return result[0] >= limit
        if bestn == 0:
            return False
        digits = list(BITS[bestm])
        if rng is not None:
            rng.shuffle(digits)
        for d in digits:
            g[best] = d
            if rec():
                g[best] = 0
                return True
        g[best] = 0
        return False

    rec()
    return result[0], result[1]


def random_solution(rng, peers, preset=None):
    g = [0] * 81
    if preset:
        for k, v in preset.items():
            g[k] = v
    n, sol = solve(g, peers, limit=1, rng=rng)
    assert n == 1
    return sol


def carve(rng, sol, peers, floor, keep=(), hide=()):
    """Remove givens (in 180-degree-symmetric pairs where possible) while
    the puzzle stays unique and the number of givens stays >= floor."""
    g = list(sol)
    for k in hide:
        g[k] = 0
    assert solve(g, peers)[0] == 1
    keep = set(keep)
    order = [k for k in range(41) if k not in keep]
    rng.shuffle(order)
    for k in order:
        pair = sorted({k, 80 - k} - keep)
        pair = [c for c in pair if g[c]]
        if not pair or sum(1 for v in g if v) - len(pair) < floor:
            continue
        saved = [g[c] for c in pair]
        for c in pair:
            g[c] = 0
        if solve(g, peers)[0] != 1:
            for c, v in zip(pair, saved):
                g[c] = v
    # second pass: single cells
    order = [k for k in range(81) if k not in keep and g[k]]
    rng.shuffle(order)
    for k in order:
        if sum(1 for v in g if v) - 1 < floor:
            break
        v = g[k]
        g[k] = 0
        if solve(g, peers)[0] != 1:
            g[k] = v
    return g


def encode(puzzle, sol):
    """Given -> digit 1..9; hidden -> 0x80|digit (negative byte, & 31 = digit)."""
    return bytes(sol[k] if puzzle[k] else (0x80 | sol[k]) for k in range(81))


def decode(rec):
    """As loadPuzzle: signed byte >= 0 is a given, else hidden with solution & 31."""
    givens, sol = [0] * 81, [0] * 81
    for k in range(81):
        v = rec[k] - 256 if rec[k] >= 128 else rec[k]
        if v >= 0:
            givens[k] = v
            sol[k] = v
        else:
            sol[k] = v & 31
    return givens, sol


def valid_solution(sol, units):
    return all(sorted(sol[c] for c in u) == list(range(1, 10)) for u in units)


# Tutorial record 100 (resources.md 6.3, checked against SC5:558-715,
# MC:252-414): byte = y*9 + x.
def B_(x, y):
    return y * 9 + x


TUT_HIDDEN = [B_(0, 0), B_(0, 1), B_(1, 2), B_(2, 2)]
TUT_BOX_GIVEN = [B_(1, 0), B_(2, 0), B_(1, 1), B_(2, 1), B_(0, 2)]
TUT_PRESET = {B_(2, 2): 1, B_(1, 2): 2, B_(0, 1): 9}


def tutorial_record(rng):
    sol = random_solution(rng, PEERS_STD, TUT_PRESET)
    keep = set(TUT_BOX_GIVEN)
    row0 = [B_(x, 0) for x in range(9)]
    row1 = [B_(x, 1) for x in range(9)]
    col0 = [B_(0, y) for y in range(9)]
    col1 = [B_(1, y) for y in range(9)]
    need = {
        "1 in row 0": next(k for k in row0 if sol[k] == 1),
        "1 in row 1": next(k for k in row1 if sol[k] == 1),
        "1 in column 1": next(k for k in col1 if sol[k] == 1),
        "2 in column 0": next(k for k in col0 if sol[k] == 2),
        "9 in row 0": next(k for k in row0 if sol[k] == 9),
    }
    keep.update(need.values())
    # Only the four tutorial cells may be empty inside the top-left box.
    keep.update(B_(x, y) for x in range(3) for y in range(3) if B_(x, y) not in TUT_HIDDEN)
    g = carve(rng, sol, PEERS_STD, floor=40, keep=keep, hide=TUT_HIDDEN)
    return g, sol, need


def check_tutorial(rec):
    givens, sol = decode(rec)
    ok = []
    ok.append(all(givens[k] == 0 for k in TUT_HIDDEN))
    ok.append(all(givens[k] for k in TUT_BOX_GIVEN))
    ok.append(sol[B_(2, 2)] == 1 and sol[B_(1, 2)] == 2 and sol[B_(0, 1)] == 9)
    gv = lambda x, y: givens[B_(x, y)]
    ok.append(any(gv(x, 0) == 1 for x in range(3, 9)))
    ok.append(any(gv(x, 1) == 1 for x in range(3, 9)))
    ok.append(any(gv(1, y) == 1 for y in range(3, 9)))
    ok.append(any(gv(0, y) == 2 for y in range(3, 9)))
    ok.append(any(gv(x, 0) == 9 for x in range(3, 9)))
    # replay the deductions of steps 19-29 on empty box cells
    empty = {(x, y) for x in range(3) for y in range(3) if not gv(x, y)}
    left1 = {c for c in empty if c[1] > 1 and c[0] != 1}
    ok.append(left1 == {(2, 2)})
    empty -= {(2, 2)}
    left2 = {c for c in empty if c[0] != 0}
    ok.append(left2 == {(1, 2)})
    empty -= {(1, 2)}
    left9 = {c for c in empty if c[1] != 0}
    ok.append(left9 == {(0, 1)})
    empty -= {(0, 1)}
    ok.append(empty == {(0, 0)})
    return all(ok), sol[B_(0, 0)]


def preview_record(rec0, rng):
    """Record 101: record 0 with some player digits (a few right, two wrong)."""
    givens, sol = decode(rec0)
    hidden = [k for k in range(81) if not givens[k]]
    rng.shuffle(hidden)
    out = bytearray(rec0)
    for k in hidden[:12]:
        out[k] = sol[k]                           # correct player digit
    for k in hidden[12:14]:
        out[k] = sol[k] % 9 + 1                   # wrong digit (!= solution)
    return bytes(out)


def build_puzzles():
    rng = Rng(20240601)
    sol9 = bytearray()
    std_givens = []
    for n in range(100):
        sol = random_solution(rng, PEERS_STD)
        g = carve(rng, sol, PEERS_STD, floor=23)
        sol9 += encode(g, sol)
        std_givens.append(sum(1 for v in g if v))
    tg, tsol, tneed = tutorial_record(Rng(100))
    sol9 += encode(tg, tsol)
    sol9 += preview_record(bytes(sol9[0:81]), Rng(101))
    rngx = Rng(4242)
    xdat = bytearray()
    for n in range(50):
        sol = random_solution(rngx, PEERS_X)
        g = carve(rngx, sol, PEERS_X, floor=26)
        xdat += encode(g, sol)
    return bytes(sol9), bytes(xdat), tneed


def read_puzzle_file(data, index):
    """As readPuzzleFile: skip(index*81), read 81 bytes."""
    rec = data[index * 81:index * 81 + 81]
    assert len(rec) == 81
    return rec


def check_puzzles(sol9, xdat):
    problems = []
    stats = {"std": [], "x": []}
    for i in range(101):
        rec = read_puzzle_file(sol9, i)
        if 0 in rec:
            problems.append("sol9 %d has a 0 byte" % i)
        givens, sol = decode(rec)
        if not valid_solution(sol, UNITS_STD):
            problems.append("sol9 %d: bad solution" % i)
        n, s = solve(givens, PEERS_STD)
        if n != 1 or s != sol:
            problems.append("sol9 %d: not unique / wrong solution" % i)
        G = sum(1 for v in givens if v)
        if i < 100:
            stats["std"].append(G)
            # level 1 reveals 33-G-r (r 0..2), level 0 43-G-r: must be >= 0
            if 33 - G - 2 < 0:
                problems.append("sol9 %d: %d givens, too many for level 1" % (i, G))
        else:
            stats["tut"] = G
    ok, ans = check_tutorial(read_puzzle_file(sol9, 100))
    if not ok:
        problems.append("record 100 fails tutorial constraints")
    stats["tut_answer"] = ans
    # record 101 as drawSavedBoard sees it against record 0
    r0, r1 = read_puzzle_file(sol9, 0), read_puzzle_file(sol9, 101)
    st = {0: 0, 1: 0, 2: 0, 5: 0}
    for k in range(81):
        p = r0[k] - 256 if r0[k] >= 128 else r0[k]
        s = r1[k] - 256 if r1[k] >= 128 else r1[k]
        if s > 0:
            st[1 if p > 0 else (5 if s != (p & 31) else 2)] += 1
        else:
            st[0] += 1
        if p > 0 and s != p:
            problems.append("record 101 changes a given")
    stats["preview"] = st
    for i in range(50):
        rec = read_puzzle_file(xdat, i)
        if 0 in rec:
            problems.append("x %d has a 0 byte" % i)
        givens, sol = decode(rec)
        if not valid_solution(sol, UNITS_X):
            problems.append("x %d: solution breaks diagonal rule" % i)
        n, s = solve(givens, PEERS_X)
        if n != 1 or s != sol:
            problems.append("x %d: not unique under diagonal rules" % i)
        stats["x"].append(sum(1 for v in givens if v))
    if len(sol9) != 102 * 81 or len(xdat) != 50 * 81:
        problems.append("file sizes")
    return problems, stats


# ---------------------------------------------------------------------------
# Sound: six SMF format-0 files behind a little-endian offset table
# ---------------------------------------------------------------------------

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(notes, bpm=120, program=0, velocity=100):
    """notes: list of (note or None for rest, length in ticks); 96 ticks = quarter."""
    tempo = 60000000 // bpm
    ev = bytearray()
    ev += b"\x00\xFF\x51\x03" + tempo.to_bytes(3, "big")
    ev += bytes([0x00, 0xC0, program])
    delay = 0
    for note, length in notes:
        if note is None:
            delay += length
            continue
        ev += vlq(delay) + bytes([0x90, note, velocity])
        ev += vlq(length) + bytes([0x80, note, 0x40])
        delay = 0
    ev += vlq(delay) + b"\xFF\x2F\x00"
    head = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
    return head + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev)


Q, E, S, H = 96, 48, 24, 192
SONGS = [
    # 0: puzzle solved - rising fanfare
    midi([(72, E), (76, E), (79, E), (84, Q), (None, S), (79, E), (84, H)], bpm=140, program=56),
    # 1: menu tune (restarted by the game every 18 s)
    midi([(67, Q), (72, Q), (74, E), (76, E), (74, Q), (72, Q), (69, Q), (67, H),
          (65, Q), (67, Q), (69, E), (71, E), (72, H)], bpm=112, program=0),
    # 2: unlock notice / hint 1 - bright chime
    midi([(79, S), (84, S), (88, Q)], bpm=120, program=9),
    # 3: menu back / game start / hint 2 - short blip
    midi([(76, S), (81, E)], bpm=120, program=11),
    # 4: refused edit of a given / hint 3 - low double note
    midi([(48, S), (None, S), (48, E)], bpm=120, program=32),
    # 5: clashing digit - dissonant pair
    midi([(71, S), (72, E)], bpm=120, program=80),
]


def sound_file(songs):
    n = len(songs) + 1
    offs = [0]
    for s in songs:
        offs.append(offs[-1] + len(s))
    return struct.pack("<H", n) + b"".join(struct.pack("<I", o) for o in offs) + b"".join(songs)


def parse_smf(data):
    """Strict reader for what we write; returns number of notes."""
    assert data[:4] == b"MThd"
    ln, fmt, ntrk, div = struct.unpack(">IHHH", data[4:14])
    assert ln == 6 and fmt == 0 and ntrk == 1 and div == 96
    assert data[14:18] == b"MTrk"
    (tl,) = struct.unpack(">I", data[18:22])
    trk = data[22:]
    assert len(trk) == tl
    pos, notes, ended, status = 0, 0, False, None
    while pos < len(trk):
        assert not ended
        d = 0
        while True:
            b = trk[pos]; pos += 1
            d = (d << 7) | (b & 0x7F)
            if not b & 0x80:
                break
        st = trk[pos]
        if st == 0xFF:
            typ, l = trk[pos + 1], trk[pos + 2]
            pos += 3 + l
            if typ == 0x2F:
                ended = True
            continue
        assert st & 0x80, "running status not used"
        pos += 1
        hi = st & 0xF0
        if hi in (0x80, 0x90, 0xA0, 0xB0, 0xE0):
            assert trk[pos] < 128 and trk[pos + 1] < 128
            if hi == 0x90 and trk[pos + 1]:
                notes += 1
            pos += 2
        elif hi in (0xC0, 0xD0):
            assert trk[pos] < 128
            pos += 1
        else:
            raise AssertionError("unexpected status %x" % st)
    assert ended and pos == len(trk)
    return notes


def check_sound(data):
    """As loadMusic: u16 LE count, count x u32 LE offsets, chunks sized by differences."""
    count = data[0] | (data[1] << 8)
    pos = 2
    offs = []
    for _ in range(count):
        offs.append(int.from_bytes(data[pos:pos + 4], "little"))
        pos += 4
    sizes = []
    for i in range(1, count):
        size = offs[i] - offs[i - 1]
        chunk = data[pos:pos + size]
        assert len(chunk) == size
        pos += size
        sizes.append((size, parse_smf(chunk)))
    assert pos == len(data)
    assert count - 1 == 6, "the game has 6 player slots"
    return sizes


# ---------------------------------------------------------------------------

def main():
    problems = check_texts()
    files = {}
    for lang in ("en", "ru"):
        files["t_%s0.dat" % lang] = text_page(page0_strings(lang))
        files["t_%s1.dat" % lang] = text_page(PAGE1)
    sol9, xdat, tneed = build_puzzles()
    files["sol9.dat"] = sol9
    files["x.dat"] = xdat
    files["sound.dat"] = sound_file(SONGS)

    # --- read back ---
    for lang in ("en", "ru"):
        p0 = read_text_page(files["t_%s0.dat" % lang])
        p1 = read_text_page(files["t_%s1.dat" % lang])
        if p0 != page0_strings(lang) or len(p0) != 177:
            problems.append("t_%s0 read-back mismatch" % lang)
        if p1 != PAGE1 or len(p1) != 14:
            problems.append("t_%s1 read-back mismatch" % lang)
        j = p1[0].index("#")
        v = p1[0][:j] + "5.7.1" + p1[0][j + 1:]
        if "VERSION 5.7.1" not in v:
            problems.append("version patch")
    pp, stats = check_puzzles(files["sol9.dat"], files["x.dat"])
    problems += pp
    try:
        snd = check_sound(files["sound.dat"])
    except AssertionError as e:
        problems.append("sound.dat: %s" % e)
        snd = []

    if problems:
        for p in problems:
            print("PROBLEM:", p)
        sys.exit(1)

    os.makedirs(OUT_DIR, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT_DIR, name), "wb") as f:
            f.write(files[name])
        print("%-10s %6d bytes" % (name, len(files[name])))
    s = stats["std"]
    x = stats["x"]
    print("text: page 0 = 177 strings, page 1 = 14 strings (en, ru)")
    print("sol9 0..99: givens %d..%d (mean %.1f), all unique" % (min(s), max(s), sum(s) / len(s)))
    print("sol9 100 (tutorial): %d givens, unique, player's answer at (0,0) = %d; "
          "outside givens at bytes %s" % (stats["tut"], stats["tut_answer"],
                                          ", ".join("%s=%d" % (k, v) for k, v in tneed.items())))
    print("sol9 101 (preview vs 0): given %d, right %d, wrong %d, empty %d" % (
        stats["preview"][1], stats["preview"][2], stats["preview"][5], stats["preview"][0]))
    print("x 0..49: givens %d..%d (mean %.1f), unique under diagonal rules" % (min(x), max(x), sum(x) / len(x)))
    print("sound: 7 offsets, 6 MIDI files (bytes, notes): %s" % snd)


if __name__ == "__main__":
    main()
