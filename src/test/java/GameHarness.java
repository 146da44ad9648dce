import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless device inside the test JVM (one boot per
 * JVM: surefire forks a JVM per test class) and drives it as a player would: keys held for a few
 * frames, taps, and a look at GameScreen's state between frames.
 */
public final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int GAME_A = '1', GAME_B = '3', GAME_D = '#';

    private static GameScreen screen;

    /** Starts the MIDlet once; app properties are passed as system properties, as README's -D. */
    static GameScreen boot(String... properties) throws Exception {
        if (screen == null) {
            for (int i = 0; i + 1 < properties.length; i += 2) {
                System.setProperty(properties[i], properties[i + 1]);
            }
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while (screen == null && System.currentTimeMillis() < end) {
                DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
                if (display != null && display.getCurrent() instanceof GameScreen) {
                    screen = (GameScreen) display.getCurrent();
                } else {
                    Thread.sleep(50);
                }
            }
        }
        return screen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key for three frames, then lets go for two. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(190);
        display().keyReleased(keyCode);
        Thread.sleep(130);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(130);
        display().pointerReleased(x, y);
        Thread.sleep(190);
    }

    /**
     * Drives the player's car as a player would, with the arrow keys: throttle held, steering
     * towards the lane point the car heads for, until the car has done its laps or the time is up.
     */
    static void drive(int laps, long millis) throws Exception {
        RaceController engine = (RaceController) get(screen, "engine");
        Agent car = ((Agent[]) get(engine, "cars"))[intField(screen, "activePlayer")];
        Vector2[][] lanes = (Vector2[][]) get(engine, "lanePoints");
        long end = System.currentTimeMillis() + millis;
        int steering = 0;
        display().keyPressed(UP);
        while (car.laps < laps && System.currentTimeMillis() < end) {
            int wanted = 0;
            if (car.targetIndex >= 0) {
                Vector2 target = lanes[car.lane][car.targetIndex];
                double angle = Math.atan2(target.y - car.position.y, target.x - car.position.x) * 128 / Math.PI;
                int diff = ((int) angle - (car.heading >> 16)) & 255;
                wanted = diff > 6 && diff < 128 ? RIGHT : diff >= 128 && diff < 250 ? LEFT : 0;
            }
            if (wanted != steering) {
                if (steering != 0) {
                    display().keyReleased(steering);
                }
                if (wanted != 0) {
                    display().keyPressed(wanted);
                }
                steering = wanted;
            }
            Thread.sleep(15);
        }
        if (steering != 0) {
            display().keyReleased(steering);
        }
        display().keyReleased(UP);
    }

    /** From a first start through the language choice to the main menu. */
    static GameScreen toMainMenu(String... properties) throws Exception {
        boot(properties);
        awaitState(18, 20000);
        press(FIRE);
        awaitState(6, 3000);
        return screen;
    }

    /** Main menu > Play > the mode's entry > the car on the slider's first cell; a cup. */
    static void choose(int mode, int cup) throws Exception {
        press(FIRE);
        awaitState(7, 3000);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(8, 3000);
        press(FIRE);
        awaitState(9, 3000);
        for (int i = 0; i < cup; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Loading screen to race: select starts it, the car does its three laps. */
    static RaceController race(int raceState) throws Exception {
        awaitState(32, 8000);
        press(FIRE);
        awaitState(raceState, 3000);
        drive(3, 120000);
        awaitState(33, 3000);
        return (RaceController) get(screen, "engine");
    }

    /** Lap times, then the finishing order, select ending the race for the cars still running. */
    static void results() throws Exception {
        press(FIRE);
        awaitState(34, 3000);
        if (intField(screen, "listedFinishers") < 8) {
            press(FIRE);
        }
        long end = System.currentTimeMillis() + 5000;
        while (intField(screen, "listedFinishers") < 8 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (state() == 34) {
            press(FIRE);
        }
    }

    /** Play > Race on the first car, cup and track, driven to the end and its finishing order. */
    static void singleRace() throws Exception {
        choose(0, 0);
        awaitState(10, 3000);
        press(FIRE);
        RaceController engine = race(27);
        if (engine.getCarStat(2, 0) != 3) {
            throw new AssertionError("laps " + engine.getCarStat(2, 0));
        }
        results();
        awaitState(6, 3000);
        if (intField(screen, "listedFinishers") != 8) {
            throw new AssertionError("places " + intField(screen, "listedFinishers"));
        }
    }

    static Object get(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static int intField(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static int state() throws Exception {
        return intField(screen, "stateId");
    }

    /** Waits until GameScreen reaches the state, failing with the state it is in. */
    static void awaitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted + ", last error " + get(screen, "lastError"));
            }
            Thread.sleep(20);
        }
    }
}
