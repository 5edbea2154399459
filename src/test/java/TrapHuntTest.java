/*
 * Drives one shared GameScreen through the Phone helper, which starts the game, sends key presses,
 * steps and frames, and reads pixels. Each test calls Phone.hunt, then uses a predicate over the
 * cell grid to require a board with traps or safe cells at chosen places, and asserts state
 * numbers, dialog ids, counters and pixel colours. The game starts and goes to the menu only once,
 * before all tests, so later tests see the same game object.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10, 11 and 18: the trap hunt, the marking cursor, the legend and the game over. */
public class TrapHuntTest {
    /**
     * Set once in start and read by every test.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void walkedCellsShowTheirDangerNumberAndTheFirstOpensDialog5() {
        Phone.hunt();
        // Requires cell [12][9] to have at least one neighbouring trap, so that its danger colour
        // comes from the table below.
        Phone.board(c -> c[12][9].neighborCount > 0);
        Phone.frames(1);
        assertEquals(1, game.state);
        Phone.step(Phone.LEFT);
        assertEquals(13, game.player.tileX);
        assertTrue(game.cells[13][9].flagged);
        assertTrue(game.cells[12][9].flagged);
        assertEquals(18, game.state);
        assertEquals(5, game.dialogId);
        // The expected colour is indexed by the neighbour count: a count of 3 expects 0xAA6A2A. A
        // count above 5 falls outside the table and throws.
        int icon = new int[] {0x8A8A7A, 0x5A8A3A, 0x8A8A2A, 0xAA6A2A, 0xAA3A2A, 0x7A1A1A}[game.cells[12][9].neighborCount];
        assertEquals(icon, Phone.pixel(66, 108));
        Phone.closeDialogs();
        assertEquals(1, game.state);
    }

    @Test
    public void steppingOnATrapHurtsThenTheHuntGoesOnAndBelowZeroHealthEndsIt() {
        Phone.hunt();
        // Traps sit at x 11 and 10. The first step is followed by closing its dialog, and two more
        // steps put the player on the trap at x 11.
        Phone.board(c -> c[11][9].mine && c[10][9].mine);
        int traps = game.trapsLeft;
        Phone.step(Phone.LEFT);
        Phone.closeDialogs();
        Phone.step(Phone.LEFT);
        Phone.step(Phone.LEFT);
        assertEquals(11, game.player.tileX);
        assertTrue(game.hurtTimer > 0);
        Phone.frames(6);
        assertEquals(2, game.health);
        assertEquals(traps - 1, game.trapsLeft);
        assertEquals(5, game.state);
        // Waits one frame past the idle animation before the follow-up dialog 10 is expected.
        Phone.frames(GridUnit.idleFramesLeft.length + 1);
        assertEquals(18, game.state);
        assertEquals(10, game.dialogId);
        Phone.closeDialogs();
        assertEquals(1, game.state);
        // With health forced to 0, the next trap takes it to -1, and state 11 follows.
        game.health = 0;
        Phone.step(Phone.LEFT);
        Phone.frames(6);
        assertEquals(-1, game.health);
        Phone.frames(GridUnit.idleFramesLeft.length + 1);
        assertEquals(11, game.state);
    }

    @Test
    public void theCursorMarksTrapsCostsLockpicksOnSafeCellsAndTheLastTrapClearsTheRoom() {
        Phone.hunt();
        Phone.board(c -> c[11][9].mine && !c[9][9].mine && c[9][8].mine);
        Phone.step(Phone.LEFT);
        Phone.closeDialogs();
        Phone.press('3');
        assertEquals(6, game.dialogId);
        Phone.closeDialogs();
        assertEquals(4, game.state);
        // Samples the pixel at (82, 116), which should be green while the cursor is shown.
        assertEquals(0x40E040, Phone.pixel(88 - 9 + 3, 119 - 6 + 3));
        int traps = game.trapsLeft;
        Phone.cursorTo(11, 9);
        assertEquals(13, game.player.tileX);
        assertEquals(1, GameScreen.level.road[13][9]);
        Phone.press(Phone.FIRE);
        assertEquals(traps - 1, game.trapsLeft);
        assertTrue(game.guards[game.cells[11][9].trapType].visible);
        Phone.closeDialogs();
        assertEquals(6, game.state);
        Phone.frames(GridUnit.attackFrames[game.cells[11][9].trapType]);
        assertEquals(10, game.dialogId);
        Phone.closeDialogs();
        assertEquals(1, game.state);
        assertEquals(1, GameScreen.level.road[13][9]);
        Phone.press('3');
        Phone.cursorTo(9, 9);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.lockpicks);
        assertTrue(game.flashTimer >= 5);
        assertEquals(4, game.state);
        // Forcing one remaining trap makes the next correct mark the last, which is expected to
        // give dialog 41 and state 3.
        game.trapsLeft = 1;
        Phone.cursorTo(9, 8);
        Phone.press(Phone.FIRE);
        Phone.frames(GridUnit.attackFrames[game.cells[9][8].trapType]);
        assertEquals(0, game.trapsLeft);
        assertEquals(41, game.dialogId);
        Phone.closeDialogs();
        assertEquals(3, game.state);
    }

    @Test
    public void wrongMarksBelowZeroLockpicksEndTheGameOnTheGameOverScreen() {
        Phone.hunt();
        Phone.board(c -> !c[11][9].mine);
        Phone.press('3');
        Phone.closeDialogs();
        // With no lockpicks left, marking the safe cell at [11][9] is expected to move straight to
        // state 11.
        game.lockpicks = 0;
        Phone.cursorTo(11, 9);
        Phone.press(Phone.FIRE);
        assertEquals(11, game.state);
        // Waits the fade length plus 18 frames so that menuSlide reaches at least 40 before input.
        Phone.frames(GameData.fadeColors.length + 10 + 8);
        assertTrue(game.menuSlide >= 40);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.continueSel);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.getScreen());
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void key1ShowsTheLegendAndKey1GoesBack() {
        Phone.hunt();
        Phone.press('1');
        assertEquals(23, game.state);
        Phone.press(Phone.FIRE);
        // FIRE leaves the state at 23; only key 1 returns it to 1.
        assertEquals(23, game.state);
        Phone.press('1');
        assertEquals(1, game.state);
    }
}
