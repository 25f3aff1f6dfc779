package z.playw.sudoku;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import app.game.MenuScreen;
import app.game.Screen;
import app.game.SudokuScreen;
import app.game.T9Input;
import app.game.TextDialog;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, as Headless does, and presses
 * its keys. Each test class runs in a JVM of its own.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet with the built JAD, each "key: value" setting replacing the JAD's own, and
     * waits for the main menu.
     */
    public static MenuScreen start(String... settings) throws Exception {
        String jad = new String(Files.readAllBytes(new File("target/sudoku.jad").toPath()), "UTF-8");
        for (String setting : settings) {
            jad = jad.replaceAll("(?m)^" + setting.substring(0, setting.indexOf(':') + 1) + ".*$", setting);
        }
        File file = File.createTempFile("sudoku", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", file.getPath(), GameMIDlet.class.getName()});
        return menu();
    }

    /**
     * Ends the MIDlet through the main menu's last item, Exit.
     */
    public static GameMIDlet quit() throws Exception {
        GameMIDlet midlet = menu().midlet;
        keys(UP, FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        return midlet;
    }

    /**
     * Starts the MIDlet again in the same emulator, with the same record stores.
     */
    public static MenuScreen startAgain(GameMIDlet before) throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> Screen.canvas.screen instanceof MenuScreen && ((MenuScreen) Screen.canvas.screen).midlet != before);
        return menu();
    }

    /**
     * Waits for the menu to show a list or a card and returns it.
     */
    public static MenuScreen menu() throws Exception {
        waitFor(() -> Screen.canvas != null && Screen.canvas.screen instanceof MenuScreen
                && ((MenuScreen) Screen.canvas.screen).quitRequested);
        return (MenuScreen) Screen.canvas.screen;
    }

    public static SudokuScreen game() throws Exception {
        waitFor(() -> Screen.canvas.screen instanceof SudokuScreen && ((SudokuScreen) Screen.canvas.screen).running);
        return (SudokuScreen) Screen.canvas.screen;
    }

    private static TextDialog lastDialog;

    /**
     * Waits for the next dialog that takes keys, answers it with the key, waits for it to close
     * and returns its text.
     */
    public static String answer(int key) throws Exception {
        waitFor(() -> TextDialog.current != null && TextDialog.current != lastDialog && TextDialog.mode != 2
                && Screen.canvas.screen == TextDialog.current);
        TextDialog dialog = lastDialog = TextDialog.current;
        String text = TextDialog.text;
        paint();
        keys(key);
        waitFor(() -> TextDialog.current != dialog);
        return text;
    }

    /**
     * Waits for the name entry to take letters.
     */
    public static void nameEntry(MenuScreen menu) throws Exception {
        waitFor(() -> menu.screenState == 12 && menu.textEntryActive);
        Thread.sleep(20);
    }

    /**
     * Presses and releases each key, and waits until the screen has taken it from its queue.
     */
    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Screen.canvas.keyPressed(code);
            Screen.canvas.keyReleased(code);
            waitFor(Phone::keysTaken);
            // The key's handler ends after the queue is empty.
            Thread.sleep(20);
        }
    }

    /**
     * Whether the current screen has taken every key from its queue; a screen without one has.
     */
    private static boolean keysTaken() {
        Screen screen = Screen.canvas.screen;
        T9Input queue = screen instanceof MenuScreen ? MenuScreen.textInput : screen instanceof SudokuScreen ? SudokuScreen.keyQueue
                : screen instanceof TextDialog ? TextDialog.input : null;
        return queue == null || !queue.ready;
    }

    /**
     * Paints the current screen into an image, as the phone does.
     */
    public static void paint() {
        Screen.canvas.screen.paint(Image.createImage(240, 320).getGraphics());
    }

    public static void moveTo(SudokuScreen game, int row, int col) throws Exception {
        while (game.selRow != row) {
            keys(DOWN);
        }
        while (game.selCol != col) {
            keys(RIGHT);
        }
    }

    /**
     * The first open cell of the board, as {row, column}.
     */
    public static int[] openCell(SudokuScreen game) {
        for (int i = 0;; i++) {
            if (game.cells[i / 9][i % 9][1] == 0) {
                return new int[] {i / 9, i % 9};
            }
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
