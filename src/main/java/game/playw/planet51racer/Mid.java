package game.playw.planet51racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.RaceCanvas;

// The MIDlet: starts the game canvas and its loop, and holds the screen layout tables, the
// settings and the high scores, which it keeps in the record store.
public final class Mid extends MIDlet implements Runnable {
    public static Mid instance;

    // Settings, saved in the record "settings". languageIndex -1 means not chosen yet.
    public static int languageIndex = -1;
    public static boolean soundEnabled = true;
    public static int unlockedLevels = 0;
    // Two bytes per level; the game writes the even ones.
    public static byte[] levelStates = new byte[24];

    // Best scores, highest first, saved in the record "scores".
    public static int[] highScores = new int[5];

    public static String version = "1.0";
    public static boolean buyEnabled = false;
    // From the application properties "Buy-URL" and "Info-URL"; empty when absent.
    public static String buyUrl = "";
    public static String infoUrl = "";

    // Languages: the menu rows of the language page, their names and file codes (lang<code>.dat).
    public static short[] languageIds = {0, 1};
    public static String[] languageNames = {"English", "Espa\u00f1ol"};
    public static String[] languageCodes = {"en", "es"};
    // Title of the language page in each language.
    public static String[] languageTitles = {"Language", "Idioma"};

    // HUD positions in the 176x48 strip at the top of the screen: [2],[3] health bar,
    // [6],[7] 2-digit counter, [10],[11] 4-digit timer, [14],[15] score (top-left corners),
    // [28],[29] HUD icon (its reference point). Other entries are unused.
    public static int[] hudLayout = {
            0, 0, 32, 8,
            0, 0, 104, 8,
            0, 0, 104, 28,
            0, 0, 32, 28,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 16, 24};
    // Radar centre, in the HUD strip; dots reach 16 px from it.
    public static int[] radarCenter = {154, 24};
    // Contact probes of the car (CarEngine.hitBoxes): 12 poses (heading pose*30 degrees) x 8 probes x (dx, dy) in
    // px from the car centre. Probes: 0 front left, 1 front right, 2 front centre, 3 rear left,
    // 4 rear right, 5 rear centre, 6 left side, 7 right side.
    public static int[] probeOffsets = {
            -5, -10, 5, -10, 0, -11, -5, 10, 5, 10, 0, 11, -6, 0, 6, 0,
            1, -11, 9, -6, 5, -10, -9, 6, -1, 11, -5, 10, -5, -3, 5, 3,
            6, -9, 11, -1, 10, -6, -11, 1, -6, 9, -10, 6, -3, -5, 3, 5,
            10, -5, 10, 5, 11, 0, -10, -5, -10, 5, -11, 0, 0, -6, 0, 6,
            11, 1, 6, 9, 10, 5, -6, -9, -11, -1, -10, -5, 3, -5, -3, 5,
            9, 6, 1, 11, 5, 10, -1, -11, -9, -6, -5, -10, 5, -3, -5, 3,
            5, 10, -5, 10, 0, 11, 5, -10, -5, -10, 0, -11, 6, 0, -6, 0,
            -1, 11, -9, 6, -6, 10, 9, -6, 1, -11, 6, -10, 5, 3, -5, -3,
            -6, 9, -11, 1, -10, 6, 11, -1, 6, -9, 10, -6, 3, 5, -3, -5,
            -10, 5, -10, -5, -11, 0, 10, 5, 10, -5, 11, 0, 0, 6, 0, -6,
            -11, -1, -6, -9, -10, -6, 6, 9, 11, 1, 10, 6, -3, 5, 3, -5,
            -9, -6, -1, -11, -6, -10, 1, 11, 9, 6, 6, 10, -5, 3, 5, -3};
    // Per traffic sprite type: y offset of cars moving horizontally, so they run mid-lane.
    public static int[] laneOffsets = {12, 12, 12};
    // Race message box by RaceCanvas.activeSlot (1 while a message shows), above the soft keys.
    public static int[] dialogX = {4, 4};
    public static int[] dialogY = {150, 150};
    public static int[] dialogWidth = {168, 168};
    public static int[] dialogHeight = {48, 48};
    // Top-left of the pickup icon on the score screen, left of the "X n = total" line.
    public static int[] pickupIconPos = {44, 82};

    private RaceCanvas canvas;
    /**
     * Set by destroyApp on the system's thread and read by run() on the game thread, so it is
     * volatile. It keeps notifyDestroyed from being called for a MIDlet the system has already
     * destroyed.
     */
    private volatile boolean destroyed;

    public Mid() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on every resume. Only the first call loads data and builds the
        // canvas; later calls just show the canvas again.
        if (canvas == null) {
            buyUrl = appProperty("Buy-URL", "");
            infoUrl = appProperty("Info-URL", "");
            // Without the property, the built-in version string stays.
            version = appProperty("MIDlet-Version", version);
            // Settings and scores are loaded before the canvas is built, so the saved values are
            // in place when it is constructed.
            loadSettings();
            loadScores();
            canvas = new RaceCanvas();
            // MicroEmulator runs showNotify before the canvas is current, and the canvas's
            // serviceRepaints there fails while nothing is current: a blank screen goes first.
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(new Form(""));
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            // The game thread starts only after the canvas has been made current.
            new Thread(this).start();
        } else {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        }
    }

    // The canvas pauses itself through hideNotify.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        // Clearing gameReady lets the game loop end. run() then finds destroyed already set and
        // does not call notifyDestroyed again.
        RaceCanvas.gameReady = false;
        saveSettings();
    }

    // Game thread: runs until the player exits, then ends the MIDlet.
    public void run() {
        canvas.gameLoop();
        // Saved here too, because leaving through notifyDestroyed does not run destroyApp.
        saveSettings();
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }

    private String appProperty(String name, String otherwise) {
        String value = getAppProperty(name);
        // A missing property (null) yields the given default.
        return value != null ? value : otherwise;
    }

    // Called when a language has been set; keeps the choice for the next start.
    public static void saveLanguage() {
        // Writes every setting, not only the language.
        saveSettings();
    }

    // Record "settings": int languageIndex, boolean soundEnabled, int unlockedLevels,
    // short n, n bytes levelStates.
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(languageIndex);
            out.writeBoolean(soundEnabled);
            out.writeInt(unlockedLevels);
            // The short length prefix lets a record written with a different array size still be
            // read; loadSettings copies only what fits.
            out.writeShort(levelStates.length);
            out.write(levelStates);
            saveRecord("settings", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A missing or short record keeps the defaults.
    private static void loadSettings() {
        try {
            // A missing record gives an empty stream, so the first readInt throws EOFException and
            // the catch keeps every default.
            DataInputStream in = openRecord("settings");
            int language = in.readInt();
            boolean sound = in.readBoolean();
            int unlocked = in.readInt();
            // A negative length throws NegativeArraySizeException, which the catch below takes.
            byte[] states = new byte[in.readShort()];
            in.readFully(states);
            // No field is assigned until the whole record has been read, so a truncated record
            // changes nothing. A saved language outside languageCodes reads as not chosen (-1).
            languageIndex = language >= 0 && language < languageCodes.length ? language : -1;
            soundEnabled = sound;
            unlockedLevels = unlocked;
            // A shorter saved array leaves the remaining bytes as they were; a longer one is cut
            // to 24.
            System.arraycopy(states, 0, levelStates, 0, Math.min(states.length, levelStates.length));
        } catch (Exception e) {
        }
    }

    // Record "scores": byte n, then n ints, highest first.
    public static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count is stored as one byte, which loadScores reads back signed.
            out.writeByte(highScores.length);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            saveRecord("scores", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadScores() {
        try {
            DataInputStream in = openRecord("scores");
            // Unlike loadSettings, scores are assigned as they are read. A record that ends early
            // keeps the scores read so far and leaves the rest unchanged. A negative count reads
            // nothing.
            int n = Math.min(in.readByte(), highScores.length);
            for (int i = 0; i < n; i++) {
                highScores[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    // Returns the record store's only record as a stream; empty when there is none.
    public static DataInputStream openRecord(String name) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // Opened without creating it, so a store that was never written throws
            // RecordStoreNotFoundException, and the catch turns that into an empty result.
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                // Only record 1 is used, since saveRecord always keeps the data there.
                data = store.getRecord(1);
            }
        } catch (Exception e) {
        } finally {
            // Every successful open is closed again, even when reading fails.
            close(store);
        }
        return new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
    }

    // Writes the bytes as the record store's only record (id 1).
    public static void saveRecord(String name, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // In a new store the first record added gets id 1, which is the id that setRecord and
            // openRecord use afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed write is only printed; the values in memory stay as they are.
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                // Errors on closing are ignored.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
