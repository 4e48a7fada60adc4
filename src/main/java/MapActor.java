import javax.microedition.lcdui.Graphics;

public class MapActor extends Actor {
    public int slot;
    public int xPos, yPos, depth, depthSize, offsetX;
    public int[] bounds = new int[12];
    public int actionState, animIndex, facing, sortKey, stateBits;
    public int actorFlags, collisionFlags, typeIndex;
    public int actorValue, health;
    public byte entryIndex = -1;
    public int entryRef = -1;

    public MapActor(int slot) {
        this.slot = slot;
    }

    public void reset() {
        flags = 0;
        entryIndex = -1;
        entryRef = -1;
    }

    public void setup(int x, int y, int kind, int desc, int id) {
    }

    public void animate() {
    }

    public void updateAnim() {
    }

    public void updateEntry() {
    }

    public void draw(Graphics g) {
    }

    public void drawBehind(Graphics g) {
    }

    public void pushBy(int damage, boolean knock, int hitFlags, int fromFacing) {
    }

    public void chase() {
    }

    public void retreat() {
    }

    public void triggerSwitch(boolean hit, boolean quiet) {
    }

    public void stop() {
    }

    public void stopMotion() {
    }

    public void setAnimation(int anim) {
        animIndex = anim;
    }
}
