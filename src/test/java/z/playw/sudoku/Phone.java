package z.playw.sudoku;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import app.game.GameScreen;
import app.game.GameScreen2;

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
    public static GameScreen start(String... settings) throws Exception {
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
     * Starts the MIDlet again in the same emulator, with the same record stores.
     */
    public static GameScreen restart() throws Exception {
        final Object before = GameScreen2.canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen2.canvas != before;
            }
        });
        return menu();
    }

    public static GameScreen menu() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen2.canvas != null && GameScreen2.canvas.screen instanceof GameScreen
                        && ((GameScreen) GameScreen2.canvas.screen).menuItems.length > 0;
            }
        });
        return (GameScreen) GameScreen2.canvas.screen;
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            GameScreen2.canvas.keyPressed(code);
            GameScreen2.canvas.keyReleased(code);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
