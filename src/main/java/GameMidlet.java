/*
 * The MIDlet: creates the GameScreen at the canvas size, shows it and runs its frames on a thread
 * of their own, 16 a second, while the screen is running; then the MIDlet ends. pauseApp pauses the
 * game as the screen does when it is hidden. destroyApp saves through the screen when the game
 * has not saved itself.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet implements Runnable {

    private static final long FRAME_MILLIS = 1000 / 16;

    private GameScreen screen = null;

    protected final void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            try {
                screen = new GameScreen(0, 0, this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(screen);
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
        screen.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null && screen.running) {
            screen.saveState();
        }
    }

    public final void run() {
        while (screen.running) {
            long next = System.currentTimeMillis() + FRAME_MILLIS;
            screen.run();
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        notifyDestroyed();
    }
}
