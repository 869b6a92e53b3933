import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Andromeda as MicroEmulator runs it and drives its screens and keys.
public class Harness {

    static Andromeda midlet;
    static ShooterCanvas game;

    static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "Andromeda"});
        midlet = (Andromeda) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameView;
    }

    static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static String items() {
        List list = (List) current();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            all.append(i == 0 ? "" : ", ").append(list.getString(i));
        }
        return all.toString();
    }

    // Selects the item with this label in the list on screen, as the phone's select key does.
    static void choose(String label) throws Exception {
        waitUntil(label, 3000, () -> current() instanceof List && indexOf((List) current(), label) >= 0);
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, label), true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    static String text() {
        Form form = (Form) current();
        StringBuilder all = new StringBuilder(form.getTitle()).append('\n');
        for (int i = 0; i < form.size(); i++) {
            all.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
        }
        return all.toString();
    }

    static void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }
}
