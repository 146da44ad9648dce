/*
 * Keeps the current input as a bit mask and records or replays it one byte per frame. setKey maps
 * a Canvas game action, or failing that a numeric key code, to one bit and sets or clears it.
 * writeNext stores the current flags at a cursor and readNext replaces flags from it. Both advance
 * the same cursor, so rewind is needed between recording and replaying. writeTo and readFrom save
 * the cursor together with the whole buffer.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Input flag bitfield with a byte buffer for recording and replaying it.
 */
public final class FlagBuffer
{
    public int flags;
    private final int capacity;
    private final byte[] buffer;
    private int position = 0;

    public FlagBuffer()
    {
        // With capacity 0, writeNext only returns flags and readNext returns 0 without changing
        // flags.
        this(0);
    }

    public FlagBuffer(int capacity)
    {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
    }

    public final boolean isPressed(int flag)
    {
        if ((flags & flag) == 0)
            return false;
        return true;
    }

    public final void rewind()
    {
        position = 0;
    }

    public final int writeNext()
    {
        // Only the low seven bits are stored, which covers LEFT through GAME_B.
        if (position < capacity)
            return buffer[position++] = (byte)(flags & 0x7f);
        return flags;
    }

    public final int readNext()
    {
        // Replay overwrites the live flags. Past the end it returns 0 and leaves flags unchanged.
        if (position < capacity)
            return flags = buffer[position++] & 0xff;
        return 0;
    }

    public final void clear()
    {
        flags = 0;
    }

    public final int writeTo(byte[] output, int offset)
    {
        // Writes 2 + capacity bytes: the cursor, then the whole buffer.
        ByteCodec.writeShort(output, offset, position);
        offset += 2;
        System.arraycopy(buffer, 0, output, offset, buffer.length);
        offset += buffer.length;
        return offset;
    }

    public final int readFrom(byte[] input, int offset)
    {
        // Expects a record of the same capacity as this buffer.
        position = ByteCodec.readShort(input, offset);
        offset += 2;
        System.arraycopy(input, offset, buffer, 0, buffer.length);
        offset += buffer.length;
        return offset;
    }

    public final boolean setKey(int action, int keyCode, boolean pressed)
    {
        int bit = 0;

        // The game action is tried first, and the key code is checked only when no action matches.
        switch (action)
        {
        case Canvas.UP:
            bit = 0x04;
            break;
        case Canvas.LEFT:
            bit = 0x01;
            break;
        case Canvas.RIGHT:
            bit = 0x02;
            break;
        case Canvas.DOWN:
            bit = 0x08;
            break;
        case Canvas.FIRE:
            bit = 0x10;
            break;
        case Canvas.GAME_A:
            bit = 0x20;
            break;
        case Canvas.GAME_B:
            bit = 0x40;
            break;
        case Canvas.GAME_C:
            bit = 0x80;
            break;
        case Canvas.GAME_D:
            bit = 0x100;
            break;
        default:
            // No game action matched: map by key code instead
            switch (keyCode)
            {
            case Canvas.KEY_POUND:
                bit = 0x100;
                break;
            case Canvas.KEY_STAR:
                bit = 0x80;
                break;
            case Canvas.KEY_NUM1:
                bit = 0x20;
                break;
            case Canvas.KEY_NUM2:
                bit = 0x04;
                break;
            case Canvas.KEY_NUM3:
                bit = 0x40;
                break;
            case Canvas.KEY_NUM4:
                bit = 0x01;
                break;
            case Canvas.KEY_NUM5:
                bit = 0x10;
                break;
            case Canvas.KEY_NUM6:
                bit = 0x02;
                break;
            case Canvas.KEY_NUM8:
                bit = 0x08;
                break;
            default:
                // An unmapped key returns false and leaves flags unchanged.
                return false;
            }
            break;
        }

        if (pressed)
            flags |= bit;
        else
            flags &= ~bit;

        return true;
    }
}
