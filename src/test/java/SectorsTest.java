/*
 * Finishing a sector writes the game to a second store, "Andromeda", which Load game reads back.
 * Load game 1 continues sector 2 with the saved values, and the never-saved slot 2 starts a fresh
 * game. A second test puts a proxy in place of the emulator's record store manager. The proxy
 * refuses every open, so the test can show that the game goes on to the next sector when its save
 * fails.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class SectorsTest extends Harness {

    @Test
    public void aFinishedSectorIsSavedAndLoadGameContinuesIt() throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        game.score = 1234;
        game.health = 40;
        game.firePower = 5;
        game.maxWeapon = 2;
        resume();
        // Command -3 with a delay of 5 soon ends the sector, as the wait for message key 5,
        // "Finished", shows.
        inject(-3, 5);
        waitUntil("the end of sector 1", 3000, () -> game.messageKey == 5);
        assertEquals("Finished", midlet.texts.getMessage(game.messageKey));
        // The wait asks for both sector 2 and a record in the "Andromeda" store.
        waitUntil("sector 2", 5000, () -> game.worldNumber == 2 && record("Andromeda") != null);
        waitUntil("sector 2 opens", 3000, () -> "sector Gortlex".equals(game.message));
        byte[] slots = record("Andromeda");
        // The record is a fixed 34 bytes. The checks read three fixed offsets.
        assertEquals(34, slots.length);
        assertEquals(1, slots[6]);
        assertEquals(29, slots[16]);
        assertEquals(0, slots[33]);

        newGame("Load game 1");
        assertEquals(2, game.worldNumber);
        assertEquals(1234, game.score);
        assertEquals(40, game.health);
        assertEquals(5, game.firePower);
        assertEquals(2, game.maxWeapon);
        // The loaded game reads sector 2's own script.
        assertEquals(6, game.levelTypes[1]);

        newGame("Reset game 1");
        assertEquals(1, game.worldNumber);
        assertEquals(0, game.score);

        // Slot 2 was never saved, so it loads as a new game from sector 1.
        newGame("Load game 2");
        assertEquals(1, game.worldNumber);
        assertEquals(0, game.score);
        assertEquals(50, game.health);
    }

    @Test
    public void aSaveThatTheFullStorageRefusesLeavesTheGameRunning() throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        // As when no record store could be opened since the start.
        game.recordStore = null;
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager phone = emulator.getRecordStoreManager();
        // Every call is passed on to the real manager except openRecordStore, which throws
        // RecordStoreFullException. InvocationTargetException is unwrapped, so the real manager's
        // own exceptions reach the game as they are.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) {
                        throw new RecordStoreFullException();
                    }
                    try {
                        return method.invoke(phone, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        resume();
        inject(-3, 5);
        waitUntil("sector 2 opens", 5000, () -> "sector Gortlex".equals(game.message));
        // Puts the real manager back for the tests that follow.
        emulator.setRecordStoreManager(phone);
    }
}
