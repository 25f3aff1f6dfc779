package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.GameScreen;

public class MainMenuTest {
    @Test
    public void startsIntoTheMainMenuAndMovesThroughIt() throws Exception {
        final GameScreen menu = Phone.start();
        final GameMIDlet midlet = menu.midlet;
        String[] s = menu.strings;
        assertEquals(0, menu.screenState);
        assertArrayEquals(new String[] {s[0], s[2], s[21], s[3]}, menu.menuItems);

        Phone.keys(Phone.DOWN, Phone.FIRE);
        waitFor(menu, 2);
        assertArrayEquals(new String[] {s[15], s[16], s[17], s[20], s[22]}, menu.menuItems);
        Phone.keys(Phone.RIGHT_SOFT);
        waitFor(menu, 0);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertEquals(false, midlet.running);
    }

    static void waitFor(final GameScreen menu, final int state) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.screenState == state;
            }
        });
    }
}
