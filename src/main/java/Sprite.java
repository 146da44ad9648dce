/*
 * One entry of a renderer's draw list: a sprite definition index with a position, a depth to sort
 * by, flag bits, and the map cell it was found in. set copies all values; setFrame takes the depth
 * from the squared whole-pixel distance of x, y to the viewer at 0, 0. Sorter orders entries by
 * depth, nearest first.
 */
public final class Sprite implements Rankable {

    public int frame;
    public int x;
    public int y;
    public int depth;
    public int flags;
    public int cellX;
    public int cellY;
    public boolean visible;

    public final void set(int frame, int x, int y, int depth, int flags) {
        this.frame = frame;
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.flags = flags;
    }

    public final void setFrame(int frame, int x, int y, int flags) {
        set(frame, x, y, (x >> 16) * (x >> 16) + (y >> 16) * (y >> 16), flags);
    }

    public final void copyFrom(Sprite other) {
        set(other.frame, other.x, other.y, other.depth, other.flags);
    }

    /**
     * Takes the position and depth of another entry with a frame and flags of its own.
     */
    public final void setFrom(Sprite other, int frame, int flags) {
        set(frame, other.x, other.y, other.depth, flags);
    }

    public final int rank(Object other) {
        return depth - ((Sprite) other).depth;
    }
}
