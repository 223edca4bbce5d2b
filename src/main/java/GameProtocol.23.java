import java.util.Vector;

public final class GameProtocol {

	public final GameMIDlet midlet;

	public GameScreen canvas;
	
	Connection connection;

	ByteBuffer buffer = new ByteBuffer();

	BattleContext world = new BattleContext(this);
	
	byte[] buffer2 = new byte[8];

	GameState currentEntity = null;

	byte[] pairBuffer = new byte[2];

	public static byte MODE_IDLE = 0;

	public static byte MODE_SEND = 1;
	
	public PacketReader reader = new PacketReader();

	public PacketReader writer = new PacketReader();

	public Slot[] slots = new Slot[38];

	public byte activeSlot2 = -1;

	public boolean dirty;

	private String displayText2;

	public static boolean initialized = false;

	public String[][] labels2;

	byte counter4;

	int[][] coords;

	byte[][] dataBlocks;

	private String label;

	public byte direction;

	public TwoStepItem[] actionList;

	public Bitmap[] sprites;

	public Vector groups;

	public Vector choices;

	Effect3 camera;

	byte dataD;

	public byte lastIndex;

	public boolean ready;

	public byte actionFlag;

	public byte subState;

	public int itemPrice;

	public int baseIndex;

	public short baseSize;

	public boolean centered;

	public byte actionValue;

	public byte animFrame;

	String hintText;

	String labelText;

	String captionText;

	Vector dialogQueue;

	Vector blocks;

	Vector soundQueue;

	Vector animQueue;

	Vector eventQueue;

	Vector spriteQueue;

	public boolean flagM;

	ListMenu currentSprite;

	public boolean flagN;

	public Dialog2 currentDialog;

	Effect3 currentEffect;

	public boolean flagO;

	public boolean flagP;

	public boolean flagQ;

	public boolean flagR;

	SoundCue currentSound;

	public boolean flagS;

	AnimCue currentAnim;

	public boolean hasEvent;

	public boolean hasResource;

	private SoundPlayer soundPlayer;

	private MusicPlayer musicPlayer;

	private byte stateType;

	static int savedRow = 1;

	static int currentTicks = 1;

	public Effect focusRegion;

	private void readItemEntry2() {
		byte status;
		// A positive status carries an entry id. Status 1 adds a new entry and reads one more byte
		// (kind). Any other positive status only updates a known entry. A status of 0 or less
		// carries a text message instead. Every positive status uses up one free slot.
		if ((status = reader.readByte()) > 0) {
			String key = String.valueOf(reader.readShort());
			currentEntity.freeSlots--;
			addOption(Strings.get((byte) 1, 1313), 10000);
			if (status == 1) {
				ItemInfo2 info = currentEntity.itemCatalog.find(key);
				EntryInfo entry;
				(entry = new EntryInfo()).id = Short.parseShort(key);
				entry.idText = key;
				entry.kind = reader.readByte();
				entry.iconId = info.iconId;
				entry.typeId = info.typeId;
				entry.value = (short) info.value;
				if (entry.kind == 0) {
					buffer.add(entry.id);
				}
				// The hint fires only when the buffer size is exactly 3. Further kind-0 entries do
				// not repeat it.
				if (buffer.size() == 3) {
					triggerHint((byte) 3);
				}
				entry.status = status;
				currentEntity.entries.put(entry.idText, entry);
				// The first entry ever stored triggers hint 1.
				if (currentEntity.entries.size() == 1) {
					triggerHint((byte) 1);
				}
			} else {
				// an already known entry only changes its status
				((EntryInfo) currentEntity.entries.get(key)).status = status;
			}
		} else {
			queueText(reader.readString());
		}
		dirty = true;
	}

	public final boolean sendSaveRequest() {
		writer.reset();
		return connection.send(314, writer.toByteArray());
	}

	public final boolean hasDialogs() {
		if (dialogQueue.size() > 0)
			return true;
		return false;
	}

	/**
	 * dialogQueue is used as a stack. Entries are appended here, and peekDialog and popDialog both
	 * work on the last element. Null dialogs are ignored.
	 */
	private void pushDialog(Dialog2 dialog) {
		if (null != dialog)
			dialogQueue.addElement(dialog);
	}

	public final void popDialog() {
		int size;
		if ((size = dialogQueue.size()) > 0)
			dialogQueue.removeElementAt(size - 1);
	}

	public final Dialog2 peekDialog() {
		Dialog2 dialog = null;
		int size;
		if ((size = dialogQueue.size()) > 0)
			dialog = (Dialog2) dialogQueue.elementAt(size - 1);
		// flagN is raised here only while initialized is false. advanceDialog clears it once the
		// stack is empty.
		if (null != dialog && !initialized)
			flagN = true;
		return dialog;
	}

	public final void advanceDialog() {
		// currentDialog is cleared first so that no stale dialog stays referenced once the top of
		// the stack is popped.
		currentDialog = null;
		popDialog();
		currentDialog = peekDialog();
		if (null == currentDialog)
			flagN = false;
	}

	final void updateQueues() {
		// Each channel shows one item at a time. The flag marks that an item is current. The item
		// is taken from the head of its queue (FIFO) and expires when its elapsed time passes its
		// duration. A duration of 0 or less keeps it until it is cleared elsewhere.
		if (!flagM) {
			if (spriteQueue.size() > 0) {
				currentSprite = (ListMenu) spriteQueue.elementAt(0);
				flagM = true;
				spriteQueue.removeElementAt(0);
			}
		} else if (currentSprite.originX > 0) {
			// For a ListMenu, originX serves as its lifetime and originY as its elapsed time. A
			// menu with originX of 0 or less stays until something else clears flagM.
			currentSprite.originY += GameScreen.frameTimeMs;
			if (currentSprite.originY > currentSprite.originX) {
				flagM = false;
				currentSprite = null;
			}
		}
		// Dialogs differ from the other channels: the shown dialog is the last one pushed, and it
		// stays in dialogQueue. Only advanceDialog or the aging loop below removes it.
		if (!flagN) {
			if (dialogQueue.size() > 0)
				currentDialog = peekDialog();
		} else if (currentDialog != null && currentDialog.duration > 0) {
			currentDialog.elapsed += GameScreen.frameTimeMs;
			if (currentDialog.elapsed > currentDialog.duration)
				advanceDialog();

		}
		if (!flagO) {
			if (blocks.size() > 0) {
				currentEffect = (Effect3) blocks.elementAt(0);
				flagO = true;
				blocks.removeElementAt(0);
			}
		} else if (currentEffect.duration > 0) {
			currentEffect.elapsed += GameScreen.frameTimeMs;
			if (currentEffect.elapsed > currentEffect.duration) {
				flagO = false;
				currentEffect = null;
			}
		}
		if (!flagR) {
			if (soundQueue.size() > 0) {
				currentSound = (SoundCue) soundQueue.elementAt(0);
				flagR = true;
				soundQueue.removeElementAt(0);
			}
		} else if (currentSound.duration > 0) {
			currentSound.elapsed += GameScreen.frameTimeMs;
			if (currentSound.elapsed > currentSound.duration) {
				flagR = false;
				currentSound = null;
			}
		}
		if (!flagS) {
			if (animQueue.size() > 0) {
				currentAnim = (AnimCue) animQueue.elementAt(0);
				flagS = true;
				animQueue.removeElementAt(0);
			}
		} else if (currentAnim.duration > 0) {
			currentAnim.elapsed += GameScreen.frameTimeMs;
			if (currentAnim.elapsed > currentAnim.duration) {
				flagS = false;
				currentAnim = null;
			}
		}
		if (!hasEvent) {
			if (eventQueue.size() > 0) {
				Event event = (Event) eventQueue.elementAt(0);
				canvas.showScreen(event);
				hasEvent = true;
				eventQueue.removeElementAt(0);
			}
		} else if (canvas.nextDisplay.duration > 0) {
			canvas.nextDisplay.elapsed += GameScreen.frameTimeMs;
			if (canvas.nextDisplay.elapsed > canvas.nextDisplay.duration) {
				hasEvent = false;
				canvas.resumeGame();
				canvas.nextDisplay = null;
			}
		}
		// age the entries still waiting in each queue and drop the expired ones
		int index = 0;
		byte b = 0;
		// Each aging loop advances b before it examines the element and steps it back with --b on
		// removal, so the element that slides into the freed index is checked next and not
		// skipped. An entry whose duration is 0 or less never ages and is never dropped here.
		while (b < spriteQueue.size()) {
			ListMenu value = (ListMenu) spriteQueue.elementAt(b);
			b++;
			if (value.originX > 0) {
				value.originY += GameScreen.frameTimeMs;
				if (value.originY > value.originX)
					spriteQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < blocks.size()) {
			Effect3 value = (Effect3) blocks.elementAt(b);
			b++;
			if (value.duration > 0) {
				value.elapsed += GameScreen.frameTimeMs;
				if (value.elapsed > value.duration)
					blocks.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < dialogQueue.size()) {
			Dialog2 value = (Dialog2) dialogQueue.elementAt(b);
			b++;
			if (value.duration > 0) {
				value.elapsed += GameScreen.frameTimeMs;
				if (value.elapsed > value.duration)
					dialogQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < eventQueue.size()) {
			Event event = (Event) eventQueue.elementAt(b);
			b++;
			if (event.duration > 0) {
				event.elapsed += GameScreen.frameTimeMs;
				if (event.elapsed > event.duration)
					eventQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < soundQueue.size()) {
			SoundCue sound = (SoundCue) soundQueue.elementAt(b);
			b++;
			if (sound.duration > 0) {
				sound.elapsed += GameScreen.frameTimeMs;
				if (sound.elapsed > sound.duration)
					soundQueue.removeElementAt(--b);
			}
		}

		b = 0;
		while (b < animQueue.size()) {
			AnimCue anim = (AnimCue) animQueue.elementAt(b);
			b++;
			if (anim.duration > 0) {
				anim.elapsed += GameScreen.frameTimeMs;
				if (anim.elapsed > anim.duration)
					animQueue.removeElementAt(--b);
			}
		}
	}

	private void readSpriteEntry() {
		// A true leading flag switches to MODE_IDLE before the entry is queued.
		if (reader.readBoolean())
			setState(MODE_IDLE);
		ListMenu menu = readSprite();
		spriteQueue.addElement(menu);
	}

	private ListMenu readSprite() {
		String name = reader.readString();
		byte count;
		String[] items = new String[count = reader.readByte()];
		for (byte b = 0; b < count; b++)
			items[b] = reader.readString();
		ListMenu menu;
		(menu = new ListMenu(name, this, items)).buttonMask = reader.readByte();
		String title = reader.readString();
		// An empty title or footer is stored as null.
		menu.titleText = title.equals("") ? null : title;
		String footer = reader.readString();
		menu.footerText = footer.equals("") ? null : footer;
		menu.scrollPos = reader.readShort();
		menu.itemOrder = readByteArray();
		menu.originX = reader.readInt();
		return menu;
	}

	private void readAnimEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		AnimCue anim;
		(anim = new AnimCue(this)).readFrom(reader);
		anim.itemOrder = readByteArray();
		anim.duration = reader.readInt();
		animQueue.addElement(anim);
	}

	private void readLevelEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		byte type;
		if ((type = reader.readByte()) == 0) {
			String text = reader.readString();
			short duration = reader.readShort();
			baseIndex = reader.readByte();
			baseSize = reader.readShort();
			centered = reader.readBoolean();
			// The base index, size and centering fields must be set before the page lines are
			// built from them.
			buildPageLines(text, false, duration, false);
		} else {
			String s = reader.readString();
			short duration = reader.readShort();
			boolean flag = reader.readBoolean();
			short soundId = reader.readShort();
			setSingleId(type, soundId);
			showDialog(s, duration, flag);
			// coords holds a single pair: the sound id and 0.
			coords = new int[1][2];
			coords[0][0] = soundId;
			coords[0][1] = 0;
		}
		flagP = true;
	}

	private void readMessageEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		byte mode = reader.readByte();
		itemPrice = reader.readShort();
		applyEffectLocal((byte) 5, new short[] { (short) itemPrice }, true);
		byte bonusCount = reader.readByte();
		groups.removeAllElements();
		choices.removeAllElements();
		addLine(reader.readString(), GameData.rarityColors[0]);
		addLine(new StringBuffer().append(Strings.get((byte) 1, 1314)).append(
				reader.readShort()).toString(), GameData.rarityColors[4]);
		addLine(new StringBuffer().append(Strings.get((byte) 1, 1315)).append(
				reader.readShort()).toString(), GameData.rarityColors[4]);
		short requiredLevel;
		// the required level is shown in another colour when the player is below it
		if (((PlayerState) currentEntity).level < (requiredLevel = reader.readShort()))
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1316)).append(requiredLevel)
					.toString(), GameData.rarityColors[1]);
		else
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1316)).append(requiredLevel)
					.toString(), GameData.rarityColors[0]);
		int color = 0;
		if (bonusCount > 0)
			for (byte b = 0; b < bonusCount; b++) {
				// Each bonus line is sent as a colour int followed by its text.
				color = reader.readInt();
				addLine(new StringBuffer().append(Strings.get((byte) 1, 1317))
						.append(reader.readString()).toString(), color);
			}
		byte slotCount;
		if ((slotCount = reader.readByte()) > 0) {
			String slotNames = "";
			byte[] slotIds = new byte[slotCount];
			for (byte b = 0; b < slotCount; b++) {
				slotIds[b] = reader.readByte();
				// Every slot id indexes ColorTable.names and is prefixed with a space, so ids 2
				// and 5 give " name2 name5".
				slotNames = new StringBuffer().append(slotNames).append(" ").append(
						ColorTable.names[slotIds[b]]).toString();
			}
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1318)).append(slotNames)
					.toString(), GameData.rarityColors[0]);
		}
		int[] stats;
		(stats = new int[4])[0] = reader.readByte() & 0xff;
		stats[1] = reader.readByte();
		// Integer division drops the remainder, so a wire value of 25 is shown as 2.
		stats[2] = reader.readShort() / 10;
		short minValue = reader.readShort();
		short maxValue = reader.readShort();
		String rangeText = "";
		if (minValue > 0 && maxValue > 0)
			rangeText = new StringBuffer().append(minValue).append(
					Strings.get((byte) 1, 1321)).append("          ").append(
					maxValue).append(Strings.get((byte) 1, 1322)).toString();
		else if (minValue > 0)
			rangeText = new StringBuffer().append(minValue).append(
					Strings.get((byte) 1, 1321)).toString();
		else if (maxValue > 0)
			rangeText = new StringBuffer().append(maxValue).append(
					Strings.get((byte) 1, 1322)).toString();
		if (mode == 0) {
			if (!rangeText.equals("") && stats[0] > 0)
				addLine(new StringBuffer().append(rangeText).append("          ").append(
						stats[0]).append(Strings.get((byte) 1, 1752))
						.toString(), GameData.rarityColors[0]);
			else if (!rangeText.equals(""))
				addLine(rangeText, GameData.rarityColors[0]);
			else if (stats[0] > 0)
				addLine(new StringBuffer().append(stats[0]).append(
						Strings.get((byte) 1, 1752)).toString(),
						GameData.rarityColors[0]);
			addLine(new StringBuffer().append(
					stats[1] > 0 ? new StringBuffer().append(
							Numbers.format(stats[1], 1)).append(
							Strings.get((byte) 1, 1323)).toString() : Strings
							.get((byte) 1, 1324)).append(
					stats[2] > 0 ? new StringBuffer().append("          ")
							.append(stats[2]).append(Strings.get((byte) 1, 1325))
							.toString() : "").toString(),
					GameData.rarityColors[0]);
		} else
			addLine(Strings.get((byte) 1, 1319), GameData.rarityColors[2]);
		byte noteCount;
		if ((noteCount = reader.readByte()) > 0) {
			addLine(Strings.get((byte) 1, 1326), GameData.rarityColors[0]);
			for (int i = 0; i < noteCount; i++)
				addLine(reader.readString(), GameData.rarityColors[3]);
		}
		byte upgradeLevel;
		// a negative value means there is no next stage to describe
		if ((upgradeLevel = reader.readByte()) >= 0) {
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1320)).append(
					upgradeLevel).toString(), GameData.rarityColors[4]);
			color = reader.readInt();
			addLine(new StringBuffer().append(Strings.get((byte) 1, 1396)).append(
					reader.readShort()).toString(), color);
			stats[0] = reader.readByte() & 0xff;
			stats[1] = reader.readByte();
			stats[2] = reader.readShort() / 10;
			minValue = reader.readShort();
			maxValue = reader.readShort();
			String nextRangeText;
			// stats[3] takes the minimum if it is positive, otherwise the maximum. When both are 0
			// it stays 0, and the next-stage stat lines are skipped.
			if (minValue > 0 && maxValue > 0) {
				stats[3] = minValue;
				nextRangeText = new StringBuffer().append(minValue).append(
						Strings.get((byte) 1, 1321)).append("          ").append(
						maxValue).append(Strings.get((byte) 1, 1322)).toString();
			} else if (minValue > 0) {
				stats[3] = minValue;
				nextRangeText = new StringBuffer().append(minValue).append(
						Strings.get((byte) 1, 1321)).toString();
			} else {
				stats[3] = maxValue;
				nextRangeText = new StringBuffer().append(maxValue).append(
						Strings.get((byte) 1, 1322)).toString();
			}
			if (stats[3] > 0) {
				if (!nextRangeText.equals("") && stats[0] > 0)
					addLine(
							new StringBuffer().append(nextRangeText).append(
									"          ").append(stats[0]).append(
									Strings.get((byte) 1, 1752)).toString(),
							GameData.rarityColors[0]);
				else if (!nextRangeText.equals(""))
					addLine(nextRangeText, GameData.rarityColors[0]);
				else if (stats[0] > 0)
					addLine(new StringBuffer().append(stats[0]).append(
							Strings.get((byte) 1, 1752)).toString(),
							GameData.rarityColors[0]);
				addLine(new StringBuffer().append(
						stats[1] > 0 ? new StringBuffer().append(
								Numbers.format(stats[1], 1)).append(
								Strings.get((byte) 1, 1323)).toString() : Strings
								.get((byte) 1, 1324)).append(
						stats[2] > 0 ? new StringBuffer().append(
								"          ").append(stats[2]).append(
								Strings.get((byte) 1, 1325)).toString() : "")
						.toString(), 0xFFFFFF);
			}
			byte nextNoteCount;
			if ((nextNoteCount = reader.readByte()) > 0) {
				addLine(Strings.get((byte) 1, 1326), GameData.rarityColors[0]);
				for (int i = 0; i < nextNoteCount; i++)
					addLine(reader.readString(), GameData.rarityColors[3]);
			}
		}
		ready = true;
		// groups was emptied at the start, so this is the index of its last element, or -1 if
		// nothing was added.
		lastIndex = (byte) (groups.size() - 1);
		flagQ = true;
	}

	private void readSoundEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		SoundCue sound;
		(sound = new SoundCue(name, this)).buttonMask = reader.readByte();
		String title = reader.readString();
		sound.titleText = title.equals("") ? null : title;
		String footer = reader.readString();
		sound.footerText = footer.equals("") ? null : footer;
		sound.scrollPos = reader.readShort();
		sound.itemOrder = readByteArray();
		sound.duration = reader.readInt();
		soundQueue.addElement(sound);
	}

	private byte[] readByteArray() {
		byte count;
		// The count is a signed byte, so at most 127 elements are read. A negative count makes the
		// array allocation throw.
		byte[] result = new byte[count = reader.readByte()];
		for (byte b = 0; b < count; b++)
			result[b] = reader.readByte();
		return result;
	}

	private void readDialogEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		byte type = reader.readByte();
		String text = reader.readString();
		Dialog2 m;
		(m = new Dialog2(name, text, reader.readInt(), this,
				type)).buttonMask = reader.readByte();
		String title = reader.readString();
		m.titleText = title.equals("") ? null : title;
		String footer = reader.readString();
		m.footerText = footer.equals("") ? null : footer;
		m.scrollPos = reader.readShort();
		m.itemOrder = readByteArray();
		m.duration = reader.readInt();
		pushDialog(m);
	}

	private void readEventEntry() {
		if (reader.readBoolean())
			setState(MODE_IDLE);
		String name = reader.readString();
		Event m;
		(m = new Event(name, reader, this)).duration = reader.readInt();
		eventQueue.addElement(m);
	}

	public final boolean sendUserInfo() {
		// Dropping both players lets the next music entry create fresh ones.
		hasResource = false;
		soundPlayer = null;
		musicPlayer = null;
		// "1" stands for an unset value
		if (GameData.serverGroup == null
				|| GameData.serverGroup.equals("1")
				|| GameData.serverLine == null
				|| GameData.serverLine.equals("1"))
			return true;
		// Without a server group and line, nothing is sent and the call still reports success.
		writer.reset();
		writer.write(stateType);
		writer.write(GameData.serverGroup);
		writer.write(GameData.serverLine);
		return connection.send(288, writer.toByteArray());
	}

	private void readMusicEntry() {
		String first = null;
		String second = null;
		// The type is kept because sendUserInfo writes it back to the server.
		stateType = reader.readByte();
		first = reader.readString();
		second = reader.readString();
		// Both strings are always consumed first, so the stream stays aligned even when no player
		// is created. A player is only created when none of that kind exists yet.
		if (stateType == 0) {
			if (soundPlayer == null) {
				soundPlayer = new SoundPlayer(this, first, second);
				return;
			}
			return;
		}
		if (!(stateType == 1))
			return;
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer(this, first, second);
			return;
		}
	}

	public final boolean sendChoice(int choice) {
		writer.reset();
		writer.write(choice);
		return connection.send(320, writer.toByteArray());
	}

	private void resetSlotStates() {
		byte count = reader.readByte();
		for (byte b = 0; b < count; b++) {
			byte slotIndex = reader.readByte();
			Clock clock;
			(clock = (Clock) slots[slotIndex]).current = clock.period;
		}
	}

	private void applyEntityUpdate() {
		byte kind = reader.readByte();
		int playerId = reader.readInt();
		PlayerState player = world.findPlayer(playerId, kind);
		// The value is read even when the player is not found, so the next field is read from the
		// right position.
		int value = reader.readInt();
		if (player != null)
			player.applyUpdate(value);
	}

	private void resetSlotsMatching(short[] ids, byte mode, short skipId) {
		for (byte b = 0; b < slots.length; b++)
			if (getSlotKind(b) == 0) {
				Clock clock = (Clock) slots[b];
				if (skipId != clock.id)
					for (byte i = 0; i < ids.length; i++) {
						// mode 0 matches by id, any other mode by category
						if (mode == 0) {
							if (clock.id == ids[i])
								clock.current = clock.period;
						} else if (clock.category == ids[i]) {
							clock.current = clock.period;
							clock.progress = 0;
						}
					}
			}
	}

	private boolean slotMatches(short[] ids, byte mode, short skipId,
			byte slot) {
		// Unlike resetSlotsMatching, this does not check the slot kind, so the caller must pass a
		// Clock slot.
		Clock clock = (Clock) slots[slot];
		if (skipId == clock.id)
			return false;
		for (byte b = 0; b < ids.length; b++) {
			if (mode == 0) {
				if (clock.id == ids[b])
					return true;
			} else if (clock.category == ids[b])
				return true;
		}
		return false;
	}

	private void enterScene(PlayerState player) {
		savedRow = player.row;
		// currentTicks is 0 only while a scene is active. leaveScene sets it back to 1.
		currentTicks = 0;
		currentEntity.changeMode((byte) 4);
		// Scene point 0 is used for the entity's focus effect and point 1 for the player's target
		// marker.
		currentEntity.moveTo(player.sceneData.targets[0],
				currentEntity.facing);
		focusRegion = currentEntity.addEffect(
				player.sceneData.xs[0],
				player.sceneData.ys[0],
				currentEntity.getLayer(0), Effect.FOCUS, 0);
		player.addEffect(player.sceneData.xs[1], player.sceneData.ys[1],
				currentEntity.getLayer(0), Effect.TARGET, 0);
	}

	final void leaveScene() {
		currentTicks = 1;
		savedRow = 1;
		// The focus effect is removed only once. Later calls see null and skip it.
		if (focusRegion != null) {
			currentEntity.removeEffect(focusRegion);
			focusRegion = null;
		}
	}

	private boolean sendStatusRequest() {
		writer.reset();
		writer.write(world.matchId);
		writer.write(world.turnId);
		return connection.send(322, writer.toByteArray());
	}

}
