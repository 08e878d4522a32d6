import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through javax.microedition.media. Sound n is the MIDI resource
 * /s<n>.mid: 0 to 3 the hit effects by ball type, 4 level complete, 5 the title-menu sound. A
 * sound that cannot be opened or started is skipped, so a machine without a sound device still
 * runs the game.
 */
public final class SoundPlayer {

    /**
     * The player of the sound started last; null until the first sound plays.
     */
    static Player player;
    private static MIDlet context;

    /**
     * Keeps the MIDlet whose resources hold the sounds.
     */
    static void init(MIDlet midlet) {
        context = midlet;
    }

    private static Player createPlayer(int sound) {
        try {
            InputStream stream = context.getClass().getResourceAsStream("/s" + sound + ".mid");
            Player created = Manager.createPlayer(stream, "audio/midi");
            created.prefetch();
            return created;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops and closes the sound that plays, then starts sound n.
     */
    static void play(int sound) {
        stop();
        if (player != null) {
            player.close();
        }
        player = createPlayer(sound);
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    static void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    static void vibrate(int duration) {
        Display.getDisplay(GameMidlet.instance).vibrate(duration);
    }
}
