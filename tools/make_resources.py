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
             "Walk with the arrow keys or 2, 4, 6 and 8.",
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


def main():
    os.makedirs(OUT, exist_ok=True)
    for pid, colors in palettes.items():
        write(pid, palette(colors))
    for iid, (canvas, pal) in image_sets.items():
        write(iid, image_set(canvas.width, canvas.height, pal, canvas.pixels))
    for k, lines in bundles.items():
        write(107 + k, bundle(lines))
    for tid, fmt in ((82, "h"), (83, "i"), (84, "h"), (85, "b"), (88, "h"), (89, "i"), (90, "h")):
        write(tid, table(fmt, []))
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
