package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas {
    private static int trackIndex = 0;
    private static int[] laneOffsetsA = {mapColumns[0] * 384, mapColumns[1] * 384, mapColumns[2] * 384, mapColumns[3] * 384};
    private static int[] mapHeightPx = {mapRows[0] * 384, mapRows[1] * 384, mapRows[2] * 384, mapRows[3] * 384};

    private static byte gameState2 = 0;
    public static byte menuState = 0;

    private static Image[] cinematicFrames = null;

    public static KeyMap keypad = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static TextRenderer bigFontWhite;
    public static TextRenderer audio;

    private static Graphics backBuffer = null;
    private static Vector dirtyRects;
    private static short[][] collisionMap;
    public static long gameTime;
    private static long totalTime;
    public static long lastFrameTime;
    private static long[] sinTable;

    // Queues a RoadObject for each flagged tile around the given area that is not queued yet.
    private void collectVisibleTiles(int xStart, int yStart, int xEnd, int yEnd) {
        short tile0 = 0;
        short tileValue = 0;
        // Widens the area by one 12-pixel tile on each side and snaps to the tile grid; e.g.
        // xStart 30 gives 30/12 - 1 = 1, so scanning starts at pixel 12.
        int colStart = Math.max(0, xStart / 12 - 1) * 12;
        // Keeps the scan inside the current track's pixel width, indexed by trackIndex.
        int colEnd = Math.min(laneOffsetsA[trackIndex] / 12 - 1, xEnd / 12 + 1) * 12;
        int rowStart = Math.max(0, yStart / 12 - 1) * 12;
        int rowEnd = Math.min(mapHeightPx[trackIndex] / 12 - 1, yEnd / 12 + 1) * 12;

        for(int y = rowStart; y < rowEnd; y += 12) {
            for(int x = colStart; x < colEnd; x += 12) {
                if(collisionMap != null) {
                    tile0 = sampleTile(x, y, 3);
                }

                if(tile0 == 1) {
                    if(collisionMap != null) {
                        tileValue = sampleTile(x, y, 1);
                    }

                    if(tileValue > 0) {
                        short tile = tileValue;
                        int tileX = x;
                        int tileY = y;
                        RaceCanvas owner = this;
                        if(dirtyRects != null) {
                            boolean alreadyQueued = false;

                            for(int i = 0; i < dirtyRects.size() && !alreadyQueued; ++i) {
                                RoadObject obj;
                                if((obj = (RoadObject)dirtyRects.elementAt(i)) != null) {
                                    // A tile already queued at the same position is skipped, so
                                    // repeated scans never add duplicates.
                                    alreadyQueued = tileY == obj.tileY && tileX == obj.tileX;
                                }
                            }

                            if(!alreadyQueued) {
                                dirtyRects.addElement(new RoadObject(owner, tileY, tileX, tile));
                            }
                        }
                    }
                }
            }
        }
    }

    public final long advanceFrame() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += elapsed;
        // A gap over two seconds is treated as a stall or resume, so held keys are dropped.
        if(elapsed > 2000L) {
            if(gameState2 == 2 && menuState == 1) {
                boolean forward = true;
                byte page = (byte)8;
                RaceCanvas self = this;
                changeMenuPage(page, (byte)(forward?1:0));
                setMenuState((byte)4, gameTime);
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
        // Splits on '^'; empty pieces become null, so "a^^b" gives {"a", null, "b"}.
        for(index = text.indexOf('^'); index >= 0; index = text.indexOf('^', start)) {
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
