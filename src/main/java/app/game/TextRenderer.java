package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with one of the phone's fonts, as an .nfont file describes it: text colour and shadow
 * colour (3 bytes RGB each; the shadow is left out when both are equal), MIDP font size and style,
 * and the spacing between lines. Anchors are MIDP's; VCENTER is placed here, since the phone's
 * drawString refuses it.
 */
public final class TextRenderer {
    public int lineHeight;
    public int lineSpacing;
    private Font font;
    private int color;
    private int shadowColor;

    public static TextRenderer create(byte[] nfont) {
        TextRenderer renderer = new TextRenderer();
        renderer.color = rgb(nfont, 0);
        renderer.shadowColor = rgb(nfont, 3);
        renderer.font = Font.getFont(Font.FACE_PROPORTIONAL, nfont[7], nfont[6]);
        renderer.lineHeight = renderer.font.getHeight();
        renderer.lineSpacing = nfont[8];
        return renderer;
    }

    private static int rgb(byte[] data, int at) {
        return (data[at] & 0xFF) << 16 | (data[at + 1] & 0xFF) << 8 | data[at + 2] & 0xFF;
    }

    public int charsWidth(char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text.toCharArray(), x, y, anchor);
    }

    public void drawString(Graphics g, char[] chars, int x, int y, int anchor) {
        drawChars(g, chars, 0, chars.length, x, y, anchor);
    }

    public void drawChar(Graphics g, char c, int x, int y) {
        drawChars(g, new char[] {c}, 0, 1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.setFont(font);
        if (shadowColor != color) {
            g.setColor(shadowColor);
            g.drawChars(chars, offset, length, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawChars(chars, offset, length, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces and at '\n'; a word wider than a
     * line is cut. Each line is {start, length}.
     */
    public short[][] wrapLines(char[] text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                lines.addElement(new short[] {(short) start, (short) (i - start)});
                start = i + 1;
                lastSpace = -1;
            } else if (text[i] == ' ') {
                lastSpace = i;
            } else if (i > start && font.charsWidth(text, start, i - start + 1) > maxWidth) {
                int end = lastSpace > start ? lastSpace : i;
                lines.addElement(new short[] {(short) start, (short) (end - start)});
                start = end == i ? i : end + 1;
                lastSpace = -1;
            }
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws every line inside the box that starts at x and is width wide.
     */
    public void draw(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines) {
        drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
    }

    /**
     * Draws count lines from line first, one under the other, placed in the box by the anchor.
     */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        for (int i = first; i < lines.length && i < first + count; i++) {
            drawChars(g, text, lines[i][0], lines[i][1], x, y, anchor);
            y += lineHeight + lineSpacing;
        }
    }
}
