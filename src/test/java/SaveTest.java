/*
 * Checks saving and loading on one shared GameScreen: entering a room saves, the menu's load entry
 * restores that save, and the game over screen can reload the room with fresh traps. saved builds
 * a string from the game fields and GameData tables a save covers, so two states match exactly
 * when their strings are equal. load returns to the menu and waits out the 101 loading frames and
 * the intro.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: saving on entering a room, loading from the menu and from the game over. */
public class SaveTest {
    /**
     * Shared by both tests; each starts its own hunt.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    /** Everything the save keeps, read from the game. */
    static String saved() {
        // The string takes the chapter, room and items, then byte 6 of each door, byte 3 of each
        // object, byte 2 of each chapter, the flags, the player's x, y and dir, element 1 of each
        // room, and piecesCombined.
        StringBuilder s = new StringBuilder();
        s.append(game.chapter).append(' ').append(game.currentRoom).append(' ').append(Arrays.toString(game.items));
        for (byte[][] room : GameData.doors) {
            for (byte[] door : room) {
                s.append(door[6]);
            }
        }
        s.append(' ');
        for (byte[][] room : GameData.objects) {
            for (byte[] object : room) {
                s.append(object[3]);
            }
        }
        for (byte[] chapter : GameData.chapters) {
            s.append(' ').append(chapter[2]);
        }
        s.append(' ').append(Arrays.toString(game.flags));
        s.append(' ').append(game.player.tileX).append(',').append(game.player.tileY).append(',').append(game.player.dir);
        for (int[] room : GameData.rooms) {
            s.append(room[1]);
        }
        return s.append(' ').append(game.piecesCombined).toString();
    }

    static void load() {
        Phone.press(Phone.LSK);
        Phone.choose(2);
        // 101 frames cover the loading and one frame per entry of GameData.introColors covers the
        // intro, as in Phone.newGame.
        Phone.frames(101 + GameData.introColors.length);
    }

    @Test
    public void theMenuLoadsWhatEnteringARoomSavedAndAClearedRoomResumesCleared() {
        Phone.hunt();
        Phone.clearRoom();
        Phone.walkTo(16, 4);
        Phone.hold(Phone.RIGHT, 2);
        Phone.wipe();
        // Walking out of cleared room 3 into room 4 must have saved, so the snapshot taken here is
        // what entering the room stored.
        assertTrue(game.hasSaveData);
        String entered = saved();
        Phone.clearRoom();
        Phone.walkTo(7, 5);
        Phone.press(Phone.LEFT, Phone.FIRE);
        Phone.closeDialogs();
        Phone.press(Phone.FIRE);
        game.piecesCombined = true;
        // The state is changed further by clearing room 4 and using the object at (7,5), then
        // saved by a direct call with piecesCombined set.
        Resources.saveGame(game);
        String cleared = saved();
        assertNotEquals(entered, cleared);
        int count = game.itemCount;
        // Emptying items before loadGameState means equal strings afterwards show the items and
        // itemCount came from the save.
        game.items = new byte[game.items.length];
        Resources.loadGameState(game);
        assertEquals(cleared, saved());
        assertEquals(count, game.itemCount);

        Phone.newGame(true);
        // A new game must differ from the snapshot. The menu load then brings it back in state 3
        // with no traps left, so a room saved cleared resumes cleared.
        assertNotEquals(cleared, saved());
        load();
        assertEquals(5, game.getScreen());
        assertEquals(cleared, saved());
        assertEquals(3, game.state);
        assertEquals(0, game.trapsLeft);
        assertEquals(1, GameData.doors[4][1][6]);
    }

    @Test
    public void theGameOverLoadsTheRoomWithFreshTraps() {
        Phone.hunt();
        game.chapter = 2;
        game.enterRoom((byte) 4, 2, 4, (byte) 4);
        Phone.wipe();
        String entered = saved();
        // Forcing state 11 with menuSlide 0 opens the game over screen. The fade frames plus 20
        // more let it finish before DOWN selects entry 1.
        game.state = 11;
        game.menuSlide = 0;
        Phone.frames(GameData.fadeColors.length + 20);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.continueSel);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.getScreen());
        Phone.frames(101 + GameData.introColors.length);
        // The reload matches the save taken on entering room 4 and returns to the hunt, state 1,
        // with traps placed again.
        assertEquals(entered, saved());
        assertEquals(1, game.state);
        assertTrue(game.maxBudget >= 4);

    }
}
