/*
 * Full-screen canvas base that applies full-screen mode when asked at construction or later, and
 * forwards vibration requests to the Display of the given MIDlet.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class FullScreenForm extends FullCn {
	private final Display display;

	public FullScreenForm(MIDlet midlet, boolean fullScreen) {
		if (fullScreen) {
			setFullScreenMode(true);
		}
		this.display = Display.getDisplay(midlet);
	}

	public final void setFullScreen(boolean fullScreen) {
		setFullScreenMode(fullScreen);
	}

	public final boolean vibrate(int duration) {
        return display.vibrate(duration);
	}
}
