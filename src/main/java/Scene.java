/*
 * A container of SizedDrawable children, painted in the order they were added and offset by the
 * scene's own position. Slots can be hidden without being removed; add returns the slot of a
 * child and adds none twice. hitTest finds the topmost child under a point: sprites by their hit
 * box, menus through pointerPressed, nested scenes recursively.
 */
import javax.microedition.lcdui.Graphics;

public class Scene implements SizedDrawable {

    private final SizedDrawable[] children;
    private final boolean[] hidden;
    private int childCount = 0;

    protected int innerWidth;
    protected int height;
    protected int marginLeft = 0;
    protected int marginTop = 0;

    public Scene(int capacity) {
        this(0, 0, capacity);
    }

    public Scene(int width, int height, int capacity) {
        children = new SizedDrawable[capacity];
        hidden = new boolean[capacity];
        setSize(width, height);
    }

    public final void setSize(int width, int height) {
        innerWidth = width;
        this.height = height;
    }

    public final int add(SizedDrawable child) {
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i] == child) {
                return i;
            }
        }
        children[childCount] = child;
        hidden[childCount] = false;
        return childCount++;
    }

    public final void remove(SizedDrawable child) {
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i] == child) {
                childCount--;
                for (int j = i; j < childCount; j++) {
                    children[j] = children[j + 1];
                    hidden[j] = hidden[j + 1];
                }
                children[childCount] = null;
                return;
            }
        }
    }

    /**
     * With deep set, nested scenes are searched too.
     */
    public final boolean contains(SizedDrawable child, boolean deep) {
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i] == child || deep && children[i] instanceof Scene && ((Scene) children[i]).contains(child, true)) {
                return true;
            }
        }
        return false;
    }

    public final void clear() {
        while (childCount > 0) {
            children[--childCount] = null;
        }
    }

    public final void setSlotVisible(int slot, boolean visible) {
        hidden[slot] = !visible;
    }

    public final int getWidth() {
        return innerWidth;
    }

    // Anchor bits as in TileLayer.setPosition: 0x04/0x01/0x08 horizontal, 0x10/0x02/0x20 vertical.
    public final SizedDrawable setPosition(int x, int y, int anchor) {
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= innerWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= innerWidth;
            }
        }
        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
        }
        marginLeft = x;
        marginTop = y;
        return this;
    }

    /**
     * With press set, a menu under the point also acts on the touch.
     */
    public final SizedDrawable hitTest(int x, int y, boolean press) {
        x -= marginLeft;
        y -= marginTop;
        for (int i = childCount - 1; i >= 0; i--) {
            SizedDrawable child = children[i];
            if (hidden[i]) {
                continue;
            }
            if (child instanceof Sprite2) {
                if (((Sprite2) child).contains(x, y)) {
                    return child;
                }
            } else if (child instanceof ScrollList) {
                if (((ScrollList) child).pointerPressed(x, y, press)) {
                    return child;
                }
            } else if (child instanceof Scene) {
                SizedDrawable hit = ((Scene) child).hitTest(x, y, press);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    public void paint(Graphics g, int x, int y) {
        x += marginLeft;
        y += marginTop;
        for (int i = 0; i < childCount; i++) {
            if (!hidden[i]) {
                children[i].paint(g, x, y);
            }
        }
    }
}
