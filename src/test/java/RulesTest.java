/*
 * Checks the low-level rules under the screens and the save: ResourceUtil's bit packing, the save
 * header's validity, stored map ids, text bundles, key bits, and TileMapScreen's wrapping and
 * placeholder filling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the stage screens and the save rest on. */
public class RulesTest {
    @Test
    public void bitsAreWrittenAndReadMostSignificantFirstAcrossBytes() {
        byte[] buf = new byte[4];
        ResourceUtil.beginBits(buf);
        // Bits go most significant first. 5 in 3 bits is 101, and the top five bits of 0xABCD,
        // 10101, complete the byte as 10110101, which is 0xB5.
        ResourceUtil.writeBits(5, 3);
        ResourceUtil.writeBits(0xABCD, 16);
        assertEquals((byte) 0xB5, buf[0]);
        ResourceUtil.beginBits(buf);
        assertEquals(5, ResourceUtil.readBits(3));
        assertEquals(0xABCD, ResourceUtil.readBits(16));
        ResourceUtil.bitPos = 0;
        // Rewriting only the top bit with 0 turns 0xB5 into 0x35.
        ResourceUtil.writeBits(0, 1);
        assertEquals("a zero bit clears what was there", 0x35, buf[0]);
    }

    @Test
    public void saveHeaderChecksumAndMagicDecideValidity() throws Exception {
        TestDevice.start(false);
        assertTrue(GameController.isSaveValid());
        // Changing byte 20 invalidates the save until writeSaveHeader rewrites the header, while
        // zeroing byte 1 invalidates it with no rewrite.
        GameController.recordBuffer[20]++;
        assertFalse(GameController.isSaveValid());
        GameController.writeSaveHeader();
        assertTrue(GameController.isSaveValid());
        GameController.recordBuffer[1] = 0;
        assertFalse(GameController.isSaveValid());
    }

    @Test
    public void varValuesKeepMapIdsLessForty() throws Exception {
        TestDevice.start(false);
        GameController.setVarValue(14, 47);
        // The stored value is 47 - 40 = 7, and a stored -1 reads back as -1 + 40 = 39.
        assertEquals(7, GameController.saveData[14]);
        assertEquals(47, GameController.getVarValue(14));
        GameController.setVarValue(15, -1);
        assertEquals(39, GameController.getVarValue(15));
    }

    @Test
    public void textBundlesSplitIntoLines() throws Exception {
        TestDevice.start(false);
        assertEquals(9, TileMapScreen.loadTextBundle(107 + 3));
        assertEquals("New game", TileMapScreen.textLines[3]);
    }

    @Test
    public void keysSetAndClearTheirOwnBits() {
        TileMapScreen.resetKeys();
        TileMapScreen.setKeyState(1, true);
        TileMapScreen.setKeyState('5', true);
        // 3 is 2 | 1, and clearing action 1 leaves 1, so action 1 owns the value 2 and '5' owns 1.
        assertEquals(3, TileMapScreen.keyState);
        assertEquals('5', TileMapScreen.lastKey);
        TileMapScreen.setKeyState(1, false);
        assertEquals(1, TileMapScreen.keyState);
        TileMapScreen.setKeyState(-6, true);
        assertEquals("a soft key sets no bit", 1, TileMapScreen.keyState);
        assertEquals(-6, TileMapScreen.lastKey);
    }

    @Test
    public void textWrapsAtSpacesAndPilcrowsAndFillsPlaceholders() throws Exception {
        TestDevice.start(false);
        TileMapScreen.setTextLines(new String[]{"one two three four five six", "top\u00b6bottom", "Score ~~~~ pts ~~~"});
        int one = TileMapScreen.drawTextBlock(null, 0, 0, 0, 11, 0x1000000 | 1000, 0, 0);
        // At the width of "one two th", the six words take three rows; the pilcrow forces a second
        // row even at width 1000.
        int narrow = TileMapScreen.drawTextBlock(null, 0, 0, 0, 11, 0x1000000 | TileMapScreen.font.stringWidth("one two th"), 0, 0);
        assertEquals(1, one);
        assertEquals(3, narrow);
        assertEquals(2, TileMapScreen.drawTextBlock(null, 1, 0, 0, 11, 0x1000000 | 1000, 0, 0));
        // 42 fills the four-tilde run padded with §. The char slice from index 1 with length 2,
        // "bc", then fills the next three-tilde run, padded the same way.
        TileMapScreen.fillPlaceholders(0, 0, 42, null, 0, 0);
        assertEquals("Score 42\u00a7\u00a7 pts ~~~", TileMapScreen.textLines[2]);
        TileMapScreen.fillPlaceholders(0, 0, 0, "abcd".toCharArray(), 1, 2);
        assertEquals("Score 42\u00a7\u00a7 pts bc\u00a7", TileMapScreen.textLines[2]);
    }
}
