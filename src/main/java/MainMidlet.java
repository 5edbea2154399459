/*
 * MIDlet entry point: startApp creates the GameScreen once, reuses it on later resumes, starts it
 * and makes it current; pauseApp stops it, and showPromo hands the display to PromoScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    static final int startFlag = 1;
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    private GameScreen canvas = null;
    public Display display = null;

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void showPromo() {
        PromoScreen.show(this);
    }

    protected void pauseApp() {
        // Needs startApp to have run first, since canvas starts null.
        canvas.stop();
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        try {
            if (canvas == null) {
                canvas = new GameScreen(this);
            }
            canvas.start();
            display.setCurrent(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
