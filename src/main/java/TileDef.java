/*
 * Holds one looping frame animation unpacked from a 32-bit word plus an optional extra data int.
 * load splits the word into base frame, frame count, direction flag, frame duration and data bits
 * and rewinds the animation; advance steps it one tick at a time; getFrame returns the current
 * absolute frame. write and read store the same values as eight bytes.
 */
import java.io.DataInput;
import java.io.IOException;

public final class TileDef {

    protected int baseFrame = 0;
    protected int frameCount = 0;
    protected boolean pingPong = false;
    protected int frameDuration = 0;
    protected int data = 0;

    private int currentOffset = 0;
    private int ticksLeft = 0;
    private boolean running = true;

    public TileDef() {
        reset();
    }

    private TileDef(int packed, int extra) {
        load(packed, extra);
    }

    private void reset() {
        load(0, 0);
    }

    public final void restart() {
        if (!pingPong) {
            setOffset(0);
        } else {
            setOffset(frameCount);
        }
        running = true;
    }

    public final void setOffset(int offset) {
        currentOffset = offset;
        ticksLeft = 0;
    }

    /**
     * Bits 0-9 base frame, 10-14 frame count, 15 direction flag, 16-19 frame duration, 20-31 ORed
     * into data together with extra.
     */
    public final void load(int packed, int extra) {
        baseFrame = packed & 0x3FF;
        frameCount = (packed >> 10) & 0x1F;
        pingPong = ((packed >> 15) & 0x1) != 0;
        frameDuration = (packed >> 16) & 0xF;
        data = ((packed >> 20) & 0xFFF) | extra;

        if (!pingPong) {
            currentOffset = 0;
            ticksLeft = 0;
        } else {
            currentOffset = frameCount;
            ticksLeft = 0;
        }
        running = true;
    }

    /**
     * The packed word is written without data bits and data goes into the second int, so read ORs
     * zero with data and gets the same value back.
     */
    public final int write(byte[] buffer, int offset) {
        int packed = 0;
        packed |= (baseFrame & 0x3FF);
        packed |= (frameCount & 0x1F) << 10;
        if (pingPong) {
            packed |= 1 << 15;
        }
        packed |= (frameDuration & 0xF) << 16;
        ByteCodec.writeInt(buffer, offset, packed);
        ByteCodec.writeInt(buffer, offset + 4, data);
        return offset + 8;
    }

    public final int read(byte[] buffer, int offset) {
        load(ByteCodec.readInt(buffer, offset), ByteCodec.readInt(buffer, offset + 4));
        return offset + 8;
    }

    public final int getFrame() {
        return baseFrame + currentOffset;
    }

    /**
     * Each frame lasts frameDuration + 1 ticks, and the first call after a reset changes frame at
     * once. Without the flag, offsets run 0..frameCount and wrap to 0, so there are frameCount + 1
     * frames; with it they run down to 0 and jump back to frameCount. With a duration of 2, the
     * offset changes on calls 1, 4, 7 and so on.
     */
    public final int advance() {
        if (running) {
            ticksLeft--;
            if (ticksLeft < 0) {
                ticksLeft = frameDuration;
                if (!pingPong) {
                    if (currentOffset < frameCount) {
                        currentOffset++;
                    } else {
                        currentOffset = 0;
                    }
                } else if (currentOffset > 0) {
                    currentOffset--;
                } else {
                    currentOffset = frameCount;
                }
            }
        }
        return baseFrame + currentOffset;
    }

    /**
     * The count is an unsigned 16-bit value; each entry is one int, followed by a second int only
     * when hasExtendedData is set.
     */
    public static TileDef[] readArray(DataInput input, boolean hasExtendedData) throws IOException {
        int count = input.readUnsignedShort();
        TileDef[] defs = new TileDef[count];
        for (int i = 0; i < count; i++) {
            defs[i] = new TileDef(input.readInt(), hasExtendedData ? input.readInt() : 0);
        }
        return defs;
    }
}
