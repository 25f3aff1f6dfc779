/*
 * Static helpers: loading a text resource into the shared lines array, string replace and split,
 * recoloring a PNG's palette entries in place with a fresh CRC, and drawing beveled boxes in
 * shaded colors. split returns empty pieces as null entries, which T9Input turns into keys with no
 * letters.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Util {
    public static String[] lines = null;

    /**
     * Splits the resource bytes into lines through LineReader and strips one trailing carriage
     * return from each, so CRLF files read like LF files. The bytes are decoded with the platform
     * default encoding.
     */
    public static boolean loadLines(String fileName) {
        lines = null;

        byte[] data = ResourceLoader.getInstance().getBytes(fileName);

        String content = new String(data);

        LineReader reader = new LineReader(content, '\n');
        lines = new String[reader.lineCount];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = reader.readLine();
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return true;
    }

    /**
     * Cuts the text at the first match on each pass, so matches never overlap: replacing "aa" with
     * "b" in "aaa" gives "ba".
     */
    public static String replace(String str, String what, String with) {
        if (str.length() == 0) {
            return str;
        }

        int whatLen = what.length();
        if (whatLen == 0) {
            return str;
        }

        StringBuffer buf = new StringBuffer();
        int idx;

        while ((idx = str.indexOf(what)) != -1) {
            if (idx != 0) {
                String prefix = str.substring(0, idx);
                buf.append(prefix + with);
            } else {
                buf.append(with);
            }
            str = str.substring(idx + whatLen);
        }

        buf.append(str);
        return buf.toString();
    }

    /**
     * Every delimiter ends a piece, so the result has one more entry than there are delimiters.
     * For example, "a^^b^" gives "a", null, "b", null.
     */
    public static String[] split(String input, char delimiter) {
        Vector list = new Vector();
        int start = 0;
        int end = input.indexOf(delimiter);

        while (end >= 0) {
            String token = input.substring(start, end);
            if (token.equals("")) {
                token = null;
            }
            list.addElement(token);
            start = end + 1; // skip delimiter
            end = input.indexOf(delimiter, start);
        }

        String last = input.substring(start, input.length());
        if (last.equals("")) {
            last = null;
        }
        list.addElement(last);

        String[] parts = new String[list.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = (String) list.elementAt(i);
        }
        return parts;
    }

    /**
     * Table for the standard CRC-32 polynomial, built on first use.
     */
    private static int[] crcTable = null;

    // patch PLTE chunk in PNG data, returns true on success
    public static boolean patchPalette(byte[] png, short[][] colors) {
        // Skips the 8-byte PNG signature, then walks the chunks by their big-endian lengths. Each
        // colors row is {palette index, red, green, blue}, so index 5 writes bytes 15 to 17 of the
        // PLTE data. Indices must be below the palette's entry count to stay inside the chunk.
        int pos = 8;

        while (pos < png.length) {
            int chunkLen = (png[pos] << 24) + ((png[pos + 1] & 0xFF) << 16) + ((png[pos + 2] & 0xFF) << 8) + (png[pos + 3] & 0xFF);

            // check for 'PLTE'
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                int dataStart = pos + 8;

                for (int i = 0; i < colors.length; i++) {
                    int offset = dataStart + colors[i][0] * 3;
                    png[offset] = (byte) (colors[i][1] & 0xFF);
                    png[offset + 1] = (byte) (colors[i][2] & 0xFF);
                    png[offset + 2] = (byte) (colors[i][3] & 0xFF);
                }

                // recalculate CRC32 over chunk type + data
                long crc = crc32(png, pos + 4, chunkLen + 4);
                // The CRC follows the data, so it sits 8 header bytes plus the data length past
                // pos, stored big-endian.
                int crcPos = pos + 8 + chunkLen;
                png[crcPos] = (byte) ((crc & 0xFF000000) >> 24);
                png[crcPos + 1] = (byte) ((crc & 0x00FF0000) >> 16);
                png[crcPos + 2] = (byte) ((crc & 0x0000FF00) >> 8);
                png[crcPos + 3] = (byte) (crc & 0x000000FF);

                return true;
            }

            // Returns false if the walk reaches the end without meeting a PLTE chunk.
            pos += 8 + chunkLen + 4; // length + type + data + crc
        }

        return false;
    }

    /**
     * Table-driven reflected CRC-32 as PNG uses it: start with all ones, fold in each byte, invert
     * at the end, and widen to an unsigned long.
     */
    private static long crc32(byte[] data, int start, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; --k >= 0;) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        int crc = -1;
        while (--len >= 0) {
            crc = crcTable[(crc ^ data[start++]) & 0xFF] ^ (crc >>> 8);
        }
        crc ^= -1;

        return crc & 0xFFFFFFFFL;
    }

    /**
     * Fills the box, then draws a light bevel on the left and top edges and a dark one on the
     * bottom and right, each bevel pixels thick. The dark strips go last, so they cover the
     * corners they share with the light ones.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int color, int bevel) {
        g.setColor(color);
        g.fillRect(x, y, w, h);

        int lightColor = shade(color, 50);
        int darkColor = shade(color, -100);

        g.setColor(lightColor);
        g.fillRect(x, y, bevel, h);
        g.fillRect(x, y, w, bevel);

        g.setColor(darkColor);
        g.fillRect(x, y + h - bevel, w, bevel);
        g.fillRect(x + w - bevel, y, bevel, h);
    }

    /**
     * Adds amount to each of red, green and blue, clamped to 0-255. For example, 0xC0C0C0 with 50
     * gives 0xF2F2F2 and with -100 gives 0x5C5C5C. The result always has alpha 0xFF.
     */
    public static int shade(int color, int amount) {
        int b = (color & 0xFF) + amount;
        int g = ((color & 0xFF00) >> 8) + amount;
        int r = ((color & 0xFF0000) >> 16) + amount;

        if (b > 255) {
            b = 255;
        }
        if (b < 0) {
            b = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (g < 0) {
            g = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (r < 0) {
            r = 0;
        }

        return (int) ((0xff000000L) | ((0xff & r) << 16) | ((0xff & g) << 8) | ((0xff & b)));
    }
}
