package game;

import javax.microedition.lcdui.Displayable;

// Modal message or yes/no question. show() puts it on the canvas and blocks the game thread
// until the player answers; RaceCanvas.paint draws it from these fields.
public final class Dialog {
    public int backgroundMode;
    public int type;
    public Displayable display;
    public String title;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean scrollable;
    public TextRenderer font;
    public String text;
    public short[][] lines;
    public int scrollOffset;
    public int visibleLines;
    public int inputY;
    public int edgeRows;
    public int edgeWidth;
    public int listTop;
    public int listBottom;
    public int softKeys;

    // kind: 0 message (any of the soft keys or fire closes it), 1 question (left soft key or fire
    // is yes, right soft key is no). Returns 1 for yes, else 0. The second argument is not used.
    public static int show(int kind, int unused, char[] body, char[] title, TextRenderer font, RaceCanvas canvas,
            int softKeys) {
        Dialog dialog = new Dialog();
        // Messages and questions are drawn alike; the background is always black.
        dialog.type = kind;
        dialog.backgroundMode = 0;
        dialog.display = canvas;
        dialog.title = new String(title);
        dialog.font = font;
        dialog.text = new String(body);
        dialog.softKeys = softKeys;
        // Title in 0..15, fade edges at 16..18 and 200..202, text in 20..198, soft keys below.
        dialog.clipX = 4;
        dialog.clipY = 20;
        dialog.clipWidth = 168;
        dialog.clipHeight = 179;
        dialog.edgeRows = 3;
        dialog.edgeWidth = 168;
        dialog.listTop = 16;
        dialog.listBottom = 203;
        dialog.lines = font.wrapText(body, dialog.clipWidth);
        int pitch = Math.max(1, font.lineHeight + font.lineSpacing);
        dialog.visibleLines = dialog.clipHeight / pitch;
        int maxScroll = dialog.lines.length * pitch - dialog.clipHeight;
        dialog.scrollable = maxScroll > 0;

        KeyMap keys = RaceCanvas.keypad;
        // Keys pressed before the dialog opened (and the release of the one that opened it) are
        // dropped.
        keys.reset();
        canvas.activeDialog = dialog;
        canvas.repaint();
        canvas.serviceRepaints();
        int answer = -1;
        while (answer < 0) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
            while (keys.hasPending && answer < 0) {
                char key = keys.nextChar();
                if (keys.state != 0) {
                    continue;
                }
                int offset = dialog.scrollOffset;
                switch (key) {
                    case '\u0000':
                    case '\u0002':
                    case '5':
                        answer = 1;
                        break;
                    case '\u0001':
                        answer = 0;
                        break;
                    case '\u0005':
                    case '2':
                        offset -= pitch;
                        break;
                    case '\u0006':
                    case '8':
                        offset += pitch;
                        break;
                    default:
                        break;
                }
                if (dialog.scrollable) {
                    offset = Math.max(0, Math.min(maxScroll, offset));
                    if (offset != dialog.scrollOffset) {
                        dialog.scrollOffset = offset;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
            }
        }
        canvas.activeDialog = null;
        // The release of the answering key must not reach the game.
        keys.reset();
        canvas.repaint();
        canvas.serviceRepaints();
        return kind == 1 && answer == 1 ? 1 : 0;
    }
}
