/*
 * Opens Exit from the main menu twice: soft right on the question returns to the menu with the
 * game still running, while select, after a best time is planted through reflection, stops the
 * frame loop. The test then reopens the record stores and checks each record's length, two prefs
 * bytes, and that the planted time reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit: back on the question keeps the game; select saves prefs and records to RMS and ends
 * the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitSavesPrefsAndRecordsAndEnds() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        // Four downs from the first item reach the fifth, Exit.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(14, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.awaitState(6, 3000);
        assertTrue(screen.running);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(14, 3000);
        ((int[]) GameHarness.get(screen, "bestTimes"))[3] = 321;
        GameHarness.press(GameHarness.FIRE);
        // Half a second spans several 62 ms frames, time for the save and for the frame loop to
        // end.
        Thread.sleep(500);
        assertFalse(screen.running);

        byte[] prefs = RecordStore.openRecordStore("prefs", false).getRecord(1);
        assertEquals(9, prefs.length);
        assertEquals(1, prefs[1]);
        assertEquals(0, prefs[4]);
        byte[] best = RecordStore.openRecordStore("best", false).getRecord(1);
        // Best times are stored as 2-byte shorts, so index 3 sits at byte offset 6.
        assertEquals(321, ByteCodec.readShort(best, 6));
        assertEquals(10, RecordStore.openRecordStore("trials", false).getRecord(1).length);
        assertEquals(12, RecordStore.openRecordStore("keys", false).getRecord(1).length);
        assertEquals(30, RecordStore.openRecordStore("finish", false).getRecord(1).length);
    }
}
