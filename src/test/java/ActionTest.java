/*
 * Each test starts a fresh game from the main menu, then moves the player by writing its 8.8
 * position directly and running frames through TestDevice. Spawned actors are found through
 * entryFlags. Assertions read game state directly: actor fields, saveData slots (2 the player's
 * value, 5 power, 7 lives), variables 14 and 15 for the current and previous map, and
 * GameController.state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play on map 47 and 48: walking, fighting, getting hurt, objects, exits and bonuses. */
public class ActionTest {
    static MapActor player;

    /**
     * Runs before each test and caches the player; tests that reload a map take it again from
     * GameController.player.
     */
    @Before
    public void inPlay() throws Exception {
        TestDevice.toMainMenu(false);
        TestDevice.play(1);
        player = GameController.player;
    }

    /** The actor spawned for an entry, or null. */
    static MapActor actorFor(int entry) {
        // Low bits equal to 2 mean a live actor, whose slot sits in bits 16 to 23, so flags
        // 0x00030002 give slot 3.
        if ((GameController.entryFlags[entry] & 3) != 2) {
            return null;
        }
        return (MapActor) GameController.actors[(GameController.entryFlags[entry] >> 16) & 255];
    }

    /** Moves the player (and so the camera) to a spot and lets the entries there spawn. */
    static void goTo(int x, int y) {
        // Pixel 440 becomes 440 << 8 = 112640 in 8.8 fixed point.
        player.xPos = x << 8;
        player.yPos = y << 8;
        TestDevice.frames(1);
    }

    /**
     * Puts the actor dx pixels right of the player (left when negative) on the same row.
     */
    static void besidePlayer(MapActor actor, int dx) {
        actor.xPos = player.xPos + (dx << 8);
        actor.yPos = player.yPos;
    }

    @Test
    public void walkingStopsAtWallsAndTheCameraFollows() {
        // Layer data slot 10 is read as the camera's x and must grow after walking right.
        int view = TileMapScreen.layerData[10];
        TestDevice.hold(TestDevice.RIGHT, 10);
        assertEquals(112 + 15, player.xPos >> 8);
        assertEquals(0, player.facing);
        assertTrue(TileMapScreen.layerData[10] > view);
        TestDevice.hold(TestDevice.LEFT, 10);
        TestDevice.hold(TestDevice.DOWN, 40);
        int y = player.yPos;
        TestDevice.hold(TestDevice.DOWN, 5);
        assertEquals("the wall block below stops the feet", y, player.yPos);
        // The feet stop within the last 2 pixels above row 144.
        assertTrue(y > (142 << 8) && y <= (144 << 8));
    }

    @Test
    public void attacksHurtAndKnockBackAndADefeatedEnemyStaysGone() {
        goTo(440, 112);
        MapActor red = actorFor(1);
        besidePlayer(red, 16);
        player.facing = 0;
        int x = red.xPos;
        TestDevice.press(TestDevice.FIRE);
        assertEquals(1, red.actorValue);
        // 2048 is 8 pixels in 8.8; the enemy may win back up to 512 (2 pixels) by walking toward
        // the player.
        assertTrue("knocked back 8 pixels, less its own steps", red.xPos >= x + 2048 - 512);
        // Waits out the attack, since input is ignored while the timer runs.
        TestDevice.frames(MapActor.ATTACK_FRAMES);
        besidePlayer(red, 16);
        TestDevice.press(TestDevice.FIRE);
        assertNull(actorFor(1));
        assertEquals(1, GameController.entryFlags[1] & 1);
        goTo(112, 112);
        goTo(440, 112);
        assertNull("it does not come back", actorFor(1));
    }

    @Test
    public void contactHurtsAndDeathSpendsALifeOrEndsTheGame() {
        goTo(300, 112);
        MapActor slime = actorFor(0);
        // 6 pixels is inside TOUCH (8), so one frame of contact takes the player from 3 to 2.
        besidePlayer(slime, 6);
        TestDevice.frames(1);
        assertEquals(2, player.actorValue);
        assertEquals(2, GameController.saveData[2]);
        GameController.saveData[7] = 1;
        player.actorValue = 1;
        // Clears the hurt time left from the first touch, which would otherwise block this hit.
        player.hurtTimer = 0;
        besidePlayer(slime, 6);
        TestDevice.frames(1);
        assertEquals(7, player.actionState);
        // State 10 must come within the dying time plus slack, then state 11 on map 47 with value
        // 3 and no lives left.
        assertTrue(TestDevice.until(10, -1, MapActor.DYING_FRAMES + 2));
        assertTrue(TestDevice.until(11, -1, 10));
        assertEquals(47, GameController.getVarValue(14));
        assertEquals(3, GameController.player.actorValue);
        assertEquals(0, GameController.saveData[7]);
        player = GameController.player;
        TestDevice.closeDialog();
        goTo(300, 112);
        player.actorValue = 1;
        besidePlayer(actorFor(0), 6);
        TestDevice.frames(1);
        // With no life left, the test expects state 1 within the dying time and saveData[2] back
        // at 3.
        assertTrue(TestDevice.until(1, 9, MapActor.DYING_FRAMES + 4));
        assertEquals(3, GameController.saveData[2]);
    }

    @Test
    public void objectsReactToHitsAndTouchAndASwitchStaysGone() {
        goTo(120, 63);
        player.facing = 0;
        TestDevice.press(TestDevice.FIRE);
        assertNull(actorFor(3));
        // Hitting entry 3 here removes it and sets id bit 0 of the save block at offset 16.
        assertTrue(TileMapScreen.getBit(GameController.saveData, 0, 0, 1, 16));
        goTo(252, 95);
        MapActor block = actorFor(4);
        besidePlayer(block, 12);
        int x = block.xPos;
        TestDevice.frames(1);
        assertTrue("touched, the block backs away", block.xPos > x);
        goTo(470, 63);
        MapActor follower = actorFor(5);
        besidePlayer(follower, 12);
        TestDevice.frames(1);
        assertTrue("touched, it comes closer", follower.xPos < player.xPos + (12 << 8));
        // After saving and restarting, entry 5 is expected at exactly 1 and entry 3's top byte at
        // 2.
        assertTrue(TestDevice.saveToMainMenu());
        TestDevice.play(0);
        assertEquals("the switch is left out", 1, GameController.entryFlags[5]);
        assertEquals(2 << 24, GameController.entryFlags[3] & 0xff000000);
    }

    @Test
    public void exitsLeadOnAndTheBit11ExitWaitsForTheDialog() {
        goTo(760, 112);
        TestDevice.hold(TestDevice.RIGHT, 8);
        assertTrue(TestDevice.until(11, -1, 10));
        assertEquals(48, GameController.getVarValue(14));
        assertEquals(47, GameController.getVarValue(15));
        assertEquals("at the exit back", 48 << 8, GameController.player.xPos);
        // 81 | 2048 is map 81 with bit 11 set, which enterScene refuses until the dialog is
        // closed.
        assertFalse(GameController.enterScene(81 | 2048));
        TestDevice.frames(2);
        TestDevice.closeDialog();
        player = GameController.player;
        goTo(270, 80);
        TestDevice.hold(TestDevice.UP, 20);
        assertTrue(TestDevice.until(3, -1, 10));
        assertEquals(81, GameController.getVarValue(14));
    }

    @Test
    public void bonusesGiveALifeKeepPowerAndStopContactDamage() throws Exception {
        goTo(440, 112);
        MapActor red = actorFor(1);
        // The one power point is spent on this hit, and the extra point defeats the red enemy at
        // once.
        GameController.saveData[5] = 1;
        besidePlayer(red, 16);
        player.facing = 0;
        TestDevice.press(TestDevice.FIRE);
        assertEquals("power adds one to the hit", 0, GameController.saveData[5]);
        assertNull(actorFor(1));
        GameController.bonusAOwned = GameController.bonusBOwned = GameController.bonusCOwned = true;
        // With all three bonuses owned, the reset is expected to grant one life and one power.
        GameController.resetGameData();
        assertEquals(1, GameController.saveData[7]);
        assertEquals(1, GameController.saveData[5]);
        goTo(300, 112);
        MapActor slime = actorFor(0);
        besidePlayer(slime, 16);
        TestDevice.press(TestDevice.FIRE);
        assertEquals("bonus B keeps the power", 1, GameController.saveData[5]);
        goTo(600, 112);
        besidePlayer(actorFor(2), 6);
        TestDevice.frames(1);
        assertEquals("bonus C: no contact damage", 3, player.actorValue);
    }
}
