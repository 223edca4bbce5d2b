import javax.microedition.lcdui.Graphics;

public final class MenuHandler {
    public GameCanvas2 game;
    int rowIndex;
    int colIndex;
    public String[] labels;
    public String[][] subLabels;

    // -1 marks a leaf entry; anything else opens the sub-list
    public byte[] kinds;


    public int[] actions;


    public int[][] subActions;


    // bit flags per entry, read in mode 3 (bits 0-2 on select, bits 1,3,5 on cancel)
    public byte[] flags;


    public byte[][] subFlags;


    public int selectedIndex = 0;

    byte[] rawData;


    public byte itemIndex;


    public byte subIndex;


    // 0 = top-level list, 1 = sub-list
    private byte state;

    public byte mode = 0;

    public final void resetCursor() {
        game.menu = new Menu(labels);
    }

    public final void advance(int key) {
        game.menu.handleKey(key);
        if (state == 0) {
            itemIndex = game.menu.takeResult();
            if (itemIndex != -1) {
                if (itemIndex == -2) {
                    if (mode == 3) {
                        if (((flags[game.menu.selectedIndex] >> 5) & 1) == 1)
                            game.game.inputFlag = false;
                        if (((flags[game.menu.selectedIndex] >> 3) & 1) == 1)
                            game.game.sendAction(false, actions[game.menu.selectedIndex], (byte)  ((flags[game.menu.selectedIndex] >> 1) & 1));
                    } else {
                        if (game.game.headers == 2)
                            game.changeState((byte) 11, false);
                        else
                            game.changeState((byte) 17, true);
                        game.game.headers = 2;
                    }

                } else if (kinds[itemIndex] == -1)
                    if (actions[itemIndex] != -100) {
                        if (mode == 0) {
                            game.game.handleNumberKey(actions[itemIndex], (byte) 0);
                            game.bannerText = labels[itemIndex];
                        } else if (mode == 1) {
                            game.game.openSubPanel(actions[itemIndex], GameData.maxVisibleRows, (byte) 0);
                            game.caption3 = labels[itemIndex];
                            game.cursorPos = actions[itemIndex];
                        } else if (mode == 2) {
                            if (actions[itemIndex] == 6)
                                game.game.setPage((byte) 6);
                            else if (actions[itemIndex] == 3) {
                                game.showTextInput();
                            }
                        } else if (mode == 3) {
                            if (((flags[itemIndex] >> 4) & 1) == 1)
                                game.game.inputFlag = false;
                            if (((flags[itemIndex] >> 2) & 1) == 1)
                                game.game.sendAction(true, actions[itemIndex], (byte)  (flags[itemIndex] & 1));
                        }
                    } else {
                        if (mode == 3) {
                            if (((flags[itemIndex] >> 5) & 1) == 1)
                                game.game.inputFlag = false;
                            if (((flags[itemIndex] >> 3) & 1) == 1)
                                game.game.sendAction(false, actions[itemIndex], (byte)  ((flags[itemIndex] >> 1) & 1));
                        } else
                            game.changeState((byte) 11, false);

                    }
                else {
                    game.menu = null;
                    game.menu = new Menu(subLabels[itemIndex]);
                    state = 1;
                    subIndex = 0;
                    if (mode == 2)
                        game.game.itemSelector = (byte) actions[itemIndex];
                }
            }
        } else if (state == 1) {
            subIndex = game.menu.takeResult();
            if (subIndex != -1)
                if (subIndex == -2) {
                    game.menu = null;
                    game.menu = new Menu(labels);
                    game.menu.selectedIndex = itemIndex;
                    state = 0;
                } else if (mode == 0) {
                    game.game.handleNumberKey(subActions[itemIndex][subIndex], (byte) 0);
                    game.bannerText = subLabels[itemIndex][subIndex];
                } else if (mode == 1) {
                    game.game.openSubPanel(subActions[itemIndex][subIndex], GameData.maxVisibleRows, (byte) 0);
                    game.caption3 = subLabels[itemIndex][subIndex];
                    game.cursorPos = subActions[itemIndex][subIndex];
                } else if (mode == 2) {
                    game.game.itemSelector = Byte.parseByte(game.game.textTable[game.game.cachedPage.itemIndex][game.game.cachedPage.subIndex][1]);
                    game.game.pageValue = Integer.parseInt(game.game.textTable[game.game.cachedPage.itemIndex][game.game.cachedPage.subIndex][0]);
                    if (actions[itemIndex] == 0)
                        game.game.handleKeyEvent();
                    else if (actions[itemIndex] == 1)
                        game.game.handleKeyEvent();
                    else if (actions[itemIndex] == 2)
                        game.game.handleKeyEvent();
                    else if (actions[itemIndex] == 4)
                        game.game.showDetail(game.game.pageValue);
                    else if (actions[itemIndex] == 5)
                        game.game.openSlot(subActions[itemIndex][subIndex]);
                } else if (mode == 3) {
                    if (((subFlags[itemIndex][subIndex] >> 4) & 1) == 1)
                        game.game.inputFlag = false;
                    if (((subFlags[itemIndex][subIndex] >> 2) & 1) == 1)
                        game.game.sendAction(true, subActions[itemIndex][subIndex], (byte)  (subFlags[itemIndex][subIndex] & 1));
                }
        }
        if (game.menu != null) game.menu.clearResult();
    }

    public final void paint(Graphics g) {
        game.menu.paint(g);
    }
}
