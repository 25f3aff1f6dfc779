/*
 * Solves a board with one hint and one wrong digit and checks that the stored score loses the
 * bonus and takes off both deductions.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class TallyTest {
    @Test
    public void mistakesAndHintsAreTakenOffAndTheBonusIsLost() throws Exception {
        MenuScreen menu = start("sflags: 00");
        keys('1', '2', '3', '6', '9', '8', '7', '4', FIRE, FIRE);
        SudokuScreen game = game();
        moveTo(game, 6, 6);
        keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        moveTo(game, 5, 5);
        // The digit in (5, 4) shares row 5, so it cannot be right at (5, 5).
        keys('0' + game.cells[5][4][0]);
        waitFor(() -> game.cells[5][5][1] == 0);
        keys('0' + game.solution[5][5]);
        waitFor(() -> game.screenState == 2);
        int seconds = (int) (game.elapsedMs / 1000);
        waitFor(() -> game.screenState == 3 && game.endStage == 12);
        assertEquals(1, game.mistakes);
        assertEquals(1, game.hintsUsed);
        keys(FIRE);

        menu();
        // With 60 s: 1000 - 30 - 10 - 50 = 910.
        assertEquals(1000 - seconds / 2 - 10 - 50, menu.midlet.levels[0][3]);
    }
}
