package app.game;

/**
 * Hands out a text one line at a time. A line ends at the delimiter, and a delimiter at the very
 * end of the text starts no further line.
 */
public final class LineReader {
    public int lineCount;
    private final String text;
    private final char delimiter;
    private int position;

    public LineReader(String text, char delimiter) {
        this.text = text;
        this.delimiter = delimiter;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == delimiter || i == text.length() - 1) {
                lineCount++;
            }
        }
    }

    public String readLine() {
        int end = text.indexOf(delimiter, position);
        if (end < 0) {
            end = text.length();
        }
        String line = text.substring(position, end);
        position = end + 1;
        return line;
    }
}
