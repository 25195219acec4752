package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.playw.planet51racer.Mid;

/**
 * Main game canvas: menus, race setup, tile rendering and input handling.
 */
public final class RaceCanvas extends Canvas {
    private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    // Map size in 384-pixel blocks, per track
    private static int[] mapColumns = {13, 4, 3, 3};
    private static int[] mapRows = {6, 4, 3, 5};
    // Map size in pixels, per track
    private static int[] mapWidthPx = {mapColumns[0] * 384, mapColumns[1] * 384, mapColumns[2] * 384,
            mapColumns[3] * 384};
    private static int[] mapHeightPx = {mapRows[0] * 384, mapRows[1] * 384, mapRows[2] * 384,
            mapRows[3] * 384};
    private static byte playMode = 0;
    private static byte menuState = 0;
    public static byte profile = 0;
    private static byte previousScreen = 0;
    private static int[] pixelBuffer;
    private static Image backgroundImage;
    private static int bufferRows;
    private static int blackColor = -16777216;
    private static int marginTop = 23;
    private static int marginLeft = 85;
    private static String[] labels;
    private static Image backgroundImage2;
    private int viewState;
    public static KeyMap keypad = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static TextRenderer menuFont;
    private static TextRenderer fontWide;
    private static TextRenderer scoreRenderer;
    private static Image blankImage;
    private static Graphics backBuffer = null;
    // Ring-buffer cursors of the 16x16 tile back buffer
    private static int tileRowCursor = 0;
    private static int tileColCursor = 0;
    private static boolean clearBackground = false;
    private static Image groundTiles = null;
    private static Vector objectList;
    // Tile rotation/mirror code -> drawRegion transform
    private static byte[] frameMap = {0, 2, 1, 3, 5, 7, 4, 6};
    private static Image decorTiles = null;
    private static Image extraDecorTiles = null;
    private static String currentMessage = null;
    public static byte activeSlot = 0;
    private static byte lastState;
    private static Sprite pickupSprite = null;
    private static byte resumeMenu;
    private static short[] tileMap;
    private static short[][] collisionMap;
    private static byte[][] tileObjects;
    private short[] commandMap;
    private int parentMenu = -1;
    private static long pauseStamp;
    private static int carCount;
    public static final int[] carKinds;
    private static int[] carPrices;
    private static int[] carValues;
    private static int[] startPositions;
    public static int levelIndex;
    private static int credits;
    private int menuCursor = 0;
    private int bonusScore = 0;
    private int speed = 0;
    private int bonusTimer = 0;
    private int lapCounter = 0;
    private static int actionCount;
    private static int objectCount;
    private static int pickupIndex;
    private static int lastHitIndex;
    private static int[] carPositions;
    private static int checkpoint2;
    private static int[] levelTrackIds;
    private static int crashTimer;
    private static int[] cornerPositions;
    private static int fuel;
    private static int[] bonusPositions;
    private static int[] playerPos;
    private static int heading;
    private static int endTime;
    private static int headingTurns;
    private static int introPhase;
    private static int comboMultiplier;
    private int cursor;
    private static long elapsed;
    public static long gameTime;
    private static int headingIndex;
    private static int headingCount;
    private static int boostTimer;
    private int distSq = 0;
    private int menuOffset = 0;
    private int scrollC = 0;
    private static boolean dialogOpen;
    public static boolean running;
    private static long resumeTime;

    /**
     * Renders a strip of ground and decoration tiles into the back buffer.
     */
    private void drawTiles(int direction, int scrollX, int scrollY, int numCols, int numRows) {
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
                worldY = Math.max(0, scrollY - row * 12);
                screenRow = (tileRowCursor + 15 - row) % 16;
            } else {
                worldY = (scrollY + row * 12) % mapHeightPx[trackIndex];
                screenRow = (tileRowCursor + row) % 16;
            }
            for (int col = 0; col < numCols; col++) {
                int worldX;
                int screenCol;
                if (direction == 0) {
                    worldX = Math.max(0, scrollX - col * 12);
                    screenCol = (tileColCursor + 15 - col) % 16;
                } else {
                    worldX = (scrollX + col * 12) % mapWidthPx[trackIndex];
                    screenCol = (tileColCursor + col) % 16;
                }
                if (collisionMap != null) {
                    tileData = sampleTile(worldX, worldY, 0);
                    objectData = sampleTile(worldX, worldY, 1);
                }
                byte transform = frameMap[tileData >> 9 & 0x1ff];
                int tileRow = (tileData & 0x1ff) / 16;
                int tileCol = (tileData & 0x1ff) % 16;
                backBuffer.drawRegion(groundTiles, tileCol * 12, tileRow * 12, 12, 12, transform, screenCol * 12,
                        screenRow * 12, 20);
                if ((objectData & 0x1ff) > 0) {
                    byte objectTransform = frameMap[objectData >> 9 & 0x1ff];
                    int objectId;
                    if ((objectId = objectData & 0x1ff) > 0) {
                        // Ids above 200 come from the second decoration sheet
                        if (objectId > 200) {
                            int sheetIndex;
                            int objectRow = ((sheetIndex = objectId - 200 - 1) & 0x1ff) / 20;
                            int objectCol = (sheetIndex & 0x1ff) % 20;
                            backBuffer.drawRegion(extraDecorTiles, objectCol * 12, objectRow * 12, 12, 12,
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
            tileColCursor = (tileColCursor + 15 + 1 - numCols) % 16;
        } else {
            tileColCursor = (tileColCursor + numCols) % 16;
        }
        if (direction == 2) {
            tileRowCursor = (tileRowCursor + 15 + 1 - numRows) % 16;
            return;
        }
        tileRowCursor = (tileRowCursor + numRows) % 16;
    }

    private void drawStripes(Graphics stripesView, boolean drawWall, int sliceSize, int scoreX) {
        stripesView.setColor(-16777216);
        for (int xPos = 0; xPos < 13; xPos++) {
            if (drawWall) {
                int inset = Math.max(0, Math.min(7, 14 * Math.max(0, 24 - xPos - bonusTimer + sliceSize) / 12));
                stripesView.fillRect(xPos * 14 + inset, 0, 7 - inset << 1, 220);
            } else {
                int wallSlice = 7 - Math.max(0, Math.min(7, 14 * Math.max(0, 24 - xPos - bonusTimer + sliceSize) / 12));
                stripesView.fillRect(xPos * 14 + wallSlice, 0, 7 - wallSlice << 1, 220);
            }
        }
    }

    private static void drawScoreScreen(Graphics gameView) {
        gameView.setColor(0);
        gameView.fillRect(0, 0, 176, 220);
        int valueOffset = 0;
        String detailedPrice = "    X ";
        if (levelIndex == 2) {
            valueOffset = 2;
        }
        scoreRenderer.drawString(gameView, labels[67], 88, 33, 17);
        if (carKinds[levelIndex] == 0) {
            pickupSprite.drawFrame(gameView, valueOffset, Mid.pickupIconPos[0], Mid.pickupIconPos[1], 0);
            fontWide.drawString(gameView,
                    new StringBuffer().append(detailedPrice).append(carValues[levelIndex]).append(" = ")
                            .append(carValues[levelIndex] * 100).toString(),
                    88, 88, 17);
        } else if (carKinds[levelIndex] == 3) {
            fontWide.drawString(gameView, labels[153], 88, 66, 17);
            fontWide.drawString(gameView, String.valueOf(carPrices[carCount]), 88, 88, 17);
        } else {
            fontWide.drawString(gameView, labels[68], 88, 66, 17);
            fontWide.drawString(gameView, String.valueOf(carPrices[carCount]), 88, 88, 17);
        }
        fontWide.drawString(gameView, labels[69], 88, 110, 17);
        fontWide.drawString(gameView, String.valueOf(credits), 88, 132, 17);
        fontWide.drawString(gameView, labels[19], 2, 212, 6);
        if (levelIndex < 11) {
            fontWide.drawString(gameView, labels[54], 174, 212, 10);
        }
    }

    private static void drawTitleScreen(Graphics newBuffer) {
        newBuffer.setColor(0);
        newBuffer.fillRect(0, 0, 176, 220);
        newBuffer.drawImage(backgroundImage2, 88, 110, 3);
        for (int x = 0; x < 176; x += blankImage.getWidth()) {
            newBuffer.drawImage(blankImage, x, 165, 6);
        }
        // Blinking prompt
        if (gameTime / 320L % 2L == 0L) {
            menuFont.drawString(newBuffer, labels[61], 88, 165, 3);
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
                executeCommand(commandMap[cursor]);
                break;
            case '\u0001':
                switch (playMode) {
                    case 1:
                        if (parentMenu >= 0) {
                            goBack();
                            return;
                        }
                        if (menuState == 0) {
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
                moveCursor(1);
                return;
            case '\u0006':
            case '8':
                moveCursor(0);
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
        if (menuState == 3) {
            applyOption(cursor, true);
            if (parentMenu >= 0) {
                goBack();
                return;
            }
            showMenu((byte) 4, (byte) 1);
        } else {
            switch (command) {
                case 11:
                    prepareNewGame();
                    if (levelIndex == 0) {
                        Profile.getInstance().stopAll();
                        credits = 0;
                        saveProgress();
                        fillLevelStates((byte) 1);
                        setGameState(0);
                        break;
                    }
                    showMenu((byte) 1, (byte) 5);
                    return;
                case 12:
                    showMenu((byte) 2, (byte) 5);
                    return;
                case 13:
                    showMenu((byte) 7, (byte) 5);
                    return;
                case 14:
                    dialogOpen = true;
                    if (Mid.buyEnabled) {
                        try {
                            if (Dialog.show(1, 1, labels[57].toCharArray(), labels[14].toCharArray(), fontWide, this,
                                    96) == 1) {
                                ((MIDlet) Mid.instance).platformRequest(Mid.buyUrl);
                                running = false;
                            } else {
                                showMenu((byte) 0, (byte) 17);
                            }
                        } catch (Exception ex) {
                            showMenu((byte) 0, (byte) 17);
                        }
                    } else {
                        Dialog.show(0, 1, replace(labels[58], "$MGINFOURL", Mid.infoUrl).toCharArray(),
                                labels[14].toCharArray(), fontWide, this, 4);
                        showMenu((byte) 0, (byte) 17);
                    }
                    dialogOpen = false;
                    return;
                case 15:
                    showMenu((byte) 6, (byte) 5);
                    return;
                case 16:
                    Dialog.show(0, 1,
                            new StringBuffer().append(String.valueOf(labels[44])).append("V.").append(Mid.version)
                                    .append(String.valueOf(labels[45])).toString().toCharArray(),
                            labels[16].toCharArray(), fontWide, this, 4);
                    return;
                case 17:
                    if (Dialog.show(1, 1, labels[59].toCharArray(), labels[17].toCharArray(), menuFont, this, 96) == 1) {
                        running = false;
                        return;
                    }
                    showMenu((byte) 0, (byte) 17);
                    break;
                case 18:
                    if (Dialog.show(1, 1, labels[20].toCharArray(), labels[18].toCharArray(), menuFont, this, 96) == 1) {
                        levelIndex = 0;
                        credits = 0;
                        Profile.getInstance().stopAll();
                        setGameState(0);
                        saveProgress();
                        fillLevelStates((byte) 1);
                    }
                    return;
                case 19:
                    fillLevelStates((byte) -1);
                    Profile.getInstance().stopAll();
                    exitToMenu();
                    return;
                case 21:
                    showMenu((byte) 4, (byte) 5);
                    return;
                case 22:
                    showMenu((byte) 3, (byte) 5);
                    return;
                case 23:
                    showMenu((byte) 5, (byte) 5);
                    return;
                case 24:
                    if (menuState == 4) {
                        Mid.soundOn = true;
                        if (playMode != 2) {
                            showMenu(resumeMenu, 0);
                        }
                        resumeTime = System.currentTimeMillis();
                        if (parentMenu >= 0) {
                            goBack();
                            break;
                        }
                        resume();
                        rebuildMenu();
                        setGameState((byte) 5);
                        break;
                    }
                    if (menuState == 5) {
                        fillLevelStates((byte) 1);
                        goBack();
                    }
                    return;
                case 25:
                    if (menuState == 4) {
                        Mid.soundOn = false;
                        Profile.getInstance().stopAll();
                        if (parentMenu >= 0) {
                            goBack();
                            break;
                        }
                        resume();
                        rebuildMenu();
                        setGameState((byte) 5);
                        pauseStamp = gameTime;
                        showMenu((byte) 0, (byte) 17);
                        break;
                    }
                    if (menuState == 5) {
                        fillLevelStates((byte) -1);
                        goBack();
                    }
                    return;
                case 26:
                case 27:
                    menuCursor = 0;
                    showMenu((byte) 100, (byte) 4);
                    return;
                case 30:
                    Dialog.show(0, 1, labels[34].toCharArray(), labels[30].toCharArray(), menuFont, this, 4);
                    return;
                case 31:
                    Dialog.show(0, 1, labels[43].toCharArray(), labels[31].toCharArray(), menuFont, this, 4);
                    return;
                case 32:
                    showMenu((byte) 9, (byte) 4);
                    return;
                case 46:
                    Profile.getInstance().stopAll();
                    setMenuState(previousScreen, gameTime);
                    return;
                case 47:
                    Mid.soundOn = !Mid.soundOn;
                    return;
                case 48:
                    if (trackIndex != levelTrackIds[levelIndex]) {
                        unloadTrack();
                        loadTrack(levelTrackIds[levelIndex]);
                    }
                    startRace();
                    return;
                case 49:
                    if (Dialog.show(1, 0, labels[152].toCharArray(), labels[49].toCharArray(), menuFont, this, 96) == 1) {
                        saveProgress();
                        resetScores();
                        resetLevels();
                        playMode = 1;
                        showMenu((byte) 0, (byte) 17);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private void startRace() {
        Profile.getInstance().stopAll();
        scrollC = 0;
        menuOffset = 0;
        headingIndex = 0;
        headingCount = 2;
        boostTimer = 1;
        distSq = 0;
        setFocus(-1);
        setGameState((byte) 2);
        Physics.resetAll();
        setMenuState((byte) 0, gameTime);
        actionCount = 0;
        clearBackground = true;
        // Start position: x, y and heading in quarter turns
        Physics.getInstance().place(startPositions[levelIndex * 3], startPositions[levelIndex * 3 + 1],
                startPositions[levelIndex * 3 + 2] * 90, 0);
        centerView(true);
        initRaceView();
        introPhase = 0;
        bonusScore = credits;
        if (carKinds[levelIndex] == 0) {
            fuel = 0;
            if (bonusPositions == null) {
                bonusPositions = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                bonusPositions[i * 3] = 0;
                bonusPositions[i * 3 + 1] = 0;
                bonusPositions[i * 3 + 2] = -1;
            }
            lapCounter = 0;
            objectCount = 0;
            pickupIndex = -1;
            lastHitIndex = -1;
            comboMultiplier = 1;
            if (carPositions == null) {
                carPositions = new int[150];
            }
            for (int i = 0; i < 50; i++) {
                carPositions[i * 3] = 0;
                carPositions[i * 3 + 1] = 0;
                carPositions[i * 3 + 2] = -1;
            }
            // Collect the pickups placed for this level from the block objects
            for (int blockX = 0; blockX < mapColumns[trackIndex] && objectCount < 50; blockX++) {
                for (int blockY = 0; blockY < mapRows[trackIndex] && objectCount < 50; blockY++) {
                    short block = tileMap[blockY * mapColumns[trackIndex] + blockX];
                    int objects = tileObjects[block].length / 7;
                    for (int obj = 0; obj < objects && objectCount < 50; obj++) {
                        if ((tileObjects[block][obj * 7 + 4] & 0xf) == 0
                                && (tileObjects[block][obj * 7 + 4] >> 4 & 0xf) == levelIndex) {
                            carPositions[objectCount * 3] = blockX * 384 + (tileObjects[block][obj * 7] << 8)
                                    + (tileObjects[block][obj * 7 + 1] + 256) % 256 << 16;
                            carPositions[objectCount * 3 + 1] = blockY * 384 + (tileObjects[block][obj * 7 + 2] << 8)
                                    + (tileObjects[block][obj * 7 + 3] + 256) % 256 << 16;
                            carPositions[objectCount * 3 + 2] = (tileObjects[block][obj * 7 + 5] >> 6 & 3) + 1;
                            objectCount++;
                        }
                    }
                }
            }
        } else if (carKinds[levelIndex] == 2) {
            if (playerPos == null) {
                playerPos = new int[2];
            }
            Physics.getInstance();
            playerPos[0] = Physics.position[0];
            Physics.getInstance();
            playerPos[1] = Physics.position[1];
            heading = endTime = Physics.getInstance().getHeading();
            headingTurns = 0;
            playerPos[heading / 90 % 2] += 1572864;
            rebuildCoordinates();
        } else if (carKinds[levelIndex] == 4) {
            fuel = 0;
            if (bonusPositions == null) {
                bonusPositions = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                bonusPositions[i * 3] = 0;
                bonusPositions[i * 3 + 1] = 0;
                bonusPositions[i * 3 + 2] = -1;
            }
            if (playerPos == null) {
                playerPos = new int[2];
            }
            Physics.getInstance();
            playerPos[0] = Physics.position[0];
            Physics.getInstance();
            playerPos[1] = Physics.position[1];
            heading = endTime = Physics.getInstance().getHeading();
            headingTurns = 0;
            playerPos[1 - heading / 90 % 2] -= 6291456;
            rebuildCoordinates();
        } else if (carKinds[levelIndex] == 3) {
            fuel = 0;
            if (bonusPositions == null) {
                bonusPositions = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                bonusPositions[i * 3] = 0;
                bonusPositions[i * 3 + 1] = 0;
                bonusPositions[i * 3 + 2] = -1;
            }
            rebuildCoordinates();
        }
        crashTimer = 0;
        if (cornerPositions == null) {
            cornerPositions = new int[45];
        }
        for (int i = 0; i < 15; i++) {
            cornerPositions[i * 3] = 0;
            cornerPositions[i * 3 + 1] = 0;
            cornerPositions[i * 3 + 2] = -1;
        }
        checkpoint2 = -1;
        updateTraffic();
        speed = 100;
        bonusTimer = speed;
        lastState = 0;
        activeSlot = 0;
        currentMessage = null;
        elapsed = 0L;
    }

    private boolean qualifiesForHighScore() {
        menuCursor = 0;
        while (menuCursor < Mid.highScores.length && credits <= Mid.highScores[menuCursor]) {
            menuCursor++;
        }
        if (menuCursor < Mid.highScores.length) {
            for (int i = Mid.highScores.length - 2; i >= menuCursor; i--) {
                Mid.highScores[i + 1] = Mid.highScores[i];
            }
            Mid.highScores[menuCursor] = credits;
            Mid.saveScores();
        }
        if (menuCursor < Mid.highScores.length) {
            return true;
        }
        return false;
    }
}
