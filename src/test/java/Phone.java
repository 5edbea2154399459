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

    /** Picks a main menu entry with FIRE. */
    static void choose(int entry) {
        for (int i = 0; i < 7 && game.menuIndex != entry; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the menu (or the game, through the left soft key) to the first frame of a new game. */
    static void newGame(boolean task) {
        if (game.getScreen() == 5 && game.state == 11) {
            frames(30);
            game.continueSel = 0;
            press(FIRE);
        } else if (game.getScreen() == 5) {
            press(LSK);
        }
        choose(0);
        frames(30);
        if (!task) {
            press(DOWN);
        }
        press(FIRE);
        frames(101);
        frames(GameData.introColors.length);
    }

    static boolean inDialog() {
        byte s = game.state;
        return s == 2 || s == 15 || s == 16 || s == 17 || s == 18 || s == 19 || s == 20 || s == 21 || s == 22 || s == 25;
    }

    /** FIRE through every dialog on the screen, frame by frame. */
    static void closeDialogs() {
        for (int i = 0; i < 60 && inDialog(); i++) {
            press(FIRE);
            frames(1);
        }
    }

    /** One step with an arrow key: three frames of walking, then one standing. */
    static void step(int key) {
        press(key);
        frames(3);
    }

    /** A new task-mode game, past the opening dialogs, hunting traps in room 3. */
    static void hunt() {
        newGame(true);
        closeDialogs();
    }

    interface Board {
        boolean ok(Cell[][] cells);
    }

    /** Lays the room's traps anew, through the game's own placement, until the board suits. */
    static void board(Board board) {
        for (int i = 0; i < 20000; i++) {
            Cell.placeTraps(game, GameScreen.level.rows, GameScreen.level.cols, game.maxBudget);
            if (board.ok(game.cells)) {
                return;
            }
        }
        throw new AssertionError("no such board");
    }

    /** Walks the shortest way over walkable cells to (x, y), one arrow key a step. */
    static void walkTo(int x, int y) {
        Level level = GameScreen.level;
        int[][] from = new int[level.rows][level.cols];
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
        queue.add(new int[] {x, y});
        from[x][y] = 5;
        int[][] moves = {{1, 0, LEFT}, {-1, 0, RIGHT}, {0, 1, UP}, {0, -1, DOWN}};
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] m : moves) {
                int nx = c[0] + m[0], ny = c[1] + m[1];
                if (level.isWalkable(nx, ny) && from[nx][ny] == 0) {
                    from[nx][ny] = m[2];
                    queue.add(new int[] {nx, ny});
                }
            }
        }
        for (int i = 0; i < 200 && (game.player.tileX != x || game.player.tileY != y); i++) {
            step(from[game.player.tileX][game.player.tileY]);
            closeDialogs();
        }
    }

    /** Moves the marking cursor cell by cell from where it is to (x, y). */
    static void cursorTo(int x, int y) {
        while (game.cursorActor.tileX != x) {
            press(game.cursorActor.tileX < x ? RIGHT : LEFT);
        }
        while (game.cursorActor.tileY != y) {
            press(game.cursorActor.tileY < y ? DOWN : UP);
        }
    }

    /** Clears the room through the cursor: the count is brought down to one, then a trap is marked. */
    static void clearRoom() {
        press('3');
        closeDialogs();
        for (int x = 0; x < game.cells.length; x++) {
            for (int y = 0; y < game.cells[x].length; y++) {
                if (game.cells[x][y].mine && !game.cells[x][y].flagged && game.state == 4) {
                    cursorTo(x, y);
                    game.trapsLeft = 1;
                    press(FIRE);
                    closeDialogs();
                    frames(12);
                }
            }
        }
        closeDialogs();
    }

    /** Waits out the wipe into the next room. */
    static void wipe() {
        for (int i = 0; i < 20 && game.state == 24; i++) {
            frames(1);
        }
    }
}
