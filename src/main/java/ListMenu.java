/*
 * Shows a list in a centred panel: wrapped header text, then numbered items, then soft-key labels
 * along the bottom. handleKey moves the selection with wraparound and maps digit keys to the
 * visible rows. On confirm or a soft key, handleKey reads buttonMask bits to clear owner.flagM and
 * increase owner.pending, to send the choice, or both. paint works out the visible window from
 * selectedRow on every frame, so firstVisible is current only after a paint. sendSelection builds
 * a packet in owner.writer and sends it over owner.connection, and it reads itemOrder, so
 * itemOrder must be set before any send.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
	// 原始X坐标
	int originX;
	// 原始Y坐标
	int originY;
	// 选中行索引
	int selectedRow;
	// 面板X坐标，固定30
	int panelX = 30;
	// 列表区可见行数
	int visibleCount;
	// 项目总数
	int itemTotal;
	// 说明文本折行后的数组
	String[] headerLines;
	// 头部行数
	int headerRows = 0;
	// 左软键文本
	String titleText;
	// 右软键文本
	String footerText;

	// 按钮掩码
	byte buttonMask;
	// 面板高度
	int panelHeight;
	// 发送选择时传给连接的编号
	int scrollPos;
	// 所属游戏协议对象
	GameProtocol owner;

	// 项目标题数组
	String[] items;

	// 可见起始索引
	int firstVisible;
	// 可见结束索引
	int lastVisible;
	// 项目顺序数组
	byte[] itemOrder;

	// 构造函数
	// 参数：text-说明文本, owner-所属协议对象, items-选项文本数组
	public ListMenu(String text, GameProtocol owner, String[] items)
	{
		// Default soft-key labels come from string group 0; a null label disables that key's
		// action in handleKey.
		titleText = Strings.get((byte) 0, 0);
		footerText = Strings.get((byte) 0, 1);
		buttonMask = 0;
		scrollPos = 0;
		this.items = null;
		// 初始化列表菜单
		this.owner = owner;
		this.items = items;
		itemTotal = items.length;
		// Wrapped to 170 pixels, the width of the row highlight. When the header fills
		// GameConfig.panelHeight, visibleCount drops to zero or below.
		headerLines = GuiUtil.wrapText(text, 120 + 50, GameConfig.defaultFont);
		headerRows = headerLines.length;
		visibleCount = (int) (GameConfig.panelHeight - headerRows);
		// 根据项目数量计算面板高度
		if (itemTotal + headerRows < GameConfig.panelHeight)
		{
			// Example: three items under two header lines give 5 × fontHeight; longer lists are
			// capped at GameConfig.panelHeight rows.
			panelHeight = (itemTotal + headerRows) * GameConfig.fontHeight;
		}
		else
		{
			panelHeight = (int) (GameConfig.panelHeight * GameConfig.fontHeight);
		}
	}

	// 按键处理方法
	// 处理用户的按键输入，包括上下导航、选择、返回等操作
	public final void handleKey(int keyCode)
	{
		// 数字键1~9快速选择，并按确认键处理
		int index;
		// Key code 49 is '1'. The index counts from firstVisible, so '1' picks the top visible
		// row, and then the key is treated as a confirm.
		if (keyCode >= 49 && keyCode <= 57 && (index = keyCode - 49) < itemTotal && index < visibleCount)
		{
			selectedRow = firstVisible + index;
			keyCode = -5;
		}

		// 向上
		if (keyCode == -1)
		{
			if (selectedRow > 0)
			{
				--selectedRow;
			}

			else
			{
				selectedRow = itemTotal - 1;
			}

			return;
		}
		// 向下
		if (keyCode == -2)
		{
			if (selectedRow < itemTotal - 1)
			{
				++selectedRow;
			}

			else
			{
				selectedRow = 0;
			}

			return;
		}
		// Codes -6 and -5 both take the confirm path; any other key acts only when it is -7 and a
		// footer label exists.
		if (keyCode != -6 && keyCode != -5)
		{
			// 右软键
			if (keyCode == -7 && footerText != null)
			{
				// Right key: bit 5 releases the owner, bit 3 sends with isTab false, and bit 1
				// picks hasNext. The left key uses bits 4, 2 and 0 in the same roles.
				if ((buttonMask >> 5 & 1) == 1)
				{
					owner.flagM = false;
					++owner.pending;
				}

				if ((buttonMask >> 3 & 1) == 1)
				{
					this.sendSelection(false, (buttonMask >> 1 & 1) == 1);
				}
			}

			return;
		}
		// 左软键或确认键
		if (titleText != null)
		{
			if ((buttonMask >> 4 & 1) == 1)
			{
				owner.flagM = false;
				++owner.pending;
			}

			if ((buttonMask >> 2 & 1) == 1)
			{
				this.sendSelection(true, (buttonMask & 1) == 1);
			}
		}
	}

	// 绘制方法
	// 将菜单绘制到图形上下文中
	public final void paint(Graphics g)
	{
		// 根据项目数量和可见行数计算可见项目的范围
		if (itemTotal > visibleCount)
		{
			// Example: with visibleCount 4 and selectedRow 6, firstVisible is 3 and lastVisible 7,
			// so rows 3 to 6 are drawn with the selection on the last row.
			if (selectedRow + 1 > visibleCount)
			{
				firstVisible = (byte) (selectedRow + 1 - visibleCount);
				lastVisible = (byte) (firstVisible + visibleCount);
			}
			else
			{
				firstVisible = 0;
				lastVisible = visibleCount;
			}
		}
		else
		{
			firstVisible = 0;
			lastVisible = itemTotal;
		}

		// 计算面板的位置
		int y = (320 - panelHeight) / 2;
		// 绘制面板背景
		GuiUtil.drawPanelBox(panelX, y, 180, panelHeight + 10, 1184274,
				g);
		for (int i = 0; i < headerLines.length; i++)
		{
			GuiUtil.drawTextWithShadow(headerLines[i], panelX + 5, y + 5 + i * GameConfig.fontHeight, GameConfig.anchorTop + 0, 0, 16762624, g);
		}

		// 绘制可见项目列表
		for (int i = firstVisible; i < lastVisible; i++)
		{
			if (selectedRow == i)
			{
				// 绘制选中行的背景和文本。
				g.setColor(7753216);
				g.fillRect(panelX + 5,
						y + 5 + (i - firstVisible + headerRows)
								* GameConfig.fontHeight,
						170, GameConfig.fontHeight);
				// Numbering restarts at 1 at the top of the window, matching the digit keys.
				GuiUtil.drawTextWithShadow(1 + (i - firstVisible) + "." + items[i], panelX + 5, y + 5 + (i - firstVisible + headerRows)
						* GameConfig.fontHeight, GameConfig.anchorTop + 0, 0, 16375552, g);
			}
			else
			{
				// 绘制非选中行的文本
				GuiUtil.drawTextWithShadow(1 + (i - firstVisible) + "." + items[i], panelX + 5, y + 5 + (i - firstVisible + headerRows)
						* GameConfig.fontHeight, GameConfig.anchorTop + 0, 0, 16777215, g);
			}
		}

		// 绘制左右软键文本
		GuiUtil.drawBottomBar(titleText, footerText, g);
	}

	// 发送选择
	// 向服务器发送菜单选择结果，返回连接的发送结果
	private boolean sendSelection(boolean isTab, boolean hasNext)
	{
		if (hasNext)
		{
			// Switches the owner to MODE_SEND before the packet is built.
			owner.setState(GameProtocol.MODE_SEND);
		}

		// 写入选择数据
		owner.writer.reset();
		// Packet layout: tab flag, selected index, count of itemOrder, then each itemOrder byte.
		// An index above 127 wraps negative when cast.
		if (isTab)
			owner.writer.write((byte) 1);
		else
			owner.writer.write((byte) 0);
		owner.writer.write((byte) selectedRow); // 写入选中项索引
		owner.writer.write((byte) itemOrder.length); // 写入项目顺序数组长度
		for (byte i = 0; i < itemOrder.length; ++i)
			owner.writer.write(itemOrder[i]); // 写入项目顺序
		// Returns whatever connection.send reports; scrollPos is passed as its first argument.
		return owner.connection.send(scrollPos, owner.writer.toByteArray());
	}
}
