import java.util.Vector;

// Reads the server packet fields for the game's dialogs, menus, tables and text panels,
// and keeps the related screen state.
public final class GameProtocol
{
	public final GameMIDlet midlet;
	public GameScreen canvas;
	Connection connection;
	Inventory buffer = new Inventory();
	BattleContext world = new BattleContext(this);
	public CharacterScreen renderer;
	byte[] buffer2 = new byte[8];
	GameState currentEntity = null;
	static int counter;
	String lastText3 = "";
	byte[] pairBuffer = new byte[2];
	public static byte MODE_IDLE = 0;
	public static byte MODE_SEND = 1;
	public static byte MODE_WAIT = 2;
	public int counter2 = 0;
	public int pendingOp = 0;
	public byte phase2 = 0;
	public static byte FLAG_ZERO = 0;
	public static byte FLAG_ONE = 1;
	public byte phase3 = 0;
	
	public PacketReader reader = new PacketReader();
	
	/**
	 * 38 slots, indexed by activeSlot2. A value of -1 means no slot is active.
	 */
	public Slot slots[] = new Slot[38]; 
	public byte activeSlot2 = -1;
	public int areaId;
	public byte level;
	public byte heightTiles;
	private int eventCount;
	byte curValue;
	public byte depth2;
	public Bitmap[] sprites;
	public GameMap map;
	Quest effects[];
	int ids3[][];
	String names2[][];
	short[][] codes;
	long[][] longTables;
	byte[][] byteTables;
	int count2;
	public int defaultTarget;
	byte recordIndex;
	public String[] lines2;
	public String[] labels5;
	public int[] labelIds;
	int cellW;
	int cellH;
	boolean boxed = false;
	boolean wrapped;
	String titleA;
	String titleB;
	boolean flagged;
	String hints[];
	

	private Effect effect;
	public byte actionFlag;
	public byte subState;
	public byte actionTarget;
	public String[][] lines;
	public byte actionKind;
	public byte actionValue;
	public byte targetIndex;
	public byte comboCount;
	public Vector messages;
	public String displayText;
	int jumpTarget;
	public final void fetchPanelSet()
	{
		// The pending operation and the wait state are set before any field is read, so they hold
		// even if the method returns early.
		this.pendingOp = 174;
		setState(MODE_WAIT);
		this.count2 = this.reader.readInt();
		defaultTarget = reader.readByte();
		// A default target of -1 from the server is replaced with 4.
		if(defaultTarget == -1)
		{
			this.defaultTarget = 4;
		}
		GameScreen.bannerIndex = this.reader.readByte();
		// Once the frame counter has reached the banner index, the method returns here and the
		// list that follows in the packet is not read.
		if(GameScreen.frameCounter >= GameScreen.bannerIndex) return;
		int length;
		if((length = this.reader.readByte()) > 0)
		{
			this.effects = null;
			this.effects = new Quest[length];
			this.ids3 = null;
			this.ids3 = new int[length][];
			this.names2 = null;
			this.names2 = new String[length][];
			this.codes = null;
			this.codes = new short[length][];
			this.longTables = null;
			this.longTables = new long[length][];
			this.byteTables = null;
			this.byteTables = new byte[length][];
			Vector[] vectors = new Vector[5];
			for(byte a = 0;a < 5;a = (byte)(a + 1))
			{
				vectors[a] = new Vector();
			}
			for(byte a = 0;a < length;a = (byte)(a + 1))
			{
				this.effects[a] = new Quest();
				this.effects[a].id = this.reader.readInt();
				this.effects[a].value = this.reader.readShort();
				// The kind is the thousands digit of the value, so 2345 gives kind 2. Java
				// division truncates toward zero, so -500 also gives kind 0. Only kinds 0 to 4 are
				// collected below.
				this.effects[a].kind = (byte)(this.effects[a].value/1000);
				this.effects[a].flags = this.reader.readString();
				this.effects[a].amount = (short)this.reader.readUShort();
				byte subCount;
				if((subCount = this.reader.readByte()) > 0)
				{
					// These rows are allocated only when the entry has sub-entries. For a count of
					// 0 or less, the rows for this entry stay null.
					this.ids3[a] = new int[subCount];
					this.names2[a] = new String[subCount];
					this.codes[a] = new short[subCount];
					this.longTables[a] = new long[subCount];
					this.byteTables[a] = new byte[subCount];
					for(byte i = 0;i < subCount;i = (byte)(i + 1))
					{
						this.byteTables[a][i] = reader.readByte();
						this.ids3[a][i] = reader.readInt();
						this.names2[a][i] = reader.readString();
						this.codes[a][i] = reader.readShort();
						this.longTables[a][i] = reader.readLong();
						if(this.byteTables[a][i] == 7)
						{
							byte group;
							// Type 7 sub-entries are grouped by the thousands digit of their code,
							// the same way entries are grouped by kind.
							if((group = (byte)(this.codes[a][i]/1000)) == 0)
							{
								vectors[0].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 1)
							{
								vectors[1].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 2)
							{
								vectors[2].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 3)
							{
								vectors[3].addElement(String.valueOf(this.codes[a][i]));
							}
							else if(group == 4)
							{
								vectors[4].addElement(String.valueOf(this.codes[a][i]));
							}
						}
					}
				}
				this.effects[a].labelCount = this.reader.readFlag();
				this.effects[a].extra = this.reader.readShort();
				if(this.effects[a].kind == 0)
				{
					vectors[0].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 1)
				{
					vectors[1].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 2)
				{
					vectors[2].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 3)
				{
					vectors[3].addElement(String.valueOf(this.effects[a].value));
				}
				else if(this.effects[a].kind == 4)
				{
					vectors[4].addElement(String.valueOf(this.effects[a].value));
				}
			}
			for(byte a = 0;a < 5;a = (byte)(a + 1))
			{
				byte size;
				// The group size is cast to byte, so groups larger than 127 wrap. For example, 128
				// becomes -128 and the group is skipped.
				if((size = (byte)vectors[a].size()) > 0)
				{
					short[] keys = new short[size];
					for(byte i = 0;i < size;i = (byte)(i + 1))
					{
						keys[i] = Short.parseShort((String)vectors[a].elementAt(i));
					}
					// Each of groups 0 to 4 is applied separately and in order. The vectors are
					// emptied afterwards.
					this.applyEffectLocal(a, keys, true);
				}
				vectors[a].removeAllElements();
			}
		}
		else
		{
			// An empty list drops back to idle and shows fixed text instead of a panel.
			this.setState(MODE_IDLE);
			queueText(TextTable.get((byte)1, 1173));
		}
	}
	private void readUpdate()
	{
		setState(MODE_WAIT);
		this.displayText = this.reader.readString();
		// The return state is set to 2 before the kind is checked, so it applies to both outcomes.
		this.canvas.returnState = 2;
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			byte count;
			if((count = this.reader.readByte()) > 0)
			{
				// This overwrites entries of the row picked by recordIndex. That row must come
				// from an earlier panel set and hold at least count entries.
				for(int i = 0;i < count;i++)
				{
					this.byteTables[recordIndex][i] = this.reader.readByte();
					this.longTables[recordIndex][i] = this.reader.readLong();
					this.names2[recordIndex][i] = this.reader.readString();
					this.codes[recordIndex][i] = this.reader.readShort();
					// The new long value is copied to every entry in all rows that share the same
					// byte tag, so duplicate tags stay in step.
					for(int a = 0;a < this.byteTables.length;a++)
					{
						for(int b = 0;b < this.byteTables[a].length;b++)
						{
							if(this.byteTables[a][b] == this.byteTables[recordIndex][i])
							{
								this.longTables[a][b] = this.longTables[recordIndex][i];
							}
						}
					}
					// An entry tagged -4 also sets the current entity's timer. That requires
					// currentEntity to be non-null.
					if(this.byteTables[recordIndex][i] == -4)
					{
						this.currentEntity.timer = this.longTables[recordIndex][i];
					}
				}
			}
			this.readDescriptions();
			this.canvas.amountMode = true;
		}
	}
	public final void clearLists()
	{
		lines2 = null;
		labels5 = null;
		labelIds = null;
	}
	private void readTextBlock()
	{
		setState(MODE_WAIT);
		// Lists from the previous panel are cleared first, so a branch that fills nothing leaves
		// no stale options.
		clearLists();
		byte kind;
		this.pendingOp = 176;
		if((kind = this.reader.readByte()) == 1)
		{
			this.phase3 = this.reader.readByte();
			String text = this.reader.readString();
			// Phases 1 and 3 read the same fields, and phase 2 passes the text on to the payment
			// handler. Other phase values read nothing more.
			if(this.phase3 == 0)
			{
				this.lines2 = Painter.wrapText(text, 220, GameData.defaultFont);
				byte count;
				if((count = this.reader.readByte()) > 0)
				{
					this.labels5 = new String[count];
					this.labelIds = new int[count];
					for(byte a = 0;a < count;a++)
					{
            // Each option arrives as an int id followed by its label.
            this.labelIds[a] = this.reader.readInt();
						this.labels5[a] = this.reader.readString();
					}
				}
			}
			else if(this.phase3 == 1)
			{
				String first = this.reader.readString();
				String second = this.reader.readString();
				this.jumpTarget = this.reader.readInt();
				this.canvas.showQuery(first, second);
			}
			else if(this.phase3 == 2)
			{
				this.handlePayment(text);
			}
			else if(this.phase3 == 3)
			{
				String first = this.reader.readString();
				String second = this.reader.readString();
				this.jumpTarget = this.reader.readInt();
				this.canvas.showQuery(first, second);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			queueText(this.reader.readString());
		}
	}
	private void readTitle()
	{
		setState(MODE_WAIT);
		if(this.reader.readByte() == 1)
		{
			this.displayText = this.reader.readString();
		}
		else
		{
			this.setState(MODE_IDLE);
			queueText(this.reader.readString());
		}
	}
	private void readCondition()
	{
		setState(MODE_IDLE);
		byte kind = this.reader.readByte();
		this.displayText = this.reader.readString();
		// The return state depends on the screen: 10 from screen 3; 9 or 10 from screen 70 or sub
		// state 71, depending on whether it was 1; and 2 otherwise.
		if(this.canvas.screenMode == 3)
		{
			this.canvas.returnState = 10;
		}
		else if(this.canvas.screenMode == 70 || this.subState == 71)
		{
			if(this.canvas.returnState == 1)
			{
				this.canvas.returnState = 9;
			}
			else
			{
				this.canvas.returnState = 10;
			}
		}
		else
		{
			this.canvas.returnState = 2;
		}
		// The round and category fields follow only when kind is 1.
		if(kind == 1)
		{
			this.currentEntity.round = this.reader.readInt();
			byte category = this.reader.readByte();
			byte amount = this.reader.readByte();
			if(category == 0)
			{
				// The adjustment is a delta from the held value. Holding 3 with a new amount of 5
				// adjusts by +2.
				this.buffer.adjust(category, amount - this.buffer.valueA);
				if(this.actionFlag == 30)
				{
					// The menu grid is refreshed only while action 30 is active on screen 3 or 70.
					// Categories 0 to 4 map to menu items 2, 3, 4, 6 and 5, in that order.
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((ActionCell)this.canvas.menu.getItem((byte)2)).cells.getCell((byte)0)).items = this.buffer.valueB;
					}
				}
			}
			else if(category == 1)
			{
				this.buffer.adjust(category, amount - this.buffer.valueC);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((ActionCell)this.canvas.menu.getItem((byte)3)).cells.getCell((byte)0)).items = this.buffer.valueD;
					}
				}
			}
			else if(category == 2)
			{
				this.buffer.adjust(category, amount - this.buffer.valueE);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((ActionCell)this.canvas.menu.getItem((byte)4)).cells.getCell((byte)0)).items = this.buffer.valueF;
					}
				}
			}
			else if(category == 4)
			{
				this.buffer.adjust(category, amount - this.buffer.valueI);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((ActionCell)this.canvas.menu.getItem((byte)6)).cells.getCell((byte)0)).items = this.buffer.valueJ;
					}
				}
			}
			else if(category == 3)
			{
				this.buffer.adjust(category, amount - this.buffer.valueG);
				if(this.actionFlag == 30)
				{
					if(this.canvas.screenMode == 3 || this.canvas.screenMode == 70)
					{
						((ItemGrid)((ActionCell)this.canvas.menu.getItem((byte)5)).cells.getCell((byte)0)).items = this.buffer.valueH;
					}
				}
			}
			else if(category == 5)
			{
				this.resizeItems(amount);
			}
		}
	}
	private void readLabel()
	{
		setState(MODE_WAIT);
		this.displayText = this.reader.readString();
	}
	private void readMessage2()
	{
		setState(MODE_IDLE);
		this.queueText(this.reader.readString());
	}
	private void readCode()
	{
		setState(MODE_IDLE);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			short value = this.reader.readShort();
			this.addOption((new StringBuffer().append(TextTable.get((byte)1, 1174)).append(Painter.formatValue(value, 0))).toString(), 181);
		}
		else
		{
			this.displayText = this.reader.readString();
		}
	}
	private void readPanel()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			// This int and the one at line 431 are read only to keep the following fields aligned.
			this.reader.readInt();
			// Masking with 255 reads the byte as unsigned, so -1 shows as 255.
			short first = (short)(this.reader.readByte() & 255);
			short second = (short)(this.reader.readByte() & 255);
			int width = this.reader.readInt();
			int height = this.reader.readInt();
			this.reader.readInt();
			byte rate = this.reader.readByte();
			byte optionCount = this.reader.readByte();
			String message = (new StringBuffer().append(TextTable.get((byte)1, 1175)).append(first).append(TextTable.get((byte)1, 1176))).append(second).append(TextTable.get((byte)1, 1177)).toString();
			this.phase3 = 0;
			if(this.phase3 == 0)
			{
				this.lines2 = Painter.wrapText(message, 220, GameData.defaultFont);
				int i = 0;
				if(optionCount > 0)
				{
					this.labels5 = new String[optionCount];
					this.labelIds = new int[optionCount];
					for(i = 0;i < optionCount;i++)
					{
            this.labelIds[i] = this.reader.readByte();
						// The second number shown is the option id times the rate. For example, id
						// 3 with rate 10 shows 30.
						this.labels5[i] = (new StringBuffer().append(TextTable.get((byte)1, 1178)).append(this.labelIds[i]).append(TextTable.get((byte)1, 1179)).append(this.labelIds[i] * rate).append(TextTable.get((byte)1, 1180))).toString();
					}
				}
				this.cellW = width;
				this.cellH = height;
			}
			else if(this.phase3 == 1)
			{
				this.lines2 = Painter.wrapText(this.reader.readString(), 220, GameData.defaultFont);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readChoice()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.boxed = false;
		}
		else if(kind == 0)
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
			this.boxed = false;
		}
		else if(kind == 2)
		{
			this.displayText = this.reader.readString();
			this.boxed = true;
		}
	}
	private void readMenu()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.wrapped = true;
			this.lines2 = Painter.wrapText(this.reader.readString(), 220, GameData.defaultFont);
			this.labels5 = null;
			this.labelIds = null;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.wrapped = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readPrompt2()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.paginate(this.reader.readString());

		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readStatus4()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			short first = (short)(this.reader.readByte() & 255);
			byte second = this.reader.readByte();
			int firstCost = this.reader.readInt();
			int secondCost = this.reader.readInt();
			String message = (new StringBuffer().append(TextTable.get((byte)1, 1181)).append(first).append(TextTable.get((byte)1, 1182))).append(second).append(TextTable.get((byte)1, 1183)).toString();
			this.titleA = (new StringBuffer().append(TextTable.get((byte)1, 1187)).append(firstCost).append(TextTable.get((byte)1, 1195))).toString();
			this.titleB = (new StringBuffer().append(TextTable.get((byte)1, 1184)).append(secondCost).append(TextTable.get((byte)1, 1195))).toString();
			this.phase3 = 0;
			if(this.phase3 == 0)
			{
				this.lines2 = Painter.wrapText(message, 220, GameData.defaultFont);
				int i = 0;
				this.labels5 = new String[2];
				this.labelIds = new int[2];
				this.labelIds[i] = 92;
				this.labels5[i] = TextTable.get((byte)1, 1185);
				this.labelIds[i + 1] = 93;
				this.labels5[i + 1] = TextTable.get((byte)1, 1186);
			}
			else if(this.phase3 == 1)
			{
				this.lines2 = Painter.wrapText(this.reader.readString(), 220, GameData.defaultFont);
			}
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readFlagOff()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.flagged = false;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.flagged = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readFlagOn()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.displayText = this.reader.readString();
			this.flagged = true;
		}
		else
		{
			this.setState(MODE_IDLE);
			// On failure the flag is cleared, just as in readFlagOff.
			this.flagged = false;
			this.queueText(this.reader.readString());
		}
	}
	private void readStats()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			int first = this.reader.readInt();
			int second = this.reader.readInt();
			int third = this.reader.readInt();
			int fourth = this.reader.readInt();
			short firstLevel = (short)(this.reader.readByte() & 255);
			int fifth = this.reader.readInt();
			short secondLevel = (short)(this.reader.readByte() & 255);
			int sixth = this.reader.readInt();
			this.lines2 = new String[8];
			this.lines2[0] = TextTable.get((byte)1, 1187);
			this.lines2[1] = TextTable.get((byte)1, 1188);
			this.lines2[2] = TextTable.get((byte)1, 1189);
			this.lines2[3] = TextTable.get((byte)1, 1190);
			this.lines2[4] = TextTable.get((byte)1, 1191);
			this.lines2[5] = TextTable.get((byte)1, 1192);
			this.lines2[6] = (new StringBuffer().append(firstLevel).append(TextTable.get((byte)1, 1193))).toString();
			this.lines2[7] = (new StringBuffer().append(secondLevel).append(TextTable.get((byte)1, 1194))).toString();
			// hints must already hold at least 8 slots. Each hint lines up by index with the label
			// at the same index in lines2.
			this.hints[0] = (new StringBuffer().append(first).append(TextTable.get((byte)1, 1195))).toString();
			this.hints[1] = (new StringBuffer().append(second).append(TextTable.get((byte)1, 1195))).toString();
			// Hint 2 shows the fourth value and hint 3 the third. Hint 4 is their sum, so 10 and 5
			// show 15.
			this.hints[2] = (new StringBuffer().append(fourth).append(TextTable.get((byte)1, 1195))).toString();
			this.hints[3] = (new StringBuffer().append(third).append(TextTable.get((byte)1, 1195))).toString();
			this.hints[4] = (new StringBuffer().append(fourth + third).append(TextTable.get((byte)1, 1195))).toString();
			// Row 5 has a label but no value.
			this.hints[5] = "";
			this.hints[6] = (new StringBuffer().append(fifth).append(TextTable.get((byte)1, 1195))).toString();
			this.hints[7] = (new StringBuffer().append(sixth).append(TextTable.get((byte)1, 1195))).toString();
			this.labels5 = null;
			this.labelIds = null;
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readBookmark()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			Message2 message;
			(message = new Message2()).text = this.reader.readString();
			// Type 86 marks bookmark messages, and readHotspot uses 87. messages must already
			// exist.
			message.type = 86;
			this.messages.addElement(message);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readHotspot()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			Message2 message;
			(message = new Message2()).text = this.reader.readString();
			message.type = 87;
			this.messages.addElement(message);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readOptions2()
	{
		this.setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			// The option count reuses kind and is read as a signed byte.
			String[] entries = new String[kind = this.reader.readByte()];
			for(int i = 0;i < kind;i++)
			{
				entries[i] = this.reader.readString();
			}
			this.labels5 = null;
			this.labelIds = null;
			this.canvas.loadMessageList(entries);
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	private void readNote()
	{
		setState(MODE_WAIT);
		byte kind;
		if((kind = this.reader.readByte()) == 1)
		{
			this.paginate(this.reader.readString());
		}
		else
		{
			this.setState(MODE_IDLE);
			this.queueText(this.reader.readString());
		}
	}
	public final void paginate(String text)
	{
		String[] textLines;
		// The page count rounds up and is at least 1. For example, 12 lines at 5 per page gives 3
		// pages, and the last page holds 2 lines and 3 blanks.
		int length = (textLines = Painter.wrapText(text, 220, GameData.defaultFont)).length;
		int row = 0;
		int col = 0;
		byte perPage = GameData.maxVisibleRows;
		lines = null;
		if(length <= perPage)
		{
			lines = new String[1][perPage];
		}
		else if(length%perPage == 0)
		{
			lines = new String[length / perPage][perPage];
		}
		else
		{
			lines = new String[length / perPage + 1][perPage];
		}
		int i = 0;
		// Every cell is prefilled with an empty string, so pages never contain null. Empty text
		// gives one page of blanks.
		for(;i < lines.length;i++)
		{
			for(int j = 0;j < lines[i].length;j++)
			{
				lines[i][j] = "";
			}
		}
		for(i = 0;i < textLines.length;i++)
		{
			// The row advances after every perPage lines. The column wraps back into the page
			// width.
			if(col > 0 && col % perPage == 0)
			{
				row++;
			}
			lines[row][col % perPage] = textLines[i];
			col++;
		}
	}
	public final void updateHighlight(byte kind)
	{
		// Only slot indexes above 0 are checked, so both -1 and 0 are ignored.
		if(this.activeSlot2 > 0)
		{
			boolean found = false;
			Slot slot;
			// A non-null slot at this index must be a Clock, or the cast throws.
			if((slot = (Clock)this.slots[this.activeSlot2]) != null)
			{
				// Kind 0 matches slot phase 0, and kind 1 matches phase 5. All slots are cleared
				// only on a match.
				if(kind == 0)
				{
					if(slot.phase == 0) found = true;
				}
				else if(kind == 1)
				{
					if(slot.phase == 5) found = true;
				}
			}
			if(found)
			{
				clearSlots();
			}
		}
	}

	public final void selectItem(byte slot)
	{
		// The active slot is recorded before the cell is computed and the entity is placed.
		this.activeSlot2 = slot;
		PlayerState state = this.world.findState(this.world.posX, this.world.posY);
		// The cell index is computed before placeAt, which receives it.
		this.currentEntity.cellIndex = Painter.computeCell(this.currentEntity, state);
		Effect4 effectData = ((Clock)this.slots[slot]).effect;
		this.currentEntity.setMode((byte)4);
		this.currentEntity.placeAt(effectData.values[0], this.currentEntity.cellIndex);
		this.sendLevelCheck((short)((Slot)this.slots[slot]).value);
		// A first effect kind of -1 means no effect is spawned.
		if(effectData.kinds[0] != -1)
		{
			effect = this.currentEntity.spawnEffect(effectData.kinds[0], effectData.args[0], this.currentEntity.getSlotValue(0), Effect.defaultMode, 0);
		}
		// The world position at the time of selection is kept in areaId and level.
		this.areaId = this.world.posX;
		this.level = this.world.posY;
	}
}
