import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The phone pausing the MIDlet during a race opens the pause menu, which stays when the MIDlet
 * starts again; continue goes on with the same race. Back opens it too; after quitting, Play
 * offers to resume the race and resume returns to it.
 */
public class PauseTest {
    @Test
    public void pauseContinueQuitAndResume() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        GameHarness.choose(0, 0);
        GameHarness.awaitState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(32, 8000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(27, 3000);
        GameHarness.hold(GameHarness.UP, 5000);
        RaceController engine = (RaceController) GameHarness.get(screen, "engine");
        MIDletBridge.getMIDletAccess().pauseApp();
        GameHarness.awaitState(30, 3000);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(200);
        int frame = engine.getCarStat(0, 0);
        Thread.sleep(500);
        assertEquals("race stands still", frame, engine.getCarStat(0, 0));
        assertEquals("pause menu stays after startApp", 30, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(27, 3000);
        Thread.sleep(500);
        assertTrue("same race goes on", engine.getCarStat(0, 0) > frame);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.awaitState(30, 3000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 3000);
        frame = engine.getCarStat(0, 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(54, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(27, 3000);
        Thread.sleep(500);
        assertTrue("resumed race goes on", engine.getCarStat(0, 0) > frame);
    }
}
