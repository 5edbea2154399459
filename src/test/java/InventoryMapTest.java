/*
 * Checks the inventory and the mini-map on one shared GameScreen. '#' opens the inventory as state
 * 8, where the selection wraps, and picking up a fifth piece in chapter 22 with the others held
 * combines them and moves the story on. STAR opens the map as state 13. Mid-hunt the map is only
 * shown; from a cleared room its cursor moves, picks a room and starts travel there through the
 * wipe (state 24), and it can also switch floors.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13 and 14: the inventory with the combined pieces, and the mini-map with its travel. */
public class InventoryMapTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void inventoryBrowsesWithWrapAndTheFifthPieceCombinesThemInChapter22() {
        Phone.hunt();
        Phone.press('#');
        assertEquals(8, game.state);
        assertEquals(0, game.itemSel);
        // RIGHT then '#' closes the inventory and returns to the hunt, state 1.
        Phone.press(Phone.RIGHT, '#');
        assertEquals(1, game.state);

        // Items are stored from slot 1 up to itemCount, and slot 0 stays 0. With six items held,
        // the next pickup lands in slot 7, which the assert below checks as item 17.
        game.chapter = 22;
        byte[] held = {0, 1, 13, 2, 14, 15, 16};
        System.arraycopy(held, 0, game.items, 0, held.length);
        game.itemCount = 6;
        game.flags[5] = true;
        GameData.objects[3][0][3] = 1;
        Phone.clearRoom();
        Phone.walkTo(9, 5);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(17, game.items[7]);
        Phone.press(Phone.FIRE);
        assertTrue(game.piecesCombined);
        assertEquals(3, game.itemCount);
        // Combining leaves three items, 1, 2 and 13, packed into slots 1 to 3 with the rest
        // zeroed, and moves the chapter from 22 to 23 with room 14 as the new target.
        assertArrayEquals(new byte[] {0, 1, 2, 13, 0, 0, 0, 0}, java.util.Arrays.copyOf(game.items, 8));
        assertEquals(23, game.chapter);
        assertEquals(14, game.targetRoom);

        Phone.press('#');
        assertEquals(8, game.state);
        // The inventory opens on the last filled slot, 3. RIGHT wraps from 3 to 1, and LEFT twice
        // goes 1 to 3 to 2.
        assertEquals(3, game.itemSel);
        assertEquals(0xC0A060, Phone.pixel(88, 66));
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.itemSel);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(2, game.itemSel);
        Phone.press(Phone.RSK);
        // The right soft key leaves to state 3, the state a cleared room is in, because this room
        // was cleared above.
        assertEquals(3, game.state);
    }

    @Test
    public void theMapOnlyShowsDuringTheHuntAndTravelsFromAClearedRoom() {
        Phone.hunt();
        Phone.press(Phone.STAR);
        assertEquals(13, game.state);
        // Mid-hunt the map cursor must not move and FIRE must select nothing (selectedRoom stays
        // 0): there the map is only shown.
        int x = game.cursorX;
        Phone.hold(Phone.LEFT, 1);
        Phone.press(Phone.FIRE);
        assertEquals(x, game.cursorX);
        assertEquals(0, game.selectedRoom);
        Phone.press(Phone.STAR);
        assertEquals(1, game.state);

        // Clears room 3, leaves it rightward from (16,4) into room 4 and clears that room too, so
        // the map is opened from a cleared room.
        Phone.clearRoom();
        Phone.walkTo(16, 4);
        Phone.hold(Phone.RIGHT, 2);
        Phone.wipe();
        Phone.clearRoom();
        assertEquals(4, game.currentRoom);
        Phone.press(Phone.STAR);
        assertEquals(13, game.state);
        assertEquals(2, game.mapMode);
        // Eight one-frame holds of LEFT carry the cursor onto room 3. FIRE selects it, and RIGHT
        // then FIRE drops the selection back to 0 while staying on the map.
        for (int i = 0; i < 8; i++) {
            Phone.hold(Phone.LEFT, 1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, game.selectedRoom);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, game.selectedRoom);
        assertEquals(13, game.state);
        // FIRE, RIGHT, LEFT, FIRE reselects room 3 and confirms it, starting the wipe into room 3
        // at its entry tile from GameData.roomEntries.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.LEFT, Phone.FIRE);
        assertEquals(24, game.state);
        assertEquals(3, game.currentRoom);
        assertEquals(GameData.roomEntries[3][0], game.player.tileX);
        assertEquals(GameData.roomEntries[3][1], game.player.tileY);
        Phone.wipe();
        Phone.clearRoom();

        Phone.press(Phone.STAR);
        // Fifteen RIGHT holds and DOWN holds until cursorY reaches 40 bring the cursor to where
        // FIRE switches the map to floor 2.
        for (int i = 0; i < 15; i++) {
            Phone.hold(Phone.RIGHT, 1);
        }
        while (game.cursorY < 40) {
            Phone.hold(Phone.DOWN, 1);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, game.floor);
        Phone.press(Phone.RSK);
        assertEquals(3, game.state);
    }
}
