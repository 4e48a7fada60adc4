public class Actor {
    public int kind;
    // The frames payload that cacheResource kind 3 prepared.
    public byte[] frames;
    public int tint;
    public int[] stats;
    // Bit 2 freezes the actor and bit 8 makes it active; MapActor gives the other bits.
    public int flags;

    public void setTint(int color) {
        tint = color;
    }

    public void reset() {
        flags = 0;
    }

    public void setStats(int[] stats) {
        this.stats = stats;
    }

    public void release() {
        frames = null;
        stats = null;
    }

    /**
     * Only bit 2 changes. Inactive freezes the actor and active unfreezes it; bit 8 and the rest
     * stay as they are.
     */
    public void setActive(boolean active) {
        if (active) {
            flags &= ~2;
        } else {
            flags |= 2;
        }
    }
}
