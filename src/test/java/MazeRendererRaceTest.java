import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Render-Defaults 3300: a single race on MazeRenderer (layer type 3) runs to its finishing order.
 */
public class MazeRendererRaceTest {
    @Test
    public void raceRunsToTheFinish() throws Exception {
        assertTrue(GameHarness.get(GameHarness.toMainMenu("Render-Defaults", "3300"), "game") instanceof MazeRenderer);
        GameHarness.singleRace();
    }
}
