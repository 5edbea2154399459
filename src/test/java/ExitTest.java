/*
 * Checks the exit entry of the main menu in a game at chapter 2 whose room is cleared. The entry
 * opens a confirm screen, where the right soft key returns to the menu. The left soft key writes
 * record 1 of the store "gameds1" and brings up the promo form. The form's commands and listener
 * are read through reflection on Displayable, and firing its Exit command must end the MIDlet that
 * MIDletBridge reports as current.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 6: exit asks, saves a game past chapter 1 in a cleared room, then the promo form offers OK
 * and Exit, and either ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitAsksThenShowsPromoThatEnds() throws Exception {
        // Sets MenuTest's shared field because MenuTest.choose reads it to drive the menu.
        MenuTest.game = Phone.start();
        Phone.toMenu();
        Phone.hunt();
        // Chapter 2 together with a cleared room is the case that gets saved; the record's first
        // byte is then expected to be 2 and its last byte 1.
        Phone.game.chapter = 2;
        Phone.clearRoom();
        Phone.press(Phone.LSK);
        MenuTest.choose(6);
        assertEquals(7, Phone.game.getScreen());
        Phone.press(Phone.RSK);
        assertEquals(4, Phone.game.getScreen());
        MenuTest.choose(6);
        Phone.press(Phone.LSK);
        byte[] record = RecordStore.openRecordStore("gameds1", false).getRecord(1);
        assertEquals(2, record[0]);
        assertEquals(1, record[record.length - 1]);
        Form promo = PromoScreen.promoForm;
        // The promo form may be shown after the key handling returns, so this waits up to about a
        // second for it.
        for (int i = 0; i < 100 && Display.getDisplay(Phone.midlet).getCurrent() != promo; i++) {
            Thread.sleep(10);
        }
        assertSame(promo, Display.getDisplay(Phone.midlet).getCurrent());
        // Reaches the commands and listener the form holds through reflection, with setAccessible
        // letting the calls go through whatever their access.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector<?> offered = (Vector<?>) commands.invoke(promo);
        assertTrue(offered.contains(PromoScreen.okCommand) && offered.contains(PromoScreen.exitCommand));
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        ((CommandListener) listener.invoke(promo)).commandAction(PromoScreen.exitCommand, promo);
        // Calling the listener directly stands in for the user choosing Exit; the current MIDlet
        // must no longer be this one.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
