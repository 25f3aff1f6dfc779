/*
 * Solves a level-0 board by typing every solution digit and checks the time and score the tally
 * shows and the menu then stores.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class SolveTest {
    @Test
    public void solvingByKeysRunsTheTallyAndKeepsTheBestTimeAndScore() throws Exception {
        MenuScreen menu = start("sflags: 00");
        keys(FIRE, FIRE);
        SudokuScreen game = game();
        for (int i = 0; i < 81; i++) {
            if (game.cells[i / 9][i % 9][1] == 0) {
                moveTo(game, i / 9, i % 9);
                keys('0' + game.solution[i / 9][i % 9]);
            }
        }
        waitFor(() -> game.screenState == 2);
        paint();
        // The clock is read once the board is complete; the tally's first figure must match it.
        int seconds = (int) (game.elapsedMs / 1000);
        waitFor(() -> game.screenState == 3 && game.endStage == 12);
        assertEquals(seconds, game.scoreParts[0]);
        paint();
        keys(FIRE);

        menu();
        // With 91 s: 1000 - 45 + 100 = 1055, integer division dropping the half second.
        int score = 1000 - seconds / 2 + 100;
        assertArrayEquals(new int[] {0, 1, seconds, score}, menu.midlet.levels[0]);
        assertFalse(GameMIDlet.recordExists("sudoku"));
    }
}
