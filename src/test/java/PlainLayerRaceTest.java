import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Render-Defaults 1100: a single race on LevelFactory (layer type 1) runs to its finishing order,
 * and the rows of the single layer on screen hold the track's sky.
 */
public class PlainLayerRaceTest {
    @Test
    public void raceRunsToTheFinish() throws Exception {
        Object game = GameHarness.get(GameHarness.toMainMenu("Render-Defaults", "1100"), "game");
        assertTrue(game instanceof LevelFactory);
        GameHarness.singleRace();
        short[][] tiles = (short[][]) GameHarness.get(((TileLayer[]) GameHarness.get(game, "layers"))[0], "tiles");
        boolean sky = false;
        for (int row = GameHarness.intField(game, "anchorOffset") / 8; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                sky |= tiles[row][col] != 0;
            }
        }
        assertTrue("rows on screen hold the track's sky", sky);
    }
}
