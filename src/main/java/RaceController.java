/*
 * Runs a multi-car race on a 128x128 terrain map overlaid with a 32x32 tile grid, and turns each
 * frame into a camera position and sprite list for the canvas. loadTrack must run before
 * startRace: it fills the sector map, builds the lanes, reads the terrain parameters and takes the
 * start checkpoints from the tile grid, and startRace places cars on those checkpoints. tickCars
 * is then called once per frame. It moves cars by player input or by following lanes, counts laps,
 * scores progress along lane 3, applies random events, resolves tile and wall collisions and
 * re-ranks the cars, then refreshes the HUD. drawScene builds sprites and records which cars were
 * visible, which tickCars uses to decide when to reset stuck cars. saveState and loadState
 * exchange the frame counter, car states, event fields and at most one lap time per call.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class RaceController {
    private static final int MAX_LANES = 4;
    /**
     * Each lane stores pointCount points plus a closing copy of point 0 at index pointCount, so a
     * lane can hold at most 47 real points.
     */
    private static final int MAX_LANE_POINTS = 48;
    private static final int DEFAULT_AIR_DURATION = 4;

    /**
     * Read as integer map coordinates, then shifted to 16.16 fixed point by buildLane once the
     * sector lookups are done.
     */
    private final Vector2[][] lanePoints;
    /**
     * Edge vector ending at each point: entry p is point p minus point p-1, with entry 0 using
     * point pointCount-1, so both entry 0 and entry pointCount describe the closing edge.
     */
    private final Vector2[][] laneDirections;
    /**
     * Each direction scaled by the inverse of its squared length, the form that a projection onto
     * the edge needs.
     */
    private final Vector2[][] laneUnits;
    /**
     * Cumulative integer length of lane 3 up to each point; for a square lane of side 10 it holds
     * 0, 10, 20, 30, 40.
     */
    private final int[] segmentStarts;
    /**
     * Full length of lane 3, used as the distance of one lap in scoring; it stays -1 until a track
     * with at least four lanes is read.
     */
    private int trackLength;
    private final Vector2[] quadPoints;
    /**
     * Sector index for each terrain cell at index y << 7 | x, or -1 where no sector polygon covers
     * the cell.
     */
    private final byte[] sectorMap;
    /**
     * For each lane and sector, the index of the lane point a car in that sector drives toward.
     */
    private final byte[][] laneSlots;
    /**
     * For each lane and sector, the lane point before the target, with bit 0x80 set when that
     * point is in the lane's mark list; the set bit makes the byte negative.
     */
    private final byte[][] laneSlotsPrev;
    /**
     * Points of each lane at which AI cars may not switch lanes, with their counts in
     * laneMarkCounts.
     */
    private final byte[][] laneMarks;
    private final byte[] laneMarkCounts;
    /**
     * Tile ids whose kind field is 4, in tile order; they are indexed by terrain overlay type and
     * used as overlay sprite ids.
     */
    private final int[] pickupIds;
    /**
     * Tile ids whose kind field is 3, in tile order; car i uses carIds[i] as its sprite id, and
     * the first eight are matched against map tiles to find checkpoints.
     */
    private final int[] carIds;
    /**
     * The last tile id whose kind field is 2; its sprite is animated while an event is pending.
     */
    private final int cornerId;
    /**
     * Ticks left before the pending event takes effect, or -1 when none is pending; new events can
     * only start at -1.
     */
    private int eventTimer;
    private int eventCar;
    private int eventCode;
    private int pickupCount;
    /**
     * Cell positions taken from kind-5 tiles, at most 16, used to place the mode 2 camera.
     */
    private final Vector2[] pickupCells;
    private final Vector2[] sortedCells;
    private int cellCount;

    // Camera
    private int camX;
    private int camY;
    private int camAngle;

    private int carCount;
    private boolean showOverlay;

    private final Agent[] cars;
    /**
     * Aliases of each car's position vector, handed to the view as map dots.
     */
    private final Vector2[] carPositions;
    /**
     * Start position for each car index, taken from the kind-3 tile whose id matches carIds at
     * that index.
     */
    private final Vector2[] checkpoints;
    /**
     * Midpoint of checkpoints 0 and 1, pushed 2.0 units forward along the start heading; used for
     * cars whose slot is negative.
     */
    private final Vector2 startLine;

    private final byte[][] carParams;
    /**
     * Filled per tile slot in the constructor and read back by car type in startRace.
     */
    private final byte[][] carBytes;    // per-car 8-byte sprite cache

    private final Sprite[] spriteList;
    private int spriteCount;
    private final Agent[] rankedCars;
    /**
     * The last eight heading vectors of the player's car, newest first, summed to give a smoothed
     * camera direction.
     */
    private final Vector2[] history;

    // Camera / player focus
    private final Vector2 camTarget;
    private int playerIndex;
    private Vector2 nextPoint;

    private final GameCanvas mapData;
    private final DateTimeField view;

    // Misc scratch
    private final Vector2 tmpPoint;
    private int startHeading;
    /**
     * Damping and grip per terrain type 0..3 as 16.16 values, with 0x10000 (1.0) as the default.
     */
    private final int[] terrainDamping;
    private final int[] terrainGrip;

    private final int cameraOffset;
    private final boolean useSpecialCam;

    private int airDuration;
    /**
     * Per-car throttle counter moved one step per tick by input and clamped to -3..3.
     */
    private int[] throttle;

    // Throttle flags
    private boolean fullThrottle;
    private boolean fullReverse;

    // Tick counter, incremented on every update.
    private int frameCount;

    // Frame at which each lap was completed [carIndex][lapNumber]
    private int[][] lapTimes;

    // Spatial grid for collision detection
    private final Vector2[][] gridCells;
    /**
     * 32 random values drawn at race start and replayed in a cycle, so a race reuses one fixed
     * sequence; the index resets in startRace.
     */
    private final byte[] randomBits3;
    private int randomIndex3;
    private final byte[] randomBits16;
    private int randomIndex16;

    // Next finishing place to hand out.
    public int finishOrder;

    private int lapsToFinish;
    private boolean rankingDirty;

    private final boolean[] playerControlled;
    /**
     * Car type of each car, passed to the HUD for the car that triggered the event.
     */
    private final int[] carTypes;
    private boolean itemsEnabled;
    /**
     * Number of further saveState calls in which each car's newest lap time is still offered; a
     * completed lap sets it to 3.
     */
    private final byte[] lapTimeSends;
    private Agent currentCar;

    // When set, cars other than the player are drawn only on odd frames.
    public boolean flickerOthers;

    /**
     * Allocates every scratch vector once so no per-frame allocation is needed, then scans the 128
     * tile ids by the kind field in bits 13..16 of their tile info. It creates all eight cars and
     * caches the original sprite data of the ten car tiles. Kind 3 tiles fill carIds and kind 4
     * tiles fill pickupIds in ascending tile order.
     */
    public RaceController(GameCanvas canvas, DateTimeField view, byte[][] carParams) {
        this.lanePoints = new Vector2[MAX_LANES][MAX_LANE_POINTS];
        this.laneDirections = new Vector2[MAX_LANES][MAX_LANE_POINTS];
        this.laneUnits = new Vector2[MAX_LANES][MAX_LANE_POINTS];
        this.segmentStarts = new int[49];
        this.trackLength = -1;
        this.quadPoints = new Vector2[MAX_LANES];
        this.sectorMap = new byte[16384];
        this.laneSlots = new byte[MAX_LANES][128];
        this.laneSlotsPrev = new byte[MAX_LANES][128];
        this.laneMarks = new byte[MAX_LANES][16];
        this.laneMarkCounts = new byte[MAX_LANES];
        this.pickupIds = new int[16];
        this.carIds = new int[10];
        this.eventTimer = -1;
        this.eventCar = 0;
        this.eventCode = 0;
        this.pickupCount = 0;
        this.pickupCells = new Vector2[16];
        this.sortedCells = new Vector2[16];
        this.cellCount = 0;
        this.camX = 0;
        this.camY = 0;
        this.carCount = 0;
        this.cars = new Agent[8];
        this.carPositions = new Vector2[8];
        this.checkpoints = new Vector2[8];
        this.startLine = new Vector2();
        this.carBytes = new byte[10][8];
        this.spriteList = new Sprite[16];
        this.spriteCount = 0;
        this.rankedCars = new Agent[8];
        this.history = new Vector2[8];
        this.camTarget = new Vector2();
        this.playerIndex = 0;
        this.nextPoint = null;
        this.tmpPoint = new Vector2();
        this.startHeading = 0;
        this.terrainDamping = new int[4];
        this.terrainGrip = new int[4];
        this.airDuration = DEFAULT_AIR_DURATION;
        this.throttle = new int[8];
        this.frameCount = 0;
        this.lapTimes = new int[8][3];
        this.gridCells = new Vector2[32][32];
        this.randomBits3 = new byte[32];
        this.randomIndex3 = 0;
        this.randomBits16 = new byte[32];
        this.randomIndex16 = 0;
        this.finishOrder = 0;
        this.lapsToFinish = 2;
        this.rankingDirty = false;
        this.playerControlled = new boolean[8];
        this.carTypes = new int[8];
        this.itemsEnabled = false;
        this.lapTimeSends = new byte[8];
        this.currentCar = null;
        this.flickerOthers = true;
        this.mapData = canvas;
        this.view = view;

        // Cache camera constants
        this.cameraOffset = canvas.getCameraOffset();
        this.useSpecialCam = canvas.useSpecialCamera();

        // Init segment grid points
        for (int i = 0; i < MAX_LANES; i++) {
            for (int j = 0; j < MAX_LANE_POINTS; j++) {
                this.lanePoints[i][j] = new Vector2();
                this.laneDirections[i][j] = new Vector2();
                this.laneUnits[i][j] = new Vector2();
            }
        }

        // Init polygon scratch points
        for (int i = 0; i < MAX_LANES; i++) {
            this.quadPoints[i] = new Vector2();
        }

        for (int i = 0; i < 16; i++) {
            this.spriteList[i] = new Sprite();
        }

        for (int i = 0; i < 8; i++) {
            this.history[i] = new Vector2();
        }

        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                this.gridCells[row][col] = new Vector2();
            }
        }

        // Parse sprite map — find cars, pickups, lap line
        int carSlot = 0;
        int pickupSlot = 0;
        int lapLineTile = -1;
        for (int tile = 0; tile < 128; tile++) {
            switch (canvas.getTileInfo(tile) >> 13 & 0xF) {
                case 2: // lap line
                    lapLineTile = tile;
                    break;
                case 3: // car
                    this.carIds[carSlot++] = tile;
                    break;
                case 4: // pickup
                    this.pickupIds[pickupSlot++] = tile;
                    break;
                default:
                    break;
            }
        }

        // Create all 8 car objects
        for (int i = 0; i < 8; i++) {
            this.cars[i] = new Agent(i);
            this.carPositions[i] = this.cars[i].position;
        }

        // Cache car sprite frame data
        for (int i = 0; i < 10; i++) {
            // Keeps each car tile's original sprite bytes, so startRace can copy the bytes of a
            // chosen type onto whichever car sprite uses that type.
            canvas.getSprite(this.carIds[i]).write(this.carBytes[i], 0);
        }

        this.carParams = carParams;
        this.cornerId = lapLineTile;

        for (int i = 0; i < 16; i++) {
            this.sortedCells[i] = new Vector2();
        }

        // Default terrain parameters
        for (int i = 0; i < 4; i++) {
            this.terrainDamping[i] = 0x10000;
            this.terrainGrip[i] = 0x10000;
        }
    }

    /**
     * Passes the same near and far range to all eight cars, including those beyond carCount.
     */
    public final void setRange(int near, int far) {
        for (int i = 0; i < 8; i++) {
            this.cars[i].setRange(near, far);
        }
    }

    /**
     * Returns the next value from the 32-entry table and wraps to the start, so entry 32 repeats
     * entry 0.
     */
    private int nextRandom3() {
        if (this.randomIndex3 >= 32) this.randomIndex3 = 0;
        return this.randomBits3[this.randomIndex3++];
    }

    private int nextRandom16() {
        if (this.randomIndex16 >= 32) this.randomIndex16 = 0;
        return this.randomBits16[this.randomIndex16++];
    }

    /**
     * Layout: a 2-byte frame count, each car's state, finishOrder, eventTimer, eventCode and
     * eventCar as one byte each, a marker byte, and a 2-byte lap-time slot that is always reserved
     * even when unused. Cars are scanned in index order and the first one with sends left uses the
     * slot. Its counter drops even when no lap is done yet, so a new lap time goes out in up to
     * three consecutive saves.
     */
    public final synchronized int saveState(byte[] buf, int offset) {
        ByteCodec.writeShort(buf, offset, this.frameCount);
        offset += 2;

        for (int i = 0; i < this.carCount; i++) {
            offset = this.cars[i].writeState(buf, offset);
        }

        buf[offset++] = (byte) this.finishOrder;
        buf[offset++] = (byte) this.eventTimer;
        buf[offset++] = (byte) this.eventCode;
        buf[offset++] = (byte) this.eventCar;

        // At most one pending lap time is sent per call.
        boolean written = false;
        for (int i = 0; i < this.carCount; i++) {
            if (this.lapTimeSends[i] > 0) {
                int lap = this.cars[i].laps - 1;
                if (lap >= 0) {
                    // The marker byte packs the car index in the high nibble and the lap index
                    // (laps - 1) in the low nibble. loadState splits it the same way, and 0xFF
                    // means no lap time follows.
                    buf[offset++] = (byte) ((i << 4) | (lap & 0xF));
                    // writeShort does not advance offset; the shared offset += 2 below covers this
                    // slot and the empty case alike, which keeps the record length fixed.
                    ByteCodec.writeShort(buf, offset, this.lapTimes[i][lap]);
                    written = true;
                }
                this.lapTimeSends[i]--;
                break;
            }
        }

        if (!written) {
            buf[offset++] = (byte) 0xFF;
        }
        offset += 2; // lap time slot
        return offset;
    }

    /**
     * Reads the layout written by saveState and must be given the same carCount, since the number
     * of car records is not stored.
     */
    public final synchronized int loadState(byte[] buf, int offset) {
        this.frameCount = ByteCodec.readShort(buf, offset);
        offset += 2;

        for (int i = 0; i < this.carCount; i++) {
            offset = this.cars[i].readState(buf, offset);
            // Each car's place is its rank, so rankedCars is rebuilt directly from the loaded
            // places instead of being re-sorted.
            this.rankedCars[this.cars[i].place] = this.cars[i];
        }

        // finishOrder, eventTimer and eventCar are read as signed bytes, so an eventTimer of -1
        // (no event) survives the round trip. eventCode is masked to 0..255 because it can reach
        // 63.
        this.finishOrder = buf[offset++];
        this.eventTimer = buf[offset++];
        this.eventCode = buf[offset++] & 0xFF;
        this.eventCar = buf[offset++];

        byte marker = buf[offset++];
        if (marker != (byte) 0xFF) {
            int carIndex = (marker & 0xF0) >> 4;
            int lap = marker & 0xF;
            // Guards against a marker that names a car or lap outside the 8x3 lapTimes table.
            if (carIndex < this.lapTimes.length && lap < this.lapTimes[carIndex].length) {
                this.lapTimes[carIndex][lap] = ByteCodec.readShort(buf, offset);
            }
        }
        offset += 2; // lap time slot

        return offset;
    }

    /**
     * Each entry gives a car type (value), a start slot (index; a negative slot starts at
     * startLine) and whether the car is player controlled. It refills both random tables, resets
     * cars, lap data and event state, and removes pickup tiles (kind 1) or event tiles (kind 2)
     * when those features are off. It primes the camera history with the start heading and draws
     * the first frame, so the camera starts on the player.
     */
    public final void startRace(int carCount, ScoreEntry[] entries, int playerIndex, int laps, boolean itemsEnabled, boolean eventsEnabled) {
        this.carCount = carCount;
        this.randomIndex3 = 0;
        this.randomIndex16 = 0;
        for (int i = 0; i < 32; i++) {
            this.randomBits3[i] = (byte) FixedMath.randomFixed(3);
        }
        for (int i = 0; i < 32; i++) {
            this.randomBits16[i] = (byte) FixedMath.randomFixed(16);
        }
        for (int i = 0; i < carCount; i++) {
            int type = entries[i].value;
            int slot = entries[i].index;
            int spriteId = this.carIds[i];
            this.cars[i].loadParams(spriteId, this.carParams[type]);
            this.cars[i].reset(slot < 0 ? this.startLine : this.checkpoints[slot], this.startHeading, nextRandom3(), slot);
            // Overwrites car i's sprite data with the cached bytes of the chosen type, so the car
            // looks like that type.
            this.mapData.getSprite(spriteId).read(this.carBytes[type], 0);
            this.rankedCars[i] = this.cars[i];
            this.carTypes[i] = type;
            this.playerControlled[i] = entries[i].enabled;
        }
        this.playerIndex = playerIndex;
        this.lapsToFinish = laps;
        this.itemsEnabled = itemsEnabled;
        if (!itemsEnabled) {
            clearTilesOfType(1);
        }
        if (!eventsEnabled) {
            clearTilesOfType(2);
        }
        this.view.setDots(this.carPositions, carCount);
        for (int i = 0; i < 8; i++) {
            this.lapTimeSends[i] = 0;
            for (int lap = 0; lap < 3; lap++) {
                this.lapTimes[i][lap] = 0;
            }
            this.throttle[i] = 0;
        }
        this.frameCount = 0;
        this.eventTimer = -1;
        this.eventCar = 0;
        this.eventCode = 0;
        this.finishOrder = 0;
        // Fills the whole history with the start heading, so the averaged camera direction starts
        // aligned rather than blending toward it.
        this.history[0].setPolar(8192, this.startHeading >> 16);
        for (int i = 1; i < 8; i++) {
            this.history[i].copyFrom(this.history[0]);
        }
        drawScene(0);
    }

    /**
     * Reads the track from a class-path resource and closes the stream after a successful read.
     */
    public final void loadTrack(String path) throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        readTrack(stream);
        stream.close();
    }

    /**
     * Stream order: the map, sector quadrilaterals, lane mark lists, lanes, start heading, terrain
     * damping and grip pairs, air duration and a grip value shared by all cars. The sector map
     * must be rasterized before any lane is built, because buildLane looks up the sector of each
     * lane point. Then the 32x32 tile grid is scanned for start and camera cells, and overlay
     * sprite animations are activated.
     */
    private void readTrack(DataInput input) throws IOException {
        this.mapData.loadMap(input);
        for (int i = 0; i < 128; i++) {
            for (int j = 0; j < 128; j++) {
                // Marks every cell as outside all sectors before the polygons are filled, so
                // uncovered cells read -1.
                this.sectorMap[i << 7 | j] = -1;
            }
        }
        // Rasterize the sector polygons into the sector map
        int sectorCount = input.readUnsignedByte();
        for (int i = 0; i < sectorCount; i++) {
            for (int j = 0; j < 4; j++) {
                this.quadPoints[j].set(input.readUnsignedByte(), input.readUnsignedByte());
            }
            Vector2.fillPolygon(this.quadPoints, this.sectorMap, 128, 128, (byte) i, true);
        }
        for (int i = 0; i < MAX_LANES; i++) {
            this.laneMarkCounts[i] = 0;
        }
        int listCount = input.readUnsignedByte();
        for (int i = 0; i < listCount; i++) {
            this.laneMarkCounts[i] = input.readByte();
            // laneMarkCounts holds byte values, so a count above 16 would overrun laneMarks.
            input.readFully(this.laneMarks[i], 0, this.laneMarkCounts[i]);
        }
        int laneCount = input.readUnsignedByte();
        for (int i = 0; i < laneCount; i++) {
            int pointCount = input.readUnsignedByte();
            for (int j = 0; j < pointCount; j++) {
                this.lanePoints[i][j].set(input.readUnsignedByte(), input.readUnsignedByte());
            }
            // Closes the lane loop by repeating point 0 after the last point, which buildLane uses
            // for the final edge.
            this.lanePoints[i][pointCount].copyFrom(this.lanePoints[i][0]);
            buildLane(i, pointCount, sectorCount);
            // Lane 3 is the reference lane: its cumulative lengths give segmentStarts and
            // trackLength, which ranking and finishRace depend on.
            if (i == 3) {
                this.segmentStarts[0] = 0;
                for (int j = 1; j <= pointCount; j++) {
                    this.segmentStarts[j] = this.segmentStarts[j - 1] + (this.laneDirections[3][j].length() >> 16);
                }
                this.trackLength = this.segmentStarts[pointCount];
            }
        }
        // The heading byte goes into the integer part of a 16.16 angle, matching car headings,
        // which are read with >> 16.
        this.startHeading = input.readUnsignedByte() << 16;
        int terrainCount = input.readUnsignedByte();
        for (int i = 0; i < terrainCount; i++) {
            this.terrainDamping[i] = input.readInt();
            this.terrainGrip[i] = input.readInt();
        }
        this.airDuration = input.readUnsignedByte();
        int gripHigh = input.readInt();
        for (int i = 0; i < 8; i++) {
            this.cars[i].gripHigh = gripHigh;
        }
        this.cellCount = 0;
        this.pickupCount = 0;
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 32; col++) {
                int tile = this.mapData.getTile(col, row);
                // Grid cell centres are stored divided by 8, the unit car positions use, since
                // drawScene scales positions by << 3 into map coordinates.
                this.gridCells[row][col].set(this.mapData.getCellX(col, row) >> 3, this.mapData.getCellY(col, row) >> 3);
                switch (this.mapData.getTileInfo(tile) >> 13 & 0xF) {
                    // Kind 1 tiles are collectable and stay on the map; only their count is kept.
                    case 1:
                        this.pickupCount++;
                        break;
                    case 3:
                        for (int c = 0; c < 8; c++) {
                            if (tile == this.carIds[c]) {
                                this.checkpoints[c] = this.gridCells[row][col];
                                break;
                            }
                        }
                        // Start-marker tiles are removed after their position is recorded, so they
                        // are neither drawn nor collided with.
                        clearTile(col, row);
                        break;
                    case 5:
                        this.pickupCells[this.cellCount++] = this.gridCells[row][col];
                        clearTile(col, row);
                        break;
                    default:
                        break;
                }
            }
        }
        // Needs checkpoints 0 and 1 to have been found on the map; the start line lies between
        // them.
        this.startLine.setSum(this.checkpoints[0], this.checkpoints[1]);
        this.startLine.divideAssign(2);
        this.startLine.addPolar(131072, this.startHeading >> 16);
        Group cache = this.mapData.spriteAnimations;
        boolean[] loaded = new boolean[16];
        // Activates the overlay sprite for every terrain overlay type (bits 7..10) that occurs on
        // the map, once per type.
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int type = this.mapData.getTerrain(x, y) >> 7 & 0xF;
                if (!loaded[type]) {
                    cache.activate(this.pickupIds[type]);
                    loaded[type] = true;
                }
            }
        }
        // Ids 0, 14 and 15 are activated even when the terrain does not use them; pickupIds[0] is
        // also the overlay drawn for car contact.
        cache.activate(this.pickupIds[0]);
        cache.activate(this.pickupIds[14]);
        cache.activate(this.pickupIds[15]);
    }

    /**
     * Stops the tile's animation before replacing it with tile 0, which collision and drawing
     * treat as empty.
     */
    private void clearTile(int x, int y) {
        this.mapData.spriteAnimations.deactivate(this.mapData.getTile(x, y));
        this.mapData.setTile(x, y, 0);
    }

    /**
     * Clears every grid cell whose tile kind field (bits 13..16) equals type.
     */
    private void clearTilesOfType(int type) {
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                if (type == (this.mapData.getTileInfo(this.mapData.getTile(x, y)) >> 13 & 0xF)) {
                    clearTile(x, y);
                }
            }
        }
    }

    // Maps every sector to the next and previous lane point and converts the points to 16.16.
    private void buildLane(int lane, int pointCount, int sectorCount) {
        // Starts from the point with the lowest non-negative sector number; if point 0 lies
        // outside every sector the search keeps point 0.
        Vector2[] points = this.lanePoints[lane];
        int next = 0;
        for (int p = 0; p < pointCount; p++) {
            byte sector;
            if ((sector = this.sectorMap[points[p].y << 7 | points[p].x]) >= 0
                    && sector < this.sectorMap[points[next].y << 7 | points[next].x]) {
                next = p;
            }
        }
        int prev;
        if ((prev = next - 1) < 0) {
            prev = pointCount - 1;
        }
        byte[] slots = this.laneSlots[lane];
        byte[] prevSlots = this.laneSlotsPrev[lane];
        byte[] marks = this.laneMarks[lane];
        byte markCount = this.laneMarkCounts[lane];
        // Walks the sectors in order and moves next and prev one point forward each time the
        // sector of the next point is reached. With points in sectors 2, 5 and 8 and ten sectors,
        // sectors 0-1 map to 0/2, 2-4 to 1/0, 5-7 to 2/1 and 8-9 to 0/2 as next/prev. So a car in
        // a sector heads for the first point past it.
        for (int s = 0; s < sectorCount; s++) {
            if (s == this.sectorMap[points[next].y << 7 | points[next].x]) {
                if (++next == pointCount) {
                    next = 0;
                }
                if (++prev == pointCount) {
                    prev = 0;
                }
            }
            slots[s] = (byte) next;
            prevSlots[s] = (byte) prev;
            // Sets bit 0x80 on the previous point when it is one of the lane's marks, which
            // tickCars reads as a negative byte.
            for (int m = markCount - 1; m >= 0; m--) {
                if (marks[m] == prev) {
                    prevSlots[s] |= 0x80;
                    break;
                }
            }
        }
        // After this loop the points are 16.16 fixed point, so this must run after every sectorMap
        // lookup above that uses integer coordinates.
        for (int p = 0; p <= pointCount; p++) {
            points[p].x <<= 16;
            points[p].y <<= 16;
        }
        Vector2[] directions = this.laneDirections[lane];
        Vector2[] units = this.laneUnits[lane];
        // Computed after the shift, so directions and units are in 16.16 as well.
        for (int p = 0; p <= pointCount; p++) {
            int before;
            if ((before = p - 1) < 0) {
                before = pointCount - 1;
            }
            directions[p].setDifference(points[p], points[before]);
            units[p].setQuotient(directions[p], directions[p].lengthSquared());
        }
    }

    // Pushes the car back out of wall cells (terrain type 4) and bounces it.
    private void resolveWallCollision(Agent car) {
        // Integer cell coordinates wrapped to 0..127; lastCellX and lastCellY hold the last cell
        // known to be free, and a negative value means no cell is recorded yet.
        int cellX = car.position.x >> 16 & 0x7f;
        int cellY = car.position.y >> 16 & 0x7f;
        int pushX = 0;
        int pushY = 0;
        if (car.lastCellX < 0) {
            car.lastCellX = cellX;
        }
        if (car.lastCellY < 0) {
            car.lastCellY = cellY;
        }
        if (cellX != car.lastCellX) {
            // The column change is tested in the old row, so X is resolved before Y.
            if ((this.mapData.getTerrain(cellX, car.lastCellY) & 0xf) == 4) {
                int edge = cellX << 16;
                if (cellX > car.lastCellX) {
                    // Moving right into a wall at cell 10 sets x to (10 << 16) - 1; moving left
                    // sets x to 11 << 16.
                    car.position.x = edge - 1;
                    pushX = -1;
                } else {
                    car.position.x = edge + 65536;
                    pushX = 1;
                }
                // The column is restored to the free one so the Y test below checks the cell the
                // car actually stays in.
                cellX = car.lastCellX;
            } else {
                car.lastCellX = cellX;
            }
        }
        if (cellY != car.lastCellY) {
            // Tests the new row in the resolved column, which catches diagonal moves into a corner
            // wall.
            if ((this.mapData.getTerrain(cellX, cellY) & 0xf) == 4) {
                int edge = cellY << 16;
                if (cellY > car.lastCellY) {
                    car.position.y = edge - 1;
                    pushY = -1;
                } else {
                    car.position.y = edge + 65536;
                    pushY = 1;
                }
            } else {
                car.lastCellY = cellY;
            }
        }
        // Adds 6.0 to velocity away from the wall on each blocked axis, on top of the position
        // clamp.
        if (pushX != 0) {
            car.velocity.x += pushX * 65536 * 6;
        }
        if (pushY != 0) {
            car.velocity.y += pushY * 65536 * 6;
        }
    }

    /**
     * eventFlags are cleared for every car first, because contact sets flags on both cars of a
     * pair and a later car could otherwise lose a bit. Bits: 1 contact with another car, 2 hit a
     * solid tile above speed 2.0, 4 collected a pickup, 8 triggered an event. Each pair of cars is
     * tested once, terrain damping and the overlay type are set, walls are resolved, and the jump
     * check runs last.
     */
    private void updateCollisions(boolean checkCars) {
        for (int i = 0; i < this.carCount; i++) {
            this.cars[i].eventFlags = 0;
        }
        for (int i = 0; i < this.carCount; i++) {
            Agent car;
            if ((car = this.cars[i]).airTime > 0) {
                car.airTime--;
            }
            if (checkCars) {
                for (int other = i + 1; other < this.carCount; other++) {
                    if (car.interact(this.cars[other])) {
                        car.eventFlags |= 1;
                        this.cars[other].eventFlags |= 1;
                    }
                }
            }
            int px = car.position.x >> 16;
            int py = car.position.y >> 16;
            // Check the 2x2 block of grid cells nearest to the car
            for (int dy = 0; dy < 2; dy++) {
                // Each grid cell spans 4 terrain units; in the lower half of a cell the block
                // starts one cell back. With px 41 the columns are 9 and 10; with px 43 they are
                // 10 and 11. Indices wrap with & 0x1f.
                int row = (py >> 2) + dy;
                if ((py & 3) < 2) {
                    row--;
                }
                int gridY = row & 0x1f;
                for (int dx = 0; dx < 2; dx++) {
                    int col = (px >> 2) + dx;
                    if ((px & 3) < 2) {
                        col--;
                    }
                    int gridX = col & 0x1f;
                    int tile;
                    if ((tile = this.mapData.getTile(gridX, gridY)) != 0) {
                        int info;
                        // Tile info bits 17..20 hold the collision radius, scaled by 4 into
                        // terrain units for push.
                        int radius = (info = this.mapData.getTileInfo(tile)) >> 17 & 0xf;
                        int kind = info >> 13 & 0xf;
                        if (car.push(this.gridCells[gridY][gridX], radius * 4)) {
                            switch (kind) {
                                case 0:
                                    if (radius > 0 && car.speed > 131072) {
                                        car.eventFlags |= 2;
                                    }
                                    break;
                                case 1:
                                    // Pickups are collected only by cars whose playerControlled entry is
                                    // set, and only before they have finished the race. The tile
                                    // is removed from the map at once.
                                    if (this.playerControlled[i] && car.laps < this.lapsToFinish) {
                                        this.mapData.setTile(gridX, gridY, 0);
                                        car.collected++;
                                        car.eventFlags |= 4;
                                    }
                                    break;
                                case 2:
                                    // An event starts only when none is pending and runs for 40
                                    // ticks; in tickCars only codes divisible by 21 do something
                                    // when the timer reaches 0.
                                    if (this.eventTimer == -1) {
                                        this.eventTimer = 40;
                                        this.eventCar = i;
                                        if (FixedMath.randomFixed(2) == 0) {
                                            this.eventCode = FixedMath.randomFixed(4) * 21;
                                        } else {
                                            this.eventCode = FixedMath.randomFixed(64);
                                        }
                                        // Code 42 is the one tickCars turns into an extra
                                        // collected item, so it is replaced by 0 when items are
                                        // off.
                                        if (!this.itemsEnabled && this.eventCode == 42) {
                                            this.eventCode = 0;
                                        }
                                        car.eventFlags |= 8;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            int terrain;
            // The terrain is read at the position before wall correction; low nibble values
            // outside 0..3 keep the car's current damping.
            switch ((terrain = this.mapData.getTerrain(car.position.x >> 16, car.position.y >> 16)) & 0xf) {
                case 0:
                    car.setDamping(this.terrainDamping[0], this.terrainGrip[0]);
                    break;
                case 1:
                    car.setDamping(this.terrainDamping[1], this.terrainGrip[1]);
                    break;
                case 2:
                    car.setDamping(this.terrainDamping[2], this.terrainGrip[2]);
                    break;
                case 3:
                    car.setDamping(this.terrainDamping[3], this.terrainGrip[3]);
                    break;
                default:
                    break;
            }
            // A car mode with a nonzero modeParam overrides the terrain overlay; otherwise the
            // overlay comes from terrain bits 7..10 and only shows above speed 2.0.
            if (car.modeParam == 0) {
                if (car.speed > 131072) {
                    car.overlayType = terrain >> 7 & 0xf;
                } else {
                    car.overlayType = 0;
                }
            } else {
                car.overlayType = car.modeParam;
            }
            resolveWallCollision(car);
            // A car faster than 4.0 (262144) on terrain with bit 4 set becomes airborne for
            // airDuration ticks. It is not re-triggered while airTime is still counting down.
            if (car.velocity.length() > 262144 && car.airTime == 0 && (terrain >> 4 & 7 & 1) != 0) {
                car.airTime = this.airDuration;
            }
        }
    }

    /**
     * Fills out[0..8] in the same order as the field numbers of getCarStat, so out needs at least
     * nine entries; speed is returned as its integer part.
     */
    public final int[] getCarState(int[] out, int index) {
        this.currentCar = this.cars[index];
        out[0] = this.frameCount;
        out[1] = this.currentCar.place;
        out[2] = this.currentCar.laps;
        out[3] = this.currentCar.speed >> 16;
        out[4] = this.currentCar.collected;
        out[5] = this.currentCar.eventFlags;
        out[6] = this.eventTimer;
        out[7] = this.eventCar;
        out[8] = this.eventCode;
        return out;
    }

    public final int getCarStat(int field, int index) {
        switch (field) {
            case 0:
                return this.frameCount;
            case 1:
                return this.cars[index].place;
            case 2:
                return this.cars[index].laps;
            case 3:
                return this.cars[index].speed >> 16;
            case 4:
                return this.cars[index].collected;
            case 5:
                return this.cars[index].eventFlags;
            case 6:
                return this.eventTimer;
            case 7:
                return this.eventCar;
            case 8:
                return this.eventCode;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the slot value of the car at that rank, as passed to reset in startRace.
     */
    public final int getRankedCar(int rank) {
        return this.rankedCars[rank].slot;
    }

    public final int getLapTime(int car, int lap) {
        return this.lapTimes[car][lap];
    }

    /**
     * Shows the lap as laps + 1, so the first lap is lap 1, and sends the type of the car that
     * triggered the event.
     */
    public final void updateHud() {
        if (this.view == null) {
            return;
        }
        this.currentCar = this.cars[this.playerIndex];
        this.view.update(this.frameCount, this.currentCar.place, this.currentCar.laps + 1,
                this.currentCar.collected, this.eventTimer, this.eventCode, this.carTypes[this.eventCar]);
    }

    /**
     * Runs one frame for all active cars in index order, then fires a pending event, runs
     * collisions, re-ranks and advances the frame counter. Per car it finds the sector, moves the
     * car by input or by its lane, updates the lap state and sets the score from laps and distance
     * along lane 3. It then resets AI cars that have been stuck in one sector for more than 45
     * ticks while off screen.
     */
    public final void tickCars(int[] inputs, boolean checkCars) {
        this.rankingDirty = false;
        for (int i = 0; i < this.carCount; i++) {
            // Input bit 4 and bit 8 move throttle, clamped to -3..3. Bit 1 and bit 2 go to
            // Agent.step(). A negative input or a missing entry hands the car to the lane-following
            // code.
            boolean manual = this.playerControlled[i] && i < inputs.length && inputs[i] >= 0;
            Agent car = this.cars[i];
            int sector;
            // A car outside every sector keeps its last sector, and falls back to sector 0 when it
            // has none yet.
            if ((sector = this.sectorMap[(car.position.y >> 16 & 0x7f) << 7 | car.position.x >> 16 & 0x7f]) < 0
                    && (sector = car.lastSector) < 0) {
                sector = 0;
            }
            if (manual) {
                // The throttle only reaches full after three ticks of one input: from 0, three
                // ticks of bit 4 give 1, 2, 3, and the third sets fullThrottle.
                if ((inputs[i] & 4) != 0) {
                    this.throttle[i]++;
                }
                if ((inputs[i] & 8) != 0) {
                    this.throttle[i]--;
                }
                this.fullReverse = false;
                if (this.throttle[i] <= -3) {
                    this.throttle[i] = -3;
                    this.fullReverse = true;
                }
                this.fullThrottle = false;
                if (this.throttle[i] >= 3) {
                    this.throttle[i] = 3;
                    this.fullThrottle = true;
                }
                car.step(this.fullThrottle, this.fullReverse, (inputs[i] & 1) != 0, (inputs[i] & 2) != 0);
                // Keeps the lane target current while the player drives, so an AI takeover
                // continues toward the right point.
                car.targetIndex = this.laneSlots[car.lane][sector] & 0x7f;
            } else {
                int lane = car.lane;
                int target;
                if ((target = this.laneSlots[lane][sector] & 0x7f) != car.targetIndex) {
                    // Occasionally switch to a random lane at unmarked points
                    if (this.laneSlotsPrev[lane][sector] >= 0 && nextRandom16() < 3) {
                        lane = nextRandom3();
                        target = this.laneSlots[lane][sector] & 0x7f;
                        car.lane = lane;
                    }
                    car.targetIndex = target;
                }
                this.nextPoint = this.lanePoints[car.lane][target];
                // Steers toward the next lane point, given the car's position clamped onto the
                // edge from the previous point; & 0x7f strips the mark bit from the index.
                car.update(this.nextPoint, Vector2.clampOnSegment(
                        this.lanePoints[lane][this.laneSlotsPrev[lane][sector] & 0x7f], this.nextPoint, car.position, this.tmpPoint));
            }
            // Going from sector 0 into sector 1 arms the lap; entering sector 0 from beyond sector
            // 1 while armed counts it, and entering sector 0 any other way disarms it, so backing
            // over the line does not count.
            if (sector == 1 && car.lastSector == 0) {
                car.lapArmed = true;
            } else if (sector == 0) {
                if (car.lapArmed && car.lastSector > 1) {
                    // lapTimes has three slots per car, so later laps are still counted but
                    // record no time.
                    if (car.laps < 3) {
                        // Stores the absolute frame of completion, not a split; a first lap ending
                        // at frame 900 stores 900 in slot 0.
                        this.lapTimes[i][car.laps] = this.frameCount;
                        this.lapTimeSends[i] = 3;
                    }
                    // finishPlace is assigned once, at the moment laps reaches lapsToFinish.
                    if (car.finishPlace < 0 && ++car.laps == this.lapsToFinish) {
                        car.finishPlace = this.finishOrder++;
                    }
                    this.rankingDirty = true;
                } else {
                    car.lapArmed = false;
                }
            }
            // Distance along the reference lane, used for ranking
            int prevPoint = this.laneSlotsPrev[3][sector] & 0x7f;
            int nextIndex = this.laneSlots[3][sector] & 0x7f;
            Vector2.clampOnEdge(this.laneDirections[3][nextIndex], this.laneUnits[3][nextIndex],
                    this.lanePoints[3][prevPoint], car.position, this.tmpPoint);
            this.tmpPoint.subtractVector(this.lanePoints[3][prevPoint]);
            // Distance is the start of the previous point's segment plus the octagonal distance of
            // the clamped position from that point, in integer units.
            int distance = this.segmentStarts[prevPoint] + (FixedMath.octagonalDistance(0, 0, this.tmpPoint.x, this.tmpPoint.y) >> 16);
            car.score = car.laps * this.trackLength;
            // An unarmed car outside sector 0 is still before the line, so its score counts back
            // from the next lap: with trackLength 1000, laps 0 and distance 950 the score is -50;
            // armed with laps 1 and distance 300 it is 1300.
            if (!car.lapArmed && sector != 0) {
                car.score -= this.trackLength - distance;
            } else {
                car.score += distance;
            }
            if (car.lastSector != sector) {
                car.stepCount = 0;
            } else {
                car.stepCount++;
            }
            // onScreen comes from the last drawScene, so only cars the player cannot see are
            // reset.
            if (!manual && car.stepCount > 45 && !car.onScreen) {
                car.resetTo(this.lanePoints[car.lane][this.laneSlotsPrev[car.lane][sector] & 0x7f]);
            }
            car.lastSector = sector;
        }
        // The timer reaches 0 on the 41st tick after updateCollisions sets it to 40, because the
        // decrement below runs before updateCollisions in each tick.
        if (this.eventTimer == 0 && this.eventCode % 21 == 0) {
            switch (this.eventCode / 21) {
                case 0:
                    this.cars[this.eventCar].setMode(1, 64, 14);
                    break;
                case 1:
                    this.cars[this.eventCar].setMode(2, 16, 15);
                    break;
                case 2:
                    this.cars[this.eventCar].collected++;
                    break;
                case 3:
                    this.cars[this.eventCar].setMode(3, 32, 0);
                    break;
                default:
                    break;
            }
        }
        if (this.eventTimer > -1) {
            this.eventTimer--;
        }
        updateCollisions(checkCars);
        // Ranking is re-sorted after any lap change, or every 16 frames. place is then rewritten
        // to match the sorted order.
        if (this.rankingDirty || this.frameCount % 16 == 0) {
            Sorter.sortRange(this.rankedCars, 0, this.carCount - 1);
            for (int i = 0; i < this.carCount; i++) {
                this.rankedCars[i].place = i;
            }
        }
        this.frameCount++;
        updateHud();
    }

    /**
     * Does nothing once every car has a finish place. Each unfinished car gets the full lap count
     * and an estimated time for the final lap, then finish places go to those cars in ranked order
     * after the cars that already finished. A car with a positive score gets its frame time scaled
     * to the full distance: frameCount 2000, full distance 3000 and score 2400 give 2500. A score
     * below 1 gives fullDistance * 16 minus the score.
     */
    public final void finishRace() {
        if (this.finishOrder >= this.carCount) {
            return;
        }
        int fullDistance = this.trackLength * this.lapsToFinish;
        for (int i = 0; i < this.carCount; i++) {
            this.currentCar = this.cars[i];
            if (this.currentCar.finishPlace < 0) {
                this.currentCar.laps = this.lapsToFinish;
                // lapTimes has three slots per car, so a longer race records no estimate.
                if (this.lapsToFinish > 3) {
                    continue;
                }
                if (this.currentCar.score < 1) {
                    this.lapTimes[i][this.lapsToFinish - 1] = fullDistance * 16 - this.currentCar.score;
                } else {
                    this.lapTimes[i][this.lapsToFinish - 1] = this.frameCount * fullDistance / this.currentCar.score;
                }
            }
        }
        Sorter.sortRange(this.rankedCars, 0, this.carCount - 1);
        for (int i = 0; i < this.carCount; i++) {
            this.currentCar = this.rankedCars[i];
            if (this.currentCar.finishPlace < 0) {
                this.currentCar.finishPlace = this.finishOrder++;
            }
        }
        this.rankingDirty = true;
    }

    /**
     * Mode 0 is a chase camera behind the player; mode 2 places the camera on the first kind-5
     * cell after sorting cells relative to the player and needs at least one such cell; other
     * modes keep the previous camera. It then builds sprites, sets car animation frames, draws,
     * and records which cars were visible.
     */
    public final void drawScene(int mode) {
        this.currentCar = this.cars[this.playerIndex];
        switch (mode) {
            case 0:
                // Camera follows the averaged recent headings of the player
                for (int i = 7; i > 0; i--) {
                    this.history[i].copyFrom(this.history[i - 1]);
                }
                this.history[0].setPolar(8192, this.currentCar.heading >> 16);
                this.camTarget.copyFrom(this.history[0]);
                // Sums the eight stored heading vectors so the camera angle follows the average
                // heading and turns smoothly.
                for (int i = 7; i > 0; i--) {
                    this.camTarget.add(this.history[i]);
                }
                this.camX = this.currentCar.position.x << 3;
                this.camY = this.currentCar.position.y << 3;
                // Angles use 256 steps per turn, as the & 0xff below shows; 64 is a quarter turn.
                this.camAngle = -this.camTarget.angle() + 64;
                if (this.cameraOffset != 0) {
                    this.camX -= this.cameraOffset * FixedMath.cos(this.camAngle);
                    this.camY -= this.cameraOffset * FixedMath.sin(this.camAngle);
                }
                break;
            case 2:
                for (int i = 0; i < this.cellCount; i++) {
                    this.sortedCells[i].copyFrom(this.pickupCells[i]);
                    this.sortedCells[i].subtractVector(this.currentCar.position);
                }
                Sorter.sortRange(this.sortedCells, 0, this.cellCount - 1);
                this.camTarget.copyFrom(this.sortedCells[0]);
                // The addition happens before the shift, so the camera sits at the chosen cell in
                // map coordinates.
                this.camX = this.camTarget.x + this.currentCar.position.x << 3;
                this.camY = this.camTarget.y + this.currentCar.position.y << 3;
                this.camAngle = -this.camTarget.angle() - 64;
                break;
            default:
                break;
        }
        this.camAngle &= 0xff;
        this.spriteCount = 0;
        for (int i = this.carCount - 1; i >= 0; i--) {
            // With flickerOthers set, other cars appear only on odd frames, while the player is
            // drawn every frame.
            if (!this.flickerOthers || i == this.playerIndex || (this.frameCount & 1) != 0) {
                this.currentCar = this.cars[i];
                this.spriteList[this.spriteCount].set(this.currentCar.spriteId, this.currentCar.position.x << 3,
                        this.currentCar.position.y << 3, 0,
                        (i + 1 & 0x7f) << 5 | (mode == 0 ? this.currentCar.airTime & 0xf : 0));
                if (i == this.playerIndex && mode == 0 && this.currentCar.speed > 131072 && (this.frameCount & 1) == 0) {
                    this.spriteList[this.spriteCount].flags |= 0x10;
                }
                if (this.useSpecialCam) {
                    // With the special camera, the overlay shows only when the car's heading is
                    // within -16..15 steps of the camera angle.
                    this.showOverlay = (this.camAngle - (this.currentCar.heading >> 16) + 16 & 0xff) >> 5 == 0;
                } else {
                    this.showOverlay = true;
                }
                if (this.showOverlay && this.currentCar.overlayType != 0 || this.currentCar.eventFlags == 1) {
                    int overlayId = this.pickupIds[this.currentCar.eventFlags == 1 ? 0 : this.currentCar.overlayType];
                    // After the pre-increment, spriteCount - 1 refers to the car sprite just set,
                    // so the overlay copies its position and owner bits; with eight cars and one
                    // overlay each the 16 sprites are enough.
                    this.spriteList[++this.spriteCount].setFrom(this.spriteList[this.spriteCount - 1], overlayId, 0);
                    if ((this.mapData.getTileInfo(overlayId) >> 12 & 1) != 0) {
                        this.spriteList[this.spriteCount].depth++;
                    } else {
                        this.spriteList[this.spriteCount].depth--;
                    }
                }
                this.spriteCount++;
            }
        }
        switch (this.eventTimer) {
            case -1:
                break;
            case 0:
                this.mapData.getSprite(this.cornerId).restart();
                break;
            default:
                this.mapData.setSpriteFrame(this.cornerId, 2);
                break;
        }
        for (int i = 0; i < this.carCount; i++) {
            this.currentCar = this.cars[i];
            if (this.useSpecialCam) {
                // Sixteen direction frames of 16 angle steps each, with + 8 rounding to the
                // nearest; with camAngle and heading both 64 the frame is 0. Without the special
                // camera, 192 is used in place of the camera angle.
                this.mapData.setSpriteFrame(this.currentCar.spriteId, (this.camAngle - (this.currentCar.heading >> 16) + 8 & 0xff) >> 4);
            } else {
                this.mapData.setSpriteFrame(this.currentCar.spriteId, (192 - (this.currentCar.heading >> 16) + 8 & 0xff) >> 4);
            }
        }
        this.mapData.drawScene(this.camX, this.camY, this.camAngle, this.spriteList, this.spriteCount,
                mode == 0 ? this.cars[this.playerIndex].airTime : 0);
        this.mapData.advanceActive();
        // Record which cars ended up on screen
        for (int i = this.spriteCount - 1; i >= 0; i--) {
            int owner;
            if ((owner = this.spriteList[i].flags >> 5 & 0x7f) > 0) {
                this.cars[owner - 1].onScreen = this.spriteList[i].visible;
            }
        }
    }
}
