package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
    private static String[] vehicleFiles = new String[]{
            "car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    private static int[] mapRows = new int[]{
            6, 4, 3, 5};
    private static int[] laneOffsetsA = new int[]{
            RaceCanvas.mapColumns[0] * 384, RaceCanvas.mapColumns[1] * 384, RaceCanvas.mapColumns[2] * 384, RaceCanvas.mapColumns[3] * 384};
    private static int[] mapHeightPx = new int[]{
            mapRows[0] * 384, mapRows[1] * 384, mapRows[2] * 384, mapRows[3] * 384};
    private static int[] cameraMinY = new int[]{
            mapHeightPx[0] - 180 << 16, mapHeightPx[1] - 180 << 16, mapHeightPx[2] - 180 << 16, mapHeightPx[3] - 180 << 16};
    private static int glowHeight = 0;
    private static byte gameState2 = (byte) 0;
    private static boolean finished = false;
    public static byte menuState = (byte) 0;
    private int[] frameOffsets = new int[2];
    private int[] pulseRadiiAlt = new int[2];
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
    private static final String[] cinematicFiles = new String[]{
            "cin1_1.png", "cin1_2.png", "cin1_3.png"};
    private static Image[] cinematicFrames = null;
    private int introStage;
    private boolean needsRedraw;
    private long nextRedrawTime;
    private int introPhase;
    public static KeyMap keypad = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static TextRenderer bigFontWhite;
    public static TextRenderer audio;
    private static Image gameOverImage;
    private static Graphics backBuffer = null;
    private static int frameCounter2 = 0;
    private static boolean clearBackground = false;
    private static Vector dirtyRects;
    public static Sprite carSprite = null;
    public static Sprite bonusSprites = null;
    private static Sprite[] sprites = null;
    private static int characterIndex2;
    private static String currentMessage = null;
    public static byte activeSlot = (byte) 0;
    private static byte messageStyle;
    private static byte carSlot;
    private static int dialogTimer;
    private static Sprite bossSprite = null;
    private static Sprite gameOverSprite = null;
    private static byte lastState;
    private static byte effectId;
    public static int[] cameraPos;
    private static short[][] collisionMap;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static long idleStartTime;
    public static final int[] carKinds;
    private static int[] levelTimers;
    private static int[] carValues;
    private static int[] spawnTable;
    public static int levelIndex;
    private static int credits;
    private int bonusScore = 0;
    private int speed = 0;
    private int bonusTimer = 0;
    private static int objectCount;
    private static int curHit;
    private static int lastHitIndex;
    private static int[] carPositions;
    private static int checkpoint2;
    private static int[] levelTrackIds;
    private static int hitIndex;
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
    private static int[] startTiles;
    private static int collided;
    private static int comboMultiplier;
    private boolean canPaint = false;
    private int layoutMode;
    private int lastKey = -1;
    private long lastFrameTime2;
    private static long elapsed;
    public static long gameTime;
    private static long prevGameTime;
    private int currentRoute;
    private int lineIndex = 0;
    private int prevRouteValue = 0;
    private int routeValue = 0;
    private int routeChanges = 0;
    private int introOffset = 0;
    private static int offsetY;
    private static int sectorType;
    private static int facing;
    private static int offsetX;
    private static int sectorIndex;
    private int patternPos = 0;
    private int matchedPattern = -1;
    private boolean[] keyHeld = new boolean[]{
            false, false, false, false};
    private char[][] digitPatterns = new char[][]{
            {'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'}, {'3', '1', '7', '9'}};
    public static boolean gameReady;
    public static boolean needsRepaint;
    public static long lastTickTime;
    public static int frameAccumulator;
    private static int labelLeft;
    private static int labelTop;
    private static int labelRight;
    private static int labelBottom;

    public final void gameLoop() {
        keypad.reset();
        lastTickTime = System.currentTimeMillis();
        frameAccumulator = 0;
        gameReady = true;
        while (gameReady) {
            needsRepaint = false;
            final long timeStep = timeSinceLastTick();
            frameAccumulator += timeStep;
            // Логика идёт фиксированными шагами по 80 мс
            while (frameAccumulator >= 80 && gameReady) {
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
                                final char c = key;
                                for (int i = 0; i < digitPatterns.length && matchedPattern == -1; i++) {
                                    if (!keyHeld[i] && c == digitPatterns[i][0]) {
                                        matchedPattern = i;
                                        patternPos = 0;
                                    }
                                }
                                if (matchedPattern != -1
                                        && c == digitPatterns[matchedPattern][patternPos]) {
                                    patternPos++;
                                    if (patternPos == digitPatterns[matchedPattern].length) {
                                        keyHeld[matchedPattern] = true;
                                        matchedPattern = -1;
                                    }
                                } else {
                                    matchedPattern = -1;
                                }
                                final char c2 = key;
                                final RaceCanvas racer2 = this;
                                switch (gameState2) {
                                    case 0:
                                        introStep = 8;
                                        break;
                                    case 1:
                                        racer2.lastKey = -1;
                                        racer2.handleKey(c2);
                                        break;
                                    case 2: {
                                        char k = c2;
                                        RaceCanvas rc = racer2;
                                        if (menuState != 1 && menuState != 4 && k != '\u0001' && k != '5' && k != '\u0002' && k != '\u0000') {
                                            break;
                                        }

                                        if (menuState == 4) {
                                            rc.handleKey(k);
                                        } else {
                                            switch (k) {
                                                case '\u0000':
                                                    if (carSlot == 2) {
                                                        carSlot = 0;
                                                        activeSlot = 0;
                                                    }
                                                    break;
                                                case '\u0001':
                                                    if (carSlot == 2) {
                                                        if (rc.currentRoute != -1 &&
                                                                rc.lineIndex < TrackData.routeTable[rc.currentRoute].length) {
                                                            carSlot = 0;
                                                            activeSlot = 0;
                                                            rc.drawHud(-1);
                                                        }
                                                        break;
                                                    }
                                                    if (menuState == 1) {
                                                        rc.setMenuState((byte) 4, gameTime);
                                                        rc.changeMenuPage((byte) 8, (byte) 1);
                                                        elapsed = 0;
                                                    }
                                                    break;
                                                case '\u0002':
                                                case '5':
                                                    if (carSlot == 2) {
                                                        carSlot = 0;
                                                        activeSlot = 0;
                                                        break;
                                                    }
                                                    if (menuState == 1 && carSlot == 0) {
                                                        if (collided == 0) {
                                                            CarEngine.getInstance().play(4);
                                                        } else if (collided == 1) {
                                                            collided = 0;
                                                            CarEngine.getInstance().play(1);
                                                        }
                                                    }
                                                    break;
                                                case '\u0003':
                                                case '4':
                                                    if (menuState == 1 && collided == 0) {
                                                        CarEngine.getInstance().steer(10, -1);
                                                    }
                                                    break;
                                                case '\u0004':
                                                case '6':
                                                    if (menuState == 1 && collided == 0) {
                                                        CarEngine.getInstance().steer(10, 1);
                                                    }
                                                    break;
                                                case '0':
                                                    if (menuState == 1 && collided == 0) {
                                                        CarEngine.getInstance().play(3);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        char k2 = c2;
                                        RaceCanvas rc = racer2;
                                        switch (k2) {
                                            case '\u0000':
                                            case '\u0002':
                                            case '5':
                                                if (trackIndex != levelTrackIds[levelIndex]) {
                                                    clearLevelData();
                                                    rc.loadLevel(levelTrackIds[levelIndex]);
                                                }
                                                rc.startRace();
                                                break;
                                            case '\u0001':
                                                if (levelIndex < 12) {
                                                    saveProgress();
                                                }
                                                setGameState((byte) 1);
                                                rc.releaseAssets();
                                                rc.loadMenuAssets();
                                                rc.changeMenuPage((byte) 0, (byte) 17);
                                                if (rc.qualifiesForHighScore()) {
                                                    rc.changeMenuPage((byte) 100, (byte) 4);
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
                                        char k3 = c2;
                                        RaceCanvas rc = racer2;
                                        switch (k3) {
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
                                                    rc.releaseAssets();
                                                    if (levelIndex == 7) {
                                                        rc.setState(2);
                                                        break;
                                                    }
                                                    rc.loadResources();
                                                    break;
                                                } else {
                                                    rc.releaseAssets();
                                                    setGameState((byte) 1);
                                                    rc.setState(1);
                                                    rc.changeMenuPage((byte) 0, (byte) 17);
                                                    break;
                                                }
                                            case '\u0001':
                                                if (levelIndex < 11) {
                                                    ++levelIndex;
                                                    saveProgress();
                                                    setGameState((byte) 1);
                                                    rc.releaseAssets();
                                                    rc.loadMenuAssets();
                                                    rc.changeMenuPage((byte) 0, (byte) 17);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        char k4 = c2;
                                        RaceCanvas rc = racer2;
                                        switch (k4) {
                                            case '\u0000':
                                            case '\u0002':
                                            case '5':
                                                setGameState((byte) 1);
                                                backgroundImage2 = null;
                                                System.gc();
                                                rc.loadMenuAssets();
                                                rc.changeMenuPage((byte) 0, (byte) 17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // дальше клавиша обрабатывается так же, как в состоянии 6
                                    case 6: {
                                        char k5 = c2;
                                        RaceCanvas rc = racer2;
                                        if (k5 == '\u0002' || k5 == '5' || k5 == '\u0000' || k5 == '\u0001' && rc.introStage < 2) {
                                            if (k5 == '\u0001') {
                                                rc.introStage = 3;
                                                rc.introOffset = 176;
                                            }

                                            rc.needsRedraw = true;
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
                                final char c3 = key;
                                final RaceCanvas racer3 = this;
                                release:
                                switch (gameState2) {
                                    case 1:
                                        racer3.lastKey = -1;
                                        break;
                                    case 2:
                                        if (menuState == 1 && collided == 0) {
                                            switch (c3) {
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

                                            CarEngine.getInstance().play(1);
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
                switch (gameState2) {
                    case 0: {
                        RaceCanvas rc = this;
                        switch (introStep) {
                            case 0:
                                loading = true;
                                loadTotal = 2;
                                loadProgress = 0;
                                rc.tickRepaint();
                                ResourceLoader.getInstance();
                                backgroundImage = ResourceLoader.loadImage("zed.png");
                                bufferRows = backgroundImage.getHeight();
                                imageX = 88 - (bgBlue >> 1);
                                imageY = 110 - (bufferRows >> 1);
                                ResourceLoader.getInstance();
                                dashboardImage = ResourceLoader.loadImage("illion.png");
                                rc.tickRepaint();
                                loading = false;
                                pixelBuffer = new int[bufferRows * bgBlue];
                                fillLineBuffer(blackColor);
                                pathBuffers[0] = new int[4900];
                                pathBuffers[1] = new int[4900];
                                rc.frameOffsets[0] = 4;
                                rc.frameOffsets[1] = 4;
                                advanceFrame(1);
                                break;
                            case 1:
                                if (rc.canPaint && gameTime - pulseStartTime < 1000L) {
                                    int alpha = (int) (255L * (gameTime - pulseStartTime) / 1000L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillLineBuffer(255 - alpha << 24 | blackColor & 0xffffff);
                                    break;
                                }
                                if (rc.canPaint && gameTime - pulseStartTime > 1000L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 2:
                                if (rc.canPaint && gameTime - pulseStartTime > 100L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 3:
                                if (rc.canPaint && gameTime - pulseStartTime < 550L) {
                                    if (rc.canPaint && gameTime - pulseStartTime < 400L) {
                                        rc.frameOffsets[0] = 4 + (int) (166L * (gameTime - pulseStartTime) / 400L);
                                        if (gameTime - pulseStartTime > 150L) {
                                            rc.pulseRadiiAlt[0] = 4 + (int) (176L * (gameTime - pulseStartTime - 150L) / 250L);
                                        } else {
                                            makeGlowTexture(0, gameTime);
                                        }
                                    }
                                    if (rc.canPaint && gameTime - pulseStartTime > 150L) {
                                        rc.frameOffsets[1] = 4 + (int) (166L * (gameTime - pulseStartTime - 150L) / 400L);
                                        if (gameTime - 150L - pulseStartTime > 150L) {
                                            rc.pulseRadiiAlt[1] = 4 + (int) (176L * (gameTime - pulseStartTime - 150L - 150L) / 250L);
                                        } else {
                                            makeGlowTexture(1, gameTime - 150L);
                                        }
                                    }
                                    break;
                                }
                                if (rc.canPaint && gameTime - pulseStartTime > 400L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 4:
                                if (rc.canPaint && gameTime - pulseStartTime > 1000L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 5:
                                if (rc.canPaint && gameTime - pulseStartTime < 100L) {
                                    int alpha = (int) (255L * (gameTime - pulseStartTime) / 100L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillLineBuffer(alpha << 24 | blackColor & 0xffffff);
                                    break;
                                }
                                if (rc.canPaint && gameTime - pulseStartTime > 100L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 6:
                                if (rc.canPaint && gameTime - pulseStartTime > 1000L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 7:
                                if (rc.canPaint && gameTime - pulseStartTime > 3000L) {
                                    advanceFrame(1);
                                }
                                break;
                            case 8:
                                backgroundImage2 = null;
                                backgroundImage = null;
                                dashboardImage = null;
                                System.gc();
                                if (Mid.language != -1) {
                                    loadLanguage(Mid.language, true);
                                    rc.loadMenuAssets();
                                    rc.changeMenuPage((byte) 4, (byte) 1);
                                    gameState2 = 1;
                                    break;
                                }
                                Mid.language = 0;
                                loadLanguage(0, true);
                                rc.loadMenuAssets();
                                rc.changeMenuPage((byte) 3, (byte) 1);
                                gameState2 = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        RaceCanvas racer = this;
                        if (racer.lastKey != -1) {
                            if (racer.layoutMode == 0 && gameTime - racer.lastFrameTime2 > 400L) {
                                racer.moveSelection(racer.lastKey);
                            } else if (racer.layoutMode == 1) {
                                racer.moveSelection(racer.lastKey);
                            }

                            racer.updateVisibleRange();
                        }

                        tickThrottled(lastState, 38000);
                        break;
                    }
                    case 2:
                        if (collisionMap != null) {
                            RaceCanvas ra = this;
                            if (ra.currentRoute != -1 && carSlot == 0) {
                                if (ra.lineIndex == TrackData.routeTable[ra.currentRoute].length) {
                                    ra.drawHud(-1);
                                } else {
                                    ra.prevRouteValue = ra.routeValue;
                                    ra.routeValue = TrackData.routeTable[ra.currentRoute][ra.lineIndex][0];
                                    if (ra.routeValue != ra.prevRouteValue) {
                                        ++ra.routeChanges;
                                    }

                                    byte style = (byte) (ra.routeChanges % 2);
                                    String message = labels[TrackData.routeTable[ra.currentRoute][ra.lineIndex][1]];
                                    characterIndex2 = ra.routeValue;
                                    currentMessage = message;
                                    activeSlot = 1;
                                    carSlot = 1;
                                    dialogTimer = 10;
                                    messageStyle = style;
                                    ++ra.lineIndex;
                                }
                            }

                            if (carSlot != 0 && menuState != 4) {
                                --dialogTimer;
                                if (dialogTimer == 0) {
                                    if (carSlot == 1) {
                                        carSlot = 2;
                                        dialogTimer = 100;
                                    } else if (carSlot == 2) {
                                        carSlot = 0;
                                        activeSlot = 0;
                                    }
                                }
                            }

                            switch (menuState) {
                                case 0:
                                    if (activeSlot == 0) {
                                        --ra.bonusTimer;
                                    }

                                    if (ra.bonusTimer == 16) {
                                        ra.speed = levelTimers[levelIndex];
                                        ra.setMenuState((byte) 1, gameTime);
                                        CarEngine.getInstance().play(1);
                                    }

                                    if (ra.bonusTimer == 75 && activeSlot == 0) {
                                        ra.drawHud(TrackData.timers[levelIndex]);
                                        break tick;
                                    }
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    if (CarEngine.getInstance().mode != 0) {
                                        CarEngine.getInstance().steer(0, 0);
                                    }

                                    if (!finished) {
                                        CarEngine.getInstance().play(2);
                                    } else {
                                        CarEngine.getInstance().play(0);
                                    }

                                    CarEngine.getInstance().update();
                                    if (carKinds[levelIndex] == 2 || carKinds[levelIndex] == 4) {
                                        ra.updateOpponents();
                                    }

                                    updateCamera(false);
                                    ra.drawTiles();
                                    if (ra.bonusTimer > 0 && ra.currentRoute == -1) {
                                        --ra.bonusTimer;
                                    }

                                    if (ra.bonusTimer == 0) {
                                        gameOverSprite = new Sprite(ResourceLoader.getInstance().readFile("game_over.ajo"), 0);
                                        elapsed = 0L;
                                        setGameState((byte) 3);
                                        gameTime = 0L;
                                    }
                                    break tick;
                                case 3:
                                    if (CarEngine.getInstance().getState() != 2) {
                                        CarEngine.getInstance().play(2);
                                        CarEngine.getInstance().steer(0, 0);
                                    }

                                    CarEngine.getInstance().update();
                                    if (carKinds[levelIndex] == 2 || carKinds[levelIndex] == 4) {
                                        ra.updateOpponents();
                                    }

                                    updateCamera(false);
                                    ra.drawTiles();
                                    if (ra.bonusTimer > 0 && ra.currentRoute == -1) {
                                        --ra.bonusTimer;
                                    }

                                    if (ra.bonusTimer == 0) {
                                        elapsed = 0L;
                                        setGameState((byte) 4);
                                    }
                                    break tick;
                                case 4:
                                    gameTime = prevGameTime;
                                    break tick;
                                case 5: {
                                    CarEngine.scale = 256;
                                    CarEngine.angle = facing * 90;
                                    int camX = cameraPos[0] >> 16;
                                    int camY = cameraPos[1] >> 16;
                                    int carX = CarEngine.getInstance().pos[0] >> 16;
                                    int carY = CarEngine.getInstance().pos[1] >> 16;
                                    if (!overlaps(camX, camY, 176, 220, carX, carY,
                                            bossSprite.frameWidth(0), bossSprite.frameHeight(0))) {
                                        ra.setMenuState((byte) 6, gameTime);
                                    }

                                    CarEngine.getInstance().update();
                                    ra.bonusTimer = 30;
                                    break tick;
                                }
                                case 6:
                                    CarEngine.lockTimer = 0;
                                    --ra.bonusTimer;
                                    if (ra.bonusTimer == 0) {
                                        loading = true;
                                        loadTotal = 10;
                                        loadProgress = 0;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        clearLevelData();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        ra.loadLevel(spawnTable[(sectorIndex << 2) + 2] >> 8 & 0xf);
                                        loadProgress++;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        boolean placed = false;

                                        for (int spawn = 0; spawn < spawnTable.length / 4 && !placed; spawn++) {
                                            if (sectorType == (spawnTable[(spawn << 2) + 2] >> 4 & 0xf)) {
                                                int startX = spawnTable[spawn << 2] + offsetX;
                                                int startY = spawnTable[(spawn << 2) + 1] + offsetY;
                                                ra.setMenuState((byte) 7, gameTime);
                                                clearBackground = true;
                                                CarEngine.getInstance().place(startX, startY, CarEngine.angle, CarEngine.scale);
                                                updateCamera(true);
                                                ra.drawTiles();
                                                collided = 0;
                                                ra.bonusScore = credits;
                                                if (carKinds[levelIndex] != 1 && carKinds[levelIndex] != 0) {
                                                    if (carKinds[levelIndex] == 2) {
                                                        fuel = 0;
                                                        if (cornerPositions == null) {
                                                            cornerPositions = new int[45];
                                                        }

                                                        for (int slot = 0; slot < 15; slot++) {
                                                            cornerPositions[slot * 3] = 0;
                                                            cornerPositions[slot * 3 + 1] = 0;
                                                            cornerPositions[slot * 3 + 2] = -1;
                                                        }

                                                        if (playerPos == null) {
                                                            playerPos = new int[2];
                                                        }

                                                        playerPos[0] = CarEngine.getInstance().pos[0];
                                                        playerPos[1] = CarEngine.getInstance().pos[1];
                                                        heading = endTime = CarEngine.getInstance().getAngle();
                                                        headingDelta = 0;
                                                        playerPos[heading / 90 % 2] += 1572864;
                                                        ra.rebuildCoordinates();
                                                    }
                                                } else {
                                                    if (playerPos == null) {
                                                        playerPos = new int[2];
                                                    }

                                                    bonusTimer2 = 0;
                                                    bonusTarget = -1;
                                                    playerPos[0] = startTiles[levelIndex << 1] * 384 + 192;
                                                    playerPos[1] = startTiles[(levelIndex << 1) + 1] * 384 + 192;
                                                }

                                                if (carKinds[levelIndex] == 4) {
                                                    fuel = 0;
                                                    if (cornerPositions == null) {
                                                        cornerPositions = new int[45];
                                                    }

                                                    for (int slot = 0; slot < 15; slot++) {
                                                        cornerPositions[slot * 3] = 0;
                                                        cornerPositions[slot * 3 + 1] = 0;
                                                        cornerPositions[slot * 3 + 2] = -1;
                                                    }

                                                    if (playerPos == null) {
                                                        playerPos = new int[2];
                                                    }

                                                    playerPos[0] = CarEngine.getInstance().pos[0];
                                                    playerPos[1] = CarEngine.getInstance().pos[1];
                                                    heading = endTime = CarEngine.getInstance().getAngle();
                                                    headingDelta = 0;
                                                    playerPos[heading / 90 % 2] += 1572864;
                                                    ra.rebuildCoordinates();
                                                } else if (carKinds[levelIndex] == 3) {
                                                    fuel = 0;
                                                    if (cornerPositions == null) {
                                                        cornerPositions = new int[45];
                                                    }

                                                    for (int slot = 0; slot < 15; slot++) {
                                                        cornerPositions[slot * 3] = 0;
                                                        cornerPositions[slot * 3 + 1] = 0;
                                                        cornerPositions[slot * 3 + 2] = -1;
                                                    }

                                                    ra.rebuildCoordinates();
                                                }

                                                crashTimer = 0;
                                                if (bonusPositions == null) {
                                                    bonusPositions = new int[45];
                                                }

                                                for (int slot = 0; slot < 15; slot++) {
                                                    bonusPositions[slot * 3] = 0;
                                                    bonusPositions[slot * 3 + 1] = 0;
                                                    bonusPositions[slot * 3 + 2] = -1;
                                                }

                                                checkpoint2 = -1;
                                                ra.updateTraffic();
                                                carSlot = 0;
                                                activeSlot = 0;
                                                currentMessage = null;
                                                setGameState((byte) 2);
                                                elapsed = 0L;
                                                placed = true;
                                            }
                                        }

                                        loadProgress++;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        loadProgress++;
                                        ra.tickRepaint();
                                        loading = false;
                                        ra.bonusTimer = 30;
                                    }
                                    break tick;
                                case 7:
                                    --ra.bonusTimer;
                                    if (ra.bonusTimer == 0) {
                                        ra.setMenuState((byte) 1, gameTime);
                                        CarEngine.getInstance().play(1);
                                    }
                                    break tick;
                                default:
                                    break tick;
                            }

                            if (ra.keyHeld[2]) {
                                ra.keyHeld[2] = false;
                                ra.startLevel();
                            }

                            if (activeSlot == 0) {
                                if (prevGameTime / 640L != gameTime / 640L) {
                                    if (!ra.keyHeld[0] || carKinds[levelIndex] == 1) {
                                        --ra.speed;
                                    }
                                    --bonusTimer2;
                                }
                                if ((carKinds[levelIndex] == 0 || carKinds[levelIndex] == 3 || carKinds[levelIndex] == 4) && ra.speed <= 0) {
                                    finished = false;
                                    ra.drawHud(TrackData.nextCues[levelIndex]);
                                    ra.endLevel();
                                }
                                ra.updateTraffic();
                                CarEngine.getInstance().update();
                                int carTime = CarEngine.getInstance().getTime();
                                int direction = (carTime / CarEngine.stepSize + 1) % 24 >> 1;
                                int[] probes = new int[]{0, 2, 1};
                                if (CarEngine.getInstance().steering() < 0) {
                                    probes[0] = 3;
                                    probes[1] = 5;
                                    probes[2] = 4;
                                }
                                int[] surfaces = new int[3];
                                int carX = CarEngine.getInstance().pos[0] >> 16;
                                int carY = CarEngine.getInstance().pos[1] >> 16;
                                int worstSurface = 0;
                                int worstProbe = 0;
                                for (int index = 0; index < surfaces.length; ++index) {
                                    int offset = (direction << 4) + (probes[index] << 1);
                                    int probeX = carX + Mid.probeOffsets[offset];
                                    int probeY = carY + Mid.probeOffsets[offset + 1];
                                    if (probeX >= 0 && probeY >= 0
                                            && probeX <= laneOffsetsA[trackIndex]
                                            && probeY <= mapHeightPx[trackIndex]) {
                                        if (collisionMap != null) {
                                            surfaces[index] = sampleTile(probeX, probeY, 2);
                                        }
                                        if (surfaces[index] < 5 && collisionMap != null) {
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
                                    CarEngine.getInstance().setSteer(1, probes[1]);
                                } else if (worstSurface == 5) {
                                    surface = 5;
                                    CarEngine.getInstance().setSteer(1, worstProbe);
                                } else {
                                    surface = surfaces[1];
                                }

                                int collisionSurface = ra.handleCollisions(direction);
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
                                        if (!ra.keyHeld[1] && collided == 0) {
                                            if (CarEngine.getInstance().isSkidding()) {
                                                CarEngine.getInstance().shift(-100);
                                                CarEngine.getInstance().resetTrack();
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
                                    if (++CarEngine.tick >= 10) {
                                        CarEngine.pos[0] = CarEngine.history[CarEngine.histIndex];
                                        CarEngine.pos[1] = CarEngine.history[CarEngine.histIndex + 1];
                                        CarEngine.tick = 0;
                                        CarEngine.histIndex = 0;
                                    }
                                } else {
                                    if (CarEngine.tick > 0) {
                                        CarEngine.tick = 0;
                                    }
                                    CarEngine.history[CarEngine.histWrite] = CarEngine.getInstance().pos[0];
                                    CarEngine.history[CarEngine.histWrite + 1] = CarEngine.getInstance().pos[1];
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
                                if (CarEngine.getInstance().getLaps() <= 0) {
                                    finished = true;
                                    ra.drawHud(TrackData.failCues[levelIndex]);
                                    ra.endLevel();
                                }

                                if (carKinds[levelIndex] != 2 && carKinds[levelIndex] != 3 && carKinds[levelIndex] != 4) {
                                    if (collided == 1) {
                                        lastHitIndex = curHit;
                                        tickThrottled(effectId, 0);
                                        collided = 0;
                                        ra.bonusScore += 100 * carPositions[curHit * 3 + 2] * comboMultiplier;
                                        boolean belowTarget = 0 + CarEngine.getInstance().getDistance() < carValues[levelIndex];
                                        CarEngine.getInstance().addProgress(carPositions[curHit * 3 + 2]);
                                        carPositions[curHit * 3 + 2] = -2;
                                        curHit = -2;
                                        objectCount = Math.max(0, objectCount - 1);
                                        if (0 + CarEngine.getInstance().getDistance() >= carValues[levelIndex] && belowTarget && carKinds[levelIndex] == 0) {
                                            ra.startLevel();
                                        }
                                    } else if (curHit != -2) {
                                        curHit = -1;
                                        int posX = CarEngine.getInstance().pos[0] >> 16;
                                        int posY = CarEngine.getInstance().pos[1] >> 16;
                                        if (menuState == 1 && CarEngine.getInstance().getState() != 5) {
                                            if (CarEngine.getInstance().getDistance() < 20 && carPositions != null) {
                                                for (int index = 0; index < 50 && curHit == -1; index++) {
                                                    if (carPositions[index * 3 + 2] != -1 && carPositions[index * 3 + 2] != -2) {
                                                        int dx = posX - (carPositions[index * 3] >> 16);
                                                        int dy = posY - (carPositions[index * 3 + 1] >> 16);
                                                        if (abs(dx) <= 36 && dy <= 24 && dy >= -36) {
                                                            curHit = index;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (curHit != -1 && curHit != -2 && curHit != lastHitIndex) {
                                            collided = 1;
                                        }
                                    }
                                }

                                int bonusSlot = -1;
                                int posX = CarEngine.getInstance().pos[0] >> 16;
                                int posY = CarEngine.getInstance().pos[1] >> 16;
                                if (menuState == 1 && CarEngine.getInstance().getState() != 5) {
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
                                    CarEngine engine = CarEngine.getInstance();
                                    int bonusType = bonusPositions[bonusSlot * 3 + 2];
                                    int screenX = CarEngine.getInstance().pos[0] - cameraPos[0] >> 16;
                                    engine.collectBonus(bonusType, screenX, CarEngine.getInstance().pos[1] - cameraPos[1] >> 16);
                                    hitIndex = bonusPositions[bonusSlot * 3 + 2];
                                    bonusPositions[bonusSlot * 3 + 2] = -2;
                                    crashTimer = Math.max(0, crashTimer - 1);
                                }
                                updateCamera(false);
                                ra.drawTiles();
                            }
                        }
                        break;
                    case 5: {
                        RaceCanvas rb = this;
                        if (gameTime - idleStartTime > 4000L) {
                            setGameState((byte) 1);
                            backgroundImage2 = null;
                            System.gc();
                            gameOverImage = null;
                            Display.refresh();
                            rb.loadMenuAssets();
                            rb.changeMenuPage((byte) 0, (byte) 17);
                        }
                        break;
                    }
                    case 6: {
                        RaceCanvas rc = this;
                        boolean shouldProceed = false;

                        if (elapsed >= rc.nextRedrawTime || rc.needsRedraw) {
                            rc.needsRedraw = false;
                            rc.nextRedrawTime = elapsed + 9000L;

                            if (cinematicFrames != null) {
                                rc.introOffset = 176 - cinematicFrames[0].getWidth() >> 1;
                            } else {
                                rc.introOffset = 0;
                            }

                            rc.introStage++;
                            if (rc.introStage >= 3) {
                                shouldProceed = true;
                            }
                        }

                        if (shouldProceed) {
                            switch (rc.introPhase) {
                                case 0:
                                    releaseSprites();
                                    rc.loadResources();
                                    break;
                                case 1:
                                    releaseSprites();
                                    setGameState((byte) 1);
                                    rc.loadMenuAssets();
                                    rc.changeMenuPage((byte) 0, (byte) 17);
                                    if (rc.qualifiesForHighScore()) {
                                        rc.changeMenuPage((byte) 100, (byte) 4);
                                    }

                                    levelIndex = 0;
                                    credits = 0;
                                    saveProgress();
                                    break;
                                case 2:
                                    releaseSprites();
                                    rc.loadResources();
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
                frameAccumulator -= 80;
            }
            if (needsRepaint) {
                if (gameState2 == 2 && collisionMap != null) {
                    RaceCanvas race = this;

                    dirtyRects = null;
                    dirtyRects = new Vector<>();
                    labelLeft = (CarEngine.pos[0] >> 16) - (carSprite.frameWidth(CarEngine.frame) >> 1);
                    labelTop = (CarEngine.pos[1] >> 16) - (carSprite.frameHeight(CarEngine.frame) >> 1) - 10;
                    labelRight = labelLeft + carSprite.frameWidth(CarEngine.frame);
                    labelBottom = labelTop + carSprite.frameHeight(CarEngine.frame) + 10;
                    race.collectVisibleTiles(labelLeft, labelTop, labelRight, labelBottom);
                    if (playerPos != null) {
                        int screenX = playerPos[0] - cameraPos[0] >> 16;
                        int screenY = playerPos[1] - cameraPos[1] >> 16;
                        int frame = heading / CarEngine.stepSize >> 1;
                        if (heading > 180) {
                            frame = 12 - (heading / CarEngine.stepSize >> 1);
                        }

                        if (screenX >= -24 && screenX <= 204 && screenY >= -24 && screenY <= 204) {
                            labelLeft = (playerPos[0] >> 16) - (carSprite.frameWidth(CarEngine.frame) >> 1);
                            labelTop = (playerPos[1] >> 16) - (carSprite.frameHeight(CarEngine.frame) >> 1) - 10;
                            labelRight = labelLeft + carSprite.frameWidth(frame);
                            labelBottom = labelTop + carSprite.frameHeight(frame) + 10;
                            race.collectVisibleTiles(labelLeft, labelTop, labelRight, labelBottom);
                        }
                    }

                    if (cornerPositions != null) {
                        for (int slot = 0; slot < 15; slot++) {
                            if (cornerPositions[slot * 3 + 2] != -1) {
                                int screenX = cornerPositions[slot * 3] - cameraPos[0] >> 16;
                                int screenY = cornerPositions[slot * 3 + 1] - cameraPos[1] >> 16;
                                if (screenX >= -12 && screenX <= 192 && screenY >= -12 && screenY <= 192) {
                                    int type = cornerPositions[slot * 3 + 2] >> 8 & 3;
                                    int frame = cornerPositions[slot * 3 + 2] & 7;
                                    if (frame >= 4) {
                                        frame = 8 - frame;
                                    }

                                    labelLeft = (cornerPositions[slot * 3] >> 16) - (sprites[type].frameWidth(frame) >> 1);
                                    labelTop = (cornerPositions[slot * 3 + 1] >> 16) - (sprites[type].frameHeight(frame) >> 1);
                                    labelRight = labelLeft + sprites[type].frameWidth(frame);
                                    labelBottom = labelTop + sprites[type].frameHeight(frame);
                                    race.collectVisibleTiles(labelLeft, labelTop, labelRight, labelBottom);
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
}
