/*
 * The MIDlet owns the display and routes every command, from the game canvas and from the menu,
 * settings, speed, slot and name-entry screens, through one commandAction method. The constructor
 * builds the canvas, the sound player and the reusable speed and well-done forms. Menus, settings
 * and info screens are rebuilt each time they are shown, so they reflect the canvas flags as they
 * are at that moment. Choices reach the game by writing fields on the canvas, such as gameSpeed,
 * soundEnabled, pendingSaveAction and exitRequested, and then switching the display back to it.
 * The static display, forms and speed let showWellDone and showSpeedSettings run without an
 * instance, but only after the constructor has filled them.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Andromeda extends MIDlet implements CommandListener {

    ShooterCanvas gameView;
    private static Display display; //Display instance
    /**
     * Number of colours the device reports, passed to the canvas at construction.
     */
    int colorCount;
    SoundPlayer sound; //midi player
    Messages texts;

    private static Form speedForm;
    private static Gauge speedGauge;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Stored gauge position, from 0 to 20 since the gauge maximum is 20; it starts at 15 and is
     * copied into the canvas as a byte only when OK is pressed on the speed form.
     */
    public static int speed=15;

    private static Form wellDoneForm;
    private static StringItem scoreText;
    private static TextField nameField;
    private Command saveCommand;

    /**
     * Checked by pauseApp, which builds the menu only while this is false; within this class it is
     * only ever assigned false.
     */
    public static boolean paused=false;
    int selectedSlot=-1;
    List menuList;
    List settingsList;

    Form infoForm;
    Command backCommand;
    /**
     * resumeCommand returns to the running game, while backCommand rebuilds the menu; both are
     * labelled Back and are told apart only by object identity in commandAction.
     */
    Command resumeCommand;

    List gameSlots;


    //Create all needed components
    public Andromeda() {
        display = Display.getDisplay(this);
        colorCount = display.numColors();

        sound = new SoundPlayer(display);
        texts = new Messages();

        gameView = new ShooterCanvas(colorCount, display, this);
        // The canvas supplies its own pause and select commands, but this MIDlet listens for them,
        // so every canvas command lands in commandAction.
        gameView.addCommand(gameView.pauseCommand);
        gameView.addCommand(gameView.selectCommand);
        gameView.setCommandListener(this);

//Speed form
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        speedForm = new Form("Speed");
        speedForm.addCommand(okCommand);
        speedForm.addCommand(cancelCommand);
        // An interactive gauge with maximum 20, started at the current speed.
        speedGauge = new Gauge("Slow -> Fast", true, 20, speed);
        speedForm.append(speedGauge);
        speedForm.setCommandListener(this);


//Well Done screen
        wellDoneForm = new Form("Well done!!!");
        scoreText = new StringItem("", "You beat 1. score!");
        // The name is limited to 9 characters of any kind.
        nameField = new TextField("Enter your name:", "", 9, TextField.ANY);

        wellDoneForm.append(scoreText);
        wellDoneForm.append(nameField);

        saveCommand = new Command("OK", Command.OK, 1);

        wellDoneForm.addCommand(saveCommand);
        wellDoneForm.setCommandListener(this);
    }

    //is called when MIDlet is started
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameView);
    }

    /**
     * Builds the main menu from two canvas flags and shows it. When resumeAllowed is false, the
     * menu starts with New game, High scores and Settings and carries the canvas exit command.
     * When levelStarted is true, it adds Quit game, Game status, High scores and Settings.
     * Instructions, Game story and About are always appended. The Back and Quit game entries also
     * call this method, so it is not reached only through the platform.
     */
    protected void pauseApp() {
        if (!paused) {
            try {
                // Marks the canvas paused before the menu replaces it on screen.
                gameView.nameConfirmed = true;
                gameView.paused = true;
                menuList = new List("Andromeda", Choice.IMPLICIT);
                if (!gameView.resumeAllowed) {
                    menuList.append("New game", null);
                    menuList.append("High scores", null);
                    menuList.append("Settings", null);

                }
                if (gameView.levelStarted) {
                    menuList.append("Quit game", null);
                    menuList.append("Game status", null);
                    menuList.append("High scores", null);
                    menuList.append("Settings", null);
                }
                menuList.append("Instructions", null);
                menuList.append("Game story", null);
                menuList.append("About", null);
                // Both commands are recreated on every call, and screens built afterwards attach
                // the current backCommand, which is the object commandAction compares against.
                resumeCommand = new Command("Back", Command.BACK, 1);
                backCommand = new Command("Back", Command.BACK, 1);

                // With resumeAllowed set, Back returns straight to the game; otherwise the only
                // command is exit.
                if (gameView.resumeAllowed) {
                    menuList.addCommand(resumeCommand);
                } else {
                    menuList.addCommand(gameView.exitCommand);
                }
                menuList.setCommandListener(this);
                display.setCurrent(menuList);


            } catch (Exception e) {
            }
        }
    }

    //is called when the Exit command is chosen or the MIDlet is shut down
    public void destroyApp(boolean unconditional) {
        // Clears the screen and shuts the canvas down before dropping the references; the
        // unconditional flag is not consulted, and notifyDestroyed tells the platform the MIDlet
        // has ended.
        display.setCurrent(null);
        gameView.shutdown();

        gameView = null;
        display = null;
        notifyDestroyed();
        System.gc();
    }

    /**
     * Dispatches first by command identity, then by which list raised an implicit SELECT_COMMAND.
     * List entries are matched by their label text, so renaming an appended string means changing
     * its equals test here as well.
     */
    public void commandAction(Command c, Displayable d) {
        //Exit button ?
        if (c == gameView.exitCommand) {
            try {
                destroyApp(false);
            } catch (Exception e) {
                System.out.println("Unable to exit application\n" + e);
            }
        } else if (c == gameView.pauseCommand) {
            // Clears the resume, level and death flags so the menu comes up in its New game form.
            gameView.resumeAllowed = false;
            gameView.levelStarted = false;
            gameView.deathSequence = false;
            pauseApp();
        } else if (c == gameView.selectCommand) {
            // With no logo image, resume is always offered; otherwise resume follows the canvas
            // loaded flag, and exitRequested is raised on the canvas.
            if (gameView.logoImage == null) {
                gameView.resumeAllowed = true;
            } else {
                gameView.resumeAllowed = gameView.loaded;
                gameView.exitRequested = true;
            }

            pauseApp();
        } else if (c == backCommand) {
            pauseApp();
        } else if (c == resumeCommand) {
            // Shows the canvas again before clearing its paused flag.
            display.setCurrent(gameView);
            gameView.paused = false;

        } else if (c == okCommand) {//Speed
            // A gauge value from 0 to 20 fits a byte, so 15 becomes gameSpeed 15;
            // computeFrameDelay runs only after the new speed is stored, and the settings list is
            // then rebuilt.
            speed = speedGauge.getValue();
            gameView.gameSpeed = (byte) speed;

            gameView.computeFrameDelay();
            showSettings();
        } else if (c == cancelCommand) {//Speed
            showSettings();
        } else if (c == saveCommand) {//Well done screen
            // Saves the typed name into the canvas and clears both pause flags before showing the
            // game again.
            gameView.nameBuffer = nameField.getString();
            gameView.paused = false;
            paused = false;
            display.setCurrent(gameView);
        } else if (d == menuList) {
            if (c == List.SELECT_COMMAND) {
                if ((menuList.getString(menuList.getSelectedIndex())).equals("Game story")) {
                    infoForm = new Form("Game story");
                    infoForm.append("Zorgdion space ship commanded by brave female pilot Cellona is heading towards the middle of heavily defended Andromeda galaxy where the main battle ship of the evil Xeorg is stationed.\n");
                    infoForm.append("The Xeorg ship is looking for a new weapon that should make it impossible to destroy.\n");
                    infoForm.append("The journey to Andromeda is long and existing one passing threw a number of galaxies patrolled by space smugglers who shoot first and ask questions later.\n");
                    infoForm.append("If Cellona fails in its mission the future of the entire Universe is at stake with the evil Xeorg in absolute control.\n");
                    infoForm.append("While the other have already given up hope the Zorgdion with Celonna as the captain present the only chance for the bright future of billions....\n");

                    infoForm.addCommand(backCommand);
                    infoForm.setCommandListener(this);
                    display.setCurrent(infoForm);

                }
                if ((menuList.getString(menuList.getSelectedIndex())).equals("Instructions")) {
                    infoForm = new Form("Instructions");
                    infoForm.append("Andromeda is a extremely addictive space shooter game. The huge variety and enemies and their attack strategies require careful planning and smart use of weapons saving the most for the deadliest enemy ships.\n");
                    infoForm.append("The object of the game is flying your special Zorgdion ship through 6 sectors of the Andromeda galaxy crowded with hostile fire.\n");
                    infoForm.append("Shoot everything that moves. Don\u2019t waste your Ammo. Watch for your shields!!!\n");
                    infoForm.append("Collect every item you find flying threw the empty space. The items are: shield, ammo, points, gun, fire, bonus shield and bonus ammo.\n");
                    infoForm.append("\nOn the display you can always see the following info: score, num-ammo, shield, fire power and current type of gun fire.\n");
                    infoForm.append("\nTo play press:\n'4' to move left,\n'6' to move right,\n'2' to move up,\n'8' to move down,\n'5' to fire,\n'0' to change type of gun fire.\n\nTo get the menu press right soft button.\nTo quit the game press left soft button.\n");

                    infoForm.addCommand(backCommand);
                    infoForm.setCommandListener(this);
                    display.setCurrent(infoForm);
                }
                if ((menuList.getString(menuList.getSelectedIndex())).equals("New game")) {
                    showNewGame();
                }
                // Resets the same flags as the pause command, then rebuilds the menu in its New
                // game form.
                if ((menuList.getString(menuList.getSelectedIndex())).equals("Quit game")) {
                    gameView.resumeAllowed = false;
                    gameView.levelStarted = false;
                    gameView.deathSequence = false;
                    pauseApp();
                }
                if ((menuList.getString(menuList.getSelectedIndex())).equals("High scores")) {
                    showHighScores();

                }

                if ((menuList.getString(menuList.getSelectedIndex())).equals("Game status")) {
                    infoForm = new Form("Game status");
                    infoForm.append("Level: " + gameView.worldNumber + "\n");
                    // worldNumber is one-based here, so level 1 reads worldNames[0]; a worldNumber
                    // of 0 would index -1.
                    infoForm.append("Sector: " + texts.worldNames[gameView.worldNumber - 1] + "\n");
                    infoForm.append("Score: " + gameView.score + "\n");
                    infoForm.append("Shield: " + gameView.health + " of " + gameView.maxHealth + "\n");
                    infoForm.append("Ammo: " + gameView.ammo + " of " + gameView.maxAmmo + "\n");
                    infoForm.append("Fire power: " + gameView.firePower + "\n");
                    // Shown one-based, so a maxWeapon of 0 displays as 1.
                    infoForm.append("Guns level: " + (gameView.maxWeapon + 1) + "\n");
                    infoForm.addCommand(backCommand);
                    infoForm.setCommandListener(this);
                    display.setCurrent(infoForm);
                }
                if ((menuList.getString(menuList.getSelectedIndex())).equals("About")) {
                    infoForm = new Form("About");
                    infoForm.append("Andromeda v1.1\n\n");
                    infoForm.append("Created by\nStarfield Games Ltd\n\nhttp://www.starfield-games.example/\n\nCopyright 2004.");
                    infoForm.addCommand(backCommand);
                    infoForm.setCommandListener(this);
                    display.setCurrent(infoForm);
                }
                if ((menuList.getString(menuList.getSelectedIndex())).equals("Settings")) {
                    showSettings();
                }
            }
        } else if (d == settingsList) {
            if (c == List.SELECT_COMMAND) {
                // Each toggle writes a 0 or 1 flag and then rebuilds the list, so the chosen entry
                // flips to its opposite label; Speed opens the speed form instead.
                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Sound on")) {
                    gameView.soundEnabled = 1;
                }
                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Sound off")) {
                    gameView.soundEnabled = 0;
                }

                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Vibration on")) {
                    gameView.vibrateEnabled = 1;
                }
                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Vibration off")) {
                    gameView.vibrateEnabled = 0;
                }

                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Light on")) {
                    // The SoundPlayer lightOn and lightOff bodies are empty, so only the canvas
                    // flag changes.
                    sound.lightOn();
                    gameView.lightOff = 0;

                }
                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Light off")) {
                    gameView.lightOff = 1;
                    sound.lightOff();
                }

                if ((settingsList.getString(settingsList.getSelectedIndex())).equals("Speed")) {
                    showSpeedSettings();
                } else {
                    showSettings();
                }
            }
        } else if (d == gameSlots) {
            if (c == List.SELECT_COMMAND) {
                // Action codes: 1 loads slot 1, 2 resets slot 1, 3 loads slot 2, 4 resets slot 2;
                // if no label matches, ok stays false and the screen is left as it is.
                boolean ok = false;
                int action = 0;
                if ((gameSlots.getString(gameSlots.getSelectedIndex())).equals("Load game 1")) {
                    action = 1;
                    ok = true;
                }
                if ((gameSlots.getString(gameSlots.getSelectedIndex())).equals("Reset game 1")) {
                    action = 2;
                    ok = true;
                }
                if ((gameSlots.getString(gameSlots.getSelectedIndex())).equals("Load game 2")) {
                    action = 3;
                    ok = true;
                }
                if ((gameSlots.getString(gameSlots.getSelectedIndex())).equals("Reset game 2")) {
                    action = 4;
                    ok = true;
                }
                if (ok) {
                    // Returns to the canvas and hands over the code, for example 4 for Reset game
                    // 2, together with exitRequested.
                    display.setCurrent(gameView);
                    gameView.pendingSaveAction = action;
                    gameView.exitRequested = true;
                }
            }
        }
    }


    /**
     * Lists Speed plus the opposite of each current toggle state. Light and vibration entries
     * appear only when the player's platform is not "j2me", the value SoundPlayer starts with.
     */
    public void showSettings() {
        settingsList = new List("Settings", Choice.IMPLICIT);
        settingsList.append("Speed", null);
        if (gameView.soundEnabled == 0) {
            settingsList.append("Sound on", null);
        } else {
            settingsList.append("Sound off", null);
        }

        if (!sound.platform.equals("j2me")) {
            if (gameView.lightOff == 1) {
                settingsList.append("Light on", null);
            } else {
                settingsList.append("Light off", null);
            }
        }
        if (!sound.platform.equals("j2me")) {
            if (gameView.vibrateEnabled == 0) {
                settingsList.append("Vibration on", null);
            } else {
                settingsList.append("Vibration off", null);
            }
        }

        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);
        display.setCurrent(settingsList);
    }

    public static void showSpeedSettings() {
        // Resets the gauge to the stored speed, so a position left by an earlier Cancel is
        // discarded.
        speedGauge.setValue(speed);
        display.setCurrent(speedForm);

    }

    protected void showNewGame() {
        // These labels must match the strings tested in the gameSlots branch of commandAction.
        gameSlots = new List("New game", Choice.IMPLICIT);
        gameSlots.append("Load game 1", null);
        gameSlots.append("Reset game 1", null);
        gameSlots.append("Load game 2", null);
        gameSlots.append("Reset game 2", null);
        gameSlots.addCommand(backCommand);
        gameSlots.setCommandListener(this);
        display.setCurrent(gameSlots);
    }

    public static void showWellDone(int score) {
        // Clears the previous name; a score of 1200 shows "You beat 1200. score!".
        nameField.setString("");
        scoreText.setText("You beat " + score + ". score!");
        display.setCurrent(wellDoneForm);
    }


    private void showHighScores() {
        infoForm = new Form("High scores");
        // Always reads 9 entries, so highScoreNames and highScores need at least 9 elements.
        for (int i = 0; i < 9; i++) {
            infoForm.append((i + 1) + ". " + gameView.highScoreNames[i] + "\n    " + gameView.highScores[i] + "\n\n");
        }
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        display.setCurrent(infoForm);
    }
}
