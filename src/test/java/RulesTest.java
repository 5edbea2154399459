/*
 * Checks the rules under the trap hunt on one task-mode game set up once, with each test moving it
 * to a room through enterRoom and setting the chapter it needs. The tests cover trap placement
 * through Cell.placeTraps, blocked movement, which markings count or cost a lockpick, what a door
 * needs before the player passes through it, which doors openDoors opens for given groups, and
 * drawing a flipped sprite frame. Byte 6 of a door in GameData.doors is read as its open flag
 * throughout.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the trap hunt and the rooms rest on: placement, walking, counting and doors. */
public class RulesTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
        // The hunt is set up once for all tests, so each test sets the chapter and room it needs
        // instead of relying on test order.
        Phone.hunt();
    }

    @Test
    public void trapsAreCountedKeptAwayFromThePlayerAndNeverCrowdACell() {
        Level level = GameScreen.level;
        // Each count is placed fifty times, since one placement can differ from the next.
        for (int n : new int[] {4, 19}) {
            for (int round = 0; round < 50; round++) {
                Cell.placeTraps(game, level.rows, level.cols, n);
                int traps = 0;
                for (int x = 0; x < level.rows; x++) {
                    for (int y = 0; y < level.cols; y++) {
                        if (game.cells[x][y].mine) {
                            traps++;
                            assertTrue(level.isWalkable(x, y) && level.isInterior(x, y));
                            // No trap may lie in the 5x5 square around the player: with the player
                            // at (14,9), a trap at (16,11) fails because neither distance is over
                            // 2, while (17,9) passes.
                            assertTrue(Math.abs(x - game.player.tileX) > 2 || Math.abs(y - game.player.tileY) > 2);
                        }
                        if (level.isInterior(x, y)) {
                            // No interior cell may have more than five trapped neighbours.
                            assertTrue(game.cells[x][y].neighborCount <= 5);
                        }
                    }
                }
                assertEquals(n, traps);
            }
        }
    }

    @Test
    public void wallsBrokenFloorAndTheWomanBlockTheWay() {
        // Entering room 2 at (8,4) facing 3: a LEFT step is blocked, so x stays 8. Three UP steps
        // reach y 1, and a fourth is refused but still turns the player to dir 1.
        game.enterRoom((byte) 2, 8, 4, (byte) 3);
        Phone.wipe();
        Phone.closeDialogs();
        Phone.step(Phone.LEFT);
        assertEquals(8, game.player.tileX);
        Phone.step(Phone.UP);
        Phone.step(Phone.UP);
        Phone.step(Phone.UP);
        assertEquals(1, game.player.tileY);
        Phone.step(Phone.UP);
        assertEquals(1, game.player.tileY);
        assertEquals(1, game.player.dir);

        game.chapter = 22;
        game.enterRoom((byte) 9, 8, 8, (byte) 1);
        Phone.wipe();
        // In chapter 22 the woman stands in room 9 at a spot with y 6. From (8,8) one UP reaches y
        // 7 and the next is blocked, and (8,6) reports as unwalkable.
        assertEquals(6, GameData.womanSpots[1][1]);
        Phone.step(Phone.UP);
        assertEquals(7, game.player.tileY);
        Phone.step(Phone.UP);
        Phone.closeDialogs();
        assertEquals(7, game.player.tileY);
        assertFalse(GameScreen.level.isWalkable(8, 6));
    }

    @Test
    public void onlyUnfoundTrapsCountAndOnlyUnwalkedFloorCostsALockpick() {
        game.chapter = 1;
        game.enterRoom((byte) 3, 14, 9, (byte) 3);
        Phone.wipe();
        // Keeps placing traps until (10,9) holds one and (8,6) does not, so both markings below
        // have a known outcome.
        Phone.board(c -> c[10][9].mine && !c[8][6].mine);
        Phone.press('3');
        Phone.closeDialogs();
        int traps = game.trapsLeft;
        Phone.cursorTo(10, 9);
        Phone.press(Phone.FIRE);
        Phone.closeDialogs();
        Phone.frames(12);
        Phone.closeDialogs();
        // Marks (10,9) a second time after the first marking; trapsLeft has dropped by only one in
        // all, so a trap already found does not count again.
        Phone.press('3');
        Phone.cursorTo(10, 9);
        Phone.press(Phone.FIRE);
        assertEquals(traps - 1, game.trapsLeft);
        assertEquals(4, game.state);
        // Four RIGHT presses move the cursor to the player's own tile (14,9); flagging it leaves
        // the lockpicks at 3.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(game.cells[14][9].flagged);
        assertEquals(3, game.lockpicks);
        // Six LEFT presses and four UP presses bring the cursor to (8,5), whose marking costs
        // nothing. One DOWN reaches (8,6), a non-trap cell, whose marking costs a lockpick and
        // leaves trapsLeft as it was.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(8, game.cursorActor.tileX);
        assertEquals(5, game.cursorActor.tileY);
        assertEquals(3, game.lockpicks);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, game.lockpicks);
        assertEquals(traps - 1, game.trapsLeft);
    }

    @Test
    public void aDoorNeedsItsCellItsPushAndToBeOpen() {
        game.chapter = 1;
        game.enterRoom((byte) 1, 3, 5, (byte) 1);
        Phone.wipe();
        Phone.closeDialogs();
        assertEquals(3, game.state);
        Phone.walkTo(1, 3);
        // Pushing UP from (1,3) only walks to y 2 in the same room, so a door needs the right cell
        // and the right push.
        Phone.hold(Phone.UP, 2);
        Phone.frames(2);
        assertEquals(1, game.currentRoom);
        assertEquals(2, game.player.tileY);
        Phone.walkTo(1, 3);
        assertEquals(0, GameData.doors[1][0][6]);
        // With door 0 of room 1 closed, pushing LEFT from its cell brings up dialog 12 and the
        // room does not change.
        Phone.hold(Phone.LEFT, 2);
        assertEquals(12, game.dialogId);
        Phone.closeDialogs();
        assertEquals(1, game.currentRoom);
        game.openDoors((byte) 4, (byte) 0, (byte) 0);
        Phone.hold(Phone.LEFT, 2);
        assertEquals(2, game.currentRoom);
        byte[] door = GameData.doors[1][0];
        // After openDoors with group 4 the same push passes into room 2, and the player is placed
        // at bytes 9, 10 and 11 of the door record as tile x, tile y and direction.
        assertEquals(door[9], game.player.tileX);
        assertEquals(door[10], game.player.tileY);
        assertEquals(door[11], game.player.dir);
    }

    @Test
    public void openDoorsOpensExactlyTheDoorsOfTheGivenGroups() {
        byte[][][] doors = GameData.doors;
        // Closes three doors first, then builds the expected flags: 1 for every door whose byte 0
        // is group 7 or 8, and the current flag for all others.
        doors[2][1][6] = 0;
        doors[2][2][6] = 0;
        doors[4][0][6] = 0;
        StringBuilder before = new StringBuilder();
        for (byte[][] room : doors) {
            for (byte[] door : room) {
                before.append(door[0] == 7 || door[0] == 8 ? 1 : door[6]);
            }
        }
        game.openDoors((byte) 7, (byte) 8, (byte) 8);
        StringBuilder after = new StringBuilder();
        for (byte[][] room : doors) {
            for (byte[] door : room) {
                after.append(door[6]);
            }
        }
        assertEquals(before.toString(), after.toString());
        // Door 0 of room 4 is outside groups 7 and 8 and stays closed. Group 90 then opens it, and
        // door 3 of room 3 is also open afterwards.
        assertEquals(0, doors[4][0][6]);
        game.openDoors((byte) 90, (byte) 0, (byte) 0);
        assertEquals(1, doors[4][0][6]);
        assertEquals(1, doors[3][3][6]);
    }

    @Test
    public void aFlippedFrameStaysInItsRowAndASheetWithoutImageDrawsNothing() {
        Sprite sheet = new Sprite("", 1, 1, game, true);
        Image canvas = Image.createImage(1, 1);
        Graphics g = canvas.getGraphics();
        // Swaps in a DirectGraphics for the 1x1 canvas and restores the game's own afterwards, so
        // later drawing is unaffected.
        DirectGraphics kept = game.directGraphics;
        game.directGraphics = DirectUtils.getDirectGraphics(g);
        // The sheet has no image set at this point, and drawing frame 0 flipped must return
        // without drawing.
        sheet.drawFrame(g, 0, 0, 0, true);
        // The 2x2 image holds red and green in row 0 and blue and black in row 1. With two
        // columns, frame 2 is column 0 of row 1.
        sheet.image = Image.createRGBImage(new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0x000000}, 2, 2, false);
        sheet.columns = 2;
        sheet.rows = 2;
        sheet.drawFrame(g, 0, 0, 2, true);
        game.directGraphics = kept;
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Drawn flipped into the 1x1 canvas, frame 2 must give blue, its own pixel; any other
        // colour would mean the flip read from outside that frame's row.
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }
}
