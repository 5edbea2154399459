/*
 * Starts new games from the main menu of one shared GameScreen and checks what each mode sets up.
 * Task mode loads over 100 frames, then runs the intro with the woman in room 3 and a chain of
 * dialogs before the hunt. Free mode opens the doors with no story and leaves the inventory key
 * inert.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: a new game in task mode and in free mode. */
public class NewGameTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void taskModeLoadsThenRunsTheOpeningWithTheWoman() {
        // Another test may have left a game running on screen 5, so the left soft key first brings
        // back the menu.
        if (game.getScreen() == 5) {
            Phone.press(Phone.LSK);
        }
        Phone.choose(0);
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.getScreen());
        // Loading adds one to loadProgress each frame, counting the FIRE press's frame: 1 + 49
        // frames reads 50, and 51 more, 101 in all, reach the game screen.
        Phone.frames(49);
        assertEquals(50, game.loadProgress);
        Phone.frames(51);
        assertEquals(5, game.getScreen());
        assertTrue(game.taskMode);
        assertFalse(game.introDone);
        assertEquals(25, game.state);
        assertEquals(44, game.dialogId);
        assertEquals(3, game.currentRoom);
        assertEquals(14, game.player.tileX);
        assertEquals(9, game.player.tileY);
        assertTrue(game.womanActor.visible);
        assertEquals(GameData.womanSpots[0][0], game.womanActor.tileX);
        // The intro takes one frame per entry of GameData.introColors, and introDone is set at its
        // end.
        Phone.frames(GameData.introColors.length);
        assertTrue(game.introDone);
        int[] chain = {44, 1, 2, 3};
        // Each dialog id in turn must be current, and up to ten FIRE presses are allowed to move
        // past it before the next id is checked.
        for (int i = 0; i < chain.length; i++) {
            assertEquals(chain[i], game.dialogId);
            for (int j = 0; j < 10 && game.dialogId == chain[i] && Phone.inDialog(); j++) {
                Phone.press(Phone.FIRE);
            }
        }
        assertFalse(game.womanActor.visible);
        assertEquals(18, game.state);
        assertEquals(4, game.dialogId);
        Phone.closeDialogs();
        assertEquals(1, game.state);
        assertTrue(game.maxBudget >= 4);
        // Byte 6 of a door is its open flag, so the opening leaves door 0 of room 3 closed.
        assertFalse(GameData.doors[3][0][6] == 1);
    }

    @Test
    public void freeModeOpensEveryDoorWithoutStory() {
        Phone.newGame(false);
        assertFalse(game.taskMode);
        assertEquals(18, game.state);
        assertEquals(45, game.dialogId);
        assertTrue(game.womanActor == null || !game.womanActor.visible);
        // Every door from room 1 onward is open except door 3 of room 3; room 0's doors are not
        // checked.
        for (int room = 1; room < GameData.doors.length; room++) {
            for (int i = 0; i < GameData.doors[room].length; i++) {
                assertEquals(room == 3 && i == 3 ? 0 : 1, GameData.doors[room][i][6]);
            }
        }
        Phone.closeDialogs();
        assertEquals(1, game.state);
        // '#' opens the inventory in task mode, but here the state stays 1.
        Phone.press('#');
        assertEquals(1, game.state);
    }
}
