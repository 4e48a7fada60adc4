import javax.microedition.lcdui.Graphics;

/**
 * An actor on the tile map. Kind 0 is the player, kind 1 walks toward it, and kind 2 comes from
 * groupTable.
 */
public class MapActor extends Actor {
    // Facings: 0 right, 1 left, 2 up, 3 down.
    private static final int[] STEP_X = {1, -1, 0, 0};
    private static final int[] STEP_Y = {0, 0, -1, 1};
    public static final int ATTACK_FRAMES = 6;
    public static final int HURT_FRAMES = 30;
    public static final int DYING_FRAMES = 30;
    // How near (8.8) an enemy comes: close enough to touch, far enough to be hit.
    public static final int TOUCH = 8 << 8;

    public int slot;
    // Positions and bounds are 8.8 fixed point. Bounds 0-3 are the body box and 8-11 the attack
    // or contact box, both relative to the position at the actor's feet.
    public int xPos, yPos, depth, depthSize, offsetX;
    public int[] bounds = new int[12];
    // Action states: 0 standing, 1 walking, 2 attacking, 7 dying.
    public int actionState, animIndex, animBase, facing, sortKey, stateBits;
    public int actorFlags, collisionFlags, typeIndex;
    public int actorValue, health;
    public int timer, hurtTimer, lastExit = -1;
    public byte entryIndex = -1;
    public int entryRef = -1;

    public MapActor(int slot) {
        this.slot = slot;
    }

    public void reset() {
        updateEntry();
        actionState = 0;
        timer = 0;
        hurtTimer = 0;
        lastExit = -1;
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = 0;
        }
    }

    /**
     * x and y are 8.8; a player set up at 0,0 is placed by placeAtEntrance.
     */
    public void setup(int x, int y, int kind, int desc, int id) {
        reset();
        int resource;
        if (kind == 1) {
            // animTable row: resource, speed type, collision flags, start value, actor flags,
            // unused, chained kind, first animation.
            int row = desc * 9;
            resource = GameController.animTable[row];
            typeIndex = GameController.animTable[row + 1];
            collisionFlags = GameController.animTable[row + 2];
            actorValue = GameController.animTable[row + 3];
            actorFlags = GameController.animTable[row + 4];
            animBase = GameController.animTable[row + 7];
        } else if (kind == 2) {
            // groupTable row: resource, collision flags, actor flags, animation.
            int row = desc * 6;
            resource = GameController.groupTable[row];
            collisionFlags = GameController.groupTable[row + 1];
            actorFlags = GameController.groupTable[row + 2];
            animBase = GameController.groupTable[row + 3];
            typeIndex = 0;
        } else {
            resource = 0;
            typeIndex = desc;
            collisionFlags = 0;
            actorFlags = 0;
            animBase = 0;
            actorValue = GameController.saveData[2];
            health = 3 + GameController.saveData[4];
            GameController.saveData[3] = (byte) health;
        }
        GameController.initActor(kind, slot, GameController.resourceHandles[resource]);
        // actorTypeTable: half width, height and depth size of each kind.
        int half = GameController.actorTypeTable[kind * 3] << 8;
        bounds[0] = -half;
        bounds[1] = -GameController.actorTypeTable[kind * 3 + 1] << 8;
        bounds[2] = half;
        bounds[3] = 0;
        depthSize = GameController.actorTypeTable[kind * 3 + 2];
        // Other kinds use the body box as their contact box; the player's stays zero until it
        // attacks.
        if (kind != 0) {
            for (int i = 0; i < 4; i++) {
                bounds[8 + i] = bounds[i];
            }
        }
        xPos = x;
        yPos = y;
        depth = 0;
        entryRef = id;
        facing = 3;
        flags = 8;
        if (kind == 0 && x == 0 && y == 0) {
            placeAtEntrance();
        }
        animIndex = animBase + (kind == 2 ? 0 : facing);
        sortKey = yPos >> 8;
    }

    private void placeAtEntrance() {
        // The player stands in the exit that leads back to the map just left, or else in the
        // middle of the map's first view area.
        int from = GameController.getVarValue(15), area = -1, exit = -1;
        for (int i = 0, r = 0; i < TileMapScreen.regionCount; i++, r += 5) {
            // The top three bits (57344) give the type: 0 is a view area, 16384 an exit whose low
            // 9 bits name its map.
            int type = TileMapScreen.regions[r] & 57344;
            if (type == 0 && area == -1) {
                area = r;
            } else if (type == 16384 && (TileMapScreen.regions[r] & 511) == from) {
                // Remembered so the player does not leave again through the exit it arrives in.
                exit = r;
                lastExit = i;
            }
        }
        int r = exit != -1 ? exit : area;
        if (r != -1) {
            // One shift halves the sum into 8.8: x values 32 and 64 give 48 << 8.
            xPos = (TileMapScreen.regions[r + 1] + TileMapScreen.regions[r + 3]) << 7;
            yPos = (TileMapScreen.regions[r + 2] + TileMapScreen.regions[r + 4]) << 7;
        }
    }

    public void animate() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (kind == 0) {
            animatePlayer();
        } else if (kind == 1 && (flags & 2) == 0) {
            flags &= ~2048;
            walkToward(GameController.player);
        }
    }

    private void animatePlayer() {
        if (actionState == 7) {
            // The try ends: a life brings the same map back, otherwise the game is over.
            if (--timer <= 0) {
                if (GameController.saveData[7] > 0) {
                    GameController.saveData[7]--;
                    GameController.state = 10;
                } else {
                    GameController.state = 6;
                }
            }
            return;
        }
        if ((flags & 2) != 0) {
            return;
        }
        int keys = TileMapScreen.keyState;
        if (timer > 0) {
            // When an attack's timer runs out, the attack box is cleared.
            if (--timer == 0) {
                stopMotion();
            }
            return;
        }
        if ((keys & 1) != 0) {
            // The attack box stands in front of the player for a few frames.
            actionState = 2;
            timer = ATTACK_FRAMES;
            flags &= ~2048;
            // Reach is the body width plus 4 pixels: a 12-pixel body's box moves 16 pixels, 4
            // clear of the front.
            int reach = (bounds[2] - bounds[0]) + (4 << 8);
            bounds[8] = bounds[0] + STEP_X[facing] * reach;
            bounds[9] = bounds[1] + STEP_Y[facing] * reach;
            bounds[10] = bounds[2] + STEP_X[facing] * reach;
            bounds[11] = bounds[3] + STEP_Y[facing] * reach;
            return;
        }
        // Key bits are 1 fire, 2 up, 4 down, 8 left, 16 right; right beats left and down beats up.
        int dx = (keys & 16) != 0 ? 1 : (keys & 8) != 0 ? -1 : 0;
        int dy = (keys & 4) != 0 ? 1 : (keys & 2) != 0 ? -1 : 0;
        if (dx == 0 && dy == 0) {
            actionState = 0;
        } else {
            facing = dx > 0 ? 0 : dx < 0 ? 1 : dy < 0 ? 2 : 3;
            actionState = 1;
            // speedTable rows are 3 wide; the first value is the 8.8 step a frame.
            int speed = GameController.speedTable[typeIndex * 3];
            move(dx * speed, dy * speed);
        }
        // Walking into an exit leads on; standing in the one entered by does not.
        int link = -1;
        if (TileMapScreen.countHits(xPos + bounds[0], yPos + bounds[1], xPos + bounds[2], yPos + bounds[3], true) > 0) {
            link = TileMapScreen.firstLinkIndex;
        }
        // The high half is the region index and the low half the scene.
        if (link != -1 && (link >> 16) != lastExit) {
            GameController.enterScene(link & 65535);
        }
        // Stepping off every exit clears lastExit, so walking back onto it leads on.
        lastExit = link == -1 ? -1 : link >> 16;
    }

    private void walkToward(MapActor target) {
        int speed = GameController.speedTable[typeIndex * 3];
        int dx = target.xPos - xPos, dy = target.yPos - yPos;
        // Each axis moves a full step or none, so the actor halts within one step of the target.
        int mx = dx > speed ? speed : dx < -speed ? -speed : 0;
        int my = dy > speed ? speed : dy < -speed ? -speed : 0;
        // It stops once it touches, to stand where it can be hit.
        if (Math.abs(dx) < TOUCH && Math.abs(dy) < TOUCH || mx == 0 && my == 0) {
            actionState = 0;
            return;
        }
        facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
        actionState = 1;
        move(mx, my);
    }

    private void move(int dx, int dy) {
        // Each axis moves on its own, so an actor slides along a wall.
        if (dx != 0 && isFree(xPos + dx, yPos)) {
            xPos += dx;
        }
        if (dy != 0 && isFree(xPos, yPos + dy)) {
            yPos += dy;
        }
    }

    private boolean isFree(int x, int y) {
        // The body box may cover only cells that cellMask leaves walkable (low bits 0).
        int base = TileMapScreen.currentLayer * 26;
        // The -1 keeps an edge on a cell border out of the next cell: a right edge at pixel 16
        // with 16-pixel cells stays in cell 0.
        int x1 = (x + bounds[0]) >> 8, y1 = (y + bounds[1]) >> 8;
        int x2 = (x + bounds[2] - 1) >> 8, y2 = (y + bounds[3] - 1) >> 8;
        // With no mask, or past the left or top edge, the spot counts as blocked.
        if (TileMapScreen.cellMask == null || x1 < 0 || y1 < 0) {
            return false;
        }
        // Each layer is 26 ints: 1 and 2 hold columns and rows, 6 and 7 the cell width and height
        // in pixels.
        int columns = TileMapScreen.layerData[base + 1], rows = TileMapScreen.layerData[base + 2];
        for (int cy = y1 / TileMapScreen.layerData[base + 7]; cy <= y2 / TileMapScreen.layerData[base + 7]; cy++) {
            for (int cx = x1 / TileMapScreen.layerData[base + 6]; cx <= x2 / TileMapScreen.layerData[base + 6]; cx++) {
                if (cx >= columns || cy >= rows || (TileMapScreen.cellMask[cy * columns + cx] & 3) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateAnim() {
        sortKey = yPos >> 8;
        // A held actor keeps the pose it was given.
        if ((flags & 2) != 0) {
            return;
        }
        // Dying shows the standing pose, and walking swaps with standing every 4 frames. Each
        // action has four poses, one a facing, so walking right is animBase + 4.
        int action = actionState == 7 || (actionState == 1 && (TileMapScreen.animPhase & 4) == 0) ? 0 : actionState;
        animIndex = animBase + action * 4 + facing;
    }

    /**
     * Clearing bit 8 leaves the actor inactive.
     */
    public void updateEntry() {
        flags = 0;
        entryIndex = -1;
        entryRef = -1;
    }

    private int screenX() {
        return TileMapScreen.layerPixelX(TileMapScreen.currentLayer, xPos + offsetX) >> 8;
    }

    private int screenY() {
        return TileMapScreen.layerFixedY(TileMapScreen.currentLayer, yPos + depth) >> 8;
    }

    public void draw(Graphics g) {
        // A dying actor blinks, hidden two frames in four.
        if (frames == null || (actionState == 7 && (timer & 2) != 0)) {
            return;
        }
        int x = screenX(), y = screenY();
        TileMapScreen.drawFrame(g, x, y, animIndex, 0, -1, true, 0, frames);
        // A spark shows on an actor just hurt, and a slash over the attack box.
        if (hurtTimer > HURT_FRAMES - 6) {
            drawCore(g, 1, x, y + (bounds[1] >> 9));
        }
        if (actionState == 2) {
            // This is the centre of the attack box: shifting the 8.8 sum by 9 halves it into
            // pixels.
            drawCore(g, 2, x + (bounds[8] + bounds[10] >> 9), y + (bounds[9] + bounds[11] >> 9));
        }
    }

    public void drawBehind(Graphics g) {
        // The shadow at the actor's feet.
        drawCore(g, 0, screenX(), screenY());
    }

    private void drawCore(Graphics g, int index, int x, int y) {
        ImageSet set = GameController.cachedImages[index];
        if (set != null) {
            ResourceUtil.drawImageRegion(g, set, TileMapScreen.panelX + x, TileMapScreen.panelY + y, Graphics.HCENTER | Graphics.VCENTER, 0, 0, set.width, set.height, 0);
        }
    }

    public void pushBy(int damage, boolean knock, int distance, int direction) {
        // The player is not hurt again while it still shows the last hit.
        if (actionState == 7 || (kind == 0 && hurtTimer > 0)) {
            return;
        }
        actorValue -= damage;
        hurtTimer = HURT_FRAMES;
        if (knock) {
            // Knock-back goes through move, so a wall can cut it short.
            move(STEP_X[direction] * distance, STEP_Y[direction] * distance);
        }
        if (kind == 0) {
            if (actorValue <= 0) {
                actorValue = 0;
                stopMotion();
                actionState = 7;
                timer = DYING_FRAMES;
            }
            GameController.saveData[2] = (byte) actorValue;
        } else if (actorValue <= 0) {
            // A defeated enemy's entry is blocked so it does not come back.
            GameController.blockEntry(this);
            updateEntry();
        }
    }

    public void chase() {
        follow(1);
    }

    public void retreat() {
        follow(-1);
    }

    private void follow(int sign) {
        // Moves toward (1) or away from (-1) the player along the longer axis, at the player's
        // speed, so a pushed object keeps ahead of the player.
        MapActor player = GameController.player;
        int dx = player.xPos - xPos, dy = player.yPos - yPos;
        int step = sign * GameController.speedTable[player.typeIndex * 3];
        if (Math.abs(dx) >= Math.abs(dy)) {
            move(dx > 0 ? step : -step, 0);
        } else {
            move(0, dy > 0 ? step : -step);
        }
    }

    public void triggerSwitch(boolean hit, boolean quiet) {
        // The object's id bit in the save block at offset 16 keeps it out from now on.
        TileMapScreen.setBit(GameController.saveData, entryRef, 0, 1, 16);
        GameController.blockEntry(this);
        updateEntry();
    }

    public void stop() {
        stopMotion();
        hurtTimer = 0;
    }

    public void stopMotion() {
        actionState = 0;
        timer = 0;
        // Only the player's attack box is cleared; other kinds keep their contact box.
        for (int i = 8; i < 12 && kind == 0; i++) {
            bounds[i] = 0;
        }
    }

    public void setAnimation(int anim) {
        animIndex = anim;
    }
}
