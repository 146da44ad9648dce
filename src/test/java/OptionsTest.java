import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options: difficulty, sound, language, records reset (refused, then confirmed), a renderer
 * choice with its note screen; then the hidden key sequence unlocks the test menu, whose demo
 * races by itself and returns to the menu.
 */
public class OptionsTest {
    static void pick(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void optionsChangeTheGameAndTheHiddenSequenceUnlocksTheDemo() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        byte[] prefs = (byte[]) GameHarness.get(screen, "prefsBlock");
        pick(1);
        GameHarness.awaitState(11, 3000);

        pick(0); // difficulty: hard narrows the cars' steering range
        GameHarness.awaitState(15, 3000);
        pick(1);
        GameHarness.awaitState(11, 3000);
        assertEquals(2, prefs[1]);
        Agent car = ((Agent[]) GameHarness.get(GameHarness.get(screen, "engine"), "cars"))[0];
        assertEquals(65536, GameHarness.intField(car, "nearLimit"));

        pick(1); // sound on: music and effects, the menu music is loaded
        GameHarness.awaitState(16, 3000);
        pick(1);
        GameHarness.awaitState(11, 3000);
        SoundPlayer sound = (SoundPlayer) GameHarness.get(screen, "soundPlayer");
        assertEquals(3, prefs[2]);
        assertTrue(((Boolean) GameHarness.get(sound, "musicEnabled")).booleanValue());
        assertEquals("/a.mid", GameHarness.get(sound, "currentResource"));

        int[] best = (int[]) GameHarness.get(screen, "bestTimes");
        best[4] = 99;
        pick(3); // reset records: back keeps them, select clears them
        GameHarness.awaitState(19, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.awaitState(11, 3000);
        assertEquals(99, best[4]);
        pick(3);
        GameHarness.awaitState(19, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(11, 3000);
        assertEquals(0, best[4]);

        pick(4); // render settings > renderer: top-down, then the note screen
        GameHarness.awaitState(20, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(21, 3000);
        assertEquals(7, GameHarness.intField(GameHarness.get(screen, "menuOptions"), "itemCount"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(26, 3000);
        assertEquals(0, prefs[5]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(20, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.awaitState(11, 3000);

        pick(2); // language: German
        GameHarness.awaitState(18, 3000);
        pick(1);
        GameHarness.awaitState(11, 3000);
        assertEquals("Spielen", new String(((StringTable) GameHarness.get(screen, "strings")).getString(2)));

        // the hidden sequence: left, right, up, down, fire, 1, 3
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.awaitState(6, 3000);
        assertFalse(((Boolean) GameHarness.get(screen, "testMenu")).booleanValue());
        int[] keys = {GameHarness.LEFT, GameHarness.RIGHT, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE, GameHarness.GAME_A, GameHarness.GAME_B};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
        GameHarness.awaitState(11, 3000);
        assertTrue(((Boolean) GameHarness.get(screen, "testMenu")).booleanValue());
        assertTrue(((Boolean) GameHarness.get(screen, "hardMode")).booleanValue());
        assertEquals(10, GameHarness.intField(screen, "maxUnlocked"));
        pick(5); // the demo
        GameHarness.awaitState(27, 8000);
        GameHarness.awaitState(6, 70000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse(((Boolean) GameHarness.get(screen, "replayPending")).booleanValue());
    }
}
