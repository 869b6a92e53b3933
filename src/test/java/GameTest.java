/*
 * Tests the running game in the emulator. It uses keys, level commands put in by Harness.inject,
 * and the private spawnEnemy, updateSlot and parseIntOrDefault methods reached by reflection. Most
 * tests freeze the game thread before writing its fields and resume it afterwards, so the game
 * loop and the test never write the same values at once. The cases cover the starting values, how
 * far the ship can move, shots, damage, pickups, enemy timing, switching guns, buying ammo and
 * reading the level script.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest extends Harness {

    @Test
    public void resetGameStartsSectorOne() throws Exception {
        newGame("Reset game 1");
        assertEquals(1, game.worldNumber);
        assertEquals(0, game.score);
        assertEquals(50, game.health);
        assertEquals(50, game.maxHealth);
        assertEquals(100, game.ammo);
        assertEquals(100, game.maxAmmo);
        assertEquals(3, game.firePower);
        assertEquals(0, game.maxWeapon);
        assertEquals("sector Bestion", game.message);
        assertEquals("Enter", midlet.texts.getMessage(game.messageKey));
        // Enemies come from sector one's own script, with no injected command.
        waitUntil("enemies", 5000, () -> game.activeEnemies > 0);
    }

    @Test
    public void keysMoveTheShipInsideTheField() throws Exception {
        newGame("Reset game 1");
        inject(0);
        // After the ship reaches an edge, the sleep gives the game more frames so the test can
        // show it stays there.
        hold(Canvas.KEY_NUM4, () -> game.shipX == 0);
        Thread.sleep(200);
        assertEquals(0, game.shipX);
        hold(Canvas.KEY_NUM6, () -> game.shipX == 104);
        Thread.sleep(200);
        assertEquals(104, game.shipX);
        int y = game.shipY;
        hold(Canvas.KEY_NUM2, () -> game.shipY < y);
        // 122 is the lowest y the ship reaches.
        hold(Canvas.KEY_NUM8, () -> game.shipY == 122);
    }

    /**
     * Holds the key until the condition is true and then releases it. If the wait times out, the
     * assertion error is thrown before the release.
     */
    private static void hold(int keyCode, java.util.concurrent.Callable<Boolean> until) throws Exception {
        game.keyPressed(keyCode);
        waitUntil("key " + keyCode, 5000, until);
        game.keyReleased(keyCode);
    }

    @Test
    public void aShotUsesAmmoAndDestroysAnEnemyForItsScore() throws Exception {
        newGame("Reset game 1");
        // Command 1 puts one enemy on the cleared field.
        inject(1);
        waitUntil("the enemy", 3000, () -> game.activeEnemies == 1);
        freeze();
        // freeSlot is the slot of the enemy just placed. With the ship under it on the bottom row,
        // a shot fired straight up meets it.
        game.shipX = game.slotX[game.freeSlot];
        game.shipY = 122;
        int score = game.score;
        resume();
        key(Canvas.KEY_NUM5);
        waitUntil("the shot", 3000, () -> game.ammo == 99);
        waitUntil("the hit", 3000, () -> game.activeEnemies == 0);
        // Destroying this enemy is worth 10 points.
        assertEquals(score + 10, game.score);
    }

    @Test
    public void enemyShotsAndRamsLowerTheShield() throws Exception {
        newGame("Reset game 1");
        // After command 113, slot 0 holds the shooter. Its shots take 2 each, so the loss from 50
        // is even.
        inject(113);
        waitUntil("a shot to hit", 5000, () -> game.health < 50);
        assertEquals(113, game.slotType[0]);
        assertEquals(0, (50 - game.health) % 2);

        inject(1);
        waitUntil("the enemy", 3000, () -> game.activeEnemies == 1);
        freeze();
        game.shipX = game.slotX[game.freeSlot];
        int health = game.health;
        resume();
        // Ramming costs at least 3 shield.
        waitUntil("the ram", 5000, () -> game.health <= health - 3);
    }

    @Test
    public void caughtPickupsApply() throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        // A shield of 10 leaves room under the maximum of 50, so the pickup's full gain shows: 10
        // becomes 36.
        game.health = 10;
        resume();
        catchPickup(100);
        assertEquals(36, game.health);
        catchPickup(101);
        // Ammo already at its maximum of 100 stays at 100. From 10, the same pickup adds 35 and
        // gives 45.
        assertEquals(100, game.ammo);
        game.ammo = 10;
        catchPickup(101);
        assertEquals(45, game.ammo);
        catchPickup(102);
        assertEquals(1, game.maxWeapon);
        assertEquals(1, game.weapon);
        int score = game.score;
        catchPickup(103);
        // The score pickup adds a whole number of hundreds, from 100 to 500.
        assertTrue(game.score - score >= 100 && game.score - score <= 500 && game.score % 100 == score % 100);
        catchPickup(104);
        assertEquals(4, game.firePower);
        catchPickup(105);
        assertEquals(60, game.maxHealth);
        // The maximum rises from 50 to 60, and the shield rises by 10, from 36 to 46.
        assertEquals(46, game.health);
        catchPickup(106);
        assertEquals(150, game.maxAmmo);
        // The maximum ammo goes from 100 to 150, and the ammo rises by 50, from 45 to 95.
        assertEquals(95, game.ammo);
        assertEquals("Ammo upgraded", game.message);
    }

    /**
     * Waits for the injected pickup, puts the ship at the pickup's x on row 0, and waits until the
     * pickup is gone.
     */
    static void catchPickup(int levelCommand) throws Exception {
        inject(levelCommand);
        waitUntil("the pickup", 3000, () -> game.pickupActive);
        freeze();
        game.shipX = game.pickupX;
        game.shipY = 0;
        resume();
        waitUntil("the catch", 3000, () -> !game.pickupActive);
    }

    @Test
    public void enemiesKeepToTheirSchedules() throws Exception {
        newGame("Reset game 1");
        // Type 34 counts down from 140 and fires at 135, on its sixth frame.
        int slot = spawn(34);
        step(slot, 6);
        // inject cleared the bullet count, so exactly one shot has been fired.
        assertEquals(1, game.enemyBulletCount);

        // Type 12 turns toward the ship by 1 every sixth frame, up to 2.
        slot = spawn(12);
        game.slotX[slot] = 10;
        game.shipX = 100;
        step(slot, 6);
        // The ship is to the right (100 against 10), so the velocity goes up by 1.
        assertEquals(1, game.slotVelX[slot]);
        step(slot, 12);
        // Twelve more frames bring two more turns, but the velocity stops at 2.
        assertEquals(2, game.slotVelX[slot]);
        game.shipX = 0;
        step(slot, 6);
        // With the ship now at x 0, one turn brings the velocity back down to 1.
        assertEquals(1, game.slotVelX[slot]);
        // spawn left the game frozen.
        resume();
    }

    // Places an enemy of this type on a cleared field and holds the game.
    static int spawn(int enemyType) throws Exception {
        inject(0);
        freeze();
        Method spawnEnemy = ShooterCanvas.class.getDeclaredMethod("spawnEnemy", int.class);
        spawnEnemy.setAccessible(true);
        spawnEnemy.invoke(game, enemyType);
        // The tests read freeSlot as the slot that spawnEnemy just filled.
        return game.freeSlot;
    }

    // Runs this many frames of the enemy's movement.
    static void step(int slot, int frames) throws Exception {
        Method updateSlot = ShooterCanvas.class.getDeclaredMethod("updateSlot", int.class);
        updateSlot.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            // The game thread is paused, so each call from the test thread moves the enemy by
            // exactly one frame.
            updateSlot.invoke(game, slot);
        }
    }

    @Test
    public void gunKeyCyclesThroughTheUnlockedGuns() throws Exception {
        newGame("Reset game 1");
        catchPickup(102);
        assertEquals(1, game.weapon);
        // With guns 0 and 1 unlocked, each press of 0 moves to the next gun and wraps: 1, then 0,
        // then 1.
        key(Canvas.KEY_NUM0);
        waitUntil("gun 0", 3000, () -> game.weapon == 0);
        key(Canvas.KEY_NUM0);
        waitUntil("gun 1", 3000, () -> game.weapon == 1);
        key(Canvas.KEY_NUM5);
        // Gun 1 puts two shots on the field from one press.
        waitUntil("two shots", 3000, () -> game.activeShots == 2);
    }

    @Test
    public void outOfAmmoBuysAHundredForFiveThousandPoints() throws Exception {
        newGame("Reset game 1");
        inject(0);
        freeze();
        game.ammo = 1;
        // A score of 6000 covers the 5000-point price, so the empty gun buys 100 ammo and leaves
        // 1000 points.
        game.score = 6000;
        resume();
        key(Canvas.KEY_NUM5);
        waitUntil("the purchase", 3000, () -> game.score == 1000);
        assertEquals(100, game.ammo);
        assertEquals("Ammo +100", game.message);

        freeze();
        game.ammo = 1;
        resume();
        key(Canvas.KEY_NUM5);
        waitUntil("the last shot", 3000, () -> game.ammo == 0);
        assertEquals("Ammo - bye, bye!", game.message);
        // At 1000 points nothing can be bought, so the ammo reaches 0 and the score is untouched.
        assertEquals(1000, game.score);
    }

    @Test
    public void levelReaderSplitsCommandsFromDelaysAtTheStar() throws Exception {
        newGame("Reset game 1");
        // Sector one's script as read at the start of the game: the commands are in levelTypes and
        // their delays in levelTimes.
        assertEquals(-2, game.levelTypes[0]);
        assertEquals(1, game.levelTypes[1]);
        assertEquals(-3, game.levelTypes[21]);
        assertEquals(60, game.levelTimes[0]);
        assertEquals(60, game.levelTimes[21]);
        Method parse = ShooterCanvas.class.getDeclaredMethod("parseIntOrDefault", String.class);
        parse.setAccessible(true);
        assertEquals(110, parse.invoke(game, "110"));
        // "1l0" is not a number, so the parser falls back to -127.
        assertEquals(-127, parse.invoke(game, "1l0"));
    }
}
