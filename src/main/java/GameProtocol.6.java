import java.util.Vector;

// Reads server packets into game state.
public final class GameProtocol {
	public final GameMIDlet midlet;
	public GameScreen canvas;
	public static boolean initialized = false;
	byte[] buffer2 = new byte[8];
	byte[] flagBytes = new byte[2];
	int stepCount;
	public static byte PHASE_LOADING = 1;
	public static byte MODE_LINKED_ALT = 2;
	public static byte FLAG_ZERO = 0;
	public static byte FLAG_ONE = 1;

	public static byte MODE_IDLE = 0;
	public static byte MODE_SEND = 1;
	public static byte MODE_WAIT = 2;

	public Packet reader = new Packet();
	public Packet writer = new Packet();
	public Slot[] slots = new Slot[38];
	public Clock clock = new Clock();
	public int frameDelay = 20;
	public byte[] cellKinds;
	public short[] cellX;
	public short[] cellY;
	public boolean ready3 = false;
	public byte selection;
	public byte subSelection;
	public boolean finished;
	public int pendingValue;
	Menu menu;
	public String[][] textTable;
	public DataRecord dataRecord;
	public int[][][] grid;
	private String statusText;
	public Bitmap[] bitmaps;
	public Panel panel;
	public Marker[] markers;
	public Marker marker;
	public byte actionFlag;
	public byte actionType;
	public byte actionSub;
	public byte nextScreen;
	int pending;
	Effect currentEffect;

	Connection connection;
	boolean autoPlay;
	public boolean pendingTutorial;
	/**
	 * A kind of 0 ends the message; nothing more is read.
	 */
	private void readStartState() {
		byte kind;
		if ((kind = reader.readByte()) == 0) {
			return;
		}
		else {
			if (reader.readBoolean()) {
				autoPlay = true;
				// Auto play also resets the active tab to 0.
				canvas.activeTab = 0;
				currentEntity.flag = false;
			}
			else {
				currentEntity.flag = true;
				autoPlay = false;
			}
			currentEntity.setScene(reader.readShort(), reader.readShort(), true);
			currentEntity.turn = 0;
			currentEntity.setKind((byte) 0, Entity.DEFAULT_KIND);
			readTitleAndLabels();
			ready3 = false;
			world.mode = 3;
			world.level = ((Entity) currentEntity).level;
			world.target = null;
			mode3 = PHASE_LOADING;
			setState(MODE_IDLE);
			counter3 = 0;
		}
	}

	Inventory buffer = new Inventory();
	World world = new World(this);
	public Renderer renderer;

	public byte mode3;
	Player currentEntity = null;

	/**
	 * The state is set before sending. The payload is the flag, the time, a one-byte length and
	 * then each byte of the current effect's data.
	 */
	public final void sendScript(boolean mode, int time, byte kind){
		setState(kind);
		writer.reset();
		writer.writeBoolean(mode);
		writer.writeInt(time);
		writer.writeByte((byte) this.currentEffect.data.length);
		for (byte i = 0; i < this.currentEffect.data.length; ++i) {
			writer.writeByte(this.currentEffect.data[i]);
		};
		connection.send(this.currentEffect.command, writer.toByteArray());;
	}



	/**
	 * Each layout row gives the stat index (row[0]), the value width (row[2]: 0 for byte, 1 for
	 * short, otherwise int) and the source of the second value (row[1]).
	 */
	private void applyLayout(Player state) {
		byte[][] entries;
		int length = (entries = StatLayout.entries).length;
		int last = -1;
		for (int i = 0; i < length; i++) {
			byte[] row;
			int value;
			if ((row = entries[i])[2] == 0) {
				value = reader.readByte();
			}
			else if (row[2] == 1) {
				value = reader.readShort();
			}
			else {
				value = reader.readInt();
			}
			state.statValues[row[0]][0] = value;
			if (row[1] == 1) {
				last = reader.readShort();
			}
			else if (row[1] == 2) {
				// The byte is stored minus one, so a 0 on the wire becomes -1.
				last = reader.readByte() - 1;
			}
			// When row[1] is neither 1 nor 2, no second value is read and the previous row's
			// second value is reused, so the order of StatLayout.entries must match the order the
			// server writes fields in; before any row sets it the value is -1.
			state.statValues[row[0]][1] = last;
		}
		// Stat 13 is scaled by 100 for the clock interval; for example, 5 gives 500.
		clock.interval = state.statValues[13][0] * 100;
		state.setStatA(state.statValues[5][0]);
		state.setStatB(state.statValues[6][0]);
	}

	static int counter;
	public int counter3;
	/**
	 * Code 0 carries the full player record, and its fields are read strictly in wire order; codes
	 * 1 to 10 carry a login error.
	 */
	private void readMessage() {
		byte code;
		if ((code = reader.readByte()) == 0) {
			renderer.reset();
			pending = 0;
			SceneLoader.clearAll();
			currentEntity = new Player();
			if(Settings.altProfile){
				((Entity) currentEntity).name = Settings.altValues[6];
				((Entity) currentEntity).level = Integer.parseInt(Settings.altValues[6]);
			}
			else {
				((Entity) currentEntity).name = Settings.values[0];
				((Entity) currentEntity).level = Integer.parseInt(Settings.values[0]);
			}
			counter = ((Entity) currentEntity).level;
			SceneLoader.loadScene(((Entity) currentEntity).level);
			// This must come before nameText is set below, which reads the same Settings entry.
			Settings.values[Settings.nameIndex] = reader.readString();
			byte gender = reader.readByte();
			currentEntity.setGender(gender);
			if(Settings.altProfile){
				currentEntity.nameText = Settings.altValues[7];
			}
			else {
				currentEntity.nameText = Settings.values[Settings.nameIndex];
			}
			currentEntity.hpMax = 100;
			currentEntity.aliveFlag = true;
			currentEntity.rankCode = reader.readByte();
			currentEntity.setCode(reader.readShort());
			currentEntity.lifeFlag = reader.readByte();
			currentEntity.attrsA = reader.readString();
			currentEntity.attrsB = reader.readString();
			currentEntity.statusA = reader.readInt();
			currentEntity.statusB = reader.readInt();
			applyEntityState(currentEntity, 3);
			((Entity) currentEntity).kind = (short) reader.readIntValue();
			currentEntity.modeA = reader.readInt();
			// The tutorial flag is raised once: clearing Renderer.showTutorial stops it from
			// triggering again.
			if(((Entity) currentEntity).kind == 1 && currentEntity.modeA ==0){
				if(Renderer.showTutorial){
					Renderer.showTutorial= false;
					this.pendingTutorial = true;
				}
			}
			currentEntity.modeB = reader.readInt();
			currentEntity.speed = reader.readWord();
			currentEntity.pageNo = reader.readShort();
			// Unit 13 is created here because, for it, the loop only sets a code and reads nothing
			// from the packet.
			currentEntity.units[13] = new BattleUnit();
			for (int i = 0; i < 14; i++) {
				if (reader.readByte() == 1) {
					if (i == 13) {
						currentEntity.units[i].code = 143;
					}
					else {
						// This byte is read and dropped before the unit body.
						reader.readByte();
						currentEntity.setUnit(i, (BattleUnit) readNode(true));
						// Only unit 4 carries an extra quality byte.
						if(i==4){
							currentEntity.units[i].quality = reader.readByte();
						}
						readSlotEntries(currentEntity, (byte) i, (byte) 1);
					}
				}
			}
			currentEntity.setStage(reader.readByte());
			byte count = reader.readByte();
			currentEntity.batchMode = true;
			currentEntity.allocate(count);
			for (int i = 0; i < count; i++) {
				currentEntity.setEntry(reader.readShort(), i);
			}
			currentEntity.batchMode = false;

			byte slotIndex;
			// A negative slot index means no item id follows.
			if ((slotIndex = reader.readByte()) >= 0) {
				currentEntity.setItem(slotIndex, reader.readShort());
			}
			currentEntity.setPair(reader.readInt(), reader.readString());
			currentEntity.units[13].name = ((Entity) currentEntity).displayName;
			GameProtocol.initialized = true;
			// The trailing byte is read only to keep the reader aligned.
			reader.readByte();
			return;
		} else if(code == 1) {
			// With deferErrors set, the text goes into errorText2 and setError is not called, so
			// finished and the state stay as they are.
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 961);
			}else{
				this.setError(Texts.get((byte) 1, 961));
			}
		} else if (code == 2) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 962);
			}else{
				this.setError(Texts.get((byte) 1, 962));
			}
		} else if (code == 3) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 963);
			}else{
				this.setError(Texts.get((byte) 1, 964));
			}
		} else if (code == 4) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 965);
			}else{
				this.setError(Texts.get((byte) 1, 965));
			}
		} else if (code == 5) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 966);
			}else{
				this.setError(Texts.get((byte) 1, 966));
			}
		} else if (code == 6) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 967);
			}else{
				this.setError(Texts.get((byte) 1, 968));
			}
		} else if (code == 7) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 969);
			}else{
				this.setError(Texts.get((byte) 1, 970));
			}
		} else if (code == 8) {
			if(Settings.deferErrors){
				errorText2 = Texts.get((byte) 1, 971);
			}else{
				this.setError(Texts.get((byte) 1, 972));
			}
		}  else if (code == 9) {
			if(Settings.deferErrors){
				// Both branches read the embedded string, so the packet is consumed the same way
				// either way.
				errorText2 = Texts.get((byte) 1, 973) + reader.readString() + Texts.get((byte) 1, 974);
			}else{
				this.setError(new StringBuffer().append(Texts.get((byte) 1, 975)).append(reader.readString()).toString());
			}
		}else if (code == 10) {
			if(Settings.deferErrors){
				errorText2 = reader.readString();
			}else
		 this.setError(reader.readString());
		}
		// This is reached for every nonzero code, including codes above 10, which set no error
		// text.
		this.mode3 = MODE_LINKED_ALT;
	}

	public String errorMessage;
	public String errorText2;

	/**
	 * Any immediate error marks the protocol finished and returns it to idle.
	 */
	private void setError(String message) {
		this.errorMessage = message;
		this.finished = true;
		this.setState(MODE_IDLE);
	}
	String baseTitle;
	String[] itemNames2;
	byte[] labelTypes;

	private void readTitleAndLabels() {
		this.baseTitle = reader.readString();
		byte count = reader.readByte();
		this.itemNames2 = new String[count];
		this.labelTypes = new byte[count];
		for (byte i = 0; i < count; i++) {
			this.labelTypes[i] = reader.readByte();
			this.itemNames2[i] = reader.readString();
		}
	}

	public int[] extraValues;
	public String[] extraNames;
	public byte[] extraTypes;
	public String[] extraLabels;
	byte optionCount;

	private void readExtraTable() {
		this.setState(MODE_WAIT);
		this.extraValues = null;
		this.extraNames = null;
		this.extraTypes = null;
		this.extraLabels = null;
		byte count;
		// A count of 0 returns to idle and shows a notice; otherwise the state stays MODE_WAIT.
		if ((count = reader.readByte()) == 0) {
			this.setState(MODE_IDLE);
			queueText(Texts.get((byte) 1, 976));
			return;
		}
		else {
			this.optionCount = reader.readByte();
			byte total;
			// When total is 0 or less, all four arrays stay null.
			if ((total = reader.readByte()) > 0) {
				this.extraTypes = new byte[total];
				this.extraValues = new int[total];
				this.extraNames = new String[total];
				this.extraLabels = new String[total];
				for (short i = 0; i < total; i++) {
					this.extraTypes[i] = reader.readByte();
					this.extraValues[i] = reader.readInt();
					this.extraNames[i] = reader.readString();
					this.extraLabels[i] = reader.readString();
					// Non-empty labels get text 977 and a space as a prefix.
					if (!this.extraLabels[i].equals("")) {

						this.extraLabels[i] = new StringBuffer().append(Texts.get((byte) 1, 977)).append(" ").append(this.extraLabels[i]).toString();
					}
				}
			}
		}
	}

	Vector messages;

	private void readNotice() {
		Message2 message = new Message2();
		byte kind = reader.readByte();
		message.text = reader.readString();
		// Notices always get category 13.
		message.category = 13;
		message.kind = kind;
		message.param = reader.readInt();
		message.extra = reader.readInt();
		message.flag = reader.readByte();
		this.messages.addElement(message);
	}

	public final void readPlayerUpdate(Packet packet) {
		short id = packet.readShort();
		// True means a cell list for this id; false means one player entry.
		if (packet.readBoolean()) {
			frameDelay = packet.readShort();
			byte count = packet.readByte();
			this.allocateCells(count);
			for (byte i = 0; i < count; i++) {
				cellKinds[i] = packet.readByte();
				cellX[i] = packet.readShort();
				// cellY is read only when cellX is not -1; otherwise cellY keeps its earlier
				// value.
				if (cellX[i] != -1) {
					cellY[i] = packet.readShort();
				}
			}
			Inventory.current = id;
			this.buffer.values[0] = id;
		}
		else {
			PlayerState state;
			(state = new PlayerState()).id = id;
			state.name = packet.readString();
			// Coordinates are unsigned bytes; for example, a raw -56 becomes 200.
			state.x = (short) (packet.readByte() & 255);
			state.y = (short) (packet.readByte() & 255);
			state.key = String.valueOf(state.id);
			state.type = packet.readByte();
			state.team = packet.readByte();
			state.extra = packet.readShort();
			// Type 0 entries are also registered as owned in the inventory.
			if(state.type==0) this.buffer.addOwned(state.id);
			currentEntity.entries.put(state.key, state);
		}
	}

	public final PageData readTable(Packet packet) {
		PageData table = new PageData();
		table.key = String.valueOf(packet.readShort());
		// The string after the key and the byte after each row are read and dropped.
		packet.readString();
		table.setRows(packet.readArray(packet.readShort()));
		TableRow[] rows = table.rows;
		for (byte i = 0; i < rows.length; i++) {
			TableRow row;
			(row = rows[i]).label = packet.readString();
			row.kind = packet.readByte();
			row.value = (short) packet.readIntValue();
			row.count = packet.readShort();
			packet.readByte();
		}
		return table;
	}

	private void readEntityUpdates() {
		byte kind = reader.readByte();
		byte count = reader.readByte();
		// Kind 1 adds entries; any other kind removes them by id.
		if (kind == 1) {
			for (byte i = 0; i < count; i++) {
				short id = reader.readShort();
				PlayerState state;
				(state = new PlayerState()).id = id;
				state.name = reader.readString();
				state.x = (short) (reader.readByte() & 255);
				state.y = (short) (reader.readByte() & 255);
				state.key = String.valueOf(state.id);
				state.type = reader.readByte();
				state.team = reader.readByte();
				state.extra = reader.readShort();
				if(state.type==0) this.buffer.addOwned(state.id);
				currentEntity.entries.put(state.key, state);
			}
		}
		else {
			for (byte i = 0; i < count; i++) {
				short id;
				String key = String.valueOf(id = reader.readShort());
				PlayerState state;
				if ((state = (PlayerState) currentEntity.entries.get(key)) != null) {
					if(state.type==0) this.buffer.removeOwned(id);
					currentEntity.entries.remove(key);
				}
				for (byte j = 0; j < this.slots.length; j++) {
					// A removed id also marks every kind-0 slot it owns with status 0 as status
					// -1.
					if (getSlotKind(j) == 0 && ((Slot) this.slots[j]).status == 0 && id == ((Slot) this.slots[j]).ownerId) {
						((Slot) this.slots[j]).status = -1;
					}
				}
			}
		}
	}

	private void readBattleState() {
		currentEntity.extraList = this.readTable(reader);
		short count = (short) reader.readByte();
		for (byte i = 0; i < count; i++) {
			this.readPlayerUpdate(reader);
		}
	}

	private void readComponents() {
		byte kind = reader.readByte();
		// The size is set before any entry is placed.
		this.buffer.setSize(kind);
		byte count = reader.readByte();
		for (byte i = 0; i < count; i++) {
			byte index = reader.readByte();
			BattleUnit unit = (BattleUnit) readNode(true);
			this.buffer.setEntry(unit, index);
		}
	}

	private void readItems() {
		this.buffer.count = reader.readByte();
		this.buffer.groupE = new Bitmap[this.buffer.count];
		this.buffer.init();
		byte total = reader.readByte();
		this.buffer.imageCount = total;
		// Each index must be below the count read above, since groupE is sized by it.
		for (byte i = 0; i < total; i++) {
			byte index = reader.readByte();
			this.buffer.groupE[index] = (Bitmap) readNode(false);
		}
	}

	private void readResult2() {
		this.setState(MODE_IDLE);
		byte kind;
		// Kind 0 carries only a text; otherwise the code and value are always read, even when
		// neither code 11 nor 15 uses them.
		if ((kind = reader.readByte()) == 0) {
			queueText(reader.readString());
		}
		else {
			this.applyTableUpdates();
			byte code = reader.readByte();
			int value = reader.readInt();
			String text;
			if (!(text = reader.readString()).equals("")) {
				queueText(text);
			}
			// Code 11 sends the value back and switches GameScreen.NONE to nextScreen.
			if (code == 11) {
				this.pendingValue = value;
				this.sendId(this.pendingValue);
				GameScreen.NONE = this.nextScreen;
			}
			else if (code == 15) {
				// Expired entries are filtered before the page number changes.
				this.filterExpired();
				currentEntity.pageNo = ((short) value);
			}
		}
	}

	private void readCombatLog() {
		reader.readByte();
		reader.readInt();
		String s1 = reader.readString();
		reader.readByte();
		reader.readInt();
		String s2 = reader.readString();
		String s3 = reader.readString();
		queueText(new StringBuffer().append(s1).append(Texts.get((byte) 1, 979)).append(s2).append(s3).toString());
		byte kind;
		if ((kind = reader.readByte()) == 5) {
			if (GameScreen.ZERO < 2) {
				this.menu.setMode(reader.readByte());
				// The second byte is scaled by Numbers.unitScale; for example, 3 with a scale of 8
				// gives 24.
				this.menu.moveTo(reader.readByte(), reader.readByte() * Numbers.unitScale, true);
			}
			else {
				reader.readByte();
				reader.readByte();
				reader.readByte();
			}
		}
		this.menu.update(reader.readByte(), reader.readInt());
	}

	private void readEffects() {
		byte count = reader.readByte();
		for (byte i = 0; i < count; i++) {
			byte kind;
			if ((kind = reader.readByte()) == 0) {
				Equipment item = new Equipment();
				byte index = reader.readByte();
				item = (Equipment) this.readNode(true);
				this.buffer.addItem(item, index);
				// When actionFlag is 10, the slot's id is not updated.
				if (this.actionFlag != 10) {
					this.setSingleId(item.slot, item.id);
				}

				// Slot 0 items are queued with their code; other items show their count after an
				// "x".
				if (item.slot == 0) {
					this.queueMessage(new StringBuffer().append(Texts.get((byte) 1, 995)).append(item.name).toString(), item.code);
				}
				else {
					this.queueText(new StringBuffer().append(Texts.get((byte) 1, 995)).append(item.name).append(("x")).append(item.count).toString());
				}

			}
			else if (kind == 1) {
				byte type = reader.readByte();
				byte index = reader.readByte();
				byte value = reader.readByte();
				int unused = 0;
				String text = ("");
				// An error while building the message, such as an empty group entry or a bad
				// index, only loses the message; applyDelta still runs.
				try {
					if (type == 0) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupA[index].name).toString();
						this.buffer.resetSlot(type, index);
					}
					else if (type == 1) {
						short delta;

						// The message shows the change from the old count to the new value: with
						// count 3, a value of 5 reports 2 under text 980, and a value of 1 reports
						// 2 under text 981. The text has to be built before applyDelta below
						// overwrites the count.
						if ((delta = (short) (value - this.buffer.groupB[index].count)) >= 0) {
							text = new StringBuffer().append(Texts.get((byte) 1, 980)).append(delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupB[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(-delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupB[index].name).toString();
						}

					}
					else if (type == 2) {
						short delta;
						if ((delta = (short) (value - this.buffer.groupC[index].count)) >= 0) {
							text = new StringBuffer().append(Texts.get((byte) 1, 980)).append(delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupC[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(-delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupC[index].name).toString();
						}
					}
					else if (type == 4) {
						short delta;
						if ((delta = (short) (value - this.buffer.groupE[index].count)) >= 0) {
							text = new StringBuffer().append(Texts.get((byte) 1, 980)).append(delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupE[index].name).toString();
						} else {
							text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(-delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupE[index].name).toString();
						}

					}
					else if (type == 3) {
						short delta;
						if ((delta = (short) (value - this.buffer.groupD[index].count)) >= 0) {
							text = new StringBuffer().append(Texts.get((byte) 1, 980)).append(delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupD[index].name).toString();
						}
						else {
							text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(-delta).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupD[index].name).toString();
						}

					}
					this.queueText(text);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.buffer.applyDelta(type, index, value);
			}
			else if (kind == 2) {
				byte type = reader.readByte();
				byte index = reader.readByte();
				String text = ("");
				// The message uses the count from before resetSlot clears the slot.
				try {
					if (type == 0) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupA[index].name).toString();
					}
					else if (type == 1) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupB[index].count).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupB[index].name).toString();
					}
					else if (type == 2) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupC[index].count).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupC[index].name).toString();
					}
					else if (type == 4) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupE[index].count).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupE[index].name).toString();
					}
					else if (type == 3) {
						text = new StringBuffer().append(Texts.get((byte) 1, 981)).append(this.buffer.groupD[index].count).append(Texts.get((byte) 1, 1747)).append(this.buffer.groupD[index].name).toString();
					}
					this.queueText(text);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.buffer.resetSlot(type, index);
			}
			else if (kind == 3) {
				Equipment item = new Equipment();
				byte index = reader.readByte();
				item = (Equipment) this.readNode(true);
				this.buffer.addItem(item, index);
				if (this.actionFlag != 10) {
					this.setSingleId(item.slot, item.id);
				}

			}
		}
	}



}
