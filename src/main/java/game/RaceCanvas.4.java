package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
	private static String[] vehicleFiles = { "car_traffic.ajo", "police.ajo", "jeep.ajo" };
	private static int trackIndex = 0;
	private static int[] laneOffsetsA = { RaceCanvas.mapColumns[0] * 384, RaceCanvas.mapColumns[1] * 384,
			RaceCanvas.mapColumns[2] * 384, RaceCanvas.mapColumns[3] * 384, };
	private static byte gameState2 = 0;
	private static byte currentState = 0;
	public static byte menuState = 0;
	private static byte previousScreen = 0;
	private int[] frameOffsets = new int[2];
	private int[] pulseRadiiAlt = new int[2];
	private static int glowColor = -16711936;
	private static int[][] pathBuffers = new int[2][];
	private static int[] pixelBuffer;
	private static int imageX;
	private static int imageY;
	private static int bufferRows;
	private static long pulseStartTime;
	private static int introStep = 0;
	private static int backgroundColor = -6951677;
	private static int ballX = 43;
	private static int ballY = 23;
	private static int bgBlue = 85;
	private static String[] labels;
	/**
	 * Groups separated by ^ follow key order 0-9, *, #.
	 */
	public static KeyMap keypad = new KeyMap(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	private static TextRenderer bigFontWhite;
	public static TextRenderer audio;
	private static TextRenderer bigFontRed;
	private static TextRenderer fontWide;
	private static Sprite iconSheet = null;
	private static Sprite mapChangeSprite = null;
	private static byte hudStyle;
	public static short[][] roadSegments;
	private short[] commandMap;
	private byte[] stateStack = new byte[100];
	private int selectedIndex = -1;
	private int[] windowBounds = new int[4];
	private static long idleStartTime;
	private int menuCursor = 0;
	private int padding = 8;
	private int arrowInset = 2;
	/**
	 * Leaves arrowInset on both sides of the padding band the arrows sit in. It relies on padding
	 * and arrowInset being initialised first.
	 */
	private int arrowSize = ((this).padding - ((this).arrowInset << 1));
	private int imageHeight = 12;
	private int menuType;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int[] itemHeights;
	private int contentHeight;
	private int itemGap;
	private short[] pageLabels;
	private int layoutMode;
	private int lastKey = -1;
	private long lastFrameTime2;
	private boolean scrollable;
	private boolean highlightEnabled;
	private int selectedCommand;
	private int firstVisible;
	private int lastVisible;
	private int scrollOffset = -1;
	public static long gameTime;
	private static boolean dialogOpen;
	private boolean[] keyHeld = { false, false, false, false };
	private static long lastTickTime;

	private void drawPulse(Graphics graphics, int index, long now, int phase) {
		// Darkening grows with time since pulseStartTime. Example: 200 elapsed, phase 0 gives 170.
		// The ring is a circle of diameter frameOffsets[index] + 2 centred on the ball.
		int i3 = (int) (320L * (now - pulseStartTime) / 400L) + 10 + phase;
		graphics.setColor(adjustBrightness(backgroundColor, -i3));
		for (int i4 = 0; i4 < 1; i4++)
			graphics.drawArc((imageX + ballX) - ((frameOffsets[index]) >> 1) - 1,
					(imageY + ballY) - ((frameOffsets[index]) >> 1) - 1,
					frameOffsets[index] + 2, frameOffsets[index] + 2, 0, 360);
		if (pulseRadiiAlt[index] > 0) {
			// The second ring starts 150 later and darkens faster.
			int i5 = (int) (350L * (now - pulseStartTime - 150L) / 200L) + 50 + phase;
			graphics.setColor(adjustBrightness(backgroundColor, -i5));
			for (int i6 = 0; i6 < 1; i6++)
				graphics.drawArc((imageX + ballX) - ((pulseRadiiAlt[index]) >> 1) - 1,
						(imageY + ballY) - ((pulseRadiiAlt[index]) >> 1) - 1,
						pulseRadiiAlt[index] + 2, pulseRadiiAlt[index] + 2, 0, 360);
		}
	}

	/**
	 * Adds delta to R, G and B separately, clamped to 0..255. Alpha is kept. Example: 0xFF102030
	 * with delta -32 gives 0xFF000010.
	 */
	private static int adjustBrightness(int argb, int delta) {
		int i1 = (0xFF & argb) + delta;
		int i2 = ((0xFF00 & argb) >> 8) + delta;
		int i3 = ((16711680 & argb) >> 16) + delta;
		// The shift sign-extends, so alpha is masked back to 8 bits on return.
		int i4 = (-16777216 & argb) >> 24;
		if (i1 > 255)
			i1 = 255;
		if (i1 < 0)
			i1 = 0;
		if (i2 > 255)
			i2 = 255;
		if (i2 < 0)
			i2 = 0;
		if (i3 > 255)
			i3 = 255;
		if (i3 < 0)
			i3 = 0;
		return (0xFF & i4) << 24 | (0xFF & i3) << 16 | (0xFF & i2) << 8 | 0xFF & i1;
	}

	public static void drawStatusText(Graphics graphics, int flags) {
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

	private void setupMenuList(int menuType, int[] bounds, int itemCount, int a1, int a2,
			boolean b1, int a3, short[] a6) {
		// With a dialog open the current selection is kept, otherwise the list starts at row 0.
		if (dialogOpen) {
			setupUniformList(menuType, bounds, itemCount, a1, a2, b1, a3, selectedCommand, -1, null);
		} else {
			setupUniformList(menuType, bounds, itemCount, a1, a2, b1, a3, 0, -1, null);
		}
	}

	private void setupUniformList(int menuType, int[] bounds, int itemCount, int itemHeight,
			int itemGap, boolean b1, int a3, int selected, int scrollOffset, short[] inLabels) {
		int[] i4 = new int[itemCount];
		for (int i8 = 0; i8 < i4.length; i8++)
			i4[i8] = itemHeight;
		initMenuLayout(menuType, bounds, i4, itemGap, b1, a3, selected, scrollOffset, inLabels);
	}

	private void initMenuLayout(int menuType, int[] bounds, int[] itemHeights, int itemGap,
			boolean centerVertically, int layoutMode, int selectedCommand, int scrollOffset,
			short[] pageLabels) {
		this.menuType = menuType;
		clipX = bounds[0];
		clipY = bounds[1] + padding;
		clipWidth = bounds[2];
		// Padding comes off both top and bottom, and page labels take another imageHeight each
		// side.
		clipHeight = bounds[3] - (padding << 1);
		this.pageLabels = pageLabels;
		if (this.pageLabels != null) {
			clipY += imageHeight;
			clipHeight -= imageHeight << 1;
		}
		this.itemHeights = itemHeights;
		this.itemGap = itemGap;
		this.layoutMode = layoutMode;
		highlightEnabled = true;
		if (this.layoutMode == 1)
			highlightEnabled = true;
		this.selectedCommand = selectedCommand;
		firstVisible = 0;
		this.scrollOffset = scrollOffset;
		scrollable = true;
		// The trailing gap is never counted, so contentHeight is exactly rows plus inner gaps.
		contentHeight = measureRows(itemHeights.length - 1, true);
		boolean bu1 = true;
		// Reads itemHeights[0], so the list needs at least one item.
		int i3 = itemHeights[0];
		for (int i3a = 1; i3a < itemHeights.length && (bu1); i3a++)
			if (i3 != itemHeights[i3a])
				bu1 = false;
		// A list that fits is centred and never scrolls.
		if (contentHeight <= clipHeight) {
			this.scrollOffset = clipY + ((clipHeight - contentHeight) >> 1);
			scrollable = false;
		} else {
			// with equal rows, shrink the clip to a whole number of rows and center it
			if (centerVertically && (bu1)) {
				int i3b;
				int i3ba;
				// With equal rows, n = clipHeight / (row + gap) whole steps fit. If one more row
				// fits after them, the clip is n + 1 rows, else n rows without the trailing gap.
				// Example: row 12, gap 8, clipHeight 100 gives n = 5 and a clip of 92 (five rows,
				// four gaps). With clipHeight 115 it gives 112 (six rows, five gaps).
				if ((i3ba = (i3b = clipHeight / (itemHeights[0] + itemGap))
						* (itemHeights[0] + itemGap))
						+ itemHeights[0] <= clipHeight)
					i3 = i3ba + itemHeights[0];
				else
					i3 = i3ba - itemGap;
				clipY += clipHeight - i3 >> 1;
				clipHeight = i3;
			}
			// -1 means no saved offset: the list starts with row 0 at clipY, because firstVisible
			// is 0 here.
			if (this.scrollOffset == -1)
				this.scrollOffset = clipY - measureRows(firstVisible - 1, true);
		}
		updateVisibleRange();
	}

	/**
	 * scrollOffset is the y of row 0. firstVisible is the first row whose bottom passes clipY.
	 * lastVisible is the row before the first one starting at or below the clip bottom, or the
	 * last row if none does.
	 */
	private void updateVisibleRange() {
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;
		int i1 = scrollOffset;
		for (int i2 = 0; i2 < itemHeights.length; i2++) {
			if (firstVisible == -1) {
				if (i1 + itemHeights[i2] > clipY) {
					firstVisible = i2;
				}
			}
			if (i1 >= clipY + clipHeight) {
				lastVisible = i2 - 1;
				break;
			}
			i1 += itemHeights[i2] + itemGap;
		}
	}

	/**
	 * Height of rows 0..i1 with the gaps between them. With b1, it adds the gap after row i1
	 * unless that is the last row. A negative i1 gives 0. Example: rows of 12, gap 8:
	 * measureRows(2, false) = 52, measureRows(2, true) = 60.
	 */
	private int measureRows(int i1, boolean b1) {
		int i2 = 0;
		for (int i3 = 0; i3 <= i1 && i3 < itemHeights.length; i3++) {
			i2 += itemHeights[i3];
			if (i3 < itemHeights.length - 1 && (i3 < i1 || b1))
				i2 += itemGap;
		}
		return i2;
	}

	private void moveSelection(int keyCode) {
		lastFrameTime2 = gameTime;
		lastKey = keyCode;
		if (layoutMode == 0) {
			// Key 0 moves to the next row and key 1 to the previous one, both wrapping. On a
			// scrollable list, moving down scrolls so one row beyond the selection shows at the
			// clip bottom. The offset is then clamped so the selected row's top stays inside and
			// the list never starts below clipY.
			if (lastKey == 0) {
				selectedCommand = (selectedCommand + 1) % itemHeights.length;
				if (!scrollable)
					return;
				if (selectedCommand == 0 || contentHeight > clipHeight
						&& selectedCommand >= lastVisible) {
					lastVisible = selectedCommand + 1;
					if (lastVisible > itemHeights.length - 1)
						lastVisible = itemHeights.length - 1;
					scrollOffset = clipY + clipHeight - measureRows(lastVisible, false);
				} else if (selectedCommand >= lastVisible - 1
						&& scrollOffset + measureRows(lastVisible, false) > clipY + clipHeight)
					scrollOffset = clipY + clipHeight - measureRows(lastVisible, false);
				else
					return;
				int i1 = measureRows(selectedCommand - 1, true);
				if (scrollOffset + i1 < clipY)
					scrollOffset = clipY - i1;
				if (scrollOffset > clipY)
					scrollOffset = clipY;
			} else if (lastKey == 1) {
				selectedCommand = (selectedCommand + itemHeights.length - 1) % itemHeights.length;
				if (!scrollable)
					return;
				// Wrapping to the last row walks firstVisible back from the end until the rows
				// fill the clip.
				if (selectedCommand == itemHeights.length - 1) {
					int i1 = clipY + clipHeight;
					firstVisible = selectedCommand;
					while (i1 > clipY && firstVisible >= 0)
						i1 -= itemHeights[(firstVisible--)] + itemGap;
				} else if (contentHeight > clipHeight && selectedCommand <= firstVisible) {
					firstVisible = selectedCommand - 1;
					if (firstVisible < 0)
						firstVisible = 0;
				} else if (selectedCommand == firstVisible + 1
						&& scrollOffset + measureRows(firstVisible - 1, false) < clipY)
					scrollOffset = clipY - measureRows(firstVisible - 1, true);
				else
					return;
				scrollOffset = clipY - measureRows(firstVisible - 1, true);
				int i1 = measureRows(selectedCommand, false);
				if (scrollOffset + i1 > clipY + clipHeight)
					scrollOffset = clipY + clipHeight - i1;
				if (scrollOffset + contentHeight < clipY + clipHeight)
					scrollOffset = clipY;
			}
		} else if (layoutMode == 1) {
			if (menuType == 2)
				return;
			if (!scrollable)
				return;
			// Free scrolling moves 16 px per key and stops when either end of the content meets
			// the clip edge.
			if (lastKey == 0) {
				scrollOffset -= 16;
				if (scrollOffset + contentHeight < clipY + clipHeight)
					scrollOffset = clipY + clipHeight - contentHeight;
			} else if (lastKey == 1) {
				scrollOffset += 16;
				if (scrollOffset > clipY)
					scrollOffset = clipY;
			}
		}
		updateVisibleRange();
	}

	private void drawMenuItems(Graphics graphics) {
		int i1 = scrollOffset;
		// Advance y past the rows above the visible range.
		for (int i2 = 0; i2 < firstVisible; i2++)
			i1 += itemHeights[i2] + itemGap;
		for (int i2 = firstVisible; i2 <= lastVisible; i2++) {
			// Reset per row, because a row may narrow the clip.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			int i3 = highlightEnabled ? i2 == selectedCommand ? 1 : 0 : 0;
			int i4 = i1;
			int i5 = i2;
			Graphics graphics1 = graphics;
			RaceCanvas e1 = this;
			switch (menuType) {
			case 0: {
				int i4a = i3;
				int i5a = i4;
				int i6 = i5;
				Graphics graphics2 = graphics1;
				RaceCanvas e2 = e1;
				String string;
				if (currentState == 3) {
					string = Mid.optionNames[e2.commandMap[i6]];
				} else
					if (currentState == 8) {
					string = labels[e2.commandMap[i6]];
					// Label 47 shows the current sound setting, labels[24] when on and labels[25]
					// when off.
					if (e2.commandMap[i6] == 47) {
						if (Mid.soundEnabled) {
							string = new StringBuffer().append(string).append(" ").append(labels[24])
									.toString();
						} else {
							string = new StringBuffer().append(string).append(" ").append(labels[25])
									.toString();
						}
					}
				} else
					string = labels[e2.commandMap[i6]];
				if (i4a != 0) {
					bigFontRed.drawString(graphics2, string, 88, i5a, 17);
					break;
				}
				audio.drawString(graphics2, string, 88, i5a, 17);
				break;
			}

			case 2: {
				int i4b = i4;
				int i5b = i5;
				Graphics graphics3 = graphics1;
				RaceCanvas e1a = e1;
				if (e1.menuType == 2) {
					int i5e = 0;
					// the cursor row blinks
					if (i5b == e1a.menuCursor && (gameTime / 80L >> 1) % 2L == 0L)
						i5e = 1;
					if (i5e == 1)
						bigFontRed.drawString(graphics3,
								new StringBuffer().append(i5b + 1).append(". ")
										.append(Mid.highScores[i5b])
										.toString(),
								88, i4b, 17);
					else {
						audio.drawString(graphics3,
								new StringBuffer().append(i5b + 1).append(". ")
										.append(Mid.highScores[i5b])
										.toString(),
								88, i4b, 17);
					}
				}
				break;
			}

			case 3:
			case 4: {
				int i4c = i4;
				int i5c = i5;
				Graphics graphics4 = graphics1;
				RaceCanvas e1b = e1;
				int i5d;
				if (e1.menuType == 3)
					i5d = 176;
				else
					i5d = Math.min(73, 92);
				int i5fa = 44 - (i5d >> 1);
				int i5f;
				if (e1b.menuType == 3) {
					graphics4.setClip(0, e1b.clipY, 176, e1b.clipHeight);
					if (i5c != 3) {
						iconSheet.drawFrame(graphics4, i5c, 22, i4c, 0, 17);
					} else {
						mapChangeSprite.drawAnimated(graphics4, 1, gameTime, 22,
								i4c + (mapChangeSprite.getFrameHeight(1) >> 1), 0, true);
					}
					fontWide.drawWrapped(graphics4, labels[i5c + 35], 44, i4c, 132, e1b.itemHeights[i5c], 20);
				} else {
					i5f = Math.max(e1b.clipY, i4c);
					graphics4.setClip(i5fa, i5f, i5d,
							Math.min(i4c + e1b.itemHeights[i5c], e1b.clipY + e1b.clipHeight) - i5f);
					graphics4.setClip(e1b.clipX, e1b.clipY, e1b.clipWidth, e1b.clipHeight);
					fontWide.drawWrapped(graphics4, labels[i5c + 35], 88, i4c, 88, e1b.itemHeights[i5c], 20);
				}
				break;
			}
			}
			i1 += itemHeights[i2] + itemGap;
		}
		// Rows change the clip, so the full 176x220 screen is restored before the arrows.
		graphics.setClip(0, 0, 176, 220);
		// The up arrow shows while row 0 sits above the clip, the down arrow while content runs
		// past the clip bottom. Page labels name the neighbouring page.
		if (scrollOffset < clipY) {
			drawScrollArrow(graphics, clipX + (clipWidth >> 1),
					clipY - padding + arrowInset, arrowSize, true, -1);
			if (pageLabels != null && firstVisible > 0)
				audio.drawString(graphics, labels[pageLabels[firstVisible - 1]],
						clipX + (clipWidth >> 1),
						clipY - padding - (imageHeight >> 1), 3);
		}
		if (scrollOffset + contentHeight - clipY > clipHeight) {
			drawScrollArrow(graphics, clipX + (clipWidth >> 1), clipY + clipHeight + arrowInset,
					arrowSize, false, -1);
			if (pageLabels != null && lastVisible < pageLabels.length - 1) {
				audio.drawString(graphics, labels[pageLabels[lastVisible + 1]], clipX + (clipWidth >> 1),
						clipY + clipHeight + padding + (imageHeight >> 1), 3);
			}
		}
		graphics.setColor(-16777216);
	}

	private static void drawScrollArrow(Graphics graphics, int centerX, int topY, int depth,
			boolean upward, int color) {
		graphics.setColor(-1);
		int i6 = 0;
		// Draws depth lines from half-width 0 to depth - 1. Upward puts the point on top. With the
		// default sizes depth is 4, giving widths 1, 3, 5, 7.
		if (!upward)
			i6 = depth - 1;
		for (int i7 = 0; i7 < depth; i7++)
			graphics.drawLine(centerX - (i6 - i7), topY + i7, centerX + (i6 - i7), topY + i7);
	}

	private static void advanceFrame(int delta) {
		pulseStartTime = gameTime;
		introStep++;
	}

	private static void makeGlowTexture(int image, long time) {
		// The radius grows 35 per 150 elapsed and brightness 1 per elapsed unit, capped at 255.
		// Before the radius reaches 1, no pixel passes the test, so nothing divides by i3 * i3.
		int i2 = (int) (150L * (time - pulseStartTime) / 150L);
		int i3 = (int) (35L * (time - pulseStartTime) / 150L);
		if (i2 > 255)
			i2 = 255;
		int color = adjustBrightness(glowColor, i2);
		int i5 = 200 - i2;
		for (int y = 0; y < 70; y++) {
			for (int x = 0; x < 70; x++) {
				int i8;
				if ((i8 = (x - 35) * (x - 35) + (y - 35) * (y - 35)) < i3 * i3) {
					// alpha fades out towards the edge of the circle
					int i9;
					// Example at 150 elapsed: r = 35, i5 = 50, centre alpha (255 + 50) / 2 = 152.
					// Alpha falls towards the edge. Pixels outside the circle keep their old
					// value, and pathBuffers[image] needs 70 * 70 entries.
					if ((i9 = (255 - i8 * 255 / (i3 * i3) + i5) / 2) > 255)
						i9 = 255;
					pathBuffers[image][y * 70 + x] = i9 << 24 | color & 16777215;
				}
			}
		}
	}

	private static void fillLineBuffer(int argb) {
		// Fills one row of bgBlue pixels, then copies it into rows 1..bufferRows-1. pixelBuffer
		// needs bgBlue * bufferRows entries.
		for (int i2 = 0; i2 < bgBlue; i2++)
			pixelBuffer[i2] = argb;
		for (int i2 = 1; i2 < bufferRows; i2++)
			System.arraycopy(pixelBuffer, 0, pixelBuffer, i2 * bgBlue, bgBlue);
	}

	private static void setGameState(byte state) {
		keypad.reset();
		gameState2 = state;
		if (state == 5)
			idleStartTime = gameTime;
	}

	private void setMenuState(byte state, long elapsed) {
		// previousScreen is taken only on entering 4, so re-entering 4 keeps the screen to return
		// to.
		if (state == 4 && (menuState) != 4) {
			keypad.reset();
			previousScreen = (menuState);
		}
		// Any menu switch clears steering input.
		Physics.getInstance().setInput(0, 0);
		if (state == 1)
			Physics.getInstance().setMode(1);
		menuState = (state);
	}

	private void changeMenuPage(byte nextState, byte style) {
		keypad.reset();
		lastKey = -1;
		// Returning to state 0 empties the page stack before any push.
		if (nextState == 0)
			selectedIndex = -1;
		if (nextState != currentState && (style & 4) == 4) {
			RaceCanvas e1 = this;
			// push the current page: state, style, selection and scroll offset (10 bytes per entry)
			if (selectedIndex < 9) {
				e1.selectedIndex++;
				int i4 = e1.selectedIndex * 10;
				e1.stateStack[i4] = currentState;
				i4 += 1;
				e1.stateStack[i4] = hudStyle;
				i4 += 1;
				writeInt2(e1.stateStack, i4, e1.selectedCommand);
				i4 += 4;
				writeInt2(e1.stateStack, i4, e1.scrollOffset);
			}
		}
		currentState = nextState;
		hudStyle = style;
		updateItemsForState();
		if (nextState == 100) {
			setupMenuList(2, windowBounds, commandMap.length, audio.height, audio.height, false, 1, null);
		} else if (nextState == 9) {
			int[] widths = new int[commandMap.length];
			for (short i2 = 0; i2 < widths.length; i2++) {
				// Row height is wrapped line count times line pitch, at least 21. Example: 3
				// lines, height 10, spacing 2 give 36.
				widths[i2] = fontWide.wrapLines(labels[(i2 + 35)].toCharArray(), 132).length
						* (fontWide.lineSpacing + fontWide.height);
				if (widths[i2] < 21)
					widths[i2] = 21;
			}
			initMenuLayout(3, windowBounds, widths, fontWide.height, false, 1, 0, -1, null);
		} else {
			setupMenuList(0, windowBounds, commandMap.length, audio.height, 8, true, 0, null);
		}
	}

	private void restoreMenuState() {
		// Needs selectedIndex >= 0. It pops the entry and rebuilds the list with the saved
		// selection and offset.
		int offset = selectedIndex * 10;
		int index = offset;
		currentState = (stateStack[index++]);
		hudStyle = (stateStack[index++]);
		selectedCommand = readInt(stateStack, index);
		index += 4;
		scrollOffset = readInt(stateStack, index);
		selectedIndex--;
		updateItemsForState();
		if (currentState == 100) {
			setupMenuList(2, windowBounds, commandMap.length, audio.height, audio.height, false, 1, null);
		} else {
			setupUniformList(0, windowBounds, commandMap.length, audio.height, 8, true, 0,
					selectedCommand, scrollOffset, null);
		}
	}

	private void updateItemsForState() {
		switch (currentState) {
		case 3:
			commandMap = Mid.optionIds;
			break;
		case 9:
			commandMap = new short[4];
			for (short i1 = 0; i1 < commandMap.length; i1 = (short) (i1 + 1))
				commandMap[i1] = i1;
			break;
		case 10:
			commandMap = new short[4];
			for (short i1 = 0; i1 < commandMap.length; i1 = (short) (i1 + 1))
				commandMap[i1] = i1;
			break;
		case 100:
		case 101:
		case 102:
			commandMap = new short[5];
			for (short i1 = 0; i1 < 5; i1 = (short) (i1 + 1))
				commandMap[i1] = i1;
			break;
		default:
			// States without a fixed list index roadSegments directly, so the state must be a
			// valid row there.
			commandMap = roadSegments[currentState];
		}
		switch (currentState) {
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
	private static void writeInt2(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 24);
		bytes[(offset + 1)] = (byte) (value >> 16 & 0xFF);
		bytes[(offset + 2)] = (byte) (value >> 8 & 0xFF);
		bytes[(offset + 3)] = (byte) (value & 0xFF);
	}

	private static int readInt(byte[] bytes, int offset) {
		int i6;
		int i5;
		int i4;
		int i3;
		int i2;
		return (i6 = (i5 = (i4 = (i3 = (i2 = (bytes[offset] & 0xFF) << 24)
				| (bytes[(offset + 1)] & 0xFF) << 16)
				| (bytes[(offset + 2)] & 0xFF) << 8)
				| bytes[(offset + 3)] & 0xFF));
	}

	private static void tickThrottled(byte state, int intervalMs) {
		// Plays only with sound on and at most once per intervalMs of wall-clock time, stopping
		// the current sound first.
		if (Mid.soundEnabled)
			if (System.currentTimeMillis() - lastTickTime > intervalMs) {
				Profile.getInstance().stop();
				Profile.getInstance();
				Profile.play(state);
				lastTickTime = System.currentTimeMillis();
			}
	}
}
