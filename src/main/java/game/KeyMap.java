package game;

// Turns the canvas key codes into a queue of key events for the game thread.
// Characters: '0'..'9', '*', '#', '\0' left soft key, '\1' right soft key, '\2' fire,
// '\3' left, '\4' right, '\5' up, '\6' down.
public final class KeyMap {
    // Key codes of the emulator's default device (MIDP codes of the arrows, fire and soft keys).
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int FIRE = -5;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int UP = -1;
    private static final int DOWN = -2;

    public volatile boolean hasPending;
    // Kind of the event last returned by nextChar(): 0 press, 1 release.
    public int state = -1;
    // Each keypad key's own character: the last one of its group in the layout.
    private String keyChars = "";
    private char[] queueChars = new char[32];
    private byte[] queueStates = new byte[32];
    private int head;
    private int count;
    // Keys pressed and not yet released since the last reset.
    private boolean[] held = new boolean[128];

    // layout: '^'-separated multi-tap groups of the keys 0-9, * and #.
    public KeyMap(String layout) {
        int start = 0;
        // The <= reads the group after the last '^'. Empty groups, e.g. from "^^", add no key.
        while (start <= layout.length()) {
            int end = layout.indexOf('^', start);
            if (end < 0) {
                end = layout.length();
            }
            if (end > start) {
                keyChars += layout.charAt(end - 1);
            }
            start = end + 1;
        }
    }

    public synchronized void press(int keyCode) {
        int c = toChar(keyCode);
        // Repeated presses of a held key, such as auto-repeat, are ignored until it is released.
        if (c < 0 || held[c]) {
            return;
        }
        held[c] = true;
        add((char) c, 0);
    }

    // A release is queued only for a key pressed since the last reset.
    public synchronized void release(int keyCode) {
        int c = toChar(keyCode);
        // Releases of keys pressed before a reset are dropped, so the game never sees a release
        // without its press.
        if (c < 0 || !held[c]) {
            return;
        }
        held[c] = false;
        add((char) c, 1);
    }

    // Drops pending events and forgets held keys.
    public synchronized void reset() {
        head = 0;
        count = 0;
        hasPending = false;
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
        }
    }

    // Takes the next event and sets state for it.
    public synchronized char nextChar() {
        if (count == 0) {
            hasPending = false;
            state = -1;
            return 0;
        }
        char c = queueChars[head];
        state = queueStates[head];
        // The queue is a ring of 32 events.
        head = (head + 1) % queueChars.length;
        count--;
        // hasPending is volatile so the game thread can poll it without taking the lock.
        hasPending = count > 0;
        return c;
    }

    // A full queue drops the event.
    private void add(char c, int kind) {
        if (count == queueChars.length) {
            return;
        }
        int tail = (head + count) % queueChars.length;
        queueChars[tail] = c;
        queueStates[tail] = (byte) kind;
        count++;
        hasPending = true;
    }

    // Returns the game character of a key code, or -1 for a key the game does not use.
    private int toChar(int keyCode) {
        switch (keyCode) {
            case SOFT_LEFT:
                return 0;
            case SOFT_RIGHT:
                return 1;
            case FIRE:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case UP:
                return 5;
            case DOWN:
                return 6;
            default:
                // MIDP number keys use their character's code, e.g. '0' = 48, '*' = 42, '#' = 35.
                // Only keys that appear in the layout are accepted.
                if (keyCode > 0 && keyCode < 128 && keyChars.indexOf((char) keyCode) >= 0) {
                    return keyCode;
                }
                return -1;
        }
    }
}
