/*
 * Compares the main and options item lists with menu strings by index, then picks the item that
 * ends the program and expects running to be false.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.MenuScreen;

public class MainMenuTest {
    @Test
    public void startsIntoTheMainMenuAndMovesThroughIt() throws Exception {
        MenuScreen menu = start();
        GameMIDlet midlet = menu.midlet;
        String[] s = menu.strings;
        assertArrayEquals(new String[] {s[0], s[2], s[21], s[3]}, menu.menuItems);
        paint();

        keys(DOWN, FIRE);
        waitFor(() -> menu.screenState == 2);
        assertArrayEquals(new String[] {s[15], s[16], s[17], s[20], s[22]}, menu.menuItems);
        paint();
        keys(RIGHT_SOFT);
        waitFor(() -> menu.screenState == 0);
        keys(UP, FIRE);
        // MIDletBridge reports the emulator's current MIDlet, which changes once the run loop ends
        // and notifyDestroyed is called.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(midlet.running);
    }
}
