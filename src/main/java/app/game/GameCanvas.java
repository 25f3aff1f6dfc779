/*
 * Full-screen canvas that forwards painting, visibility changes, and key presses and releases to
 * whichever Screen is stored in screen. Swapping that field changes what is shown and who gets
 * input. Key repeats and pointer events are dropped. screen must be set before the canvas is shown
 * or painted, because every forwarding call dereferences it.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public Screen screen;

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        screen.paint(g);
    }

    public final void hideNotify() {
        screen.hide();
    }

    public final void keyPressed(int key) {
        screen.keyPressed(key);
    }

    public final void keyReleased(int key) {
        screen.keyReleased(key);
    }

    public final void keyRepeated(int key) {
        // no repeat handling
    }

    public final void pointerDragged(int x, int y) {
        // no drag handling
    }

    public final void pointerPressed(int x, int y) {
        // no press handling
    }

    public final void pointerReleased(int x, int y) {
        // no release handling
    }

    public final void showNotify() {
        screen.show();
    }
}
