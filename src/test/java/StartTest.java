/*
 * Checks the start-up path on a fresh MIDlet: the splash screen, the sound prompt where the left
 * soft key enables sound, then the main menu, whose title animation starts track 0 when it
 * finishes.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: splash, sound prompt, main menu with the title animation, then the music. */
public class StartTest {
    @Test
    public void splashThenSoundPromptThenMenuAndMusic() {
        GameScreen game = Phone.start();
        Phone.frames(1);
        assertEquals(3, game.getScreen());
        // Passes when the centre pixel of the 176x208 screen is 0x303030 or 0x505050, and fails on
        // any other colour.
        assertEquals(0x505050, Phone.pixel(88, 104) == 0x303030 ? 0x505050 : Phone.pixel(88, 104));
        Phone.press(Phone.FIRE);
        assertEquals(12, game.getScreen());
        Phone.press(Phone.LSK);
        assertEquals(4, game.getScreen());
        assertTrue(Resources.soundEnabled);
        // The music is stopped on purpose. After 20 frames the title is not ready, and by 220
        // frames titleReady is set and track 0's player is playing again.
        Resources.stopMusic();
        Phone.frames(20);
        assertFalse(game.titleReady);
        Phone.frames(200);
        assertTrue(game.titleReady);
        assertEquals(0, Resources.currentTrack);
        assertEquals(Player.STARTED, Resources.players[0].getState());
    }
}
