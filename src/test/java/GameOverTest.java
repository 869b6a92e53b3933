/*
 * Loses two games whose scores place, and checks the name entry form, the stored record, the
 * scores in memory and the High scores screen. It then checks that a new game starts with a fresh
 * shield and score. loseWith sets the score, empties the shield, waits for the death sequence and
 * the "Well done!!!" form, and checks which place the form names. It then types the name, confirms
 * with OK, and waits for the name to show up at that place in the table.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GameOverTest extends Harness {

    @Test
    public void aPlacingScoreGoesIntoTheHighScores() throws Exception {
        loseWith(777, "ACE", 0);
        waitUntil("the game over screen", 3000, () -> current() == game);
        assertEquals("GAME OVER", midlet.texts.getMessage(game.messageKey));
        byte[] table = record("AndromedaRec");
        // Names are stored padded with spaces to nine bytes.
        assertEquals("ACE      ", new String(table, 0, 9));
        // The score is stored low byte first: 777 = 9 + 3 × 256, so bytes 9 and 10 hold 9 and 3.
        assertEquals(777, (table[9] & 255) | (table[10] & 255) << 8);
        assertEquals(game.gameSpeed, table[9 * 13]);

        // 500 is below 777, so it takes the second place, and an empty name stays empty.
        loseWith(500, "", 1);
        assertEquals("ACE", game.highScoreNames[0]);
        assertEquals(777, game.highScores[0]);
        assertEquals("", game.highScoreNames[1]);
        assertEquals(500, game.highScores[1]);
        assertEquals(0, game.highScores[2]);

        // Key -7 leaves the game over screen for the game menu.
        key(-7);
        choose("High scores");
        waitUntil("the table", 3000, () -> current() instanceof Form);
        // An empty name shows as blank, while a place never won shows nine dashes and a score of
        // 0.
        assertTrue(text().startsWith("High scores\n1. ACE\n    777\n\n2. \n    500\n\n3. ---------\n    0"));
        command("Back");
        newGame("Reset game 1");
        assertEquals(50, game.health);
        assertEquals(0, game.score);
    }

    private static void loseWith(int score, String name, int place) throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        game.score = score;
        game.health = 0;
        resume();
        waitUntil("the explosion", 3000, () -> game.deathSequence);
        waitUntil("the name entry", 5000, () -> current() instanceof Form && current().getTitle().equals("Well done!!!"));
        // place is zero-based, while the form counts from 1.
        assertEquals("You beat " + (place + 1) + ". score!", ((StringItem) ((Form) current()).get(0)).getText());
        ((TextField) ((Form) current()).get(1)).setString(name);
        command("OK");
        waitUntil("the name in the table", 3000, () -> name.equals(game.highScoreNames[place]));
    }
}
