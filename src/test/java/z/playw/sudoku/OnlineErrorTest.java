package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Rule;
import org.junit.Test;

import app.game.GameScreen;

public class OnlineErrorTest {
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void withTheServerDownEachRequestOffersRetryAndCancelGoesBack() throws Exception {
        GameScreen menu = start(server.pgUrl());
        String error = "-5: " + menu.midlet.messages[7] + ". " + menu.midlet.messages[14];
        server.stop();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        assertEquals(error, answer(FIRE));
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);
        assertEquals("", menu.midlet.playerName);

        server.start();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        answer(FIRE);
        nameEntry(menu);
        keys('2', '3', '4', DOWN);
        server.stop();
        keys(FIRE);
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);

        server.start();
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        answer(FIRE);
        nameEntry(menu);
        keys('2', '3', '4', DOWN, FIRE);
        waitFor(() -> menu.screenState == 13);
        server.stop();
        keys(FIRE);
        assertEquals(error, answer(RIGHT_SOFT));
        waitFor(() -> menu.screenState == 0);
    }
}
