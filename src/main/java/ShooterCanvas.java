/*
 * Runs a vertical space shooter on a fixed 176 by 208 off-screen buffer, which paint copies
 * centered onto the screen. A loading thread reads images, high scores and settings and shows the
 * logo. It then starts a timer thread that notifies the canvas every frameDelay milliseconds, and
 * goes on to run the game loop itself. Each frame moves the ship from key flags, runs level
 * commands read from a levelN.txt file at their scheduled frames, updates five enemy slots driven
 * by byte path tables, both shot pools and one pickup, and redraws the whole buffer. Progress is
 * saved to two slots in one record store; high scores and settings go to another.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Three threads touch this object: mainThread loads and then plays, timerThread paces frames, and
 * the platform's event thread calls keyPressed, keyReleased, hideNotify and paint. They share
 * plain fields. Only paused, exitRequested and pendingSaveAction are volatile, and those three are
 * the flags that the busy-wait loops spin on.
 */
public class ShooterCanvas extends Canvas implements Runnable {

    // Set to true once a high-score name has been entered.
    boolean nameConfirmed = true;
    // Cleared on shutdown.
    private Command menuCommand;
    // Off-screen image used as the game frame buffer.
    private Image backBuffer;
    // Graphics context of backBuffer, used by all drawing code.
    private Graphics bufferGraphics;
    // Width of the game frame buffer in pixels.
    private int bufferWidth;
    // Height of the game frame buffer in pixels.
    private int bufferHeight;
    // Horizontal center of the game buffer in pixels.
    private int centerX;
    // Physical screen width returned by the platform.
    private int screenWidth;
    // Physical screen height returned by the platform.
    private int screenHeight;
    // X offset that centers the buffer inside the physical screen.
    private int offsetX;
    // Y offset that centers the buffer inside the physical screen.
    private int offsetY;
    // Device colour capability passed in from Andromeda; above 2 draws in colour.
    private int colorLevel;
    // True after the assets have been loaded and the logo has been shown.
    public boolean loaded;
    // Record store reused while reading and writing records.
    RecordStore recordStore = null;
    // True after the save record has been read once.
    boolean saveLoaded = false;
    // Serialized bytes of the current save slot.
    byte[] saveData;
    // Save record holding both save slots.
    byte[] fileBuffer;
    // Read/write cursor used by the save serialization helpers.
    int saveOffset;
    // Set when the logo screen should be left early.
    volatile boolean exitRequested = false;
    // True while the player is entering a high-score name.
    boolean nameInputMode = false;
    // Loading step counter, from 0 through 10.
    int loadStep = 0;
    /**
     * Soft-key commands are built in the constructor with labels from midlet.texts; exit and pause
     * both use type EXIT with priority 1.
     */
    Command exitCommand;
    Command selectCommand;
    Command pauseCommand;
    /**
     * The Display is handed in by the constructor and kept for the canvas.
     */
    Display display;
    // Sprite sheet with the player ship, enemies and explosion frames.
    Image shipImage;
    // Sprite sheet of the final boss.
    Image bossImage;
    // Sprite sheet of the pickup icons.
    Image itemsImage;
    // Player shot sprite.
    Image bulletImage;
    // Enemy shot sprite.
    Image enemyBulletImage;
    // Backdrop shown in worlds 1 and 7.
    Image backdropImage;
    /**
     * Loaded from il.png and id.png at loading step 6.
     */
    Image iconAImage;
    Image iconBImage;
    // Left end of the health gauge.
    Image healthGaugeLeftImage;
    // Right end of the health gauge.
    Image healthGaugeRightImage;
    // Left end of the shot gauge.
    Image shotGaugeLeftImage;
    // Right end of the shot gauge.
    Image shotGaugeRightImage;
    // Backdrop shown in world 3.
    Image galaxy1Image;
    // Backdrop shown in world 5.
    Image galaxy3Image;
    // Digit images cut from the number sprite sheet.
    Image[] digitImages = new Image[10];
    // Logo shown after loading; its presence also ends the loading loop.
    Image logoImage;
    // Weapon and hit icons cut from the fire sprite sheet.
    Image[] flameImages = new Image[7];
    // Star images loaded from stars.png and stars2.png.
    Image[] starImages = new Image[9];
    /**
     * Small plain system font, set on the back buffer; drawMessage and paint also use it to
     * measure strings for centering.
     */
    Font font;
    // Pixel height of the active font.
    int fontHeight;
    // Thread that loads the assets and then runs the game loop.
    Thread mainThread;
    // Thread that wakes the game loop once per frame.
    Thread timerThread;
    // Milliseconds between frames, derived from the game speed.
    int frameDelay;
    // Game loop state; 2 while playing, 9 when shutting down.
    int gameState;
    /**
     * Direction flags: keyPressed sets them, keyReleased clears them, and playLoop moves the ship
     * 4 units per frame for each flag that is held.
     */
    boolean moveLeft = false;
    boolean moveRight = false;
    boolean moveUp = false;
    boolean moveDown = false;
    /**
     * playLoop consumes this once per frame, so holding the key does not repeat fire; each press
     * gives one volley.
     */
    boolean fireRequested = false;
    // Set when the player asks to cycle through the unlocked weapons.
    boolean cycleRequested = false;
    // Last numeric key pressed while entering a high-score name.
    int lastKey;
    /**
     * Seeded from the clock, so spawn positions differ from run to run; randomInt draws all game
     * randomness from this source.
     */
    Random random = new Random(System.currentTimeMillis());
    // Saved game speed setting.
    byte gameSpeed = 18;
    // Saved sound setting; 1 plays sound effects.
    byte soundEnabled = 0;
    // Saved vibration setting; 1 vibrates on hits.
    byte vibrateEnabled = 0;
    // Saved light setting; 1 keeps the light off.
    byte lightOff = 1;
    // Unused.
    byte spareByte;
    // Player ship position in game units.
    int shipX;
    /**
     * Game units convert to buffer pixels by multiplying by 3/2, so a shipY of 122 is drawn at
     * pixel row 183.
     */
    int shipY;
    // Scroll speed of the star field.
    int scrollSpeed;
    // Reset to zero when a save slot is loaded.
    int loadBase;
    // True for one frame after the ship was hit.
    boolean shipFlash;
    // Set after the final boss has been beaten to run the ending.
    boolean endingPending;
    // Current world number, starting at 1.
    byte worldNumber = 0;
    // Two-frame animation counter of the player ship.
    int animFrame = 0;
    /**
     * Besides kills and pickups, the score is spent 5000 at a time to refill ammo. It is stored as
     * four bytes both in saves and in the high-score table.
     */
    int score = 0;
    // Ammunition left for the player's shots.
    int ammo = 1;
    /**
     * Clamped at 0. Reaching 0 starts the death sequence in playLoop, and while it is 0 enemies
     * cannot add shots and pickups have no effect.
     */
    int health = 1;
    // Highest weapon level unlocked, from 0 through 4.
    byte maxWeapon;
    // Current weapon level.
    byte weapon;
    /**
     * Caps for ammo and health. resetGame starts them at 100 and 50; the upgrade pickups raise
     * them by 50 up to 500 and by 10 up to 100.
     */
    int maxAmmo;
    int maxHealth;
    // Number of player shot slots.
    int firePower;
    // Explosion animation frame and timer for the death sequence.
    int explosionFrame;
    /**
     * Counts down from 6 in renderFrame; once it drops below zero, the explosion restarts at frame
     * 36.
     */
    int explosionTimer;
    // Falling pickup position, speed, animation frame and type.
    int pickupX;
    /**
     * Pickup position and fall speed are in game units. The pickup type is an even row index on
     * the items sheet, and pickupFrame adds 0 or 1 to pick one of its two frames.
     */
    int pickupY;
    int pickupSpeed;
    int pickupFrame = 0;
    int pickupType = 0;
    /**
     * Only one pickup exists at a time; a new pickup command overwrites one that is still falling.
     */
    boolean pickupActive = false;
    // Popup message state.
    boolean messageVisible = false;
    /**
     * This middle line is drawn by drawMessage between a header and a footer, both chosen by
     * messageKey.
     */
    String message;
    /**
     * Frames left before the message hides. A value of -1 keeps it on screen indefinitely, because
     * drawMessage only counts down positive values.
     */
    int messageTimer;
    /**
     * Selects header text messageKey and footer text messageKey+1. Key 5 marks the end-of-world
     * message, which changes the world when its timer expires.
     */
    byte messageKey;
    // Size of an enemy in game units.
    int enemySize = 16;
    // Size of an enemy frame in pixels.
    int spriteSize = 24;
    /**
     * Side of the ship's square collision box in game units. It is used against enemies, enemy
     * shots and pickups, and when aiming enemy shots.
     */
    static final int HITBOX_SIZE = 16;
    // Size of a player ship frame in pixels.
    int shipFrameSize = 24;
    /**
     * Fixed pool sizes: 30 stars, 5 enemy slots, and 10 entries each for player shots and enemy
     * shots.
     */
    static final int STAR_COUNT = 30;
    static final int SLOT_COUNT = 5;
    static final int SHOT_COUNT = 10;
    // Star positions, depth classes and images for the scrolling background.
    int[] starX = new int[STAR_COUNT];
    int[] starY = new int[STAR_COUNT];
    byte[] starSpeedClass = new byte[STAR_COUNT];
    byte[] starFrame = new byte[STAR_COUNT];
    int[] grayShades = new int[]{0x888888, 0xaaaaaa, 0xcccccc};
    // Type id of each enemy slot, or 0 when the slot is free.
    byte[] slotType = new byte[SLOT_COUNT];
    int[] slotStage = new int[SLOT_COUNT];
    // Sprite frame of each enemy slot.
    int[] slotFrame = new int[SLOT_COUNT];
    /**
     * Enemy position and per-frame velocity in game units; updateSlot adds the velocity after the
     * behaviour code has changed it.
     */
    int[] slotX = new int[SLOT_COUNT];
    int[] slotY = new int[SLOT_COUNT];
    int[] slotVelX = new int[SLOT_COUNT];
    int[] slotVelY = new int[SLOT_COUNT];
    // Frames left in the current path step.
    int[] slotTimer = new int[SLOT_COUNT];
    // Movement phase of the current path step.
    byte[] slotPhase = new byte[SLOT_COUNT];
    // Offset into the slot's path table.
    byte[] slotPattern = new byte[SLOT_COUNT];
    /**
     * Hits left. A shot that brings it to 0 turns the slot into explosion type 99. It is stored as
     * a byte, so spawn values stay below 128; the largest used is 70.
     */
    byte[] slotHealth = new byte[SLOT_COUNT];
    // Points awarded when the enemy is destroyed.
    byte[] slotScore = new byte[SLOT_COUNT];
    // True for one frame after the enemy was hit.
    boolean[] slotHit = new boolean[SLOT_COUNT];
    // Slot chosen by the last spawn.
    int freeSlot;
    // Number of occupied enemy slots.
    byte activeEnemies;
    // X position of the last spawned enemy.
    int lastSpawnX = 0;
    // Player shot positions and vertical velocities; y is -100 for a free slot.
    int[] shotX = new int[SHOT_COUNT];
    int[] shotY = new int[SHOT_COUNT];
    /**
     * The vertical speed is -4 for shots flying up, or +4 for shots spawned below the ship's
     * middle.
     */
    int[] shotVelY = new int[SHOT_COUNT];
    // Number of player shots in flight.
    int activeShots;
    // First muzzle offset for each weapon level.
    byte[] spawnIndexTable = new byte[]{0, 1, 3, 6, 9};
    // Extra shots per trigger press for each weapon level.
    byte[] extraShotsPerTrigger = new byte[]{0, 1, 2, 2, 3};
    // Muzzle offsets of the player shots.
    byte[] spawnDX = new byte[]{8, 3, 13, 2, 13, 8, 8, 3, 13, 8, 3, 13, 8};
    byte[] spawnDY = new byte[]{0, 6, 6, 6, 6, 16, 0, 6, 6, 0, 6, 6, 16};
    // Enemy shot positions and velocities.
    int[] enemyBulletX = new int[SHOT_COUNT];
    int[] enemyBulletY = new int[SHOT_COUNT];
    int[] enemyBulletDX = new int[SHOT_COUNT];
    int[] enemyBulletDY = new int[SHOT_COUNT];
    /**
     * Live enemy shots are packed into indexes 0 to enemyBulletCount-1; removing one moves the
     * last live shot into its place.
     */
    int enemyBulletCount;
    // Enemy path tables: pairs of movement phase and duration.
    byte[] zigzagPath = new byte[]{4, 10, 9, 0, 4, 10, 1, 5, 4, 10, 9, 0, 1, 5, 2, 5, 1, 5, 2, 5, 1, 5, 4, 5, 9, 0, 1, 5, 3, 20, 10, 50};
    /**
     * diagonalPath ends with phase 10, homing fall, for 50 frames. Like the other tables, it is
     * read two bytes at a time from the slot's slotPattern offset.
     */
    byte[] diagonalPath = new byte[]{7, 15, 4, 13, 8, 10, 3, 10, 6, 15, 2, 10, 5, 5, 1, 10, 2, 2, 8, 1, 7, 1, 8, 1, 7, 1, 10, 50};
    byte[] loopPath = new byte[]{4, 5, 19, 1, 18, 4, 18, 4, 17, 1, 20, 4, 20, 4, 16, 1, 18, 4, 18, 4, 17, 1, 20, 4, 20, 4, 10, 50};
    byte[] bossPath = new byte[]{18, 2, 18, 8, 18, 1, 18, 4, 18, 4, 17, 1, 20, 4, 20, 4, 16, 1, 18, 4, 18, 4, 17, 1, 20, 4, 20, 4, 16, 1, 11, 6};
    byte[] sweepPath = new byte[]{4, 10, 9, 0, 4, 10, 9, 0, 2, 10, 11, 0};
    byte[] arcPath = new byte[]{4, 25, 1, 20, 3, 42, 2, 20, 1, 20, 11, 0};
    /**
     * The final pair, 11 and 4, loops back to offset 4, so the enemy keeps alternating between the
     * right and left moves after the opening drop.
     */
    byte[] divePath = new byte[]{4, 20, 1, 20, 3, 44, 1, 43, 11, 4};
    byte[] spiralPath = new byte[]{4, 12, 3, 5, 8, 10, 4, 10, 7, 10, 1, 12, 5, 10, 2, 10, 6, 10, 3, 5, 11, 2};
    /**
     * Ends with phase 100, which removes the enemy once the three strafing sweeps are done.
     */
    byte[] strafePath = new byte[]{5, 11, 7, 9, 5, 11, 7, 9, 5, 11, 7, 9, 100, 0};
    byte[] swayPath = new byte[]{5, 15, 7, 15, 5, 15, 7, 15, 8, 15, 6, 15, 8, 15, 6, 15, 5, 14, 11, 2};
    byte[] hoverPath = new byte[]{4, 20, 1, 13, 8, 30, 2, 30, 7, 30, 2, 30, 11, 4};
    byte[] wavePath = new byte[]{2, 10, 5, 10, 6, 5, 5, 10, 2, 5, 7, 5, 8, 5, 6, 5, 5, 5, 3, 15, 4, 5, 7, 10, 6, 4, 8, 4, 7, 4, 5, 4, 5, 5, 11, 8};
    byte[] circlePath = new byte[]{4, 10, 8, 6, 1, 5, 8, 6, 6, 4, 8, 4, 6, 4, 2, 5, 5, 5, 1, 4, 7, 4, 5, 4, 1, 4, 11, 0};
    byte[] swirlPath = new byte[]{4, 15, 22, 50, 1, 10, 22, 30, 3, 8, 22, 20, 3, 10, 4, 20, 5, 20, 22, 25, 4, 20, 6, 20, 22, 20, 7, 10, 8, 10, 1, 8, 2, 15, 22, 45, 5, 2, 6, 2, 11, 2};
    byte[] retreatPath = new byte[]{18, 15, 18, 2, 18, 2, 16, 1, 20, 5, 20, 5, 20, 5, 20, 5, 16, 1, 18, 5, 18, 5, 18, 25, 16, 1, 17, 1, 20, 30, 20, 20, 10, 50};
    byte[] crossPath = new byte[]{4, 10, 13, 0, 14, 2, 12, 5, 12, 5, 12, 5, 17, 1, 13, 5, 13, 5, 13, 5, 16, 1, 13, 5, 13, 5, 13, 5, 17, 1, 12, 5, 12, 5, 12, 5, 11, 6};
    byte[] sinePath = new byte[]{4, 10, 14, 2, 12, 5, 12, 5, 12, 5, 12, 5, 16, 1, 12, 5, 12, 5, 12, 5, 12, 5, 10, 50};
    byte[] stepPath = new byte[]{4, 10, 14, 1, 12, 5, 12, 5, 12, 5, 16, 1, 12, 5, 12, 5, 12, 5, 16, 1, 12, 5, 12, 5, 12, 5, 16, 1, 12, 5, 12, 5, 12, 5, 16, 1, 17, 1, 11, 4};
    /**
     * Phase 1 moves sideways for 68 frames, then phase 100 clears the slot.
     */
    byte[] dropPath = new byte[]{1, 68, 100, 0};
    byte[] slidePath = new byte[]{1, 68, 100, 0};
    /**
     * Phase 19 twice speeds up the sideways motion away from zero before phase 100 removes the
     * enemy.
     */
    byte[] burstPath = new byte[]{1, 10, 19, 5, 19, 5, 100, 0};
    // Aimed shot directions, five entries per quadrant.
    byte[] aimDeltaX = new byte[]{-4, -4, -3, -2, 0, 0, 2, 3, 4, 4, -4, -4, -3, -2, 0, 0, 2, 3, 4, 4};
    /**
     * Index quadrant*5+k. Entries 0-4 sweep from left round to down, 5-9 from down to right, 10-14
     * from left to up, and 15-19 from up to right, with speeds of up to 4 units per axis.
     */
    byte[] aimDeltaY = new byte[]{0, 2, 3, 4, 4, 4, 4, 3, 2, 0, 0, -2, -3, -4, -4, -4, -4, -3, -2, 0};
    // Entries parsed from levelN.txt: enemy ids or negative event commands.
    byte[] levelTypes = new byte[350];
    // Entries parsed from levelN.txt: delays paired with each level command.
    int[] levelTimes = new int[350];
    // Level command being executed.
    byte levelCommand;
    // Frame count after which the next level command runs.
    int nextEventTime;
    // Frames since the last level command.
    int eventCountdown;
    // Index of the next level command.
    int levelIndex = 0;
    // True while the death or ending sequence runs.
    boolean deathSequence = false;
    // True while the game is paused by the midlet.
    volatile boolean paused = false;
    // Tells the midlet whether the game may be resumed.
    boolean resumeAllowed = true;
    // Set once a game has been started.
    boolean levelStarted = false;
    // True while the logo is shown.
    boolean showingLogo = false;
    // Creation time in milliseconds.
    long startTime;
    // When positive, milliseconds after startTime after which paint hides the game.
    int trialDelay = 0;
    /**
     * The owning midlet supplies texts, sound and pauseApp, and its static fields carry speed and
     * the paused flag.
     */
    Andromeda midlet;
    // Offset of the active slot inside the save record.
    int saveSlotOffset;
    // Save slot action requested while paused, or 0.
    volatile int pendingSaveAction = 0;
    // High-score names and scores.
    String[] highScoreNames = new String[9];
    /**
     * Nine entries in descending order. loadHighScores fills both arrays from highScoreData, and
     * recordHighScore inserts into them and shifts the rest down.
     */
    int[] highScores = new int[9];
    // Name entered for a new high score.
    String nameBuffer = "ss";
    // Serialized high scores followed by the settings bytes.
    byte[] highScoreData;
    /**
     * Once set, loadHighScores skips the record store and rebuilds the arrays from the bytes
     * already in highScoreData.
     */
    boolean highScoresLoaded = false;
    // Frame counter used for animation and backdrops.
    int frameTick = 0;

    // Counts completed loops of the enemies that follow bossPath.
    int formationLoops = 0;

    /**
     * The platform calls this when the canvas is hidden. It asks the midlet to pause only when the
     * game is not already paused.
     */
    protected void hideNotify() {
        if (midlet != null && paused == false)
            midlet.pauseApp();
    }

    /**
     * Sets up commands, font, timing and the back buffer, then starts the thread that executes
     * run(). The thread is started last, so loadAssets finds every buffer and field already set.
     */
    public ShooterCanvas(int colorCount, Display d, Andromeda midlet) {
        setFullScreenMode(true);
        Calendar cal = Calendar.getInstance();
        Date dat = cal.getTime();
        startTime = dat.getTime();
        colorLevel = colorCount;
        display = d;
        this.midlet = midlet;
        exitCommand = new Command(this.midlet.texts.getButtonLabel(0), Command.EXIT, 1);
        pauseCommand = new Command(this.midlet.texts.getButtonLabel(1), Command.EXIT, 1);
        selectCommand = new Command(this.midlet.texts.getButtonLabel(2), Command.SCREEN, 3);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // The speed comes from the midlet's static setting for now. loadHighScores later replaces
        // it with the saved value and recomputes the delay.
        gameSpeed = (byte) Andromeda.speed;
        computeFrameDelay();
        applyLightSetting();

        // Each slot is 17 bytes: three shorts, a world byte, an int score, two shorts, the weapon
        // byte and an end marker. fileBuffer holds two slots back to back, 34 bytes in all.
        saveData = new byte[17];
        fileBuffer = new byte[2 * saveData.length];
        // Nine 13-byte high-score entries (9 name bytes and a 4-byte score) plus 4 settings bytes,
        // 121 bytes in total.
        highScoreData = new byte[13 * 9 + 4];
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < highScoreData.length; i++) {
            highScoreData[i] = 0;
        }

        // All game drawing targets this fixed 176 by 208 buffer whatever the screen size; game
        // units map onto it at a 3/2 scale.
        bufferWidth = 176;
        bufferHeight = 208;

        centerX = bufferWidth / 2;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The offsets center the buffer: on a 240 by 320 screen they are 32 and 56. On a screen
        // smaller than the buffer they become negative and the buffer's edges fall outside the
        // screen.
        offsetX = (screenWidth - bufferWidth) >> 1;
        offsetY = (screenHeight - bufferHeight) >> 1;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
        // Sprite drawing narrows this clip for each sprite, so the game code resets it to the full
        // buffer before full-screen fills.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.setFont(font);
        // The same Runnable drives both threads; run tells them apart by comparing the current
        // thread with timerThread.
        mainThread = new Thread(this);

        mainThread.start();
    }

// Loads the images and saved settings while drawing the progress bar, then shows the logo.
    private void loadAssets() {
        // Runs its body only once. The timer thread also enters run and calls this method, but
        // loaded is already true by then.
        if (loaded == false) {
            if (colorLevel > 2) {
                bufferGraphics.setColor(0xffffff);
            } else {
                bufferGraphics.setGrayScale(255);
            }
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

            try {
                // Each pass does the work for the current loadStep, then advances the step,
                // redraws the bar and sleeps 16 ms, so the screen updates between steps; pass 0
                // only draws the bar. The loop ends when step 10 has created logoImage, or at the
                // first exception, which the outer catches swallow.
                while (logoImage == null) {
                    if (loadStep == 1) {
                        Image sheet = Image.createImage("/pics/numbers.png");


                        // Cuts ten 5 by 7 digit images from a vertical strip by drawing the whole
                        // sheet shifted up 7 pixels per digit; digit 3, for example, draws the
                        // sheet at y -21.
                        for (int i = 0; i < 10; i++) {
                            digitImages[i] = Image.createImage(5, 7);
                            digitImages[i].getGraphics().drawImage(sheet, 0, -i * 7, Graphics.LEFT | Graphics.TOP);
                        }


                        sheet = null;
                    }
                    if (loadStep == 2) {
                        shipImage = Image.createImage("/pics/ship.png");

                    }
                    if (loadStep == 3) {
                        itemsImage = Image.createImage("/pics/items.png");
                        galaxy1Image = Image.createImage("/pics/galaxy1.png");
                    }
                    if (loadStep == 4) {
                        // High scores and settings are read during loading, so the saved speed and
                        // light setting are in force before play begins.
                        loadHighScores();
                        galaxy3Image = Image.createImage("/pics/galaxy3.png");
                    }
                    if (loadStep == 5) {
                        Image sheet = Image.createImage("/pics/fire.png");


                        // Same cutting as the digits: seven 11 by 5 icons, icon i drawn at y -5i.
                        // drawHud uses icons 0-4 for the weapon level and 5-6 for the hit
                        // indicator.
                        for (int i = 0; i < 7; i++) {
                            flameImages[i] = Image.createImage(11, 5);
                            flameImages[i].getGraphics().drawImage(sheet, 0, -i * 5, Graphics.LEFT | Graphics.TOP);
                        }


                        sheet = null;
                    }
                    if (loadStep == 6) {
                        iconAImage = Image.createImage("/pics/il.png");
                        iconBImage = Image.createImage("/pics/id.png");
                        healthGaugeLeftImage = Image.createImage("/pics/inll.png");
                        healthGaugeRightImage = Image.createImage("/pics/inld.png");
                        shotGaugeLeftImage = Image.createImage("/pics/indl.png");
                        shotGaugeRightImage = Image.createImage("/pics/indd.png");

                        bulletImage = Image.createImage("/pics/bullet.png");
                    }
                    if (loadStep == 7) {
                        enemyBulletImage = Image.createImage("/pics/bullet2.png");
                    }
                    if (loadStep == 8) {
                        // Indexes 0-3 hold stars.png and 4-8 hold stars2.png, matching the star
                        // frame values 0-8 that initStars assigns.
                        for (byte i = 0; i < 9; i++) {
                            if (i < 4) {
                                starImages[i] = Image.createImage("/pics/stars.png");

                            } else {
                                starImages[i] = Image.createImage("/pics/stars2.png");

                            }
                        }
                    }
                    if (loadStep == 9) {
                        bossImage = Image.createImage("/pics/boss.png");
                    }
                    if (loadStep == 10) {
                        logoImage = Image.createImage("/pics/logo.png");
                    }

                    loadStep++;
                    // loadStep is 1 to 11 here, so the bar runs from 9 to 100 percent; after step
                    // 5, for example, it shows 45 percent.
                    drawLoadingBar(loadStep * 100 / 11);

                    repaint();
                    serviceRepaints();

                    try {
                        Thread.sleep(16);
                    } catch (Exception e) {
                        System.out.println("\n\nerror running MIDlet!!!\n");
                    }
                    // Spins while the midlet has the game paused; paused is volatile, so the
                    // change made on another thread is seen.
                    while (paused) {
                        // wait while paused
                    }
                }
            } catch (java.io.IOException ioe) {
            } catch (Exception e) {
            }

            // Logo phase: while showingLogo is set, paint draws logoImage into the buffer, and the
            // loop below spins until 3.5 seconds pass or keyPressed sets exitRequested.
            Calendar cal = Calendar.getInstance();
            Date dat = cal.getTime();
            long logoTime = dat.getTime();
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            showingLogo = true;
            repaint();
            serviceRepaints();
            while (!exitRequested) {
                cal = Calendar.getInstance();
                dat = cal.getTime();
                // After 3500 ms the midlet is asked to pause. resumeAllowed is true if loading
                // stopped before the logo existed; otherwise it follows loaded, which is still
                // false at this point.
                if (dat.getTime() - logoTime > 3500) {
                    if (logoImage == null) {
                        resumeAllowed = true;
                    } else {
                        resumeAllowed = loaded;
                    }
                    midlet.pauseApp();
                    break;
                }
            }
            showingLogo = false;
            // Dropping the logo also tells keyPressed that the logo phase is over, because
            // keyPressed tests logoImage for null.
            logoImage = null;

            try {
                // The world 1 and 7 backdrop is loaded after the logo; a failure leaves it null.
                backdropImage = Image.createImage("/pics/sn.png");
            } catch (java.io.IOException ioe) {
            } catch (Exception e) {
            }
            loaded = true;
        }
    }

// Draws a string horizontally centered on the game buffer.
    void drawCenteredText(String text, int y) {
        // Uses whatever colour the caller set last; the text's top edge is at y and it is centered
        // on centerX.
        bufferGraphics.drawString(text, centerX, y, Graphics.HCENTER | Graphics.TOP);
    }

// Draws optional shadow text followed by the main centered string.
    void drawOutlinedText(String text, int y, int shadowColor, int textColor, boolean drawShadow) {
        // The shadow is the same string offset one pixel right and down, drawn first so the main
        // text covers it.
        if (drawShadow) {
            bufferGraphics.setColor(shadowColor);
            bufferGraphics.drawString(text, centerX + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        }
        bufferGraphics.setColor(textColor);
        bufferGraphics.drawString(text, centerX, y, Graphics.HCENTER | Graphics.TOP);
    }

// Draws the loading texts and the progress bar.
    public void drawLoadingBar(int percent) {
        if (colorLevel > 2) {
            bufferGraphics.setColor(0, 0, 0);
        } else {
            bufferGraphics.setGrayScale(0);
        }
        // The two text lines sit just above and just below the bar, spaced by the font height.
        drawCenteredText(midlet.texts.getText(4), (bufferHeight - 9) / 2 - fontHeight - 4);
        drawCenteredText(midlet.texts.getText(1), (bufferHeight - 9) / 2 + fontHeight + 2);
        // The frame is 72 by 9 pixels, centered: on the 176 by 208 buffer its corner is at 52, 99.
        bufferGraphics.drawRect((bufferWidth - 72) / 2, (bufferHeight - 9) / 2, 72, 9);

        if (colorLevel > 2) {
            bufferGraphics.setColor(0, 0, 255);
        }

        // Scales 0-100 to 0-70 and fills percent+1 pixels starting one pixel inside the frame, so
        // 100 percent fills 71 pixels; 45 percent fills 32.
        percent = 70 * percent / 100;
        bufferGraphics.fillRect((bufferWidth - 72) / 2 + 1, (bufferHeight - 9) / 2 + 1, percent + 1, 8);
    }

// Waits for the frame tick from the timing thread.
    private void waitForFrame() {
        // computeFrameDelay gives 5 times an integer plus 1, which is never 0, so this early
        // return only applies while frameDelay still has its default value.
        if (frameDelay == 0) {
            return;
        }
        try {
            synchronized (this) {
                // Once shutdown clears timerThread, the wait is skipped, because no thread will
                // notify any more. wait releases the monitor until the timer thread's next notify.
                if (timerThread != null) {
                    wait();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks for the given number of frame ticks; a count of 0 or less returns at once.
     */
    private void waitFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            waitForFrame();
        }
    }

    /**
     * Alternates between playLoop, which returns only when gameState leaves 2, and a busy wait
     * while paused, in which a pending save-slot choice loads that slot and resumes play. The loop
     * ends when shutdown sets gameState to 9.
     */
    private void gameLoop() {
        do {
            if (paused == false) {
                playLoop();
            } else {
                if (pendingSaveAction > 0) {
                    loadSaveSlot(pendingSaveAction);
                    pendingSaveAction = 0;
                    paused = false;
                }
            }
        } while (gameState != 9);
    }

// Returns true when an item/enemy overlaps the player hitbox.
    private boolean collidesWithShip(int x1, int y1, int w1, int h1) {
        // Two ranges overlap when either start lies inside the other. A ship at x 50 and a 9-wide
        // item at x 60 overlap on x, because 60 lies within 50..65. The ship's box is always
        // HITBOX_SIZE square; the other box is w1 by h1.
        return ((((x1 >= shipX) && (x1 < shipX + HITBOX_SIZE))
                || ((shipX >= x1) && (shipX < x1 + w1)))
                && (((y1 >= shipY) && (y1 < shipY + HITBOX_SIZE))
                || ((shipY >= y1) && (shipY < y1 + h1))));
    }

// Creates a bounded random integer using the shared game random source.
    private int randomInt(int low, int high) {
        // The unsigned shift clears the sign bit, so the remainder is never negative. The result
        // spans low..high inclusive: randomInt(-4, 4) takes a remainder mod 9 and subtracts 4.
        // high must not be below low.
        return ((random.nextInt() >>> 1) % (high + 1 - low)) + low;
    }

// Parses an integer or returns -127 for malformed level data.
    private int parseIntOrDefault(String text) {
        // Any token Integer.parseInt rejects becomes -127, which runLevelEvent passes on to
        // spawnEnemy.
        int result;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            result = -127;
        }
        return result;
    }

// Places stars randomly and assigns each star a depth class/sprite.
    private void initStars() {
        for (int i = 0; i < STAR_COUNT; i++) {
            // Stars start anywhere inside the buffer except row and column 0.
            starX[i] = randomInt(1, bufferWidth - 1);
            starY[i] = randomInt(1, bufferHeight - 1);
            // The speed class is 0, 3 or 6, and the frame adds 0-2 to it, so frames cover 0-8 and
            // each class draws from its own three star images.
            starSpeedClass[i] = (byte) (randomInt(0, 2) * 3);
            starFrame[i] = (byte) (randomInt(0, 2) + starSpeedClass[i]);
        }
    }

// Draws the world backdrop in odd worlds and the moving star background.
    private void drawBackground() {
        int h = bufferHeight;
        // In odd worlds a backdrop starts scrolling down once frameTick passes 300. Its top starts
        // at -h and moves one pixel every 5 frames, so it reaches y 0 at frame 300+5h. Just after
        // frame 300+10h frameTick is reset to 0; with h 200 that happens at frame 2301.
        if (worldNumber % 2 == 1 && (frameTick / 300) > 0) {
            if (worldNumber == 1) {
                // Worlds 1 and 7 share backdropImage; world 1 draws it at the left edge, and
                // worlds 3, 5 and 7 center their image.
                h = backdropImage.getHeight();
                bufferGraphics.drawImage(backdropImage, 0, -h + (frameTick - 300) / 5, Graphics.LEFT | Graphics.TOP);
            } else if (worldNumber == 3) {
                h = galaxy1Image.getHeight();
                bufferGraphics.drawImage(galaxy1Image, (bufferWidth - galaxy1Image.getWidth()) / 2, -h + (frameTick - 300) / 5, Graphics.LEFT | Graphics.TOP);
            } else if (worldNumber == 5) {
                h = galaxy3Image.getHeight();
                bufferGraphics.drawImage(galaxy3Image, (bufferWidth - galaxy3Image.getWidth()) / 2, -h + (frameTick - 300) / 5, Graphics.LEFT | Graphics.TOP);
            } else if (worldNumber == 7) {
                h = backdropImage.getHeight();
                bufferGraphics.drawImage(backdropImage, (bufferWidth - backdropImage.getWidth()) / 2, -h + (frameTick - 300) / 5, Graphics.LEFT | Graphics.TOP);
            }
            if (frameTick > 300 + h * 10) {
                frameTick = 0;
            }
        }


        // Stars fall by scrollSpeed, half of it or a quarter of it according to their class; with
        // scrollSpeed 4 that is 4, 2 or 1 pixels per frame. The distance is negated and then
        // subtracted, which adds the speed to y.
        for (int i = 0; i < STAR_COUNT; i++) {
            int distance;
            if (starSpeedClass[i] == 0) {
                distance = -scrollSpeed;
            } else if (starSpeedClass[i] == 3) {
                distance = -(scrollSpeed >> 1);
            } else {
                distance = -(scrollSpeed >> 2);
            }
            starY[i] -= distance;
            // A star that passes the bottom wraps to row 0 at a new random x, so the field stays
            // at 30 stars.
            if (starY[i] > bufferHeight) {
                starY[i] = 0;
                starX[i] = randomInt(1, bufferWidth - 1);
            }

            // In odd worlds, star frames above 3 are drawn with starImages[0] instead of their own
            // image.
            if (worldNumber % 2 == 1 && starFrame[i] > 3) {
                bufferGraphics.drawImage(starImages[0], starX[i], starY[i], Graphics.LEFT | Graphics.TOP);
            } else {
                bufferGraphics.drawImage(starImages[starFrame[i]], starX[i], starY[i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

// Removes an enemy from a slot and updates the active-enemy count.
    private void clearSlot(int index) {
        // Testing the type first means clearing an already empty slot does not lower activeEnemies
        // a second time.
        if (slotType[index] > 0) {
            slotType[index] = 0;
            activeEnemies--;
        }
    }

// Starts a falling pickup for a level command from 100 to 109.
    private boolean spawnPickup(int pickupType) {
        // x stays within 1..109 game units, and the pickup starts 16 units above the top edge.
        pickupX = randomInt(1, 109);
        pickupY = -16;

        // Commands 100-106 map to types 0, 2, ... 12, two sheet rows each. Command 103, for
        // example, gives type 6, drawn from rows 6 and 7 of the items sheet.
        this.pickupType = (pickupType - 100) * 2;

        pickupSpeed = 1;
        pickupActive = true;
        // Always reports success, so a pickup command never holds up the level script.
        return true;
    }

    /**
     * Fills every per-slot array for freeSlot, the slot that spawnEnemy has just claimed. Path
     * phase and offset restart at 0, so path-driven types spawned with timer 0 take their first
     * step on their first update. Health and score are narrowed to bytes.
     */
    private void initSlot(int x, int y, int vx, int vy, int stage, int visualFrame, int timer, int health, int score) {
        slotX[freeSlot] = x;
        slotY[freeSlot] = y;
        slotVelX[freeSlot] = vx;
        slotVelY[freeSlot] = vy;
        slotStage[freeSlot] = stage;
        slotFrame[freeSlot] = visualFrame;
        slotTimer[freeSlot] = timer;
        slotPhase[freeSlot] = 0;
        slotPattern[freeSlot] = 0;
        slotHealth[freeSlot] = (byte) health;
        slotScore[freeSlot] = (byte) score;
        slotHit[freeSlot] = false;
    }

// Places an enemy of the given type in the first free slot; false when all slots are used.
    private boolean spawnEnemy(int enemyType) {
        // Claims the lowest free slot. When all five are taken it returns false, and runLevelEvent
        // retries the same command on the next frame.
        freeSlot = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slotType[i] == 0) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1) {
            return false;
        }

        // The type is stored before initSlot runs. Some cases below then rewrite it to a type that
        // updateSlot handles, such as 8 to 9 or 16 to 14.
        slotType[freeSlot] = (byte) enemyType;
        activeEnemies++;
        switch (enemyType) {
            case 32:
                initSlot(randomInt(1, 104), -16, 0, 1, 0, 2, 24, 1, 10);
                break;


            case 33:
                // Type 33 lines up by slot: slot 0 starts at x 45 and slot 2 at x 75.
                initSlot(45 + freeSlot * 15, -16, 0, 1, 0, 2, 80, 1, 10);
                break;
            case 34:
                initSlot(62, -16, 0, 1, 0, 28, 140, 1, 10);
                break;
            case 35:
                initSlot(randomInt(50, 70), -16, 0, 1, 0, 4, 10, 1, 10);
                break;
            case 36:
                initSlot(randomInt(10, 30), -16, 0, 1, 0, 30, 10, 1, 10);
                break;
            case 37:
                initSlot(randomInt(10, 30), -16, 0, 1, 0, 10, 10, 1, 10);
                break;

            case 1:
                initSlot(randomInt(1, 104), -16, 0, 1, 0, 2, 24, 1, 10);
                break;
            case 2:
                initSlot(randomInt(1, 104), -16, 0, 1, 0, 2, 24, 1, 20);
                break;
            case 3:
            case 4:
                // Types 3 and 4 start near the middle, x 36..68, with 2 health, and follow
                // zigzagPath mirrored by type.
                initSlot(52 + randomInt(-16, 16), -16, 0, 1, 0, 4, 0, 2, 30);
                break;
            case 5:
                // Type 5 enters from the left or right edge at y 20..122 and drifts toward the
                // middle: above y 71 it moves down at up to 4 units per frame, otherwise up.
                int r = randomInt(0, 1);
                int y = randomInt(20, 122);
                int vy;
                if (y < 71) {
                    vy = randomInt(0, 4);
                } else {
                    vy = randomInt(-4, 0);
                }
                if (r == 0) {
                    initSlot(-16, y, randomInt(2, 4), vy, 0, 6, 24, randomInt(1, 2), 20);
                } else {
                    initSlot(120, y, randomInt(-4, -2), vy, 0, 6, 24, randomInt(1, 2), 20);
                }
                break;
            case 6:
            case 7:
                // Type 6 starts in the left-center band, x 32..51, and type 7 in the right-center
                // band, x 52..72; the sideSpeed sign in updateSlot mirrors their paths.
                initSlot(enemyType == 6 ? randomInt(32, 51) : randomInt(52, 72), -16, -1, 0, 0, 16, 0, 2, 40);
                break;
            case 8:
                int spawnX = randomInt(16, 104);
                initSlot(spawnX, -16, -1, 0, 0, 10, 0, 3, 60);
                // An enemy spawned at x 60 or more becomes type 9, the mirrored loop.
                if (spawnX >= 60) {
                    slotType[freeSlot]++;
                }
                break;
            case 10:
            case 11:
                if (enemyType < 11) {
                    initSlot(randomInt(35, 85), -16, -2, 0, 0, 30, 0, 3, 70);
                } else {
                    initSlot(randomInt(35, 85), -16, 2, 0, 0, 30, 0, 3, 70);
                }
                break;
            case 12:
            case 13:
                // Types 12 and 13 start with a 125-frame timer, during which they steer toward the
                // ship before diving.
                initSlot(randomInt(1, 104), -16, 0, 1, 0, 12, 125, 3, 50);
                break;
            case 14:
            case 15:
                // Odd slots fan out to the left of 52 and even slots to the right: slot 0 at 52, 1
                // at 28, 2 at 76, 3 at 4 and 4 at 100. Type 14 gets 2 health and type 15 gets 1.
                if ((freeSlot & 1) == 1) {
                    initSlot(52 - (freeSlot + 1) * 12, -16, 0, 1, 0, 14, 4, enemyType == 14 ? 2 : 1, 15);
                } else {
                    initSlot(52 + freeSlot * 12, -16, 0, 1, 0, 14, 4, enemyType == 14 ? 2 : 1, 15);
                }
                break;
            case 16:
            case 17:
                // Places 16 and 17 in a row by slot (x 4, 28, 52, 76, 100), then subtracts 2 so
                // that they reuse the 14 and 15 behaviour.
                initSlot(freeSlot * 24 + 4, -16, 0, 1, 0, 14, 4, enemyType == 16 ? 2 : 1, 15);
                slotType[freeSlot] -= 2;
                break;
            case 18:
            case 19:
                // slotType already holds enemyType here. Type 19 therefore takes the last spawned
                // enemy's x with 1 health, while 18 picks a random x with 2 health; both then
                // behave as type 15.
                if ((slotType[freeSlot] & 1) == 1) {
                    initSlot(lastSpawnX, -16, 0, 1, 0, 28, 4, 1, 10);
                } else {
                    initSlot(randomInt(1, 104), -16, 0, 1, 0, 28, 4, 2, 15);
                }
                slotType[freeSlot] = 15;
                break;
            case 20:
            case 21:
                if (enemyType < 21) {
                    // Type 20 enters on the left drifting right and type 21 on the right drifting
                    // left, both falling 1 unit per frame.
                    initSlot(randomInt(10, 35), -16, 1, 1, 0, 14, 4, enemyType == 20 ? 2 : 1, 15);
                } else {
                    initSlot(randomInt(95, 120), -16, -1, 1, 0, 14, 4, enemyType == 20 ? 2 : 1, 15);
                }
                break;
            case 22:
            case 23:
                // Type 22 enters from the right edge moving left and type 23 from the left moving
                // right, at a random height of 40..100.
                if (slotType[freeSlot] == 22) {
                    initSlot(120, randomInt(40, 100), -2, 0, 0, 34, 1, 2, 25);
                } else {
                    initSlot(-16, randomInt(40, 100), 2, 0, 0, 34, 1, 2, 25);
                }
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                int spawnXRow;
                // Odd types start near the left edge (0-10) and even types near the right
                // (94-104). Types 24 and 25 rise from the bottom at y 142; types 26 and 27 drop
                // from the top.
                if (enemyType % 2 == 1) {
                    spawnXRow = randomInt(0, 10);
                } else {
                    spawnXRow = randomInt(94, 104);
                }
                if (enemyType < 26) {
                    initSlot(spawnXRow, 142, -1, -2, 0, 32, 0, 4, 80);
                } else {
                    initSlot(spawnXRow, -16, -1, 2, 0, 32, 0, 4, 80);
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Types 28 and 30 start left of center and 29 and 31 right of center, with 4
                // health each.
                if (enemyType % 2 == 0) {
                    spawnXRow = randomInt(30, 40);
                } else {
                    spawnXRow = randomInt(64, 74);
                }
                initSlot(spawnXRow, -16, -1, 0, 0, 34, 0, 4, 100);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                // Types 40-43 enter at the ship's current height: even types from the right at x
                // 128 moving left, odd types from the left moving right.
                if (slotType[freeSlot] % 2 == 0) {
                    initSlot(128, shipY, -2, 0, 0, 20, 1, 1, 15);
                } else {
                    initSlot(-16, shipY, 2, 0, 0, 18, 1, 1, 15);
                }
                break;
            case 110:
                // Boss types 110-120 start above the field with larger health; their score byte is
                // 100, but kills pay worldNumber*1500 in updatePlayerShots.
                initSlot(52, -16, 0, 1, 0, 4, 0, 24, 100);
                break;
            case 111:
                initSlot(52, -16, 0, 1, 0, 14, 0, 8, 100);
                break;
            case 112:
                initSlot(52, -16, 0, 1, 0, 16, 0, 15, 100);
                break;
            case 113:
                initSlot(52, -16, 0, 1, 0, 12, 0, 28, 100);
                break;
            case 114:
                initSlot(52, -16, 0, 1, 0, 32, 0, 32, 100);
                break;
            case 115:
                // Boss 115 is the only boss that enters from the side, at x 120, y 60, moving
                // left.
                initSlot(120, 60, -2, 0, 0, 28, 0, 20, 100);
                break;
            case 116:
                initSlot(52, -16, 0, 1, 0, 10, 0, 36, 100);
                break;
            case 117:
                initSlot(52, -16, 0, 1, 0, 30, 0, 40, 100);
                break;
            case 118:
                initSlot(52, -16, 0, 1, 0, 32, 0, 44, 100);
                break;
            case 119:
                initSlot(52, -16, 0, 1, 0, 34, 0, 48, 100);
                break;
            case 120:
                // With world 7's 32-unit enemy size, the final boss starts at x 48, y -32.
                initSlot((120 - enemySize) / 2 + 4, -enemySize, 0, 1, 0, 0, 0, 70, 100);
                break;
            default:
                // Any other id, including values parsed from a malformed level entry, enters from
                // the right at x 136 moving left 1 unit per frame.
                initSlot(136, randomInt(1, 80), -1, 0, 0, 32, 0, 1, 10);
                break;
        }
        // Remembered so that a following type 19 can spawn in the same column.
        lastSpawnX = slotX[freeSlot];
        return true;
    }

// Applies the movement velocity associated with an enemy pattern phase.
    private void applyPhaseVelocity(int index, int sideSpeed, int verticalSpeed) {
        // Phases 1-8 set a fixed heading from the two speeds; a negative sideSpeed mirrors left
        // and right. Phases 12-21 nudge or flip the current velocity, and unlisted values change
        // nothing. Callers that run this every frame repeat a nudge on each frame of the step;
        // callers that run it only when a step starts apply it once.
        switch (slotPhase[index]) {
            case 1:
                slotVelX[index] = -sideSpeed;

                slotVelY[index] = 0;
                break;
            case 2:
                slotVelX[index] = 0;
                slotVelY[index] = -verticalSpeed;
                break;
            case 3:
                slotVelX[index] = sideSpeed;
                slotVelY[index] = 0;
                break;
            case 4:
                slotVelX[index] = 0;
                slotVelY[index] = verticalSpeed;
                break;
            case 5:
                slotVelX[index] = -sideSpeed;
                slotVelY[index] = -verticalSpeed;
                break;
            case 6:
                slotVelX[index] = sideSpeed;
                slotVelY[index] = -verticalSpeed;
                break;
            case 7:
                slotVelX[index] = -sideSpeed;
                slotVelY[index] = verticalSpeed;
                break;
            case 8:
                slotVelX[index] = sideSpeed;
                slotVelY[index] = verticalSpeed;
                break;
            case 9:
                // Fires one shot along the current heading at double speed, from muzzle point 7,
                // 16.
                addEnemyBullet(index, slotVelX[index] << 1, slotVelY[index] << 1, 7, 16);
                break;
            case 10:
                // Homing fall: speeds up downward to at most 8 and moves sideways at verticalSpeed
                // toward the ship's x.
                if (slotVelY[index] < 8) {
                    slotVelY[index]++;
                }
                if (slotX[index] < shipX) {
                    slotVelX[index] = verticalSpeed;
                } else if (slotX[index] > shipX) {
                    slotVelX[index] = -verticalSpeed;
                } else {
                    slotVelX[index] = 0;
                }
                break;
            case 11:
                // Loop the path back to the offset given as the step's duration.
                slotPattern[index] = (byte) slotTimer[index];
                // A timer of 0 makes the next update call setPhase at the new offset; divePath's
                // last pair, 11 and 4, for example, restarts the path at offset 4.
                slotTimer[index] = 0;
                slotPhase[index] = 0;
                break;
            case 12:
                slotVelY[index]++;
                break;
            case 13:
                slotVelY[index]--;
                break;
            case 14:
                slotVelX[index]++;
                break;
            case 15:
                slotVelX[index]--;
                break;
            case 16:
                slotVelY[index] = slotVelY[index] * (-1);
                break;
            case 17:
                slotVelX[index] = slotVelX[index] * (-1);
                break;
            case 18:
                // Speeds up away from zero; a velocity of exactly zero counts as positive and
                // becomes +1.
                if (slotVelY[index] < 0) {
                    slotVelY[index]--;
                } else {
                    slotVelY[index]++;
                }
                break;
            case 19:
                if (slotVelX[index] < 0) {
                    slotVelX[index]--;
                } else {
                    slotVelX[index]++;
                }
                break;
            case 20:
                // Slows toward zero; at exactly zero the value becomes +1.
                if (slotVelY[index] > 0) {
                    slotVelY[index]--;
                } else {
                    slotVelY[index]++;
                }
                break;
            case 21:
                if (slotVelX[index] > 0) {
                    slotVelX[index]--;
                } else {
                    slotVelX[index]++;
                }
                break;
            case 22:
                // Phase 22 holds the enemy still, which the final boss treats as its firing
                // stance.
                slotVelX[index] = 0;
                slotVelY[index] = 0;
                break;
            case 100:
                // Phase 100 ends a path by freeing the slot.
                clearSlot(index);
                break;
        }
    }

// Moves an enemy toward the player.
    private void steerTowardShip(int index, int maxX, int maxY) {
        // Adds 1 toward the ship on each axis and clamps to plus or minus the maximum; an axis
        // where the coordinates are equal is left unchanged.
        if (slotX[index] < shipX) {
            slotVelX[index]++;
            if (slotVelX[index] > maxX) {
                slotVelX[index] = maxX;
            }
        } else if (slotX[index] > shipX) {
            slotVelX[index]--;
            if (slotVelX[index] < -maxX) {
                slotVelX[index] = -maxX;
            }
        }
        if (slotY[index] < shipY) {
            slotVelY[index]++;
            if (slotVelY[index] > maxY) {
                slotVelY[index] = maxY;
            }
        } else if (slotY[index] > shipY) {
            slotVelY[index]--;
            if (slotVelY[index] < -maxY) {
                slotVelY[index] = -maxY;
            }
        }
    }

// Applies collision and one frame of movement/animation to an enemy slot.
    private void updateSlot(int index) {
        // Contact uses the enemy's full enemySize box, so in world 7 the boss touches the ship
        // across 32 units.
        if (collidesWithShip(slotX[index], slotY[index], enemySize, enemySize)) {
            // First contact costs slotHealth*3 for a normal enemy (9 for one with 3 health) or
            // worldNumber*25 for a boss (175 in world 7). The enemy then becomes the type 99
            // explosion, and every later frame the explosion still overlaps the ship costs 1 more.
            if (slotType[index] != 99) {
                playSound(4);
                if (slotType[index] > 109) {
                    health -= worldNumber * 25;
                } else {
                    health -= (slotHealth[index] * 3);
                }
                slotType[index] = 99;
                slotStage[index] = 0;
                slotFrame[index] = 22;
                slotTimer[index] = 6;
                shipFlash = true;
            } else {
                health--;
            }
            if (health < 0) {
                health = 0;
            }
        }
        // Types above 109 run the boss behaviours and the rest run the normal ones. A boss turned
        // into type 99 is handled by the normal branch's explosion case.
        if (slotType[index] > 109) {
            // ************** Begin boss routine ******************
            switch (slotType[index]) {
                case 99:
                    if (slotTimer[index] == 4 || slotTimer[index] == 2) {
                        slotFrame[index] += 2;
                    } else if (slotTimer[index] == 0) {
                        clearSlot(index);
                    }
                    slotTimer[index]--;
                    break;
                case 110:
                    if (slotTimer[index] == 0) {
                        // Boss 110 follows arcPath and aims a shot at the ship from its middle
                        // every fifth frame of a step.
                        setPhase(index, arcPath[slotPattern[index]], arcPath[slotPattern[index] + 1]);
                    } else {
                        if (slotType[index] == 110 && slotTimer[index] % 5 == 0) {
                            aimEnemyBullet(index, 7, 7);
                        } else if (slotType[index] == 113 && slotTimer[index] % 5 == 0) {
                            aimEnemyBullet(index, 1, 7);
                            aimEnemyBullet(index, 12, 7);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 2);
                    break;
                case 111:
                    if (slotTimer[index] == 0) {
                        // After setPhase, slotPattern already points past the running step, so a
                        // value of 6 means the 44-frame move started at offset 4; during that move
                        // shots come every 4 frames instead of every 7.
                        setPhase(index, divePath[slotPattern[index]], divePath[slotPattern[index] + 1]);
                    } else {
                        if (slotPattern[index] == 6 || slotPattern[index] == 10) {
                            if (slotTimer[index] % 4 == 0) {
                                addEnemyBullet(index, 0, 4, 7, 16);
                            }
                        } else if (slotTimer[index] % 7 == 0) {
                            addEnemyBullet(index, 0, 4, 7, 16);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 2);
                    break;
                case 112:
                    if (slotTimer[index] == 0) {
                        setPhase(index, hoverPath[slotPattern[index]], hoverPath[slotPattern[index] + 1]);
                    } else {
                        if (slotTimer[index] % 5 == 0) {
                            // Every 5 frames boss 112 fires one shot up and one down, both angled
                            // toward, and leaving from, the side it is moving to.
                            addEnemyBullet(index, slotVelX[index] < 0 ? -3 : 3, -4, slotVelX[index] < 0 ? 2 : 14, 0);
                            addEnemyBullet(index, slotVelX[index] < 0 ? -3 : 3, 4, slotVelX[index] < 0 ? 2 : 14, 16);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 2);
                    break;
                case 113:
                    if (slotTimer[index] == 0) {
                        setPhase(index, arcPath[slotPattern[index]], arcPath[slotPattern[index] + 1]);
                    } else {
                        if (slotType[index] == 110 && slotTimer[index] % 5 == 0) {
                            aimEnemyBullet(index, 7, 7);
                        } else if (slotType[index] == 113 && slotTimer[index] % 5 == 0) {
                            aimEnemyBullet(index, 1, 7);
                            aimEnemyBullet(index, 12, 7);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 2);
                    break;
                case 114:
                    if (slotTimer[index] == 0) {
                        setPhase(index, spiralPath[slotPattern[index]], spiralPath[slotPattern[index] + 1]);
                    } else {
                        // Fires a three-shot spread, left, straight and right at timer 7, 4 and 1,
                        // toward whichever side of the boss the ship is on vertically.
                        if (slotTimer[index] == 1) {
                            addEnemyBullet(index, -2, slotY[index] > shipY ? -4 : 4, 2, 8);
                        } else if (slotTimer[index] == 4) {
                            addEnemyBullet(index, 0, slotY[index] > shipY ? -4 : 4, 8, 8);
                        } else if (slotTimer[index] == 7) {
                            addEnemyBullet(index, 2, slotY[index] > shipY ? -4 : 4, 14, 8);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 2);
                    break;
                case 115:
                    if (slotTimer[index] == 0) {
                        setPhase(index, swayPath[slotPattern[index]], swayPath[slotPattern[index] + 1]);
                    } else {
                        if (slotTimer[index] % 6 == 0) {
                            addEnemyBullet(index, 0, 2, 7, 16);
                        }
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 2, 3);
                    break;
                case 116:
                    if (slotTimer[index] == 0) {
                        setPhase(index, hoverPath[slotPattern[index]], hoverPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, 3, 3);
                    // The timer is tested after this frame's decrement, so the twin downward shots
                    // come every 5 frames whatever step the path is on.
                    if (slotTimer[index] % 5 == 1) {
                        addEnemyBullet(index, 0, 5, 1, 12);
                        addEnemyBullet(index, 0, 5, 12, 12);
                    }
                    break;
                case 117:
                    if (slotTimer[index] == 0) {
                        setPhase(index, hoverPath[slotPattern[index]], hoverPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    // A side speed of -3 runs the hover path mirrored, and boss 117 adds a
                    // sideways shot on each side to the twin downward pair.
                    applyPhaseVelocity(index, -3, 3);
                    if (slotTimer[index] % 5 == 1) {
                        addEnemyBullet(index, -5, 0, 1, 10);
                        addEnemyBullet(index, 0, 5, 1, 12);
                        addEnemyBullet(index, 0, 5, 12, 12);
                        addEnemyBullet(index, 5, 0, 12, 10);
                    }
                    break;
                case 118:
                case 119:
                    if (slotTimer[index] == 0) {
                        setPhase(index, swirlPath[slotPattern[index]], swirlPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    // Boss 118 runs swirlPath mirrored and 119 runs it unmirrored; 119 also adds a
                    // central shot to the five-way burst.
                    if (slotType[index] == 118) {
                        applyPhaseVelocity(index, -3, 3);
                    } else {
                        applyPhaseVelocity(index, 3, 3);
                    }
                    if (slotTimer[index] % 5 == 1) {
                        if (slotType[index] == 119) {
                            addEnemyBullet(index, 0, 6, 6, 16);
                        }
                        addEnemyBullet(index, 0, 5, 1, 12);
                        addEnemyBullet(index, 0, 5, 12, 12);
                        addEnemyBullet(index, -5, 0, 1, 10);
                        addEnemyBullet(index, 5, 0, 12, 10);
                        addEnemyBullet(index, 0, -5, 6, 4);
                    }
                    break;
                case 120:
                    if (slotTimer[index] == 0) {
                        setPhase(index, swirlPath[slotPattern[index]], swirlPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, -3, 3);
                    // While stopped by swirlPath's phase 22, the final boss fires two shots every
                    // 8 frames. While moving, it fires one shot on four of every five frames by
                    // timer%5, from alternating muzzles and at three angles, with none on
                    // remainder 1.
                    if (slotVelY[index] == 0 && slotVelX[index] == 0) {
                        if (slotTimer[index] % 8 == 0) {
                            addEnemyBullet(index, 0, 6, 16, 24);
                            addEnemyBullet(index, 0, 6, 13, 24);
                        }
                    } else {
                        switch (slotTimer[index] % 5) {
                            case 0:
                                addEnemyBullet(index, 2, 6, 28, 14);
                                break;
                            case 2:
                                addEnemyBullet(index, -2, 6, 4, 14);
                                break;
                            case 3:
                                addEnemyBullet(index, 0, 6, 14, 14);
                                break;
                            case 4:
                                addEnemyBullet(index, -1, 6, 4, 14);
                                break;
                        }
                    }
                    break;
            }
            // ************** End boss routine ******************
        } else {
            switch (slotType[index]) {
                case 1:
                    // Type 1 keeps its spawn speed until the 24-frame timer runs out, then falls 1
                    // unit faster every third frame, up to 8.
                    if (slotTimer[index] == 0) {
                        if (slotVelY[index] < 8) {
                            slotVelY[index]++;
                        }
                        slotTimer[index] = 2;
                    } else {
                        slotTimer[index]--;
                    }
                    break;
                case 2:
                    if (slotTimer[index] == 0) {
                        if (slotVelY[index] < 8) {
                            slotVelY[index]++;
                        }
                        slotTimer[index] = 2;
                    } else {
                        slotTimer[index]--;
                    }
                    // Type 2 adds horizontal tracking at 2 units per frame, stopping when it is
                    // level with the ship's x.
                    if (slotX[index] < shipX) {
                        slotVelX[index] = 2;
                    } else if (slotX[index] > shipX) {
                        slotVelX[index] = -2;
                    } else {
                        slotVelX[index] = 0;
                    }
                    break;
                case 3:
                case 4:
                    if (slotTimer[index] == 0) {
                        setPhase(index, zigzagPath[slotPattern[index]], zigzagPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    // The sign of the side speed mirrors zigzagPath: type 3 uses it as written and
                    // type 4 reversed.
                    applyPhaseVelocity(index, slotType[index] == 3 ? 2 : -2, 2);
                    break;
                case 5:
                    // Type 5 has no path; it leaves once it passes x -16 or 128 on its way across.
                    if (slotX[index] < -16 || slotX[index] > 128) {
                        clearSlot(index);
                    }
                    break;
                case 6:
                case 7:
                    if (slotTimer[index] == 0) {
                        setPhase(index, diagonalPath[slotPattern[index]], diagonalPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, slotType[index] == 6 ? 2 : -2, 3);
                    // Fires an aimed shot on the last frame of each diagonalPath step, when the
                    // timer has just reached 0.
                    if (slotTimer[index] == 0) {
                        aimEnemyBullet(index, 7, 7);
                    }
                    break;
                case 8:
                case 9:
                    if (slotTimer[index] == 0) {
                        setPhase(index, loopPath[slotPattern[index]], loopPath[slotPattern[index] + 1]);
                        // Types 8 and 9 apply a step's phase once when the step starts. The homing
                        // phase 10 is the exception, re-applied every frame below so that it keeps
                        // steering.
                        if (slotPhase[index] != 10) {
                            applyPhaseVelocity(index, slotType[index] == 8 ? 3 : -3, 2);
                        }
                        // slotPattern has already moved past the step, so 14, 18 and 22 mark the
                        // steps that started at offsets 12, 16 and 20; each of these fires a twin
                        // volley.
                        if (slotPattern[index] == 14 || slotPattern[index] == 18 || slotPattern[index] == 22) {
                            addEnemyBullet(index, 0, 5, 1, 14);
                            addEnemyBullet(index, 0, 5, 12, 14);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    if (slotPhase[index] == 10) {
                        applyPhaseVelocity(index, slotType[index] == 8 ? 3 : -3, 2);
                    }
                    break;
                case 10:
                case 11:
                    if (slotTimer[index] == 0) {
                        setPhase(index, bossPath[slotPattern[index]], bossPath[slotPattern[index] + 1]);
                        applyPhaseVelocity(index, slotType[index] == 10 ? 3 : -3, 3);
                        // formationLoops is one counter shared by every type 10 and 11 enemy. It
                        // rises whenever any of them starts the step at offset 24, which happens
                        // once per loop because bossPath loops back to offset 6. The enemy whose
                        // step brings it to 5 explodes and resets it.
                        if (slotPattern[index] == 26) {
                            formationLoops++;
                        }
                        if (formationLoops == 5) {
                            slotType[index] = 99;
                            slotStage[index] = 0;
                            slotFrame[index] = 22;
                            slotTimer[index] = 6;
                            formationLoops = 0;
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    // Twin downward shots every third frame while the steps started at offsets 6,
                    // 12 and 16 are running.
                    if (slotTimer[index] % 3 == 1 && (slotPattern[index] == 8 || slotPattern[index] == 14 || slotPattern[index] == 18)) {
                        addEnemyBullet(index, 0, 7, 1, 14);
                        addEnemyBullet(index, 0, 7, 12, 14);
                    }
                    break;
                case 12:
                case 13:
                    // While more than 15 frames remain of the spawn timer, type 12 steers toward
                    // the ship every 6 frames and type 13 every 11 frames. After that it dives at
                    // speed 5, firing fireAimedShot's sweep every 4 frames.
                    int turn = 11;
                    if (slotType[index] == 12) {
                        turn = 6;
                    }
                    if (slotTimer[index] > 15) {
                        if (slotTimer[index] % turn == 0) {
                            steerTowardShip(index, 2, 2);
                        }
                    } else {
                        slotVelX[index] = 0;
                        slotVelY[index] = 5;
                        if (slotTimer[index] % 4 == 0) {
                            fireAimedShot(index, slotX[index] + 8, slotY[index] + 8);
                        }
                    }
                    slotTimer[index]--;
                    break;
                case 14:
                case 15:
                    if (slotTimer[index] == 0) {
                        setPhase(index, sweepPath[slotPattern[index]], sweepPath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    // Both types sweep sideways at 1; even types move vertically at 1 and odd
                    // types at 2.
                    applyPhaseVelocity(index, 1, (slotType[index] & 1) == 0 ? 1 : 2);
                    break;
                case 20:
                case 21:
                    if (slotTimer[index] == 0) {
                        setPhase(index, retreatPath[slotPattern[index]], retreatPath[slotPattern[index] + 1]);
                        if (slotPhase[index] != 10) {
                            applyPhaseVelocity(index, 1, 1);
                        }
                        // Steps that started at offsets 12, 18 and 26 open with a twin downward
                        // volley.
                        if (slotPattern[index] == 14 || slotPattern[index] == 20 || slotPattern[index] == 28) {
                            addEnemyBullet(index, 0, 5, 5, 11);
                            addEnemyBullet(index, 0, 5, 12, 11);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    if (slotPhase[index] == 10) {
                        applyPhaseVelocity(index, 1, 3);
                    }
                    break;
                case 22:
                case 23:
                    if (slotTimer[index] == 0) {
                        setPhase(index, strafePath[slotPattern[index]], strafePath[slotPattern[index] + 1]);
                        // Each strafe step opens with one slow downward shot from a random muzzle
                        // point along the enemy's width.
                        addEnemyBullet(index, 0, 1, randomInt(2, 14), 16);
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, slotType[index] == 22 ? 2 : -2, 3);
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                    if (slotTimer[index] == 0) {
                        // Types 24 and 25 follow wavePath and types 26 and 27 follow bossPath;
                        // even types run their path mirrored through the negative side speed.
                        if (slotType[index] < 26) {
                            setPhase(index, wavePath[slotPattern[index]], wavePath[slotPattern[index] + 1]);
                        } else {
                            setPhase(index, bossPath[slotPattern[index]], bossPath[slotPattern[index] + 1]);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, slotType[index] % 2 == 0 ? 3 : -3, 3);
                    if (slotVelY[index] < 0) { // moving up
                        // Going up, a single fast shot leaves every third frame. Otherwise twin
                        // shots leave every sixth frame, plus an upward shot when the ship is
                        // above the enemy.
                        if (slotTimer[index] % 3 == 1) {
                            addEnemyBullet(index, 0, 6, 1, 7);
                        }
                    } else if (slotTimer[index] % 6 == 1) {
                        addEnemyBullet(index, 0, 5, 3, 12);
                        addEnemyBullet(index, 0, 5, 10, 12);
                        if (shipY < slotY[index]) {
                            addEnemyBullet(index, 0, -6, 1, 7);
                        }
                    }
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    if (slotTimer[index] == 0) {
                        setPhase(index, circlePath[slotPattern[index]], circlePath[slotPattern[index] + 1]);
                    } else {
                        slotTimer[index]--;
                    }
                    applyPhaseVelocity(index, slotType[index] % 2 == 0 ? 3 : -3, 3);
                    // A three-shot volley at the end of each circlePath step; types 30 and 31
                    // spread the outer shots sideways.
                    if (slotTimer[index] == 0) {
                        if (slotType[index] < 30) {
                            addEnemyBullet(index, 0, 5, 7, 14);
                            addEnemyBullet(index, 0, 5, 0, 12);
                            addEnemyBullet(index, 0, 5, 14, 10);
                        } else {
                            addEnemyBullet(index, 0, 5, 7, 14);
                            addEnemyBullet(index, -1, 5, 0, 12);
                            addEnemyBullet(index, 1, 5, 14, 10);
                        }
                    }
                    break;
                case 32:
                    // Every third frame after the first 24, type 32 falls 1 faster. Each time vy
                    // reaches a multiple of 3 its sideways motion flips, starting from 3, giving a
                    // zigzag: vy 3 gives vx -3, and vy 6 gives vx 3.
                    if (slotTimer[index] == 0) {
                        if (slotVelY[index] < 8) {
                            slotVelY[index]++;
                            byte offset = (byte) randomInt(1, 4);
                            if (slotVelY[index] % 3 == 0) {
                                if (slotVelX[index] == 0) {
                                    slotVelX[index] = 3;
                                }
                                slotVelX[index] = slotVelX[index] * (-1);
                            }
                        }
                        slotTimer[index] = 2;
                    } else {
                        slotTimer[index]--;
                    }
                    break;
                case 33:
                    // The spawn timer is 80. Type 33 falls at 1 until 60, moves at (2,1) from 60,
                    // reverses x at 40, reverses y at 20 and dives at (1,5) from 0. Below 0 the
                    // timer keeps counting without further effect.
                    if (slotTimer[index] == 60) {
                        slotVelX[index] = 2;
                        slotVelY[index] = 1;
                    } else if (slotTimer[index] == 40) {
                        slotVelX[index] = slotVelX[index] * (-1);
                    } else if (slotTimer[index] == 20) {
                        slotVelY[index] = slotVelY[index] * (-1);
                    } else if (slotTimer[index] == 0) {
                        slotVelY[index] = 5;
                        slotVelX[index] = 1;
                    }
                    slotTimer[index]--;
                    break;
                case 34:
                    // Every 10 frames from 140 down, the timer's tens digit picks a change: 14 to
                    // 10, 8 and 7 add 1 to vx; 9 and 3 reverse it; 6 to 4, 2 and 1 subtract 1; 6
                    // also flips vy. From (0,1), vx climbs to 5 by 100, flips to -5 at 90, is -3
                    // at 70, then -4 with vy -1 at 60. At 0 it dives at (0,5).
                    if (slotTimer[index] == 0) {
                        slotVelX[index] = 0;
                        slotVelY[index] = 5;
                    } else {
                        if (slotTimer[index] % 10 == 5) {
                            addEnemyBullet(index, 0, 5, 1, 14);
                        }
                        if (slotTimer[index] % 10 == 0) {
                            if (slotTimer[index] / 10 > 9 && slotTimer[index] / 10 < 13) {
                                slotVelX[index]++;
                            } else if (slotTimer[index] / 10 > 6) {
                                if (slotTimer[index] / 10 == 9) {
                                    slotVelX[index] = slotVelX[index] * (-1);
                                } else {
                                    slotVelX[index]++;
                                }
                            } else if (slotTimer[index] / 10 > 3) {
                                slotVelX[index]--;
                                if (slotTimer[index] / 10 == 6) {
                                    slotVelY[index] = slotVelY[index] * (-1);
                                }
                            } else if (slotTimer[index] / 10 > 0) {
                                if (slotTimer[index] / 10 == 3) {
                                    slotVelX[index] = slotVelX[index] * (-1);
                                } else {
                                    slotVelX[index]--;
                                }
                            }
                        }
                        slotTimer[index]--;
                    }
                    break;
                case 35:
                    if (slotTimer[index] == 0) {
                        // Type 35 applies a step once when it starts; steps that started at
                        // offsets 12 and 26 also fire one downward shot.
                        setPhase(index, crossPath[slotPattern[index]], crossPath[slotPattern[index] + 1]);
                        applyPhaseVelocity(index, 1, 1);
                        if (slotPattern[index] == 14 || slotPattern[index] == 28) {
                            addEnemyBullet(index, 0, 5, 4, 12);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    break;
                case 36:
                    if (slotTimer[index] == 0) {
                        // Types 36 and 37 use the same scheme as 8 and 9: a step is applied once,
                        // except the homing phase 10, which runs every frame.
                        setPhase(index, sinePath[slotPattern[index]], sinePath[slotPattern[index] + 1]);
                        if (slotPhase[index] != 10) {
                            applyPhaseVelocity(index, 1, 1);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    if (slotPhase[index] == 10) {
                        applyPhaseVelocity(index, 1, 3);
                    }
                    break;
                case 37:
                    if (slotTimer[index] == 0) {
                        setPhase(index, stepPath[slotPattern[index]], stepPath[slotPattern[index] + 1]);
                        if (slotPhase[index] != 10) {
                            applyPhaseVelocity(index, 1, 1);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    if (slotPhase[index] == 10) {
                        applyPhaseVelocity(index, 1, 3);
                    }
                    // Type 37 is removed once it passes y 120, before the general bottom check at
                    // 144.
                    if (slotY[index] > 120) {
                        clearSlot(index);
                    }
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                    if (slotTimer[index] == 0) {
                        // Types 42 and 43 use burstPath and 40 and 41 use dropPath; even types
                        // move left and odd types right, with no vertical speed.
                        if (slotType[index] > 41) {
                            setPhase(index, burstPath[slotPattern[index]], burstPath[slotPattern[index] + 1]);
                        } else {
                            setPhase(index, dropPath[slotPattern[index]], dropPath[slotPattern[index] + 1]);
                        }
                    } else {
                        slotTimer[index]--;
                    }
                    if (slotType[index] % 2 == 0) {
                        applyPhaseVelocity(index, 2, 0);
                    } else {
                        applyPhaseVelocity(index, -2, 0);
                    }
                    break;
                case 99:
                    // Explosion: the timer counts down from 6, the frame advances by 2 at timer 4
                    // and again at 2 (22, 24, 26), and the slot is freed at 0.
                    if (slotTimer[index] == 4 || slotTimer[index] == 2) {
                        slotFrame[index] += 2;
                    } else if (slotTimer[index] == 0) {
                        clearSlot(index);
                    }
                    slotTimer[index]--;
                    break;
            }
        }
        // Velocity is applied after the behaviour step, so a phase change takes effect on the same
        // frame.
        slotX[index] += slotVelX[index];
        slotY[index] += slotVelY[index];
        // Type 5 cycles through frames 6-9 and the final boss shows frame 0 when still and 1 when
        // moving; every other type flips the lowest bit of its frame every third frame, for
        // example between 2 and 3.
        if (slotType[index] == 5) {
            if (slotFrame[index] < 9) {
                slotFrame[index]++;
            } else {
                slotFrame[index] = 6;
            }
        } else {
            if (slotType[index] == 120) {
                if (slotVelY[index] == 0 && slotVelX[index] == 0) {
                    slotFrame[index] = 0;
                } else {
                    slotFrame[index] = 1;
                }
            } else {
                // Alternate between two animation frames.
                if (frameTick % 3 == 0) {
                    if ((slotFrame[index] & 1) == 1) {
                        slotFrame[index]--;
                    } else {
                        slotFrame[index]++;
                    }
                }
            }
        }
        // Remove enemies that left the play field; bosses that fall out restart from the top.
        if (slotType[index] > 109) {
            if (slotX[index] < -16 || slotX[index] > 144) {
                clearSlot(index);
            }
        }
        if (slotY[index] > 144) {
            if (slotType[index] > 109) {
                // A boss that falls below y 144 reenters at x 56 with its path restarted from
                // offset 0.
                slotX[index] = 56;
                slotY[index] = -16;
                slotTimer[index] = 0;
                slotPhase[index] = 0;
                slotPattern[index] = 0;
            } else {
                clearSlot(index);
            }
        }
    }

// Starts the next path step: sets the movement phase and its duration and advances the path offset.
    private void setPhase(int index, byte phase, byte duration) {
        slotPhase[index] = phase;
        slotTimer[index] = duration;
        // The offset moves by 2 because each step is a phase and duration pair; callers read the
        // pair at the old offset before making this call.
        slotPattern[index] += 2;
    }

// Spawns up to the current weapon shot count from the player position.
    private void firePlayerShot() {
        byte spawnedThisTrigger = 0;
        // Scans the shot slots below firePower for free ones. Weapon w fires
        // extraShotsPerTrigger[w]+1 shots using consecutive muzzle offsets from
        // spawnIndexTable[w]. Weapon 2, for example, uses offsets 3-5: (2,6), (13,6) and (8,16);
        // the last lies below the ship's middle and so flies down. With fewer free slots, fewer
        // shots leave.
        for (int i = 0; i < firePower; i++) {
            if (shotY[i] == -100) {
                playSound(1);
                shotX[i] = shipX + spawnDX[spawnIndexTable[weapon] + spawnedThisTrigger];
                shotY[i] = shipY + spawnDY[spawnIndexTable[weapon] + spawnedThisTrigger];
                if (shotY[i] > shipY + 8) {
                    shotVelY[i] = 4;
                } else {
                    shotVelY[i] = -4;
                }
                activeShots++;
                ammo--;
                if (ammo < 1) {
                    // Out of ammo: buy 100 more for 5000 points if possible.
                    if (score > 5000) {
                        ammo = 100;
                        if (ammo > maxAmmo) {
                            ammo = maxAmmo;
                        }
                        score -= 5000;
                        // Neither ammo message replaces an end-of-world message (key 5), because
                        // that message's timer is what advances the world.
                        if (messageKey != 5) {
                            message = midlet.texts.getPickupMessage(1, " +100"); //ammo
                            messageTimer = 25;
                            messageVisible = true;
                            messageKey = 14;
                        }
                    } else {
                        ammo = 0;
                        if (messageKey != 5) {
                            message = midlet.texts.getMessage(14);
                            messageTimer = 15;
                            messageVisible = true;
                            messageKey = 7;
                        }
                        // Returning ends the volley at once when ammo runs out and cannot be
                        // bought.
                        return;
                    }
                }
                spawnedThisTrigger++;
                if (spawnedThisTrigger > extraShotsPerTrigger[weapon]) {
                    return;
                }
            }
        }
    }

// Moves active player shots and checks overlap with active enemy slots.
    private void updatePlayerShots() {
        for (int i = 0; i < firePower; i++) {
            if (shotY[i] != -100) {
                shotY[i] += shotVelY[i];
                // Shots leave the field above y 0 or below y 147 game units and are freed.
                if (shotY[i] < 0 || shotY[i] > 147) {
                    shotY[i] = -100;
                    activeShots--;
                }
                for (int enemy = 0; enemy < SLOT_COUNT; enemy++) {
                    if (slotType[enemy] > 0) {
                        // The hit test places the shot's point inside the enemy's enemySize box,
                        // edges included; explosions (type 99) are skipped. Once a shot is freed
                        // its y is -100, so no later enemy in the loop can match it.
                        if (shotX[i] >= slotX[enemy]
                                && shotX[i] <= slotX[enemy] + enemySize
                                && shotY[i] >= slotY[enemy]
                                && shotY[i] <= slotY[enemy] + enemySize
                                && slotType[enemy] != 99) {
                            playSound(0);
                            slotHealth[enemy]--;

                            // A kill pays slotScore, or worldNumber*1500 for a boss (10500 in
                            // world 7), and starts the explosion. A non-fatal hit sets slotHit, so
                            // the next draw shows one puff frame.
                            if (slotHealth[enemy] == 0) {
                                if (slotType[enemy] > 109) {
                                    score += (worldNumber * 1500);
                                } else {
                                    score += slotScore[enemy];
                                }
                                slotType[enemy] = 99;
                                slotStage[enemy] = 0;
                                slotFrame[enemy] = 22;
                                slotTimer[enemy] = 6;
                            } else {
                                slotHit[enemy] = true;
                            }
                            shotY[i] = -100;
                            activeShots--;
                        }
                    }
                }
                // Drawn at the 3/2 scale, one pixel left of the shot's point.
                bufferGraphics.drawImage(bulletImage, shotX[i] * 3 / 2 - 1, shotY[i] * 3 / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

// Adds one muzzle-offset enemy shot.
    private void addEnemyBullet(int index, int vx, int vy, int muzzleX, int muzzleY) {
        // The shot is dropped when 10 are already live or the player has no health left, so death
        // stops all new enemy fire.
        if (enemyBulletCount < SHOT_COUNT && health > 0) {
            enemyBulletX[enemyBulletCount] = slotX[index] + muzzleX;
            enemyBulletY[enemyBulletCount] = slotY[index] + muzzleY;
            enemyBulletDX[enemyBulletCount] = vx;
            enemyBulletDY[enemyBulletCount] = vy;
            enemyBulletCount++;
        }
    }

// Adds an enemy shot that moves in the direction of the player position.
    private void aimEnemyBullet(int index, int muzzleX, int muzzleY) {
        if (enemyBulletCount < SHOT_COUNT && health > 0) {
            int vx = 0;
            int vy = 0;
            enemyBulletX[enemyBulletCount] = slotX[index] + muzzleX;
            enemyBulletY[enemyBulletCount] = slotY[index] + muzzleY;

            // Each axis moves 4 toward the ship's center (shipX+8), or 0 when the muzzle already
            // lies within the ship's 16-unit span. A muzzle left of the ship and level with it
            // gets (4, 0); one inside the ship box on both axes gets (0, 0).
            if (shipX + 8 < enemyBulletX[enemyBulletCount]) {
                vx = -4;
            } else if (shipX + 8 > enemyBulletX[enemyBulletCount]) {
                vx = 4;
            }

            if (enemyBulletX[enemyBulletCount] >= shipX && enemyBulletX[enemyBulletCount] <= shipX + HITBOX_SIZE) {
                vx = 0;
            }

            if (shipY + 8 < enemyBulletY[enemyBulletCount]) {
                vy = -4;
            } else if (shipY + 8 > enemyBulletY[enemyBulletCount]) {
                vy = 4;
            }

            if (enemyBulletY[enemyBulletCount] >= shipY && enemyBulletY[enemyBulletCount] <= shipY + HITBOX_SIZE) {
                vy = 0;
            }

            // The position written above only serves to pick the direction; addEnemyBullet writes
            // the same index again with position and velocity.
            addEnemyBullet(index, vx, vy, muzzleX, muzzleY);
        }
    }

// Adds an aimed shot using the aimDeltaX/Y tables.
    private void fireAimedShot(int index, int shotX, int shotY) {
        if (enemyBulletCount < SHOT_COUNT && health > 0) {
            if (slotPattern[index] % 5 == 0) { // pick the quadrant towards the player
                int direction = 0;
                // direction is 0 when the ship is to the left and below, 1 right and below, 2 left
                // and above, and 3 right and above. With the ship right and below, shots sweep
                // through entries 5-9: (0,4), (2,4), (3,3), (4,2), (4,0).
                if (shipX + 8 >= shotX) {
                    direction = 1;
                }
                if (shipY + 8 < shotY) {
                    direction += 2;
                }

                slotPattern[index] = (byte) (direction * 5);
            }
            addEnemyBullet(index, aimDeltaX[slotPattern[index]], aimDeltaY[slotPattern[index]], 7, 7);
            // slotPattern serves as the sweep index for types 12 and 13, which follow no path.
            // After five shots it is a multiple of 5 again, and the quadrant is chosen afresh.
            slotPattern[index]++;
        }
    }

// Moves active enemy shots, checks player collision, and prunes dead shots.
    private void updateEnemyBullets() {
        for (int i = 0; i < enemyBulletCount; i++) {
            boolean hit = false;

            enemyBulletX[i] += enemyBulletDX[i];
            enemyBulletY[i] += enemyBulletDY[i];

            // The hit test places the shot's point inside the ship's 16-unit box, edges included.
            // Each hit costs 2 health, clamped at 0, and flashes the ship.
            if (enemyBulletX[i] >= shipX && enemyBulletX[i] <= shipX + HITBOX_SIZE
                    && enemyBulletY[i] >= shipY && enemyBulletY[i] <= shipY + HITBOX_SIZE) {
                playSound(4);
                vibrateOnHit();
                hit = true;
                health -= 2;

                if (health < 0) {
                    health = 0;
                }
                shipFlash = true;
            }

            // Shots outside x 0..120 or y 0..142 game units are removed the same way as hits.
            if (enemyBulletX[i] < 0 || enemyBulletX[i] > 120
                    || enemyBulletY[i] < 0 || enemyBulletY[i] > 142
                    || hit == true) {
                // Replace this shot with the last one and check the same index again.
                if (i < enemyBulletCount - 1) {
                    enemyBulletX[i] = enemyBulletX[enemyBulletCount - 1];
                    enemyBulletY[i] = enemyBulletY[enemyBulletCount - 1];
                    enemyBulletDX[i] = enemyBulletDX[enemyBulletCount - 1];
                    enemyBulletDY[i] = enemyBulletDY[enemyBulletCount - 1];
                }
                i--;
                enemyBulletCount--;
            } else {
                bufferGraphics.drawImage(enemyBulletImage,
                        enemyBulletX[i] * 3 / 2,
                        enemyBulletY[i] * 3 / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

// Moves and draws the falling pickup and applies it when the ship collects it.
    private void updatePickup() {
        // The pickup's two frames alternate every third frame.
        if (frameTick % 3 == 0) {
            pickupFrame = (pickupFrame + 1) % 2;
        }

        // Falls 1 unit per frame and is dropped once it passes y 152.
        pickupY += pickupSpeed;
        if (pickupY > 152) {
            pickupActive = false;
        }

        if (collidesWithShip(pickupX, pickupY, 9, 9)) {
            playSound(3);
            // Every branch requires health above 0, so a pickup touched during the death sequence
            // has no effect.
            if (pickupType == 0 && health > 0) { //health
                // Heals 25 plus the world number, 28 in world 3, capped at maxHealth.
                health += 25 + worldNumber;
                message = midlet.texts.getPickupMessage(0, " +" + String.valueOf(25 + worldNumber));
                if (health > maxHealth) {
                    health = maxHealth;
                }
            } else if (pickupType == 2 && health > 0) { //ammo
                // Adds 25 plus 10 per world, 55 in world 3, capped at maxAmmo.
                ammo += 25 + worldNumber * 10;
                message = midlet.texts.getPickupMessage(1, " +" + String.valueOf(15 + worldNumber * 5));
                if (ammo > maxAmmo) {
                    ammo = maxAmmo;
                }
            } else if (pickupType == 4 && health > 0) { //new weapon
                // Each weapon pickup unlocks and equips the next level, up to 4; once all are
                // unlocked it pays 50 points instead.
                if (maxWeapon < 4) {
                    maxWeapon++;
                    weapon = maxWeapon;
                    if (weapon > maxWeapon) {
                        weapon = 0;
                    }
                    message = midlet.texts.getPickupMessage(2, "");
                } else {
                    score += 50;
                    message = midlet.texts.getPickupMessage(3, " +50");
                }
            } else if (pickupType == 6 && health > 0) { //points
                int p = randomInt(1, 5);
                p *= 100;
                score += p;
                message = midlet.texts.getPickupMessage(3, " +" + String.valueOf(p));
            } else if (pickupType == 8 && health > 0) { // extra shot slot
                // Adds a player shot slot, up to 10, which also widens the shot gauge in drawHud.
                if (firePower < SHOT_COUNT) {
                    firePower++;
                    message = midlet.texts.getPickupMessage(4, "");
                } else {
                    score += 50;
                    message = midlet.texts.getPickupMessage(3, " +50");
                }
            } else if (pickupType == 10 && health > 0) { // health upgraded
                if (maxHealth < 100) {
                    maxHealth += 10;
                    health += 10;
                    message = midlet.texts.getPickupMessage(5, "");
                } else {
                    score += 50;
                    message = midlet.texts.getPickupMessage(3, " +50");
                }
            } else if (pickupType == 12 && health > 0) { // ammo upgraded
                if (maxAmmo < 500) {
                    maxAmmo += 50;
                    ammo += 50;
                    message = midlet.texts.getPickupMessage(6, "");
                } else {
                    score += 50;
                    message = midlet.texts.getPickupMessage(3, " +50");
                }
            }
            pickupActive = false;
            // While the end-of-world message is up, the pickup text is replaced by that message's
            // world line, so key 5 and its timer stay intact. Otherwise the pickup message shows
            // for 15 frames under key 7.
            if (messageKey == 5) {
                message = midlet.texts.getMessage(2) + midlet.texts.worldNames[worldNumber - 1];
            } else {
                messageTimer = 15;
                messageVisible = true;
                messageKey = 7;
            }
        }
        // Clips to a 13 by 13 window and shifts the items sheet up 13 pixels per row; type 2,
        // frame 1, for example, uses an offset of -39.
        bufferGraphics.setClip(pickupX * 3 / 2, pickupY * 3 / 2, 13, 13);
        bufferGraphics.drawImage(itemsImage, pickupX * 3 / 2, pickupY * 3 / 2 - (pickupType + pickupFrame) * 13, Graphics.LEFT | Graphics.TOP);
    }

// Executes the current level command and either spawns content or advances events.
    private void runLevelEvent() {

        boolean progressed = false;
        // levelTypes and levelTimes are parallel arrays; entry i holds a command and the number of
        // frames to wait after it.
        levelCommand = levelTypes[levelIndex];

        switch (levelCommand) {
            case -1: // wait until no enemies remain
                if (activeEnemies == 0) {
                    progressed = true;
                }
                break;
            case 0:
                progressed = true;
                break;
            case -2:
                message = midlet.texts.getMessage(2) + midlet.texts.worldNames[worldNumber - 1];
                // Commands -2 and -3 use their paired value both as the message's frame count and
                // as the delay before the next command.
                messageTimer = levelTimes[levelIndex];
                messageVisible = true;
                messageKey = 3;
                progressed = true;
                break;
            case -3: // end of world
                message = midlet.texts.getMessage(2) + midlet.texts.worldNames[worldNumber - 1];
                messageTimer = levelTimes[levelIndex];

                messageVisible = true;
                // Key 5 makes drawMessage change the world when this message's timer runs out.
                messageKey = 5;
                progressed = true;
                break;
            default: //enemy or item
                // Values 100-109 are pickups; everything else, normal enemy ids, bosses 110-120
                // and any other value, goes to spawnEnemy.
                if (levelCommand > 99 && levelCommand < 110) {
                    progressed = spawnPickup(levelCommand);
                } else {
                    progressed = spawnEnemy(levelCommand);
                }
                break;
        }

        // On success, the delay paired with this command becomes the wait before the next one and
        // the frame counter restarts, so a delay of 20 runs the next command 20 frames later. On
        // failure the counter steps back, so playLoop's increment brings it level with
        // nextEventTime again and the command is retried on the next frame.
        if (progressed) {
            nextEventTime = levelTimes[levelIndex];
            levelIndex++;
            eventCountdown = 0;
        } else {
            eventCountdown--;
        }
    }

    /**
     * Clears enemy slots, shots, pickup and message. loadLevel then moves worldNumber up by one
     * and parses its file, the first command runs at once, and the stars are scattered. Callers
     * therefore set worldNumber one below the world they want: resetGame uses 0 and a save stores
     * worldNumber-1.
     */
    private void resetLevelState() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slotType[i] = 0;
        }

        for (int i = 0; i < SHOT_COUNT; i++) {
            shotY[i] = -100;
        }

        freeSlot = 0;
        enemyBulletCount = 0;
        pickupActive = false;
        messageVisible = false;
        activeEnemies = 0;
        levelIndex = 0;

        loadLevel();
        runLevelEvent();
        initStars();
    }

// Advances to the next world and reads its commands and delays from levelN.txt.
    private void loadLevel() {
        // worldNumber is advanced before the loading screen is drawn and the file is read, so a
        // call made in world 2 reads /level3.txt.
        worldNumber++;
        frameTick = 0;

        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.setColor(0xffffff);
        drawCenteredText(midlet.texts.getText(0), bufferHeight / 2 - fontHeight * 2);

        bufferGraphics.setColor(0x00ff00);
        drawCenteredText(midlet.texts.getText(5) + worldNumber + "...", bufferHeight / 2);
        // The loading screen is painted before the blocking file read, so it stays visible while
        // the file is parsed.
        repaint();
        serviceRepaints();
        String accum = "";
        boolean readingTimes = false;
        int entryIndex = 0;
        try {
            InputStreamReader levelInput =
                    new InputStreamReader(this.getClass().getResourceAsStream("/level" + worldNumber + ".txt"));
            int levelByte;
            // Characters other than space, CR and LF build a token, and each of those separators
            // ends one. The first list holds commands; a * token restarts the index for the
            // delays, so entry i of each list pairs up. A token not followed by a separator at end
            // of file is not stored.
            while ((levelByte = levelInput.read()) != -1) {
                char levelChar = (char) levelByte;
                if (levelByte != 32 && levelByte != 13 && levelByte != 10) {
                    accum = accum + String.valueOf(levelChar);
                } else {
                    if (!accum.equals("")) {
                        if (accum.equals("*")) { //enemy types and times are separated by a *
                            readingTimes = true;
                            entryIndex = 0;
                        } else {
                            if (readingTimes == false) {
                                // Parsed values are narrowed to a byte, so commands must lie
                                // within -128..127; the highest used is 120.
                                levelTypes[entryIndex] = (byte) parseIntOrDefault(accum);
                            } else {
                                levelTimes[entryIndex] = parseIntOrDefault(accum);
                            }
                            entryIndex++;
                        }
                        accum = "";
                    }
                }
            }
            levelInput.close();
        } catch (IOException err) {
            System.out.println("Failed load level");
        }


        levelIndex = 0;



        // World 7 uses 32-unit enemies drawn 48 pixels wide for the boss sheet, while other worlds
        // use 16 units and 24 pixels; spriteSize is always enemySize*3/2.
        if (worldNumber == 7) {
            enemySize = 32;
            spriteSize = 48;
        } else {
            enemySize = 16;
            spriteSize = 24;
        }
        if (worldNumber == 1) {
            levelIndex = 0;
        } else if (worldNumber == 2) {
            levelIndex = 0;
        } else if (worldNumber == 3) {
            levelIndex = 0;
        } else if (worldNumber == 4) {
            levelIndex = 0;
        } else if (worldNumber == 5) {
            levelIndex = 0;
        } else if (worldNumber == 6) {
            levelIndex = 0;
        } else if (worldNumber == 7) {
            levelIndex = 0;
        } else if (worldNumber == 8) {
            levelIndex = 0;
        } else if (worldNumber == 9) {
            levelIndex = 0;
        } else if (worldNumber == 10) {
            levelIndex = 0;
        }
    }

// Main gameplay loop, run until the game state changes.
    private void playLoop() {
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // The loop runs while gameState is 2; shutdown's value of 9 ends it.
        gameState = 2;
        while (gameState == 2) {

            // Each held direction moves the ship 4 units, stopping at 0..104 across and 0..122
            // down.
            if (moveLeft && shipX > 0) {
                shipX -= 4;
            }

            if (moveRight && shipX < 104) {
                shipX += 4;
            }

            if (moveUp && shipY > 0) {
                shipY -= 4;
            }

            if (moveDown && shipY < 122) {
                shipY += 4;
            }

            if (fireRequested) {
                if (ammo > 0) {
                    firePlayerShot();
                }
                fireRequested = false;
            }

            if (cycleRequested) {
                // Cycling wraps past maxWeapon to 0; with maxWeapon 2 the order is 0, 1, 2, 0.
                weapon++;
                if (weapon > maxWeapon) {
                    weapon = 0;
                }
                cycleRequested = false;
            }
            animFrame = (animFrame + 1) % 2;

            // Counts frames since the last command; runLevelEvent runs only on the frame the count
            // equals nextEventTime.
            eventCountdown++;
            if (eventCountdown == nextEventTime) {
                // Keeps levelIndex inside the 350-entry arrays.
                if (levelIndex < levelTimes.length) {
                    runLevelEvent();
                }
            }

            // Draw order is background, enemy shots, player shots, pickup, enemies, player,
            // message, HUD, so later items cover earlier ones. Shots and pickups are moved and
            // collision-checked in the same calls that draw them.
            if (gameState != 5) {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

                drawBackground();
                updateEnemyBullets();


                updatePlayerShots();

                if (pickupActive) {
                    updatePickup();
                }


                // Worlds 1-6 update and draw all five slots; world 7 uses only slot 0, drawn with
                // the boss sheet.
                if (worldNumber < 7) {
                    for (int i = 0; i < SLOT_COUNT; i++) {
                        if (slotType[i] > 0) {
                            updateSlot(i);
                            drawSlotSprite(i);
                        }
                    }
                } else {
                    if (slotType[0] > 0) {
                        updateSlot(0);
                        drawBoss(0);
                    }
                }

                drawPlayer();
                // Sprite drawing left a narrow clip, so the clip is widened again before the
                // message and HUD.
                bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                if (messageVisible) {
                    drawMessage();
                }
                drawHud();

                // The boss health bar is 3/2 of slotHealth wide at the top, so 70 health draws 105
                // pixels.
                if (slotType[0] > 109) {
                    bufferGraphics.setColor(0xffff00);
                    bufferGraphics.fillRect(30, 3, slotHealth[0] * 3 / 2, 3);
                }
                drawScore();
                drawAmmo();
            }
            repaint();
            serviceRepaints();


            // Death sequence: the ship shakes by up to 4 units for 35 frames while the world keeps
            // running, then the score is recorded and the ship is parked at -100, off screen.
            // Frames keep rendering until keyPressed's right soft key clears deathSequence.
            if (health <= 0) {
                vibrateOnHit();
                int deathCounter = 35;
                explosionFrame = 36;
                explosionTimer = 6;
                deathSequence = true;
                while (deathSequence) {
                    // An empty message with timer -1 and key 0 keeps the death header and footer
                    // on screen for the whole sequence.
                    message = "";
                    messageTimer = -1;
                    messageVisible = true;
                    messageKey = 0;

                    if (deathCounter > 0) {
                        shipX += randomInt(-4, 4);
                        shipY += randomInt(-4, 4);
                    }
                    shipFlash = true;

                    renderFrame(deathCounter, false);

                    if (deathCounter == 0) {
                        recordHighScore();
                        deathCounter = -1;
                        shipX = -100;
                        shipY = -100;
                    } else if (deathCounter > 0) {
                        deathCounter--;
                    }
                }
            }

            // Ending sequence after world 7: the ship glides toward 52, 124 one unit per frame,
            // the score is recorded after 35 frames, and the loop lasts until the right soft key
            // clears deathSequence.
            if (endingPending) {
                int deathCounter = 35;
                deathSequence = true;
                while (deathSequence) {
                    message = midlet.texts.getMessage(13);
                    messageTimer = -1;
                    messageVisible = true;
                    messageKey = 11;
                    //move player to the center
                    if (shipX < 52) {
                        shipX++;
                    } else if (shipX > 52) {
                        shipX--;
                    }

                    if (shipY < 124) {
                        shipY++;
                    } else if (shipY > 124) {
                        shipY--;
                    }
                    animFrame = (animFrame + 1) % 2;
                    renderFrame(0, true);
                    if (deathCounter == 0) {
                        recordHighScore();
                        deathCounter = -1;
                    } else if (deathCounter > 0) {
                        deathCounter--;
                    }
                }
                endingPending = false;
                nameInputMode = false;
            }

            // Drives the three-frame animation toggles and the backdrop scroll in drawBackground.
            frameTick++;


            waitForFrame();

            // While the midlet has paused the game, spin here; a pending slot action loads that
            // slot and resumes without leaving playLoop.
            while (paused) {
                if (pendingSaveAction > 0) {
                    loadSaveSlot(pendingSaveAction);
                    pendingSaveAction = 0;
                    paused = false;
                }
            }


        }
    }

// Draws one frame of the death or ending sequence.
    private void renderFrame(int deathCounter, boolean fullScreen) {
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        // The inner death and ending loops bypass playLoop's own frame count, so frameTick
        // advances here instead.
        frameTick++;
        drawBackground();
        updateEnemyBullets();
        updatePlayerShots();
        if (pickupActive) {
            updatePickup();
        }
        if (worldNumber < 7) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (slotType[i] > 0) {
                    updateSlot(i);
                    drawSlotSprite(i);
                }
            }
        } else {
            if (slotType[0] > 0) {
                updateSlot(0);
                drawBoss(0);
            }
        }
        // The ending passes true so the ship is drawn normally; the death sequence passes false
        // and draws it through the explosion branch.
        if (fullScreen) {
            drawPlayer();
        }
        // Each frame the explosion frame rises, from 37 to 43 over seven frames, then restarts at
        // 36. drawPlayer first draws the ship with its flash overlay underneath.
        if (deathCounter > 0) {
            explosionTimer--;
            explosionFrame++;
            drawPlayer();
            bufferGraphics.setClip(shipX * 3 / 2, shipY * 3 / 2, shipFrameSize, shipFrameSize);
            bufferGraphics.drawImage(shipImage, shipX * 3 / 2, shipY * 3 / 2 - explosionFrame * shipFrameSize, Graphics.LEFT | Graphics.TOP);
            if (explosionTimer < 0) {
                explosionTimer = 6;
                explosionFrame = 36;
            }
        }
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        if (messageVisible) {
            drawMessage();
        }
        // The boss bar here is 1 pixel per health point wide, narrower than playLoop's 3/2 scale.
        if (slotType[0] > 109) {
            bufferGraphics.setColor(0xffff00);
            bufferGraphics.fillRect(30, 3, slotHealth[0], 3);
        }
        drawScore();
        drawAmmo();
        repaint();
        serviceRepaints();
        waitForFrame();
    }

// Inserts the current score into the leaderboard when it earns a place.
    public void recordHighScore() {

        int place = 0;
        boolean newHigh = false;
        // Finds the first entry whose score is not above the new one, so a tie ranks the new score
        // higher: with 500, 300, 100, a new 300 takes place 1.
        for (place = 0; place < 9; place++) {
            if (score >= highScores[place]) {
                newHigh = true;
                break;
            }
        }
        if (newHigh) {
            // Shifts lower entries down one; the ninth entry is dropped.
            for (int i = 8; i > place; i--) {
                highScoreNames[i] = highScoreNames[i - 1];
                highScores[i] = highScores[i - 1];
            }

            highScores[place] = score;

            //enter name
            paused = true;
            // Pauses through both the canvas flag and the midlet's static flag, then asks the
            // midlet to show its screen for the 1-based place.
            Andromeda.paused = true;

            Andromeda.showWellDone(place + 1);
            nameBuffer = "";
            // wait until the name has been entered
            while (paused) {
            }
            nameConfirmed = true;
            // Names are cut to 9 characters, the width of a name field in highScoreData.
            if (nameBuffer.length() > 9) {
                nameBuffer = nameBuffer.substring(0, 9);
            }
            highScoreNames[place] = nameBuffer;

            saveHighScores();
        }
    }

// Public shutdown hook used while the app/midlet is exiting.
    public void shutdown() {
        // highScoreNames is filled during loading, so high scores are only saved once loading has
        // finished.
        if (loaded) {
            saveHighScores();
        }
        // Clearing timerThread makes the timer thread's loop test fail and lets waitForFrame skip
        // waiting; gameState 9 ends both playLoop and gameLoop.
        mainThread = null;
        timerThread = null;
        gameState = 9;

        menuCommand = null;
    }

// Derives the frame delay from the game speed.
    public void computeFrameDelay() {
        // Higher speed means a shorter frame: speed 18 gives 11 ms, 20 gives 1 ms and 0 gives 101
        // ms.
        frameDelay = (20 - gameSpeed) * 5 + 1;
    }

// Switches the light off or on according to lightOff.
    public void applyLightSetting() {
        // Applied from the constructor and again after settings load; the midlet's sound object
        // does the switching.
        if (lightOff == 1) {
            midlet.sound.lightOff();
        } else {
            midlet.sound.lightOn();
        }
    }

// Stores movement/fire request flags and handles the right soft key (-7).
    protected void keyPressed(int keyCode) {
        // getGameAction maps device keys to directions, and number keys 2, 4, 6 and 8 are also
        // accepted; either one sets the same flag.
        int action = getGameAction(keyCode);
        if (action == LEFT || keyCode == KEY_NUM4) {
            moveLeft = true;
        }
        if (action == RIGHT || keyCode == KEY_NUM6) {
            moveRight = true;
        }
        if (action == UP || keyCode == KEY_NUM2) {
            moveUp = true;
        }
        if (action == DOWN || keyCode == KEY_NUM8) {
            moveDown = true;
        }

        // In name-input mode digit keys go to lastKey and firing and weapon cycling are disabled.
        if (nameInputMode && (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            lastKey = keyCode;
        } else if (nameInputMode == false) {
            if (action == FIRE || keyCode == KEY_NUM5) {
                fireRequested = true;
            }
            if (keyCode == KEY_NUM0) {
                cycleRequested = true;
            }
        }

        // Outside the death and ending loops the key pauses the game; during the logo it also ends
        // the logo wait, and resumeAllowed then follows loaded. Inside those loops it ends the
        // loop, marks the level as not started and forbids resuming.
        if (keyCode == -7) {
            if (paused == false) {
                if (deathSequence == false) {
                    if (logoImage == null) {
                        resumeAllowed = true;
                    } else {
                        resumeAllowed = loaded;
                        exitRequested = true;
                    }
                    midlet.pauseApp();
                } else {
                    resumeAllowed = false;
                    levelStarted = false;
                    deathSequence = false;
                    midlet.pauseApp();
                }
            }
        }
    }

// Clears player movement flags when the corresponding keys are released.
    protected void keyReleased(int keyCode) {
        // Only direction flags need clearing; playLoop consumes fire and cycle requests itself.
        int action = getGameAction(keyCode);
        if (action == LEFT || keyCode == KEY_NUM4) {
            moveLeft = false;
        }
        if (action == RIGHT || keyCode == KEY_NUM6) {
            moveRight = false;
        }
        if (action == UP || keyCode == KEY_NUM2) {
            moveUp = false;
        }
        if (action == DOWN || keyCode == KEY_NUM8) {
            moveDown = false;
        }
    }

// The first thread loads the assets, starts the timing thread and runs the game;
// the timing thread wakes the game loop every frameDelay milliseconds.
    public void run() {
        // Both threads call this. For the timer thread loaded is already true, so loadAssets
        // returns at once.
        loadAssets();
        if (timerThread != null) {
            Thread thisThread = Thread.currentThread();
            while (thisThread == timerThread) {
                try {
                    synchronized (this) {
                        // notify wakes a game thread blocked in waitForFrame. wait(frameDelay)
                        // then sleeps for one frame while releasing the monitor, and since
                        // frameDelay is read each time, a speed change applies on the next tick.
                        this.notify();
                        wait(frameDelay);
                    }
                } catch (InterruptedException e) {
                }
            }
            return;
        }
        // timerThread is assigned before the thread starts, so the new thread finds itself equal
        // to timerThread and becomes the pacer.
        timerThread = new Thread(this);
        timerThread.start();
        // The loading thread becomes the game thread.
        gameLoop();
    }

// Draws and advances the current popup/status message.
    private void drawMessage() {
        bufferGraphics.setColor(0xffff00);
        // Header at y 60, message at 90 and footer at 135, each centered by measuring its string.
        bufferGraphics.drawString(midlet.texts.getMessage(messageKey),
                (bufferWidth - font.stringWidth(midlet.texts.getMessage(messageKey))) / 2,
                60, Graphics.LEFT | Graphics.TOP);

        bufferGraphics.drawString(message,
                (bufferWidth - font.stringWidth(message)) / 2, 90,
                Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawString(midlet.texts.getMessage(messageKey + 1),
                (bufferWidth - font.stringWidth(midlet.texts.getMessage(messageKey + 1))) / 2,
                135, Graphics.LEFT | Graphics.TOP);

        // A positive timer counts down once per draw; -1 never reaches 0, so such messages stay
        // up.
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (messageTimer == 0) {
            // When the end-of-world message expires, world 7 adds 20000 and sets endingPending for
            // playLoop's ending loop. Other worlds load the next level file and save, storing
            // worldNumber-1 so that loading the save reopens the world just reached.
            if (messageKey == 5) { // end of world
                if (worldNumber == 7) {
                    score += 20000;
                    endingPending = true;
                } else {
                    loadLevel();
                    writeSaveData();
                }
            }

            messageVisible = false;
        }
    }

// Draws the six-digit score at the top left.
    private void drawScore() {

        // Adding 1000000 pads to seven characters and the leading 1 is skipped, so a score of 1234
        // draws as 001234, one digit every 4 pixels from x 1.
        String text = String.valueOf(1000000 + score);

        for (int i = 1; i < 7; i++) {
            bufferGraphics.drawImage(digitImages[text.charAt(i) - '0'], i * 4 - 3, 1, Graphics.LEFT | Graphics.TOP);
        }
    }

// Draws the four-digit ammo counter at the top right.
    private void drawAmmo() {

        // Same padding with 10000 for four digits: 75 ammo draws as 0075 at x 158, 162, 166 and
        // 170.
        String text = String.valueOf(10000 + ammo);
        for (int i = 1; i < 5; i++) {

            bufferGraphics.drawImage(digitImages[text.charAt(i) - '0'], i * 4 + 154, 1, Graphics.LEFT | Graphics.TOP);
        }
    }

// Draws the player ship and, when shipFlash is set, the hit overlay.
    private void drawPlayer() {
        // Ship frames are 24-pixel rows on shipImage; animFrame 0 or 1 picks the row, and row 36
        // is the hit overlay drawn on top.
        if (shipFlash) {
            bufferGraphics.setClip(shipX * 3 / 2, shipY * 3 / 2, shipFrameSize, shipFrameSize);
            bufferGraphics.drawImage(shipImage, shipX * 3 / 2, shipY * 3 / 2 - animFrame * shipFrameSize, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.setClip(shipX * 3 / 2, shipY * 3 / 2, shipFrameSize, shipFrameSize);
            bufferGraphics.drawImage(shipImage, shipX * 3 / 2, shipY * 3 / 2 - animFrame * shipFrameSize, Graphics.LEFT | Graphics.TOP);
        }
        if (shipFlash) {
            bufferGraphics.drawImage(shipImage, shipX * 3 / 2, shipY * 3 / 2 - 36 * shipFrameSize, Graphics.LEFT | Graphics.TOP);
        }
    }

// Draws a normal enemy slot sprite.
    private void drawSlotSprite(int slot) {
        // The clip window shows one spriteSize row of shipImage; frame 22, for example, shifts the
        // sheet up 528 pixels.
        bufferGraphics.setClip(slotX[slot] * 3 / 2, slotY[slot] * 3 / 2, spriteSize, spriteSize);
        bufferGraphics.drawImage(shipImage, slotX[slot] * 3 / 2, slotY[slot] * 3 / 2 - slotFrame[slot] * spriteSize, Graphics.LEFT | Graphics.TOP);

        // Puff.
        if (slotHit[slot]) {
            // Row 25 is the hit puff. Clearing slotHit after drawing limits it to one frame.
            bufferGraphics.drawImage(shipImage, slotX[slot] * 3 / 2, slotY[slot] * 3 / 2 - 25 * spriteSize, Graphics.LEFT | Graphics.TOP);
            slotHit[slot] = false;
        }
    }

// Draws the final boss sprite and optional hit puff.
    private void drawBoss(int slot) {
        if (slotType[slot] == 99) {
            // Exploding.
            bufferGraphics.setClip(slotX[slot] * 3 / 2, slotY[slot] * 3 / 2, spriteSize, spriteSize);
            // An exploding boss keeps row 1 of the boss sheet under an explosion frame from
            // shipImage, drawn 8 units (12 pixels) inside the boss.
            bufferGraphics.drawImage(bossImage, slotX[slot] * 3 / 2, slotY[slot] * 3 / 2 - spriteSize, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.setClip((slotX[slot] + 8) * 3 / 2, (slotY[slot] + 8) * 3 / 2, shipFrameSize, shipFrameSize);
            bufferGraphics.drawImage(shipImage, (slotX[slot] + 8) * 3 / 2, (slotY[slot] + 8) * 3 / 2 - slotFrame[slot] * shipFrameSize, Graphics.LEFT | Graphics.TOP);
        } else {
            // Draw.
            bufferGraphics.setClip(slotX[slot] * 3 / 2, slotY[slot] * 3 / 2, spriteSize, spriteSize);
            bufferGraphics.drawImage(bossImage, slotX[slot] * 3 / 2, slotY[slot] * 3 / 2 - slotFrame[slot] * spriteSize, Graphics.LEFT | Graphics.TOP);
        }
        // Puff.
        if (slotHit[slot]) {
            bufferGraphics.setClip((slotX[slot] + 8) * 3 / 2, (slotY[slot] + 8) * 3 / 2, shipFrameSize, shipFrameSize);
            bufferGraphics.drawImage(shipImage, (slotX[slot] + 8) * 3 / 2, (slotY[slot] + 8) * 3 / 2 - 25 * shipFrameSize, Graphics.LEFT | Graphics.TOP);
            slotHit[slot] = false;
        }
    }

// Draws the bottom health and shot gauges and the weapon and hit icons.
    private void drawHud() {
        // Health gauge on the left: its width is maxHealth/4 pixels (12 for 50, 25 for 100), with
        // the right end cap just past it.
        bufferGraphics.drawImage(healthGaugeLeftImage, 0, 202, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage(healthGaugeRightImage, (maxHealth >> 2) + 5, 202, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage(shotGaugeRightImage, 171, 202, Graphics.LEFT | Graphics.TOP);
        // Shot gauge on the right grows leftward from x 171 at 3 pixels per shot slot, so 3 slots
        // span x 162..170.
        bufferGraphics.drawImage(shotGaugeLeftImage, 170 - firePower * 3, 202, Graphics.LEFT | Graphics.TOP);

        bufferGraphics.setColor(0x991301);
        bufferGraphics.fillRect(5, 203, maxHealth >> 2, 3);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.fillRect(5, 204, maxHealth >> 2, 1);

        bufferGraphics.setColor(0xf3d200);
        bufferGraphics.fillRect(5, 202, maxHealth >> 2, 1);
        bufferGraphics.setColor(0x947a02);
        bufferGraphics.fillRect(5, 206, maxHealth >> 2, 1);

        bufferGraphics.setColor(0x1a2c55);
        // The health fill is health/4 pixels wide over the darker maxHealth bar.
        bufferGraphics.fillRect(5, 203, health >> 2, 3);
        bufferGraphics.setColor(0x3f5688);
        bufferGraphics.fillRect(5, 204, health >> 2, 1);


        bufferGraphics.setColor(0x1a2c55);
        bufferGraphics.fillRect(171 - firePower * 3, 203, firePower * 3, 3);
        bufferGraphics.setColor(0x3f5688);
        bufferGraphics.fillRect(171 - firePower * 3, 204, firePower * 3, 1);


        bufferGraphics.setColor(0xf3d200);
        bufferGraphics.fillRect(171 - firePower * 3, 202, firePower * 3, 1);
        bufferGraphics.setColor(0x947a02);
        bufferGraphics.fillRect(171 - firePower * 3, 206, firePower * 3, 1);

        // shots in flight
        bufferGraphics.setColor(0x991301);
        // Shots in flight are overlaid from the right, so the unused slots stay blue.
        bufferGraphics.fillRect(171 - activeShots * 3, 203, activeShots * 3, 3);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.fillRect(171 - activeShots * 3, 204, activeShots * 3, 1);

        // Weapon icon 0-4 for the current level; icon 6 replaces icon 5 on frames where the ship
        // was hit.
        bufferGraphics.drawImage(flameImages[weapon], 163, 196, Graphics.LEFT | Graphics.TOP);


        if (shipFlash) {
            bufferGraphics.drawImage(flameImages[6], 2, 196, Graphics.LEFT | Graphics.TOP);
            // This is where shipFlash is consumed, so the flash lasts one played frame;
            // renderFrame does not call drawHud, so the flag stays set there.
            shipFlash = false;
        } else {
            bufferGraphics.drawImage(flameImages[5], 2, 196, Graphics.LEFT | Graphics.TOP);
        }
    }

// Continues or restarts the game from the chosen save slot.
    public void loadSaveSlot(int slot) {
        boolean startFresh;

        // Slot 1 continues the first save and 2 starts it fresh; 3 continues the second save and
        // any other value starts the second fresh.
        if (slot == 1) {
            startFresh = false;
            saveSlotOffset = 0;
        } else if (slot == 2) {
            startFresh = true;
            saveSlotOffset = 0;
        } else if (slot == 3) {
            startFresh = false;
            saveSlotOffset = saveData.length;
        } else {
            startFresh = true;
            saveSlotOffset = saveData.length;
        }



        // The record store is read only once per run; after that, fileBuffer, which writeSaveData
        // keeps up to date, is reused.
        if ((saveLoaded == false) && !readRecord("Andromeda", fileBuffer)) {
            //if load failed, clear the saved data
            for (int i = 0; i < fileBuffer.length; i++) {
                fileBuffer[i] = 0;
            }
        }
        //a valid slot ends with the marker 29
        if (saveSlotOffset == 0 && fileBuffer[saveData.length - 1] != 29) {
            startFresh = true;
        }
        // The second slot's marker is the last byte of fileBuffer, index 33.
        if (saveSlotOffset == saveData.length && fileBuffer[fileBuffer.length - 1] != 29) {
            startFresh = true;
        }

        if (startFresh) {
            resetGame();
        } else {
            readSaveData();
        }

        // Every start or continue puts the ship at 52, 122 with weapon 0, whatever weapon level
        // was saved.
        shipX = 52;
        shipY = 122;
        scrollSpeed = 4;
        loadBase = 0;
        weapon = 0;
        activeShots = 0;
        shipFlash = false;
        endingPending = false;
        levelStarted = true;
        saveLoaded = true;
    }

// Wipes the in-memory save block and restores the normal starting state.
    public void resetGame() {
        // The starting state is 3 shot slots, 50 health and 100 ammo. worldNumber 0 becomes world
        // 1 in resetLevelState.
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        firePower = 3;
        maxHealth = 50;
        maxAmmo = 100;
        worldNumber = 0;
        ammo = maxAmmo;
        health = maxHealth;
        maxWeapon = 0;
        score = 0;
        resetLevelState();
        deathSequence = false;
    }

// Reads progress fields from fileBuffer at the selected slot offset.
    private void readSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            // The field order below must match writeSaveData exactly.
            saveData[i] = fileBuffer[i + saveSlotOffset];
        }
        saveOffset = 0;
        firePower = readSaveShort();
        maxHealth = readSaveShort();
        maxAmmo = readSaveShort();
        // The stored value is one below the world; resetLevelState's loadLevel adds the one back.
        worldNumber = readSaveByte();
        score = readSaveInt();
        ammo = readSaveShort();
        health = readSaveShort();
        maxWeapon = readSaveByte();
        resetLevelState();
        deathSequence = false;
    }

// Writes current progress into fileBuffer and persists it to RMS.
    private void writeSaveData() {
        saveOffset = 0;
        writeSaveShort(firePower);
        writeSaveShort(maxHealth);
        writeSaveShort(maxAmmo);
        writeSaveByte((byte) (worldNumber - 1));
        writeSaveInt(score);
        writeSaveShort(ammo);
        writeSaveShort(health);
        writeSaveByte(maxWeapon);

        // The end marker lands at index 16 of the slot; loadSaveSlot treats any other value there
        // as no save.
        writeSaveByte((byte) 29);

        for (int i = 0; i < saveData.length; i++) {
            fileBuffer[i + saveSlotOffset] = saveData[i];
        }

        // The whole 34-byte buffer is written, so the other slot's bytes are stored again
        // unchanged.
        writeRecord("Andromeda", fileBuffer, 0);
    }

// Writes one byte into saveData and advances saveOffset.
    private void writeSaveByte(byte value) {
        // Callers reset saveOffset to 0 first; 17 writes fill the buffer exactly.
        saveData[saveOffset] = value;
        saveOffset++;
    }

// Writes a two-byte integer into the save buffer, low byte first.
    private void writeSaveShort(int value) {
        // 300 is stored as 44 and 1. Values from 0 to 32767 read back unchanged through
        // readSaveShort.
        writeSaveByte((byte) (value & 0xff));
        writeSaveByte((byte) (value / 256));
    }

// Writes a four-byte integer into the save buffer, low byte first.
    private void writeSaveInt(int value) {
        // Little-endian: 70000 is stored as 112, 17, 1, 0.
        writeSaveByte((byte) (value & 0xff));
        writeSaveByte((byte) (value >> 8));
        writeSaveByte((byte) (value >> 16));
        writeSaveByte((byte) (value >> 24));
    }

// Reads one byte from saveData and advances saveOffset.
    private byte readSaveByte() {
        byte value = saveData[saveOffset];
        saveOffset++;
        return value;
    }

// Reads a two-byte integer from saveData.
    private int readSaveShort() {
        // Java evaluates the left operand first, so the low byte is read before the high byte; the
        // high byte keeps its sign.
        return (readSaveByte() & 0xff) + (readSaveByte() * 256);
    }

// Reads a four-byte integer from saveData.
    private int readSaveInt() {
        // Each byte is masked to 0..255 before shifting, so all four bytes combine without sign
        // spill.
        return (readSaveByte() & 0xff)
                | ((readSaveByte() & 0xff) << 8)
                | ((readSaveByte() & 0xff) << 16)
                | ((readSaveByte() & 0xff) << 24);
    }

// Serializes names, scores and settings into AndromedaRec.
    public void saveHighScores() {

        // Entry i starts at byte 13i: name bytes 0-8, padded with spaces, then the score in bytes
        // 9-12, low byte first. Each character keeps only its low 8 bits.
        for (int i = 0; i < 9; i++) {
            int offset = i * 13;

            for (int j = 0; j < 9; j++) {
                if (j >= highScoreNames[i].length()) {
                    highScoreData[j + offset] = 32;
                } else {
                    highScoreData[j + offset] = (byte) (highScoreNames[i].charAt(j));
                }
            }
            highScoreData[9 + offset] = (byte) (highScores[i] & 255);
            highScoreData[10 + offset] = (byte) (highScores[i] >> 8);
            highScoreData[11 + offset] = (byte) (highScores[i] >> 16);
            highScoreData[12 + offset] = (byte) (highScores[i] >> 24);
        }

        // The four settings bytes follow the nine entries at offsets 117-120.
        highScoreData[9 * 13] = gameSpeed;
        highScoreData[9 * 13 + 1] = soundEnabled;
        highScoreData[9 * 13 + 2] = vibrateEnabled;
        highScoreData[9 * 13 + 3] = lightOff;
        writeRecord("AndromedaRec", highScoreData, 0);
    }

// Loads names, scores and settings from AndromedaRec, or fills in defaults.
    private void loadHighScores() {
        if ((highScoresLoaded == false) && !readRecord("AndromedaRec", highScoreData)) {


            // When no record exists, every name is filled with character 45 and every score with
            // 0, and the current settings are kept.
            int fillChar = 45;
            for (int i = 0; i < 9; i++) {
                int offset = i * 13;

                for (int j = 0; j < 9; j++) {
                    highScoreData[j + offset] = (byte) fillChar;
                }
                highScoreData[9 + offset] = 0;
                highScoreData[10 + offset] = 0;
                highScoreData[11 + offset] = 0;
                highScoreData[12 + offset] = 0;
            }

            highScoreData[9 * 13] = gameSpeed;
            highScoreData[9 * 13 + 1] = soundEnabled;
            highScoreData[9 * 13 + 2] = vibrateEnabled;
            highScoreData[9 * 13 + 3] = lightOff;

        }

        for (int i = 0; i < 9; i++) {
            int offset = i * 13;

            highScoreNames[i] = "";
            for (int j = 0; j < 9; j++) {
                // Names are rebuilt from all 9 bytes, so padding spaces stay part of each name.
                highScoreNames[i] = highScoreNames[i] + String.valueOf((char) (highScoreData[j + offset]));
            }

            highScores[i] = (highScoreData[9 + offset] & 255)
                    | ((highScoreData[10 + offset] & 255) << 8)
                    | ((highScoreData[11 + offset] & 255) << 16)
                    | ((highScoreData[12 + offset] & 255) << 24);


        }

        gameSpeed = highScoreData[9 * 13];
        soundEnabled = highScoreData[9 * 13 + 1];
        vibrateEnabled = highScoreData[9 * 13 + 2];
        lightOff = highScoreData[9 * 13 + 3];

        // Saved settings override the constructor's values, and the midlet's static speed and the
        // frame delay follow them.
        Andromeda.speed = gameSpeed;
        computeFrameDelay();
        applyLightSetting();

        highScoresLoaded = true;
    }

// Replaces the named record store with a single record holding the given bytes.
    private void writeRecord(String storeName, byte[] data, int pos) {
        try {
            // Deleting first leaves the store holding exactly one record after the add; a delete
            // failure, such as a missing store, is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException rme) {
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException rme) {
            return;
        }

        try {
            // Stores data from pos to its end; a failure to add is ignored, but the store is still
            // closed.
            recordStore.addRecord(data, pos, data.length - pos);
        } catch (RecordStoreException rme) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException rme) {
        }
    }

// Reads the first record of a record store into the provided byte array.
    private boolean readRecord(String storeName, byte[] data) {
        boolean success = false;
        try {
            // Opening with create set makes a missing store empty, so the call then reports false
            // instead of failing.
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException rme) {
            return success;
        }

        try {
            RecordEnumeration records = recordStore.enumerateRecords(null, null, true);

            int recordId = 0;
            if (records.hasNextElement()) {
                recordId = records.nextRecordId();
                ByteArrayInputStream recordInput = new ByteArrayInputStream(recordStore.getRecord(recordId));

                // Copies up to data.length bytes of the first enumerated record; a shorter record
                // leaves the rest of data unchanged.
                recordInput.read(data, 0, data.length);

                success = true;
            }
            records.destroy();
        } catch (javax.microedition.rms.RecordStoreException rme) {
        } catch (Exception e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException rme) {
        }
        return success;
    }

// Plays a sound effect when sound is enabled.
    private void playSound(int effect) {
        // Effect n plays track n+1. The callers use 0 for an enemy hit, 1 for a shot, 3 for a
        // pickup and 4 for a player hit; playback errors are ignored.
        if (soundEnabled == 1) {
            try {
                if (effect == 0) {
                    midlet.sound.playTrack(1);
                } else if (effect == 1) {
                    midlet.sound.playTrack(2);
                } else if (effect == 2) {
                    midlet.sound.playTrack(3);
                } else if (effect == 3) {
                    midlet.sound.playTrack(4);
                } else if (effect == 4) {
                    midlet.sound.playTrack(5);
                }
            } catch (Exception e) {
            }
        }
    }

// Triggers vibration when it is enabled and the player is damaged.
    private void vibrateOnHit() {
        try {
            // Errors from the vibrate call are ignored, so a device without vibration does not
            // stop play.
            if (vibrateEnabled == 1) {
                midlet.sound.vibrate();
            }
        } catch (Exception e) {
        }
    }

// Copies the completed back buffer to the centered position on the physical screen.
    public void paint(Graphics g) {
        // During the logo phase the logo is drawn into the buffer first and then copied, so the
        // screen shows it over the white fill.
        if (showingLogo) {
            bufferGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }



        // When trialDelay is positive and that many milliseconds have passed since creation, a
        // black screen with message 5 covers the game.
        if (trialDelay > 0) {
            Calendar cal = Calendar.getInstance();
            Date dat = cal.getTime();
            if (dat.getTime() - startTime >= trialDelay) {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(font);

                g.drawString(midlet.texts.getMessage(5),
                        (screenWidth - font.stringWidth(midlet.texts.getMessage(5))) >> 1,
                        screenHeight >> 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

}
