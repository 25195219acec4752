package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

// Full-screen game canvas. Holds the game's shared state and loads and releases the fonts,
// cover, menu and cinematic assets.
public final class RaceCanvas extends Canvas {
    public GameState gameState = null;
    private static String[] vehicleFiles = {
            "car_traffic.ajo",
            "police.ajo",
            "jeep.ajo"};
    private static int trackIndex = 0;
    private static int[] mapColumns = {
            13,
            4,
            3,
            3};
    private static int[] mapRows = {
            6,
            4,
            3,
            5};
    /**
     * Each entry is a map column count times 384, giving a width in pixels; track 0 is 13 * 384 =
     * 4992. Java runs static initializers in textual order, so mapColumns and mapRows must stay
     * declared above these arrays.
     */
    private static int[] laneOffsetsA = {
            mapColumns[0] * 384,
            mapColumns[1] * 384,
            mapColumns[2] * 384,
            mapColumns[3] * 384};
    /**
     * Each entry is a row count times 384; track 0 is 6 * 384 = 2304. The four map tables hold one
     * entry per track and must keep the same length.
     */
    private static int[] mapHeightPx = {
            mapRows[0] * 384,
            mapRows[1] * 384,
            mapRows[2] * 384,
            mapRows[3] * 384};
    /**
     * The map width in pixels minus 180, shifted left 16 bits (times 65536). Track 0 gives (4992 -
     * 180) << 16 = 4812 * 65536 = 315359232. The shifted value must stay below 32768 before the
     * shift, or the int overflows and turns negative.
     */
    private static int[] cameraMinX = {
            (laneOffsetsA[0] - 180) << 16,
            (laneOffsetsA[1] - 180) << 16,
            (laneOffsetsA[2] - 180) << 16,
            (laneOffsetsA[3] - 180) << 16};
    /**
     * The same derivation as cameraMinX, taken from the height. Track 0 gives (2304 - 180) << 16 =
     * 2124 * 65536.
     */
    private static int[] cameraMinY = {
            (mapHeightPx[0] - 180) << 16,
            (mapHeightPx[1] - 180) << 16,
            (mapHeightPx[2] - 180) << 16,
            (mapHeightPx[3] - 180) << 16};
    private static int[] laneDistances = {
            357, 445, 357, 357};
    private static int glowHeight = 0;
    private static int glowWidth = 0;
    private static int frameCounter = 0;
    private static int glowY = 0;
    private static int glowMaxSize = 45;
    private static int glowGrowStep = 5;
    private static byte gameState2 = 0;
    private static byte currentState = (byte) 0;
    private static boolean finished = false;
    public static byte menuState = (byte) 0;
    private static byte previousScreen = (byte) 0;
    private int[] frameOffsets = new int[2];
    private int[] pulseRadiiAlt = new int[2];
    private static int glowColor = -16711936;
    private static int[][] pathBuffers = new int[2][];
    private static int[] pixelBuffer;
    private static Image backgroundImage;
    private static int imageX;
    private static int imageY;
    private static int bufferRows;
    private static Image dashboardImage;
    private static long pulseStartTime;
    private static int introStep = 0;
    private static int blackColor = -16777216;
    private static int backgroundColor = -6951677;
    private static int ballX = 43;
    private static int ballY = 23;
    private static int bgBlue = 85;
    private static String[] labels;
    private static Image backgroundImage2;
    private static final String[] cinematicFiles =
            new String[]{"cin1_1.png", "cin1_2.png", "cin1_3.png",};
    private static final String[] cinematicFrameNames2 =
            new String[]{"cin2_3.png", "cin3_1.png", "cin3_2.png", "cin2_3_mask.png",};
    private static final String[] cinematicFrameNames3 =
            new String[]{"cin2_1.png", "cin2_2.png", "cin2_3.png", "cin2_3_mask.png",};
    private static Sprite backdrop = null;
    private static Image[] cinematicFrames = null;
    private int introStage;
    private boolean needsRedraw;
    private long nextRedrawTime;
    private int introPhase;
    public static KeyMap keypad = new KeyMap(
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static TextRenderer bigFontWhite;
    public static TextRenderer audio;
    private static TextRenderer bigFontRed;
    private static TextRenderer fontWide;
    private static TextRenderer scoreRenderer;
    private static Image backgroundImage3;
    private static Image plateImage;
    private static Image blankImage;
    private static Image gameOverImage;
    private static Image backgroundImage4 = null;
    private static Graphics backBuffer = null;
    private static int frameCounter2 = 0;
    private static int lastTileY = 0;
    private static boolean clearBackground = false;
    private static Image frameImage = null;
    private static Vector dirtyRects;
    /**
     * A reordering of 0..7 in which each value appears exactly once.
     */
    private static byte[] frameMap = new byte[]{
            (byte) 0,
            (byte) 2,
            (byte) 1,
            (byte) 3,
            (byte) 5,
            (byte) 7,
            (byte) 4,
            (byte) 6};
    private static Image spriteSheet = null;
    private static Image carSheet = null;
    private static Sprite carSprites = null;
    public static Sprite carSprite = null;
    private static Sprite countdownSprite = null;
    public static Sprite bonusSprites = null;
    private static Sprite effectSprite = null;
    private static Sprite hudSprite = null;
    private static Image hudImage = null;
    private static Image fuelBar = null;
    private static Sprite iconSheet = null;
    private static Sprite mapChangeSprite = null;
    private static Sprite[] sprites = null;
    private static String[] characterNames = new String[]{
            "CHUCK",
            "LEM",
            "NEERA",
            "SKIFF",
            "ECKLE",
            "GRAWL"
    };
    /**
     * Twenty-six entries with values 0..5, which matches the six entries of characterNames.
     */
    private static int[] characterIndex = new int[]{
            0,
            0, 0, 0, 0,
            1, 1, 1, 1, 1, 1,
            2, 2, 2,
            3, 3, 3, 3,
            4, 4, 4, 4,
            5, 5, 5, 5};
    private static int characterIndex2;
    private static String currentMessage = null;
    public static byte activeSlot = (byte) 0;
    private static byte messageStyle;
    private static byte carSlot;
    private static int dialogTimer;
    private static Sprite bossSprite = null;
    private static Sprite gameOverSprite = null;
    private static byte lastState;
    private static byte loseSound;
    private static byte missSound;
    private static byte effectId;
    public static int[] cameraPos;
    private static int[] keyTimers;
    private static int[] keyRepeat;
    private static short[] tileMap;
    private static short[][] objectLayer;
    private static short[][] collisionMap;
    private static byte[] tileAttributes;
    private static byte[][] tileObjects;
    private static short[][] heightMap;
    private static short[][] objectExtras;
    private static short[] overlayMap;
    private static byte[] decorData;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static byte hudStyle;
    public static short[][] roadSegments;

    private short[] commandMap;
    private byte[] stateStack;
    private int selectedIndex;
    private int[] windowBounds;
    private static long idleStartTime;

    private static int carCount;
    private static int checkpoint;
    private static int[] checkpointPositions;

    public static final int[] carKinds;

    private int[] slotMap;

    private static int[] collectGoals;
    private static int[] collectGoalsAlt;
    private static int[] carPrices;
    private static int[] levelTimers;
    private static int[] carValues;
    private static int[] spawnTable;
    private static int[] paletteTable;
    public static int levelIndex;
    private static int credits;

    private int menuCursor;
    private int bonusScore;
    private int speed;
    private int bonusTimer;
    private int lapCounter;

    private static int pedestrianPos;
    private static int pedestrianState;
    private static int actionCount;
    private static int previousSwitch;
    private static int keyState;
    private static int objectCount;
    private static int targetIndex;
    private static int lastHitIndex;
    private static int[] carPositions;
    private static int checkpoint2;
    private static int[] levelTrackIds;

    private static int hitIndex;
    private static int hitTimer;
    private static int crashTimer;
    private static int[] bonusPositions;
    private static int fuel;
    private static int[] cornerPositions;
    private static int[] playerPos;
    private static int bonusTimer2;
    private static int bonusTarget;
    private static int heading;
    private static int endTime;
    private static int headingDelta;
    private static int speed2;
    private static boolean honking;
    private static int honkTimer;
    private static int[] maxSpeeds;
    private static int[] steerScales;
    private static int[] startTiles;
    private static int collided;
    private static int comboMultiplier;
    private boolean fontsLoaded = false;
    private boolean menuAssetsLoaded = false;
    private boolean gameOverLoaded = false;
    private static int enemyCount;
    private boolean leftKeyHeld = false;
    private boolean rightKeyHeld = false;
    // Box layout: outer size, border width, inner size left inside the border, row spacing.
    private int boxSize = 8;
    private int borderWidth = 2;
    /**
     * 8 - (2 << 1) = 4. Instance fields are set in textual order, so boxSize and borderWidth must
     * stay above this line or this reads them as 0.
     */
    private int innerSize = boxSize - (borderWidth << 1);
    private int rowSpacing = 12;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int boxRows;
    private int[] menuItems;
    private int scrollOffset;
    private int visibleRows;
    private short[] menuTexts;
    private int menuTop;
    private int pressedKey = -1;
    private long keyPressTime;
    private boolean keyRepeating;
    private boolean keyReleased;
    private int pointerX;
    private int pointerY;
    private int pointerItem;
    private int lastKey = -1;
    private static long elapsed;
    public static long gameTime;
    private static long prevGameTime;
    private int pendingState;
    private int transitionStep = 0;
    private boolean fadingIn = false;
    private boolean fadingOut = false;
    private int fadeAlpha = 0;
    private int fadeStep = 0;
    private int fadeTarget = 0;
    private static int checkpointIndex;
    private static int directionIndex;
    private static int boostTimer;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollSpeedX = 0;
    private int scrollSpeedY = 0;
    private static int tickCounter;
    private boolean scrollActive = false;
    private static int offsetY;
    private static int sectorType;
    private static int facing;
    private static int offsetX;
    private static int sectorIndex;
    private static boolean dialogOpen;
    private int cheatProgress = 0;
    private int cheatIndex = -1;
    /**
     * Holds one flag per sequence in cheatCodes; the two arrays must keep the same length.
     */
    private boolean[] cheatsUnlocked = {false, false, false, false};
    // Key sequences entered on the keypad.
    private char[][] cheatCodes = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
            {'3', '1', '7', '9'}};
    public static boolean gameReady;
    public static boolean needsRepaint;
    private static long lastTickTime;
    private static long totalTime;
    public static long frameTime;
    public static int frameCount;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    public static int frameDelay;
    private static long[] sinTable;

    static {
        int[] colors = {-16777216, -11382190, -12285884, -12285884, -2114149, -3386027, -3386027, -16732417};
        lastState = -1;
        loseSound = -1;
        missSound = -1;
        effectId = -1;
        cameraPos = new int[2];
        keyTimers = new int[2];
        keyRepeat = new int[2];
        tileMap = null;
        objectLayer = null;
        collisionMap = null;
        tileAttributes = null;
        tileObjects = null;
        heightMap = null;
        objectExtras = null;
        overlayMap = null;
        decorData = null;
        loadProgress = 0;
        loadTotal = 0;
        loading = false;
        hudStyle = 0;
        // This table refers to Mid.roadSegment, so Mid is initialized when this block runs.
        roadSegments = new short[][]{{11, 12, 26, 14, 15, 16}, {19, 18}, {21, 22}, Mid.roadSegment, {24, 25},
                {24, 25}, {30, 31, 32}, {28, 29, 26}, {46, 47, 48, 49}};
        carCount = 0;
        checkpoint = 0;
        checkpointPositions = null;
        // One of several twelve-entry tables alongside levelTimers, carValues, levelTrackIds and
        // slotMap. Keep their lengths equal.
        carKinds = new int[]{3, 2, 0, 3, 2, 3, 3, 0, 3, 0, 4, 0};
        collectGoals = new int[]{5, 4, 4, 7, 6, 5, 6, 13};
        collectGoalsAlt = new int[]{5, 4, 4, 7, 6, 5, 6, 13};
        // Nine prices rising by 1500 up to 12000, then 15000.
        carPrices = new int[]{1500, 3000, 4500, 6000, 7500, 9000, 10500, 12000, 15000};
        levelTimers = new int[]{180, 0, 200, 360, 200, 210, 360, 290, 240, 200, 180, 120};
        carValues = new int[]{0, 0, 6, 10, 0, 12, 100, 10, 16, 7, 7, 1};
        spawnTable = new int[16];
        paletteTable = new int[36];
        levelIndex = -1;
        credits = -1;
        pedestrianPos = 0;
        pedestrianState = -1;
        actionCount = 0;
        previousSwitch = -1;
        keyState = 0;
        objectCount = 0;
        targetIndex = -1;
        lastHitIndex = -1;
        carPositions = null;
        checkpoint2 = -1;
        // Twelve entries, each 0..3, which is the index range of the four-entry map tables. Adding
        // a track means extending all of those tables together.
        levelTrackIds = new int[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 2, 3};
        hitIndex = -1;
        hitTimer = 0;
        crashTimer = 0;
        bonusPositions = null;
        fuel = 0;
        cornerPositions = null;
        playerPos = null;
        bonusTimer2 = 0;
        bonusTarget = 0;
        heading = 0;
        endTime = 0;
        headingDelta = 0;
        speed2 = 0;
        honking = false;
        honkTimer = 30;
        maxSpeeds = new int[]{179, 179, 179, 179, 179, 179, 1280, 0};
        steerScales = new int[]{0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0};
        startTiles = new int[]{
                0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 1, 0, 0, 0, 0};
        enemyCount = 0;
        elapsed = 0;
        gameTime = 0;
        prevGameTime = 0;
        checkpointIndex = 0;
        directionIndex = 2;
        boostTimer = 1;
        tickCounter = 0;
        offsetY = 0;
        sectorType = 0;
        facing = 0;
        offsetX = 0;
        sectorIndex = 0;
        int[] palette = new int[]{-16777216, -65536, -16711936, -16776961, -256, -65281, -16711681, -1};
        dialogOpen = false;
        gameReady = false;
        needsRepaint = false;
        lastTickTime = 0;
        totalTime = 0;
        frameDelay = 10;
        // A quarter sine wave in whole degrees, 0 to 90 (91 entries), scaled by 1024. Index 30
        // holds 511, close to 0.5 * 1024, and index 90 holds 1024. Angles outside 0..90 have no
        // entry.
        sinTable = new long[]{
                0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366,
                383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685,
                698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912,
                920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014,
                1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
        };
    }
    public RaceCanvas() {
        // The state stack holds at most 100 entries.
        this.stateStack = new byte[100];
        this.selectedIndex = -1;
        this.slotMap = new int[]{0, 1, -1, 2, 3, 4, 5, -1, 6, -1, 7, -1};
        this.menuCursor = 0;
        this.windowBounds = new int[4];
        this.bonusScore = 0;
        this.speed = 0;
        this.bonusTimer = 0;
        this.lapCounter = 0;
        super.setFullScreenMode(true);
        introStep = 0;
        menuState = (byte) 0;
        previousScreen = (byte) 0;
        gameState2 = (byte) 0;
        currentState = (byte) 0;
        // The static initializer sets levelIndex and credits to -1. Creating a canvas resets them,
        // together with the screen state bytes, to 0, because static fields outlive any one
        // instance.
        levelIndex = 0;
        credits = 0;
    }
    // Redraws the loading screen and advances the progress while assets are loading.
    private void tickRepaint() {
        if (loading) {
            // serviceRepaints blocks until the pending paint has finished. This lets the loading
            // screen show each step while loading runs on the same thread. Progress only advances
            // while loading is true.
            super.repaint();
            super.serviceRepaints();
            loadProgress++;
        }
    }
    private void loadFonts() {
        if (!fontsLoaded) {
            loading = true;
            // Adds to whatever total the caller already set, rather than replacing it. The amount
            // is 11 while gameState2 is 0 and 7 otherwise. Only progress is reset to 0 here.
            if (gameState2 == 0) {
                loadTotal += 11;
            } else {
                loadTotal += 7;
            }

            loadProgress = 0;
            tickRepaint();
            String[] fontNames = new String[]{
                    "bigfont_white.ajofont",
                    "bigfont_red.ajofont",
                    "smallfont_white.ajofont",
                    "smallfont_yellow.ajofont",
            };
            ResourceLoader.getInstance();
            audio = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("bigfont_white.ajofont"));
            tickRepaint();
            bigFontRed = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("bigfont_red.ajofont"));
            // Both big fonts get spacing -1 once both have loaded. Here audio holds the white big
            // font.
            audio.spacing = -1;
            bigFontRed.spacing = -1;
            tickRepaint();
            ResourceLoader.getInstance();
            ResourceLoader.getInstance();
            tickRepaint();
            int width = 22;
            int height = 15;
            int fill = -16777216;
            int[] pixels = new int[width * height];

            // Every pixel gets the same value. With processAlpha true, createRGBImage keeps the
            // alpha byte, so the 22 x 15 = 330 pixels carry that alpha.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = -16777216;
                pixels[i] = fill;
            }

            blankImage = Image.createRGBImage(pixels, width, height, true);
            tickRepaint();
            fontWide = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("smallfont_white.ajofont"));
            tickRepaint();
            scoreRenderer = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("smallfont_yellow.ajofont"));
            tickRepaint();
            ResourceLoader.getInstance();
            ResourceLoader.getInstance();
            tickRepaint();
            iconSheet = new Sprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
            tickRepaint();
            mapChangeSprite = new Sprite(ResourceLoader.getInstance().loadBytes("map_change.ajo"), 0);
            tickRepaint();
            loading = false;
            fontsLoaded = true;
        }
    }
    public final void releaseImages() {
        audio = null;
        bigFontRed = null;
        fontWide = null;
        scoreRenderer = null;
        blankImage = null;
        iconSheet = null;
        // Clearing the flag makes the next loadFonts reload everything rather than reuse these
        // null references.
        fontsLoaded = false;
        System.gc();
    }
    private void loadCover() {
        loading = true;
        loadTotal = 1;
        loadProgress = 0;
        if (!fontsLoaded) {
            this.loadFonts();
        }

        tickRepaint();
        ResourceLoader.getInstance();
        backgroundImage2 = ResourceLoader.loadImage("cover.png");
        // Jumps progress to the total so the last repaint shows the load as complete.
        loadProgress = loadTotal;
        tickRepaint();
        loading = false;
    }
    private void setState(int phase) {
        // The keypad is cleared before loading, so keys pressed during the previous screen do not
        // carry into the cinematic.
        keypad.reset();
        this.introPhase = phase;
        int currentPhase = this.introPhase;
        loading = true;
        loadTotal = 1;
        loadProgress = 0;
        this.introStage = 0;
        this.tickRepaint();
        switch (currentPhase) {
            case 0:
                cinematicFrames = new Image[cinematicFiles.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    Image[] frames = cinematicFrames;
                    ResourceLoader.getInstance();
                    frames[i] = ResourceLoader.loadImage(cinematicFiles[i]);
                }
                break;
            case 1:
                cinematicFrames = new Image[cinematicFrameNames2.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    Image[] frames = cinematicFrames;
                    ResourceLoader.getInstance();
                    frames[i] = ResourceLoader.loadImage(cinematicFrameNames2[i]);
                }

                // Phases 1 and 2 also load ship.ajo. Phase 0 leaves backdrop unchanged.
                backdrop = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
                break;
            case 2:
                cinematicFrames = new Image[cinematicFrameNames3.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    Image[] frames = cinematicFrames;
                    ResourceLoader.getInstance();
                    frames[i] = ResourceLoader.loadImage(cinematicFrameNames3[i]);
                }

                backdrop = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
        }

        loadProgress = loadTotal;
        this.tickRepaint();
        loading = false;
        // Switches to state 6 whatever the phase. For a phase other than 0..2 nothing is loaded,
        // and cinematicFrames and backdrop keep their previous values.
        this.setGameState((byte) 6);
        // Schedules the next redraw 9000 elapsed units after the current value.
        nextRedrawTime = elapsed + 9000L;
        needsRedraw = false;
    }
    private static void releaseSprites() {
        // Each frame is dropped before the array itself, and then a collection is requested.
        // cinematicFrames may already be null.
        if (cinematicFrames != null) {
            for (int i = 0; i < cinematicFrames.length; i++) {
                cinematicFrames[i] = null;
            }
        }

        backdrop = null;
        cinematicFrames = null;
        System.gc();
    }
    private void loadMenuAssets() {
        if (!menuAssetsLoaded) {
            // When fonts are already present, the progress total is reset to this step's count.
            // Otherwise the total set inside loadFonts stands.
            if (fontsLoaded) {
                loadTotal = 5;
                loadProgress = 0;
            } else {
                this.loadFonts();
            }

            // Set again here because loadFonts clears loading when it finishes. Without this, the
            // tickRepaint calls below would not redraw.
            loading = true;
            this.tickRepaint();
            String[] menuFiles = new String[]{"background1.png", "menu.mid",};
            ResourceLoader.getInstance();
            tickRepaint();
            ResourceLoader.getInstance();
            backgroundImage3 = ResourceLoader.loadImage("background1.png");
            ResourceLoader.getInstance();
            ResourceLoader.getInstance();
            plateImage = ResourceLoader.loadImage("plate.png");
            ResourceLoader.getInstance();
            this.tickRepaint();
            // lastState keeps the value returned when the menu music loads.
            lastState = Profile.getInstance().loadMusic("menu.mid");
            ResourceLoader.getInstance();
            this.tickRepaint();
            loadProgress = loadTotal;
            this.tickRepaint();
            menuAssetsLoaded = true;
            loading = false;
        }
    }
    public final void releaseMenuAssets() {
        backgroundImage3 = null;
        plateImage = null;
        // The menu images are dropped and menuAssetsLoaded is cleared, so the next loadMenuAssets
        // loads them again.
        Display.release();
        menuAssetsLoaded = false;
        // Reset so that the next loadFonts, which adds to loadTotal, starts counting from zero.
        loadTotal = 0;
    }

}
