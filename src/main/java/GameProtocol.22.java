import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameProtocol
{
    public final GameMIDlet midlet;
    public GameScreen canvas;
    Connection connection;
    ByteBuffer buffer = new ByteBuffer();
    BattleContext world = new BattleContext(this);
    byte[] buffer2 = new byte[8];
    GameState currentEntity = null;
    ItemTable audio = new ItemTable();
    byte[] pairBuffer = new byte[2];
    RecordStore dataSource;
    public static byte MODE_IDLE = 0;
    public static byte MODE_SEND = 1;
    public static byte MODE_WAIT = 2;
    public byte phase2 = 0;
    public Hashtable imageCache = new Hashtable();
    public Hashtable pageCache = new Hashtable();
    public PacketReader reader = new PacketReader();
    public PacketReader writer = new PacketReader();
    private int count;
    /**
     * Both arrays hold 38 entries (0x26); release clears them in one loop over slots.length, so
     * they must keep the same length.
     */
    public Slot[] slots = new Slot[0x26];
    public Slot[] altSlots = new Slot[0x26];
    public boolean ready3 = false;
    public byte activeSlot2 = -1;
    public byte level;
    public boolean dirty;
    public byte colIndex;
    private String header;
    private int depth;
    private int eventCount;
    public String[][] labels2;
    byte counter4;
    byte curValue;
    public byte depth2;
    public short[][] pageDelays;
    public int[][][] grid;
    public byte[][] pageLevels;
    public byte kind;
    Equipment activeItem;
    public Equipment[] entries;
    public BattleUnit[] lists;
    public Monster[] itemSlots;
    public Bitmap[] sprites;
    public Hashtable activeIds;
    public Map map;
    Effect3 camera;
    public byte subType;
    public byte itemType;
    public byte levelSubIndex;
    public byte subState;
    public Vector[] messageQueues;
    public byte actionTarget;
    public String cardNumber;
    public String bankAccount;
    public String itemName;
    public String[][] columns;
    public Vector messages;
    public String displayText;
    public String pendingText;
    boolean inSession;
    public String[] itemNames;
    public short[] costTable;
    public InventoryScreen callback;
    public String sessionId;
    public int widthHint;
    public int heightHint;
    String nameB;
    int cardType;
    private String smsPort;
    private String smsNumber;
    public String[][][] extraTable;
    public String[][] calendarEntries;
    public DataSource[] calendarViews;
    byte dayFrom;
    int yearFrom;
    int amount;
    byte channel;
    String message;
    short timeoutSeconds;
    long deadline;
    byte actionType;
    String errorText;
    byte optionD;

    public final boolean sendIdList(Vector vector)
    {
        writer.reset();
        // Only the low 8 bits of the size are written, so the list must hold at most 255 ids; each
        // element's toString must parse as an int, or NumberFormatException is thrown.
        writer.writeByte((byte) vector.size());
        for(int i = 0; i < vector.size(); i++)
            writer.writeInt(Integer.parseInt(vector.elementAt(i).toString()));

        return connection.send(213, writer.toByteArray());
    }

    private void readInSession()
    {
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            inSession = true;
            byte n = reader.readByte();
            // The listed ints are read and dropped only to keep the reader aligned with the next
            // message field.
            for(int i = 0; i < n; i++)
                reader.readInt();

        } else
        {
            inSession = false;
            // The string is read and dropped for the same reason.
            reader.readString();
        }
    }

    public final boolean sendIndex(int n, boolean flag)
    {
        writer.reset();
        writer.writeInt(n);
        return connection.send(212, writer.toByteArray());
    }

    private void toggleFlag()
    {
        byte flag;
        if((flag = reader.readByte()) == 1)
            canvas.selectedItem.visible = !canvas.selectedItem.visible;
    }

    public final void release()
    {
        // After release the connection is null, so no send method may be called until a new one is
        // set.
        connection.close();
        connection = null;
        world.release();
        world = null;
        buffer.clear();
        audio.clear();
        audio = null;
        GameData.networkConnection.close();
        if(dataSource != null)
            dataSource.close();
        dataSource = null;
        for(byte i = 0; i < slots.length; i++)
        {
            slots[i] = null;
            altSlots[i] = null;
        }

        imageCache.clear();
        pageCache.clear();
        columns = null;
        // messageQueues must already be allocated, or this loop throws NullPointerException.
        for(byte i = 0; i < messageQueues.length; i++)
            messageQueues[i].removeAllElements();

        ready3 = false;
    }

    private String applyTemplate(String s)
    {
        String as[] = new String[4];
        as[0] = currentEntity.playerName;
        as[1] = ColorTable.colors[currentEntity.colorIndex];
        as[2] = currentEntity.extraText.equals("") ? "" : currentEntity.extraText;
        as[3] = currentEntity.suffix;
        String s2 = s;
        // Token i is replaced by as[i], so placeholderTokens may hold at most four tokens.
        for(byte i = 0; i < GameData.placeholderTokens.length; i++)
            s2 = Painter.replace(s2, GameData.placeholderTokens[i], as[i]);

        return s2;
    }

    private void readEntry(Equipment item)
    {
        // Field order here must match the stream exactly, since every subtype in readNode keeps
        // reading right after these fields.
        item.price = reader.readInt();
        item.name = reader.readString();
        item.sortKey = reader.readShort();
        // Masking keeps level in 0..255, so a wire byte of -56 becomes 200; weight below is not
        // masked and stays in -128..127.
        item.level = (short)(reader.readByte() & 0xff);
        item.applyFlags(reader.readByte());
        // bit 0: equipped, bit 1: locked, bits 4-7: tier
        byte flags = reader.readByte();
        // Example: flags 0x53 (binary 0101 0011) gives equipped true, locked true and tier 5; bits
        // 2 and 3 are not used here.
        item.equipped = (flags & 1) != 0;
        item.locked = (flags >> 1 & 1) != 0;
        item.tier = (byte)(flags >> 4 & 0xf);
        item.weight = (short)(reader.readByte());
        item.slotIndex = reader.readByte();
    }

    private Equipment readNode(boolean full)
    {
        byte kind;
        // The leading kind byte picks the subclass; any kind other than 0 to 4 returns null after
        // consuming only that byte, so callers must handle null.
        if((kind = reader.readByte()) == 0)
        {
            BattleUnit unit = new BattleUnit();
            readEntry(unit);
            unit.star = reader.readByte();
            // Only BattleUnit depends on full; the four extra fields must be in the stream exactly
            // when full is true.
            if(full)
            {
                unit.tier2 = reader.readByte();
                unit.bonus = reader.readByte();
                unit.rank2 = reader.readByte();
                unit.unitId = reader.readShort();
            }
            return unit;
        }
        if(kind == 1)
        {
            Monster monster = new Monster();
            readEntry(monster);
            return monster;
        }
        if(kind == 2)
        {
            TwoStepItem step = new TwoStepItem();
            readEntry(step);
            return step;
        }
        if(kind == 3)
        {
            Town town = new Town();
            readEntry(town);
            town.townId = reader.readInt();
            return town;
        }
        if(kind == 4)
        {
            Bitmap bitmap = new Bitmap();
            readEntry(bitmap);
            bitmap.hasExtra = reader.readBoolean();
            if(bitmap.hasExtra)
                bitmap.extraId = reader.readShort();
            else
                bitmap.extraId = -1;
            // The data array is assigned only when this marker byte is 1; its count is read as a
            // signed byte, so it must stay within 0..127.
            if(reader.readByte() == 1)
            {
                byte n = reader.readByte();
                bitmap.data = new byte[n];
                for(byte i = 0; i < n; i++)
                    bitmap.data[i] = reader.readByte();

            }
            return bitmap;
        } else
        {
            return null;
        }
    }

    public final void showEntryDialog(Equipment item)
    {
        Blit blit;
        (blit = new Blit()).kind = 7;
        blit.text = "";
        blit.allocate(1);
        blit.items[0] = item;
        blit.prices[0] = item.price;
        blit.names[0] = item.name;
        // Tier is copied only for rank 0 items; rank 3 uses a different prompt text from all other
        // ranks.
        if(item.rank == 0)
            blit.tiers[0] = item.tier;
        if(item.rank == 3)
            blit.setText(new StringBuffer().append(Strings.text((byte)1, 1305)).append(item.name).toString());
        else
        blit.setText(new StringBuffer().append(Strings.text((byte)1, 1306)).append(item.name).toString());
        // The same dialog goes to queues 7 and 0 and into the history.
        queueItem((byte) 7, blit);
        queueItem((byte) 0, blit);
        addHistory(blit);
    }

    private void readItemNames()
    {
        setState(MODE_WAIT);
        itemNames = null;
        costTable = null;
        short total;
        // Both arrays are cleared first, so a total of zero or less leaves them null rather than
        // holding an older list.
        if((total = reader.readShort()) > 0)
        {
            itemNames = new String[total];
            costTable = new short[total];
            for(short i = 0; i < total; i++)
            {
                costTable[i] = reader.readShort();
                // Each label is the cost followed by a fixed suffix string.
                itemNames[i] = new StringBuffer().append(costTable[i]).append(Strings.text((byte) 1, 1307)).toString();
            }

        }
    }

    public final boolean sendConfirm()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(239, writer.toByteArray());
    }

    private void readAccountInfo()
    {
        setState(MODE_WAIT);
        currentEntity.sceneType = reader.readByte();
        currentEntity.extraText = reader.readString();
        currentEntity.sceneId = reader.readInt();
        currentEntity.sceneCount = reader.readInt();
        // This int is read and dropped to reach sessionId.
        reader.readInt();
        sessionId = reader.readString();
        widthHint = reader.readInt();
        heightHint = reader.readInt();
    }

    public final boolean sendSelection(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(n);
        return connection.send(240, writer.toByteArray());
    }

    private void readCommandResult()
    {
        setState(MODE_IDLE);
        byte flag;
        // A flag of 1 requires currentEntity to be a PlayerState, because the value is stored
        // through that cast.
        if((flag = reader.readByte()) == 1)
        {
            ((PlayerState) currentEntity).shownValue = reader.readShort();
            setState(MODE_IDLE);
            // sendConfirm switches to MODE_SEND, so this branch ends in MODE_SEND, not idle.
            sendConfirm();
            queueText(Strings.text((byte) 1, 1308));
            return;
        } else
        {
            setState(MODE_IDLE);
            queueText(reader.readString());
            return;
        }
    }

    public final boolean sendCancel()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(242, writer.toByteArray());
    }

    private void readStatus3()
    {
        setState(MODE_WAIT);
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            // The confirm sets MODE_SEND, overriding the MODE_WAIT set above.
            sendConfirm();
            queueText(Strings.text((byte)1, 1309));
        } else
        {
            queueText(reader.readString());
        }
    }

    public final void addOption(String s, int i)
    {
        Message2 entry;
        (entry = new Message2()).text = s;
        entry.code = i;
        messages.addElement(entry);
    }

    private void readBankList()
    {
        // The leading string is read and not used.
        reader.readString();
        int n = reader.readInt();
        for(int i = 0; i < n; i++)
        {
            byte flag = reader.readByte();
            int k = reader.readInt();
            ResourceManager.loadResource(flag, String.valueOf(k), false);
        }

        // Resources are committed once, after every pair has been loaded.
        ResourceManager.commit();
    }

    public final boolean sendShort(short value)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeShort(value);
        return connection.send(287, writer.toByteArray());
    }

    public final void handleResponse()
    {
        PageData page = readTable(reader);
        showItems(page);
        // Kind 14 pages also go to the callback, which must be set whenever such a page can
        // arrive.
        if(page.getKind() == 14)
            callback.onPageData(page);
    }

    public final void handlePayment(String dialogTitle)
    {
        String resultText = reader.readString();
        String method = reader.readString();
        // The method name is kept because sendSmsCode sends it back.
        nameB = method;
        int code;
        // resultText and method are always read before the code so the stream stays aligned; a
        // non-zero code shows resultText and reads nothing more.
        if((code = reader.readInt()) == 0)
        {
            String[] options = null;
            if(method.equals("SMS"))
            {
                // Port and number are kept for computeFee.
                smsPort = reader.readString();
                smsNumber = reader.readString();
                canvas.openRechargeForm(method, null,dialogTitle);
                GameScreen screen = canvas;
                screen.changeState((byte)114);
                return;
            }
            if(method.equals("CARD"))
            {
                // cardType is kept for sendPayment.
                cardType = reader.readInt();
                byte n;
                if((n = reader.readByte()) > 0)
                {
                    options = new String[n];
                    for(byte i = 0; i < n; i++)
                        options[i] = reader.readString();

                }
                canvas.openRechargeForm(method, options,dialogTitle);
                GameScreen screen = canvas;
                screen.changeState((byte)114);
                return;
            }
            if(method.equals("CMCC_NEW_PLT") || method.equals("WAP"))
            {
                byte n;
                // With zero options nothing is opened and no state change is made.
                if((n = reader.readByte()) > 0)
                {
                    String s[] = new String[n];
                    for(byte i = 0; i < n; i++)
                        s[i] = reader.readString();

                    canvas.openRechargeForm(method, s,dialogTitle);
                    GameScreen screen = canvas;
                    screen.changeState((byte)114);
                    return;
                }
            } else
            if(method.equals("BANK_TRANSFER") || method.equals("ONLINE_BANKING"))
            {
                String bankInfo = reader.readString();
                Painter.show(midlet, bankInfo);
                return;
            }
        } else
        {
            queueText(resultText);
        }
    }

    public final boolean sendPayment(String playerName, String email, String bank, String codeA)
    {
        setState(MODE_SEND);
        writer.reset();
        // playerName must not be null, since equals is called on it; an empty name is replaced by
        // the first entry of GameData.slotNames.
        if(playerName.equals(""))
            writer.writeString(GameData.slotNames[0]);
        else
            writer.writeString(playerName);
        writer.writeString(email);
        writer.writeString(bank);
        writer.writeString(codeA);
        writer.writeInt(cardType);
        return connection.send(289, writer.toByteArray());
    }

    public final boolean sendAmountCheck(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(n);
        return connection.send(290, writer.toByteArray());
    }

    public final void readPrompt()
    {
        setState(MODE_IDLE);
        byte flag = reader.readByte();
        Object placeholder = null;
        if(flag == 1)
        {
            canvas.state = 1;
            canvas.statusText = Strings.text((byte)1, 1310);
            return;
        } else
        {
            canvas.state = 2;
            String text = reader.readString();
            canvas.statusText = text;
            return;
        }

    }

    public final void readToken()
    {
        setState(MODE_WAIT);
        byte flag;
        if((flag = reader.readByte()) == 1)
        {
            displayText = reader.readString();
            // The menu's first item must be a ButtonWidget; if setting its text fails, the error
            // is printed and the text is still queued below.
            try
            {
                ((ButtonWidget)canvas.menu.getItem((byte) 0)).setText(displayText);
            } catch(RuntimeException error)
            {
                RuntimeException copy = error;
                error.printStackTrace();
            }
        } else
        {
            displayText = reader.readString();
        }
        queueText(displayText);
    }

    public final byte computeFee(int n)
    {
        // Non-positive amounts return 2 without using the calculator; otherwise smsNumber and
        // smsPort come from the last SMS payment response and are null if none has arrived.
        if(n <= 0)
            return 2;
        FeeCalculator calc;
        return (calc = new FeeCalculator()).calcFee(smsNumber, smsPort, n);
    }

    public final boolean sendSmsCode(byte code)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeString(nameB);
        writer.writeByte(code);
        return connection.send(299, writer.toByteArray());
    }

    public final void readPassword()
    {
        setState(MODE_IDLE);
        byte flag = reader.readByte();
        Object placeholder = null;
        if( flag == 1)
        {
            canvas.state = 1;
            canvas.statusText = Strings.text((byte)1, 1311);
            return;
        } else
        {
            canvas.state = 2;
            String text = reader.readString();
            canvas.statusText = text;
            return;
        }

    }

    public final boolean sendReceipt(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(n);
        return connection.send(292, writer.toByteArray());
    }

    public final void readCalendar()
    {
        setState(MODE_WAIT);
        byte n = reader.readByte();
        canvas.menu = new ActionQueue();
        canvas.menu.load("/data/ui/Activity_Calendar.bin");
        // The menu is reloaded even when no entries arrive; it is only filled and switched to mode
        // 2 when n is positive.
        if(n > 0)
        {
            calendarEntries = new String[n][2];
            calendarViews = new DataSource[n];
            for(byte i = 0; i < n; i++)
            {
                calendarEntries[i][0] = reader.readString();
                calendarEntries[i][1] = reader.readString();
                calendarViews[i] = new DataSource(calendarEntries[i][1], 0xffffff, (short) 210);
            }

            ListPanel panel = (ListPanel)canvas.menu.getItem(canvas.menu.currentIndex);
            int[] palette = {16777215};
            for(int i = 0; i < calendarEntries.length; i++)
            {
                ListRow[] rows = new ListRow[panel.rowCount()];
                for(int j = 0; j < panel.rowCount(); j++)
                {
                    rows[j] = new ListRow();
                    rows[j].init(null, palette, new String[]{calendarEntries[i][0]}, null, null, -1, null, false);
                }

                panel.setRows(rows);
            }

            canvas.menu.setPanel(panel.content);
            canvas.menu.mode = 2;
        }
    }

    public final void readPageTable()
    {
        setState(MODE_WAIT);
        camera = new Effect3();

        camera.canvas = canvas;
        camera.mode = 2;
        byte n = reader.readByte();
        camera.names = new String[n];
        camera.subLabels = new String[n][];
        camera.counts = new byte[n];
        camera.ids = new int[n];
        camera.values = new int[n][];
        extraTable = new String[n][][];
        for(byte i = 0; i < n; i++)
        {
            camera.ids[i] = reader.readByte();
            camera.names[i] = reader.readString();
            camera.counts[i] = reader.readByte();
            // A count of -1 marks an entry with no sub-items; its subLabels, values and extraTable
            // rows stay null.
            if(camera.counts[i] != -1)
            {
                camera.subLabels[i] = new String[camera.counts[i]];
                camera.values[i] = new int[camera.counts[i]];
                // Each extraTable row holds the value, a byte code, the label and a trailing
                // string, in that order.
                extraTable[i] = new String[camera.counts[i]][4];
                for(byte j = 0; j < camera.counts[i]; j++)
                {
                    camera.values[i][j] = reader.readInt();
                    extraTable[i][j][0] = Integer.toString(camera.values[i][j]);
                    extraTable[i][j][1] = Integer.toString(reader.readByte());
                    camera.subLabels[i][j] = reader.readString();
                    extraTable[i][j][2] = camera.subLabels[i][j];
                    extraTable[i][j][3] = reader.readString();
                }

            }
        }

        camera.start();
    }

    public final boolean sendNamedValue(int n, String s, byte actionType)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeString(s);
        return connection.send(293, writer.toByteArray());
    }

    public final void readTimeout()
    {
        setState(MODE_IDLE);
        actionType = reader.readByte();
        String text;
        String result;
        // A null string falls back to a stock message.
        if((text = reader.readString()) != null)
            result = text;
        else
            result = Strings.text((byte)1, 1312);
        queueText(result);
    }

    public final boolean sendStart()
    {
        setState(MODE_SEND);
        writer.reset();
        return connection.send(297, writer.toByteArray());
    }

    public final boolean sendVerify(int n)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeInt(n);
        return connection.send(345, writer.toByteArray());
    }

    public final boolean sendSession()
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(dayFrom);
        writer.writeInt(yearFrom);
        writer.writeByte(channel);
        return connection.send(294, writer.toByteArray());
    }

    public final void readPaymentResult()
    {
        setState(MODE_WAIT);
        optionD = reader.readByte();
        if(optionD == 1)
        {
            actionType = 1;
            // amount is kept for sendAccount, which writes it back.
            amount = reader.readInt();
            message = reader.readString();
            byte pageCount = reader.readByte();
            byte tabCount = reader.readByte();
            timeoutSeconds = reader.readShort();
            if(timeoutSeconds > 0)
            {
                canvas.alignment = 1;
                // The multiply is done in int: the largest short, 32767 seconds, gives 32,767,000
                // ms, which fits. Example: 30 seconds puts the deadline 30000 ms after now. A zero
                // or negative timeout keeps the previous deadline.
                deadline = Painter.now() + (long)(timeoutSeconds * 1000);
            }
            short extra = reader.readShort();
            byte size;
            if((size = reader.readByte()) > 0)
            {
                String[] firstList = new String[size];
                String[] secondList = new String[size];
                for(byte i = 0; i < size; i++)
                {
                    firstList[i] = reader.readString();
                    secondList[i] = reader.readString();
                }

                // Arguments are passed in a different order than they were read: tabCount before
                // pageCount, and the second list before the first.
                canvas.openActivity(tabCount, pageCount,secondList, firstList, extra);
            }
            GameScreen screen = canvas;
            screen.changeState((byte)112);
            return;
        } else
        {
            errorText = reader.readString();
            canvas.setState((byte)43,true);
            return;
        }
    }

    public final boolean sendAccount(String name)
    {
        setState(MODE_SEND);
        writer.reset();
        writer.writeByte(dayFrom);
        writer.writeInt(yearFrom);
        writer.writeInt(amount);
        writer.writeString(name);
        return connection.send(295, writer.toByteArray());
    }

    public final void readAction()
    {
        setState(MODE_IDLE);
        actionType = reader.readByte();
        if(actionType == 0)
        {
            errorText = reader.readString();
            return;
        }
        if(actionType == 1)
        {
            // Action 1 replies at once with the current session fields.
            sendSession();
            return;
        }
        if(actionType == 2)
        {
            queueText(reader.readString());
            return;
        } else
        {
            queueText(reader.readString());
            return;
        }
    }

    public final void showItems(PageData table)
    {
        for(int i = 0; i < table.items.length; i++)
            setSingleId((byte)5, table.items[i].id);

    }

    // Moves pending keys already known to the registry out, then marks buffer entries and slots holding those ids.
    private void filterExpired()
    {
        Enumeration keys = currentEntity.pendingKeys.keys();
        Vector expired = new Vector();
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            if(currentEntity.registry.entries.containsKey(key))
            {
                currentEntity.pendingKeys.remove(key);
                expired.addElement(key);
            }
        }
        short ids[] = new short[expired.size()];
        for(byte i = 0; i < expired.size(); i++)
            ids[i] = Short.parseShort((String)expired.elementAt(i));

        // Matching buffer entries become -100; zero entries are skipped, so they never match.
        for(byte i = 0; i < buffer.data.length; i++)
            if(buffer.data[i] != 0 && containsShort(ids, buffer.data[i]))
                buffer.data[i] = -100;

        // Only kind 0 slots in state 0 are set to -1; slots in other states are left as they are.
        for(byte i = 0; i < slots.length; i++)
            if(getSlotKind(i) == 0 && ((Slot)slots[i]).state == 0 && containsShort(ids, (short) ((Slot)slots[i]).itemId))
                ((Slot)slots[i]).state = -1;

    }

    private boolean containsShort(short values[], short targetShort)
    {
        boolean found = false;
        // Linear scan; an empty array returns false.
        for(byte i = 0; i < values.length; i++)
            if(targetShort == values[i])
            {
                found = true;
                break;
            }

        return found;
    }

    public final void updateListEntry(PlayerState playerState)
    {
        UnitView view;
        // Only kind 3 players with a view registered under their entity id are copied; null input
        // or a missing table does nothing.
        if(playerState != null && activeIds != null && playerState.kind == 3 && (view = (UnitView)activeIds.get(playerState.entityId)) != null)
        {
            view.hpCurrent = playerState.hpCurrent;
            view.hpMax = playerState.hpMax;
            view.mpCurrent = playerState.mpCurrent;
            view.mpMax = playerState.mpMax;
            view.shownValue = playerState.shownValue;
        }
    }

    final byte[] readBytes()
    {
        byte n;
        // The length prefix is a signed byte, so only 1..127 bytes can be returned; zero, and
        // prefixes of 128 or more (which read as negative), yield null and consume nothing
        // further.
        if((n = reader.readByte()) <= 0)
            return null;
        byte result[] = new byte[n];
        for(byte i = 0; i < n; i++)
            result[i] = reader.readByte();

        return result;
    }

    public final boolean sendRefresh()
    {
        // dirty is cleared before sending, so it stays cleared even if the send fails.
        dirty = false;
        writer.reset();
        return connection.send(313, writer.toByteArray());
    }
}
