import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Render-Defaults 1100: a single race on LevelFactory (layer type 1) runs to its finishing order.
 */
public class PlainLayerRaceTest {
    @Test
    public void raceRunsToTheFinish() throws Exception {
        GameScreen screen = GameHarness.toMainMenu("Render-Defaults", "1100");
        assertTrue(GameHarness.get(screen, "game") instanceof LevelFactory);
        GameHarness.choose(0, 0);
        GameHarness.awaitState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
        RaceController engine = GameHarness.race(27);
        assertEquals(3, engine.getCarStat(2, 0));
        GameHarness.results();
        GameHarness.awaitState(6, 3000);
        assertEquals(8, GameHarness.intField(screen, "lockCount"));
    }
}
