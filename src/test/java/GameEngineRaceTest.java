import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Render-Defaults 0200: a single race on GameEngine (layer type 2) runs to its finishing order.
 */
public class GameEngineRaceTest {
    @Test
    public void raceRunsToTheFinish() throws Exception {
        assertTrue(GameHarness.get(GameHarness.toMainMenu("Render-Defaults", "0200"), "game") instanceof GameEngine);
        GameHarness.singleRace();
    }
}
