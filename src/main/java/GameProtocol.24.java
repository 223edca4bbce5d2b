import java.util.Vector;

public final class GameProtocol
{

    public final GameMIDlet midlet;

    public GameCanvas canvas;

    Connection connection;

    MessageBuffer buffer = new MessageBuffer();

    World world = new World(this);

    Player currentEntity = null;

    AudioPlayer audio = new AudioPlayer();

    byte[] actionParams = new byte[2];

    public static byte STATE_IDLE = 0;

    public static byte STATE_WAITING = 1;

    public static byte STATE_POPUP = 2;

    boolean mapData = false;

    public int pendingRequest = 0;

    public byte status = 0;

    public byte subStatus = 0;

    public Packet inPacket = new Packet();

    public Packet outPacket = new Packet();

    public Vector[] pageLists = new Vector[2];

    public byte menuIndex;

    public byte menuPage;

    byte requestKind;

    public String inviterName;

    public short tradeResult;

    public byte[] flags;

    public byte tabIndex;

    private Vector pendingList;

    private Vector historyList;

    byte rowIndex;

    byte columnIndex;

    public byte pageIndex;

    public short[][] shortTable;

    public int[][][] intTable;

    public byte joinState;

    public byte optionLevel;

    public byte optionKind;

    public Skill[] skills;

    public Pet[] pets;

    public byte totalPages;

    public Team team;

    public Mission[] missions;

    public byte screenState;

    public byte chatChannel;

    public byte chatMode;

    public byte notifyFlag;

    public byte tipFlag;

    public Vector messages;

    String tipText;

    public String noticeText;

    public Dialog activeDialog;

    boolean respawned;

    public byte battleResult;

    Dialog confirmDialog;

    boolean serverFlag;

    public Vector itemGroups;

    private byte queryType;

    public String queryTarget;

    private byte queryExtra;

    String[] entryNames;

    byte[] entryValues;

    byte entryMode;

    String resultText;

    byte resultCode;

    String bonusText;

    private boolean awaitingReply;

    String[][] rankRows;

    // A state byte of 0 means the player is present, anything else removes it
    private void handleRemotePlayer()
    {
        inPacket.readByte();
        int id;
        String key = String.valueOf(id = inPacket.readInt());
        byte presence = inPacket.readByte();
        if (presence == 0)
        {
            RemotePlayer player;
            if ((player = (RemotePlayer) world.entities.get(key)) == null)
            {
                (player = (RemotePlayer) EntityFactory.create((byte) 2)).world = world;
                ((Entity) player).idText = key;
                ((Entity) player).id = id;
                world.add(player);
                player.active = true;
            }
            else if (player.active && player.actionState == 2)
            {
                player.pendingReset = true;
            }
            else
            {
                player.active = true;
            }
            player.setPosition(inPacket.readShort(), inPacket.readShort(), true);
            player.name = inPacket.readString();
            player.profession = inPacket.readByte();
            player.frame = 0;
            player.gender = inPacket.readByte();
            player.camp = inPacket.readByte();
            player.power = inPacket.readInt();
            player.setLook(inPacket.readShort());
            byte partCount = inPacket.readByte();
            player.setPartCount(partCount);
            for (byte part = 0; part < partCount; part++)
            {
                player.setPart(inPacket.readShort(), part);
            }
            player.equipment = new Equipment();
            player.equipment.init((byte) 2);
            loadEquipment(player.equipment, 0);
            loadEquipment(player.equipment, 1);
            return;
        }
        world.remove(String.valueOf(id));
    }

    private void handleEntityStyle()
    {
        inPacket.readByte();
        int id = inPacket.readInt();
        byte profession = inPacket.readByte();
        byte gender = inPacket.readByte();
        byte camp = inPacket.readByte();
        Entity entity;
        if ((entity = world.find(id, (byte) 2)) != null)
        {
            entity.profession = profession;
            entity.gender = gender;
            entity.camp = camp;
        }
    }

    public final boolean requestBattleInfo(byte type)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(type);
        if (type == 1)
        {
            setState(STATE_IDLE);
            showMessage(Texts.get((byte) 1, 1327));
        }
        return connection.send(325, outPacket.toByteArray());
    }

    private void showRankTable(String[] headers)
    {
        byte rowCount;
        String[][] rows = new String[rowCount = inPacket.readByte()][3];
        for (byte row = 0; row < rowCount; row++)
        {
            for (byte column = 0; column < 3; column++)
            {
                rows[row][column] = inPacket.readString();
            }
        }
        canvas.popup = new UiLayout();
        canvas.popup.load("/data/ui/commList3.bin");
        TableView table;
        (table = (TableView) canvas.popup.getComponent((byte) 0)).rowHeight = 22;
        table.setHeaders(headers, 7802127, 16762624);
        for (int row = 0; row < rows.length; row++)
        {
            Cell[] cells = new Cell[table.getColumnCount()];
            for (int column = 0; column < table.getColumnCount(); column++)
            {
                cells[column] = new Cell();
                cells[column].set(null, new int[]{Config.textColor}, new String[]{rows[row][column]}, null, null, -1, null, column != 0);
            }
            table.addRow(cells);
        }
        canvas.popup.setFocus(table.id);
        canvas.popup.mode = 2;
    }

    private void handleBattleInfo()
    {
        if (inPacket.readByte() == 0)
        {
            showMessage(inPacket.readString());
            setState(STATE_IDLE);
            return;
        }
        battleResult = inPacket.readByte();
        if (battleResult == 0)
        {
            setState(STATE_POPUP);
            String[] headers = new String[3];
            for (byte column = 0; column < 3; column++)
            {
                headers[column] = inPacket.readString();
            }
            showRankTable(headers);
            return;
        }
        if (battleResult == 1)
        {
            setState(STATE_IDLE);
            return;
        }
        if (battleResult != 2 && battleResult != 4 && battleResult != 5 && battleResult != 6)
        {
            if (battleResult == 3)
            {
                setState(STATE_IDLE);
            }
            return;
        }
        pendingRequest = 325;
        setState(STATE_POPUP);
        String[] headers = new String[3];
        for (byte column = 0; column < 3; column++)
        {
            headers[column] = inPacket.readString();
        }
        byte rowCount;
        String[][] rows = new String[rowCount = inPacket.readByte()][3];
        for (byte row = 0; row < rowCount; row++)
        {
            for (byte column = 0; column < 3; column++)
            {
                rows[row][column] = inPacket.readString();
            }
        }
        String summary = inPacket.readString();
        canvas.popup = new UiLayout();
        canvas.popup.load("/data/ui/battleFieldInfo.bin");
        TabPage listPage;
        (listPage = (TabPage) canvas.popup.getComponent((byte) 1)).title = new StringBuffer().append("    ").append(Texts.get((byte) 0, 10)).toString();
        TableView table;
        (table = (TableView) listPage.content.getComponent((byte) 0)).rowHeight = 22;
        table.setHeaders(headers, 7802127, 16762624);
        for (int row = 0; row < rows.length; row++)
        {
            Cell[] cells = new Cell[table.getColumnCount()];
            for (int column = 0; column < table.getColumnCount(); column++)
            {
                cells[column] = new Cell();
                cells[column].set(null, new int[]{Config.textColor}, new String[]{rows[row][column]}, null, null, -1, null, column != 0);
            }
            table.addRow(cells);
        }
        TabPage summaryPage;
        ((TextView) (summaryPage = (TabPage) canvas.popup.getComponent((byte) 0)).content.getComponent((byte) 0)).setText(summary);
        summaryPage.title = new StringBuffer().append("    ").append(Texts.get((byte) 1, 1329)).toString();
        canvas.popup.setFocus(summaryPage.id);
        canvas.popup.mode = 2;
    }

    final void handleOptionList()
    {
        byte count;
        byte[] values = new byte[count = inPacket.readByte()];
        String[] texts = new String[count];
        for (byte n = 0; n < count; n++)
        {
            values[n] = inPacket.readByte();
            texts[n] = inPacket.readString();
        }
        canvas.optionTexts[0] = texts;
        canvas.optionValues[0] = values;
    }

    public final void revive()
    {
        clearTargets();
        currentEntity.targetX = 0;
        currentEntity.targetY = 0;
        canvas.closeMenus();
        currentEntity.stopMoving();
        currentEntity.resetAnimation();
        currentEntity.actionState = 0;
        currentEntity.setAction((byte) 0, currentEntity.facing);
        syncPlayer(currentEntity);
        refreshView();
        mapData = false;
        currentEntity.active = false;
        canvas.showScreen((byte) 10, true);
        respawned = true;
        canvas.tick = 0;
    }

    public final boolean sendMail(String first, String second, String third)
    {
        outPacket.reset();
        outPacket.write((byte) 1);
        outPacket.write((byte) 5);
        outPacket.write((byte) 3);
        outPacket.write((byte) 1);
        outPacket.write(first);
        outPacket.write(second);
        outPacket.write(third);
        return connection.send(336, outPacket.toByteArray());
    }

    public final void handleMail()
    {
        setState(STATE_IDLE);
        byte kind = inPacket.readByte();
        addMessage(inPacket.readString(), 336);
        Message message;
        (message = (Message) messages.lastElement()).kind = kind;
    }

    public final boolean requestJoin(int target)
    {
        outPacket.reset();
        outPacket.write(target);
        showMessage(Texts.get((byte) 1, 1330));
        return connection.send(331, outPacket.toByteArray());
    }

    public final boolean requestDetail(int target)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(target);
        return connection.send(332, outPacket.toByteArray());
    }

    public final boolean sendApply(byte kind, int target)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(kind);
        outPacket.write(target);
        showMessage(Texts.get((byte) 1, 1331));
        return connection.send(333, outPacket.toByteArray());
    }

    private void handleApplyResult()
    {
        setState(STATE_IDLE);
        if (inPacket.readByte() == 1)
        {
            return;
        }
        addMessage(inPacket.readString(), 333);
    }

    private void handleConfirm()
    {
        if (inPacket.readByte() == 1)
        {
            setState(STATE_POPUP);
            confirmDialog = new Dialog(Texts.get((byte) 1, 1455), inPacket.readString(), 16777215, this, (byte) 1);
            return;
        }
        setState(STATE_IDLE);
        showMessage(inPacket.readString());
    }

    private void handlePlaySound()
    {
        audio.play(String.valueOf(inPacket.readInt()));
        applySettings();
    }

    private void handleSwitches()
    {
        byte count = inPacket.readByte();
        for (byte n = 0; n < count; n++)
        {
            byte index = inPacket.readByte();
            boolean value = inPacket.readBoolean();
            if (index >= 0 && index < Config.switches.length)
            {
                Config.switches[index] = value;
            }
        }
    }

    private void handleServerFlag()
    {
        serverFlag = inPacket.readBoolean();
    }

    public final boolean requestPanel(int panelId)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(panelId);
        return connection.send(365, outPacket.toByteArray());
    }

    public final void handlePanel()
    {
        setState(STATE_IDLE);
        if (inPacket.readByte() == 1)
        {
            Panel current = Panel.current();
            Panel panel;
            (panel = new Panel(current, canvas)).read(inPacket);
            panel.open();
            if (current != null)
            {
                current.attach(panel);
            }
            Panel.setCurrent(panel);
            return;
        }
        showMessage(inPacket.readString());
    }

    private void handleOptions()
    {
        byte count;
        if ((count = inPacket.readByte()) <= 0)
        {
            showMessage(Texts.get((byte) 1, 1332));
            return;
        }
        GameData.options = new String[count];
        for (byte n = 0; n < count; n++)
        {
            GameData.options[n] = inPacket.readString();
        }
    }

    private void handleItemGroup()
    {
        ItemGroup group;
        (group = new ItemGroup()).type = inPacket.readByte();
        String title = formatText(inPacket.readString());
        byte count = inPacket.readByte();
        group.allocate(count);
        if (count > 0)
        {
            group.colors = new int[count];
            for (int n = 0; n < count; n++)
            {
                group.ids[n] = inPacket.readInt();
                inPacket.readByte();
                group.items[n] = readItem(true);
                group.icons[n] = group.items[n].icon;
                group.qualities[n] = group.items[n].quality;
                group.colors[n] = GameData.colors[group.qualities[n]];
            }
        }
        group.color = 16736256;
        group.setTitle(title);
        itemGroups.addElement(group);
        updateGroup(group.type, group);
        if (group.type != 0)
        {
            updateGroup((byte) 0, group);
        }
    }

    public final boolean sendQuery(byte queryType)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(queryType);
        this.queryType = queryType;
        return connection.send(367, outPacket.toByteArray());
    }

    private void handleQueryResult()
    {
        setState(STATE_IDLE);
        if (queryType == 1)
        {
            byte count;
            String[] names = new String[count = inPacket.readByte()];
            for (int n = 0; n < count; n++)
            {
                names[n] = inPacket.readString();
            }
            canvas.showList(names);
            return;
        }
        if (queryType == 4)
        {
            String title = inPacket.readString();
            byte visible = inPacket.readByte();
            canvas.profileVisible = visible != 0;
            String text = inPacket.readString();
            canvas.profileTitle = title;
            canvas.profileText = text.equals("") ? canvas.defaultProfileText : text;
            canvas.showInfo(title.equals("") ? Texts.get((byte) 1, 1333) : title, canvas.profileText);
        }
    }

    public final boolean sendQueryAction(byte type, String target, byte extra)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(type);
        outPacket.write(target);
        rememberQuery(type, target, extra);
        return connection.send(368, outPacket.toByteArray());
    }

    // For type 1 the target is a menu index whose label is shown instead
    private void rememberQuery(byte queryType, String target, byte queryExtra)
    {
        this.queryType = queryType;
        if (1 == queryType)
        {
            int index = Integer.parseInt(target);
            queryTarget = ((Label) canvas.menu.getComponent((byte) (index + 3))).text;
        }
        else
        {
            queryTarget = target;
        }
        this.queryExtra = queryExtra;
    }

    private void handleQueryAction()
    {
        setState(STATE_IDLE);
        if (inPacket.readByte() == 1)
        {
            canvas.applyQuery(queryType, queryTarget, queryExtra);
            return;
        }
        String text = inPacket.readString();
        if (queryType == 2)
        {
            canvas.showToast(text, 2000);
            return;
        }
        showMessage(text);
    }

    public final boolean requestList(byte page)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(page);
        outPacket.write(canvas.selectedIndex);
        return connection.send(370, outPacket.toByteArray());
    }

    private void handleList()
    {
        byte count;
        if ((count = inPacket.readByte()) > 0)
        {
            canvas.currentPage = inPacket.readByte();
            totalPages = inPacket.readByte();
            entryMode = inPacket.readByte();
            entryNames = new String[count];
            entryValues = new byte[count];
            for (int n = 0; n < count; n++)
            {
                entryNames[n] = inPacket.readString();
                entryValues[n] = inPacket.readByte();
            }
        }
        else
        {
            entryNames = null;
            showMessage(inPacket.readString());
        }
        setState(STATE_POPUP);
    }

    public final boolean requestReward(byte first, byte second)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(first);
        outPacket.write(second);
        outPacket.write(canvas.selectedIndex);
        return connection.send(369, outPacket.toByteArray());
    }

    private void handleReward()
    {
        setState(STATE_IDLE);
        if (inPacket.readByte() == 1)
        {
            resultCode = inPacket.readByte();
            String bonus;
            if (!(bonus = inPacket.readString()).equals(""))
            {
                bonusText = new StringBuffer().append(Texts.get((byte) 1, 1334)).append(bonus).toString();
            }
            resultText = new StringBuffer().append(canvas.labels[4][canvas.selectedIndex]).append(Texts.get((byte) 1, 1335)).append(inPacket.readString())
                    .toString();
            return;
        }
        showMessage(inPacket.readString());
    }

    public final boolean requestExchange(byte first, byte second)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(first);
        outPacket.write(second);
        outPacket.write(canvas.selectedIndex);
        return connection.send(371, outPacket.toByteArray());
    }

    private void handleExchange()
    {
        setState(STATE_IDLE);
        byte result = inPacket.readByte();
        showMessage(inPacket.readString());
        if (result == 1)
        {
            String itemName = inPacket.readString();
            byte itemKind = inPacket.readByte();
            byte hasAmount = inPacket.readByte();
            int amount = -1;
            if (hasAmount == 1)
            {
                amount = inPacket.readInt();
            }
            currentEntity.addItem(itemName, itemKind, amount);
            requestList(canvas.currentPage);
        }
    }

    public final boolean sendTrade(int target, byte kind)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(target);
        outPacket.write(kind);
        tradeResult = -1;
        return connection.send(375, outPacket.toByteArray());
    }

    private void handleTrade()
    {
        byte result;
        if ((result = inPacket.readByte()) == 0)
        {
            setState(STATE_IDLE);
            showMessage(inPacket.readString());
            return;
        }
        if (result == 1)
        {
            setState(STATE_IDLE);
            tradeResult = (short) inPacket.readByte();
            canvas.nextAction = 7;
            return;
        }
        if (result == 2)
        {
            screenState = 0;
            if (canvas.overlay != null)
            {
                canvas.overlay = null;
            }
            if (canvas.popup != null)
            {
                canvas.popup.close();
                canvas.popup = null;
            }
            if (canvas.menu != null)
            {
                canvas.menu.close();
                canvas.menu = null;
                return;
            }
        }
        else
        {
            setState(STATE_IDLE);
        }
    }

    private void handleInvite()
    {
        byte kind = inPacket.readByte();
        String sender = inPacket.readString();
        inviterName = sender;
        addMessage(new StringBuffer().append(Texts.get((byte) 1, 1336)).append(GameData.names[kind]).append(Texts.get((byte) 1, 1748)).append(sender)
                .append(Texts.get((byte) 1, 1337)).toString(), 374);
    }

    private void handlePropertyUpdate()
    {
        int id;
        if (Integer.toString(id = inPacket.readInt()).equals(((Entity) currentEntity).idText))
        {
            currentEntity.setProperty(inPacket.readInt(), inPacket.readString());
            currentEntity.attributes[13].value = ((Entity) currentEntity).title;
            return;
        }
        Entity entity;
        if ((entity = world.find(id, (byte) 3)) != null)
        {
            entity.setProperty(inPacket.readInt(), inPacket.readString());
            return;
        }
        inPacket.readInt();
        inPacket.readString();
    }

    public final boolean requestNotice(byte kind)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(kind);
        awaitingReply = true;
        return connection.send(376, outPacket.toByteArray());
    }

    private void handleNotice()
    {
        setState(STATE_IDLE);
        if (0 == inPacket.readByte())
        {
            if (awaitingReply)
            {
                awaitingReply = false;
                showMessage(Texts.get((byte) 1, 1338));
            }
            return;
        }
        awaitingReply = false;
        String text = inPacket.readString();
        showDialog(new Dialog(Texts.get((byte) 1, 1339), text, 16777215, this, (byte) 3));
        if (hasPendingDialogs())
        {
            activeDialog = popDialog();
        }
    }

    private void handleAnnouncement()
    {
        setState(STATE_IDLE);
        String title = inPacket.readString();
        String text = inPacket.readString();
        if (null != text && !"".equals(text))
        {
            showDialog(new Dialog(title, text, 16777215, this, (byte) 3));
            activeDialog = null;
            activeDialog = popDialog();
        }
    }

    public final boolean sendSelection(byte first, byte second, byte third, byte fourth)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(first);
        outPacket.write(second);
        outPacket.write(third);
        outPacket.write(fourth);
        return connection.send(380, outPacket.toByteArray());
    }

    private void handleSelection()
    {
        setState(STATE_IDLE);
        if (inPacket.readByte() == 1)
        {
            if (inPacket.readByte() == 1)
            {
                showMessage(inPacket.readString());
                return;
            }
            joinState = 1;
            resetSelection();
            byte screenId = canvas.screenId;
            if (screenId == 118)
            {
                canvas.nextAction = 2;
                return;
            }
        }
        else
        {
            showMessage(inPacket.readString());
        }
    }

    public final boolean requestRanking(byte first, byte second)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(first);
        outPacket.write(second);
        return connection.send(378, outPacket.toByteArray());
    }

    private void handleRanking()
    {
        setState(STATE_POPUP);
        if (inPacket.readByte() == 1)
        {
            canvas.currentPage = inPacket.readByte();
            totalPages = inPacket.readByte();
            byte rowCount = inPacket.readByte();
            rankRows = new String[rowCount][3];
            for (int row = 0; row < rowCount; row++)
            {
                rankRows[row][0] = inPacket.readString();
                rankRows[row][1] = inPacket.readString();
                rankRows[row][2] = inPacket.readString();
            }
        }
        else
        {
            showMessage(inPacket.readString());
        }
    }

    public final boolean sendFlag(byte flag)
    {
        outPacket.reset();
        outPacket.write(flag);
        return connection.send(381, outPacket.toByteArray());
    }

    public final boolean sendCode(String code)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(code);
        return connection.send(385, outPacket.toByteArray());
    }

    private void handleCodeResult()
    {
        setState(STATE_POPUP);
        byte result;
        if ((result = inPacket.readByte()) == 1)
        {
            showMessage(Texts.get((byte) 1, 1340));
            return;
        }
        if (result == 0)
        {
            showMessage(Texts.get((byte) 1, 1685));
            return;
        }
        if (result == 2)
        {
            showMessage(Texts.get((byte) 1, 1341));
            return;
        }
        if (result == 3)
        {
            showMessage(Texts.get((byte) 1, 1342));
            return;
        }
        if (result == 4)
        {
            showMessage(Texts.get((byte) 1, 1343));
            return;
        }
        if (result == 101)
        {
            showMessage(inPacket.readString());
        }
    }

    private void showBusyNotice()
    {
        showMessage(Texts.get((byte) 1, 1344));
    }

    public final boolean requestStatus()
    {
        setState(STATE_WAITING);
        outPacket.reset();
        return connection.send(389, outPacket.toByteArray());
    }

    private void handleStatus()
    {
        setState(STATE_POPUP);
        byte result;
        if ((result = inPacket.readByte()) == 1)
        {
            byte count;
            byte[] states = new byte[count = inPacket.readByte()];
            for (int n = 0; n < count; n++)
            {
                states[n] = inPacket.readByte();
            }
            showStatus(states);
            return;
        }
        if (result == 0)
        {
            showMessage(inPacket.readString());
        }
    }

    // Pairs each of the four labels with an on/off text
    public final void showStatus(byte[] states)
    {
        String[] labels;
        String[] values = new String[(labels = new String[]{Texts.get((byte) 1, 1345), Texts.get((byte) 1, 1346), Texts.get((byte) 1, 1537),
                Texts.get((byte) 1, 1347)}).length];
        for (int n = 0; n < labels.length; n++)
        {
            values[n] = states[n] == 1 ? Texts.get((byte) 1, 1348) : Texts.get((byte) 1, 900);
        }
        canvas.showTable(labels, values);
    }

    public final boolean sendOption(byte option)
    {
        setState(STATE_WAITING);
        outPacket.reset();
        outPacket.write(option);
        return connection.send(392, outPacket.toByteArray());
    }
}
