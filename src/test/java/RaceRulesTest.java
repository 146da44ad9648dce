import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, checked on a RaceController of its own over the game's data (the
 * MIDlet is booted first so that MicroEmulator's images work).
 */
public class RaceRulesTest {
    private static RaceController engine;
    private static Agent[] cars;

    @BeforeClass
    public static void loadTrack() throws Exception {
        GameHarness.boot();
        DataInputStream in = new DataInputStream(RaceRulesTest.class.getResourceAsStream("/ksb.dat"));
        in.skipBytes(2);
        byte[][] rows = new byte[10][10];
        for (int i = 0; i < 10; i++) {
            in.readFully(rows[i]);
        }
        LevelFactory canvas = new LevelFactory(176, 220, 82, false, 0, in, true);
        DateTimeField view = new DateTimeField(new BitmapFont("/font-m.bmf"), new BitmapFont("/common.bmf"), 176, 220);
        engine = new RaceController(canvas, view, rows);
        engine.loadTrack("/0.trk");
        ScoreEntry[] players = new ScoreEntry[8];
        for (int i = 0; i < 8; i++) {
            players[i] = new ScoreEntry(i);
        }
        players[0].assign(0, true, 7);
        ScoreEntry.resetAndAssign(players, 1, 8, 8);
        engine.startRace(8, players, 0, 3, true, true);
        cars = (Agent[]) GameHarness.get(engine, "cars");
    }

    @Test
    public void carsFurtherAlongOneLaneSegmentRankAhead() throws Exception {
        Vector2[] lane = ((Vector2[][]) GameHarness.get(engine, "laneEdges"))[3];
        // the longest segment of the reference lane
        int best = 1;
        for (int p = 1; p < lane.length && lane[p].x != 0; p++) {
            Vector2 d = new Vector2(lane[p].x - lane[p - 1].x, lane[p].y - lane[p - 1].y);
            Vector2 e = new Vector2(lane[best].x - lane[best - 1].x, lane[best].y - lane[best - 1].y);
            if (d.lengthSquared() > e.lengthSquared()) {
                best = p;
            }
        }
        Vector2 from = lane[best - 1], to = lane[best];
        int[] stop = new int[8];
        for (int i = 0; i < 8; i++) {
            stop[i] = -1;
        }
        cars[0].position.set(from.x + (to.x - from.x) / 4, from.y + (to.y - from.y) / 4);
        cars[1].position.set(from.x + (to.x - from.x) * 3 / 4, from.y + (to.y - from.y) * 3 / 4);
        engine.tickCars(stop, false);
        assertTrue("score " + cars[1].score + " vs " + cars[0].score, cars[1].score > cars[0].score);
    }
}
