#!/usr/bin/env python3
"""Writes the binary resources into src/main/resources: the blank placeholder images and /0.map.

Run from the project root: python3 tools/make_resources.py
Images are plain colour blocks (one colour per 16-pixel cell on sprite sheets), no art.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)


def rgb_png(w, h, colour_at):
    rows = b"".join(b"\0" + b"".join(bytes(colour_at(x, y)) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def palette_png(w, h, palette, index_at, size, plte_data_at):
    """An 8-bit palette PNG of exactly size bytes whose PLTE data starts at byte plte_data_at."""
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    gap = plte_data_at - 8 - len(head)
    if gap:
        head += chunk(b"tEXt", b"Comment\0" + b" " * (gap - 12 - 8))
    head += chunk(b"PLTE", b"".join(struct.pack(">BBB", c >> 16, c >> 8 & 255, c & 255) for c in palette))
    rows = b"".join(b"\0" + bytes(index_at(x, y) for x in range(w)) for y in range(h))
    head += chunk(b"IDAT", zlib.compress(rows, 9))
    pad = size - len(head) - 12 - 12
    assert pad >= 8, pad
    data = head + chunk(b"tEXt", b"Comment\0" + b" " * (pad - 8)) + chunk(b"IEND", b"")
    assert len(data) == size and data[plte_data_at - 4:plte_data_at] == b"PLTE"
    return data


def cells(base):
    """A sheet of 16-pixel cells, each a shade of base with a darker edge."""
    def colour(x, y):
        shade = 40 + ((x // 16) * 37 + (y // 16) * 61) % 120
        edge = x % 16 in (0, 15) or y % 16 in (0, 15)
        return tuple(max(0, min(255, c + shade - 100 - (60 if edge else 0))) for c in base)
    return colour


def solid(c):
    return lambda x, y: c


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def action_frames():
    """/0.map: kinds 0-26, rows 0-12; each frame one part of 8 shorts {image, sx, sy, w, h, dx, dy, transform}.

    Row 0 (map and battle stance) has 2 frames, rows 1-12 (attacks and casts) 4 frames.
    Kind 0, the hero, uses image 23 on the map and image 24 in its attack rows; kinds 1-11 image 1;
    kinds 12-26 image 12.
    """
    out = bytearray([27])
    for kind in range(27):
        out.append(13)
        for row in range(13):
            frames = 2 if row == 0 else 4
            out.append(frames)
            for f in range(frames):
                if kind == 0 and row == 0:
                    part = (23, f * 16, 0, 16, 16, -8, -12, 0)
                elif kind == 0:
                    part = (24, f * 24, (row - 1) % 2 * 24, 24, 24, -12, -20, 0)
                elif kind < 12:
                    part = (1, kind % 4 * 16, kind // 4 * 16, 16, 16, -8, -12 - f, 0)
                else:
                    part = (12, (kind - 12) % 5 * 24, (kind - 12) // 5 * 24, 24, 24, -12, -20 - 2 * f, 0)
                out.append(8)
                out += struct.pack(">8h", *part)
    return bytes(out)


def main():
    write("0.map", action_frames())
    write("mig.png", rgb_png(176, 208, solid((120, 30, 30))))
    write("logo.png", rgb_png(176, 208, solid((30, 40, 90))))
    write("f0.png", rgb_png(148, 148, cells((200, 170, 60))))
    write("fu0.png", rgb_png(148, 78, cells((160, 120, 60))))
    write("m.png", rgb_png(176, 20, solid((90, 60, 30))))
    write("cursor.png", rgb_png(8, 8, solid((255, 220, 0))))
    write("j3.png", rgb_png(176, 208, solid((60, 50, 40))))
    write("h0.png", rgb_png(32, 32, solid((90, 160, 220))))
    write("h1.png", rgb_png(32, 32, solid((220, 120, 160))))
    # Loading bar sheet, recoloured by createPaletteImage: 32 entries at byte 94.
    grey = [0x101010 * (i // 2) for i in range(32)]
    write("i.png", palette_png(25, 29, grey, lambda x, y: (x + y) % 32, 551, 94))
    # Image 0: 32 entries right after IHDR (byte 41), 4241 bytes.
    write("0.png", palette_png(64, 64, grey, lambda x, y: (x // 8 + y // 8) % 32, 4241, 41))
    # Image 2, the tile sheet: tiles . , = e # T ~ of TileMap.TILE_CHARS, 16 entries at byte 41, 3368 bytes.
    tiles = [0x000000, 0x4a9c3a, 0xc8b478, 0x8c6a3c, 0x4a9c3a, 0x787878, 0x2a6a2a, 0x3a6ad0,
             0x306a28, 0xa08c58, 0x604828, 0x306a28, 0x505050, 0x1a4a1a, 0x2a4aa0, 0xffffff]
    write("2.png", palette_png(112, 16, tiles,
                               lambda x, y: x // 16 + 1 + (7 if x % 16 in (0, 15) or y in (0, 15) else 0), 3368, 41))
    write("1.png", rgb_png(64, 48, cells((200, 160, 120))))
    write("12.png", rgb_png(120, 72, cells((170, 60, 170))))
    write("23.png", rgb_png(32, 16, cells((60, 120, 230))))
    write("24.png", rgb_png(96, 48, cells((230, 230, 120))))
    for n in range(27):
        if not os.path.exists(os.path.join(OUT, "%d.png" % n)):
            write("%d.png" % n, rgb_png(32, 32, solid((100, 100, 100))))


if __name__ == "__main__":
    main()
