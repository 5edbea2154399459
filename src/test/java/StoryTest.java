/*
 * Checks the story on one shared GameScreen, moved between rooms with enterRoom and given items by
 * hand. Each test sets the chapter and target room, enters rooms and checks what follows: chapter
 * steps, arrival dialogs that open doors once, objects switched on or off, the diary dialog at the
 * desk, and the two endings with the woman. Both endings run through faceTheWoman to the story
 * pages and back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: chapters, arrival dialogs, objects switched on, dialog 14 and both endings. */
public class StoryTest {
    /**
     * Shared by all tests; each starts its own hunt, so the story tables changed by one test carry
     * over to the next.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    /**
     * Waits out the wipe and closes the arrival dialogs, so the test goes on in the new room with
     * no dialog open.
     */
    static void enter(int room, int x, int y, int dir) {
        game.enterRoom((byte) room, x, y, (byte) dir);
        Phone.wipe();
        Phone.closeDialogs();
    }

    /**
     * Raises the count before storing, matching items being kept from slot 1: with itemCount 3 the
     * item goes to slot 4 and the count becomes 4.
     */
    static void give(int item) {
        game.itemCount++;
        game.items[game.itemCount] = (byte) item;
    }

    @Test
    public void aChapterNeedsBothItsRoomAndItsItem() {
        Phone.hunt();
        game.chapter = 2;
        game.targetRoom = 5;
        // Entering target room 5 without item 1 keeps chapter 2. After the item is given, room 4
        // still doesn't advance it, and re-entering room 5 does.
        enter(5, 3, 6, 2);
        assertEquals(2, game.chapter);
        give(1);
        enter(4, 4, 6, 2);
        assertEquals(2, game.chapter);
        enter(5, 3, 6, 2);
        assertEquals(3, game.chapter);
        // Reaching chapter 3 sets the next target from GameData.chapters[4], the row for chapter
        // 4.
        assertEquals(GameData.chapters[4][0], game.targetRoom);
    }

    @Test
    public void arrivalDialogsShowOnceAndOpenTheirDoorsAndLaterChaptersSwitchObjectsOn() {
        Phone.hunt();
        game.chapter = 8;
        game.targetRoom = 2;
        assertEquals(0, GameData.doors[2][0][6]);
        game.enterRoom((byte) 2, 8, 3, (byte) 2);
        Phone.wipe();
        assertEquals(9, game.chapter);
        assertEquals(35, game.dialogId);
        // Arriving in room 2 in chapter 8 advances to chapter 9 and shows dialog 35, and door 0 of
        // room 2 is open before the dialog is closed.
        assertEquals(1, GameData.doors[2][0][6]);
        Phone.closeDialogs();
        // Byte 2 of chapter 9 is 0 once its dialog has shown, and re-entering room 2 through room
        // 1 ends in state 3 with no dialog.
        assertEquals(0, GameData.chapters[9][2]);
        enter(1, 6, 3, 2);
        enter(2, 8, 3, 2);
        assertEquals(3, game.state);

        // Each row is a chapter, a room and an object. The chapter is set one below, and entering
        // that chapter's room must advance it and set the object's byte 3 from 0 to 1.
        int[][] switched = {{17, 5, 1}, {18, 11, 1}, {19, 8, 1}, {21, 3, 0}};
        for (int[] s : switched) {
            game.chapter = (byte) (s[0] - 1);
            game.targetRoom = GameData.chapters[s[0]][0];
            assertEquals(0, GameData.objects[s[1]][s[2]][3]);
            enter(game.targetRoom, GameData.roomEntries[game.targetRoom][0], GameData.roomEntries[game.targetRoom][1], 2);
            assertEquals(s[0], game.chapter);
            assertEquals(1, GameData.objects[s[1]][s[2]][3]);
        }
    }

    @Test
    public void theDeskWithTheFlashlightRunsDialog14ForTheDiaryAndOpensTheCellar() {
        Phone.hunt();
        game.flags[5] = true;
        enter(6, 8, 4, 2);
        Phone.clearRoom();
        Phone.walkTo(7, 4);
        // Facing the desk at (6,4) from (7,4) first gives dialog 15; once item 2 is held, FIRE
        // gives dialog 14.
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(15, game.dialogId);
        Phone.closeDialogs();
        give(2);
        Phone.press(Phone.FIRE);
        assertEquals(14, game.dialogId);
        // Up to five presses while dialogMode is 1 run dialog 14 to its end. It then adds item 3
        // in the last slot, opens door 1 of room 1 and sets object 0 of room 6 to 0.
        for (int i = 0; i < 5 && game.dialogMode == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, game.dialogMode);
        assertEquals(3, game.items[game.itemCount]);
        assertEquals(1, GameData.doors[1][1][6]);
        assertEquals(0, GameData.objects[6][0][3]);
    }

    /** Clears the room, faces the woman from below and talks until the story pages end. */
    static void faceTheWoman(int spot, int first, int second) {
        Phone.clearRoom();
        // Stands one tile below the woman's spot and faces up, so FIRE talks to her. The first
        // dialog gives way to the second, then to state 12, which shows one page per entry of
        // GameData.storyPages, each turned with the left soft key, and ends on the main menu at
        // entry 0.
        Phone.walkTo(GameData.womanSpots[spot][0], GameData.womanSpots[spot][1] + 1);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(first, game.dialogId);
        for (int i = 0; i < 10 && game.dialogId == first; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(second, game.dialogId);
        for (int i = 0; i < 10 && game.state != 12; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(12, game.state);
        for (int page = 0; page < GameData.storyPages.length; page++) {
            assertEquals(5, game.getScreen());
            Phone.press(Phone.LSK);
        }
        assertEquals(4, game.getScreen());
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void theWomanEndsTheStoryInRoom9BeforeThePiecesAreCombined() {
        Phone.hunt();
        game.chapter = 21;
        game.targetRoom = 3;
        // Entering room 3 in chapter 21 advances to 22, so room 9 then shows the woman at spot 1,
        // and dialog 31 then 33 ends the story.
        enter(3, 10, 6, 2);
        assertEquals(22, game.chapter);
        enter(9, 6, 6, 2);
        assertTrue(game.womanActor.visible);
        assertEquals(GameData.womanSpots[1][0], game.womanActor.tileX);
        faceTheWoman(1, 31, 33);
    }

    @Test
    public void theWomanEndsTheStoryInRoom14AfterThePiecesAreCombined() {
        Phone.hunt();
        game.chapter = 22;
        game.piecesCombined = true;
        // With the pieces combined, entering room 13 in chapter 22 advances to 23 and opens door 1
        // of room 9. The woman then stands at spot 2 in room 14, and dialog 32 then 34 ends the
        // story.
        enter(13, 4, 6, 2);
        assertEquals(23, game.chapter);
        assertEquals(1, GameData.doors[9][1][6]);
        enter(14, 8, 4, 2);
        assertTrue(game.womanActor.visible);
        assertEquals(GameData.womanSpots[2][1], game.womanActor.tileY);
        faceTheWoman(2, 32, 34);
    }
}
