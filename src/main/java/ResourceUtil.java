/*
 * Platform helpers used by the rest of the game. The helpers load numbered JAR resources whole
 * into a ByteReader and turn palette-indexed pixels into RGB Images. They draw image regions and
 * tile layers with flip transforms. They keep the save block in record 1 of an RMS store, read and
 * write bit fields through a cursor that beginBits must set first, and play a looping MIDI tune
 * held in player. loadImageSet runs these steps in order: skip the header, read the size and
 * palette id, copy the pixels, then recolor.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ResourceUtil {
    public static final String SAVE_STORE = "save";
    // Transform bit 2 mirrors horizontally and bit 1 vertically, as drawFrame sets them.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180};
    public static boolean keepCurrent;
    public static boolean musicOn = true;
    /**
     * The tune now playing, or null; releaseAll stops, closes and clears it.
     */
    public static Player player;
    public static int errorCode;
    public static int screenMode;
    /**
     * The cursor shared by readBits and writeBits: beginBits sets the buffer and rewinds to bit 0,
     * and each call moves bitPos on by its bit count.
     */
    public static byte[] bitData;
    public static int bitPos;

    /**
     * Reads the resource named by the decimal id at the JAR root (id 12 reads "/12") fully into
     * memory, giving null when it is absent or when reading throws.
     */
    public static ByteReader openResource(int id) {
        InputStream in = ResourceUtil.class.getResourceAsStream("/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies 1 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new ByteReader(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the total size of the data, whatever the current position.
     */
    public static int readLength(ByteReader r) {
        return r.data.length;
    }

    /**
     * Moves past a fixed 7-byte header so callers read their own fields after it.
     */
    public static void skipHeader(ByteReader r) {
        r.position += 7;
    }

    /**
     * Copies count bytes from the current position and moves past them; a count beyond the data
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    public static byte[] readBytes(ByteReader r, int count) {
        byte[] result = new byte[count];
        System.arraycopy(r.data, r.position, result, 0, count);
        r.position += count;
        return result;
    }

    public static void beginBits(byte[] data) {
        bitData = data;
        bitPos = 0;
    }

    public static int readBits(int count) {
        // Bits are read most significant first.
        int value = 0;
        for (int i = 0; i < count; i++, bitPos++) {
            // bitPos >> 3 picks the byte and 7 - (bitPos & 7) the bit in it; reading 3 bits at
            // bitPos 0 from byte 0xA0 (1010 0000) gives 101 = 5 and leaves bitPos at 3.
            value = (value << 1) | ((bitData[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
        }
        return value;
    }

    /**
     * Writes the low count bits of value, high bit first, in the order readBits uses, setting or
     * clearing each bit so old contents are overwritten; writeBits(5, 3) at bitPos 0 makes the top
     * three bits of byte 0 read 1, 0, 1.
     */
    public static void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--, bitPos++) {
            int mask = 1 << (7 - (bitPos & 7));
            if (((value >> i) & 1) != 0) {
                bitData[bitPos >> 3] |= mask;
            } else {
                bitData[bitPos >> 3] &= ~mask;
            }
        }
    }

    /**
     * The first write adds the record, which RMS numbers 1, and later writes replace record 1; any
     * exception is caught here, so the caller is not told whether the write happened.
     */
    public static void writeSaveRecord(byte[] buf) {
        try {
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Copies at most buf.length bytes of record 1; when the store is empty, the record is shorter
     * or opening fails, the rest of buf keeps what the caller put there.
     */
    public static void readSaveRecord(byte[] buf) {
        try {
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() > 0) {
                byte[] stored = rs.getRecord(1);
                System.arraycopy(stored, 0, buf, 0, Math.min(stored.length, buf.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static ImageSet loadImageSet(int id, int unused) {
        // After the header: 16-bit width, height and palette id, then one palette index a pixel.
        ByteReader r = openResource(id);
        if (r == null) {
            return null;
        }
        skipHeader(r);
        ImageSet set = new ImageSet();
        set.width = TileMapScreen.readShort(r.data, r.position);
        set.height = TileMapScreen.readShort(r.data, r.position + 2);
        set.paletteIndex = TileMapScreen.readShort(r.data, r.position + 4);
        r.position += 6;
        // The pixel block is width * height bytes, so a 16 by 8 image reads 128 bytes; the palette
        // is then looked up by the id just read.
        set.pixels = readBytes(r, set.width * set.height);
        return recolorImageSet(set, TileMapScreen.readPalette(set.paletteIndex), -1);
    }

    /**
     * Builds a new set that shares the source's pixel bytes but gets a fresh Image, so the same
     * pixels can be drawn in another palette.
     */
    public static ImageSet recolorImageSet(ImageSet source, byte[] palette, int unused) {
        ImageSet set = new ImageSet();
        set.width = source.width;
        set.height = source.height;
        set.paletteIndex = source.paletteIndex;
        set.pixels = source.pixels;
        int[] argb = new int[set.width * set.height];
        for (int i = 0; i < argb.length; i++) {
            // Only the low 4 bits count, so 16 colours at most; times 3 gives the colour's RGB
            // offset, so index 5 reads palette bytes 15 to 17.
            int p = (set.pixels[i] & 15) * 3;
            // Index 0 is the transparent colour.
            argb[i] = p == 0 ? 0 : 0xff000000 | (palette[p] & 255) << 16 | (palette[p + 1] & 255) << 8 | (palette[p + 2] & 255);
        }
        // processAlpha true makes the zero-alpha pixels of index 0 see-through.
        set.images = new Image[]{Image.createRGBImage(argb, set.width, set.height, true)};
        return set;
    }

    public static byte[] defaultPalette(int paletteIndex) {
        return TileMapScreen.readPalette(paletteIndex);
    }

    /**
     * Stores 0xRRGGBB as the three bytes of one entry; 0x12AB34 at index 2 fills bytes 6 to 8 with
     * 0x12, 0xAB and 0x34, and bits above 24 are dropped by the casts.
     */
    public static void writeColor(byte[] palette, int index, int color) {
        palette[index * 3] = (byte) (color >> 16);
        palette[index * 3 + 1] = (byte) (color >> 8);
        palette[index * 3 + 2] = (byte) color;
    }

    /**
     * Loads a PNG by its JAR path into a set with only the decoded Image and its size, leaving
     * pixels null; returns null when createImage throws.
     */
    public static ImageSet loadPngSet(MIDlet midlet, String name, int unused) {
        ImageSet set = new ImageSet();
        try {
            set.images = new Image[]{Image.createImage(name)};
        } catch (Exception e) {
            return null;
        }
        set.width = set.images[0].getWidth();
        set.height = set.images[0].getHeight();
        return set;
    }

    /**
     * Clears the image and pixel references; drawImageRegion then skips the emptied set.
     */
    public static void release(ImageSet set) {
        if (set != null) {
            set.images = null;
            set.pixels = null;
        }
    }

    public static void drawImageRegion(Graphics g, ImageSet set, int x, int y, int anchor, int rx, int ry, int rw, int rh, int transform) {
        if (set == null || set.images == null || rw <= 0 || rh <= 0) {
            return;
        }
        // Only the low two transform bits are used; transform 3 sets both flips and maps to
        // TRANS_ROT180.
        g.drawRegion(set.images[0], rx, ry, rw, rh, TRANSFORMS[transform & 3], x, y, anchor);
    }

    /**
     * Row-major lookup that keeps the tile number and drops the flag and extra bits; x and y must
     * lie inside the layer.
     */
    public static int getTile(TileLayer layer, int x, int y) {
        return layer.cells[y * layer.width + x] & 255;
    }

    /**
     * Packs the cell as TileLayer lays it out, cutting the tile number to 8 bits.
     */
    public static void setTile(TileLayer layer, int x, int y, int tile, int flags, int extra, boolean unused) {
        layer.cells[y * layer.width + x] = (tile & 255) | flags << 8 | extra << 16;
    }

    /**
     * The view is a pixel origin and size within the layer, used by drawTileLayer.
     */
    public static void setViewport(TileLayer layer, int x, int y, int width, int height) {
        layer.viewX = x;
        layer.viewY = y;
        layer.viewWidth = width;
        layer.viewHeight = height;
    }

    /**
     * Draws only the tiles the view overlaps, clipped to a view-sized box at (x, y).
     */
    public static void drawTileLayer(TileLayer layer, Graphics g, int x, int y) {
        ImageSet set = layer.images[layer.imageIndex];
        if (set == null || set.images == null) {
            return;
        }
        // Number of tiles in one row of the sheet image.
        int columns = set.width / layer.tileWidth;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, layer.viewWidth, layer.viewHeight);
        // With viewX 20, viewWidth 100 and tileWidth 16 the view spans columns 1 to 7 ((20 + 99) /
        // 16 = 7), capped at the layer's last column.
        int lastX = Math.min(layer.width - 1, (layer.viewX + layer.viewWidth - 1) / layer.tileWidth);
        int lastY = Math.min(layer.height - 1, (layer.viewY + layer.viewHeight - 1) / layer.tileHeight);
        for (int ty = Math.max(0, layer.viewY / layer.tileHeight); ty <= lastY; ty++) {
            for (int tx = Math.max(0, layer.viewX / layer.tileWidth); tx <= lastX; tx++) {
                int cell = layer.cells[ty * layer.width + tx];
                // Cells number tiles from 1, so 0 (empty) gives -1 and is skipped; sheet tile 9 in
                // a 4-column sheet is taken from column 1, row 2.
                int tile = (cell & 255) - 1;
                if (tile >= 0) {
                    // The cell's low two flag bits choose the flip.
                    drawImageRegion(g, set, x + tx * layer.tileWidth - layer.viewX, y + ty * layer.tileHeight - layer.viewY, Graphics.TOP | Graphics.LEFT,
                            (tile % columns) * layer.tileWidth, (tile / columns) * layer.tileHeight, layer.tileWidth, layer.tileHeight, (cell >> 8) & 3);
                }
            }
        }
        // clipRect can only narrow the clip, so the caller's clip is put back for later drawing.
        g.setClip(cx, cy, cw, ch);
    }

    public static void releaseTileLayer(TileLayer layer) {
        layer.cells = null;
        layer.images = null;
    }

    public static void setError(int code) {
        errorCode = code;
    }

    public static void setScreen(int mode) {
        screenMode = mode;
    }

    /**
     * For example, angle 256 is a quarter turn and gives 65536 (1.0), and 768 gives -65536.
     */
    public static int wave(int angle) {
        // A sine in 16.16 fixed point; 1024 is a full turn.
        return (int) (Math.sin(angle * Math.PI / 512) * 65536);
    }

    public static void playTune(MIDlet midlet, String name) {
        // Plays the tune /m<id> in a loop while music is on.
        if (!musicOn) {
            return;
        }
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            if (in != null) {
                // A missing resource leaves player as it was and plays nothing; a failure while
                // creating or starting the player leaves it null.
                player = Manager.createPlayer(in, "audio/midi");
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    public static void releaseAll() {
        if (player != null) {
            try {
                // A failure in stop is caught so close still runs and the field is cleared.
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /**
     * Returns the previous setting; turning music off also closes the current tune, while turning
     * it on starts nothing until playTune is called.
     */
    public static boolean setMusic(boolean on) {
        boolean was = musicOn;
        musicOn = on;
        if (!on) {
            releaseAll();
        }
        return was;
    }

    public static boolean isMusicOn() {
        return musicOn;
    }
}
