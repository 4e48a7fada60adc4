#!/usr/bin/env python3
"""Writes every binary resource of the game into src/main/resources from the tables below.

Run it from the project root: python3 tools/make_resources.py. Its output is committed; the
build does not run it. Numbered resources are files named by their decimal id. Multi-byte
values are little-endian, except the save layout (8), which the game reads as a bit stream,
most significant bit first, and the text bundles' big-endian 16-bit lengths.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
# The 7 bytes that tables, palettes, image sets and region tables start with.
HEADER = b"TQRES\x01\x00"


def write(name, data):
    with open(os.path.join(OUT, str(name)), "wb") as f:
        f.write(data)


def table(fmt, values):
    """A table resource: header, 32-bit count, then the values (fmt 'h' shorts, 'i' ints, 'b' bytes)."""
    return HEADER + struct.pack("<I", len(values)) + struct.pack("<%d%s" % (len(values), fmt), *values)


def palette(colors):
    """A palette: header, then 16 RGB triples; index 0 is the transparent colour."""
    colors = (list(colors) + [0] * 16)[:16]
    return HEADER + b"".join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in colors)


def image_set(width, height, palette_id, pixels):
    """An image set: header, 16-bit width, height and palette id, then one palette index a pixel."""
    assert len(pixels) == width * height
    return HEADER + struct.pack("<hhh", width, height, palette_id) + bytes(pixels)


class Canvas:
    """A grid of palette indices to draw placeholder shapes on."""

    def __init__(self, width, height):
        self.width, self.height = width, height
        self.pixels = [0] * (width * height)

    def rect(self, x, y, w, h, color):
        for yy in range(max(0, y), min(self.height, y + h)):
            for xx in range(max(0, x), min(self.width, x + w)):
                self.pixels[yy * self.width + xx] = color

    def shape(self, x, y, rows, color):
        """Draws a picture given as strings, '#' for a pixel."""
        for dy, row in enumerate(rows):
            for dx, ch in enumerate(row):
                if ch == "#":
                    self.rect(x + dx, y + dy, 1, 1, color)


def bundle(lines):
    """A text bundle: each entry a big-endian 16-bit length and UTF-8 text."""
    out = b""
    for line in lines:
        data = line.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


def midi(notes, program):
    """A format-0 MIDI file playing the notes (pitch, length in ticks) on one channel."""
    track = bytes((0, 0xC0, program))
    for pitch, length in notes:
        track += bytes((0, 0x90, pitch, 96)) + var_length(length) + bytes((0x80, pitch, 0))
    track += bytes((0, 0xFF, 0x2F, 0))
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def var_length(value):
    out = bytes((value & 127,))
    value >>= 7
    while value:
        out = bytes(((value & 127) | 128,)) + out
        value >>= 7
    return out


def png(width, height, color, shape):
    """An RGBA PNG of one colour: shape(x, y) says which pixels are drawn."""
    raw = b""
    for y in range(height):
        raw += b"\0" + b"".join(bytes(((color >> 16) & 255, (color >> 8) & 255, color & 255, 255 if shape(x, y) else 0)) for x in range(width))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


# ---------------------------------------------------------------------------------------------
# Palettes (ids 200 and up).
PAL_WHITE = 200
PAL_UI = 201
palettes = {
    PAL_WHITE: [0, 0xFFFFFF],
    # 1 white, 2 red, 3 green, 4 yellow, 5 blue, 6 grey, 7 dark grey
    PAL_UI: [0, 0xFFFFFF, 0xE03030, 0x30C040, 0xF0D020, 0x3060E0, 0xA0A0A0, 0x505050],
}

# ---------------------------------------------------------------------------------------------
# Image sets.
image_sets = {}

# 12: the symbol glyphs 0xB0-0xB3, four 8x8 arrows: down, right, up, left.
symbols = Canvas(32, 8)
symbols.shape(0, 1, ["#######", " ##### ", "  ###  ", "   #   "], 1)
symbols.shape(10, 0, ["#", "##", "###", "####", "###", "##", "#"], 1)
symbols.shape(16, 3, ["   #   ", "  ###  ", " ##### ", "#######"], 1)
symbols.shape(28, 0, ["   #", "  ##", " ###", "####", " ###", "  ##", "   #"], 1)
image_sets[12] = (symbols, PAL_WHITE)

# 14: the soft-key icons, five 10x10: select, back, pause, more, confirm.
icons = Canvas(50, 10)
icons.shape(0, 1, ["         #", "        ##", "       ## ", "#     ##  ", "##   ##   ", " ## ##    ", "  ###     ", "   #      "], 3)
icons.shape(10, 1, ["    #     ", "   ##     ", "  ######## ", " ######### ", "  ######## ", "   ##     ", "    #     "], 2)
icons.rect(22, 1, 2, 8, 1)
icons.rect(26, 1, 2, 8, 1)
icons.shape(31, 1, ["#   #   ", "##  ##  ", "### ### ", "########", "### ### ", "##  ##  ", "#   #   "], 4)
icons.rect(41, 1, 8, 8, 3)
icons.rect(43, 3, 4, 4, 0)
image_sets[14] = (icons, PAL_UI)

# 30: the sprite on stage 4, a placeholder emblem.
emblem = Canvas(64, 32)
emblem.rect(0, 0, 64, 32, 5)
emblem.rect(4, 4, 56, 24, 4)
emblem.rect(12, 10, 40, 12, 2)
image_sets[30] = (emblem, PAL_UI)

# ---------------------------------------------------------------------------------------------
# Text bundles: bundle k is resource 107 + k (textBundleBase stays 0).
B_TITLE, B_SOUND, B_MENU, B_OPTIONS, B_BEST, B_ABOUT, B_HELP, B_CREDITS, B_PLAY, B_STORY = 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
B_CONFIRM, B_NEWGAME, B_BONUS, B_SCORE, B_PAUSE, B_SAVESCORE, B_SAVEQUIT = 11, 12, 13, 14, 15, 17, 18
bundles = {
    B_TITLE: ["TileQuest", "A tile adventure", "Press 5 to begin"],
    B_SOUND: ["Sound", "Play with music?", "Left key: yes", "Select: no"],
    # Line 3 is the option that starts a new game.
    B_MENU: ["TileQuest", "Continue", "Options", "New game", "Help", "Credits", "Best score", "About", "Exit"],
    # Line 3 is music, with its values on lines 4 and 5; stages 8 and 26 share it.
    B_OPTIONS: ["Options", "", "", "Music ", "Off", "On"],
    B_BEST: ["Best score", "~~~~~~~~~~"],
    B_ABOUT: ["About", "~~~~~~~~~~~~~~~~~~~~~~~~", "Version ~~~~~~~~~~", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"],
    B_HELP: ["Help",
             "Walk with the arrow keys.",
             "Fire or 5 attacks whatever stands in front of you.",
             "Enemies hurt you when they touch you. Your health is shown at the top of the screen, "
             "your lives below it and your power under those.",
             "Hit a switch to open the way on.",
             "Walk into an exit to go on to the next map.",
             "The right soft key opens the pause menu, where you can change the music or leave "
             "the game; your progress is saved.",
             "Continue on the main menu goes back to the map you saved on."],
    B_CREDITS: ["TileQuest", "", "Game design", "The TileQuest team", "", "Programming",
                "The TileQuest team", "", "Art and music", "Placeholders", "", "Thanks for playing!"],
    B_PLAY: ["Loading..."],
    B_STORY: ["Long ago the tiles of the valley", "were scattered.", "$",
              "Only a lone walker", "can put them back.", "$",
              "Your journey begins", "now."],
    B_CONFIRM: ["New game", "A game is in progress.", "Start a new one?"],
    B_NEWGAME: ["New game", "Starting a new game..."],
    B_BONUS: ["Bonuses", "Off", "On", "Bonus A ", "Bonus B ", "Bonus C "],
    B_SCORE: ["Score", "~~~~~~~~~~"],
    B_PAUSE: ["Paused", "Resume", "Options", "Save, see score", "Save, main menu"],
    B_SAVESCORE: ["Score", "Save the game", "and see your score?"],
    B_SAVEQUIT: ["Main menu", "Save the game", "and go to the main menu?"],
}

# ---------------------------------------------------------------------------------------------
# Stages: itemRecords (86) holds an 18-byte record a stage, then option lists of 15 bytes from
# offset 522 and the value table, 2 bytes an entry, from 882. stageInfo (87) holds a colour and
# the layout flags a stage, then the length of stage 6's key sequence and its key masks.
#
# Record columns: 0 confirm target, 1 back target, 2 soft keys (1 select confirms, 2 left goes
# back, 8 and 16 left confirms; each shows its icon), 3 title line or -1, 5 sprite image set or
# PNG letter, 6 sprite anchor, 7 timeout frames, 8 tune or -1, 9 text bundle or -1, 10 first
# text line, 11 line limit, 13 option list, 14 and 15 padding, 16 option arrow gap.
# Layout flags: 1 sprite, 4 menu, 8 values, 16 paged text, 32 scrolling text, 64 '$' sections,
# 128 timeout, 256 soft-key icons, 512 stage handler, 1024 confirm once drawn, 4096 framed box,
# 8192 gradient, 16384 PNG sprite, 65536 centred options, 131072 no title bar.
NONE = -1
TUNE_MENU, TUNE_PLAY, TUNE_END = 1, 2, 3
stages = {
    0: dict(target=4, soft=1, sprite=ord("L"), anchor=15, timeout=40, color=0x000000, flags=1 | 128 | 16384),
    4: dict(target=19, soft=1, sprite=30, anchor=11, timeout=60, bundle=B_TITLE, color=0x000000,
            flags=1 | 16 | 128 | 512 | 8192),
    19: dict(target=6, soft=1 | 8, title=0, timeout=200, bundle=B_SOUND, first=1, color=0x102040,
             flags=16 | 128 | 256 | 512 | 4096),
    6: dict(target=23, soft=1, title=0, tune=TUNE_MENU, bundle=B_MENU, options=22, color=0x102040,
            flags=4 | 256 | 512),
    8: dict(back=6, soft=2, title=0, tune=TUNE_MENU, bundle=B_OPTIONS, options=0, color=0x102040,
            flags=8 | 256 | 4096),
    9: dict(back=6, soft=2, title=0, tune=TUNE_MENU, bundle=B_BEST, first=1, color=0x102040,
            flags=16 | 256 | 512 | 4096),
    10: dict(back=6, soft=2, title=0, tune=TUNE_MENU, bundle=B_ABOUT, first=1, color=0x102040,
             flags=16 | 256 | 512 | 131072),
    11: dict(back=6, soft=2, title=0, tune=TUNE_MENU, bundle=B_HELP, first=1, color=0x102040,
             flags=16 | 256),
    12: dict(target=16, back=6, soft=1 | 2, title=0, bundle=B_CONFIRM, first=1, color=0x401010,
             flags=16 | 256 | 4096),
    13: dict(back=6, soft=2, tune=TUNE_END, bundle=B_CREDITS, first=0, color=0x000000, flags=32 | 256),
    14: dict(target=23, soft=16, bundle=B_STORY, color=0x000000, flags=64 | 256),
    16: dict(target=14, title=0, bundle=B_NEWGAME, first=1, color=0x401010, flags=16 | 512 | 1024),
    18: dict(back=6, soft=2, title=0, bundle=B_BONUS, options=1, color=0x204010, flags=8 | 256),
    20: dict(back=6, soft=2, title=0, tune=TUNE_MENU, bundle=B_SCORE, first=1, color=0x102040,
             flags=16 | 256 | 512),
    24: dict(back=23, soft=1 | 2, title=0, bundle=B_PAUSE, options=2, color=0x202020,
             flags=4 | 256 | 4096 | 65536),
    26: dict(back=24, soft=2, title=0, bundle=B_OPTIONS, options=0, color=0x202020, flags=8 | 256),
    27: dict(target=20, back=24, soft=1 | 2, title=0, bundle=B_SAVESCORE, first=1, color=0x202020,
             flags=16 | 256),
    28: dict(target=6, back=24, soft=1 | 2, title=0, bundle=B_SAVEQUIT, first=1, color=0x202020,
             flags=16 | 256),
}
# Option lists: (text line, target stage or value table entry).
option_lists = {
    0: [(3, 0)],
    1: [(3, 1), (4, 1), (5, 1)],
    2: [(1, 23), (2, 26), (3, 27), (4, 28)],
    # The main menu; its eight options run over the unused list 23's first bytes.
    22: [(1, 23), (3, 23), (2, 8), (4, 11), (5, 13), (6, 9), (7, 10), (8, 29)],
}
# Value table: (first text line, number of values).
value_table = [(4, 2), (1, 2)]
# Stage 6's key sequence: the keys 1, 3, 7 and 9 open the bonus screen.
KEY_SEQUENCE = [256, 512, 1024, 2048]


def item_records():
    data = bytearray(882 + 2 * len(value_table))
    for sid in range(29):
        s = stages.get(sid, {})
        rec = [s.get("target", NONE), s.get("back", NONE), s.get("soft", 0), s.get("title", NONE), 0,
               s.get("sprite", NONE), s.get("anchor", 0), s.get("timeout", 0), s.get("tune", NONE),
               s.get("bundle", NONE), s.get("first", 0), s.get("limit", 0), 0, s.get("options", 0),
               4, 4, 4, 0]
        data[sid * 18:sid * 18 + 18] = bytes(v & 255 for v in rec)
    for index, options in option_lists.items():
        at = 522 + index * 15
        data[at] = len(options)
        for i, (line, high) in enumerate(options):
            data[at + 1 + i] = line
            data[at + 1 + len(options) + i] = high
    for i, (line, count) in enumerate(value_table):
        data[882 + i * 2:884 + i * 2] = bytes((line, count))
    return table("b", [b - 256 if b > 127 else b for b in data])


def stage_info():
    values = []
    for sid in range(29):
        s = stages.get(sid, {})
        values += [s.get("color", 0), s.get("flags", 0)]
    return table("i", values + [len(KEY_SEQUENCE)] + KEY_SEQUENCE)


# ---------------------------------------------------------------------------------------------
# Save layout (8): map count (8 bits), event bits (8), object bits (16), spare bits (16); then a
# 16-bit first object id and a 16-bit first enemy id for each map from 40; then one bit for each
# text bundle id from 107: 1 when its event opens only once in a save.
MAP_COUNT = 42
EVENT_BITS = 32
OBJECT_BITS = 64
SPARE_BITS = 8
first_object_id = {}
first_enemy_id = {}
once_only_events = set()


def save_layout():
    bits = ""
    bits += format(MAP_COUNT, "08b") + format(EVENT_BITS, "08b") + format(OBJECT_BITS, "016b") + format(SPARE_BITS, "016b")
    for m in range(MAP_COUNT):
        bits += format(first_object_id.get(40 + m, 0), "016b")
    for m in range(MAP_COUNT):
        bits += format(first_enemy_id.get(40 + m, 0), "016b")
    for i in range(EVENT_BITS):
        bits += "1" if 107 + i in once_only_events else "0"
    bits += "0" * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


# ---------------------------------------------------------------------------------------------
# Play. Ids: image sets 9-39 (a frames payload names them as id - 9), maps 40-81 at their own
# id, tables 82-90, region tables 91-106 (a frames payload names them as id - 82), palettes
# 200 and up, frames payloads 220 and up, layer headers 240 and up.
PAL_ENEMY_RED = 202
PAL_END = 203
palettes[PAL_ENEMY_RED] = [0, 0xFFFFFF, 0xC02020, 0x601010, 0xF0A0A0]
# The end scene's colours for the same tiles.
palettes[PAL_END] = [0, 0xFFFFFF, 0x203060, 0x4060C0, 0xF0D020, 0x304880]

# Core images (loadCoreImages): 25 the shadow under an actor, 18 the spark on a hurt actor, 20
# the slash over an attack.
shadow = Canvas(14, 6)
shadow.shape(0, 0, ["   ########   ", " ############ ", "##############", "##############", " ############ ", "   ########   "], 7)
image_sets[25] = (shadow, PAL_UI)
spark = Canvas(12, 12)
spark.shape(0, 0, ["     ##     ", "     ##     ", " #   ##   # ", "  #  ##  #  ", "   ######   ", "############",
                   "############", "   ######   ", "  #  ##  #  ", " #   ##   # ", "     ##     ", "     ##     "], 4)
image_sets[18] = (spark, PAL_UI)
slash = Canvas(14, 14)
slash.shape(0, 0, ["########      ", "  ########    ", "     ######   ", "       ####   ", "        ####  ", "         ###  ",
                   "          ### ", "          ### ", "         ###  ", "        ####  ", "       ####   ", "     ######   ",
                   "  ########    ", "########      "], 1)
image_sets[20] = (slash, PAL_UI)

# Sprite sheets, 16x16 cells.
IMG_PLAYER, IMG_HUD, IMG_ENEMY, IMG_OBJECT, IMG_TILES = 10, 11, 13, 15, 16
REG_PLAYER, REG_HUD, REG_ENEMY, REG_OBJECT = 91, 92, 93, 94
FRAMES_PLAYER, FRAMES_HUD, FRAMES_ENEMY, FRAMES_OBJECT = 220, 221, 222, 223


def sheet(cells):
    canvas = Canvas(16 * len(cells), 16)
    for i, draw in enumerate(cells):
        draw(canvas, i * 16)
    return canvas


def figure(body, mark_x, mark_y, legs, arm=None):
    def draw(c, x):
        c.rect(x + 4, 2, 8, 10, body)
        c.rect(x + mark_x, mark_y, 2, 2, 1)
        c.rect(x + legs[0], 12, 2, 4, 7)
        c.rect(x + legs[1], 12, 2, 4, 7)
        if arm:
            c.rect(x + arm[0], arm[1], arm[2], arm[3], 4)
    return draw


# Player: standing, walking and attacking, each facing right, left, up and down.
MARKS = [(9, 4), (5, 4), (7, 2), (7, 7)]
ARMS = [(12, 6, 4, 2), (0, 6, 4, 2), (7, 0, 2, 2), (7, 12, 2, 4)]
player_cells = [figure(5, mx, my, (5, 9)) for mx, my in MARKS]
player_cells += [figure(5, mx, my, (4, 10)) for mx, my in MARKS]
player_cells += [figure(5, mx, my, (5, 9), ARMS[i]) for i, (mx, my) in enumerate(MARKS)]
image_sets[IMG_PLAYER] = (sheet(player_cells), PAL_UI)


def blob(squash):
    def draw(c, x):
        c.rect(x + 2, 4 + squash, 12, 12 - squash, 3)
        c.rect(x + 4, 7 + squash, 2, 2, 1)
        c.rect(x + 10, 7 + squash, 2, 2, 1)
    return draw


# Enemy: standing and walking; its module palette recolours it for the second kind.
image_sets[IMG_ENEMY] = (sheet([blob(0), blob(2)]), PAL_UI)


def crystal(c, x):
    c.shape(x + 3, 1, ["    ##    ", "   ####   ", "  ######  ", " ######## ", "##########", " ######## ", "  ######  ", "   ####   ", "    ##    "], 5)
    c.rect(x + 5, 11, 6, 4, 6)


def block(c, x):
    c.rect(x + 1, 2, 14, 14, 6)
    c.rect(x + 3, 4, 10, 10, 7)


def follower(c, x):
    c.rect(x + 3, 6, 10, 10, 4)
    c.rect(x + 5, 8, 2, 2, 7)
    c.rect(x + 9, 8, 2, 2, 7)


image_sets[IMG_OBJECT] = (sheet([crystal, block, follower]), PAL_UI)


hud = Canvas(30, 10)
hud.shape(0, 1, [" ##  ## ", "########", "########", " ###### ", "  ####  ", "   ##   "], 2)
hud.shape(10, 0, ["   ##   ", "  ####  ", "  ####  ", "   ##   ", " ###### ", "########", "########", "########"], 5)
hud.shape(21, 0, ["   ##", "  ## ", " ##  ", "#####", "  ## ", " ##  ", "##   "], 4)
# The HUD icons: 0 health, 1 lives, 2 power.
image_sets[IMG_HUD] = (hud, PAL_UI)

# Tiles: 0 floor, 1 wall, 2 wall edge (spare), 3 exit, 4 floor with a mark.
TILE_FLOOR, TILE_WALL, TILE_EXIT, TILE_FLOOR2 = 0, 1, 3, 4
tiles = Canvas(80, 16)
tiles.rect(0, 0, 16, 16, 2)
tiles.rect(16, 0, 16, 16, 3)
tiles.rect(17, 1, 14, 6, 5)
tiles.rect(17, 9, 6, 6, 5)
tiles.rect(25, 9, 6, 6, 5)
tiles.rect(32, 0, 16, 16, 3)
tiles.rect(32, 12, 16, 4, 5)
tiles.rect(48, 0, 16, 16, 2)
tiles.rect(50, 2, 12, 12, 4)
tiles.rect(53, 5, 6, 6, 2)
tiles.rect(64, 0, 16, 16, 2)
tiles.rect(70, 6, 4, 4, 5)
PAL_TILES = 204
palettes[PAL_TILES] = [0, 0xFFFFFF, 0x30603A, 0x6A5A4A, 0xF0D020, 0x3A3028]
image_sets[IMG_TILES] = (tiles, PAL_TILES)


def region_table(regions):
    """A region table: header, then x, y, width and height of each region, halved."""
    return HEADER + b"".join(bytes((x // 2, y // 2, w // 2, h // 2)) for x, y, w, h in regions)


def frames_payload(pairs, anims):
    """A frames payload (cacheResource kind 3, drawFrame).

    pairs: (image set id, region table id, recolour with the module palette).
    anims: for each animation a list of frames, each a list of elements
    (pair, region, dx, dy). Only the last animation may have more than one frame: its extra
    frame entries follow the animation entries.
    """
    out = bytearray([len(pairs)])
    for image, regions, recolour in pairs:
        out += bytes(((image - 9) | (128 if recolour else 0), regions - 82))
    anim_start = len(out)
    entries_end = anim_start + 4 * len(anims) + 2 * (len(anims[-1]) - 1)
    blocks = bytearray()
    offsets = []
    for a, frames in enumerate(anims):
        assert len(frames) == 1 or a == len(anims) - 1
        offs = []
        for elements in frames:
            offs.append(entries_end + len(blocks) - (anim_start + 4 * a))
            blocks += bytes((0, len(elements), 0, 0))
            for pair, region, dx, dy in elements:
                flags = (1 if dx < 0 else 0) | (2 if dy < 0 else 0)
                blocks += bytes((pair * 2, pair * 2 + 1, flags, abs(dx), abs(dy), region, 0))
        offsets.append(offs)
    entries = bytearray()
    for a, frames in enumerate(anims):
        entries += bytes((0, len(frames))) + struct.pack("<H", offsets[a][0])
    entries += b"".join(struct.pack("<H", o) for o in offsets[-1][1:])
    return bytes(out + entries + blocks)


# Actors stand on their feet: each cell is drawn 8 pixels left of and 16 above the position.
def cell(region):
    return [[(0, region, -8, -16)]]


level_resources = {
    REG_PLAYER: region_table([(16 * i, 0, 16, 16) for i in range(12)]),
    REG_ENEMY: region_table([(0, 0, 16, 16), (16, 0, 16, 16)]),
    REG_OBJECT: region_table([(16 * i, 0, 16, 16) for i in range(3)]),
    REG_HUD: region_table([(0, 0, 10, 10), (10, 0, 10, 10), (20, 0, 10, 10)]),
    FRAMES_PLAYER: frames_payload([(IMG_PLAYER, REG_PLAYER, False)], [cell(i) for i in range(12)]),
    # Enemies: 0-3 standing, 4-7 walking.
    FRAMES_ENEMY: frames_payload([(IMG_ENEMY, REG_ENEMY, True)], [cell(i // 4) for i in range(8)]),
    FRAMES_OBJECT: frames_payload([(IMG_OBJECT, REG_OBJECT, False)], [cell(i) for i in range(3)]),
    # The HUD: animation 70 has the three icons as frames: lives, health, power.
    FRAMES_HUD: frames_payload([(IMG_HUD, REG_HUD, False)], [[[]]] * 70 + [[[(0, 1, 0, 0)], [(0, 0, 0, 0)], [(0, 2, 0, 0)]]]),
}

# tileTable (84): pairs of frames payload and module palette (-1 none). Pair 0 is the player,
# 1 the HUD; the index of a pair is also its resourceHandles slot.
tile_pairs = [(FRAMES_PLAYER, -1), (FRAMES_HUD, -1), (FRAMES_ENEMY, -1), (FRAMES_ENEMY, PAL_ENEMY_RED), (FRAMES_OBJECT, -1)]
# speedTable (83): speed (8.8 pixels a frame), attack, spare; for the player, the player with
# the map's extra resource, and the two enemy kinds.
speed_rows = [(384, 1, 0), (384, 2, 0), (96, 1, 0), (128, 1, 0)]
# animTable (82): 9 shorts an enemy kind: resource, speed type, collision flags, start value,
# actor flags, spare, chained kind or -1, first animation, spare. Kind 0 makes no entry.
anim_rows = [(0,) * 9, (2, 2, 2 | 8, 1, 0, 0, -1, 0, 0), (3, 3, 2 | 8, 2, 0, 0, 1, 0, 0)]
# groupTable (88): 6 shorts an object kind: resource, collision flags (2 touched, 4 follows
# rather than backs away, 8 hit), actor flags (16384 a switch), animation, spare, spare.
group_rows = [(4, 8, 16384, 0, 0, 0), (4, 2, 0, 1, 0, 0), (4, 2 | 4, 0, 2, 0, 0)]
# actorTypeTable (89): half width, height and depth size of the player, enemies and objects.
actor_type_rows = [(5, 10, 16), (6, 10, 16), (7, 12, 16)]
# offsetTable (90): the standing animation of each player animation.
offset_rows = [i % 4 for i in range(12)]

# Maps: '#' wall, '.' floor, ',' floor alt, 'E' exit floor. Regions are given in tiles.
EV_WELCOME, EV_CHOICE, EV_END = 20, 21, 22
once_only_events.add(107 + EV_WELCOME)
bundles[EV_WELCOME] = ["Welcome, walker! Arrows walk, fire attacks.",
                       "Slimes hurt you when they touch you: strike them first.",
                       "Hit the crystal, push the grey block and find the exit in the far room."]
# A choice dialog: '@z', then the lines of the left and right follow-ups (b = 1), of the header
# text (a = 0), the entry count (b = 1), a spare letter and each entry's line count.
bundles[EV_CHOICE] = ["@zbbabab", "Rest", "Go on",
                      "You rest a while. The far door is open now.",
                      "You press on. The far door is open now.",
                      "A door to the end stands shut. Rest, or go on?"]
bundles[EV_END] = ["The tiles are back in place.", "Thank you for playing TileQuest!"]
first_object_id.update({47: 0, 48: 8})
first_enemy_id.update({47: 0, 48: 8})

MAP_47 = [
    "####################################################",
    "#...........#...........#...........#..............#",
    "#...........#...........#...........#...,,.........#",
    "#..,,.......#......#....#...........#..............#",
    "#...........#......#....#........,,.#..............#",
    "#...........#...........#...........#..............#",
    "#.............................#.................EE.#",
    "#.............................#.................EE.#",
    "#...........#...........#...........#..............#",
    "#....###....#...........#...........#..............#",
    "#...........#....,,.....#...........#......##......#",
    "#...........#...........#...........#..............#",
    "#...........#...........#...........#..............#",
    "####################################################",
]
MAP_48 = [
    "####################",
    "#........##........#",
    "#.EE.....##.....EE.#",
    "#.EE.....##.....EE.#",
    "#..................#",
    "#..................#",
    "#........##........#",
    "#...,,...##...,,...#",
    "#........##........#",
    "#........##........#",
    "#........##........#",
    "####################",
]
MAP_81 = [
    "###########",
    "#,.,.,.,.,#",
    "#.,.,.,.,.#",
    "#,.,EE.,.,#",
    "#.,.EE,.,.#",
    "#,.,.,.,.,#",
    "#.,.,.,.,.#",
    "###########",
]
# Each map: rows, tile image set, palette recolouring it (optional), music code, event, state (11 play, 3 scene), regions as
# (kind, data, x, y, w, h) in tiles. Kinds: 0 view area, 8192 wall, 32768 enemy (data: kind
# << 5 | id offset), 49152 object (data: kind << 6 | id offset), 16384 exit (data: map id,
# 2048 when it opens only after a dialog on the map).
maps = {
    47: dict(rows=MAP_47, image=IMG_TILES, tune=TUNE_PLAY, event=EV_WELCOME, state=11, regions=[
        (0, 0, 1, 1, 12, 12), (0, 0, 13, 1, 12, 12), (0, 0, 25, 1, 12, 12), (0, 0, 37, 1, 14, 12),
        (32768, 1 << 5 | 0, 18, 9, 2, 2), (32768, 2 << 5 | 1, 28, 9, 2, 2), (32768, 1 << 5 | 2, 43, 4, 2, 2),
        (49152, 0 << 6 | 0, 8, 3, 1, 1), (49152, 1 << 6 | 1, 16, 5, 1, 1), (49152, 2 << 6 | 2, 31, 3, 1, 1),
        (16384, 48, 48, 6, 2, 2)]),
    48: dict(rows=MAP_48, image=IMG_TILES, tune=TUNE_PLAY, event=EV_CHOICE, state=11, regions=[
        (0, 0, 1, 1, 10, 10), (0, 0, 10, 1, 9, 10),
        (32768, 2 << 5 | 0, 5, 8, 2, 2), (32768, 1 << 5 | 1, 14, 8, 2, 2),
        (49152, 0 << 6 | 0, 7, 4, 1, 1),
        (16384, 47, 2, 2, 2, 2), (16384, 81 | 2048, 16, 2, 2, 2)]),
    81: dict(rows=MAP_81, image=IMG_TILES, palette=PAL_END, tune=TUNE_END, event=EV_END, state=3, regions=[]),
}
TILE_OF = {"#": TILE_WALL, ".": TILE_FLOOR, ",": TILE_FLOOR2, "E": TILE_EXIT}


def chunk_type(name):
    """Chunk types are read as little-endian ints whose value spells the name."""
    return struct.pack("<I", int.from_bytes(name.encode(), "big"))


def layer_header(rows):
    """A layer header ('PLAY'): width and height in tiles, flag bit count 0, flags 0, tile
    width and height, layer info 0, then a tile index byte for each cell."""
    body = bytes((len(rows[0]), len(rows), 0, 0, 16, 16, 0)) + bytes(TILE_OF[ch] for row in rows for ch in row)
    return chunk_type("PLAY") + struct.pack("<I", 8 + len(body)) + body


def wall_regions(rows, areas):
    """One wall region for each run of wall tiles inside a view area."""
    walls = []
    for y, row in enumerate(rows):
        x = 0
        while x < len(row):
            inside = any(ax <= x < ax + aw and ay <= y < ay + ah for _, _, ax, ay, aw, ah in areas)
            if row[x] == "#" and inside:
                start = x
                while x < len(row) and row[x] == "#" and any(ax <= x < ax + aw and ay <= y < ay + ah for _, _, ax, ay, aw, ah in areas):
                    x += 1
                walls.append((8192, 0, start, y, x - start, 1))
            else:
                x += 1
    return walls


def map_resource(m, header_id):
    """A map: 'LYMG' (flags 1 code and 2 event, layer count, code, event), one 'LAYR' holding
    its 'ZONE' regions, then 'END '."""
    spec = maps[m]
    regions = spec["regions"]
    regions = [r for r in regions if r[0] == 0] + wall_regions(spec["rows"], [r for r in regions if r[0] == 0]) + [r for r in regions if r[0] != 0]
    out = chunk_type("LYMG") + struct.pack("<I", 13) + bytes((3, 1)) + struct.pack("<h", spec["tune"]) + bytes((spec["event"],))
    zone = b""
    if regions:
        zone = bytes((len(regions),)) + b"".join(
            struct.pack("<HhhBB", kind | data, x * 8, y * 8, w * 8, h * 8) for kind, data, x, y, w, h in regions)
        zone = chunk_type("ZONE") + struct.pack("<I", 8 + len(zone)) + zone
    # Layer flags 1: a palette id follows the image set id.
    recolour = struct.pack("<h", spec["palette"]) if "palette" in spec else b""
    layer = bytes((1 if recolour else 0,)) + struct.pack("<h", header_id) + bytes((spec["image"],)) + recolour + struct.pack("<hhB", 0, 0, 0) + zone
    out += chunk_type("LAYR") + struct.pack("<I", 8 + len(layer)) + layer
    return out + chunk_type("END ") + struct.pack("<I", 8)


def write_level_data():
    header_id = 240
    level_index = [(11, -1)] * MAP_COUNT
    for m in sorted(maps):
        write(header_id, layer_header(maps[m]["rows"]))
        write(m, map_resource(m, header_id))
        level_index[m - 40] = (maps[m]["state"], -1)
        header_id += 1
    for rid, data in level_resources.items():
        write(rid, data)
    write(82, table("h", [v for row in anim_rows for v in row]))
    write(83, table("i", [v for row in speed_rows for v in row]))
    write(84, table("h", [v for pair in tile_pairs for v in pair]))
    write(85, table("b", [v for pair in level_index for v in pair]))
    write(88, table("h", [v for row in group_rows for v in row]))
    write(89, table("i", [v for row in actor_type_rows for v in row]))
    write(90, table("h", offset_rows))


def main():
    os.makedirs(OUT, exist_ok=True)
    for pid, colors in palettes.items():
        write(pid, palette(colors))
    for iid, (canvas, pal) in image_sets.items():
        write(iid, image_set(canvas.width, canvas.height, pal, canvas.pixels))
    for k, lines in bundles.items():
        write(107 + k, bundle(lines))
    write_level_data()
    write(86, item_records())
    write(87, stage_info())
    write(8, save_layout())
    # Stage 0's sprite, loaded as a PNG: a placeholder disc.
    write("L.png", png(96, 48, 0x3060E0, lambda x, y: ((x - 48) / 46.0) ** 2 + ((y - 24) / 22.0) ** 2 <= 1))
    write("m%d" % TUNE_MENU, midi([(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96)], 0))
    write("m%d" % TUNE_PLAY, midi([(57, 48), (60, 48), (64, 96), (62, 48), (60, 48), (57, 192)], 80))
    write("m%d" % TUNE_END, midi([(72, 192), (67, 192), (64, 192), (60, 384)], 48))


if __name__ == "__main__":
    main()
