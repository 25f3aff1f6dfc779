/*
 * Enters digits into one open cell of the first level by digit key, through the number strip and
 * as a note. After each step it checks the mistake count, emptyCells and the cell's value slots.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.SudokuScreen;

public class EntryTest {
    @Test
    public void digitsClashesTheNumberStripAndNotes() throws Exception {
        start();
        keys(FIRE, FIRE);
        SudokuScreen game = game();
        int[] cell = openCell(game);
        int[] values = game.cells[cell[0]][cell[1]];
        int answer = game.solution[cell[0]][cell[1]];
        int clash = 0;
        // Scans row cell[0] from column 0 for the first filled cell; its digit is already in the
        // row, so it clashes with the open cell.
        for (int c = 0; clash == 0; c++) {
            clash = game.cells[cell[0]][c][0];
        }
        moveTo(game, cell[0], cell[1]);
        int open = game.emptyCells;

        keys('0' + clash);
        assertEquals(1, game.mistakes);
        // A clashing digit counts a mistake and is cleared after a delay, and emptyCells never
        // drops for it.
        waitFor(() -> values[1] == 0);
        assertEquals(0, values[0]);
        assertEquals(open, game.emptyCells);
        keys('0' + clash, '0');

        keys('0' + answer);
        // Slot 1 becomes 2 for a digit the player placed, while 1 marks a given cell.
        assertEquals(2, values[1]);
        assertEquals(open - 1, game.emptyCells);
        keys('0');
        assertEquals(0, values[0]);
        assertEquals(open, game.emptyCells);

        keys(FIRE);
        assertTrue(game.candidateMode);
        paint();
        // The strip picks the digit under its cursor, so RIGHT pressed answer times lands on the
        // answer.
        for (int i = 0; i < answer; i++) {
            keys(RIGHT);
        }
        keys(FIRE);
        assertFalse(game.candidateMode);
        assertEquals(answer, values[0]);
        // Picking another digit from the strip counts the second mistake and leaves the cell
        // empty.
        keys(FIRE, LEFT, FIRE);
        assertEquals(0, values[0]);
        assertEquals(2, game.mistakes);

        keys(LEFT_SOFT, '1', '2', '3', '4', '5', '6', '7', '3');
        // LEFT_SOFT switches to notes; of the eight digits typed, slot 3 is expected to hold
        // 123456 while slot 0 stays empty.
        assertEquals(123456, values[3]);
        paint();
        assertEquals(0, values[0]);
    }
}
