package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. The one canvas paints whichever screen is current and hands it the key
 * and visibility events.
 */
public abstract class Screen {
    public static GameCanvas canvas;

    public static void setScreen(Screen screen) {
        canvas.screen = screen;
        screen.requestRepaint();
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
    }

    public void requestRepaint() {
        canvas.repaint();
    }

    public abstract void paint(Graphics g);

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void show() {
    }

    public void hide() {
    }
}
