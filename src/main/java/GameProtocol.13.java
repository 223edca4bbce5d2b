import java.util.Vector;

/**
 * 
 * 协议操作类<br />
 * <br />
 * 
 * 
 */
public final class GameProtocol {

	public static byte STATE_PASSIVE = 0;
	public static byte STATE_ACTIVE = 1;
	public static byte STATE_ACTIVE_PASSIVE = 2;

	public static byte SELECTION_FLAG_SINGLE_ITEM = 1;

	private static final int SUBTYPE_DIALOG = 0;
	private static final int SUBTYPE_CHOICE = 1;

	public byte level;
	public byte heightTiles;
	public byte colIndex;
	public String[][] labels2;
	public int[][][] grid;
	public Bitmap[] sprites;

	public final GameMIDlet midlet;
	public GameScreen canvas;

	ByteBuffer buffer = new ByteBuffer();

	byte[] buffer2 = new byte[8];

	public int[][] sortedRows;
	public int[] sortedIds;
	public String[][] sortedLabels;

	GameState currentEntity = null;

	public int pendingOp = 0;

	public byte phase2 = 0;

	public byte phase3 = 0;

	public PacketReader reader = new PacketReader();
	public String displayText;
	public Vector messages;
	public byte statusFlag;

	boolean isFlagged;
	boolean useAlt;
	int entryCount;
	int[] entryIds;
	String[] entryNames;
	short[] entryFlags;
	byte[] entryKinds;
	short baseValue;
	boolean hasParams;
	byte paramCount;
	int[] paramIds;
	String[] paramNames;
	short[] paramValues;
	byte[] paramKinds;
	int choiceIdA;
	int choiceIdB;
	int removeIndex;
	byte optCount;
	int[] optIds;
	String[] optLabels;

	public final void clearSortedTables() {
		sortedRows = null;
		sortedIds = null;
		sortedLabels = null;
	}

	private void loadSortedTable() {
		setState(STATE_ACTIVE_PASSIVE);
		clearSortedTables();
		byte len;

		// Each record holds an int id, a label string, a short, an int value stored formatted, and
		// a short sort key. A length of zero or less leaves all three tables null.
		if ((len = reader.readByte()) > 0) {
			sortedRows = new int[len][3];
			sortedIds = new int[len];
			sortedLabels = new String[len][2];
			int[][] array = new int[len][2];
			String[][] array2 = new String[len][2];
			int[][] array3 = new int[len][3];
			int[] array4 = new int[len];

			for (byte b = 0; b < len; ++b) {
				array3[b][1] = reader.readInt();
				array2[b][0] = reader.readString();
				array3[b][0] = reader.readShort();
				array4[b] = reader.readInt();
				array2[b][1] = Painter.formatNumber((long) array4[b]);
				array3[b][2] = reader.readShort();
				array[b][1] = b;
				array[b][0] = array3[b][2];
			}

			// insertion sort of the row indices by their third column
			for (byte b = 1; b < len; ++b) {
				int key = array[b][0];
				int val = array[b][1];

				int i = b;
				while (i > 0) {
					// The strict comparison keeps rows with equal keys in arrival order. For
					// example, keys 5, 2, 5 give the row order 1, 0, 2.
					if (array[i - 1][0] > key) {
						array[i][0] = array[i - 1][0];
						array[i][1] = array[i - 1][1];
					} else {
						break;
					}
					--i;
				}

				array[i][0] = key;
				array[i][1] = val;
			}

			for (byte b = 0; b < len; ++b) {
				// Rows are shared with array3, not copied, so sortedRows[b] is the original row of
				// the record ranked b.
				sortedRows[b] = array3[array[b][1]];
				sortedIds[b] = array4[array[b][1]];
				sortedLabels[b] = array2[array[b][1]];
			}
		}

	}

	private void readResultMessage() {
		setState(STATE_PASSIVE);

		byte len;

		// Only whether the byte is zero matters: zero selects text 1089, and any other value
		// selects 1090.
		if ((len = reader.readByte()) == 0) {
			queueText(Strings.get((byte) 1, 1089));
		} else {
			queueText(Strings.get((byte) 1, 1090));
		}
	}

	private void readDialogText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte subtype;

		if ((subtype = reader.readByte()) == SUBTYPE_DIALOG) {
			displayText = reader.readString();
			isFlagged = false;
			return;
		}

		if (subtype == SUBTYPE_CHOICE) {
			displayText = reader.readString();
			isFlagged = true;
			return;
		}

		// A subtype other than 0 or 1 carries no text, and displayText keeps its previous value.
		phase2 = SELECTION_FLAG_SINGLE_ITEM;
	}

	private void readTextWithSuffix() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 190;
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		// name is read for every b so the stream stays aligned. A b other than 0 or 1 leaves
		// displayText unchanged.
		String name = reader.readString();
		if (b == 1) {
			if (useAlt) {
				displayText = name + " " + Strings.get((byte) 1, 1091)
						+ "                                                                     ";
			} else {
				displayText = name + " " + Strings.get((byte) 1, 1092)
						+ "                                                                     ";
			}
		} else if (b == 0) {
			displayText = " ";
		}
	}

	private void readChoiceText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		// A b outside 0 to 2 leaves displayText unchanged.
		if (useAlt) {
			if (b == 0) {
				displayText = Strings.get((byte) 1, 1093);
			} else if (b == 1) {
				displayText = Strings.get((byte) 1, 1094);
			} else if (b == 2) {
				displayText = Strings.get((byte) 1, 1095);
			}
		} else if (b == 0) {
			displayText = Strings.get((byte) 1, 1096);
		} else if (b == 1) {
			displayText = Strings.get((byte) 1, 1097);
		} else if (b == 2) {
			displayText = Strings.get((byte) 1, 1098);
		}
	}

	private void readNamedText() {
		setState(STATE_ACTIVE_PASSIVE);
		useAlt = reader.readBoolean();
		byte b = reader.readByte();
		String name = reader.readString();
		if (useAlt) {
			if (b == 1) {
				displayText = name
						+ Strings.get((byte) 1, 1099)
						+ "                                                                        ";
				return;
			}
			if (b == 0) {
				displayText = name
						+ Strings.get((byte) 1, 1100)
						+ "                                                                       ";
			}
		} else {
			if (b == 1) {
				displayText = Strings.get((byte) 1, 1101) + name
						+ Strings.get((byte) 1, 1102);
				return;
			}
			if (b == 0) {
				displayText = name + Strings.get((byte) 1, 1103);
			}
		}
	}

	private void addLinkMessage() {
		int id = reader.readInt();
		// The first string is discarded but must be read to reach the text. This handler does not
		// change the state.
		reader.readString();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).text = text;
		message.type = 194;
		message.data = id;
		messages.addElement(message);
	}

	private void addTextMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n = reader.readByte();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).type = 193;
		// For n other than 0 or 1, the message is queued without its text being assigned.
		if (n == 0) {
			message.text = text;
		} else if (n == 1) {
			message.text = Strings.get((byte) 1, 1104);
		}
		messages.addElement(message);
	}

	private void addRawMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		reader.readByte();
		String text = reader.readString();
		Message2 message;
		(message = new Message2()).type = 195;
		message.text = text;
		messages.addElement(message);
	}

	private void addOptionMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte optionType = reader.readByte();
		Message2 message;
		(message = new Message2()).type = 198;
		if (optionType == 1) {
			message.text = Strings.get((byte) 1, 1105);
		} else {
			message.text = reader.readString();
		}
		messages.addElement(message);
	}

	private void readEntries() {
		setState(STATE_ACTIVE_PASSIVE);
		entryCount = reader.readInt();
		// A count of 0 or less reads nothing further, not even baseValue, and keeps the previous
		// entry arrays.
		if (entryCount > 0) {
			baseValue = reader.readShort();
			entryIds = new int[entryCount];
			entryNames = new String[entryCount];
			entryFlags = new short[entryCount];
			entryKinds = new byte[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryIds[i] = reader.readInt();
				entryNames[i] = reader.readString();
				entryFlags[i] = reader.readShort();
				entryKinds[i] = reader.readByte();
			}
		}
	}

	private void addMessageA() {
		setState(STATE_ACTIVE_PASSIVE);
		reader.readByte();
		Message2 message;
		(message = new Message2()).type = 197;
		message.text = reader.readString();
		messages.addElement(message);
	}

	private void readParams() {
		hasParams = reader.readByte() == 1;
		setState(STATE_ACTIVE_PASSIVE);
		if (hasParams) {
			paramCount = reader.readByte();
			if (paramCount > 0) {
				paramIds = new int[paramCount];
				paramNames = new String[paramCount];
				paramValues = new short[paramCount];
				paramKinds = new byte[paramCount];
				for (int i = 0; i < paramCount; i++) {
					paramIds[i] = reader.readInt();
					paramNames[i] = reader.readString();
					paramValues[i] = reader.readShort();
					paramKinds[i] = reader.readByte();
				}
			} else {
				// A count of 0 or less is still followed by one byte that must be consumed.
				reader.readByte();
			}
		} else {
			byte optionType = reader.readByte();
			Message2 message;
			(message = new Message2()).type = 200;
			if (optionType == 1) {
				message.text = reader.readString() + Strings.get((byte) 1, 1106);
				// Option type 1 carries an id after the text and sets choiceIdA. Any other type
				// leaves choiceIdA at 0 and choiceIdB at 1.
				choiceIdA = reader.readInt();
				choiceIdB = 0;
			} else {
				message.text = reader.readString();
				choiceIdA = 0;
				choiceIdB = 1;
			}
			messages.addElement(message);
		}

	}

	private void removeParam() {
		setState(STATE_PASSIVE);
		Message2 message;
		(message = new Message2()).type = 196;
		message.text = reader.readByte() == 1 ? Strings.get((byte) 1, 1107)
				: Strings.get((byte) 1, 1108);
		messages.addElement(message);
		if (hasParams) {
			if (paramCount > 0) {
				// drop the entry at removeIndex from the parameter tables
				paramCount--;
				int[] newIds = new int[paramCount];
				String[] newNames = new String[paramCount];
				short[] newValues = new short[paramCount];
				byte[] newKinds = new byte[paramCount];
				byte j = 0;
				for (byte i = 0; i < paramIds.length; i++) {
					if (i != removeIndex) {
						newIds[j] = paramIds[i];
						newNames[j] = paramNames[i];
						newValues[j] = paramValues[i];
						newKinds[j] = paramKinds[i];
						j++;
					}
				}

				paramIds = newIds;
				paramNames = newNames;
				paramValues = newValues;
				paramKinds = newKinds;
			}
		}
	}

	private void readOptions() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			optCount = reader.readByte();
			// A count of 0 or less ends the reply, queues a type 150 notice and drops the state
			// back to passive. Any subtype other than 1 does the same.
			if (optCount <= 0) {
				Message2 message;
				(message = new Message2()).type = 150;
				message.text = Strings.get((byte) 1, 1109);
				messages.addElement(message);
				setState(STATE_PASSIVE);
				return;
			}
			optIds = new int[optCount];
			optLabels = new String[optCount];
			for (int i = 0; i < optCount; i++) {
				optIds[i] = reader.readInt();
				optLabels[i] = reader.readString();
			}
		} else {
			Message2 message;
			(message = new Message2()).type = 150;
			message.text = Strings.get((byte) 1, 1109);
			messages.addElement(message);
			setState(STATE_PASSIVE);
		}
	}

	/**
	 * Elements are nulled before their arrays are dropped. leftX, leftY, entityKinds and the
	 * counts keep their values.
	 */
	public final void clearActors() {
		pendingLabel = null;
		int i = 0;
		if (leftActors != null) {
			for (byte b = 0; b < leftActors.length; b++) {
				leftActors[b] = null;
			}

			leftActors = null;
		}
		if (rightActors != null) {
			for (byte b = 0; b < rightActors.length; b++) {
				rightActors[b] = null;
			}

			rightActors = null;
		}
		if (entities != null) {
			for (byte b = 0; b < entities.length; b++) {
				entities[b] = null;
			}

			entities = null;
		}
	}

	private void readActors() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n;
		if ((n = reader.readByte()) == 1) {
			pendingLabel = reader.readString();
			actorCount = reader.readByte();
			if (actorCount > 0) {
				leftActors = new Equipment[actorCount];
				leftX = new short[actorCount];
				leftY = new short[actorCount];
				// Only left actors carry x and y shorts after their node, while right actors are
				// nodes only.
				for (int i = 0; i < actorCount; i++) {
					leftActors[i] = readNode(false);
					leftX[i] = reader.readShort();
					leftY[i] = reader.readShort();
					setSingleId(leftActors[i].rank, leftActors[i].sortKey);
				}
			}

			rightActorCount = reader.readByte();
			if (rightActorCount > 0) {
				rightActors = new Equipment[rightActorCount];
				for (int i = 0; i < rightActorCount; i++) {
					rightActors[i] = readNode(false);
					setSingleId(rightActors[i].rank, rightActors[i].sortKey);
				}
			}

			// The trailing int ends the reply and is discarded.
			reader.readInt();
		} else {
			Message2 message;
			(message = new Message2()).type = 159;
			message.text = Strings.get((byte) 1, 1109);
			messages.addElement(message);
		}
	}

	private void readEntities() {
		setState(STATE_ACTIVE_PASSIVE);
		byte n = reader.readByte();
		// This is cleared first, so a reply with n other than 1 or a count of 0 leaves no entities
		// from an earlier reply. Each entity is a kind byte followed by a node, and it is also
		// stored in buffer under that kind.
		entities = null;
		if (n == 1) {
			cursorZ = reader.readByte();
			if (cursorZ > 0) {
				entities = new Equipment[cursorZ];
				entityKinds = new byte[cursorZ];
				for (int i = 0; i < cursorZ; i++) {
					entityKinds[i] = reader.readByte();
					entities[i] = readNode(false);
					buffer.put(entities[i], entityKinds[i]);
				}

			}
			messageText = Strings.get((byte) 1, 1110);
		} else {
			messageText = Strings.get((byte) 1, 1111) + reader.readString() + "。";
		}

	}

	String pendingLabel;
	Equipment[] leftActors;
	byte actorCount;
	byte rightActorCount;
	Equipment[] rightActors;
	short[] leftX;
	short[] leftY;
	byte cursorZ;
	Equipment[] entities;
	byte[] entityKinds;
	String messageText;

	public final void clearSelection() {
		selectActors = null;
		selectTexts = null;
		selectX = null;
		selectY = null;
		selectZ = null;
		selectIds = null;
		selectLabels = null;
		cursorW = 0;
		itemCount = 0;
		// This is the same reset value readTarget uses before it reads a target.
		targetIndex2 = -1;
		System.gc();
	}

	private void addCountMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		Message2 message2 = new Message2();
		// labels6 must hold at least seven entries.
		String s = labels6[6];
		message2.type = 232;
		message2.text = Strings.get((byte) 1, 1112) + s + Strings.get((byte) 1, 1113)
				+ Painter.formatNumber((long) reader.readInt()) + Strings.get((byte) 1, 1114);
		message2.data = 1;
		messages.addElement(message2);
	}

	Equipment[] selectActors;
	byte cursorW;
	byte itemCount;

	private void readSelection() {
		setState(STATE_ACTIVE_PASSIVE);
		// This keeps selectedIndex below cursorW, so cursorW 3 and selectedIndex 5 make the index
		// 2. A cursorW of 0 or less leaves the index alone.
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		// A count of 0 keeps the previous selection arrays. Each record holds an ignored byte, a
		// node, an int id, two strings and three ints.
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	String[] selectTexts;
	String[] selectLabels;
	int[] selectIds;
	int[] selectX;
	int[] selectY;
	int[] selectZ;

	private void readSelectionAndJump() {
		setState(STATE_ACTIVE_PASSIVE);
		cursorW = reader.readByte();
		byte bi = GameScreen.selectedIndex;
		// The clamp goes into bi instead of selectedIndex, so the index does not move when the
		// empty page is requested again below. For example, cursorW 3 and selectedIndex 5 give bi
		// 2.
		if (cursorW >= 1 && GameScreen.selectedIndex >= cursorW) {
			bi = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}

		} else if (GameScreen.selectedIndex != 0 && bi >= 0) {
			// the current page is empty: request the adjusted page instead
			sendByteRequest(bi);
			// Returning here leaves selectedIndex and pendingOp untouched, so they change only
			// when this reply is kept.
			return;
		}
		GameScreen.selectedIndex = bi;
		pendingOp = 236;
	}

	private void readStatus2() {
		setState(STATE_ACTIVE_PASSIVE);
		byte statusType = reader.readByte();
		statusText2 = reader.readString();
		// statusText2 is read for every type. Only type 1 carries the long money after it, and
		// only type 101 carries a second string.
		if (statusType == 1) {
			canvas.state = 4;
			statusText2 = Strings.get((byte) 1, 1115) + statusText2
					+ Strings.get((byte) 1, 1116);
			currentEntity.money = reader.readLong();
		} else if (statusType == -1) {
			queueText(Strings.get((byte) 1, 1117));
		} else if (statusType == -2) {
			queueText(Strings.get((byte) 1, 1118));
		} else if (statusType == -3) {
			queueText(Strings.get((byte) 1, 1119));
		} else if (statusType == 101) {
			queueText(reader.readString());
		} else {
			queueText(Strings.get((byte) 1, 1120));
		}
	}

	String statusText2;

	public int targetIndex2;
	public String[] labels6;

	private void readStatusDetail() {
		byte subtype;
		setState(STATE_ACTIVE_PASSIVE);
		if ((subtype = reader.readByte()) == 1) {
			byte _subType;
			if ((_subType = reader.readByte()) == 1) {
				canvas.state = 5;
				String name;
				statusText2 = Strings.get((byte) 1, 1121) + (name = reader.readString())
						+ Strings.get((byte) 1, 1122);
			} else {
				reader.readByte();
			}
			// Money and points are read for both inner subtypes.
			currentEntity.money = reader.readLong();
			currentEntity.points = reader.readInt();
		} else {
			queueText(reader.readString());
		}
	}

	private void readSelectionOnly() {
		setState(STATE_ACTIVE_PASSIVE);
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	private void readWrappedText() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == 1) {
			statusText2 = Strings.get((byte) 1, 1123)
					+ reader.readString()
					+ Strings.get((byte) 1, 1124);
		} else {
			statusText2 = Strings.get((byte) 1, 1125)
					+ reader.readString()
					+ Strings.get((byte) 1, 1126);
		}
	}

	private void readSelectionWithOp() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 235;
		if ((cursorW = reader.readByte()) >= 1
				&& GameScreen.selectedIndex >= cursorW) {
			GameScreen.selectedIndex = (byte) (cursorW - 1);
		}
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
			}
		}
	}

	private void readEndMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype = reader.readByte();
		Message2 message2;
		(message2 = new Message2()).type = 233;
		if (subtype == SUBTYPE_CHOICE) {
			message2.text = Strings.get((byte) 1, 1127);
		} else if (subtype == SUBTYPE_DIALOG) {
			message2.text = Strings.get((byte) 1, 1128);
		} else if (subtype == 101) {
			message2.text = reader.readString();
		} else {
			message2.text = reader.readString();
		}
		messages.addElement(message2);
		// The selected item is released for every subtype except 1.
		if (subtype != SUBTYPE_CHOICE) {
			canvas.releaseSelectedItem();
		}
	}

	private void readTarget() {
		setState(STATE_ACTIVE_PASSIVE);
		// This is reset first, so a non-choice reply leaves no stale target index.
		targetIndex2 = -1;
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			targetIndex2 = reader.readInt();
		} else {
			displayText = reader.readString();
		}
	}

	private void readItemMessage() {
		setState(STATE_ACTIVE_PASSIVE);
		byte subtype;
		if ((subtype = reader.readByte()) == SUBTYPE_CHOICE) {
			// itemCount is the same field that sizes the selection arrays, and this assignment
			// replaces it with the count from this reply.
			if ((itemCount = reader.readByte()) != 0) {
				if (reader.readByte() == 1) {
					String name = reader.readString();
					short power = reader.readShort();
					reader.readByte();
					Message2 message;
					(message = new Message2()).type = 237;
					message.data = 1;
					message.text = name + Strings.get((byte) 1, 1129)
							+ Strings.get((byte) 1, 1629) + power + "。";
					messages.addElement(message);
				}
			}
			// Money and points follow on every subtype 1 reply, even when the count is 0.
			currentEntity.money = reader.readLong();
			currentEntity.points = reader.readInt();
		} else {
			queueText(Strings.get((byte) 1, 1130));
		}
	}

	private void readItems2() {
		setState(STATE_ACTIVE_PASSIVE);
		pendingOp = 245;
		if ((itemCount = reader.readByte()) != 0) {
			selectActors = new Equipment[itemCount];
			selectIds = new int[itemCount];
			selectTexts = new String[itemCount];
			selectLabels = new String[itemCount];
			selectX = new int[itemCount];
			selectY = new int[itemCount];
			selectZ = new int[itemCount];
			// Unlike the other selection readers, no cursorW comes before the count, and each
			// record ends with a kind byte.
			itemKinds = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				reader.readByte();
				selectActors[i] = readNode(true);
				selectIds[i] = reader.readInt();
				selectTexts[i] = reader.readString();
				selectLabels[i] = reader.readString();
				selectX[i] = reader.readInt();
				selectY[i] = reader.readInt();
				selectZ[i] = reader.readInt();
				itemKinds[i] = reader.readByte();
			}
		}
	}

	byte[] itemKinds;
}
