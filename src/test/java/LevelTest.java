/*
 * Drives a headless game through TestDevice the way a player would: menus, the map 47 load,
 * dialogs, the pause menu, and the host hiding or pausing the app. Each test starts over through
 * toMainMenu. The helpers read gameFlags bit 32 for an open dialog, and flag bit 8 of actor slots
 * 1 to 6 for spawned entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** Loading, showing and leaving maps, dialogs and the pause menu, as a player reaches them. */
public class LevelTest {
    static boolean dialogOpen() {
        return (GameController.gameFlags & 32) != 0;
    }

    /**
     * Counts actor slots 1 to 6 whose flag bit 8 is set; each of those slots must hold a MapActor
     * or the cast fails.
     */
    static int activeEntries() {
        int n = 0;
        for (int i = 1; i <= 6; i++) {
            n += (((MapActor) GameController.actors[i]).flags & 8) != 0 ? 1 : 0;
        }
        return n;
    }

    /** Waits until the display's event thread has run what is queued and what that queues. */
    static void runQueuedEvents(final Display display) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The outer task runs after what is already queued, then queues the countdown behind
        // anything those tasks queued, so the wait covers two rounds. After 5 seconds the
        // assertion fails.
        display.callSerially(() -> display.callSerially(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void newGameLoadsMap47WithPlayerHudAndEntriesAndContinueBringsItBack() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(1);
        assertEquals(2, GameController.state);
        // In state 2, loadStep advances by one per frame.
        int step = GameController.loadStep;
        TestDevice.frames(1);
        assertEquals("the progress bar advances", step + 1, GameController.loadStep);
        assertTrue(TestDevice.until(11, -1, 10));
        assertEquals(47, GameController.getVarValue(14));
        assertEquals("the map's tune", 2, GameController.requestedTuneId);
        // 112 << 8 is x 112 in 8-bit fixed point.
        assertEquals(112 << 8, GameController.player.xPos);
        TestDevice.frames(1);
        assertTrue("entries in view are spawned", activeEntries() > 0);
        assertTrue("but not those far off", activeEntries() < GameController.entryFlags.length);
        int[] heart = new int[1];
        // Samples the pixel at x 5, y 3 of the screen TestDevice paints each frame.
        TestDevice.screen.getRGB(heart, 0, 1, 5, 3, 1, 1);
        assertEquals("the HUD's health icon", 0xE03030, heart[0] & 0xffffff);
        TestDevice.closeDialog();
        assertTrue(TestDevice.saveToMainMenu());
        TestDevice.play(0);
        assertEquals(11, GameController.state);
        assertEquals(47, GameController.getVarValue(14));
    }

    @Test
    public void eventDialogPagesClosesAndDoesNotReopenWhenOnceOnly() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.choose(1);
        assertTrue(TestDevice.until(11, -1, 10));
        TestDevice.frames(2);
        assertTrue(dialogOpen());
        // With more than one page, the first select press turns a page instead of closing the
        // dialog.
        assertTrue(TileMapScreen.scrollLimit > 1);
        int[] more = new int[1];
        // y is HEIGHT - 7, which is 213.
        TestDevice.screen.getRGB(more, 0, 1, 5, TestDevice.HEIGHT - 7, 1, 1);
        assertEquals("the more icon", 0xF0D020, more[0] & 0xffffff);
        TestDevice.press(TestDevice.FIRE);
        assertEquals(1, TileMapScreen.scrollPosition);
        TestDevice.closeDialog();
        assertFalse(dialogOpen());
        // Closing sets gameFlags bit 64; with it set, re-entering map 47 shows no dialog.
        assertTrue((GameController.gameFlags & 64) != 0);
        GameController.enterScene(47);
        assertTrue(TestDevice.until(11, -1, 10));
        TestDevice.frames(3);
        assertFalse("once-only", dialogOpen());
    }

    @Test
    public void choiceDialogShowsTheChosenSidesFollowUp() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        GameController.enterScene(48);
        assertTrue(TestDevice.until(11, -1, 10));
        TestDevice.frames(2);
        assertTrue(dialogOpen());
        TestDevice.press(TestDevice.LEFT);
        // Bits 16 to 23 of entryCode hold the chosen side, and they are 0 after LEFT.
        assertEquals(0, TileMapScreen.entryCode >> 16 & 255);
        TestDevice.press(TestDevice.FIRE);
        TestDevice.frames(1);
        assertEquals(3, TileMapScreen.menuFirstLine);
        assertEquals(1, TileMapScreen.menuLineCount);
        TestDevice.press(TestDevice.FIRE);
        TestDevice.frames(1);
        assertFalse(dialogOpen());
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndSavesToTheScoreScreen() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        TestDevice.press(TestDevice.SOFT_RIGHT);
        // SOFT_RIGHT opens stage 24 and sets gameFlags bit 1, and option 0 clears that bit again.
        assertEquals(24, GameController.stageId);
        assertTrue((GameController.gameFlags & 1) != 0);
        TestDevice.choose(0);
        assertEquals(0, GameController.gameFlags & 1);
        assertEquals(11, GameController.state);
        TestDevice.press(TestDevice.SOFT_RIGHT);
        TestDevice.choose(1);
        assertEquals(26, GameController.stageId);
        TestDevice.press(TestDevice.RIGHT);
        assertFalse(ResourceUtil.isMusicOn());
        TestDevice.press(TestDevice.SOFT_LEFT);
        assertEquals(24, GameController.stageId);
        TestDevice.choose(2);
        TestDevice.press(TestDevice.FIRE);
        assertTrue(TestDevice.until(1, 20, 5));
        // The score on the result screen is the short at index 8 of saveData, followed by the §
        // separator.
        String score = String.valueOf(TileMapScreen.readShort(GameController.saveData, 8));
        assertTrue(TileMapScreen.textLines[1].startsWith(score + "\u00a7"));
    }

    @Test
    public void hidingOrPausingTheAppInPlayOpensThePauseMenuAndResumeGoesOn() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        // A fresh Screen is enough to deliver hideNotify and showNotify, and the pause menu
        // appears one frame after hiding.
        GameMidlet.Screen screen = new GameMidlet.Screen();
        screen.hideNotify();
        TestDevice.frames(1);
        assertEquals(24, GameController.stageId);
        assertTrue((GameController.gameFlags & 1) != 0);
        screen.showNotify();
        assertEquals(0, GameMidlet.flags & 0x400000);
        TestDevice.choose(0);
        // Minimised and restored, the host pauses the MIDlet and starts it again, its canvas current.
        Display display = Display.getDisplay(GameMidlet.midlet);
        // The screen is made current and GameMidlet.canvas is pointed at it, so pauseApp and
        // startApp find a canvas. The display's queued events are drained before the next frames,
        // and canvas is reset to null afterwards.
        display.setCurrent(screen);
        runQueuedEvents(display);
        GameMidlet.canvas = screen;
        GameMidlet.midlet.pauseApp();
        TestDevice.frames(1);
        assertTrue((GameController.gameFlags & 1) != 0);
        GameMidlet.midlet.startApp();
        runQueuedEvents(display);
        TestDevice.choose(0);
        TestDevice.frames(2);
        GameMidlet.canvas = null;
        assertEquals(11, GameController.state);
        assertEquals("play goes on", 0, GameController.gameFlags & 1);
    }

    @Test
    public void closingTheDialogOnMap81EndsTheRun() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        // Map 81 is stored and saved, so Continue loads it in state 3 rather than 11.
        GameController.setVarValue(14, 81);
        assertTrue(TestDevice.saveToMainMenu());
        TestDevice.choose(0);
        assertTrue(TestDevice.until(3, -1, 10));
        TestDevice.frames(2);
        assertTrue(dialogOpen());
        // Select is pressed at most five times, stopping once the state leaves 3; the run ends on
        // stage 9 with the map reset to 47.
        for (int i = 0; i < 5 && GameController.state == 3; i++) {
            TestDevice.press(TestDevice.FIRE);
        }
        assertTrue(TestDevice.until(1, 9, 5));
        assertEquals(47, GameController.getVarValue(14));
    }
}
