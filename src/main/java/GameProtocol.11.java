import java.util.Hashtable;
import java.util.Vector;

public final class GameProtocol
{
	public final GameMIDlet midlet;

	public GameScreen canvas;
	
	ByteBuffer buffer = new ByteBuffer();
	BattleContext world = new BattleContext(this);
	
	public CharacterScreen renderer;
	
	byte[] buffer2 = new byte[8];
	
	GameState currentEntity = null;
	
	public static byte MODE_SEND = 1;
	public static byte MODE_WAIT = 2;

	public byte phase2 = 0;
	
	public static byte FLAG_ZERO = 0;
	public static byte FLAG_ONE = 1;
	
	public static byte MODE_LINKED_ALT = 2;

	public Hashtable imageCache = new Hashtable();
	
	public PacketReader reader = new PacketReader();

	public byte activeSlot2 = -1;

	public short[] ids2;
	public String[][] labels2;
	public byte[] lastIndex2;
	
	int coords[][];
	
	byte[][] dataBlocks;
	
	public boolean busy;

	public short[][] pageDelays;
	public int[][][] grid;
	public int[][][] pageCounts;
	public byte[][] pageLevels;

	Vector[] choiceCodes;  // per-type Vector<String> — числовые коды опций
	Vector[] choiceTexts;  // per-type Vector<String> — тексты опций
	Vector[] choiceValues; // per-type Vector<String> — значения опций
	Vector[] argLists;     // per-type Vector<int[]>
	Vector[] choiceLimits; // per-type Vector<int[]>
	Vector[] choiceSeparators; // per-type Vector<String>

	public byte kind;
	
	String title;
	String[] tags;
	
	public Bitmap[] sprites;
	
	public Map map;
	
	public Skill[] slots2;
	public Skill cursor;

	Effect3 camera;
	
	Quest[] effects;
	
	long[][] longTables;
	
	public boolean confirmed;
	
	public byte lastIndex;
	
	public boolean ready;
	
	private Blit chatPacket;
	
	public byte subState;
	public byte actionKind;
	public String itemName;
	public int itemPrice;
	public int baseIndex;
	public short baseSize;
	public boolean centered;
	
	public byte kindTag;
	public byte targetIndex;

	public String[][] columns;
	
	public InventoryScreen callback;

	/**
	 * Parses one item-description packet into display lines, one page per type. Every read must
	 * follow the packet's field order exactly. Several fields are present only under a flag
	 * (detailed, a non-empty reagent name, a positive count), so a misplaced read shifts every
	 * later field.
	 */
	private void buildPageLines(String title, boolean itemList, int itemId, boolean detailed)
	{
		clearTileData();

		busy = true;

		byte typeCount = reader.readByte();

		// All per-type tables are sized from this byte. Zero gives empty tables, and a negative
		// value throws NegativeArraySizeException.
		choiceCodes = new Vector[typeCount];
		choiceTexts = new Vector[typeCount];
		choiceValues = new Vector[typeCount];
		argLists = new Vector[typeCount];
		choiceLimits = new Vector[typeCount];
		choiceSeparators = new Vector[typeCount];
		coords = new int[typeCount][2];

		initFlags(typeCount);

		for (byte t = 0; t < typeCount; t++)
		{
			choiceCodes[t] = new Vector();
			choiceTexts[t] = new Vector();
			choiceValues[t] = new Vector();
			argLists[t] = new Vector();
			choiceLimits[t] = new Vector();
			choiceSeparators[t] = new Vector();
		}
		
		String label = "";
		
		int counter = 0;
		
		short baseValue = 0;
		
		byte baseLevel = 0;
		
		int offset = 0;
		
		for (byte i = 0; i < typeCount; i++)
		{
			byte count2 = reader.readByte();
			
			byte[] keys = new byte[count2];
			
			int hasKey = 0;
			
			String keyNames = "";
			
			for (byte k = 0; k < keys.length; k++)
			{
				keys[k] = reader.readByte();
				
				if (currentEntity.slotKey == keys[k])
				{
					hasKey = 1;
				}
				
				// Type names are joined with no separator between them.
				keyNames = new StringBuffer().append(keyNames).append(ColorTable.typeNames[keys[k]]).toString();
			}
			
			byte kind = reader.readByte();
			
			boolean isCentered = false;
			
			// On the first page of a non-list view, the packet byte is read only to keep the
			// stream aligned. The line takes its data from the current item fields instead.
			if (i == 0 && !itemList && !canvas.listMode)
			{
				reader.readByte();
				
				baseLevel = (byte) baseIndex;
				
				baseValue = baseSize;
				
				isCentered = centered;
				
				label = title;

				coords[i][0] = itemId;

				if (!imageCache.containsKey(String.valueOf(itemId)))
				{
					setSingleId((byte) 0, (short) itemId);
				}
			}
			else if (kind == 1)
			{
				byte ownerId = reader.readByte();

				label = new StringBuffer().append(currentEntity.entries[ownerId].getLabel()).append(Strings.get((byte) 1, 1033)).toString();

				coords[i][0] = currentEntity.entries[ownerId].index;
				
				confirmed = true;
				
				isCentered = currentEntity.entries[ownerId].locked;
				
				baseValue = currentEntity.entries[ownerId].stack;
				
				baseLevel = currentEntity.entries[ownerId].grade;

				if (!imageCache.containsKey(String.valueOf(currentEntity.entries[ownerId].index)))
				{
					setSingleId((byte) 0, currentEntity.entries[ownerId].index);
				}
			}
			else if (kind == 0)
			{
				byte bagIndex = reader.readByte();
				
				if (itemList)
				{
					label = this.buffer.entries[bagIndex].getLabel();
					
					isCentered = this.buffer.entries[bagIndex].locked;
					
					confirmed = true;
					
					coords[i][0] = this.buffer.entries[bagIndex].index;
					
					baseValue = this.buffer.entries[bagIndex].stack;
					
					baseLevel = this.buffer.entries[bagIndex].grade;
				}
				else
				{
					baseLevel = (byte) baseIndex;
					
					baseValue = baseSize;
					
					isCentered = centered;
					
					label = title;

					coords[i][0] = itemId;
				}
			}
			
			byte opcode2 = reader.readByte();

			String reagentName = "";

			int price = reader.readInt();

			reagentName = reader.readString();

			String reagentReqLine = "";

			if (!reagentName.equals(""))
			{
				reagentReqLine = new StringBuffer().append(Strings.get((byte) 1, 1034)).append(Painter.formatFixed(reader.readShort(), (byte) 1, (byte) 0)).append("%").toString();
			}
			
			// If kind matches no branch, label, baseValue and baseLevel keep the previous page's
			// values, and coords[i][0] stays 0.
			coords[i][1] = baseLevel;
			
			boolean blockedByBulky = reader.readBoolean();
			
			// The first line of each page carries the item id. Later lines use -1 for plain text,
			// -2 for indented sub-lines and -10 for slot or separator rows.
			addChoice(i, (short) coords[i][0], label, baseLevel, null, null);
			
			if (!reagentName.equals(""))
			{
				addChoice(i, (short) -1, new StringBuffer().append("<").append(reagentName).append(Strings.get((byte) 1, 1035)).toString(), (byte) 2, null, null);
			}
			
			if (opcode2 == 0)
			{
				String[] weaponLines = new String[5];

				weaponLines[0] = new StringBuffer().append(Strings.get((byte) 1, 1036)).append(ColorTable.ratingNames[reader.readByte()]).toString();

				// Wire order for weapons is: rating byte, two range shorts, the two detailed
				// damage shorts, an int and a byte, the detailed swing int, then two shorts.
				weaponLines[1] = new StringBuffer().append(Strings.get((byte) 1, 1037)).append(reader.readShort()).append("--").append(reader.readShort()).toString();

				short damageMin = 0;
				short damageMax = 0;

				if (detailed)
				{
					damageMin = reader.readShort();
					damageMax = reader.readShort();
				}

				weaponLines[2] = new StringBuffer().append(Strings.get((byte) 1, 1038)).append(Numbers.format(reader.readInt(), 1)).append(Strings.get((byte) 1, 1039)).append(Painter.formatFixed((int) reader.readByte(), ColorTable.dimensions[13][0], ColorTable.dimensions[13][1])).append(" ").append(Strings.get((byte) 1, 1040)).toString();

				int swingDelay = 0;

				if (detailed)
				{
					swingDelay = reader.readInt();
				}

				weaponLines[3] = new StringBuffer().append(Strings.get((byte) 1, 1047)).append(reader.readShort()).append("/").append(reader.readShort()).toString();

				// If isCentered and confirmed, this shows captionRetry. If only isCentered, it
				// shows captionCancel. Otherwise it shows captionExit. confirmed is a field: this
				// method sets it to true and never clears it.
				weaponLines[4] = new StringBuffer().append(isCentered ? confirmed ? CaptionsHolder.captionRetry : CaptionsHolder.captionCancel : CaptionsHolder.captionExit).append(CaptionsHolder.captionOk).toString();

				addChoice(i, (short) -1, weaponLines[0], blockedByBulky ? (byte) 0: (byte) 1, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, weaponLines[1], (byte) 0, null, null);
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1041)).append(damageMin).append("--+").append(damageMax).append(")").toString(), (byte) 2, null, null);
				}
				else
				{
					addChoice(i, (short) -1, weaponLines[1], (byte) 0, null, null);
				}

				addChoice(i, (short) -1, weaponLines[2], (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1042)).append(Numbers.format(swingDelay, 1)).append(")").toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, weaponLines[3], (byte) 4, null, null);
				addChoice(i, (short) -1, weaponLines[4], (byte) 2, null, null);
			}
			else if (opcode2 == 1)
			{
				String[] spellLines = new String[5];

				spellLines[0] = new StringBuffer().append(Strings.get((byte) 1, 1043)).append(ColorTable.rangeNames[reader.readByte()]).toString();

				spellLines[1] = new StringBuffer().append(Strings.get((byte) 1, 1044)).append(ColorTable.targetNames[reader.readByte()]).toString();

				spellLines[2] = new StringBuffer().append(Strings.get((byte) 1, 1045)).append(reader.readShort()).toString();

				short chargeMin = 0;
				short chargeMax = 0;
				
				if (detailed)
				{
					// chargeMin comes before the healing short and chargeMax after it. Moving
					// either read changes which value lands where.
					chargeMin = reader.readShort();
				}

				String healingLine = new StringBuffer().append(Strings.get((byte) 1, 1046)).append(reader.readShort()).toString();
				
				if (detailed)
				{
					chargeMax = reader.readShort();
				}

				spellLines[3] = new StringBuffer().append(Strings.get((byte) 1, 1047)).append(reader.readShort()).append("/").append(reader.readShort()).toString();

				spellLines[4] = new StringBuffer().append(isCentered ? confirmed ? CaptionsHolder.captionRetry : CaptionsHolder.captionCancel : CaptionsHolder.captionExit).append(CaptionsHolder.captionOk).toString();

				addChoice(i, (short) -1, spellLines[0], (byte) 0, null, null);
				addChoice(i, (short) -1, spellLines[1], blockedByBulky ? (byte) 0 : (byte) 1, null, null);
				addChoice(i, (short) -1, spellLines[2], (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1048)).append(chargeMin).toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, healingLine, (byte) 0, null, null);

				if (detailed)
				{
					addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1048)).append(chargeMax).toString(), (byte) 2, null, null);
				}

				addChoice(i, (short) -1, spellLines[3], (byte) 4, null, null);
				addChoice(i, (short) -1, spellLines[4], (byte) 2, null, null);
			}
			else if (opcode2 == 2)
			{
				String[] utilityLines = new String[1];

				utilityLines[0] = new StringBuffer().append(isCentered ? confirmed ? CaptionsHolder.captionRetry : CaptionsHolder.captionCancel : CaptionsHolder.captionExit).append(CaptionsHolder.captionOk).toString();

				addChoice(i, (short) -1, utilityLines[0], (byte) 2, null, null);
			}
			
			// Style 1 flags an energy shortfall. currentEntity must be a PlayerState here, or the
			// cast throws.
			addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1050)).append(baseValue).append("]").toString(), ((PlayerState)currentEntity).energy < baseValue ? (byte) 1 : (byte) 0, null, null);
			
			if (keys.length > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1049)).append(keyNames).toString(), hasKey != 0 ? (byte) 0 : (byte) 1, null, null);
			}
			
			addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1051)).append(price).toString(), (byte) 0, null, null);
			
			// Records the index of the price line, the last fixed line before the optional extras.
			// lastIndex2 must already hold at least typeCount entries.
			lastIndex2[i] = (byte) (choiceTexts[i].size() - 1);
			
			byte count = reader.readByte();
			
			if (count > 0)
			{
				String[] ids = new String[count];
				
				for (byte k = 0; k < count; k++)
				{
					ids[k] = reader.readString();
					
					addChoice(i, (short) -1, ids[k], (byte) 2, null, null);
				}
			}
			
			if (!reagentName.equals(""))
			{
				addChoice(i, (short) -1, reagentReqLine, reagentName.equals(currentEntity.selectedName) ? (byte) 2 : (byte) 5, null, null);
			}
			
			byte minVal = reader.readByte();
			byte maxVal = reader.readByte();
			
			if (maxVal > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1052)).append(minVal).append("/").append(maxVal).toString(), (byte) 0, null, null);
			}
			
			String bonusName = null;
			String[] bonusArgs = null;
			String bonusFullName = null;
			String[] bonusFullArgs = null;

			byte groups = reader.readByte();

			if (groups > 0)
			{
				for (byte k = 0; k < groups; k++)
				{
					String effectName = reader.readString();
					int effectValue = 0;

					// Values above 60 are shown divided by 60 with a different suffix: 150 shows
					// as 2, and exactly 60 shows as 60. Values of zero or below take the
					// plain-name path. When several groups of one kind arrive, all are read but
					// only the last is shown.
					if ((effectValue = reader.readInt()) > 0)
					{
						if (effectValue > 60)
						{
							bonusFullName = new StringBuffer().append(effectName).append("(").append(String.valueOf(effectValue / 60)).append(Strings.get((byte) 1, 1053)).toString();
						}
						else
						{
							bonusFullName = new StringBuffer().append(effectName).append("(").append(String.valueOf(effectValue)).append(Strings.get((byte) 1, 1054)).toString();
						}

						bonusFullArgs = new String[reader.readByte()];

						for (byte j = 0; j < bonusFullArgs.length; j++)
						{
							bonusFullArgs[j] = reader.readString();
						}
					}
					else
					{
						bonusName = effectName;

						bonusArgs = new String[reader.readByte()];

						for (byte j = 0; j < bonusArgs.length; j++)
						{
							bonusArgs[j] = reader.readString();
						}
					}
				}
			
				if (bonusFullName != null)
				{
					addChoice(i, (short) -1, bonusFullName, (byte) 2, null, null);
					
					for (byte k = 0; k < bonusFullArgs.length; k++)
					{
						addChoice(i, (short) -2, bonusFullArgs[k], (byte) 2, null, null);
					}
				}
				
				if (bonusName != null)
				{
					addChoice(i, (short) -1, bonusName, (byte) 2, null, null);
					
					for (byte k = 0; k < bonusArgs.length; k++)
					{
						addChoice(i, (short) -2, bonusArgs[k], (byte) 2, null, null);
					}
				}
			}

			byte count4 = reader.readByte();
			byte count5 = reader.readByte();
			
			Object gemTopologyData = null;
			Object gemData = null;
			
			// The first count5 of the count4 slots are read from the packet. Each remaining slot
			// reads nothing and becomes an empty-slot row with separator 7.
			for (byte k = 0; k < count4; k++)
			{
				if (k < count5)
				{
					byte type = reader.readByte();
					
					if ((byte) reader.readByte() == 0)
					{
						addChoice(i, (short) -10, CaptionsHolder.statusLabels[type], (byte) 0, null, null);
						
						// Overwrites the separator of the row just added with the slot type.
						int last = choiceSeparators[i].size() - 1;
						
						choiceSeparators[i].setElementAt(String.valueOf(type), last);
					}
					else
					{
						short gemIndex = reader.readShort();
						setSingleId((byte) 4, gemIndex);
						// Java evaluates arguments left to right, so the name string is read
						// before the style byte, matching the wire order.
						addChoice(i, gemIndex, reader.readString(), reader.readByte(), null, null);
						
						int last = choiceSeparators[i].size() - 1;
						choiceSeparators[i].setElementAt(String.valueOf(type), last);
						
						byte size = reader.readByte();
						if (size > 0)
						{
							byte state = reader.readByte();
							for (byte j = 0; j < size; j++)
							{
								addChoice(i, (short) -2, reader.readString(), state == 1 ? (byte) 2 : (byte) 5, null, null);
							}
						}
						
						byte count8 = reader.readByte();
						if (count8 > 0)
						{
							addChoice(i, (short) -1, Strings.get((byte) 1, 1055), (byte) 0, null, null);
							
							for (byte j = 0; j < count8; j++)
							{
								byte state = reader.readByte();
								addChoice(i, (short) -2, reader.readString(), state == 1 ? (byte) 2 : (byte) 5, null, null);
							}
						}
					}
				}
				else
				{
					addChoice(i, (short) -10, Strings.get((byte) 1, 1056), (byte) 5, null, null);
					
					int last = choiceSeparators[i].size() - 1;
					
					choiceSeparators[i].setElementAt("7", last);
				}
			}
			
			if (count4 > 0)
			{
				// The effect list is present only when the item has slots.
				byte effectCount = reader.readByte();
				if (effectCount > 0)
				{
					byte state = reader.readByte();
					
					for (byte j = 0; j < effectCount; j++)
					{
						String effect = reader.readString();
						
						if (j == 0)
						{
							addChoice(i, (short) -1, 
							new StringBuffer().append(Strings.get((byte) 1, 1057)).append(effect).toString(),
							state == 1 ? (byte) 2 : (byte) 5, null, null);
						}
						else
						{
							addChoice(i, (short) -10, effect, 
							state == 1 ? (byte) 2 : (byte) 5, null, null);
						}
					}
				}
			}
			
			byte aggregateCount;
			
			if ((aggregateCount = reader.readByte()) != 0)
			{
				byte entryCount = aggregateCount;
				
				String aggregateName = reader.readString();
				
				byte count6 = 0;
				
				String[] choices = new String[entryCount];
				
				byte[] flags = new byte[entryCount];
				
				for (byte k = 0; k < entryCount; k++)
				{
					// Any value other than 0 or 1 reads no string, leaving a null text with style
					// 0.
					byte count6_ = reader.readByte();
					
					if (count6_ == 0)
					{
						choices[k] = reader.readString();
						
						flags[k] = 5;
					}
					else if (count6_ == 1)
					{
						count6++;
						
						choices[k] = reader.readString();
						
						flags[k] = 2;
					}
				}
				
				// The header row carries {collected, 0} and {total, 0} for the set entries.
				int[] tmp = new int[2];
				
				tmp[0] = count6;
				
				tmp[1] = 0;
				
				int[] tmp2 = new int[2];
				
				tmp2[0] = entryCount;
				
				tmp2[1] = 0;
				
				addChoice(i, (short) -1, aggregateName, (byte) 2, tmp, tmp2);
				
				for (byte k = 0; k < entryCount; k++)
				{
					addChoice(i, (short) -1, choices[k], flags[k], null, null);
				}
				
				byte count5_ = reader.readByte();
				
				for (byte k = 0; k < count5_; k++)
				{
					byte count7 = reader.readByte();
					
					int style;
					
					// A tier is met when at least count7 entries are collected. For example, 3
					// collected against a tier of 4 gives style 5.
					if (count6 >= count7)
					{
						style = 2;
					}
					else
					{
						style = 5;
					}
					
					addChoice(i, (short) -1, new StringBuffer().append(count7).append(Strings.get((byte) 1, 1058)).toString(), (byte) style, null, null);
					
					byte count8 = reader.readByte();
					
					for (byte m = 0; m < count8; m++)
					{
						String id = reader.readString();
						
						addChoice(i, (short) -1, id, (byte) style, null, null);
					}
				}
			}
			
			if ((counter = reader.readInt()) > 0)
			{
				addChoice(i, (short) -1, new StringBuffer().append(Strings.get((byte) 1, 1059)).append(Painter.formatDuration(counter)).toString(), (byte) 0, null, null);
			}
			
			// reagentName is reused for the trailing free-text line, shown with style 3.
			if (!(reagentName = reader.readString()).equals(""))
			{
				addChoice(i, (short) -1, reagentName, (byte) 3, null, null);
			}
		}

		// Перелить scratch Vectors в финальные 2D-массивы
		columns = new String[typeCount][];
		dataBlocks = new byte[typeCount][];
		pageDelays = new short[typeCount][];
		grid = new int[typeCount][][];
		pageCounts = new int[typeCount][][];
		pageLevels = new byte[typeCount][];

		for (byte t = 0; t < typeCount; t++)
		{
			int n = choiceTexts[t].size();
			columns[t] = new String[n];
			dataBlocks[t] = new byte[n];
			pageDelays[t] = new short[n];
			grid[t] = new int[n][];
			pageCounts[t] = new int[n][];
			pageLevels[t] = new byte[n];
			for (int i = 0; i < n; i++)
			{
				columns[t][i] = (String) choiceTexts[t].elementAt(i);
				// Codes and styles are stored as decimal strings and parsed back here, so every
				// stored value must fit its target type.
				dataBlocks[t][i] = Byte.parseByte((String) choiceValues[t].elementAt(i));
				pageDelays[t][i] = Short.parseShort((String) choiceCodes[t].elementAt(i));
				grid[t][i] = (int[]) argLists[t].elementAt(i);
				pageCounts[t][i] = (int[]) choiceLimits[t].elementAt(i);
				String sep = (String) choiceSeparators[t].elementAt(i);

				if (sep != " ")
				{
					pageLevels[t][i] = Byte.parseByte((String) choiceSeparators[t].elementAt(i));
				}
				else
				{
					pageLevels[t][i] = (byte) -1;
				}
			}
		}

		// Scratch vectors are emptied once copied. The arrays built above are the only lasting
		// result.
		for (byte t = 0; t < typeCount; t++)
		{
			choiceTexts[t].removeAllElements();
			choiceValues[t].removeAllElements();
			choiceCodes[t].removeAllElements();
			argLists[t].removeAllElements();
			choiceLimits[t].removeAllElements();
			choiceSeparators[t].removeAllElements();
		}

		// ready is set only after every array is filled, and lastIndex is computed from the
		// finished columns.
		ready = true;
		
		lastIndex = getMaxColumnIndex();
	}
	
	/**
	 * Status 0 carries an action kind and a kind. Action kind 0 builds description pages from the
	 * current item, with itemName as the title and itemPrice as the id. Status -2 and any other
	 * status show different messages.
	 */
	private void startScript()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 0)
		{
			actionKind = reader.readByte();
			
			kind = reader.readByte();
			
			if (actionKind == 0)
			{
				buildPageLines(itemName, false, itemPrice, false);
			}
			else if (kind == 1)
			{
				readServerProfile();
			}
			else
			{
				showDialog(itemName, baseSize, centered);
				
				// The dialog path rebuilds coords as a single entry holding the item id and level
				// 0.
				coords = new int[1][2];
				
				coords[0][0] = itemPrice;
				
				coords[0][1] = 0;
			}
		}
		else if (status == -2)
		{
			queueText(Strings.get((byte) 1, 1060));
		}
		else
		{
			queueText(Strings.get((byte) 1, 1061));
		}
	}
	
	/**
	 * Status 1 carries a title and a tag list and sets phase2 to FLAG_ZERO. Any other status
	 * carries a message and sets FLAG_ONE.
	 */
	private void loadHeader()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 1)
		{
			title = reader.readString();
			
			byte nameCount = reader.readByte();
			
			tags = new String[nameCount];
			
			for (byte i = 0; i < nameCount; i++)
			{
				tags[i] = reader.readString();
			}
			
			phase2 = FLAG_ZERO;
		}
		else
		{
			queueText(reader.readString());
			
			phase2 = FLAG_ONE;
		}
	}
	
	/**
	 * On status 1, the new state goes to the entry chosen by kindTag and targetIndex. With any
	 * other kindTag no entry changes, but lastTick is still updated and the message shown.
	 */
	private void setPlayTime()
	{
		setState(MODE_WAIT);
		
		byte status;
		
		if ((status = reader.readByte()) == 1)
		{
			byte newState = reader.readByte();
			
			long time = reader.readLong();
			
			String message = reader.readString();
			
			if (kindTag == 1)
			{
				currentEntity.entries[targetIndex].state = newState;
			}
			else if (kindTag == 0)
			{
				buffer.entries[targetIndex].state = newState;
			}
			
			currentEntity.lastTick = time;
			
			queueText(message);
		}
		else 
		{
			queueText(reader.readString());
		}
	}
	
}
