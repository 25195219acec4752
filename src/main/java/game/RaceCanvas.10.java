package game;

import javax.microedition.lcdui.Canvas;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {

    private static int trackIndex;       // 0-3
    private static int[] mapColumns = {13, 4, 3, 3};
    private static int[] mapRows = {6, 4, 3, 5};
    /**
     * Map width in pixels, with tiles of 64 * 6 = 384 pixels. Track 0 is 13 * 384 = 4992.
     */
    private static int[] laneOffsetsA = {mapColumns[0] * 64 * 6, mapColumns[1] * 64 * 6, mapColumns[2] * 64 * 6, mapColumns[3] * 64 * 6};
    private static int[] mapHeightPx = {mapRows[0] * 64 * 6, mapRows[1] * 64 * 6, mapRows[2] * 64 * 6, mapRows[3] * 64 * 6};
    /**
     * This is the largest camera origin, not the smallest: map size less the 180-pixel view, in
     * 16.16 fixed point. Track 0 gives (4992 - 180) << 16.
     */
    private static int[] cameraMinX = {(laneOffsetsA[0] - 180) << 16, (laneOffsetsA[1] - 180) << 16, (laneOffsetsA[2] - 180) << 16, (laneOffsetsA[3] - 180) << 16};
    private static int[] cameraMinY = {(mapHeightPx[0] - 180) << 16, (mapHeightPx[1] - 180) << 16, (mapHeightPx[2] - 180) << 16, (mapHeightPx[3] - 180) << 16};
    public static byte menuState = 0;
    private static int backgroundColor = 0xff95ED03;
    private static String[] labels;


    private int introPhase;


    private static TextRenderer bigFontWhite;
    private static int frameCounter2 = 0;
    private static int lastTileY = 0;
    private static boolean clearBackground = false;
    private static Sprite carSprites = null;
    private static Sprite[] sprites = null;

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
    private static int carCount;
    private static int checkpoint;
    public static final int[] carKinds;
    private static int[] collectGoals;
    private static int[] collectGoalsAlt;
    private static int[] carPrices;
    private static int[] spawnTable;
    public static int levelIndex;
    private int bonusScore = 0;
    private int speed = 0;
    private int bonusTimer = 0;
    private static int pedestrianState;
    private static int actionCount;
    private static int previousSwitch;
    private static int keyState;
    private static int[] cornerPositions;
    private static int[] playerPos;
    private static int frame;
    private static boolean honking;
    private static int collided;
    private static int enemyCount;
    public static long gameTime;
    private boolean pedestrianHit = false;
    private static int offsetY;
    private static int sectorType;
    private static int facing;
    private static int offsetX;
    private static int sectorIndex;
    public static int frameDelay;

    /**
     * Checks trigger zones, map objects and other cars against the 8 probe points of the given
     * pose. Returns 5 after a blocking hit, otherwise 0. It may advance checkpoints, score and the
     * level as side effects.
     */
    private int handleCollisions(int pose) {
        int hit = 0;
        PlayerCar.getInstance();
        final int playerX = PlayerCar.position[0] >> 16;
        PlayerCar.getInstance();
        final int playerY = PlayerCar.position[1] >> 16;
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
        if (carKinds[levelIndex] != 2) {
            // Only the first zone entered in a call is handled.
            for (int slot = 0; slot < enemyCount && triggered == 0; slot++) {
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
                            bonusTimer = speed;
                            triggered = 1;
                            setMenuState((byte) 5, gameTime);
                        }
                        break;
                    case 1:
                        if (playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 12 + 1) && playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 96)) {
                            offsetX += 100;
                            offsetY = playerY - spawnTable[(slot << 2) + 1];
                            sectorIndex = slot;
                            bonusTimer = speed;
                            triggered = 1;
                            setMenuState((byte) 5, gameTime);
                        }
                        break;
                    case 2:
                        if (playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 12 + 1) && playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 96)) {
                            offsetX = playerX - spawnTable[slot << 2];
                            offsetY += 60;
                            sectorIndex = slot;
                            bonusTimer = speed;
                            triggered = 1;
                            setMenuState((byte) 5, gameTime);
                        }
                        break;
                    case 3:
                        if (playerX > spawnTable[slot << 2] && playerX < (spawnTable[slot << 2] + 12 + 1) && playerY > spawnTable[(slot << 2) + 1] && playerY < (spawnTable[(slot << 2) + 1] + 96)) {
                            offsetX -= 60;
                            offsetY = playerY - spawnTable[(slot << 2) + 1];
                            sectorIndex = slot;
                            bonusTimer = speed;
                            triggered = 1;
                            setMenuState((byte) 5, gameTime);
                        }
                        break;
                }
            }
        }

        for (int obj = 0; obj < objectCount; obj++) {
            // A gate counts only when its checkpoint byte equals the running checkpoint, so gates
            // must be passed in order.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 5 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) == levelIndex && tileObjects[tile][(obj * 7) + 5] == checkpoint && carKinds[levelIndex] == 2 && menuState == 1) {
                // The low byte is signed, so adding 256 and taking the remainder gives 0..255; an
                // x of 1 and -128 decodes to 256 + 128 = 384.
                final int objX = ((int) tileObjects[tile][(obj * 7)] << 8) + ((int) tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = ((int) tileObjects[tile][(obj * 7) + 2] << 8) + ((int) tileObjects[tile][(obj * 7) + 3] + 256) % 256;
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
                    if (checkpoint == collectGoals[carCount]) {
                        PlayerCar.getInstance();
                        PlayerCar.triggerEvent(3, 0);
                        bonusScore += carPrices[carCount];
                        System.out.println("current score = " + bonusScore);
                        startLevel();

                    } else {
                        PlayerCar.getInstance();
                        PlayerCar.triggerEvent(2, 0);


                    }
                }
            }
            // In kind 4, a flagged gate ends the level at once, whatever the checkpoint count.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 5 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) == levelIndex && carKinds[levelIndex] == 4 && menuState == 1 && (tileObjects[tile][(obj * 7) + 6] & 0x1) == 1) {
                final int objX = ((int) tileObjects[tile][(obj * 7)] << 8) + ((int) tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = ((int) tileObjects[tile][(obj * 7) + 2] << 8) + ((int) tileObjects[tile][(obj * 7) + 3] + 256) % 256;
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

                    PlayerCar.getInstance();
                    PlayerCar.triggerEvent(3, 0);
                    bonusScore += carPrices[carCount];
                    System.out.println("current score = " + bonusScore);
                    startLevel();
                }
            }
            // Obstacles apply on every level up to the one in their high nibble.
            if ((tileObjects[tile][(obj * 7) + 4] & 0xf) == 4 && ((tileObjects[tile][(obj * 7) + 4] >> 4) & 0xf) >= levelIndex && menuState == 1) {
                // Unlike the gate records, these coordinates are made world-relative by adding the
                // tile origin, because they are compared with probe positions directly.
                final int objX = tileX * 384 + ((int) tileObjects[tile][(obj * 7)] << 8) + ((int) tileObjects[tile][(obj * 7) + 1] + 256) % 256;
                final int objY = tileY * 384 + ((int) tileObjects[tile][(obj * 7) + 2] << 8) + ((int) tileObjects[tile][(obj * 7) + 3] + 256) % 256;
                final int objFrame = tileObjects[tile][(obj * 7) + 5] & 0x7f;
                final int maxX = objX + (carSprites.getFrameWidth(objFrame) >> 1);
                final int minX = objX - (carSprites.getFrameWidth(objFrame) >> 1);
                final int maxY = objY + (carSprites.getFrameHeight(objFrame) >> 1);
                final int minY = objY - (carSprites.getFrameHeight(objFrame) >> 1);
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
                            PlayerCar.getInstance();
                            PlayerCar.triggerEvent(1, order[1]);
                            PlayerCar.getInstance();
                            PlayerCar.addSpeed(-100);
                            PlayerCar.getInstance();
                            PlayerCar.applySpeed();
                        } else {
                            PlayerCar.getInstance();
                            PlayerCar.applyEffect(0, 8);
                            PlayerCar.getInstance();
                            PlayerCar.addSpeed(-50);
                            PlayerCar.getInstance();
                            PlayerCar.applySpeed();
                        }
                    }
                }
            } else if ((tileObjects[tile][obj * 7 + 4] & 15) == 6 && ((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex && (tileObjects[tile][obj * 7 + 5] == checkpoint) && carKinds[levelIndex] == 3 && menuState == 1) {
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

                    PlayerCar.getInstance();
                    // the gate only counts while the car is reversing through it
                    if ((keyState = PlayerCar.getSpeed()) < 0 && hitFlag != 0) {
                        keyState = 0;
                        tickThrottled(effectId, 0);

                        if (levelIndex == 3) {
                            if (checkpoint == 0) {
                                drawHud(14);
                            } else if (checkpoint == 1) {
                                drawHud(15);
                            } else if (checkpoint == 2) {
                                drawHud(16);
                            }
                        } else if (levelIndex == 6) {
                            if (pedestrianState == -1) {
                                if (!pedestrianHit) {
                                    pedestrianState = -2;
                                }


                            }
                        } else if (levelIndex == 0) {
                            if (checkpoint == 0) {
                                drawHud(7);
                            }

                        }

                        // hitFlag stays set only for a reversing overlap, which ends the probe
                        // loop. Any other probe result is cleared so the loop keeps going.
                        hitFlag = 1;
                    } else {
                        hitFlag = 0;
                    }
                }
                // On level 6 the gate also counts whenever pedestrianState has changed since the
                // last call.
                if (levelIndex == 6) {
                    if (previousSwitch != pedestrianState) {
                        hitFlag = 1;
                        previousSwitch = -1;
                    }
                    previousSwitch = pedestrianState;
                }
                if (hitFlag != 0) {
                    if (levelIndex != 6) {
                        checkpoint++;
                        if (checkpoint == collectGoalsAlt[carCount]) {
                            PlayerCar.getInstance();
                            PlayerCar.triggerEvent(3, 0);
                            bonusScore += carPrices[carCount];
                            System.out.println("current score = " + bonusScore);
                            startLevel();
                        } else {
                            if (levelIndex == 6) {
                                if (pedestrianState == -1) {
                                    PlayerCar.getInstance();
                                    PlayerCar.triggerEvent(2, 0);
                                }
                            } else {
                                PlayerCar.getInstance();
                                PlayerCar.triggerEvent(2, 0);
                            }
                        }
                    } else {
                        // On level 6 progress is made only while pedestrianState is -1.
                        if (pedestrianState == -1) {
                            if (checkpoint == 0) {
                                drawHud(26);
                            } else if (checkpoint == 1 || checkpoint == 2 || checkpoint == 3) {
                                drawHud(27);
                            }

                            checkpoint++;
                            actionCount++;
                            if (checkpoint == collectGoalsAlt[carCount]) {
                                PlayerCar.getInstance();
                                PlayerCar.triggerEvent(3, 0);
                                bonusScore += carPrices[carCount];
                                System.out.println("current score = " + bonusScore);
                                startLevel();
                            }

                        }
                    }
                }
            }
        }
        // Other cars are tested only if no obstacle already blocked the car this call.
        if (hit != 5) {
            PlayerCar.getInstance();
            if (!PlayerCar.isInvulnerable()) {
                if (carKinds[levelIndex] != 2) {
                    for (int slot = 0; slot < 15; slot++) {
                        // 15 slots of 3 ints: x, y in 16.16 fixed point, then a code. A code of -1
                        // marks an empty slot.
                        if (cornerPositions[slot * 3 + 2] == -1) {
                            continue;
                        }
                        int spriteIdx = (cornerPositions[slot * 3 + 2] >> 8) & 3;
                        int frameIdx = cornerPositions[slot * 3 + 2]&7;
                        // Frames 5..7 reuse frames 3..1, so only frames 0..4 are read from the
                        // sprite.
                        if ((cornerPositions[slot * 3 + 2]&7) > 4) {
                            frameIdx = 8 - (cornerPositions[slot * 3 + 2]&7);
                        }
                        int cx = cornerPositions[slot * 3] >> 16;
                        int cy = cornerPositions[slot * 3 + 1] >> 16;
                        // The box is shrunk by 2 pixels on each side.
                        int maxX = cx + (sprites[spriteIdx].getFrameWidth(frameIdx) >> 1) - 2;
                        int minX = cx - (sprites[spriteIdx].getFrameWidth(frameIdx) >> 1) + 2;
                        int maxY = cy + (sprites[spriteIdx].getFrameHeight(frameIdx) >> 1) - 2;
                        int minY = cy - (sprites[spriteIdx].getFrameHeight(frameIdx) >> 1) + 2;
                        for (int k = 0; k < 8 && hit != 5; k++) {
                            int pIdx = (pose << 4) + (k << 1);
                            int probeX = playerX + Mid.probeOffsets[pIdx];
                            int probeY = playerY + Mid.probeOffsets[pIdx+1];
                            if (probeX >= minX && probeX <= maxX && probeY >= minY && probeY <= maxY && collided == 0) {
                                hit = 5;
                                PlayerCar.getInstance();
                                PlayerCar.triggerEvent(1, k);
                            }
                        }
                    }
                }
                if (carKinds[levelIndex] == 2 || carKinds[levelIndex] == 4) {
                    // Gives a phase of 0..11. hitBoxes holds 4 offsets per phase: min x, min y,
                    // max x, max y.
                    int phase = ((frame / PlayerCar.animationStep + 1) % 24) >> 1;
                    int baseX = playerPos[0] >> 16;
                    int baseY = playerPos[1] >> 16;
                    int minX = baseX + PlayerCar.getInstance().hitBoxes[phase << 2];
                    int maxX = baseX + PlayerCar.getInstance().hitBoxes[(phase << 2) + 2];
                    int minY = baseY + PlayerCar.getInstance().hitBoxes[(phase << 2) + 1];
                    int maxY = baseY + PlayerCar.getInstance().hitBoxes[(phase << 2) + 3];
                    for (int k = 0; k < 8 && hit != 5; k++) {
                        int pIdx = (pose << 4) + (k << 1);
                        int probeX = playerX + Mid.probeOffsets[pIdx];
                        int probeY = playerY + Mid.probeOffsets[pIdx+1];
                        if (probeX >= minX && probeX <= maxX && probeY >= minY && probeY <= maxY) {
                            hit = 5;
                            PlayerCar.getInstance();
                            PlayerCar.triggerEvent(1, k);
                            if (!honking) {
                                honking = true;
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
        PlayerCar.getInstance();
        final int speedFactor = (PlayerCar.getSpeed() * 100) / 256;
        final int dx = (int) ((speedFactor * 45 * sin(PlayerCar.getInstance().getAngle())) >> frameDelay) / 100;
        final int dy = (int) ((speedFactor * 45 * -sin(PlayerCar.getInstance().getAngle() + 90)) >> frameDelay) / 100;
        // Saves the camera position before it moves. updateBackground uses the saved value to find
        // the strips that scrolled into view.
        keyRepeat[0] = cameraPos[0];
        keyRepeat[1] = cameraPos[1];
        PlayerCar.getInstance();
        // Places the car 90 pixels (half the 180-pixel view) in from the edge, shifted by the
        // look-ahead, and keeps the origin inside 0..cameraMinX.
        keyTimers[0] = Math.min(cameraMinX[trackIndex], Math.max(0, PlayerCar.position[0] - ((90 - dx) << 16)));
        PlayerCar.getInstance();
        keyTimers[1] = Math.min(cameraMinY[trackIndex], Math.max(0, PlayerCar.position[1] - ((90 - dy) << 16)));
        if (snap) {
            cameraPos[0] = keyTimers[0];
            cameraPos[1] = keyTimers[1];
            return;
        }
        if (keyTimers[0] != cameraPos[0]) {
            // 786432 is 12 << 16. So a step of at most 12 pixels can cross only one 12-pixel
            // background column or row.
            cameraPos[0] += Math.max(-786432, Math.min(786432, keyTimers[0] - cameraPos[0]));
        }
        if (keyTimers[1] != cameraPos[1]) {
            cameraPos[1] += Math.max(-786432, Math.min(786432, keyTimers[1] - cameraPos[1]));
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
            return collisionMap[objectLayer[tileMap[tile]&511][subCell]&511][sub];
        }
        if (layer == 1) {
            short value = 0;
            int overlayRow;
            int heightRow;
            // A zero entry means no overlay; otherwise the entry is the row index plus one.
            if ((overlayMap[tile]&511) != 0 && (overlayRow = (overlayMap[tile]&511) - 1) >= 0 && (objectExtras[overlayRow][subCell]&511) != 0 && (heightRow = (objectExtras[overlayRow][subCell]&511) - 1) >= 0) {
                value = heightMap[heightRow][sub];
            }
            return value;
        }
        if (layer == 2) {
            int code = collisionMap[objectLayer[tileMap[tile]&511][subCell]&511][sub]&511;
            return (short) tileAttributes[code];
        }
        if (layer == 3) {
            short value = 0;
            int overlayRow;
            int heightRow;
            if ((overlayMap[tile]&511) != 0 && (overlayRow = (overlayMap[tile]&511) - 1) >= 0 && (objectExtras[overlayRow][subCell]&511) != 0 && (heightRow = (objectExtras[overlayRow][subCell]&511) - 1) >= 0) {
                value = (short) (heightMap[heightRow][sub]&511);
            }
            // With no overlay this reads decorData[0].
            return (short) decorData[value];
        }
        // Any other layer value returns -1.
        return -1;
    }

    private void updateBackground() {
        int tileX = cameraPos[0] >> 16;
        int tileY = cameraPos[1] >> 16;
        // Aligns the origin to the 12-pixel background grid.
        short snapX = (short) (tileX / 12 * 12);
        short snapY = (short) (tileY / 12 * 12);
        if (clearBackground) {
            lastTileY = 0;
            frameCounter2 = 0;
            // A full redraw of 16 x 16 cells covers 192 pixels, enough for the 180-pixel view.
            drawTiles(-1, snapX, snapY, 16, 16);
        } else {
            // only the strips that scrolled into view are redrawn
            byte dx = (byte) ((tileX / 12) - ((keyRepeat[0] >> 16) / 12));
            byte dy = (byte) ((tileY / 12) - ((keyRepeat[1] >> 16) / 12));
            // The side strips are drawn at the vertical origin before the move, and the top or
            // bottom strip covers the new rows.
            int offY = dy * 12;
            if (dx < 0) {
                drawTiles(0, tileX, tileY - offY, -dx, 16);
            } else if (dx > 0) {
                drawTiles(1, tileX + 180, tileY - offY, dx, 16);
            }
            if (dy < 0) {
                drawTiles(2, tileX, tileY, 16, -dy);
            } else if (dy > 0) {
                drawTiles(3, tileX, tileY + 180, 16, dy);
            }
        }
        // A requested full redraw lasts only one call.
        clearBackground = false;
    }
}
