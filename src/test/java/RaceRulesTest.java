/*
 * Checks the race engine's rules on a RaceController built here, away from the game's screens. The
 * class setup boots the MIDlet, reads a 10 by 10 byte table from the head of ksb.dat, and builds a
 * LevelFactory, a DateTimeField view and the engine over track 0 with eight ScoreEntry players.
 * The engine, its cars and the players are static and shared by every test. Before each test a new
 * eight-car, three-lap race is started, and the tests then move cars or feed inputs to tickCars
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, checked on a RaceController of its own over the game's data (the
 * MIDlet is booted first so that MicroEmulator's images work).
 */
public class RaceRulesTest {
    private static RaceController engine;
    private static Agent[] cars;
    private static ScoreEntry[] players;

    @BeforeClass
    public static void loadTrack() throws Exception {
        GameHarness.boot();
        DataInputStream in = new DataInputStream(RaceRulesTest.class.getResourceAsStream("/ksb.dat"));
        // Two bytes are skipped, then ten rows of ten bytes are read, so the stream reaches
        // LevelFactory just past the table.
        in.skipBytes(2);
        byte[][] rows = new byte[10][10];
        for (int i = 0; i < 10; i++) {
            in.readFully(rows[i]);
        }
        LevelFactory canvas = new LevelFactory(176, 220, 82, false, 0, in, true);
        DateTimeField view = new DateTimeField(new BitmapFont("/font-m.bmf"), new BitmapFont("/common.bmf"), 176, 220);
        engine = new RaceController(canvas, view, rows);
        engine.loadTrack("/0.trk");
        players = new ScoreEntry[8];
        for (int i = 0; i < 8; i++) {
            players[i] = new ScoreEntry(i);
        }
        players[0].assign(0, true, 7);
        ScoreEntry.resetAndAssign(players, 1, 8, 8);
        // The tests place cars by writing to these Agent objects, which are read from the engine
        // by reflection.
        cars = (Agent[]) GameHarness.get(engine, "cars");
    }

    @Before
    public void startRace() {
        engine.startRace(8, players, 0, 3, true, true);
    }

    @Test
    public void carsFurtherAlongOneLaneSegmentRankAhead() throws Exception {
        Vector2[] lane = ((Vector2[][]) GameHarness.get(engine, "lanePoints"))[3];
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
        // Car 0 goes a quarter of the way along the segment and car 1 three quarters; with from.x
        // 0 and to.x 400 they get 100 and 300.
        cars[0].position.set(from.x + (to.x - from.x) / 4, from.y + (to.y - from.y) / 4);
        cars[1].position.set(from.x + (to.x - from.x) * 3 / 4, from.y + (to.y - from.y) * 3 / 4);
        engine.tickCars(stop, false);
        assertTrue("score " + cars[1].score + " vs " + cars[0].score, cars[1].score > cars[0].score);
    }

    @Test
    public void carDrivingRightIntoAWallStopsInTheCellBeforeIt() throws Exception {
        GameCanvas map = (GameCanvas) GameHarness.get(engine, "mapData");
        int wallX = 0, wallY = 0;
        // Finds the first cell whose low terrain nibble is 4 while its left neighbour's is not; x
        // starts at 2, so x - 1 is never below 1.
        for (int y = 1; y < 127 && wallX == 0; y++) {
            for (int x = 2; x < 127 && wallX == 0; x++) {
                if ((map.getTerrain(x, y) & 0xf) == 4 && (map.getTerrain(x - 1, y) & 0xf) != 4) {
                    wallX = x;
                    wallY = y;
                }
            }
        }
        assertTrue("the track has a wall", wallX > 0);
        // Positions are 16.16 fixed point, so adding 0x8000 puts the car in the middle of the wall
        // cell, with the cell to its left as its last cell.
        cars[0].position.set((wallX << 16) + 0x8000, (wallY << 16) + 0x8000);
        cars[0].lastCellX = wallX - 1;
        cars[0].lastCellY = wallY;
        int[] inputs = {0, -1, -1, -1, -1, -1, -1, -1};
        engine.tickCars(inputs, false);
        assertEquals(wallX - 1, cars[0].position.x >> 16);
    }

    @Test
    public void aRaceOfFourLapsEndsWithEveryCarPlaced() {
        // Restarts with four laps instead of the three from startRace; finishRace must bring every
        // ranked car to lap 4.
        engine.startRace(8, players, 0, 4, true, true);
        engine.finishRace();
        for (int place = 0; place < 8; place++) {
            assertEquals(4, cars[engine.getRankedCar(place)].laps);
        }
    }

    @Test
    public void randomFixedStaysInARangeOfSeveralUnits() {
        for (int i = 0; i < 64; i++) {
            // 4 << 16 is 262144, four whole units in 16.16.
            int r = FixedMath.randomFixed(4 << 16);
            assertTrue("random " + r, r >= 0 && r < 4 << 16);
        }
    }

    @Test
    public void layerReadsFormatTwoAByteACellAndRefusesAnUnknownFormat() throws Exception {
        TileLayer layer = ((TileLayer[]) GameHarness.get(GameHarness.get(engine, "mapData"), "layers"))[1];
        // The third byte, 2, is the format; the single cell takes one byte, so the 7 is left
        // unread.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {1, 1, 2, 0, 7}));
        layer.load(in);
        assertEquals("the byte after the cell", 7, in.readByte());
        try {
            layer.load(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 1, 9, 0})));
            fail("format 9 loaded");
        } catch (IOException e) {
        }
    }
}
