/*
 * Drives a game through the end of sector six into the final sector's boss, then checks the
 * ending. Two waits gate the steps: the boss in slot 0 of sector 7, and then message key 11. After
 * the wait, the test destroys the boss, checks the bonus and the ending texts, and waits for the
 * name entry form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest extends Harness {

    @Test
    public void beatingTheLastBossCompletesTheMission() throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        // Sector six and a shield of 1000 let the -3 command lead to sector 7, and the ship lives
        // through the boss fight.
        game.worldNumber = 6;
        game.health = 1000;
        resume();
        inject(-3, 5);
        waitUntil("the final boss", 10000, () -> game.worldNumber == 7 && game.slotType[0] == 120);
        // A boss with 1 health falls to the first shot that hits it.
        game.slotHealth[0] = 1;
        while (game.slotType[0] == 120) {
            // Keeps the ship under the boss at its x plus 8, held to the 0..104 range the ship can
            // take. A boss at x 100 gives 108, which is held to 104.
            game.shipX = Math.max(0, Math.min(104, game.slotX[0] + 8));
            key(Canvas.KEY_NUM5);
            Thread.sleep(20);
        }
        int score = game.score;
        waitUntil("the ending", 15000, () -> game.messageKey == 11);
        // The only score change between the kill and the ending is a bonus of 20000.
        assertEquals(score + 20000, game.score);
        assertEquals("WELL DONE !!!", midlet.texts.getMessage(game.messageKey));
        assertEquals("The Xeorg are destroyed!", game.message);
        assertEquals("Mission completed!", midlet.texts.getMessage(game.messageKey + 1));
        waitUntil("the name entry", 5000, () -> "Well done!!!".equals(current().getTitle()));
    }
}
