/*
 * Goes through the title menu and the game menu. It checks pausing and Back, both ways to quit,
 * the status form, and the speed gauge with OK and Cancel. It also checks the sound setting
 * against a SoundPlayer that records track numbers, the player states when some effects failed to
 * load, the empty high score table and the three info forms.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends Harness {

    /**
     * The title menu with no game running.
     */
    static final String TITLE_MENU = "New game, High scores, Settings, Instructions, Game story, About";

    @Test
    public void rightSoftKeyOpensTheGameMenuWhoseBackResumes() throws Exception {
        newGame("Reset game 1");
        key(-7);
        waitUntil("the game menu", 3000, () -> current() instanceof javax.microedition.lcdui.List);
        // The game menu adds "Quit game" and "Game status" to the title menu's items.
        assertEquals("Quit game, Game status, High scores, Settings, Instructions, Game story, About", items());
        Thread.sleep(100);
        // The first sleep lets the last frame finish. After that, a frameTick that does not change
        // over 300 ms shows the game is paused.
        int tick = game.frameTick;
        Thread.sleep(300);
        assertEquals(tick, game.frameTick);
        command("Back");
        // Back resumes the game: the tick moves on and the sector is still 1.
        waitUntil("the game", 3000, () -> current() == game && game.frameTick > tick);
        assertEquals(1, game.worldNumber);
    }

    @Test
    public void quitGameAndTheQuitCommandEndTheGame() throws Exception {
        newGame("Reset game 1");
        key(-7);
        choose("Quit game");
        waitUntil("the title menu", 3000, () -> TITLE_MENU.equals(items()));
        assertFalse(game.levelStarted);

        newGame("Reset game 1");
        // "Quit" is a command on the game canvas itself.
        command("Quit");
        waitUntil("the title menu", 3000, () -> current() instanceof javax.microedition.lcdui.List && TITLE_MENU.equals(items()));
        assertFalse(game.levelStarted);
    }

    @Test
    public void gameStatusShowsTheRunningGame() throws Exception {
        newGame("Reset game 1");
        key(-7);
        // Written while the menu is on display. The status form reads them when it is chosen.
        game.worldNumber = 2;
        game.score = 4321;
        game.health = 33;
        game.ammo = 77;
        game.maxWeapon = 2;
        choose("Game status");
        waitFor("Game status");
        // A maxWeapon of 2 shows as guns level 3. The shield and ammo are shown against their
        // maximums of 50 and 100.
        assertEquals("Game status\nLevel: 2\nSector: Gortlex\nScore: 4321\nShield: 33 of 50\nAmmo: 77 of 100\n"
                + "Fire power: 3\nGuns level: 3\n", text());
        command("Back");
        waitUntil("the game menu", 3000, () -> current() instanceof javax.microedition.lcdui.List && items().startsWith("Quit game"));
        choose("Quit game");
    }

    @Test
    public void speedGaugeSetsTheGameSpeedOnOkOnly() throws Exception {
        toTitle();
        choose("Settings");
        choose("Speed");
        waitFor("Speed");
        Gauge gauge = (Gauge) ((Form) current()).get(0);
        assertEquals(game.gameSpeed, gauge.getValue());
        gauge.setValue(18);
        command("OK");
        assertEquals(18, game.gameSpeed);
        // Speed 18 gives a frame delay of 11. After Cancel, both values stay as they are.
        assertEquals(11, game.frameDelay);
        choose("Speed");
        waitFor("Speed");
        gauge.setValue(4);
        command("Cancel");
        assertEquals(18, game.gameSpeed);
        assertEquals(11, game.frameDelay);
        waitFor("Settings");
    }

    @Test
    public void soundOnPlaysTheEffectsAndOffSilencesThem() throws Exception {
        final ArrayList<Integer> tracks = new ArrayList<Integer>();
        // The subclass records each track number and plays nothing.
        midlet.sound = new SoundPlayer(Display.getDisplay(midlet)) {
            public void playTrack(int player) {
                tracks.add(player);
            }
        };
        toTitle();
        choose("Settings");
        waitFor("Settings");
        // Each sound item names the action it takes, so "Sound on" is offered while sound is off.
        assertEquals("Speed, Sound on", items());
        choose("Sound on");
        waitUntil("the setting", 3000, () -> "Speed, Sound off".equals(items()));
        assertEquals(1, game.soundEnabled);

        newGame("Reset game 1");
        inject(0);
        key(Canvas.KEY_NUM5);
        // The shot plays track 2 and the ammo pickup plays track 4.
        waitUntil("the shot's effect", 3000, () -> tracks.contains(2));
        GameTest.catchPickup(101);
        assertTrue(tracks.contains(4));

        toTitle();
        choose("Settings");
        choose("Sound off");
        waitUntil("the setting", 3000, () -> "Speed, Sound on".equals(items()));
        tracks.clear();
        newGame("Reset game 1");
        inject(0);
        key(Canvas.KEY_NUM5);
        waitUntil("the shot", 3000, () -> game.ammo == 99);
        // Gives any late effect 200 ms to show up before the test checks that none played.
        Thread.sleep(200);
        assertTrue(tracks.isEmpty());
    }

    @Test
    public void theLoadedEffectsPlayWhenALaterOneFailedToLoad() throws Exception {
        SoundPlayer sound = new SoundPlayer(Display.getDisplay(midlet));
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(sound);
        players[4] = players[5] = players[6] = null; // as the constructor leaves them when s5.mid fails to realize
        sound.playTrack(1);
        assertEquals(Player.STARTED, players[1].getState());
        sound.playTrack(5);
        // Playing track 5, whose player is null, still takes track 1's player from STARTED back to
        // PREFETCHED.
        assertEquals(Player.PREFETCHED, players[1].getState());
    }

    @Test
    public void highScoresShowNinePlaces() throws Exception {
        toTitle();
        choose("High scores");
        waitFor("High scores");
        String table = text();
        for (int place = 1; place <= 9; place++) {
            // Every one of the nine places shows nine dashes and a score of 0, and there is no
            // tenth place.
            assertTrue(table.contains(place + ". ---------\n    0\n"));
        }
        assertFalse(table.contains("10. "));
        command("Back");
        waitUntil("the title menu", 3000, () -> current() instanceof javax.microedition.lcdui.List && TITLE_MENU.equals(items()));
    }

    @Test
    public void infoFormsShowTheirTextsAndGoBack() throws Exception {
        // Each pair holds a menu item and a piece of text its form must contain.
        String[][] forms = {{"Instructions", "'5' to fire"}, {"Game story", "Cellona"}, {"About", "Andromeda v1.1"}};
        for (String[] form : forms) {
            toTitle();
            choose(form[0]);
            waitFor(form[0]);
            assertTrue(text().contains(form[1]));
            command("Back");
            waitUntil("the title menu", 3000, () -> current() instanceof javax.microedition.lcdui.List && TITLE_MENU.equals(items()));
        }
    }
}
