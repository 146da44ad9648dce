/*
 * Runs a one-car time trial from the main menu and checks by reflection that the first best time
 * equals the quickest lap. It then starts a second trial, which must hold two cars, the second
 * moving by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play > Time trial: a race alone keeps its lap times and best time; the next trial on that
 * track races against the ghost of the best run.
 */
public class TimeTrialTest {
    static void toTrack() throws Exception {
        GameHarness.choose(2, 0);
        GameHarness.awaitState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void trialKeepsBestTimeAndTheNextOneRacesTheGhost() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        toTrack();
        RaceController engine = GameHarness.race(29);
        assertEquals(1, GameHarness.intField(engine, "carCount"));
        int[] best = (int[]) GameHarness.get(screen, "bestTimes");
        // Lap times are cumulative, so each lap is a difference: 30000, 61000 and 90500 give laps
        // of 30000, 31000 and 29500, and 29500 must be the stored best.
        int fastest = Math.min(engine.getLapTime(0, 0), Math.min(engine.getLapTime(0, 1) - engine.getLapTime(0, 0), engine.getLapTime(0, 2) - engine.getLapTime(0, 1)));
        assertEquals(fastest, best[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 3000);
        assertTrue(((boolean[]) GameHarness.get(screen, "trialsDone"))[0]);

        toTrack();
        GameHarness.awaitState(32, 8000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(29, 3000);
        assertEquals(2, GameHarness.intField(engine, "carCount"));
        Agent ghost = ((Agent[]) GameHarness.get(engine, "cars"))[1];
        int x = ghost.position.x, y = ghost.position.y;
        // Six seconds gives the ghost time to leave the position sampled just before.
        Thread.sleep(6000);
        assertTrue("ghost drives", ghost.position.x != x || ghost.position.y != y);
    }
}
