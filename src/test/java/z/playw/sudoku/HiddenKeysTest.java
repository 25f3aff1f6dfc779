/*
 * Checks the debug toggle on the main menu: a digit sequence sets debugEnabled, then '0' opens the
 * log viewer. Each further '0' switches between the primary and secondary log, told apart here by
 * their wrapped line counts, 1 and 3.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;

public class HiddenKeysTest {
    @Test
    public void aKeySequenceOpensTheLogViewerAndZeroSwitchesItsLogs() throws Exception {
        MenuScreen menu = start();
        String[] mainItems = menu.menuItems;
        MenuScreen.primaryLog.append("the first log");
        MenuScreen.secondaryLog.append("a\nb\nc");
        // While debugging is off, '0' leaves the main menu where it is.
        keys('0');
        assertEquals(0, menu.screenState);
        keys(DOWN, FIRE, '1', '4', '7', '8', '9', '6', '3', '2');
        assertTrue(menu.midlet.debugEnabled);
        keys('0');
        assertEquals(16, menu.screenState);
        assertEquals(1, menu.wrappedLines.length);
        keys('0');
        assertEquals(3, menu.wrappedLines.length);
        // Leaving the viewer lands on the main menu state with its original items, and reopening
        // starts on the primary log again.
        keys(RIGHT_SOFT);
        assertEquals(0, menu.screenState);
        assertArrayEquals(mainItems, menu.menuItems);
        keys('0');
        assertEquals(1, menu.wrappedLines.length);
        paint();
        keys(RIGHT_SOFT);

        // Typing the sequence again clears debugEnabled, so the trailing '0' no longer opens the
        // viewer.
        keys('1', '4', '7', '8', '9', '6', '3', '2', '0');
        assertFalse(menu.midlet.debugEnabled);
        assertEquals(0, menu.screenState);
    }
}
