package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

/**
 * Fixed canvas of 176x220 pixels; every drawing call below hard-codes these two sizes.
 */
public final class RaceCanvas extends Canvas {

  private static int trackIndex = 0;

  private static int[] mapColumns = new int[] { 13, 4, 3, 3 };
  private static int[] mapRows    = new int[] { 6, 4, 3, 5 };

  /**
   * Each map column spans 384 pixels, so a track's width is its column count times 384, e.g. 13 *
   * 384 = 4992.
   */
  private static int[] mapWidths = new int[] {
      mapColumns[0] * 384,
      mapColumns[1] * 384,
      mapColumns[2] * 384,
      mapColumns[3] * 384
  };

  public static byte gameState = 0;

  private static int[][] coordinateTables = new int[2][];

  private static String[] texts;

  private static Sprite  titleBackground = null;

  private static Image[] introFrames = null;

  private int introPage;

  public static TextRenderer mapLabels;
  private static TextRenderer hudFont;

  private static Image backButtonImage;

  private static String[] cinematicTriggerLabels = {"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"};

  /**
   * Indexed by protagonistIndex; each entry picks a name in cinematicTriggerLabels, so every value
   * must stay below 6.
   */
  private static int[] protagonistTriggers = {
      0, 0, 0, 0, 0,
      1, 1, 1, 1, 1, 1,
      2, 2, 2,
      3, 3, 3, 3,
      4, 4, 4, 4,
      5, 5, 5, 5
  };

  private static int protagonistIndex;

  private static String currentLabelValue = null;

  public static byte activeSlot = 0;

  private static byte slideDirection;
  private static byte overlayMode;
  private static int  cinematicSceneState;

  private static short[]  tileMap;
  private static byte[][] tileObjects;
  private static int[]    waypointCoords;
  private static int[]    playerPosition;

  public static long animationTime;

  private int currentRacer;
  private int lineIndex = 0;

  private static int waypointIndex;
  private static int boostTimer;

  private int scrollC = 0;
  private int screenOffsetX = 0;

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
    if (introFrames != null && introFrames[introPage] != null) {
      if (introPage > 0) {
        g.drawImage(introFrames[introPage - 1], screenOffsetX, (2), (20));
      }

      // The clip widens by 17 pixels a frame through screenOffsetX, so the new page is revealed
      // from its left edge over the previous page.
      g.setClip(((176) - introFrames[introPage].getWidth()) >> 1, 0,
          screenOffsetX, (220));

      g.drawImage(introFrames[introPage],
                  ((176) - introFrames[introPage].getWidth()) >> 1, (2),
                  (20));
      screenOffsetX += (17);
    }

    if (phase == 2) {
      if (introPage == 2) {
        titleBackground.drawFrame(g, 0, animationTime, (132), scrollC + 2 + (10), true);
        g.fillRect(0, 0, (176), (2));
        g.fillRect(0, (2) + introFrames[introPage].getHeight(), (176), (220));
        g.drawImage(introFrames[3], (84), (23), (20));
        ++scrollC;
      }
    } else if (phase == 1 && introPage == 0) {
      titleBackground.drawFrame(g, 0, animationTime, (132), (55 - scrollC), true);
      g.fillRect(0, 0, (176), (2));
      g.fillRect(0, (2) + introFrames[introPage].getHeight(), (176), (220));
      g.drawImage(introFrames[3], (84), (23), (20));
      scrollC += 2;
    }

    g.setClip(0, 0, (176), (220));

    // Left corner label is always drawn; the right one only while a later page exists.
    hudFont.drawString(g, texts[55], 2, (212), (6));
    if (introPage < 2) {
      hudFont.drawString(g,
                texts[56], (174),
                (212), (10));
    }

    switch (phase) {
        case 0: {
            // Phase texts start at 70; phase 2 uses 73 and phase 1 uses 76, and introPage is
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

    int textIndex = introMessageIndex + introPage;
    short[][] lines = hudFont.wrapText(texts[textIndex].toCharArray(), 176);
    hudFont.drawWrapped(g, texts[textIndex].toCharArray(), 0, (110), (176), (110), 3, lines);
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
  private static void drawDot(Graphics g, int dx, int dy, int color, int size) {
    int lengthSquared = dx * dx + dy * dy;
    // Only offsets longer than 16 pixels are rescaled; 256 is 16 squared.
    if (lengthSquared > 256) {
      long remainder = lengthSquared;
      long result = 0L;
      for (long bitPos = 0x8000L, shiftAmount = 15L; bitPos > 0L;
              bitPos >>= 1, --shiftAmount) {
        // Setting bit b on root r raises the square by b(2r + b), which is (2r + b) shifted left
        // by log2(b); the bit stays only if the remainder can absorb it.
        long candidate = (result << 1) + bitPos << (int) shiftAmount;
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
    if (overlayMode == 1) {
      if (slideDirection == 0) {
        Math.min(0, 94 - 94 * cinematicSceneState / 5);
      } else {
        Math.max(176, 176 + 94 * (cinematicSceneState - 5) / 5);
      }
    }

    if (overlayMode == 2 && currentLabelValue != null) {
      for (int x = 0; x < (176); x += backButtonImage.getWidth()) {
        g.drawImage(backButtonImage, x, (220), (32 | 4));
      }

      hudFont.drawString(g, texts[55], 2, (212), (6));
      // The right label is shown only while the current racer has dialog lines left.
      if (currentRacer != -1
          && lineIndex < TrackData.dialogLines[currentRacer].length) {
        hudFont.drawString(g, texts[56], (174),
                  (212), (10));
      }

      g.setColor(16750950);
      g.fillRect(Mid.dialogX[activeSlot], Mid.dialogY[activeSlot],
                 Mid.dialogWidth[activeSlot], Mid.dialogHeight[activeSlot]);
      // A black strip just above the dialog box holds the speaker name.
      int labelY = Mid.dialogY[activeSlot] - mapLabels.lineHeight - 2;
      g.setColor(0);
      g.fillRect(0, labelY, (176), mapLabels.lineHeight + 2);
      mapLabels.drawString(g, cinematicTriggerLabels[protagonistTriggers[protagonistIndex]], 88,
                  labelY + 1, 17);
      int boxX = Mid.dialogX[activeSlot];
      int boxY = Mid.dialogY[activeSlot];
      short[][] lines = hudFont
                        .wrapText(currentLabelValue.toCharArray(), Mid.dialogWidth[activeSlot]);
      hudFont.drawWrapped(g, currentLabelValue.toCharArray(), boxX, boxY,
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
  private static int getNearbyObjectValue() {
    // Positions are 16.16 fixed point, so the shift keeps whole pixels.
    int px = playerPosition[0] >> 16;
    int py = playerPosition[1] >> 16;
    int wx = waypointCoords[waypointIndex << 1] >> 16;
    int wy = waypointCoords[(waypointIndex << 1) + 1] >> 16;
    int gridCol = wx / 384 % mapColumns[trackIndex];
    int gridRow = wy / 384 % mapRows[trackIndex];

    short tile = tileMap[gridRow * mapColumns[trackIndex] + gridCol];

    // Objects are 7-byte records: x as high and low byte, y as high and low byte, type in the low
    // nibble of byte 4, and two values packed in byte 6.
    int cnt = tileObjects[tile].length / 7;
    for (int i = 0; i < cnt; ++i) {
      if ((tileObjects[tile][i * 7 + 4] & 0xF) == 2) {
        int ax = (tileObjects[tile][i * 7] << 8)
                 + (tileObjects[tile][i * 7 + 1] + 256) % 256
                 + gridCol * 384;
        int ay = (tileObjects[tile][i * 7 + 2] << 8)
                 + (tileObjects[tile][i * 7 + 3] + 256) % 256
                 + gridRow * 384;
        // Squared distance under 48000 means about 219 pixels.
        if ((px - ax) * (px - ax) + (py - ay) * (py - ay) < 48000) {
          if (boostTimer > 0) {
            return tileObjects[tile][i * 7 + 6] & 0xF;
          }
          // The mask removes the sign bits that the shift copies from a negative byte.
          return tileObjects[tile][i * 7 + 6] >> 4 & 0xF;
        }
      }
    }
    return 1;
  }
}
