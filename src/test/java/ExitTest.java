/*
 * Changes both settings, exits the midlet, and reads them from the high score record. It then
 * starts a new instance and puts that record back in the store before the loader reads it. Finally
 * it checks that the speed, frame delay and sound setting come back from the saved bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends Harness {

    @Test
    public void exitSavesSpeedAndSoundForTheNextStart() throws Exception {
        toTitle();
        choose("Settings");
        choose("Speed");
        waitFor("Speed");
        ((Gauge) ((Form) current()).get(0)).setValue(7);
        command("OK");
        choose("Sound on");
        // Choosing "Sound on" turns sound on, and the item then offers "Sound off".
        waitUntil("the setting", 3000, () -> "Speed, Sound off".equals(items()));
        toTitle();
        Andromeda first = midlet;
        command("Exit");
        // A null canvas shows the midlet has finished its exit, so the record has been written.
        waitUntil("the end of the midlet", 3000, () -> first.gameView == null);
        byte[] saved = record("AndromedaRec");
        // The two setting bytes follow the first 9 × 13 = 117 bytes of the record: speed first,
        // then sound.
        assertEquals(7, saved[9 * 13]);
        assertEquals(1, saved[9 * 13 + 1]);

        // The next start, with the phone's record store holding what was saved.
        Andromeda.speed = 15;
        start();
        // Holds the fresh instance before it reads the high scores, which is asserted next, so the
        // saved bytes can be added to the store first.
        game.paused = true;
        Thread.sleep(50);
        assertFalse(game.highScoresLoaded);
        RecordStore store = RecordStore.openRecordStore("AndromedaRec", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        game.paused = false;
        toTitle();
        assertEquals(7, game.gameSpeed);
        // Speed 7 gives a frame delay of 66.
        assertEquals(66, game.frameDelay);
        assertEquals(1, game.soundEnabled);
        choose("Settings");
        waitUntil("the settings", 3000, () -> "Speed, Sound off".equals(items()));
    }
}
