/**
 * Holds a fixed array of TileDef animations and a list of the indices currently animating.
 * activate and deactivate maintain that list without duplicates and keep its order, advanceActive
 * steps only the listed animations, and updateAnimations restarts all of them.
 */
public class Group {

    protected final TileDef[] animations;
    protected final int count;
    protected int activeCount = 0;
    protected final int[] activeIndices;

    public Group(TileDef[] animations) {
        this.animations = animations;
        count = animations.length;
        activeIndices = new int[count];
    }

    protected final void clearActive() {
        activeCount = 0;
    }

    public void updateAnimations() {
        for (int i = count - 1; i >= 0; i--) {
            animations[i].restart();
        }
    }

    /**
     * Animations with no frames are ignored, and an index already listed is not added again; each
     * index appears at most once, so the list never grows past count.
     */
    public final void activate(int index) {
        if (animations[index].frameCount > 0) {
            for (int i = activeCount - 1; i >= 0; i--) {
                if (activeIndices[i] == index) {
                    return;
                }
            }
            activeIndices[activeCount++] = index;
        }
    }

    /**
     * Removes the index and shifts later entries down, so the order of the remaining entries is
     * kept.
     */
    public final void deactivate(int index) {
        int found = -1;
        for (int i = activeCount - 1; i >= 0; i--) {
            if (activeIndices[i] == index) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            activeCount--;
            for (int i = found; i < activeCount; i++) {
                activeIndices[i] = activeIndices[i + 1];
            }
        }
    }

    public void advanceActive() {
        for (int i = activeCount - 1; i >= 0; i--) {
            animations[activeIndices[i]].advance();
        }
    }
}
