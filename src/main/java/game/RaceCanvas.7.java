package game;

import javax.microedition.lcdui.Canvas;

public final class RaceCanvas extends Canvas {


    private static int trackIndex = 0;
    private static int[] mapColumns = {13, 4, 3, 3};
    private static int[] mapRows = {6, 4, 3, 5};
    /**
     * Static fields are read through the null-typed cast without dereferencing it, so no exception
     * is thrown. This must stay below mapColumns, because static initializers run in textual
     * order. Each entry is a track width in map units, for example 13 columns * 384 = 4992.
     */
    private static int[] laneOffsetsA = {((RaceCanvas) null).mapColumns[0] * 384, ((RaceCanvas) null).mapColumns[1] * 384, ((RaceCanvas) null).mapColumns[2] * 384, ((RaceCanvas) null).mapColumns[3] * 384};
    public static byte menuState = 0;
    private static int bgBlue = 85;
    private static short[] tileMap;
    private static byte[][] tileObjects;
    private static int carCount;
    private static int checkpoint;
    private static int[] checkpointPositions;
    public static final int[] carKinds;
    /**
     * rebuildCoordinates uses levelIndex to pick an entry here, and that entry selects the
     * collectGoals count.
     */
    private int[] slotMap = {0, 1, -1, 2, 3, 4, 5, -1, 6, -1, 7, -1};
    private static int[] collectGoals;
    public static int levelIndex;


    /**
     * Refills checkpointPositions with x,y pairs in 16.16 fixed point for the current level's
     * objects that match the car kind. Slots that no object names stay 0. If a slot repeats, the
     * last one scanned wins, with columns as the outer loop and rows as the inner loop.
     */
    private void rebuildCoordinates() {
        carCount = slotMap[levelIndex];
        if (menuState != 7) {
            checkpoint = 0;
        }
        checkpointPositions = null;
        // The old array is released and collected before the new one is allocated, so the two are
        // never live together.
        System.gc();
        checkpointPositions = new int[collectGoals[carCount] << 1];
        for (int col = 0; col < mapColumns[trackIndex]; col++) {
            for (int row = 0; row < mapRows[trackIndex]; row++) {
                // tileMap is row-major, with mapColumns[trackIndex] entries per row.
                short tile = tileMap[row * mapColumns[trackIndex] + col];
                // each object record in a tile takes 7 bytes
                int objectCount = tileObjects[tile].length / 7;
                for (int obj = 0; obj < objectCount; obj++) {
                    // The low nibble of byte 4 is the object kind, and the high nibble must equal
                    // levelIndex, so a levelIndex above 15 never matches. Byte 5 is the pair slot
                    // and must be below collectGoals[carCount].
                    if ((carKinds[levelIndex] == 2 || carKinds[levelIndex] == 4) && (tileObjects[tile][obj * 7 + 4] & 15) == 5
                            && ((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex) {
                        // + binds tighter than <<, so the whole sum is shifted. With col 2 and
                        // bytes 1 and -128 (read unsigned as 128), the sum is 768+256+128 = 1152,
                        // stored as 1152<<16. The high byte stays signed.
                        checkpointPositions[tileObjects[tile][obj * 7 + 5] << 1] = col * 384 + (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256 << 16;
                        checkpointPositions[(tileObjects[tile][obj * 7 + 5] << 1) + 1] = row * 384 + (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256 << 16;
                    } else if (carKinds[levelIndex] == 3 && (tileObjects[tile][obj * 7 + 4] & 15) == 6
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
        short mapRef;
        short objRef;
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
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    // The start point is sampled above. Stepping then snaps to the 12-pixel grid
                    // and takes two samples, offset ±2 across the line.
                    for (int xStep = ((x1 / 12) * 12) + 24; xStep <= x2; xStep += 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + totalSteps * 10000) / 10000;
                        if ((objRef = sampleTile(xStep - 2, yStep, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep + 2, yStep, 3)) == 2) {
                            return true;
                        }
                    }
                } else {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) + 24; yStep <= y2; yStep += 12) {
                        int xStep = (yStep - totalSteps) * dx / dy;
                        if ((objRef = sampleTile(xStep, yStep - 2, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep, yStep + 2, 3)) == 2) {
                            return true;
                        }
                    }
                }
            } else {
                if (slopePerPixel > -1) {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) + 24; xStep <= x2; xStep += 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + totalSteps * 10000) / 10000;
                        if ((objRef = sampleTile(xStep - 2, yStep, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep + 2, yStep, 3)) == 2) {
                            return true;
                        }
                    }
                } else {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) - 24; yStep >= y2; yStep -= 12) {
                        int xStep = (yStep - totalSteps) * dx / dy;
                        if ((objRef = sampleTile(xStep, yStep - 2, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep, yStep + 2, 3)) == 2) {
                            return true;
                        }
                    }
                }
            }
        } else {
            if (dy > 0) {
                if (slopePerPixel > -1) {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) - 12; xStep >= x2; xStep -= 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + totalSteps * 10000) / 10000;
                        if ((objRef = sampleTile(xStep - 2, yStep, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep + 2, yStep, 3)) == 2) {
                            return true;
                        }
                    }
                } else {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) + 24; yStep <= y2; yStep += 12) {
                        int xStep = (yStep - totalSteps) * dx / dy;
                        if ((objRef = sampleTile(xStep, yStep - 2, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep, yStep + 2, 3)) == 2) {
                            return true;
                        }
                    }
                }
            } else {
                if (slopePerPixel < 1) {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int xStep = ((x1 / 12) * 12) - 12; xStep >= x2; xStep -= 12) {
                        int yStep = (xStep * ((dy * 10000) / dx) + totalSteps * 10000) / 10000;
                        if ((objRef = sampleTile(xStep - 2, yStep, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep + 2, yStep, 3)) == 2) {
                            return true;
                        }
                    }
                } else {
                    int totalSteps = (y1 * 10000 - x1 * ((dy * 10000) / dx)) / 10000;
                    if ((mapRef = sampleTile(x1, y1, 3)) == 2) {
                        return true;
                    }
                    for (int yStep = ((y1 / 12) * 12) - 12; yStep >= y2; yStep -= 12) {
                        int xStep = (yStep - totalSteps) * dx / dy;
                        if ((objRef = sampleTile(xStep, yStep - 2, 3)) == 2) {
                            return true;
                        }
                        if ((objRef = sampleTile(xStep, yStep + 2, 3)) == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
