import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashSoundPromptMenu() {
        GameScreen game = Phone.start();
        Phone.frames(1);
        assertEquals(3, game.getScreen());
        System.out.println("action fire=" + game.getGameAction(-5) + " left=" + game.getGameAction(-3));
        Phone.press(Phone.FIRE);
        assertEquals(12, game.getScreen());
        Phone.press(Phone.LSK);
        assertEquals(4, game.getScreen());
        assertTrue(Resources.soundEnabled);
        Phone.frames(200);
        assertTrue(game.titleReady);
    }
}
