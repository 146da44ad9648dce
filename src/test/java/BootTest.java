import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void midletCreatesGameScreenAndRunsItsFrames() throws Exception {
        GameScreen screen = GameHarness.boot();
        assertTrue(screen.running);
        // The first frames size the screen and load the front end: the state moves past 2.
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.state() == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames ran", GameHarness.state() != 2);
        assertTrue("screen sized", GameHarness.intField(screen, "screenWidth") >= 96);
    }
}
