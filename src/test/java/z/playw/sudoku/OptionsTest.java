/*
 * One phone started in @BeforeClass serves every test, and the settings the tests switch are
 * static fields of GameMIDlet that stay switched. @Before walks the main menu to the options item
 * by its text and @After leaves with RIGHT_SOFT, so each test must end on the options screen.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.sudoku.Phone.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.MenuScreen;
import app.game.SoundManager;
import app.game.SudokuScreen;

/**
 * Each test opens the options from the main menu and goes back to it.
 */
public class OptionsTest {
    static MenuScreen menu;

    @BeforeClass
    public static void startPhone() throws Exception {
        menu = start();
    }

    @Before
    public void openOptions() throws Exception {
        // Matching the item text works whatever item the previous test left selected.
        while (!menu.menuItems[menu.selectedIndex].equals(menu.strings[2])) {
            keys(DOWN);
        }
        keys(FIRE);
        assertEquals(2, menu.screenState);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        keys(RIGHT_SOFT);
        waitFor(() -> menu.screenState == 0);
    }

    @Test
    public void soundShowsTheDialogAndReachesTheVolume() throws Exception {
        keys(FIRE);
        // The first FIRE switches sound off and shows strings[40]; saveSettings sets
        // SoundManager.volume to 0 when off and 100 when on.
        assertEquals(menu.strings[40], answer(FIRE));
        assertFalse(GameMIDlet.soundEnabled);
        assertEquals(0, SoundManager.volume);
        keys(FIRE);
        answer(FIRE);
        assertTrue(GameMIDlet.soundEnabled);
        assertEquals(100, SoundManager.volume);
    }

    @Test
    public void theModePickerKeepsAChoiceOnlyOnFire() throws Exception {
        keys(DOWN, FIRE);
        assertEquals(3, menu.screenState);
        paint();
        // Leaving the picker with RIGHT_SOFT drops the moved choice, so optionIndex stays 0.
        keys(RIGHT, RIGHT_SOFT);
        assertEquals(2, menu.screenState);
        assertEquals(0, GameMIDlet.optionIndex);
        keys(FIRE, LEFT, FIRE);
        assertEquals(1, GameMIDlet.optionIndex);
        // Only FIRE stores the picked mode, here switching back to 0.
        keys(DOWN, FIRE, RIGHT, FIRE);
        assertEquals(0, GameMIDlet.optionIndex);
    }

    @Test
    public void musicSwitchesAndTheGameFollowsIt() throws Exception {
        keys(DOWN, DOWN, FIRE);
        assertFalse(GameMIDlet.musicEnabled);
        keys(RIGHT_SOFT, FIRE, FIRE);
        SudokuScreen game = game();
        // run copies musicEnabled into each new game, so switching music off in the options
        // reaches game.musicOn.
        assertFalse(game.musicOn);
        keys(RIGHT_SOFT, UP, UP);
        // The pause menu's music item joins texts[15] and texts[17].
        assertEquals(game.texts[15] + " " + game.texts[17], game.menuItems[game.menuIndex]);
        keys(FIRE);
        assertTrue(game.musicOn);
        // Switching music in the game also changes the static setting used by the options.
        assertTrue(GameMIDlet.musicEnabled);
        keys(DOWN, FIRE);
        menu();
        // Leaving the game returns to the main menu, so the options are opened again for @After.
        openOptions();
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensTwoScrollingTexts() throws Exception {
        keys(UP, UP, FIRE);
        assertEquals(9, menu.screenState);
        // version holds the MIDlet-Version property that startApp reads.
        assertEquals("1.0.0", GameMIDlet.version);
        keys(RIGHT_SOFT, UP, FIRE);
        assertEquals(5, menu.screenState);
        keys(FIRE);
        assertEquals(7, menu.screenState);
        keys(DOWN, DOWN);
        assertEquals(2, menu.scrollOffset);
        paint();
        for (int i = 0; i < menu.wrappedLines.length; i++) {
            keys(DOWN);
        }
        // Scrolling stops at wrappedLines.length + 1 - linesPerPage; e.g. 20 lines with 8 per page
        // stop at offset 13.
        assertEquals(menu.wrappedLines.length + 1 - menu.linesPerPage, menu.scrollOffset);
        keys(RIGHT_SOFT, DOWN, FIRE);
        // The second help text is state 6, and each RIGHT_SOFT goes back one step, to 5 and then
        // to 2.
        assertEquals(6, menu.screenState);
        keys(RIGHT_SOFT);
        assertEquals(5, menu.screenState);
        keys(RIGHT_SOFT);
        assertEquals(2, menu.screenState);
    }
}
