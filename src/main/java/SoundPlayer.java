/*
 * Loads seven MIDI tracks from the /audio resources into realized players once, at construction,
 * and plays them one at a time by index. playTrack stops any running player and deallocates
 * realized ones before starting the requested track. The light and vibration methods have empty
 * bodies, and platform is a label that the settings screen reads.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {

    Display display;


    public String platform = "j2me";

    /**
     * Indexes 0 to 6 map to s1.mid through s7.mid; an entry stays null if loading stopped before
     * it.
     */
    private Player[] players = new Player[7];

    public SoundPlayer(Display d) {
        this.display = d;
        // One try block covers all loads, so the first failure ends loading and leaves every later
        // player null, which playTrack skips.
        try {
            InputStream is;
            is = this.getClass().getResourceAsStream("/audio/s1.mid");
            players[0] = Manager.createPlayer(is, "audio/midi");
            players[0].realize();
            // A loop count of 1 plays the track once per start.
            players[0].setLoopCount(1);

            is = this.getClass().getResourceAsStream("/audio/s2.mid");
            players[1] = Manager.createPlayer(is, "audio/midi");
            players[1].realize();
            players[1].setLoopCount(1);

            is = this.getClass().getResourceAsStream("/audio/s3.mid");
            players[2] = Manager.createPlayer(is, "audio/midi");
            players[2].realize();
            players[2].setLoopCount(1);

            is = this.getClass().getResourceAsStream("/audio/s4.mid");
            players[3] = Manager.createPlayer(is, "audio/midi");
            players[3].realize();
            players[3].setLoopCount(1);

            is = this.getClass().getResourceAsStream("/audio/s5.mid");
            players[4] = Manager.createPlayer(is, "audio/midi");
            players[4].realize();
            players[4].setLoopCount(1);


            is = this.getClass().getResourceAsStream("/audio/s6.mid");
            players[5] = Manager.createPlayer(is, "audio/midi");
            players[5].realize();
            players[5].setLoopCount(1);

            is = this.getClass().getResourceAsStream("/audio/s7.mid");
            players[6] = Manager.createPlayer(is, "audio/midi");

            players[6].realize();
            players[6].setLoopCount(1);

            System.gc();
        } catch (Exception e) {
            System.out.println("simpleTone: " + e);
        }
    }

    public void lightOff() {

    }

    public void lightOn() {

    }

    public void vibrate() {
    }


    /**
     * player must be 0 to 6; an index outside that range throws ArrayIndexOutOfBoundsException,
     * which none of the catch clauses handles.
     */
    public void playTrack(int player) {

        try {
            for (int i = 0; i < 7; i++) {
                if (players[i] == null) {
                    continue;
                }
                // Stops any playing track first so that only one sounds at a time.
                if (players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
                if (players[i].getState() == Player.REALIZED) {
                    players[i].deallocate();
                }
            }

            if (players[player] != null) {
                // Starting a player that is only realized makes it prefetch first.
                players[player].start();
            }


        } catch (IllegalArgumentException e) {
            // Media, state, argument and security errors are printed, and the call returns without
            // a track playing.
            System.out.println("Exc: " + e);
        } catch (MediaException e) {
            System.out.println("Exc: " + e);
        } catch (SecurityException e) {
            System.out.println("Exc: " + e);
        } catch (IllegalStateException e) {
            System.out.println("Exc: " + e);
        }

    }
}
