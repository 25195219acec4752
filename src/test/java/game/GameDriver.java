package game;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

import game.playw.planet51racer.Mid;

/**
 * Runs the real MIDlet in MicroEmulator without a window, as Headless does, presses its keys
 * through the emulator's display and reads the game's state by reflection. Each start loads the
 * game through MicroEmulator's own class loader, so its statics are fresh; restart() keeps the
 * record store, as a phone does.
 */
final class GameDriver {
    // MicroEmulator key codes.
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    // Errors the game printed (paint failures, caught or uncaught exceptions) since the start.
    static final List<String> errors = new ArrayList<>();

    static {
        // Without an audio line MicroEmulator prints a long trace for each sound; drop those.
        PrintStream err = System.err;
        // Bytes are collected into lines and each line is judged whole. A MIDI error line starts
        // dropping; its stack lines and the "No line" cause keep it going, and the first other
        // line ends it.
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            private boolean dropping;

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String s = line.toString();
                line.reset();
                // && binds tighter than ||, so a MIDI exception line is always dropped, while
                // continuation lines are dropped only while dropping is already on.
                dropping = s.startsWith("javax.sound.midi.MidiUnavailableException") || dropping
                        && (s.startsWith("\tat ") || s.startsWith("\t...") || s.startsWith("Caused by: java.lang.IllegalArgumentException: No line"));
                if (!dropping) {
                    err.println(s);
                }
            }
        }, true));
        // Replaces MicroEmulator's appenders, so only these three kinds of message are kept and
        // everything else it logs is discarded.
        Logger.removeAllAppenders();
        Logger.addAppender(event -> {
            // The game's caught exceptions, a failing paint, an exception that ends the game thread.
            String m = String.valueOf(event.getMessage());
            if (m.equals("MIDlet caught") || m.startsWith("Error painting") || m.equals("MIDletThread throws")) {
                // The appender runs on the emulator's threads while the tests read the list.
                synchronized (errors) {
                    errors.add(m + (event.getThrowable() != null ? ": " + event.getThrowable() : ""));
                }
                if (event.getThrowable() != null) {
                    event.getThrowable().printStackTrace();
                }
            }
        });
    }

    final RecordStoreManager rms;
    final Object midlet;
    final Object canvas;
    private final ClassLoader loader;
    private final DisplayAccess display;

    GameDriver(RecordStoreManager rms) throws Exception {
        this.rms = rms;
        // errors is static and shared by all drivers, so each start begins with an empty list.
        synchronized (errors) {
            errors.clear();
        }
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field.
        Common emulator = (Common) field(Headless.class, "emulator").get(headless);
        List<String> args = new ArrayList<>();
        args.add(Mid.class.getName());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the MIDlet's loadSettings and loadScores read this store.
        emulator.setRecordStoreManager(rms);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The game's classes must be looked up through this loader. The copies the test links to
        // directly have separate statics.
        loader = midlet.getClass().getClassLoader();
        canvas = get("Mid", "canvas");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameDriver start() throws Exception {
        return new GameDriver(new MemoryRecordStoreManager());
    }

    // Starts the game again on the same record store, as after the phone switched it off.
    GameDriver restart() throws Exception {
        stop();
        return new GameDriver(rms);
    }

    // Ends the game thread (answering an open dialog) and waits for the MIDlet to end.
    void stop() throws Exception {
        set("gameReady", false);
        long end = System.currentTimeMillis() + 3000;
        while (!(Boolean) get("Mid", "destroyed") && System.currentTimeMillis() < end) {
            if (dialog() != null) {
                press(SOFT_RIGHT);
            }
            Thread.sleep(10);
        }
    }

    // Fails when the game printed an error since the start.
    void assertNoErrors() {
        synchronized (errors) {
            // Compared as text so that a failure lists the errors.
            assertEquals("errors printed by the game", "[]", errors.toString());
        }
    }

    // ---- keys ----

    void keyDown(int code) {
        display.keyPressed(code);
    }

    void keyUp(int code) {
        display.keyReleased(code);
    }

    // A short press between two ticks; returns once the game thread has taken both key events.
    void press(int code) throws Exception {
        if (dialog() == null) {
            quiet();
        }
        keyDown(code);
        Thread.sleep(15);
        keyUp(code);
        Object keypad = get("keypad");
        // hasPending stays true until the game thread has taken the queued key events; it is
        // polled for at most 2 s.
        Field pending = field(keypad.getClass(), "hasPending");
        long end = System.currentTimeMillis() + 2000;
        while ((Boolean) pending.get(keypad) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Let the tick that took them finish.
        Thread.sleep(100);
    }

    // Presses digit and '*'/'#' keys by their characters.
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // The char widens to its character code, which serves as the key code for these keys.
            press(c);
        }
    }

    // Holds a key for ms.
    void hold(int code, long ms) throws Exception {
        keyDown(code);
        Thread.sleep(ms);
        keyUp(code);
    }

    // ---- menus ----

    // Moves the menu cursor with the down key to the row showing text, then selects it.
    void choose(String text) throws Exception {
        int row = rowOf(text);
        // At most 20 steps, after which the assertion below reports the row instead of looping on.
        for (int i = 0; i < 20 && num("selectedRow") != row; i++) {
            press(DOWN);
        }
        assertEquals("cursor on " + text, row, num("selectedRow"));
        press(FIRE);
    }

    // Row of the current menu page that shows text.
    int rowOf(String text) throws Exception {
        List<String> rows = rows();
        int row = rows.indexOf(text);
        if (row < 0) {
            throw new AssertionError(text + " is not on the page: " + rows);
        }
        return row;
    }

    // Texts of the rows of the current menu page.
    List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (short c : (short[]) get("commandMap")) {
            // On page 3, the language page, commandMap holds indexes into languageNames rather
            // than into labels.
            rows.add(page() == 3 ? ((String[]) get("Mid", "languageNames"))[c] : label(c));
        }
        return rows;
    }

    String label(int i) throws Exception {
        return ((String[]) get("labels"))[i];
    }

    // The open dialog (a Dialog), or null.
    Object dialog() throws Exception {
        return field(canvas.getClass(), "activeDialog").get(canvas);
    }

    String dialogText() throws Exception {
        Object d = dialog();
        return d == null ? null : (String) field(d.getClass(), "text").get(d);
    }

    // ---- state ----

    int state() throws Exception {
        return num("currentScreen");
    }

    int page() throws Exception {
        return num("menuPage");
    }

    Class<?> cls(String name) throws Exception {
        // Looked up by name so the class comes from the game's loader. Mid lives in its own
        // package.
        return Class.forName(name.equals("Mid") ? Mid.class.getName() : "game." + name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A field of RaceCanvas (static or of the canvas).
    Object get(String name) throws Exception {
        return get("RaceCanvas", name);
    }

    // A static field of a game class (or of the canvas, or of the MIDlet).
    Object get(String className, String name) throws Exception {
        // Field.get ignores the object for static fields, so the canvas works for both kinds of
        // field in RaceCanvas. Other classes get null, so only their static fields can be read.
        Object owner = className.equals("Mid") ? midlet : className.equals("RaceCanvas") ? canvas : null;
        return field(cls(className), name).get(owner);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int num(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        set("RaceCanvas", name, value);
    }

    void set(String className, String name, Object value) throws Exception {
        Field f = field(cls(className), name);
        Object owner = className.equals("Mid") ? midlet : className.equals("RaceCanvas") ? canvas : null;
        Class<?> t = f.getType();
        // Field.set widens but never narrows, so a number given as an int has to become a byte
        // here.
        if (t == byte.class) {
            value = ((Number) value).byteValue();
        } else if (t == long.class) {
            value = ((Number) value).longValue();
        }
        f.set(owner, value);
    }

    // Calls a static method of a game class by name.
    Object callStatic(String className, String name, Object... args) throws Exception {
        return invoke(cls(className), null, name, args);
    }

    // Calls a method of the canvas (or a static one of RaceCanvas) by name.
    Object call(String name, Object... args) throws Exception {
        return invoke(cls("RaceCanvas"), canvas, name, args);
    }

    // Method handles, as Method.invoke would soon make accessor classes that MicroEmulator's
    // class loader refuses to load.
    static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            // Matched by name and argument count only; the first declared method that fits is
            // called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) {
                    h = h.bindTo(target);
                }
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // The screen as the player sees it (0xRRGGBB per pixel, 176 wide).
    int pixel(int x, int y) throws Exception {
        // The emulator keeps the device of its first start, with that start's display.
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        // context is private in J2SEDeviceDisplay.
        EmulatorContext context = (EmulatorContext) field(J2SEDeviceDisplay.class, "context").get(display);
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        // Black until the first paint.
        return image == null ? 0 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    // ---- record store ----

    // The only record of a record store, or null.
    byte[] record(String name) throws Exception {
        try {
            RecordStore store = rms.openRecordStore(name, false);
            // Only record 1 is read, which is where the game keeps its data.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    static DataInputStream read(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // ---- waiting ----

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            // The check runs before the deadline test, so it gets one last try after the time is
            // up.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    // ---- common paths ----

    // Skips the intro with a key and waits for the first menu page.
    void skipIntro() throws Exception {
        waitFor("the intro", 5000, () -> num("introStep") >= 1);
        press(FIRE);
        waitFor("the menu", 5000, () -> state() == 1);
    }

    // From a start: intro, (English,) no sound, title, main menu.
    void toMainMenu() throws Exception {
        if (state() == 0) {
            // State 0 is the intro.
            skipIntro();
        }
        // Page 3, the language page, appears only while no language is saved. savedGame saves
        // English (0), so race() never reaches this page.
        if (page() == 3) {
            choose("English");
            waitFor("the sound page", 2000, () -> page() == 4);
        }
        choose(label(25));
        waitFor("the title", 3000, () -> state() == 5);
        press(FIRE);
        waitFor("the main menu", 3000, () -> state() == 1 && page() == 0);
    }

    // The record store an earlier session left: English, the level reached and its credits.
    static RecordStoreManager savedGame(int level, int credits) throws Exception {
        RecordStoreManager rms = new MemoryRecordStoreManager();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same layout as Mid.saveSettings: language 0, sound off, unlockedLevels equal to level,
        // then 24 zero level-state bytes.
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeInt(level);
        out.writeShort(24);
        out.write(new byte[24]);
        RecordStore store = rms.openRecordStore("settings", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // DataOutputStream writes straight through, so resetting the byte stream starts the second
        // record empty.
        bytes.reset();
        out.writeInt(level);
        out.writeInt(credits);
        store = rms.openRecordStore("sg", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        return rms;
    }

    // Starts the game on a saved game and continues it: the race of that level, at its countdown.
    static GameDriver race(int level, int credits) throws Exception {
        GameDriver game = new GameDriver(savedGame(level, credits));
        game.toMainMenu();
        game.choose("Play");
        // With a level saved, the play page offers Continue. At level 0, Play goes straight to the
        // story, which the right soft key skips.
        if (level > 0) {
            waitFor("the play page", 2000, () -> game.page() == 1);
            game.choose("Continue");
        } else {
            waitFor("the story", 2000, () -> game.state() == 6);
            game.press(SOFT_RIGHT);
        }
        waitFor("the race", 5000, () -> game.state() == 2);
        game.quiet();
        return game;
    }

    // Waits until the next tick has begun (so the one before, with any loading, is over), then
    // for it to end: the next 80 ms are free for keys or for changing the state.
    void quiet() throws Exception {
        // elapsed changes once per tick; after the change, a 15 ms pause lets that tick finish.
        long t = (Long) get("elapsed");
        waitFor("a tick", 5000, () -> (Long) get("elapsed") != t);
        Thread.sleep(15);
    }

    // Ends the countdown at once (it would take 7 s): the race starts on the next tick.
    void go() throws Exception {
        quiet();
        set("countdownTicks", 17);
        waitFor("the start", 2000, () -> num("raceState") == 1);
    }

    // Places the car (whole pixels, heading in degrees, at rest) between two ticks, with the
    // camera on it, as a race start does.
    void place(int x, int y, int heading) throws Exception {
        quiet();
        callStatic("CarEngine", "place", x, y, heading, 0);
        call("updateCamera", true);
        set("clearBackground", true);
    }

    // Starts the race and wrecks the car: at 20 health it drives into the wall at (2160, 540) on
    // map 0 until the race is lost.
    void wreck() throws Exception {
        go();
        quiet();
        set("CarEngine", "health", 20);
        place(2160, 540, 180);
        keyDown(FIRE);
        waitFor("the wreck", 3000, () -> num("raceState") == 2);
        keyUp(FIRE);
    }

    int[] car() throws Exception {
        int[] p = (int[]) get("CarEngine", "position");
        // Positions are 16.16 fixed point. The shift drops the fraction, rounding negative values
        // down.
        return new int[] {p[0] >> 16, p[1] >> 16};
    }

    int health() throws Exception {
        return (Integer) callStatic("CarEngine", "getHealth");
    }

    int speed() throws Exception {
        return (Integer) callStatic("CarEngine", "getSpeed");
    }

    // Closes the message lines the race shows, one by one with fire.
    void skipMessages() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (num("currentRoute") != -1 || num("messageState") != 0) {
            // Fire is pressed only in messageState 2; in other states the loop waits for the
            // message to move on.
            if (num("messageState") == 2) {
                press(FIRE);
            }
            Thread.sleep(20);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("messages still showing");
            }
        }
    }

    // Wins a rings race (level 0 or 3): the car placed just past each ring, heading on, the
    // player reverses into it; the coach's words on a ring are closed.
    void reverseIntoRings(int y, int... rings) throws Exception {
        for (int i = 0; i < rings.length; i++) {
            place(rings[i] + 30, y, 90);
            // The '0' key is held to reverse into the ring.
            keyDown('0');
            int passed = i + 1;
            // Passing the last ring can end the race at once, so the won state also ends the wait.
            waitFor("ring " + i, 3000, () -> num("checkpoint") == passed || num("raceState") == 3);
            keyUp('0');
            // After the last ring, the win messages are left to the caller.
            if (passed < rings.length) {
                skipMessages();
            }
        }
    }

    // After a race ended (won or lost): skips its messages and the closing wait (4 s).
    void endOfRace() throws Exception {
        skipMessages();
        quiet();
        set("countdownTicks", 1);
    }
}
