package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

/**
 * Draws every screen of the game: loading bar, dialogs, intro, menus, the race view with its HUD
 * and radar, game over, score and title screens. The screen is treated as a fixed 176x220 area
 * throughout.
 */
public final class RaceCanvas extends Canvas {

    /** Открытый диалог (null, если диалога нет). */
    public Dialog gameState = null;

    /** Файлы спрайтов машин. */
    private static String[] VEHICLE_FILES = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};

    /** Индекс текущей трассы. */
    private static int trackIndex = 0;

    /** Ширина карты в блоках по 384 px. */
    private static int[] MAP_WIDTH_TILES = {13, 4, 3, 3};

    /** Высота карты в блоках по 384 px. */
    private static int[] MAP_HEIGHT_TILES = {6, 4, 3, 5};

    /**
     * Map size in pixels, at 384 px per block. Track 0 is 13 * 384 = 4992 px wide.
     */
    private static int[] MAP_WIDTH_PX = {
        MAP_WIDTH_TILES[0] * 384, MAP_WIDTH_TILES[1] * 384,
        MAP_WIDTH_TILES[2] * 384, MAP_WIDTH_TILES[3] * 384
    };

    /**
     * The camera limit below takes 180 off the map height, matching the 180 px race area, and
     * stores the result in 16.16. For track 0 that is (2304 - 180) << 16.
     */
    private static int[] MAP_HEIGHT_PX = {
        MAP_HEIGHT_TILES[0] * 384, MAP_HEIGHT_TILES[1] * 384,
        MAP_HEIGHT_TILES[2] * 384, MAP_HEIGHT_TILES[3] * 384
    };

    /** Максимальная Y камеры (фиксированная точка 16.16). */
    private static int[] CAMERA_MAX_Y = {
        (MAP_HEIGHT_PX[0] - 180) << 16, (MAP_HEIGHT_PX[1] - 180) << 16,
        (MAP_HEIGHT_PX[2] - 180) << 16, (MAP_HEIGHT_PX[3] - 180) << 16
    };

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

    private static byte gameState2 = 0;

    private static byte currentState = 0;

    private static boolean finished = false;

    public static byte menuState = 0;

    private static int[][] data = new int[2][];

    private static int[] rgbData;

    private static Image image1;

    private static int imageX;
    private static int imageY;

    private static int logoSize;

    private static Image dashboardImg;

    private static long timer;

    /** Стадии заставки. */
    private static int introStep = 0;

    private static int ballX = 43;
    private static int ballY = 23;

    private static int logoWidth = 85;

    /** Надписи. */
    private static String[] labels;

    private static Image[] sprite = null;

    private int panelIndex;

    private static TextRenderer renderer;

    /** Для заголовков. */
    public static TextRenderer renderer4;

    private static TextRenderer padlock;

    private static Image fon03;
    private static Image logo3;
    private static Image mainTerrain;
    private static Image gameOverImage;

    /** Фон карты. */
    private static Image mapImage = null;

    private static int tileY = 0;
    private static int tileX = 0;

    private static Vector dirtyRects;

    /** Трансформации тайлов. */
    private static byte[] plus2 = {0, 2, 1, 3, 5, 7, 4, 6};

    private static Image sprtr = null;
    private static Image sprtr2 = null;

    private static Sprite sprites = null;

    public static Sprite player = null;

    /** Спрайт цифр обратного отсчёта. */
    private static Sprite number = null;

    public static Sprite spritesPrep = null;

    private static Sprite sprites2 = null;

    private static Sprite farSprite = null;

    private static Image fon02 = null;

    private static Image healthBarImg = null;

    private static Sprite icons = null;

    private static Sprite addSpr = null;

    private static Sprite[] sprites1 = null;

    public static byte playerVehicle = 0;

    private static byte cutVar;

    private static Sprite bossEnemy = null;

    private static Sprite gameOverSprite = null;

    /** Позиция камеры (16.16). */
    public static int[] cpro;

    private static short[] map;

    private static byte[] map2;

    /** Объекты каждого блока карты, по 7 байт на объект. */
    private static byte[][] mapCoor;

    private static int filled;
    private static int download;

    private static boolean loading;

    private static byte hp;

    private static int raceIndex;

    private static int checkpoint;

    private static int[] checkpointPositions;

    public static final int[] levelModes;

    private static int[] checkpointCounts;
    private static int[] targetCheckpoints;
    private static int[] targetValues;

    /** Заграждения, по 4 значения на каждое. */
    private static int[] roadBlocks;

    public static int level;

    private int score = 0;
    private int counter = 0;
    private int countdown = 0;

    private static int animTime;
    private static int bossState;
    private static int hitCount;
    private static int explodingEnemy;

    /** Противники, по 3 значения на каждого. */
    private static int[] enemies;

    private static int playerTile;

    private static int pickupEffect;
    private static int pickupEffectTime;

    /**
     * Bonus slots, 3 ints each: x and y in 16.16 and a kind, where -1 marks an empty slot.
     */
    private static int[] bonuses;
    /**
     * Traffic car slots, 3 ints each: x and y in 16.16 and packed bits for direction, car type and
     * palette.
     */
    private static int[] trafficCars;
    /**
     * Bot position in 16.16, in the same units as the player position.
     */
    private static int[] botPosition;

    private static int botAngle;
    private static int botSpeed;
    private static boolean botSlowed;
    private static int botBlinkTimer;

    /**
     * Only the first roadBlockCount entries of roadBlocks are read. Their x and y are plain
     * pixels, not 16.16.
     */
    private static int roadBlockCount;

    private boolean gameOverLoaded = false;
    private boolean canPaint = false;

    /** Время игры. */
    public static long time;

    private int overlayState;

    private int countdownTime = 0;

    private boolean bossHit = false;

    private boolean[] pressed = {false, false, false, false};

    public static boolean ready;

    /** Отрисовка. */
    public final void paint(Graphics graphics) {
        // Any exception is printed and the rest of the frame is skipped, so a failing frame
        // appears half drawn.
        try {
            // Until ready is set, only black is shown and no resources are touched.
            if (!ready) {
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
                // The fill is scaled to 166 px, so download must be non-zero while loading is set.
                // For example, 3 of 12 gives 41 px.
                graphics.fillRect(5, 215, filled * 166 / download, 2);
                return;
            }

            // Диалоги
            if (gameState != null) {
                // An open dialog replaces every other screen and returns before the game state is
                // drawn.
                Dialog dialog = gameState;
                graphics.setClip(0, 0, 176, 220);
                if (dialog.backgroundMode == 0) {
                    graphics.setColor(0xFF000000);
                    // Type 9 fills and clips to the real display size instead of 176x220.
                    if (dialog.type == 9) {
                        graphics.setClip(0, 0, ((Displayable) dialog.display).getWidth(),
                                ((Displayable) dialog.display).getHeight());
                        graphics.fillRect(0, 0, ((Displayable) dialog.display).getWidth(),
                                ((Displayable) dialog.display).getHeight());
                    } else {
                        graphics.fillRect(0, 0, 176, 220);
                    }
                } else {
                    graphics.fillRect(0, 0, 176, 220);
                }
                if (dialog.title != null && !dialog.title.equals("") && dialog.type != 9) {
                    renderer4.drawAligned(graphics, dialog.title, 0, 0, 176, 15, 3);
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
                        graphics.setClip(0, 0, ((Displayable) dialog.display).getWidth(),
                                ((Displayable) dialog.display).getHeight());
                        dialog.font.drawLines(graphics, dialog.text, dialog.lines, dialog.clipX,
                                dialog.clipY + 2 - dialog.scrollOffset % (dialog.font.lineHeight + dialog.font.lineSpacing),
                                ((Displayable) dialog.display).getWidth(), 1,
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
                    drawStatusText(graphics, dialog.softKeys);
                }
                return;
            }

            // gameState2 picks the screen: 0 intro, 1 menu, 2 race, 3 game over, 4 score, 5 title,
            // 6 panels.
            switch (gameState2) {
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
                            graphics.drawImage(image1, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            // The logo pixels are overlaid with alpha on top of image1, logoWidth
                            // wide and logoSize rows tall.
                            graphics.drawRGB(rgbData, 0, logoWidth, imageX, imageY, logoWidth, logoSize, true);
                            break;
                        case 2:
                            graphics.drawImage(image1, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(image1, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            drawPulse(graphics, 0, time, 0);
                            if (time - timer < 150L) {
                                // The first flash, 70x70 and centred on the ball point, shows for
                                // the first 150 ms after timer.
                                graphics.drawRGB(data[0], 0, 70, imageX + ballX - 35, imageY + ballY - 35, 70, 70, true);
                            }
                            if (time - timer > 150L) {
                                // The second pulse runs 150 ms behind the first. Its flash shows
                                // for the 100 ms after that.
                                drawPulse(graphics, 1, time - 150L, -10);
                                if (time - 150L - timer < 100L) {
                                    graphics.drawRGB(data[1], 0, 70, imageX + ballX - 35, imageY + ballY - 35, 70, 70,
                                            true);
                                }
                            }
                            break;
                        case 4:
                            graphics.drawImage(image1, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 7:
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(0, 0, 176, 220);
                            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the
                            // screen.
                            graphics.drawImage(dashboardImg, 88, 110, 3);
                            break;
                        default:
                            break;
                    }
                    canPaint = true;
                    break;
                }

                case 1: {
                    // Меню
                    if (currentState == 9 || currentState == 10) {
                        // States 9 and 10 draw on plain black with no background, logo or stripes.
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }
                    if (currentState != 9 && currentState != 10) {
                        graphics.drawImage(fon03, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(logo3, 4, 22, Graphics.TOP | Graphics.LEFT);

                        // Рисуем полоски
                        for (int x = 0; x < 176; x += mainTerrain.getWidth()) {
                            // Stripes are repeated along the top and bottom edges, one image width
                            // at a time.
                            graphics.drawImage(mainTerrain, x, 0, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(mainTerrain, x, 220, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        graphics.drawLine(0, mainTerrain.getHeight(), 176, mainTerrain.getHeight());
                        graphics.drawLine(0, 220 - mainTerrain.getHeight(), 176, 220 - mainTerrain.getHeight());
                    }
                    graphics.setClip(0, 0, 176, 220);
                    // The title usually comes from labels[currentState]. State 3 shows the level
                    // name instead, and states 100 to 102 map to labels 27 to 29.
                    if (currentState == 3) {
                        renderer4.drawAligned(graphics, Mid.levelNames[Mid.levelIndex], 0, 0, 176, 15, 3);
                    } else if (currentState == 100) {
                        renderer4.drawAligned(graphics, labels[27], 0, 0, 176, 15, 3);
                    } else if (currentState == 101) {
                        renderer4.drawAligned(graphics, labels[28], 0, 0, 176, 15, 3);
                    } else if (currentState == 102) {
                        renderer4.drawAligned(graphics, labels[29], 0, 0, 176, 15, 3);
                    } else {
                        renderer4.drawAligned(graphics, labels[currentState], 0, 0, 176, 15, 3);
                    }
                    drawMenuItems(graphics);
                    drawStatusText(graphics, hp);
                    break;
                }

                // The race area is drawn 48 px down from the top, under the HUD, so every
                // world-to-screen Y below adds 48.
                case 2: {
                    // Игровой экран
                    graphics.setClip(0, 48, 180, 180);

                    // Фон
                    int cameraX = cpro[0] >> 16;
                    int cameraY = cpro[1] >> 16;
                    // Camera position is in 16.16, so >> 16 gives pixels. The remainder by 12 is
                    // the scroll within one 12 px tile.
                    byte offsetX = (byte) (cameraX % 12);
                    byte offsetY = (byte) (cameraY % 12);
                    // The background is drawn four times, offset by 16 tiles (192 px), so the
                    // wrapped buffer covers the view whatever tileX and tileY are. For example,
                    // tileX 5 and offset 7 place the copies at x -67 and x 125.
                    graphics.drawImage(mapImage, -(tileX * 12) - offsetX, -(tileY * 12) - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapImage, (16 - tileX) * 12 - offsetX, -(tileY * 12) - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapImage, -(tileX * 12) - offsetX, (16 - tileY) * 12 - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapImage, (16 - tileX) * 12 - offsetX, (16 - tileY) * 12 - offsetY + 48,
                            Graphics.TOP | Graphics.LEFT);

                    // playerTile counts blocks row by row, MAP_WIDTH_TILES[trackIndex] per row.
                    int playerColumn = playerTile % MAP_WIDTH_TILES[trackIndex];
                    int playerRow = playerTile / MAP_WIDTH_TILES[trackIndex];
                    int blockTransform = 0;
                    // Once every checkpoint has been passed, the last one stays on show, so the
                    // index never runs past the end.
                    int shownCheckpoint = checkpoint;
                    if (shownCheckpoint == checkpointCounts[raceIndex]) {
                        shownCheckpoint--;
                    }
                    int blockDirection = 0;
                    int blockAnim = 0;
                    // Block sizes start from animation 0 of addSpr.
                    int blockWidth = addSpr.getAnimationWidth(0);
                    int blockHeight = addSpr.getAnimationHeight(0);

                    // Заграждения
                    if (levelModes[level] != 2) {
                        // Each road block uses 4 ints: x, y, an unused third value and an
                        // orientation from 0 to 3.
                        for (int i = 0; i < roadBlockCount; i++) {
                            // Orientations 0 and 2 lay four segments in a row, and 1 and 3 lay
                            // them in a column. The transform picks the mirrored or rotated look.
                            switch (roadBlocks[(i << 2) + 3]) {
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
                            if (overlaps(cpro[0] >> 16, cpro[1] >> 16, 176, 220, roadBlocks[i << 2],
                                    roadBlocks[(i << 2) + 1], blockWidth, blockHeight)) {
                                // The segments are spaced 24 px apart along the block's axis and
                                // centred 12 px in from its start.
                                if (blockDirection == 0) {
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 12,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 24, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 36,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 24, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 60,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 24, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 84,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 24, blockTransform, true);
                                } else {
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 24,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 12, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 24,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 36, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 24,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 60, blockTransform, true);
                                    addSpr.drawAnimation(graphics, blockAnim, time, roadBlocks[i << 2] - (cpro[0] >> 16) + 24,
                                            48 + roadBlocks[(i << 2) + 1] - (cpro[1] >> 16) + 84, blockTransform, true);
                                }
                            }
                        }
                    }

                    // Объекты блоков карты вокруг игрока
                    for (int column = playerColumn - 1; column <= playerColumn + 1; column++) {
                        // Only the 3x3 blocks around the player are scanned. The check below drops
                        // neighbours that lie off the map edge.
                        for (int row = playerRow - 1; row <= playerRow + 1; row++) {
                            if (column >= 0 && column < MAP_WIDTH_TILES[trackIndex] && row >= 0
                                    && row < MAP_HEIGHT_TILES[trackIndex]) {
                                // map gives the block type of each cell. mapCoor[type] holds that
                                // type's objects, 7 bytes each.
                                short cell = map[row * MAP_WIDTH_TILES[trackIndex] + column];
                                // Record layout: [0],[1] x high and low byte; [2],[3] y high and
                                // low byte; [4] type in the low nibble and level in the high
                                // nibble; [5] frame or checkpoint index; [6] flags.
                                int objectCount = mapCoor[cell].length / 7;
                                for (int obj = 0; obj < objectCount; obj++) {
                                    // This only sets the colour. Nothing is drawn for type 2.
                                    if ((mapCoor[cell][obj * 7 + 4] & 0xf) == 2) {
                                        graphics.setColor(0xFFFF00);
                                    }
                                    // Кольца чекпоинта
                                    if ((mapCoor[cell][obj * 7 + 4] & 0xf) == 6
                                            && (mapCoor[cell][obj * 7 + 4] >> 4 & 0xf) == level
                                            && mapCoor[cell][obj * 7 + 5] == shownCheckpoint && levelModes[level] == 3) {
                                        // Position within the block is (high << 8) plus the low
                                        // byte read as unsigned, then snapped down to a 48 px
                                        // grid. For example, column 2 with bytes 0 and -56 gives
                                        // 768 + 200 = 968, which snaps to 960.
                                        int screenX = ((column * 384 + (mapCoor[cell][obj * 7] << 8)
                                                + (mapCoor[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cpro[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (mapCoor[cell][obj * 7 + 2] << 8)
                                                + (mapCoor[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cpro[1]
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
                                            if (level == 6 && bossState == -1 && checkpoint != targetCheckpoints[raceIndex]) {
                                                bossEnemy.drawSimpleAnimation(graphics, 4, time, screenX + 24, screenY + 18,
                                                        true);
                                                bossHit = false;
                                            } else if (level == 6 && checkpoint != targetCheckpoints[raceIndex]) {
                                                // Animation 5 advances 80 ms each frame while on
                                                // screen. When it reports -1 at its end, the boss
                                                // returns to idle and bossHit is set.
                                                if (screenX >= -24 && screenX <= 204 && screenY >= -24 && screenY <= 204) {
                                                    if (bossEnemy.drawAnimation(graphics, 5, animTime, screenX + 24,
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
                                    if ((mapCoor[cell][obj * 7 + 4] & 0xf) == 4
                                            && (mapCoor[cell][obj * 7 + 4] >> 4 & 0xf) >= level) {
                                        // Static objects (type 4) stay visible on every level up
                                        // to the one in the high nibble.
                                        int worldX = column * 384 + (mapCoor[cell][obj * 7] << 8)
                                                + (mapCoor[cell][obj * 7 + 1] + 256) % 256;
                                        CarEngine.getInstance();
                                        // World pixels are shifted into 16.16 before the camera is
                                        // subtracted, then shifted back.
                                        int screenX = (worldX << 16) - cpro[0] >> 16;
                                        int worldY = row * 384 + (mapCoor[cell][obj * 7 + 2] << 8)
                                                + (mapCoor[cell][obj * 7 + 3] + 256) % 256;
                                        CarEngine.getInstance();
                                        int screenY = (worldY << 16) - cpro[1] >> 16;
                                        // Frame size uses the low 7 bits only, but a frame is
                                        // drawn only when byte 5 is between 0 and 5.
                                        int frame = mapCoor[cell][obj * 7 + 5] & 0x7f;
                                        int drawX = screenX - (sprites.getFrameWidth(frame) >> 1);
                                        int drawY = screenY - (sprites.getFrameHeight(frame) >> 1);
                                        byte objectFrame;
                                        // A negative byte 5 is never drawn.
                                        if (screenX >= -48 && screenX <= 228
                                                && (objectFrame = mapCoor[cell][obj * 7 + 5]) < 6 && objectFrame >= 0) {
                                            sprites.drawFrame(graphics, objectFrame, drawX, drawY + 48, 0);
                                        }
                                    }
                                    // Ворота (режим 4)
                                    if ((mapCoor[cell][obj * 7 + 4] & 0xf) == 5
                                            && (mapCoor[cell][obj * 7 + 4] >> 4 & 0xf) == level && levelModes[level] == 4
                                            && (mapCoor[cell][obj * 7 + 6] & 1) == 1) {
                                        // Mode 4 gates are drawn only when flag bit 0 is set.
                                        int screenX = ((column * 384 + (mapCoor[cell][obj * 7] << 8)
                                                + (mapCoor[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cpro[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (mapCoor[cell][obj * 7 + 2] << 8)
                                                + (mapCoor[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cpro[1]
                                                >> 16;
                                        if (((mapCoor[cell][obj * 7 + 6] & 0x10) == 0 || levelModes[level] != 2)
                                                && screenY >= -48 && screenY <= 228) {
                                            screenY += 48;
                                            // Four 12 px segments, each with a second piece 48 px
                                            // below it.
                                            for (int part = 0; part < 4; part++) {
                                                icons.drawFrameAnchored(graphics, 9, screenX, screenY, 0, 20);
                                                icons.drawFrameAnchored(graphics, 9, screenX, screenY + 48, 0, 36);
                                                screenX += 12;
                                            }
                                        }
                                    }
                                    // Ворота чекпоинта (режим 2)
                                    if ((mapCoor[cell][obj * 7 + 4] & 0xf) == 5
                                            && (mapCoor[cell][obj * 7 + 4] >> 4 & 0xf) == level
                                            && mapCoor[cell][obj * 7 + 5] == shownCheckpoint && levelModes[level] == 2) {
                                        // Mode 2 gates belong to the checkpoint currently shown.
                                        int screenX = ((column * 384 + (mapCoor[cell][obj * 7] << 8)
                                                + (mapCoor[cell][obj * 7 + 1] + 256) % 256) / 48 * 48 << 16) - cpro[0]
                                                >> 16;
                                        int screenY = ((row * 384 + (mapCoor[cell][obj * 7 + 2] << 8)
                                                + (mapCoor[cell][obj * 7 + 3] + 256) % 256) / 48 * 48 << 16) - cpro[1]
                                                >> 16;
                                        // Flag bit 4 set means a vertical gate that grows
                                        // downward. Clear means a horizontal gate that grows to
                                        // the right.
                                        if ((mapCoor[cell][obj * 7 + 6] & 0x10) != 0) {
                                            if (screenX >= -48 && screenX <= 228) {
                                                screenY += 48;
                                                for (int part = 0; part < 4; part++) {
                                                    // While flag bit 0 is clear, a running light is
                                                    // drawn. Once it is set, a solid gate is drawn.
                                                    if ((mapCoor[cell][obj * 7 + 6] & 1) != 1) {
                                                        // The lit segment steps every 80 ms and loops
                                                        // through all 4 in 320 ms.
                                                        int lightFrame = part == time / 80L % 4L ? 0 : 1;
                                                        icons.drawFrameAnchored(graphics, lightFrame + 10, screenX + 24,
                                                                screenY, 5, 17);
                                                    } else {
                                                        icons.drawFrameAnchored(graphics, 12, screenX, screenY, 0, 20);
                                                        icons.drawFrameAnchored(graphics, 12, screenX + 48, screenY, 0, 24);
                                                    }
                                                    screenY += 12;
                                                }
                                            }
                                        } else if (screenY >= -48 && screenY <= 228) {
                                            // Horizontal gates check only the vertical range.
                                            screenY += 48;
                                            for (int part = 0; part < 4; part++) {
                                                if ((mapCoor[cell][obj * 7 + 6] & 1) != 1) {
                                                    int lightFrame = part == time / 80L % 4L ? 0 : 1;
                                                    icons.drawFrameAnchored(graphics, lightFrame + 7, screenX,
                                                            screenY + 24, 0, 6);
                                                } else {
                                                    icons.drawFrameAnchored(graphics, 9, screenX, screenY, 0, 20);
                                                    icons.drawFrameAnchored(graphics, 9, screenX, screenY + 48, 0, 36);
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
                        if (bonuses[i * 3 + 2] != -1) {
                            // Both coordinates are 16.16, so the difference is shifted down to
                            // screen pixels.
                            int bonusX = bonuses[i * 3] - cpro[0] >> 16;
                            int bonusY = bonuses[i * 3 + 1] - cpro[1] >> 16;
                            if (bonusX >= -24 && bonusX <= 204 && bonusY >= -24 && bonusY <= 204) {
                                bonusY += 48;
                                // Kinds 0 to 2 are animation indexes in icons.
                                if (bonuses[i * 3 + 2] <= 2) {
                                    // A slot marked -2 shows no bonus but can still play the
                                    // pickup effect.
                                    if (bonuses[i * 3 + 2] != -2) {
                                        icons.drawAnimation(graphics, bonuses[i * 3 + 2], time, bonusX, bonusY, 0, true);
                                    }
                                    // The pickup effect is animation pickupEffect + 3. It advances
                                    // 80 ms per frame, and when it reports -1 the slot is freed
                                    // and the effect reset.
                                    if (pickupEffect >= 0) {
                                        if (icons.drawAnimation(graphics, pickupEffect + 3, pickupEffectTime, bonusX, bonusY,
                                                0, false) == -1) {
                                            bonuses[i * 3] = 0;
                                            bonuses[i * 3 + 1] = 0;
                                            bonuses[i * 3 + 2] = -1;
                                            pickupEffectTime = 0;
                                            pickupEffect = -1;
                                        } else {
                                            pickupEffectTime += 80;
                                        }
                                    }
                                    CarEngine.getInstance();
                                    CarEngine.getInstance();
                                }
                            }
                        }
                    }

                    // Попутные машины
                    if (levelModes[level] != 2) {
                        // 15 traffic slots are scanned, drawn only within 12 px of the race area.
                        for (int i = 0; i < 15; i++) {
                            if (trafficCars[i * 3 + 2] != -1) {
                                int carX = trafficCars[i * 3] - cpro[0] >> 16;
                                int carY = trafficCars[i * 3 + 1] - cpro[1] >> 16;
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
                                        sprites1[carType].setPalette(carPalette);
                                    }
                                    sprites1[carType].drawAnimation(graphics, frame, time, carX, carY + 48, transform, true);
                                    CarEngine.getInstance();
                                    CarEngine.getInstance();
                                }
                            }
                        }
                    }

                    // Противники
                    if (levelModes[level] != 3 && levelModes[level] != 2 && levelModes[level] != 4) {
                        // 50 enemy slots: -1 is empty and -2 is exploding.
                        for (int i = 0; i < 50; i++) {
                            if (enemies[i * 3 + 2] != -1 && enemies[i * 3 + 2] != -2) {
                                int enemyX = enemies[i * 3] - cpro[0] >> 16;
                                int enemyY = enemies[i * 3 + 1] - cpro[1] >> 16;
                                if (enemyX >= -24 && enemyX <= 204 && enemyY >= -24 && enemyY <= 204) {
                                    enemyY += 48;
                                    // Levels 1, 7, 9 and 11 use animation 0 for enemies. All other
                                    // levels use animation 1.
                                    if (level != 1 && level != 7 && level != 9 && level != 11) {
                                        bossEnemy.drawAnimation(graphics, 1, time, enemyX, enemyY, 0, true);
                                    } else {
                                        bossEnemy.drawAnimation(graphics, 0, time, enemyX, enemyY, 0, true);
                                    }
                                }
                            } else if (enemies[i * 3 + 2] == -2) {
                                // An exploding enemy plays its one-shot animation on the shared
                                // animTime.
                                int enemyX = enemies[i * 3] - cpro[0] >> 16;
                                int enemyY = enemies[i * 3 + 1] - cpro[1] >> 16;
                                if (enemyX >= -24 && enemyX <= 204 && enemyY >= -24 && enemyY <= 204) {
                                    enemyY += 48;
                                    if (level != 1 && level != 7 && level != 9 && level != 11) {
                                        if (bossEnemy.drawAnimation(graphics, 3, animTime, enemyX, enemyY, 0, false) != -1) {
                                            animTime += 80;
                                            // Skips the reset below while the explosion is still
                                            // playing.
                                            continue;
                                        }
                                    } else if (bossEnemy.drawAnimation(graphics, 2, animTime, enemyX, enemyY, 0,
                                            false) != -1) {
                                        animTime += 80;
                                        continue;
                                    }
                                }
                                // Reached when the explosion ends or happens off screen: the slot
                                // is freed.
                                enemies[i * 3] = 0;
                                enemies[i * 3 + 1] = 0;
                                enemies[i * 3 + 2] = -1;
                                explodingEnemy = -1;
                                animTime = 0;
                            }
                        }
                    }

                    // Mode 4 bot speed: 2 while slowed and 5 otherwise.
                    if (levelModes[level] == 4) {
                        if (botSlowed) {
                            botSpeed = 2;
                            // The blink timer counts down once per frame. At 0 it resets to 16 and
                            // the slowdown ends.
                            if (--botBlinkTimer <= 0) {
                                botBlinkTimer = 16;
                                botSlowed = false;
                            }
                        } else {
                            botSpeed = 5;
                        }
                    }

                    // Бот, если он выше игрока
                    if (levelModes[level] == 2 || levelModes[level] == 4) {
                        // The bot is drawn before the player when it is higher on screen and after
                        // when it is lower, so the one in front overlaps the other.
                        int botY = botPosition[1];
                        CarEngine.getInstance();
                        if (botY < CarEngine.position[1]) {
                            int botScreenX = botPosition[0] - cpro[0] >> 16;
                            int botScreenY = botPosition[1] - cpro[1] >> 16;
                            // The bot frame comes from the angle. Angles above 180 reuse the
                            // mirrored frames counted back from 12 with transform 2.
                            int botFrame = botAngle / CarEngine.angleStep >> 1;
                            int botTransform = 0;
                            if (botAngle > 180) {
                                botFrame = 12 - (botAngle / CarEngine.angleStep >> 1);
                                botTransform = 2;
                            }
                            // While the blink timer is above 0, odd ticks hide the bot, except
                            // when playerVehicle is 1.
                            if (botScreenX >= -24 && botScreenX <= 204 && botScreenY >= -24 && botScreenY <= 204
                                    && (botBlinkTimer <= 0 || botBlinkTimer % 2 == 0 || playerVehicle == 1)) {
                                if (level == 10) {
                                    farSprite.drawAnimation(graphics, botFrame, time, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                } else {
                                    sprites2.drawAnimation(graphics, botFrame, time, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                }
                            }
                        }
                    }

                    // Машина игрока
                    if (menuState == 2 && (menuState != 2 || finished)) {
                        // Reached only when menuState is 2 and finished is set.
                        CarEngine.getInstance().drawFinished(graphics);
                    } else {
                        CarEngine.getInstance().draw(graphics);
                    }

                    // Бот, если он ниже игрока
                    if (levelModes[level] == 2 || levelModes[level] == 4) {
                        // Second half of the depth order: a bot level with or below the player is
                        // drawn on top.
                        int botY = botPosition[1];
                        CarEngine.getInstance();
                        if (botY >= CarEngine.position[1]) {
                            int botScreenX = botPosition[0] - cpro[0] >> 16;
                            int botScreenY = botPosition[1] - cpro[1] >> 16;
                            int botFrame = botAngle / CarEngine.angleStep >> 1;
                            int botTransform = 0;
                            if (botAngle > 180) {
                                botFrame = 12 - (botAngle / CarEngine.angleStep >> 1);
                                botTransform = 2;
                            }
                            if (botScreenX >= -24 && botScreenX <= 204 && botScreenY >= -24 && botScreenY <= 204
                                    && (botBlinkTimer <= 0 || botBlinkTimer % 2 == 0 || playerVehicle == 1)) {
                                if (level == 10) {
                                    farSprite.drawAnimation(graphics, botFrame, time, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                } else {
                                    sprites2.drawAnimation(graphics, botFrame, time, botScreenX, botScreenY + 48,
                                            botTransform, true);
                                }
                            }
                        }
                    }

                    // Тайлы поверх дороги
                    if (dirtyRects != null) {
                        // Null entries are skipped.
                        for (int i = 0; i < dirtyRects.size(); i++) {
                            TileDecal decal = (TileDecal) dirtyRects.elementAt(i);
                            if (decal == null) {
                                continue;
                            }
                            // The low 9 bits are the tile index and the bits above select the
                            // transform.
                            short tile = decal.tile;
                            if ((tile & 0x1ff) > 0) {
                                // The selected value is passed as the drawRegion transform, so the
                                // bits above 9 must pick one of plus2's 8 entries.
                                byte transform = plus2[tile >> 9 & 0x1ff];
                                int tileIndex = tile & 0x1ff;
                                if (tileIndex > 0) {
                                    // Indexes 1 to 200 come from sprtr and 201 and up from sprtr2.
                                    // Both sheets hold 20 tiles of 12 px per row.
                                    if (tileIndex > 200) {
                                        // For example, tile 221 gives offset 20, which is row 1,
                                        // column 0 of sprtr2.
                                        int tileOffset = tileIndex - 200 - 1;
                                        int tileRow = (tileOffset & 0x1ff) / 20;
                                        int tileColumn = (tileOffset & 0x1ff) % 20;
                                        graphics.drawRegion(sprtr2, tileColumn * 12, tileRow * 12, 12, 12, transform,
                                                decal.x - (cpro[0] >> 16), 48 + decal.y - (cpro[1] >> 16),
                                                Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        // For example, tile 45 gives offset 44, which is row 2,
                                        // column 4, at (48, 24) in sprtr.
                                        int tileRow = (tileIndex - 1 & 0x1ff) / 20;
                                        int tileColumn = (tileIndex - 1 & 0x1ff) % 20;
                                        graphics.drawRegion(sprtr, tileColumn * 12, tileRow * 12, 12, 12, transform,
                                                decal.x - (cpro[0] >> 16), 48 + decal.y - (cpro[1] >> 16),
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
                    graphics.drawImage(fon02, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Health is out of 1000. The bar image is cut by the clip rather than scaled:
                    // a 60 px bar at 500 shows 30 px.
                    int barWidth = healthBarImg.getWidth();
                    CarEngine.getInstance();
                    int healthWidth = barWidth * CarEngine.getHealth() / 1000;
                    graphics.setClip(Mid.hudLayout[2], Mid.hudLayout[3], healthWidth, 20);
                    graphics.drawImage(healthBarImg, Mid.hudLayout[2], Mid.hudLayout[3], Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);

                    // Mode 0 shows CarEngine's count. Level 6 shows hitCount in the same place.
                    if (levelModes[level] == 0) {
                        CarEngine.getInstance();
                        String text = formatNumber(CarEngine.getCount(), 2);
                        renderer.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], 20);
                    }
                    if (level == 6) {
                        String text = formatNumber(hitCount, 2);
                        renderer.drawString(graphics, String.valueOf(text), Mid.hudLayout[6], Mid.hudLayout[7], 20);
                    }
                    // Score is padded to 7 digits, the other counters to 2 and 4.
                    String text = formatNumber(score, 7);
                    renderer.drawString(graphics, text, Mid.hudLayout[14], Mid.hudLayout[15], 20);
                    if (levelModes[level] != 2 || level == 6) {
                        // Before the start, the target value is shown. In states 2 and 3 the
                        // counter shows 0. Otherwise it shows the live counter.
                        if (menuState == 0) {
                            text = formatNumber(targetValues[level], 4);
                        } else if (menuState != 2 && menuState != 3) {
                            if (levelModes[level] != 2) {
                                text = formatNumber(counter, 4);
                            }
                        } else {
                            text = formatNumber(0, 4);
                        }
                        if (levelModes[level] != 2) {
                            renderer.drawString(graphics, text, Mid.hudLayout[10], Mid.hudLayout[11], 20);
                        }
                    }
                    // Animation 6 is drawn with a fixed time, so it shows one still frame for each
                    // level group.
                    if (level != 7 && level != 11 && level != 9) {
                        if (level == 2) {
                            bossEnemy.drawAnimation(graphics, 6, 110L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                        } else if (level == 6) {
                            bossEnemy.drawAnimation(graphics, 6, 1000L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                        }
                    } else {
                        bossEnemy.drawAnimation(graphics, 6, 0L, Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
                    }

                    // Радар
                    int radarBlink = (int) (time / 640L);
                    // The radar centre mark toggles between 2 px and 4 px every 640 ms.
                    graphics.setColor(0x00FFFF);
                    // The 1 px or 2 px offset keeps the mark centred as it changes size.
                    graphics.fillRect(Mid.radarCenter[0] - 1 * (1 + radarBlink % 2),
                            Mid.radarCenter[1] - 1 * (1 + radarBlink % 2),
                            1 * (2 + 2 * (radarBlink % 2)), 1 * (2 + 2 * (radarBlink % 2)));
                    // Modes 2, 3 and 4 show bot, finish, block and checkpoint dots in place of
                    // enemy dots.
                    if (levelModes[level] != 2 && levelModes[level] != 3 && levelModes[level] != 4) {
                        graphics.setColor(0xFFFFCC00);
                        // Enemy dots include exploding enemies, since only -1 is skipped.
                        for (int i = 0; enemies != null && i < 50; i++) {
                            if (enemies[i * 3 + 2] != -1) {
                                int enemyX = enemies[i * 3];
                                CarEngine.getInstance();
                                // One radar pixel stands for 12 world pixels relative to the
                                // player. For example, 120 px to the right gives 10.
                                int dotX = (enemyX - CarEngine.position[0] >> 16) / 12;
                                int enemyY = enemies[i * 3 + 1];
                                CarEngine.getInstance();
                                drawDot(graphics, dotX, (enemyY - CarEngine.position[1] >> 16) / 12, 16,
                                        1 * (2 + 2 * (radarBlink % 2)));
                            }
                        }
                    } else {
                        // Modes 2 and 4 show the bot.
                        if (levelModes[level] == 2 || levelModes[level] == 4) {
                            graphics.setColor(0xFF0044FF);
                            int botX = botPosition[0];
                            CarEngine.getInstance();
                            int dotX = (botX - CarEngine.position[0] >> 16) / 12;
                            int botY = botPosition[1];
                            CarEngine.getInstance();
                            drawDot(graphics, dotX, (botY - CarEngine.position[1] >> 16) / 12, 16,
                                    1 * (2 + 2 * (radarBlink % 2)));
                        }
                        if (level == 10) {
                            graphics.setColor(0xFFFFFFFF);
                            // Level 10 also marks the last checkpoint, drawn only while the
                            // current checkpoint has non-zero x and y.
                            int finishX = checkpointPositions[(checkpointCounts[raceIndex] - 1) << 1];
                            CarEngine.getInstance();
                            int dotX = (finishX - CarEngine.position[0] >> 16) / 12;
                            int finishY = checkpointPositions[((checkpointCounts[raceIndex] - 1) << 1) + 1];
                            CarEngine.getInstance();
                            int dotY = (finishY - CarEngine.position[1] >> 16) / 12;
                            // A checkpoint whose whole-pixel x or y is 0 gets no dot.
                            if (checkpointPositions[checkpoint << 1] >> 16 != 0
                                    && checkpointPositions[(checkpoint << 1) + 1] >> 16 != 0) {
                                drawDot(graphics, dotX, dotY, 16, 1 * (2 + 2 * (radarBlink % 2)));
                            }
                        }
                        // Road block coordinates are already plain pixels, so the player position
                        // is shifted before the subtraction.
                        if (level == 5 || level == 6) {
                            graphics.setColor(0xFF00FF00);
                            for (int i = 0; i < roadBlockCount; i++) {
                                int blockX = roadBlocks[i << 2];
                                CarEngine.getInstance();
                                int dotX = (blockX - (CarEngine.position[0] >> 16)) / 12;
                                int blockY = roadBlocks[(i << 2) + 1];
                                CarEngine.getInstance();
                                drawDot(graphics, dotX, (blockY - (CarEngine.position[1] >> 16)) / 12, 16,
                                        1 * (2 + 2 * (radarBlink % 2)));
                            }
                        }
                        // The next checkpoint is red, or white when it is the last one.
                        graphics.setColor(0xFFFF0000);
                        if (checkpoint == checkpointCounts[raceIndex] - 1) {
                            graphics.setColor(0xFFFFFFFF);
                        }
                        // No checkpoint dot once all are passed, and none in mode 4.
                        if (checkpoint < checkpointCounts[raceIndex] && levelModes[level] != 4) {
                            int checkpointX = checkpointPositions[checkpoint << 1];
                            CarEngine.getInstance();
                            int dotX = (checkpointX - CarEngine.position[0] >> 16) / 12;
                            int checkpointY = checkpointPositions[(checkpoint << 1) + 1];
                            CarEngine.getInstance();
                            int dotY = (checkpointY - CarEngine.position[1] >> 16) / 12;
                            if (checkpointPositions[checkpoint << 1] >> 16 != 0
                                    && checkpointPositions[(checkpoint << 1) + 1] >> 16 != 0) {
                                drawDot(graphics, dotX, dotY, 16, 1 * (2 + 2 * (radarBlink % 2)));
                            }
                        }
                    }

                    // Overlays and state-specific extras are drawn over the finished race frame.
                    drawOverlay(graphics);
                    // The scroll arrow is shown in state 1 unless cutVar is 2.
                    if (menuState == 1 && cutVar != 2) {
                        drawScrollArrow(graphics, 165, 214, 5, false, -1);
                    }
                    // Some states return right after their stripes. The rest fall through to the
                    // end of the race frame.
                    switch (menuState) {
                        case 0:
                            // The countdown advances 80 ms per paint while countdown is under 69.
                            if (countdown < 69) {
                                countdownTime += 80;
                                number.drawAnimation(graphics, 0, countdownTime, 88, 110, 0, false);
                            }
                            drawStripes(graphics, true, 70, 2);
                            return;
                        case 2:
                            if (overlayState == -1) {
                                drawStripes(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 3:
                            if (overlayState == -1) {
                                drawStripes(graphics, false, 10, 2);
                                return;
                            }
                            break;
                        case 4: {
                            graphics.setClip(0, 0, 176, 220);
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(0, 0, 176, 220);
                            renderer4.drawAligned(graphics, labels[currentState], 0, 0, 176, 15, 3);
                            graphics.setColor(0xFF777777);
                            graphics.drawLine(0, mainTerrain.getHeight(), 176, mainTerrain.getHeight());
                            graphics.drawLine(0, 220 - mainTerrain.getHeight(), 176, 220 - mainTerrain.getHeight());
                            drawMenuItems(graphics);
                            drawStatusText(graphics, 1);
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
                        ResourceLoader.getInstance();
                        gameOverImage = ResourceLoader.loadImage("gameover.png");
                        gameOverLoaded = true;
                    }
                    graphics.drawImage(gameOverImage, 88, 110, 3);
                    gameOverSprite.drawSimpleAnimation(graphics, 0, time, 88, 36, false);
                    padlock.drawString(graphics, labels[19], 2, 212, 6);
                    padlock.drawString(graphics, labels[54], 174, 212, 10);
                    break;
                }

                case 4:
                    drawScoreScreen(graphics);
                    break;

                case 5:
                    drawTitleScreen(graphics);
                    break;

                case 6:
                    drawPanels(graphics, panelIndex);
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
}
