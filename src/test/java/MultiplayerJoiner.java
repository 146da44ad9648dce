/**
 * The joining phone of MultiplayerTest, run in a second JVM (MicroEmulator holds one MIDlet per
 * JVM) with the registry port as its argument: joins, picks the car right of the first, readies,
 * drives its laps and prints its states and what it sees as "joiner ..." lines.
 */
public final class MultiplayerJoiner {
    public static void main(String[] args) throws Exception {
        GameScreen screen = GameHarness.boot("bluecove.stack", "emulator", "bluecove.emu.rmiRegistryPort", args[0]);
        new Thread(() -> watch(screen)).start();
        try {
            join();
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void join() throws Exception {
        MultiplayerTest.toMultiplayerMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(43, 60000);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(45, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(49, 3000);
        GameHarness.awaitState(39, 60000);
        GameHarness.drive(3, 150000);
        GameHarness.awaitState(33, 5000);
        // to the results, where the host may end the session before this press is over
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(6, 90000);
    }

    /**
     * Prints each state, the cars' owners on the slider and, in the results, the order and the
     * players' lap times. The joiner's race is only drawn (the host moves every car), so the lane
     * point that the autopilot heads for is looked up here as the host's engine does for a car
     * driven by keys.
     */
    private static void watch(GameScreen screen) {
        try {
            ScoreEntry[] players = (ScoreEntry[]) GameHarness.get(screen, "players");
            boolean told = false;
            for (int last = -1; ; Thread.sleep(10)) {
                int state = GameHarness.state();
                if (state != last) {
                    System.out.println("joiner state " + state + " cars " + players[0].value + " " + players[1].value);
                    last = state;
                }
                RaceController engine = (RaceController) GameHarness.get(screen, "engine");
                if (state == 39) {
                    Agent car = ((Agent[]) GameHarness.get(engine, "cars"))[GameHarness.intField(screen, "activePlayer")];
                    int sector = ((byte[]) GameHarness.get(engine, "sectorMap"))[(car.position.y >> 16 & 0x7f) << 7 | car.position.x >> 16 & 0x7f];
                    if (sector >= 0) {
                        car.targetIndex = ((byte[][]) GameHarness.get(engine, "laneSlots"))[car.lane][sector] & 0x7f;
                    }
                }
                if (state == 34 && !told && GameHarness.intField(screen, "listedFinishers") == 8) {
                    System.out.println("joiner results " + MultiplayerTest.results(engine));
                    told = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
