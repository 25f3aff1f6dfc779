/*
 * Checks that level selection wraps over the 20 levels and that starting level 2 copies its puzzle
 * resource into the board.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.ResourceLoader;
import app.game.SudokuScreen;

public class LevelSelectTest {
    @Test
    public void leftAndRightWrapThroughTheLevelsAndFireStartsOne() throws Exception {
        MenuScreen menu = start();
        keys(FIRE);
        waitFor(() -> menu.screenState == 1);
        assertEquals(0, menu.selectedLevel);
        keys(LEFT);
        // LEFT from level 0 wraps to the last of the 20 levels.
        assertEquals(19, menu.selectedLevel);
        keys(RIGHT, '6', RIGHT);
        assertEquals(2, menu.selectedLevel);
        paint();
        keys(FIRE);

        SudokuScreen game = game();
        assertEquals(2, game.levelIndex);
        assertEquals(1, menu.midlet.gamesPlayed);
        byte[] puzzle = ResourceLoader.getInstance().getBytes("2.dat");
        for (int i = 0; i < 81; i++) {
            // A puzzle byte keeps the digit in its low seven bits and its sign marks a given cell,
            // e.g. 0x87 gives digit 7 and a given.
            assertEquals(puzzle[i] & 0x7F, game.solution[i / 9][i % 9]);
            assertEquals(puzzle[i] < 0 ? 1 : 0, game.cells[i / 9][i % 9][1]);
        }
    }
}
