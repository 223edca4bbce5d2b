/*
 * Models a player character on the map on top of PlayerState: fourteen equipment slots, each with
 * a queue of particle entries that drawCell turns into effects, a caption with an optional icon,
 * and many public fields that protocol code fills through small setters. Each frame syncTick
 * either steps the character itself from its facing and blockedAt, or lets the base path mover run
 * and then settles the movement mode. Key presses reach handleCommand and releases reach
 * handleSoftKey through handleKey. Auto-follow takes two steps: startMove(true) records the start
 * tile and sets mode4 to 1, and later idle frames of syncTick call startMove(false) or walk back
 * to that tile.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends PlayerState
{
	/**
	 * Follow flag. startMove(true) sets it to 1 and refreshSprites sets it back to 0, each time
	 * reporting it through scene.game.sendSelection when a game exists. While it is 1, blockedAt
	 * does not stop at structures, and idle frames in syncTick keep re-running the follow.
	 */
	byte mode4 = 0;	//当前模式
	public int stepLimit = 20;
	public int maxEnergy2 = 100;

	//装备数据
	public BattleUnit[] equipped;
	/**
	 * One Vector per equipment slot, holding short[] particle entries. Indexes 0 and 1 are passed
	 * to addEffect, index 2 is the period in draws, and index 3 is the counter that drawCell
	 * advances.
	 */
	public Vector[] effectQueues;


	public short rate = 10;
	public long startTime;
	public int counter;
	public int timeout;
	public int lastTick2;
	public int pendingX;
	public int pendingY;
	public int turnCount;

	public boolean locked = false;

	public String titleText = Strings.get((byte) 1, 1428);
	public String subtitleText = Strings.get((byte) 1, 1743);
	public String prefix = "";			//称号

	public String playerName = Strings.get((byte) 1, 1743);
	public String note = "";

	public boolean ready = false;

	public String caption6;
	private byte captionStyle;
	private int captionIcon = -1;	//目标图标
	private Image captionImage;
	public Hashtable imageCache = new Hashtable();

	public int flags6;


	/**
	 * Diagonal step components, in the units of posX, where posX >> 4 is compared with tileX. With
	 * tileSize 16, halfStep is 16*9/10 = 14 and fullStep is 16*18/10 = 28, so a diagonal moves
	 * twice as far sideways as vertically. setStepScale replaces both with smaller values.
	 */
	private int halfStep = tileSize * 9 / 10;
	private int fullStep = tileSize * 18 / 10;

	public int[][] pathSteps = new int[59][2];
	public EntryTable lastTarget = null;
	public boolean inMap = false;
	private byte lastDir2 = -1;					//上个方向
	/**
	 * startMove(true) records startX and startY. syncTick walks back to them in mode 5 when an
	 * idle follow finds the character away from them, and startMove does the same once the
	 * character leaves the radius-100 circle around them.
	 */
	private short startX;	//出发的坐标x
	private short startY;	//出发的坐标y
	/**
	 * Actor being followed. startMove keeps it while it is alive; update, refreshSprites and the
	 * walk-back in syncTick set it to null.
	 */
	public PlayerState followTarget = null;

	public GameState()
	{
		super();
		equipped = new BattleUnit[14];	//装备
		// The protocol names the same fourteen body slots units, entities and slots as well
		units = entities = slots = equipped;
		// Every slot gets an empty queue here, and update only empties the queues, so drawCell can
		// call size() without a null check.
		effectQueues = new Vector[14];
		subtitleText = Strings.get((byte) 1, 1743);
		kind = 3;	//角色
		priority = 3;
		state = 1;
		style = 1;

		initDirection = 3;
		for (int i = 0; i < equipped.length; i++)
		{
			equipped[i] = null;
			effectQueues[i] = new Vector();
		}
		mode = 0;

		dirLeft = 0;
	}

	public final void setKind(byte codeIndex)
	{
		this.kind6 = codeIndex;
		// kind6 must be a valid index into ColorTable.codes. The sprite sheet for that code comes
		// from RecordCache table 0 and becomes the current sheet, which queueTile and updateTile
		// also put into tiles[0][5].
		this.current = (SpriteSheet) RecordCache.getEntry((byte) 0, ColorTable.codes[this.kind6], true);
	}

	protected final void moveTo(int targetX, int targetY)
	{
		// The base move runs first, so tileX and tileY already hold the new position when the map
		// scrolls to it, offset by scene.minHeight and scene.halfHeight.
		super.moveTo(targetX, targetY);
		if (this.inMap)
		{
			scene.scrollTo(tileX - scene.minHeight, tileY - scene.halfHeight);
			GridWidget grid;
			// With an effect layer active, its grid is paged at one page column per three tiles:
			// tileX 30 and minHeight 4 give pageX = 30/3 - 4 = 6. Nothing is recomputed unless the
			// page actually changes.
			if (scene.effectMode != -1)
			{
				grid = scene.effects;	//地图
				int pageX = tileX / 3 - scene.minHeight;
				int pageY = tileY / 3 - scene.halfHeight;
				if (pageX != grid.selectedCol || pageY != grid.selectedRow) {
					// Pages are clamped into 0..viewWidth-width-1, and the same for rows. With
					// viewWidth 20 and width 10, any pageX of 10 or more becomes 9.
					if (pageX < 0) {
						pageX = 0;
					} else if (pageX >= grid.viewWidth - grid.width) {
						pageX = grid.viewWidth - grid.width - 1;
					}

					if (pageY < 0) {
						pageY = 0;
					} else if (pageY >= grid.viewHeight - grid.height) {
						pageY = grid.viewHeight - grid.height - 1;
					}

					grid.selectedCol = pageX;
					grid.selectedRow = pageY;
					// The end column and end row are the page start plus the grid size, capped at
					// the view size.
					grid.rightEdge =
							grid.selectedCol + grid.width > grid.viewWidth ? grid.viewWidth : grid.selectedCol + grid.width;
					grid.bottomEdge = grid.selectedRow + grid.height > grid.viewHeight
							? grid.viewHeight
							: grid.selectedRow + grid.height;
					grid.startCol = grid.selectedCol - grid.originX;
					grid.startRow = grid.selectedRow - grid.originY;
					// The anchor cells, and the last column and row capped at scrollX and scrollY,
					// change only when the page moves into another cell of cellWidth by cellHeight
					// pages.
					int cellCol = grid.selectedCol / grid.cellWidth;
					int cellRow = grid.selectedRow / grid.cellHeight;
					if (cellCol != grid.anchorCol || cellRow != grid.anchorRow) {
						grid.anchorCol = cellCol;
						grid.anchorRow = cellRow;
						grid.lastCol =
								grid.anchorCol + grid.columns > grid.scrollX ? grid.scrollX : grid.anchorCol + grid.columns;
						grid.lastRow = grid.anchorRow + grid.rows > grid.scrollY
								? grid.scrollY
								: grid.anchorRow + grid.rows;
					}
				}
			}
		}
	}

	//自动移动至对话人
	public final void startMove(boolean resetPos)
	{
		//点击自动导航
		PlayerState target = scene.pickActor();
		// A live followTarget wins over the scene's picked actor and is written back as the scene
		// target. Otherwise the pick, which may be null, becomes the new follow target.
		if (this.followTarget != null && this.followTarget.alive)
		{
			target = this.followTarget;
			scene.targetId = target.id;
			scene.targetType = target.kind;
		} else
		{
			this.followTarget = target;
		}

		// Nothing to follow: the frame resets and the character idles facing the same way.
		if (target == null)
		{
			this.frameIndex = 0;
			this.setAction((byte) 0);
			this.setState((byte) 0, this.facing);
			return;
		}
		// A fresh follow (resetPos) stops the character, raises mode4, reports it, records the
		// start tile and resets the game state. Calls with false reuse the stored start tile.
		if (resetPos)
		{
			this.frameIndex = 0;
			this.setAction((byte) 0);
			this.setState((byte) 0, this.facing);
			this.mode4 = 1;
			if (scene.game != null)
			{
				scene.game.sendSelection(this.mode4);
			}
			this.startX = this.tileX;
			this.startY = this.tileY;
			scene.game.resetState();
		}

		// Outside the circle of radius 100 around the start tile, the character walks back to it
		// in mode 5 instead of following.
		if (!GuiUtil.isInCircle(this.startX, this.startY, this.tileX, this.tileY, 100))
		{
			moveStepTo((int) this.startX, (int) this.startY, (byte) 3);
			this.mode = 5;
		} else
		{
			// With no stored direction, the game is asked tryAutoAttack(true). When that returns
			// true, tryAutoAttack(false) follows and the character stops with the game marked
			// busy. Otherwise it walks to the target in mode 3, which syncTick re-checks each
			// frame for the scene's own player.
			if (this.lastDir == -1)
			{
				if (scene.game.tryAutoAttack(true))
				{
					this.setAction((byte) 0);
					this.setState((byte) 0, this.facing);
					scene.game.tryAutoAttack(false);
					scene.game.busy = true;
					this.mode = 0;
					this.frameIndex = 0;
					return;
				}
				this.moveStepTo((int) target.tileX, (int) target.tileY, (byte) 3);
				this.mode = 3;
				this.lastDir = -1;
				return;
			}

			// With a stored direction, the same two-call pattern uses tryMove(lastDir). On failure
			// the character walks to the target and lastDir is cleared, so the next attempt takes
			// the auto-attack branch.
			if (scene.game.tryMove(this.lastDir, true))
			{
				this.setAction((byte) 0);
				this.setState((byte) 0, this.facing);
				scene.game.tryMove(this.lastDir, false);
				scene.game.busy = true;
				this.mode = 0;
				this.frameIndex = 0;
				return;
			}
			this.moveStepTo((int) target.tileX, (int) target.tileY, (byte) 3);
			this.mode = 3;
			this.lastDir = -1;
		}
	}

	public final void refreshSprites()
	{
		// Only a follow started by startMove(true) is ended: the target is dropped, 0 is reported
		// and the character idles.
		if (this.mode4 == 1)
		{
			this.followTarget = null;
			this.mode4 = 0;
			if (scene.game != null)
			{
				scene.game.sendSelection(this.mode4);
			}
			this.mode = 0;
			this.frameIndex = 0;
			this.setAction((byte) 0);
			this.setState((byte) 0, facing);

		}
	}

	public final byte syncTick()
	{
		// animState 1 is the moving state. In free walking (inMap and mode 0) the character steps
		// itself; in any other mode the base path mover runs.
		if (animState == 1)
		{
			if (inMap && mode == 0)
			{
				// dirTable[facing] holds five candidate directions, tried in order. Indexes 0, 2
				// and 4 are always tried; 1 and 3 only while active is true. The first free
				// candidate moves the character, and a structure (blockedAt returns 2) ends the
				// search without a move.
				byte[] dirs = PlayerState.dirTable[facing];
				moving = false;
				for (int i = 0; i < 5; i++) {
					if ((i & 1) <= 0 || active) {
						byte dir;
						if ((dir = dirs[i]) == 0) {
							moveDy = -stepRadius;
							moveDx = 0;
						} else if (dir == PlayerState.DIR_RIGHT) {
							moveDx = stepRadius;
							moveDy = 0;
						} else if (dir == PlayerState.DIR_DOWN) {
							moveDx = 0;
							moveDy = stepRadius;
						} else if (dir == PlayerState.DIR_LEFT) {
							moveDx = -stepRadius;
							moveDy = 0;
						} else if (dir == PlayerState.DIR_UP_RIGHT) {
							moveDx = fullStep;
							moveDy = -halfStep;
						} else if (dir == PlayerState.DIR_DOWN_LEFT) {
							moveDx = -fullStep;
							moveDy = halfStep;
						} else if (dir == PlayerState.DIR_UP_LEFT) {
							moveDx = -fullStep;
							moveDy = -halfStep;
						} else if (dir == PlayerState.DIR_DOWN_RIGHT) {
							moveDx = fullStep;
							moveDy = halfStep;
						}

						// Speeds are per 100 ms and are scaled to this frame with rounding:
						// stepRadius 24 and a 110 ms frame give (24*110+50)/100 = 26.
						moveDx = (moveDx * GameScreen.frameTimeMs + 50) / 100;
						moveDy = (moveDy * GameScreen.frameTimeMs + 50) / 100;

						int x2 = moveDx + posX;
						int y2 = moveDy + posY;
						// x2 keeps the fraction between frames; x2 >> 4 is the coordinate compared
						// with tileX and passed to blockedAt.
						int x = x2 >> 4;
						int y = y2 >> 4;

						// A step landing more than 11 from the current tile is cut to exactly 11
						// on that axis, and the fraction on that axis is dropped.
						if (GuiUtil.abs(x - tileX) > 11) {
							x = x > tileX ? tileX + 11 : tileX - 11;
							x2 = x << 4;
						}

						if (GuiUtil.abs(y - tileY) > 11) {
							y = y - tileY > 0 ? tileY + 11 : tileY - 11;
							y2 = y << 4;
						}

						int block = blockedAt(x, y);
						if (block == 0) {

							// A success with candidate 0 enables the odd candidates. A success
							// with candidate 2 or 4 while they are enabled disables them for the
							// following frames.
							if (i == 0) {//最好的状态
								active = true;
							} else if ((i & 1) == 0 && active) {
								active = false;//选中较差但可行
							}

							moving = true;
							posX = x2;//记录位置
							posY = y2;
							moveTo(x, y);

							//方向改变时同步位置
							if (lastDir2 != dir) {
								// Each change of walking direction calls isLocalUnit, as every
								// stop and turn in this class does, and restarts the one-second
								// timer.
								scene.game.isLocalUnit(this);
								this.stepsLeft = 0;
								lastDir2 = dir;
							}
							break;
						} else if (block == 2) {//碰到结构物
							break;
						}
					}
				}

				// stepsLeft adds up frame time. At 1000 ms the same call is made and the count
				// restarts; with 110 ms frames that happens on every tenth frame.
				stepsLeft += GameScreen.frameTimeMs;
				if (stepsLeft >= 1000) {
					scene.game.isLocalUnit(this);
					stepsLeft = 0;
				}
			} else {

				// When the base movement stops, the character idles and modes 4, 5 and 6 return to
				// 0. Mode 4 first restores the step scale at stepLevel. Mode 6 restarts the
				// animation after a wait of 50 when step is not a multiple of 20.
				stepMove();
				if (!moving) {
					setAction((byte) 0);
					setState((byte) 0, facing);
					if (mode == 4) {
						setStepScale(stepLevel, true);
						mode = 0;
					} else if (mode == 5) {
						mode = 0;
					}
					if (mode == 6) {
						mode = 0;
						if (step % 20 > 0) {
							waitTime = 50;
							stepAnimation();
						}
					}
				}

				// Outside mode 1, the one-second report also runs during path movement on the map.
				if (mode != 1 && inMap) {
					stepsLeft += GameScreen.frameTimeMs;
					if (stepsLeft >= 1000) {
						scene.game.isLocalUnit(this);
						stepsLeft = 0;
					}
				}

				// In mode 3, for the scene's own player, every frame retries the auto-attack or
				// the stored-direction move as startMove does; success ends the walk.
				if (this.mode == 3 && this.id == scene.player.id) {
					if (this.lastDir == -1) {
						if (scene.game.tryAutoAttack(true)) {
							this.setAction((byte) 0);
							this.setState((byte) 0, this.facing);
							scene.game.isLocalUnit(this);
							scene.game.tryAutoAttack(false);
							scene.game.busy = true;
							this.mode = 0;
							this.frameIndex = 0;
						}
					} else if (scene.game.tryMove(this.lastDir, true)) {
						this.setAction((byte) 0);
						this.setState((byte) 0, this.facing);
						scene.game.isLocalUnit(this);
						scene.game.tryMove(this.lastDir, false);
						scene.game.busy = true;
						this.mode = 0;
						this.frameIndex = 0;
					}
				}
			}
		} else if (animState == 0 && mode4 == 1 && inMap) {
			// Idle while following. If the scene target is this character (type 3), it re-runs the
			// follow when standing on the start tile, or else walks back there and drops the
			// target. Otherwise, a true tryAutoAttack(true) re-runs the follow and a false one
			// makes this character the scene target.
			if (scene.targetId == id && scene.targetType == 3) {
				//若原地点上的主角不在，则走动至主角原地点
				if (startX == tileX && startY == tileY) {
					this.startMove(false);
				} else {
					moveStepTo((int) startX, (int) startY, (byte) 3);
					this.mode = 5;
					this.followTarget = null;
				}
			} else {
				if (scene.game.tryAutoAttack(true)) {
					this.startMove(false);
				} else {
					scene.targetId = id;
					scene.targetType = 3;
				}
			}
		}

		super.syncTick();
		// The base tick runs in every case. The result is 1 only for a focused, visible character.
		if (this.flags != Element.STATE_FOCUSED) {
			return 0;
		} else if (!this.visible) {
			return 0;
		} else {
			return (byte) 1;
		}
	}

	public final void handleSoftKey(int key)
	{
		// A released arrow key (-1 to -4) stops the walk and reports it. This is skipped while a
		// structure stop is pending in dirty2 or while the character is already idle (animState
		// 0).
		if ((key == -1 || key == -2 || key == -3 || key == -4) && !scene.game.dirty2 && this.animState != 0)
		{
			this.mode = 0;
			this.setAction((byte) 0);
			this.setState((byte) 0, this.facing);
			scene.game.isLocalUnit(this);
		}
	}

	// Keys from GameProtocol.onKeyPressed: a press walks or turns, a release stops.
	public final void handleKey(int key, boolean pressed)
	{
		if (pressed)
		{
			this.handleCommand(key);
		} else
		{
			this.handleSoftKey(key);
		}
	}

	public final void handleCommand(int key)
	{
		byte oldFacing = this.facing;
		byte dir = -1;
		// Up maps to direction 0; down, left and right map to their DIR constants. Key -5 changes
		// nothing. Any other key resets the mode and frame and drops queued moves.
		if (key == -1)
		{
			dir = 0;
		} else if (key == -2)
		{
			dir = PlayerState.DIR_DOWN;
		} else if (key == -3)
		{
			dir = PlayerState.DIR_LEFT;
		} else if (key == -4)
		{
			dir = PlayerState.DIR_RIGHT;
		}
		if (key != -5)
		{
			this.mode = 0;
			this.frameIndex = 0;
			this.moveQueue.removeAllElements();
			// While dirty2 is set, three cases apply. A direction whose dirOrder entry equals the
			// current facing clears dirty2 and stays idle. A direction different from the facing
			// turns and walks that way. The direction already faced only clears dirty2.
			if (scene.game.dirty2)
			{
				if (oldFacing == PlayerState.dirOrder[dir])
				{
					scene.game.dirty2 = false;
					this.setAction((byte) 0);
					this.setState((byte) 0, this.facing);
					scene.game.isLocalUnit(this);
					return;
				}

				if (oldFacing != dir)
				{
					this.setAction((byte) 1);
					this.setState((byte) 3, dir);
					this.stepsLeft = 0;
					scene.game.isLocalUnit(this);
					return;
				}

				scene.game.dirty2 = false;
			} else
			{
				// Without dirty2, an arrow starts walking: action 1, state 3 in that direction,
				// with the report timer reset.
				this.setAction((byte) 1);
				this.setState((byte) 3, dir);
				this.stepsLeft = 0;
				scene.game.isLocalUnit(this);
			}
		}
	}

	public final void update()
	{
		// After the base reset, cached images, all 14 slots, their particle queues and the follow
		// target are cleared. The queue objects themselves stay allocated.
		super.update();

		imageCache.clear();

		for (byte i = 0; i < 14; i++) {
			equipped[i] = null;
			effectQueues[i].removeAllElements();
		}

		followTarget = null;
	}

	public final void clearTiles()
	{
		// Drops the resource, effects and actions, puts the character on tile 0,0 and hides it;
		// equipment slots are left as they are.
		this.resource = null;
		this.clearEffects();
		this.actions.removeAllElements();

		this.tileY = 0;
		this.tileX = 0;

		this.stepX = 0;
		this.stepY = 0;

		this.pointX = null;
		this.pointY = null;

		this.cellA = null;
		this.cellB = null;

		this.visible = false;
		this.moving = false;
	}

	//在关卡内走到建筑上时停下并显示建筑名称
	protected final int blockedAt(int tx, int ty)
	{
		int i;
		// A non-zero base result is returned unchanged. A free cell during free walking, when not
		// following, is checked for a structure at cell tx/cellWidth, ty/cellHeight. A structure
		// clears dirty2 and gives 2, ending syncTick's candidate search. Unless the canvas is in
		// state 40, the character also stops, reports and queues the structure title.
		if ((i = super.blockedAt(tx, ty)) == 0)
		{
			if (this.inMap && this.mode == 0)
			{
				Frame structure;
				if ((structure = scene.findStructureAt(tx / scene.cellWidth, ty / scene.cellHeight)) != null && this.mode4 != 1)
				{
					scene.game.dirty2 = false;
					if (scene.game.canvas.state != 40)
					{
						this.setAction((byte) 0);
						this.setState((byte) 0, this.facing);
						this.stepsLeft = 0;
						scene.game.isLocalUnit(this);
						scene.game.queueText(structure.title);
					}

					return 2;
				}
			}

			return 0;
		} else
		{
			return i;
		}
	}

	public final void queueTile(short codeIndex, int part)
	{
		// Calls are ignored before tiles exist, for parts outside tileIds, and when the skin is
		// disabled. Parts 5 and 6 are never set here.
		if (this.tiles == null)
		{
			return;
		}

		if (part >= this.tileIds.length || part < 0)
		{
			return;
		}

		if (this.skinEnabled)
		{
			if (part != 5 && part != 6)
			{
				// When dirUp is 0, a code of -1 for parts 0 to 2 means the default from
				// codeTriples for this kind and variant. When dirUp is 1, only part 4 is accepted.
				if (this.dirUp == 0)
				{
					if (part == 0 || part == 1 || part == 2)
					{
						if (codeIndex == -1)
						{
							codeIndex = ColorTable.codeTriples[this.kind6][this.variant][part];
						}
					}
				} else if (this.dirUp == 1)
				{
					if (part != 4)
					{
						return;
					}
				}

				// Part 4 also shows or hides the body sheet in tiles[0][5]: code -1 removes it,
				// and any other code sets it to the current sheet.
				if (part == 4 )
				{
					if (codeIndex == -1)
					{
						this.tiles[0][5] = null;
					} else
					{
						this.tiles[0][5] = this.current;
					}
				}

				this.setTile(codeIndex, part);
			}
		}
	}

	public final void updateTile(short codeIndex, int part)
	{
		// Same rules as queueTile, with three differences. A negative part is not rejected. A
		// disabled skin still reaches setTile. When dirUp is 1, part 4 takes the sortKey of
		// equipment slot 4 (-1 when empty), and other parts pass through.
		if (this.tiles == null)
		{
			return;
		}
		else if (part >= this.tileIds.length)
		{
			return;
		} else
		{
			if (this.skinEnabled)
			{
				if (part == 5 || part == 6)
				{
					return;
				}

				if (this.dirUp == 0)
				{
					if (part == 0 || part == 1 || part == 2)
					{
						if (codeIndex == -1)
						{
							codeIndex = ColorTable.codeTriples[this.kind6][this.variant][part];
						}
					}
				} else if (this.dirUp == 1)
				{
					if (part == 4)
					{
						Equipment slot;
						if ((slot = this.equipped[part]) == null)
						{
							codeIndex = -1;
						} else
						{
							codeIndex = slot.sortKey;
						}
					}
				}

				if (part == 4)
				{
					if (codeIndex == -1)
					{
						this.tiles[0][5] = null;
					} else
					{
						this.tiles[0][5] = this.current;
					}
				}
			}
			this.setTile(codeIndex,  part);
		}
	}

	public final String getTitle()
	{
		// A non-empty prefix goes in brackets before the title: prefix "Hero" and title "Ann" give
		// "[Hero]Ann".
		String text = this.title;
		if (!this.prefix.equals(""))
		{
			text = "[" + this.prefix + "]" + text;
		}

		return text;
	}

	public final void setStepScale(int scale, boolean flag)
	{
		// The base scale is applied with fixed flags, then the diagonal components drop to about
		// three quarters: tileSize 16 gives (432>>2)/10 = 10 and (864>>2)/10 = 21, instead of 14
		// and 28.
		super.setStepScale(scale, true, false);
		this.halfStep = (tileSize * 9 * 3 >> 2) / 10;
		this.fullStep = (tileSize * 18 * 3 >> 2) / 10;
	}

	public final void queueMove(short id, short type, short param)
	{
		// heightTiles gates moves. At 2, this move goes to the base class and the gate resets to
		// 0, with pendingFlags[0] cleared. Otherwise the move is not queued. For the scene's own
		// player, ids 2, 3 and 10 open menus 0, 4 and 5, and id 4 opens none; each of these sets
		// the gate to 1. A gate that is not 1 afterwards becomes 2, so the next move passes.
		if (scene.game.heightTiles == 2)
		{
			super.queueMove(id, type, param);
			scene.game.heightTiles = 0;
			scene.game.pendingFlags[0] = false;
		} else
		{
			//是否本机主角
			if (this.id == scene.player.id)
			{
				if (id == 2)
				{
					scene.game.openMenu((byte) 0);
					scene.game.heightTiles = 1;
				} else if (id == 3)
				{
					scene.game.openMenu((byte) 4);
					scene.game.heightTiles = 1;
				} else if (id == 10)
				{
					scene.game.openMenu((byte) 5);
					scene.game.heightTiles = 1;
				}

				if (id == 4)
				{
					scene.game.heightTiles = 1;
				}

				if (scene.game.heightTiles != 1)
				{
					scene.game.heightTiles = 2;
				}
			}
		}
	}

	public final void drawCell(Graphics graphics, SpriteSheet res, int direction, int frame, int x, int y,
							   int screenX, int screenY, byte flip)
	{
		super.drawCell(graphics, res, direction, frame, x, y, screenX, screenY, flip);
		// Slot particles run only when effect flag 6 is off, dirUp is not 1 and colorMode is 0 or
		// less. indexMapB maps the drawn direction to a slot, with -1 meaning none.
		if (!this.effects[6])
		{
			if (this.dirUp == 1)
			{
				return;
			}

			if (GameScreen.colorMode > 0)
			{
				return;
			}

			byte queueIndex;
			if ((queueIndex = ColorTable.indexMapB[direction]) == -1)
			{
				return;
			}

			Vector queue;
			int size;
			if ((size = (queue = this.effectQueues[queueIndex]).size()) != 0)
			{
				// frameRects holds six bytes per frame: height at +2, width at +3, and the x and y
				// offsets at +4 and +5. Flip bit 2 mirrors in x and bit 1 in y. A mirrored offset
				// is -(size-1)-offset, so width 10 and x offset 3 give -12.
				boolean xflip = (flip & 2) != 0;
				boolean yflip = (flip & 1) != 0;
				int offset = frame * 6;
				byte width = res.frameRects[offset + 3];
				byte height = res.frameRects[offset + 2];

				int offsetDx = xflip ? -(width - 1) - res.frameRects[offset + 4] : (int) res.frameRects[offset + 4];
				int offsetDy = yflip ? -(height- 1) - res.frameRects[offset + 5] : (int) res.frameRects[offset + 5];

				for (int i = 0; i < size; i++)
				{
					short[] particle = (short[]) queue.elementAt(i);
					// Each draw advances the entry's counter. When the counter reaches the period,
					// an effect starts over the frame rectangle and the counter restarts, so
					// period 5 spawns on every fifth draw.
					particle[3]++;
					if (particle[3] >= particle[2])
					{
						ParticleSystem effect;
						if ((effect = addEffect(particle[0], particle[1], ImageUtil.randomInt(10), 0,
								0)) != null)
						{
							effect.flags5 = 1;
							effect.setOffsets(screenX + offsetDx + this.offsetX, screenY + offsetDy + this.offsetY, width, height);
						}

						particle[3] = 0;
					}
				}
			}
		}
	}

	public final void drawExtra(Graphics graphics, int x, int y)
	{
		// Centres the caption on x. The start moves left by half the text width and, with an icon,
		// by half the icon width more; the icon is drawn there and the text follows it. Text 40
		// wide, an icon 12 wide and x 100 put the icon at 74 and the text at 86.
		if (this.caption6 != null && !this.caption6.equals(""))
		{
			x -= GameConfig.defaultFont.stringWidth(this.caption6) >> 1;
			byte tint;
			if (this.captionImage!=null)
			{
				x -= this.captionImage.getWidth()>>1;
				graphics.drawImage(this.captionImage, x, y, 0);
				x +=this.captionImage.getWidth();
			}

			// A style outside tintColors falls back to tint 0.
			if (this.captionStyle < 0 || this.captionStyle >= ColorTable.tintColors.length)
			{
				tint = 0;
			} else
			{
				tint = this.captionStyle;
			}

			GuiUtil.drawTextWithShadow(this.caption6, x, y, 0, ColorTable.borderColors[tint],
					ColorTable.tintColors[tint], graphics);
		}
	}

	public final void setText(String captionText, byte tintStyle,int iconId)
	{
		this.caption6 = captionText;
		this.captionStyle = tintStyle;
		// The icon is reloaded only when its id changes. applySingleEffect(7, id) runs first, then
		// the image comes from the game's imageCache under the decimal id; it is null when absent,
		// and then no icon is drawn.
		if (this.captionIcon != iconId) {
			this.captionIcon = iconId;
			scene.game.applySingleEffect(7, iconId);
			this.captionImage = (Image) scene.game.imageCache.get(String.valueOf(iconId));
		}
	}

	// The player record kept by GameProtocol: stats, money, group, times and tables
	public int exp;
	public int expStart;
	public int attack;
	public int defense;
	public int speed;
	public short stats;
	public int[][] statValues = new int[44][2];
	public long money;
	public int points;
	public int power;
	public long gameTime;
	public long clock;
	public long clockValue;
	public long nextTime;
	public long timer;
	public long lastTimestamp;
	public int lastTime;
	public byte rankCode;
	public byte lifeFlag;
	public byte listType;
	public byte colorIndex;
	public byte combatState;
	public byte entityType;
	public byte fallen;
	public byte form;
	public byte pose;
	public byte restState;
	public byte restriction;
	public byte idleMode;
	public int idleTicks;
	public byte markState;
	public byte stateCode;
	public byte savedState;
	public byte sessionState;
	public byte sceneType;
	public byte targetMode;
	public byte cellIndex;
	public byte slotKey;
	public int displayMp;
	public int slotIndex;
	public int sessionId;
	public int sceneId;
	public int sceneCount;
	public int statusA;
	public int statusB;
	public int modeA;
	public int modeB;
	public int teamId;
	public int turn;
	public int turnLimit;
	public int turnNumber;
	public int maxTurns;
	public int round;
	public int position;
	public int prevPos;
	public int moveFlags;
	public int stepCount;
	public int subCount;
	public int pendingCount;
	public int freeSlots;
	public int frame;
	public short pageNo;
	public boolean aliveFlag;
	public boolean batchMode;
	public boolean dirtyFlag;
	public boolean flag;
	public boolean highLevel;
	public boolean isIndirect;
	public boolean pending;
	public boolean specialFlag;
	public String attrsA = "";
	public String attrsB = "";
	public String description = "";
	public String extraText = "";
	public String hostName = "";
	public String location = "";
	public String selectedName = "";
	public String suffix = "";
	public String infoName = "";
	public String infoTitle = "";
	public String infoGroup = "";
	public String infoExtra = "";
	public int groupId = -1;
	public String groupName = "";
	public String groupInfo = "";
	public int groupScore;
	public long groupTime;
	public PlayerState target;
	public short[] targetPoint;
	public int targetX;
	public int targetY;
	public BattleUnit[] slots;
	public short[] skillIds;
	public int modeValue;
	public int stateValue;
	public Hashtable entries = new Hashtable();
	public Hashtable learned = new Hashtable();
	public Hashtable pendingKeys = new Hashtable();
	public Vector actionQueue = new Vector();
	public EntryTable extraList;
	public EntryTable itemCatalog;
	public EntryRegistry registry = new EntryRegistry();
	public short resources;
	public Equipment equipment;
	public short outfit = -1;
	public short headId;
	public byte tint;
	public boolean mirrored;
	public short[] accessories;
	public byte[] faceParts = new byte[1];
	public short look;
	public short code;
	public byte stage;
	public short[] entryIds;
	public String petOwner;
	public byte petType;
	public int petId = -1;
	public String pairText;
	public int pairValue;

	public BattleUnit[] units;
	public BattleUnit[] entities;

	/**
	 * Same as setEquipment: out-of-range slots are ignored.
	 */
	public final void setUnit(int slot, BattleUnit unit)
	{
		this.setEquipment(slot, unit);
	}

	/** Moves the player by dist pixels toward dir at speed; a correction from the server. */
	public final void moveBy(int dist, byte dir, int speed)
	{
		// Only the four straight directions move. For any other dir, dx and dy stay 0 and the step
		// targets the current tile. dist 2 with DIR_LEFT targets tileX-2.
		int dx = dir == DIR_RIGHT ? dist : (dir == DIR_LEFT ? -dist : 0);
		int dy = dir == DIR_DOWN ? dist : (dir == DIR_UP ? -dist : 0);
		this.moveStepTo(this.tileX + dx, this.tileY + dy, (byte) 3);
	}

	/** Casts an area action: faces the target cell and starts the action there. */
	public final void placeAt(short effect, byte dir)
	{
		this.setState((byte) 5, dir);
	}

	public final void setStatA(int value)
	{
		this.attack = value;
	}

	public final void setStatB(int value)
	{
		this.defense = value;
	}

	public final void setKind(byte codeIndex, byte gender)
	{
		// The variant is set first. setKind itself only uses kind6, while queueTile and updateTile
		// read the variant for default codes.
		this.variant = gender;
		this.setKind(codeIndex);
	}

	public final void setGender(byte gender)
	{
		this.variant = gender;
	}

	public final void setLevel(short value)
	{
		this.level = value;
	}

	public final void setRank(byte value)
	{
		this.rank = value;
	}

	public final void setTitle(int id, String text)
	{
		this.title = text;
	}

	public final void setCode(short value)
	{
		this.code = value;
	}

	public final void setLook(short id)
	{
		this.look = id;
		// Unlike setAppearance, this also passes the id to setCell(id, true, false).
		this.setCell(id, true, false);
	}

	public final void setAppearance(byte id)
	{
		this.look = id;
	}

	public final void setStage(byte value)
	{
		this.stage = value;
	}

	public final void setPet(String owner, byte type, int id)
	{
		this.petOwner = owner;
		this.petType = type;
		this.petId = id;
	}

	public final void setPair(int value, String text)
	{
		this.pairValue = value;
		this.pairText = text;
	}

	public final void setItem(byte slot, short id)
	{
		// Goes through updateTile, so its skin and dirUp rules apply.
		this.updateTile(id, slot);
	}

	public final void allocate(byte count)
	{
		this.entryIds = new short[count];
	}

	public final void setEntry(short id, int index)
	{
		// Ignored until allocate has been called, and for indexes at or past its count.
		if (this.entryIds != null && index < this.entryIds.length)
		{
			this.entryIds[index] = id;
		}
	}

	public final void initSkills(byte count)
	{
		this.skillIds = new short[count];
	}

	public final void setSkill(short id, int index)
	{
		// Ignored until initSkills has been called, and for indexes at or past its count.
		if (this.skillIds != null && index < this.skillIds.length)
		{
			this.skillIds[index] = id;
		}
	}

	public final void setEquipment(int slot, BattleUnit item)
	{
		if (slot >= 0 && slot < this.equipped.length)
		{
			this.equipped[slot] = item;
		}
	}

	public final void registerUnit(short code, byte slot)
	{
		this.updateTile(code, slot);
	}

	public final void addItem(String name, byte kind, int amount)
	{
		Prize prize = new Prize();
		prize.title = name;
		prize.grade = kind;
		// The amount is cast to short, so values above 32767 wrap.
		prize.level = (short) amount;
		this.prizes.addElement(prize);
	}

	public final void applyStats(int value, short stat, int base)
	{
		// Only exp changes: value is added to it.
		this.exp += value;
	}

	public final void rest(boolean sit)
	{
		// Resting uses state 6 with restState 1; standUp returns to state 0 with restState 0.
		this.restState = 1;
		this.setAction((byte) 0);
		this.setState((byte) 6, this.facing);
	}

	public final void standUp()
	{
		this.restState = 0;
		this.setAction((byte) 0);
		this.setState((byte) 0, this.facing);
	}

	public final void stopMoving()
	{
		// Stops movement and drops queued moves without changing the animation state.
		this.moving = false;
		this.moveQueue.removeAllElements();
	}

	public final void resetAnimation()
	{
		this.frameIndex = 0;
	}

	public final void resetFrame(byte frame)
	{
		this.frameIndex = frame;
	}

	/** After entering a scene: the body and the caption of the local player. */
	public final void refresh()
	{
		// setKind reloads the body sheet for the stored kind before the character is shown.
		this.setKind(this.kind6);
		this.visible = true;
	}
}
