/*
 * Picks assisted mode in the options and sets showHints with a digit sequence, after which the
 * started level has just two open cells. It then fills both through the candidate strip and checks
 * the halved score stored for level 0.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class AssistedModeTest {
    @Test
    public void theStripOffersFittingDigitsAndTheTallyTakesOffHalf() throws Exception {
        MenuScreen menu = start("sflags: 00");
        keys(DOWN, FIRE, DOWN, FIRE, RIGHT, FIRE, RIGHT_SOFT);
        keys('1', '2', '3', '6', '9', '8', '7', '4');
        assertTrue(menu.midlet.showHints);
        keys(FIRE, FIRE);
        SudokuScreen game = game();
        assertTrue(game.assistedMode);
        assertEquals(2, game.emptyCells);
        keys(RIGHT, RIGHT, FIRE, LEFT_SOFT);
        moveTo(game, 5, 5);
        // The digit in column 0 of row 5 is already in that row, so entering it at (5,5) must
        // leave the cell empty.
        keys('0' + game.cells[5][0][0], LEFT_SOFT);
        assertEquals(0, game.cells[5][5][0]);
        for (int cell = 5; cell <= 6; cell++) {
            moveTo(game, cell, cell);
            keys(FIRE);
            // In assisted mode the strip offers only the digit that fits, the solution itself, so
            // one RIGHT and FIRE places it.
            assertEquals(String.valueOf(game.solution[cell][cell]), game.candidateText);
            keys(RIGHT, FIRE);
        }
        waitFor(() -> game.screenState == 2);
        int seconds = (int) (game.elapsedMs / 1000);
        waitFor(() -> game.screenState == 3 && game.endStage == 12);
        keys(FIRE);

        menu();
        // Example: 30 seconds gives 1000 - 15 + 100 = 1085 before halving, and 1085 - 542 = 543 is
        // the expected best score.
        int beforeHalf = 1000 - seconds / 2 + 100;
        assertEquals(beforeHalf - beforeHalf / 2, menu.midlet.levels[0][3]);
    }
}
