package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and sound effects: MIDI players made once when loaded, played one at a time.
// Sound failures are ignored, so the game never stops on sound.
public final class Profile {
    private static Profile instance;
    // Players by id; null when the file could not be loaded.
    private static Vector players = new Vector();
    // File name of each player, so that a file already loaded keeps its id.
    private static Vector names = new Vector();
    private static Player current;

    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    public byte loadMusic(String name) {
        return load(name);
    }

    public byte loadSound(String name) {
        return load(name);
    }

    // Makes the player once a file and returns its id, 0 or more.
    private static byte load(String name) {
        // Loading the same file name again returns its first id and makes no new player.
        int id = names.indexOf(name);
        if (id >= 0) {
            return (byte) id;
        }
        Player player = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(name);
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.prefetch();
        } catch (Throwable e) {
        }
        // A failed load still takes an id, null, so ids stay aligned with names; play() skips null
        // players.
        players.addElement(player);
        names.addElement(name);
        return (byte) (players.size() - 1);
    }

    // Plays the sound once from its start, stopping the one playing.
    public static synchronized void play(byte id) {
        // Only one player sounds at a time; starting any sound stops the current one.
        halt();
        if (id < 0 || id >= players.size()) {
            return;
        }
        current = (Player) players.elementAt(id);
        if (current != null) {
            try {
                // Rewinding makes a replay start from the beginning, not where it was stopped.
                current.setMediaTime(0L);
                current.start();
            } catch (Throwable e) {
                // A player that failed to start is not kept as current, so halt() won't stop it.
                current = null;
            }
        }
    }

    public void stop() {
        halt();
    }

    private static synchronized void halt() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable e) {
            }
            current = null;
        }
    }
}
