package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite loaded from an .ajo file. Every frame is a flat coloured rectangle.
 *
 * Layout (big-endian, DataInputStream):
 *   short frameCount; frameCount x { short width; short height; int colour (0xRRGGBB) }
 *   short animCount;  animCount x { short stepCount; stepCount x { short frame; short durationMs } }
 *   short paletteCount; paletteCount x frameCount x int colour (one colour per frame)
 */
public class Sprite {

    private int[] widths;
    private int[] heights;
    private int[] colours;
    // Per animation: frame and duration of each step.
    private int[][] animFrames;
    private int[][] animTimes;
    private int[][] palettes;
    // Colours in use: the frame colours, or the selected palette.
    private int[] activeColours;

    public Sprite(byte[] data, int flags) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int frameCount = in.readShort();
            widths = new int[frameCount];
            heights = new int[frameCount];
            colours = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                widths[i] = in.readShort();
                heights[i] = in.readShort();
                colours[i] = in.readInt();
            }
            int animCount = in.readShort();
            animFrames = new int[animCount][];
            animTimes = new int[animCount][];
            for (int a = 0; a < animCount; a++) {
                int steps = in.readShort();
                animFrames[a] = new int[steps];
                animTimes[a] = new int[steps];
                for (int s = 0; s < steps; s++) {
                    animFrames[a][s] = in.readShort();
                    animTimes[a][s] = in.readShort();
                }
            }
            int paletteCount = in.readShort();
            // Each palette has exactly one colour per frame, in frame order.
            palettes = new int[paletteCount][frameCount];
            for (int p = 0; p < paletteCount; p++) {
                for (int i = 0; i < frameCount; i++) {
                    palettes[p][i] = in.readInt();
                }
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("bad sprite data");
        }
        // Frame colours are used until setPalette() picks a palette.
        activeColours = colours;
    }

    public int getFrameWidth(int frame) {
        return widths[frame];
    }

    public int getFrameHeight(int frame) {
        return heights[frame];
    }

    /** Widest frame of the animation. */
    public int getAnimationWidth(int anim) {
        int w = 0;
        for (int s = 0; s < animFrames[anim].length; s++) {
            // Frames that no step uses do not count.
            w = Math.max(w, widths[animFrames[anim][s]]);
        }
        return w;
    }

    /** Tallest frame of the animation. */
    public int getAnimationHeight(int anim) {
        int h = 0;
        for (int s = 0; s < animFrames[anim].length; s++) {
            h = Math.max(h, heights[animFrames[anim][s]]);
        }
        return h;
    }

    /** Selects a palette; an index the file does not have restores the frame colours. */
    public void setPalette(int palette) {
        if (palette >= 0 && palette < palettes.length) {
            activeColours = palettes[palette];
        } else {
            activeColours = colours;
        }
    }

    /** Draws a frame with its top-left corner at x, y. */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        drawFrame(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame placed by a MIDP anchor; transforms 4..7 turn it a quarter, swapping its sides. */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
        int w = widths[frame];
        int h = heights[frame];
        // Only the size matters for a flat rectangle, so mirroring changes nothing and only the
        // swap is needed.
        if ((transform & 4) != 0) {
            w = heights[frame];
            h = widths[frame];
        }
        // HCENTER wins over RIGHT, and VCENTER over BOTTOM or BASELINE, when both are set.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        // The caller's colour is restored after the fill.
        int oldColour = g.getColor();
        g.setColor(activeColours[frame]);
        g.fillRect(x, y, w, h);
        g.setColor(oldColour);
    }

    /**
     * Draws the step of the animation that is showing time ms after its start, centred on x, y.
     * Returns the step index, or -1 when a non-looping animation has run past its end (its last
     * frame is still drawn then).
     */
    public int drawAnimation(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
        int[] frames = animFrames[anim];
        int[] times = animTimes[anim];
        long total = 0;
        for (int s = 0; s < times.length; s++) {
            total += times[s];
        }
        int result;
        int step;
        // A negative time shows the first step.
        if (time < 0) {
            time = 0;
        }
        // Without durations the first step is shown; a one-shot animation counts as finished at
        // once.
        if (total <= 0) {
            step = 0;
            result = loop ? 0 : -1;
        } else if (!loop && time >= total) {
            // A finished one-shot animation stays on its last frame.
            step = frames.length - 1;
            result = -1;
        } else {
            // With step times {100, 50}, time 230 gives t = 80, step 0, and time 120 gives step 1.
            // The loop below ends because t < total.
            long t = time % total;
            step = 0;
            while (t >= times[step]) {
                t -= times[step];
                step++;
            }
            result = step;
        }
        drawFrame(g, frames[step], x, y, transform, Graphics.HCENTER | Graphics.VCENTER);
        return result;
    }

    /** drawAnimation without a transform. */
    public void drawSimpleAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
        drawAnimation(g, anim, time, x, y, 0, loop);
    }
}
