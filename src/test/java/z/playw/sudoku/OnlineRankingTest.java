/*
 * Looks up a known player id, then reopens the ranking after each change to the server's scores.
 * Each time it checks rank, row count, labels, scores and scroll; showRanking goes from the online
 * menu to the ranking and back.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Rule;
import org.junit.Test;

import app.game.MenuScreen;

public class OnlineRankingTest {
    static final String ME = "0123456789abcdef0123456789abcdef";
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void theLookedUpPlayerSeesRankingsOfZeroOneFiveAndSevenRows() throws Exception {
        // A score of -1 leaves the player unranked, rank 0 with no rows, yet the own name still
        // fills recordLabels[0].
        server.player(ME, "ME", -1);
        MenuScreen menu = start(server.pgUrl());
        keys(DOWN, DOWN, FIRE);
        assertEquals(menu.midlet.messages[2], answer(FIRE));
        assertEquals(menu.midlet.messages[13] + " ME", answer(FIRE));
        waitFor(() -> menu.screenState == 13);
        assertEquals("ME", menu.midlet.playerName);

        showRanking(menu, 0, 0);
        assertEquals("ME", menu.recordLabels[0]);
        server.player("p1", "ANN", 900);
        showRanking(menu, 0, 1);
        for (int i = 2; i <= 5; i++) {
            server.player("p" + i, "P" + i, 1000 - i);
        }
        showRanking(menu, 0, 5);
        // Labels run by falling score, with the player's own row last.
        assertArrayEquals(new String[] {"P2", "P3", "P4", "P5", "ANN", "ME"}, menu.recordLabels);
        server.player("p6", "P6", 800);
        server.player(ME, "ME", 700);
        // Scores 998, 997, 996, 995, 900, 800, 700 put ME seventh; the rows keep the top five and
        // add ME, leaving out P6 at 800.
        showRanking(menu, 7, 6);
        assertArrayEquals(new int[] {998, 997, 996, 995, 900, 700}, menu.recordScores);
        assertEquals(8, menu.scrollY);
        server.player(ME, "ME", 2000);
        showRanking(menu, 1, 5);
        // Once the player ranks first, the view opens unscrolled.
        assertEquals(0, menu.scrollY);
    }

    static void showRanking(MenuScreen menu, int rank, int rows) throws Exception {
        keys(FIRE);
        waitFor(() -> menu.screenState == 15);
        assertEquals(rank, menu.playerRank);
        assertEquals(rows, menu.entryCount);
        paint();
        // Scrolls twice and leaves with RIGHT_SOFT, then waits for the online menu, state 13.
        keys(DOWN, DOWN, RIGHT_SOFT);
        waitFor(() -> menu.screenState == 13);
    }
}
