/*
 * Turns key presses and releases into a queue of characters that a reader drains with nextChar.
 * Each character is tagged with mode 0 for a press or 1 for a release. Digit keys 48-57 become the
 * digit itself. Other keys go through Display.charAt, and a '\b' result is dropped. With the
 * buffer enabled, digit presses instead build up to eight letters in text by multi-tap cycling
 * through per-key letter lists, and releases are ignored. press, release and nextChar are
 * synchronized, so input and reading may run on different threads.
 */
package app.game;

public final class T9Input {
    private int lastKeyIndex;

    /**
     * Ten arrays, one per digit key, holding the characters that key cycles through.
     */
    private char[][] keyPages;
    /**
     * charQueue and modeQueue form one 60-entry ring buffer. writePos is the next slot to fill and
     * readPos the next to read.
     */
    private char[] charQueue;
    private byte[] modeQueue;
    private short readPos;
    private short writePos;

    public char pendingChar;
    public byte pendingMode;
    /**
     * Set by every enqueue and recomputed by advance, so it turns false only once readPos has
     * caught up with writePos.
     */
    public boolean ready;

    public boolean enabled;
    public boolean numbersEnabled;
    private boolean bufferEnabled;
    public StringBuffer text;

    /**
     * Position within the current key's characters during multi-tap cycling.
     */
    private int pageIndex;
    /**
     * Time of the last accepted multi-tap press, used for the one-second cycling window.
     */
    private long lastPressTime;

    public T9Input(String keySpec) {
        this.lastKeyIndex = -1;
        this.enabled = true;
        this.numbersEnabled = true;
        this.bufferEnabled = false;
        this.pageIndex = 0;
        this.ready = false;
        loadKeyPages(keySpec);
    }

    private void loadKeyPages(String keySpec) {
        // Splitting on '^' gives one string per key, and empty pieces come back null and become
        // empty arrays. For example, "0^1^ABC2" gives keys 0, 1 and 2 the lists "0", "1" and
        // "ABC2". The spec must produce at least ten pieces, since keys[0] to keys[9] are read.
        String[] keys = Util.split(keySpec, '^');

        char[][] pages = new char[10][];
        for (int i = 0; i < pages.length; ++i) {
            String str;
            if ((str = keys[i]) != null) {
                pages[i] = new char[str.length()];
                for (int j = 0; j < str.length(); ++j) {
                    pages[i][j] = str.charAt(j);
                }
            } else {
                pages[i] = new char[0];
            }
        }

        // 60 sets the capacity of the ring buffer.
        setup(pages, 60);

        this.bufferEnabled = false;
        this.pageIndex = 0;
        this.text = null;
    }

    private void setup(char[][] pages, int size) {
        this.keyPages = pages;
        this.writePos = 0;
        this.readPos = 0;
        this.modeQueue = new byte[size];
        this.charQueue = new char[size];
        this.ready = false;
    }

    /**
     * Returns '\b' when nothing is queued. Otherwise it copies the oldest entry into pendingChar
     * and pendingMode, so a caller checks pendingMode after the call.
     */
    public final synchronized char nextChar() {
        if (!this.ready) {
            return '\b';
        }
        this.pendingMode = this.modeQueue[this.readPos];
        this.pendingChar = this.charQueue[this.readPos];
        advance();
        return this.pendingChar;
    }

    public final synchronized void press(int key) {
        if (!this.enabled) {
            return;
        }

        // In buffer mode a press edits text directly instead of queuing a character.
        if (this.bufferEnabled) {
            multiTap(key);
            return;
        }

        int digit = digitValue(key);

        if (digit != -1) {
            enqueue((byte) 0, "0123456789".charAt(digit));
        } else {
            char ch = Display.charAt(key);
            if (ch == '\b') {
                return;
            }
            enqueue((byte) 0, ch);
        }
    }

    public final synchronized void release(int key) {
        // Releases are queued only when numbersEnabled is set and the buffer is off; the enabled
        // flag does not gate them.
        if (!this.numbersEnabled || this.bufferEnabled) {
            return;
        }

        int digit = digitValue(key);

        if (digit != -1) {
            enqueue((byte) 1, "0123456789".charAt(digit));
        } else {
            char ch = Display.charAt(key);
            if (ch == '\b') {
                return;
            }
            enqueue((byte) 1, ch);
        }
    }

    private synchronized void multiTap(int key) {
        int digit = digitValue(key);
        if (digit != -1) {
            cycleKey(digit);
        } else {
            char ch = Display.charAt(key);
            if (ch != '\b') {
                enqueue((byte) 0, ch);
            }
        }
    }

    /**
     * Maps key codes 48 to 57, the character codes of '0' to '9', to 0-9. Anything else maps to
     * -1.
     */
    private static int digitValue(int key) {
        int value = -1;
        switch (key) {
            case 48:
                value = 0;
                break;
            case 49:
                value = 1;
                break;
            case 50:
                value = 2;
                break;
            case 51:
                value = 3;
                break;
            case 52:
                value = 4;
                break;
            case 53:
                value = 5;
                break;
            case 54:
                value = 6;
                break;
            case 55:
                value = 7;
                break;
            case 56:
                value = 8;
                break;
            case 57:
                value = 9;
                break;
        }
        return value;
    }

    private void cycleKey(int keyIndex) {
        long now = System.currentTimeMillis();

        // Keys whose letter list is empty do nothing.
        if (keyIndex < 0 || keyIndex >= this.keyPages.length || this.keyPages[keyIndex].length <= 0) {
            return;
        }

        // The same key pressed again within one second replaces the last character with the next
        // one on that key, wrapping round. With "ABC2", quick presses of key 2 give A, B, C, then
        // 2, then A again.
        if (keyIndex == this.lastKeyIndex
                && this.lastPressTime + 1000L > now
                && this.keyPages[keyIndex].length > 1) {
            removeLastChar();
            this.pageIndex = (this.pageIndex + 1) % this.keyPages[keyIndex].length;
            this.text.append(this.keyPages[keyIndex][this.pageIndex]);
        } else {
            // A new character is added only while text holds fewer than eight. A rejected press
            // leaves lastKeyIndex and the timer untouched.
            if (this.text.length() >= 8) {
                return;
            }
            this.pageIndex = 0;
            this.text.append(this.keyPages[keyIndex][this.pageIndex]);
        }

        this.lastPressTime = now;
        this.lastKeyIndex = keyIndex;
    }

    private void removeLastChar() {
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    private void enqueue(byte mode, char ch) {
        this.modeQueue[this.writePos] = mode;
        this.charQueue[this.writePos] = ch;
        ++this.writePos;
        if (this.writePos == this.charQueue.length) {
            this.writePos = 0;
        }
        this.ready = true;
    }

    private void advance() {
        ++this.readPos;
        if (this.readPos == this.charQueue.length) {
            this.readPos = 0;
        }
        this.ready = (this.readPos != this.writePos);
    }

    /**
     * Enabling creates a fresh empty text, which cycleKey needs because it appends to text and the
     * constructor leaves it null. Disabling keeps the last text for the caller to read.
     */
    public final void setBufferEnabled(boolean enable) {
        this.bufferEnabled = enable;
        if (this.bufferEnabled) {
            this.text = new StringBuffer();
        }
    }
}
