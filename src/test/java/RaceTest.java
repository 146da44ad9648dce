import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play > Race on the default renderer: a car picked on the slider (a locked one refused), a cup,
 * a track, the countdown, three laps driven with the arrow keys, the lap times and the finishing
 * order of all eight cars.
 */
public class RaceTest {
    @Test
    public void singleRaceRunsThreeLapsAndListsAllCars() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(7, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(8, 3000);
        // row 3 holds the locked extra cars: select is refused
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(8, GameHarness.intField(screen, "selectedIndex"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.state());
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.intField(screen, "selectedIndex"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(9, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(32, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(27, 3000);

        RaceController engine = (RaceController) GameHarness.get(screen, "engine");
        Agent[] cars = (Agent[]) GameHarness.get(engine, "cars");
        Agent player = cars[0];
        int startX = player.position.x, startY = player.position.y;
        int aiX = cars[3].position.x, aiY = cars[3].position.y;
        GameHarness.drive(3, 180000);
        assertEquals("laps", 3, player.laps);
        assertTrue("player moved", player.position.x != startX || player.position.y != startY);
        assertTrue("AI moved", cars[3].position.x != aiX || cars[3].position.y != aiY);
        GameHarness.awaitState(33, 3000);
        int[] lapTimes = new int[3];
        for (int lap = 0; lap < 3; lap++) {
            lapTimes[lap] = engine.getLapTime(0, lap);
            assertTrue(lap == 0 ? lapTimes[lap] > 0 : lapTimes[lap] > lapTimes[lap - 1]);
        }
        // select ends the race for the cars still running; all eight get a place
        GameHarness.results();
        GameHarness.awaitState(6, 3000);
        assertEquals(8, GameHarness.intField(screen, "listedFinishers"));
        boolean[] seen = new boolean[8];
        for (int place = 0; place < 8; place++) {
            seen[engine.getRankedCar(place)] = true;
        }
        for (int car = 0; car < 8; car++) {
            assertTrue(seen[car]);
        }
    }

    @Test
    public void sliderGridFollowsASelectedRowUpAndIgnoresUpAndDownWhenEmpty() throws Exception {
        GameHarness.boot();
        BitmapFont icons = new BitmapFont("/icons-m.bmf");
        // six rows of one cell, two of them on screen
        GridMenu grid = GridMenu.create(icons, 1, 6, 'y', 100, icons.lineHeight * 2);
        for (int i = 0; i < 6; i++) {
            grid.setCell(i, '?', i);
        }
        grid.reset();
        grid.selectTag(5);
        grid.selectTag(0);
        assertEquals(0, GameHarness.intField(grid, "scrollOffset"));
        grid.clear();
        grid.handleKeyInput(true, false, false, false);
        assertEquals(0, GameHarness.intField(grid, "cursorRow"));
    }
}
