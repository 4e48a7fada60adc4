/*
 * Checks the map rules by calling TileMapScreen and GameController statics directly, after the
 * fixture has started a new game on an empty record store. Several tests overwrite shared static
 * tables such as layerData, regions and regionCount with small hand-built ones. Each test
 * therefore relies on the @Before step to rebuild that state from scratch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules beneath the levels: parsing, the cache, cell masks, regions, entries and views. */
public class LevelRulesTest {
    /**
     * toMainMenu(false) deletes the record store, so play(1) starts a new game rather than
     * continuing, and the map's opening dialog is closed before each test body runs.
     */
    @Before
    public void inPlay() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
    }

    @Test
    public void mapChunksGiveLayersRegionsAndHeaderValues() {
        assertEquals(1, TileMapScreen.layerCount);
        assertEquals(0, TileMapScreen.currentLayer);
        assertEquals(52, TileMapScreen.layerData[1]);
        assertEquals(14 * 16, TileMapScreen.layerData[5]);
        assertEquals(2, TileMapScreen.mapTune);
        assertEquals(20, TileMapScreen.mapEvent);
        // Regions are five shorts each, so (regionCount - 1) * 5 is the first short of the last
        // region.
        assertEquals((short) (16384 | 48), TileMapScreen.regions[(TileMapScreen.regionCount - 1) * 5]);
        TileMapScreen.releaseLayers();
        // Once the layers are released, parsing resource 86 fails and layerData is not rebuilt.
        assertFalse("a resource that is not a map", TileMapScreen.parseNextChunk(86, -1, null));
        assertNull(TileMapScreen.layerData);
    }

    @Test
    public void cacheSharesLoadsKeysModulesApartAndReleasesDependents() {
        int slot = TileMapScreen.cacheResource(222, -1, 3);
        // The same three arguments give back the same slot, while 202 in place of -1 yields a
        // separate slot.
        assertEquals(slot, TileMapScreen.cacheResource(222, -1, 3));
        int red = TileMapScreen.cacheResource(222, 202, 3);
        assertTrue(red != slot);
        byte[] plain = (byte[]) TileMapScreen.resourceCache[slot], recoloured = (byte[]) TileMapScreen.resourceCache[red];
        // Bytes 1 and 2 of a cached byte array are themselves cache slots, one holding an image
        // set and one a region table.
        ImageSet a = (ImageSet) TileMapScreen.resourceCache[plain[1]], b = (ImageSet) TileMapScreen.resourceCache[recoloured[1]];
        assertNotSame(a, b);
        assertSame("both use one region table", TileMapScreen.resourceCache[plain[2]], TileMapScreen.resourceCache[recoloured[2]]);
        int[] pa = new int[1], pb = new int[1];
        a.images[0].getRGB(pa, 0, 1, 8, 10, 1, 1);
        b.images[0].getRGB(pb, 0, 1, 8, 10, 1, 1);
        assertTrue(pa[0] != pb[0]);
        int own = recoloured[1];
        // Releasing the recoloured slot frees it and its own image set, but the table the plain
        // slot also uses stays.
        TileMapScreen.releaseResource(red, 3);
        assertNull(TileMapScreen.resourceCache[red]);
        assertNull("its own image set goes", TileMapScreen.resourceCache[own]);
        assertTrue("the shared table loaded before it stays", TileMapScreen.resourceCache[recoloured[2]] != null);
    }

    @Test
    public void cellMaskPassesMarkAreasWallsAndObjects() {
        // A hand-built header in which indices 1 and 2 are 4 and 2; the eight cells checked below
        // are 4 times 2.
        TileMapScreen.layerData = new int[26];
        TileMapScreen.layerData[1] = 4;
        TileMapScreen.layerData[2] = 2;
        TileMapScreen.layerData[3] = 8;
        TileMapScreen.layerData[6] = TileMapScreen.layerData[7] = 16;
        TileMapScreen.regions = new short[]{0, 0, 0, 64, 32, 8192 | 1, 16, 0, 32, 16, (short) (49152 | 4096 | 5 << 6), 48, 16, 64, 32, 4096, 0, 16, 16, 32};
        TileMapScreen.regionCount = 4;
        TileMapScreen.buildCellMask(0);
        byte[] expected = {0, 3, 0, 0, 4, 0, 0, 2 | 5 << 2};
        for (int i = 0; i < 8; i++) {
            assertEquals("cell " + i, expected[i], TileMapScreen.cellMask[i]);
        }
    }

    @Test
    public void countHitsTakesTheFirstOpenExit() {
        // Positions are shifted left by 8, so 20 << 8 is 5120. The box from 20 to 24 across lies
        // within all three regions' spans (0 to 32, 16 to 48 and 0 to 48). Yet only one hit is
        // expected, with region 1 and its low value 48 as the link. Neither the region with the
        // added 4096 bit nor the later one is taken.
        TileMapScreen.regions = new short[]{16384 | 4096 | 50, 0, 0, 32, 32, 16384 | 48, 16, 0, 48, 32, 16384 | 49, 0, 0, 48, 32};
        TileMapScreen.regionCount = 3;
        assertEquals(1, TileMapScreen.countHits(20 << 8, 4 << 8, 24 << 8, 8 << 8, true));
        assertEquals(1 << 16 | 48, TileMapScreen.firstLinkIndex);
        assertEquals(0, TileMapScreen.countHits(100 << 8, 4 << 8, 104 << 8, 8 << 8, true));
        assertEquals(-1, TileMapScreen.firstLinkIndex);
    }

    @Test
    public void entriesAreCountedBuiltAndLeftOutOnceSwitched() {
        assertEquals(6, GameController.entryFlags.length);
        assertEquals("an enemy stands centred on its region's bottom edge", 43 * 16 + 16, GameController.entryX[2]);
        assertEquals(6 * 16 - 1, GameController.entryY[2]);
        // The mask 0xff00ff00 keeps bits 8 to 15 and 24 to 31, and each of those two bytes must be
        // exactly 1.
        assertEquals(1 << 24 | 1 << 8, GameController.entryFlags[2] & 0xff00ff00);
        // Setting bit 0 of saveData and re-entering scene 47 rebuilds the entry arrays, and the
        // two checks after the load read the rebuilt ones.
        TileMapScreen.setBit(GameController.saveData, 0, 0, 1, 16);
        GameController.enterScene(47);
        assertTrue(TestDevice.until(11, -1, 10));
        assertEquals(1, GameController.entryFlags[5]);
        assertEquals("the block comes first now", 1, GameController.entryRefs[3]);
    }

    @Test
    public void viewRefreshSpawnsInViewAndLetsGoOutOfView() {
        // The extra actor has no entry, so a refresh must clear its flag bit 8 even though it
        // stands in view.
        MapActor loose = (MapActor) GameController.actors[GameController.spawnActor(GameController.player.xPos, GameController.player.yPos, 1, -1, 1, -1)];
        GameController.refreshEntriesInView();
        assertEquals("an actor in view with no entry is let go", 0, loose.flags & 8);
        assertEquals(2, GameController.entryFlags[3] & 3);
        // Bits 16 to 23 of an entry's flags hold the slot of the actor spawned for it.
        MapActor crystal = (MapActor) GameController.actors[(GameController.entryFlags[3] >> 16) & 255];
        assertEquals(3, crystal.entryIndex);
        assertEquals(0, GameController.entryFlags[2] & 2);
        // x is fixed point with 8 fraction bits, so this puts the player at 760. After one frame
        // layerData[10] clamps at 832 - 176 = 656, where 176 is TestDevice.WIDTH.
        GameController.player.xPos = 760 << 8;
        TestDevice.frames(1);
        assertEquals("out of view the entry is let go", 0, GameController.entryFlags[3] & 6);
        assertEquals(0, crystal.flags & 8);
        assertEquals(2, GameController.entryFlags[2] & 2);
        assertEquals(52 * 16 - 176, TileMapScreen.layerData[10]);
    }

    @Test
    public void layerPositionsClampAndReportTheSide() {
        assertEquals(4 | 1, TileMapScreen.clampLayerPosition(0, -10, -10, true, true));
        assertEquals(0, TileMapScreen.layerData[10]);
        assertEquals(8 | 2, TileMapScreen.clampLayerPosition(0, 5000, 5000, true, true));
        assertEquals(52 * 16 - 176, TileMapScreen.layerData[10]);
        // 300 - 88 is 212, with 88 being half the 176 width; the value is within range, so no side
        // is reported.
        assertEquals(0, TileMapScreen.clampLayerPosition(0, 300, 110, false, true));
        assertEquals(300 - 88, TileMapScreen.layerData[10]);
        // With the last argument false, -10 is stored unclamped.
        assertEquals(0, TileMapScreen.clampLayerPosition(0, -10, 0, true, false));
        assertEquals(-10, TileMapScreen.layerData[10]);
    }

    @Test
    public void dialogsPageThreeRowsAtATimeAndTheLeftKeySkipsToTheEnd() {
        TileMapScreen.initMenu(107 + 20, -1, -1, TileMapScreen.panelWidth, 0xffffff, 0xffffff, 0);
        TileMapScreen.updateMenu();
        int rows = 0;
        for (int i = 0; i < TileMapScreen.textLines.length; i++) {
            TileMapScreen.setTextLines(TileMapScreen.savedTextLines);
            // | binds more loosely than -, so the flag bit is or-ed with panelWidth - 9. Each call
            // returns the wrapped row count of one line.
            rows += TileMapScreen.drawTextBlock(null, i, 0, 0, 0, 0x1000000 | TileMapScreen.panelWidth - 9, 0, 0);
        }
        // The page count rounds up: for example, 7 rows give (7 + 2) / 3 = 3 pages.
        assertEquals((rows + 2) / 3, TileMapScreen.scrollLimit);
        // In state 34, -7 (SOFT_RIGHT in TestDevice) turns one page and -6 (SOFT_LEFT) jumps to
        // state 35.
        TileMapScreen.menuState = 34;
        TileMapScreen.updateMenuInput(-7);
        assertEquals(1, TileMapScreen.scrollPosition);
        TileMapScreen.updateMenuInput(-6);
        assertEquals(35, TileMapScreen.menuState);
        assertTrue(TileMapScreen.updateMenu());
    }

    @Test
    public void choiceHeadersWithNoFollowUpOrNoEntryLetterCloseAndLayOut() {
        TileMapScreen.initMenu(107 + 21, -1, -1, TileMapScreen.panelWidth, 0xffffff, 0xffffff, 0);
        TileMapScreen.updateMenu();
        // The saved lines are swapped in after the dialog is built, so the next update acts on
        // these lines.
        TileMapScreen.savedTextLines = new String[]{"@zabab", "Rest", "Go on", "Go on: the door opens.", "Rest or go on?"};
        TileMapScreen.menuState = 33;
        TileMapScreen.pendingAction = 3;
        TileMapScreen.updateMenu();
        assertEquals("the left side has no follow-up, so the dialog closes", 35, TileMapScreen.menuState);
        TileMapScreen.setTextLines(new String[]{"@zbbaba", "Rest", "Go on", "a", "b", "Rest or go on?"});
        TileMapScreen.entryCode = 1 << 8 | 1;
        assertEquals("an entry with no letter has one line", 1, TileMapScreen.drawMenuPage(null, 0, 0, 0));
    }
}
