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

/**
 * Draws every screen of the game: loading bar, dialogs, intro, menus, the race view with its HUD
 * and radar, game over, score and title screens. The screen is treated as a fixed 176x220 area
 * throughout.
 *
 * Main game canvas: menus, race setup, tile rendering and input handling. Holds the game's shared
 * state and loads and releases the fonts, cover, menu and cinematic assets.
 */
public final class RaceCanvas extends Canvas {
    /** Открытый диалог (null, если диалога нет). */
    public Dialog activeDialog = null;
    /** Файлы спрайтов машин. */
    private static String[] vehicleFiles = {
            "car_traffic.ajo",
            "police.ajo",
            "jeep.ajo"};
    /** Индекс текущей трассы. */
    private static int trackIndex = 0;
    /**
     * Map size in 384 px cells per track; track 0 is 13 * 384 = 4992 px wide.
     */
    private static int[] mapColumns = {
            13,
            4,
            3,
            3};
    /** Высота карты в блоках по 384 px. */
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
    private static int[] mapWidthPx = {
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
     * The largest camera origin: the map width in pixels minus the
     * 180-pixel view, shifted left 16 bits (times 65536). Track 0 gives (4992 - 180) << 16 =
     * 4812 * 65536 = 315359232. The shifted value must stay below 32768 before the shift, or the
     * int overflows and turns negative.
     */
    private static int[] cameraMaxX = {
            (mapWidthPx[0] - 180) << 16,
            (mapWidthPx[1] - 180) << 16,
            (mapWidthPx[2] - 180) << 16,
            (mapWidthPx[3] - 180) << 16};
    /**
     * Максимальная Y камеры (фиксированная точка 16.16).
     * The same derivation as cameraMaxX, taken from the height. Track 0 gives (2304 - 180) << 16 =
     * 2124 * 65536.
     */
    private static int[] cameraMaxY = {
            (mapHeightPx[0] - 180) << 16,
            (mapHeightPx[1] - 180) << 16,
            (mapHeightPx[2] - 180) << 16,
            (mapHeightPx[3] - 180) << 16};
    private static int[] tileAttributeCounts = {
            357, 445, 357, 357};
    /**
     * Shared state of the pulsing checkpoint ring. It is not per ring, so it advances once for
     * every ring drawn.
     */
    private static int glowHeight = 0;
    private static int glowWidth = 0;
    private static int glowOffsetY = 0;
    private static int glowOffsetX = 0;
    /**
     * The width grows by 5 and the height by 4 up to 45, then both drop back to 0, which gives a
     * cycle of 10 steps.
     */
    private static int glowMaxSize = 45;
    private static int glowGrowStep = 5;
    private static byte currentScreen = 0;
    private static byte menuPage = 0;
    private static boolean finished = false;
    public static byte raceState = 0;
    private static byte stateBeforePause = 0;
    private int[] ringDiameters = new int[2];
    private int[] trailingRingDiameters = new int[2];
    private static int glowColor = -16711936;
    private static int[][] glowBuffers = new int[2][];
    private static int[] pixelBuffer;
    private static Image logoImage;
    private static int imageX;
    private static int imageY;
    private static int bufferRows;
    private static Image splashImage;
    private static long pulseStartTime;
    /** Стадии заставки. */
    private static int introStep = 0;
    private static int blackColor = -16777216;
    private static int ringColor = -6951677;
    private static int ballX = 43;
    private static int ballY = 23;
    private static int logoWidth = 85;
    /** Надписи. */
    private static String[] labels;
    private static Image coverImage;
    private static final String[] cinematicFiles =
            new String[]{"cin1_1.png", "cin1_2.png", "cin1_3.png",};
    private static final String[] endingCinematicFiles =
            new String[]{"cin2_3.png", "cin3_1.png", "cin3_2.png", "cin2_3_mask.png",};
    private static final String[] midGameCinematicFiles =
            new String[]{"cin2_1.png", "cin2_2.png", "cin2_3.png", "cin2_3_mask.png",};
    private static Sprite shipSprite = null;
    private static Image[] cinematicFrames = null;
    private int introStage;
    private boolean needsRedraw;
    private long nextRedrawTime;
    private int introPhase;
    /**
     * Groups separated by ^ follow key order 0-9, *, #.
     */
    public static KeyMap keypad = new KeyMap(
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static TextRenderer hudFont;
    /** Для заголовков. */
    public static TextRenderer titleFont;
    private static TextRenderer bigFontRed;
    private static TextRenderer fontWide;
    private static TextRenderer scoreRenderer;
    private static Image menuBackground;
    private static Image plateImage;
    private static Image blankImage;
    private static Image gameOverImage;
    /** Фон карты. */
    private static Image backBufferImage = null;
    private static Graphics backBuffer = null;
    // Ring-buffer cursors of the 16x16 tile back buffer
    private static int tileRowCursor = 0;
    private static int tileColumnCursor = 0;
    private static boolean clearBackground = false;
    private static Image groundTiles = null;
    private static Vector overlayTiles;
    /**
     * Tile rotation/mirror code -> drawRegion transform: a reordering of 0..7 in which each value
     * appears exactly once.
     */
    private static byte[] tileTransforms = new byte[]{
            (byte) 0,
            (byte) 2,
            (byte) 1,
            (byte) 3,
            (byte) 5,
            (byte) 7,
            (byte) 4,
            (byte) 6};
    private static Image decorTiles = null;
    private static Image trackDecorTiles = null;
    private static Sprite obstacleSprite = null;
    public static Sprite carSprite = null;
    /** Спрайт цифр обратного отсчёта. */
    private static Sprite countdownSprite = null;
    public static Sprite crashSprite = null;
    private static Sprite rivalSprite = null;
    private static Sprite rivalJeepSprite = null;
    private static Image hudImage = null;
    private static Image healthBar = null;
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
    private static int speakerIndex;
    private static String currentMessage = null;
    public static byte activeSlot = 0;
    private static byte messageStyle;
    private static byte messageState;
    private static int dialogTimer;
    private static Sprite bossSprite = null;
    private static Sprite gameOverSprite = null;
    private static byte menuMusic;
    private static byte loseSound;
    private static byte missSound;
    private static byte pickupSound;
    /** Позиция камеры (16.16). */
    public static int[] cameraPos;
    private static int[] cameraTarget;
    private static int[] previousCameraPos;
    private static short[] tileMap;
    private static short[][] groundBlocks;
    private static short[][] groundChunks;
    private static byte[] tileAttributes;
    /** Объекты каждого блока карты, по 7 байт на объект. */
    private static byte[][] tileObjects;
    private static short[][] overlayChunks;
    private static short[][] overlayBlocks;
    private static short[] overlayMap;
    private static byte[] decorData;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static byte pageStyle;
    public static short[][] pageItems;

    private short[] commandMap;
    private byte[] stateStack;
    private int stateStackTop;
    private int[] windowBounds;
    private static long idleStartTime;

    private static int goalIndex;
    private static int checkpoint;
    private static int[] checkpointPositions;

    public static final int[] levelModes;

    /**
     * rebuildCheckpoints uses levelIndex to pick an entry here, and that entry selects the
     * collectGoals count.
     */
    private int[] slotMap;

    private static int[] collectGoals;
    private static int[] collectGoalsAlt;
    private static int[] levelRewards;
    private static int[] levelTimers;
    private static int[] progressGoals;
    /** Заграждения, по 4 значения на каждое. */
    private static int[] spawnTable;
    private static int[] startPositions;
    public static int levelIndex;
    private static int credits;

    private int highScoreRow;
    private int bonusScore;
    private int timeLeft;
    private int countdownTicks;
    private int lapCounter;

    private static int animTime;
    private static int bossState;
    private static int actionCount;
    private static int previousBossState;
    private static int carSpeed;
    private static int enemiesLeft;
    private static int targetIndex;
    private static int lastHitIndex;
    /** Противники, по 3 значения на каждого. */
    private static int[] enemyPositions;
    private static int playerCell;
    private static int[] levelTrackIds;

    private static int pickupType;
    private static int pickupTime;
    private static int bonusCount;
    /**
     * Up to 15 items, each as x, y (16.16 fixed point) and a type, with -1 marking a free slot.
     * Traffic uses the same layout with a state word.
     */
    private static int[] bonusPositions;
    private static int trafficCount;
    /**
     * Traffic car slots, 3 ints each: x and y in 16.16 and packed bits for direction, car type and
     * palette.
     */
    private static int[] trafficCars;
    /**
     * Bot position in 16.16, in the same units as the player position.
     */
    private static int[] rivalPos;
    private static int rivalTargetTime;
    private static int rivalTarget;
    private static int rivalHeading;
    private static int rivalTargetHeading;
    private static int headingDelta;
    private static int rivalSpeed;
    private static boolean rivalSlowed;
    private static int rivalBlinkTimer;
    private static int[] maxSpeeds;
    private static int[] steerScales;
    private static int[] startTiles;
    private static int collided;
    private static int comboMultiplier;
    private boolean fontsLoaded = false;
    private boolean menuAssetsLoaded = false;
    private boolean gameOverLoaded = false;
    /**
     * Zone checks read the first zoneCount entries of spawnTable. Their x and y are plain
     * pixels, not 16.16.
     * The entry search after a map change reads every record.
     */
    private static int zoneCount;
    private boolean canPaint = false;
    private boolean rightKeyHeld = false;
    // Box layout: outer size, border width, inner size left inside the border, label height.
    private int boxSize = 8;
    private int borderWidth = 2;
    /**
     * Leaves borderWidth on both sides of the boxSize band the arrows sit in.
     * 8 - (2 << 1) = 4. Instance fields are set in textual order, so boxSize and borderWidth must
     * stay above this line or this reads them as 0.
     */
    private int innerSize = boxSize - (borderWidth << 1);
    private int pageLabelHeight = 12;
    private int listType;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int[] rowHeights;
    private int contentHeight;
    private int rowGap;
    private short[] menuTexts;
    private int scrollMode;
    private int pressedKey = -1;
    private long keyPressTime;
    private boolean scrollable;
    private boolean highlightSelection;
    private int selectedRow;
    private int firstVisible;
    private int lastVisible;
    private int firstRowY = -1;
    private static long elapsed;
    /** Время игры. */
    public static long gameTime;
    private static long prevGameTime;
    private int currentRoute;
    private int lineIndex = 0;
    private boolean fadingIn = false;
    private boolean fadingOut = false;
    private int previousSpeaker = 0;
    private int speaker = 0;
    private int speakerChanges = 0;
    private static int checkpointIndex;
    private static int directionIndex;
    private static int checkpointStep;
    private int rivalDistSq = 0;
    private int countdownTime = 0;
    private int shipOffset = 0;
    private int screenOffsetX = 0;
    private static int tickCounter;
    private boolean bossHit = false;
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
    public static int timeAccumulator;
    private static int spriteLeft;
    private static int spriteTop;
    private static int spriteRight;
    private static int spriteBottom;
    public static int sinShift;
    private static long[] sinTable;
    private boolean initialized = false;
	private static final int TILE_SIZE = 384;

    static {
        menuMusic = -1;
        loseSound = -1;
        missSound = -1;
        pickupSound = -1;
        cameraPos = new int[2];
        cameraTarget = new int[2];
        previousCameraPos = new int[2];
        tileMap = null;
        groundBlocks = null;
        groundChunks = null;
        tileAttributes = null;
        tileObjects = null;
        overlayChunks = null;
        overlayBlocks = null;
        overlayMap = null;
        decorData = null;
        loadProgress = 0;
        loadTotal = 0;
        loading = false;
        pageStyle = 0;
        // This table refers to Mid.languageIds, so Mid is initialized when this block runs.
        pageItems = new short[][]{{11, 12, 26, 14, 15, 16}, {19, 18}, {21, 22}, Mid.languageIds, {24, 25},
                {24, 25}, {30, 31, 32}, {28, 29, 26}, {46, 47, 48, 49}};
        goalIndex = 0;
        checkpoint = 0;
        checkpointPositions = null;
        // One of several twelve-entry tables alongside levelTimers, progressGoals, levelTrackIds and
        // slotMap. Keep their lengths equal.
        levelModes = new int[]{3, 2, 0, 3, 2, 3, 3, 0, 3, 0, 4, 0};
        collectGoals = new int[]{5, 4, 4, 7, 6, 5, 6, 13};
        collectGoalsAlt = new int[]{5, 4, 4, 7, 6, 5, 6, 13};
        // Nine prices rising by 1500 up to 12000, then 15000.
        levelRewards = new int[]{1500, 3000, 4500, 6000, 7500, 9000, 10500, 12000, 15000};
        levelTimers = new int[]{180, 0, 200, 360, 200, 210, 360, 290, 240, 200, 180, 120};
        progressGoals = new int[]{0, 0, 6, 10, 0, 12, 100, 10, 16, 7, 7, 1};
        spawnTable = new int[16];
        startPositions = new int[36];
        levelIndex = -1;
        credits = -1;
        animTime = 0;
        bossState = -1;
        actionCount = 0;
        previousBossState = -1;
        carSpeed = 0;
        enemiesLeft = 0;
        targetIndex = -1;
        lastHitIndex = -1;
        enemyPositions = null;
        playerCell = -1;
        // Twelve entries, each 0..3, which is the index range of the four-entry map tables. Adding
        // a track means extending all of those tables together.
        levelTrackIds = new int[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 2, 3};
        pickupType = -1;
        pickupTime = 0;
        bonusCount = 0;
        bonusPositions = null;
        trafficCount = 0;
        trafficCars = null;
        rivalPos = null;
        rivalTargetTime = 0;
        rivalTarget = 0;
        rivalHeading = 0;
        rivalTargetHeading = 0;
        headingDelta = 0;
        rivalSpeed = 0;
        rivalSlowed = false;
        rivalBlinkTimer = 30;
        maxSpeeds = new int[]{179, 179, 179, 179, 179, 179, 1280, 0};
        steerScales = new int[]{0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0};
        startTiles = new int[]{
                0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 1, 0, 0, 0, 0};
        zoneCount = 0;
        elapsed = 0;
        gameTime = 0;
        prevGameTime = 0;
        checkpointIndex = 0;
        directionIndex = 2;
        checkpointStep = 1;
        tickCounter = 0;
        offsetY = 0;
        sectorType = 0;
        facing = 0;
        offsetX = 0;
        sectorIndex = 0;
        dialogOpen = false;
        gameReady = false;
        needsRepaint = false;
        lastTickTime = 0;
        totalTime = 0;
        sinShift = 10;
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
        this.stateStackTop = -1;
        this.slotMap = new int[]{0, 1, -1, 2, 3, 4, 5, -1, 6, -1, 7, -1};
        this.highScoreRow = 0;
        this.windowBounds = new int[4];
        this.bonusScore = 0;
        this.timeLeft = 0;
        this.countdownTicks = 0;
        this.lapCounter = 0;
        super.setFullScreenMode(true);
        introStep = 0;
        raceState = 0;
        stateBeforePause = 0;
        currentScreen = 0;
        menuPage = 0;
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
            // is 11 while currentScreen is 0 and 7 otherwise. Only progress is reset to 0 here.
            if (currentScreen == 0) {
                loadTotal += 11;
            } else {
                loadTotal += 7;
            }

            loadProgress = 0;
            tickRepaint();
            titleFont = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("bigfont_white.ajofont"));
            tickRepaint();
            bigFontRed = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("bigfont_red.ajofont"));
            // Both big fonts get spacing -1 once both have loaded. Here titleFont holds the white big
            // font.
            titleFont.spacing = -1;
            bigFontRed.spacing = -1;
            tickRepaint();
            tickRepaint();
            int width = 22;
            int height = 15;
            int fill = -16777216;
            int[] pixels = new int[width * height];

            // Every pixel gets the same value. With processAlpha true, createRGBImage keeps the
            // alpha byte, so the 22 x 15 = 330 pixels carry that alpha.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = fill;
            }

            blankImage = Image.createRGBImage(pixels, width, height, true);
            tickRepaint();
            fontWide = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("smallfont_white.ajofont"));
            tickRepaint();
            scoreRenderer = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("smallfont_yellow.ajofont"));
            tickRepaint();
            tickRepaint();
            iconSheet = new Sprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
            tickRepaint();
            mapChangeSprite = new Sprite(ResourceLoader.getInstance().loadBytes("map_change.ajo"), 0);
            tickRepaint();
            loading = false;
            fontsLoaded = true;
        }
    }
    public final void releaseFonts() {
        titleFont = null;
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
        coverImage = ResourceLoader.loadImage("cover.png");
        // Jumps progress to the total so the last repaint shows the load as complete.
        loadProgress = loadTotal;
        tickRepaint();
        loading = false;
    }
    private void startCinematic(int phase) {
        // The keypad is cleared before loading, so keys pressed during the previous screen do not
        // carry into the cinematic.
        keypad.reset();
        this.introPhase = phase;
        loading = true;
        loadTotal = 1;
        loadProgress = 0;
        this.introStage = 0;
        this.tickRepaint();
        switch (phase) {
            case 0:
                cinematicFrames = new Image[cinematicFiles.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    cinematicFrames[i] = ResourceLoader.loadImage(cinematicFiles[i]);
                }
                break;
            case 1:
                cinematicFrames = new Image[endingCinematicFiles.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    cinematicFrames[i] = ResourceLoader.loadImage(endingCinematicFiles[i]);
                }

                // Phases 1 and 2 also load ship.ajo. Phase 0 leaves shipSprite unchanged.
                shipSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
                break;
            case 2:
                cinematicFrames = new Image[midGameCinematicFiles.length];

                for (int i = 0; i < cinematicFrames.length; i++) {
                    cinematicFrames[i] = ResourceLoader.loadImage(midGameCinematicFiles[i]);
                }

                shipSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
        }

        loadProgress = loadTotal;
        this.tickRepaint();
        loading = false;
        // Switches to state 6 whatever the phase. For a phase other than 0..2 nothing is loaded,
        // and cinematicFrames and shipSprite keep their previous values.
        this.setGameState((byte) 6);
        // Schedules the next redraw 9000 elapsed units after the current value.
        nextRedrawTime = elapsed + 9000L;
        needsRedraw = false;
    }
    private static void releaseCinematic() {
        // Each frame is dropped before the array itself, and then a collection is requested.
        // cinematicFrames may already be null.
        if (cinematicFrames != null) {
            for (int i = 0; i < cinematicFrames.length; i++) {
                cinematicFrames[i] = null;
            }
        }

        shipSprite = null;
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
            tickRepaint();
            menuBackground = ResourceLoader.loadImage("background1.png");
            plateImage = ResourceLoader.loadImage("plate.png");
            this.tickRepaint();
            // menuMusic keeps the value returned when the menu music loads.
            menuMusic = Profile.getInstance().loadMusic("menu.mid");
            this.tickRepaint();
            loadProgress = loadTotal;
            this.tickRepaint();
            menuAssetsLoaded = true;
            loading = false;
        }
    }
    public final void releaseMenuAssets() {
        menuBackground = null;
        plateImage = null;
        // The menu images are dropped and menuAssetsLoaded is cleared, so the next loadMenuAssets
        // loads them again.
        Display.collectGarbage();
        menuAssetsLoaded = false;
        // Reset so that the next loadFonts, which adds to loadTotal, starts counting from zero.
        loadTotal = 0;
    }


    private void loadLevel(int track) {
        int i;
        trackIndex = track;


        byte[] buffer = new byte[7];



        try {


            int fileIndex = track;
            if (fileIndex == 2 || fileIndex == 3) {
                fileIndex = 0;
            }


            // Reload bg material according to level
            fileIndex = trackIndex;
            // Tracks 2 and 3 reuse tile set 0 for images, tile data and decor data.
            if (fileIndex == 2 || fileIndex == 3) {
                fileIndex = 0;
            }

            groundTiles = ResourceLoader.loadImage(new StringBuffer().append("tiles_").append(Integer.toString(fileIndex)).append(".png").toString());


            trackDecorTiles = ResourceLoader.loadImage(new StringBuffer().append("decor_tiles_").append(Integer.toString(fileIndex)).append(".png").toString());


            // Load background material data file
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("tiles_").append(Integer.toString(fileIndex)).append(".bin").toString()));


            // Length depends on the track, for example 445 bytes for track 1. read() may return
            // fewer bytes without an error, leaving the rest zero.
            tileAttributes = new byte[tileAttributeCounts[trackIndex]];
            byteArrayInputStream.read(tileAttributes);
            byteArrayInputStream.close();


            tickRepaint();
            byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("decor_").append(Integer.toString(fileIndex)).append(".bin").toString()));
            decorData = new byte[258];
            byteArrayInputStream.read(decorData);
            byteArrayInputStream.close();


            tickRepaint();

            // Map files are per track, unlike the shared tile set chosen above.
            fileIndex = track;
            byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(fileIndex)).append("_0.mdf").toString()));
            DataInputStream layer0Input = new DataInputStream(byteArrayInputStream);
            // The first short is the row count, and each row is 16 shorts.
            groundChunks = new short[layer0Input.readShort()][16];


            for (i = 0; i < groundChunks.length; i++) {
                for (int j = 0; j < groundChunks[i].length; j++) {
                    groundChunks[i][j] = layer0Input.readShort();
                }
            }

            overlayChunks = new short[layer0Input.readShort()][16];

            for (i = 0; i < overlayChunks.length; i++) {
                for (int j = 0; j < overlayChunks[i].length; j++) {
                    overlayChunks[i][j] = layer0Input.readShort();
                }
            }

            layer0Input.close();
            byteArrayInputStream.close();


            tickRepaint();
            ByteArrayInputStream layer1Bytes = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(fileIndex)).append("_1.mdf").toString()));
            DataInputStream layer1Input = new DataInputStream(layer1Bytes);
            // Rows here are 64 shorts, followed by a signed byte count of 7-byte records.
            groundBlocks = new short[layer1Input.readShort()][4 * 16];



            tileObjects = new byte[groundBlocks.length][];
            for (i = 0; i < groundBlocks.length; i++) {
                for (int j = 0; j < groundBlocks[i].length; j++) {
                    groundBlocks[i][j] = layer1Input.readShort();
                }
                int recordCount = layer1Input.readByte();
                tileObjects[i] = new byte[recordCount * 7];


                if (recordCount > 0) {
                    layer1Input.read(tileObjects[i]);
                }
            }


            overlayBlocks = new short[layer1Input.readShort()][4 * 16];

            for (i = 0; i < overlayBlocks.length; i++) {
                for (int j = 0; j < overlayBlocks[i].length; j++) {
                    overlayBlocks[i][j] = layer1Input.readShort();
                }
            }

            layer1Input.close();
            layer1Bytes.close();


            tickRepaint();
            ByteArrayInputStream layer2Bytes = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("map").append(Integer.toString(fileIndex)).append("_2.mdf").toString()));
            DataInputStream layer2Input = new DataInputStream(layer2Bytes);

            // These two bytes are not used. The layer length comes from mapColumns * mapRows
            // instead.
            layer2Input.skip(2);


            // One short per cell, so track 0 reads 13 * 6 = 78 shorts.
            tileMap = new short[mapColumns[trackIndex] * mapRows[trackIndex]];
            for (i = 0; i < tileMap.length; i++) {
                tileMap[i] = layer2Input.readShort();
            }


            // The count is a signed byte, so a stored value above 127 reads as negative and the
            // loop adds nothing.
            byte entryCount = layer2Input.readByte();
            zoneCount = 0;
            for (i = 0; i < entryCount; i++) {

                // Every entry is a fixed 7-byte record, the same record size used for tileObjects.
                layer2Input.read(buffer);


                // low nibble 0: spawn point, otherwise a decor sprite
                if ((buffer[4] & 15) == 0) {
                    // High nibble of byte 4 selects the spawn slot (0..15). Each slot takes 3
                    // ints, so startPositions must hold (spawnSlot + 1) * 3 entries.
                    int spawnSlot = (buffer[4] >> 4) & 15;
                    // Low byte is made unsigned with (b + 256) % 256, so -1 becomes 255. The high
                    // byte stays signed, which gives a signed 16-bit coordinate. For example,
                    // bytes 1 and -1 give 256 + 255 = 511.
                    startPositions[spawnSlot * 3] = (buffer[0] << 8) + (buffer[1] + 256) % 256;
                    startPositions[(spawnSlot * 3) + 1] = (buffer[2] << 8) + (buffer[3] + 256) % 256;
                    // Top three bits of byte 5, giving 0..7.
                    startPositions[(spawnSlot * 3) + 2] = (buffer[5] >> 5) & 7;

                } else {
                    // Integer division snaps the coordinate down to a multiple of 48 for
                    // non-negative values, so 100 becomes 96.
                    spawnTable[zoneCount << 2] = ((buffer[0] << 8) + (buffer[1] + 256) % 256) / 48 * 48;
                    spawnTable[(zoneCount << 2) + 1] = ((buffer[2] << 8) + (buffer[3] + 256) % 256) / 48 * 48;
                    spawnTable[(zoneCount << 2) + 2] = (buffer[5] << 8) | (buffer[6] + 256) % 256;
                    // High nibble of byte 5, giving 0..15.
                    spawnTable[(zoneCount << 2) + 3] = (buffer[5] >> 4) & 15;
                    zoneCount++;
                }
            }


            // The next two bytes are skipped the same way before the collision layer.
            layer2Input.skip(2);
            overlayMap = new short[mapColumns[trackIndex] * mapRows[trackIndex]];
            for (i = 0; i < overlayMap.length; i++) {
                overlayMap[i] = layer2Input.readShort();
            }


            layer2Input.close();
            layer2Bytes.close();
            tickRepaint();



        } catch (Exception e) {
            // A failure is only printed. Fields read before it keep the new level's values, and
            // those after it keep whatever they held before.
            e.printStackTrace();
        }


        return;
    }

    public final void releaseAssets() {
        clearLevelData();
        backBufferImage = null;
        backBuffer = null;
        groundTiles = null;
        trackDecorTiles = null;

        decorTiles = null;
        carSprite = null;
        bossSprite = null;
        countdownSprite = null;
        crashSprite = null;
        rivalSprite = null;
        rivalJeepSprite = null;

        hudImage = null;
        healthBar = null;
        hudFont = null;

        if (sprites != null) {
            for (int pos = 0; pos < sprites.length; pos++) {
                sprites[pos] = null;
            }
        }

        sprites = null;
        trafficCars = null;
        enemyPositions = null;
        rivalPos = null;
        // All references are dropped first so that gc can reclaim the images.
        System.gc();
        this.initialized = false;
    }


    /**
     * spawnTable and startPositions are not cleared here.
     */
    private static void clearLevelData() {
        tileAttributes = null;
        overlayMap = null;
        tileMap = null;
        overlayChunks = null;
        groundChunks = null;
        groundBlocks = null;
        tileObjects = null;
        overlayBlocks = null;
        decorData = null;
        System.gc();
    }


    public final void hideNotify() {
        keypad.reset();
        Profile.getInstance().stop();
        // Leaving the screen mid-race opens the pause page. Other states are left as they are.
        if (currentScreen == 2 && (raceState == 1 || raceState == 0)) {
            changeMenuPage((byte) 8, (byte) 1);
            setRaceState((byte) 4, gameTime);
        }
    }

    private static void loadLanguage(int index, boolean loadDefault) {
        Mid.languageIndex = index;
        Mid.saveLanguage();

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

            levelIndex = dataInputStream.readInt();
            credits = dataInputStream.readInt();
            bonusScore = 0;


        } catch (Exception e) {

            levelIndex = 0;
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


            dataOutputStream.writeInt(levelIndex);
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
        if (currentScreen == 2) {
            changeMenuPage((byte) 8, (byte) 1);
            setRaceState((byte) 4, gameTime);
        }
        if (currentScreen == 1 && Mid.soundEnabled) {
            playSoundThrottled(menuMusic, 38000);
        }
        repaint();
        serviceRepaints();
    }

    /** Отрисовка. */
    public final void paint(Graphics graphics) {
        // Any exception is printed and the rest of the frame is skipped, so a failing frame
        // appears half drawn.
        try {
            // Until ready is set, only black is shown and no resources are touched.
            if (!gameReady) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 176, 220);
                return;
            }

            // Загрузка
            if (loading) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0xFF00FF00);
                graphics.fillRect(4, 214, 168, 4);
                graphics.setColor(0xFF000000);
                graphics.fillRect(5, 215, 166, 2);
                graphics.setColor(0xFF00FF00);
                // The fill is scaled to 166 px, so loadTotal must be non-zero while loading is set.
                // For example, 3 of 12 gives 41 px.
                graphics.fillRect(5, 215, loadProgress * 166 / loadTotal, 2);
                return;
            }

            // Диалоги
            if (activeDialog != null) {
                // An open dialog replaces every other screen and returns before the game state is
                // drawn.
                Dialog dialog = activeDialog;
                graphics.setClip(0, 0, 176, 220);
                if (dialog.backgroundMode == 0) {
                    graphics.setColor(0xFF000000);
                    // Type 9 fills and clips to the real display size instead of 176x220.
                    if (dialog.type == 9) {
                        graphics.setClip(0, 0, dialog.display.getWidth(),
                                dialog.display.getHeight());
                        graphics.fillRect(0, 0, dialog.display.getWidth(),
                                dialog.display.getHeight());
                    } else {
                        graphics.fillRect(0, 0, 176, 220);
                    }
                } else {
                    graphics.fillRect(0, 0, 176, 220);
                }
                if (dialog.title != null && !dialog.title.equals("") && dialog.type != 9) {
                    titleFont.drawAligned(graphics, dialog.title, 0, 0, 176, 15, 3);
                }
                graphics.setClip(dialog.clipX, dialog.clipY, dialog.clipWidth, dialog.clipHeight);
                switch (dialog.type) {
                    case 0:
                    case 1:
                    case 2:
                        // Scrolling text: the first line drawn is scrollOffset / lineStep, shifted
                        // up by scrollOffset % lineStep. One extra line is drawn to cover the
                        // part-visible one. With line height 10, spacing 2 and offset 30, drawing
                        // starts at line 2, 6 px higher.
                        if (dialog.scrollable) {
                            dialog.font.drawLines(graphics, dialog.text, dialog.lines, dialog.clipX,
                                    dialog.clipY - dialog.scrollOffset % (dialog.font.lineHeight + dialog.font.lineSpacing),
                                    dialog.clipWidth, 1,
                                    dialog.scrollOffset / (dialog.font.lineHeight + dialog.font.lineSpacing),
                                    dialog.visibleLines + 1);
                            break;
                        }
                        dialog.font.drawAligned(graphics, dialog.text, dialog.clipX, dialog.clipY, dialog.clipWidth,
                                dialog.clipHeight, 3);
                        break;
                    case 3:
                        dialog.font.drawAligned(graphics, dialog.text, dialog.clipX, dialog.clipY, dialog.clipWidth,
                                dialog.clipHeight, 17);
                        break;
                    // Same scrolling rule as above, but across the full display width, 2 px lower,
                    // with two extra lines.
                    case 9:
                        graphics.setClip(0, 0, dialog.display.getWidth(),
                                dialog.display.getHeight());
                        dialog.font.drawLines(graphics, dialog.text, dialog.lines, dialog.clipX,
                                dialog.clipY + 2 - dialog.scrollOffset % (dialog.font.lineHeight + dialog.font.lineSpacing),
                                dialog.display.getWidth(), 1,
                                dialog.scrollOffset / (dialog.font.lineHeight + dialog.font.lineSpacing),
                                dialog.visibleLines + 2);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 176, 220);
                if (dialog.type == 3) {
                    graphics.drawRect(4, dialog.inputY, 167, 24);
                    dialog.font.drawAligned(graphics, ((StringBuffer) null).toString(), 4, dialog.inputY, 168, 25, 3);
                }
                // Each row is 2 px narrower than the one before it. Row 0, the widest, sits next
                // to the list on both the top and bottom edges, so the lines narrow away from the
                // list.
                if (dialog.scrollable) {
                    // Затухающие края списка
                    graphics.setColor(0xFFFFFF);
                    for (int row = 0; row < dialog.edgeRows; row++) {
                        int lineWidth = dialog.edgeWidth - row * 2;
                        // Parsed as (176 - lineWidth) >> 1, which centres the line on the screen.
                        int lineX = 176 - lineWidth >> 1;
                        graphics.drawLine(lineX, dialog.listTop + dialog.edgeRows - row - 1, lineX + lineWidth - 1,
                                dialog.listTop + dialog.edgeRows - row - 1);
                        graphics.drawLine(lineX, dialog.listBottom - dialog.edgeRows + row, lineX + lineWidth - 1,
                                dialog.listBottom - dialog.edgeRows + row);
                    }
                    graphics.setColor(0);
                }
                // Types 2 and 9 get no soft-key text.
                if (dialog.type != 2 && dialog.type != 9) {
                    graphics.setClip(0, 0, 176, 220);
                    drawSoftKeyLabels(graphics, dialog.softKeys);
                }
                return;
            }

            // currentScreen picks the screen: 0 intro, 1 menu, 2 race, 3 game over, 4 score, 5 title,
            // 6 panels.
            switch (currentScreen) {
                case 0: {
                    // Заставка
                    canPaint = false;
                    // canPaint stays false while the intro frame is being drawn and turns true
                    // once it is done.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    switch (introStep) {
                        case 1:
                        case 5:
                            graphics.drawImage(logoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            // The logo pixels are overlaid with alpha on top of logoImage, logoWidth
                            // wide and bufferRows rows tall.
                            graphics.drawRGB(pixelBuffer, 0, logoWidth, imageX, imageY, logoWidth, bufferRows, true);
                            break;
                        case 2:
                            graphics.drawImage(logoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(logoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            drawPulse(graphics, 0, gameTime, 0);
                            if (gameTime - pulseStartTime < 150L) {
                                // The first flash, 70x70 and centred on the ball point, shows for
                                // the first 150 ms after pulseStartTime.
                                graphics.drawRGB(glowBuffers[0], 0, 70, imageX + ballX - 35, imageY + ballY - 35, 70, 70, true);
                            }
                            if (gameTime - pulseStartTime > 150L) {
                                // The second pulse runs 150 ms behind the first. Its flash shows
                                // for the 100 ms after that.
                                drawPulse(graphics, 1, gameTime - 150L, -10);
                                if (gameTime - 150L - pulseStartTime < 100L) {
                                    graphics.drawRGB(glowBuffers[1], 0, 70, imageX + ballX - 35, imageY + ballY - 35, 70, 70,
                                            true);
                                }
                            }
                            break;
                        case 4:
                            graphics.drawImage(logoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 7:
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 176, 220);
                            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the
                            // screen.
                            graphics.drawImage(splashImage, 88, 110, 3);
                            break;
                        default:
                            break;
                    }
                    canPaint = true;
                    break;
                }

                case 1: {
                    // Меню
                    if (menuPage == 9 || menuPage == 10) {
                        // States 9 and 10 draw on plain black with no background, logo or stripes.
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }
                    if (menuPage != 9 && menuPage != 10) {
                        graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(plateImage, 4, 22, Graphics.TOP | Graphics.LEFT);

                        // Рисуем полоски
                        for (int x = 0; x < 176; x += blankImage.getWidth()) {
                            // Stripes are repeated along the top and bottom edges, one image width
                            // at a time.
                            graphics.drawImage(blankImage, x, 0, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(blankImage, x, 220, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        graphics.drawLine(0, blankImage.getHeight(), 176, blankImage.getHeight());
                        graphics.drawLine(0, 220 - blankImage.getHeight(), 176, 220 - blankImage.getHeight());
                    }
                    graphics.setClip(0, 0, 176, 220);
                    // The title usually comes from labels[menuPage]. State 3 shows the language
                    // title instead, and states 100 to 102 map to labels 27 to 29.
                    if (menuPage == 3) {
                        titleFont.drawAligned(graphics, Mid.languageTitles[Mid.languageIndex], 0, 0, 176, 15, 3);
                    } else if (menuPage == 100) {
                        titleFont.drawAligned(graphics, labels[27], 0, 0, 176, 15, 3);
                    } else if (menuPage == 101) {
                        titleFont.drawAligned(graphics, labels[28], 0, 0, 176, 15, 3);
                    } else if (menuPage == 102) {
                        titleFont.drawAligned(graphics, labels[29], 0, 0, 176, 15, 3);
                    } else {
                        titleFont.drawAligned(graphics, labels[menuPage], 0, 0, 176, 15, 3);
                    }
                    drawMenuItems(graphics);
                    drawSoftKeyLabels(graphics, pageStyle);
                    break;
                }

                // The race area is drawn 48 px down from the top, under the HUD, so every
                // world-to-screen Y below adds 48.
                case 2: {
                    // Игровой экран
                    graphics.setClip(0, 48, 180, 180);

                    // Фон
                    int cameraX = cameraPos[0] >> 16;
                    int cameraY = cameraPos[1] >> 16;
                    // Camera position is in 16.16, so >> 16 gives pixels. The remainder by 12 is
                    // the scroll within one 12 px tile.
                    byte offsetX = (byte) (cameraX % 12);
                    byte offsetY = (byte) (cameraY % 12);
                    // The background is drawn four times, offset by 16 tiles (192 px), so the
                    // wrapped buffer covers the view whatever tileX and tileY are. For example,
                    // tileX 5 and offset 7 place the copies at x -67 and x 125.
                    graphics.drawImage(backBufferImage, -(tileColumnCursor * 12) - offsetX, -(tileRowCursor * 12) - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backBufferImage, (16 - tileColumnCursor) * 12 - offsetX, -(tileRowCursor * 12) - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backBufferImage, -(tileColumnCursor * 12) - offsetX, (16 - tileRowCursor) * 12 - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backBufferImage, (16 - tileColumnCursor) * 12 - offsetX, (16 - tileRowCursor) * 12 - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);

                    // playerCell counts blocks row by row, mapColumns[trackIndex] per row.
                    int playerColumn = playerCell % mapColumns[trackIndex];
                    int playerRow = playerCell / mapColumns[trackIndex];
                    int blockTransform = 0;
                    // Once every checkpoint has been passed, the last one stays on show, so the
                    // index never runs past the end.
                    int shownCheckpoint = checkpoint;
                    if (shownCheckpoint == collectGoals[goalIndex]) {
                        shownCheckpoint--;
                    }
                    int blockDirection = 0;
                    int blockAnim = 0;
                    // Block sizes start from animation 0 of mapChangeSprite.
                    int blockWidth = mapChangeSprite.getAnimationWidth(0);
                    int blockHeight = mapChangeSprite.getAnimationHeight(0);

                    // Заграждения
                    if (levelModes[levelIndex] != 2) {
                        // Each road block uses 4 ints: x, y, an unused third value and an
                        // orientation from 0 to 3.
                        for (int i = 0; i < zoneCount; i++) {
                            // Orientations 0 and 2 lay four segments in a row, and 1 and 3 lay
                            // them in a column. The transform picks the mirrored or rotated look.
                            switch (spawnTable[(i << 2) + 3]) {
                                case 0:
                                    blockDirection = 0;
                                    blockTransform = 0;
                                    blockAnim = 0;
                                    blockWidth <<= 2;
                                    break;
                                case 1:
                                    blockDirection = 6;
                                    blockTransform = 0;
                                    blockAnim = 1;
                                    blockHeight <<= 2;
                                    break;
                                case 2:
                                    blockDirection = 0;
                                    blockTransform = 1;
                                    blockAnim = 2;
                                    blockWidth <<= 2;
                                    break;
                                case 3:
                                    blockDirection = 6;
                                    blockTransform = 2;
                                    blockAnim = 1;
                                    blockHeight <<= 2;
                                    break;
                                default:
                                    break;
                            }
                            // Blocks outside the 176x220 view around the camera are skipped.
                            if (isVisible(cameraPos[0] >> 16, cameraPos[1] >> 16, 176, 220, spawnTable[i << 2],
                                    spawnTable[(i << 2) + 1], blockWidth, blockHeight)) {
                                // The segments are spaced 24 px apart along the block's axis and
                                // centred 12 px in from its start.
                                if (blockDirection == 0) {
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 12,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 24, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 36,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 24, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 60,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 24, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 84,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 24, blockTransform, true);
                                } else {
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 24,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 12, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 24,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 36, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 24,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 60, blockTransform, true);
                                    mapChangeSprite.drawAnimation(graphics, blockAnim, gameTime, spawnTable[i << 2] - (cameraPos[0] >> 16) + 24,
                                            48 + spawnTable[(i << 2) + 1] - (cameraPos[1] >> 16) + 84, blockTransform, true);
                                }
                            }
                        }
                    }

                    // Объекты блоков карты вокруг игрока
                    for (int column = playerColumn - 1; column <= playerColumn + 1; column++) {
                        // Only the 3x3 blocks around the player are scanned. The check below drops
                        // neighbours that lie off the map edge.
                        for (int row = playerRow - 1; row <= playerRow + 1; row++) {
                            if (column >= 0 && column < mapColumns[trackIndex] && row >= 0
                                    && row < mapRows[trackIndex]) {
                                // tileMap gives the block type of each cell. tileObjects[type] holds that
                                // type's objects, 7 bytes each.
                                short cell = tileMap[row * mapColumns[trackIndex] + column];
                                // Record layout: [0],[1] x high and low byte; [2],[3] y high and
                                // low byte; [4] type in the low nibble and level in the high
                                // nibble; [5] frame or checkpoint index; [6] flags.
                                int objectCount = tileObjects[cell].length / 7;
                                for (int obj = 0; obj < objectCount; obj++) {
                                    // This only sets the colour. Nothing is drawn for type 2.
                                    if ((tileObjects[cell][obj * 7 + 4] & 0xf) == 2) {
                                        graphics.setColor(0xFFFF00);
                                    }
                                    // Кольца чекпоинта
                                    if ((tileObjects[cell][obj * 7 + 4] & 0xf) == 6
                                            && (tileObjects[cell][obj * 7 + 4] >> 4 & 0xf) == levelIndex
                                            && tileObjects[cell][obj * 7 + 5] == shownCheckpoint && levelModes[levelIndex] == 3) {
                                        // Position within the block is (high << 8) plus the low
                                        // byte read as unsigned, then snapped down to a 48 px
                                        // grid. For example, column 2 with bytes 0 and -56 gives
                                        // 768 + 200 = 968, which snaps to 960.
                                        int screenX = ((column * 384 + (tileObjects[cell][obj * 7] << 8)
                                                + (tileObjects[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cameraPos[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (tileObjects[cell][obj * 7 + 2] << 8)
                                                + (tileObjects[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cameraPos[1]
                                                >> 16;
                                        // Only the horizontal range is checked for rings.
                                        if (screenX >= -48 && screenX <= 228) {
                                            screenY += 48;
                                            // Parsed as (40 - size) >> 1, which centres the
                                            // growing ring in a 40 px box.
                                            glowOffsetY = 40 - glowHeight >> 1;
                                            glowOffsetX = 40 - glowWidth >> 1;
                                            graphics.setColor(0);
                                            // Three rings in black, orange and white, each inset 5
                                            // px across and 4 px down from the last.
                                            graphics.drawArc(screenX + glowOffsetX, screenY + glowOffsetY, glowWidth,
                                                    glowHeight, 0, 360);
                                            graphics.setColor(0xFFAA00);
                                            graphics.drawArc(screenX + glowOffsetX + 5, screenY + glowOffsetY + 4,
                                                    glowWidth - 10, glowHeight - 8, 0, 360);
                                            graphics.setColor(0xFFFFFF);
                                            graphics.drawArc(screenX + glowOffsetX + 10, screenY + glowOffsetY + 8,
                                                    glowWidth - 20, glowHeight - 16, 0, 360);
                                            // Level 6: while bossState is -1 and the target
                                            // checkpoint has not been reached, the idle animation
                                            // 4 plays on the ring.
                                            if (levelIndex == 6 && bossState == -1 && checkpoint != collectGoalsAlt[goalIndex]) {
                                                bossSprite.drawSimpleAnimation(graphics, 4, gameTime, screenX + 24, screenY + 18,
                                                        true);
                                                bossHit = false;
                                            } else if (levelIndex == 6 && checkpoint != collectGoalsAlt[goalIndex]) {
                                                // Animation 5 advances 80 ms each frame while on
                                                // screen. When it reports -1 at its end, the boss
                                                // returns to idle and bossHit is set.
                                                if (screenX >= -24 && screenX <= 204 && screenY >= -24 && screenY <= 204) {
                                                    if (bossSprite.drawAnimation(graphics, 5, animTime, screenX + 24,
                                                            screenY + 18, 0, false) == -1) {
                                                        bossState = -1;
                                                        animTime = 0;
                                                        bossHit = true;
                                                    } else {
                                                        animTime += 80;
                                                        bossState = -2;
                                                    }
                                                } else {
                                                    bossState = -1;
                                                }
                                            }
                                            // The ring grows on every frame it is drawn.
                                            if (glowWidth < glowMaxSize) {
                                                glowWidth += glowGrowStep;
                                                glowHeight += glowGrowStep - 1;
                                            } else {
                                                glowWidth = 0;
                                                glowHeight = 0;
                                            }
                                        }
                                    }
                                    // Статичные объекты
                                    if ((tileObjects[cell][obj * 7 + 4] & 0xf) == 4
                                            && (tileObjects[cell][obj * 7 + 4] >> 4 & 0xf) >= levelIndex) {
                                        // Static objects (type 4) stay visible on every level up
                                        // to the one in the high nibble.
                                        int worldX = column * 384 + (tileObjects[cell][obj * 7] << 8)
                                                + (tileObjects[cell][obj * 7 + 1] + 256) % 256;
                                        CarEngine.getInstance();
                                        // World pixels are shifted into 16.16 before the camera is
                                        // subtracted, then shifted back.
                                        int screenX = (worldX << 16) - cameraPos[0] >> 16;
                                        int worldY = row * 384 + (tileObjects[cell][obj * 7 + 2] << 8)
                                                + (tileObjects[cell][obj * 7 + 3] + 256) % 256;
                                        CarEngine.getInstance();
                                        int screenY = (worldY << 16) - cameraPos[1] >> 16;
                                        // Frame size uses the low 7 bits only, but a frame is
                                        // drawn only when byte 5 is between 0 and 5.
                                        int frame = tileObjects[cell][obj * 7 + 5] & 0x7f;
                                        int drawX = screenX - (obstacleSprite.getFrameWidth(frame) >> 1);
                                        int drawY = screenY - (obstacleSprite.getFrameHeight(frame) >> 1);
                                        byte objectFrame;
                                        // A negative byte 5 is never drawn.
                                        if (screenX >= -48 && screenX <= 228
                                                && (objectFrame = tileObjects[cell][obj * 7 + 5]) < 6 && objectFrame >= 0) {
                                            obstacleSprite.drawFrame(graphics, objectFrame, drawX, drawY + 48, 0);
                                        }
                                    }
                                    // Ворота (режим 4)
                                    if ((tileObjects[cell][obj * 7 + 4] & 0xf) == 5
                                            && (tileObjects[cell][obj * 7 + 4] >> 4 & 0xf) == levelIndex && levelModes[levelIndex] == 4
                                            && (tileObjects[cell][obj * 7 + 6] & 1) == 1) {
                                        // Mode 4 gates are drawn only when flag bit 0 is set.
                                        int screenX = ((column * 384 + (tileObjects[cell][obj * 7] << 8)
                                                + (tileObjects[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cameraPos[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (tileObjects[cell][obj * 7 + 2] << 8)
                                                + (tileObjects[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cameraPos[1]
                                                >> 16;
                                        if (((tileObjects[cell][obj * 7 + 6] & 0x10) == 0 || levelModes[levelIndex] != 2)
                                                && screenY >= -48 && screenY <= 228) {
                                            screenY += 48;
                                            // Four 12 px segments, each with a second piece 48 px
                                            // below it.
                                            for (int part = 0; part < 4; part++) {
                                                iconSheet.drawFrame(graphics, 9, screenX, screenY, 0, 20);
                                                iconSheet.drawFrame(graphics, 9, screenX, screenY + 48, 0, 36);
                                                screenX += 12;
                                            }
                                        }
                                    }
                                    // Ворота чекпоинта (режим 2)
                                    if ((tileObjects[cell][obj * 7 + 4] & 0xf) == 5
                                            && (tileObjects[cell][obj * 7 + 4] >> 4 & 0xf) == levelIndex
                                            && tileObjects[cell][obj * 7 + 5] == shownCheckpoint && levelModes[levelIndex] == 2) {
                                        // Mode 2 gates belong to the checkpoint currently shown.
                                        int screenX = ((column * 384 + (tileObjects[cell][obj * 7] << 8)
                                                + (tileObjects[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cameraPos[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (tileObjects[cell][obj * 7 + 2] << 8)
                                                + (tileObjects[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cameraPos[1]
                                                >> 16;
                                        // Flag bit 4 set means a vertical gate that grows
                                        // downward. Clear means a horizontal gate that grows to
                                        // the right.
                                        if ((tileObjects[cell][obj * 7 + 6] & 0x10) != 0) {
                                            if (screenX >= -48 && screenX <= 228) {
                                                screenY += 48;
                                                for (int part = 0; part < 4; part++) {
                                                    // While flag bit 0 is clear, a running light is
                                                    // drawn. Once it is set, a solid gate is drawn.
                                                    if ((tileObjects[cell][obj * 7 + 6] & 1) != 1) {
                                                        // The lit segment steps every 80 ms and loops
                                                        // through all 4 in 320 ms.
                                                        int lightFrame = part == gameTime / 80L % 4L ? 0 : 1;
                                                        iconSheet.drawFrame(graphics, lightFrame + 10, screenX + 24,
                                                                screenY, 5, 17);
                                                    } else {
                                                        iconSheet.drawFrame(graphics, 12, screenX, screenY, 0, 20);
                                                        iconSheet.drawFrame(graphics, 12, screenX + 48, screenY, 0, 24);
                                                    }
                                                    screenY += 12;
                                                }
                                            }
                                        } else if (screenY >= -48 && screenY <= 228) {
                                            // Horizontal gates check only the vertical range.
                                            screenY += 48;
                                            for (int part = 0; part < 4; part++) {
                                                if ((tileObjects[cell][obj * 7 + 6] & 1) != 1) {
                                                    int lightFrame = part == gameTime / 80L % 4L ? 0 : 1;
                                                    iconSheet.drawFrame(graphics, lightFrame + 7, screenX,
                                                            screenY + 24, 0, 6);
                                                } else {
                                                    iconSheet.drawFrame(graphics, 9, screenX, screenY, 0, 20);
                                                    iconSheet.drawFrame(graphics, 9, screenX, screenY + 48, 0, 36);
                                                }
                                                screenX += 12;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Бонусы
                    for (int i = 0; i < 15; i++) {
                        // Slots marked -1 are empty and skipped.
                        if (bonusPositions[i * 3 + 2] != -1) {
                            // Both coordinates are 16.16, so the difference is shifted down to
                            // screen pixels.
                            int bonusX = bonusPositions[i * 3] - cameraPos[0] >> 16;
                            int bonusY = bonusPositions[i * 3 + 1] - cameraPos[1] >> 16;
                            if (bonusX >= -24 && bonusX <= 204 && bonusY >= -24 && bonusY <= 204) {
                                bonusY += 48;
                                // Kinds 0 to 2 are animation indexes in icons.
                                if (bonusPositions[i * 3 + 2] <= 2) {
                                    // A slot marked -2 shows no bonus but can still play the
                                    // pickup effect.
                                    if (bonusPositions[i * 3 + 2] != -2) {
                                        iconSheet.drawAnimation(graphics, bonusPositions[i * 3 + 2], gameTime, bonusX, bonusY, 0, true);
                                    }
                                    // The pickup effect is animation pickupType + 3, played at
                                    // the collected slot (-2). It advances 80 ms per frame, and
                                    // when it reports -1 the slot is freed and the effect reset.
                                    if (pickupType >= 0 && bonusPositions[i * 3 + 2] == -2) {
                                        if (iconSheet.drawAnimation(graphics, pickupType + 3, pickupTime, bonusX, bonusY,
                                                0, false) == -1) {
                                            bonusPositions[i * 3] = 0;
                                            bonusPositions[i * 3 + 1] = 0;
                                            bonusPositions[i * 3 + 2] = -1;
                                            pickupTime = 0;
                                            pickupType = -1;
                                        } else {
                                            pickupTime += 80;
                                        }
                                    }
                                    CarEngine.getInstance();
                                    CarEngine.getInstance();
                                }
                            }
                        }
                    }

                    // Попутные машины
                    if (levelModes[levelIndex] != 2) {
                        // 15 traffic slots are scanned, drawn only within 12 px of the race area.
                        for (int i = 0; i < 15; i++) {
                            if (trafficCars[i * 3 + 2] != -1) {
                                int carX = trafficCars[i * 3] - cameraPos[0] >> 16;
                                int carY = trafficCars[i * 3 + 1] - cameraPos[1] >> 16;
                                if (carX >= -12 && carX <= 192 && carY >= -12 && carY <= 192) {
                                    // Packed value: bits 0 to 2 direction, bits 8 and 9 car type,
                                    // bits 10 to 12 palette.
                                    int carType = trafficCars[i * 3 + 2] >> 8 & 3;
                                    int carPalette = trafficCars[i * 3 + 2] >> 10 & 7;
                                    int direction = trafficCars[i * 3 + 2] & 7;
                                    int transform = 0;
                                    int frame = direction;
                                    // Directions 4 to 7 reuse frames 4 to 1 with transform 2, so
                                    // direction 5 draws frame 3.
                                    if (direction >= 4) {
                                        transform = 2;
                                        frame = 8 - direction;
                                    }
                                    // Only car type 0 gets a palette applied.
                                    if (carType == 0) {
                                        sprites[carType].setPalette(carPalette);
                                    }
                                    sprites[carType].drawAnimation(graphics, frame, gameTime, carX, carY + 48, transform, true);
                                    CarEngine.getInstance();
                                    CarEngine.getInstance();
                                }
                            }
                        }
                    }

                    // Противники
                    if (levelModes[levelIndex] != 3 && levelModes[levelIndex] != 2 && levelModes[levelIndex] != 4) {
                        // 50 enemy slots: -1 is empty and -2 is exploding.
                        for (int i = 0; i < 50; i++) {
                            if (enemyPositions[i * 3 + 2] != -1 && enemyPositions[i * 3 + 2] != -2) {
                                int enemyX = enemyPositions[i * 3] - cameraPos[0] >> 16;
                                int enemyY = enemyPositions[i * 3 + 1] - cameraPos[1] >> 16;
                                if (enemyX >= -24 && enemyX <= 204 && enemyY >= -24 && enemyY <= 204) {
                                    enemyY += 48;
                                    // Levels 1, 7, 9 and 11 use animation 0 for enemies. All other
                                    // levels use animation 1.
                                    if (levelIndex != 1 && levelIndex != 7 && levelIndex != 9 && levelIndex != 11) {
                                        bossSprite.drawAnimation(graphics, 1, gameTime, enemyX, enemyY, 0, true);
                                    } else {
                                        bossSprite.drawAnimation(graphics, 0, gameTime, enemyX, enemyY, 0, true);
                                    }
                                }
                            } else if (enemyPositions[i * 3 + 2] == -2) {
                                // An exploding enemy plays its one-shot animation on the shared
                                // animTime.
                                int enemyX = enemyPositions[i * 3] - cameraPos[0] >> 16;
                                int enemyY = enemyPositions[i * 3 + 1] - cameraPos[1] >> 16;
                                if (enemyX >= -24 && enemyX <= 204 && enemyY >= -24 && enemyY <= 204) {
                                    enemyY += 48;
                                    if (levelIndex != 1 && levelIndex != 7 && levelIndex != 9 && levelIndex != 11) {
                                        if (bossSprite.drawAnimation(graphics, 3, animTime, enemyX, enemyY, 0, false) != -1) {
                                            animTime += 80;
                                            // Skips the reset below while the explosion is still
                                            // playing.
                                            continue;
                                        }
                                    } else if (bossSprite.drawAnimation(graphics, 2, animTime, enemyX, enemyY, 0,
                                            false) != -1) {
                                        animTime += 80;
                                        continue;
                                    }
                                }
                                // Reached when the explosion ends or happens off screen: the slot
                                // is freed.
                                enemyPositions[i * 3] = 0;
                                enemyPositions[i * 3 + 1] = 0;
                                enemyPositions[i * 3 + 2] = -1;
                                targetIndex = -1;
                                animTime = 0;
                            }
                        }
                    }

                    // Mode 4 bot speed: 2 while slowed and 5 otherwise.
                    if (levelModes[levelIndex] == 4) {
                        if (rivalSlowed) {
                            rivalSpeed = 2;
                            // The blink timer counts down once per frame. At 0 it resets to 16 and
                            // the slowdown ends.
                            if (--rivalBlinkTimer <= 0) {
                                rivalBlinkTimer = 16;
                                rivalSlowed = false;
                            }
                        } else {
                            rivalSpeed = 5;
                        }
                    }

                    // Бот, если он выше игрока
                    if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                        // The bot is drawn before the player when it is higher on screen and after
                        // when it is lower, so the one in front overlaps the other.
                        int botY = rivalPos[1];
                        CarEngine.getInstance();
                        if (botY < CarEngine.position[1]) {
                            int botScreenX = rivalPos[0] - cameraPos[0] >> 16;
                            int botScreenY = rivalPos[1] - cameraPos[1] >> 16;
                            // The bot frame comes from the angle. Angles above 180 reuse the
                            // mirrored frames counted back from 12 with transform 2.
                            int botFrame = rivalHeading / CarEngine.angleStep >> 1;
                            int botTransform = 0;
                            if (rivalHeading > 180) {
                                botFrame = 12 - (rivalHeading / CarEngine.angleStep >> 1);
                                botTransform = 2;
                            }
                            // While the blink timer is above 0, odd ticks hide the bot, except
                            // when activeSlot is 1.
                            if (botScreenX >= -24 && botScreenX <= 204 && botScreenY >= -24 && botScreenY <= 204
                                    && (rivalBlinkTimer <= 0 || rivalBlinkTimer % 2 == 0 || activeSlot == 1)) {
                                if (levelIndex == 10) {
                                    rivalJeepSprite.drawAnimation(graphics, botFrame, gameTime, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                } else {
                                    rivalSprite.drawAnimation(graphics, botFrame, gameTime, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                }
                            }
                        }
                    }

                    // Машина игрока
                    if (raceState == 2 && (raceState != 2 || finished)) {
                        // Reached only when raceState is 2 and finished is set.
                        CarEngine.getInstance().drawWrecked(graphics);
                    } else {
                        CarEngine.getInstance().draw(graphics);
                    }

                    // Бот, если он ниже игрока
                    if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                        // Second half of the depth order: a bot level with or below the player is
                        // drawn on top.
                        int botY = rivalPos[1];
                        CarEngine.getInstance();
                        if (botY >= CarEngine.position[1]) {
                            int botScreenX = rivalPos[0] - cameraPos[0] >> 16;
                            int botScreenY = rivalPos[1] - cameraPos[1] >> 16;
                            int botFrame = rivalHeading / CarEngine.angleStep >> 1;
                            int botTransform = 0;
                            if (rivalHeading > 180) {
                                botFrame = 12 - (rivalHeading / CarEngine.angleStep >> 1);
                                botTransform = 2;
                            }
                            if (botScreenX >= -24 && botScreenX <= 204 && botScreenY >= -24 && botScreenY <= 204
                                    && (rivalBlinkTimer <= 0 || rivalBlinkTimer % 2 == 0 || activeSlot == 1)) {
                                if (levelIndex == 10) {
                                    rivalJeepSprite.drawAnimation(graphics, botFrame, gameTime, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                } else {
                                    rivalSprite.drawAnimation(graphics, botFrame, gameTime, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                }
                            }
                        }
                    }

                    // Тайлы поверх дороги
                    if (overlayTiles != null) {
                        // Null entries are skipped.
                        for (int i = 0; i < overlayTiles.size(); i++) {
                            RoadObject decal = (RoadObject) overlayTiles.elementAt(i);
                            if (decal == null) {
                                continue;
                            }
                            // The low 9 bits are the tile index and the bits above select the
                            // transform.
                            short tile = decal.tile;
                            if ((tile & 0x1ff) > 0) {
                                // The selected value is passed as the drawRegion transform, so the
                                // bits above 9 must pick one of the table's 8 entries.
                                byte transform = tileTransforms[tile >> 9 & 0x1ff];
                                int tileIndex = tile & 0x1ff;
                                if (tileIndex > 0) {
                                    // Indexes 1 to 200 come from decorTiles and 201 and up from trackDecorTiles.
                                    // Both sheets hold 20 tiles of 12 px per row.
                                    if (tileIndex > 200) {
                                        // For example, tile 221 gives offset 20, which is row 1,
                                        // column 0 of trackDecorTiles.
                                        int tileOffset = tileIndex - 200 - 1;
                                        int tileRow = (tileOffset & 0x1ff) / 20;
                                        int tileColumn = (tileOffset & 0x1ff) % 20;
                                        graphics.drawRegion(trackDecorTiles, tileColumn * 12, tileRow * 12, 12, 12, transform,
                                                decal.x - (cameraPos[0] >> 16), 48 + decal.y - (cameraPos[1] >> 16),
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        // For example, tile 45 gives offset 44, which is row 2,
                                        // column 4, at (48, 24) in decorTiles.
                                        int tileRow = (tileIndex - 1 & 0x1ff) / 20;
                                        int tileColumn = (tileIndex - 1 & 0x1ff) % 20;
                                        graphics.drawRegion(decorTiles, tileColumn * 12, tileRow * 12, 12, 12, transform,
                                                decal.x - (cameraPos[0] >> 16), 48 + decal.y - (cameraPos[1] >> 16),
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                    }

                    // The clip is still the race area here, so effects stay inside it.
                    CarEngine.drawEffects(graphics);
                    graphics.setColor(0x00FF00);
                    graphics.setClip(0, 0, 176, 220);

                    // Панель и полоска здоровья
                    graphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Health is out of 1000. The bar image is cut by the clip rather than scaled:
                    // a 60 px bar at 500 shows 30 px.
                    int barWidth = healthBar.getWidth();
                    CarEngine.getInstance();
                    int healthWidth = barWidth * CarEngine.getHealth() / 1000;
                    graphics.setClip(Mid.hudLayout[2], Mid.hudLayout[3], healthWidth, 20);
                    graphics.drawImage(healthBar, Mid.hudLayout[2], Mid.hudLayout[3], Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);

                    // Mode 0 shows CarEngine's count. Level 6 shows actionCount in the same place.
                    if (levelModes[levelIndex] == 0) {
                        CarEngine.getInstance();
                        String text = formatNumber(CarEngine.getCount(), 2);
                        hudFont.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], 20);
                    }
                    if (levelIndex == 6) {
                        String text = formatNumber(actionCount, 2);
                        hudFont.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], 20);
                    }
                    // Score is padded to 7 digits, the other counters to 2 and 4.
                    String text = formatNumber(bonusScore, 7);
                    hudFont.drawString(graphics, text, Mid.hudLayout[14], Mid.hudLayout[15], 20);
                    if (levelModes[levelIndex] != 2 || levelIndex == 6) {
                        // Before the start, the target value is shown. In states 2 and 3 the
                        // counter shows 0. Otherwise it shows the live counter.
                        if (raceState == 0) {
                            text = formatNumber(levelTimers[levelIndex], 4);
                        } else if (raceState != 2 && raceState != 3) {
                            if (levelModes[levelIndex] != 2) {
                                text = formatNumber(timeLeft, 4);
                            }
                        } else {
                            text = formatNumber(0, 4);
                        }
                        if (levelModes[levelIndex] != 2) {
                            hudFont.drawString(graphics, text, Mid.hudLayout[10], Mid.hudLayout[11], 20);
                        }
                    }
                    // Animation 6 is drawn with a fixed time, so it shows one still frame for each
                    // level group.
                    if (levelIndex != 7 && levelIndex != 11 && levelIndex != 9) {
                        if (levelIndex == 2) {
                            bossSprite.drawAnimation(graphics, 6, 110L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                        } else if (levelIndex == 6) {
                            bossSprite.drawAnimation(graphics, 6, 1000L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                        }
                    } else {
                        bossSprite.drawAnimation(graphics, 6, 0L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                    }

                    // Радар
                    int radarBlink = (int) (gameTime / 640L);
                    // The radar centre mark toggles between 2 px and 4 px every 640 ms.
                    graphics.setColor(0x00FFFF);
                    // The 1 px or 2 px offset keeps the mark centred as it changes size.
                    graphics.fillRect(Mid.radarCenter[0] - (1 + radarBlink % 2),
                            Mid.radarCenter[1] - (1 + radarBlink % 2),
                            2 + 2 * (radarBlink % 2), 2 + 2 * (radarBlink % 2));
                    // Modes 2, 3 and 4 show bot, finish, block and checkpoint dots in place of
                    // enemy dots.
                    if (levelModes[levelIndex] != 2 && levelModes[levelIndex] != 3 && levelModes[levelIndex] != 4) {
                        graphics.setColor(0xFFFFCC00);
                        // Enemy dots include exploding enemies, since only -1 is skipped.
                        for (int i = 0; enemyPositions != null && i < 50; i++) {
                            if (enemyPositions[i * 3 + 2] != -1) {
                                int enemyX = enemyPositions[i * 3];
                                CarEngine.getInstance();
                                // One radar pixel stands for 12 world pixels relative to the
                                // player. For example, 120 px to the right gives 10.
                                int dotX = (enemyX - CarEngine.position[0] >> 16) / 12;
                                int enemyY = enemyPositions[i * 3 + 1];
                                CarEngine.getInstance();
                                drawDot(graphics, dotX, (enemyY - CarEngine.position[1] >> 16) / 12, 16,
                                        2 + 2 * (radarBlink % 2));
                            }
                        }
                    } else {
                        // Modes 2 and 4 show the bot.
                        if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                            graphics.setColor(0xFF0044FF);
                            int botX = rivalPos[0];
                            CarEngine.getInstance();
                            int dotX = (botX - CarEngine.position[0] >> 16) / 12;
                            int botY = rivalPos[1];
                            CarEngine.getInstance();
                            drawDot(graphics, dotX, (botY - CarEngine.position[1] >> 16) / 12, 16,
                                    2 + 2 * (radarBlink % 2));
                        }
                        if (levelIndex == 10) {
                            graphics.setColor(0xFFFFFFFF);
                            // Level 10 also marks the last checkpoint, drawn only while the
                            // current checkpoint has non-zero x and y.
                            int finishX = checkpointPositions[(collectGoals[goalIndex] - 1) << 1];
                            CarEngine.getInstance();
                            int dotX = (finishX - CarEngine.position[0] >> 16) / 12;
                            int finishY = checkpointPositions[((collectGoals[goalIndex] - 1) << 1) + 1];
                            CarEngine.getInstance();
                            int dotY = (finishY - CarEngine.position[1] >> 16) / 12;
                            // A checkpoint whose whole-pixel x or y is 0 gets no dot.
                            if (checkpointPositions[checkpoint << 1] >> 16 != 0
                                    && checkpointPositions[(checkpoint << 1) + 1] >> 16 != 0) {
                                drawDot(graphics, dotX, dotY, 16, 2 + 2 * (radarBlink % 2));
                            }
                        }
                        // Road block coordinates are already plain pixels, so the player position
                        // is shifted before the subtraction.
                        if (levelIndex == 5 || levelIndex == 6) {
                            graphics.setColor(0xFF00FF00);
                            for (int i = 0; i < zoneCount; i++) {
                                int blockX = spawnTable[i << 2];
                                CarEngine.getInstance();
                                int dotX = (blockX - (CarEngine.position[0] >> 16)) / 12;
                                int blockY = spawnTable[(i << 2) + 1];
                                CarEngine.getInstance();
                                drawDot(graphics, dotX, (blockY - (CarEngine.position[1] >> 16)) / 12, 16,
                                        2 + 2 * (radarBlink % 2));
                            }
                        }
                        // The next checkpoint is red, or white when it is the last one.
                        graphics.setColor(0xFFFF0000);
                        if (checkpoint == collectGoals[goalIndex] - 1) {
                            graphics.setColor(0xFFFFFFFF);
                        }
                        // No checkpoint dot once all are passed, and none in mode 4.
                        if (checkpoint < collectGoals[goalIndex] && levelModes[levelIndex] != 4) {
                            int checkpointX = checkpointPositions[checkpoint << 1];
                            CarEngine.getInstance();
                            int dotX = (checkpointX - CarEngine.position[0] >> 16) / 12;
                            int checkpointY = checkpointPositions[(checkpoint << 1) + 1];
                            CarEngine.getInstance();
                            int dotY = (checkpointY - CarEngine.position[1] >> 16) / 12;
                            if (checkpointPositions[checkpoint << 1] >> 16 != 0
                                    && checkpointPositions[(checkpoint << 1) + 1] >> 16 != 0) {
                                drawDot(graphics, dotX, dotY, 16, 2 + 2 * (radarBlink % 2));
                            }
                        }
                    }

                    // Overlays and state-specific extras are drawn over the finished race frame.
                    drawOverlay(graphics);
                    // The scroll arrow is shown in state 1 unless messageState is 2.
                    if (raceState == 1 && messageState != 2) {
                        drawScrollArrow(graphics, 165, 214, 5, false, -1);
                    }
                    // Some states return right after their stripes. The rest fall through to the
                    // end of the race frame.
                    switch (raceState) {
                        case 0:
                            // The countdown advances 80 ms per paint while countdownTicks is under 69.
                            if (countdownTicks < 69) {
                                countdownTime += 80;
                                countdownSprite.drawAnimation(graphics, 0, countdownTime, 88, 110, 0, false);
                            }
                            drawStripes(graphics, true, 70, 2);
                            return;
                        case 2:
                            if (currentRoute == -1) {
                                drawStripes(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 3:
                            if (currentRoute == -1) {
                                drawStripes(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 4: {
                            graphics.setClip(0, 0, 176, 220);
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(0, 0, 176, 220);
                            titleFont.drawAligned(graphics, labels[menuPage], 0, 0, 176, 15, 3);
                            graphics.setColor(0xFF777777);
                            graphics.drawLine(0, blankImage.getHeight(), 176, blankImage.getHeight());
                            graphics.drawLine(0, 220 - blankImage.getHeight(), 176, 220 - blankImage.getHeight());
                            drawMenuItems(graphics);
                            drawSoftKeyLabels(graphics, 1);
                            break;
                        }
                        case 6:
                            drawStripes(graphics, false, 10, 2);
                            return;
                        case 7:
                            drawStripes(graphics, true, 10, 2);
                            return;
                        default:
                            break;
                    }
                    break;
                }

                case 3: {
                    // Game Over
                    graphics.setColor(0xFF000000);
                    graphics.fillRect(0, 0, 176, 220);
                    // The game-over image is loaded on first use and then reused.
                    if (!gameOverLoaded) {
                        gameOverImage = ResourceLoader.loadImage("gameover.png");
                        gameOverLoaded = true;
                    }
                    graphics.drawImage(gameOverImage, 88, 110, 3);
                    gameOverSprite.drawSimpleAnimation(graphics, 0, gameTime, 88, 36, false);
                    fontWide.drawString(graphics, labels[19], 2, 212, 6);
                    fontWide.drawString(graphics, labels[54], 174, 212, 10);
                    break;
                }

                case 4:
                    drawScoreScreen(graphics);
                    break;

                case 5:
                    drawTitleScreen(graphics);
                    break;

                case 6:
                    drawPanels(graphics, introPhase);
                    return;

                default:
                    return;
            }
        } catch (Exception e) {
            // Errors are only logged. The next paint starts again from the current state.
            System.out.println("Error painting");
            e.printStackTrace();
        }
    }

	private void drawPulse(Graphics graphics, int index, long now, int phase) {
		// Darkening grows with time since pulseStartTime. Example: 200 elapsed, phase 0 gives 170.
		// The ring is a circle of diameter ringDiameters[index] + 2 centred on the ball.
		int darkening = (int) (320L * (now - pulseStartTime) / 400L) + 10 + phase;
		graphics.setColor(adjustBrightness(ringColor, -darkening));
		for (int i4 = 0; i4 < 1; i4++)
			graphics.drawArc((imageX + ballX) - ((ringDiameters[index]) >> 1) - 1,
					(imageY + ballY) - ((ringDiameters[index]) >> 1) - 1,
					ringDiameters[index] + 2, ringDiameters[index] + 2, 0, 360);
		if (trailingRingDiameters[index] > 0) {
			// The second ring starts 150 later and darkens faster.
			int secondDarkening = (int) (350L * (now - pulseStartTime - 150L) / 200L) + 50 + phase;
			graphics.setColor(adjustBrightness(ringColor, -secondDarkening));
			for (int i6 = 0; i6 < 1; i6++)
				graphics.drawArc((imageX + ballX) - ((trailingRingDiameters[index]) >> 1) - 1,
						(imageY + ballY) - ((trailingRingDiameters[index]) >> 1) - 1,
						trailingRingDiameters[index] + 2, trailingRingDiameters[index] + 2, 0, 360);
		}
	}

	/**
	 * Adds delta to R, G and B separately, clamped to 0..255. Alpha is kept. Example: 0xFF102030
	 * with delta -32 gives 0xFF000010.
	 */
	private static int adjustBrightness(int argb, int delta) {
		int blue = (0xFF & argb) + delta;
		int green = ((0xFF00 & argb) >> 8) + delta;
		int red = ((16711680 & argb) >> 16) + delta;
		// The shift sign-extends, so alpha is masked back to 8 bits on return.
		int alpha = (-16777216 & argb) >> 24;
		if (blue > 255)
			blue = 255;
		if (blue < 0)
			blue = 0;
		if (green > 255)
			green = 255;
		if (green < 0)
			green = 0;
		if (red > 255)
			red = 255;
		if (red < 0)
			red = 0;
		return (0xFF & alpha) << 24 | (0xFF & red) << 16 | (0xFF & green) << 8 | 0xFF & blue;
	}

	public static void drawSoftKeyLabels(Graphics graphics, int flags) {
		TextRenderer useFont = fontWide;
		// Flag 1 wins over 32 on the left. On the right only the first set flag of 2, 4, 8, 16, 64
		// is drawn.
		if ((flags & 1) == 1) {
			useFont.drawString(graphics, labels[50], 2, 212, 6);
		} else
			if ((flags & 32) == 32) {
			useFont.drawString(graphics, labels[24], 2, 212, 6);
		}
		int x = 174;
		int y = 212;
		if ((flags & 2) == 2) {
			useFont.drawString(graphics, labels[51], x, y, 10);
			return;
		}
		if ((flags & 4) == 4) {
			useFont.drawString(graphics, labels[52], x, y, 10);
			return;
		}
		if ((flags & 8) == 8) {
			useFont.drawString(graphics, labels[53], x, y, 10);
			return;
		}
		if ((flags & 16) == 16) {
			useFont.drawString(graphics, labels[17], x, y, 10);
			return;
		}
		if ((flags & 64) == 64) {
			useFont.drawString(graphics, labels[25], x, y, 10);
			return;
		}
	}

	private void setupMenuList(int menuType, int[] bounds, int itemCount, int itemHeight, int itemGap,
			boolean centerVertically, int layoutMode, short[] pageLabels) {
		// With a dialog open the current selection is kept, otherwise the list starts at row 0.
		if (dialogOpen) {
			setupUniformList(menuType, bounds, itemCount, itemHeight, itemGap, centerVertically, layoutMode, selectedRow, -1, null);
		} else {
			setupUniformList(menuType, bounds, itemCount, itemHeight, itemGap, centerVertically, layoutMode, 0, -1, null);
		}
	}

	private void setupUniformList(int menuType, int[] bounds, int itemCount, int itemHeight,
			int itemGap, boolean centerVertically, int layoutMode, int selected, int scrollOffset, short[] pageLabels) {
		int[] itemHeights = new int[itemCount];
		for (int i = 0; i < itemHeights.length; i++)
			itemHeights[i] = itemHeight;
		initMenuLayout(menuType, bounds, itemHeights, itemGap, centerVertically, layoutMode, selected, scrollOffset, pageLabels);
	}

	private void initMenuLayout(int menuType, int[] bounds, int[] itemHeights, int itemGap,
			boolean centerVertically, int layoutMode, int selectedCommand, int scrollOffset,
			short[] pageLabels) {
		this.listType = menuType;
		clipX = bounds[0];
		clipY = bounds[1] + boxSize;
		clipWidth = bounds[2];
		// Padding comes off both top and bottom, and page labels take another pageLabelHeight each
		// side.
		clipHeight = bounds[3] - (boxSize << 1);
		this.menuTexts = pageLabels;
		if (this.menuTexts != null) {
			clipY += pageLabelHeight;
			clipHeight -= pageLabelHeight << 1;
		}
		this.rowHeights = itemHeights;
		this.rowGap = itemGap;
		this.scrollMode = layoutMode;
		highlightSelection = true;
		if (this.scrollMode == 1)
			highlightSelection = true;
		this.selectedRow = selectedCommand;
		firstVisible = 0;
		this.firstRowY = scrollOffset;
		scrollable = true;
		// The trailing gap is never counted, so contentHeight is exactly rows plus inner gaps.
		this.contentHeight = measureRows(itemHeights.length - 1, true);
		boolean equalRows = true;
		// Reads itemHeights[0], so the list needs at least one item.
		int height = itemHeights[0];
		for (int i = 1; i < itemHeights.length && (equalRows); i++)
			if (height != itemHeights[i])
				equalRows = false;
		// A list that fits is centred and never scrolls.
		if (this.contentHeight <= clipHeight) {
			this.firstRowY = clipY + ((clipHeight - this.contentHeight) >> 1);
			scrollable = false;
		} else {
			// with equal rows, shrink the clip to a whole number of rows and center it
			if (centerVertically && (equalRows)) {
				int steps;
				int wholeSteps;
				// With equal rows, n = clipHeight / (row + gap) whole steps fit. If one more row
				// fits after them, the clip is n + 1 rows, else n rows without the trailing gap.
				// Example: row 12, gap 8, clipHeight 100 gives n = 5 and a clip of 92 (five rows,
				// four gaps). With clipHeight 115 it gives 112 (six rows, five gaps).
				if ((wholeSteps = (steps = clipHeight / (itemHeights[0] + itemGap))
						* (itemHeights[0] + itemGap))
						+ itemHeights[0] <= clipHeight)
					height = wholeSteps + itemHeights[0];
				else
					height = wholeSteps - itemGap;
				clipY += clipHeight - height >> 1;
				clipHeight = height;
			}
			// -1 means no saved offset: the list starts with row 0 at clipY, because firstVisible
			// is 0 here.
			if (this.firstRowY == -1)
				this.firstRowY = clipY - measureRows(firstVisible - 1, true);
		}
		updateVisibleRange();
	}

	/**
	 * firstRowY is the y of row 0. firstVisible is the first row whose bottom passes clipY.
	 * lastVisible is the row before the first one starting at or below the clip bottom, or the
	 * last row if none does.
	 */
	private void updateVisibleRange() {
		firstVisible = -1;
		lastVisible = rowHeights.length - 1;
		int rowY = firstRowY;
		for (int row = 0; row < rowHeights.length; row++) {
			if (firstVisible == -1) {
				if (rowY + rowHeights[row] > clipY) {
					firstVisible = row;
				}
			}
			if (rowY >= clipY + clipHeight) {
				lastVisible = row - 1;
				break;
			}
			rowY += rowHeights[row] + rowGap;
		}
	}

	/**
	 * Height of rows 0..lastRow with the gaps between them. With withTrailingGap, it adds the gap after row lastRow
	 * unless that is the last row. A negative lastRow gives 0. Example: rows of 12, gap 8:
	 * measureRows(2, false) = 52, measureRows(2, true) = 60.
	 */
	private int measureRows(int lastRow, boolean withTrailingGap) {
		int height = 0;
		for (int row = 0; row <= lastRow && row < rowHeights.length; row++) {
			height += rowHeights[row];
			if (row < rowHeights.length - 1 && (row < lastRow || withTrailingGap))
				height += rowGap;
		}
		return height;
	}

	private void moveSelection(int direction) {
		keyPressTime = gameTime;
		pressedKey = direction;
		if (scrollMode == 0) {
			// Key 0 moves to the next row and key 1 to the previous one, both wrapping. On a
			// scrollable list, moving down scrolls so one row beyond the selection shows at the
			// clip bottom. The offset is then clamped so the selected row's top stays inside and
			// the list never starts below clipY.
			if (pressedKey == 0) {
				selectedRow = (selectedRow + 1) % rowHeights.length;
				if (!scrollable)
					return;
				if (selectedRow == 0 || contentHeight > clipHeight
						&& selectedRow >= lastVisible) {
					lastVisible = selectedRow + 1;
					if (lastVisible > rowHeights.length - 1)
						lastVisible = rowHeights.length - 1;
					firstRowY = clipY + clipHeight - measureRows(lastVisible, false);
				} else if (selectedRow >= lastVisible - 1
						&& firstRowY + measureRows(lastVisible, false) > clipY + clipHeight)
					firstRowY = clipY + clipHeight - measureRows(lastVisible, false);
				else
					return;
				int y = measureRows(selectedRow - 1, true);
				if (firstRowY + y < clipY)
					firstRowY = clipY - y;
				if (firstRowY > clipY)
					firstRowY = clipY;
			} else if (pressedKey == 1) {
				selectedRow = (selectedRow + rowHeights.length - 1) % rowHeights.length;
				if (!scrollable)
					return;
				// Wrapping to the last row walks firstVisible back from the end until the rows
				// fill the clip.
				if (selectedRow == rowHeights.length - 1) {
					int y = clipY + clipHeight;
					firstVisible = selectedRow;
					while (y > clipY && firstVisible >= 0)
						y -= rowHeights[(firstVisible--)] + rowGap;
				} else if (contentHeight > clipHeight && selectedRow <= firstVisible) {
					firstVisible = selectedRow - 1;
					if (firstVisible < 0)
						firstVisible = 0;
				} else if (selectedRow == firstVisible + 1
						&& firstRowY + measureRows(firstVisible - 1, false) < clipY)
					firstRowY = clipY - measureRows(firstVisible - 1, true);
				else
					return;
				firstRowY = clipY - measureRows(firstVisible - 1, true);
				int y = measureRows(selectedRow, false);
				if (firstRowY + y > clipY + clipHeight)
					firstRowY = clipY + clipHeight - y;
				if (firstRowY + contentHeight < clipY + clipHeight)
					firstRowY = clipY;
			}
		} else if (scrollMode == 1) {
			if (listType == 2)
				return;
			if (!scrollable)
				return;
			// Free scrolling moves 16 px per key and stops when either end of the content meets
			// the clip edge.
			if (pressedKey == 0) {
				firstRowY -= 16;
				if (firstRowY + contentHeight < clipY + clipHeight)
					firstRowY = clipY + clipHeight - contentHeight;
			} else if (pressedKey == 1) {
				firstRowY += 16;
				if (firstRowY > clipY)
					firstRowY = clipY;
			}
		}
		updateVisibleRange();
	}

	private void drawMenuItems(Graphics graphics) {
		int rowY = firstRowY;
		// Advance y past the rows above the visible range.
		for (int row = 0; row < firstVisible; row++)
			rowY += rowHeights[row] + rowGap;
		for (int row = firstVisible; row <= lastVisible; row++) {
			// Reset per row, because a row may narrow the clip.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			int highlighted = highlightSelection ? row == selectedRow ? 1 : 0 : 0;
			switch (listType) {
			case 0: {
				String string;
				if (menuPage == 3) {
					string = Mid.languageNames[commandMap[row]];
				} else
					if (menuPage == 8) {
					string = labels[commandMap[row]];
					// Label 47 shows the current sound setting, labels[24] when on and labels[25]
					// when off.
					if (commandMap[row] == 47) {
						if (Mid.soundEnabled) {
							string = new StringBuffer().append(string).append(" ").append(labels[24])
									.toString();
						} else {
							string = new StringBuffer().append(string).append(" ").append(labels[25])
									.toString();
						}
					}
				} else
					string = labels[commandMap[row]];
				if (highlighted != 0) {
					bigFontRed.drawString(graphics, string, 88, rowY, 17);
					break;
				}
				titleFont.drawString(graphics, string, 88, rowY, 17);
				break;
			}

			case 2: {
				if (listType == 2) {
					int blinkOn = 0;
					// the cursor row blinks
					if (row == highScoreRow && (gameTime / 80L >> 1) % 2L == 0L)
						blinkOn = 1;
					if (blinkOn == 1)
						bigFontRed.drawString(graphics,
								new StringBuffer().append(row + 1).append(". ")
										.append(Mid.highScores[row])
										.toString(),
								88, rowY, 17);
					else {
						titleFont.drawString(graphics,
								new StringBuffer().append(row + 1).append(". ")
										.append(Mid.highScores[row])
										.toString(),
								88, rowY, 17);
					}
				}
				break;
			}

			case 3:
			case 4: {
				int rowClipWidth;
				if (listType == 3)
					rowClipWidth = 176;
				else
					rowClipWidth = 73;
				int rowClipX = 44 - (rowClipWidth >> 1);
				int rowClipY;
				if (listType == 3) {
					graphics.setClip(0, clipY, 176, clipHeight);
					if (row != 3) {
						iconSheet.drawFrame(graphics, row, 22, rowY, 0, 17);
					} else {
						mapChangeSprite.drawAnimation(graphics, 1, gameTime, 22,
								rowY + (mapChangeSprite.getFrameHeight(1) >> 1), 0, true);
					}
					fontWide.drawAligned(graphics, labels[row + 35], 44, rowY, 132, rowHeights[row], 20);
				} else {
					rowClipY = Math.max(clipY, rowY);
					graphics.setClip(rowClipX, rowClipY, rowClipWidth,
							Math.min(rowY + rowHeights[row], clipY + clipHeight) - rowClipY);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					fontWide.drawAligned(graphics, labels[row + 35], 88, rowY, 88, rowHeights[row], 20);
				}
				break;
			}
			}
			rowY += rowHeights[row] + rowGap;
		}
		// Rows change the clip, so the full 176x220 screen is restored before the arrows.
		graphics.setClip(0, 0, 176, 220);
		// The up arrow shows while row 0 sits above the clip, the down arrow while content runs
		// past the clip bottom. Page labels name the neighbouring page.
		if (firstRowY < clipY) {
			drawScrollArrow(graphics, clipX + (clipWidth >> 1),
					clipY - boxSize + borderWidth, innerSize, true, -1);
			if (menuTexts != null && firstVisible > 0)
				titleFont.drawString(graphics, labels[menuTexts[firstVisible - 1]],
						clipX + (clipWidth >> 1),
						clipY - boxSize - (pageLabelHeight >> 1), 3);
		}
		if (firstRowY + contentHeight - clipY > clipHeight) {
			drawScrollArrow(graphics, clipX + (clipWidth >> 1), clipY + clipHeight + borderWidth,
					innerSize, false, -1);
			if (menuTexts != null && lastVisible < menuTexts.length - 1) {
				titleFont.drawString(graphics, labels[menuTexts[lastVisible + 1]], clipX + (clipWidth >> 1),
						clipY + clipHeight + boxSize + (pageLabelHeight >> 1), 3);
			}
		}
		graphics.setColor(-16777216);
	}

	private static void drawScrollArrow(Graphics graphics, int centerX, int topY, int depth,
			boolean upward, int color) {
		graphics.setColor(-1);
		int pointRow = 0;
		// Draws depth lines from half-width 0 to depth - 1. Upward puts the point on top. With the
		// default sizes depth is 4, giving widths 1, 3, 5, 7.
		if (!upward)
			pointRow = depth - 1;
		for (int row = 0; row < depth; row++)
			graphics.drawLine(centerX - (pointRow - row), topY + row, centerX + (pointRow - row), topY + row);
	}

	private static void nextIntroStep(int delta) {
		pulseStartTime = gameTime;
		introStep++;
	}

	private static void makeGlowTexture(int textureIndex, long time) {
		// The radius grows 35 per 150 elapsed and brightness 1 per elapsed unit, capped at 255.
		// Before the radius reaches 1, no pixel passes the test, so nothing divides by radius * radius.
		int brightness = (int) (150L * (time - pulseStartTime) / 150L);
		int radius = (int) (35L * (time - pulseStartTime) / 150L);
		if (brightness > 255)
			brightness = 255;
		int color = adjustBrightness(glowColor, brightness);
		int alphaBoost = 200 - brightness;
		for (int y = 0; y < 70; y++) {
			for (int x = 0; x < 70; x++) {
				int distanceSquared;
				if ((distanceSquared = (x - 35) * (x - 35) + (y - 35) * (y - 35)) < radius * radius) {
					// alpha fades out towards the edge of the circle
					int alpha;
					// Example at 150 elapsed: r = 35, alphaBoost = 50, centre alpha (255 + 50) / 2 = 152.
					// Alpha falls towards the edge. Pixels outside the circle keep their old
					// value, and glowBuffers[textureIndex] needs 70 * 70 entries.
					if ((alpha = (255 - distanceSquared * 255 / (radius * radius) + alphaBoost) / 2) > 255)
						alpha = 255;
					glowBuffers[textureIndex][y * 70 + x] = alpha << 24 | color & 16777215;
				}
			}
		}
	}

	private static void fillPixelBuffer(int argb) {
		// Fills one row of logoWidth pixels, then copies it into rows 1..bufferRows-1. pixelBuffer
		// needs logoWidth * bufferRows entries.
		for (int i = 0; i < logoWidth; i++)
			pixelBuffer[i] = argb;
		for (int i = 1; i < bufferRows; i++)
			System.arraycopy(pixelBuffer, 0, pixelBuffer, i * logoWidth, logoWidth);
	}

	private static void setGameState(byte state) {
		keypad.reset();
		currentScreen = state;
		if (state == 5)
			idleStartTime = gameTime;
	}

	private void setRaceState(byte state, long elapsed) {
		// stateBeforePause is taken only on entering 4, so re-entering 4 keeps the screen to return
		// to.
		if (state == 4 && raceState != 4) {
			keypad.reset();
			stateBeforePause = raceState;
		}
		// Any menu switch clears steering input.
		CarEngine.getInstance().steer(0, 0);
		if (state == 1)
			CarEngine.getInstance().setDrive(1);
		raceState = state;
	}

	private void changeMenuPage(byte nextState, byte style) {
		keypad.reset();
		pressedKey = -1;
		// Returning to state 0 empties the page stack before any push.
		if (nextState == 0)
			stateStackTop = -1;
		if (nextState != menuPage && (style & 4) == 4) {
			// push the current page: state, style, selection and scroll offset (10 bytes per entry)
			if (stateStackTop < 9) {
				stateStackTop++;
				int offset = stateStackTop * 10;
				stateStack[offset] = menuPage;
				offset += 1;
				stateStack[offset] = pageStyle;
				offset += 1;
				writeInt(stateStack, offset, selectedRow);
				offset += 4;
				writeInt(stateStack, offset, firstRowY);
			}
		}
		menuPage = nextState;
		pageStyle = style;
		updateItemsForState();
		if (nextState == 100) {
			setupMenuList(2, windowBounds, commandMap.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
		} else if (nextState == 9) {
			int[] heights = new int[commandMap.length];
			for (short item = 0; item < heights.length; item++) {
				// Row height is wrapped line count times line pitch, at least 21. Example: 3
				// lines, height 10, spacing 2 give 36.
				heights[item] = fontWide.wrapText(labels[(item + 35)].toCharArray(), 132).length
						* (fontWide.lineSpacing + fontWide.lineHeight);
				if (heights[item] < 21)
					heights[item] = 21;
			}
			initMenuLayout(3, windowBounds, heights, fontWide.lineHeight, false, 1, 0, -1, null);
		} else {
			setupMenuList(0, windowBounds, commandMap.length, titleFont.lineHeight, 8, true, 0, null);
		}
	}

	private void restoreMenuState() {
		// Needs stateStackTop >= 0. It pops the entry and rebuilds the list with the saved
		// selection and offset.
		int index = stateStackTop * 10;
		menuPage = stateStack[index++];
		pageStyle = stateStack[index++];
		selectedRow = readInt(stateStack, index);
		index += 4;
		firstRowY = readInt(stateStack, index);
		stateStackTop--;
		updateItemsForState();
		if (menuPage == 100) {
			setupMenuList(2, windowBounds, commandMap.length, titleFont.lineHeight, titleFont.lineHeight, false, 1, null);
		} else {
			setupUniformList(0, windowBounds, commandMap.length, titleFont.lineHeight, 8, true, 0,
					selectedRow, firstRowY, null);
		}
	}

	private void updateItemsForState() {
		switch (menuPage) {
		case 3:
			commandMap = Mid.languageIds;
			break;
		case 9:
			commandMap = new short[4];
			for (short i = 0; i < commandMap.length; i = (short) (i + 1))
				commandMap[i] = i;
			break;
		case 10:
			commandMap = new short[4];
			for (short i = 0; i < commandMap.length; i = (short) (i + 1))
				commandMap[i] = i;
			break;
		case 100:
		case 101:
		case 102:
			commandMap = new short[5];
			for (short i = 0; i < 5; i = (short) (i + 1))
				commandMap[i] = i;
			break;
		default:
			// States without a fixed list index pageItems directly, so the state must be a
			// valid row there.
			commandMap = pageItems[menuPage];
		}
		switch (menuPage) {
		case 0:
			windowBounds[0] = 0;
			windowBounds[1] = -44;
			windowBounds[2] = 176;
			windowBounds[3] = 249;
			break;
		case 8:
			windowBounds[0] = 0;
			windowBounds[1] = -33;
			windowBounds[2] = 176;
			windowBounds[3] = 249;
			break;
		case 9:
			windowBounds[0] = 0;
			windowBounds[1] = 15;
			windowBounds[2] = 176;
			windowBounds[3] = 190;
			break;
		case 10:
			windowBounds[0] = 0;
			windowBounds[1] = 15;
			windowBounds[2] = 176;
			windowBounds[3] = 190;
			break;
		default:
			windowBounds[0] = 0;
			windowBounds[1] = -44;
			windowBounds[2] = 176;
			windowBounds[3] = 249;
		}
	}

	/**
	 * Big-endian, all 32 bits, so negative scroll offsets round-trip through readInt (-1 is stored
	 * as four 0xFF bytes).
	 */
	private static void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 24);
		bytes[(offset + 1)] = (byte) (value >> 16 & 0xFF);
		bytes[(offset + 2)] = (byte) (value >> 8 & 0xFF);
		bytes[(offset + 3)] = (byte) (value & 0xFF);
	}

	private static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) << 24
				| (bytes[(offset + 1)] & 0xFF) << 16
				| (bytes[(offset + 2)] & 0xFF) << 8
				| bytes[(offset + 3)] & 0xFF;
	}

	private static void playSoundThrottled(byte sound, int intervalMs) {
		// Plays only with sound on and at most once per intervalMs of wall-clock time, stopping
		// the current sound first.
		if (Mid.soundEnabled)
			if (System.currentTimeMillis() - lastTickTime > intervalMs) {
				Profile.getInstance().stop();
				Profile.play(sound);
				lastTickTime = System.currentTimeMillis();
			}
	}

	/**
	 * Drops menu and game-over graphics first, collecting garbage between releases. The heavy
	 * loading runs only once; later calls go straight to startRace.
	 */
	private void loadAndStartRace() {
		releaseMenuAssets();
		
		gameOverSprite = null;
		gameOverLoaded = false;
		Display.collectGarbage();
		gameOverImage = null;
		Display.collectGarbage();
		int loadStep = 0;
		if (!initialized) {
			loading = true;
			loadTotal = 18;
			loadProgress = 0;
			tickRepaint();
			// A value of -1 means the sound is not loaded yet, so each sound is requested only
			// once.
			if (loseSound == -1) {
				loseSound = Profile.getInstance().loadSound("lose.mid");
			}
			tickRepaint();
			if (missSound == -1) {
				missSound = Profile.getInstance().loadSound("missCom.mid");
			}
			tickRepaint();
			if (pickupSound == -1) {
				pickupSound = Profile.getInstance().loadSound("pickUp.mid");
			}
			tickRepaint();
			// levelIndex must be a valid index into levelTrackIds.
			loadLevel(levelTrackIds[levelIndex]);
			tickRepaint();
			backBufferImage = Image.createImage(192, 192);
			backBuffer = backBufferImage.getGraphics();
			tickRepaint();
			decorTiles = ResourceLoader.loadImage("decor_tiles.png");
			tickRepaint();
			obstacleSprite = new Sprite(ResourceLoader.getInstance().loadBytes("obstacles.ajo"), 0);
			tickRepaint();
			carSprite = new Sprite(ResourceLoader.getInstance().loadBytes("cabrio.ajo"), 0);
			tickRepaint();
			rivalSprite = new Sprite(ResourceLoader.getInstance().loadBytes("car_rival.ajo"), 0);
			tickRepaint();
			rivalJeepSprite = new Sprite(ResourceLoader.getInstance().loadBytes("jeep_rival.ajo"), 0);
			tickRepaint();
			bossSprite = new Sprite(ResourceLoader.getInstance().loadBytes("gear.ajo"), 0);
			tickRepaint();
			countdownSprite = new Sprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
			tickRepaint();
			crashSprite = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
			tickRepaint();
			hudImage = ResourceLoader.loadImage("hud.png");
			healthBar = ResourceLoader.loadImage("life_image.png");
			tickRepaint();
			hudFont = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("hud_numbers.ajofont"));
			hudFont.spacing = 1;
			tickRepaint();
			// The array is sized from vehicleFiles, so adding a file name also adds a sprite slot.
			sprites = new Sprite[vehicleFiles.length];
			loadStep = 0;
			while (loadStep < sprites.length) {
				sprites[loadStep] = new Sprite(ResourceLoader.getInstance().loadBytes(vehicleFiles[loadStep]), 0);
				tickRepaint();
				loadStep++;
			}
			mapChangeSprite = new Sprite(ResourceLoader.getInstance().loadBytes("map_change.ajo"), 0);
			tickRepaint();
			initialized = true;
			loading = false;
		}
		// Credits restart only on the first level; later levels keep the running count.
		if (levelIndex == 0) {
			credits = 0;
		}
		startRace();
	}

	private void loseLevel() {
		playSoundThrottled(loseSound, 0);
		// gameTime is handed to race state 2 before it is cleared, and setRaceState then ignores the
		// elapsed time; swapping these lines would pass 0.
		setRaceState((byte) 2, gameTime);
		gameTime = 0L;
		timeLeft = 50;
		countdownTicks = timeLeft;
	}

	private void winLevel() {
		playSoundThrottled(missSound, 1000);
		// Unlike loseLevel, this keeps gameTime as it is and hands it on to race state 3.
		credits = bonusScore;
		setRoute(TrackData.winRoutes[levelIndex]);
		countdownTicks = 50;
		setRaceState((byte) 3, gameTime);
	}

	private void setRoute(int route) {
		// Clearing lineIndex makes the new route start from its first entry.
		this.currentRoute = route;
		lineIndex = 0;
	}

    // Spawns and drops traffic cars and items around the player's map cell, then moves the traffic.
    private void updateTraffic() {
        int maxX = mapWidthPx[trackIndex] - 1;
        CarEngine.getInstance();
        int playerX = Math.max(0, Math.min(maxX, CarEngine.position[0] >> 16));
        int maxY = mapHeightPx[trackIndex] - 1;
        int playerY;
        int cell;
        // The cell index is row * columns + column of the 384 px map cell. The player position is
        // clamped first so the index stays inside the map. Dropping and spawning run only when the
        // player changes cell.
        if ((cell = (playerY = Math.max(0, Math.min(maxY, CarEngine.position[1] >> 16))) / 384 % mapRows[trackIndex]
                * mapColumns[trackIndex] + playerX / 384 % mapColumns[trackIndex]) != playerCell) {
            playerCell = cell;
            // drop traffic that is no longer in or next to the player's cell
            for (int slot = 0; slot < 15 && trafficCars != null; slot++) {
                if (trafficCars[slot * 3 + 2] != -1) {
                    int carX = trafficCars[slot * 3] >> 16;
                    int carY;
                    int carCell;
                    // Keeps cars in the 3 by 3 cells around the player; a car more than one column
                    // or row away frees its slot.
                    if (abs((carCell = (carY = trafficCars[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex]
                            * mapColumns[trackIndex] + carX / 384 % mapColumns[trackIndex]) % mapColumns[trackIndex]
                            - cell % mapColumns[trackIndex]) > 1
                            || abs(carCell / mapColumns[trackIndex] - cell / mapColumns[trackIndex]) > 1) {
                        trafficCars[slot * 3 + 2] = -1;
                        trafficCount = Math.max(0, trafficCount - 1);
                    }
                }
            }
            for (int slot = 0; slot < 15 && bonusPositions != null; slot++) {
                if (bonusPositions[slot * 3 + 2] != -1) {
                    int itemX = bonusPositions[slot * 3] >> 16;
                    int itemY;
                    int itemCell;
                    if (abs((itemCell = (itemY = bonusPositions[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex]
                            * mapColumns[trackIndex] + itemX / 384 % mapColumns[trackIndex]) % mapColumns[trackIndex]
                            - cell % mapColumns[trackIndex]) > 1
                            || abs(itemCell / mapColumns[trackIndex] - cell / mapColumns[trackIndex]) > 1) {
                        bonusPositions[slot * 3 + 2] = -1;
                        bonusCount = Math.max(0, bonusCount - 1);
                    }
                }
            }
            int cellColumn = playerCell % mapColumns[trackIndex];
            int cellRow = playerCell / mapColumns[trackIndex];
            // Spawns only into the eight neighbour cells, never the player's own cell.
            for (int column = cellColumn - 1; column <= cellColumn + 1; column++) {
                for (int row = cellRow - 1; row <= cellRow + 1; row++) {
                    if (column >= 0 && column < mapColumns[trackIndex] && row >= 0 && row < mapRows[trackIndex]
                            && (column != cellColumn || row != cellRow)) {
                        short tile = tileMap[row * mapColumns[trackIndex] + column];
                        int objectCount = tileObjects[tile].length / 7;
                        for (int obj = 0; obj < objectCount; obj++) {
                            if ((tileObjects[tile][obj * 7 + 4] & 0xf) == 3) {
                                // Tile objects are 7-byte records: x high, x low, y high, y low,
                                // kind in the low 4 bits (1 traffic spawn, 2 junction, 3 item), a
                                // chance or exit mask, then an item type or half a heading. (b +
                                // 256) % 256 reads the low byte unsigned. For example, bytes 1 and
                                // 32 give 256 + 32 = 288 px into the tile. The whole sum becomes
                                // 16.16 because + binds tighter than <<.
                                int itemX = column * 384 + (tileObjects[tile][obj * 7] << 8)
                                        + (tileObjects[tile][obj * 7 + 1] + 256) % 256 << 16;
                                int itemY = row * 384 + (tileObjects[tile][obj * 7 + 2] << 8)
                                        + (tileObjects[tile][obj * 7 + 3] + 256) % 256 << 16;
                                int dx = itemX - CarEngine.position[0] >> 16;
                                int dy = itemY - CarEngine.position[1] >> 16;
                                // 147456 is 384 squared, so an item appears only at least 384 px
                                // from the player, and only while fewer than 15 are held.
                                boolean canAdd = bonusCount < 15 && dx * dx + dy * dy >= 147456;
                                for (int slot = 0; slot < 15 && canAdd; slot++) {
                                    // Matches any slot at the same position, including freed slots
                                    // that still keep their old coordinates.
                                    canAdd = !(itemX == bonusPositions[slot * 3] && itemY == bonusPositions[slot * 3 + 1]);
                                }
                                for (int slot = 0; canAdd && slot < 15; slot++) {
                                    if (bonusPositions[slot * 3 + 2] == -1) {
                                        bonusPositions[slot * 3] = itemX;
                                        bonusPositions[slot * 3 + 1] = itemY;
                                        bonusPositions[slot * 3 + 2] = tileObjects[tile][obj * 7 + 6];
                                        bonusCount = Math.min(15, bonusCount + 1);
                                        // Ends the search after filling one slot.
                                        slot = 15;
                                    }
                                }
                            } else if (trafficCars != null && (tileObjects[tile][obj * 7 + 4] & 0xf) == 1) {
                                boolean canSpawn = trafficCount < 15;
                                // Doubled, so spawned cars only face the axis directions 0, 2, 4
                                // and 6.
                                int heading = tileObjects[tile][obj * 7 + 6] << 1;
                                Display.random(0, sprites.length - 1);
                                int spriteType;
                                // In race types 0 to 7 and 10, traffic uses sprite 0 except on one
                                // outcome of random(0, 6). Type 11 never uses sprite 0.
                                if (levelIndex >= 0 && levelIndex <= 7 || levelIndex == 10) {
                                    if (Display.random(0, 6) == 1) {
                                        spriteType = 1;
                                    } else {
                                        spriteType = 0;
                                    }
                                } else if (levelIndex == 11) {
                                    spriteType = Display.random(1, sprites.length - 1);
                                } else {
                                    spriteType = Display.random(0, sprites.length - 1);
                                }
                                int laneX = (column * 384 + (tileObjects[tile][obj * 7] << 8)
                                        + (tileObjects[tile][obj * 7 + 1] + 256) % 256) / 12;
                                // Cars facing 0 or 4 move vertically and start on an odd 12 px
                                // column. Cars facing 2 or 6 start on an even 12 px row, moved by
                                // the sprite's lane offset.
                                if (heading % 4 == 0 && laneX % 2 == 0) {
                                    laneX++;
                                }
                                int carX = laneX * 12 << 16;
                                int laneY = (row * 384 + (tileObjects[tile][obj * 7 + 2] << 8)
                                        + (tileObjects[tile][obj * 7 + 3] + 256) % 256) / 12;
                                if (heading % 4 == 2 && laneY % 4 % 2 != 0) {
                                    laneY--;
                                }
                                int carY = laneY * 12 << 16;
                                if (heading % 4 == 2) {
                                    carY += Mid.laneOffsets[spriteType] << 16;
                                }
                                for (int slot = 0; slot < 15 && canSpawn; slot++) {
                                    if (trafficCars[slot * 3 + 2] != -1) {
                                        // 3145728 is 48 << 16, so no car spawns while another is
                                        // within 48 px on both axes.
                                        canSpawn = !(abs(carX - trafficCars[slot * 3]) < 3145728
                                                && abs(carY - trafficCars[slot * 3 + 1]) < 3145728);
                                    }
                                }
                                for (int slot = 0; canSpawn && slot < 15; slot++) {
                                    if (trafficCars[slot * 3 + 2] == -1
                                            && Display.random(0, 100) <= tileObjects[tile][obj * 7 + 5]) {
                                        trafficCars[slot * 3] = carX;
                                        trafficCars[slot * 3 + 1] = carY;
                                        // State word: bits 0 to 2 direction, 3 to 5 remaining turn
                                        // steps, 6 turn sign, 8 to 9 sprite type, 10 to 12 a
                                        // random value, 16 to 23 last junction object (0xff for
                                        // none). The 0xffff0000 sets the junction field to none
                                        // and keeps the word negative; while the random value
                                        // stays within 0 to 4, bits 13 to 15 stay clear, so the
                                        // word is never the free-slot marker -1.
                                        trafficCars[slot * 3 + 2] = heading | 0xffff0000 | spriteType << 8
                                                | Display.random(0, 4) << 10;
                                        trafficCount = Math.min(15, trafficCount + 1);
                                        slot = 15;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cars move only while racing is nonzero; dropping and spawning run either way.
        if (raceState != 0) {
            int[] previous = new int[2];
            for (int slot = 0; slot < 15 && trafficCars != null; slot++) {
                if (trafficCars[slot * 3 + 2] != -1) {
                    previous[0] = trafficCars[slot * 3];
                    previous[1] = trafficCars[slot * 3 + 1];
                    int direction;
                    if (levelIndex == 11) {
                        // head towards the player, snapped to one of eight directions
                        int carX = trafficCars[slot * 3];
                        // dx and dy run from the player to the car, so the chosen direction points
                        // back at the player. A car right of and below the player at a shallow
                        // slope goes left (6).
                        int dx = carX - CarEngine.position[0] >> 16;
                        int carY = trafficCars[slot * 3 + 1];
                        int dy = carY - CarEngine.position[1] >> 16;
                        // Avoids division by zero when the car is straight above or below the
                        // player.
                        if (dx == 0) {
                            dx++;
                        }
                        // dy is scaled by 100000 so the slope compares in integers against tan
                        // 22.5° (0.41421) and tan 67.5° (2.41421). With the tallest map at 6 * 384
                        // = 2304 px, the product stays near 230 million, inside int range.
                        int slope = dy * 100000 / dx;
                        int chaseDirection;
                        if (dx > 0) {
                            if (dy > 0) {
                                if (slope < 41421) {
                                    chaseDirection = 6;
                                } else if (slope > 241421) {
                                    chaseDirection = 0;
                                } else {
                                    chaseDirection = 7;
                                }
                            } else if (slope < -241421) {
                                chaseDirection = 4;
                            } else if (slope > -41421) {
                                chaseDirection = 6;
                            } else {
                                chaseDirection = 5;
                            }
                        } else if (dy > 0) {
                            if (slope < -241421) {
                                chaseDirection = 0;
                            } else if (slope > -41421) {
                                chaseDirection = 2;
                            } else {
                                chaseDirection = 1;
                            }
                        } else if (slope < 41421) {
                            chaseDirection = 2;
                        } else if (slope > 241421) {
                            chaseDirection = 4;
                        } else {
                            chaseDirection = 3;
                        }
                        direction = chaseDirection;
                    } else {
                        direction = trafficCars[slot * 3 + 2] & 7;
                    }
                    int oldCell = (trafficCars[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                            + (trafficCars[slot * 3] >> 16) / 384 % mapColumns[trackIndex];
                    // Directions: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6
                    // left, 7 up-left, with y growing downward.
                    switch (direction) {
                        case 0:
                            {
                                trafficCars[slot * 3 + 1] -= 327680;
                                int laneOffset;
                                // Straight moves go 5 px along the axis and pull the cross axis
                                // toward offset 24 of its 48 px lane. The pull is 2 px a frame, or
                                // 1 px when one pixel off, so it never overshoots.
                                if ((laneOffset = (trafficCars[slot * 3] >> 16) - (trafficCars[slot * 3] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        trafficCars[slot * 3] += 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        trafficCars[slot * 3] -= 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3] -= 131072;
                                }
                                break;
                            }
                        case 1:
                            {
                                // Diagonal steps are scaled by sinShift, unlike the fixed 5 px
                                // (327680 in 16.16) axis steps.
                                trafficCars[slot * 3] = (int) (trafficCars[slot * 3] + (5L * sin(45 + 90) << 16 >> sinShift));
                                trafficCars[slot * 3 + 1] = (int) (trafficCars[slot * 3 + 1]
                                        - (5L * sin(45 + 90) << 16 >> sinShift));
                                break;
                            }
                        case 2:
                            {
                                trafficCars[slot * 3] += 327680;
                                int laneOffset;
                                if ((laneOffset = (trafficCars[slot * 3 + 1] >> 16)
                                        - (trafficCars[slot * 3 + 1] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        trafficCars[slot * 3 + 1] += 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3 + 1] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        trafficCars[slot * 3 + 1] -= 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 3:
                            {
                                trafficCars[slot * 3] = (int) (trafficCars[slot * 3] + (5L * sin(45 + 90) << 16 >> sinShift));
                                trafficCars[slot * 3 + 1] = (int) (trafficCars[slot * 3 + 1]
                                        + (5L * sin(45 + 90) << 16 >> sinShift));
                                break;
                            }
                        case 4:
                            {
                                trafficCars[slot * 3 + 1] += 327680;
                                int laneOffset;
                                if ((laneOffset = (trafficCars[slot * 3] >> 16) - (trafficCars[slot * 3] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        trafficCars[slot * 3] += 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        trafficCars[slot * 3] -= 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3] -= 131072;
                                }
                                break;
                            }
                        case 5:
                            {
                                trafficCars[slot * 3] = (int) (trafficCars[slot * 3] - (5L * sin(45 + 90) << 16 >> sinShift));
                                trafficCars[slot * 3 + 1] = (int) (trafficCars[slot * 3 + 1]
                                        + (5L * sin(45 + 90) << 16 >> sinShift));
                                break;
                            }
                        case 6:
                            {
                                trafficCars[slot * 3] -= 327680;
                                int laneOffset;
                                if ((laneOffset = (trafficCars[slot * 3 + 1] >> 16)
                                        - (trafficCars[slot * 3 + 1] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        trafficCars[slot * 3 + 1] += 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3 + 1] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        trafficCars[slot * 3 + 1] -= 65536;
                                        break;
                                    }
                                    trafficCars[slot * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 7:
                            {
                                trafficCars[slot * 3] = (int) (trafficCars[slot * 3] - (5L * sin(45 + 90) << 16 >> sinShift));
                                trafficCars[slot * 3 + 1] = (int) (trafficCars[slot * 3 + 1]
                                        - (5L * sin(45 + 90) << 16 >> sinShift));
                                break;
                            }
                        default:
                            break;
                    }
                    // A car that leaves the map frees its slot.
                    if (trafficCars[slot * 3] >= 0 && trafficCars[slot * 3] <= mapWidthPx[trackIndex] << 16
                            && trafficCars[slot * 3 + 1] >= 0 && trafficCars[slot * 3 + 1] <= mapHeightPx[trackIndex] << 16) {
                        boolean blocked = false;
                        int spriteType = trafficCars[slot * 3 + 2] >> 8 & 3;
                        int facing;
                        int frame = facing = trafficCars[slot * 3 + 2] & 7;
                        // Directions 5 to 7 take the sizes of frames 3 to 1, mirrored around 4.
                        if (facing > 4) {
                            frame = 8 - facing;
                        }
                        int carX = trafficCars[slot * 3] >> 16;
                        int carY = trafficCars[slot * 3 + 1] >> 16;
                        // bounding box corners: (right, bottom), (left, bottom), (right, top), (left, top)
                        int[] corners = new int[8];
                        for (int k = 0; k < 8; k += 2) {
                            // Half the sprite size minus 2 px, so the box sits slightly inside the
                            // sprite.
                            corners[k] = carX + (1 - ((k >> 1) % 2 << 1))
                                    * ((sprites[spriteType].getFrameWidth(frame) >> 1) - 2);
                            corners[k + 1] = carY + (1 - (k >> 2 << 1))
                                    * ((sprites[spriteType].getFrameHeight(frame) >> 1) - 2);
                        }
                        int left = corners[2];
                        int right = corners[0];
                        int top = corners[7];
                        int bottom = corners[1];
                        // Maps the player's angle step to one of 12 hit boxes, two steps each,
                        // offset by one. Steps 23 and 0 use box 0; steps 1 and 2 use box 1. Each
                        // box holds four offsets from the player: left, top, right, bottom.
                        int hitBox = (CarEngine.getInstance().getAngle() / CarEngine.angleStep + 1) % 24 >> 1;
                        int playerPosX = CarEngine.position[0] >> 16;
                        int playerPosY = CarEngine.position[1] >> 16;
                        // In race type 11 traffic passes through the player. Otherwise a car
                        // corner inside the player box blocks it unless the player is invulnerable
                        // or bonusFlags[1] is set; forceCollision overrides both.
                        if (levelIndex != 11) {
                            for (int corner = 0; corner < 4 && !blocked; corner++) {
                                boolean hit = false;
                                if (corners[corner << 1] >= playerPosX + CarEngine.getInstance().hitBoxes[hitBox << 2]
                                        && corners[corner << 1] <= playerPosX + CarEngine.getInstance().hitBoxes[(hitBox << 2) + 2]
                                        && corners[(corner << 1) + 1] >= playerPosY
                                                + CarEngine.getInstance().hitBoxes[(hitBox << 2) + 1]
                                        && corners[(corner << 1) + 1] <= playerPosY
                                                + CarEngine.getInstance().hitBoxes[(hitBox << 2) + 3]) {
                                    if (collided != 0) {
                                        hit = true;
                                    } else {
                                        if (!CarEngine.isInvulnerable() && !cheatsUnlocked[1]) {
                                            hit = true;
                                        }
                                    }
                                }
                                blocked = hit;
                            }
                        }
                        int[] otherCorners = new int[8];
                        for (int other = 0; !blocked && other < 15; other++) {
                            if (slot != other && trafficCars[other * 3 + 2] != -1) {
                                int otherType = trafficCars[other * 3 + 2] >> 8 & 3;
                                int otherFacing;
                                int otherFrame = otherFacing = trafficCars[other * 3 + 2] & 7;
                                if (otherFacing > 4) {
                                    otherFrame = 8 - otherFacing;
                                }
                                int otherX = trafficCars[other * 3] >> 16;
                                int otherY = trafficCars[other * 3 + 1] >> 16;
                                int otherRight = otherX + (sprites[otherType].getFrameWidth(otherFrame) >> 1) - 2;
                                int otherLeft = otherX - (sprites[otherType].getFrameWidth(otherFrame) >> 1) + 2;
                                int otherBottom = otherY + (sprites[otherType].getFrameHeight(otherFrame) >> 1) - 2;
                                int otherTop = otherY - (sprites[otherType].getFrameHeight(otherFrame) >> 1) + 2;
                                otherCorners[4] = otherLeft;
                                otherCorners[0] = otherLeft;
                                otherCorners[6] = otherRight;
                                otherCorners[2] = otherRight;
                                otherCorners[3] = otherTop;
                                otherCorners[1] = otherTop;
                                otherCorners[7] = otherBottom;
                                otherCorners[5] = otherBottom;
                                for (int corner = 0; corner < 4 && !blocked; corner++) {
                                    blocked = corners[corner << 1] >= otherLeft && corners[corner << 1] <= otherRight
                                            && corners[(corner << 1) + 1] >= otherTop
                                            && corners[(corner << 1) + 1] <= otherBottom;
                                }
                                // Tests corners both ways so a box lying wholly inside the other
                                // is still caught.
                                for (int corner = 0; corner < 4 && !blocked; corner++) {
                                    blocked = otherCorners[corner << 1] >= left && otherCorners[corner << 1] <= right
                                            && otherCorners[(corner << 1) + 1] >= top
                                            && otherCorners[(corner << 1) + 1] <= bottom;
                                }
                            }
                        }
                        if (blocked) {
                            // A blocked car goes back to where it started this frame and does not
                            // turn.
                            trafficCars[slot * 3] = previous[0];
                            trafficCars[slot * 3 + 1] = previous[1];
                        }
                        int newCell = (trafficCars[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                                + (trafficCars[slot * 3] >> 16) / 384 % mapColumns[trackIndex];
                        int lastJunction = trafficCars[slot * 3 + 2] >> 16 & 0xff;
                        if (newCell != oldCell) {
                            // Entering a new cell forgets the last junction, since object indices
                            // belong to the tile.
                            lastJunction = -1;
                        }
                        int turnSign = trafficCars[slot * 3 + 2] >> 6 & 1;
                        int turnSteps = trafficCars[slot * 3 + 2] >> 3 & 7;
                        if (!blocked) {
                            if (turnSteps > 0) {
                                turnSteps--;
                                // Sign 0 steps the direction forward by one each frame, sign 1
                                // back by one, wrapping within 0 to 7.
                                direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
                            } else {
                                int posX = trafficCars[slot * 3] >> 16;
                                int posY = trafficCars[slot * 3 + 1] >> 16;
                                short tile = tileMap[posY / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                                        + posX / 384 % mapColumns[trackIndex]];
                                int block = (posY / 48 % 8 << 3) + posX / 48 % 8;
                                int subCell = (posY / 12 % 4 << 2) + posX / 12 % 4;
                                boolean found = false;
                                int objectCount = tileObjects[tile].length / 7;
                                for (int obj = 0; obj < objectCount && !found; obj++) {
                                    // Skips the junction just taken so a car still in its middle
                                    // does not turn again.
                                    if (obj != lastJunction && (tileObjects[tile][obj * 7 + 4] & 0xf) == 2) {
                                        int junctionX = (tileObjects[tile][obj * 7] << 8)
                                                + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                                        int junctionY = (tileObjects[tile][obj * 7 + 2] << 8)
                                                + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                                        // turn only near the middle of the junction's block
                                        if (block == (junctionY / 48 % 8 << 3) + junctionX / 48 % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            found = true;
                                            lastJunction = obj;
                                            byte exits = tileObjects[tile][obj * 7 + 5];
                                            int newDirection;
                                            // Draws directions until one is allowed by the
                                            // junction's exit mask, where bit n allows direction
                                            // n. A mask with no bits set would never end this
                                            // loop. The current direction may come up, giving no
                                            // turn.
                                            do {
                                                newDirection = Display.random(0, 7);
                                            } while ((exits >> newDirection & 1) == 0);
                                            int low = Math.min(newDirection, direction);
                                            int high;
                                            // Turns the shorter way round the eight directions.
                                            // Example: heading 6, new 0 gives low 0, high 6 and
                                            // steps min(6, 2) = 2. High is the old heading and 2
                                            // != 6, so the sign is 0 and the car goes 6, 7, 0.
                                            turnSteps = Math.min((high = Math.max(newDirection, direction)) - low,
                                                    low + 8 - high);
                                            if (high == newDirection) {
                                                turnSign = turnSteps == high - low ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == high - low ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        trafficCars[slot * 3 + 2] = trafficCars[slot * 3 + 2] & ~0xff00ff | lastJunction << 16 & 0xff0000
                                | turnSign << 6 & 0x40 | turnSteps << 3 & 0x38 | direction & 7;
                    } else {
                        trafficCars[slot * 3 + 2] = -1;
                        trafficCount = Math.max(0, trafficCount - 1);
                    }
                }
            }
        }
        if (raceState != 0) {
            updateOpponents();
        }
    }


    /**
     * Refills checkpointPositions with x,y pairs in 16.16 fixed point for the current level's
     * objects that match the car kind. Slots that no object names stay 0. If a slot repeats, the
     * last one scanned wins, with columns as the outer loop and rows as the inner loop.
     */
    private void rebuildCheckpoints() {
        goalIndex = slotMap[levelIndex];
        if (raceState != 7) {
            checkpoint = 0;
        }
        checkpointPositions = null;
        // The old array is released and collected before the new one is allocated, so the two are
        // never live together.
        System.gc();
        checkpointPositions = new int[collectGoals[goalIndex] << 1];
        for (int col = 0; col < mapColumns[trackIndex]; col++) {
            for (int row = 0; row < mapRows[trackIndex]; row++) {
                // tileMap is row-major, with mapColumns[trackIndex] entries per row.
                short tile = tileMap[row * mapColumns[trackIndex] + col];
                // each object record in a tile takes 7 bytes
                int objectCount = tileObjects[tile].length / 7;
                for (int obj = 0; obj < objectCount; obj++) {
                    // The low nibble of byte 4 is the object kind, and the high nibble must equal
                    // levelIndex, so a levelIndex above 15 never matches. Byte 5 is the pair slot
                    // and must be below collectGoals[goalIndex].
                    if ((levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) && (tileObjects[tile][obj * 7 + 4] & 15) == 5
                            && ((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex) {
                        // + binds tighter than <<, so the whole sum is shifted. With col 2 and
                        // bytes 1 and -128 (read unsigned as 128), the sum is 768+256+128 = 1152,
                        // stored as 1152<<16. The high byte stays signed.
                        checkpointPositions[tileObjects[tile][obj * 7 + 5] << 1] = col * 384 + (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256 << 16;
                        checkpointPositions[(tileObjects[tile][obj * 7 + 5] << 1) + 1] = row * 384 + (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256 << 16;
                    } else if (levelModes[levelIndex] == 3 && (tileObjects[tile][obj * 7 + 4] & 15) == 6
                            && ((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex) {
                        checkpointPositions[tileObjects[tile][obj * 7 + 5] << 1] = col * 384 + (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256 << 16;
                        checkpointPositions[(tileObjects[tile][obj * 7 + 5] << 1) + 1] = row * 384 + (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }




    // Samples tiles along the line every 12 pixels; true if any sample is of kind 2.
    private boolean isPathBlocked(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // This avoids division by zero. A vertical line then takes a steep branch with a slope of
        // dy.
        if (dx == 0) {
            dx++;
        }
        // The truncated quotient only chooses the stepping axis. If |dy| < |dx| the loop steps
        // along x, otherwise along y, so dy is never 0 in the y-stepping branches.
        int slopePerPixel = dy / dx;
        if (dx > 0) {
            if (dy > 0) {
                if (slopePerPixel < 1) {
                    // This is the line's y-intercept, with the slope scaled by 10000. For
                    // (10,20)->(70,50) the slope is 5000 and the intercept is 15, so xStep 24
                    // gives yStep 27.
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    // The start point is sampled above. Stepping then snaps to the 12-pixel grid
                    // and takes two samples, offset ±2 across the line.
                    for (int xStep = ((x1 / 12) * 12) + 24; xStep <= x2; xStep += 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + intercept * 10000) / 10000;
                        if (sampleTile(xStep - 2, yStep, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep + 2, yStep, 3) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) + 24; yStep <= y2; yStep += 12) {
                        int xStep = (yStep - intercept) * dx / dy;
                        if (sampleTile(xStep, yStep - 2, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep, yStep + 2, 3) == 2) {
                            return true;
                        }
                    }
                }
            } else {
                if (slopePerPixel > -1) {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) + 24; xStep <= x2; xStep += 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + intercept * 10000) / 10000;
                        if (sampleTile(xStep - 2, yStep, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep + 2, yStep, 3) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) - 12; yStep >= y2; yStep -= 12) {
                        int xStep = (yStep - intercept) * dx / dy;
                        if (sampleTile(xStep, yStep - 2, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep, yStep + 2, 3) == 2) {
                            return true;
                        }
                    }
                }
            }
        } else {
            if (dy > 0) {
                if (slopePerPixel > -1) {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) - 12; xStep >= x2; xStep -= 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + intercept * 10000) / 10000;
                        if (sampleTile(xStep - 2, yStep, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep + 2, yStep, 3) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) + 24; yStep <= y2; yStep += 12) {
                        int xStep = (yStep - intercept) * dx / dy;
                        if (sampleTile(xStep, yStep - 2, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep, yStep + 2, 3) == 2) {
                            return true;
                        }
                    }
                }
            } else {
                if (slopePerPixel < 1) {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) - 12; xStep >= x2; xStep -= 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + intercept * 10000) / 10000;
                        if (sampleTile(xStep - 2, yStep, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep + 2, yStep, 3) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if (sampleTile(x1, y1, 3) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) - 12; yStep >= y2; yStep -= 12) {
                        int xStep = (yStep - intercept) * dx / dy;
                        if (sampleTile(xStep, yStep - 2, 3) == 2) {
                            return true;
                        }
                        if (sampleTile(xStep, yStep + 2, 3) == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * This moves the non-player car each frame according to levelModes for the level. Kind 1 picks
     * the nearest target car, kind 4 runs the rival steering, checkpoint and chase logic, and kind
     * 2 follows tile turn markers and the finish.
     */
    private void updateOpponents() {
        // This holds the car just reached, so the nearest-car search does not pick it again in the
        // same frame.
        int skipped = -1;  //no encontrado
        CarEngine.getInstance();

        if(levelModes[levelIndex] == 1) {

            if(rivalTarget != -1) {
                int screenX = enemyPositions[rivalTarget * 3] - cameraPos[0] >> 16;
                int screenY = enemyPositions[rivalTarget * 3 + 1] - cameraPos[1] >> 16;

                // The target counts as reached once it is within this on-screen window, with 24 px
                // of margin on each side.
                if(screenX >= -24 && screenX <= 200 && screenY >= -24 && screenY <= 244) {
                    // In this branch rivalPos holds whole pixels, not 16.16 fixed point.
                    rivalPos[0] = enemyPositions[rivalTarget * 3] >> 16;
                    rivalPos[1] = enemyPositions[rivalTarget * 3 + 1] >> 16;
                    skipped = rivalTarget;
                    rivalTarget = -1;
                }
            }

            if(rivalTarget == -1) {
                // The search starts from the squared map diagonal. Track 0 gives 4992² + 2304² =
                // 30228480, so any car on the map is nearer.
                int bestDist = mapHeightPx[trackIndex] * mapHeightPx[trackIndex] + (mapWidthPx[trackIndex] * mapWidthPx[trackIndex]);

                // There are 50 car slots at 3 ints each (x, y, state). A state of -1 marks an
                // empty slot.
                for(int car = 0; car < 50; car++) {
                    if(enemyPositions[car * 3 + 2] != -1 && car != skipped) {
                        int dx = RaceCanvas.abs((enemyPositions[car * 3] >> 16) - rivalPos[0]);
                        int dy = RaceCanvas.abs((enemyPositions[car * 3 + 1] >> 16) - rivalPos[1]);
                        if(dx * dx + dy * dy < bestDist) {
                            bestDist = dx * dx + dy * dy;
                            rivalTarget = car;
                            // This is the Manhattan distance in 48 px steps, times the level's
                            // steer scale. A distance of 96 by 48 px gives 3 × steerScales.
                            rivalTargetTime = (dx / 48 + ((dy / 48))) * steerScales[levelIndex];
                        }
                    }
                }
            }


     //******************************************************************************************************
        } else if(levelModes[levelIndex] == 4) { //Mantenimiento de rivales
            if(raceState == 1) {
                int currentHeading = rivalHeading;


//Comprobar direccion
                int rivalX = rivalPos[0] >> 16;
                int rivalY = rivalPos[1] >> 16;

                // Heading is 0..359, so this sector is 0..11. Going by the slope table below, 0
                // points toward negative y, 3 toward positive x, 6 toward positive y and 9 toward
                // negative x.
                int direction = currentHeading / 30;
                int avoiding = 0;

                // There are 15 traffic slots at 3 ints each. A state of -1 marks an empty slot.
                for(int traffic = 0; traffic < 15; traffic++) {
                    if(trafficCars[traffic * 3 + 2] != -1) {
                        // The state word packs the sprite set in bits 8-9 and a direction 0..7 in
                        // bits 0-2. Directions above 4 reuse a mirrored frame, so direction 6
                        // draws frame 2.
                        int spriteIndex = trafficCars[traffic * 3 + 2] >> 8 & 3;
                        int trafficDir;
                        int frame = trafficDir = trafficCars[traffic * 3 + 2] & 7;
                        if(trafficDir > 4) {
                            frame = 8 - trafficDir;
                        }

                        /*
                         * SENSOR (calculo de distancias area-perimetro)
                         */

                        int trafficX = trafficCars[traffic * 3] >> 16;
                        int trafficY = trafficCars[traffic * 3 + 1] >> 16;

                        // The sensing box is the traffic sprite's frame size widened by 120 px on
                        // each side.
                        int right = trafficX + (sprites[spriteIndex].getFrameWidth(frame) >> 1) + 120;
                        int left = trafficX - (sprites[spriteIndex].getFrameWidth(frame) >> 1) - 120;
                        int bottom = trafficY + (sprites[spriteIndex].getFrameHeight(frame) >> 1) + 120;
                        int top = trafficY - (sprites[spriteIndex].getFrameHeight(frame) >> 1) - 120;

                        //prueba 8 puntos delante del rival
                        for(int probe = 0; probe < 8; probe++) {

//CAMBIO DE DIRECCION
                            int offset = (direction << 4) + (probe << 1);
                            int probeX = rivalX + Mid.probeOffsets[offset];
                            int probeY = rivalY + Mid.probeOffsets[offset + 1];

                            if(probeX >= left && probeX <= right && probeY >= top && probeY <= bottom && collided == 0) {
                                System.out.println("Rival direction = " + direction);
                                System.out.println("Traffic direction = " + trafficDir);
                                if(trafficDir == 0 && (direction == 0 || direction == 11 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 0 && (direction == 6 || direction == 7 || direction == 5) && probeY < trafficY
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 0 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 11 || direction == 0 || direction == 1 || direction == 2) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 6 || direction == 7) && probeY < trafficY && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && direction == 4 && probeY < trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 2 || direction == 3 || direction == 4 || direction == 5) && probeX < trafficX
                                        && trafficX - probeX < 100 && abs(probeY - trafficY) < 50) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 10 || direction == 9 || direction == 8 || direction == 7) && probeX > trafficX
                                        && probeX - trafficX < 100 && abs(trafficY - probeY) < 50) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 0 || direction == 6) && abs(probeX - trafficX) < 50
                                        && abs(trafficY - probeY) < 100) {
                                    if(direction == 0 && probeY > trafficY) {
                                        direction = 11;
                                    } else if(direction == 6 && probeY < trafficY) {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 10 || direction == 11 || direction == 0 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 6 || direction == 7 || direction == 8) && probeY < trafficY && probeX > trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && direction == 5 && probeY < trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 0 || direction == 11 || direction == 10) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 6 || direction == 7 || direction == 8 || direction == 5) && probeY < trafficY
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 10 || direction == 11 || direction == 0 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 6 || direction == 7 || direction == 8) && probeY < trafficY && probeX < trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    } else if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && direction == 5 && probeY < trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 1 || direction == 2 || direction == 3 || direction == 4) && probeX < trafficX
                                        && trafficX - probeX < 100 && abs(probeY - trafficY) < 50) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 11 || direction == 10 || direction == 9 || direction == 8) && probeX > trafficX
                                        && probeX - trafficX < 100 && abs(trafficY - probeY) < 50) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 0 || direction == 6) && abs(probeX - trafficX) < 50
                                        && abs(trafficY - probeY) < 100) {
                                    if(direction == 0 && probeY > trafficY) {
                                        direction = 1;
                                    } else if(direction == 6 && probeY < trafficY) {
                                        direction = 5;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 11 || direction == 0 || direction == 1 || direction == 2) && probeY > trafficY
                                        && probeX > trafficX && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 6 || direction == 7 || direction == 8) && probeY < trafficY && probeX > trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX < trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX > trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && direction == 5 && probeY < trafficY && probeX > trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                }
                            }

                           //rango
                           right = trafficX + (sprites[spriteIndex].getFrameWidth(frame) >> 1) + 2;
                           left = trafficX - (sprites[spriteIndex].getFrameWidth(frame) >> 1) - 2;
                           bottom = trafficY + (sprites[spriteIndex].getFrameHeight(frame) >> 1) + 2;
                           top = trafficY - (sprites[spriteIndex].getFrameHeight(frame) >> 1) - 2;

                            //direccion del objetivo
                           int hitOffset = (direction << 4) + (probe << 1);
                           int hitX = rivalX + Mid.probeOffsets[hitOffset];
                           int hitY = rivalY + Mid.probeOffsets[hitOffset + 1];

                            if(hitX >= left && hitX <= right       //si el auto choca con el trafico
                                   && hitY >= top && hitY <= bottom
                                   && collided == 0 && rivalSlowed == false) {

                                rivalSlowed = true;
                            }
                        }
                    }
                }

/***************************  Siguiente punto de control  *****************/

                int headingDir = currentHeading / 30;
                int facingOk;

                switch(directionIndex) {
                    case 0:
                        // facingOk is 0 when the heading sector lies in the range that counts as
                        // the wrong way for this checkpoint direction.
                        facingOk = headingDir > 3 && headingDir < 9 ? 0 : 1;
                        break;
                    case 1:
                        facingOk = headingDir > 5 && headingDir < 10 ? 0 : 1;
                        break;
                    case 2:
                        if(headingDir <= 6 && headingDir >= 0){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 3:
                        if(headingDir <= 8 && headingDir >= 1){
                       facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 4:
                        if(headingDir <= 9 && headingDir >=3){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 5:
                        if(headingDir <= 11 && headingDir >=4){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 6:
                        facingOk = headingDir > 0 && headingDir < 6 ? 0 : 1;
                        break;
                    case 7:
                        facingOk = headingDir > 2 && headingDir < 7 ? 0 : 1;
                        break;
                    default:
                        facingOk = 1;
                }

                //si va en sentido contrario, recorre los checkpoints al reves
                if(facingOk == 0) {
                    // Adding or subtracting 4 gives the opposite of the eight checkpoint
                    // directions.
                    if(directionIndex >= 4) {
                        directionIndex -= 4;
                    } else {
                        directionIndex += 4;
                    }

                    checkpointStep = -checkpointStep;
                    if((checkpointIndex += checkpointStep) < 0) {
                        checkpointIndex = 0;
                        directionIndex = 0;
                    } else if(checkpointIndex > 12) {
                        checkpointIndex = 12;
                        directionIndex = 2;
                    }
                }
                System.out.println("currentCheckPoint = " + checkpointIndex);
                System.out.println("inc = " + checkpointStep);


                /*****************  Persecucion al jugador  *****************/
                //Empieza a seguirme
                int following = 0;
                CarEngine.getInstance();
                // Subtracting before >> 16, because of operator precedence, turns the 16.16
                // difference into whole pixels.
                int targetX = CarEngine.position[0] - rivalPos[0] >> 16;
                CarEngine.getInstance();
                int targetY = CarEngine.position[1] - rivalPos[1] >> 16;
                rivalDistSq = targetX * targetX + targetY * targetY;

                // This is about 167 px, since 167² is about 28000. The rival follows the player
                // only if the straight path between them is not blocked.
                if(rivalDistSq < 28000){
                    System.out.println("siguiendo = TRUE");
                    //Ve si puede seguirme
                    following = 1;
                    int fromX = rivalPos[0] >> 16;
                    int fromY = rivalPos[1] >> 16;
                    CarEngine.getInstance();
                    int toX = CarEngine.position[0] >> 16;
                    CarEngine.getInstance();
                    if(isPathBlocked(fromX, fromY, toX, CarEngine.position[1] >> 16) == true){
                        following = 0;
                    }
                }


//PUNTO DE INTERVENCION DE DESPLAZAMIENTO WAYPOINT RIVAL //
                int nearX = checkpointPositions[checkpointIndex << 1] - rivalPos[0] >> 16;
                int nearY = checkpointPositions[(checkpointIndex << 1) + 1] - rivalPos[1] >> 16;
                int checkpointDistSq = nearX * nearX + nearY * nearY;

                // This threshold is about 77 px, since 77² is about 6000.
                if(checkpointDistSq < 6000) {
                    int nextDirection = getNextCheckpointDirection();

                    // When the next checkpoint direction is exactly two of the eight steps away,
                    // the car takes the one in between. From 3 to 5, or from 5 to 3, it takes 4.
                    if(directionIndex != nextDirection && Math.abs(directionIndex - nextDirection) == 2) {
                        int current = directionIndex;  //valor actual de direccion
                        int next = nextDirection;      //siguiente valor de direccion
                        int lowerDirection = current;       //variable intermediaria (auxiliar)
                        if(current > next || lowerDirection == 0 && next == 6) {
                            lowerDirection = next;    //copia el valor de direccion al auxiliar
                        }

                        directionIndex = lowerDirection + 1;
                    } else {
                        directionIndex = nextDirection;
                    }

                    // checkpointStep is the step through the checkpoints, +1 or -1 after the flip
                    // above. The index is clamped to 0..12, and directionIndex is reset at each
                    // end.
                    if((checkpointIndex += checkpointStep) < 0) {
                        checkpointIndex = 0;
                        directionIndex = 0;
                    } else if(checkpointIndex > 12) {
                        checkpointIndex = 12;
                        directionIndex = 2;
                    }
                }
                System.out.println("nextCheckpointDirection = " + directionIndex);


                System.out.println("X rival: " + Integer.toString(rivalPos[0] >> 16)  + "Y rival: " +  Integer.toString(rivalPos[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpointPositions[checkpointIndex << 1] >> 16) + "Y Checkpoint: " + Integer.toString(checkpointPositions[(checkpointIndex << 1) + 1] >> 16));
                int checkpointDx = checkpointPositions[checkpointIndex << 1] - rivalPos[0] >> 16; //distancia a siguiente Waypoint
                int checkpointDy = checkpointPositions[(checkpointIndex << 1) + 1] - rivalPos[1] >> 16;

                //si no sigue al jugador, va al siguiente Waypoint
                if(following == 0 && checkpointIndex << 1 < checkpointPositions.length) {
                    targetX = checkpointDx;
                    targetY = checkpointDy;
                }

                // This nudges dx to 1 so the slope division never divides by zero, and a
                // straight-up or straight-down target still gets a very steep slope.
                if(targetX == 0) {
                    targetX++;
                }

                // The slope is dy/dx scaled by 100000. The thresholds 26794, 100000 and 373205 are
                // tan 15°, tan 45° and tan 75° at that scale, which are the borders between the
                // twelve 30° sectors. For example, dx=10 and dy=-20 give -200000, which falls in
                // sector 1. A slope exactly on a border matches no branch, so direction keeps its
                // earlier value.
                int slope = targetY * 100000 / targetX;

                if(avoiding == 0) {
                    if(targetX > 0) {
                        if(targetY < 0) {
                            if(slope > -26794) {
                                direction = 3;
                            } else if(slope < -373205) {
                                direction = 0;
                            } else if(slope > -373205 && slope < -100000) {
                                direction = 1;
                            } else if(slope < -26794 && slope > -100000) {
                                direction = 2;
                            }
                        } else if(slope < 26794) {
                            direction = 3;
                        } else if(slope > 373205) {
                            direction = 6;
                        } else if(slope < 373205 && slope > 100000) {
                            direction = 5;
                        } else if(slope > 26794 && slope < 100000) {
                            direction = 4;
                        }
                    } else if(targetY < 0) {
                        if(slope < 26794) {
                            direction = 9;
                        } else if(slope > 373205) {
                            direction = 0;
                        } else if(slope < 373205 && slope > 100000) {
                            direction = 11;
                        } else if(slope > 26794 && slope < 100000) {
                            direction = 10;
                        }
                    } else if(slope > -26794) {
                        direction = 9;
                    } else if(slope < -373205) {
                        direction = 6;
                    } else if(slope > -373205 && slope < -100000) {
                        direction = 7;
                    } else if(slope < -26794 && slope > -100000) {
                        direction = 8;
                    }
                }

                int newDirection = direction;

                int rango = 14000;
/***************************************/
                if(rivalDistSq < 28000 && rivalDistSq > rango) {
                    // The long cast keeps the product from overflowing before << 16 turns it into
                    // 16.16 fixed point. The >> sinShift then scales the step.
                    rivalPos[0] = (int)(rivalPos[0] + ((long)rivalSpeed * sin(rivalHeading) << 16 >> sinShift));
                    rivalPos[1] = (int)(rivalPos[1] + ((long)rivalSpeed * -sin(rivalHeading + 90) << 16 >> sinShift));
                } else {
                    rivalPos[0] = (int)(rivalPos[0] + ((long)rivalSpeed * sin(newDirection * 30) << 16 >> sinShift));
                    rivalPos[1] = (int)(rivalPos[1] + ((long)rivalSpeed * -sin(newDirection * 30 + 90) << 16 >> sinShift));
                }

                if(raceState == 1) { //(jugando)
                    // The car accelerates by 32 per frame up to the level's cap and brakes by 16
                    // down to 0. Other states leave the speed unchanged.
                    rivalSpeed = Math.min(maxSpeeds[goalIndex], rivalSpeed + 32);
                } else if(raceState == 3 || raceState == 2) { //(pide frenar/salir del nivel)
                    rivalSpeed = Math.max(0, rivalSpeed - 16);  //(reduzco la velocidad)
                }


                rivalTargetHeading = newDirection * 30;

                // Adding 360 keeps the result non-negative when the delta is negative, because
                // Java's % keeps the dividend's sign. The sum stays non-negative only while
                // turnStep is at most 360.
                rivalHeading = (rivalHeading + 360 + headingDelta * CarEngine.turnStep) % 360;

                // Turning stops only when the heading lands exactly on a multiple of 30.
                if(rivalHeading == rivalTargetHeading) {
                    headingDelta = 0;
                } else {

                    // This turns the shorter way round the twelve sectors. Heading 330 (sector 11)
                    // toward 30 (sector 1) counts 2 steps forward against 10 backward, so the
                    // delta is +1.
                    if((rivalTargetHeading / 30 + 12 - rivalHeading / 30) % 12 < (rivalHeading / 30 + 12 - rivalTargetHeading / 30) % 12) {
                        headingDelta = 1;
                    } else {
                        headingDelta = -1;
                    }
                }
            }
        }


     //******************************************************************************************************
        else if(levelModes[levelIndex] == 2) { //piloto de jeep

            // The shift here is << 11 instead of the rival's << 16, so the same speed moves the
            // jeep 1/32 as far.
            rivalPos[1] = (int)((long)rivalPos[1] + (((long)rivalSpeed * -sin(rivalHeading + 90) << 11) >> sinShift));
            rivalPos[0] = (int)((long)rivalPos[0] + (((long)rivalSpeed * sin(rivalHeading) << 11) >> sinShift));
            if(raceState == 1) {
                rivalSpeed = Math.min(maxSpeeds[goalIndex], rivalSpeed + 32);
            } else if(raceState == 3 || raceState == 2) {
                rivalSpeed = Math.max(0, rivalSpeed - 16);
            }

            if((rivalHeading = (rivalHeading + 360 + headingDelta * CarEngine.turnStep) % 360) == rivalTargetHeading) {
                headingDelta = 0;
            }

            int playerX = rivalPos[0] >> 16;
            int playerY = rivalPos[1] >> 16;

            // Tiles are 384 px squares. The index wraps in both axes by the track size and is
            // row-major with mapColumns per row.
            short tile = tileMap[(playerY / 384 % mapRows[trackIndex]) * mapColumns[trackIndex] + playerX / 384 % mapColumns[trackIndex]];
            // This is the 48 px sub-cell inside the 384 px tile, one of 8×8. Pixel (1000, 500)
            // gives row 10%8=2 and column 20%8=4, so cell 20.
            int cell = ((playerY / 48 % 8) << 3) + playerX / 48 % 8;
            // Each tile object is 7 bytes. Bytes 0-1 are x, bytes 2-3 are y, the low nibble of
            // byte 4 is the type and its high nibble a level, and byte 6 holds extra data.
            int objectCount = tileObjects[tile].length / 7;
            boolean turned = false;

            for(int obj = 0; obj < objectCount; ++obj) {
                int objX;
                int objY;
                // Type 2 sets a new target heading. Only the first one whose cell matches is used
                // each frame.
                if((tileObjects[tile][obj * 7 + 4] & 15) == 2 && turned == false) {
                    // The high byte is taken signed and the low byte made unsigned by (b+256)%256.
                    // The bytes 1 and -112 give 256 + 144 = 400.
                    objX = (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                    objY = (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                    if(cell == ((objY / 48 % 8) << 3) + objX / 48 % 8) {
                        // The stored code is in half-right-angle units, so 3 gives 3*90>>1 = 135
                        // degrees.
                        int targetHeading = rivalTargetHeading = tileObjects[tile][obj * 7 + 6] * 90 >> 1;
                        int current = rivalHeading;
                        // This handles wraparound. Heading 350 toward 0 is treated as toward 360,
                        // giving delta +1. Heading 0 toward 270 is treated as 360 toward 270,
                        // giving delta -1.
                        if(targetHeading == 0 && current > 180) {
                            targetHeading = 360;
                        } else if(current == 0 && targetHeading == 270) {
                            current = 360;
                        }

                        if(current != targetHeading) {
                            // The result is only the sign, +1 or -1. The turn rate itself comes
                            // from CarEngine.turnStep.
                            headingDelta = (targetHeading - current) / abs(targetHeading - current);
                        }

                        turned = true;
                    }
                } else if((tileObjects[tile][obj * 7 + 4] & 15) == 5) {
                    //LLEGO A LA META MEDIANTE COLISION
                    if(((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex && (tileObjects[tile][obj * 7 + 6] & 1) == 1 && raceState == 1) {
                        objX = (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                        objY = (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                        if(cell == ((objY / 48 % 8) << 3) + objX / 48 % 8) {
                            finished = false;
                            setRoute(TrackData.lossRoutes[levelIndex]);
                            loseLevel();
                        }
                    }
                }
            }
        }
    }

  // ----------------------------------------------------------------------
  //  HUD drawing and overlays
  // ----------------------------------------------------------------------

  private void drawPanels(Graphics g, int phase) {
    int introMessageIndex = 0;
    // Resets the clip, since the slide-in step below narrows it.
    g.setClip(0, 0, (176), (220));

    g.setColor(0xFF000000);
    g.fillRect(0, 0, (176), (220));

    // Slides the current page in over the previous one.
    if (cinematicFrames != null && cinematicFrames[introStage] != null) {
      if (introStage > 0) {
        g.drawImage(cinematicFrames[introStage - 1], screenOffsetX, (2), Graphics.TOP | Graphics.LEFT);
      }

      // The clip widens by 17 pixels a frame through screenOffsetX, so the new page is revealed
      // from its left edge over the previous page.
      g.setClip(((176) - cinematicFrames[introStage].getWidth()) >> 1, 0,
          screenOffsetX, (220));

      g.drawImage(cinematicFrames[introStage],
                  ((176) - cinematicFrames[introStage].getWidth()) >> 1, (2),
                  Graphics.TOP | Graphics.LEFT);
      screenOffsetX += (17);
    }

    if (phase == 2) {
      if (introStage == 2) {
        shipSprite.drawSimpleAnimation(g, 0, gameTime, (132), shipOffset + 2 + (10), true);
        g.fillRect(0, 0, (176), (2));
        g.fillRect(0, (2) + cinematicFrames[introStage].getHeight(), (176), (220));
        g.drawImage(cinematicFrames[3], (84), (23), Graphics.TOP | Graphics.LEFT);
        ++shipOffset;
      }
    } else if (phase == 1 && introStage == 0) {
      shipSprite.drawSimpleAnimation(g, 0, gameTime, (132), (55 - shipOffset), true);
      g.fillRect(0, 0, (176), (2));
      g.fillRect(0, (2) + cinematicFrames[introStage].getHeight(), (176), (220));
      g.drawImage(cinematicFrames[3], (84), (23), Graphics.TOP | Graphics.LEFT);
      shipOffset += 2;
    }

    g.setClip(0, 0, (176), (220));

    // Left corner label is always drawn; the right one only while a later page exists.
    fontWide.drawString(g, labels[55], 2, (212), (6));
    if (introStage < 2) {
      fontWide.drawString(g,
                labels[56], (174),
                (212), (10));
    }

    switch (phase) {
        case 0: {
            // Phase texts start at 70; phase 2 uses 73 and phase 1 uses 76, and introStage is
            // added, so each phase owns three consecutive pages.
            introMessageIndex = 35 << 1;
            break;
        }

        case 1: {
            introMessageIndex = (35 << 1) + 6;
            break;
        }

        case 2: {
            introMessageIndex = (35 << 1) + 3;
            break;
        }
    }

    int textIndex = introMessageIndex + introStage;
    short[][] lines = fontWide.wrapText(labels[textIndex].toCharArray(), 176);
    fontWide.drawWrapped(g, labels[textIndex].toCharArray(), 0, (110), (176), (110), 3, lines);
  }


  // ----------------------------------------------------------------------
  //  Utilities
  // ----------------------------------------------------------------------

  /** Formats an int with leading zeros to the given number of digits. */
  private static String formatNumber(int value, int digitCount) {
    int factor = 1;
    for (int i = 1; i < digitCount; ++i) {
      factor *= 10;
    }

    String result = "";

    for (;
         factor > 1; factor /= 10) {
      // Emits one digit per power of ten, e.g. (42, 4) gives "0", "0", "4" and then "2", so
      // "0042". A value wider than digitCount keeps all its extra digits in the first group, and
      // digitCount of 1 or less returns the plain value.
      result = result + (value / factor);
      value %= factor;
    }

    result = result + value;

    return result;
  }


  /**
   * Draws a square of the given size at the radar centre offset by (dx, dy),
   * clamping the offset to a length of 16 pixels using an integer square root.
   */
  private static void drawDot(Graphics g, int dx, int dy, int radius, int size) {
    int lengthSquared = dx * dx + dy * dy;
    // Only offsets longer than 16 pixels are rescaled; 256 is 16 squared.
    if (lengthSquared > 256) {
      long remainder = lengthSquared;
      long result = 0L;
      for (long bitPos = 0x8000L, shiftAmount = 15L; bitPos > 0L;
              bitPos >>= 1, --shiftAmount) {
        // Setting bit b on root r raises the square by b(2r + b), which is (2r + b) shifted left
        // by log2(b); the bit stays only if the remainder can absorb it.
        long candidate = (result << 1) + bitPos << shiftAmount;
        if (remainder >= candidate) {
          result += bitPos;
          remainder -= candidate;
        }

      }

      int len = (int) result;
      // Scales to length 16 with truncation, e.g. (30, 40) has root 50 and becomes (9, 12).
      dx = (dx << 4) / len;
      dy = (dy << 4) / len;
    }

    int baseX = Mid.radarCenter[0] + dx;
    int baseY = Mid.radarCenter[1] + dy;

    g.fillRect(baseX - size / 2, baseY - size / 2, size, size);
  }

  private void drawOverlay(Graphics g) {
    if (messageState == 1) {
      if (messageStyle == 0) {
        Math.min(0, 94 - 94 * dialogTimer / 5);
      } else {
        Math.max(176, 176 + 94 * (dialogTimer - 5) / 5);
      }
    }

    if (messageState == 2 && currentMessage != null) {
      for (int x = 0; x < (176); x += blankImage.getWidth()) {
        g.drawImage(blankImage, x, (220), Graphics.BOTTOM | Graphics.LEFT);
      }

      fontWide.drawString(g, labels[55], 2, (212), (6));
      // The right label is shown only while the current racer has dialog lines left.
      if (currentRoute != -1
          && lineIndex < TrackData.routeTable[currentRoute].length) {
        fontWide.drawString(g, labels[56], (174),
                  (212), (10));
      }

      g.setColor(16750950);
      g.fillRect(Mid.dialogX[activeSlot], Mid.dialogY[activeSlot],
                 Mid.dialogWidth[activeSlot], Mid.dialogHeight[activeSlot]);
      // A black strip just above the dialog box holds the speaker name.
      int labelY = Mid.dialogY[activeSlot] - titleFont.lineHeight - 2;
      g.setColor(0);
      g.fillRect(0, labelY, (176), titleFont.lineHeight + 2);
      titleFont.drawString(g, characterNames[characterIndex[speakerIndex]], 88,
                  labelY + 1, 17);
      int boxX = Mid.dialogX[activeSlot];
      int boxY = Mid.dialogY[activeSlot];
      short[][] lines = fontWide
                        .wrapText(currentMessage.toCharArray(), Mid.dialogWidth[activeSlot]);
      fontWide.drawWrapped(g, currentMessage.toCharArray(), boxX, boxY,
                Mid.dialogWidth[activeSlot], Mid.dialogHeight[activeSlot], 3, lines);
    }

  }

  /** Returns whether the rectangle (x, y, width, height) overlaps the 176x220 view at (viewX, viewY). */
  private static boolean isVisible(int viewX, int viewY, int viewWidth, int viewHeight, int x, int y, int width, int height) {
    // Touching edges count as visible because the comparisons are inclusive.
    return y + height >= viewY && y <= viewY + (220) && x + width >= viewX && x <= viewX + (176);
  }

  /**
   * Looks for a type-2 object in the map tile holding the current waypoint that
   * lies close to the player, and returns its attribute; returns 1 if none.
   */
  private static int getNextCheckpointDirection() {
    // Positions are 16.16 fixed point, so the shift keeps whole pixels.
    int rivalX = rivalPos[0] >> 16;
    int rivalY = rivalPos[1] >> 16;
    int wx = checkpointPositions[checkpointIndex << 1] >> 16;
    int wy = checkpointPositions[(checkpointIndex << 1) + 1] >> 16;
    int gridCol = wx / 384 % mapColumns[trackIndex];
    int gridRow = wy / 384 % mapRows[trackIndex];

    short tile = tileMap[gridRow * mapColumns[trackIndex] + gridCol];

    // Objects are 7-byte records: x as high and low byte, y as high and low byte, type in the low
    // nibble of byte 4, and two values packed in byte 6.
    int cnt = tileObjects[tile].length / 7;
    for (int i = 0; i < cnt; ++i) {
      if ((tileObjects[tile][i * 7 + 4] & 0xF) == 2) {
        int markerX = (tileObjects[tile][i * 7] << 8)
                 + (tileObjects[tile][i * 7 + 1] + 256) % 256
                 + gridCol * 384;
        int markerY = (tileObjects[tile][i * 7 + 2] << 8)
                 + (tileObjects[tile][i * 7 + 3] + 256) % 256
                 + gridRow * 384;
        // Squared distance under 48000 means about 219 pixels.
        if ((rivalX - markerX) * (rivalX - markerX) + (rivalY - markerY) * (rivalY - markerY) < 48000) {
          if (checkpointStep > 0) {
            return tileObjects[tile][i * 7 + 6] & 0xF;
          }
          // The mask removes the sign bits that the shift copies from a negative byte.
          return tileObjects[tile][i * 7 + 6] >> 4 & 0xF;
        }
      }
    }
    return 1;
  }

    /**
     * Checks trigger zones, map objects and other cars against the 8 probe points of the given
     * pose. Returns 5 after a blocking hit, otherwise 0. It may advance checkpoints, score and the
     * level as side effects.
     */
    private int handleCollisions(int pose) {
        int hit = 0;
        CarEngine.getInstance();
        final int playerX = CarEngine.position[0] >> 16;
        CarEngine.getInstance();
        final int playerY = CarEngine.position[1] >> 16;
        final int tileX = playerX / 384 % mapColumns[trackIndex];
        final int tileY = playerY / 384 % mapRows[trackIndex];
        // Each 384-pixel tile is an 8 x 8 grid of 48-pixel cells. This is the car's cell index
        // within its tile, 0..63.
        final int subCell = ((playerY / 48) % 8 << 3) + (playerX / 48) % 8;
        final short tile = tileMap[(tileY * mapColumns[trackIndex]) + tileX];
        final int[] order = {0, 2, 1};
        // tileObjects rows hold 7-byte records: x high and low byte, y high and low byte, type in
        // the low nibble and level in the high nibble of byte 4, a checkpoint or frame byte, and a
        // flag byte.
        final int objectCount = tileObjects[tile].length / 7;
        int triggered = 0;
        if (levelModes[levelIndex] != 2) {
            // Only the first zone entered in a call is handled.
            for (int slot = 0; slot < zoneCount && triggered == 0; slot++) {
                offsetY = playerY - spawnTable[(slot << 2) + 1];
                sectorType = spawnTable[(slot << 2) + 2] & 0xf;
                facing = spawnTable[(slot << 2) + 3];
                offsetX = 0;
                switch (facing) {
                    case 0:
                        // Each spawn entry is 4 ints: x, y, flags and facing. The zone is 96
                        // pixels along the edge and 12 pixels deep, with both bounds exclusive.
                        if (playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 12 + 1) && playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 96)) {
                            offsetX = playerX - spawnTable[slot << 2];
                            offsetY -= 60;
                            sectorIndex = slot;
                            countdownTicks = timeLeft;
                            triggered = 1;
                            setRaceState((byte) 5, gameTime);
                        }
                        break;
                    case 1:
                        if (playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 12 + 1) && playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 96)) {
                            offsetX += 60;
                            offsetY = playerY - spawnTable[(slot << 2) + 1];
                            sectorIndex = slot;
                            countdownTicks = timeLeft;
                            triggered = 1;
                            setRaceState((byte) 5, gameTime);
                        }
                        break;
                    case 2:
                        if (playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 12 + 1) && playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 96)) {
                            offsetX = playerX - spawnTable[slot << 2];
                            offsetY += 60;
                            sectorIndex = slot;
                            countdownTicks = timeLeft;
                            triggered = 1;
                            setRaceState((byte) 5, gameTime);
                        }
                        break;
                    case 3:
                        if (playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 12 + 1) && playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 96)) {
                            offsetX -= 60;
                            offsetY = playerY - spawnTable[(slot << 2) + 1];
                            sectorIndex = slot;
                            countdownTicks = timeLeft;
                            triggered = 1;
                            setRaceState((byte) 5, gameTime);
                        }
                        break;
                }
            }
        }

        for (int obj = 0; obj < objectCount; obj++) {
            // A gate counts only when its checkpoint byte equals the running checkpoint, so gates
            // must be passed in order.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 5 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) == levelIndex && tileObjects[tile][(obj * 7) + 5] == checkpoint && levelModes[levelIndex] == 2 && raceState == 1) {
                // The low byte is signed, so adding 256 and taking the remainder gives 0..255; an
                // x of 1 and -128 decodes to 256 + 128 = 384.
                final int objX = (tileObjects[tile][(obj * 7)] << 8) + (tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = (tileObjects[tile][(obj * 7) + 2] << 8) + (tileObjects[tile][(obj * 7) + 3] + 256) % 256;
                final int objCell = ((objY / 48) % 8 << 3) + (objX / 48) % 8;
                int hitFlag = 0;
                if ((tileObjects[tile][(obj * 7) + 6] & 0x10) != 0) {
                    for (int k = 0; k < 8 && hitFlag == 0; k++) {
                        // probeOffsets holds 8 (x, y) pairs per pose, so a pose takes 16 ints.
                        int probeX = playerX + Mid.probeOffsets[(pose << 4) + (k << 1)];
                        final int laneX = (probeX / 12) % 4;
                        // A probe counts only in the middle two of the four 12-pixel lanes of a
                        // 48-pixel cell (lane 1 or 2, pixels 12 to 35), and only while the car's
                        // cell equals the object's cell.
                        hitFlag = (subCell == objCell && laneX / 2 != laneX % 2) ? 1 : 0;

                    }
                } else {
                    for (int k = 0; k < 8 && hitFlag == 0; k++) {
                        final int probeY = playerY + Mid.probeOffsets[(pose << 4) + (k << 1) + 1];
                        final int laneY = (probeY / 12) % 4;
                        hitFlag = (subCell == objCell && laneY / 2 != laneY % 2) ? 1 : 0;
                    }
                }
                if (hitFlag != 0) {
                    checkpoint++;
                    // Reaching the goal count finishes the level, and the reward for the current
                    // car is added.
                    if (checkpoint == collectGoals[goalIndex]) {
                        CarEngine.getInstance();
                        CarEngine.triggerEvent(3, 0);
                        bonusScore += levelRewards[goalIndex];
                        System.out.println("current score = " + bonusScore);
                        winLevel();

                    } else {
                        CarEngine.getInstance();
                        CarEngine.triggerEvent(2, 0);


                    }
                }
            }
            // In kind 4, a flagged gate ends the level at once, whatever the checkpoint count.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 5 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) == levelIndex && levelModes[levelIndex] == 4 && raceState == 1 && (tileObjects[tile][(obj * 7) + 6] & 0x1) == 1) {
                final int objX = (tileObjects[tile][(obj * 7)] << 8) + (tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = (tileObjects[tile][(obj * 7) + 2] << 8) + (tileObjects[tile][(obj * 7) + 3] + 256) % 256;
                final int objCell = ((objY / 48) % 8 << 3) + (objX / 48) % 8;
                int hitFlag = 0;
                if ((tileObjects[tile][(obj * 7) + 6] & 0x10) != 0) {
                    for (int k = 0; k < 8 && hitFlag == 0; k++) {
                        int probeX = playerX + Mid.probeOffsets[(pose << 4) + (k << 1)];
                        final int laneX = (probeX / 12) % 4;
                        hitFlag = (subCell == objCell && laneX / 2 != laneX % 2) ? 1 : 0;
                    }
                } else {
                    for (int k = 0; k < 8 && hitFlag == 0; k++) {
                        final int probeY = playerY + Mid.probeOffsets[(pose << 4) + (k << 1) + 1];
                        final int laneY = (probeY / 12) % 4;
                        hitFlag = (subCell == objCell && laneY / 2 != laneY % 2) ? 1 : 0;
                    }
                }
                if (hitFlag != 0) {

                    CarEngine.getInstance();
                    CarEngine.triggerEvent(3, 0);
                    bonusScore += levelRewards[goalIndex];
                    System.out.println("current score = " + bonusScore);
                    winLevel();
                }
            }
            // Obstacles apply on every level up to the one in their high nibble.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 4 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) >= levelIndex && raceState == 1) {
                // Unlike the gate records, these coordinates are made world-relative by adding the
                // tile origin, because they are compared with probe positions directly.
                final int objX = tileX * 384 + (tileObjects[tile][(obj * 7)] << 8) + (tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = tileY * 384 + (tileObjects[tile][(obj * 7) + 2] << 8) + (tileObjects[tile][(obj * 7) + 3] + 256) % 256;
                final int objFrame = tileObjects[tile][(obj * 7) + 5] & 0x7f;
                final int maxX = objX + (obstacleSprite.getFrameWidth(objFrame) >> 1);
                final int minX = objX - (obstacleSprite.getFrameWidth(objFrame) >> 1);
                final int maxY = objY + (obstacleSprite.getFrameHeight(objFrame) >> 1);
                final int minY = objY - (obstacleSprite.getFrameHeight(objFrame) >> 1);
                for (int k = 0; k < 8 && hit != 5; k++) {
                    int pIdx = (pose << 4) + (k << 1);
                    int probeX = playerX + Mid.probeOffsets[pIdx];
                    int probeY = playerY + Mid.probeOffsets[pIdx+1];
                    if (probeX >= minX && probeX <= maxX && probeY >= minY && probeY <= maxY) {
                        byte collisionType;
                        // Type 1 only slows the car and leaves hit unset, so it can fire once per
                        // overlapping probe in the same call.
                        if ((collisionType = tileObjects[tile][(obj * 7) + 5]) != 1) {
                            hit = 5;
                            CarEngine.getInstance();
                            // Reversing, the hit is at the rear centre probe (5), so the push goes forwards.
                            CarEngine.triggerEvent(1, CarEngine.getSpeed() < 0 ? order[1] + 3 : order[1]);
                            CarEngine.getInstance();
                            CarEngine.addSpeed(-100);
                            CarEngine.getInstance();
                            CarEngine.applySpeed();
                        } else {
                            CarEngine.getInstance();
                            CarEngine.setParam(0, 8);
                            CarEngine.getInstance();
                            CarEngine.addSpeed(-50);
                            CarEngine.getInstance();
                            CarEngine.applySpeed();
                        }
                    }
                }
            } else if ((tileObjects[tile][obj * 7 + 4] & 15) == 6 && ((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex && (tileObjects[tile][obj * 7 + 5] == checkpoint) && levelModes[levelIndex] == 3 && raceState == 1) {
                int objX = ((tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256);
                int objY = ((tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256);
                int objCell = (((objY / 48) % 8) << 3) + ((objX / 48) % 8);
                int hitFlag = 0;
                for (int k = 0; k < 8 && hitFlag == 0; k++) {
                    int idx = ((pose << 4) + (k << 1));
                    final int probeX = playerX + Mid.probeOffsets[idx];
                    final int probeY = playerY + Mid.probeOffsets[idx + 1];

                    int laneX = (probeX / 12) % 4;
                    hitFlag = ((subCell == objCell && (laneX / 2) != laneX % 2) ? 1 : 0);

                    if (hitFlag == 0) {
                        int laneY = (probeY / 12) % 4;
                        hitFlag = ((subCell == objCell && (laneY / 2) != laneY % 2) ? 1 : 0);
                    }

                    CarEngine.getInstance();
                    // the gate only counts while the car is reversing through it
                    if ((carSpeed = CarEngine.getSpeed()) < 0 && hitFlag != 0) {
                        carSpeed = 0;
                        playSoundThrottled(pickupSound, 0);

                        if (levelIndex == 3) {
                            if (checkpoint == 0) {
                                setRoute(14);
                            } else if (checkpoint == 1) {
                                setRoute(15);
                            } else if (checkpoint == 2) {
                                setRoute(16);
                            }
                        } else if (levelIndex == 6) {
                            if (bossState == -1) {
                                if (!bossHit) {
                                    bossState = -2;
                                }


                            }
                        } else if (levelIndex == 0) {
                            if (checkpoint == 0) {
                                setRoute(7);
                            }

                        }

                        // hitFlag stays set only for a reversing overlap, which ends the probe
                        // loop. Any other probe result is cleared so the loop keeps going.
                        hitFlag = 1;
                    } else {
                        hitFlag = 0;
                    }
                }
                // On level 6 the gate also counts whenever bossState has changed since the
                // last call.
                if (levelIndex == 6) {
                    if (previousBossState != bossState) {
                        hitFlag = 1;
                        previousBossState = -1;
                    }
                    previousBossState = bossState;
                }
                if (hitFlag != 0) {
                    if (levelIndex != 6) {
                        checkpoint++;
                        if (checkpoint == collectGoalsAlt[goalIndex]) {
                            CarEngine.getInstance();
                            CarEngine.triggerEvent(3, 0);
                            bonusScore += levelRewards[goalIndex];
                            System.out.println("current score = " + bonusScore);
                            winLevel();
                        } else {
                            if (levelIndex == 6) {
                                if (bossState == -1) {
                                    CarEngine.getInstance();
                                    CarEngine.triggerEvent(2, 0);
                                }
                            } else {
                                CarEngine.getInstance();
                                CarEngine.triggerEvent(2, 0);
                            }
                        }
                    } else {
                        // On level 6 progress is made only while bossState is -1.
                        if (bossState == -1) {
                            if (checkpoint == 0) {
                                setRoute(26);
                            } else if (checkpoint == 1 || checkpoint == 2 || checkpoint == 3) {
                                setRoute(27);
                            }

                            checkpoint++;
                            actionCount++;
                            if (checkpoint == collectGoalsAlt[goalIndex]) {
                                CarEngine.getInstance();
                                CarEngine.triggerEvent(3, 0);
                                bonusScore += levelRewards[goalIndex];
                                System.out.println("current score = " + bonusScore);
                                winLevel();
                            }

                        }
                    }
                }
            }
        }
        // Other cars are tested only if no obstacle already blocked the car this call.
        if (hit != 5) {
            CarEngine.getInstance();
            if (!CarEngine.isInvulnerable()) {
                if (levelModes[levelIndex] != 2) {
                    for (int slot = 0; slot < 15; slot++) {
                        // 15 slots of 3 ints: x, y in 16.16 fixed point, then a code. A code of -1
                        // marks an empty slot.
                        if (trafficCars[slot * 3 + 2] == -1) {
                            continue;
                        }
                        int spriteIdx = (trafficCars[slot * 3 + 2] >> 8) & 3;
                        int frameIdx = trafficCars[slot * 3 + 2]&7;
                        // Frames 5..7 reuse frames 3..1, so only frames 0..4 are read from the
                        // sprite.
                        if ((trafficCars[slot * 3 + 2]&7) > 4) {
                            frameIdx = 8 - (trafficCars[slot * 3 + 2]&7);
                        }
                        int trafficX = trafficCars[slot * 3] >> 16;
                        int trafficY = trafficCars[slot * 3 + 1] >> 16;
                        // The box is shrunk by 2 pixels on each side.
                        int maxX = trafficX + (sprites[spriteIdx].getFrameWidth(frameIdx) >> 1) - 2;
                        int minX = trafficX - (sprites[spriteIdx].getFrameWidth(frameIdx) >> 1) + 2;
                        int maxY = trafficY + (sprites[spriteIdx].getFrameHeight(frameIdx) >> 1) - 2;
                        int minY = trafficY - (sprites[spriteIdx].getFrameHeight(frameIdx) >> 1) + 2;
                        for (int k = 0; k < 8 && hit != 5; k++) {
                            int pIdx = (pose << 4) + (k << 1);
                            int probeX = playerX + Mid.probeOffsets[pIdx];
                            int probeY = playerY + Mid.probeOffsets[pIdx+1];
                            if (probeX >= minX && probeX <= maxX && probeY >= minY && probeY <= maxY && collided == 0) {
                                hit = 5;
                                CarEngine.getInstance();
                                CarEngine.triggerEvent(1, k);
                            }
                        }
                    }
                }
                if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                    // Gives a phase of 0..11. hitBoxes holds 4 offsets per phase: min x, min y,
                    // max x, max y.
                    int phase = ((rivalHeading / CarEngine.angleStep + 1) % 24) >> 1;
                    int baseX = rivalPos[0] >> 16;
                    int baseY = rivalPos[1] >> 16;
                    int minX = baseX + CarEngine.getInstance().hitBoxes[phase << 2];
                    int maxX = baseX + CarEngine.getInstance().hitBoxes[(phase << 2) + 2];
                    int minY = baseY + CarEngine.getInstance().hitBoxes[(phase << 2) + 1];
                    int maxY = baseY + CarEngine.getInstance().hitBoxes[(phase << 2) + 3];
                    for (int k = 0; k < 8 && hit != 5; k++) {
                        int pIdx = (pose << 4) + (k << 1);
                        int probeX = playerX + Mid.probeOffsets[pIdx];
                        int probeY = playerY + Mid.probeOffsets[pIdx+1];
                        if (probeX >= minX && probeX <= maxX && probeY >= minY && probeY <= maxY) {
                            hit = 5;
                            CarEngine.getInstance();
                            CarEngine.triggerEvent(1, k);
                            if (!rivalSlowed) {
                                rivalSlowed = true;
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

    // moves the camera towards a point ahead of the car, by at most 12 pixels per call unless snapped
    private static void updateCamera(boolean snap) {
        CarEngine.getInstance();
        final int speedFactor = (CarEngine.getSpeed() * 100) / 256;
        final int dx = (int) ((speedFactor * 45 * sin(CarEngine.getInstance().getAngle())) >> sinShift) / 100;
        final int dy = (int) ((speedFactor * 45 * -sin(CarEngine.getInstance().getAngle() + 90)) >> sinShift) / 100;
        // Saves the camera position before it moves. updateBackground uses the saved value to find
        // the strips that scrolled into view.
        previousCameraPos[0] = cameraPos[0];
        previousCameraPos[1] = cameraPos[1];
        CarEngine.getInstance();
        // Places the car 90 pixels (half the 180-pixel view) in from the edge, shifted by the
        // look-ahead, and keeps the origin inside 0..cameraMaxX.
        cameraTarget[0] = Math.min(cameraMaxX[trackIndex], Math.max(0, CarEngine.position[0] - ((90 - dx) << 16)));
        CarEngine.getInstance();
        cameraTarget[1] = Math.min(cameraMaxY[trackIndex], Math.max(0, CarEngine.position[1] - ((90 - dy) << 16)));
        if (snap) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
            return;
        }
        if (cameraTarget[0] != cameraPos[0]) {
            // 786432 is 12 << 16. So a step of at most 12 pixels can cross only one 12-pixel
            // background column or row.
            cameraPos[0] += Math.max(-786432, Math.min(786432, cameraTarget[0] - cameraPos[0]));
        }
        if (cameraTarget[1] != cameraPos[1]) {
            cameraPos[1] += Math.max(-786432, Math.min(786432, cameraTarget[1] - cameraPos[1]));
        }
    }

    // layer 0: ground tile, 1: overlay tile, 2: ground attribute, 3: overlay attribute
    private static short sampleTile(int x, int y, int layer) {
        // Negative coordinates read row or column 0. Coordinates past the map wrap around by the
        // modulo.
        int clampX = Math.max(0, x);
        int clampY = Math.max(0, y);
        int tile = (clampY / 384 % mapRows[trackIndex]) * mapColumns[trackIndex] + (clampX / 384) % mapColumns[trackIndex];
        // For x = 400, y = 50: cell (1 << 3) + 0 = 8, and sub-cell (0 << 2) + 1 = 1 of the 4 x 4
        // grid of 12-pixel squares.
        int subCell = ((clampY / 48) % 8 << 3) + (clampX / 48) % 8;
        int sub = ((clampY / 12) % 4 << 2) + (clampX / 12) % 4;
        if (layer == 0) {
            // Only the low 9 bits of each stored entry are an index.
            return groundChunks[groundBlocks[tileMap[tile]&511][subCell]&511][sub];
        }
        if (layer == 1) {
            short value = 0;
            int overlayRow;
            int heightRow;
            // A zero entry means no overlay; otherwise the entry is the row index plus one.
            if ((overlayMap[tile]&511) != 0 && (overlayRow = (overlayMap[tile]&511) - 1) >= 0 && (overlayBlocks[overlayRow][subCell]&511) != 0 && (heightRow = (overlayBlocks[overlayRow][subCell]&511) - 1) >= 0) {
                value = overlayChunks[heightRow][sub];
            }
            return value;
        }
        if (layer == 2) {
            int code = groundChunks[groundBlocks[tileMap[tile]&511][subCell]&511][sub]&511;
            return tileAttributes[code];
        }
        if (layer == 3) {
            short value = 0;
            int overlayRow;
            int heightRow;
            if ((overlayMap[tile]&511) != 0 && (overlayRow = (overlayMap[tile]&511) - 1) >= 0 && (overlayBlocks[overlayRow][subCell]&511) != 0 && (heightRow = (overlayBlocks[overlayRow][subCell]&511) - 1) >= 0) {
                value = (short) (overlayChunks[heightRow][sub]&511);
            }
            // With no overlay this reads decorData[0].
            return decorData[value];
        }
        // Any other layer value returns -1.
        return -1;
    }

    private void updateBackground() {
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        // Aligns the origin to the 12-pixel background grid.
        short snapX = (short) (cameraX / 12 * 12);
        short snapY = (short) (cameraY / 12 * 12);
        if (clearBackground) {
            tileColumnCursor = 0;
            tileRowCursor = 0;
            // A full redraw of 16 x 16 cells covers 192 pixels, enough for the 180-pixel view.
            drawTiles(-1, snapX, snapY, 16, 16);
        } else {
            // only the strips that scrolled into view are redrawn
            byte dx = (byte) ((cameraX / 12) - ((previousCameraPos[0] >> 16) / 12));
            byte dy = (byte) ((cameraY / 12) - ((previousCameraPos[1] >> 16) / 12));
            // The side strips are drawn at the vertical origin before the move, and the top or
            // bottom strip covers the new rows.
            int offY = dy * 12;
            if (dx < 0) {
                drawTiles(0, cameraX, cameraY - offY, -dx, 16);
            } else if (dx > 0) {
                drawTiles(1, cameraX + 180, cameraY - offY, dx, 16);
            }
            if (dy < 0) {
                drawTiles(2, cameraX, cameraY, 16, -dy);
            } else if (dy > 0) {
                drawTiles(3, cameraX, cameraY + 180, 16, dy);
            }
        }
        // A requested full redraw lasts only one call.
        clearBackground = false;
    }

    /**
     * Renders a strip of ground and decoration tiles into the back buffer.
     */
    private void drawTiles(int direction, int originX, int originY, int numCols, int numRows) {
        short tileData = 0;
        short objectData = 0;
        if (clearBackground) {
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 177, 221);
        }
        for (int row = 0; row < numRows; row++) {
            int worldY;
            int screenRow;
            if (direction == 2) {
                worldY = Math.max(0, originY - row * 12);
                screenRow = (tileRowCursor + 15 - row) % 16;
            } else {
                worldY = (originY + row * 12) % mapHeightPx[trackIndex];
                screenRow = (tileRowCursor + row) % 16;
            }
            for (int col = 0; col < numCols; col++) {
                int worldX;
                int screenCol;
                if (direction == 0) {
                    worldX = Math.max(0, originX - col * 12);
                    screenCol = (tileColumnCursor + 15 - col) % 16;
                } else {
                    worldX = (originX + col * 12) % mapWidthPx[trackIndex];
                    screenCol = (tileColumnCursor + col) % 16;
                }
                if (groundChunks != null) {
                    tileData = sampleTile(worldX, worldY, 0);
                    objectData = sampleTile(worldX, worldY, 1);
                }
                byte transform = tileTransforms[tileData >> 9 & 0x1ff];
                int tileRow = (tileData & 0x1ff) / 16;
                int tileCol = (tileData & 0x1ff) % 16;
                backBuffer.drawRegion(groundTiles, tileCol * 12, tileRow * 12, 12, 12, transform, screenCol * 12,
                        screenRow * 12, 20);
                if ((objectData & 0x1ff) > 0) {
                    byte objectTransform = tileTransforms[objectData >> 9 & 0x1ff];
                    int objectId;
                    if ((objectId = objectData & 0x1ff) > 0) {
                        // Ids above 200 come from the second decoration sheet
                        if (objectId > 200) {
                            int sheetIndex;
                            int objectRow = ((sheetIndex = objectId - 200 - 1) & 0x1ff) / 20;
                            int objectCol = (sheetIndex & 0x1ff) % 20;
                            backBuffer.drawRegion(trackDecorTiles, objectCol * 12, objectRow * 12, 12, 12,
                                    objectTransform, screenCol * 12, screenRow * 12, 20);
                        } else {
                            int objectRow = (objectId - 1 & 0x1ff) / 20;
                            int objectCol = (objectId - 1 & 0x1ff) % 20;
                            backBuffer.drawRegion(decorTiles, objectCol * 12, objectRow * 12, 12, 12,
                                    objectTransform, screenCol * 12, screenRow * 12, 20);
                        }
                    }
                }
            }
        }
        if (direction == 0) {
            tileColumnCursor = (tileColumnCursor + 15 + 1 - numCols) % 16;
        } else {
            tileColumnCursor = (tileColumnCursor + numCols) % 16;
        }
        if (direction == 2) {
            tileRowCursor = (tileRowCursor + 15 + 1 - numRows) % 16;
            return;
        }
        tileRowCursor = (tileRowCursor + numRows) % 16;
    }

    private void drawStripes(Graphics stripesView, boolean opening, int timerOffset, int unused) {
        stripesView.setColor(-16777216);
        for (int stripe = 0; stripe < 13; stripe++) {
            if (opening) {
                int inset = Math.max(0, Math.min(7, 14 * Math.max(0, 24 - stripe - countdownTicks + timerOffset) / 12));
                stripesView.fillRect(stripe * 14 + inset, 0, 7 - inset << 1, 220);
            } else {
                int inset = 7 - Math.max(0, Math.min(7, 14 * Math.max(0, 24 - stripe - countdownTicks + timerOffset) / 12));
                stripesView.fillRect(stripe * 14 + inset, 0, 7 - inset << 1, 220);
            }
        }
    }

    private static void drawScoreScreen(Graphics gameView) {
        gameView.setColor(0);
        gameView.fillRect(0, 0, 176, 220);
        int iconFrame = 0;
        String timesPrefix = "    X ";
        if (levelIndex == 2) {
            iconFrame = 2;
        }
        scoreRenderer.drawString(gameView, labels[67], 88, 33, 17);
        if (levelModes[levelIndex] == 0) {
            bossSprite.drawFrame(gameView, iconFrame, Mid.pickupIconPos[0], Mid.pickupIconPos[1], 0);
            fontWide.drawString(gameView,
                    new StringBuffer().append(timesPrefix).append(progressGoals[levelIndex]).append(" = ")
                            .append(progressGoals[levelIndex] * 100).toString(),
                    88, 88, 17);
        } else if (levelModes[levelIndex] == 3) {
            fontWide.drawString(gameView, labels[153], 88, 66, 17);
            fontWide.drawString(gameView, String.valueOf(levelRewards[goalIndex]), 88, 88, 17);
        } else {
            fontWide.drawString(gameView, labels[68], 88, 66, 17);
            fontWide.drawString(gameView, String.valueOf(levelRewards[goalIndex]), 88, 88, 17);
        }
        fontWide.drawString(gameView, labels[69], 88, 110, 17);
        fontWide.drawString(gameView, String.valueOf(credits), 88, 132, 17);
        fontWide.drawString(gameView, labels[19], 2, 212, 6);
        if (levelIndex < 11) {
            fontWide.drawString(gameView, labels[54], 174, 212, 10);
        }
    }

    private static void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(coverImage, 88, 110, 3);
        for (int x = 0; x < 176; x += blankImage.getWidth()) {
            graphics.drawImage(blankImage, x, 165, 6);
        }
        // Blinking prompt
        if (gameTime / 320L % 2L == 0L) {
            titleFont.drawString(graphics, labels[61], 88, 165, 3);
        }
    }

    public final void keyPressed(int key) {
        keypad.press(key);
    }

    public final void keyReleased(int key) {
        keypad.release(key);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    private void handleKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                executeCommand(commandMap[selectedRow]);
                break;
            case '\u0001':
                switch (currentScreen) {
                    case 1:
                        if (stateStackTop >= 0) {
                            restoreMenuState();
                            return;
                        }
                        if (menuPage == 0) {
                            executeCommand(17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                moveSelection(1);
                return;
            case '\u0006':
            case '8':
                moveSelection(0);
                return;
            default:
                break;
        }
    }

    // Writes the given state into every even slot of the level state table
    private static void fillLevelStates(byte state) {
        for (int i = 0; i < Mid.levelStates.length / 2; i++) {
            Mid.levelStates[i << 1] = state;
        }
    }

    private void executeCommand(int command) {
        if (menuPage == 3) {
            loadLanguage(selectedRow, true);
            if (stateStackTop >= 0) {
                restoreMenuState();
                return;
            }
            changeMenuPage((byte) 4, (byte) 1);
        } else {
            switch (command) {
                case 11:
                    loadProgress();
                    if (levelIndex == 0) {
                        Profile.getInstance().stop();
                        credits = 0;
                        saveProgress();
                        fillLevelStates((byte) 1);
                        startCinematic(0);
                        break;
                    }
                    changeMenuPage((byte) 1, (byte) 5);
                    return;
                case 12:
                    changeMenuPage((byte) 2, (byte) 5);
                    return;
                case 13:
                    changeMenuPage((byte) 7, (byte) 5);
                    return;
                case 14:
                    dialogOpen = true;
                    if (Mid.buyEnabled) {
                        try {
                            if (Dialog.show(1, 1, labels[57].toCharArray(), labels[14].toCharArray(), fontWide, this,
                                    96) == 1) {
                                Mid.instance.platformRequest(Mid.buyUrl);
                                gameReady = false;
                            } else {
                                changeMenuPage((byte) 0, (byte) 17);
                            }
                        } catch (Exception ex) {
                            changeMenuPage((byte) 0, (byte) 17);
                        }
                    } else {
                        Dialog.show(0, 1, replace(labels[58], "$MGINFOURL", Mid.infoUrl).toCharArray(),
                                labels[14].toCharArray(), fontWide, this, 4);
                        changeMenuPage((byte) 0, (byte) 17);
                    }
                    dialogOpen = false;
                    return;
                case 15:
                    changeMenuPage((byte) 6, (byte) 5);
                    return;
                case 16:
                    Dialog.show(0, 1,
                            new StringBuffer().append(String.valueOf(labels[44])).append("V.").append(Mid.version)
                                    .append(String.valueOf(labels[45])).toString().toCharArray(),
                            labels[16].toCharArray(), fontWide, this, 4);
                    return;
                case 17:
                    if (Dialog.show(1, 1, labels[59].toCharArray(), labels[17].toCharArray(), titleFont, this, 96) == 1) {
                        gameReady = false;
                        return;
                    }
                    changeMenuPage((byte) 0, (byte) 17);
                    break;
                case 18:
                    if (Dialog.show(1, 1, labels[20].toCharArray(), labels[18].toCharArray(), titleFont, this, 96) == 1) {
                        levelIndex = 0;
                        credits = 0;
                        Profile.getInstance().stop();
                        startCinematic(0);
                        saveProgress();
                        fillLevelStates((byte) 1);
                    }
                    return;
                case 19:
                    fillLevelStates((byte) -1);
                    Profile.getInstance().stop();
                    loadAndStartRace();
                    return;
                case 21:
                    changeMenuPage((byte) 4, (byte) 5);
                    return;
                case 22:
                    changeMenuPage((byte) 3, (byte) 5);
                    return;
                case 23:
                    changeMenuPage((byte) 5, (byte) 5);
                    return;
                case 24:
                    if (menuPage == 4) {
                        Mid.soundEnabled = true;
                        if (currentScreen != 2) {
                            playSoundThrottled(menuMusic, 0);
                        }
                        lastTickTime = System.currentTimeMillis();
                        if (stateStackTop >= 0) {
                            restoreMenuState();
                            break;
                        }
                        releaseMenuAssets();
                        loadCover();
                        setGameState((byte) 5);
                        break;
                    }
                    if (menuPage == 5) {
                        fillLevelStates((byte) 1);
                        restoreMenuState();
                    }
                    return;
                case 25:
                    if (menuPage == 4) {
                        Mid.soundEnabled = false;
                        Profile.getInstance().stop();
                        if (stateStackTop >= 0) {
                            restoreMenuState();
                            break;
                        }
                        releaseMenuAssets();
                        loadCover();
                        setGameState((byte) 5);
                        idleStartTime = gameTime;
                        changeMenuPage((byte) 0, (byte) 17);
                        break;
                    }
                    if (menuPage == 5) {
                        fillLevelStates((byte) -1);
                        restoreMenuState();
                    }
                    return;
                case 26:
                case 27:
                    highScoreRow = 0;
                    changeMenuPage((byte) 100, (byte) 4);
                    return;
                case 30:
                    Dialog.show(0, 1, labels[34].toCharArray(), labels[30].toCharArray(), titleFont, this, 4);
                    return;
                case 31:
                    Dialog.show(0, 1, labels[43].toCharArray(), labels[31].toCharArray(), titleFont, this, 4);
                    return;
                case 32:
                    changeMenuPage((byte) 9, (byte) 4);
                    return;
                case 46:
                    Profile.getInstance().stop();
                    setRaceState(stateBeforePause, gameTime);
                    return;
                case 47:
                    Mid.soundEnabled = !Mid.soundEnabled;
                    return;
                case 48:
                    if (trackIndex != levelTrackIds[levelIndex]) {
                        clearLevelData();
                        loadLevel(levelTrackIds[levelIndex]);
                    }
                    startRace();
                    return;
                case 49:
                    if (Dialog.show(1, 0, labels[152].toCharArray(), labels[49].toCharArray(), titleFont, this, 96) == 1) {
                        saveProgress();
                        releaseAssets();
                        loadMenuAssets();
                        currentScreen = 1;
                        changeMenuPage((byte) 0, (byte) 17);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private void startRace() {
        Profile.getInstance().stop();
        shipOffset = 0;
        countdownTime = 0;
        checkpointIndex = 0;
        directionIndex = 2;
        checkpointStep = 1;
        rivalDistSq = 0;
        setRoute(-1);
        setGameState((byte) 2);
        CarEngine.resetAll();
        setRaceState((byte) 0, gameTime);
        actionCount = 0;
        clearBackground = true;
        // Start position: x, y and heading in quarter turns
        CarEngine.getInstance().place(startPositions[levelIndex * 3], startPositions[levelIndex * 3 + 1],
                startPositions[levelIndex * 3 + 2] * 90, 0);
        updateCamera(true);
        updateBackground();
        collided = 0;
        bonusScore = credits;
        if (levelModes[levelIndex] == 0) {
            trafficCount = 0;
            if (trafficCars == null) {
                trafficCars = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                trafficCars[i * 3] = 0;
                trafficCars[i * 3 + 1] = 0;
                trafficCars[i * 3 + 2] = -1;
            }
            lapCounter = 0;
            enemiesLeft = 0;
            targetIndex = -1;
            lastHitIndex = -1;
            comboMultiplier = 1;
            if (enemyPositions == null) {
                enemyPositions = new int[150];
            }
            for (int i = 0; i < 50; i++) {
                enemyPositions[i * 3] = 0;
                enemyPositions[i * 3 + 1] = 0;
                enemyPositions[i * 3 + 2] = -1;
            }
            // Collect the pickups placed for this level from the block objects
            for (int blockX = 0; blockX < mapColumns[trackIndex] && enemiesLeft < 50; blockX++) {
                for (int blockY = 0; blockY < mapRows[trackIndex] && enemiesLeft < 50; blockY++) {
                    short block = tileMap[blockY * mapColumns[trackIndex] + blockX];
                    int objects = tileObjects[block].length / 7;
                    for (int obj = 0; obj < objects && enemiesLeft < 50; obj++) {
                        if ((tileObjects[block][obj * 7 + 4] & 0xf) == 0
                                && (tileObjects[block][obj * 7 + 4] >> 4 & 0xf) == levelIndex) {
                            enemyPositions[enemiesLeft * 3] = blockX * 384 + (tileObjects[block][obj * 7] << 8)
                                    + (tileObjects[block][obj * 7 + 1] + 256) % 256 << 16;
                            enemyPositions[enemiesLeft * 3 + 1] = blockY * 384 + (tileObjects[block][obj * 7 + 2] << 8)
                                    + (tileObjects[block][obj * 7 + 3] + 256) % 256 << 16;
                            enemyPositions[enemiesLeft * 3 + 2] = (tileObjects[block][obj * 7 + 5] >> 6 & 3) + 1;
                            enemiesLeft++;
                        }
                    }
                }
            }
        } else if (levelModes[levelIndex] == 2) {
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            CarEngine.getInstance();
            rivalPos[0] = CarEngine.position[0];
            CarEngine.getInstance();
            rivalPos[1] = CarEngine.position[1];
            rivalHeading = rivalTargetHeading = CarEngine.getInstance().getAngle();
            headingDelta = 0;
            rivalPos[rivalHeading / 90 % 2] += 1572864;
            rebuildCheckpoints();
        } else if (levelModes[levelIndex] == 4) {
            trafficCount = 0;
            if (trafficCars == null) {
                trafficCars = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                trafficCars[i * 3] = 0;
                trafficCars[i * 3 + 1] = 0;
                trafficCars[i * 3 + 2] = -1;
            }
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            CarEngine.getInstance();
            rivalPos[0] = CarEngine.position[0];
            CarEngine.getInstance();
            rivalPos[1] = CarEngine.position[1];
            rivalHeading = rivalTargetHeading = CarEngine.getInstance().getAngle();
            headingDelta = 0;
            rivalPos[1 - rivalHeading / 90 % 2] -= 6291456;
            rebuildCheckpoints();
        } else if (levelModes[levelIndex] == 3) {
            trafficCount = 0;
            if (trafficCars == null) {
                trafficCars = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                trafficCars[i * 3] = 0;
                trafficCars[i * 3 + 1] = 0;
                trafficCars[i * 3 + 2] = -1;
            }
            rebuildCheckpoints();
        }
        bonusCount = 0;
        if (bonusPositions == null) {
            bonusPositions = new int[45];
        }
        for (int i = 0; i < 15; i++) {
            bonusPositions[i * 3] = 0;
            bonusPositions[i * 3 + 1] = 0;
            bonusPositions[i * 3 + 2] = -1;
        }
        playerCell = -1;
        updateTraffic();
        timeLeft = 100;
        countdownTicks = timeLeft;
        messageState = 0;
        activeSlot = 0;
        currentMessage = null;
        elapsed = 0L;
    }

    private boolean recordHighScore() {
        highScoreRow = 0;
        while (highScoreRow < Mid.highScores.length && credits <= Mid.highScores[highScoreRow]) {
            highScoreRow++;
        }
        if (highScoreRow < Mid.highScores.length) {
            for (int i = Mid.highScores.length - 2; i >= highScoreRow; i--) {
                Mid.highScores[i + 1] = Mid.highScores[i];
            }
            Mid.highScores[highScoreRow] = credits;
            Mid.saveScores();
        }
        if (highScoreRow < Mid.highScores.length) {
            return true;
        }
        return false;
    }

    public final void gameLoop() {
        keypad.reset();
        frameTime = System.currentTimeMillis();
        timeAccumulator = 0;
        gameReady = true;
        while (gameReady) {
            needsRepaint = false;
            timeAccumulator += timeSinceLastTick();
            // Логика идёт фиксированными шагами по 80 мс
            while (timeAccumulator >= 80 && gameReady) {
                needsRepaint = true;
                prevGameTime = gameTime;
                gameTime += 80L;
                elapsed += 80L;
                if (keypad != null) {
                    char key = 0;
                    while (keypad.hasPending) {
                        key = keypad.nextChar();
                        switch (keypad.state) {
                            case 0: {
                                // Набранные подряд последовательности цифр включают чит-режимы
                                for (int i = 0; i < cheatCodes.length && cheatIndex == -1; i++) {
                                    if (!cheatsUnlocked[i] && key == cheatCodes[i][0]) {
                                        cheatIndex = i;
                                        cheatProgress = 0;
                                    }
                                }
                                if (cheatIndex != -1
                                        && key == cheatCodes[cheatIndex][cheatProgress]) {
                                    cheatProgress++;
                                    if (cheatProgress == cheatCodes[cheatIndex].length) {
                                        cheatsUnlocked[cheatIndex] = true;
                                        cheatIndex = -1;
                                    }
                                } else {
                                    cheatIndex = -1;
                                }
                                switch (currentScreen) {
                                    case 0:
                                        introStep = 8;
                                        break;
                                    case 1:
                                        pressedKey = -1;
                                        handleKey(key);
                                        break;
                                    case 2: {
                                        if (raceState != 1 && raceState != 4 && key != '\u0001' && key != '5' && key != '\u0002' && key != '\u0000') {
                                            break;
                                        }

                                        if (raceState == 4) {
                                            handleKey(key);
                                        } else {
                                            switch (key) {
                                                case '\u0000':
                                                    if (messageState == 2) {
                                                        messageState = 0;
                                                        activeSlot = 0;
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (messageState == 2) {
                                                        if (currentRoute != -1 &&
                                                                lineIndex < TrackData.routeTable[currentRoute].length) {
                                                            messageState = 0;
                                                            activeSlot = 0;
                                                            setRoute(-1);
                                                        }
                                                        break;
                                                    }
                                                    if (raceState == 1) {
                                                        setRaceState((byte) 4, gameTime);
                                                        changeMenuPage((byte) 8, (byte) 1);
                                                        elapsed = 0;
                                                    }
                                                    break;
                                                case '\u0002':
                                                case '5':
                                                    if (messageState == 2) {
                                                        messageState = 0;
                                                        activeSlot = 0;
                                                        break;
                                                    }
                                                    if (raceState == 1 && messageState == 0) {
                                                        if (collided == 0) {
                                                            CarEngine.getInstance().setDrive(4);
                                                        } else if (collided == 1) {
                                                            collided = 0;
                                                            CarEngine.getInstance().setDrive(1);
                                                        }
                                                    }
                                                    break;
                                                case '\u0003':
                                                case '4':
                                                    if (raceState == 1 && collided == 0) {
                                                        CarEngine.getInstance().steer(10, -1);
                                                    }
                                                    break;
                                                case '\u0004':
                                                case '6':
                                                    if (raceState == 1 && collided == 0) {
                                                        CarEngine.getInstance().steer(10, 1);
                                                    }
                                                    break;
                                                case '0':
                                                    if (raceState == 1 && collided == 0) {
                                                        CarEngine.getInstance().setDrive(3);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        switch (key) {
                                            case '\u0000':
                                            case '\u0002':
                                            case '5':
                                                if (trackIndex != levelTrackIds[levelIndex]) {
                                                    clearLevelData();
                                                    loadLevel(levelTrackIds[levelIndex]);
                                                }
                                                startRace();
                                                break;
                                            case '\u0001':
                                                if (levelIndex < 12) {
                                                    saveProgress();
                                                }
                                                setGameState((byte) 1);
                                                releaseAssets();
                                                loadMenuAssets();
                                                changeMenuPage((byte) 0, (byte) 17);
                                                if (recordHighScore()) {
                                                    changeMenuPage((byte) 100, (byte) 4);
                                                }
                                                levelIndex = 0;
                                                credits = 0;
                                                saveProgress();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        switch (key) {
                                            case '\u0000':
                                            case '\u0002':
                                            case '5':
                                                int newLevelIndex = levelIndex + 1;
                                                levelIndex = newLevelIndex;
                                                if (newLevelIndex < 12) {
                                                    saveProgress();
                                                    if (Mid.unlockedLevels < levelIndex) {
                                                        Mid.unlockedLevels++;
                                                        Mid.saveSettings();
                                                    }
                                                    releaseAssets();
                                                    if (levelIndex == 7) {
                                                        startCinematic(2);
                                                        break;
                                                    }
                                                    loadAndStartRace();
                                                    break;
                                                } else {
                                                    releaseAssets();
                                                    setGameState((byte) 1);
                                                    startCinematic(1);
                                                    changeMenuPage((byte) 0, (byte) 17);
                                                    break;
                                                }
                                            case '\u0001':
                                                if (levelIndex < 11) {
                                                    ++levelIndex;
                                                    saveProgress();
                                                    setGameState((byte) 1);
                                                    releaseAssets();
                                                    loadMenuAssets();
                                                    changeMenuPage((byte) 0, (byte) 17);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        switch (key) {
                                            case '\u0000':
                                            case '\u0002':
                                            case '5':
                                                setGameState((byte) 1);
                                                coverImage = null;
                                                System.gc();
                                                loadMenuAssets();
                                                changeMenuPage((byte) 0, (byte) 17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // дальше клавиша обрабатывается так же, как в состоянии 6
                                    case 6: {
                                        if (key == '\u0002' || key == '5' || key == '\u0000' || key == '\u0001' && introStage < 2) {
                                            if (key == '\u0001') {
                                                introStage = 3;
                                                screenOffsetX = 176;
                                            }

                                            needsRedraw = true;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                keypad.state = -100;
                                break;
                            }
                            case 1: {
                                release:
                                switch (currentScreen) {
                                    case 1:
                                        pressedKey = -1;
                                        break;
                                    case 2:
                                        if (raceState == 1 && collided == 0) {
                                            switch (key) {
                                                case '\u0000':
                                                case '\u0002':
                                                case '5':
                                                    break;
                                                case '\u0003':
                                                case '\u0004':
                                                case '4':
                                                case '6':
                                                    CarEngine.getInstance().steer(0, 0);
                                                    break release;
                                                case '0':
                                                    CarEngine.getInstance().steer(0, 0);
                                                    break;
                                                default:
                                                    break release;
                                            }

                                            CarEngine.getInstance().setDrive(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                keypad.state = -100;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                tick:
                switch (currentScreen) {
                    case 0: {
                        switch (introStep) {
                            case 0:
                                loading = true;
                                loadTotal = 2;
                                loadProgress = 0;
                                tickRepaint();
                                ResourceLoader.getInstance();
                                logoImage = ResourceLoader.loadImage("zed.png");
                                bufferRows = logoImage.getHeight();
                                imageX = 88 - (logoWidth >> 1);
                                imageY = 110 - (bufferRows >> 1);
                                ResourceLoader.getInstance();
                                splashImage = ResourceLoader.loadImage("illion.png");
                                tickRepaint();
                                loading = false;
                                pixelBuffer = new int[bufferRows * logoWidth];
                                fillPixelBuffer(blackColor);
                                glowBuffers[0] = new int[4900];
                                glowBuffers[1] = new int[4900];
                                ringDiameters[0] = 4;
                                ringDiameters[1] = 4;
                                nextIntroStep(1);
                                break;
                            case 1:
                                if (canPaint && gameTime - pulseStartTime < 1000L) {
                                    int alpha = (int) (255L * (gameTime - pulseStartTime) / 1000L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillPixelBuffer(255 - alpha << 24 | blackColor & 0xffffff);
                                    break;
                                }
                                if (canPaint && gameTime - pulseStartTime > 1000L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 2:
                                if (canPaint && gameTime - pulseStartTime > 100L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 3:
                                if (canPaint && gameTime - pulseStartTime < 550L) {
                                    if (canPaint && gameTime - pulseStartTime < 400L) {
                                        ringDiameters[0] = 4 + (int) (166L * (gameTime - pulseStartTime) / 400L);
                                        if (gameTime - pulseStartTime > 150L) {
                                            trailingRingDiameters[0] = 4 + (int) (176L * (gameTime - pulseStartTime - 150L) / 250L);
                                        } else {
                                            makeGlowTexture(0, gameTime);
                                        }
                                    }
                                    if (canPaint && gameTime - pulseStartTime > 150L) {
                                        ringDiameters[1] = 4 + (int) (166L * (gameTime - pulseStartTime - 150L) / 400L);
                                        if (gameTime - 150L - pulseStartTime > 150L) {
                                            trailingRingDiameters[1] = 4 + (int) (176L * (gameTime - pulseStartTime - 150L - 150L) / 250L);
                                        } else {
                                            makeGlowTexture(1, gameTime - 150L);
                                        }
                                    }
                                    break;
                                }
                                if (canPaint && gameTime - pulseStartTime > 400L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 4:
                                if (canPaint && gameTime - pulseStartTime > 1000L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 5:
                                if (canPaint && gameTime - pulseStartTime < 100L) {
                                    int alpha = (int) (255L * (gameTime - pulseStartTime) / 100L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillPixelBuffer(alpha << 24 | blackColor & 0xffffff);
                                    break;
                                }
                                if (canPaint && gameTime - pulseStartTime > 100L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 6:
                                if (canPaint && gameTime - pulseStartTime > 1000L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 7:
                                if (canPaint && gameTime - pulseStartTime > 3000L) {
                                    nextIntroStep(1);
                                }
                                break;
                            case 8:
                                coverImage = null;
                                logoImage = null;
                                splashImage = null;
                                System.gc();
                                if (Mid.languageIndex != -1) {
                                    loadLanguage(Mid.languageIndex, true);
                                    loadMenuAssets();
                                    changeMenuPage((byte) 4, (byte) 1);
                                    currentScreen = 1;
                                    break;
                                }
                                Mid.languageIndex = 0;
                                loadLanguage(0, true);
                                loadMenuAssets();
                                changeMenuPage((byte) 3, (byte) 1);
                                currentScreen = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        if (pressedKey != -1) {
                            if (scrollMode == 0 && gameTime - keyPressTime > 400L) {
                                moveSelection(pressedKey);
                            } else if (scrollMode == 1) {
                                moveSelection(pressedKey);
                            }

                            updateVisibleRange();
                        }

                        playSoundThrottled(menuMusic, 38000);
                        break;
                    }
                    case 2:
                        if (groundChunks != null) {
                            if (currentRoute != -1 && messageState == 0) {
                                if (lineIndex == TrackData.routeTable[currentRoute].length) {
                                    setRoute(-1);
                                } else {
                                    previousSpeaker = speaker;
                                    speaker = TrackData.routeTable[currentRoute][lineIndex][0];
                                    if (speaker != previousSpeaker) {
                                        ++speakerChanges;
                                    }

                                    speakerIndex = speaker;
                                    currentMessage = labels[TrackData.routeTable[currentRoute][lineIndex][1]];
                                    activeSlot = 1;
                                    messageState = 1;
                                    dialogTimer = 10;
                                    messageStyle = (byte) (speakerChanges % 2);
                                    ++lineIndex;
                                }
                            }

                            if (messageState != 0 && raceState != 4) {
                                --dialogTimer;
                                if (dialogTimer == 0) {
                                    if (messageState == 1) {
                                        messageState = 2;
                                        dialogTimer = 100;
                                    } else if (messageState == 2) {
                                        messageState = 0;
                                        activeSlot = 0;
                                    }
                                }
                            }

                            switch (raceState) {
                                case 0:
                                    if (activeSlot == 0) {
                                        --countdownTicks;
                                    }

                                    if (countdownTicks == 16) {
                                        timeLeft = levelTimers[levelIndex];
                                        setRaceState((byte) 1, gameTime);
                                        CarEngine.getInstance().setDrive(1);
                                    }

                                    if (countdownTicks == 75 && activeSlot == 0) {
                                        setRoute(TrackData.briefingRoutes[levelIndex]);
                                        break tick;
                                    }
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    if (CarEngine.getInstance().steerDir != 0) {
                                        CarEngine.getInstance().steer(0, 0);
                                    }

                                    if (!finished) {
                                        CarEngine.getInstance().setDrive(2);
                                    } else {
                                        CarEngine.getInstance().setDrive(0);
                                    }

                                    CarEngine.getInstance().update();
                                    if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                                        updateOpponents();
                                    }

                                    updateCamera(false);
                                    updateBackground();
                                    if (countdownTicks > 0 && currentRoute == -1) {
                                        --countdownTicks;
                                    }

                                    if (countdownTicks == 0) {
                                        gameOverSprite = new Sprite(ResourceLoader.getInstance().loadBytes("game_over.ajo"), 0);
                                        elapsed = 0L;
                                        setGameState((byte) 3);
                                        gameTime = 0L;
                                    }
                                    break tick;
                                case 3:
                                    if (CarEngine.getInstance().getState() != 2) {
                                        CarEngine.getInstance().setDrive(2);
                                        CarEngine.getInstance().steer(0, 0);
                                    }

                                    CarEngine.getInstance().update();
                                    if (levelModes[levelIndex] == 2 || levelModes[levelIndex] == 4) {
                                        updateOpponents();
                                    }

                                    updateCamera(false);
                                    updateBackground();
                                    if (countdownTicks > 0 && currentRoute == -1) {
                                        --countdownTicks;
                                    }

                                    if (countdownTicks == 0) {
                                        elapsed = 0L;
                                        setGameState((byte) 4);
                                    }
                                    break tick;
                                case 4:
                                    gameTime = prevGameTime;
                                    break tick;
                                case 5: {
                                    CarEngine.exitSpeed = 256;
                                    CarEngine.exitHeading = facing * 90;
                                    int camX = cameraPos[0] >> 16;
                                    int camY = cameraPos[1] >> 16;
                                    int carX = CarEngine.getInstance().position[0] >> 16;
                                    int carY = CarEngine.getInstance().position[1] >> 16;
                                    if (!isVisible(camX, camY, 176, 220, carX, carY,
                                            bossSprite.getFrameWidth(0), bossSprite.getFrameHeight(0))) {
                                        setRaceState((byte) 6, gameTime);
                                    }

                                    CarEngine.getInstance().update();
                                    countdownTicks = 30;
                                    break tick;
                                }
                                case 6:
                                    CarEngine.lockTimer = 0;
                                    --countdownTicks;
                                    if (countdownTicks == 0) {
                                        loading = true;
                                        loadTotal = 10;
                                        loadProgress = 0;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        clearLevelData();
                                        loadProgress++;
                                        tickRepaint();
                                        loadLevel(spawnTable[(sectorIndex << 2) + 2] >> 8 & 0xf);
                                        loadProgress++;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        boolean placed = false;

                                        for (int spawn = 0; spawn < spawnTable.length / 4 && !placed; spawn++) {
                                            if (sectorType == (spawnTable[(spawn << 2) + 2] >> 4 & 0xf)) {
                                                int startX = spawnTable[spawn << 2] + offsetX;
                                                int startY = spawnTable[(spawn << 2) + 1] + offsetY;
                                                setRaceState((byte) 7, gameTime);
                                                clearBackground = true;
                                                CarEngine.getInstance().place(startX, startY, CarEngine.exitHeading, CarEngine.exitSpeed);
                                                updateCamera(true);
                                                updateBackground();
                                                collided = 0;
                                                bonusScore = credits;
                                                if (levelModes[levelIndex] != 1 && levelModes[levelIndex] != 0) {
                                                    if (levelModes[levelIndex] == 2) {
                                                        trafficCount = 0;
                                                        if (trafficCars == null) {
                                                            trafficCars = new int[45];
                                                        }

                                                        for (int slot = 0; slot < 15; slot++) {
                                                            trafficCars[slot * 3] = 0;
                                                            trafficCars[slot * 3 + 1] = 0;
                                                            trafficCars[slot * 3 + 2] = -1;
                                                        }

                                                        if (rivalPos == null) {
                                                            rivalPos = new int[2];
                                                        }

                                                        rivalPos[0] = CarEngine.getInstance().position[0];
                                                        rivalPos[1] = CarEngine.getInstance().position[1];
                                                        rivalHeading = rivalTargetHeading = CarEngine.getInstance().getAngle();
                                                        headingDelta = 0;
                                                        rivalPos[rivalHeading / 90 % 2] += 1572864;
                                                        rebuildCheckpoints();
                                                    }
                                                } else {
                                                    if (rivalPos == null) {
                                                        rivalPos = new int[2];
                                                    }

                                                    rivalTargetTime = 0;
                                                    rivalTarget = -1;
                                                    rivalPos[0] = startTiles[levelIndex << 1] * 384 + 192;
                                                    rivalPos[1] = startTiles[(levelIndex << 1) + 1] * 384 + 192;
                                                }

                                                if (levelModes[levelIndex] == 4) {
                                                    trafficCount = 0;
                                                    if (trafficCars == null) {
                                                        trafficCars = new int[45];
                                                    }

                                                    for (int slot = 0; slot < 15; slot++) {
                                                        trafficCars[slot * 3] = 0;
                                                        trafficCars[slot * 3 + 1] = 0;
                                                        trafficCars[slot * 3 + 2] = -1;
                                                    }

                                                    if (rivalPos == null) {
                                                        rivalPos = new int[2];
                                                    }

                                                    rivalPos[0] = CarEngine.getInstance().position[0];
                                                    rivalPos[1] = CarEngine.getInstance().position[1];
                                                    rivalHeading = rivalTargetHeading = CarEngine.getInstance().getAngle();
                                                    headingDelta = 0;
                                                    rivalPos[rivalHeading / 90 % 2] += 1572864;
                                                    rebuildCheckpoints();
                                                } else if (levelModes[levelIndex] == 3) {
                                                    trafficCount = 0;
                                                    if (trafficCars == null) {
                                                        trafficCars = new int[45];
                                                    }

                                                    for (int slot = 0; slot < 15; slot++) {
                                                        trafficCars[slot * 3] = 0;
                                                        trafficCars[slot * 3 + 1] = 0;
                                                        trafficCars[slot * 3 + 2] = -1;
                                                    }

                                                    rebuildCheckpoints();
                                                }

                                                bonusCount = 0;
                                                if (bonusPositions == null) {
                                                    bonusPositions = new int[45];
                                                }

                                                for (int slot = 0; slot < 15; slot++) {
                                                    bonusPositions[slot * 3] = 0;
                                                    bonusPositions[slot * 3 + 1] = 0;
                                                    bonusPositions[slot * 3 + 2] = -1;
                                                }

                                                playerCell = -1;
                                                updateTraffic();
                                                messageState = 0;
                                                activeSlot = 0;
                                                currentMessage = null;
                                                setGameState((byte) 2);
                                                elapsed = 0L;
                                                placed = true;
                                            }
                                        }

                                        loadProgress++;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        loadProgress++;
                                        tickRepaint();
                                        loading = false;
                                        countdownTicks = 30;
                                    }
                                    break tick;
                                case 7:
                                    --countdownTicks;
                                    if (countdownTicks == 0) {
                                        setRaceState((byte) 1, gameTime);
                                        CarEngine.getInstance().setDrive(1);
                                    }
                                    break tick;
                                default:
                                    break tick;
                            }

                            if (cheatsUnlocked[2]) {
                                cheatsUnlocked[2] = false;
                                winLevel();
                            }

                            if (activeSlot == 0) {
                                if (prevGameTime / 640L != gameTime / 640L) {
                                    if (!cheatsUnlocked[0] || levelModes[levelIndex] == 1) {
                                        --timeLeft;
                                    }
                                    --rivalTargetTime;
                                }
                                if ((levelModes[levelIndex] == 0 || levelModes[levelIndex] == 3 || levelModes[levelIndex] == 4) && timeLeft <= 0) {
                                    finished = false;
                                    setRoute(TrackData.lossRoutes[levelIndex]);
                                    loseLevel();
                                }
                                updateTraffic();
                                CarEngine.getInstance().update();
                                int direction = (CarEngine.getInstance().getAngle() / CarEngine.angleStep + 1) % 24 >> 1;
                                int[] probes = new int[]{0, 2, 1};
                                if (CarEngine.getInstance().getSpeed() < 0) {
                                    probes[0] = 3;
                                    probes[1] = 5;
                                    probes[2] = 4;
                                }
                                int[] surfaces = new int[3];
                                int carX = CarEngine.getInstance().position[0] >> 16;
                                int carY = CarEngine.getInstance().position[1] >> 16;
                                int worstSurface = 0;
                                int worstProbe = 0;
                                for (int index = 0; index < surfaces.length; ++index) {
                                    int offset = (direction << 4) + (probes[index] << 1);
                                    int probeX = carX + Mid.probeOffsets[offset];
                                    int probeY = carY + Mid.probeOffsets[offset + 1];
                                    if (probeX >= 0 && probeY >= 0
                                            && probeX <= mapWidthPx[trackIndex]
                                            && probeY <= mapHeightPx[trackIndex]) {
                                        if (groundChunks != null) {
                                            surfaces[index] = sampleTile(probeX, probeY, 2);
                                        }
                                        if (surfaces[index] < 5 && groundChunks != null) {
                                            switch (sampleTile(probeX, probeY, 3)) {
                                                case 2:
                                                    surfaces[index] = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        surfaces[index] = 5;
                                    }
                                    if (surfaces[index] == 6) {
                                        surfaces[index] = 5;
                                    }
                                    if (surfaces[index] > worstSurface) {
                                        worstSurface = surfaces[index];
                                        worstProbe = probes[index];
                                    }
                                }

                                int surface;
                                if (surfaces[1] == 5) {
                                    surface = 5;
                                    CarEngine.getInstance().triggerEvent(1, probes[1]);
                                } else if (worstSurface == 5) {
                                    surface = 5;
                                    CarEngine.getInstance().triggerEvent(1, worstProbe);
                                } else {
                                    surface = surfaces[1];
                                }

                                int collisionSurface = handleCollisions(direction);
                                if (collisionSurface > surface) {
                                    surface = collisionSurface;
                                }
                                int speedPercent = 75;
                                if (CarEngine.getInstance().hasPower(0)) {
                                    speedPercent = 100;
                                }
                                if (CarEngine.getInstance().hasPower(1)) {
                                    speedPercent = 50;
                                }
                                int divisor = 1;
                                if (CarEngine.getInstance().hasPower(3)) {
                                    divisor = 2;
                                }
                                switch (surface) {
                                    case 0:
                                        CarEngine.getInstance().setParam(0, 16);
                                        CarEngine.getInstance().setParam(1, 1 / divisor);
                                        CarEngine.getInstance().setParam(2, 1 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        CarEngine.getInstance().setParam(4, speedPercent * 32 / 100);
                                        break;
                                    case 1:
                                        CarEngine.getInstance().setParam(1, 2 / divisor);
                                        CarEngine.getInstance().setParam(2, 3 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        break;
                                    case 2:
                                        CarEngine.getInstance().setParam(1, 3 / divisor);
                                        CarEngine.getInstance().setParam(2, 3 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        break;
                                    case 3:
                                        CarEngine.getInstance().setParam(1, 2 / divisor);
                                        CarEngine.getInstance().setParam(2, 2 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        break;
                                    case 4:
                                        CarEngine.getInstance().setParam(0, 16);
                                        CarEngine.getInstance().setParam(1, 1 / divisor);
                                        CarEngine.getInstance().setParam(2, 1 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        break;
                                    case 5:
                                    case 6:
                                        CarEngine.getInstance().brake();
                                        if (!cheatsUnlocked[1] && collided == 0) {
                                            if (CarEngine.getInstance().isHardHit()) {
                                                CarEngine.getInstance().addSpeed(-100);
                                                CarEngine.getInstance().applySpeed();
                                            }
                                        }
                                        break;
                                    case 7:
                                        CarEngine.getInstance().setParam(0, 4);
                                        CarEngine.getInstance().setParam(2, 2 / divisor);
                                        CarEngine.getInstance().setParam(3, 1);
                                        CarEngine.getInstance().setParam(4, speedPercent * 4 / 100);
                                        break;
                                    default:
                                        break;
                                }

                                if (surface >= 4 && surface <= 6) {
                                    if (++CarEngine.stuckTicks >= 10) {
                                        CarEngine.position[0] = CarEngine.history[CarEngine.histIndex];
                                        CarEngine.position[1] = CarEngine.history[CarEngine.histIndex + 1];
                                        CarEngine.stuckTicks = 0;
                                        CarEngine.histIndex = 0;
                                    }
                                } else {
                                    if (CarEngine.stuckTicks > 0) {
                                        CarEngine.stuckTicks = 0;
                                    }
                                    CarEngine.history[CarEngine.histWrite] = CarEngine.getInstance().position[0];
                                    CarEngine.history[CarEngine.histWrite + 1] = CarEngine.getInstance().position[1];
                                    if (CarEngine.histWrite < 18) {
                                        CarEngine.histWrite += 2;
                                        if (CarEngine.histIndex == 18) {
                                            CarEngine.histIndex = 0;
                                        }
                                    } else {
                                        CarEngine.histWrite = 0;
                                        CarEngine.histIndex = 2;
                                    }
                                }
                                if (CarEngine.getInstance().getHealth() <= 0) {
                                    finished = true;
                                    setRoute(TrackData.failCues[levelIndex]);
                                    loseLevel();
                                }

                                if (levelModes[levelIndex] != 2 && levelModes[levelIndex] != 3 && levelModes[levelIndex] != 4) {
                                    if (collided == 1) {
                                        lastHitIndex = targetIndex;
                                        playSoundThrottled(pickupSound, 0);
                                        collided = 0;
                                        bonusScore += 100 * enemyPositions[targetIndex * 3 + 2] * comboMultiplier;
                                        boolean belowTarget = CarEngine.getInstance().getCount() < progressGoals[levelIndex];
                                        CarEngine.getInstance().addProgress(enemyPositions[targetIndex * 3 + 2]);
                                        enemyPositions[targetIndex * 3 + 2] = -2;
                                        targetIndex = -2;
                                        enemiesLeft = Math.max(0, enemiesLeft - 1);
                                        if (CarEngine.getInstance().getCount() >= progressGoals[levelIndex] && belowTarget && levelModes[levelIndex] == 0) {
                                            winLevel();
                                        }
                                    } else if (targetIndex != -2) {
                                        targetIndex = -1;
                                        int posX = CarEngine.getInstance().position[0] >> 16;
                                        int posY = CarEngine.getInstance().position[1] >> 16;
                                        if (raceState == 1 && CarEngine.getInstance().getState() != 5) {
                                            if (CarEngine.getInstance().getCount() < 20 && enemyPositions != null) {
                                                for (int index = 0; index < 50 && targetIndex == -1; index++) {
                                                    if (enemyPositions[index * 3 + 2] != -1 && enemyPositions[index * 3 + 2] != -2) {
                                                        int dx = posX - (enemyPositions[index * 3] >> 16);
                                                        int dy = posY - (enemyPositions[index * 3 + 1] >> 16);
                                                        if (abs(dx) <= 36 && dy <= 24 && dy >= -36) {
                                                            targetIndex = index;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (targetIndex != -1 && targetIndex != -2 && targetIndex != lastHitIndex) {
                                            collided = 1;
                                        }
                                    }
                                }

                                int bonusSlot = -1;
                                int posX = CarEngine.getInstance().position[0] >> 16;
                                int posY = CarEngine.getInstance().position[1] >> 16;
                                if (raceState == 1 && CarEngine.getInstance().getState() != 5) {
                                    for (int index = 0; index < 15 && bonusSlot == -1; index++) {
                                        if (bonusPositions[index * 3 + 2] != -1 && bonusPositions[index * 3 + 2] != -2) {
                                            int dx = posX - (bonusPositions[index * 3] >> 16);
                                            int dy = posY - (bonusPositions[index * 3 + 1] >> 16);
                                            if (abs(dx) <= 18 && dy <= 12 && dy >= -36) {
                                                bonusSlot = index;
                                            }
                                        }
                                    }
                                }
                                if (bonusSlot != -1) {
                                    CarEngine.collectBonus(bonusPositions[bonusSlot * 3 + 2], CarEngine.getInstance().position[0] - cameraPos[0] >> 16, CarEngine.getInstance().position[1] - cameraPos[1] >> 16);
                                    pickupType = bonusPositions[bonusSlot * 3 + 2];
                                    bonusPositions[bonusSlot * 3 + 2] = -2;
                                    bonusCount = Math.max(0, bonusCount - 1);
                                }
                                updateCamera(false);
                                updateBackground();
                            }
                        }
                        break;
                    case 5: {
                        if (gameTime - idleStartTime > 4000L) {
                            setGameState((byte) 1);
                            coverImage = null;
                            System.gc();
                            gameOverImage = null;
                            Display.collectGarbage();
                            loadMenuAssets();
                            changeMenuPage((byte) 0, (byte) 17);
                        }
                        break;
                    }
                    case 6: {
                        boolean shouldProceed = false;

                        if (elapsed >= nextRedrawTime || needsRedraw) {
                            needsRedraw = false;
                            nextRedrawTime = elapsed + 9000L;

                            if (cinematicFrames != null) {
                                screenOffsetX = 176 - cinematicFrames[0].getWidth() >> 1;
                            } else {
                                screenOffsetX = 0;
                            }

                            introStage++;
                            if (introStage >= 3) {
                                shouldProceed = true;
                            }
                        }

                        if (shouldProceed) {
                            switch (introPhase) {
                                case 0:
                                    releaseCinematic();
                                    loadAndStartRace();
                                    break;
                                case 1:
                                    releaseCinematic();
                                    setGameState((byte) 1);
                                    loadMenuAssets();
                                    changeMenuPage((byte) 0, (byte) 17);
                                    if (recordHighScore()) {
                                        changeMenuPage((byte) 100, (byte) 4);
                                    }

                                    levelIndex = 0;
                                    credits = 0;
                                    saveProgress();
                                    break;
                                case 2:
                                    releaseCinematic();
                                    loadAndStartRace();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                timeAccumulator -= 80;
            }
            if (needsRepaint) {
                if (currentScreen == 2 && groundChunks != null) {

                    overlayTiles = null;
                    overlayTiles = new Vector<>();
                    spriteLeft = (CarEngine.position[0] >> 16) - (carSprite.getFrameWidth(CarEngine.frame) >> 1);
                    spriteTop = (CarEngine.position[1] >> 16) - (carSprite.getFrameHeight(CarEngine.frame) >> 1) - 10;
                    spriteRight = spriteLeft + carSprite.getFrameWidth(CarEngine.frame);
                    spriteBottom = spriteTop + carSprite.getFrameHeight(CarEngine.frame) + 10;
                    queueOverlayTiles(spriteLeft, spriteTop, spriteRight, spriteBottom);
                    if (rivalPos != null) {
                        int screenX = rivalPos[0] - cameraPos[0] >> 16;
                        int screenY = rivalPos[1] - cameraPos[1] >> 16;
                        int frame = rivalHeading / CarEngine.angleStep >> 1;
                        if (rivalHeading > 180) {
                            frame = 12 - (rivalHeading / CarEngine.angleStep >> 1);
                        }

                        if (screenX >= -24 && screenX <= 204 && screenY >= -24 && screenY <= 204) {
                            spriteLeft = (rivalPos[0] >> 16) - (carSprite.getFrameWidth(frame) >> 1);
                            spriteTop = (rivalPos[1] >> 16) - (carSprite.getFrameHeight(frame) >> 1) - 10;
                            spriteRight = spriteLeft + carSprite.getFrameWidth(frame);
                            spriteBottom = spriteTop + carSprite.getFrameHeight(frame) + 10;
                            queueOverlayTiles(spriteLeft, spriteTop, spriteRight, spriteBottom);
                        }
                    }

                    if (trafficCars != null) {
                        for (int slot = 0; slot < 15; slot++) {
                            if (trafficCars[slot * 3 + 2] != -1) {
                                int screenX = trafficCars[slot * 3] - cameraPos[0] >> 16;
                                int screenY = trafficCars[slot * 3 + 1] - cameraPos[1] >> 16;
                                if (screenX >= -12 && screenX <= 192 && screenY >= -12 && screenY <= 192) {
                                    int type = trafficCars[slot * 3 + 2] >> 8 & 3;
                                    int frame = trafficCars[slot * 3 + 2] & 7;
                                    if (frame >= 4) {
                                        frame = 8 - frame;
                                    }

                                    spriteLeft = (trafficCars[slot * 3] >> 16) - (sprites[type].getFrameWidth(frame) >> 1);
                                    spriteTop = (trafficCars[slot * 3 + 1] >> 16) - (sprites[type].getFrameHeight(frame) >> 1);
                                    spriteRight = spriteLeft + sprites[type].getFrameWidth(frame);
                                    spriteBottom = spriteTop + sprites[type].getFrameHeight(frame);
                                    queueOverlayTiles(spriteLeft, spriteTop, spriteRight, spriteBottom);
                                }
                            }
                        }
                    }
                }
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        keypad.reset();
    }

    // Queues a RoadObject for each flagged tile around the given area that is not queued yet.
    private void queueOverlayTiles(int xStart, int yStart, int xEnd, int yEnd) {
        short overlayAttribute = 0;
        short tileValue = 0;
        // Widens the area by one 12-pixel tile on each side and snaps to the tile grid; e.g.
        // xStart 30 gives 30/12 - 1 = 1, so scanning starts at pixel 12.
        int colStart = Math.max(0, xStart / 12 - 1) * 12;
        // Keeps the scan inside the current track's pixel width, indexed by trackIndex.
        int colEnd = Math.min(mapWidthPx[trackIndex] / 12 - 1, xEnd / 12 + 1) * 12;
        int rowStart = Math.max(0, yStart / 12 - 1) * 12;
        int rowEnd = Math.min(mapHeightPx[trackIndex] / 12 - 1, yEnd / 12 + 1) * 12;

        for(int y = rowStart; y < rowEnd; y += 12) {
            for(int x = colStart; x < colEnd; x += 12) {
                if(groundChunks != null) {
                    overlayAttribute = sampleTile(x, y, 3);
                }

                if(overlayAttribute == 1) {
                    if(groundChunks != null) {
                        tileValue = sampleTile(x, y, 1);
                    }

                    if(tileValue > 0) {
                        if(overlayTiles != null) {
                            boolean alreadyQueued = false;

                            for(int i = 0; i < overlayTiles.size() && !alreadyQueued; ++i) {
                                RoadObject obj;
                                if((obj = (RoadObject)overlayTiles.elementAt(i)) != null) {
                                    // A tile already queued at the same position is skipped, so
                                    // repeated scans never add duplicates.
                                    alreadyQueued = y == obj.y && x == obj.x;
                                }
                            }

                            if(!alreadyQueued) {
                                overlayTiles.addElement(new RoadObject(this, y, x, tileValue));
                            }
                        }
                    }
                }
            }
        }
    }

    public final long timeSinceLastTick() {
        long now = System.currentTimeMillis();
        long elapsed = now - frameTime;
        frameTime = now;
        totalTime += elapsed;
        // A gap over two seconds is treated as a stall or resume, so held keys are dropped.
        if(elapsed > 2000L) {
            if(currentScreen == 2 && raceState == 1) {
                changeMenuPage((byte)8, (byte)1);
                setRaceState((byte)4, gameTime);
            }

            keypad.reset();
        }

        // Caps the step at 80 ms so a slow frame cannot move things too far, while totalTime still
        // receives the full gap.
        if(elapsed < 80L) {
            return elapsed;
        } else {
            return 80L;
        }
    }

    public static int abs(int value) {
        if(value > 0) {
            return value;
        } else {
            return -value;
        }
    }

    public static long cos(int degrees) {
        // Shifting by 90 degrees reuses the sine table, so the same range rule applies to the
        // input.
        return sin(degrees + 90);
    }

    // Table lookup for whole degrees, folded into the first quadrant.
    public static long sin(int degrees) {
        byte sign = 1;
        int angle;
        // Folds the angle into 0..90 so sinTable needs only 91 entries; e.g. sin(200) uses angle
        // 20 with sign -1. Inputs below -360 still give a negative index, so callers keep degrees
        // at -360 or above.
        if((angle = (degrees + 360) % 360) > 90 && angle <= 180) {
            angle = 180 - angle;
            sign = 1;
        } else if(angle > 180 && angle <= 270) {
            angle -= 180;
            sign = -1;
        } else if(angle > 270 && angle <= 360) {
            angle = 360 - angle;
            sign = -1;
        }

        return sign * sinTable[angle];
    }

    private static String replace(String text, String target, String replacement) {
        // Empty text or target returns the text unchanged; e.g. replacing "-" with "+" in "a-b"
        // yields "a+b".
        if(text.length() == 0) {
            return text;
        } else {
            int targetLength;
            if((targetLength = target.length()) == 0) {
                return text;
            } else {
                StringBuffer buffer;
                int index;
                for(buffer = new StringBuffer(); (index = text.indexOf(target)) != -1; text = text.substring(index + targetLength)) {
                    String before = text.substring(0, index - targetLength + target.length());
                    if(index != 0) {
                        buffer.append(before + replacement);
                    } else {
                        buffer.append(replacement);
                    }
                }

                buffer.append(text);
                return buffer.toString();
            }
        }
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;

        int index;
        // Splits on separator; empty pieces become null, so "a^^b" split on '^' gives {"a", null, "b"}.
        for(index = text.indexOf(separator); index >= 0; index = text.indexOf(separator, start)) {
            String part;
            if((part = text.substring(start, index)).equals("")) {
                part = null;
            }

            parts.addElement(part);
            start = index + 1;
        }

        String last;
        if((last = text.substring(start, text.length())).equals("")) {
            last = null;
        }

        parts.addElement(last);
        String[] result = new String[parts.size()];

        for(index = 0; index < result.length; ++index) {
            result[index] = (String)parts.elementAt(index);
        }

        return result;
    }

}
