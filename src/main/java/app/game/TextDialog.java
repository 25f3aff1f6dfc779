package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDialog extends Screen {

    public static T9Input input = new T9Input("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9");

    public static int result = 0;
    private boolean running;
    public static TextRenderer renderer;

    public static String text = "";
    public static int mode = 0; // 1: two-button choice, 2: no key handling
    public static int dialogWidth = 0;
    public static int dialogHeight = 0;
    public static int dialogY = 0;
    public static short[][] lineLayout;

    public static int backColor = 0xC0C0C0;
    public Image icon;
    public static TextDialog current;

    public boolean scrollable = false;
    public int scrollAreaHeight = 0;
    public int scrollStep = 0;
    public int scrollOffset = 0;
    public int visibleLines = 0;

    private TextDialog(String message, TextRenderer textRenderer, int dialogMode) {
        running = true;
        text = Util.replace(message, "¬", "\n");

        renderer = textRenderer;

        dialogWidth = Display.screenWidth - 20;

        lineLayout = textRenderer.wrapLines(text.toCharArray(), dialogWidth - 15);
        dialogHeight = (textRenderer.lineHeight + textRenderer.lineSpacing) * (lineLayout.length + 1);
        int top;
        if (dialogHeight > Display.screenHeight * 3 / 4) {
            dialogHeight = Display.screenHeight * 3 / 4;
            lineLayout = textRenderer.wrapLines(text.toCharArray(), dialogWidth - 10 - 9);
            visibleLines = (dialogHeight - textRenderer.lineHeight - textRenderer.lineSpacing)
                    / (textRenderer.lineHeight + textRenderer.lineSpacing);
            scrollable = true;
            dialogWidth += 9;
            scrollAreaHeight = dialogHeight - 30;
            scrollStep = scrollAreaHeight / (lineLayout.length - visibleLines + 1);
            top = (Display.screenHeight - dialogHeight) >> 1;
            dialogY = top + textRenderer.lineHeight;
        } else {
            top = (Display.screenHeight - dialogHeight) >> 1;
            dialogY = top + (textRenderer.lineHeight >> 1);
        }

        if (dialogMode == 2) {
            dialogY = ((Display.screenHeight - dialogHeight) >> 1) + textRenderer.lineHeight;
        }

        mode = dialogMode <= 2 && dialogMode >= 0 ? dialogMode : 0;
    }

    public final void paint(Graphics g) {
        this.paintBox(g);

        if (mode != 2) {
            this.paintIcons(g);
        }
    }

    private void paintIcons(Graphics g) {
        if (icon != null) {
            g.setClip(((Display.screenWidth - dialogWidth) >> 1) + 4,
                    ((Display.screenHeight - dialogHeight) >> 1) + dialogHeight - 4, icon.getWidth() >> 1, icon.getHeight());
            g.drawImage(icon, ((Display.screenWidth - dialogWidth) >> 1) + 4,
                    ((Display.screenHeight - dialogHeight) >> 1) + dialogHeight - 4, 20);
            if (mode == 1) {
                g.setClip(((Display.screenWidth - dialogWidth) >> 1) + dialogWidth - (icon.getWidth() >> 1) - 4,
                        ((Display.screenHeight - dialogHeight) >> 1) + dialogHeight - 4, icon.getWidth() >> 1,
                        icon.getHeight());
                g.drawImage(icon,
                        ((Display.screenWidth - dialogWidth) >> 1) + dialogWidth - icon.getWidth() - 4,
                        ((Display.screenHeight - dialogHeight) >> 1) + dialogHeight - 4, 20);
            }
        }
    }

    private void paintBox(Graphics g) {
        if (icon == null) {
            Util.drawBevelBox(g, (Display.screenWidth - dialogWidth) >> 1, (Display.screenHeight - dialogHeight) >> 1,
                    dialogWidth, dialogHeight, backColor, 2);
        } else {
            Util.drawBevelBox(g, (Display.screenWidth - dialogWidth) >> 1,
                    (Display.screenHeight - (dialogHeight + icon.getHeight() + 5)) >> 1, dialogWidth,
                    dialogHeight + icon.getHeight() + 5, backColor, 2);
        }

        if (scrollable) {
            renderer.drawLines(g, text.toCharArray(), lineLayout, (Display.screenWidth - dialogWidth - 9) >> 1,
                    dialogY, dialogWidth, 17, scrollOffset, visibleLines);
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            g.setColor(Util.shade(backColor, 50));
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9, dialogY + 5, 5, scrollAreaHeight);
            g.setClip(((Display.screenWidth + dialogWidth) >> 1) - 9, dialogY + 5, 5, scrollAreaHeight - 1);
            g.setColor(Util.shade(backColor, -50));
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 + 1, dialogY + 1 + 5 + scrollOffset * scrollStep, 3,
                    scrollStep);
            g.setColor(scrollOffset == 0 ? 12632256 : 0);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 - 1, dialogY + 1, 7, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9, dialogY, 5, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 + 1, dialogY - 1, 3, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 + 2, dialogY - 2, 1, 1);
            g.setColor(scrollOffset + visibleLines >= lineLayout.length ? 12632256 : 0);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 - 1, dialogY + scrollAreaHeight + 8, 7, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9, dialogY + scrollAreaHeight + 9, 5, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 + 1, dialogY + scrollAreaHeight + 10, 3, 1);
            g.fillRect(((Display.screenWidth + dialogWidth) >> 1) - 9 + 2, dialogY + scrollAreaHeight + 11, 1, 1);

            return;
        }

        renderer.draw(g, text.toCharArray(), (Display.screenWidth - dialogWidth) >> 1,
                dialogY, dialogWidth - 4, dialogHeight - 4, 17, lineLayout);
    }

    public static int showDialog(String message, TextRenderer textRenderer, int color, int dialogMode,
            Image dialogIcon, Image image) {
        Screen previousScreen = Screen.canvas.screen;
        current = new TextDialog(message, textRenderer, dialogMode);
        backColor = color;
        current.icon = dialogIcon;

        Screen.setScreen(current);
        current.requestRepaint();

        Screen.canvas.serviceRepaints();
        current.runLoop();
        int chosen = result;

        Screen.setScreen(previousScreen);

        current = null;
        System.gc();
        return chosen;
    }

    public static void showDialogAndWait(String dialogText, TextRenderer txtRenderer, int bgColor, Thread waitingThread)
            throws Exception {
        Screen previousScreen = Screen.canvas.screen;

        current = new TextDialog(dialogText, txtRenderer, 2);
        backColor = bgColor;
        current.icon = null;

        Screen.setScreen(current);
        current.requestRepaint();

        Screen.canvas.serviceRepaints();

        waitingThread.join();

        Screen.setScreen(previousScreen);

        current = null;
        System.gc();
    }

    private void runLoop() {
        running = true;
        while (running) {
            handleInput();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        input.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.release(keyCode);
    }

    private void handleInput() {
        if (mode != 2) {
            while (input.ready) {
                char key = input.nextChar();

                if (input.pendingMode != 0) {
                    continue;
                }

                switch (key) {
                    case '\0': // left soft key
                    case '\u0002': // fire
                    case '5':
                        if (mode == 1) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                        running = false;
                        break;
                    case '\u0001': // right soft key
                        if (mode == 1) {
                            result = 2;
                        } else {
                            result = 0;
                        }
                        running = false;
                        break;
                    case '\u0005': // up
                        if (scrollable) {
                            --scrollOffset;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            requestRepaint();
                        }
                        break;
                    case '\u0006': // down
                        if (scrollable) {
                            ++scrollOffset;
                            if (scrollOffset + visibleLines >= lineLayout.length) {
                                scrollOffset = lineLayout.length - visibleLines;
                            }
                            requestRepaint();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
