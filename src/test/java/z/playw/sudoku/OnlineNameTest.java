/*
 * Registers another player named ADJ, then creates a new player through name entry. The two-letter
 * name AD draws messages[15], and the taken name ADJ draws the suggestion ADJ2, which becomes
 * playerName.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static z.playw.sudoku.Phone.*;

import org.junit.Rule;
import org.junit.Test;

import app.game.MenuScreen;

public class OnlineNameTest {
    @Rule
    public ScoreServerProcess server = new ScoreServerProcess();

    @Test
    public void aNewPlayerTypesANameAndATakenOneGetsTheSuggestion() throws Exception {
        server.player("other", "ADJ", -1);
        MenuScreen menu = start(server.pgUrl());
        keys(DOWN, DOWN, FIRE);
        answer(FIRE);
        assertEquals(menu.midlet.messages[1], answer(FIRE));
        nameEntry(menu);

        keys('2', '3', '4', RIGHT_SOFT);
        // On a phone keypad 2, 3 and 4 begin with A, D and G; RIGHT_SOFT removes the G, leaving
        // AD.
        assertEquals("AD", MenuScreen.textInput.text.toString());
        paint();
        keys(DOWN, FIRE);
        assertEquals(menu.midlet.messages[15], answer(FIRE));
        keys(UP, FIRE, '5', DOWN, FIRE);
        assertEquals(menu.midlet.messages[11] + " ADJ2", answer(FIRE));
        waitFor(() -> menu.screenState == 13);
        assertEquals("ADJ2", menu.midlet.playerName);
    }
}
