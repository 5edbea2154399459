/*
 * Shows a form with two commands and ends the MIDlet whichever command is chosen; the OK command
 * first asks the platform to open promoUrl. show stores the midlet and display in static fields,
 * which commandAction later reads, and one lazily created instance serves as the listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PromoScreen implements CommandListener {

    private static PromoScreen instance = null;
    private static String promoUrl = "http://java1.promo.example/MBox2/cp.do?cp=kjava";

    static Display display;
    static Form promoForm;
    static MainMidlet midlet;

    static Command okCommand = new Command("\u786e\u5B9A", Command.OK, 0);
    static Command exitCommand = new Command("\u9000\u51FA", Command.CANCEL, 1);

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            try {
                // A failed request is swallowed so the app still exits on the next line.
                midlet.platformRequest(promoUrl);
            } catch (Exception e) {
            }
        }
        // Runs for both commands, so the exit command needs no separate branch.
        midlet.destroyApp(true);
    }

    private static PromoScreen getInstance() {
        if (instance == null) {
            instance = new PromoScreen();
        }
        return instance;
    }

    public static void show(MainMidlet midlet1) {
        try {
            midlet = midlet1;
            display = Display.getDisplay(midlet);
            // A new form is built on each call, so commands and text are not appended twice.
            promoForm = new Form("\u7CBE\u54C1\u6E38\u620F\u63A8\u8350");
            promoForm.deleteAll();
            promoForm.append("\u70B9\u51FB\u201C\u786E\u5B9A\u201D\u89C2\u770B\u5176\u4ED6\u66F4\u591A\u7CBE\u5F69\u7684\u7A7A\u4E2D\u731B\u72B8\u6E38\u620F\uFF0C\u70B9\u51FB\u201C\u9000\u51FA\u201D\u9000\u51FA\u6E38\u620F\u3002");
            promoForm.addCommand(okCommand);
            promoForm.addCommand(exitCommand);
            // getInstance returns the same listener on every call.
            promoForm.setCommandListener(PromoScreen.getInstance());
            display.setCurrent(promoForm);
        } catch (Exception e) {
        }
    }
}
