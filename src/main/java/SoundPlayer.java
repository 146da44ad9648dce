/*
 * Plays MIDI music through a single shared MMAPI player and drives short per-channel volume bursts
 * and temporary tempo changes. play loads the resource, retrying once, and starts it; resume and
 * stop control the same player. update must be called regularly: it restarts looping music that has
 * stopped, counts down channel timers and silences a channel when its timer expires, and ends a
 * tempo change. setOptions turns music and effects on or off.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;

public final class SoundPlayer {

    private static SoundPlayer instance = null;

    private InputStream midiStream = null;
    private Player player = null;
    private MIDIControl midiControl = null;
    private boolean looping;
    private boolean playing = false;
    /**
     * Per-channel countdowns for the eight channels triggerChannel can raise; update silences a
     * channel when its counter reaches zero.
     */
    private final int[] channelTimers = new int[8];
    /**
     * Ticks left before update resets the tempo to normal; zero means no change is pending.
     */
    private int tempoTicks = 0;

    private boolean musicEnabled = true;
    private boolean effectsEnabled = true;

    private String currentResource = null;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public final void setOptions(boolean music, boolean effects) {
        musicEnabled = music;
        effectsEnabled = effects;
        if (!musicEnabled) {
            stop(true);
        }
    }

    /**
     * Any existing player and stream are released first. On failure everything is released and a
     * garbage collection is requested before the caller retries.
     */
    private synchronized boolean loadMidi(String resource) {
        boolean loaded = false;
        if (player != null || midiStream != null) {
            stop(true);
        }
        if (musicEnabled) {
            currentResource = resource;
            try {
                midiStream = getClass().getResourceAsStream(resource);
                player = Manager.createPlayer(midiStream, "audio/midi");
                player.prefetch();
                loaded = true;
            } catch (Exception e) {
                stop(true);
                System.gc();
            }
            if (player != null) {
                try {
                    midiControl = (MIDIControl) ((Controllable) player).getControl("MIDIControl");
                } catch (Throwable t) {
                }
            }
        }
        return loaded;
    }

    public final synchronized boolean play(String resource, boolean allowResume) {
        if (player != null && allowResume && resource.equals(currentResource)) {
            return resume();
        }
        // A failed first load has already freed the player and run System.gc(), so the second
        // attempt has more memory to work with.
        if (!loadMidi(resource) && !loadMidi(resource)) {
            return false;
        }
        return startPlayer(true, allowResume);
    }

    private synchronized boolean startPlayer(boolean seekToStart, boolean loop) {
        looping = loop;
        if (musicEnabled && player != null) {
            // Only looping music sets playing, so update restarts only looping tracks.
            playing = loop;
            if (seekToStart) {
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                } catch (Exception e) {
                }
                try {
                    player.setMediaTime(0L);
                } catch (Exception e) {
                }
            }
            try {
                if (player.getState() != Player.STARTED) {
                    if (loop) {
                        // A loop count of -1 repeats without end.
                        player.setLoopCount(-1);
                    }
                    player.start();
                }
                return true;
            } catch (Exception e) {
                stop(true);
            }
        }
        return false;
    }

    /**
     * Returns true when there is nothing to resume: music disabled, not looping, or nothing
     * loaded. A closed or missing player is reloaded through play.
     */
    public final synchronized boolean resume() {
        if (!musicEnabled || !looping || currentResource == null) {
            return true;
        }
        playing = true;
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                player.start();
                return true;
            }
            return play(currentResource, true);
        } catch (Exception e) {
            stop(true);
            return false;
        }
    }

    /**
     * release = false only stops the player, so it can be restarted; true also closes it and drops
     * the reference.
     */
    public final synchronized void stop(boolean release) {
        if (midiStream != null) {
            try {
                midiStream.close();
            } catch (Exception e) {
            }
            midiStream = null;
        }
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            if (release) {
                try {
                    player.close();
                } catch (Exception e) {
                }
                player = null;
            }
        }
    }

    public final synchronized void update() {
        if (!musicEnabled) {
            return;
        }
        if (playing) {
            if (player == null || player.getState() != Player.STARTED) {
                resume();
            }
            playing = true;
        }
        if (effectsEnabled) {
            for (int i = 0; i < 8; i++) {
                // The counter is compared before it is decremented; after triggerChannel(2, 3, v)
                // the channel is silenced on the fourth tick and the counter then stays below
                // zero.
                if (channelTimers[i]-- == 0) {
                    applyChannelVolume(i, 0);
                }
            }
        }
        // Counts down a pending tempo change and sets the rate back to 100000 on the tick it
        // reaches zero.
        if (tempoTicks > 0 && --tempoTicks == 0) {
            setTempo(100000, 0);
        }
    }

    public final void triggerChannel(int channel, int duration, int volume) {
        if (musicEnabled && effectsEnabled) {
            // Volume is set only when the channel is idle; a repeated trigger on an active channel
            // just extends its timer.
            if (channelTimers[channel] <= 0) {
                applyChannelVolume(channel, volume);
            }
            channelTimers[channel] = duration;
        }
    }

    /**
     * A short burst on channel 1, which the game's other sounds leave free.
     */
    public final void playClick() {
        triggerChannel(1, 2, 127);
    }

    private void applyChannelVolume(int channel, int volume) {
        if (midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
        }
    }

    public final void setTempo(int tempo, int duration) {
        try {
            if (player == null) {
                return;
            }
            // RateControl rates are in thousandths of a percent, so 100000 is normal speed. If the
            // granted rate is already normal no countdown starts; otherwise duration ticks
            // pass before update restores it.
            if (((RateControl) ((Controllable) player).getControl("RateControl")).setRate(tempo) == 100000) {
                return;
            }
            tempoTicks = duration;
        } catch (Throwable t) {
        }
    }
}
