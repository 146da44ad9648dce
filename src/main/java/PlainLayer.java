/*
 * The single sky layer of the perspective renderers (layer type 1): a TileMap that takes one
 * record of a track's layer section. load reads the whole section (a count, then per layer a row
 * offset byte and a layer record) and keeps record 0, the sky that layer 0 of the other layer
 * types shows, skipping the others. The int LevelFactory passes after the map size is taken and
 * not used: nothing in the code gives it a meaning.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlainLayer extends TileMap {

    public PlainLayer(int tilesWide, int tilesHigh, int pixelWidth, int pixelHeight, int unused, Image tileImage, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers) {
        super(tilesWide, tilesHigh, pixelWidth, pixelHeight, tileImage, defs, cacheTiles, animator, freshBuffers);
    }

    public final void load(DataInput in) throws IOException {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            in.readByte();
            if (i == 0) {
                super.load(in);
            } else {
                TileLayer.skipData(in);
            }
        }
    }
}
