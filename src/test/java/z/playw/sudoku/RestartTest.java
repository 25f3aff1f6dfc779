/*
 * Plays one correct digit in a level-1 game, leaves it, then quits and restarts the MIDlet,
 * checking that the game count, the level's saved entry and the resumable board survive.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class RestartTest {
    @Test
    public void progressAndTheSavedGameSurviveARestart() throws Exception {
        start();
        keys(FIRE, RIGHT, FIRE);
        SudokuScreen game = game();
        int[] cell = openCell(game);
        moveTo(game, cell[0], cell[1]);
        keys('0' + game.solution[cell[0]][cell[1]], RIGHT_SOFT, UP, FIRE);

        // quit returns the old MIDlet so startAgain can wait for a new one.
        MenuScreen menu = startAgain(quit());
        assertEquals(1, menu.midlet.gamesPlayed);
        assertEquals(2, menu.midlet.levels[1][1]);
        assertEquals(menu.strings[1], menu.menuItems[1]);
        keys(DOWN, FIRE);
        SudokuScreen resumed = game();
        assertEquals(1, resumed.levelIndex);
        assertEquals(game.solution[cell[0]][cell[1]], resumed.cells[cell[0]][cell[1]][0]);
    }
}
