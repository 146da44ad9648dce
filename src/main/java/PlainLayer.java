/*
 * The single sky layer of the perspective renderers (layer type 1): a TileMap that takes one
 * record of a track's layer section. load reads the whole section (a count, then per layer a row
 * offset byte and a layer record) and keeps the record at index shownRecord, skipping the others.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlainLayer extends TileMap {

    private final int shownRecord;

    public PlainLayer(int tilesWide, int tilesHigh, int minCol, int minRow, int shownRecord, Image tiles, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers) {
        super(tilesWide, tilesHigh, minCol, minRow, tiles, defs, cacheTiles, animator, freshBuffers);
        this.shownRecord = shownRecord;
    }

    public final void load(DataInput in) throws IOException {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            in.readByte();
            if (i == shownRecord) {
                super.load(in);
            } else {
                TileLayer.skipData(in);
            }
        }
    }
}
