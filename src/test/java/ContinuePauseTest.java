/*
 * Checks, on one shared GameScreen stepped through the headless phone, two ways of leaving and
 * returning to a hunt. The left soft key must open the main menu on entry 1, and FIRE must return
 * to the same hunt unchanged. Hiding the canvas must pause the music and open that menu, and
 * pauseApp must stop frame updates until startApp restarts them. Both tests begin with Phone.hunt,
 * so each starts from a fresh task-mode game whatever order they run in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 17 and 19: continue from the menu, and the phone hiding, pausing and resuming the game. */
public class ContinuePauseTest {
    /**
     * Set once in start and shared by both tests; Phone keeps its own reference to the same object
     * and presses its keys into it.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuAtContinueAndFireReturnsToTheSameGame() {
        Phone.hunt();
        Phone.step(Phone.LEFT);
        Phone.closeDialogs();
        // Takes the tile column and trap count after one step, so the resumed game can be shown to
        // be the same one and not a new game.
        int x = game.player.tileX;
        int traps = game.trapsLeft;
        Phone.press(Phone.LSK);
        assertEquals(4, game.getScreen());
        assertEquals(1, game.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.getScreen());
        assertEquals(1, game.state);
        assertEquals(x, game.player.tileX);
        assertEquals(traps, game.trapsLeft);
    }

    /**
     * Polls isShown every 10 ms for up to about one second until it matches, then waits 50 ms more
     * so the show or hide handling can finish; a timeout is not reported here and is left to the
     * asserts that follow.
     */
    static void waitFor(boolean shown) throws InterruptedException {
        for (int i = 0; i < 100 && game.isShown() != shown; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    @Test
    public void hidingPausesTheMusicAndOpensTheMenuAndPauseAppStopsTheThread() throws Exception {
        Phone.hunt();
        Resources.startMusic();
        assertEquals(Player.STARTED, Resources.players[0].getState());
        Display display = Display.getDisplay(Phone.midlet);
        // Making a Form current takes the display away from the game canvas, which must treat this
        // as an interruption.
        display.setCurrent(new Form(""));
        waitFor(false);
        assertEquals(4, game.getScreen());
        assertEquals(1, game.menuIndex);
        assertTrue(Resources.players[0].getState() != Player.STARTED);
        display.setCurrent(game);
        waitFor(true);
        assertEquals(Player.STARTED, Resources.players[0].getState());

        Phone.midlet.pauseApp();
        Thread.sleep(200);
        // The 200 ms wait lets a frame already under way finish; after it, frameCounter must not
        // move during the next 300 ms.
        int frame = game.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, game.frameCounter);
        Phone.midlet.startApp();
        Thread.sleep(400);
        assertTrue(game.frameCounter > frame);
        assertSame(game, display.getCurrent());
        // Stops the thread that startApp restarted, so the next test steps frames by hand with no
        // second painter running.
        game.stop();
        Thread.sleep(200);
    }
}
