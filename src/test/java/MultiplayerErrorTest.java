import org.junit.Test;

/**
 * Play > Multiplayer with no Bluetooth registry to reach (a port where none listens): Host and
 * Join each show the Bluetooth error screen, which leads back to the menu; Help shows its page.
 */
public class MultiplayerErrorTest {
    private static void choose(int downs, int state) throws Exception {
        for (int i = 0; i < downs; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(state, 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(38, 3000);
    }

    @Test
    public void hostAndJoinWithoutARegistryShowTheBluetoothError() throws Exception {
        GameHarness.boot("bluecove.stack", "emulator", "bluecove.emu.rmiRegistryPort", MultiplayerTest.freePort());
        MultiplayerTest.toMultiplayerMenu();
        choose(1, 46);
        choose(0, 46);
        choose(2, 48);
    }
}
