/*
 * Runs a MIDP game from static state. A table-driven screen runner (runStage, with per-stage hooks
 * in handleStage), a stepwise level loader, a pool of map actors that spawn from and return to
 * level entries, collision and damage, drawing, and a save record packed into a byte buffer all
 * share these fields. updateGame advances a numeric state each tick, processPendingInput sends key
 * changes to the screen runner or the dialog, and drawGame paints according to that same state.
 * Tune changes are latched by requestTune and carried out later by loadRequestedTune.
 * loadSaveRecord must run before any save accessor because it sizes recordBuffer and saveData, and
 * loadStageTables must run before anything reads the tables, the actor array or resourceHandles.
 */
import javax.microedition.lcdui.Graphics;

public class GameController {
    /**
     * Tune id waiting to be played; -1 means none, and requestTune refuses -1 as an id.
     */
    public static int requestedTuneId = -1;
    /**
     * Id last handed to playTune; -1 makes the next request load even when keepCurrent is set.
     */
    private static int loadedTuneId = -1;
    /**
     * Bit 1 latches a pending request between requestTune and loadRequestedTune; no other bit is
     * used here.
     */
    private static int tuneFlags = 0;
    /**
     * stageId picks an 18-byte record in itemRecords and a pair of ints in stageInfo; a negative
     * value stops runStage. stepFlags drives runStage: bit 1 asks for setup, 2 leaves to the
     * record's next stage, 4 leaves to itemState[0], 8 marks the first hook call during setup, 16
     * is set with 4 by a confirm or the stage 6 key sequence and read by the stage 19 hook, and 32
     * closes the screen and rebuilds it with the cursor kept.
     */
    public static int stageId, stepFlags;
    public static ImageSet iconSprite;
    public static ImageSet[] itemSprites;
    /**
     * itemState holds 15 ints: [0] target stage, [2] mode bits (32768 scrolling list, 2048 page
     * arrows), [3] header height, [4] bottom margin, [5] item or page count, [6] side margin, [7]
     * vertical padding, [8] value count of the option under the cursor, [9] visible rows, [10]
     * cursor, [11] text x, [12] text y, [13] row gap, [14] key sequence progress. Each itemOptions
     * int keeps a text line in bits 0-7, a byte in bits 8-15 used as value table index or target
     * stage, and the chosen value from bit 16 up.
     */
    public static int[] itemState, itemOptions;
    /**
     * Cursor saved by a stepFlags bit 32 close and put back into itemState[10] at the next setup;
     * a stage change resets it to 0.
     */
    public static int cursorIndex;

    /**
     * itemRecords holds 18-byte screen records at stageId*18 (byte 0 target stage, 1 next stage, 2
     * softkey bits, 3 title line, 5 image, 6 image anchor, 7 auto-advance ticks, 8 tune, 9 text
     * bundle, 10 first text line, 11 line limit, 13 option list, 14 side margin, 15 padding, 16
     * option padding), 15-byte option lists from offset 522 and 2-byte value tables from offset
     * 882. A byte of -1 turns its feature off.
     */
    public static byte[] itemRecords;
    public static byte[] levelIndexTable;
    /**
     * Two ints per stage, background colour then mode bits; index 58 holds the stage 6 key
     * sequence length and the keys start at 59.
     */
    public static int[] stageInfo;
    public static short[] tileTable;
    public static short[] offsetTable;
    public static short[] animTable;
    public static short[] groupTable;
    public static int[] speedTable;
    public static int[] actorTypeTable;

    /**
     * Next step runLoadStep performs; steps 0, 1, 2 and 4 do work, 3 only advances, and
     * drawProgressBar treats 4 as complete.
     */
    public static int loadStep;

    /**
     * Slot 0 is the player, slots 1-6 the pool that spawnActor fills from level entries;
     * loadStageTables puts a MapActor in every slot.
     */
    public static Actor[] actors;
    public static ImageSet[] cachedImages;
    /**
     * Handles into TileMapScreen.resourceCache, -1 when empty; 0 and 1 are filled by
     * loadCoreImages, higher ones per level by enterLevel and buildEntries.
     */
    public static int[] resourceHandles;

    //player info
    public static int[] playerStats;

    /**
     * Pixel positions of level entries, refreshed from their actors while spawned.
     */
    public static short[] entryX, entryY;
    /**
     * entryFlags bits: 1 blocked, 2 spawned, 4 inside the view on this pass, bits 8-15 descriptor,
     * 16-23 actor slot, 24-31 entry type. entryValues keeps an actor's value while it is
     * despawned, entryRefs the id taken from the save layout tables.
     */
    public static int[] entryFlags, entryValues, entryRefs;

    /**
     * gameFlags bits: 1 pause menu open, 2 clear the whole screen on the next draw, 4 clear the
     * panel to clearColor instead of drawing the layer, 8 timed pause running, 16 that pause froze
     * the player, 32 dialog open, 64 allows scenes with bit 11. state selects the updateGame
     * branch: 0 start, 1 screen runner, 2 loading, 3 and 11 play, 4-10 transitions.
     */
    public static int gameFlags, state;
    /**
     * Draw keys packed as slot in bits 24-31, 1 in bit 16 and sortKey in bits 0-15; buildDrawList
     * writes at most 7, one per actor.
     */
    public static int[] drawOrder;
    public static int drawCount;
    public static String[] messages;

    /**
     * Bits 0-8 hold a map id, bits 9-10 the extra bits kept by enterScene.
     */
    public static int sceneId;
    /**
     * Event to open on the next play tick, as a text bundle id (map event + 107), or -1.
     */
    public static int pendingEvent;

    public static MapActor player;
    public static int clearColor;

    /**
     * Counts updateGame ticks; its parity flips the shake sign in setCameraOffset.
     */
    public static int tickCounter;
    // The layer's shake offsets; the dialog keeps its page and page count in scrollPosition and
    // scrollLimit.
    public static int shakeX, shakeY;
    /**
     * pauseTimer counts timed pause frames down to 0; a start of -1 moves away from 0, so such a
     * pause lasts until setTimedPause(false, ...) is called. actionCounter counts update ticks
     * since the current screen or level began.
     */
    public static int pauseTimer, actionCounter;
    /**
     * First loadStep of the current load, so drawProgressBar can scale progress from there.
     */
    public static int loadProgressBase;

    /**
     * saveLayout is the layout resource (a 6-byte header of bit counts, two tables of 16-bit
     * values, then one bit per event); saveData is one slot of dataBlockSize bytes; recordBuffer
     * is the stored record, a 13-byte header followed by the slot.
     */
    public static byte[] saveLayout, saveData, recordBuffer;

    //save
    public static int dataBlockSize, totalRecordSize;

    /**
     * Slot index used by readSaveSlot and writeSaveSlot.
     */
    public static int saveSlot;

    /**
     * Byte offsets in saveData of the bit blocks after the 16 fixed bytes, set by loadSaveRecord;
     * once-only event bits live at mapBlockOffset.
     */
    public static int mapBlockOffset, tileBlockOffset, entityBlockOffset;
    /**
     * Bit counts read from the saveLayout header.
     */
    public static int widthBits, heightBits, entityCountBits, tileCountBits;

    /**
     * progressFlags bit 2 is set when a level starts and cleared on a fresh game; bit 1 is cleared
     * by the stage 6 hook. Both values are stored in the record header, and an invalid record sets
     * both to 5.
     */
    public static int progressFlags, playerHealth;

    public static String pendingText;

    /**
     * Set from the stage 18 options; read by the damage, push and reset code, and set false by
     * every loadSaveRecord.
     */
    public static boolean bonusAOwned, bonusBOwned, bonusCOwned;

    /**
     * Latches a tune for loadRequestedTune and returns whether it was accepted; only -1 is
     * refused. flags bit 2 asks to keep a tune already loaded and bit 4 forces a reload, so flags
     * 6 reloads even the current tune.
     */
    public static boolean requestTune(int id, int flags) {
        if (id == -1) {
            return false;
        }
        requestedTuneId = id;
        // Marks the request pending; playing is left to loadRequestedTune.
        tuneFlags |= 1;
        // Written on every accepted request, so a call without bit 2 also turns keeping off.
        ResourceUtil.keepCurrent = (flags & 2) != 0;
        // Bit 4 forgets the loaded id, so the same tune is reloaded even when bit 2 asks to keep
        // the current one.
        if ((flags & 4) != 0) {
            loadedTuneId = -1;
        }
        return true;
    }

    /**
     * Plays the latched tune and returns true, or returns false when nothing is pending or the
     * same tune would be kept. All loaded sounds are released first, then the resource "/m" plus
     * the id is played, so id 3 gives "/m3".
     */
    public static boolean loadRequestedTune() {
        if ((tuneFlags & 1) == 0 || requestedTuneId == -1) {
            return false;
        }
        // With keepCurrent set, a request for the tune already loaded is dropped.
        if (ResourceUtil.keepCurrent && requestedTuneId == loadedTuneId) {
            return false;
        }
        // Consuming the latch here makes repeat calls do nothing until requestTune runs again.
        tuneFlags &= ~1;
        loadedTuneId = requestedTuneId;
        ResourceUtil.releaseAll();
        StringBuffer sb = new StringBuffer(4);
        sb.append("/m").append(loadedTuneId);
        ResourceUtil.playTune(GameMidlet.midlet, sb.toString());
        // Asks the VM to collect what releaseAll let go.
        System.gc();
        return true;
    }

    /**
     * Drops pending and loaded tune state, so the next accepted request loads.
     */
    public static void clearTuneRequest() {
        ResourceUtil.releaseAll();
        ResourceUtil.keepCurrent = false;
        loadedTuneId = -1;
        requestedTuneId = -1;
        tuneFlags &= ~1;
    }

    /**
     * Runs the current screen described by itemRecords and stageInfo. type 0 is the tick update
     * (setup on stepFlags bit 1, leaving on 2 or 4, close on 32, otherwise idle timers), type 1
     * handles a key and type 2 paints; input and painting act only while idle. px and py inset the
     * panel on each side, e.g. 8 and 36 for the pause menu over the map.
     */
    public static void runStage(int type, Graphics g, int px, int py) {
        // Start of this screen's 18-byte record.
        int entry = stageId * 18;
        // Taken before any step runs, so hooks called during setup or leaving get idle false even
        // after the bits are cleared.
        boolean idle = (stepFlags & 7) == 0;
        if (stageId < 0 || (GameMidlet.flags & 256) != 0) {
            return;
        }
        // Inner panel size; a 176-wide panel with px 8 gives w 160.
        int w = TileMapScreen.panelWidth - px * 2, h = TileMapScreen.panelHeight - py * 2;
        int sf = stageInfo[stageId * 2 + 1], tf = itemRecords[entry + 2];
        // Row pitch: one text line plus one pixel.
        int lh = TileMapScreen.getLineHeight(16777215) + 1;
        // Paged screens round the height up to whole rows, capped at the panel, so h 100 with lh
        // 13 becomes 104.
        if ((sf & 16) != 0) {
            h = (h + lh - 1) / lh * lh;
            if (h > TileMapScreen.panelHeight) {
                h = TileMapScreen.panelHeight;
            }
        }
        if (type == 0) {
            // Setup builds itemState, loads the image, tune and text, then lays out the options or
            // the text.
            if ((stepFlags & 1) != 0) {
                actionCounter = 0;
                itemState = new int[15];
                // Bottom margin of 10 for stages up to 23, none beyond.
                itemState[4] = (stageId > 23) ? 0 : 10;
                itemState[0] = itemRecords[entry];
                itemState[6] = itemRecords[14 + entry];
                itemState[7] = itemRecords[15 + entry];
                // This GameMidlet bit asks type 2 to repaint; the paint branch clears it.
                GameMidlet.flags |= 0x800000;
                // An image needs mode bit 1 and a set byte; mode bit 16384 loads a PNG named "/"
                // plus the byte as a char, otherwise the byte is an image set id.
                if ((sf & 1) != 0 && itemRecords[5 + entry] != -1) {
                    if ((sf & 16384) != 0) {
                        int shape = itemRecords[5 + entry] & 255;
                        itemSprites[0] = ResourceUtil.loadPngSet(GameMidlet.midlet, new StringBuffer().append("/").append((char) shape).append(".png").toString(), 2);
                    } else {
                        itemSprites[0] = ResourceUtil.loadImageSet(itemRecords[5 + entry] & 255, 0);
                    }
                    // The image reserves header height only when anchor byte bit 1 is set.
                    itemState[12] = itemState[3] = (itemRecords[6 + entry] & 1) == 0 ? 0 : itemSprites[0].images[0].getHeight();
                } else if (itemRecords[3 + entry] != -1) {
                    itemState[3] = lh;
                }
                if (itemRecords[8 + entry] != -1) {
                    // Flag 2 keeps the tune going if this id is already loaded.
                    requestTune(itemRecords[8 + entry], 2);
                }
                if (itemRecords[9 + entry] != -1) {
                    // Screen text bundles are numbered from 107.
                    TileMapScreen.loadTextBundle(107 + (itemRecords[9 + entry] & 255));
                    messages = TileMapScreen.textLines;
                }
                // messages can still hold the previous screen's lines when this record has no
                // bundle, since the leave branch clears them only when byte 9 is set.
                if (messages != null) {
                    // Bit 8 lets hooks, such as stage 10, act only on this first call.
                    stepFlags |= 8;
                    if ((sf & 512) != 0) {
                        handleStage(type, idle);
                    }
                    stepFlags &= ~8;
                    if ((sf & 12) != 0) {
                        // Option list layout: a count byte, then the low bytes, then the high
                        // bytes. With count 3 at lo, lows sit at lo+1..lo+3 and highs at
                        // lo+4..lo+6.
                        int lo = 522 + (itemRecords[13 + entry] & 255) * 15;
                        itemOptions = new int[itemRecords[lo]];
                        for (int i = 0, io = lo + 1; i < itemOptions.length; i++, io++) {
                            itemOptions[i] = (short) ((itemRecords[io + itemOptions.length] << 8) | itemRecords[io]);
                            // Each option is passed to handleStage with the cursor on it, so
                            // its current value can be filled into bits 16 and up. The cursor is
                            // restored afterwards.
                            if ((sf & 8) != 0) {
                                itemState[10] = i;
                                handleStage(type, idle);
                            }
                        }
                        // Restores the cursor kept by a bit 32 close, or 0 after a stage change.
                        itemState[10] = cursorIndex;
                        itemState[13] = 1;
                        // Centre x for a single menu option or mode bit 65536; other menus leave 8
                        // px for the highlight plus the record's padding.
                        if ((itemOptions.length == 1 && (sf & 4) != 0) || (sf & 65536) != 0) {
                            itemState[11] = px + (w >> 1);
                        } else if ((sf & 4) != 0) {
                            itemState[11] = px + itemState[6] + 8 + itemRecords[16 + entry];
                        } else {
                            itemState[11] = px + itemState[6];
                        }
                        itemState[5] = itemState[9] = itemOptions.length;
                        itemState[12] = itemState[3];
                        // Height of all rows with their gaps, e.g. 5 rows of 13 with gap 1 give
                        // 69.
                        int listHeight = lh * itemState[5] + itemState[13] * (itemState[5] - 1);
                        // Room left after header, bottom margin and padding.
                        int space = h - itemState[3] - itemState[4] - 2 * itemState[7];
                        // Too many rows: the list scrolls, keeps 16 px for the two markers and
                        // shrinks the row count, so space 60 and lh 13 give (60-16)/14 = 3 rows
                        // and a height of 57.
                        if (listHeight > space) {
                            itemState[2] |= 32768;
                            itemState[9] = (space - 16) / (lh + itemState[13]);
                            listHeight = 16 + lh * itemState[9] + itemState[13] * (itemState[9] - 1);
                            itemState[12] += 8;
                        }
                        // Centres the list in the room left.
                        itemState[12] += itemState[7] + (space - listHeight >> 1);
                        if ((sf & 8) != 0) {
                            // Value table pair: byte 0 is the first value line, byte 1 the number
                            // of values.
                            itemState[8] = itemRecords[882 + ((itemOptions[itemState[10]] >> 8) & 255) * 2 + 1];
                        }
                    } else if ((sf & 48) != 0) {
                        // Measures the text by passing null graphics; the top byte of the width
                        // word carries the record's line limit.
                        itemState[5] = TileMapScreen.drawTextBlock(null, itemRecords[10 + entry], 0, 0, 11, (itemRecords[11 + entry] & 255) << 24 | w - itemState[6] * 2, 0, 16777215);
                        int space = h - itemState[3] - itemState[4] - 2 * itemState[7];
                        if ((sf & 16) != 0) {
                            // Paged text shows as many rows as fit, capped by a positive line
                            // limit.
                            itemState[9] = space / lh;
                            if (itemState[9] > itemRecords[11 + entry] && itemRecords[11 + entry] > 0) {
                                itemState[9] = itemRecords[11 + entry];
                            }
                            itemState[12] = itemState[3] + itemState[7];
                            // With more lines than rows, [5] becomes the number of scroll
                            // positions and bits 32768 and 2048 turn on the arrows; 20 lines in 6
                            // rows give 15 positions.
                            if (itemState[5] >= itemState[9]) {
                                itemState[5] -= itemState[9] - 1;
                                itemState[2] |= 34816;
                                itemState[12] += space - itemState[9] * lh >> 1;
                            } else {
                                itemState[12] += space - itemState[5] * lh >> 1;
                                itemState[5] = 0;
                            }
                        } else {
                            // Scrolling text keeps two spare rows and starts at the bottom edge.
                            itemState[9] = (space + lh - 1) / lh + 2;
                            itemState[12] = h;
                        }
                        itemState[11] = px + (w >> 1);
                    } else if ((sf & 64) != 0) {
                        // Mode 64 reuses [11] as the current line index.
                        itemState[11] = 0;
                        itemState[12] = 0;
                    }
                }
                // Runs the hook again once the layout exists.
                if ((sf & 512) != 0) {
                    handleStage(type, idle);
                }
                // Ending setup makes later calls idle unless other bits are set.
                stepFlags &= ~1;
            } else if ((stepFlags & 6) != 0) {
                if ((sf & 512) != 0) {
                    handleStage(type, idle);
                }
                // Cleared only after the hook has seen it.
                stepFlags &= ~16;
                int previousStage = stageId;
                stageId = (stepFlags & 4) != 0 ? itemState[0] : itemRecords[1 + entry];
                // Stage 23 is the border between menus and play. Leaving a lower screen for 23
                // starts a level through state 0; leaving a screen at 23 or above for one at 23 or
                // below closes the pause menu, and coming from 28 or 27 sets state 4 or 5 to save
                // and leave.
                if (previousStage < 23) {
                    // Any target outside 0-28 sets the GameMidlet flag that makes runStage return
                    // at once.
                    if (stageId < 0 || stageId >= 29) {
                        GameMidlet.flags |= 0x100;
                    } else if (stageId == 23) {
                        state = 0;
                        clearTuneRequest();
                    }
                } else if (stageId <= 23) {
                    togglePauseMenu();
                    if (previousStage == 28) {
                        state = 4;
                    }
                    if (previousStage == 27) {
                        state = 5;
                    }
                }
                // Every image slot is released so the next screen loads its own.
                for (int i = 0; i < itemSprites.length; i++) {
                    ResourceUtil.release(itemSprites[i]);
                    itemSprites[i] = null;
                }
                if (itemRecords[9 + entry] != -1) {
                    TileMapScreen.setTextLines(null);
                    messages = null;
                }
                itemState = null;
                itemOptions = null;
                cursorIndex = 0;
                // The next tick sets up the new screen.
                stepFlags = 1;
            } else if ((stepFlags & 32) != 0) {
                cursorIndex = itemState[10];
                for (int i = 0; i < itemSprites.length; i++) {
                    ResourceUtil.release(itemSprites[i]);
                    itemSprites[i] = null;
                }
                TileMapScreen.setTextLines(null);
                messages = null;
                itemState = null;
                itemOptions = null;
                stepFlags = 1;
            } else {
                // Bit 262144 asks for the screen's tune again; flags 6 reload it even if it is
                // current, and the bit is cleared only when the request is accepted.
                if ((GameMidlet.flags & 262144) != 0 && requestTune(itemRecords[8 + entry], 6)) {
                    GameMidlet.flags &= ~262144;
                }
                // Mode 128 leaves after the number of ticks in byte 7, e.g. 60.
                if ((sf & 128) != 0 && actionCounter >= (itemRecords[7 + entry] & 255)) {
                    stepFlags |= 4;
                }
            }
            // Incremented after every branch, so it counts ticks since setup reset it.
            actionCounter++;
        } else if (type == 1 && idle) {
            boolean changed = false;
            // Any key asks for a repaint.
            if (TileMapScreen.keyState != 0) {
                GameMidlet.flags |= 0x800000;
            }
            // On stage 6 a key equal to the next key of the stageInfo sequence advances [14] and a
            // wrong key restarts it; a full match leaves to stage 18 as a confirm would.
            if (stageId == 6) {
                if (TileMapScreen.keyState != stageInfo[59 + itemState[14]]) {
                    itemState[14] = 0;
                } else if (++itemState[14] >= stageInfo[58]) {
                    itemState[14] = 0;
                    itemState[0] = 18;
                    stepFlags |= 4 | 16;
                }
            }
            // keyState 2 moves the cursor back and 4 forward; plain lists wrap (back from 0 of 5
            // gives 4), scrolling lists stop at the ends.
            if (TileMapScreen.keyState == 2 && (sf & 28) != 0) {
                itemState[10]--;
                if (itemState[10] < 0) {
                    itemState[10] = (itemState[2] & 32768) == 0 ? itemState[5] - 1 : 0;
                }
            } else if (TileMapScreen.keyState == 4 && (sf & 28) != 0) {
                itemState[10]++;
                if (itemState[10] >= itemState[5]) {
                    itemState[10] = (itemState[2] & 32768) == 0 ? 0 : itemState[5] - 1;
                }
            }
            // keyState 8 and 16 step the chosen value down or up through [8] values and wrap, so
            // down from 0 of 3 gives 2.
            if (TileMapScreen.keyState == 8 && (sf & 8) != 0) {
                int idx = (itemOptions[itemState[10]] >> 16) - 1;
                if (idx < 0) {
                    idx = itemState[8] - 1;
                }
                // Keeps the text line and table index and replaces the value.
                itemOptions[itemState[10]] &= 65535;
                itemOptions[itemState[10]] |= (idx << 16);
                changed = true;
            } else if (TileMapScreen.keyState == 16 && (sf & 8) != 0) {
                int idx = (itemOptions[itemState[10]] >> 16) + 1;
                if (idx >= itemState[8]) {
                    idx = 0;
                }
                itemOptions[itemState[10]] &= 65535;
                itemOptions[itemState[10]] |= (idx << 16);
                changed = true;
            } else if (TileMapScreen.keyState == 1 || TileMapScreen.lastKey == '5' || TileMapScreen.lastKey == -7) {
                GameMidlet.flags |= 0x800000;
                if ((sf & 4) != 0) {
                    itemState[0] = itemOptions[itemState[10]] >> 8 & 255;
                    stepFlags |= 4 | 16;
                } else if ((tf & 1) != 0) {
                    stepFlags |= 4 | 16;
                }
            } else if ((tf & 30) != 0 && TileMapScreen.lastKey == -6) {
                GameMidlet.flags |= 0x800000;
                if ((tf & 24) != 0) {
                    stepFlags |= 4;
                } else {
                    stepFlags |= 2;
                }
            }
            // 520 is mode bits 512 and 8: refresh the value count and tell the hook when a value
            // changed.
            if ((sf & 520) != 0) {
                if (itemOptions != null && (sf & 8) != 0) {
                    itemState[8] = itemRecords[882 + ((itemOptions[itemState[10]] >> 8) & 255) * 2 + 1];
                }
                if (changed) {
                    handleStage(type, idle);
                }
            }
        } else if (type == 2 && idle) {
            // Paints only on request; bit 0x800000 is cleared here, 0x400000 is left set.
            if ((GameMidlet.flags & (0x400000 | 0x800000)) != 0) {
                GameMidlet.flags &= ~0x800000;
                // Background: a gradient, a stage colour box inside a 1 px white border, or a
                // plain stage colour fill.
                if ((sf & 8192) != 0) {
                    TileMapScreen.fillGradient(g, px, py, w, h, 8593490, 16743184, 13);
                } else if ((sf & 4096) != 0) {
                    g.setColor(16777215);
                    g.fillRect(TileMapScreen.panelX + px, TileMapScreen.panelY + py, w, h);
                    g.setColor(stageInfo[stageId * 2]);
                    g.fillRect(TileMapScreen.panelX + px + 1, TileMapScreen.panelY + py + 1, w - 2, h - 2);
                } else {
                    g.setColor(stageInfo[stageId * 2]);
                    g.fillRect(TileMapScreen.panelX + px, TileMapScreen.panelY + py, w, h);
                }
                // Points TileMapScreen at this screen's lines before any text is drawn.
                TileMapScreen.setTextLines(messages);
                if (itemSprites[0] != null) {
                    // Anchor 11 places the image 1 px lower; drawSprite centres that anchor
                    // horizontally at the top.
                    boolean isSub = itemRecords[6 + entry] == 11;
                    drawSprite(g, itemSprites[0], 0, isSub ? 1 : 0, itemRecords[6 + entry], px, py);
                }
                if (messages != null) {
                    // Title bar: a dark red strip unless mode bit 131072, with the title centred
                    // on it.
                    int title = itemRecords[3 + entry];
                    if (title != -1) {
                        if ((sf & 131072) == 0) {
                            g.setColor(8912896);
                            g.fillRect(TileMapScreen.panelX + px, TileMapScreen.panelY + py + 1, w, lh - 1);
                        }
                        TileMapScreen.drawTextBlock(g, title & 255, px + (w >> 1), py + 1, 11, 0x1000000 | w, 0, 16777215);
                    }
                    int textX = itemState[11];
                    int textY = py + itemState[12];
                    if (itemOptions != null) {
                        int padding = itemRecords[16 + entry];
                        // Keeps the cursor on the last visible row: 7 options, 4 rows and cursor 5
                        // show options 2 to 5.
                        int option = itemState[10] < itemState[9] ? 0 : (itemState[10] - itemState[9]) + 1;
                        int first = option;
                        int row = 0;
                        while (row < itemState[9] && option < itemOptions.length) {
                            // Highlight bar only in menus with more than one option.
                            if (option == itemState[10] && (sf & 4) != 0 && itemOptions.length > 1) {
                                g.setColor(16711680);
                                g.fillRect(TileMapScreen.panelX + px + 2, TileMapScreen.panelY + textY - 1, w - 4, lh + 2);
                            }
                            if ((sf & 8) != 0) {
                                // Centres label plus value; the cursor row adds room for two
                                // marker glyphs with their padding.
                                textX = px + (w - (option != itemState[10] ? 0 : 2 * (padding + 8)) - TileMapScreen.getLineWidth(16777215, itemOptions[option] & 255) - TileMapScreen.getLineWidth(16777215, itemRecords[882 + ((itemOptions[option] >> 8) & 255) * 2] + (itemOptions[option] >> 16)) >> 1);
                            }
                            // Draws the label; the result is used as the x where the value
                            // follows, and alignment 11 centres it.
                            int valueX = TileMapScreen.drawTextBlock(g, itemOptions[option] & 255, textX, textY, 65536 | ((itemOptions.length == 1 && (sf & 8) == 0) || (sf & 65536) != 0 ? 11 : 0), 0, 0, 16777215);
                            if ((sf & 8) != 0) {
                                // Value text line: the table's first line plus the chosen value.
                                int valueLine = itemRecords[882 + ((itemOptions[option] >> 8) & 255) * 2] + (itemOptions[option] >> 16);
                                if (option == itemState[10]) {
                                    // The cursor row draws the value between two marker glyphs,
                                    // each drawChar result feeding the next x.
                                    TileMapScreen.drawChar(g, '\u00b1', padding + TileMapScreen.drawTextBlock(g, valueLine, padding + TileMapScreen.drawChar(g, '\u00b3', valueX, textY, 16777215, -1), textY, 65536, 0, 0, 16777215), textY, 16777215, -1);
                                } else {
                                    TileMapScreen.drawTextBlock(g, valueLine, valueX, textY, 65536, 0, 0, 16777215);
                                }
                            }
                            option++;
                            row++;
                            textY += lh + itemState[13];
                        }
                        // Shown only when rows are hidden: a marker above when the first row is
                        // not option 0, below when the cursor is not on the last option.
                        if (itemState[9] != itemOptions.length) {
                            if (first > 0) {
                                TileMapScreen.drawChar(g, '\u00b2', px, py + itemState[12] - 8, 16777215, w);
                            }
                            if (itemState[10] < itemOptions.length - 1) {
                                TileMapScreen.drawChar(g, '\u00b0', px, textY, 16777215, w);
                            }
                        }
                    } else if ((sf & 16) != 0) {
                        // Paged text: bits 16-23 of the width word carry the row count, [10] the
                        // first line.
                        TileMapScreen.drawTextBlock(g, itemRecords[10 + entry], textX, textY, 11, 0xff000000 | (itemState[9] & 255) << 16 | w - itemState[6] * 2, itemState[10], 16777215);
                    } else if ((sf & 32) != 0) {
                        // Scrolling text rises 1 px per paint; each full row passed moves to the
                        // next line, and after the last line the screen leaves to its next stage.
                        itemState[12]--;
                        if (itemState[12] < -lh) {
                            itemState[12] += lh;
                            itemState[10]++;
                            if (itemState[10] >= itemState[5]) {
                                stepFlags |= 2;
                            }
                        }
                        TileMapScreen.drawTextBlock(g, 0, px + (w >> 1), itemState[12], 11, itemState[9] << 16 | w, itemState[10], 16777215);
                        GameMidlet.flags |= 0x800000;
                    } else if ((sf & 64) != 0) {
                        // Mode 64 shows one section at a time: [11] is its first line, clamped,
                        // and running past the end leaves the screen.
                        int line = itemState[11];
                        if (line < 0) {
                            line = 0;
                        } else if (line >= TileMapScreen.textLines.length) {
                            line = TileMapScreen.textLines.length - 1;
                            if ((tf & 24) != 0) {
                                stepFlags |= 4;
                            } else {
                                stepFlags |= 2;
                            }
                        }
                        int first = line;
                        int count = 0;
                        // count the lines up to the next '$' marker line
                        while (line < TileMapScreen.textLines.length && (TileMapScreen.textLines[line] == null || TileMapScreen.textLines[line].length() == 0 || TileMapScreen.textLines[line].charAt(0) != '$')) {
                            line++;
                            count++;
                        }
                        // Every 20 ticks moves to the line after the '$' marker.
                        if (actionCounter != 0 && actionCounter % 20 == 0) {
                            itemState[11] = line + 1;
                        }
                        // Measures the section's line count with null graphics and centres it: y =
                        // (h - lh * lines) >> 1.
                        TileMapScreen.drawTextBlock(g, first, px + (w >> 1), h - lh * TileMapScreen.drawTextBlock(null, first, 0, 0, 11, count << 24 | w, 0, 16777215) >> 1, 11, count << 24 | w, 0, 16777215);
                        GameMidlet.flags |= 0x800000;
                    }
                    // Mode bit 1024 leaves after the first paint.
                    if ((sf & (1 << 10)) != 0) {
                        stepFlags |= 4;
                    }
                    // Page arrows at the right edge for paged text.
                    if ((itemState[2] & 2048) != 0) {
                        if (itemState[10] > 0) {
                            TileMapScreen.drawChar(g, '\u00b2', px + w - 8, py + itemState[3], 16777215, -1);
                        }
                        if (itemState[10] < itemState[5] - 1) {
                            TileMapScreen.drawChar(g, '\u00b0', px + w - 8, h + py - 8 - itemState[4], 16777215, -1);
                        }
                    }
                }
                // Softkey icons are 10x10 cells of iconSprite at x 0, 10, 30 and 40; softkey bit 1
                // adds the right icon, and bits 4 or 8, then 2, then 16 pick the left one.
                if ((sf & 256) != 0) {
                    int iconY = TileMapScreen.panelY + TileMapScreen.panelHeight - 11;
                    if ((tf & 1) != 0) {
                        ResourceUtil.drawImageRegion(g, iconSprite, TileMapScreen.panelX + TileMapScreen.panelWidth - 10, iconY, Graphics.TOP | Graphics.LEFT, 0, 0, 10, 10, 0);
                    }
                    if ((tf & 12) != 0) {
                        ResourceUtil.drawImageRegion(g, iconSprite, TileMapScreen.panelX, iconY, Graphics.TOP | Graphics.LEFT, 40, 0, 10, 10, 0);
                    } else if ((tf & 2) != 0) {
                        ResourceUtil.drawImageRegion(g, iconSprite, TileMapScreen.panelX, iconY, Graphics.TOP | Graphics.LEFT, 10, 0, 10, 10, 0);
                    } else if ((tf & 16) != 0) {
                        ResourceUtil.drawImageRegion(g, iconSprite, TileMapScreen.panelX, iconY, Graphics.TOP | Graphics.LEFT, 30, 0, 10, 10, 0);
                    }
                }
                // The hook runs after painting too.
                if ((sf & 512) != 0) {
                    handleStage(type, idle);
                }
            }
        }
    }

    /**
     * Per-stage hooks called by runStage with its type and idle value; it always returns false.
     * Each branch tests stageId plus the kind of call: setup (stepFlags bit 1, not idle), leaving
     * (bit 4, not idle) or input (idle, type 1).
     */
    public static boolean handleStage(int type, boolean idle) {
        // The first setup call on stage 10 fills three placeholders from MIDP application
        // properties.
        if (stageId == 10 && !idle && type == 0 && (stepFlags & 9) == 9) {
            String property = GameMidlet.midlet.getAppProperty("MIDlet-Name");
            TileMapScreen.fillPlaceholders(0, 0, 0, property.toCharArray(), 0, property.length());
            property = GameMidlet.midlet.getAppProperty("MIDlet-Version");
            TileMapScreen.fillPlaceholders(0, 0, 0, property.toCharArray(), 0, property.length());
            property = GameMidlet.midlet.getAppProperty("MIDlet-Vendor");
            TileMapScreen.fillPlaceholders(0, 0, 0, property.toCharArray(), 0, property.length());
        } else if (stageId == 4 && !idle && type == 0 && (stepFlags & 1) != 0) {
            // Sets stage 4's leave target to 19.
            itemState[0] = 19;
        } else if (stageId == 19 && !idle && type == 0 && (stepFlags & 4) != 0) {
            // Leaving stage 19 turns music on unless bit 16 came with the leave, then pauses the
            // game.
            ResourceUtil.setMusic((stepFlags & 16) == 0);
            GameMidlet.setPaused(true);
        } else if (stageId == 6 && !idle && type == 0) {
            // Stage 6 setup clears progress bit 1; leaving on the option whose text line is 3 goes
            // to 12 when progress bit 2 is set, else to 23 after clearing the saved game.
            if ((stepFlags & 1) != 0) {
                if ((progressFlags & 1) != 0) {
                    progressFlags &= ~1;
                }
            } else if ((stepFlags & 4) != 0 && (itemOptions[itemState[10]] & 255) == 3) {
                if ((progressFlags & 2) != 0) {
                    itemState[0] = 12;
                } else {
                    itemState[0] = 23;
                    // Clearing bit 0 of slot byte 0 in both copies makes loadGameData below reset
                    // the slot.
                    saveData[0] &= 254;

                    writeSaveBits(0, 0, saveData[0], 8);
                }
                loadGameData();
            }
        } else if (stageId == 20 && !idle && type == 0 && (stepFlags & 1) != 0) {
            // Fills a placeholder with the 16-bit value at saveData offset 8.
            TileMapScreen.fillPlaceholders(0, 0, TileMapScreen.readShort(saveData, 8), null, 0, 0);
        } else if (stageId == 9 && !idle && type == 0 && (stepFlags & 1) != 0) {
            // Fills a placeholder with the best score at recordBuffer offset 9.
            TileMapScreen.fillPlaceholders(0, 0, TileMapScreen.readInt32(recordBuffer, 9), null, 0, 0);
        } else if (stageId == 8 || stageId == 26 || stageId == 18) {
            // Option stages 8, 26 and 18: input stores the chosen value (stage 18 in the bonus
            // flags, option 3 elsewhere in the music setting); setup copies the current setting
            // into the option.
            int option = itemOptions[itemState[10]] & 255;
            int value = itemOptions[itemState[10]] >> 16;
            if (idle && type == 1) {
                if (stageId == 18) {
                    if (option == 3) {
                        bonusAOwned = value == 1;
                    } else if (option == 4) {
                        bonusBOwned = value == 1;
                    } else if (option == 5) {
                        bonusCOwned = value == 1;
                    }
                } else if (option == 3) {
                    boolean wasOn = ResourceUtil.setMusic(value == 1);
                    if (stageId == 8 && !wasOn) {
                        // Turning music on from stage 8 requests its tune with flag 4 so it loads.
                        requestTune(itemRecords[8 + stageId * 18], 4);
                    }
                }
                itemOptions[itemState[10]] &= 65535;
                itemOptions[itemState[10]] |= (value << 16);
            } else if (!idle && type == 0 && (stepFlags & 1) != 0) {
                if (stageId == 18) {
                    if (option == 3) {
                        value = bonusAOwned ? 1 : 0;
                    } else if (option == 4) {
                        value = bonusBOwned ? 1 : 0;
                    } else if (option == 5) {
                        value = bonusCOwned ? 1 : 0;
                    }
                } else if (option == 3) {
                    value = ResourceUtil.isMusicOn() ? 1 : 0;
                }
                // ORs the current setting into bits 16 and up of the option just built.
                itemOptions[itemState[10]] |= (value << 16);
            }
        } else if (stageId == 16 && !idle && type == 0 && (stepFlags & 4) != 0) {
            // Same reset as the stage 6 path to 23.
            saveData[0] &= 254;
            writeSaveBits(0, 0, saveData[0], 8);
            loadGameData();
        }
        return false;
    }

    /**
     * Draws the first image of spr inside the inset panel. Anchor bits 8 and 2 together centre
     * horizontally, 2 alone aligns right, 4 and 1 together centre vertically, 4 alone aligns
     * bottom; otherwise x and y count from the panel corner without the inset. With anchor 11, a
     * 40 px image in a 160 px panel at px 8 lands at panelX + 68.
     */
    public static void drawSprite(Graphics g, ImageSet spr, int x, int y, int anchor, int px, int py) {
        int w = TileMapScreen.panelWidth - px * 2, h = TileMapScreen.panelHeight - py * 2;
        int dx = x + TileMapScreen.panelX;
        int dy = y + TileMapScreen.panelY;
        if ((anchor & 10) == 10) {
            dx += px + (w - spr.images[0].getWidth() >> 1);
        } else if ((anchor & 2) != 0) {
            dx += px + (w - spr.images[0].getWidth());
        }
        if ((anchor & 5) == 5) {
            dy += py + (h - spr.images[0].getHeight() >> 1);
        } else if ((anchor & 4) != 0) {
            dy += py + h - spr.images[0].getHeight();
        }
        g.drawImage(spr.images[0], dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bit 0 of slot byte 0 in recordBuffer marks a saved game: when clear, saveData is reset and
     * written back, otherwise slot saveSlot is read into saveData.
     */
    public static void loadGameData() {
        if ((readSaveBits(0, 0, 8) & 1) == 0) {
            progressFlags &= ~2;
            resetGameData();
            writeSaveSlot();
        } else {
            readSaveSlot();
        }
    }

    /**
     * Reads the lookup tables from resources 82-90, creates seven actors and sets every handle to
     * -1.
     */
    public static void loadStageTables() {
        TileMapScreen.allocateCache(30);
        levelIndexTable = TileMapScreen.readResourceBytes(85);
        tileTable = TileMapScreen.readResourceShorts(84);
        offsetTable = TileMapScreen.readResourceShorts(90);
        animTable = TileMapScreen.readResourceShorts(82);
        groupTable = TileMapScreen.readResourceShorts(88);
        speedTable = TileMapScreen.readResourceInts(83);
        actorTypeTable = TileMapScreen.readResourceInts(89);
        itemRecords = TileMapScreen.readResourceBytes(86);
        stageInfo = TileMapScreen.readResourceInts(87);
        cachedImages = new ImageSet[3];
        resourceHandles = new int[10];
        playerStats = new int[5];
        actors = new Actor[7];
        actors[0] = new MapActor(0);
        for (int i = 0; i < 6; i++) {
            actors[1 + i] = new MapActor(1 + i);
        }
        for (int i = 0; i < resourceHandles.length; i++) {
            resourceHandles[i] = -1;
        }
    }

    /**
     * Drops the tables, releases handles, images and actors, then clears the cache. clearEntries
     * runs before the null checks and reads resourceHandles and actors, so loadStageTables must
     * have run.
     */
    public static void unloadStageTables() {
        int i;
        tileTable = null;
        levelIndexTable = null;
        offsetTable = null;
        animTable = null;
        groupTable = null;
        speedTable = null;
        actorTypeTable = null;
        itemRecords = null;
        stageInfo = null;
        clearEntries();
        if (resourceHandles != null) {
            for (i = 0; i < resourceHandles.length; i++) {
                TileMapScreen.releaseResource(resourceHandles[i], 3);
                resourceHandles[i] = -1;
            }
        }
        if (cachedImages != null) {
            for (i = 0; i < cachedImages.length; i++) {
                ResourceUtil.release(cachedImages[i]);
                cachedImages[i] = null;
            }
        }
        if (actors != null) {
            for (i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
        }
        actors = null;
        playerStats = null;
        resourceHandles = null;
        cachedImages = null;
        TileMapScreen.clearCache();
    }

    /**
     * One loading step per tick while state is 2: 0 core images and player, 1 map and entry
     * arrays, 2 entry resources then entry data, 4 resumeLevel, which sets the play state. Map
     * changes restart at step 1.
     */
    public static void runLoadStep() {
        switch (loadStep) {
            case 0:
                loadCoreImages();
                setupPlayer();
                break;
            case 1:
                enterLevel();
                allocateEntries();
                break;
            case 2:
                buildEntries(2);
                buildEntries(3);
                break;
            case 4:
                resumeLevel();
                break;
        }
        loadStep++;
    }

    /**
     * Loads three image sets and caches the first two tileTable resources into handles 0 and 1.
     */
    public static void loadCoreImages() {
        cachedImages[0] = ResourceUtil.loadImageSet(25, 0);
        cachedImages[1] = ResourceUtil.loadImageSet(18, 0);
        cachedImages[2] = ResourceUtil.loadImageSet(20, 0);
        for (int i = 0, b = 0; i < 2; i++, b += 2) {
            // b steps by 2 because tileTable holds (frames, module) pairs.
            resourceHandles[i] = TileMapScreen.cacheResource(tileTable[b], -1, 3);
        }
    }

    public static void releaseCoreImages() {
        int i;
        ResourceUtil.release(cachedImages[0]);
        ResourceUtil.release(cachedImages[2]);
        for (i = 0; i < 2; i++) {
            TileMapScreen.releaseResource(resourceHandles[i], 3);
            resourceHandles[i] = -1;
        }
    }

    /**
     * Releases the level handles from 2 up, reactivates pool actors and drops the entry arrays;
     * handles 0 and 1 stay.
     */
    public static void clearEntries() {
        int i;
        for (i = 2; i < resourceHandles.length; i++) {
            TileMapScreen.releaseResource(resourceHandles[i], 3);
            resourceHandles[i] = -1;
        }
        for (i = 1; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].setActive(true);
            }
        }
        entryFlags = null;
        entryValues = null;
        entryRefs = null;
        entryX = null;
        entryY = null;
    }

    /**
     * Walks TileMapScreen.regions in records of 5 shorts, where the top three bits of the first
     * short choose the kind. Phase 2 caches each entry's resources, phase 3 fills the entry arrays
     * in the order allocateEntries counted them. A -1 resource index ends the walk.
     */
    public static void buildEntries(int phase) {
        boolean hasEntry = false;
        int desc = -1, entryType = -1;
        short resourceIndex = -1;
        short module = -1;
        int id = 0;
        int entryValue = 0;
        int counter = 0;
        int i = 0, r = 0;
        for (; i < TileMapScreen.regionCount; i++, r += 5) {
            // The low 13 bits carry descriptor and id offset.
            int data = TileMapScreen.regions[r] & 8191;
            switch (TileMapScreen.regions[r] & 57344) {
                // 32768: descriptor in bits 5-12, id offset in bits 0-4; descriptor 0 is skipped.
                case 32768:
                    desc = (data & 8160) >> 5;
                    if (desc == 0) {
                        break;
                    }
                    entryType = 1;
                    // The id is the second save layout table's value for this map plus the offset.
                    id = readHeaderValue(getVarValue(14) - 40, data & 31);
                    resourceIndex = animTable[desc * 9];
                    module = tileTable[resourceIndex * 2 + 1];
                    entryValue = animTable[desc * 9 + 3];
                    hasEntry = true;
                    break;
                // 49152: descriptor in bits 6-11, id offset in bits 0-5; skipped when the id's bit
                // in the block at saveData offset 16 is set.
                case 49152:
                    entryType = 2;
                    desc = (data & 4032) >> 6;
                    id = readLevelValue(getVarValue(14) - 40, data & 63);
                    if (TileMapScreen.getBit(saveData, id, 0, 1, 16)) {
                        break;
                    }
                    resourceIndex = groupTable[desc * 6];
                    module = tileTable[resourceIndex * 2 + 1];
                    entryValue = 0;
                    hasEntry = true;
                    break;
            }
            if (hasEntry) {
                hasEntry = false;
                if (resourceIndex == -1) {
                    return;
                }
                switch (phase) {
                    case 2:
                        if (resourceHandles[resourceIndex] == -1) {
                            short frames = tileTable[resourceIndex * 2];
                            resourceHandles[resourceIndex] = TileMapScreen.cacheResource(frames, module, 3);
                        }
                        if (entryType == 1) {
                            // A type 1 descriptor can chain to another (field 6) whose resources
                            // are cached too.
                            desc = animTable[desc * 9 + 6];
                            if (desc != -1) {
                                resourceIndex = animTable[desc * 9];
                                module = tileTable[resourceIndex * 2 + 1];
                                short frames = tileTable[resourceIndex * 2];
                                resourceHandles[resourceIndex] = TileMapScreen.cacheResource(frames, module, 3);
                            }
                        }
                        break;
                    case 3:
                        // x is the midpoint of the region's left and right, y one above its
                        // bottom, so 100 to 140 gives x 120.
                        int x = TileMapScreen.regions[r + 1] + TileMapScreen.regions[r + 3] >> 1, y = TileMapScreen.regions[r + 4] - 1;
                        entryX[counter] = (short) x;
                        entryY[counter] = (short) y;
                        // Overwrites the 1 set by allocateEntries, so only filled entries can
                        // spawn.
                        entryFlags[counter] = ((entryType & 255) << 24) | ((desc & 255) << 8);
                        entryValues[counter] = entryValue;
                        entryRefs[counter] = id;
                        counter++;
                        break;
                }
            }
        }
    }

    /**
     * Sizes the entry arrays by counting the records buildEntries uses, marks every entry blocked
     * until phase 3 fills it, and resets the pool actors.
     */
    public static void allocateEntries() {
        int count = 0, r = 0;
        for (int i = 0; i < TileMapScreen.regionCount; i++, r += 5) {
            int mode = TileMapScreen.regions[r] & 57344;
            if ((mode == 32768 && (TileMapScreen.regions[r] & 8160) >> 5 != 0) || (mode == 49152 && (TileMapScreen.regions[r] & 4096) == 0)) {
                count++;
            }
        }
        entryFlags = new int[count];
        entryValues = new int[count];
        entryRefs = new int[count];
        entryX = new short[count];
        entryY = new short[count];
        for (int i = 0; i < count; i++) {
            entryFlags[i] = 1;
        }
        for (int i = 0; i < 6; i++) {
            MapActor actor = (MapActor) actors[1 + i];
            if (actor != null) {
                actor.reset();
            }
        }
    }

    /**
     * Blocks the actor's entry so refreshEntriesInView no longer spawns it.
     */
    public static void blockEntry(MapActor actor) {
        if (actor.entryIndex != -1) {
            entryFlags[actor.entryIndex] |= 1;
        }
    }

    /**
     * Tests the actor's attack box (x1,y1)-(x2,y2) against each other actor with flag 1 or 8. mode
     * 1 only checks box overlap, setting actor flag 64 and returning at the first hit that
     * involves the player. mode 0 applies damage for hits and pushback for touches; actor flag
     * 2048 marks an attack that already landed, so it hits once.
     */
    public static void checkActorCollisions(int x1, int y1, int x2, int y2, MapActor actor, int mode) {
        boolean canHit = true;
        int atk, base;
        if ((actor.flags & 2048) != 0 && mode != 1) {
            canHit = false;
        }
        for (int i = 0; i <= 6; i++) {
            int touched, hit;
            hit = touched = 0;
            MapActor target = (MapActor) actors[i];
            if (actor != target && (target.flags & 9) != 0) {
                // Depth overlap: each actor spans depthSize<<8 below its depth and the spans must
                // meet; a zero-width attack box, or a target without collision bit 8 (or 32 with
                // state bit 4), is skipped.
                if (mode == 1 || (canHit && !(actor.depth - (actor.depthSize << 8) > target.depth || actor.depth < target.depth - (target.depthSize << 8) || x1 == x2 || ((target.collisionFlags & 8) == 0 && ((target.collisionFlags & 32) == 0 || (target.stateBits & 4) == 0))))) {
                    base = 0;
                    // Collision bit 32 switches to the second box at bounds 8-11.
                    if ((target.collisionFlags & 32) != 0) {
                        base = 8;
                    }
                    // Overlap test that ignores a zero-width target box.
                    if (target.xPos + target.bounds[2 + base] != target.xPos + target.bounds[base] && target.xPos + target.bounds[2 + base] >= x1 && target.yPos + target.bounds[3 + base] >= y1 && target.xPos + target.bounds[base] <= x2 && target.yPos + target.bounds[1 + base] <= y2) {
                        hit = 1;
                    }
                    if (mode == 1) {
                        if (hit != 0 && (actor == player || target == player)) {
                            actor.flags |= 64;
                            return;
                        }
                        continue;
                    }
                }
                // Touch test: the actor's body box (bounds 0-3) against the target's box 8-11 when
                // collision bit 2 is set, unless target flag 262144 meets actor flag 524288.
                if (!(actor.depth - (actor.depthSize << 8) > target.depth || actor.depth < target.depth - (target.depthSize << 8) || ((target.actorFlags & 262144) != 0 && (actor.flags & 524288) != 0))) {
                    int bx1 = actor.xPos + actor.bounds[0];
                    int by1 = actor.yPos + actor.bounds[1];
                    int bx2 = actor.xPos + actor.bounds[2];
                    int by2 = actor.yPos + actor.bounds[3];
                    if ((target.collisionFlags & 2) != 0 && target.bounds[10] != target.bounds[8] && target.xPos + target.bounds[10] >= bx1 && target.yPos + target.bounds[11] >= by1 && target.xPos + target.bounds[8] <= bx2 && target.yPos + target.bounds[9] <= by2) {
                        touched = 1;
                    }
                }
                if (hit != 0) {
                    // A kind 2 target triggers its switch when flag 16384 is set; other kinds take
                    // damage.
                    if (target.kind == 2) {
                        if ((target.actorFlags & 16384) != 0) {
                            target.triggerSwitch(true, false);
                        }
                    } else {
                        // One-frame pause on a fresh hit unless gameFlags bit 4 is set.
                        if ((actor.flags & 2048) == 0 && (gameFlags & 4) == 0) {
                            setTimedPause(true, 1, true);
                        }
                        // Damage: type strength plus saveData[4], plus 1 when a charge in
                        // saveData[5] is spent; strength 2, one charge and saveData[4] 1 give 4.
                        // Flag 4096 targets are pushed with 0.
                        atk = speedTable[actor.typeIndex * 3 + 1];
                        if (saveData[5] > 0 && saveData[6] == 0 && !bonusBOwned) {
                            saveData[5] = (byte) (saveData[5] - 1);
                            atk++;
                        }
                        base = atk + saveData[4];
                        if ((target.actorFlags & 4096) != 0) {
                            base = 0;
                        }
                        target.pushBy(base, true, 2048, actor.facing);
                        actor.flags |= 2048;
                    }
                } else {
                    if (touched != 0) {
                        if (target.kind == 2) {
                            if ((target.collisionFlags & 4) != 0) {
                                target.chase();
                            } else {
                                target.retreat();
                            }
                        } else {
                            // A touch pushes the actor back with the target's strength (0 with
                            // bonus C) and marks the target.
                            int rep = speedTable[target.typeIndex * 3 + 1];
                            if (bonusCOwned) {
                                rep = 0;
                            }
                            actor.pushBy(rep, true, 1280, target.facing);
                            target.flags |= 2048;
                        }
                    }
                }
            }
        }
    }

    /**
     * Syncs entries with actors around the view: 24 px margin on each side, more below when the
     * player's depth is negative. Order matters: mark entries lying in plain regions that overlap
     * the view, despawn spawned entries that are no longer marked, then spawn marked ones into
     * free pool slots.
     */
    public static void refreshEntriesInView() {
        // 26 ints per layer; 10-13 are view x, y, width and height.
        int base = 26 * TileMapScreen.currentLayer;
        int minX = TileMapScreen.layerData[base + 10] - 24;
        int minY = TileMapScreen.layerData[base + 11] - 24;
        int maxX = minX + TileMapScreen.layerData[base + 12] + 48;
        int maxY = minY + TileMapScreen.layerData[base + 13] + 48 - (player.depth < 0 ? player.depth : 0);
        int i = 0;
        // Pool actors not tied to an entry update their entry when inside the view.
        for (int n = 0; n < 6; n++) {
            MapActor actor = (MapActor) actors[1 + n];
            if (actor != null && actor.entryIndex == -1) {
                int xP = actor.xPos >> 8, yP = actor.yPos >> 8;
                if (xP >= minX && xP <= maxX && yP >= minY && yP <= maxY) {
                    actor.updateEntry();
                }
            }
        }
        for (i = 0; i < entryFlags.length; i++) {
            entryFlags[i] &= ~4;
        }
        // Records with kind bits 0 are plain regions; the others are skipped whole.
        for (int n = 0, r = 0; n < TileMapScreen.regionCount; n++) {
            if ((TileMapScreen.regions[r] & 57344) != 0) {
                r += 5;
            } else {
                r++;
                short r0 = TileMapScreen.regions[r++], r1 = TileMapScreen.regions[r++], r2 = TileMapScreen.regions[r++], r3 = TileMapScreen.regions[r++];
                if (maxX >= r0 && maxY >= r1 && minX <= r2 && minY <= r3) {
                    for (i = 0; i < entryFlags.length; i++) {
                        // Only entries neither blocked nor spawned get marked.
                        if ((entryFlags[i] & 5) == 0 && entryX[i] >= r0 && entryX[i] <= r2 && entryY[i] >= r1 && entryY[i] <= r3) {
                            entryFlags[i] |= 4;
                        }
                    }
                }
            }
        }

        for (i = 0; i < entryFlags.length; i++) {
            // Spawned but out of view: copy the actor's value and position back and release it.
            if ((entryFlags[i] & 7) == 2) {
                int slot = (entryFlags[i] >> 16) & 255;
                MapActor actor = (MapActor) actors[slot];
                if (actor != player) {
                    entryValues[i] = actor.actorValue;
                }
                entryX[i] = (short) (actor.xPos >> 8);
                entryY[i] = (short) (actor.yPos >> 8);
                actor.updateEntry();
                entryFlags[i] &= ~2;
                if ((actor.flags & 262144) != 0) {
                    blockEntry(actor);
                }
            }
        }
        for (i = 0; i < entryFlags.length; i++) {
            // In view, not blocked, not spawned, and bit 16 clear.
            if ((entryFlags[i] & 23) == 4) {
                int slot = spawnActor(entryX[i] << 8, entryY[i] << 8, (entryFlags[i] >> 24) & 255, -1, (entryFlags[i] >> 8) & 255, entryRefs[i]);
                // Stops at the first spawn that finds no free slot.
                if (slot == -1) {
                    return;
                }
                MapActor actor = (MapActor) actors[slot];
                actor.entryIndex = (byte) i;
                actor.entryRef = entryRefs[i];
                if (actor != player) {
                    actor.actorValue = entryValues[i];
                }
                // Replaces the slot byte and sets spawned, so slot 3 adds 0x30002.
                entryFlags[i] &= ~16711680;
                entryFlags[i] |= ((slot & 255) << 16) | 2;
            }
        }
    }

    /**
     * Binds a slot to a kind and a frame resource from the cache.
     */
    public static void initActor(int kind, int slot, int resource) {
        actors[slot].kind = kind;
        actors[slot].frames = (byte[]) TileMapScreen.resourceCache[resource];
        actors[slot].setTint(-65536);
    }

    /**
     * Counts pool actors with both flags 8 and 256.
     */
    public static int countActiveActors() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if ((((MapActor) actors[1 + i]).flags & 264) == 264) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts the menu flow at stage 0 with tables and icons loaded.
     */
    public static void startNewGame() {
        state = 1;
        stageId = 0;
        stepFlags = 1;
        gameFlags = 0;
        TileMapScreen.resetLayers();
        loadStageTables();
        itemSprites = new ImageSet[4];
        iconSprite = ResourceUtil.loadImageSet(14, 0);
        TileMapScreen.resetKeys();
    }

    /**
     * Order matters: releaseLevel uses resourceHandles and actors before unloadStageTables nulls
     * them.
     */
    public static void returnToMenu() {
        releaseLevel();
        player = null;
        ResourceUtil.release(iconSprite);
        iconSprite = null;
        itemSprites = null;
        TileMapScreen.setTextLines(null);
        messages = null;
        unloadStageTables();
        TileMapScreen.dispose();
        TileMapScreen.releaseRenderer();
        releaseSaveBuffers();
    }

    /**
     * Frees screen state, entries, screen images and layers; the tables stay loaded.
     */
    public static void releaseLevel() {
        itemState = null;
        itemOptions = null;
        clearEntries();
        if (itemSprites != null) {
            for (int i = 0; i < itemSprites.length; i++) {
                ResourceUtil.release(itemSprites[i]);
                itemSprites[i] = null;
            }
        }
        TileMapScreen.releaseLayers();
    }

    /**
     * Sets per-level state before loading; drawOrder has room for more than the seven actors.
     */
    public static void startLevel() {
        TileMapScreen.loadTextBundle(116);
        messages = TileMapScreen.textLines;
        pendingEvent = -1;
        drawOrder = new int[20];
        GameMidlet.flags &= ~16384;
        sceneId = getVarValue(15);
        gameFlags = 2;
        TileMapScreen.scrollLimit = 0;
        TileMapScreen.scrollPosition = 0;
        progressFlags |= 2;
    }

    public static void endLevelCleanup() {
        releaseLevel();
        releaseCoreImages();
        drawOrder = null;
        GameMidlet.flags |= 1048576;
    }

    /**
     * Prepares slot 0 as the player with zeroed stats, using handle 0.
     */
    public static void setupPlayer() {
        initActor(0, 0, resourceHandles[0]);
        actors[0].reset();
        playerStats[0] = 0;
        playerStats[1] = 0;
        playerStats[2] = 0;
        playerStats[3] = 0;
        playerStats[4] = 0;
        actors[0].setStats(playerStats);
        player = (MapActor) actors[0];
        player.flags |= 16777216;
    }

    /**
     * Loads the map for var 14 and sets up the player; levelIndexTable holds a pair per map id
     * minus 40, a play state and a resource index, -1 for none.
     */
    public static void enterLevel() {
        TileMapScreen.loadAndLayout(getVarValue(14), 0, 0, -1, null);
        TileMapScreen.buildCellMask(TileMapScreen.currentLayer);
        byte index = levelIndexTable[(getVarValue(14) - 40) * 2 + 1];
        if (index != -1) {
            resourceHandles[index] = TileMapScreen.cacheResource(tileTable[index * 2], tileTable[index * 2 + 1], 3);
            // A positive saveData[6] starts the player with variant 1; maps without a resource
            // clear it.
            if (saveData[6] > 0) {
                player.setup(0, 0, 0, 1, -1);
            } else {
                player.setup(0, 0, 0, 0, -1);
            }
        } else {
            player.setup(0, 0, 0, 0, -1);
            saveData[6] = 0;
        }
        player.flags |= 16777216;
        if (TileMapScreen.mapEvent == -1) {
            pendingEvent = -1;
        } else {
            // Events are kept as text bundle ids offset by 107, as in runStage's loadTextBundle
            // call; showEvent subtracts 107 again for its bit index.
            pendingEvent = TileMapScreen.mapEvent + 107;
        }
    }

    /**
     * Last load step: stops the player, requests the map tune and enters the state from
     * levelIndexTable byte 0.
     */
    public static void resumeLevel() {
        player.stop();
        requestTune(TileMapScreen.mapTune, 2);
        // Clears gameFlags bits 1 and 64.
        gameFlags &= ~65;
        TileMapScreen.resetKeys();
        state = levelIndexTable[(getVarValue(14) - 40) * 2];
        actionCounter = 0;
        buildDrawList();
    }

    public static boolean enterScene(int scene) {
        // scene packs a map id in bits 0-8 (mask 511) and two extra bits at 9-10 that are kept in
        // sceneId. Bit 11 is refused unless gameFlags bit 64 is set. For example scene = 1583 gives
        // id 47 with extra bits 3.
        int extra = (scene >> 9) & 3;
        if ((scene & 2048) != 0 && (gameFlags & 64) == 0) {
            return false;
        }
        sceneId = scene & 511;
        sceneId |= extra << 9;
        gameFlags |= 2;
        tickCounter = 0;
        state = 9;
        return true;
    }

    /**
     * Sends a changed key to the screen runner, the pause menu, the dialog or a pause request,
     * chosen by state and gameFlags.
     */
    public static void processPendingInput() {
        if (!TileMapScreen.keyChanged) {
            return;
        }
        TileMapScreen.keyChanged = false;
        if (state == 1) {
            runStage(1, null, 0, 0);
        } else if (state == 11 || state == 3) {
            if ((gameFlags & 1) != 0) {
                runStage(1, null, 8, 36);
            } else if ((gameFlags & 32) != 0) {
                TileMapScreen.updateMenuInput(TileMapScreen.lastKey);
            } else if (TileMapScreen.scrollDx == 2) {
                TileMapScreen.lastKey = 0;
            } else if (state != 3) {
                // Key -7 opens the pause menu unless the player's action state is 7.
                requestPauseMenu(TileMapScreen.lastKey == -7 && player.actionState != 7);
            }
        }
    }

    /**
     * 3072 is 12 px in the 8-bit fixed-point positions; the view is clamped, then entries
     * refreshed.
     */
    public static void centerCameraOn(MapActor actor) {
        int sx = actor.xPos + actor.offsetX, sy = actor.yPos - 3072 + actor.depth;
        TileMapScreen.clampLayerPosition(TileMapScreen.currentLayer, sx >> 8, sy >> 8, false, true);
        refreshEntriesInView();
    }

    /**
     * One tick: tune and pause requests, input, then the dialog or the state branch. Returns true
     * on transitions that unload the level.
     */
    public static boolean updateGame() {
        if ((GameMidlet.flags & 262144) != 0 && (gameFlags & 1) == 0 && requestTune(TileMapScreen.mapTune, 6)) {
            GameMidlet.flags &= ~262144;
        }
        // The GameMidlet bit 0x400000 forces a repaint while loading and opens the pause menu when
        // state is 11 or more, unless a dialog is open.
        if ((GameMidlet.flags & 0x400000) != 0) {
            if (state == 2) {
                gameFlags |= 2;
            }
            if ((gameFlags & 32) == 0) {
                requestPauseMenu(state >= 11);
            }
        }
        tickCounter++;
        processPendingInput();
        if ((gameFlags & 32) != 0) {
            // updateMenu returning true ends the dialog.
            if (!TileMapScreen.updateMenu()) {
                if (TileMapScreen.menuState == 31) {
                    TileMapScreen.menuState = 34;
                }
            } else {
                closeDialog();
            }
        } else {
            switch (state) {
                // Resets the loading counters, then loads from step 0.
                case 0:
                    startLevel();
                    loadProgressBase = 0;
                    loadStep = 0;
                    actionCounter = 0;
                    state = 2;
                    break;
                case 1:
                    runStage(0, null, 0, 0);
                    break;
                case 2:
                    runLoadStep();
                    break;
                case 3:
                case 11:
                    if ((gameFlags & 1) != 0) {
                        runStage(0, null, 8, 36);
                        break;
                    }
                    if ((gameFlags & 8) != 0) {
                        pauseTimer--;
                        if (pauseTimer == 0) {
                            setTimedPause(false, 0, false);
                        }
                    }
                    // Play tick order: camera and entries, animation, draw list, the player's
                    // attack against the rest, then a pending event.
                    centerCameraOn(player);
                    drawCount = 0;
                    for (int i = 0; i <= 6; i++) {
                        MapActor actor = (MapActor) actors[i];
                        if ((actor.flags & 8) != 0) {
                            actor.animate();
                        }
                    }
                    buildDrawList();
                    checkActorCollisions(player.xPos + player.bounds[8], player.yPos + player.bounds[9], player.xPos + player.bounds[10], player.yPos + player.bounds[11], player, 0);
                    if (pendingEvent != -1) {
                        showEvent(pendingEvent);
                        pendingEvent = -1;
                    }
                    break;
                // Saves, leaves the level and opens stage 6.
                case 4:
                    writeSaveSlot();
                    endLevelCleanup();
                    stepFlags = 1;
                    stageId = 6;
                    gameFlags = 2;
                    state = 1;
                    return true;
                case 5:
                    writeSaveSlot();
                    releaseLevel();
                    endLevelCleanup();
                    state = 1;
                    return true;
                // Game end: records the score, opens stage 9 and resets the slot.
                case 6:
                    endLevelCleanup();
                    stageId = 9;
                    stepFlags = 1;
                    state = 1;
                    gameFlags = 2;
                    GameMidlet.flags |= 16384;
                    progressFlags &= ~2;
                    writeSaveSlot();
                    resetGameData();
                    return true;
                // Map change: var 15 keeps the old map, var 14 takes the new one, and loading
                // restarts at step 1.
                case 8:
                case 9:
                    releaseLevel();
                    GameMidlet.flags |= 1048576;
                    setVarValue(15, getVarValue(14));
                    setVarValue(14, sceneId & 511);
                    loadProgressBase = 2;
                    loadStep = 1;
                    state = 2;
                    return true;
                // Restarts the map with health 3 + saveData[4].
                case 10:
                    releaseLevel();
                    player.actorValue = player.health = 3 + saveData[4];
                    saveData[2] = (byte) player.actorValue;
                    loadProgressBase = 2;
                    loadStep = 1;
                    state = 2;
                    gameFlags |= 2;
                    gameFlags &= ~8;
                    return true;
            }
        }
        return false;
    }

    /**
     * Score = saveData[4]*1000 + saveData[2]*100 + saveData[5]*10, so 2, 3 and 1 give 2310; it is
     * stored in the slot at offset 8 and kept as best at recordBuffer 9 when higher.
     */
    public static void saveProgress() {
        int best = TileMapScreen.readInt32(recordBuffer, 9),
                score = saveData[4] * 1000
                        + saveData[2] * 100
                        + saveData[5] * 10;
        if (score > best) {
            TileMapScreen.writeInt32(recordBuffer, 9, score);
        }
        TileMapScreen.writeInt32(saveData, 8, score);
    }

    /**
     * Collects active actors whose sortKey is below 1024; higher keys are drawn last by drawGame.
     * Spawned kinds 1 and 2 copy their position into an unblocked entry.
     */
    public static void buildDrawList() {
        drawCount = 0;
        for (int i = 0; i <= 6; i++) {
            MapActor actor = (MapActor) actors[i];
            if ((actor.flags & 8) != 0) {
                if (actor.kind != 2) {
                    actor.updateAnim();
                }
                if ((actor.kind == 2 || actor.kind == 1) && actor.entryIndex != -1 && actor.entryRef != -1 && (entryFlags[actor.entryIndex] & 1) == 0) {
                    entryX[actor.entryIndex] = (short) (actor.xPos >> 8);
                    entryY[actor.entryIndex] = (short) (actor.yPos >> 8);
                }
                if (actor.sortKey < 1024) {
                    drawOrder[drawCount++] = ((i & 255) << 24) | (1 << 16) | (actor.sortKey & 65535);
                }
            }
        }
    }

    /**
     * Opens event id unless it is -1 or a once-only event already seen; the seen bit (id - 107) is
     * set in the slot at mapBlockOffset.
     */
    public static void showEvent(int id) {
        boolean open = true;
        if (id == -1) {
            open = false;
        }
        if (isEventOnceOnly(id)) {
            if (TileMapScreen.getBit(saveData, id - 107, 0, 1, mapBlockOffset)) {
                open = false;
            } else {
                TileMapScreen.setBit(saveData, id - 107, 0, 1, mapBlockOffset);
            }
        }
        if (open) {
            openDialog(id);
        }
    }

    /**
     * Stops the player unless its action state is 7, pauses with no frame limit and opens the menu
     * for id.
     */
    public static void openDialog(int id) {
        if (player.actionState != 7) {
            player.stopMotion();
            player.setAnimation(offsetTable[player.animIndex]);
        }
        setTimedPause(true, -1, true);
        TileMapScreen.initMenu(id, -1, -1, TileMapScreen.panelWidth, 16777215, 16777215, 0);
        gameFlags |= 32;
    }

    /**
     * Ends the dialog: unpauses, repaints and allows scene bit 11 unless on map 80; map 81 moves
     * to state 6.
     */
    public static void closeDialog() {
        setTimedPause(false, 0, false);
        gameFlags &= ~32;
        gameFlags |= 2;
        if (getVarValue(14) != 80) {
            gameFlags |= 64;
        }
        if (getVarValue(14) == 81) {
            state = 6;
        }
        TileMapScreen.resetKeys();
        ResourceUtil.setScreen(2);
        GameMidlet.flags |= 1048576;
    }

    public static void drawDialog(Graphics g) {
        if (TileMapScreen.menuState == 30) {
            return;
        }
        TileMapScreen.menuFlags |= 1;
        TileMapScreen.drawMenu(g, TileMapScreen.menuFlags, 0, 1, 0, 11141120);
    }

    /**
     * Paints by state: a full clear on request, the screen runner, the progress bar, or the map
     * with actors, HUD and overlays.
     */
    public static void drawGame(Graphics g) {
        int x;
        if ((gameFlags & 2) != 0) {
            gameFlags &= ~2;
            g.setColor(0);
            g.fillRect(0, 0, TileMapScreen.screenWidth, TileMapScreen.screenHeight);
        }
        if (state == 1) {
            runStage(2, g, 0, 0);
        } else if (state == 2) {
            drawProgressBar(g);
        }
        if (state == 11 || state == 3) {
            if ((gameFlags & 1) == 0 || ((gameFlags & 1) != 0 && (GameMidlet.flags & (0x400000 | 0x800000)) != 0)) {
                if ((gameFlags & 4) != 0) {
                    gameFlags &= ~4;
                    g.setColor(clearColor);
                    g.fillRect(TileMapScreen.panelX, TileMapScreen.panelY, TileMapScreen.panelWidth, TileMapScreen.panelHeight);
                } else {
                    TileMapScreen.drawLayer(TileMapScreen.currentLayer, g, shakeX, shakeY, false);
                }
                // Behind layers first, then the sorted draw list, then actors with sortKey 1024 or
                // more on top; the shake lasts one frame.
                if (state != 3) {
                    for (x = 0; x <= 6; x++) {
                        MapActor actor = (MapActor) actors[x];
                        if ((actor.flags & 8) != 0) {
                            actor.drawBehind(g);
                        }
                    }
                    drawDrawList(g);
                    for (x = 0; x <= 6; x++) {
                        MapActor actor = (MapActor) actors[x];
                        if ((actor.flags & 8) != 0 && actor.sortKey >= 1024) {
                            actor.draw(g);
                        }
                    }
                    shakeX = shakeY = 0;
                }
                TileMapScreen.drawEdges(g, 0);
                // HUD rows at y 1, 13 and 25: the player value over saveData[3], then saveData[7]
                // and saveData[5].
                if (state != 3 && (gameFlags & 1) == 0) {
                    TileMapScreen.drawFrame(g, 1, 13, 70, 0, -1, true, 0, (byte[]) TileMapScreen.resourceCache[resourceHandles[1]]);
                    TileMapScreen.drawNumber(g, saveData[7], 14, 13, 0, false, -1, 16777215);
                    TileMapScreen.drawFrame(g, 1, 1, 70, 1, -1, true, 0, (byte[]) TileMapScreen.resourceCache[resourceHandles[1]]);
                    TileMapScreen.drawNumber(g, player.actorValue, 14, 1, 0, false, -1, 16777215);
                    TileMapScreen.drawChar(g, '/', 28, 1, 16777215, -1);
                    TileMapScreen.drawNumber(g, saveData[3], 34, 1, 0, false, -1, 16777215);
                    TileMapScreen.drawFrame(g, 1, 25, 70, 2, -1, true, 0, (byte[]) TileMapScreen.resourceCache[resourceHandles[1]]);
                    TileMapScreen.drawNumber(g, saveData[5], 14, 25, 0, false, -1, 16777215);
                }
            }
            if ((gameFlags & 1) != 0) {
                runStage(2, g, 8, 36);
            } else if ((gameFlags & 32) != 0) {
                drawDialog(g);
                x = TileMapScreen.panelX + TileMapScreen.panelWidth - 10;
                int y = TileMapScreen.panelY + TileMapScreen.panelHeight - 10;
                ResourceUtil.drawImageRegion(g, iconSprite, x, y - 1, Graphics.TOP | Graphics.LEFT, 0, 0, 10, 10, 0);
                // The right icon is always drawn, the left one only while more dialog pages
                // follow.
                if (TileMapScreen.scrollPosition < TileMapScreen.scrollLimit - 1) {
                    x = TileMapScreen.panelX;
                    ResourceUtil.drawImageRegion(g, iconSprite, x + 1, y - 1, Graphics.TOP | Graphics.LEFT, 30, 0, 10, 10, 0);
                }
            } else {
                if (player.actionState != 7) {
                    ResourceUtil.drawImageRegion(g, iconSprite, TileMapScreen.panelX + TileMapScreen.panelWidth - 10, TileMapScreen.panelY + TileMapScreen.panelHeight - 10, Graphics.TOP | Graphics.LEFT, 20, 0, 10, 10, 0);
                }
            }
        }
    }

    /**
     * Fill width is (width - 3) * done / total, so base 0 at step 2 fills half.
     */
    public static void drawProgressBar(Graphics g) {
        TileMapScreen.drawTextBlock(g, 0, TileMapScreen.panelWidth >> 1, TileMapScreen.panelHeight >> 1, 15, 0, 0, 16777215);
        int x = TileMapScreen.panelX + 10;
        int y = TileMapScreen.panelY + TileMapScreen.panelHeight - 8 - 10;
        int width = TileMapScreen.panelWidth - 20;
        g.setColor(16777215);
        g.drawRect(x, y, width, 10);
        g.setColor(26763);
        int done = loadStep - loadProgressBase,
                total = 4 - loadProgressBase;
        g.fillRect(x + 2, y + 2, (width - 2 - 1) * Math.min(done, total) / total, 7);
    }

    /**
     * Sorts the list by signed sortKey with an exchange sort (at most 7 keys), then draws actors
     * still active.
     */
    public static void drawDrawList(Graphics g) {
        if (drawCount == 0) {
            return;
        }
        for (int i = 0; i < drawCount - 1; i++) {
            for (int j = i + 1; j < drawCount; j++) {
                int a = drawOrder[i], b = drawOrder[j];
                if ((short) (a & 65535) > (short) (b & 65535)) {
                    drawOrder[i] = b;
                    drawOrder[j] = a;
                }
            }
        }
        for (int i = 0; i < drawCount; i++) {
            int slot = drawOrder[i] >> 24;
            if ((((MapActor) actors[slot]).flags & 8) != 0) {
                ((MapActor) actors[slot]).draw(g);
            }
        }
    }

    /**
     * Sets up the first pool slot without flag 8 and returns 1-6, or -1 when all are in use.
     */
    public static int spawnActor(int x, int y, int kind, int resource, int desc, int id) {
        for (int i = 0; i < 6; i++) {
            MapActor actor = (MapActor) actors[1 + i];
            if ((actor.flags & 8) == 0) {
                actor.setup(x, y, kind, desc, id);
                return 1 + i;
            }
        }
        return -1;
    }

    /**
     * Pausing with frames 0 does nothing; -1 pauses until unpaused. Bit 16 records that this pause
     * froze the player, so unpausing unfreezes only a player it froze. Active pool actors get flag
     * 2 set or cleared either way.
     */
    public static void setTimedPause(boolean pause, int frames, boolean freezePlayer) {
        if (pause) {
            if (frames == 0) {
                return;
            }
            pauseTimer = frames;
            gameFlags |= 8;
            if (freezePlayer && (player.flags & 2) == 0) {
                gameFlags |= 16;
                player.flags |= 2;
            }
        } else {
            if ((gameFlags & 16) != 0) {
                player.flags &= ~2;
            }
            gameFlags &= ~24;
        }
        for (int i = 0; i < 6; i++) {
            MapActor actor = (MapActor) actors[1 + i];
            if ((actor.flags & 8) != 0) {
                if (pause) {
                    actor.flags |= 2;
                } else {
                    actor.flags &= ~2;
                }
            }
        }
    }

    /**
     * Shake alternates sign each tick: offset 3 gives -3 on even ticks and 3 on odd ones.
     */
    public static void setCameraOffset(boolean x, boolean y, int offset) {
        int off = offset;
        if ((tickCounter & 1) == 0) {
            off = -off;
        }
        if (x) {
            shakeX = off;
        }
        if (y) {
            shakeY = off;
        }
    }

    /**
     * Opens the pause menu only when allowed and not already open.
     */
    public static void requestPauseMenu(boolean allowed) {
        if ((gameFlags & 1) == 0 && allowed) {
            stageId = 24;
            stepFlags = 1;
            setTimedPause(true, -1, true);
            togglePauseMenu();
        }
    }

    /**
     * Opens or closes the pause menu screen at stage 24.
     */
    public static void togglePauseMenu() {
        if ((gameFlags & 1) == 0) {
            stageId = 24;
            stepFlags = 1;
            gameFlags |= 1;
            setTimedPause(true, -1, true);
            // Opening the menu drops any pending tune request.
            clearTuneRequest();
        } else {
            gameFlags &= ~1;
            setTimedPause(false, 0, false);
            if (state != 7) {
                // Bit 262144 makes updateGame request the current tune again on the next tick,
                // except in state 7.
                GameMidlet.flags |= 262144;
            }
            TileMapScreen.resetKeys();
        }
    }

    /**
     * Reads the four bit counts from the layout resource, sizes the slot and buffers, and loads
     * the stored record; an invalid record resets the two header values.
     */
    public static void loadSaveRecord() {
        ByteReader r = ResourceUtil.openResource(8);
        if (r != null) {
            saveLayout = ResourceUtil.readBytes(r, ResourceUtil.readLength(r));
            r.data = null;

            ResourceUtil.beginBits(saveLayout);
            widthBits = ResourceUtil.readBits(8);
            heightBits = ResourceUtil.readBits(8);
            entityCountBits = ResourceUtil.readBits(16);
            tileCountBits = ResourceUtil.readBits(16);

        }
        // Slot: 16 fixed bytes, then blocks of entity, height, tile and width bits, each rounded
        // up to whole bytes (20 bits take 3).
        dataBlockSize = 16 + (entityCountBits + 7 >> 3);
        mapBlockOffset = dataBlockSize;
        dataBlockSize += (heightBits + 7 >> 3);
        tileBlockOffset = dataBlockSize;
        dataBlockSize += (tileCountBits + 7 >> 3);
        entityBlockOffset = dataBlockSize;
        dataBlockSize += (widthBits + 7 >> 3);
        totalRecordSize = dataBlockSize;
        // 13 header bytes come before the block: 3 magic bytes, progressFlags, playerHealth, the
        // 4-byte checksum, and a 4-byte best score at offset 9.
        recordBuffer = new byte[totalRecordSize + 13];
        saveData = new byte[dataBlockSize];
        ResourceUtil.readSaveRecord(recordBuffer);
        if (!isSaveValid()) {
            progressFlags = 5;
            playerHealth = 5;
        }
        bonusAOwned = bonusBOwned = bonusCOwned = false;
    }

    public static void releaseSaveBuffers() {
        saveLayout = null;
        saveData = null;
        recordBuffer = null;
        pendingText = null;
    }

    public static void readSaveSlot() {
        ResourceUtil.readSaveRecord(recordBuffer);
        accessSaveSlot(saveSlot, 0);
    }

    /**
     * The score goes into the slot first, and the header with its checksum last, so the checksum
     * covers the new bytes.
     */
    public static void writeSaveSlot() {
        saveProgress();
        accessSaveSlot(saveSlot, 1);
        writeSaveHeader();
    }

    /**
     * Copies saveData to or from the slot at byte 13 + slot * dataBlockSize; mode 0 reads, 1
     * writes.
     */
    private static void accessSaveSlot(int slot, int mode) {
        ResourceUtil.beginBits(recordBuffer);
        ResourceUtil.bitPos = (13 + slot * dataBlockSize) << 3;
        int i;
        if (mode == 0) {
            for (i = 0; i < dataBlockSize; i++) {
                saveData[i] = (byte) ResourceUtil.readBits(8);
            }
        } else if (mode == 1) {
            for (i = 0; i < dataBlockSize; i++) {
                ResourceUtil.writeBits(saveData[i] & 255, 8);
            }
        }
    }

    /**
     * Reads bits at a byte offset inside a slot of recordBuffer.
     */
    public static int readSaveBits(int slot, int offset, int bits) {
        ResourceUtil.beginBits(recordBuffer);
        ResourceUtil.bitPos = (13 + slot * dataBlockSize + offset) << 3;
        return ResourceUtil.readBits(bits);
    }

    public static void writeSaveBits(int slot, int offset, int bits, int count) {
        ResourceUtil.beginBits(recordBuffer);
        ResourceUtil.bitPos = (13 + slot * dataBlockSize + offset) << 3;
        ResourceUtil.writeBits(bits, count);
    }

    /**
     * Checks the three magic bytes and the checksum; on the way it loads progressFlags and
     * playerHealth.
     */
    public static boolean isSaveValid() {
        ResourceUtil.beginBits(recordBuffer);
        ResourceUtil.bitPos = 0;
        // header: magic bytes 6, 13, 1, then progressFlags, playerHealth and a checksum of the
        // record body
        byte magic0 = (byte) ResourceUtil.readBits(8),
                magic1 = (byte) ResourceUtil.readBits(8),
                magic2 = (byte) ResourceUtil.readBits(8);
        // Both bytes are read before the magic test, so they are overwritten even for an
        // invalid record; loadSaveRecord resets both to 5 when this returns false.
        progressFlags = (byte) ResourceUtil.readBits(8);
        playerHealth = (byte) ResourceUtil.readBits(8);
        // Two 16-bit halves form the 32-bit sum.
        int checksum = (ResourceUtil.readBits(16) << 16) + ResourceUtil.readBits(16);
        if (magic0 == 6 && magic1 == 13 && magic2 == 1) {
            // Covers byte 9 to the end of recordBuffer: the best score and the slot.
            return computeChecksum(9, totalRecordSize + 4) == checksum;
        }
        return false;
    }

    /**
     * Writes the header and checksum, then stores the whole record; the slot bytes must already be
     * in place.
     */
    public static void writeSaveHeader() {
        ResourceUtil.beginBits(recordBuffer);
        ResourceUtil.bitPos = 0;
        ResourceUtil.writeBits(6, 8);
        ResourceUtil.writeBits(13, 8);
        ResourceUtil.writeBits(1, 8);
        ResourceUtil.writeBits(progressFlags, 8);
        ResourceUtil.writeBits(playerHealth, 8);
        int checksum = computeChecksum(9, totalRecordSize + 4);
        ResourceUtil.writeBits(checksum >> 16, 16);
        ResourceUtil.writeBits(checksum & 65535, 16);
        ResourceUtil.writeSaveRecord(recordBuffer);
    }

    /**
     * Adds signed bytes, so a byte 0xFF counts as -1.
     */
    public static int computeChecksum(int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += recordBuffer[i];
        }
        return sum;
    }

    /**
     * Reads the bit for event id - 107 after the 6-byte header and the two tables of widthBits
     * 16-bit values; id 110 reads bit 3.
     */
    public static boolean isEventOnceOnly(int id) {
        ResourceUtil.beginBits(saveLayout);
        ResourceUtil.bitPos = (6 + widthBits * 4 << 3) + (id - 107);
        return ResourceUtil.readBits(1) != 0;
    }

    /**
     * Value at index in the first layout table, plus offset.
     */
    public static int readLevelValue(int index, int offset) {
        ResourceUtil.beginBits(saveLayout);
        ResourceUtil.bitPos = (6 + index * 2) << 3;
        return offset + ResourceUtil.readBits(16);
    }

    /**
     * Value at index in the second layout table, plus offset.
     */
    public static int readHeaderValue(int index, int offset) {
        ResourceUtil.beginBits(saveLayout);
        ResourceUtil.bitPos = (6 + widthBits * 2 + index * 2) << 3;
        return offset + ResourceUtil.readBits(16);
    }

    /**
     * Clears the slot and sets defaults: present bit, vars 12 and 14 at map 47, vars 13 and 15 at
     * -1, 3 in byte 2, then the bonus charges.
     */
    public static void resetGameData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[0] = 1;
        saveData[1] = 0;
        setVarValue(12, 47);
        setVarValue(13, -1);
        setVarValue(14, 47);
        setVarValue(15, -1);
        saveData[2] = 3;
        applyBonusFlags();
    }

    public static void applyBonusFlags() {
        if (bonusBOwned) {
            saveData[5] = 1;
        }
        if (bonusAOwned) {
            saveData[7] = 1;
        }
    }

    /**
     * Vars are stored minus 40 and a negative byte reads as 39, so a stored 7 reads 47.
     */
    public static int getVarValue(int index) {
        return 40 + (saveData[index] >= 0 ? saveData[index] : -1);
    }

    /**
     * Values of 40 or more are stored minus 40 and lower ones unchanged, so -1 is stored as -1 and
     * reads back as 39.
     */
    public static void setVarValue(int index, int value) {
        saveData[index] = (byte) (value >= 40 ? value - 40 : value);
    }
}
