import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Render-Defaults 1100: a single race on LevelFactory (layer type 1) runs to its finishing order.
 */
public class PlainLayerRaceTest {
    @Test
    public void raceRunsToTheFinish() throws Exception {
        assertTrue(GameHarness.get(GameHarness.toMainMenu("Render-Defaults", "1100"), "game") instanceof LevelFactory);
        GameHarness.singleRace();
    }
}
