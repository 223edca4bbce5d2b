import java.util.Vector;

/**
 * Builds and sends the client's request packets and keeps the local state that their replies and
 * later requests rely on. Every builder except the snapshot ones reuses the single writer, so one
 * packet must be handed to the connection before the next is started.
 */
public final class GameProtocol {

	// ── Connection layer ────────────────────────────────────────────────────
	public final GameMIDlet midlet;
	public GameCanvas canvas;
	Connection connection;

	// ── Local player state ──────────────────────────────────────────────────
	UnitRoster roster = new UnitRoster();
	BattleContext world = new BattleContext(this);
	GameState currentEntity = null;
	byte[] pairBuffer = new byte[2];

	// ── Communication status ─────────────────────────────────────────────────
	public static byte MODE_IDLE   = 0;
	public static byte MODE_SEND   = 1;
	public static byte MODE_WAIT   = 2;
	/**
	 * Set only by sendFlagWithNotice in this class, to 191.
	 */
	public int     pendingOp    = 0;   // opcode of the request being waited on
	public byte    curValue = 0;
	public static byte FLAG_OFF = 0;
	public static byte FLAG_ON = 1;
	public byte    statusByte = 0;
	public static byte TYPE_PRIMARY = 1;
	public static byte TYPE_SECONDARY = 2;

	// ── Shared packet scratch buffers (reused to avoid per-send allocation) ──
	public PacketReader reader = new PacketReader();
	/**
	 * Outgoing scratch buffer. Each builder resets it first, so calling one builder from inside
	 * another would erase the outer packet.
	 */
	public PacketReader writer = new PacketReader();

	public int currentId2;
	public short[] cellX;
	public byte selection = -1;
	public byte pageIndex = 0;
	public byte optionByte;
	boolean enabled = true;
	boolean busy = false;
	public int[] counts;
	public byte rowIndex;
	public byte colIndex;
	private byte[][] savedLayout;

	// ── Misc / signal state ──────────────────────────────────────────────────
	public Vector queue;
	public String hint;
	public boolean finished;
	public int counter3;
	public String title;
	byte viewMode;
	public int totalCount;
	public static int sessionCounter = 0;
	public int focusedPosition;
	String lastMessage;
	public String serverText;
	public String statusText;
	private String inputText;
	public byte direction;
	public byte faceDirection;
	public ListEntry[] entries;
	int areaX;
	int areaY;
	int areaWidth;
	int areaHeight;
	byte tabIndex;
	public byte menuIndex;
	public byte listCursor;
	byte subMenuIndex;
	byte dialogType;
	public short itemIndex;
	public String[] textFields;
	public byte[] optionBytes;
	public String[] labels6;
	public boolean dirty2;
	public byte panelIndex;
	public byte panelPage;
	public GameState infoDisplay;
	public byte actionFlag;
	public byte actionParam;
	public byte barCount;
	public byte actionValue;
	public byte keyIndex;
	public byte kindTag;
	public byte targetIndex;
	public byte comboCount;
	public byte lane;
	public byte cursorPos;
	public short[] costTable;
	public DetailPanel callback;
	boolean hasBattle;

	/**
	 * All the plain builders below follow one pattern: enter MODE_SEND, reset the writer, write
	 * the fields in order, then return the result of connection.send.
	 */
	public final boolean sendIntRequest(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(126, writer.toByteArray());
	}

	public final boolean sendTargetAction(byte kind, byte option) {
		kindTag = kind;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(targetIndex);
		writer.write((byte) option);
		return connection.send(147, writer.toByteArray());
	}

	public final boolean sendSelection(byte kind, byte target) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		return connection.send(146, writer.toByteArray());
	}

	public final boolean sendTripleChoice(byte kind, byte target, byte option) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		writer.write(option);
		return connection.send(363, writer.toByteArray());
	}

	public final boolean sendPairAssign(byte key, byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		writer.write((byte) value);
		keyIndex = key;
		return connection.send(382, writer.toByteArray());
	}

	public final boolean sendPairClear(byte key, byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		writer.write((byte) value);
		keyIndex = key;
		return connection.send(383, writer.toByteArray());
	}

	/**
	 * A kind of 1 looks the unit up in currentEntity.units, and any other kind looks it up in
	 * roster.units, so target must be a valid index in that array. Only kind and target go on the
	 * wire.
	 */
	public final boolean sendUnitCommand(byte unused, byte kind, byte target, byte extra1, byte extra2) {
		kindTag = kind;
		targetIndex = target;
		if (kind == 1) {
			barCount = currentEntity.units[target].kind;
		} else {
			barCount = roster.units[target].kind;
		}
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		return connection.send(148, writer.toByteArray());
	}

	public final boolean sendUnitOrder(byte kind, byte target, byte action, byte key) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		writer.write(action);
		writer.write(key);
		actionValue = action;
		keyIndex = key;
		return connection.send(149, writer.toByteArray());
	}

	public final boolean sendIdWithBytes(int id, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		writer.write(first);
		writer.write(second);
		return connection.send(151, writer.toByteArray());
	}

	public final boolean sendTargetSelection(byte kind, byte target) {
		kindTag = kind;
		targetIndex = target;
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(target);
		// The static target counter is cleared before sending, even when the send fails.
		GameCanvas.targetCounter = 0;
		return connection.send(152, writer.toByteArray());
	}

	/**
	 * Reuses kindTag and targetIndex as left by an earlier selection or command, so it only makes
	 * sense after one of those has run.
	 */
	public final boolean sendStateByte(byte state) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kindTag);
		writer.write(targetIndex);
		writer.write(state);
		return connection.send(154, writer.toByteArray());
	}

	public final boolean sendAxisByte(byte position) {
		cursorPos = position;
		setState(MODE_SEND);
		writer.reset();
		writer.write(position);
		return connection.send(155, writer.toByteArray());
	}

	public final boolean sendShortValue(byte kind, short value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(156, writer.toByteArray());
	}

	public final boolean sendByteFlag(byte flag) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(flag);
		return connection.send(157, writer.toByteArray());
	}

	public final boolean sendEndTurn() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		return connection.send(73, writer.toByteArray());
	}

	public final boolean sendCancel2() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		return connection.send(78, writer.toByteArray());
	}

	/**
	 * data must hold 1 to 127 bytes. The length goes out as one signed byte, and data[0] is read
	 * whenever the canvas is unlocked.
	 */
	public final boolean sendBytesWithKey(byte key, byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(key);
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		actionParam = key;
		if (!canvas.isLocked()) {
			actionFlag = data[0];
		}
		return connection.send(79, writer.toByteArray());
	}

	/**
	 * Same length rule as sendBytesWithKey. Here the first byte is kept as itemIndex while the
	 * canvas is unlocked.
	 */
	public final boolean sendBytes(byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		if (!canvas.isLocked()) {
			itemIndex = (short) data[0];
		}
		return connection.send(80, writer.toByteArray());
	}

	/**
	 * Only the low byte of item is sent, but the full value is kept. For example, item 300 goes
	 * out as 44 while itemIndex stays 300.
	 */
	public final boolean sendShortWithKind(short item, byte kind) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write((byte) item);
		itemIndex = item;
		return connection.send(81, writer.toByteArray());
	}

	/**
	 * dir is kept in direction but not sent. face is sent and also stored, and sendSpawnRequest
	 * later reuses it as faceDirection.
	 */
	public final boolean sendQuad2(byte face, byte dir, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		writer.write(face);
		writer.write(first);
		writer.write(second);
		direction = dir;
		faceDirection = face;
		return connection.send(75, writer.toByteArray());
	}

	/**
	 * The trailing short is present only when combo is 1, and it keeps only the low 16 bits of
	 * extra. For example, 70000 is sent as 4464.
	 */
	public final boolean sendSpawnRequest(byte combo, byte kind, int id, int extra) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(currentId2);
		writer.write(faceDirection);
		writer.write(combo);
		comboCount = combo;
		writer.write(kind);
		writer.write(id);
		if (combo == 1) {
			writer.write((short) extra);
		}
		return connection.send(74, writer.toByteArray());
	}

	/**
	 * Same length limit as sendBytesWithKey, up to 127 bytes, but the first byte is not read, so
	 * an empty array is accepted.
	 */
	public final boolean sendDataBlock(byte combo, byte kind, byte[] data) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(combo);
		writer.write(kind);
		byte len = (byte) data.length;
		writer.write(len);
		for (int i = 0; i < len; i++) {
			writer.write(data[i]);
		}
		comboCount = combo;
		kindTag = kind;
		return connection.send(76, writer.toByteArray());
	}

	/**
	 * kind and target are written only when combo is 0, so the packet is two bytes shorter
	 * otherwise. focusedPosition is always the last field.
	 */
	public final boolean sendPlacement2(byte laneValue, byte combo, byte kind, byte target) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(laneValue);
		lane = laneValue;
		writer.write(combo);
		comboCount = combo;
		if (combo == 0) {
			writer.write(kind);
			writer.write(target);
			kindTag = kind;
			targetIndex = target;
		}
		writer.write(focusedPosition);
		return connection.send(158, writer.toByteArray());
	}

	public final boolean sendCount(int count) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(count);
		return connection.send(77, writer.toByteArray());
	}

	public final boolean sendFlag(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(b);
		return connection.send(189, writer.toByteArray());
	}

	// Shows a notice and waits for the 191 reply
	public final boolean sendFlagWithNotice(boolean b) {
		queueText(Strings.get((byte) 1, 1225));
		writer.reset();
		writer.write(b);
		connection.send(190, writer.toByteArray());
		pendingOp = 191;
		return true;
	}

	public final boolean sendToggle(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(b);
		return connection.send(192, writer.toByteArray());
	}

	public final boolean sendBoolByte(boolean b, byte value) {
		writer.reset();
		writer.write(b);
		writer.write(value);
		return connection.send(191, writer.toByteArray());
	}

	public final boolean sendIntWithNotice(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		queueText(Strings.get((byte) 1, 1226));
		return connection.send(193, writer.toByteArray());
	}

	public final boolean sendByteInt(byte kind, int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(195, writer.toByteArray());
	}

	public final boolean sendBytePair(byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		return connection.send(199, writer.toByteArray());
	}

	public final boolean sendReset() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(198, writer.toByteArray());
	}

	public final boolean sendClear() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(197, writer.toByteArray());
	}

	/**
	 * Sent as an explicit 1 or 0 byte rather than through the boolean writer.
	 */
	public final boolean sendBoolFlag(boolean b) {
		setState(MODE_SEND);
		writer.reset();
		if (b) writer.write((byte) 1); else writer.write((byte) 0);
		return connection.send(200, writer.toByteArray());
	}

	public final boolean sendIntValue2(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(196, writer.toByteArray());
	}

	/**
	 * costTable must be set and costSlot must be a non-negative index into it. Only the low byte
	 * of the stored short is sent.
	 */
	public final boolean sendIndexedShort(byte first, byte costSlot, byte last) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write((byte) costTable[costSlot]);
		writer.write(last);
		return connection.send(150, writer.toByteArray());
	}

	public final boolean sendId(int id) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		return connection.send(159, writer.toByteArray());
	}

	/**
	 * Always replaces the array with a fresh one of eight empty strings.
	 */
	public final void resetLabels() {
		labels6 = null;
		labels6 = new String[8];
		for (int i = 0; i < labels6.length; i++) {
			labels6[i] = "";
		}
	}

	/**
	 * Allocates only when textFields is null, so a call after releaseTextFields recreates the
	 * arrays. An option byte of -1 is sent unchanged by sendTextFields.
	 */
	public final void resetTextFields() {
		if (textFields == null) {
			textFields = new String[8];
			optionBytes = new byte[5];
		}
		for (int i = 0; i < textFields.length; i++) {
			textFields[i] = "";
		}
		for (int i = 0; i < optionBytes.length; i++) {
			optionBytes[i] = -1;
		}
		dirty2 = false;
	}

	/**
	 * After this call, resetTextFields must run again before either text-field sender, or they
	 * fail on the null arrays.
	 */
	public final void releaseTextFields() {
		textFields = null;
		optionBytes = null;
		System.gc();
	}

	/**
	 * Fields 1 and 2 must be empty or parse as a short in the range -32768 to 32767. An empty
	 * field is sent as -1, and other text makes Short.parseShort throw NumberFormatException
	 * before anything is sent.
	 */
	public final boolean sendTextFields() {
		setState(MODE_SEND);
		writer.reset();
		writer.write(textFields[0]);
		writer.write(optionBytes[0]);
		writer.write(optionBytes[1]);
		writer.write(optionBytes[2]);
		writer.write(optionBytes[3]);
		if (textFields[1].length() == 0) {
			writer.write((short) -1);
		} else {
			writer.write(Short.parseShort(textFields[1]));
		}
		if (textFields[2].length() == 0) {
			writer.write((short) -1);
		} else {
			writer.write(Short.parseShort(textFields[2]));
		}
		writer.write(optionBytes[4]);
		writer.write(dirty2 ? (byte) 1 : (byte) 0);
		clearSelection();
		return connection.send(229, writer.toByteArray());
	}

	/**
	 * Same layout as sendTextFields, but built in its own PacketReader and queued instead of sent,
	 * so the shared writer is left untouched.
	 */
	public final void sendTextFieldsCopy() {
		PacketReader snapshot;
		(snapshot = new PacketReader()).reset();
		snapshot.write(textFields[0]);
		snapshot.write(optionBytes[0]);
		snapshot.write(optionBytes[1]);
		snapshot.write(optionBytes[2]);
		snapshot.write(optionBytes[3]);
		if (textFields[1].length() == 0) {
			snapshot.write((short) -1);
		} else {
			snapshot.write(Short.parseShort(textFields[1]));
		}
		if (textFields[2].length() == 0) {
			snapshot.write((short) -1);
		} else {
			snapshot.write(Short.parseShort(textFields[2]));
		}
		snapshot.write(optionBytes[4]);
		snapshot.write(dirty2 ? (byte) 1 : (byte) 0);
		clearSelection();
		queuePacket(229, snapshot.toByteArray());
	}

	public final boolean sendByteRequest(byte value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		clearSelection();
		return connection.send(236, writer.toByteArray());
	}

	public final boolean sendIntMessage(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(230, writer.toByteArray());
	}

	public final boolean sendIntAction(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(279, writer.toByteArray());
	}

	public final boolean sendIntOption(int option) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(option);
		return connection.send(232, writer.toByteArray());
	}

	public final boolean sendByteOption(byte option) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(option);
		clearSelection();
		return connection.send(231, writer.toByteArray());
	}

	public final boolean sendByteAction(byte action) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(action);
		clearSelection();
		return connection.send(235, writer.toByteArray());
	}

	public final boolean sendBulkCommand(byte first, byte second, byte third, int id, int rating, int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		writer.write(third);
		writer.write(id);
		writer.write(rating);
		writer.write(value);
		clearSelection();
		return connection.send(233, writer.toByteArray());
	}

	public final boolean sendByteByteAction(byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(first);
		writer.write(second);
		return connection.send(244, writer.toByteArray());
	}

	public final boolean sendNoArgAction() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(245, writer.toByteArray());
	}

	public final boolean sendIntSignal(int id) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(id);
		return connection.send(237, writer.toByteArray());
	}

	public final boolean sendIntInput(int amount) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(amount);
		return connection.send(234, writer.toByteArray());
	}

	public final boolean sendIntPayload(int payload) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(payload);
		return connection.send(275, writer.toByteArray());
	}

	public final boolean sendIntBytes(int keyId, byte first, byte second) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(keyId);
		writer.write(first);
		writer.write(second);
		return connection.send(255, writer.toByteArray());
	}

	public final boolean sendEmptyAction() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(274, writer.toByteArray());
	}

	public final boolean sendNamedEntry(String name, int playerId) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(playerId);
		// Track this entry for the pending operation
		infoDisplay = null;
		infoDisplay = new GameState();
		infoDisplay.pending = true;
		infoDisplay.name = name;
		((PlayerState) infoDisplay).playerId = playerId;
		return connection.send(54, writer.toByteArray());
	}

	public final boolean sendIntCode(int code) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(code);
		return connection.send(264, writer.toByteArray());
	}

	/**
	 * Stays in MODE_WAIT after a detail record and goes idle only for the message case. A negative
	 * property count throws NegativeArraySizeException, and zero gives an empty row table.
	 */
	private void handleBatchReply() {
		setState(MODE_WAIT);
		byte resultType;
		// 1 carries the detail record, anything else a message text
		if ((resultType = reader.readByte()) == 1) {
			callback.name = reader.readString();
			callback.subtitle = reader.readString();
			callback.category = reader.readByte();
			callback.amount = reader.readInt();
			callback.firstId = reader.readShort();
			callback.secondId = reader.readShort();
			callback.description = reader.readString();
			byte propCount = reader.readByte();
			callback.rows = new String[propCount][5];
			for (int i = 0; i < propCount; i++) {
				callback.rows[i][0] = String.valueOf(reader.readShort());
				callback.rows[i][1] = reader.readString();
				callback.rows[i][2] = String.valueOf(reader.readInt());
				callback.rows[i][3] = String.valueOf(reader.readInt());
				callback.rows[i][4] = String.valueOf(reader.readInt());
			}
			callback.refresh();
			// Consumes the byte that follows the rows so the reader ends past this reply.
			reader.readByte();
			return;
		}
		setState(MODE_IDLE);
		queueText(reader.readString());
	}

	/**
	 * Opcode 8 is shared by three builders, and the first byte selects the form: 4 or 0 here, 2, 1
	 * or 5 in sendTargetedMove, and 3 in sendTargetedAction. counter3 is cleared even when the
	 * move is refused.
	 */
	public final boolean sendMoveCommand(int targetId, byte direction, boolean readOnly) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}

		if (readOnly) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		if (readOnly) {
			writer.write((byte) 4);
		} else {
			writer.write((byte) 0);
		}
		writer.write(targetId);
		writer.write(direction);
		return connection.send(8, writer.toByteArray());
	}

	/**
	 * True when there is no current entity. False when its status is 1, its pose is 2 or it has
	 * fallen.
	 */
	private boolean canAct() {
		boolean b = true;
		if (currentEntity != null) {
			byte status = currentEntity.status;
			byte pose = currentEntity.pose;
			if (status == 1 || pose == 2 || currentEntity.fallen == 1) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * readOnly takes precedence over readOnly3. value2 is written before targetId, the reverse of
	 * the parameter order.
	 */
	public final boolean sendTargetedMove(boolean readOnly, int targetId, short value2, boolean readOnly3) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}
		if (value2 == ((WorldBase) world).selfId) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		if (readOnly) {
			writer.write((byte) 2);
		} else if (readOnly3) {
			writer.write((byte) 1);
		} else {
			writer.write((byte) 5);
		}
		writer.write(value2);
		writer.write(targetId);
		return connection.send(8, writer.toByteArray());
	}

	public final boolean sendTargetedAction(short targetLevel, boolean readOnly) {
		counter3 = 0;
		if (currentEntity != null && !canAct()) {
			queueText(Strings.get((byte) 1, 1227));
			return false;
		}
		if (readOnly) {
			setState(MODE_SEND);
		} else {
			setState(MODE_SEND);
		}
		writer.reset();
		writer.write((byte) 3);
		writer.write(targetLevel);
		return connection.send(8, writer.toByteArray());
	}

	/**
	 * Does not enter MODE_SEND. currentEntity must be non-null.
	 */
	public final boolean sendCardData() {
		writer.reset();
		writer.write(currentEntity.entityId);
		writer.write(((ClientState) currentEntity).cardId);
		return connection.send(224, writer.toByteArray());
	}

	public final boolean sendPlacementRequest(int targetL, byte value5, int value6, byte loop) {
		writer.reset();
		writer.write(value5);
		writer.write(targetL);
		writer.write(value6);
		writer.write(loop);
		return connection.send(12, writer.toByteArray());
	}

	public final boolean sendEndPhase() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(66, writer.toByteArray());
	}

	/**
	 * Refused unless permission (0, 3) is granted, and the refusal is reported by a queued message
	 * instead of a packet.
	 */
	public final boolean sendChatMessage(String text) {
		if (!GameData.canPerform((byte) 0, (byte) 3)) {
			queueText(Strings.get((byte) 1, 1228));
			return false;
		}
		writer.reset();
		writer.write(text);
		queueText(Strings.get((byte) 1, 1229));
		return connection.send(58, writer.toByteArray());
	}

	/**
	 * Built in its own PacketReader and queued, leaving the shared writer free for immediate
	 * sends.
	 */
	public final void sendChatText2(String chatText) {
		if (!GameData.canPerform((byte) 0, (byte) 3)) {
			queueText(Strings.get((byte) 1, 1228));
			return;
		}
		PacketReader snapshot;
		(snapshot = new PacketReader()).reset();
		snapshot.write(chatText);
		queueText(Strings.get((byte) 1, 1229));
		queuePacket(58, snapshot.toByteArray());
	}

	public final boolean sendOptionRequest(boolean readOnly, int loop) {
		writer.reset();
		if (readOnly) writer.write((byte) 1); else writer.write((byte) 0);
		writer.write(loop);
		return connection.send(63, writer.toByteArray());
	}

	public final boolean sendIntSubmit(int value) {
		setState(MODE_SEND);
		writer.reset();
		writer.write(value);
		return connection.send(57, writer.toByteArray());
	}

	public final boolean sendByteIntSubmit(byte kind, int value) {
		this.setState(MODE_SEND);
		writer.reset();
		writer.write(kind);
		writer.write(value);
		return connection.send(59, writer.toByteArray());
	}

	/**
	 * Refused while hasBattle is set. That flag is set only by handleFlagReply.
	 */
	public final boolean sendReady2() {
		if (hasBattle) {
			queueText(Strings.get((byte) 1, 1230));
			return false;
		}
		setState(MODE_SEND);
		writer.reset();
		return connection.send(344, writer.toByteArray());
	}

	/**
	 * The reply carries a message string only when the flag is false.
	 */
	private void handleFlagReply() {
		setState(MODE_IDLE);
		hasBattle = reader.readBoolean();
		if (hasBattle) {
			queueText(Strings.get((byte) 1, 1231));
			return;
		}
		queueText(reader.readString());
	}

	public final boolean sendLeave() {
		setState(MODE_SEND);
		writer.reset();
		return connection.send(60, writer.toByteArray());
	}

	/**
	 * The permission check applies only when readOnly is true. loop is sent in both forms, and
	 * readOnly3 only when readOnly is false.
	 */
	public final boolean sendCastRequest(boolean readOnly, int loop, boolean readOnly3) {
		if (readOnly && !GameData.canPerform((byte) 0, (byte) 1)) {
			queueText(Strings.get((byte) 1, 1232));
			return false;
		}
		writer.reset();
		writer.write(readOnly);
		if (readOnly) {
			writer.write(loop);
			queueText(Strings.get((byte) 1, 1236));
		} else {
			writer.write(loop);
			writer.write(readOnly3);
		}
		return connection.send(114, writer.toByteArray());
	}

	/**
	 * markState is set to 1 before sending and stays set even if the send fails.
	 */
	public final boolean sendMarkRequest(byte value5, int loop) {
		writer.reset();
		writer.write(value5);
		writer.write(loop);
		currentEntity.markState = 1;
		return connection.send(319, writer.toByteArray());
	}

	/**
	 * A locked current entity refuses the request. currentEntity must be non-null.
	 */
	public final boolean sendSelectIndex3(int index) {
		if (currentEntity.locked) {
			queueText(Strings.get((byte) 1, 1233));
			return false;
		}
		writer.reset();
		writer.write(index);
		return connection.send(112, writer.toByteArray());
	}
}
