/*
 * Screen that covers the whole display with one solid color, black until a caller sets color.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class FillScreen extends Screen {
    public int color;

    public FillScreen() {
        this.color = 0xFF000000;
    }

    public final void paint(Graphics g) {
        g.setColor(this.color);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
    }
}
