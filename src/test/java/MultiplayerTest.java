import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Play > Multiplayer between two copies of the game through the real Bluetooth classes on
 * BlueCove's emulator stack: this JVM hosts and holds the stack's registry, a second JVM runs
 * MultiplayerJoiner. Each picks a free car (a taken one is refused), the host picks the cup and
 * track, both race from their own keys, both see the same order and lap times, and the host's
 * results end the session for both.
 */
public class MultiplayerTest {
    private final List<String> lines = new ArrayList<String>();

    /** From the first screens (language choice on a first run) to Play > Multiplayer. */
    static void toMultiplayerMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameHarness.state() != 18 && GameHarness.state() != 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameHarness.state() == 18) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.awaitState(6, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(7, 3000);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(38, 3000);
    }

    static String freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return String.valueOf(socket.getLocalPort());
    }

    /** The finishing order, then the lap times of the two players' cars. */
    static String results(RaceController engine) {
        StringBuffer all = new StringBuffer();
        for (int place = 0; place < 8; place++) {
            all.append(engine.getRankedCar(place)).append(' ');
        }
        for (int car = 0; car < 2; car++) {
            for (int lap = 0; lap < 3; lap++) {
                all.append(engine.getLapTime(car, lap)).append(' ');
            }
        }
        return all.toString().trim();
    }

    private String awaitLine(String start, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            for (int seen = 0; System.currentTimeMillis() < end; lines.wait(100)) {
                for (; seen < lines.size(); seen++) {
                    if (lines.get(seen).startsWith(start)) {
                        return lines.get(seen);
                    }
                }
            }
            throw new AssertionError("no '" + start + "' from the joiner in " + lines);
        }
    }

    @Test
    public void twoCopiesRaceAndTheHostsResultsEndTheSession() throws Exception {
        String port = freePort();
        GameScreen screen = GameHarness.boot("bluecove.stack", "emulator", "bluecove.emu.rmiRegistry", "true",
                "bluecove.emu.rmiRegistryPort", port);
        toMultiplayerMenu();
        Process joiner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "MultiplayerJoiner", port).redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(joiner.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = output.readLine()) != null; ) {
                        if (!line.startsWith("\t") && line.indexOf("sound") < 0) {
                            synchronized (lines) {
                                lines.add(line);
                                lines.notifyAll();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.start();
            awaitLine("joiner state 41", 30000);
            // Host: the search finds the joiner's service and connects
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(42, 3000);
            GameHarness.awaitState(44, 40000);
            AudioSequencer host = (AudioSequencer) GameHarness.get(screen, "bluetoothHost");
            assertEquals(1, host.getServiceCount());
            assertEquals(1, GameHarness.intField(screen, "playerCount"));

            // the joiner takes car 1; the host's slider marks it and refuses it, car 0 is free
            awaitLine("joiner state 45", 20000);
            ScoreEntry[] players = (ScoreEntry[]) GameHarness.get(screen, "players");
            assertEquals(1, players[1].value);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(44, GameHarness.state());
            GameHarness.press(GameHarness.LEFT);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(9, 3000);
            awaitLine("joiner state 49", 5000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(10, 3000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(32, 10000);
            // the joiner's slider has the host's car 0 marked too
            awaitLine("joiner state 32 cars 0 1", 10000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(40, 3000);
            awaitLine("joiner state 39", 5000);

            RaceController engine = (RaceController) GameHarness.get(screen, "engine");
            Agent[] cars = (Agent[]) GameHarness.get(engine, "cars");
            int joinerX = cars[1].position.x, joinerY = cars[1].position.y;
            GameHarness.drive(3, 150000);
            assertEquals("host's laps", 3, cars[0].laps);
            assertTrue("joiner's car moved", cars[1].position.x != joinerX || cars[1].position.y != joinerY);
            GameHarness.awaitState(33, 3000);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(34, 3000);
            String seen = awaitLine("joiner results ", 90000).substring(15);
            long end = System.currentTimeMillis() + 10000;
            while (GameHarness.intField(screen, "listedFinishers") < 8 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(seen, results(engine));
            GameHarness.press(GameHarness.FIRE);
            GameHarness.awaitState(6, 5000);
            awaitLine("joiner state 6", 5000);
            int exit = joiner.waitFor();
            reader.join(5000);
            assertEquals(lines.toString(), 0, exit);
        } finally {
            joiner.destroy();
        }
    }
}
