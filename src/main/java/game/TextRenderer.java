package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font loaded from an .ajofont file. Every glyph is one flat block in the font's colour.
 *
 * Layout (big-endian, DataInputStream):
 *   int colour (0xRRGGBB); byte lineHeight; byte lineSpacing; short glyphCount;
 *   glyphCount x { char code; byte advance; byte x; byte y; byte width; byte height }
 * The block is at (x, y) inside the glyph cell, the pen then moves by advance + spacing.
 * Glyph 0 is drawn for any character the file does not list.
 */
public class TextRenderer {

    // Characters below this are looked up in a table; the rest by a search.
    private static final int TABLE_SIZE = 384;

    /** Extra px between glyphs. */
    public int spacing;
    /** Line height in px. */
    public int lineHeight;
    /** Gap between lines in px. */
    public int lineSpacing;

    private int colour;
    private char[] codes;
    private byte[] advances;
    private byte[] boxes;
    private short[] table;

    public static TextRenderer fromBytes(byte[] data) {
        TextRenderer font = new TextRenderer();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            font.colour = in.readInt();
            // Both sizes are read unsigned, 0..255.
            font.lineHeight = in.readUnsignedByte();
            font.lineSpacing = in.readUnsignedByte();
            int count = in.readShort();
            font.codes = new char[count];
            font.advances = new byte[count];
            font.boxes = new byte[count * 4];
            // Table entries start at 0, so a missing character below 384 also maps to glyph 0.
            font.table = new short[TABLE_SIZE];
            for (int i = 0; i < count; i++) {
                font.codes[i] = in.readChar();
                font.advances[i] = in.readByte();
                in.readFully(font.boxes, i * 4, 4);
                if (font.codes[i] < TABLE_SIZE) {
                    // A code listed twice resolves to its last entry below 384, but to its first
                    // entry above that, through the search.
                    font.table[font.codes[i]] = (short) i;
                }
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("bad font data");
        }
        return font;
    }

    /** Glyph index of c, 0 if the font lacks it. */
    private int glyph(char c) {
        if (c < TABLE_SIZE) {
            return table[c];
        }
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return 0;
    }

    /** Pen advance of c; line breaks take no room. */
    private int advance(char c) {
        if (c == '\n' || c == '\r') {
            return 0;
        }
        return advances[glyph(c)] + spacing;
    }

    /** Width in px of text[start..end). */
    private int width(char[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(text[i]);
        }
        // The spacing after the last glyph is taken off, e.g. two glyphs of advance 5 with spacing
        // 1 measure 6 + 6 - 1 = 11.
        return end > start ? w - spacing : 0;
    }

    /** Draws text[start..end) with its top-left corner at x, y. */
    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            char c = text[i];
            if (c == '\n' || c == '\r') {
                continue;
            }
            int n = glyph(c) * 4;
            // The box bytes are signed. A glyph with an empty box, such as a space, only moves the
            // pen.
            if (boxes[n + 2] > 0 && boxes[n + 3] > 0) {
                g.fillRect(x + boxes[n], y + boxes[n + 1], boxes[n + 2], boxes[n + 3]);
            }
            x += advance(c);
        }
    }

    /** Draws one line placed by a MIDP anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        int w = width(text, 0, text.length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight;
        }
        int oldColour = g.getColor();
        g.setColor(colour);
        drawChars(g, text, 0, text.length, x, y);
        g.setColor(oldColour);
    }

    /**
     * Splits text into lines no wider than width: at spaces, at '\n', and inside a word that
     * does not fit on a line of its own. Each entry is {start, end}, end exclusive.
     */
    public short[][] wrapText(char[] text, int width) {
        // Each line takes at least one character, except the single empty line of empty text, so
        // text.length + 1 slots are enough.
        short[][] lines = new short[text.length + 1][];
        int count = 0;
        int pos = 0;
        int len = text.length;
        // Empty text still gives one line, {0, 0}.
        while (pos < len || count == 0) {
            int start = pos;
            int end = pos;
            // Starting at -spacing makes the measure match width(), where the first glyph has no
            // spacing before it.
            int lineWidth = -spacing;
            int lastSpace = -1;
            while (end < len && text[end] != '\n') {
                int w = lineWidth + advance(text[end]);
                // The first character always goes on the line even if it is wider than width, so
                // every line makes progress. A space never forces a break; it becomes the break
                // point instead.
                if (w > width && end > start && text[end] != ' ') {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth = w;
                end++;
            }
            int next = end;
            // The '\n' is consumed but not part of the line.
            if (end < len && text[end] == '\n') {
                next = end + 1;
            } else if (end < len && lastSpace > start) {
                // Break at the last space; the space itself is dropped.
                end = lastSpace;
                next = lastSpace + 1;
            }
            // Spaces at the end of a line are not drawn.
            while (end > start && text[end - 1] == ' ') {
                end--;
            }
            // Spaces that open a wrapped line are dropped too.
            if (next > start && text[next - 1] != '\n') {
                while (next < len && text[next] == ' ') {
                    next++;
                }
            }
            lines[count++] = new short[]{(short) start, (short) end};
            pos = next;
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /** Draws prepared lines as a block placed inside the box (x, y, w, h) by a MIDP anchor. */
    public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
        int pitch = lineHeight + lineSpacing;
        // The gap after the last line is not counted, e.g. 3 lines of height 10 with spacing 2
        // give 34 px.
        int blockHeight = lines.length * pitch - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // A block taller than h starts above y.
            y += (h - blockHeight) >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y += h - blockHeight;
        }
        int oldColour = g.getColor();
        g.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, text, lines[i], x, y + i * pitch, w, anchor);
        }
        g.setColor(oldColour);
    }

    /** Wraps s to the box width exactly as wrapText does and draws it in the box. */
    public void drawAligned(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        char[] text = s.toCharArray();
        drawWrapped(g, text, x, y, w, h, anchor, wrapText(text, w));
    }

    /** Draws lines first..first+count-1 from y down at line pitch, aligned in width w by align. */
    public void drawLines(Graphics g, String s, short[][] lines, int x, int y, int w, int align, int first, int count) {
        char[] text = s.toCharArray();
        int pitch = lineHeight + lineSpacing;
        int oldColour = g.getColor();
        g.setColor(colour);
        for (int i = Math.max(first, 0); i < first + count && i < lines.length; i++) {
            drawLine(g, text, lines[i], x, y, w, align);
            y += pitch;
        }
        g.setColor(oldColour);
    }

    /** Draws one line of a line table, aligned horizontally in width w. */
    private void drawLine(Graphics g, char[] text, short[] line, int x, int y, int w, int align) {
        int lineWidth = width(text, line[0], line[1]);
        if ((align & Graphics.HCENTER) != 0) {
            x += (w - lineWidth) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            x += w - lineWidth;
        }
        drawChars(g, text, line[0], line[1], x, y);
    }
}
