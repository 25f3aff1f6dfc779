/*
 * Places a correct digit, then uses three pause menu items in turn. Removing the value empties the
 * cell, a hint fills it with its solution and counts in hintsUsed, and a restart clears every
 * placed digit.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.SudokuScreen;

public class PauseMenuTest {
    @Test
    public void removeValueHintAndRestart() throws Exception {
        start();
        keys(FIRE, FIRE);
        SudokuScreen game = game();
        int open = game.emptyCells;
        int[] cell = openCell(game);
        int[] values = game.cells[cell[0]][cell[1]];
        moveTo(game, cell[0], cell[1]);
        keys('0' + game.solution[cell[0]][cell[1]], RIGHT_SOFT);
        assertEquals(1, game.screenState);
        assertEquals(6, game.menuItems.length);
        paint();

        keys(DOWN, DOWN, FIRE);
        assertEquals(0, game.screenState);
        assertEquals(0, values[0]);
        assertEquals(open, game.emptyCells);

        keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(game.solution[cell[0]][cell[1]], values[0]);
        assertEquals(1, game.hintsUsed);
        assertEquals(open - 1, game.emptyCells);

        keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(0, values[0]);
        assertEquals(open, game.emptyCells);
        // After a restart each given cell, slot 1 equal to 1, keeps its solution digit and every
        // other cell holds 0.
        for (int i = 0; i < 81; i++) {
            int[] each = game.cells[i / 9][i % 9];
            assertEquals(each[1] == 1 ? game.solution[i / 9][i % 9] : 0, each[0]);
        }
    }
}
