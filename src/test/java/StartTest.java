/*
 * Follows the start of a fresh instance. The loading runs on the game canvas until the logo
 * appears at load step 11. The logo stays for at least three seconds, and then the title menu
 * appears with the ship and boss images loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Harness {

    @Test
    public void loadingAndLogoLeadToTheTitleMenu() throws Exception {
        waitUntil("the loading screen", 3000, () -> current() == game);
        waitUntil("the logo", 5000, () -> game.showingLogo);
        assertEquals(11, game.loadStep);
        long logoShown = System.currentTimeMillis();
        waitUntil("the title menu", 6000, () -> game.loaded && current() instanceof javax.microedition.lcdui.List);
        // Measured from when the logo first appears, so this checks that the logo stays at least
        // three seconds.
        assertTrue(System.currentTimeMillis() - logoShown >= 3000);
        assertEquals("Andromeda", current().getTitle());
        assertEquals("New game, High scores, Settings, Instructions, Game story, About", items());
        assertNotNull(game.shipImage);
        assertNotNull(game.bossImage);
    }
}
