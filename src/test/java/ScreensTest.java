/*
 * Drives the screens reached before play through TestDevice, checking stageId and the state in
 * itemState, itemOptions and ResourceUtil after each key. Each test restarts through start or
 * toMainMenu, and only theSaveSurvivesARestart keeps the record store across the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage screens before play, driven as GameMidlet drives them. */
public class ScreensTest {
    @Test
    public void startRunsFirstScreensThenTheSoundQuestion() throws Exception {
        // The first frame shows stage 0 with a PNG sprite. By stage 4 that sprite has an image
        // set, and at stage 19 select turns music off and sets GameMidlet.flags bit 512.
        TestDevice.start(false);
        TestDevice.frames(1);
        assertEquals(0, GameController.stageId);
        assertNotNull("the PNG sprite", GameController.itemSprites[0]);
        assertTrue(TestDevice.until(1, 4, 60));
        assertNotNull("the image set sprite", GameController.itemSprites[0].images);
        assertTrue(TestDevice.until(1, 19, 70));
        TestDevice.press(TestDevice.FIRE);
        assertEquals(6, GameController.stageId);
        assertFalse("select turns music off", ResourceUtil.isMusicOn());
        assertTrue((GameMidlet.flags & 512) != 0);
    }

    @Test
    public void soundQuestionKeepsMusicOnLeftKeyAndTimeout() throws Exception {
        TestDevice.toMainMenu(false);
        assertEquals(6, GameController.stageId);
        assertTrue(ResourceUtil.isMusicOn());
        TestDevice.start(false);
        // Left unanswered, the sound question moves on to the main menu, stage 6, within 210
        // frames with music still on.
        assertTrue(TestDevice.until(1, 19, 120));
        assertTrue(TestDevice.until(1, 6, 210));
        assertTrue(ResourceUtil.isMusicOn());
    }

    @Test
    public void menuCursorWrapsSelectOpensAndLeftKeyGoesBack() throws Exception {
        TestDevice.toMainMenu(false);
        // Up from the first option wraps to the last one, 7, and down from 7 wraps back to 0.
        TestDevice.press(TestDevice.UP);
        assertEquals(7, GameController.itemState[10]);
        TestDevice.press(TestDevice.DOWN);
        assertEquals(0, GameController.itemState[10]);
        // A 10-by-10 area from x 166 and y 209, in the bottom right corner, is scanned for the
        // select icon's colour.
        int icon = TestDevice.screen.getWidth() - 5, row = TestDevice.screen.getHeight() - 11;
        int[] pixels = new int[10 * 10];
        TestDevice.screen.getRGB(pixels, 0, 10, icon - 5, row, 10, 10);
        boolean green = false;
        for (int i = 0; i < pixels.length; i++) {
            green |= (pixels[i] & 0xffffff) == 0x30C040;
        }
        assertTrue("the select icon shows", green);
        TestDevice.choose(2);
        assertEquals(8, GameController.stageId);
        TestDevice.press(TestDevice.SOFT_LEFT);
        assertEquals(6, GameController.stageId);
    }

    @Test
    public void optionsToggleMusicAndShowTheSettingWhenReopened() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(2);
        // The top 16 bits of itemOptions[0] show the music setting: 1 when on, 0 after it was
        // turned off and the screen reopened.
        assertEquals(1, GameController.itemOptions[0] >> 16);
        TestDevice.press(TestDevice.RIGHT);
        assertFalse(ResourceUtil.isMusicOn());
        assertEquals(null, ResourceUtil.player);
        TestDevice.press(TestDevice.LEFT);
        assertTrue(ResourceUtil.isMusicOn());
        assertEquals("the menu tune is asked for again", 1, GameController.requestedTuneId);
        TestDevice.press(TestDevice.RIGHT);
        TestDevice.press(TestDevice.SOFT_LEFT);
        TestDevice.choose(2);
        assertEquals(0, GameController.itemOptions[0] >> 16);
    }

    @Test
    public void aboutShowsTheManifestNameVersionAndVendor() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(6);
        assertEquals(10, GameController.stageId);
        // Name, version and vendor come from game.jad, which TestDevice loads as the app
        // properties, and each is followed by §.
        assertTrue(TileMapScreen.textLines[1].startsWith("TileQuest\u00a7"));
        assertTrue(TileMapScreen.textLines[2].startsWith("Version 1.0.0\u00a7"));
        assertTrue(TileMapScreen.textLines[3].startsWith("TileQuest Developers\u00a7"));
    }

    @Test
    public void helpPagesWithItsArrowsAndCreditsScrollBackToTheMenu() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(3);
        assertEquals(11, GameController.stageId);
        // The help screen sets itemState[2] bit 2048 and keeps its scroll in itemState[10].
        assertTrue((GameController.itemState[2] & 2048) != 0);
        TestDevice.press(TestDevice.DOWN);
        assertEquals(1, GameController.itemState[10]);
        TestDevice.press(TestDevice.UP);
        TestDevice.press(TestDevice.UP);
        assertEquals("the scroll stops at the top", 0, GameController.itemState[10]);
        TestDevice.press(TestDevice.SOFT_LEFT);
        TestDevice.choose(4);
        assertEquals(13, GameController.stageId);
        int y = GameController.itemState[12];
        TestDevice.frames(1);
        // Credits move itemState[12] up one pixel per frame and return to the main menu within
        // 1000 frames.
        assertEquals("one pixel a frame", y - 1, GameController.itemState[12]);
        assertTrue(TestDevice.until(1, 6, 1000));
    }

    @Test
    public void bestScoreShowsTheStoredBest() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(5);
        assertEquals(9, GameController.stageId);
        // The best score is the 32-bit int at index 9 of recordBuffer.
        String best = String.valueOf(TileMapScreen.readInt32(GameController.recordBuffer, 9));
        assertTrue(TileMapScreen.textLines[1].startsWith(best + "\u00a7"));
    }

    @Test
    public void keySequenceOpensBonusesThatKeepTheirSetting() throws Exception {
        TestDevice.toMainMenu(false);
        // The keys 1, 3, 7, 9 on the main menu open stage 18, the bonus screen.
        TestDevice.press('1');
        TestDevice.press('3');
        TestDevice.press('7');
        TestDevice.press('9');
        TestDevice.frames(1);
        assertEquals(18, GameController.stageId);
        TestDevice.press(TestDevice.RIGHT);
        assertTrue(GameController.bonusAOwned);
        TestDevice.press(TestDevice.SOFT_LEFT);
        TestDevice.press('1');
        TestDevice.press('2');
        TestDevice.press('3');
        assertEquals("a wrong key restarts the sequence", 6, GameController.stageId);
        TestDevice.press('1');
        TestDevice.press('3');
        TestDevice.press('7');
        TestDevice.press('9');
        TestDevice.frames(1);
        assertEquals(1, GameController.itemOptions[0] >> 16);
        // The bonuses kept their setting: the top bits of itemOptions[0] are 1 and those of
        // itemOptions[1] are 0.
        assertEquals(0, GameController.itemOptions[1] >> 16);
    }

    @Test
    public void newGameDuringAGameConfirmsShowsTheStoryAndResetsTheSlot() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        GameController.setVarValue(14, 48);
        // Map 48 and a saveData[2] of 1 are set first, so the reset to 47 and 3 can be seen.
        GameController.saveData[2] = 1;
        assertTrue(TestDevice.saveToMainMenu());
        TestDevice.choose(1);
        assertEquals(12, GameController.stageId);
        TestDevice.press(TestDevice.FIRE);
        assertTrue(TestDevice.until(1, 14, 5));
        assertEquals(47, GameController.getVarValue(14));
        assertEquals(3, GameController.saveData[2]);
        int section = GameController.itemState[11];
        // After 21 frames the story's section counter, itemState[11], has advanced.
        TestDevice.frames(21);
        assertTrue("the next section shows", GameController.itemState[11] > section);
        assertTrue(TestDevice.until(11, -1, 200));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(7);
        // Bit 256 of GameMidlet.flags also stops TestDevice.frames from running further frames.
        assertTrue((GameMidlet.flags & 256) != 0);
    }

    @Test
    public void theSaveSurvivesARestart() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        GameController.enterScene(48);
        assertTrue(TestDevice.until(11, -1, 20));
        assertTrue(TestDevice.saveToMainMenu());
        // toMainMenu(true) skips deleting the record store, so Continue loads the map 48 saved
        // before the restart.
        TestDevice.toMainMenu(true);
        TestDevice.play(0);
        assertEquals(48, GameController.getVarValue(14));
    }
}
