/*
 * Changes sound, music and an option through the menus, quits, then restarts and checks that the
 * choices were stored.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static z.playw.sudoku.Phone.*;

import org.junit.Test;

import app.game.SoundManager;

public class SettingsTest {
    @Test
    public void soundMusicAndModeSurviveARestart() throws Exception {
        start();
        keys(DOWN, FIRE, FIRE);
        answer(FIRE);
        keys(DOWN, FIRE, RIGHT, FIRE, DOWN, DOWN, FIRE, RIGHT_SOFT);
        GameMIDlet before = quit();
        // Overwrite the statics with other values so the checks after the restart pass only if the
        // stored settings are read back.
        GameMIDlet.soundEnabled = GameMIDlet.musicEnabled = true;
        GameMIDlet.optionIndex = 0;
        SoundManager.volume = 100;

        startAgain(before);
        assertFalse(GameMIDlet.soundEnabled);
        assertFalse(GameMIDlet.musicEnabled);
        assertEquals(1, GameMIDlet.optionIndex);
        assertEquals(0, SoundManager.volume);
    }
}
