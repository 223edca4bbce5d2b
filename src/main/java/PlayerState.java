import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the actors on the scene (GameState for players, Npc for monsters and NPCs): facing, pixel
 * position, step movement toward a point, the body animation and the equipment part sheets, the
 * caption and the particle effects attached to the actor.
 */
public class PlayerState extends Element implements TileRenderer {
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_UP_RIGHT = 4;
    public static final byte DIR_DOWN_RIGHT = 5;
    public static final byte DIR_DOWN_LEFT = 6;
    public static final byte DIR_UP_LEFT = 7;
    // Directions tried in turn by a key walk: straight ahead, then a diagonal, a side, the other
    // diagonal and the other side.
    public static byte[][] dirTable = {
            {DIR_UP, DIR_UP_RIGHT, DIR_RIGHT, DIR_UP_LEFT, DIR_LEFT},
            {DIR_RIGHT, DIR_DOWN_RIGHT, DIR_DOWN, DIR_UP_RIGHT, DIR_UP},
            {DIR_DOWN, DIR_DOWN_LEFT, DIR_LEFT, DIR_DOWN_RIGHT, DIR_RIGHT},
            {DIR_LEFT, DIR_UP_LEFT, DIR_UP, DIR_DOWN_LEFT, DIR_DOWN}};
    // The opposite of each facing.
    public static byte[] dirOrder = {DIR_DOWN, DIR_LEFT, DIR_UP, DIR_RIGHT};
    // Body animation set of the local player, kept by RecordCache.evictUnused.
    public static short lastBodyId = -1;

    public byte facing;
    public byte initDirection;
    public byte dirLeft;
    public byte dirUp;
    public byte lastDir = -1;
    // 0 free, 3 walking to a target, 4 walking at a changed step scale, 5 walking back, 6 scripted
    public byte mode;
    // 0 idle, 1 moving, 5 acting (goes back to idle when its animation ends)
    public byte animState;
    public byte action;
    public boolean moving;
    public boolean active;
    public boolean alive = true;
    public boolean needsRedraw;
    public boolean skinEnabled = true;
    public boolean mirror;

    public short tileX;
    public short tileY;
    // position in 1/16 pixel
    public int posX;
    public int posY;
    public int moveDx;
    public int moveDy;
    public int stepRadius;
    public int stepsLeft;
    public int step;
    public int stepLevel = 10;
    public int waitTime;
    public int tileSize = 10;
    public int frameIndex;
    public int stepX;
    public int stepY;

    public int offsetX;
    public int offsetY;
    public int boundsTop;
    public GridWidget updateBounds;

    public String name = "";
    public String title = "";
    public String tag;
    public int hitFlag;
    public long timestamp;
    public int itemCount;
    public boolean[] effects = new boolean[8];

    public SpriteSheet current;
    public SpriteSheet[][] tiles;
    public short[] tileIds;
    public AnimationSet resource;
    public ParticleSystem cellA;
    public ParticleSystem cellB;
    public short[] pointX;
    public short[] pointY;
    public Vector actions = new Vector();
    public Vector moveQueue = new Vector();

    // Defaults the server's state packets fall back to
    public static byte DEFAULT_KIND = 0;
    public static byte DEFAULT_MODE = DIR_DOWN;
    public static byte defaultMode = 0;

    // Record of the server: id (also key, its decimal text), level, job, side (1 hostile)
    public int id;
    public String key;
    public short level;
    public short rank;
    public byte kind6;
    public byte type;
    public byte status;
    public byte side;
    public byte camp;
    public byte variant;
    public byte profession;
    public byte face;
    public byte hair;
    public byte weapon;
    public byte stance;
    public short extra;
    public String displayName = "";
    public int ownerId;
    public int row;
    public boolean inBattle;
    public boolean respawning;
    public boolean hasSlot;
    public int gold;
    public int energy;
    public int cardId;
    public int soundId;
    public short statValue;
    public short stateFlags;
    public short lockMask;
    public byte currentState;
    public int turnFlags;
    public short shownValue;
    public short[] stateArgs;
    public LookupTable sceneData;
    public SpriteAnimator slot;

    // Hit points and mana; the display values and bars of the status panel
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int curHp;
    public int curMp;
    public int displayHp;
    public byte displayMode;
    public int baseStat;
    public int curBar;
    public int maxBar = 1;
    public int drawY;
    public int spriteHeight;
    public int spriteOffset;

    // Server moves and the path of a walk
    public byte moveState;
    public int moveTimer;
    public int moveSpeed;
    public short[][] path;

    public Vector prizes = new Vector();
    public short[] buffs;
    private byte highlight;
    // Hit results shown over the actor, oldest first (see Hit)
    Vector hits = new Vector();

    public PlayerState() {
        tiles = new SpriteSheet[1][7];
        tileIds = new short[7];
        for (int i = 0; i < tileIds.length; i++) {
            tileIds[i] = -1;
        }
        setStepScale(tileSize, true, false);
    }

    /** Sets the action state: 0 idle, 1 moving, 5 acting. */
    public final void setAction(byte state) {
        animState = state;
        if (state != 1) {
            moving = false;
        }
    }

    /** Shows animation anim facing dir, from its first frame. */
    public final void setState(byte anim, byte dir) {
        if (dir >= 0 && dir < 4) {
            facing = dir;
        }
        if (action != anim) {
            action = anim;
            frameIndex = 0;
        }
    }

    public final void setStepScale(int scale, boolean keep, boolean flag) {
        tileSize = scale;
        stepRadius = scale << 4;
        if (keep) {
            stepLevel = scale;
        }
    }

    /** Places the actor at the pixel position (x, y). */
    protected void moveTo(int x, int y) {
        tileX = (short) x;
        tileY = (short) y;
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void setPosition(short x, short y, boolean stop) {
        posX = x << 4;
        posY = y << 4;
        moveTo(x, y);
        if (stop) {
            moving = false;
            stepX = x;
            stepY = y;
        }
    }

    /** Walks to the pixel position (x, y); speed 3 is the normal walk. */
    public final void moveStepTo(int x, int y, byte speed) {
        stepX = x;
        stepY = y;
        step = 0;
        moving = true;
        setAction((byte) 1);
        setState((byte) speed, GuiUtil.directionOf(x - tileX, y - tileY));
    }

    /** One frame of a walk started by moveStepTo; moving goes false on arrival. */
    public final void stepMove() {
        if (!moving) {
            return;
        }
        int dist = (stepRadius * GameScreen.frameTimeMs + 50) / 100;
        int dx = (stepX << 4) - posX;
        int dy = (stepY << 4) - posY;
        if (GuiUtil.abs(dx) <= dist && GuiUtil.abs(dy) <= dist) {
            posX = stepX << 4;
            posY = stepY << 4;
            moving = false;
        } else {
            posX += dx > dist ? dist : (dx < -dist ? -dist : dx);
            posY += dy > dist ? dist : (dy < -dist ? -dist : dy);
            facing = GuiUtil.directionOf(dx, dy);
        }
        step++;
        moveTo(posX >> 4, posY >> 4);
    }

    /** Advances the body animation by one frame; an action ends with its last frame. */
    public final void stepAnimation() {
        if (resource == null || !resource.isLoaded()) {
            return;
        }
        byte code = resource.getLayerValue(0, action, facing);
        if (code == -1) {
            return;
        }
        frameIndex++;
        if (frameIndex >= resource.getFrameFlags(code)) {
            if (animState == 5) {
                animState = 0;
                action = 0;
            }
            frameIndex = 0;
        }
    }

    /** 0 when the actor may stand at (x, y), 1 when the scene blocks it. */
    protected int blockedAt(int x, int y) {
        return scene.blockedAt(x, y);
    }

    public void queueMove(short id, short type, short param) {
        moveQueue.addElement(new short[]{id, type, param});
    }

    public final void setTile(short code, int part) {
        tileIds[part] = code;
        if (tiles[0][part] != null) {
            RecordCache.releaseEntry((byte) 0, tiles[0][part].name2);
        }
        tiles[0][part] = code == -1 ? null : (SpriteSheet) RecordCache.getEntry((byte) 0, String.valueOf(code), false);
    }

    /** Loads the body animation set; the local player's set is kept in the cache. */
    public final void setCell(int id, boolean load, boolean local) {
        if (resource != null) {
            if (resource.getNumber() == id) {
                return;
            }
            RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, resource.name2);
            resource = null;
        }
        if (local) {
            lastBodyId = (short) id;
        }
        if (id >= 0 && load) {
            resource = (AnimationSet) RecordCache.getEntry(RecordCache.TYPE_OBJECT, String.valueOf(id), false);
        }
    }

    public final ParticleSystem addEffect(int id, int block, int delay, int mode, int repeat) {
        AnimationSet set = (AnimationSet) RecordCache.getEntry(RecordCache.TYPE_OBJECT, String.valueOf(id), false);
        if (set == null) {
            return null;
        }
        if (set.getBlock(block) == null) {
            RecordCache.releaseEntry(RecordCache.TYPE_OBJECT, set.name2);
            return null;
        }
        ParticleSystem effect = (ParticleSystem) RecordCache.createPoolObject((byte) 4);
        effect.init(this, set.getBlock(block), set, delay);
        effect.playMode = mode;
        effect.repeatCount = repeat;
        effect.x = x;
        effect.y = y;
        scene.addElement(effect);
        return effect;
    }

    public final void clearEffects() {
        if (cellA != null) {
            scene.removeElement(cellA);
            cellA = null;
        }
        if (cellB != null) {
            scene.removeElement(cellB);
            cellB = null;
        }
    }

    public byte syncTick() {
        stepAnimation();
        minX = (short) (x - 16);
        minY = (short) (y - 48);
        maxX = (short) (x + 16);
        maxY = y;
        flags = scene.inView(this) ? Element.STATE_FOCUSED : Element.STATE_VISIBLE;
        pressed = resource != null && resource.isLoaded();
        updateBounds = scene;
        return super.syncTick();
    }

    public final SpriteSheet[] getCells() {
        return tiles[0];
    }

    public void drawCell(Graphics g, SpriteSheet sheet, int index, int variant, int x, int y, int width, int height,
                         byte transform) {
        sheet.drawFrameRect(g, variant, x, y, (transform & 2) != 0, (transform & 1) != 0, (byte) 0);
    }

    /** The body, drawn at the actor's place on the screen. */
    public void paintBorder(Graphics g) {
        if (highlight > 0 && (--highlight & 2) != 0) {
            return;
        }
        if (resource != null && resource.isLoaded() && visible) {
            byte code = resource.getLayerValue(0, action, facing);
            if (code != -1) {
                resource.paintIndexed(g, code, frameIndex, x - scene.selectedCol + scene.originX + offsetX,
                        y - scene.selectedRow + scene.originY + offsetY, mirror, false, this, (byte) 0);
            }
        }
    }

    /** The speech bubble and the hit results over the body. */
    public void paintContent(Graphics g) {
        long now = GuiUtil.currentTimeMillis();
        if (hitFlag == 1 && tag != null && now - timestamp < 3000) {
            drawCaption(g, tag);
        }
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = (Hit) hits.elementAt(i);
            if (now - hit.start >= Hit.TIME) {
                hits.removeElementAt(i--);
            } else {
                hit.paint(g, hit.x - scene.selectedCol + scene.originX,
                        hit.y - scene.selectedRow + scene.originY - (int) (now - hit.start) / 50);
            }
        }
    }

    public void paintSelection(Graphics g) {
        int sx = x - scene.selectedCol + scene.originX;
        int sy = y - scene.selectedRow + scene.originY;
        g.setColor(0xffc700);
        GuiUtil.drawCornerMarks(sx - 12, sy - 40, 24, 42, g);
    }

    public final void drawCaption(Graphics g, String text) {
        if (text == null || text.equals("")) {
            return;
        }
        int sx = x - scene.selectedCol + scene.originX;
        int sy = y - scene.selectedRow + scene.originY - 48 - GameConfig.lineHeight;
        GuiUtil.drawTextWithShadow(text, sx - (GameConfig.defaultFont.stringWidth(text) >> 1), sy, 0, 0, 0xffffff, g);
    }

    public void setKind(byte kind) {
        kind6 = kind;
    }

    public final String getName() {
        return name;
    }

    public final void setDirection(short dir) {
        if (dir >= 0 && dir < 4) {
            facing = (byte) dir;
        }
    }

    public final void setX(int x) {
        posX = x << 4;
        moveTo(x, this.y);
    }

    public final void setY(int y) {
        posY = y << 4;
        moveTo(this.x, y);
    }

    /** Draw offset of the body, in pixels. */
    public final void setPosition(byte dx, byte dy) {
        offsetX = dx;
        offsetY = dy;
    }

    public final void setMaxHp(int value) {
        maxHp = value;
    }

    public final void setMaxMp(int value) {
        maxMp = value;
    }

    public final void setStatus(byte value) {
        status = value;
    }

    public final void changeMode(byte value) {
        mode = value;
    }

    public final void setWeaponType(byte kind) {
        weapon = kind;
    }

    /** Number of equipment parts drawn over the body. */
    public final void setPartCount(byte count) {
        if (count > tileIds.length) {
            short[] ids = new short[count];
            SpriteSheet[] sheets = new SpriteSheet[count];
            System.arraycopy(tileIds, 0, ids, 0, tileIds.length);
            System.arraycopy(tiles[0], 0, sheets, 0, tileIds.length);
            for (int i = tileIds.length; i < count; i++) {
                ids[i] = -1;
            }
            tileIds = ids;
            tiles[0] = sheets;
        }
    }

    public void updateTile(short code, int part) {
        if (part >= 0 && part < tileIds.length) {
            setTile(code, part);
        }
    }

    public final void setTarget(byte mode, int id) {
        stateFlags = mode;
        ownerId = id;
    }

    public final void setBuffCount(byte count) {
        buffs = new short[count];
    }

    public final void setBuff(short id, int index) {
        if (buffs != null && index < buffs.length) {
            buffs[index] = id;
        }
    }

    public final void setEffect(byte kind, short value) {
        currentState = kind;
        statValue = (short) value;
    }

    /** Makes the body blink for a few frames. */
    public final void setHighlight(byte times) {
        highlight = (byte) (times * 4);
    }

    public final void setValue(byte index, short value) {
        if (index >= 0 && index < effects.length) {
            effects[index] = value != -1;
        }
    }

    public void setAttribute(int index, String value) {
        if (index == 0 && value != null) {
            title = value;
        }
    }

    public final void applyEffect(byte kind, int value) {
        setEffect(kind, (short) value);
    }

    public final void applyUpdate(int value) {
        statValue = (short) value;
    }

    /** Keeps an effect of the actor on the scene. */
    public final void applyEffect(ParticleSystem effect) {
        if (effect != null) {
            effect.x = x;
            effect.y = y;
            scene.addElement(effect);
        }
    }

    public final void removeStatus(ParticleSystem effect) {
        if (effect != null && scene != null) {
            scene.removeElement(effect);
            RecordCache.recycle(effect);
        }
    }

    /** Delay, in frames, before an effect of stage i starts. */
    public final byte effectLayer(int stage) {
        return (byte) (stage == 0 ? 0 : 2);
    }

    public final void addPrize(Prize prize) {
        prizes.addElement(prize);
    }

    public final void addEntry(Prize prize) {
        removeEntry((short) prize.amount);
        prizes.addElement(prize);
    }

    public final Prize findEntry(short id) {
        for (int i = 0; i < prizes.size(); i++) {
            Prize prize = (Prize) prizes.elementAt(i);
            if (prize.amount == id) {
                return prize;
            }
        }
        return null;
    }

    public final void removeEntry(short id) {
        Prize prize = findEntry(id);
        if (prize != null) {
            prizes.removeElement(prize);
        }
    }

    /**
     * A walkable path over the scene's 12-pixel cells (blockedAt) from the actor to (x, y): the
     * centres of its cells from the first step on, the goal itself last; a diagonal step passes no
     * blocked cell. When the goal cannot be reached, near gives the path to the cell nearest to it
     * (at least the actor's own place), and otherwise there is none (null).
     */
    public final short[][] findPath(short x, short y, boolean near) {
        int cols = scene.viewWidth / 12;
        int rows = scene.viewHeight / 12;
        int start = cellAt(this.x, this.y, cols, rows);
        int goal = cellAt(x, y, cols, rows);
        int[] from = new int[cols * rows];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int[] queue = new int[from.length];
        int head = 0;
        int tail = 0;
        from[start] = start;
        queue[tail++] = start;
        int best = start;
        while (head < tail && best != goal) {
            int cell = queue[head++];
            int col = cell % cols;
            int row = cell / cols;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int c = col + dx;
                    int r = row + dy;
                    int next = r * cols + c;
                    if (c < 0 || r < 0 || c >= cols || r >= rows || from[next] != -1 || !openCell(c, r)
                            || dx != 0 && dy != 0 && (!openCell(c, row) || !openCell(col, r))) {
                        continue;
                    }
                    from[next] = cell;
                    queue[tail++] = next;
                    if (distance(next, goal, cols) < distance(best, goal, cols)) {
                        best = next;
                    }
                }
            }
        }
        if (best != goal && !near) {
            return null;
        }
        int steps = 0;
        for (int cell = best; cell != start; cell = from[cell]) {
            steps++;
        }
        short[][] path = new short[steps == 0 ? 1 : steps][];
        // no step to take: the actor's own place
        path[0] = new short[]{this.x, this.y};
        for (int cell = best, i = steps - 1; cell != start; cell = from[cell], i--) {
            path[i] = new short[]{(short) (cell % cols * 12 + 6), (short) (cell / cols * 12 + 6)};
        }
        if (best == goal) {
            path[path.length - 1] = new short[]{x, y};
        }
        return path;
    }

    private static int cellAt(int x, int y, int cols, int rows) {
        int col = Math.max(0, Math.min(cols - 1, x / 12));
        int row = Math.max(0, Math.min(rows - 1, y / 12));
        return row * cols + col;
    }

    private boolean openCell(int col, int row) {
        return blockedAt(col * 12 + 6, row * 12 + 6) == 0;
    }

    private static int distance(int a, int b, int cols) {
        int dx = a % cols - b % cols;
        int dy = a / cols - b / cols;
        return dx * dx + dy * dy;
    }

    /** Whether a walk can take the actor to (x, y): the place is free and a path leads there. */
    public final boolean canReach(int x, int y) {
        return blockedAt(x, y) == 0 && findPath((short) x, (short) y, false) != null;
    }

    /*
     * The results of a hit (GameProtocol.readMoveEvents, by its kind), each shown at the scene
     * position given for a second: a change of hit points or mana as a signed value in the
     * colour of its kind, kind 4's values in big digits, and the results without a value as their
     * images. n, the attacker's sprite or -1, does not change what is shown.
     */

    /** Kind 4: the value in big digits (GameConfig.numBigImage). */
    public final void applyChange(int value, short x, short y, int n) {
        addHit(GameConfig.numBigImage, value, (byte) 0, (byte) 0, x, y);
    }

    /** A change of kind 0 to 3 (GuiUtil.drawSignedValue's colours), with its sign (1 plus). */
    public final void applyChangeAt(int value, short x, short y, byte sign, byte kind, int n) {
        addHit(null, value, sign, kind, x, y);
    }

    /** Kind 1: resisted. */
    public final void applyHeal(short x, short y, int n) {
        addHit(GameConfig.resistImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 2, and a level gained (GameProtocol.addHistoryEntry): level up. */
    public final void applyScale(short x, short y, int n) {
        addHit(GameConfig.levelUpImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 3: immune. */
    public final void applyRate(short x, short y, int n) {
        addHit(GameConfig.mianyiImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 6: not hit. */
    public final void applyLimit(short x, short y, int n) {
        addHit(GameConfig.evadeImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 8: absorbed. */
    public final void applyCap(short x, short y, int n) {
        addHit(GameConfig.dodgeImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 7: warded off. */
    public final void applyFlag(short x, short y, int n) {
        addHit(GameConfig.blockImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 9: exempt. */
    public final void applyBoost(short x, short y, int n) {
        addHit(GameConfig.huomianImage, 0, (byte) 0, (byte) 0, x, y);
    }

    /** Kind 0: a miss. */
    public final void setPosition(short x, short y, int n) {
        addHit(GameConfig.missImage, 0, (byte) 0, (byte) 0, x, y);
    }

    private void addHit(Image image, int value, byte sign, byte kind, short x, short y) {
        Hit hit = new Hit();
        hit.image = image;
        hit.value = value;
        hit.sign = sign;
        hit.kind = kind;
        hit.x = x;
        hit.y = y;
        hit.start = GuiUtil.currentTimeMillis();
        while (hits.size() > 0 && hit.start - ((Hit) hits.elementAt(0)).start >= Hit.TIME) {
            hits.removeElementAt(0);
        }
        hits.addElement(hit);
    }

    /** Clears the actor before it goes back to its pool. */
    public void update() {
        super.update();
        clearEffects();
        setCell(-1, false, false);
        for (int i = 0; i < tileIds.length; i++) {
            setTile((short) -1, i);
        }
        actions.removeAllElements();
        moveQueue.removeAllElements();
        hits.removeAllElements();
        name = "";
        title = "";
        tag = null;
        alive = true;
        active = false;
        moving = false;
        mirror = false;
        animState = 0;
        action = 0;
        mode = 0;
        frameIndex = 0;
        facing = initDirection;
    }
}
