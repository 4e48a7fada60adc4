/*
 * Keeps one screen's state in static fields and supplies routines that load a layered tile map,
 * position and draw it, draw animated sprite frames, keep loaded resources in numbered cache
 * slots, test boxes against map regions, and lay out wrapped text and a paged choice menu. Map
 * data flows from parseNextChunk, which loadAndLayout calls until it returns false, into
 * layerData, tileLayers, layerImages and regions. setLayerOffset, setLayoutBounds and
 * clampLayerPosition then place each layer before drawLayer draws it. Text routines need
 * initRenderer first and cache routines need allocateCache. The menu runs through initMenu,
 * repeated updateMenu calls and drawMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all callers share a single set of panel, map, cache, text and menu
 * state, and each loader replaces what was there before.
 */
public class TileMapScreen {
    /**
     * Full screen size in pixels. setPanelSize uses these for a width or height that is zero or
     * less, and centres the panel within them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Top-left corner of the panel on screen. The drawing routines add panelX and panelY to the
     * coordinates they get, so callers work relative to the panel.
     */
    public static int panelX;
    public static int panelY;
    /**
     * How far each bar drawn by drawEdges reaches into the content area beyond the margin it
     * covers.
     */
    public static int edgeWidth;
    public static int edgeHeight;
    /**
     * Gap bits set by updateEdges mark a margin between the content area and the panel edge: 128
     * left, 32 right, 16 top, 64 bottom.
     */
    public static int edgeFlags;
    /**
     * Bounding box of the parts drawn by the last drawFrame call that had elements. After that
     * call maxX and maxY hold the box width and height, not its far edge.
     */
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /**
     * Bitmask of held keys built by setKeyState: 1 fire or 5, 2 up, 4 down, 8 left, 16 right, 128
     * key 0, 256 key 1, 512 key 3, 1024 key 7, 2048 key 9.
     */
    public static int keyState;
    public static boolean keyChanged;
    public static int lastKey;
    public static int animPhase;
    public static int scratchCount;
    public static int scratchValue;
    public static int spareStart = 0;
    public static int defaultSpacing = 6;
    /**
     * Parallel to resourceCache. A slot is free only when its key is -1 and its object is null. A
     * used key holds moduleId in the high 16 bits over the resource id's low 16 bits, or just
     * those low bits when no module is given.
     */
    public static int[] resourceKeys = null;
    public static Object[] resourceCache = null;
    public static int layerCount;
    /**
     * 26 ints per layer, read from layer * 26: 0 flags, 1 and 2 size in tiles, 3 cell count, 4 and
     * 5 size in pixels, 6 and 7 tile size, 8 and 9 largest scroll, 10 and 11 scroll position, 12
     * and 13 view size, 14 tiles per image row, 17 image resource, 18 info byte, 19 and 20 offset
     * in the content area, 21 anchor, 22 and up palette data.
     */
    public static int[] layerData;
    public static TileLayer[] tileLayers;
    /**
     * Two entries per layer, at layer * 2 and layer * 2 + 1. parseNextChunk fills the second with
     * an extra recoloured set for layers whose flags carry bit 2.
     */
    public static ImageSet[] layerImages;
    public static int mapTune;
    public static int mapEvent;
    public static byte[] dataBuffer;
    /**
     * Resume point between parseNextChunk calls. Bits 24 and up hold a state value, bits 16 to 23
     * the next layer index and the low 16 bits the byte offset into dataBuffer, so parsing can
     * only resume at offsets below 65536.
     */
    public static int parseState;
    public static int scrollDx;
    public static int currentLayer;
    public static int contentLeft;
    public static int contentTop;
    public static int contentWidth;
    public static int contentHeight;
    public static int regionCount;
    /**
     * Five shorts per region. The first is a word whose top three bits are the type and whose low
     * 13 bits are the data, followed by left, top, right and bottom in pixels. Only the first
     * regionCount entries are valid.
     */
    public static short[] regions;
    /**
     * Set by countHits. firstLinkIndex and lastLinkIndex hold the region's index in the high 16
     * bits over its 13-bit data, and linkIndex holds the data alone. Each is -1 when no matching
     * region was hit.
     */
    public static int firstLinkIndex;
    public static int linkIndex;
    public static int lastLinkIndex;
    /**
     * One byte per tile cell of the layer given to buildCellMask, stored row by row with row width
     * layerData[base + 1].
     */
    public static byte[] cellMask;
    public static char[] digitBuffer;
    public static String[] textLines;
    public static ImageSet symbolImages;
    public static int textBundleBase;
    public static Font font;
    /**
     * Menu state used by updateMenu: 30 loads the text on the next update, 32 and 33 are
     * transitions, 34 shows pages and 35 means finished. updateMenu leaves any other value
     * unchanged.
     */
    public static int menuState;
    /**
     * Bit 1 is set whenever the shown page changes and is cleared when drawMenu draws it. Bit 16
     * makes new entries start with the arrow on side 0, bit 64 marks a style change while drawing,
     * and bit 128 stays set while the side labels are shown.
     */
    public static int menuFlags;
    public static int textResourceId;
    public static int menuFirstLine;
    public static int menuLineCount;
    /**
     * Packed menu choice. The low byte is the entry count, bits 8 to 15 the current entry (0 for
     * the intro text), bit 16 the arrow side (0 left, 1 right), and bit 24, when set, stops the
     * header line from being read as a choice menu.
     */
    public static int entryCode;
    /**
     * scrollPosition is the page being shown, and scrollLimit is the page count that drawMenuPage
     * returns when measuring.
     */
    public static int scrollPosition;
    public static int scrollLimit;
    public static int currentStyle;
    public static int previousStyle;
    /**
     * When nonzero, drawWrappedText skips every text line whose bit (1 << line) is clear.
     */
    public static int skipMask;
    /**
     * Follow-up requested in state 33: 1 finishes, 2 moves to the next entry, 3 shows the left
     * follow-up lines and 4 the right ones.
     */
    public static int pendingAction;
    public static int menuWidth;
    public static int boxHeight;
    public static int lineHeight;
    public static int textColor;
    public static int highlightColor;
    public static String[] savedTextLines;

    public static void resetKeys() {
        keyState = 0;
        lastKey = 0;
        keyChanged = false;
    }

    /**
     * Turns a key into one bit of keyState. A key not listed maps to no bit, so pressing it still
     * records lastKey and keyChanged but leaves the mask as it was.
     */
    public static void setKeyState(int key, boolean pressed) {
        int state = keyState;
        int mask = 0;
        // Game actions such as Canvas.FIRE and UP are small numbers, while the KEY_NUM codes are
        // character codes, so one chain can accept either kind without clashes. Fire and key 5
        // share bit 1.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            mask |= 1;
        } else if (key == Canvas.UP) {
            mask |= 2;
        } else if (key == Canvas.DOWN) {
            mask |= 4;
        } else if (key == Canvas.LEFT) {
            mask |= 8;
        } else if (key == Canvas.RIGHT) {
            mask |= 16;
        } else if (key == Canvas.KEY_NUM1) {
            mask |= 256;
        } else if (key == Canvas.KEY_NUM3) {
            mask |= 512;
        } else if (key == Canvas.KEY_NUM7) {
            mask |= 1024;
        } else if (key == Canvas.KEY_NUM9) {
            mask |= 2048;
        } else if (key == Canvas.KEY_NUM0) {
            mask |= 128;
        }
        if (pressed) {
            keyChanged = true;
            lastKey = key;
            state |= mask;
        } else {
            // Releasing a key clears only its own bit and leaves other held keys set.
            state &= ~mask;
        }
        if (keyState != state) {
            keyState = state;
        }
    }

    /**
     * Mixes each channel as c1 * (256 - factor) / 256 + c2 * factor / 256 with both terms floored,
     * so a channel never passes 255 or carries into its neighbour, and alpha is dropped. For
     * 0xFF0000 and 0x0000FF at factor 128, red and blue each give 127, returning 0x7F007F. Factor
     * 0 returns color1's RGB and 256 returns color2's.
     */
    public static int blendColor(int color1, int color2, int factor) {
        if (factor < 0) {
            factor = 0;
        } else if (factor > 256) {
            factor = 256;
        }
        return ((((((color1 >> 16) & 255) * (256 - factor)) >> 8) + ((((color2 >> 16) & 255) * factor) >> 8)) << 16)
                | ((((((color1 >> 8) & 255) * (256 - factor)) >> 8) + ((((color2 >> 8) & 255) * factor) >> 8)) << 8)
                | ((((color1 & 255) * (256 - factor)) >> 8) + (((color2 & 255) * factor) >> 8));
    }

    /**
     * Sizes the panel and centres it by halving the leftover space. A screen 240 wide with width
     * 200 gives panelX 20. An odd leftover puts the extra pixel on the right or bottom.
     */
    public static void setPanelSize(int width, int height, boolean alreadyCentered) {
        panelWidth = width <= 0 ? screenWidth : width;
        panelHeight = height <= 0 ? screenHeight : height;
        panelX = (screenWidth - panelWidth) >> 1;
        panelY = (screenHeight - panelHeight) >> 1;
        if (alreadyCentered) {
            // This clears only the low four flag bits. The edge bits 16..128 belong to updateEdges.
            edgeFlags &= ~15;
        }
    }

    /**
     * Marks the sides where a gap lies between the content area and the panel. A side can be
     * marked only when the content is narrower or shorter than the panel. Content 160 wide at
     * contentLeft 40 in a panel 240 wide sets both 128 and 32.
     */
    public static void updateEdges() {
        // This clears bits 16, 32, 64 and 128 (0xF0) before they are recomputed.
        edgeFlags &= ~240;
        if (contentWidth < panelWidth) {
            if (contentLeft > 0) {
                edgeFlags |= 128;
            }
            if ((panelWidth - contentWidth) - contentLeft > 0) {
                edgeFlags |= 32;
            }
        }
        if (contentHeight < panelHeight) {
            if (contentTop > 0) {
                edgeFlags |= 16;
            }
            if ((panelHeight - contentHeight) - contentTop > 0) {
                edgeFlags |= 64;
            }
        }
    }

    /**
     * Fills the marked gaps in one colour. Each bar covers its margin plus edgeWidth or edgeHeight
     * pixels of content. The left and right bars run the full panel height, so they overlap the
     * top and bottom bars in the corners.
     */
    public static void drawEdges(Graphics g, int color) {
        if ((edgeFlags & 240) != 0) {
            g.setColor(color);
            if ((edgeFlags & 128) != 0) {
                g.fillRect(panelX, panelY, contentLeft + edgeWidth, panelHeight);
            }
            if ((edgeFlags & 32) != 0) {
                g.fillRect(((panelX + contentLeft) + contentWidth) - edgeWidth, panelY, ((panelWidth - contentWidth) - contentLeft) + edgeWidth, panelHeight);
            }
            if ((edgeFlags & 16) != 0) {
                g.fillRect(panelX, panelY, panelWidth, contentTop + edgeHeight);
            }
            if ((edgeFlags & 64) != 0) {
                g.fillRect(panelX, ((panelY + contentTop) + contentHeight) - edgeHeight, panelWidth, ((panelHeight - contentTop) - contentHeight) + edgeHeight);
            }
        }
    }

    /**
     * Draws steps bands of h / steps rows, moving the blend 255 / steps further per band. For h
     * 100 and steps 16 that is 16 bands of 6 rows at phases 0 to 225, then the 4 leftover rows at
     * 240, so color2 itself is never reached. steps must be nonzero. When h is below steps the
     * band height is 0, and the whole area is filled once in color1.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int steps) {
        int phase = 0;
        int stride = h / steps;
        int drawn = steps * stride;
        int phaseStep = 255 / steps;
        int baseX = x + panelX;
        int baseY = y + panelY;
        int step = 0;
        while (step < drawn) {
            g.setColor(blendColor(color1, color2, phase));
            g.fillRect(baseX, baseY + step, w, stride);
            step += stride;
            phase += phaseStep;
        }
        // remainder rows left over by the integer division
        int rest = h - drawn;
        while (drawn < h) {
            g.setColor(blendColor(color1, color2, phase));
            g.fillRect(baseX, baseY + drawn, w, rest);
            drawn += rest;
        }
    }

    /**
     * Draws one frame of animation anim from a block prepared by cacheResource kind 3, whose slot
     * table starts at data[1]. A frame past the last is clamped to the last and true is returned:
     * with 5 frames, frame 7 draws frame 4 and returns true. Only elements whose part is set in
     * partMask are drawn, each with optional mirrored copies, and their combined box is left in
     * minX, minY, maxX and maxY.
     */
    public static boolean drawFrame(Graphics g, int x, int y, int anim, int frame, int partMask, boolean animated, int flipFlags, byte[] data) {
        // Animation entries lie 4 bytes apart after the slot table of data[0] pairs. Byte 1 of an
        // entry is its frame count, and 2-byte frame offsets follow from byte 2.
        int animOffset = 1 + ((data[0] & 255) << 1) + (anim << 2);
        int frameCount = data[animOffset + 1] & 255;
        boolean finished;
        if (frame >= frameCount - 1) {
            frame = frameCount - 1;
            finished = true;
        } else {
            finished = false;
        }
        int frameEntry = animOffset + 2 + (frame << 1);
        // A frame offset is little-endian and relative to animOffset. Byte 1 of the element block
        // is the element count, and the elements start 4 bytes in.
        int elementOffset = animOffset + ((data[frameEntry + 1] & 255) << 8) + (data[frameEntry] & 255);
        int elementCount = data[elementOffset + 1] & 255;
        elementOffset += 4;
        // With no elements the box fields are not touched, so they keep the previous call's
        // values.
        if (elementCount == 0) {
            return finished;
        }
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -1;
        maxY = -1;
        int baseX = x + panelX;
        int baseY = y + panelY;
        // each element takes 7 bytes
        for (int n = 0; n < elementCount; n++) {
            // Element byte 6 is a part number. A part whose bit is clear in partMask is not drawn,
            // but its 7 bytes are still stepped over.
            if ((partMask & (1 << (data[elementOffset + 6] & 255))) != 0) {
                int imageIndex = data[elementOffset] & 255;
                int tableIndex = data[elementOffset + 1] & 255;
                // Bytes 0 and 1 index the slot table from data[1]. After cacheResource has
                // rewritten it, those entries are the cache slots of an image set and a region
                // table.
                ImageSet images = (ImageSet) resourceCache[data[1 + imageIndex]];
                byte[] regionTable = (byte[]) resourceCache[data[1 + tableIndex]];
                byte elementFlags = data[elementOffset + 2];
                // Region tables hold 4 bytes per region (x, y, width and height), each stored
                // halved. Bytes 10, 0, 8, 8 give a 16 by 16 region at (20, 0).
                int r = (data[elementOffset + 5] & 255) << 2;
                int regionX = (regionTable[r++] & 255) << 1;
                int regionY = (regionTable[r++] & 255) << 1;
                int regionW = (regionTable[r++] & 255) << 1;
                int height = (regionTable[r] & 255) << 1;
                // Element flag 16 becomes transform bit 2 and flag 32 becomes bit 1. The XOR with
                // flipFlags cancels a flip that both the element and the caller ask for.
                int regionFlags = 0;
                if ((elementFlags & 16) != 0) {
                    regionFlags |= 2;
                }
                if ((elementFlags & 32) != 0) {
                    regionFlags |= 1;
                }
                int transform = regionFlags ^ flipFlags;
                int drawX = baseX;
                int drawY = baseY;
                // Only animated drawing applies the element's byte offsets; otherwise every
                // element is drawn at the frame origin. Flags 1 and 2 negate the offsets. A caller
                // flip mirrors the offset and also subtracts the region size: with flipFlags 2, dx
                // 4 and width 16, drawX is base - 20.
                if (animated) {
                    int dx = data[elementOffset + 3] & 255;
                    int dy = data[elementOffset + 4] & 255;
                    if ((elementFlags & 1) != 0) {
                        dx = -dx;
                    }
                    if ((elementFlags & 2) != 0) {
                        dy = -dy;
                    }
                    if ((flipFlags & 2) != 0) {
                        drawX -= dx + regionW;
                    } else {
                        drawX += dx;
                    }
                    if ((flipFlags & 1) != 0) {
                        drawY -= dy + height;
                    } else {
                        drawY += dy;
                    }
                }
                ResourceUtil.drawImageRegion(g, images, drawX, drawY, Graphics.TOP | Graphics.LEFT, regionX, regionY, regionW, height, transform);
                int offsetY = 0;
                int offsetX = 0;
                int bboxW = regionW;
                int bboxH = height;
                // mirrored copy to the side
                if ((elementFlags & 64) != 0) {
                    // The copy goes to the side that the element's own mirror and the caller's
                    // flip point to. With no flips and regionW 16 it sits 16 pixels to the right;
                    // with exactly one of the two flips it sits 16 pixels to the left. The box
                    // width doubles either way.
                    if ((flipFlags & 2) != 0) {
                        offsetX = (elementFlags & 16) != 0 ? regionW : -regionW;
                    } else {
                        offsetX = (elementFlags & 16) != 0 ? -regionW : regionW;
                    }
                    bboxW <<= 1;
                    ResourceUtil.drawImageRegion(g, images, drawX + offsetX, drawY, Graphics.TOP | Graphics.LEFT, regionX, regionY, regionW, height, transform ^ 2);
                }
                // mirrored copy above or below
                if ((elementFlags & 128) != 0) {
                    if ((flipFlags & 1) != 0) {
                        offsetY = (elementFlags & 32) != 0 ? height : -height;
                    } else {
                        offsetY = (elementFlags & 32) != 0 ? -height : height;
                    }
                    bboxH <<= 1;
                    ResourceUtil.drawImageRegion(g, images, drawX, drawY + offsetY, Graphics.TOP | Graphics.LEFT, regionX, regionY, regionW, height, transform ^ 1);
                }
                // With both copy flags, a fourth diagonal copy fills the remaining corner with
                // both mirror bits toggled.
                if ((elementFlags & 192) == 192) {
                    ResourceUtil.drawImageRegion(g, images, drawX + offsetX, drawY + offsetY, Graphics.TOP | Graphics.LEFT, regionX, regionY, regionW, height, transform ^ 3);
                }
                // A copy placed left of or above the main image moves the box origin onto the
                // copy, so the doubled box still covers both images.
                if (offsetX < 0) {
                    drawX += offsetX;
                }
                if (offsetY < 0) {
                    drawY += offsetY;
                }
                if (drawX < minX) {
                    minX = drawX;
                }
                if (drawY < minY) {
                    minY = drawY;
                }
                if (drawX + bboxW > maxX) {
                    maxX = drawX + bboxW;
                }
                if (drawY + bboxH > maxY) {
                    maxY = drawY + bboxH;
                }
            }
            elementOffset += 7;
        }
        // Turns the far edges into width and height. If partMask skipped every element, minX stays
        // Integer.MAX_VALUE and maxX becomes -1 - Integer.MAX_VALUE, which wraps to
        // Integer.MIN_VALUE.
        maxX -= minX;
        maxY -= minY;
        return finished;
    }

    /**
     * Little-endian: bytes 01 02 03 04 give 0x04030201.
     */
    public static int readInt32(byte[] data, int offset) {
        return ((data[offset + 3] & 255) << 24) + ((data[offset + 2] & 255) << 16) + ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
    }

    /**
     * Little-endian and signed, so a field of FF FF reads as -1, the value the palette code treats
     * as no palette.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset + 1] & 255) << 8) + (data[offset] & 255));
    }

    public static void writeInt32(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) ((value >> 24) & 255);
        data[offset + 2] = (byte) ((value >> 16) & 255);
        data[offset + 1] = (byte) ((value >> 8) & 255);
        data[offset] = (byte) (value & 255);
    }

    /**
     * Bits are numbered x * width + y from data[offset], most significant bit of each byte first.
     * With x 1, y 2 and width 10, bit 12 is mask 0x08 in data[offset + 1].
     */
    public static boolean getBit(byte[] data, int x, int y, int width, int offset) {
        int bitIndex = (x * width) + y;
        return (data[(bitIndex >> 3) + offset] & (1 << (7 - (bitIndex % 8)))) != 0;
    }

    /**
     * Sets the same bit getBit reads, keeping the other bits of that byte.
     */
    public static void setBit(byte[] data, int x, int y, int width, int offset) {
        int bitIndex = (x * width) + y;
        data[(bitIndex >> 3) + offset] = (byte) (data[(bitIndex >> 3) + offset] | (1 << (7 - (bitIndex % 8))));
    }

    /**
     * Returns the tile at a layer cell given in tiles or in 8.8 fixed-point pixels. Only the upper
     * bounds are clamped, to the last column and row, so a position past the edge reads the edge
     * cell. Negative values pass through unchanged.
     */
    public static int sampleLayer(int layer, int x, int y, boolean inTiles) {
        int base = layer * 26;
        if (!inTiles) {
            // Pixel coordinates here are 8.8 fixed point, and the tile is taken as 8 pixels: x =
            // 0x1800 (24.0) gives 6144 / 8 = 768 and 768 >> 8 = 3, so 24.0 maps to tile 3.
            x = (x / 8) >> 8;
            y = (y / 8) >> 8;
        }
        if (x >= layerData[base + 1]) {
            x = layerData[base + 1] - 1;
        }
        if (y >= layerData[base + 2]) {
            y = layerData[base + 2] - 1;
        }
        return ResourceUtil.getTile(tileLayers[layer], x, y);
    }

    /**
     * Parses the whole map resource one chunk at a time, then sizes the content area to the chosen
     * layer. Its view is limited to the panel, and the content area is the smaller of panel and
     * layer, centred. A 160 by 400 layer in a 240 by 320 panel gives content 160 by 320 at (40,
     * 0).
     */
    public static void loadAndLayout(int resId, int paletteOverride, int reserved, int dataOverride, int[] paletteOverrides) {
        while (parseNextChunk(resId, dataOverride, paletteOverrides)) {
        }
        // currentLayer is the layer passed below. A single layer uses layer 0, and
        // otherwise layer 1 sets the layout.
        if (layerCount == 1) {
            scrollDx = -1;
            currentLayer = 0;
        } else {
            scrollDx = 0;
            currentLayer = 1;
        }
        int scrollWidth = panelWidth;
        int scrollHeight = panelHeight;
        setLayerOffset(currentLayer, scrollWidth, scrollHeight, true);
        if (layerData[(26 * currentLayer) + 4] < scrollWidth) {
            scrollWidth = layerData[(26 * currentLayer) + 4];
        }
        if (layerData[(26 * currentLayer) + 5] < scrollHeight) {
            scrollHeight = layerData[(26 * currentLayer) + 5];
        }
        setLayoutBounds((panelWidth - scrollWidth) >> 1, (panelHeight - scrollHeight) >> 1, scrollWidth, scrollHeight);
    }

    /**
     * Creates size empty slots. Every cache routine indexes these arrays, so this must run before
     * any of them.
     */
    public static void allocateCache(int size) {
        resourceKeys = new int[size];
        resourceCache = new Object[size];
        for (int i = 0; i < size; i++) {
            resourceKeys[i] = -1;
            resourceCache[i] = null;
        }
    }

    /**
     * Drops the slot references and both arrays without calling ResourceUtil.release on anything,
     * unlike releaseResource.
     */
    public static void clearCache() {
        resourceKeys = null;
        if (resourceCache != null) {
            for (int i = 0; i < resourceCache.length; i++) {
                resourceCache[i] = null;
            }
        }
        resourceCache = null;
    }

    /**
     * Builds the same key as cacheResource: resource 0x12345 with module 2 gives (2 << 16) +
     * 0x2345. Resource ids that agree in their low 16 bits share a key. A key counts only while
     * its slot still holds an object.
     */
    public static int findCachedIndex(int resId, int moduleId) {
        int key = moduleId < 0 ? resId & 65535 : (moduleId << 16) + (resId & 65535);
        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == key && resourceCache[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the slot that already holds this key, or loads the resource by kind into the first
     * free slot. Kinds are 0 image set, 1 image set recoloured with palette resource moduleId, 3
     * frame data, 4 an open reader and 5 a palette. Kind 2 and any unknown kind return -1 and
     * leave the slot free.
     */
    public static int cacheResource(int resId, int moduleId, int kind) {
        int key = moduleId < 0 ? resId & 65535 : (moduleId << 16) + (resId & 65535);
        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == key && resourceCache[i] != null) {
                return i;
            }
        }
        // With no free slot this is -1, and for the loading kinds the first store into
        // resourceCache then throws ArrayIndexOutOfBoundsException.
        int slot = findFreeSlot();
        switch (kind) {
            case 0:
                resourceCache[slot] = ResourceUtil.loadImageSet(resId, 0);
                break;
            case 1:
                ImageSet images = ResourceUtil.loadImageSet(resId, 0);
                resourceCache[slot] = ResourceUtil.recolorImageSet(images, readPalette(moduleId), -1);
                // Only the recoloured copy is cached, so the plain set is released at once.
                ResourceUtil.release(images);
                break;
            case 2:
            default:
                return -1;
            case 3:
                ByteReader br = ResourceUtil.openResource(resId);
                byte[] payload = ResourceUtil.readBytes(br, ResourceUtil.readLength(br));
                br.data = null;
                // The slot is claimed before the loops load their dependencies, so their
                // findFreeSlot calls cannot hand out this slot again.
                resourceCache[slot] = payload;
                resourceKeys[slot] = key;
                // The payload is a count followed by count byte pairs. Both loops rewrite each
                // pair in place into cache slot numbers for drawFrame.
                int count = payload[0] & 255;
                // first byte of each pair: image set, replaced by its cache slot
                for (int j = 1; j < 1 + (count * 2); j += 2) {
                    // The low 7 bits pick image resource 9 plus that value. The high bit asks for
                    // a copy recoloured with the module's palette and cached under the module key.
                    int itemResId = 9 + (payload[j] & 127);
                    int itemSlot = -1;
                    if ((payload[j] & 128) != 0) {
                        itemSlot = findCachedIndex(itemResId, moduleId);
                    } else {
                        itemSlot = findCachedIndex(itemResId, -1);
                    }
                    if (itemSlot == -1) {
                        int freeSlot = findFreeSlot();
                        ImageSet itemImages = ResourceUtil.loadImageSet(itemResId, 0);
                        // When moduleId is -1, a recolour request loads the plain set, which
                        // matches the plain key that findCachedIndex was asked for above.
                        if ((payload[j] & 128) != 0 && moduleId != -1) {
                            resourceCache[freeSlot] = ResourceUtil.recolorImageSet(itemImages, readPalette(moduleId), -1);
                            ResourceUtil.release(itemImages);
                        } else {
                            resourceCache[freeSlot] = itemImages;
                        }
                        resourceKeys[freeSlot] = moduleId < 0 ? itemResId & 65535 : (moduleId << 16) + (itemResId & 65535);
                        // Slot numbers are stored back as bytes so that drawFrame can find the
                        // cached objects.
                        payload[j] = (byte) freeSlot;
                    } else {
                        payload[j] = (byte) itemSlot;
                    }
                }
                // second byte of each pair: region table, replaced by its cache slot
                for (int j = 1; j < 1 + (count * 2); j += 2) {
                    // Region tables are raw byte resources at 82 plus the byte. They are always
                    // shared under the plain key, whatever the module.
                    int auxResId = 82 + (payload[j + 1] & 255);
                    int auxSlot = findCachedIndex(auxResId, -1);
                    if (auxSlot == -1) {
                        int freeSlot = findFreeSlot();
                        resourceCache[freeSlot] = readRawBytes(auxResId);
                        resourceKeys[freeSlot] = auxResId & 65535;
                        payload[j + 1] = (byte) freeSlot;
                    } else {
                        payload[j + 1] = (byte) auxSlot;
                    }
                }
                // Returns here because the key was already stored above.
                return slot;
            case 4:
                resourceCache[slot] = ResourceUtil.openResource(resId);
                break;
            case 5:
                resourceCache[slot] = readPalette(resId);
                break;
        }
        resourceKeys[slot] = key;
        return slot;
    }

    /**
     * typeTag follows cacheResource's kinds: 0 and 1 release an image set, 4 drops the reader's
     * data, 3 also frees dependency slots, and any other tag only empties the slot. A negative i,
     * such as -1 from a failed cacheResource, returns false and changes nothing.
     */
    public static boolean releaseResource(int i, int typeTag) {
        if (i < 0) {
            return false;
        }
        if (typeTag != 0 && typeTag != 1) {
            if (typeTag != 4) {
                if (typeTag == 3) {
                    byte[] data = (byte[]) resourceCache[i];
                    int count = 1 + ((data[0] & 255) * 2);
                    // Only dependency slots numbered above i are cleared. Slots below i were
                    // already occupied when this payload took the first free slot, so they are
                    // left alone. Image slots are released, while table slots are only emptied.
                    for (int j = 1; j < count; j += 2) {
                        byte idx0 = data[j];
                        byte idx1 = data[j + 1];
                        if (idx0 > i) {
                            ResourceUtil.release((ImageSet) resourceCache[idx0]);
                            resourceKeys[idx0] = -1;
                            resourceCache[idx0] = null;
                        }
                        if (idx1 > i) {
                            resourceKeys[idx1] = -1;
                            resourceCache[idx1] = null;
                        }
                    }
                }
            } else {
                ((ByteReader) resourceCache[i]).data = null;
            }
        } else {
            ResourceUtil.release((ImageSet) resourceCache[i]);
        }
        resourceKeys[i] = -1;
        resourceCache[i] = null;
        return true;
    }

    /**
     * Returns the lowest free slot, or -1 when every slot is taken.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == -1 && resourceCache[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * readResourceBytes, readResourceShorts and readResourceInts share one layout after the
     * skipped header: a 4-byte little-endian count, then that many little-endian items. The
     * reader's buffer is dropped before returning.
     */
    public static byte[] readResourceBytes(int resId) {
        ByteReader br = ResourceUtil.openResource(resId);
        ResourceUtil.skipHeader(br);
        int length = (br.data[br.position++] & 255) + ((br.data[br.position++] & 255) << 8)
                + ((br.data[br.position++] & 255) << 16) + ((br.data[br.position++] & 255) << 24);
        byte[] result = ResourceUtil.readBytes(br, length);
        br.data = null;
        return result;
    }

    public static short[] readResourceShorts(int resId) {
        ByteReader br = ResourceUtil.openResource(resId);
        ResourceUtil.skipHeader(br);
        int count = (br.data[br.position++] & 255) + ((br.data[br.position++] & 255) << 8)
                + ((br.data[br.position++] & 255) << 16) + ((br.data[br.position++] & 255) << 24);
        // A count of 2 followed by 34 12 FF FF gives the shorts 0x1234 and -1.
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) (br.data[br.position++] & 255);
            values[i] += (short) ((br.data[br.position++] & 255) << 8);
        }
        br.data = null;
        return values;
    }

    public static int[] readResourceInts(int resId) {
        ByteReader br = ResourceUtil.openResource(resId);
        ResourceUtil.skipHeader(br);
        int count = (br.data[br.position++] & 255) + ((br.data[br.position++] & 255) << 8)
                + ((br.data[br.position++] & 255) << 16) + ((br.data[br.position++] & 255) << 24);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = br.data[br.position++] & 255;
            values[i] += (br.data[br.position++] & 255) << 8;
            values[i] += (br.data[br.position++] & 255) << 16;
            values[i] += (br.data[br.position++] & 255) << 24;
        }
        br.data = null;
        return values;
    }

    /**
     * Reads 16 RGB triples (48 bytes) and writes each as an opaque colour into a fresh 48-byte
     * array through ResourceUtil.writeColor.
     */
    public static byte[] readPalette(int resId) {
        ByteReader br = ResourceUtil.openResource(resId);
        ResourceUtil.skipHeader(br);
        byte[] raw = ResourceUtil.readBytes(br, 48);
        byte[] palette = new byte[48];
        // entry 0 is stored without alpha
        ResourceUtil.writeColor(palette, 0, (0xff000000 | (raw[0] & 255) << 16 | (raw[1] & 255) << 8 | (raw[2] & 255)) & 0xffffff);
        for (int i = 1; i < 16; i++) {
            ResourceUtil.writeColor(palette, i, 0xff000000 | (raw[i * 3] & 255) << 16 | (raw[(i * 3) + 1] & 255) << 8 | (raw[(i * 3) + 2] & 255));
        }
        br.data = null;
        return palette;
    }

    public static byte[] readRawBytes(int resId) {
        ByteReader br = ResourceUtil.openResource(resId);
        ResourceUtil.skipHeader(br);
        byte[] result = ResourceUtil.readBytes(br, ResourceUtil.readLength(br) - 7);
        br.data = null;
        return result;
    }

    /**
     * Forgets all map state and link results without calling ResourceUtil.release on image sets or
     * tile layers; releaseLayers is the variant that releases them. Because dataBuffer becomes
     * null, the next parseNextChunk starts a fresh load.
     */
    public static void resetLayers() {
        layerData = null;
        tileLayers = null;
        layerImages = null;
        dataBuffer = null;
        regions = null;
        cellMask = null;
        layerCount = 0;
        regionCount = 0;
        parseState = 0;
        firstLinkIndex = -1;
        linkIndex = -1;
        lastLinkIndex = -1;
        mapTune = -1;
        mapEvent = -1;
    }

    public static void dispose() {
        releaseLayers();
    }

    /**
     * Releases every layer image set and tile layer and drops the region, mask and parse buffers.
     * Unlike resetLayers, it leaves parseState, mapTune, mapEvent and the link indices as they
     * are.
     */
    public static void releaseLayers() {
        regions = null;
        regionCount = 0;
        dataBuffer = null;
        cellMask = null;
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                // Each layer has two slots, its own set and a second recoloured one.
                ResourceUtil.release(layerImages[i]);
                layerImages[i] = null;
            }
            layerImages = null;
        }
        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; i++) {
                if (tileLayers[i] != null) {
                    ResourceUtil.releaseTileLayer(tileLayers[i]);
                }
                tileLayers[i] = null;
            }
            tileLayers = null;
        }
        layerData = null;
        layerCount = 0;
    }

    /**
     * Sets a layer's view size and its largest scroll, which is the layer size minus the view. A
     * layer 400 pixels high with a 320 view can scroll 80. With clamp the view never exceeds the
     * layer; without it the largest scroll can go negative.
     */
    public static void setLayerOffset(int layer, int width, int height, boolean clamp) {
        int base = layer * 26;
        if (clamp) {
            if (width > layerData[base + 4]) {
                width = layerData[base + 4];
            }
            if (height > layerData[base + 5]) {
                height = layerData[base + 5];
            }
        }
        layerData[base + 12] = width;
        layerData[base + 13] = height;
        layerData[base + 8] = layerData[base + 4] - layerData[base + 12];
        layerData[base + 9] = layerData[base + 5] - layerData[base + 13];
    }

    /**
     * Stores the content area, turns layer offsets that count from the right or bottom edge into
     * offsets from the left or top, then recomputes the gap flags.
     */
    public static void setLayoutBounds(int x, int y, int w, int h) {
        contentLeft = x;
        contentTop = y;
        contentWidth = w;
        contentHeight = h;
        int offset = 0;
        for (int i = 0; i < layerCount; i++) {
            int anchor = layerData[offset + 21];
            // Anchor 5 counts from the bottom, 2 from the right and 7 from both. Content height
            // 320, stored offset 10 and view height 100 give 320 - 10 - 100 = 210. The stored
            // value is overwritten, so a second call mirrors it back to 10.
            if (anchor == 5) {
                layerData[offset + 20] = (contentHeight - layerData[offset + 20]) - layerData[offset + 13];
            } else if (anchor == 7) {
                layerData[offset + 20] = (contentHeight - layerData[offset + 20]) - layerData[offset + 13];
                layerData[offset + 19] = (contentWidth - layerData[offset + 19]) - layerData[offset + 12];
            } else if (anchor == 2) {
                layerData[offset + 19] = (contentWidth - layerData[offset + 19]) - layerData[offset + 12];
            }
            offset += 26;
        }
        updateEdges();
    }

    /**
     * Sets a layer's scroll position and hands it to the tile layer's viewport. When fromCenter is
     * false, x and y are the point to centre on and half the view is subtracted: view width 160
     * and x 100 give 20. Only with useFlags is the position clamped to 0 and the largest scroll,
     * with the result reporting the side hit (4 left, 8 right, 1 top, 2 bottom); otherwise 0 is
     * returned.
     */
    public static int clampLayerPosition(int layer, int x, int y, boolean fromCenter, boolean useFlags) {
        int base = layer * 26;
        int retFlags = 0;
        layerData[base + 10] = x;
        layerData[base + 11] = y;
        if (!fromCenter) {
            layerData[base + 10] = layerData[base + 10] - (layerData[base + 12] >> 1);
            layerData[base + 11] = layerData[base + 11] - (layerData[base + 13] >> 1);
        }
        if (useFlags) {
            if (layerData[base + 10] < 0) {
                layerData[base + 10] = 0;
                retFlags |= 4;
            } else if (layerData[base + 10] > layerData[base + 8]) {
                layerData[base + 10] = layerData[base + 8];
                retFlags |= 8;
            }
            if (layerData[base + 11] < 0) {
                layerData[base + 11] = 0;
                retFlags |= 1;
            } else if (layerData[base + 11] > layerData[base + 9]) {
                layerData[base + 11] = layerData[base + 9];
                retFlags |= 2;
            }
        }
        ResourceUtil.setViewport(tileLayers[layer], layerData[base + 10], layerData[base + 11], layerData[base + 12], layerData[base + 13]);
        return retFlags;
    }

    /**
     * With centered, x and y are the space to centre the view in: a width of 240 and a view of 160
     * give 40. The tile layer is then drawn at that point plus the panel, content and layer
     * offsets.
     */
    public static void drawLayer(int layer, Graphics g, int x, int y, boolean centered) {
        int base = layer * 26;
        if (centered) {
            x = (x - layerData[base + 12]) >> 1;
            y = (y - layerData[base + 13]) >> 1;
        }
        int x2 = x + (panelX + contentLeft + layerData[base + 19]);
        int y2 = y + (panelY + contentTop + layerData[base + 20]);
        ResourceUtil.drawTileLayer(tileLayers[layer], g, x2, y2);
    }

    /**
     * layerPixelY maps a plain pixel y in layer space to panel coordinates, adding the content and
     * layer offsets and subtracting the scroll. layerPixelX and layerFixedY do the same for 8.8
     * fixed-point input and return fixed point with the fraction dropped, so x 0x1280 (18.5) uses
     * 18.
     */
    public static int layerPixelY(int layer, int y) {
        return (contentTop + layerData[(26 * layer) + 20] + y) - layerData[(26 * layer) + 11];
    }

    public static int layerPixelX(int layer, int x) {
        return (contentLeft + layerData[(26 * layer) + 19] + (x >> 8) - layerData[(26 * layer) + 10]) << 8;
    }

    public static int layerFixedY(int layer, int y) {
        return (contentTop + layerData[(26 * layer) + 20] + (y >> 8) - layerData[(26 * layer) + 11]) << 8;
    }

    /**
     * Returns bits 8 and 9 of the cell under an 8.8 fixed-point point, reading the tile layer's
     * cells row by row. Unlike sampleLayer it clamps both ends, so negative positions read column
     * or row 0.
     */
    public static int layerTileFlags(int layer, int x, int y) {
        int base = layer * 26;
        int vx = (x / 8) >> 8;
        int vy = (y / 8) >> 8;
        if (vx < 0) {
            vx = 0;
        } else if (vx >= layerData[base + 1]) {
            vx = layerData[base + 1] - 1;
        }
        if (vy < 0) {
            vy = 0;
        } else if (vy >= layerData[base + 2]) {
            vy = layerData[base + 2] - 1;
        }
        return (tileLayers[layer].cells[(vy * layerData[base + 1]) + vx] >> 8) & 3;
    }

    /**
     * Handles one chunk of the map resource per call, saves its place in parseState and returns
     * true while more remain. The first call, made while dataBuffer is null, loads the whole
     * resource and reads the file header. It returns false when the resource is missing, the
     * header type is wrong, there are no layers, a layer header fails, or the closing chunk type
     * is reached.
     */
    public static boolean parseNextChunk(int resId, int recolorArg, int[] paletteOverrides) {
        boolean needsRelease = false;
        int state;
        int layer;
        int pos;
        if (dataBuffer == null) {
            mapTune = -1;
            mapEvent = -1;
            ByteReader br = ResourceUtil.openResource(resId);
            if (br == null) {
                return false;
            }
            dataBuffer = ResourceUtil.readBytes(br, ResourceUtil.readLength(br));
            br.data = null;
            state = 0;
            layer = 0;
            pos = 0;
            parseState = 0;
            int chunkType = readInt32(dataBuffer, pos);
            pos += 4;
            int chunkSize = readInt32(dataBuffer, pos);
            pos += 4;
            if (chunkType != 1280920903) {
                dataBuffer = null;
                return false;
            }
            // Flag 1 adds a signed 16-bit mapTune and flag 2 a mapEvent byte. Parsing continues
            // right after these fields, so the next chunk is read in this same call.
            int flags = dataBuffer[pos++] & 255;
            layerCount = dataBuffer[pos++] & 255;
            if ((flags & 1) != 0) {
                mapTune = readShort(dataBuffer, pos);
                pos += 2;
            }
            if ((flags & 2) != 0) {
                mapEvent = dataBuffer[pos++] & 255;
            }
            if (layerCount == 0) {
                dataBuffer = null;
                return false;
            }
            // layerData starts zeroed, which the flag bits later ORed into index 0 depend on.
            tileLayers = new TileLayer[layerCount];
            layerImages = new ImageSet[layerCount * 2];
            layerData = new int[layerCount * 26];
        } else {
            pos = parseState & 65535;
            layer = (parseState >> 16) & 255;
            state = parseState >> 24;
        }
        int chunkType = readInt32(dataBuffer, pos);
        // This chunk type ends parsing: the buffer is dropped, ResourceUtil error 2 is set, and
        // the false result stops the loadAndLayout loop.
        if (chunkType == 1162757152) {
            dataBuffer = null;
            ResourceUtil.setError(2);
            return false;
        }
        if (chunkType == 1279351122) {
            // Chunk sizes count from the chunk's own start, so chunkEnd is the first byte after
            // this layer chunk.
            int chunkEnd = pos + readInt32(dataBuffer, pos + 4);
            pos += 8;
            byte[] paletteData = null;
            int chunkFlags = dataBuffer[pos++] & 255;
            short headerResId = readShort(dataBuffer, pos);
            pos += 2;
            int imageResId = dataBuffer[pos++] & 255;
            layerData[(layer * 26) + 23] = headerResId - 26;
            ImageSet images = ResourceUtil.loadImageSet(imageResId, 0);
            // Flag 2 carries a list of palette ids. Each is replaced by the entry at the same
            // position of paletteOverrides unless that entry is -1. Only a list of exactly one
            // valid palette recolours the base set here.
            if ((chunkFlags & 2) != 0) {
                int paletteCount = dataBuffer[pos++] & 255;
                for (int p = 0; p < paletteCount; p++) {
                    int palette = readShort(dataBuffer, pos);
                    pos += 2;
                    if (paletteOverrides != null && paletteOverrides[p] != -1) {
                        palette = paletteOverrides[p];
                    }
                    layerData[(layer * 26) + 25 + p] = palette;
                }
                layerImages[layer * 2] = images;
                int firstPalette = layerData[(layer * 26) + 25];
                if (paletteCount == 1 && firstPalette != -1) {
                    paletteData = readPalette(firstPalette);
                    layerImages[layer * 2] = ResourceUtil.recolorImageSet(images, paletteData, -1);
                    needsRelease = true;
                }
            } else if ((chunkFlags & 1) == 0 && paletteOverrides == null) {
                layerImages[layer * 2] = images;
            } else {
                int paletteRef = paletteOverrides != null && paletteOverrides[0] != -1 ? paletteOverrides[0] : readShort(dataBuffer, pos);
                if ((chunkFlags & 1) != 0) {
                    pos += 2;
                }
                paletteData = readPalette(paletteRef);
                layerImages[layer * 2] = ResourceUtil.recolorImageSet(images, paletteData, -1);
                needsRelease = true;
            }
            // The layer's offset inside the content area and its anchor, which setLayoutBounds
            // converts later.
            layerData[(layer * 26) + 19] = readShort(dataBuffer, pos);
            pos += 2;
            layerData[(layer * 26) + 20] = readShort(dataBuffer, pos);
            pos += 2;
            layerData[(layer * 26) + 21] = dataBuffer[pos++] & 255;
            if (!parseLayerHeader(layer, headerResId, layerImages[layer * 2])) {
                releaseLayers();
                dataBuffer = null;
                return false;
            }
            // parseLayerHeader may have replaced the base slot with a recoloured copy, in which
            // case the plain set is released as well.
            if ((chunkFlags & 2) != 0 && layerImages[layer * 2] != images) {
                needsRelease = true;
            }
            // Layers whose cells carry a priority bit get a second set recoloured with recolorArg.
            // It is built from the plain set, so it has to be made before that set is released
            // just below.
            if ((layerData[(layer * 26) + 0] & 2) != 0) {
                if (paletteData == null) {
                    paletteData = ResourceUtil.defaultPalette(images.paletteIndex);
                }
                layerImages[(layer * 2) + 1] = ResourceUtil.recolorImageSet(images, paletteData, recolorArg);
            }
            if (needsRelease) {
                ResourceUtil.release(images);
                images = null;
            }
            layerData[(layer * 26) + 17] = imageResId;
            // Sub-chunks run until the end of the layer chunk or the closing type. Region chunks
            // fill regions, and every other sub-chunk is skipped by its size.
            while (pos < chunkEnd && readInt32(dataBuffer, pos) != 1162757152) {
                int subType = readInt32(dataBuffer, pos);
                if (subType == 1515146821) {
                    pos = parseRegionChunk(layer, dataBuffer, pos);
                } else if (subType == 1346458696) {
                    pos += readInt32(dataBuffer, pos + 4);
                } else {
                    pos += readInt32(dataBuffer, pos + 4);
                }
            }
            layer++;
        } else {
            pos += readInt32(dataBuffer, pos + 4);
        }
        parseState = (state << 24) | (layer << 16) | (pos & 65535);
        return true;
    }

    /**
     * Loads the layer's tile header, checks its type word, fills the layer's sizes in layerData
     * and builds its TileLayer cell by cell. After the 8-byte type and size come the width and
     * height in tiles, bits per cell, flags, tile width, tile height and an info byte. For 20 by
     * 15 tiles of 16 pixels, the layer is 320 by 240 pixels with 300 cells.
     */
    private static boolean parseLayerHeader(int layer, int headerResId, ImageSet img) {
        int base = layer * 26;
        ByteReader reader = ResourceUtil.openResource(headerResId);
        byte[] header = ResourceUtil.readBytes(reader, ResourceUtil.readLength(reader));
        reader.data = null;
        int pos = 0;
        if (readInt32(header, pos) != 1347174745) {
            return false;
        }
        pos += 8;
        int tw = header[pos] & 255;
        int th = header[pos + 1] & 255;
        byte bitCount = header[pos + 2];
        int flags = header[pos + 3] & 255;
        int tileW = header[pos + 4] & 255;
        int tileH = header[pos + 5] & 255;
        int layerInfo = header[pos + 6] & 255;
        pos += 7;
        layerData[base + 18] = layerInfo;
        // tile sizes stored as powers of two
        if ((flags & 1) != 0) {
            tileW = 1 << tileW;
            tileH = 1 << tileH;
        }
        layerData[base + 1] = tw;
        layerData[base + 2] = th;
        layerData[base + 6] = tileW;
        layerData[base + 7] = tileH;
        layerData[base + 3] = tw * th;
        layerData[base + 4] = tw * tileW;
        layerData[base + 5] = th * tileH;
        // Tiles per row of the first image: an image 128 pixels wide with 16-pixel tiles holds 8.
        layerData[base + 14] = img.images[0].getWidth() / tileW;
        layerData[base + 16] = 0;
        layerData[base + 10] = 0;
        layerData[base + 11] = 0;
        tileLayers[layer] = new TileLayer(tw, th, layerImages, layer * 2, tileW, tileH);
        int extraBits = 0;
        // Flag 16 adds a palette count, an extra-bits width and one palette id per palette. A
        // palette that parseNextChunk already stored at index 25 + k replaces the header's id.
        // Each valid palette recolours the base set into slot layer * 2 + k.
        if ((flags & 16) != 0) {
            layerData[base + 22] = header[pos++] & 255;
            extraBits = header[pos++] & 255;
            for (int k = 0; k < layerData[base + 22]; k++) {
                layerData[base + 24 + k] = readShort(header, pos);
                pos += 2;
                if (layerData[base + 25 + k] != -1) {
                    layerData[base + 24 + k] = layerData[base + 25 + k];
                }
                if (layerData[base + 24 + k] != -1) {
                    byte[] palette = readPalette(layerData[base + 24 + k]);
                    layerImages[layer * 2 + k] = ResourceUtil.recolorImageSet(img, palette, -1);
                }
            }
        }
        // Per-cell attribute bits. Flag 4 puts two flip bits at bits 0 and 1, and flag 2 adds a
        // priority bit above them with a skip bit one higher. Flags 6 give priority mask 4 and
        // skip mask 8, while flag 2 alone gives 1 and 2. The matching layer flags 4 and 2 are
        // recorded as well.
        int skipBit = 0;
        int priorityBit = 0;
        if (bitCount != 0) {
            if ((flags & 4) != 0) {
                layerData[base + 0] |= 4;
                priorityBit += 2;
                skipBit += 2;
            }
            if ((flags & 2) != 0) {
                layerData[base + 0] |= 2;
                skipBit++;
            }
            priorityBit = 1 << priorityBit;
            skipBit = 1 << skipBit;
        }
        ResourceUtil.beginBits(header);
        // Attribute bits follow the tile index bytes, so the bit position moves past pos + tw * th
        // bytes, counted in bits.
        ResourceUtil.bitPos += (pos + tw * th) << 3;
        int extraValue = 0;
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                // Stored indices 0 to 255 become tiles 1 to 256.
                int tile = 1 + (header[pos++] & 255);
                int tileFlags = 0;
                if (bitCount != 0) {
                    int bits = ResourceUtil.readBits(bitCount);
                    // With flag 8, a cell whose skip bit is set is not stored, and no extra-value
                    // bits are read for it.
                    if ((flags & 8) != 0 && (bits & skipBit) != 0) {
                        continue;
                    }
                    // Attribute bit 0 becomes tile flag 2, bit 1 becomes tile flag 1, and the
                    // priority bit becomes tile flag 8.
                    if ((flags & 4) != 0) {
                        if ((bits & 1) != 0) {
                            tileFlags |= 2;
                        }
                        if ((bits & 2) != 0) {
                            tileFlags |= 1;
                        }
                    }
                    if ((flags & 2) != 0 && (bits & priorityBit) != 0) {
                        tileFlags |= 8;
                    }
                }
                if (extraBits != 0) {
                    extraValue = ResourceUtil.readBits(extraBits);
                }
                ResourceUtil.setTile(tileLayers[layer], x, y, tile, tileFlags, extraValue, false);
            }
        }
        ResourceUtil.beginBits(null);
        return true;
    }

    /**
     * Reads a region sub-chunk at offset and returns the offset after it, or offset unchanged when
     * the type does not match. regions and regionCount are shared by all layers, so a later
     * layer's region chunk replaces the list. A count of 0 keeps the old array but leaves it with
     * no valid entries. A non-empty list sets layer flag 1.
     */
    public static int parseRegionChunk(int layer, byte[] data, int offset) {
        if (readInt32(data, offset) != 1515146821) {
            return offset;
        }
        offset += 8;
        regionCount = data[offset++] & 255;
        if (regionCount == 0) {
            return offset;
        }
        layerData[(layer * 26) + 0] |= 1;
        // each region: type and data, left, top, right, bottom
        regions = new short[regionCount * 5];
        int i = 0;
        int r = 0;
        while (i < regionCount) {
            regions[r] = readShort(data, offset);
            offset += 2;
            // Position and size are stored halved, and the size is a single byte: left 10, top 5,
            // width 8 and height 4 give 20, 10, 36, 18.
            regions[r + 1] = (short) (readShort(data, offset) << 1);
            offset += 2;
            regions[r + 2] = (short) (readShort(data, offset) << 1);
            offset += 2;
            regions[r + 3] = (short) (regions[r + 1] + ((data[offset++] & 255) << 1));
            regions[r + 4] = (short) (regions[r + 2] + ((data[offset++] & 255) << 1));
            i++;
            r += 5;
        }
        return offset;
    }

    /**
     * Tests an 8.8 fixed-point box against every region, edges inclusive, and returns how many
     * link results it set, at most three. Types 0, 0x2000, 0x8000 and 0xE000 are skipped, and
     * 0xC000 never counts. linkIndex is always reset. firstLinkIndex and lastLinkIndex are reset
     * and filled only when countLinks is true, so otherwise they keep earlier values.
     */
    public static int countHits(int x1, int y1, int x2, int y2, boolean countLinks) {
        int left = x1 >> 8;
        int right = x2 >> 8;
        int top = y1 >> 8;
        int bottom = y2 >> 8;
        int pos = 0;
        linkIndex = -1;
        if (countLinks) {
            firstLinkIndex = -1;
            lastLinkIndex = -1;
        }
        int hits = 0;
        for (int i = 0; i < regionCount; i++) {
            int type = regions[pos] & 57344;
            if (type == 0 || type == 8192 || type == 57344 || type == 32768) {
                pos += 5;
                continue;
            }
            int data = regions[pos++] & 8191;
            short regionLeft = regions[pos++];
            short regionTop = regions[pos++];
            short regionRight = regions[pos++];
            short regionBottom = regions[pos++];
            if (right >= regionLeft && bottom >= regionTop && left <= regionRight && top <= regionBottom) {
                switch (type) {
                    // Type 0x4000 counts only its first hit, and not at all when data bit 12 is
                    // set.
                    case 16384:
                        if (!countLinks || firstLinkIndex != -1 || (data & 4096) != 0) {
                            break;
                        }
                        firstLinkIndex = ((i & 65535) << 16) | (data & 65535);
                        hits++;
                        break;
                    // Type 0x6000 counts even without countLinks and keeps only the data.
                    case 24576:
                        if (linkIndex == -1) {
                            linkIndex = data;
                            hits++;
                        }
                        break;
                    case 40960:
                        if (!countLinks || lastLinkIndex != -1) {
                            break;
                        }
                        lastLinkIndex = (i << 16) | (data & 65535);
                        hits++;
                        break;
                    default:
                        break;
                }
            }
        }
        return hits;
    }

    /**
     * Fills cellMask from the regions in four passes, each overwriting the last, so the latest
     * matching pass decides a cell. Every cell starts at 1. Pass 0 writes 0 for type 0, and pass 1
     * writes 1 or 3 for type 0x2000 depending on data bit 0. Pass 2 writes 4 for type 0 with bit
     * 12. Pass 3 writes 2 plus data bits 6 to 11 moved to bits 2 to 7, for type 0xC000 with bit
     * 12.
     */
    public static boolean buildCellMask(int layer) {
        int base = layer * 26;
        cellMask = new byte[layerData[base + 3]];
        for (int i = 0; i < cellMask.length; i++) {
            cellMask[i] = 1;
        }
        int value = 0;
        int mask = 0;
        for (int pass = 0; pass < 4; pass++) {
            switch (pass) {
                case 0:
                    mask = 0;
                    value = 0;
                    break;
                case 1:
                    mask = 8192;
                    value = 1;
                    break;
                case 2:
                    mask = 0;
                    value = 4;
                    break;
                case 3:
                    mask = 49152;
                    value = 2;
                    break;
                default:
                    break;
            }
            int pos = 0;
            for (int r = 0; r < regionCount; r++) {
                if ((regions[pos] & 57344) == mask) {
                    if (pass == 2 && (regions[pos] & 4096) == 0 || pass == 3 && (regions[pos] & 4096) == 0) {
                        pos += 5;
                        continue;
                    }
                    if (pass == 1) {
                        if ((regions[pos] & 1) == 0) {
                            value = 1;
                        } else {
                            value = 3;
                        }
                    }
                    int data = regions[pos++] & 8191;
                    if (pass == 3) {
                        // value & 3 stays 2 throughout this pass, so data 0x10C0 gives 2 | 3 << 2
                        // = 14.
                        value = value & 3 | (data & 4032) >> 6 << 2;
                    }
                    // Left and top round down to a cell, while right and bottom round to the
                    // nearest cell edge. With 16-pixel tiles, a region from 20 to 44 covers cells
                    // 1 and 2, since (44 + 8) / 16 = 3 is exclusive. All four are clamped to the
                    // layer size.
                    int cx1 = regions[pos++] / layerData[base + 6];
                    int cy1 = regions[pos++] / layerData[base + 7];
                    int cx2 = (regions[pos++] + (layerData[base + 6] >> 1)) / layerData[base + 6];
                    int cy2 = (regions[pos++] + (layerData[base + 7] >> 1)) / layerData[base + 7];
                    if (cx1 > layerData[base + 1]) {
                        cx1 = layerData[base + 1];
                    }
                    if (cx2 > layerData[base + 1]) {
                        cx2 = layerData[base + 1];
                    }
                    if (cy1 > layerData[base + 2]) {
                        cy1 = layerData[base + 2];
                    }
                    if (cy2 > layerData[base + 2]) {
                        cy2 = layerData[base + 2];
                    }
                    for (int cy = cy1; cy < cy2; cy++) {
                        int rowStart = cy * layerData[base + 1];
                        for (int cx = cx1; cx < cx2; cx++) {
                            cellMask[rowStart + cx] = (byte) value;
                        }
                    }
                } else {
                    pos += 5;
                }
            }
        }
        return true;
    }

    /**
     * Writes value into every cell touched by an 8.8 fixed-point box, rounding the start down and
     * the end up. With 16-pixel tiles, 20 to 33 covers cells 1 and 2. cellMask must already exist,
     * as built by buildCellMask.
     */
    public static void fillCellMask(int layer, int x1, int y1, int x2, int y2, byte value) {
        int base = layer * 26;
        int cellW = layerData[base + 6];
        int cellH = layerData[base + 7];
        int tx1 = (x1 >> 8) / cellW;
        int ty1 = (y1 >> 8) / cellH;
        int tx2 = ((x2 >> 8) + cellW - 1) / cellW;
        int ty2 = ((y2 >> 8) + cellH - 1) / cellH;
        if (tx1 < 0) {
            tx1 = 0;
        } else if (tx1 > layerData[base + 1]) {
            tx1 = layerData[base + 1];
        }
        if (tx2 < 0) {
            tx2 = 0;
        } else if (tx2 > layerData[base + 1]) {
            tx2 = layerData[base + 1];
        }
        if (ty1 < 0) {
            ty1 = 0;
        } else if (ty1 > layerData[base + 2]) {
            ty1 = layerData[base + 2];
        }
        if (ty2 < 0) {
            ty2 = 0;
        } else if (ty2 > layerData[base + 2]) {
            ty2 = layerData[base + 2];
        }
        for (int ty = ty1; ty < ty2; ty++) {
            int rowStart = ty * layerData[base + 1];
            for (int tx = tx1; tx < tx2; tx++) {
                cellMask[rowStart + tx] = value;
            }
        }
    }

    /**
     * Must run before any text routine, since they use font, digitBuffer and, for symbol
     * characters, symbolImages.
     */
    public static void initRenderer() {
        digitBuffer = new char[10];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        symbolImages = ResourceUtil.loadImageSet(12, 0);
    }

    /**
     * Releases the symbol set and drops the font and buffers, so initRenderer must run again
     * before text is drawn.
     */
    public static void releaseRenderer() {
        ResourceUtil.release(symbolImages);
        symbolImages = null;
        font = null;
        textLines = null;
        digitBuffer = null;
    }

    public static void setTextLines(String[] lines) {
        textLines = lines;
    }

    /**
     * Loads text resource textBundleBase * 5 + textId into textLines, with one pass counting
     * entries and a second decoding them. Bytes 00 03 61 62 63 00 00 give two lines, "abc" and an
     * empty one. A line that fails to decode, including one whose length runs past the data,
     * becomes an empty string. With no entries, textLines stays null and 0 is returned.
     */
    public static int loadTextBundle(int textId) {
        ByteReader br = ResourceUtil.openResource(textBundleBase * 5 + textId);
        byte[] data = ResourceUtil.readBytes(br, ResourceUtil.readLength(br));
        br.data = null;
        textLines = null;
        // entries are big-endian 16-bit length followed by UTF-8 text
        int offset = 0;
        int count = 0;
        while (offset + 1 < data.length) {
            offset += 2 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255));
            count++;
        }
        if (count > 0) {
            textLines = new String[count];
            int i = 0;
            int length;
            for (int offset2 = 0; offset2 + 1 < data.length; offset2 += length) {
                length = ((data[offset2] & 255) << 8) + (data[offset2 + 1] & 255);
                offset2 += 2;
                try {
                    textLines[i] = new String(data, offset2, length, "UTF-8");
                } catch (Exception e) {
                    textLines[i] = new String();
                }
                i++;
            }
        }
        return count;
    }

    /**
     * Returns the font height whatever style is given.
     */
    public static int getLineHeight(int style) {
        return font.getHeight();
    }

    /**
     * Returns the font width of line index, or 0 when no text is loaded or index is past the end.
     * The style argument does not change the result.
     */
    public static int getLineWidth(int style, int index) {
        if (textLines != null && index < textLines.length) {
            return font.stringWidth(textLines[index]);
        }
        return 0;
    }

    /**
     * Moves past one character and returns the new x, drawing only when g is non-null, so
     * drawChar(null, c, 0, ...) measures c. Symbols 0xB0 to 0xB3 are 8 pixels wide, and space,
     * 0xD7 and 0xB6 take their width but draw nothing. forceWidth centres the glyph: width 8 in 12
     * shifts x by 2 and returns x + 10.
     */
    public static int drawChar(Graphics g, char ch, int x, int y, int color, int forceWidth) {
        int width;
        if (ch < '\u00b0' || ch > '\u00b3') {
            width = font.charWidth(ch);
        } else {
            width = 8;
        }
        if (forceWidth != -1) {
            x += (forceWidth - width) >> 1;
        }
        if (ch != ' ' && ch != '\u00d7' && ch != '\u00b6' && g != null) {
            // characters 0xB0..0xB3 are drawn from the symbol image
            if (ch >= '\u00b0' && ch <= '\u00b3') {
                ResourceUtil.drawImageRegion(g, symbolImages, panelX + x, panelY + y, Graphics.TOP | Graphics.LEFT, (ch - '\u00b0') * 8, 0, 8, 8, 0);
            } else {
                g.drawChar(ch, panelX + x, panelY + y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return x + width;
    }

    /**
     * Draws textLines from startLine, wrapped or not. layout packs a line limit in bits 24 and up,
     * a row limit in bits 16 to 23 and a wrap width in the low 16 bits. format packs the alignment
     * in the low byte (11 centres horizontally, 15 both ways), extra row spacing as a signed byte
     * in bits 8 to 15, and bits 16 to 23, which when nonzero return the end x instead of the next
     * y. With g null, the row count is returned.
     */
    public static int drawTextBlock(Graphics g, int startLine, int x, int y, int format, int layout, int firstRow, int color) {
        int lineLimit = layout >> 24;
        int maxRows = (layout >> 16) & 255;
        int wrapWidth = layout & 65535;
        if (textLines == null) {
            return 0;
        }
        // Rows are one pixel taller than the font.
        int rowHeight = font.getHeight() + 1;
        int endLine;
        if (lineLimit > 0 && startLine + lineLimit < textLines.length) {
            endLine = lineLimit + startLine;
        } else {
            endLine = textLines.length;
        }
        byte spacing = (byte) ((format >> 8) & 255);
        int length = textLines[startLine].length();
        int row = 0;
        int endX;
        if (wrapWidth != 0) {
            while (true) {
                int start = 0;
                endX = x;
                // An empty line still takes one row, which is counted and, once past firstRow,
                // spaced down.
                if (length == 0) {
                    if (g != null && (endLine == 0 || endLine != 0 && row >= firstRow)) {
                        y += rowHeight + spacing;
                        if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
                            return ((format >> 16) & 255) == 0 ? y : endX;
                        }
                    }
                    row++;
                }
                while (start < length) {
                    int drawY = y;
                    int lineWidth = 0;
                    int breakWidth = 0;
                    endX = 0;
                    int breakAt = start;
                    int i;
                    for (i = start; i < length; i++) {
                        char cur = textLines[startLine].charAt(i);
                        // Section signs and tildes take no width.
                        if (cur != '\u00a7' && cur != '~') {
                            if (cur == '@') {
                                // '@' and the following style letter take no width
                                i++;
                            } else {
                                // A pilcrow forces a break before itself, and the next row starts
                                // at the character after it.
                                if (cur == '\u00b6') {
                                    breakAt = i - 1;
                                    breakWidth = lineWidth;
                                    break;
                                }
                                // A space records the character before it as the break point, so
                                // the next row starts after the space.
                                if (cur == ' ') {
                                    breakWidth = lineWidth;
                                    breakAt = i - 1;
                                }
                                lineWidth += font.charWidth(cur);
                            }
                            if (lineWidth >= wrapWidth) {
                                break;
                            }
                        }
                    }
                    // If the rest of the line fits, the row runs to its end. If no break point was
                    // found, the row is cut at the position of the character that reached the
                    // width.
                    if (i >= length) {
                        breakAt = length - 1;
                        breakWidth = lineWidth;
                    } else if (breakAt == start) {
                        breakAt = i + 1;
                        breakWidth = lineWidth;
                    }
                    // Rows before firstRow are measured but not drawn. maxRows counts down only
                    // drawn rows, and reaching zero returns at once.
                    if (g != null && (endLine == 0 || endLine != 0 && row >= firstRow)) {
                        int slice = breakAt - start + 1;
                        int drawX = x;
                        switch (format & 255) {
                            case 11:
                                drawX = x - (breakWidth >> 1);
                                break;
                            case 15:
                                drawX = x - (breakWidth >> 1);
                                drawY = y - ((rowHeight + spacing) >> 1);
                                break;
                            default:
                                break;
                        }
                        endX = drawCharRun(g, textLines[startLine].toCharArray(), start, slice, drawX, drawY, color);
                        y += rowHeight + spacing;
                        if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
                            return ((format >> 16) & 255) == 0 ? y : endX;
                        }
                    }
                    start = breakAt + 2;
                    row++;
                }
                if (++startLine >= endLine) {
                    break;
                }
                length = textLines[startLine].length();
            }
        } else {
            // Unwrapped mode draws startLine alone as one row. With g null the result is then 0,
            // because no row is counted.
            endX = x;
            int lineWidth = getLineWidth(color, startLine);
            switch (format & 255) {
                case 11:
                    x -= lineWidth >> 1;
                    break;
                case 15:
                    x -= lineWidth >> 1;
                    y -= rowHeight >> 1;
                    break;
                default:
                    break;
            }
            if (g != null) {
                endX = drawCharRun(g, textLines[startLine].toCharArray(), 0, length, x, y, color);
            }
            y += rowHeight + spacing;
        }
        if (g != null) {
            return ((format >> 16) & 255) == 0 ? y : endX;
        }
        return row;
    }

    /**
     * Draws count characters from start as one string and returns the panel-relative x after them.
     * '@' and its following style letter, section signs and tildes are left out, and 0xD7 is drawn
     * as a space. The returned x is the sum of charWidth over the kept characters.
     */
    public static int drawCharRun(Graphics g, char[] chars, int start, int count, int x, int y, int color) {
        int x2 = x + panelX;
        int y2 = y + panelY;
        int end = count + start;
        StringBuffer sb = new StringBuffer(end);
        int startX = x2;
        for (int i = start; i < end; i++) {
            char ch = chars[i];
            if (ch == '\u00d7') {
                ch = ' ';
            }
            if (ch == '@') {
                i++;
            } else if (ch != '\u00a7' && ch != '~') {
                sb.append(ch);
                x2 += font.charWidth(ch);
            }
        }
        String str = sb.toString();
        g.setColor(color);
        g.drawString(str, startX, y2, Graphics.TOP | Graphics.LEFT);
        return x2 - panelX;
    }

    /**
     * Draws value in decimal, padded with leading zeros up to minDigits, and returns the
     * panel-relative x after it; 42 with minDigits 5 becomes 00042. forceWidth -2 only fills
     * digitBuffer, least significant digit first, and returns its length, which fillPlaceholders
     * relies on.
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, boolean unused, int forceWidth, int color) {
        int length = 0;
        boolean negative = false;
        int x2 = x + panelX;
        int y2 = y + panelY;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        // digits are collected in reverse order
        if (value == 0) {
            digitBuffer[length++] = '0';
        } else {
            while (value > 0) {
                digitBuffer[length++] = (char) ('0' + value % 10);
                value /= 10;
            }
            if (negative) {
                digitBuffer[length++] = '-';
            }
        }
        if (minDigits > 0) {
            // A minus sign counts toward minDigits.
            int pad = (minDigits - length) - (negative ? 1 : 0);
            for (int i = 0; i < pad && length < digitBuffer.length; i++) {
                digitBuffer[length++] = '0';
            }
        }
        if (forceWidth == -2) {
            return length;
        }
        StringBuffer sb = new StringBuffer(10);
        while (--length >= 0) {
            sb.append(digitBuffer[length]);
        }
        String numStr = sb.toString();
        // Any forceWidth other than -1 centres the number in that width.
        if (forceWidth != -1) {
            x2 += (forceWidth - font.stringWidth(numStr)) >> 1;
        }
        if (g != null) {
            g.setColor(color);
            g.drawString(numStr, x2, y2, Graphics.TOP | Graphics.LEFT);
        }
        return x2 + font.stringWidth(numStr) - panelX;
    }

    /**
     * Replaces the tildes of the placeholderIndex-th run of tildes, counted from startLine across
     * lines, with a number's digits or with characters from replacement, one per tilde from the
     * left. Leftover tildes become section signs, which take no width and are not drawn. Only the
     * line holding the match is rewritten, and the search stops there.
     */
    public static void fillPlaceholders(int startLine, int placeholderIndex, int packedValue, char[] replacement, int replacementStart, int replacementLength) {
        boolean inPlaceholder = false;
        boolean found = false;
        int stringIndex = 0;
        int count = 0;
        if (replacement == null) {
            // The digits are left in digitBuffer in reverse, so counting count down reads them
            // most significant first: 42 into "~~~~" gives "42" and two section signs, and 12345
            // into "~~~" keeps "123".
            count = drawNumber(null, packedValue, 0, 0, 0, true, -2, 0);
        }
        int currentPlaceholder = 0;
        for (int i = startLine; i < textLines.length; i++) {
            int len = textLines[i].length();
            StringBuffer sb = new StringBuffer(textLines[i]);
            for (int j = 0; j < len; j++) {
                if (sb.charAt(j) == '~') {
                    if (currentPlaceholder == placeholderIndex) {
                        found = true;
                        if (replacement == null) {
                            count--;
                            if (count >= 0) {
                                sb.setCharAt(j, digitBuffer[count]);
                            } else {
                                sb.setCharAt(j, '\u00a7');
                            }
                        } else if (stringIndex < replacementLength) {
                            sb.setCharAt(j, replacement[replacementStart + stringIndex]);
                            stringIndex++;
                        } else {
                            sb.setCharAt(j, '\u00a7');
                        }
                    } else if (!inPlaceholder) {
                        inPlaceholder = true;
                    }
                } else if (found) {
                    break;
                } else if (inPlaceholder) {
                    currentPlaceholder++;
                    inPlaceholder = false;
                }
            }
            if (found) {
                textLines[i] = sb.toString();
                return;
            }
        }
    }

    /**
     * Prepares a menu that updateMenu loads on its next call. The box holds three text rows plus 8
     * pixels, rounded up to an even height: font height 14 gives 8 + 45 = 53, then 54.
     */
    public static void initMenu(int textId, int firstLine, int lineCount, int width, int color, int arrowColor, int flags) {
        textColor = color;
        lineHeight = getLineHeight(color);
        menuWidth = width;
        boxHeight = 8 + (3 * (lineHeight + 1));
        if ((boxHeight & 1) != 0) {
            boxHeight++;
        }
        menuFirstLine = firstLine;
        menuLineCount = lineCount;
        textResourceId = textId;
        menuState = 30;
        menuFlags = flags;
        menuFlags &= ~64;
        previousStyle = -1;
        currentStyle = -1;
        pendingAction = 0;
        highlightColor = arrowColor;
        entryCode = 0;
    }

    /**
     * Clears the line skip mask and both references to the menu text.
     */
    public static void releaseMenu() {
        skipMask = 0;
        setTextLines(null);
        savedTextLines = null;
    }

    /**
     * Handles a key while pages are shown. While a choice entry is active, left alone picks side 0
     * and right alone picks side 1, because keyState must equal exactly 8 or 16; fire or key code
     * -7 advances a page. Otherwise fire (with neither left nor right held) or -7 advances, and -6
     * jumps to the end and finishes.
     */
    public static void updateMenuInput(int keyCode) {
        if (menuState != 34) {
            return;
        }
        int confirmed = entryCode & 255;
        int hovered = (entryCode >> 8) & 255;
        if (entryCode != 0 && entryCode != 16777216 && confirmed != 0 && hovered > 0) {
            if (keyState == 8) {
                entryCode &= 65535;
                menuFlags |= 1;
            } else if (keyState == 16) {
                entryCode = 65536 | (entryCode & 65535);
                menuFlags |= 1;
            } else if ((keyState & 1) != 0 || keyCode == -7) {
                scrollPosition++;
                menuFlags |= 1;
            }
        } else if (((keyState & 1) != 0 && (keyState & 24) == 0) || keyCode == -7) {
            scrollPosition++;
            menuFlags |= 1;
        } else if (keyCode == -6) {
            scrollPosition = scrollLimit;
            menuState = 35;
        }
    }

    /**
     * Advances the menu state machine once and returns true on the call that finishes it.
     * textLines is restored from savedTextLines first, so text loaded in between does not leak
     * into the menu.
     */
    public static boolean updateMenu() {
        setTextLines(savedTextLines);
        boolean finished = false;
        switch (menuState) {
            case 30:
                loadTextBundle(textResourceId);
                savedTextLines = textLines;
                entryCode = 0;
                scrollPosition = 0;
                // Measuring with a null Graphics returns the page count, which becomes the scroll
                // limit.
                scrollLimit = drawMenuPage(null, 0, 0, 0);
                menuFlags |= 1;
                menuState = 31;
                break;
            case 32:
                menuState = 34;
                break;
            case 33:
                if (pendingAction != 0) {
                    int selectedEntry = entryCode & 255;
                    int selectedHover = (entryCode >> 8) & 255;
                    // Header characters 2 and 3 are letters giving the line counts of the left and
                    // right follow-up texts, with 'a' meaning 0. The OR with a space ignores
                    // letter case.
                    int leftArrow = (textLines[0].charAt(2) | ' ') - 'a';
                    int rightArrow = (textLines[0].charAt(3) | ' ') - 'a';
                    boolean done = pendingAction == 1 || (leftArrow == 0 && rightArrow == 0);
                    if (done) {
                        menuState = 35;
                    } else {
                        // Action 2 moves to the next entry and resets the arrow side from flag 16.
                        if (pendingAction == 2) {
                            selectedHover++;
                            entryCode = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((selectedHover & 255) << 8) | (selectedEntry & 255);
                        } else {
                            entryCode = 16777216;
                            if (pendingAction == 3 && leftArrow > 0) {
                                menuFirstLine = 3;
                                menuLineCount = leftArrow;
                            } else if (pendingAction == 4 && rightArrow > 0) {
                                menuFirstLine = 3 + leftArrow;
                                menuLineCount = rightArrow;
                            } else {
                                menuState = 35;
                                break;
                            }
                        }
                        scrollLimit = drawMenuPage(null, 0, 0, 0);
                        scrollPosition = 0;
                        menuFlags |= 1;
                        menuState = 34;
                        pendingAction = 0;
                    }
                }
                break;
            case 34:
                // Once every page has been shown, a menu with no entries ends. After the intro
                // (entry 0) it moves to entry 1, after an entry it goes to state 33 with the
                // follow-up for the chosen side, and past the last entry it ends.
                if (scrollPosition >= scrollLimit) {
                    int confirmed = entryCode & 255;
                    if (confirmed == 0) {
                        menuState = 35;
                    } else {
                        int hovered = (entryCode >> 8) & 255;
                        if (hovered <= confirmed) {
                            if (hovered != 0) {
                                menuState = 33;
                                // The side the player chose (0 left, 1 right) picks its follow-up.
                                pendingAction = 3 + ((entryCode >> 16) & 1);
                            } else {
                                hovered++;
                                entryCode = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((hovered & 255) << 8) | (confirmed & 255);
                                scrollLimit = drawMenuPage(null, 0, 0, 0);
                                scrollPosition = 0;
                                menuFlags |= 1;
                            }
                        } else {
                            menuState = 35;
                        }
                    }
                }
                break;
            case 35:
                releaseMenu();
                finished = true;
                break;
            default:
                break;
        }
        return finished;
    }

    /**
     * Draws the box and gradient on every call until the menu finishes, and the text page only in
     * state 34. Clearing bit 1 records that the current page has been drawn. The page is held
     * below scrollLimit because updateMenu lets scrollPosition reach it before moving on.
     */
    public static boolean drawMenu(Graphics g, int mode, int x, int y, int textX, int color) {
        if (menuState == 35) {
            return false;
        }
        g.setColor(color);
        g.fillRect(panelX + x, panelY + y, panelWidth, boxHeight);
        fillGradient(g, x + 2, y + 2, panelWidth - 4, boxHeight - 4, 11141120, 0, 16);
        setTextLines(savedTextLines);
        if (menuState != 34) {
            return true;
        }
        menuFlags &= ~1;
        int page = scrollPosition;
        if (page >= scrollLimit) {
            page = scrollLimit - 1;
        }
        drawMenuPage(g, textX, y, page);
        return true;
    }

    public static int drawMenuPage(Graphics g, int x, int y, int page) {
        int entryCount = 0;
        int entry = 0;
        int arrowSide = 0;
        int lineCount;
        int firstLine;
        // a header line "@z" followed by letters describes a choice menu
        if ((entryCode & 0x1000000) == 0 && textLines[0].length() >= 7 && textLines[0].charAt(0) == '@'
                && (textLines[0].charAt(1) | 0x20) == 'z') {
            int leftLines = (textLines[0].charAt(2) | 0x20) - 'a';
            int rightLines = (textLines[0].charAt(3) | 0x20) - 'a';
            lineCount = (textLines[0].charAt(4) | 0x20) - 'a';
            entryCount = (textLines[0].charAt(5) | 0x20) - 'a';
            entry = (entryCode >> 8) & 255;
            arrowSide = (entryCode >> 16) & 255;
            // A menu without intro lines goes straight to entry 1.
            if (entry == 0 && lineCount == 0) {
                entry++;
                entryCode = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((entry & 255) << 8) | (entryCount & 255);
            }
            if (entry == 0) {
                firstLine = 3 + leftLines + rightLines;
                entryCode = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | entryCount;
            } else {
                // Past the last entry the result is -1.
                if (entry > entryCount) {
                    return -1;
                }
                firstLine = 3 + lineCount + leftLines + rightLines + (entry - 1);
                if (6 + entry >= textLines[0].length()) {
                    lineCount = 1;
                } else {
                    lineCount = (textLines[0].charAt(6 + entry) | 0x20) - 'a';
                }
            }
        } else if (menuFirstLine == -1) {
            firstLine = 0;
            lineCount = -1;
        } else {
            firstLine = menuFirstLine;
            lineCount = menuLineCount;
        }
        int textY = drawWrappedText(g, x + 4, y + 4, page, menuWidth - 8, firstLine, lineCount);
        // Side labels and the arrow appear only on the last page of an entry. The arrow sits
        // beside the chosen label and shifts by ResourceUtil.wave(animPhase * 32) * 3 >> 16 pixels
        // as animPhase changes. The labels go halfway down the space left below the text.
        if (g != null && entryCount != 0 && entry > 0 && scrollPosition >= scrollLimit - 1) {
            // Drawing from x 0 with a null Graphics returns the arrow's width, and twice that
            // leaves room for the arrow and a gap.
            int arrowWidth = drawChar(null, '\u00b1', 0, 0, highlightColor, -1) * 2;
            int rightWidth = getLineWidth(textColor, 2);
            textY += (y + boxHeight - lineHeight - 1 - textY) >> 1;
            if (arrowSide == 0) {
                drawChar(g, '\u00b1', x + 6 + ((ResourceUtil.wave(animPhase * 32) * 3) >> 16), textY, highlightColor, -1);
            }
            drawCharRun(g, textLines[1].toCharArray(), 0, textLines[1].length(), x + arrowWidth, textY, textColor);
            if (arrowSide == 1) {
                drawChar(g, '\u00b1', x + menuWidth - rightWidth - arrowWidth - 6 + ((ResourceUtil.wave(animPhase * 32) * 3) >> 16), textY, highlightColor, -1);
            }
            drawCharRun(g, textLines[2].toCharArray(), 0, textLines[2].length(), x - 6 + menuWidth - rightWidth - 6, textY, textColor);
            menuFlags |= 128;
        } else {
            menuFlags &= ~128;
        }
        return textY;
    }

    /**
     * Lays out lines firstLine to firstLine + lineCount - 1, or to the end for -1, three rows per
     * page. With g null it returns the page count; otherwise it draws only the rows of the given
     * page and returns the y after them. A final page that did not fill its three rows is still
     * counted.
     */
    public static int drawWrappedText(Graphics g, int x, int y, int page, int width, int firstLine, int lineCount) {
        boolean pageEnded = false;
        int line = firstLine;
        int lastLine = lineCount == -1 ? -1 : (firstLine + lineCount) - 1;
        if (g != null) {
            previousStyle = currentStyle;
        }
        int pages = 0;
        boolean styleBreak = false;
        int rowInPage = 0;
        do {
            int len = textLines[line].length();
            int start = 0;
            int breakAt = 0;
            if (skipMask != 0 && (skipMask & (1 << line)) == 0) {
                start = len;
            }
            rows:
            while (start < len) {
                pageEnded = false;
                int lineWidth = 0;
                int i = start;
                while (true) {
                    if (i < len) {
                        if (textLines[line].charAt(i) == '@') {
                            i++;
                            int advance = 0;
                            if (lineWidth + advance < width) {
                                lineWidth += advance;
                                // a style change is only taken at the start of a page
                                if (rowInPage == 0) {
                                    if (g != null) {
                                        currentStyle = (textLines[line].charAt(i) | 0x20) - 'a';
                                    }
                                    i++;
                                    continue;
                                }
                                // A style mark partway down a page ends the page without drawing
                                // this row. start is unchanged, so the row is laid out again at
                                // the top of the next page, where the style is applied.
                                styleBreak = true;
                            }
                        } else {
                            if (textLines[line].charAt(i) == ' ') {
                                breakAt = i - 1;
                            }
                            int advance = font.charWidth(textLines[line].charAt(i));
                            // A character is kept only while the row stays strictly narrower than
                            // width.
                            if (lineWidth + advance < width) {
                                lineWidth += advance;
                                i++;
                                continue;
                            }
                        }
                    }
                    if (i >= len) {
                        breakAt = len - 1;
                    }
                    if (!styleBreak) {
                        if (g != null && pages == page) {
                            drawCharRun(g, textLines[line].toCharArray(), start, breakAt - start + 1, x, y, textColor);
                            y += lineHeight + 1;
                        }
                        start = breakAt + 2;
                    }
                    // three rows make up one page
                    if (++rowInPage < 3 && !styleBreak) {
                        continue rows;
                    }
                    rowInPage = 0;
                    styleBreak = false;
                    pages++;
                    pageEnded = true;
                    if (g != null && pages > page) {
                        break;
                    }
                    continue rows;
                }
                break;
            }
            if (g != null && pages > page) {
                break;
            }
            line++;
        } while (lastLine == -1 && line < textLines.length || lastLine != -1 && line <= lastLine);
        if (!pageEnded) {
            pages++;
        }
        // Flag 64 reports that the style at the end of this draw differs from the one before it.
        if (g != null && previousStyle != -1 && previousStyle != currentStyle) {
            menuFlags |= 64;
        }
        return g == null ? pages : y;
    }
}
