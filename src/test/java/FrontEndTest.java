import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start to the main menu on a first run (language choice), then Help and About.
 */
public class FrontEndTest {
    private static String text(TextPager pager) throws Exception {
        char[][] lines = (char[][]) GameHarness.get(pager, "textLines");
        int[] offsets = (int[]) GameHarness.get(pager, "textLineOffsets");
        int[] lengths = (int[]) GameHarness.get(pager, "textLineLengths");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GameHarness.intField(pager, "itemCount"); i++) {
            all.append(lines[i], offsets[i], lengths[i]).append(' ');
        }
        return all.toString();
    }

    @Test
    public void firstRunChoosesLanguageThenHelpAndAboutShowTheirTexts() throws Exception {
        GameScreen screen = GameHarness.boot("MIDlet-Version", "1.2.3");
        // splash, loading and title splash lead to the language choice of a first run
        GameHarness.awaitState(18, 20000);
        StringTable strings = (StringTable) GameHarness.get(screen, "strings");
        assertEquals("Play", new String(strings.getString(2)));
        // back is refused on the first run's language screen
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(18, GameHarness.state());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 3000);
        assertEquals("Spielen", new String(strings.getString(2)));
        ScrollableTextMenu menu = (ScrollableTextMenu) GameHarness.get(screen, "menuMain");
        assertEquals(5, GameHarness.intField(menu, "itemCount"));

        // Help: third item
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(12, 3000);
        TextPager box = (TextPager) GameHarness.get(screen, "textBoxA");
        assertTrue(GameHarness.intField(box, "itemCount") > 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 3000);

        // About: fourth item, with the version and the free memory
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(13, 3000);
        String about = text(box);
        assertTrue(about, about.indexOf("1.2.3") > 0);
        assertTrue(about, about.indexOf(new String(strings.getString(85)).trim()) > 0);
    }
}
