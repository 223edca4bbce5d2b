import java.util.Vector;

/**
 * Decodes server replies into game state. Each handler reads fields in a fixed order from reader,
 * so every field must be consumed, even when it is unused, or the next field is read from the
 * wrong offset.
 */
public final class GameProtocol
{
  public final GameMIDlet midlet;
  public GameScreen canvas;
  ByteBuffer buffer = new ByteBuffer();
  public CharacterScreen renderer;
  GameState currentEntity = null;
  ItemTable audio = new ItemTable();
  Vector entityList = new Vector();
  public static byte MODE_IDLE = 0;
  public static byte MODE_SEND = 1;
  public static byte MODE_WAIT = 2;
  public int counter2 = 0;
  public byte phase2 = 0;
  public static byte FLAG_ZERO = 0;
  public static byte FLAG_ONE = 1;
  public PacketReader reader = new PacketReader();
  public byte commandMode = 0;
  public byte level;
  private int depth;
  public String[][] labels2;
  public int[][][] grid;
  String resourceName;
  String secondaryName;
  Equipment activeItem;
  public String message2;
  public boolean messageVisible;
  public int delta;
  public int repeatCount;
  public String[] labels4;
  public short[][] labelCoords;
  public String hint;
  int timeValue;
  private String label;
  public String[][] textPairs;
  public Equipment[] entries;
  public byte direction;
  public byte faceDirection;
  public BattleUnit[] lists;
  public Monster[] itemSlots;
  public TwoStepItem[] actionList;
  public Bitmap[] sprites;
  public Map map;
  public Skill[] slots2;
  public short itemIndex;
  public boolean isDrawn;
  public byte actionFlag;
  public byte subState;
  public int baseIndex;
  public short baseSize;
  public boolean centered;
  public byte itemPosition;
  public byte itemKind;
  public byte barCount;
  public byte cursorPos;
  public byte keyIndex;
  public byte kindTag;
  public byte targetIndex;
  public byte playerIndex;
  public Bitmap[] barItems;
  public int offerId;
  public Vector messages;
  public String displayText;
  
  private void handleStringCommand()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 0)
    {
      String text;
      text = reader.readString();
      int num1;
      int num2;
      // the text holds three parts separated by '|'
      String quoted = "'" + text.substring(0, num1 = text.indexOf("|")) + "'";
      // The second '|' is searched from just past the first. For "a|b|c", num1 = 1 and num2 = 3,
      // which gives quoted "'a'", middle "b" and tail "c". Text with fewer than two '|' throws
      // StringIndexOutOfBoundsException.
      String middle = text.substring(num1 + 1, num2 = text.indexOf("|", num1 + 1));
      String tail = text.substring(num2 + 1);
      Message2 message1;
      (message1 = new Message2()).type = 364;
      message1.text = Strings.getText((byte) 1, 1062) + quoted + Strings.getText((byte) 1, 1063) + middle + Strings.getText((byte) 1, 1064) + tail + Strings.getText((byte) 1, 1065);
      messages.addElement(message1);
      return;
    }
    if (status == 1)
    {
      byte amount;
      amount = reader.readByte();
      // This string is read only to keep the stream aligned.
      reader.readString();
      if (kindTag == (byte)0)
        buffer.targets[targetIndex].quantity = (byte)(buffer.targets[targetIndex].quantity - amount);
      if (kindTag == (byte)1)
      {
        currentEntity.entities[targetIndex].quantity = (byte)(currentEntity.entities[targetIndex].quantity - amount);
        return;
      }
    }
    else
    {
      String errorText;
      errorText = reader.readString();
      Message2 errorMessage;
      (errorMessage = new Message2()).type = 365;
      errorMessage.text = errorText;
      messages.addElement(errorMessage);
    }
  }
  
  private void handleItemLoad()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      int number1;
      number1 = reader.readInt();
      resourceName = reader.readString();
      delta = number1;
      canvas.getEffect(3).enabled = 1;
      canvas.getEffect(3).kind = (byte)0;
      canvas.getEffect(3).value = delta;
      canvas.getEntry(5).value = resourceName;
      activeItem = canvas.gameState.itemDb.lookupItem(canvas.getData(2).readKind());
      activeItem.state = (byte)0;
      canvas.getSlotAt(8).kind = activeItem;
      canvas.dialogMode = canvas.getData(2).readName();
      // The secondary name is on the wire only when canvas.frame is 1. Otherwise the message ends
      // after the fields above.
      if (canvas.frame == 1)
      {
        secondaryName = reader.readString();
        canvas.getEntry(9).value = secondaryName;
        return;
      }
    }
    else
    {
      canvas.getData(2);
      queueText(reader.readString());
    }
  }
  
  private void handleTimedMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      messageVisible = true;
      canvas.state = 2;
      canvas.subMode = 2;
      String str1;
      str1 = reader.readString();
      int number2;
      number2 = reader.readInt();
      reader.readString();
      delta = number2;
      currentEntity.gameTime -= delta;
      message2 = Strings.getText((byte) 1, 1066) + str1;
      return;
    }
    if (status == 4)
    {
      messageVisible = false;
      canvas.state = 2;
      canvas.subMode = 2;
      reader.readString();
      int i;
      i = reader.readInt();
      reader.readString();
      delta = i;
      currentEntity.gameTime -= delta;
      message2 = Strings.getText((byte) 1, 1067);
      return;
    }
    messageVisible = false;
    canvas.state = 1;
    canvas.subMode = 0;
    queueText(reader.readString());
  }
  
  private void handleBarSetup()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte count = reader.readByte();
      // The array is sized by barCount, not by the received count. Entries whose index is barCount
      // or higher are decoded but not stored.
      barItems = new Bitmap[barCount];
      // readByte is signed, so a negative count is treated as zero here and in the guard below.
      byte[] positions = new byte[count > (byte)0 ? count : 0];
      if (count > (byte)0)
      {
        short[] codes = new short[count];
        for (byte i = 0; i < count; ++i)
        {
          positions[i] = reader.readByte();
          byte kind;
          // Only kind 2 carries an item body. Any other kind uses just its position and kind
          // bytes, and its codes slot stays 0.
          if ((kind = reader.readByte()) == 2)
          {
            Bitmap barItem = new Bitmap();
            barItem.id = reader.readInt();
            barItem.name = reader.readString();
            barItem.tier = reader.readByte();
            barItem.code = reader.readShort();
            codes[i] = barItem.code;
            if (i < barItems.length)
              barItems[i] = barItem;
          }
        }
        applyEffectLocal((byte)4, codes, true);
        canvas.initScreen(positions);
      }
      phase2 = FLAG_ZERO;
      return;
    }
    queueText(reader.readString());
    phase2 = FLAG_ONE;
  }
  
  private void handleBarAssign()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      // The item comes from the local buffer, not from the reply. cursorPos and keyIndex must
      // still hold the values from the request.
      barItems[cursorPos] = (Bitmap)buffer.getItemByRef(buffer.itemRefs[keyIndex]);
      barItems[cursorPos].state = (byte)0;
      buffer.setKind(keyIndex, (byte)1);
      canvas.audio.setPhase((byte)1);
      tryMove(currentEntity, 3);
    }
    else
      queueText(reader.readString());
  }
  
  private void handleLabelTable()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      hint = reader.readString();
      repeatCount = reader.readInt();
      byte count;
      if ((count = reader.readByte()) > (byte)0)
      {
        labels4 = new String[count];
        labelCoords = new short[count][2];
        for (byte i = (byte)0; i < count; ++i)
        {
          labels4[i] = reader.readString();
          labelCoords[i][0] = reader.readShort();
          labelCoords[i][1] = reader.readShort();
        }
        short code;
        code = (short)0;
        String displayName;
        displayName = "";
        if (kindTag == 1)
        {
          displayName = currentEntity.entities[targetIndex].getDisplayName();
          code = currentEntity.entities[targetIndex].code;
          baseIndex = currentEntity.entities[targetIndex].tier;
          centered = currentEntity.entities[targetIndex].equipped;
          baseSize = currentEntity.entities[targetIndex].grade;
        }
        else
          if (kindTag == 0)
          {
            displayName = buffer.targets[targetIndex].getDisplayName();
            code = buffer.targets[targetIndex].code;
            baseIndex = buffer.targets[targetIndex].tier;
            centered = buffer.targets[targetIndex].equipped;
            baseSize = buffer.targets[targetIndex].grade;
          }
        buildPageLines(displayName, false, code, true);
        isDrawn = false;
      }
    }
    else
    {
      setState(MODE_IDLE);
      queueText(reader.readString());
    }
  }
  
  private void handleSelectionResult()
  {
    setState(MODE_WAIT);
    byte status;
    // Statuses 0, -4 and -5 all carry the same payload that follows. -4 and -5 also show a notice
    // and set phase2 to FLAG_ONE.
    if ((status = reader.readByte()) == (byte)0 || status == (byte)-4 || status == (byte)-5)
    {
      if (status == (byte)0)
        phase2 = FLAG_ZERO;
      else
        if (status == (byte)-4)
        {
          displayText = Strings.getText((byte) 1, 1068);
          phase2 = FLAG_ONE;
        }
        else
          if (status == (byte)-5)
          {
            displayText = Strings.getText((byte) 1, 1069);
            phase2 = FLAG_ONE;
          }
      byte update;
      update = reader.readByte();
      // A negative update count skips the loop.
      for (byte i = 0; i < update; ++i)
      {
        byte pos;
        pos = reader.readByte();
        byte slot;
        slot = reader.readByte();
        buffer.setSlotData((byte)2, pos, slot);
      }
      currentEntity.gameTime = reader.readLong();
      byte bonus;
      bonus = reader.readByte();
      if (kindTag == (byte)0)
        buffer.targets[targetIndex].bonus = bonus;
      else
        if (kindTag == (byte)1)
          currentEntity.entities[targetIndex].bonus = bonus;
      // The trailing boolean is the last field of this reply.
      if (reader.readBoolean())
        tryMove(currentEntity, 3);
    }
    else
    {
      // A negative status not listed here leaves displayText unchanged but still sets FLAG_ONE.
      if (status == (byte)-2)
        displayText = Strings.getText((byte) 1, 1070);
      else
        if (status == (byte)-1)
          displayText = Strings.getText((byte) 1, 1083);
        else
          if (status == (byte)-3)
            displayText = Strings.getText((byte) 1, 1087);
          else
            if (status == (byte)-6)
              displayText = Strings.getText((byte) 1, 1071);
      phase2 = FLAG_ONE;
    }
  }
  
  private void handleTimerMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      phase2 = FLAG_ZERO;
      timeValue = reader.readInt();
      byte count;
      count = reader.readByte();
      offerId = reader.readShort();
      label = reader.readString();
      // The player name and label appear several times in the text. label is also kept for later
      // use by handleTextPrompt.
      displayText = Strings.getText((byte) 1, 1072) + buffer.players[playerIndex].name + Strings.getText((byte) 1, 1073) + label + Strings.getText((byte) 1, 1074) + count + Strings.getText((byte) 1, 1747) + buffer.players[playerIndex].name + Strings.getText((byte) 1, 1075) + label + Strings.getText((byte) 1, 1076) + label + Strings.getText((byte) 1, 1077) + Painter.formatDuration((long)timeValue) + Strings.getText((byte) 1, 1078) + label + Strings.getText((byte) 1, 1079);
    }
    else
    {
      phase2 = FLAG_ONE;
      queueText(reader.readString());
    }
  }
  
  private void handleTextPrompt()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte slotCount;
      slotCount = reader.readByte();
      for (byte i = 0; i < slotCount; ++i)
        buffer.setSlotData((byte)2, reader.readByte(), reader.readByte());
      currentEntity.gameTime = reader.readLong();
      byte itemCount;
      itemCount = reader.readByte();
      for (byte i = 0; i < itemCount; ++i)
        readItemEntry();
      // readRestString takes whatever remains of the message. label is the value stored by the
      // last timer message.
      displayText = Strings.getText((byte) 1, 1080) + reader.readRestString() + Strings.getText((byte) 1, 1747) + label;
      applyEffectLocal((byte)2, buffer.getTargets((byte)2), true);
    }
    else
    {
      displayText = reader.readString();
    }
  }
  
  private void handleNameMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      displayText = Strings.getText((byte) 1, 1081) + buffer.targets[targetIndex].name + Strings.getText((byte) 1, 1082);
      byte itemCount;
      itemCount = reader.readByte();
      for (byte i = 0; i < itemCount; ++i)
        readItemEntry();
      byte lineCount;
      lineCount = reader.readByte();
      for (byte i = (byte)0; i < lineCount; ++i)
        displayText = displayText + " " + reader.readShort() + Strings.getText((byte) 1, 1747) + reader.readString();
      buffer.moveItems((byte)0, targetIndex);
    }
    else
    {
      displayText = reader.readString();
    }
  }
  
  private void handleTextPairs()
  {
    setState(MODE_WAIT);
    // Cleared first so that a failed or empty reply leaves textPairs null.
    textPairs = (String[][])null;
    byte status;
    if ((status = reader.readByte()) == (byte)0)
    {
      phase2 = FLAG_ZERO;
      byte count;
      if ((count = reader.readByte()) > (byte)0)
      {
        textPairs = new String[count][2];
        for (byte i = (byte)0; i < count; ++i)
        {
          textPairs[i][0] = reader.readString();
          textPairs[i][1] = reader.readString();
        }
      }
    }
    else
      phase2 = FLAG_ONE;
  }
  
  public final void allocateItems(int size)
  {
    entries = new Equipment[size];
    for (int i = 0; i < size; i++)
      entries[i] = null;
  }
  
  /**
   * Does nothing while entries is null.
   */
  public final void resizeItems(int size)
  {
    if (entries != null)
    {
      Equipment[] newItems = new Equipment[size];
      for (int i = 0; i < size; i++)
        newItems[i] = null;
      // arraycopy copies entries.length elements. size must be at least that length, or this
      // throws.
      System.arraycopy(entries, 0, newItems, 0, entries.length);
      entries = newItems;
      // The shared list on the canvas is replaced only in this actionFlag and hoverIndex
      // combination. Elsewhere it keeps the old array.
      if (actionFlag == 30)
      {
        if (canvas.hoverIndex == 70)
          canvas.getData(0).items = entries;
      }
    }
  }
  
  public final void groupItemsByType(Equipment[] items)
  {
    if (items == null)
      return;
    // Buckets items by rank 0 to 4. Null items and other ranks are skipped. The bucket index is
    // passed on as the effect kind.
    Vector[] vectors = new Vector[5];
    int length = items.length;
    for (int i = 0; i < 5; i++)
      vectors[i] = new Vector();
    for (int i = 0; i < length; i++)
      if (items[i] != null)
        if (items[i].rank == (byte)0)
          vectors[0].addElement(items[i]);
        else if (items[i].rank == (byte)1)
          vectors[1].addElement(items[i]);
        else if (items[i].rank == (byte)2)
          vectors[2].addElement(items[i]);
        else if (items[i].rank == (byte)3)
          vectors[3].addElement(items[i]);
        else if (items[i].rank == (byte)4)
          vectors[4].addElement(items[i]);
    for (int i = 0; i < 5; i++)
    {
      byte n;
      if ((n = (byte)vectors[i].size()) > (byte)0)
      {
        short[] codes = new short[n];
        for (byte j = 0; j < n; j++)
          codes[j] = ((Equipment)vectors[i].elementAt(j)).code;
        applyEffectLocal((byte) i, codes, true);
      }
    }
  }
  
  private void handleItemSetup()
  {
    setState(MODE_WAIT);
    byte size = reader.readByte();
    // A negative size allocates an empty array.
    allocateItems(size > (byte)0 ? size : 0);
    byte count;
    count = reader.readByte();
    for (int i = 0; i < count; i++)
    {
      byte pos;
      pos = reader.readByte();
      // The node is always read, even when its position is out of range, so the stream stays
      // aligned.
      Equipment node = readNode(true);
      if (pos >= 0 && pos < entries.length)
        entries[pos] = node;
    }
  }
  
  private void handleItemAdd()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte count;
      count = reader.readByte();
      for (byte i = (byte)0; i < count; ++i)
      {
        byte pos;
        pos = reader.readByte();
        Equipment node = readNode(true);
        // entries may not have been allocated yet. setSingleId below still runs for every node.
        if (entries != null && pos >= 0 && pos < entries.length)
          entries[pos] = node;
        setSingleId(node.rank, node.code);
      }
      if (canvas.canContinue())
      {
        Equipment[] kindItems;
        kindItems = buffer.getItemsOfKind(itemKind);
        canvas.removeSelected(kindItems);
        canvas.clearSelection(kindItems);
      }
      else
        buffer.moveItems(itemKind, itemPosition);
    }
    else
    {
      queueText(reader.readString());
    }
  }
  
  private void handleItemRemove()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      if (canvas.canContinue())
      {
        canvas.removeSelected(entries);
        canvas.clearSelection(entries);
      }
      else
      {
        // itemIndex must still index entries from the request.
        entries[itemIndex] = null;
      }
    }
    else
    {
      queueText(reader.readString());
    }
  }
  
  private void handleItemFlag()
  {
    setState(MODE_IDLE);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      byte flagValue;
      flagValue = reader.readByte();
      if (flagValue == 1)
      {
        canvas.subMode = 1;
      }
      else
      {
        entries[itemIndex] = null;
        canvas.state = 0;
        canvas.subMode = 0;
      }
    }
    else
    {
      canvas.state = 0;
      canvas.subMode = 0;
      queueText(reader.readString());
    }
  }
  
  public final void reset2()
  {
    direction = -1;
    faceDirection = -1;
    lists = null;
    itemSlots = null;
    actionList = null;
    sprites = null;
  }
  
  private void handleObjectList()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 0)
    {
      canvas.animFrame = reader.readByte();
      phase2 = FLAG_ZERO;
      short count;
      // Masking makes the count unsigned, 0 to 255. A byte of -1 therefore becomes 255, not a
      // negative count.
      count = (short)(reader.readByte() & 255);
      // An empty list counts as failure (FLAG_ONE) even though the status was 0.
      if (count <= (short)0)
      {
        phase2 = FLAG_ONE;
        return;
      }
      short[] array;
      array = new short[count];
      // Directions 8, 42 and 43 share one list type. A direction not listed here reads no nodes,
      // which leaves the rest of the message unread.
      if (direction == 8 || direction == 42 || direction == 43)
      {
        lists = new BattleUnit[count];
        for (short i = (short)0; i < count; ++i)
        {
          lists[i] = (BattleUnit)readNode(false);
          array[i] = lists[i].code;
        }
        // Applied first for the received codes and then for the buffer's current targets of the
        // same kind.
        applyEffectLocal((byte)0, array, true);
        applyEffectLocal((byte)0, buffer.getTargets((byte)0), true);
      }
      else
        if (direction == 10)
        {
          itemSlots = new Monster[count];
          for (short i = (short)0; i < count; ++i)
          {
            (itemSlots[i] = (Monster)readNode(false)).state = (byte)0;
            array[i] = itemSlots[i].code;
          }
          applyEffectLocal((byte)1, array, true);
          applyEffectLocal((byte)1, buffer.getTargets((byte)1), true);
        }
        else
          if (direction == 11)
          {
            actionList = new TwoStepItem[count];
            for (short i = (short)0; i < count; ++i)
            {
              (actionList[i] = (TwoStepItem)readNode(false)).state = (byte)0;
              array[i] = actionList[i].code;
            }
            applyEffectLocal((byte)2, array, true);
            applyEffectLocal((byte)2, buffer.getTargets((byte)2), true);
          }
          else
            if (direction == 12)
            {
              sprites = new Bitmap[count];
              for (short i = (short)0; i < count; ++i)
              {
                (sprites[i] = (Bitmap)readNode(false)).state = (byte)0;
                array[i] = sprites[i].code;
              }
              applyEffectLocal((byte)4, array, true);
              applyEffectLocal((byte)4, buffer.getTargets((byte)4), true);
            }
    }
    else
    {
      phase2 = FLAG_ONE;
    }
  }
  
  private void handleValueMessage()
  {
    setState(MODE_WAIT);
    byte mode;
    mode = reader.readByte();
    byte timeStatus;
    if ((timeStatus = reader.readByte()) == 0)
    {
      phase2 = FLAG_ZERO;
      long time;
      time = reader.readLong();
      // Modes other than -1 and 1 read the time and discard it.
      if (mode == -1)
      {
        displayText = Painter.formatDuration(time);
        return;
      }
      if (mode == 1)
      {
        readEffects();
        currentEntity.gameTime = time;
        ((Effect2)canvas.canvas.getEffectAt((byte) 2)).value = currentEntity.gameTime;
        return;
      }
    }
    else
    {
      phase2 = FLAG_ONE;
      if (timeStatus == (byte)-1)
      {
        // Status -1 maps to the same text as selection status -1, and -2 to the same text as -3
        // there.
        queueText(Strings.getText((byte) 1, 1083));
        return;
      }
      if (timeStatus == (byte)-2)
      {
        queueText(Strings.getText((byte) 1, 1087));
        return;
      }
      if (timeStatus == (byte)-3)
        queueText(Strings.getText((byte) 1, 1084));
    }
  }
  
  private Equipment readItemEntry()
  {
    byte pos;
    pos = reader.readByte();
    Equipment item;
    item = readNode(true);
    // With actionFlag 10, the received item is stored without calling setSingleId.
    if (actionFlag != 10)
      setSingleId(item.rank, item.code);
    byte rank;
    rank = item.rank;
    buffer.storeItem(item, pos);
    if (rank == (byte)0)
    {
      // Rank 0 items show a dialog only when tier is above zero. Rank 3 items always show one.
      if (item.tier > (byte)0)
        showEntryDialog(item);
      // currentEntity must be a PlayerState here. Setting flag 0 makes event 2 and its sound fire
      // only the first time.
      if (!GameData.isFlagSet(0, ((PlayerState)currentEntity).lockMask))
      {
        sendEvent((byte)2);
        GameData.setFlag(0, true);
        ResourceManager.playSound(((PlayerState)currentEntity).soundId, GameData.flagBits);
      }
    }
    else if (rank == (byte)4)
    {
      Bitmap item2;
      // Rank 4 items are Bitmaps. Event 6 fires once, and only for items whose flag is 1.
      if ((item2 = (Bitmap)item).flag == (byte)1 && !GameData.isFlagSet(1, ((PlayerState)currentEntity).lockMask))
      {
        sendEvent((byte)6);
        GameData.setFlag(1, true);
        ResourceManager.playSound(((PlayerState)currentEntity).soundId, GameData.flagBits);
      }
    }
    else if (rank == (byte)3)
      showEntryDialog(item);
    return item;
  }
  
  private void handleTimeMessage()
  {
    setState(MODE_WAIT);
    byte status;
    if ((status = reader.readByte()) == 1)
    {
      phase2 = FLAG_ZERO;
      byte mode;
      if ((mode = reader.readByte()) == -1)
      {
        displayText = Painter.formatDuration(reader.readLong());
        // The timer byte follows the duration and must be read after it.
        GameScreen.timerActive = (reader.readByte() == (byte)1);
        return;
      }
      if (mode == 1)
      {
        long data;
        data = reader.readLong();
        currentEntity.gameTime = data;
        byte count;
        count = reader.readByte();
        for (int i = 0; i < count; ++i)
        {
          byte pos;
          pos = reader.readByte();
          // Each position is moved within the current kindTag group.
          buffer.moveItems(kindTag, pos);
        }
        if (canvas.canContinue())
          canvas.redraw();
        Effect2 effect1;
        if ((effect1 = canvas.getEffect(2)) != null)
          canvas.getEffect(2).value = currentEntity.gameTime;
      }
    }
    else
    {
      phase2 = FLAG_ONE;
      queueText(reader.readString());
    }
  }
  
  private void handleCounterMessage()
  {
    setState(MODE_WAIT);
    byte mode;
    mode = reader.readByte();
    byte stateCode;
    stateCode = reader.readByte();
    // Mode -1 with an unknown stateCode sets FLAG_ONE but queues no text. Other modes ignore a
    // nonzero stateCode entirely.
    if (mode == (byte)-1)
    {
      if (stateCode == (byte)0)
      {
        phase2 = FLAG_ZERO;
        int i;
        i = reader.readInt();
        displayText = Strings.getText((byte) 1, 1085) + Painter.formatDuration((long)i);
        return;
      }
      phase2 = FLAG_ONE;
      if (stateCode == (byte)-1)
      {
        queueText(Strings.getText((byte) 1, 1086));
        return;
      }
      if (stateCode == (byte)-2)
      {
        queueText(Strings.getText((byte) 1, 1087));
        return;
      }
    }
    else
    {
      if (stateCode == (byte)0)
      {
        phase2 = FLAG_ZERO;
        // The chained assignment stores the time in both currentEntity and effect 3.
        canvas.getEffect(3).value = currentEntity.gameTime = reader.readLong();
        queueText(Strings.getText((byte) 1, 1088));
        tryMove(currentEntity, 3);
      }
    }
  }
}
