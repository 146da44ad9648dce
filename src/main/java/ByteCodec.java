/**
 * Big-endian byte encoding utilities.
 */
public final class ByteCodec
{
    /**
     * Only static helpers, so no instances are made.
     */
    private ByteCodec() { }

    // write int as 4 bytes big-endian at offset
    public static byte[] writeInt(byte[] data, int offset, int value)
    {
        // These helpers return the array, not the next offset, so callers add 4, 2 or the element
        // count themselves.
        data[offset++] = (byte)(value >>> 24);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>> 8);
        data[offset] = (byte)value;
        return data;
    }

    // read int from 4 bytes big-endian
    public static int readInt(byte[] data, int offset)
    {
        // Masking each byte with 0xff stops sign extension. Without it a byte of 0xFF would fill
        // the upper bits with ones.
        return ((data[offset++] & 0xff) << 24)
             | ((data[offset++] & 0xff) << 16)
             | ((data[offset++] & 0xff) << 8)
             |  (data[offset] & 0xff);
    }

    // write short (lower 16 bits) as 2 bytes
    public static byte[] writeShort(byte[] data, int offset, int value)
    {
        data[offset++] = (byte)(value >>> 8);
        data[offset] = (byte)value;
        return data;
    }

    // read unsigned 16-bit value from 2 bytes
    public static int readShort(byte[] data, int offset)
    {
        // The result is unsigned: bytes 0xFF 0xFE read as 65534. readShorts reads the same bytes
        // as -2.
        return ((data[offset++] & 0xff) << 8)
             | (data[offset] & 0xff);
    }

    // write single boolean
    public static void writeBoolean(byte[] data, int offset, boolean value)
    {
        // Stored as 1 or 0. Reading treats any nonzero byte as true.
        data[offset] = (byte)(value ? 1 : 0);
    }

    // read single boolean
    public static boolean readBoolean(byte[] data, int offset)
    {
        return data[offset] != 0;
    }

    // write boolean array
    public static byte[] writeBooleans(byte[] data, int offset,
            boolean[] values, int count)
    {
        for (int i = 0; i < count; i++)
        {
            data[offset++] = (byte)(values[i] ? 1 : 0);
        }
        return data;
    }

    // read boolean array
    public static byte[] readBooleans(byte[] data, int offset,
            boolean[] values, int count)
    {
        for (int i = 0; i < count; i++)
        {
            values[i] = data[offset++] != 0;
        }
        return data;
    }

    // write short array
    public static byte[] writeShorts(byte[] data, int offset,
            int[] values, int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Only the low 16 bits of each value are kept.
            int v = values[i];
            data[offset++] = (byte)(v >>> 8);
            data[offset++] = (byte)v;
        }
        return data;
    }

    // read short array (sign-extended)
    public static byte[] readShorts(byte[] data, int offset,
            int[] values, int count)
    {
        for (int i = 0; i < count; i++)
        {
            // The (short) cast restores the sign of values that writeShorts stored as negative.
            values[i] = (short)((data[offset++] & 0xff) << 8
                                |  (data[offset++] & 0xff));
        }
        return data;
    }

    // write 2D byte grid (lower 8 bits)
    public static byte[] writeByteGrid(byte[] data, int offset,
            int[][] grid, int rows, int cols)
    {
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                data[offset++] = (byte)grid[y][x];
            }
        }
        return data;
    }

    // read 2D byte grid (signed bytes into int[][])
    public static byte[] readByteGrid(byte[] data, int offset,
            int[][] grid, int rows, int cols)
    {
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < cols; x++)
            {
                // Bytes are read signed, so a stored 200 comes back as -56.
                grid[y][x] = data[offset++];
            }
        }
        return data;
    }
}
