/*
 * Solves the quick-finish board, registers a new player, uploads the record and looks at the
 * online menu and its statistics. It then solves a second level, restarts the server and submits
 * again. The online menu has two items after the first upload, and a third, s[44], after the
 * second level raises totalScore above submittedScore.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Rule;
import org.junit.Test;

import app.game.MenuScreen;
import app.game.SudokuScreen;

public class OnlineSubmitTest {
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void aNewRecordIsUploadedAndSubmitWaitsForANewerScore() throws Exception {
        MenuScreen menu = start(server.pgUrl());
        GameMIDlet midlet = menu.midlet;
        String[] s = menu.strings;
        keys('1', '2', '3', '6', '9', '8', '7', '4', FIRE, FIRE);
        finishQuickly();
        assertEquals(midlet.results[0], answer(FIRE));
        assertEquals(midlet.messages[1], answer(FIRE));
        nameEntry(menu);
        keys('2', '3', '4', DOWN, FIRE);
        assertEquals(midlet.messages[3], answer(FIRE));
        waitFor(() -> menu.screenState == 15);
        assertEquals(1, menu.playerRank);
        assertEquals(midlet.levels[0][3], menu.recordScores[0]);
        // After the upload submittedScore equals totalScore, so isRecord returns false until
        // another solved level adds to the total.
        assertEquals(midlet.totalScore, midlet.submittedScore);
        keys(RIGHT_SOFT);
        assertArrayEquals(new String[] {s[41], s[42]}, menu.menuItems);
        // DOWN and FIRE choose s[42], whose screen, state 10, is painted with solvedCount 1.
        keys(DOWN, FIRE);
        assertEquals(10, menu.screenState);
        assertEquals(1, midlet.solvedCount);
        paint();
        keys(RIGHT_SOFT, RIGHT_SOFT);

        keys(FIRE, FIRE);
        finishQuickly();
        answer(RIGHT_SOFT);
        menu();
        server.stop();
        server.start();
        keys(DOWN, DOWN, FIRE);
        assertEquals(midlet.messages[3], answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 13 && menu.menuItems.length == 3);
        assertArrayEquals(new String[] {s[41], s[42], s[44]}, menu.menuItems);
        // Choosing the third item asks for a name again, and the upload puts the sum of both
        // levels' scores at the top.
        keys(UP, FIRE);
        assertEquals(midlet.messages[1], answer(FIRE));
        nameEntry(menu);
        keys('2', '3', '4', DOWN, FIRE);
        answer(FIRE);
        waitFor(() -> menu.screenState == 15);
        assertEquals(midlet.levels[0][3] + midlet.levels[1][3], menu.recordScores[0]);
    }

    /** Fills the two open cells of the quick-finish board and skips the tally. */
    static void finishQuickly() throws Exception {
        SudokuScreen game = game();
        for (int cell = 5; cell <= 6; cell++) {
            moveTo(game, cell, cell);
            keys('0' + game.solution[cell][cell]);
        }
        // The board reaches state 2 once its last open cell is filled.
        waitFor(() -> game.screenState == 2);
        keys(FIRE, FIRE, FIRE);
    }
}
