/*
 * Drives one game session through the Phone helpers and checks what a cleared room allows: a wall
 * hint, a door that stays shut, a door into the next room and chapter, and an object that gives an
 * item. The static game comes from Phone.start once for the class. GameData's arrays are static
 * and shared with the game, so the steps are asserted in order, each relying on the state the one
 * before left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: the cleared room, with its objects, hints and doors. */
public class ClearedRoomTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    /**
     * Scans the 176 x 168 area column by column for an exact RGB match and stops at the first hit.
     */
    static boolean shows(int colour) {
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 168; y++) {
                if (Phone.pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void doorsLeadOnObjectsGiveItemsAndWallsGiveHints() {
        Phone.hunt();
        Phone.clearRoom();
        assertEquals(3, game.state);
        // Index 6 of a door entry is the byte saveGame stores for that door.
        assertEquals(1, GameData.doors[3][0][6]);

        Phone.walkTo(14, 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.state);
        assertEquals(2, game.dialogMode);
        assertEquals(11, game.hintId);
        Phone.press(Phone.FIRE);
        assertEquals(3, game.state);

        Phone.walkTo(3, 5);
        assertTrue(shows(0x40FF40));
        Phone.walkTo(1, 5);
        Phone.hold(Phone.LEFT, 2);
        assertEquals(13, game.dialogId);
        assertEquals(3, game.player.dir);
        Phone.closeDialogs();
        assertEquals(3, game.currentRoom);

        Phone.walkTo(16, 4);
        Phone.hold(Phone.RIGHT, 2);
        // Crossing the room's right edge gives state 24, with the player already moved to tile (2,
        // 4) of room 4 in chapter 2.
        assertEquals(24, game.state);
        assertEquals(4, game.currentRoom);
        assertEquals(2, game.chapter);
        assertEquals(2, game.player.tileX);
        assertEquals(4, game.player.tileY);
        Phone.wipe();
        assertEquals(1, game.state);

        Phone.clearRoom();
        assertEquals(3, game.state);
        Phone.frames(4);
        assertTrue(shows(0xFFFF80) || shows(0xFFFFFF));
        Phone.walkTo(7, 5);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.dialogMode);
        assertEquals(1, game.items[1]);
        assertEquals(1, GameData.doors[4][1][6]);
        assertEquals(0, GameData.objects[4][0][3]);
        Phone.press(Phone.FIRE);
        assertEquals(9, game.dialogId);
        Phone.closeDialogs();
        Phone.frames(8);
        // The highlight colours seen before the object was used are gone once its item is taken.
        assertFalse(shows(0xFFFF80) || shows(0xFFFFFF));
        Phone.press(Phone.FIRE);
        assertEquals(2, game.dialogMode);
        assertEquals(13, game.hintId);
        assertEquals(1, game.itemCount);
    }
}
