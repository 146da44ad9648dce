/*
 * Stream helpers for track files. skipData passes over a track's layer section: an unsigned byte
 * count, then per layer a row offset byte and one layer record as TileLayer.load reads it.
 */
import java.io.DataInput;
import java.io.IOException;

public final class StreamUtil {

    private StreamUtil() {
    }

    public static void skipData(DataInput in) throws IOException {
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            in.readByte();
            TileLayer.skipData(in);
        }
    }
}
