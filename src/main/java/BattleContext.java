import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene the player walks in: the ground of the current scene, the actors and effects on it,
 * the camera and the current target. GameProtocol keeps one (field world) and fills it from the
 * server's packets; the in-game canvas calls update() once per frame and paint(Graphics).
 *
 * Scene file (store "scn", /data/scn/<id>.scn, loaded by RecordCache as a TileMap, pool 11): the
 * TileMap layers as TileMap.readFrom reads them, then one byte, the scene music id (-1 none):
 *   short columns, short rows                   size in cells (cells are 12 x 12 pixels)
 *   byte n, [short sheet id, n * 3 bytes]       ground tiles: column | 0x80 flip x, row | 0x80
 *                                               flip y, frame | palette << 4 (img store sheet)
 *   byte m, [short sheet id, m * 3 shorts]      objects: x, y, frame | 0x8000 flip x | 0x4000
 *                                               flip y; an object's frame rectangle blocks walking
 *   byte k + 1, k * int                         background colour bands, top to bottom
 *   byte music id
 * Actor positions are pixels; the actors themselves come from the server (spawn packets).
 */
public final class BattleContext extends GridWidget {
    // Length of the screen diagonal, the radius of full screen effects
    public static int diagonal = 400;

    public GameProtocol game;
    public GameState player;
    public TileMap ground;
    public int tick;
    public boolean active;
    public byte musicId = -1;
    public GridWidget effects;
    public byte effectMode = -1;
    public int detailLevel;

    public Hashtable playerMap = new Hashtable();
    public Hashtable npcMap = new Hashtable();
    public Hashtable actors = new Hashtable();
    public int targetId;
    public byte targetType;
    public Object selection;

    // Server state of the scene: its mode, the local player, the ids of the match and the room
    public int mode;
    public int localPlayerId;
    public int matchId;
    public int turnId;
    public int roomId;
    public int serverId;
    public short lastPosition;
    public int pendingX;
    public Object pendingTarget;
    public Object target;
    public int posX;
    public byte posY;
    public Vector rosterList = new Vector();
    // ready flag of the target panel
    public Asset panel = new Asset();

    // the scene's elements (actors, effects); those that asked to be drawn this frame, by depth
    private Vector elements = new Vector();
    private Vector drawn = new Vector();
    // full screen effects: 0 shake, 1 flash, 2 drawn over the scene
    private FrameEffect[] layers = new FrameEffect[3];

    public BattleContext(GameProtocol game) {
        this.game = game;
        setBounds(0, 0, 240, 320);
    }

    /** Loads scene id; the previous scene and its actors other than the player are dropped. */
    public final void load(short id) {
        clear();
        if (ground != null) {
            ground.update();
        }
        // The world reads its own copy of the scene, sized to the view before it is read (the
        // bands are counted for that height): the cached one is evicted once the scene has
        // started (GameProtocol.resetSession).
        ground = new TileMap();
        ground.name2 = String.valueOf(id);
        ground.setBounds(0, 0, width, height);
        if (!RecordCache.requestEntry(ground, false) || !ground.isLoaded()) {
            ground = null;
            return;
        }
        setCellSize(ground.cellWidth, ground.cellHeight);
        setBounds(0, 0, width, height);
        scrollX = ground.scrollX;
        scrollY = ground.scrollY;
        viewWidth = ground.viewWidth;
        viewHeight = ground.viewHeight;
        sprite = ground.sprite;
        cellData = new byte[scrollX * scrollY];
        musicId = ground.musicId;
        anchorCol = anchorRow = -1;
        scrollTo(0, 0);
    }

    /** Puts the local player on the scene and centres the camera on it. */
    public final void attach(GameState hero) {
        player = hero;
        hero.inMap = true;
        addEntity(hero);
        scrollTo(hero.x - minHeight, hero.y - halfHeight);
    }

    public final void addEntity(PlayerState actor) {
        String key = String.valueOf(actor.id);
        if (actor.kind == 3) {
            playerMap.put(key, actor);
        } else {
            npcMap.put(key, actor);
        }
        addElement(actor);
    }

    public final PlayerState findEntity(int id, byte type) {
        if (type == 3) {
            return (PlayerState) playerMap.get(String.valueOf(id));
        }
        return (PlayerState) npcMap.get(String.valueOf(id));
    }

    /** The current target. */
    public final PlayerState pickActor() {
        return findEntity(targetId, targetType);
    }

    public final void removeEntity(byte type, String key) {
        PlayerState actor = (PlayerState) (type == 3 ? playerMap.remove(key) : npcMap.remove(key));
        if (actor != null && actor != player) {
            removeElement(actor);
            RecordCache.recycle(actor);
        }
    }

    public final void addElement(Element e) {
        e.scene = this;
        if (!elements.contains(e)) {
            elements.addElement(e);
        }
    }

    public final void removeElement(Element e) {
        elements.removeElement(e);
        drawn.removeElement(e);
    }

    public final void addToLayer(FrameEffect effect, int layer) {
        effect.next3 = layers[layer];
        layers[layer] = effect;
    }

    /** Drops every actor but the local player, the effects and the target. */
    public final void clear() {
        Enumeration e = elements.elements();
        while (e.hasMoreElements()) {
            Element element = (Element) e.nextElement();
            if (element != player) {
                RecordCache.recycle(element);
            }
        }
        elements.removeAllElements();
        drawn.removeAllElements();
        playerMap.clear();
        npcMap.clear();
        actors.clear();
        for (int i = 0; i < layers.length; i++) {
            for (FrameEffect f = layers[i]; f != null; ) {
                FrameEffect next = f.next3;
                f.update();
                RecordCache.recycle(f);
                f = next;
            }
            layers[i] = null;
        }
        targetId = -1;
        targetType = 0;
        active = false;
        if (player != null) {
            addEntity(player);
        }
    }

    public final void cancelTarget() {
        targetId = -1;
        targetType = 0;
        selection = null;
    }

    /**
     * Key '*': the next target, the actor on screen nearest the player beyond the current target
     * (after the farthest, the nearest again), of the kind the target mode lets through.
     */
    public final void selectNext() {
        PlayerState current = pickActor();
        int from = current == null || current == player ? -1 : distanceTo(current);
        PlayerState next = null;
        PlayerState nearest = null;
        for (int i = 0; i < drawn.size(); i++) {
            Object e = drawn.elementAt(i);
            if (!(e instanceof PlayerState) || e == player || !((PlayerState) e).alive) {
                continue;
            }
            PlayerState a = (PlayerState) e;
            if (mode == 1 && a.kind != 3 || mode == 2 && a.kind != 2) {
                continue;
            }
            int d = distanceTo(a);
            if (nearest == null || d < distanceTo(nearest)) {
                nearest = a;
            }
            if (d > from && (next == null || d < distanceTo(next))) {
                next = a;
            }
        }
        if (next == null) {
            next = nearest;
        }
        if (next != null) {
            targetId = next.id;
            targetType = next.kind;
        }
    }

    private int distanceTo(PlayerState a) {
        return GuiUtil.distanceSquared(a.x, a.y, player.x, player.y);
    }

    public final void removePlayer(String key) {
        if (targetType == 3 && key.equals(String.valueOf(targetId))) {
            cancelTarget();
        }
    }

    public final void removeMonster(String key) {
        if (targetType == 2 && key.equals(String.valueOf(targetId))) {
            cancelTarget();
        }
    }

    /** Target mode: 0 any, 1 players, 2 monsters. */
    public final void setMode(byte value) {
        mode = value;
    }

    public final void resetMode(byte value) {
        cancelTarget();
    }

    /** The actor standing nearest to (x, y), within one cell. */
    public final PlayerState findState(int x, int y) {
        PlayerState found = null;
        int best = cellWidth * cellWidth;
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            if (e instanceof PlayerState) {
                PlayerState a = (PlayerState) e;
                int d = GuiUtil.distanceSquared(a.x, a.y, (short) x, (short) y);
                if (d <= best) {
                    best = d;
                    found = a;
                }
            }
        }
        return found;
    }

    /** A marker of the scene map (Frame, pool 12), kept by its decimal id. */
    public final void addActor(Frame actor) {
        actors.put(actor.title, actor);
    }

    public final void updateObject(int id, byte kind, short col, short row) {
        Frame actor = (Frame) actors.get(String.valueOf(id));
        if (actor == null) {
            actor = (Frame) RecordCache.createPoolObject((byte) 12);
            actor.title = String.valueOf(id);
            actors.put(actor.title, actor);
        }
        actor.kind = kind;
        actor.offsetX = col;
        actor.offsetY = row;
    }

    /** Pixel position (1/16 pixel units) to the 12 bit position of the server. */
    public static int tileX(int pos) {
        return pos >> 4;
    }

    public static int tileY(int pos) {
        return pos >> 4;
    }

    /** Leaves the scene: everything, the player too, and the ground. */
    public final void release() {
        player = null;
        clear();
        if (ground != null) {
            ground.update();
            ground = null;
        }
    }

    /** 1 when (x, y) is off the scene or inside an object. */
    public final int blockedAt(int x, int y) {
        if (x < 0 || y < 0 || x >= viewWidth || y >= viewHeight) {
            return 1;
        }
        return ground != null && ground.blocks(x, y) ? 1 : 0;
    }

    /** The actor marker standing on cell (col, row), if any. */
    public final Frame findStructureAt(int col, int row) {
        Enumeration e = actors.elements();
        while (e.hasMoreElements()) {
            Frame f = (Frame) e.nextElement();
            if (f.offsetX == col && f.offsetY == row) {
                return f;
            }
        }
        return null;
    }

    public final boolean inView(Element e) {
        return e.x >= selectedCol - 32 && e.x <= rightEdge + 32 && e.y >= selectedRow - 32 && e.y <= bottomEdge + 64;
    }

    /** Moves the camera so that its top left corner is at (x, y), kept inside the scene. */
    public final void scrollTo(int x, int y) {
        if (x > viewWidth - width) {
            x = viewWidth - width;
        }
        if (y > viewHeight - height) {
            y = viewHeight - height;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        placeCamera(this, x, y);
        if (ground != null) {
            placeCamera(ground, x, y);
        }
    }

    private static void placeCamera(GridWidget grid, int x, int y) {
        grid.selectedCol = x;
        grid.selectedRow = y;
        grid.rightEdge = x + grid.width > grid.viewWidth ? grid.viewWidth : x + grid.width;
        grid.bottomEdge = y + grid.height > grid.viewHeight ? grid.viewHeight : y + grid.height;
        grid.startCol = x - grid.originX;
        grid.startRow = y - grid.originY;
        int col = x / grid.cellWidth;
        int row = y / grid.cellHeight;
        if (col != grid.anchorCol || row != grid.anchorRow) {
            grid.anchorCol = col;
            grid.anchorRow = row;
            grid.lastCol = col + grid.columns > grid.scrollX ? grid.scrollX : col + grid.columns;
            grid.lastRow = row + grid.rows > grid.scrollY ? grid.scrollY : row + grid.rows;
        }
    }

    /** One frame: every element's tick, the full screen effects, and the draw list by depth. */
    public final void update() {
        tick++;
        drawn.removeAllElements();
        for (int i = 0; i < elements.size(); ) {
            Element e = (Element) elements.elementAt(i);
            if (e.syncTick() != 0) {
                int j = drawn.size();
                while (j > 0 && depthOf((Element) drawn.elementAt(j - 1)) > depthOf(e)) {
                    j--;
                }
                drawn.insertElementAt(e, j);
            } else if (!(e instanceof PlayerState)) {
                elements.removeElementAt(i);
                RecordCache.recycle(e);
                continue;
            }
            if (i < elements.size() && elements.elementAt(i) == e) {
                i++;
            }
        }
        for (int i = 0; i < layers.length; i++) {
            FrameEffect prev = null;
            for (FrameEffect f = layers[i]; f != null; ) {
                FrameEffect next = f.next3;
                if (!f.update3()) {
                    if (prev == null) {
                        layers[i] = next;
                    } else {
                        prev.next3 = next;
                    }
                    f.update();
                    RecordCache.recycle(f);
                } else {
                    prev = f;
                }
                f = next;
            }
        }
    }

    private static int depthOf(Element e) {
        return (e.layer << 16) + e.maxY;
    }

    public final void paint(Graphics g) {
        int dx = 0;
        int dy = 0;
        for (FrameEffect f = layers[0]; f != null; f = f.next3) {
            dx += f.offsetX;
            dy += f.offsetY;
        }
        g.translate(dx, dy);
        g.setColor(bgColor == -1 ? 0 : bgColor);
        g.fillRect(originX, originY, width, height);
        if (ground != null) {
            ground.paint(g);
        }
        for (int i = 0; i < drawn.size(); i++) {
            ((Element) drawn.elementAt(i)).paintBorder(g);
        }
        for (int i = 0; i < drawn.size(); i++) {
            ((Element) drawn.elementAt(i)).paintContent(g);
        }
        PlayerState target = pickActor();
        if (target != null && drawn.contains(target)) {
            target.paintSelection(g);
        }
        g.translate(-dx, -dy);
        for (int i = 1; i < layers.length; i++) {
            for (FrameEffect f = layers[i]; f != null; f = f.next3) {
                f.paint(g, 0, 0);
            }
        }
    }
}
