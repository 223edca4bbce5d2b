/*
 * Runs the character list and character creation screens. Both onKey and paint branch on
 * screenState: 7 is the role list, 8 the creation form, 9 a wait-and-result screen, 11 a text
 * message and 12 name entry. Requests are written into the shared writer buffer and sent through
 * sender as commands 16, 18, 20, 22. Replies reach handleServerReply, which reads the shared
 * reader and updates roles, roleSlots and state. Every changeState call resets state to 0, so
 * screen 9 shows the loading picture until a reply sets a result code. paint on screen 9 can
 * itself switch screens when it sees that code.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class CharacterCreateScreen implements TextListener {
	/**
	 * Result code of the latest request: 0 while waiting, then set by handleServerReply. Screen 9
	 * reads it in both paint and onKey to choose a prompt and how keys react.
	 */
	private volatile int state;
	private Graphics graphics;
	private Menu menu;
	/**
	 * Last key given to onKey; -1000 matches none of the key cases handled there.
	 */
	private volatile int keyCode;
	/**
	 * Counts painted frames and wraps to 0 after 10.
	 */
	private byte frameTick;
	/**
	 * Creation form values kept as strings: [0] name, [1] index into LookupTables.titles, [2]
	 * index into borderColors, [3] index into sizeNames. Command 16 sends all four.
	 */
	public String[] roleFields;
	private String[] optionLabels;
	private String message;
	/**
	 * Emptied when a role list reply (20) succeeds.
	 */
	private Vector cachedItems;
	/**
	 * Goes up on each successful create and down on each successful delete.
	 */
	private int createdCount;
	/**
	 * Selects the screen that onKey and paint handle; prevScreenState holds the screen that led
	 * here and decides where screens 9 and 11 return.
	 */
	private byte screenState;
	private byte prevScreenState;
	/**
	 * Focused form row, copied from listMenu.activeId; rows 0 to 2 map to roleFields[1] to [3].
	 */
	private int fieldIndex;
	/**
	 * Current value of the focused row, stepped by left and right keys.
	 */
	private int fieldValue;
	private ByteStream reader;
	private ByteStream writer;
	private SocketClient sender;
	GameController owner;
	/**
	 * Preview actors from reply 18, two per title: slot title*2 for color 0 and title*2+1 for
	 * color 1, e.g. title 2 with color 1 uses slot 5.
	 */
	private ActorView[] roleSlots;
	/**
	 * When 1, screen 12 paints an error box for seven frames and then clears it.
	 */
	private int hintFlag; //提示错误
	/**
	 * Level of the role chosen for command 22; the same value keys the RecordCache entry removed
	 * on a successful delete.
	 */
	private int roleId;
	/**
	 * paint draws nothing once this is false; it is cleared just before the app exits.
	 */
	private boolean active;
	private String text;
	private String[] hintLabels;
	/**
	 * Runs 0 to 9 to pulse the form's cursor arrows.
	 */
	private byte arrowTick;
	/**
	 * Creation form layout loaded from /data/ui/createRole.bin; elements 0 to 3 are labels and
	 * element 4 is the scrolling text panel.
	 */
	private SceneManager listMenu;
	/**
	 * Frames since the panel last turned a page; a page turns every blinkPeriod (30) frames while
	 * the panel is not focused.
	 */
	private byte blinkTimer;
	private byte blinkPeriod;
	private static String title;
	/**
	 * After a list reply, four slots in screen order, with null marking an empty slot.
	 */
	private Vector roles;
	private byte selectedIndex;
	/**
	 * On the list screen: 0 browses, 1 shows the action menu, 2 and 3 show a message over the
	 * menu.
	 */
	private byte subState; //状态
	
	
	/**
	 * Horizontal scroll, in pixels, of the selected role's name when it is longer than six
	 * characters.
	 */
	private int scrollOffset;
	private String[] tabLabels;
	private String[] actionLabels;
	private String[] confirmLabels;
	
	static boolean roleCreated;
	/**
	 * Frames the screen 12 error box has been shown.
	 */
	private byte hintCounter;
	/**
	 * Text received from the shared text field through onText while on screen 12.
	 */
	private String nameInput;
	private String infoText;
	private NameInputForm nameBox;
	private Alert alert;

	/**
	 * Shares owner's connection and both byte buffers, so each request rewinds writer before it
	 * writes.
	 */
	public CharacterCreateScreen(GameController owner) {
		this.state = 0;
		this.keyCode = -1000;
		this.frameTick = 0;
		this.roleFields = new String[]{"", "0", "0", "0"};
		this.optionLabels = new String[]{StringTable.getText((byte) 1, 1686), StringTable.getText((byte) 1, 1645), StringTable.getText((byte) 1, 1663), StringTable.getText((byte) 1, 1644)};
		this.message = "";
		this.cachedItems = new Vector(3);
		this.createdCount = 0;
		// Starts on screen 9 with state 0, so paint shows the loading picture until the first
		// reply arrives.
		this.screenState = 9;
		this.prevScreenState = 9;
		this.fieldIndex = 0;
		this.fieldValue = 0;
		this.hintFlag = 0;
		this.roleId = 0;
		this.active = true;
		this.text = "";
		this.hintLabels = new String[]{StringTable.getText((byte) 1, 1653), StringTable.getText((byte) 1, 1654), StringTable.getText((byte) 1, 1655), StringTable.getText((byte) 1, 1656)};
		this.arrowTick = 0;
		this.listMenu = null;
		this.blinkTimer = 0;
		this.blinkPeriod = 30;
		this.roles = new Vector();
		this.selectedIndex = 0;
		this.subState = 0;
		this.tabLabels = new String[]{(StringTable.getText((byte) 1, 1661)), (StringTable.getText((byte) 1, 1662)), (StringTable.getText((byte) 1, 1663))};
		this.actionLabels = new String[]{StringTable.getText((byte) 1, 1667), StringTable.getText((byte) 1, 1668), StringTable.getText((byte) 1, 1669)};
		this.confirmLabels = new String[]{StringTable.getText((byte) 1, 1666), StringTable.getText((byte) 1, 1667), StringTable.getText((byte) 1, 1668), StringTable.getText((byte) 1, 1669)};
		
		this.hintCounter = 0;
		this.nameInput = "";
		this.infoText = "";
		this.nameBox = null;
		this.alert = null;
		this.owner = owner;
		this.sender = owner.connection;
		this.reader = owner.readBuffer;
		this.writer = owner.writeBuffer;
	}

	/**
	 * Releases every listed role and preview actor, then resets owner, drops both loading images
	 * and the player, and calls GameConfig.loadJobIcon(false). The same sequence runs inline in
	 * onKey before entering the game.
	 */
	public final void release() {
		for (byte i = 0; i < this.roles.size(); ++i) {
			ActorView role;
			if ((role = (ActorView) this.roles.elementAt(i)) != null) {
				role.release();
			}
		}
		// roles is left empty rather than four nulls, so getSelectedRole throws until a list reply
		// refills it.
		this.roles.removeAllElements();
		if (this.roleSlots != null) {
			for (byte i = 0; i < this.roleSlots.length; ++i) {
				if (this.roleSlots[i] != null) {
					this.roleSlots[i].release();
				}
				this.roleSlots[i] = null;
			}
		}

		this.roleSlots = null; //角色动画
		this.owner.resetAll();
		GuiUtil.loadingImage1 = null;
		GuiUtil.loadingImage2 = null;
		this.owner.player = null;
		GameConfig.loadJobIcon(false);
	}

	/**
	 * Switches screens and resets fieldIndex, GuiUtil.progress and state to 0 before doing any
	 * setup for the new screen.
	 */
	public final void changeState(byte screen, byte previous) {
		this.screenState = screen;
		this.prevScreenState = previous;
		this.fieldIndex = 0;
		GuiUtil.progress = 0;
		this.state = 0;
		switch (screen) {
		case 7:
			this.scrollOffset = 0;
			break;
		case 8:
			// The form is built only when listMenu is null; each path that leaves screen 8 clears
			// it, so coming back rebuilds it.
			if (this.listMenu == null) {
				this.listMenu = null;
				this.listMenu = new SceneManager();
				this.listMenu.loadFromResource("/data/ui/createRole.bin");

				//菜单
				int count = this.optionLabels.length;
				for (int i = 0; i < count; ++i) {
					((MapLabel) this.listMenu.getElement((byte) i)).text = this.optionLabels[i];
					((MapLabel) this.listMenu.getElement((byte) i)).useAltColor = true;
				}

				ScrollingTextPanel panel; 
				(panel = (ScrollingTextPanel) this.listMenu.getElement((byte) 4)).width = (short) (176 - 2 * panel.left);
				panel.height = (short) (182 - panel.top);

				// Shows the hint for the title value delivered by reply 18; hintLabels has four
				// entries, so that value must be 0 to 3.
				this.setPromptText(0, this.fieldValue);
				this.resetBlink();
				return;
			}
			break;
		case 9:
			this.hintFlag = 0;
			return;
		case 12:
			// Shows the shared text field and makes this screen its listener, so typed text comes
			// back through onText.
			GameMIDlet.state.visible = true;
			GameMIDlet.state.listener = this;
			GameMIDlet.state.setText(nameInput);
			if (owner.display.screenType == 0) {
				GameMIDlet.state.setMaxLength(6);
			} else {
				GameMIDlet.state.setMaxLength(16);
			}
			return;
		}

	}

	/**
	 * Any key first clears owner.ready2, the error overlay painted by drawStatePanel, and is
	 * otherwise ignored.
	 */
	public final void onKey(int key) {
		this.keyCode = key;
		if (this.owner.ready2) {
			this.owner.ready2 = false;
		} else {
			switch (this.screenState) {
			case 7:
				key = this.keyCode;
				if (this.subState == 0) {
					switch (key) {
					case -7:
						// -7 leaves for owner mode -11 and sets GameConfig.online.
						this.owner.setMode((byte) -11);
						GameConfig.online = true;
						return;
					case -6:
					case -5:
						ActorView selected;
						// A filled slot opens the action menu, with four confirmLabels entries for
						// a visible role and three actionLabels entries otherwise. An empty slot
						// sends command 18 and waits on screen 9 with previous 8; reply 18 then
						// opens the form.
						if ((selected = (ActorView) this.roles.elementAt(this.selectedIndex)) != null) {
							if (selected.visible) {
								this.menu = new Menu(this.confirmLabels);
							} else {
								this.menu = new Menu(this.actionLabels);
							}
							this.subState = 1; //操作子菜单
							return;
						}
						this.requestCreatableRoles();
						this.changeState((byte) 9, (byte) 8);
						return;
					case -2:
					case -1:
						this.scrollOffset = 0;
						// Moves the selection over the four slots and restarts name scrolling for
						// the newly selected entry.
						this.selectedIndex = (byte) GuiUtil.stepIndex(this.selectedIndex, 4, key);
						return;
					}
				} else {
					// takeResult gives -1 when nothing was picked and -2 on cancel; any other
					// value is a menu index. Its meaning depends on role.visible, because the two
					// menus differ.
					if (this.subState == 1) {
						ActorView role = (ActorView) this.roles.elementAt(this.selectedIndex);
						this.menu.handleKey(key);
						byte choice;
						if ((choice = this.menu.takeResult()) != -1) {
							if (choice == -2) {
								this.menu = null;
								this.subState = 0;
							} else if (role.visible) {
								if (choice == 0) {
									// Opens the native name box for an existing role, without
									// initial text.
									this.openNameBox(null, null, true); 
								} else if (choice == 1) {
									this.subState = 3;
								} else if (choice == 2) {
									if (role != null) {
										// Starts the delete flow: the shared text field is cleared
										// and hidden before screen 12 shows it again, so earlier
										// text does not carry over.
										this.roleId = role.level;
										GameMIDlet.state.reset();
										this.closeTextInput();
										this.nameInput = "";
										this.changeState((byte) 12, (byte) 7);
										this.infoText = this.getHintText(false);
									}
									
								} else if (choice == 3) {
									// Goes to creation only if some slot is empty; if all four are
									// filled, the menu stays open.
									for (int i = 0; i < this.roles.size(); ++i) {
										if ((role = (ActorView) this.roles.elementAt(i)) == null) {
											this.requestCreatableRoles();
											this.changeState((byte) 8, (byte) 7);
											return;
										}
									}
								}
							} else if (choice == 0) {
								if (role != null) {
									// Copies the role into GameConfig.defaultValues, opens the
									// owner's panel with account values and level, and switches
									// owner to MODE_BUSY.
									GameConfig.defaultValues[0] = Integer.toString(role.level);
									GameConfig.defaultValues[GameConfig.IDX_NAME] = role.name;
									GameConfig.defaultValues[GameConfig.IDX_TYPE] = String.valueOf(role.type);
									GameConfig.defaultValues[GameConfig.IDX_VARIANT] = String.valueOf(role.variant);
									GameConfig.defaultValues[GameConfig.IDX_SLOT] = String.valueOf(role.slot);
									GameConfig.defaultValues[GameConfig.IDX_ID] = String.valueOf(role.id);
									this.subState = 0;
									this.owner.openPanel(GameConfig.inputValues[2], GameConfig.inputValues[1], GameConfig.defaultValues[0]);
									this.owner.sendCommand(GameController.MODE_BUSY);
								}
							} else if (choice == 1) {
								if (role != null) {
									this.roleId = role.level;
									GameMIDlet.state.reset();
									this.closeTextInput();
									this.nameInput = "";
									this.changeState((byte) 12, (byte) 7);
									this.infoText = this.getHintText(false);
								}
							} else if (choice == 2) {
								// With a free slot this starts creation; with all four filled it
								// shows the message overlay of subState 2.
								for (int i = 0; i < this.roles.size(); ++i) {
									if ((role = (ActorView) this.roles.elementAt(i)) == null) {
										this.requestCreatableRoles();
										this.changeState((byte) 8, (byte) 7);
										return;
									}
								}
								this.subState = 2;
							}
						}

						// Clears the pick so the same choice is not taken again on the next key;
						// after a cancel menu is already null.
						if (this.menu != null) {
							this.menu.clearResult();
						}

						return;
					}

					if (this.subState == 2) {
						// Keys -6, -5 and -7 each close the message overlay and return to the
						// action menu.
						if (key == -6 || key == -5 || key == -7) {
							this.subState = 1;
							return;
						}
					} else if (this.subState == 3 && (key == -6 || key == -5 || key == -7)) {
						this.subState = 1;
						return;
					}
				}
				break;
			case 8:
				// The form handles the key first, so activeId is up to date when the up/down cases
				// read it.
				int code = this.keyCode;
				CharacterCreateScreen screen = this;
				if (this.listMenu != null) {
					this.listMenu.onKey(code);
				}

				switch (code) {
				// Drops the form and returns to the list; changeState rebuilds the form on the
				// next visit.
				case -7:
					if (screen.listMenu != null) {
						screen.listMenu.clearElements();
						screen.listMenu = null;
					}
					screen.changeState((byte) 7, (byte) 8);
					return;
				case -6:
				case -5:
					// With a name set, sends command 16 as int account
					// (GameConfig.inputValues[2]), string name, then bytes for title, color and
					// size. With an empty name, control falls through to case 35 and the name box
					// opens instead.
					if (!screen.roleFields[0].equals("")) {
						if (screen.listMenu != null) {
							screen.listMenu.clearElements();
							screen.listMenu = null;
						}

						screen.state = 0;
						screen.writer.rewind();
						screen.writer.writeInt(Integer.parseInt(GameConfig.inputValues[2]));
						screen.writer.writeString(screen.roleFields[0]);
						screen.writer.writeByte(Byte.parseByte(screen.roleFields[1]));
						screen.writer.writeByte(Byte.parseByte(screen.roleFields[2]));
						screen.writer.writeByte(Byte.parseByte(screen.roleFields[3]));
						screen.sender.send(16, screen.writer.toByteArray());
						screen.changeState((byte) 9, (byte) 8);
						return;
					}
				case 35:
					// Opens the name box filled with the current name, as a new role.
					screen.openNameBox(null, screen.roleFields[0], false);
					return;
				case -4:
				case -3:
					// Cycles the value within the length of the row's table, then stores it back
					// into roleFields[fieldIndex+1], e.g. row 1 writes [2]. Only the title and
					// size rows refresh the panel text.
					if (screen.fieldIndex == 0) {
						screen.fieldValue = GuiUtil.cycleIndexPaged(screen.fieldValue, LookupTables.titles.length, code);
					} else if (screen.fieldIndex == 1) {
						screen.fieldValue = GuiUtil.cycleIndexPaged(screen.fieldValue, LookupTables.borderColors.length, code);
					} else if (screen.fieldIndex == 2) {
						screen.fieldValue = GuiUtil.cycleIndexPaged(screen.fieldValue, LookupTables.sizeNames.length, code);
					}

					if (screen.fieldIndex >= 0 && screen.fieldIndex <= 2) {
						screen.roleFields[screen.fieldIndex + 1] = String.valueOf(screen.fieldValue);
					}

					if (screen.fieldIndex == 0 || screen.fieldIndex == 2) {
						screen.setPromptText(screen.fieldIndex, screen.fieldValue);
						return;
					}
					break;
				case -2:
				case -1:
					// activeId 3 (name row) leaves fieldValue alone and shows the fixed name-rule
					// text; activeId 4 (the panel) changes nothing.
					screen.fieldIndex = screen.listMenu.activeId; //光标
					if (screen.fieldIndex >= 0 && screen.fieldIndex <= 2) {
						screen.fieldValue = Integer.parseInt(screen.roleFields[screen.fieldIndex + 1]);
					}
					if (screen.fieldIndex == 0 || screen.fieldIndex == 2 || screen.fieldIndex == 3) {
						screen.setPromptText(screen.fieldIndex, screen.fieldValue);
						return;
					}
					break;
				}
				break;
			case 9:
				key = this.keyCode;
				CharacterCreateScreen current = this;
				// Keys act only once a result has arrived (state above 0); state -1 ignores all
				// keys.
				if (this.state > 0) {
					if (key != -6 && key != -5) {
						if (key == -7 && current.prevScreenState == 7) {
							if (current.state == 3 || current.state == 4 || current.state == 5) {
								current.changeState(current.prevScreenState, (byte) 9);
								return;
							}

							// -7 on state 6 drops the previews and sends command 20 with false;
							// screen 9 then records previous 6 for the reply.
							if (current.state == 6) {
								current.subState = 0;
								current.roleSlots = null;
								current.sendConfirm(false);
								current.changeState((byte) 9, (byte) 6);
								return;
							}
						}
					} else {
						// After a confirmation from screen 6, -6 or -5 exits the application.
						if (current.prevScreenState == 6) {
							current.active = false;
							current.owner.midlet.exitApp();
							return;
						}

						if (current.prevScreenState != 7) {
							current.changeState(current.prevScreenState, (byte) 9);
							return;
						}

						// State 6 enters the game with the selected role: its data goes to
						// defaultValues, everything release() frees is freed, and owner switches
						// to mode 16.
						if (current.state == 6) {
							ActorView chosen;
							if ((chosen = current.getSelectedRole()) != null) {
								GameConfig.defaultValues[0] = Integer.toString(chosen.level);
								GameConfig.defaultValues[GameConfig.IDX_NAME] = chosen.name;
								GameConfig.defaultValues[GameConfig.IDX_TYPE] = String.valueOf(chosen.type);
								GameConfig.defaultValues[GameConfig.IDX_VARIANT] = String.valueOf(chosen.variant);
								GameConfig.defaultValues[GameConfig.IDX_SLOT] = String.valueOf(chosen.slot);
								GameConfig.defaultValues[GameConfig.IDX_ID] = String.valueOf(chosen.id);
								current.subState = 0;
								for (byte i = 0; i < current.roles.size(); ++i) {
									ActorView role;
									if ((role = (ActorView) current.roles.elementAt(i)) != null) {
										role.release();
									}
								}
								current.roles.removeAllElements();
								if (current.roleSlots != null) {
									for (byte i = 0; i < current.roleSlots.length; ++i) {
										if (current.roleSlots[i] != null) {
											current.roleSlots[i].release();
										}
										current.roleSlots[i] = null;
									}
								}
								current.roleSlots = null;
								current.owner.resetAll();
								GuiUtil.loadingImage1 = null;
								GuiUtil.loadingImage2 = null;
								current.owner.player = null;
								current.owner.setMode((byte) 16);
								GameConfig.loadJobIcon(false);
								return;
							}
						} else if (current.state == 3 || current.state == 4 || current.state == 5) {
							// States 3 to 5 (from reply 303) reopen the name box so the entry can
							// be made again.
							current.openNameBox(null, null, true);
							return;
						}
					}
				}
				break;
			case 11:
				code = this.keyCode;
				screen = this;
				// From the list, -6 or -5 sends command 22 with roleId and nameInput and waits on
				// screen 9. From the form, -6, -5 and -7 all return to it.
				if (code != -6 && code != -5) {
					if (code == -7) {
						if (screen.prevScreenState == 7) {
							screen.changeState(screen.prevScreenState, (byte) 11);
							return;
						}

						if (screen.prevScreenState == 8) {
							screen.changeState((byte) 8, (byte) 11);
							return;
						}
					}
				} else {
					if (screen.prevScreenState == 7) {
						screen.sendRoleCommand(screen.roleId, screen.nameInput);
						screen.changeState((byte) 9, (byte) 7);
						return;
					}

					if (screen.prevScreenState == 8) {
						screen.changeState((byte) 8, (byte) 11);
					}
				}
				break;
			case 12:
				key = this.keyCode;
				current = this;
				// Keys act only while the text field reports ready; each key is still passed to
				// the field at the end.
				if (GameMIDlet.state.ready) {
					if (key != -6 && key != -5) {
						if (key == -7 && current.prevScreenState == 7) {
							current.changeState(current.prevScreenState, (byte) 12);
							this.closeTextInput();
							current.nameInput = "";
						}
					} else if (current.prevScreenState == 7) {
						// -5 with nothing typed opens a native NameInputForm limited to 6 or 16
						// characters, depending on screenType.
						if (key == -5 && current.nameInput.equals("")) {
							current.nameBox = null;
							if (current.owner.display.screenType == 0) {
								current.nameBox = new NameInputForm(current, StringTable.getText((byte) 1, 1646), "", 6, 0);
							} else {
								current.nameBox = new NameInputForm(current, StringTable.getText((byte) 1, 1647), "", 16, 0);
							}

							Display display = Display.getDisplay(current.owner.midlet);  
							display.setCurrent(current.nameBox);
						} else if (current.owner.display.screenType == 0) {
							// On screenType 0, only the exact text "delete" sends command 22;
							// anything else raises the error hint.
							if(current.nameInput.equals("delete")) {
								current.sendRoleCommand(current.roleId, current.nameInput);
								current.changeState((byte) 9, (byte) 7);  
								current.closeTextInput();
								current.nameInput = "";
								current.subState = 0;
							}
							else current.hintFlag = 1;
						}
						else {
							if(current.nameInput.equals("")) current.hintFlag = 1;
							else {
								// Other screen types accept lengths from 6 to 15: "abcde" raises
								// the hint, "abcdef" sends command 22.
								if(current.nameInput.length() >= 6 && current.nameInput.length() < 16) {
									current.sendRoleCommand(current.roleId, current.nameInput);
									current.changeState((byte) 9, (byte) 7);
									current.closeTextInput();
									current.nameInput = "";
									current.subState = 0;
								}
								else current.hintFlag = 1;
							}

						}

					}
				}

				GameMIDlet.state.handleKey(key);
				break;
			}

			return;
		}
	}

	/**
	 * Picks the error or info text, using texts 1649/1650 on screenType 0 and 1651/1652 otherwise.
	 */
	private String getHintText(boolean isError) {
		String result = isError ? StringTable.getText((byte) 1, 1649) : StringTable.getText((byte) 1, 1650);
		if (this.owner.display.screenType != 0) {
			result = isError ? StringTable.getText((byte) 1, 1651) : StringTable.getText((byte) 1, 1652);
		}

		return result;
	}

	/**
	 * Returns null for an empty slot; throws if roles holds no element at selectedIndex, as after
	 * release().
	 */
	public final ActorView getSelectedRole() {
		return (ActorView) this.roles.elementAt(this.selectedIndex);
	}

	// 绘制逻辑
	public final void paint(Graphics g) {
		// Screen 8 paints only after reply 18 has loaded previews (roleSlots non-null). Screen 9
		// paints loading while state is 0.
		if (this.active) {
			++this.frameTick;
			if (this.frameTick > 10) {
				this.frameTick = 0;
			}

			g.setFont(GameConfig.defaultFont);
			// Kept so drawCursorArrows and the form code can draw without passing g.
			this.graphics = g;
			switch (this.screenState) {
			case 7:
				this.drawStatePanel(g);
				return;
			case 8:
				CharacterCreateScreen screen = this;
				if (this.roleSlots != null) {
					Graphics gfx;
					GuiUtil.drawHint(StringTable.getText((byte) 1, 1669), (gfx = screen.graphics));
					if (screen.listMenu != null) {
						screen.listMenu.paint(gfx);
						// A focused panel gets an outline drawn around it.
						if (screen.listMenu.activeId == 4) {
							ScrollingTextPanel panel = (ScrollingTextPanel) screen.listMenu.getElement((byte) 4);
							screen.graphics.setColor(5439234);
							screen.graphics.drawRect(panel.left, panel.top + 3, panel.width, panel.height);
						}
					}

					// Form layout is measured in widths of text 1743 (w). Values sit at left + 2w
					// + 5 + 3w: with w = 12 and left = 8 that is 73.
					int charWidth = GameConfig.defaultFont.stringWidth(StringTable.getText((byte) 1, 1743));
					short left = ((ScrollingTextPanel) screen.listMenu.getElement((byte) 4)).left;
					int valueX = left + (charWidth << 1) + 5 + charWidth * 3;
					int top = ((MapLabel) screen.listMenu.getElement((byte) 0)).top;
					int titleIndex = Integer.parseInt(screen.roleFields[1]);
					int colorIndex = Integer.parseInt(screen.roleFields[2]);
					int sizeIndex = Integer.parseInt(screen.roleFields[3]);
					
					GuiUtil.drawLabelBox(screen.graphics, screen.roleFields[0], left + (charWidth << 1) + 5, top + 60, charWidth * 6 + 10, GameConfig.labelBoxHeight,
							screen.listMenu.activeId, 3);
					
					//光标
					screen.drawCursorArrows(valueX, top + 3, charWidth * 3 + 10, screen.listMenu.activeId == 0);
					screen.drawCursorArrows(valueX, top + 20 + 3, (charWidth << 1) + 10, screen.listMenu.activeId == 1);
					screen.drawCursorArrows(valueX, top + 40 + 3, charWidth * 3 + 10, screen.listMenu.activeId == 2);
					
					// The focused row is drawn in 5439234 and the others in colorGold.
					int textColor = screen.listMenu.activeId == 0 ? 5439234 : GameConfig.colorGold;
					GuiUtil.drawTextWithShadow(LookupTables.titles[titleIndex], valueX, top, GameConfig.smallSpacing, -1, textColor, screen.graphics);
					textColor = screen.listMenu.activeId == 1 ? 5439234 : GameConfig.colorGold;
					GuiUtil.drawTextWithShadow(LookupTables.borderColors[colorIndex], valueX, top + 20, GameConfig.smallSpacing, -1, textColor, screen.graphics);
					textColor = screen.listMenu.activeId == 2 ? 5439234 : GameConfig.colorGold;
					GuiUtil.drawTextWithShadow(LookupTables.sizeNames[sizeIndex], valueX, top + 40, GameConfig.smallSpacing, -1, textColor, screen.graphics);
					
					int iconX = left + (charWidth << 3) + 30;
					int iconWidth = 166 - iconX;

					// The job icon strip holds 16-pixel cells, one per title, so title 2 reads
					// from x = 32. The icon is centered in the area right of iconX.
					GuiUtil.drawImageClipped(GameConfig.imgJobIcon, iconX + iconWidth / 2 - 8, top + 8, titleIndex << 4, 0, 16, 16, screen.graphics);
					ActorView preview = null;
					// Color index 0 or 1 picks one of the title's two previews; any other color
					// shows no preview.
					if (colorIndex == 0) {
						preview = (ActorView) screen.roleSlots[titleIndex << 1];
					} else if (colorIndex == 1) {
						preview = (ActorView) screen.roleSlots[(titleIndex << 1) + 1];
					}

					if (preview != null) {
						drawRoleIcon(screen.graphics, iconX + iconWidth / 2, top + 80 - 20, preview, (byte) 3);
					}

					// The bottom bar label changes once a name has been entered.
					if (screen.roleFields[0].equals("")) {
						GuiUtil.drawBottomBar(StringTable.getText((byte) 1, 1658), StringTable.getText((byte) 0, 1), screen.graphics);
					} else {
						GuiUtil.drawBottomBar(StringTable.getText((byte) 1, 1665), StringTable.getText((byte) 0, 1), screen.graphics);
					}

					GuiUtil.drawHeader(StringTable.getText((byte) 1, 1659), screen.graphics);
					// While the panel is unfocused it turns a page every blinkPeriod frames, going
					// back to page 1 after the last page.
					if (screen.listMenu != null && screen.listMenu.activeId != 4) {
						if (screen.listMenu != null) {
							ScrollingTextPanel panel = (ScrollingTextPanel) screen.listMenu.getElement((byte) 4);
							++screen.blinkTimer;
							if (screen.blinkTimer >= screen.blinkPeriod) {
								screen.blinkTimer = 0;
								if (panel.currentPage >= panel.pageCount) {
									panel.currentPage = 1;
									return;
								}

								++panel.currentPage;
							}
						}
					}
				}

				return;
			case 9:
				screen = this;
				// State 0 shows loading, and -1 shows hint 1672 with an empty bottom bar.
				if (this.state == 0) {
					GuiUtil.drawLoadingScreen(g);
					return;
				}

				if (this.state == -1) {
					GuiUtil.drawHint(StringTable.getText((byte) 1, 1672), g);
					GuiUtil.drawBottomBar((String) null, (String) null, g);
					return;
				}

				g.setColor(16777215);
				String prompt = "";
				int showPrompt = 0;
				if (this.state == 10) {
					prompt = StringTable.getText((byte) 1, 1673);
					showPrompt = 1;
				}

				// The prompt depends on both the screen that led here and the result code. Some
				// code pairs switch screens instead of showing a prompt.
				switch (screen.prevScreenState) {
				case 6:
					if (screen.state == 1) {
						// The list reply fills slots from index 0, so an empty slot 0 means the
						// account has no roles and creation starts at once.
						ActorView first = (ActorView) screen.roles.elementAt(0);
						if (first == null) {
							screen.requestCreatableRoles();
							screen.changeState((byte) 9, (byte) 8);
							return;
						}

						screen.changeState((byte) 7, (byte) 6);
						return;
					} else {
						if (screen.state == 2) {
							prompt = StringTable.getText((byte) 1, 1674);
							showPrompt = 1;
							break;
						}

						if (screen.state == 3) {
							prompt = StringTable.getText((byte) 1, 1675);
							showPrompt = 1;
						}
					}
					break;
				case 7:
					// After a successful delete the list shows again; because changeState zeroes
					// state, no prompt box is drawn.
					if (screen.state == 1) {
						screen.changeState((byte) 7, (byte) 9);
						prompt = StringTable.getText((byte) 1, 1683);
						break;
					} else {
						if (screen.state == 2) {
							prompt = StringTable.getText((byte) 1, 1684);
							showPrompt = 1;
							break;
						}

						if (screen.state == 3) {
							prompt = StringTable.getText((byte) 1, 1679);
							showPrompt = 1;
							break;
						}

						if (screen.state == 4) {
							prompt = StringTable.getText((byte) 1, 1680);
							showPrompt = 1;
							break;
						}

						if (screen.state == 5) {
							prompt = StringTable.getText((byte) 1, 1681);
							showPrompt = 1;
							break;
						}

						if (screen.state == 6) {
							prompt = StringTable.getText((byte) 1, 1682);
							showPrompt = 1;
						}
					}
					break;
				case 8:
					if (screen.state == 1) {
						screen.changeState((byte) 7, (byte) 8);
						return;
					} else {
						if (screen.state == 2) {
							prompt = StringTable.getText((byte) 1, 1676);
							showPrompt = 1;
							break;
						}

						if (screen.state == 3) {
							prompt = StringTable.getText((byte) 1, 1677);
							showPrompt = 1;
							break;
						}

						if (screen.state == 4) {
							prompt = StringTable.getText((byte) 1, 1678);
							showPrompt = 1;
						}
					}
				}

				if (showPrompt != 0) {
					// Prompts that onKey answers with -6/-5 or -7 choices (list states 3 to 6) use
					// button style 3; all others use style 0.
					if (screen.prevScreenState == 7 && (screen.state == 6 || screen.state == 5 || screen.state == 4 || screen.state == 3)) {
						GuiUtil.drawButtons(g, prompt, (byte) 3);
					} else {
						GuiUtil.drawButtons(g, prompt, (byte) 0);
					}
				}

				return;
			case 11:
				GuiUtil.drawButtons(g, this.text, (byte) 3);
				return;
			case 12:
				// Name entry paints over the list when it came from the list, then draws infoText
				// and the typed name.
				if (this.prevScreenState == 7) {
					this.drawStatePanel(g);
				}

				screen = this;
				GuiUtil.drawSummary(g, this.infoText, this.nameInput);
				if (screen.hintFlag == 1) {
					String errorText = screen.getHintText(true);
					// The counter is raised before the test, so the box is drawn on counts 1 to 7
					// and cleared on the eighth frame.
					this.hintCounter++;
					if (screen.hintCounter < 8) {
						g.setColor(3932168);
						g.fillRect(20, 84, 136, 40);
						// Centers the error text on x = 88, half of the 176-pixel width used for
						// the screen clip.
						int textX = 88 - GameConfig.defaultFont.stringWidth(errorText) / 2;
						GuiUtil.drawTextWithShadow(errorText, textX, 94, 20, -1, 16777215, g);
						return;
					}
					screen.hintCounter = 0;
					screen.hintFlag = 0;
				}
				break;
			}
		}
	}

	private void drawCursorArrows(int x, int y, int width, boolean selected) {
		// Places a left and a right triangle around a span of the given width centered on x.
		int half = width >> 1;
		int leftX = x - half - 5;
		int rightX = x + half;
		// arrowTick advances on every call; the form calls this three times per frame, so it moves
		// three steps a frame.
		this.arrowTick = (byte) ((this.arrowTick + 1) % 10);
		int offset;
		if (selected) { 
			// The selected row's arrows move out 3 pixels while arrowTick is 5 to 9; e.g. tick 7
			// gives 7/5 = 1, offset 3.
			offset = (byte) (this.arrowTick / 5) * 3;
			leftX -= offset;
			rightX += offset;
		}

		this.graphics.setColor(GameConfig.colorPale);
		this.graphics.fillTriangle(leftX, y + 5, leftX + 5, y, leftX + 5, y + 10);
		this.graphics.fillTriangle(rightX, y, rightX, y + 10, rightX + 5, y + 5);
	}

	/**
	 * Field 3 sets a fixed text, field 0 uses hintLabels[value] (0 to 3), field 2 uses
	 * LookupTables.modeNames[value], and field 1 keeps the previous message.
	 */
	private void setPromptText(int field, int value) {
		if (field == 3) {
			this.message = "\u540d\u5b57\u53ef\u7531\u5b57\u6bcd\u3001\u6570\u5b57\u3001\u6c49\u5b57\u7ec4\u6210\uff0c\u6700\u591a\u4e0d\u8d85\u8fc7\u516d\u4e2a\u3002";
		} else if (field == 0) {
			this.message = this.hintLabels[value];
		} else if (field == 2) {
			this.message = LookupTables.modeNames[value];
		}

		if (this.listMenu != null) {
			ScrollingTextPanel panel = (ScrollingTextPanel) this.listMenu.getElement((byte) 4);
			// The panel text is replaced only for a non-empty message; pageCount is cleared first
			// and paging restarts.
			if (this.message != null && !"".equals(this.message)) {
				panel.pageCount = 0;
				panel.setText(this.message);
				this.resetBlink();
			}
		}

	}

	/**
	 * Restarts auto paging from page 1.
	 */
	private void resetBlink() {
		this.blinkTimer = 0;
		if (this.listMenu != null) {
			((ScrollingTextPanel) this.listMenu.getElement((byte) 4)).currentPage = 1;
		}

	}

	/**
	 * Draws the actor's frame with fixed arguments 2 and 3; a null role draws nothing.
	 */
	private static void drawRoleIcon(Graphics g, int x, int y, ActorView role, byte mode) {
		if (role != null) {
			role.drawFrame(g, x, y, 2, 3);
		}

	}

	/**
	 * Fills a 50-pixel row: name and size on top; job icon, type name, id with suffix text 634,
	 * and label below.
	 */
	private void drawRoleEntry(Graphics g, int x, int y, ActorView role, int color, boolean selected) {
		String name = role.name;
		String sizeName = LookupTables.sizeNames[role.slot];
		String idText = new StringBuffer(String.valueOf(role.id)).append(StringTable.getText((byte) 1, 634)).toString();
		String typeName = LookupTables.titles[role.type];
		
		role.drawAt(g, 7, y + 2);
		
		// This icon strip uses 12-pixel cells indexed by role type.
		GuiUtil.drawImageClipped(GameConfig.imgJobIcon, 7, y + 25, role.type * 12, 0, 12, 12, g); //图标
		
		g.setColor(16762624);
		
		if (selected) {
			int nameY = y + 2;
			int nameX = 30;
			
			// 名字过长时横向滚动显示
			int drawX = nameX;
			// The name is clipped to six widths of one CJK glyph. Only names over six characters
			// scroll, by one pixel per paint. Once the offset reaches the name width it restarts
			// at -clipWidth, so the text comes in again from the right.
			int clipWidth = GameConfig.defaultFont.stringWidth("名") * 6;
			int nameWidth = GameConfig.defaultFont.stringWidth(name);
			if (name.length() > 6) {
				this.scrollOffset++;
				if (this.scrollOffset >= nameWidth) {
					this.scrollOffset = -clipWidth;
				}

				drawX = nameX - this.scrollOffset;
			}

			g.setClip(nameX, nameY, clipWidth, GameConfig.lineHeight);
			GuiUtil.drawTextWithShadow(name, drawX, nameY, 0, -1, color, g);
			// Restores the full 176x208 clip for later drawing.
			g.setClip(0, 0, 176, 208);
		} else {
			GuiUtil.drawTextWithShadow(name, 30, y + 2, 0, -1, color, g);
		}

		GuiUtil.drawTextWithShadow(sizeName, 120, y + 2, 0, -1, color, g);
		
		GuiUtil.drawTextWithShadow(typeName, 30, y + 25, 0, -1, 16777215, g);
		GuiUtil.drawTextWithShadow(idText, 80, y + 25, 0, -1, 16777215, g);
		String label = role.label;
		// Labels over three characters show their first two plus "..", e.g. a five-character label
		// becomes two characters and "..".
		if (role.label.length() > 3) {
			label = new StringBuffer(String.valueOf(label.substring(0, 2))).append("..").toString();
		}
		GuiUtil.drawTextWithShadow(label, 120, y + 25, 0, -1, 16777215, g);
	}

	/**
	 * Draws the list screen: header with title, preview panel, list panel with three tab labels 61
	 * pixels apart, and bottom bar. It stops after the bottom bar when roles is empty.
	 */
	private void drawStateScreen(Graphics g) {
		GuiUtil.drawFramedBox(0, 0, 176, GuiUtil.panelY, 2828325, g);
		GuiUtil.drawTextWithShadow(title, 88, 5, GameConfig.smallSpacing, -1, 16762624, g);
		GuiUtil.drawPanelBox(0, GuiUtil.panelY, 176, 60, 0, g);
		int listY = GuiUtil.panelY + 60;
		// The list panel runs from listY down to 187; e.g. panelY 40 gives listY 100 and height
		// 87.
		int listHeight = 187 - listY;
		GuiUtil.drawPanelBox(0, listY, 176, listHeight, 0, g);
		g.setColor(7802127);
		g.fillRect(5, listY + 10, 166, 25);

		int index;
		for (index = 0; index < this.tabLabels.length; ++index) {
			GuiUtil.drawTextWithShadow(this.tabLabels[index], 10 + index * 61, listY + 11, GameConfig.anchorTop, 1968128, 16762624, g);
		}

		GuiUtil.drawBottomBar(StringTable.getText((byte) 1, 1664), StringTable.getText((byte) 0, 1), g);
		byte count;
		if ((count = (byte) this.roles.size()) <= 0) {
			return;
		} else {
			ActorView current;
			// Guards against selectedIndex lying beyond the end of roles.
			try {
				current = (ActorView) this.roles.elementAt(this.selectedIndex);
			} catch (Exception e) {
				current = null;
			}

			if (current != null) {
				drawRoleIcon(g, 88, 70, current, (byte) 3);
			}

			// Rows shown come from the window range[0] to range[1]; each row sits 58 pixels below
			// the last, from y = 128.
			int[] range = GameCanvas2.computeWindow(4, 1, this.selectedIndex);
			for (index = range[0]; index < range[1]; ++index) {
				ActorView role = (ActorView) this.roles.elementAt(index);
				if (this.selectedIndex == index) {
					GuiUtil.drawTiledBox(5, 128 + 58 * (index - range[0]), 166, 50, 0, g); 
					if (role != null) {
						drawRoleEntry(g, 5, 128 + 58 * (index - range[0]), role, 16762624, true);
						continue;
					}
					// A selected empty slot changes the bottom bar label, then text 1669 is drawn
					// in its place like any empty row.
					GuiUtil.drawBottomBar(StringTable.getText((byte) 1, 1665), StringTable.getText((byte) 0, 1), g);
				} else if (role != null) {
					drawRoleEntry(g, 5, 128 + 58 * (index - range[0]), role, 16762624, false);
					continue;
				}
				GuiUtil.drawTextWithShadow(StringTable.getText((byte) 1, 1669), 15, 128 + 58 * (index - range[0]) + (50 - GameConfig.lineHeight) / 2, 0, -1, 16762624, g);
			}
			
			GameCanvas2.paintScrollBar(count, 3, this.selectedIndex, 176, listY, listHeight - 2, g);
			GuiUtil.drawCornerFrame(0, listY, 176, listHeight, g);
			// Marks further entries below while the selection is above the last slot, and above
			// while it is past the first.
			if (this.selectedIndex < 3) {              //菜单下方向
				GameConfig.drawMirroredBackdrop(g, 88, 180);
			}

			if (this.selectedIndex > 0) { //菜单上方向
				GameConfig.drawBackdrop(g, 88, 122);
			}
			
		}
	}

	/**
	 * Needs menu non-null; it backs subStates 1 to 3.
	 */
	private void drawRoleList(Graphics g) {
		this.drawStateScreen(g);
		this.menu.paint(g);
	}

	/**
	 * The ready2 error box is drawn over every substate.
	 */
	private void drawStatePanel(Graphics g) {
		if (this.subState == 0) {
			this.drawStateScreen(g);
		} else if (this.subState == 1) {
			this.drawRoleList(g);
		} else if (this.subState == 2) {
			this.drawRoleList(g);
			GuiUtil.drawButtons(g, StringTable.getText((byte) 1, 1670), (byte) 3);
		} else if (this.subState == 3) {
			this.drawRoleList(g);
			GuiUtil.drawButtons(g, StringTable.getText((byte) 1, 1671), (byte) 3);
		}

		if (this.owner.ready2) {
			GuiUtil.drawButtons(g, this.owner.errorMessage, (byte) 1);
		}

	}

	/**
	 * Text field callback: screen 3 stores into GameConfig.inputValues[0] or [1], depending on
	 * fieldIndex; screen 12 stores the name being typed.
	 */
	public final void onText(String input) {
		if (this.screenState == 3) {
			if (this.fieldIndex < 2) {
				GameConfig.inputValues[this.fieldIndex] = input;
			}
		} else if (this.screenState == 12) {
			this.nameInput = input;
		}

	}

	//查询可创建的角色
	private void requestCreatableRoles() {
		// Command 18 is sent with an empty body.
		this.writer.rewind();
		this.sender.send(18, this.writer.toByteArray());
	}

	//删除角色请求
	private void sendRoleCommand(int id, String input) {
		// state is set to 0 so screen 9 shows loading until reply 22 arrives.
		this.state = 0;
		this.writer.rewind();
		this.writer.writeInt(id);
		this.writer.writeString(input);
		this.sender.send(22, this.writer.toByteArray());
	}

	/**
	 * Command 20 carries one boolean, and state 0 marks it pending.
	 */
	final void sendConfirm(boolean flag) {
		this.state = 0;
		this.writer.rewind();
		this.writer.writeBoolean(flag);
		this.sender.send(20, this.writer.toByteArray());
	}

	/**
	 * Each reply starts with a result byte; some then carry more fields, which must be read in the
	 * order written below.
	 */
	public final void handleServerReply(int command) {
		CharacterCreateScreen screen;
		byte result;
		switch (command) {
		case 16:
			// On success the chosen preview actor becomes the new role. Its level and label come
			// from the reply and the rest from the form, and it goes into the first empty slot,
			// which is then selected.
			if ((result = this.reader.readByte()) == 1) { //角色创建成功
				roleCreated = true;
				++this.createdCount;

				ActorView created = new ActorView();
				int titleIndex = Integer.parseInt(this.roleFields[1]);
				int colorIndex;
				if ((colorIndex = Integer.parseInt(this.roleFields[2])) == 0) {
					created = (ActorView) this.roleSlots[titleIndex << 1];
				} else {
					created = (ActorView) this.roleSlots[(titleIndex << 1) + 1];
				}

				created.level = this.reader.readInt();
				created.label = this.reader.readString();
				created.slot = Byte.parseByte(this.roleFields[3]);
				created.name = this.roleFields[0];
				created.variant = Byte.parseByte(this.roleFields[2]);
				int index = 0;
				for (; index < this.roles.size(); ++index) { //刷新列表
					if (this.roles.elementAt(index) == null) {
						this.roles.setElementAt(created, index);
						this.selectedIndex = (byte) index;
						break;
					}
				}

				if (this.roleSlots != null) {
					for (index = 0; index < this.roleSlots.length; ++index) {
						// The chosen actor now lives in roles, so it is left alone while every
						// other preview is released.
						if (this.roleSlots[index] != null && this.roleSlots[index] != created) {
							this.roleSlots[index].release();
						}

						this.roleSlots[index] = null;
					}

					this.roleSlots = null;
				}

				this.roleFields[0] = "";
				this.state = 1;
				GameConfig.defaultValues[0] = Integer.toString(created.level);
				GameConfig.defaultValues[GameConfig.IDX_NAME] = created.name;
				GameConfig.defaultValues[GameConfig.IDX_TYPE] = String.valueOf(titleIndex);
				GameConfig.defaultValues[GameConfig.IDX_VARIANT] = String.valueOf(created.variant);
				GameConfig.defaultValues[GameConfig.IDX_SLOT] = String.valueOf(created.slot);
				GameConfig.defaultValues[GameConfig.IDX_ID] = String.valueOf(created.id);
				
				this.owner.openPanel(GameConfig.inputValues[2], GameConfig.inputValues[1], GameConfig.defaultValues[0]);
				// changeState runs last and resets state to 0, so screen 9 shows loading after the
				// panel opens.
				this.changeState((byte) 9, (byte) 8);
				return;
			}

			// Result 4 gives state 2, 5 gives state 4, and any other failure gives 3; screen 9
			// shows prompts 1676, 1678 and 1677 for these.
			if (result == 4) {
				this.state = 2;
				return;
			}

			if (result != 2 && result == 5) {
				this.state = 4;
				return;
			}

			this.state = 3;
			break;
		case 18:
			screen = this;
			// On success previews are read first, then a size byte and a title byte. The color
			// index keeps its earlier value, and the form opens on the title row.
			if ((result = this.reader.readByte()) == 1) {
				FrameSet frames;
				(frames = new FrameSet()).readMirroredFrames(this.reader);
				screen.roleSlots = frames.getMirroredFrames();
				byte sizeValue = this.reader.readByte();
				byte titleValue = this.reader.readByte();
				screen.roleFields[0] = "";
				screen.roleFields[1] = String.valueOf(titleValue);
				screen.roleFields[3] = String.valueOf(sizeValue);
				screen.fieldIndex = 0;
				screen.fieldValue = titleValue;
				screen.setPromptText(screen.fieldIndex, screen.fieldValue);
				screen.state = 1;
				screen.subState = 0;
			} else {
				// A failed reply waits on screen 9 with previous 8 and state 2, which shows prompt
				// 1676.
				this.changeState((byte) 9, (byte) 8);
				this.state = 2;
				return;
			}
			this.changeState((byte) 8, (byte) 7);
			return;
		case 20:
			screen = this;
			// On success roles is rebuilt as four null slots and filled in order from the received
			// actors. Result 0 gives state 2, -1 gives 3, -2 gives -1; other values leave state as
			// it was.
			if ((result = this.reader.readByte()) == 1) {
				screen.cachedItems.removeAllElements();
				screen.roles.removeAllElements();

				for (int i = 0; i < 4; ++i) {
					screen.roles.addElement((ActorView) null);
				}

				FrameSet frames;
				(frames = new FrameSet()).readFrames(screen.reader);
				ActorView[] loaded = frames.getFrames();

				for (int i = 0; i < loaded.length; ++i) {
					screen.roles.setElementAt(loaded[i], i);
				}

				screen.state = 1;
			} else if (result == 0) {
				this.state = 2;
			} else if (result == -1) {
				this.state = 3;
			} else if (result == -2) {
				this.state = -1;
			}
			break;
		case 22:
			if ((result = this.reader.readByte()) == 1) {
				// Removes the cached record keyed by the role's level, then releases the actor and
				// empties its slot.
				RecordCache.deleteFirstInfo(((ActorView) this.roles.elementAt(this.selectedIndex)).level);
				((ActorView) this.roles.elementAt(this.selectedIndex)).release();
				this.roles.setElementAt((ActorView) null, this.selectedIndex);
				--this.createdCount;

				// 压缩列表，空位移到末尾
				Vector compacted = new Vector();
				// Moves filled slots to the front and pads with null back to the old size.
				// Deleting A from [A,B,null,null] gives [B,null,null,null].
				int size = this.roles.size();

				int i;
				for (i = 0; i < size; ++i) {
					if (this.roles.elementAt(i) != null) {
						compacted.addElement(this.roles.elementAt(i));
					}
				}

				for (i = 0; i < size; ++i) {
					try {
						// elementAt throws once i passes the compacted size; each throw appends
						// one null.
						compacted.elementAt(i);
					} catch (Exception e) {
						compacted.addElement((ActorView) null);
					}
				}

				this.roles = compacted;
				// The selection goes back to slot 0, and the outcome is reported as a line on
				// owner.
				this.selectedIndex = 0;
				this.owner.addLine(StringTable.getText((byte) 1, 1683));
			} else if (result == 0) {
				this.owner.addLine(StringTable.getText((byte) 1, 1684));
			} else if (result == 2) {
				this.owner.addLine(StringTable.getText((byte) 1, 1685));
			} else if (result == 101) {
				this.owner.addLine(this.reader.readString());
			}
			
			// Every result, including a failure, returns to the list.
			this.changeState((byte) 7, (byte) 11);
			return;
		case 303:
			screen = this;
			// Result 1 gives state 6, -1 gives 3, -2 gives 4, -3 gives 5; screen 9 shows prompts
			// 1682 and 1679 to 1681 for these when it came from the list.
			if ((result = this.reader.readByte()) == 1) {
				screen.state = 6;
				return;
			}

			if (result == -1) {
				screen.state = 3;
				return;
			}

			if (result == -2) {
				screen.state = 4;
				return;
			}

			if (result == -3) {
				screen.state = 5;
				return;
			}
			break;
		default:
			return;
		}

	}

	//关闭输入
	private void closeTextInput() {
		// Hides the shared text field and marks it invisible.
		GameMIDlet.state.hide();
		GameMIDlet.state.visible = false;
	}

	public final void showAlert(String content, int duration) {
		// One Alert is created and reused; each call shows it for 2000 ms.
		if (this.alert == null) {
			this.alert = new Alert("");
		}

		this.alert.setString(content);
		this.alert.setTimeout(2000);
		Display display = Display.getDisplay(this.owner.midlet);
		display.setCurrent(this.alert);
	}

	private void openNameBox(String caption, String initial, boolean existing) {
		this.nameBox = null;
		// Replaces the current display with a NameInputForm given the initial text and existing
		// flag; text comes back through onText.
		this.nameBox = new NameInputForm(this, null, initial, existing);
		Display display;
		(display = Display.getDisplay(this.owner.midlet)).setCurrent(this.nameBox);
	}

	public final void showMainMenu() {
		Display display = Display.getDisplay(this.owner.midlet);
		// Shows the midlet's menu screen in place of the current one.
		display.setCurrent(this.owner.midlet.menu);
	}

	static {
		// The header title is loaded once, when the class is initialized.
		title = StringTable.getText((byte) 1, 1660);
		roleCreated = false;
	}
}
