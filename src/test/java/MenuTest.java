/*
 * Checks the main menu, settings, help and about screens on one shared GameScreen, with keys and
 * painted frames driven through Phone. The menu entries 0 to 6 wrap in both directions. Entries
 * that can't be used yet are drawn grey, and grey tells them apart by sampling pixels of the last
 * frame. choose walks the menu to an entry, and the settings test confirms through Resources that
 * sound and language choices reach the music player and the saved settings.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 5: the main menu, settings, help and about. */
public class MenuTest {
    /**
     * Shared by every test in the class; the tests leave the menu showing, so each can start from
     * it.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        Phone.toMenu();
    }

    /** The entry's text is grey when its green shows; the usable colour, 0xC01111, has none. */
    static boolean grey() {
        // Scans x 100 to 159 and y 160 to 184 of the last frame. A pixel with green 0x60 or more
        // counts as grey: 0x808080 has green 0x80, while 0xC01111 has 0x11.
        for (int x = 100; x < 160; x++) {
            for (int y = 160; y < 185; y++) {
                if ((Phone.pixel(x, y) >> 8 & 0xFF) >= 0x60) {
                    return true;
                }
            }
        }
        return false;
    }

    static void choose(int entry) {
        assertEquals(4, game.getScreen());
        // At most seven RIGHT presses, one full cycle of entries 0 to 6, so an entry that never
        // comes up still ends in FIRE instead of looping forever.
        for (int i = 0; i < 7 && game.menuIndex != entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void entriesCycleAndGreyUntilUsable() {
        // Brings the cursor back to entry 0 first, since another test may have left it on a
        // different entry.
        for (int i = 0; i < 7 && game.menuIndex != 0; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, game.menuIndex);
        Phone.press(Phone.LEFT);
        // LEFT from entry 0 wraps to 6, and two RIGHT presses then go 6 to 0 to 1.
        assertEquals(6, game.menuIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.menuIndex);
        assertTrue(grey());
        // Entries 1 and 2 are grey at this point, and FIRE on either leaves the menu on screen.
        Phone.press(Phone.FIRE);
        assertEquals(4, game.getScreen());
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.menuIndex);
        assertTrue(grey());
        Phone.press(Phone.FIRE);
        assertEquals(4, game.getScreen());
        Phone.press(Phone.RIGHT);
        assertFalse(grey());
        // Four RIGHT presses from entry 3 go 4, 5, 6 and wrap to 0.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void settingsTurnSoundOffAndOn() {
        choose(3);
        assertEquals(9, game.getScreen());
        Phone.frames(40);
        // DOWN and FIRE pick the second option, turning sound off and stopping track 0's player.
        // The screen then reopens with the cursor on it, and UP with the left soft key picks the
        // first option and starts the music again.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, game.getScreen());
        assertFalse(Resources.soundEnabled);
        assertTrue(Resources.players[0].getState() != Player.STARTED);
        choose(3);
        Phone.frames(40);
        assertEquals(1, game.soundCursor);
        Phone.press(Phone.UP, Phone.LSK);
        assertTrue(Resources.soundEnabled);
        assertEquals(Player.STARTED, Resources.players[0].getState());
        choose(3);
        Phone.frames(40);
        Phone.press(Phone.RSK);
        assertEquals(4, game.getScreen());
        // Saves language 1, overwrites the field with 0 and reloads, so reading 1 back shows the
        // choice came from storage; the field is then reset to 0 for the other tests.
        Resources.languageIndex = 1;
        Resources.saveSettings();
        Resources.languageIndex = 0;
        Resources.init();
        assertEquals(1, Resources.languageIndex);
        Resources.languageIndex = 0;
    }

    @Test
    public void helpHasThreeTabsThatScroll() {
        choose(4);
        assertEquals(8, game.getScreen());
        // The help tabs wrap: LEFT from 0 goes to 2, and two RIGHT presses go 2 to 0 to 1. Two
        // DOWN presses scroll the text to 2, and UP brings it back to 1.
        Phone.press(Phone.LEFT);
        assertEquals(2, game.listSel);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, game.listSel);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, game.textScroll);
        Phone.press(Phone.UP);
        assertEquals(1, game.textScroll);
        Phone.press(Phone.RSK);
        assertEquals(4, game.getScreen());
    }

    @Test
    public void aboutShowsTextUntilBack() {
        choose(5);
        assertEquals(10, game.getScreen());
        // On the about screen FIRE does nothing; only the right soft key goes back.
        Phone.press(Phone.FIRE);
        assertEquals(10, game.getScreen());
        Phone.press(Phone.RSK);
        assertEquals(4, game.getScreen());
    }
}
