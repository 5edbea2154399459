import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless phone, stops the game thread and steps the
 * GameScreen frame by frame with keys, as the phone would.
 */
final class Phone {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LSK = -6, RSK = -7, STAR = 42, POUND = 35;

    static MainMidlet midlet;
    static GameScreen game;
    static Image screen;

    static GameScreen start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 500 && game == null; i++) {
            game = (GameScreen) Display.getDisplay(midlet).getCurrent();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        game.stop();
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        screen = Image.createImage(176, 208);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(screen.getGraphics());
        }
    }

    /** Presses and releases the key, then paints one frame. */
    static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
            frames(1);
        }
    }

    /** Holds the key down for n frames. */
    static void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the splash to the main menu with the title animation done. */
    static void toMenu() {
        press(FIRE);
        press(LSK);
        press(FIRE);
        frames(2);
    }
}
