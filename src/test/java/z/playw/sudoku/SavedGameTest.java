/*
 * Leaves a level-0 game after one correct digit and checks that continuing restores the board and
 * clock, that restarting the level can keep it, and that starting level 1 discards it and deletes
 * the record store.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class SavedGameTest {
    @Test
    public void exitKeepsTheBoardAndClockForContinue() throws Exception {
        MenuScreen menu = start();
        keys(FIRE, FIRE);
        SudokuScreen game = game();
        int[] cell = openCell(game);
        moveTo(game, cell[0], cell[1]);
        int answer = game.solution[cell[0]][cell[1]];
        keys('0' + answer);
        // Lets over 1200 ms pass on the clock, which the check below relies on.
        Thread.sleep(1200);
        keys(RIGHT_SOFT, UP, FIRE);
        // Read after leaving; the resumed game must start from exactly this value.
        long clock = game.elapsedMs;

        menu();
        assertEquals(menu.strings[1], menu.menuItems[1]);
        assertEquals(2, menu.midlet.levels[0][1]);
        keys(DOWN, FIRE);
        SudokuScreen resumed = game();
        assertEquals(answer, resumed.cells[cell[0]][cell[1]][0]);
        assertEquals(clock, resumed.resumeMs);
        assertTrue(clock >= 1200);
        assertEquals(game.emptyCells, resumed.emptyCells);

        keys(RIGHT_SOFT, UP, FIRE);
        menu();
        keys(FIRE, FIRE);
        // Answering this dialog with FIRE keeps the saved board rather than clearing it.
        assertEquals(menu.strings[33], answer(FIRE));
        assertEquals(answer, game().cells[cell[0]][cell[1]][0]);

        keys(RIGHT_SOFT, UP, FIRE);
        menu();
        keys(FIRE, RIGHT, FIRE);
        assertEquals(menu.strings[27] + " 1) " + menu.strings[28], answer(FIRE));
        assertEquals(1, game().levelIndex);
        assertEquals(0, menu.midlet.levels[0][1]);
        assertFalse(GameMIDlet.recordExists("sudoku"));
    }
}
