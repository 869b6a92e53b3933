/*
 * Starts the midlet once for each test class in a headless MicroEmulator and keeps the midlet and
 * its canvas in static fields that every test uses. The helpers poll for a state with a deadline,
 * pick list items and soft key commands the way a phone would, and read record stores. They also
 * bring the game back to the title menu or into a new game. freeze and resume bracket direct
 * writes to the game's fields, and inject rewrites the level script entry the game reads next.
 * Most helpers read whatever screen is on display, so they depend on the order in which the tests
 * call them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Andromeda as MicroEmulator runs it and drives its screens and keys.
public class Harness {

    static Andromeda midlet;
    static ShooterCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        // The system class loader loads the midlet with the test's own classes, so the cast to
        // Andromeda works and its fields can be read directly.
        Headless.main(new String[]{"--usesystemclassloader", "Andromeda"});
        midlet = (Andromeda) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameView;
    }

    static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so a condition that is
            // already true returns at once.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String title) throws Exception {
        waitUntil(title, 3000, () -> title.equals(current().getTitle()));
    }

    static String items() {
        // The cast fails unless a List is on display.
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
        // Selects the item and then sends SELECT_COMMAND to the midlet directly.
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

    /**
     * Joins the form's title, a newline and every item's text with nothing in between. Every item
     * must be a StringItem.
     */
    static String text() {
        Form form = (Form) current();
        StringBuilder all = new StringBuilder(form.getTitle()).append('\n');
        for (int i = 0; i < form.size(); i++) {
            all.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
        }
        return all.toString();
    }

    static void key(int keyCode) {
        // A tap: the release follows the press at once.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    // Gives the command with this label on the screen shown, as its soft key does.
    static void command(String label) throws Exception {
        Displayable screen = current();
        // Displayable gives no public access to its commands or its listener, so both are read by
        // reflection with access forced.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        fail(label + " is not a command of " + screen.getTitle());
    }

    // The bytes of the single record in this record store, or null.
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Only the first record is read. Opening with true creates the store if it is missing,
            // so a missing store reads as null.
            return store.getNumRecords() == 0 ? null : store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }

    static boolean titleShown() {
        return current() instanceof List && indexOf((List) current(), "New game") >= 0;
    }

    // Leaves whatever is shown for the title menu, as a player would.
    static void toTitle() throws Exception {
        // The game canvas is on display while loading runs, so the loading has to finish first.
        waitUntil("the loading", 8000, () -> game.loaded);
        if (current() == game) {
            // Key -7 opens the game menu over a running game.
            key(-7);
        }
        // At most four moves. Each either quits the game from its menu or presses Back. The wait
        // after each one stops the same screen from being acted on twice.
        for (int step = 0; step < 4 && !titleShown(); step++) {
            Displayable screen = current();
            if (screen instanceof List && indexOf((List) screen, "Quit game") >= 0) {
                choose("Quit game");
            } else if (screen != game) {
                command("Back");
            }
            waitUntil("the next screen", 3000, () -> current() != screen);
        }
        waitUntil("the title menu", 3000, Harness::titleShown);
    }

    static void newGame(String slot) throws Exception {
        toTitle();
        choose("New game");
        choose(slot);
        // The game must be on display, its level started and not paused before a test can inject
        // commands.
        waitUntil("the game", 5000, () -> current() == game && game.levelStarted && !game.paused);
    }

    // Holds the game thread at the end of its frame, where the midlet's pause holds it.
    static void freeze() throws Exception {
        game.paused = true;
        // No lock is taken, so 300 ms gives the game thread time to reach the pause.
        Thread.sleep(300);
    }

    static void resume() {
        game.paused = false;
    }

    // Clears the field and has the game's level reader run this command next, then nothing for long.
    static void inject(int levelCommand) throws Exception {
        inject(levelCommand, 1000000);
    }

    /**
     * Empties the five enemy slots, the enemy bullets and the pickup. It then writes the command
     * and its delay at the current levelIndex. A countdown of 0 and a next event time of 1 make
     * the reader take that entry at once.
     */
    static void inject(int levelCommand, int delay) throws Exception {
        freeze();
        for (int i = 0; i < 5; i++) {
            game.slotType[i] = 0;
        }
        game.activeEnemies = 0;
        game.enemyBulletCount = 0;
        game.pickupActive = false;
        game.levelTypes[game.levelIndex] = (byte) levelCommand;
        game.levelTimes[game.levelIndex] = delay;
        game.eventCountdown = 0;
        game.nextEventTime = 1;
        resume();
    }
}
