import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameProtocol
{
	public final GameMIDlet            midlet;
	public GameScreen       canvas;
	ByteBuffer                 buffer       = new ByteBuffer();
	BattleContext                     world      = new BattleContext(this);
	byte[]                     buffer2     = new byte[8];
	GameState                currentEntity      = null;
	byte[]                     pairBuffer      = new byte[2];
	Vector                     entityList    = new Vector();
	public static byte                MODE_IDLE          = 0;
	public static byte                MODE_SEND          = 1;
	public static byte                MODE_WAIT          = 2;
	/**
	 * This constant shares the value 2 with MODE_WAIT.
	 */
	public static byte                MODE_LINKED_ALT    = 2;
	public Hashtable                  imageCache    = new Hashtable();
	public PacketReader                      reader          = new PacketReader();
	public Hashtable                  loadedImages = new Hashtable();
	public Clock                    clock  = new Clock();
	public static int                  defaultDelay    = 1500;
	public byte                   activeSlot2 = -1;
	public short                       ids2[];
	private int                  eventCount;
	public int                   focusedPosition;
	public byte                    lastIndex2[];
	byte[][]                    dataBlocks;
	public boolean                    busy;
	public short                       pageDelays[][];
	public  int[][][]                  grid;
	public int[][][]                  pageCounts;
	public byte[][]                    pageLevels;
	Vector                     choiceCodes[];
	Vector                     choiceTexts[];
	Vector                     choiceValues[];
	Vector                     argLists[];
	Vector                     choiceLimits[];
	Vector                     choiceSeparators[];
	public String             profileName;
	public String             profileTag;
	private String                      label;
	public  Monster[]                   itemSlots;
	public  Bitmap[]                    sprites;
	public  Map                           map;
	public  Skill[]                     slots2;
	public  Skill                    cursor;
	Effect3                  camera;
	Quest[]                    effects;
	private byte subState2;
	public boolean                    confirmed;
	public byte                   lastIndex;
	public boolean                    ready;
	public byte                   subState;
	public byte                    cmdSlotC;
	public byte                    activeSlot;
	public String[][]                 columns;
	/**
	 * Handles spawn (mode 0) or removal (any other mode) of a player (type 3) or monster (type 2).
	 * Fields are read in strict packet order, so every read must happen even when its value is
	 * unused.
	 */
	private  void readEntitySpawn()
	{
        final String entityName;
        final int entityId = reader.readInt();
        entityName = String.valueOf(entityId);
        final byte entityType  = reader.readByte();
        final byte state  = reader.readByte();
		byte mode    = reader.readByte();
		int cell = 0;
		int hasPet       = 0;
		if(mode == 0)
		{
			PlayerState entity = world.findEntity(entityId, entityType);
			switch(entityType)
			{
			case 3 :
				GameState player = null;
				if(entity != null)
					player = (GameState)entity;
				
				if(player == null)
				{
					player = (GameState)ResourceManager.create((byte)3);
					player.world = world;
					((PlayerState) player).name = entityName;
					((PlayerState) player).id = entityId;
					player.active = true;
					world.addEntity((PlayerState) player);
				} else
				if(player.active && player.phase == 2) player.respawning = true;
				else player.active = true;
				if(state == 0)
					player.playEffect(9000, 69, 0, Effect.defaultSprite, 0);
                final short posX = reader.readShort();
                final short posY = reader.readShort();
                byte detailType = reader.readByte();
				applyEntityState(player, detailType);
				player.jobId = reader.readByte();
				player.setAppearance(reader.readByte());
				player.title = reader.readString();
				player.team = reader.readByte();
				cell = reader.readNumber();

				if(player.equals(currentEntity))
				{
					// The shift binds tighter than the mask, so this is (cell << 2) & 0xbff0. For
					// example, cell 5 gives 20 (0x14), and the mask leaves 16 (0x10). The low four
					// bits and bit 14 are always cleared.
					focusedPosition = cell << 2 & 0xbff0;
					canvas.cellSize = cell;
				}
				player.moveToCell(cell, true);
				((PlayerState) player).level = (short) reader.readNumber();
				// The exact position is applied after moveToCell, so the packet's coordinates are
				// the last ones set.
				player.setPosition(posX, posY, true);
				player.setDirection(reader.readShort());
				player.setMode(reader.readByte());
				byte flagCount = reader.readByte();
				for(byte i = 0; i < flagCount; i++)
					applyEntityFlags(player, reader.readByte(), reader.readByte());

				readEntityDetails(player, detailType);
                final String ownerName = reader.readString();
                final byte petType = reader.readByte();
                hasPet = reader.readByte();
				// The pet id is only present in the stream when hasPet is 1. Otherwise -1 is
				// passed.
				int pet = -1;
				if(hasPet == 1)
				{
				    pet = reader.readInt();
                }
				player.setPet(ownerName, petType, pet);
				player.setAttribute(reader.readInt(), null);
				break;

			case 2 :
				FaceAssets monster = null;
				if(entity != null)
					monster = (FaceAssets)entity;
				if(monster == null)
				{
					monster = (FaceAssets)ResourceManager.create((byte)2);
					monster.world = world;
					((PlayerState) monster).name = entityName;
					((PlayerState) monster).id = entityId;
					world.addEntity(monster);
					monster.active = true;
				} else
				if(monster.active && monster.phase == 2)
					monster.respawning = true;
				else
					monster.active = true;

				if(state == 0)
					monster.playEffect(9000, 69, 0, Effect.defaultSprite, 0);
                final short monsterX = reader.readShort();
                final short monsterY = reader.readShort();
				monster.variant = reader.readByte();
				final byte monsterDetailType = reader.readByte();
				applyEntityState(monster, monsterDetailType);
				// Read and discarded to stay aligned with the packet.
				reader.readByte();
				monster.setData(readBytes());
				monster.extraFlag = reader.readByte();
				if(monster.extraFlag == 1)
				{
					monster.extraType = reader.readByte();
					monster.extraIdA = reader.readShort();
					// Each extra id is followed by a short only when the id is not -1.
					if(monster.extraIdA != -1)
						reader.readShort();
					monster.extraIdB = reader.readShort();
					if(monster.extraIdB != -1)
						reader.readShort();
					monster.extraText = reader.readString();
				}
				monster.team = reader.readByte();
				monster.setCell(reader.readNumber(), true, false);
				((PlayerState) monster).level = (short) reader.readNumber();
				monster.setPosition(monsterX, monsterY, true);
				monster.setDirection(reader.readShort());
				readEntityDetails(monster, monsterDetailType);
				// A dead monster stays in the world but is marked inactive.
				if(monster.status == 2 || monster.hp <= 0)
					monster.active = false;
				break;
			}
		} else
		{
			if(entityType == 3)
				world.removePlayer(String.valueOf(entityId));
			else
			if(entityType == 2)
				world.removeMonster(String.valueOf(entityId));
			// Entities are keyed by the decimal id string, which is the same string used as the
			// name at spawn.
			world.removeEntity(entityType, String.valueOf(entityId));
		}
		Connection2.stateValue = world.scene.owner.stateValue;
	}

	private  void readPlayerLevel()
	{
		final short level = reader.readShort();
		// Levels of 10 and above count as high level.
		currentEntity.highLevel = level >= 10;
	}

	private  void readEntityMove2()
	{
		final int entityId = reader.readInt();
        short rawX = reader.readShort();
        short rawY = reader.readShort();
		// the upper 4 bits carry the entity type and move state, the lower 12 the coordinate
		byte type = (byte) ((rawX >> 12) & 0xf);
		byte moveState = (byte) ((rawY >> 12) & 0xf);
		// Keep only the 12 coordinate bits, so both values fall in 0..4095. The sign extension
		// from the shift above is masked away.
		rawX &= 0xfff;
		rawY &= 0xfff;
		// One byte is always present and is skipped to keep the reader aligned.
		reader.readByte();
		// Move state 1 carries three extra bytes, which are skipped.
		if(moveState == 1)
		{
			reader.readByte();
			reader.readByte();
			reader.readByte();
		}
		// For the local player, state 2 snaps to the sent position and returns to idle. If the
		// local player is not moving, the rest of the update is ignored.
		if(type == 3 && entityId == ((PlayerState) (currentEntity)).id)
		{
			if(moveState == 2)
			{
				currentEntity.setPosition(rawX, rawY, true);
				setState(MODE_IDLE);
			}
			if(currentEntity.moveState == 0)
				return;
		}
		PlayerState entity;
		// Moves for entities that are not in the world are dropped. The packet has already been
		// fully consumed by this point.
		if((entity = world.findEntity(entityId, type)) == null)
			return;
		if(type == 2)
			((FaceAssets)entity).clearTarget();
		entity.moveState = moveState;
		entity.moveTo(rawX, rawY);
		entity.moveTimer = 0;
	}

    /**
     * Each pair is read only to advance the reader. A zero or negative count reads nothing.
     */
    private  void readNamedValues()
	{
		final byte count = reader.readByte();
		for(int i = 0; i < count; i++)
		{
            final String s1 = String.valueOf(reader.readByte());
            final String s2 = String.valueOf(reader.readShort());
		}
	}

	/**
	 * The whole state block is read even when entity is null, so the stream stays aligned. Only
	 * type 3 carries speed, flag and delay. Other types keep the defaults 30, 0 and 15.
	 */
	private  void applyEntityState(PlayerState entity, int type)
	{
		final int entityX = reader.readInt();
		final int entityY = reader.readInt();
		final int cell = reader.readNumber();
		int displayMode = reader.readByte();
        byte    speed = 30;
        byte    flag   = 0;
		byte delay = 15;
		// player entities carry additional speed and delay values
		if(type == 3)
		{
			speed = reader.readByte();
			flag   = reader.readByte();
			delay = reader.readByte();
		}
		GameState gameState = null;
		
		if(entity != null)
		{
			if(entity.equals(currentEntity))
			{
				focusedPosition = cell << 2 & 0xbff0;
				canvas.cellSize = cell;
			}
			entity.setX(entityX);
			entity.setY(entityY);
			
			entity.setCell(cell, true, false);
			entity.displayMode = (byte) displayMode;
			if(entity.displayMode == -1)
				entity.displayMode = 5;
				
			if(type == 3)
			{
				gameState = (GameState)entity;
				gameState.speed = speed;
				if(flag>0)
					gameState.specialFlag = true;
				else
					gameState.specialFlag = false;
				if(gameState == currentEntity)
				{
					// Both values are in tenths. A speed of 30 gives a 3000 tick interval, and a
					// delay of 15 gives 1500, which matches the initial defaultDelay.
					clock.tickInterval = gameState.speed * 100;
					GameProtocol.defaultDelay = delay * 100;
				}
			}
		}
		Connection2.stateValue = world.scene.owner.stateValue;
	}

	/**
	 * A non-negative slotType is an equipment slot. Values -1 to -4 each select one message (1029
	 * to 1032). Action 0 equips from buffer slot cmdSlotC, action 1 unequips slot cmdSlotC, and
	 * action 2 clears the buffer slot.
	 */
	private  void readInventoryChange()
	{
		setState(MODE_WAIT);
        byte slotType = reader.readByte();
		Item item      = null;
        final boolean protected2;
        final byte count;
        final short slot;
		if( slotType >= 0 )
		{
            final byte action = reader.readByte();
			if( action  ==  0 )
			{
				slot = reader.readShort();
				count = reader.readByte();
                protected2 = reader.readBoolean();
				int loc1;
				// When count is not -1, the equipped item is swapped with the buffer item. When
				// count is -1, the item is moved and the buffer slot is cleared.
				if( count != -1 )
				{
                    final Item previous;
                    if(slotType == 4)
                    {
                        // Slot 4 keeps its item image in loadedImages. The old image is dropped
                        // before the new one is loaded from imageCache.
                        final String oldKey = String.valueOf(currentEntity.equipment[slotType].imageId);
                        if(loadedImages.containsKey(oldKey))
                            loadedImages.remove(oldKey);

                        final String newKey = String.valueOf(buffer.items[cmdSlotC].imageId);
                        final Image image;
                        if(!loadedImages.containsKey(newKey) && (image = (Image)imageCache.get(newKey)) != null)
                            loadedImages.put(newKey, image);
                    }
                    // Captured before setEquipment overwrites the slot, so it can go back into the
                    // buffer.
                    previous = currentEntity.equipment[slotType];
                    final byte page;
                    // Slots above 7 appear on menu page 1 through keyCodesB. All other slots
                    // appear on page 0 through costTable.
                    if( slotType > 7 )
                    {
                        page = 1;
                        for( loc1 = 0; loc1 < canvas.keyCodesB.length; loc1++ )
                        {
                            if( canvas.keyCodesB[loc1] == slotType )
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = buffer.items[cmdSlotC];
                                break;
                            }
                        }
                    }
                    else
                    {
                        page = 0;
                        for( loc1 = 0; loc1 < canvas.costTable.length; loc1++ )
                        {
                            if( canvas.costTable[loc1] == slotType )
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = buffer.items[cmdSlotC];
                                break;
                            }
                        }
                    }
                    currentEntity.setEquipment(slotType, buffer.items[cmdSlotC]);
                    currentEntity.equipment[slotType].locked = protected2;
                    if(slotType == 4)
                        currentEntity.equipment[slotType].upgradeLevel = reader.readByte();
                    buffer.items[cmdSlotC] = previous;
				}
				else
				{
                    final String key;
                    final Image image;
                    if(slotType == 4)
                    {
                        key = String.valueOf(buffer.items[cmdSlotC].imageId);
                        if(!loadedImages.containsKey(key) && (image = (Image)imageCache.get(key)) != null)
                            loadedImages.put(key, image);
                    }
                    
                    item = buffer.items[cmdSlotC];
                    final byte page;
                    if( slotType > 7 )
                    {
                        page = 1;
                        for( loc1 = 0; loc1 < canvas.keyCodesB.length; loc1++ )
                        {
                            if(canvas.keyCodesB[loc1] == slotType)
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = item;
                                break;
                            }
                        }

                    }
                    else
                    {
                        page = 0;
                        for( loc1 = 0; loc1 < canvas.costTable.length; loc1++ )
                        {
                            if(canvas.costTable[loc1] == slotType)
                            {
                                ItemGrid itemGrid = (ItemGrid)canvas.menu.getPage(page);
                                itemGrid.items[loc1] = item;
                                break;
                            }
                        }
                    }
                    currentEntity.setEquipment(slotType, item);
                    item.locked = protected2;
                    if(slotType == 4)
                        currentEntity.equipment[slotType].upgradeLevel = reader.readByte();
                    buffer.clearSlot((byte) 0, cmdSlotC);
				}
				// The slot is remapped only for the visible look, after equipment has already been
				// stored under the unmapped slot.
				if(currentEntity.mirrored)
					slotType = ColorTable.slotMap[slotType];
				currentEntity.setEquipLook(slot, slotType);
				applyEntityFlags(currentEntity, slotType, (byte)1);
			}
            else if( action  ==  1 )
    		{
                if(cmdSlotC == 4)
                {
                    final String key = String.valueOf(currentEntity.equipment[cmdSlotC].imageId);
                    if(loadedImages.containsKey(key))
                        loadedImages.remove(key);
                }
                item = currentEntity.equipment[cmdSlotC];
                buffer.putItem(item, slotType);
                currentEntity.setEquipment((int) cmdSlotC, null);
                ((ItemGrid)canvas.menu.getPage(canvas.menu.currentPage)).items[activeSlot] = null;
                currentEntity.slotEffects[cmdSlotC].removeAllElements();
                if(currentEntity.mirrored)
                    cmdSlotC = (byte)ColorTable.slotMap[cmdSlotC];
                currentEntity.setEquipLook((short)-1, cmdSlotC);
			}
            else if( action  ==  2 )
			{
				buffer.clearSlot( (byte)0, cmdSlotC );
			}
			// Every non-negative slotType is followed by a player state block.
			applyEntityState(currentEntity, 3);
		}
        else if( slotType == -1 )
		{
            queueText(Strings.get((byte)1, 1029));
		} 
        else if( slotType == -2 )
		{
            queueText(Strings.get((byte)1, 1030));
		} 
        else if( slotType == -3 )
		{
            queueText(Strings.get((byte)1, 1031));
		} 
        else if( slotType == -4 )
		{
            queueText(Strings.get((byte)1, 1032));
		}
	}

	private  void readEntityAction()
	{
        final byte type = reader.readByte();
		final int gameEntityId = reader.readInt();
        byte equipSlot = reader.readByte();
        final short count = reader.readShort();
		PlayerState entity = null;
		entity = world.findEntity(gameEntityId, (byte)type);
        GameState player = null;
        if(type == 3)
		{
			// For players, the flag byte, attribute int and attribute string are always read, even
			// if the entity is unknown.
			applyEntityFlags((GameState)entity, equipSlot, reader.readByte());
            if(entity != null)
                entity.setAttribute(reader.readInt(),reader.readString());
			else
			{
				reader.readInt();
				reader.readString();
			}
		}
		if(entity != null)
		{
			player = (GameState)entity;
			if(player.mirrored)
				equipSlot = (byte)ColorTable.slotMap[equipSlot];
			player.setEquipLook(count, equipSlot);
		}
		// Reads the trailing state block even when the entity was not found.
		applyEntityState(entity, type);
	}

	private  void readEntityEffect()
	{
        final byte type = reader.readByte();
        final int entityId  = reader.readInt();
        final byte effect = reader.readByte();
        final short value = reader.readShort();
		PlayerState entity;
		if((entity = world.findEntity(entityId, type)) != null)
			entity.applyEffect(effect, (int) value);
		applyEntityState(entity, type);
	}

	private  void readEntityProperties()
	{
        final byte type = reader.readByte();
        final int  entityId  = reader.readInt();
		PlayerState entity;
		(entity = world.findEntity(entityId, type)).setDirection(reader.readShort());
        entity.setMode(reader.readByte());
		byte buffCount = (byte) reader.readByte();
		// The buff count is set first, and then buffs are filled at indices 0 to count-1.
		entity.setBuffCount(buffCount);
		for(int i = 0; i < buffCount; i++)
			entity.setBuff(reader.readShort(), i);
	}

	/**
	 * Every entry starts at -1, meaning unset. The size is a byte, so at most 127 entries.
	 */
	private void initFlags(byte size)
	{
		lastIndex2 = new byte[size];
		for(byte i = 0; i < size; i++)
			lastIndex2[i] = -1;
	}

	private  void readSkillUse()
	{
		if(subState2 != -1)
			setState(MODE_WAIT);
        final byte result = reader.readByte();
		// Result 0 means success. Any other result carries no further fields.
		if(result == 0)
		{
			final byte id = reader.readByte();
            final short level = reader.readShort();
            final short cooldown = reader.readShort();
			// The cooldown is keyed by the skill's id, not by its slot index.
			buffer.setCooldown(buffer.skills[id].skillId, cooldown);
			buffer.setSkillLevel((byte)1, id, (byte)level);
		}
	}

	/**
	 * Builds the dialog lines in this order: title, required level, captions, an optional label
	 * line, and an optional reward line. After these come the price and the extra lines.
	 */
	private  void showDialog(String title, short requiredLevel, boolean available)
	{
		busy = false;
        final String[] descriptionLines = Painter.split(reader.readString(),"\n");
		final Vector vector = new Vector();
		vector.addElement(title);
		vector.addElement(Strings.get((byte)1, 1316) + requiredLevel);
		vector.addElement(((available) ? ((confirmed) ? GameData.captionRetry : GameData.captionCancel) : GameData.captionExit) + GameData.captionOk);
        final byte labelCount = reader.readByte();
		if(labelCount > 0)
		{
            final StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(Strings.get((byte)1, 1049));
			for(byte i = 0; i < labelCount; i++)
			{
				stringbuffer.append(" ");
				stringbuffer.append(ColorTable.labels[reader.readByte()]);
			}
			vector.addElement(stringbuffer.toString());
		}
        final int rewardValue = reader.readInt();
		initFlags((byte)1);
		if(rewardValue >= 0)
		{
			if(!GameScreen.inSelectMode)
			{
				vector.addElement(Strings.get((byte)1, 1051) + rewardValue);
				// Records the reward line index. Title, level and captions fill indices 0 to 2, so
				// the reward line is at index 3, or 4 when a label line precedes it. In select
				// mode it stays -1.
				lastIndex2[0] = (byte)((labelCount > 0) ? 4 : 3);
			}
		} else
		{
			lastIndex2[0] = -1;
		}
        // The extra lines are read before the price, but they are shown after it.
        final String[] extraLines = new String[reader.readByte()];
		for(int i = 0; i < extraLines.length; i++)
			extraLines[i] = reader.readString();
		final int price = reader.readInt();
        if(price > 0)
            vector.addElement(Strings.get((byte)1, 1059) + Painter.formatNumber(price));
		for(int i = 0; i < extraLines.length; i++)
			vector.addElement(extraLines[i]);

        final byte lineCount;
        final String[] lines = new String[lineCount = (byte)vector.size()];
		for(byte i = 0; i < lineCount; i++)
			lines[i] = (String)vector.elementAt(i);
		// One flag per dialog line plus the description lines. A null description still reserves
		// one entry.
		dataBlocks = new byte[1][lineCount + ((descriptionLines == null) ? 1 : descriptionLines.length)];
		// Line 1 is flagged when the player is below the required level.
		dataBlocks[0][1] = (byte)(((PlayerState)currentEntity).level >= requiredLevel ? 0 : 1);
		dataBlocks[0][2] = 2;
		if(lineCount > 4)
		{
			// Every line from index 4 onward gets flag 2.
			for(int i = 4; i < lineCount; i++)
				dataBlocks[0][i] = 2;

		}
		columns = new String[1][];
		columns[0] = Painter.concat(lines, descriptionLines);
		ready = true;
		lastIndex = getMaxColumnIndex();
	}

	public final void clearTileData()
	{
		pageDelays    = (short[][])null;
		grid = (int[][][])null;
		pageCounts = (int[][][])null;
		pageLevels = (byte[][])null;
	}

	/**
	 * All six vectors receive one element per call, so their indices stay aligned. Null args or
	 * limits become {-1, -1}.
	 */
	private  void addChoice(byte list, short code, String text, byte value, int args[], int limits[])
	{
		choiceCodes[list].addElement(String.valueOf(code));
		choiceTexts[list].addElement(text);
		choiceValues[list].addElement(String.valueOf(value));
		choiceSeparators[list].addElement(" ");
		if(args == null)
			args = (new int[] {
				-1, -1
			});
		if(limits == null)
			limits = (new int[] {
				-1, -1
			});
		argLists[list].addElement(args);
		choiceLimits[list].addElement(limits);
	}

	private  void readServerProfile()
	{
		// The dialog copies the local player's appearance first. Then the profile fields are read
		// in packet order.
		canvas.dialog2 = new Dialog();
		canvas.dialog2.setOutfit(currentEntity.outfit);
		canvas.dialog2.mirrored   = currentEntity.mirrored;
		canvas.dialog2.tint     = currentEntity.tint;
		canvas.dialog2.setAccessories(currentEntity.accessories);
		canvas.dialog2.face = currentEntity.faceParts[0];
		canvas.dialog2.headId  = currentEntity.headId;
		canvas.dialog2.level  = ((PlayerState) (currentEntity)).level;
		canvas.dialog2.setValue(reader.readInt());
		profileName = reader.readString();
		profileTag = reader.readString();
		ready = true;
	}
}
