package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.Rule;
import org.junit.Test;

import app.game.GameScreen;

public class OnlineNameTest {
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void aNewPlayerTypesANameAndATakenOneGetsTheSuggestion() throws Exception {
        server.player("other", "ADJ", -1);
        GameScreen menu = start(server.pgUrl());
        keys(DOWN, DOWN, FIRE);
        dialog();
        keys(FIRE);
        assertEquals(menu.midlet.messages[1], dialog());
        keys(FIRE);
        waitFor(() -> menu.screenState == 12);
        assertTrue(menu.textEntryActive);

        keys('2', '3', '4', RIGHT_SOFT);
        assertEquals("AD", GameScreen.textInput.text.toString());
        keys(DOWN, FIRE);
        assertEquals(menu.midlet.messages[15], dialog());
        keys(FIRE, UP, FIRE, '5', DOWN, FIRE);
        assertEquals(menu.midlet.messages[11] + " ADJ2", dialog());
        keys(FIRE);
        waitFor(() -> menu.screenState == 13);
        assertEquals("ADJ2", menu.midlet.playerName);
    }
}
