// Stand-in for the MMAPI (JSR-135) interface of the same name, which MicroEmulator
// lacks: only the member SoundPlayer calls exists.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
