package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {

    private static String[] vehicleFiles = new String[]{"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    private static int[] trackWidth = new int[]{13, 4, 3, 3};
    private static int[] trackHeight = new int[]{6, 4, 3, 5};
    /**
     * Width in cells times 16 * 24, so track 0 gives 13 * 384 = 4992.
     */
    private static int[] laneOffsetsA = new int[]{trackWidth[0] * 16 * 24, trackWidth[1] * 16 * 24, trackWidth[2] * 16 * 24, trackWidth[3] * 16 * 24};
    private static int[] laneDistances = new int[]{357, 445, 357, 357};
    private static byte gameState2 = (byte) 0;
    public static byte menuState = (byte) 0;
    private static int[] trackData;
    private static String[] labels;
    public static KeyMap keypad = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static Trig bigFontWhite;
    private static Image backgroundImage4 = null;
    private static Graphics backBuffer = null;
    private static Image frameImage = null;
    private static Image spriteSheet = null;
    private static Image carSheet = null;
    public static Sprite carSprite = null;
    private static Sprite countdownSprite = null;
    public static Sprite bonusSprites = null;
    private static Sprite effectSprite = null;
    private static Sprite hudSprite = null;
    private static Image hudImage = null;
    private static Image fuelBar = null;
    private static Sprite[] sprites = null;
    private static Sprite bossSprite = null;
    private static byte lastState;
    private static short[] collisionLayer;
    private static short[][] mapData;
    private static short[][] heightData;
    private static byte[] tileData;
    private static byte[] decorData;
    private static short[][] objectData;
    private static byte[][] layer1Data;
    private static short[][] layer1Meta;
    private static short[] heightLayer;
    private static int[] decorSprites;
    private static int[] spawnPoints;

    public static int currentLevel;
    private static int numDecorSprites;
    private static int credits;
    private int bonusScore = 0;
    private static int[] carPositions;
    private static int[] cornerPositions;
    private static int[] playerPos;
    private boolean initialized = false;

    public static long gameTime;


    private void loadLevel(int target) {
        int i;
        trackIndex = target;


        byte[] buffer = new byte[7];



        try {


            int t = target;
            if (t == 2 || t == 3) {
                t = 0;
            }


            // Reload bg material according to level
            t = trackIndex;
            // Tracks 2 and 3 reuse tile set 0 for images, tile data and decor data.
            if (t == 2 || t == 3) {
                t = 0;
            }

            ResourceLoader.getInstance();
            frameImage = ResourceLoader.loadImage(new StringBuffer().append("tiles_").append(Integer.toString(t)).append(".png").toString());


            ResourceLoader.getInstance();
            carSheet = ResourceLoader.loadImage(new StringBuffer().append("decor_tiles_").append(Integer.toString(t)).append(".png").toString());


            // Load background material data file
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("tiles_").append(Integer.toString(t)).append(".bin").toString()));


            // Length depends on the track, for example 445 bytes for track 1. read() may return
            // fewer bytes without an error, leaving the rest zero.
            tileData = new byte[laneDistances[trackIndex]];
            byteArrayInputStream.read(tileData);
            byteArrayInputStream.close();


            LoadProgress.step();
            byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("decor_").append(Integer.toString(t)).append(".bin").toString()));
            decorData = new byte[258];
            byteArrayInputStream.read(decorData);
            byteArrayInputStream.close();


            LoadProgress.step();

            // Map files are per track, unlike the shared tile set chosen above.
            t = target;
            byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(t)).append("_0.mdf").toString()));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The first short is the row count, and each row is 16 shorts.
            mapData = new short[dataInputStream.readShort()][16];


            for (i = 0; i < mapData.length; i++) {
                for (int j = 0; j < mapData[i].length; j++) {
                    mapData[i][j] = dataInputStream.readShort();
                }
            }

            heightData = new short[dataInputStream.readShort()][16];

            for (i = 0; i < heightData.length; i++) {
                for (int j = 0; j < heightData[i].length; j++) {
                    heightData[i][j] = dataInputStream.readShort();
                }
            }

            dataInputStream.close();
            byteArrayInputStream.close();


            LoadProgress.step();
            ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(t)).append("_1.mdf").toString()));
            DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
            // Rows here are 64 shorts, followed by a signed byte count of 7-byte records.
            objectData = new short[dataInputStream2.readShort()][4 * 16];



            layer1Data = new byte[objectData.length][];
            for (i = 0; i < objectData.length; i++) {
                for (int j = 0; j < objectData[i].length; j++) {
                    objectData[i][j] = dataInputStream2.readShort();
                }
                int len = dataInputStream2.readByte();
                layer1Data[i] = new byte[len * 7];


                if (len > 0) {
                    dataInputStream2.read(layer1Data[i]);
                }
            }


            layer1Meta = new short[dataInputStream2.readShort()][4 * 16];

            for (i = 0; i < layer1Meta.length; i++) {
                for (int j = 0; j < layer1Meta[i].length; j++) {
                    layer1Meta[i][j] = dataInputStream2.readShort();
                }
            }

            dataInputStream2.close();
            byteArrayInputStream2.close();


            LoadProgress.step();
            ByteArrayInputStream byteArrayInputStream3 = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(t)).append("_2.mdf").toString()));
            DataInputStream dataInputStream3 = new DataInputStream(byteArrayInputStream3);

            // These two bytes are not used. The layer length comes from trackWidth * trackHeight
            // instead.
            dataInputStream3.skip(2);


            // One short per cell, so track 0 reads 13 * 6 = 78 shorts.
            heightLayer = new short[trackWidth[trackIndex] * trackHeight[trackIndex]];
            for (i = 0; i < heightLayer.length; i++) {
                heightLayer[i] = dataInputStream3.readShort();
            }


            // The count is a signed byte, so a stored value above 127 reads as negative and the
            // loop adds nothing.
            byte entryCount = dataInputStream3.readByte();
            numDecorSprites = 0;
            for (i = 0; i < entryCount; i++) {

                // Every entry is a fixed 7-byte record, the same record size used for layer1Data.
                dataInputStream3.read(buffer);


                // low nibble 0: spawn point, otherwise a decor sprite
                if ((buffer[4] & 15) == 0) {
                    // High nibble of byte 4 selects the spawn slot (0..15). Each slot takes 3
                    // ints, so spawnPoints must hold (ix + 1) * 3 entries.
                    int ix = (buffer[4] >> 4) & 15;
                    // Low byte is made unsigned with (b + 256) % 256, so -1 becomes 255. The high
                    // byte stays signed, which gives a signed 16-bit coordinate. For example,
                    // bytes 1 and -1 give 256 + 255 = 511.
                    spawnPoints[ix * 3] = (buffer[0] << 8) + (buffer[1] + 256) % 256;
                    spawnPoints[(ix * 3) + 1] = (buffer[2] << 8) + (buffer[3] + 256) % 256;
                    // Top three bits of byte 5, giving 0..7.
                    spawnPoints[(ix * 3) + 2] = (buffer[5] >> 5) & 7;

                } else {
                    // Integer division snaps the coordinate down to a multiple of 48 for
                    // non-negative values, so 100 becomes 96.
                    decorSprites[numDecorSprites << 2] = ((buffer[0] << 8) + (buffer[1] + 256) % 256) / 48 * 48;
                    decorSprites[(numDecorSprites << 2) + 1] = ((buffer[2] << 8) + (buffer[3] + 256) % 256) / 48 * 48;
                    decorSprites[(numDecorSprites << 2) + 2] = (buffer[5] << 8) | buffer[6];
                    // High nibble of byte 5, giving 0..15.
                    decorSprites[(numDecorSprites << 2) + 3] = (buffer[5] >> 4) & 15;
                    numDecorSprites++;
                }
            }


            // The next two bytes are skipped the same way before the collision layer.
            dataInputStream3.skip(2);
            collisionLayer = new short[trackWidth[trackIndex] * trackHeight[trackIndex]];
            for (i = 0; i < collisionLayer.length; i++) {
                collisionLayer[i] = dataInputStream3.readShort();
            }


            dataInputStream3.close();
            byteArrayInputStream3.close();
            LoadProgress.step();



        } catch (Exception e) {
            // A failure is only printed. Fields read before it keep the new level's values, and
            // those after it keep whatever they held before.
            e.printStackTrace();
        }


        return;
    }

    public final void releaseAssets() {
        clearLevelData();
        backgroundImage4 = null;
        backBuffer = null;
        frameImage = null;
        carSheet = null;

        spriteSheet = null;
        carSprite = null;
        bossSprite = null;
        countdownSprite = null;
        bonusSprites = null;
        effectSprite = null;
        hudSprite = null;

        hudImage = null;
        fuelBar = null;
        bigFontWhite = null;

        if (sprites != null) {
            for (int pos = 0; pos < sprites.length; pos++) {
                sprites[pos] = null;
            }
        }

        sprites = null;
        cornerPositions = null;
        carPositions = null;
        playerPos = null;
        // All references are dropped first so that gc can reclaim the images.
        System.gc();
        this.initialized = false;
    }


    /**
     * decorSprites and spawnPoints are not cleared here.
     */
    private static void clearLevelData() {
        tileData = null;
        collisionLayer = null;
        heightLayer = null;
        heightData = null;
        mapData = null;
        objectData = null;
        layer1Data = null;
        layer1Meta = null;
        decorData = null;
        System.gc();
    }


    public final void hideNotify() {
        keypad.reset();
        AudioPlayer.getInstance().stop();
        // Leaving the screen mid-race opens the pause page. Other states are left as they are.
        if (gameState2 == 2 && (menuState == 1 || menuState == 0)) {
            changeMenuPage((byte) 8, (byte) 1);
            setMenuState((byte) 4, gameTime);
        }
    }

    private static void loadLanguage(int index, boolean load_default) {
        Mid.languageIndex = index;
        Mid.applyLanguage();

        labels = loadStringTable(new StringBuffer().append("lang").append(Mid.languageCodes[Mid.languageIndex]).append(".dat").toString());
    }

    /**
     * Splits on byte 10 before decoding. This is valid for UTF-8, because byte 10 never occurs
     * inside a multi-byte sequence. Text after the last newline is dropped. Returns null if
     * anything fails.
     */
    private static String[] loadStringTable(String path) {


        try {


            byte[] buffer = ResourceLoader.getInstance().loadBytes(path);
            Vector strings = new Vector();


            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();


            for (int c = bais.read(); c != -1; c = bais.read()) {
                baos.write(c);
                if (c == 10) {
                    strings.addElement(new String(baos.toByteArray(), "UTF-8"));


                    baos.reset();
                }
            }


            String[] ret = new String[strings.size()];


            for (int i = 0; i < strings.size(); i++) {
                ret[i] = (String) strings.elementAt(i);
                // Only CRLF is stripped. A line ending in a bare LF keeps it.
                if (ret[i].endsWith("\r\n")) ret[i] = ret[i].substring(0, ret[i].length() - 2);
                // '^' in the table marks a line break inside one string.
                ret[i] = replace(ret[i], "^", "\n");
            }


            return ret;


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The "sg" record holds two big-endian ints. A short or unreadable record resets progress to
     * zero and writes it back.
     */
    private void loadProgress() {


        DataInputStream dataInputStream = Mid.openRecord("sg");


        try {

            currentLevel = dataInputStream.readInt();
            credits = dataInputStream.readInt();
            bonusScore = 0;


        } catch (Exception e) {

            currentLevel = 0;
            credits = 0;
            bonusScore = 0;
            saveProgress();

        }
    }

    /**
     * bonusScore is never stored, so it always restarts at 0.
     */
    private static void saveProgress() {


        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);


            dataOutputStream.writeInt(currentLevel);
            dataOutputStream.writeInt(credits);


            Mid.saveRecord("sg", byteArrayOutputStream);
            // DataOutputStream over a byte array stream has no buffer of its own, so the bytes are
            // already complete before saveRecord reads them.
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void showNotify() {
        // Returning to a race always lands on the pause page.
        if (gameState2 == (byte) 2) {
            changeMenuPage((byte) 8, (byte) 1);
            setMenuState((byte) 4, gameTime);
        }
        if (gameState2 == (byte) 1 && Mid.soundEnabled) {
            tickThrottled(lastState, 38000);
        }
        repaint();
        serviceRepaints();
    }
}
