/*
 * Holds the client's shared state as static fields: login and session values, layout sizes worked
 * out from the default font, colour and menu tables, and references to the UI images. Many fields
 * are filled when the class loads, from Strings.get calls and the static block, so the string
 * table must be readable before GameConfig is first touched. The loader methods fill the image
 * fields from /ui resources. Each paired load…(boolean) method either loads one image or drops the
 * reference so the image can be reclaimed. isFlagSet and setFlag keep a small bit set in
 * unlockBits, and setSlotEnabled keeps enabledGrid and the status texts in slotLabels in step.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 全局游戏数据类
// 管理游戏的全局状态、资源和配置
public final class GameConfig
{
	// 加载标志数组，与 ResourceTable.entries 等长
	public static boolean[] loadedFlags = new boolean[ResourceTable.entries.length];

	// 挂起的重置标志
	static boolean pendingReset = false;

	// 当前游戏状态，0=初始状态
	public static int currentState = 0;

	// 游戏构建日期
	public static String buildDate = "2009-04-07-00";
	// 是否隐藏界面标志
	public static boolean online = false;
	// 是否显示提示标志
	public static boolean showTips = false;

	// 返回版本号字符串，格式为：主版本.子版本.构建号.补丁号
	public static final String getVersionString()
	{
		// Every piece is a literal, so each call returns an equal string.
		final String VERSION = "" + "1." + "05" + "." + "03" + "." + "01";
		return VERSION;
	}

	public static boolean debugMode = false;

	// HTTP服务的URL前缀
	public static String protocol = "http://";

	/**
	 * Read from string group 1 while the class loads, like the other Strings.get fields below, so
	 * a failing lookup makes the whole class fail to initialise.
	 */
	public static String defaultEntry = Strings.get((byte) 1, 136);

	// 是否已登录标志
	public static boolean isLoggedIn = false;

	// 选中的标签页索引
	public static byte selectedTab = 0;

	// 默认字体：系统字体(0)，普通样式(0)，小号(8)
	public static final Font defaultFont = Font.getFont(0, 0, 8);

	// 登录服务器的servlet路径
	public static String loginPath = "/LoginServer_1_01_05/PowerServlet";

	// 登录服务器主机地址
	public static String loginHost = "login.studio.example:8080";

	// Login host, and gateway of the gateway line, named by /Channels.bin; null keeps the code's hosts
	public static String channelHost = null;

	// 网站URL
	public static String websiteUrl = "http://zs.studio.example";

	// 服务器分组编号，默认为1
	static String userId = "1";

	// 服务器线路编号，默认为1
	static String sessionKey = "1";

	// 用户名
	public static String playerName = "";
	// 密码
	public static String password = "";
	// 令牌
	public static String sessionToken = "";

	// 登录模式，默认为2
	public static byte loginStep = 2;

	// 自动登录标志
	public static boolean quickLogin = false;
	// 记住密码标志
	public static boolean rememberPassword = false;
	// 最近一次的消息
	public static String lastMessage = "";
	// URL the update prompt opens: set from /Channels.bin and from server replies
	public static String notice = "";
	// Host sent as X-Online-Host and path requested through the gateway, both from login reply 24
	public static String accountName = "";
	public static String accountToken = "";
	// Kept in the userinfo record next to the user name
	public static String appKey = "";
	// Logins left before the login info is requested again; counts down from 98 and is saved
	public static byte mode = 0;
	// Client version and feature flag sent in the login packets
	public static int versionCode = 0;
	public static boolean hasFeature = false;
	// Role id from the login reply, copied into defaultStats[0]
	public static int lastIndex = 0;
	// True while the login waits to continue after a download
	public static boolean continueGame = false;
	// A saved account exists, so the main menu offers to continue with it
	public static boolean testMode = false;
	// Sends the client information once
	public static boolean clientInfoSent = false;
	// Makes the login front end open on its reset screen
	static boolean dirty = false;
	// Text scrolled on the exit screen
	public static String serverHost = "";
	// Text colour of the server list cells
	public static int listTextColor = 16777215;
	// Server id and session id carried in every game packet header, and the count of packets read
	public static byte tabIndex = 0;
	public static int sessionId = 0;
	public static int state = 0;
	// Outline of drawn text: 0 none, 1 four copies one pixel around, 2 one copy down and right
	public static byte cursor = 1;
	// Read the time through Calendar instead of System.currentTimeMillis
	public static boolean useCalendarTime = false;
	// readMessage takes the role from slotNames instead of defaultStats, and keeps its error texts back
	public static boolean altProfile = false;
	public static boolean deferErrors = false;
	// Option texts sent by the server
	public static String[] options;

	static String deviceId = "1065700000000000000";
	static byte speed = 4;
	// 服务器地址列表
	public static final String[] serverAddresses;

	public static final byte[] encodedBytes = new byte[]
	{ 106, 97, 118, 97, 46, 115, 112, 101, 99, 105, 102, 105, 99, 97, 116, 105, 111, 110, 46, 118, 101, 114, 115, 105, 111, 110 };

	// 标准字体高度
	public static final int fontHeight = defaultFont.getHeight() + 0;
	// 模式位掩码
	static byte modeBits = 0;
	// 调试版本标志
	public static final boolean checkPassed = GameScreen.isDebugBuild();
	static String areaCode = "0001";

	// 网络连接对象
	static MidiPlayer currentMenu = new MidiPlayer(-1);
	// 忙碌状态标志
	static boolean isBusy = false;
	// 位标志，见 isFlagSet / setFlag
	static byte unlockBits = 0;

	// 最大可见行数
	public static final byte panelHeight = (byte) (239 / fontHeight - 1);

	// 滚动偏移量，单位：行
	public static byte scrollOffset = 0;
	// 当前激活槽位
	public static byte activeSlot = 1;
	// 记录数量
	public static int itemCount = 0;
	// 选中项索引
	public static int focusedIndex = -1;
	// 槽位名称数组
	public static String[] inputValues = new String[]
	{ "", "", "", "0", "", "", "", "" };
	// 默认属性值
	public static String[] defaultValues = new String[]
	{ "6", "测试力士", "200", "0", "2", "1" };

	// 游戏状态标记
	public static byte stateNone = 0;
	/**
	 * These follow stateNone with the values 1 to 5, one per state. They are not final, so any
	 * code that compares currentState against these fields sees a reassigned value and not the
	 * original number.
	 */
	public static byte stateLoading = 1;
	public static byte stateMenu = 2;
	public static byte stateField = 3;
	public static byte stateBattle = 4;
	public static byte stateResult = 5;
	// 键盘码
	public static final int[] keyCodes = new int[]
	{ -1, -2, -3, -4, -5 };
	// 键盘状态
	public static int[] keyStates = new int[keyCodes.length];
	// 颜色配置
	public static final int[] palette = new int[]
	{ 16777215, 16755933, 3407616, 65484, 16777062, 16777215, 16747264, 16777215, 16711680, 16777215, 16777215 };
	// 槽位文本，每项为 {名称, 状态文本}
	public static String[][][] slotLabels = new String[][][]
	{ { { Strings.get((byte) 1, 137), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 138), Strings.get((byte) 1, 157) },
			{ Strings.get((byte) 1, 139), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 140), Strings.get((byte) 1, 157) },
			{ Strings.get((byte) 1, 141), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 142), Strings.get((byte) 1, 157) },
			{ Strings.get((byte) 1, 143), Strings.get((byte) 1, 158) } },
			{ { Strings.get((byte) 1, 144), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 145), Strings.get((byte) 1, 157) },
					{ Strings.get((byte) 1, 146), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 147), Strings.get((byte) 1, 157) },
					{ Strings.get((byte) 1, 148), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 149), Strings.get((byte) 1, 157) } },
			{ { Strings.get((byte) 1, 150), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 151), Strings.get((byte) 1, 157) },
					{ Strings.get((byte) 1, 152), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 153), Strings.get((byte) 1, 157) },
					{ Strings.get((byte) 1, 154), Strings.get((byte) 1, 157) }, { Strings.get((byte) 1, 155), Strings.get((byte) 1, 157) },
					{ Strings.get((byte) 1, 156), Strings.get((byte) 1, 158) } } };

	// 槽位启用状态数组
	public static boolean[][] enabledGrid = new boolean[][]
	{ new boolean[] { true, true, true, true, true, true, false }, new boolean[] { true, true, true, true, true, true },
			new boolean[] { true, true, true, true, true, true, false } };
	// 表情图片路径
	public static final String[] effectPaths = new String[]
	{ "/em01", "/em02", "/em03", "/em04", "/em05", "/em06", "/em07", "/em08", "/em09", "/em10", "/em11", "/em12", "/em13",
			"/em14", "/em15", "/em16", "/em17", "/em18", "/em19", "/em20", "/em21", "/em22", "/em23", "/em24", "/em25", "/jin",
			"/yin", "/tong", "/j$", "/y$", "/jyz", "/yyz", "/tb", "/hz1", "/hz2", "/hz3", "/hz4" };
	// 表情标记代码
	public static final String[] codeSuffixes = new String[]
	{ "=00", "=01", "=02", "=03", "=04", "=05", "=06", "=07", "=08", "=09", "=10", "=11", "=12", "=13", "=14", "=15", "=16",
			"=17", "=18", "=19", "=20", "=21", "=22", "=23", "=24", "=25", "=26", "=27", "=28", "=29", "=30", "=31", "=32",
			"=33", "=34", "=35", "=36" };
	// 字体大小
	public static int anchorTop = 20;
	// 行间距
	public static int smallSpacing = 17;
	// 按钮高度
	public static int largeSpacing = 24;
	// 颜色定义
	public static int colorSky = 3487555; // 面板背景色
	public static int colorGold = 13811578; // 高亮颜色
	public static int colorBrown = 10653002; // 阴影颜色
	public static int colorAmber = 16760320; // 金色
	public static int colorWhite = 16777215; // 白色
	public static int colorGreen = 65280; // 绿色
	public static int colorSilver = 15980462; // 浅米色
	public static int colorRed = 16711680; // 红色
	public static int colorDarkBlue = 8224125; // 灰色

	// 行高，等于 fontHeight
	public static int lineHeight = fontHeight;
	// 面板最大Y坐标
	public static int maxLevel = 110;

	// 血量条颜色
	public static final int[] hpBarColors = new int[]
	{ 65280, 190722 };

	// 稀有度颜色数组
	public static final int[] rarityColors = new int[]
	{ 16777215, 16711680, 65280, 16178176, 16579213, 8947848, 255 };
	// 警告颜色
	public static final int[] alertColors = new int[]
	{ 16777215, 16711680, 16776960 };
	// 按钮文本
	public static final String caption159 = Strings.get((byte) 1, 159);
	public static final String caption160 = Strings.get((byte) 1, 160);
	public static final String caption1740 = Strings.get((byte) 1, 1740);
	public static final String caption1741 = Strings.get((byte) 1, 1741);

	// 文本占位符
	public static final String[] placeholderTokens = new String[]
	{ "$N", "$O", "$D", "$S" };
	/**
	 * Filled by loadImages; imgPanelCorner holds the medium box top image, /ui/medBoxTop.png.
	 */
	public static Image imgBigBoxTop;
	public static Image imgPanelCorner;
	public static Image imgSmallBoxTop;

	/**
	 * imgTitle, imgBottom, imgAlertTop, imgNewTop and imgNumber are also filled by loadImages;
	 * imgNumber is the sheet drawHud cuts its separator from.
	 */
	public static Image imgTitle;
	public static Image imgBottom;
	public static Image imgAlertTop;
	public static Image imgNewTop;
	/**
	 * Index 0 is red, 1 blue and 2 green, in the order loadImages loads them.
	 */
	public static Image[] smallNumImages = new Image[3];
	public static Image imgNumber;
	/**
	 * Index 0 holds the small attack image and 1 the big one.
	 */
	public static Image[] attackImages = new Image[2];
	public static Image imgBox;
	public static Image imgMissionFont;
	/**
	 * Set by loadLoadingImages(true) and cleared to null by loadLoadingImages(false), so check
	 * them for null before drawing.
	 */
	public static Image loadingJiao1Image;
	public static Image loadingJiao2Image;
	public static Image loadingJiao3Image;
	/**
	 * jobIconImage, outfitPosImage and imgCoin each follow the same load-or-null pattern through
	 * their own loadJobIcon, loadOutfitPos and loadCoinIcon method.
	 */
	public static Image jobIconImage;
	public static Image outfitPosImage;
	public static Image imgCoin;
	/**
	 * The images from here to numBigImage, along with defaultAttackImage and nineImage to
	 * jobSmallImage, are loaded by loadBattleImages.
	 */
	public static Image missImage;
	public static Image levelUpImage;
	public static Image resistImage;
	public static Image mianyiImage;
	public static Image evadeImage;
	public static Image blockImage;
	public static Image dodgeImage;
	public static Image huomianImage;
	public static Image gedangImage;
	public static Image selectDownImage;
	public static Image numBigImage;

	public static Image defaultAttackImage;

	public static Image nineImage;
	public static Image yinchangImage;
	public static Image screenDownImage;
	public static Image jobSmallImage;
	public static Image[] redNumImages = new Image[8];
	public static Image[] blueNumImages = new Image[8];
	public static Image reservedImage;
	/**
	 * Set at the end of loadBattleImages, so it reports the battle images; loadImages does not
	 * touch it.
	 */
	public static boolean resourcesLoaded = false;

	// 角色头像
	public static Image[] faceImages = new Image[2];

	public static SpriteSheet panelHolder;
	// 进度条颜色
	public static final int[] progressColors = new int[]
	{ 16762624, 2031360, 16711680, 16777215 };
	/**
	 * Assigned once in the static block. Each row is {id, x, y}: one entry alone at x 18, y 90,
	 * then two columns at x 18 and 118 whose rows run 25 pixels apart from y 115 to 215.
	 */
	public static final int[][] buttonLayout;

	/**
	 * Eleven labels, the same count as the rows of buttonLayout and the entries of rowOrder.
	 */
	public static final String[] menuLabels;
	/**
	 * Lists the same ids in the same order as the first column of buttonLayout: 4, 0, 5, 1, 6, 7,
	 * 2, 3, 12, 8, 10.
	 */
	public static byte[] rowOrder = new byte[]
	{ 4, 0, 5, 1, 6, 7, 2, 3, 12, 8, 10 };
	/**
	 * Eleven rows that repeat the three-row pattern {2,0,2}, {0,2,0}, {1,1,1}; the row count
	 * matches rowOrder.
	 */
	public static final int[][] skillTable = new int[][]
	{ { 2, 0, 2 }, { 0, 2, 0 }, { 1, 1, 1 }, { 2, 0, 2 }, { 0, 2, 0 }, { 1, 1, 1 }, { 2, 0, 2 }, { 0, 2, 0 },
			{ 1, 1, 1 }, { 2, 0, 2 }, { 0, 2, 0 } };
	/**
	 * Rows differ in length (four entries, except a two-entry fifth row), so code reading a row
	 * must use that row's own length.
	 */
	public static final int[][] comboTable = new int[][]
	{ { 6, 1, 4, 5 }, { 11, 12, 7, 8 }, { 6, 1, 2, 3 }, { 7, 8, 9, 10 }, { 13, 14 }, { 15, 16, 7, 8 } };
	// 标签标题
	public static String[] tabTitles = new String[]
	{ Strings.get((byte) 1, 162), Strings.get((byte) 1, 163), Strings.get((byte) 1, 164) };
	// 标签颜色
	public static final int[] tabColors = new int[]
	{ 16711680, 16763904, 255, 65280, 16753920, 10696174, 16777215, 5 };

	// 属性标签
	public static final String[] statusLabels;

	/**
	 * Runs once when the class loads and gives the final arrays declared without a value their
	 * only assignment; each Strings.get call here runs at that moment.
	 */
	static
	{
		// 未被使用的数据
		byte[] layoutBytes = { 4, 0, 0, 6, 5, 9, 10, 11, 16, 11, 23, 11, 27, 9, 32, 6, 28, 0 };
		serverAddresses = new String[]
		{ "10.1.1.2:80", "10.1.1.1:80", "210.241.199.199:80", "172.24.128.36:80", "10.0.0.172:80" };
		new Random();
		// 每项为 {编号, x, y}
		buttonLayout = new int[][]
		{ { 4, 18, 90 }, { 0, 18, 115 }, { 5, 118, 115 }, { 1, 18, 140 }, { 6, 118, 140 }, { 7, 18, 165 },
				{ 2, 118, 165 }, { 3, 18, 190 }, { 12, 118, 190 }, { 8, 18, 215 }, { 10, 118, 215 } };

		// All eleven labels are read from string group 1 at class load.
		menuLabels = new String[]
		{ Strings.get((byte) 1, 664), Strings.get((byte) 1, 725), Strings.get((byte) 1, 161), Strings.get((byte) 1, 726), Strings.get((byte) 1, 211),
				Strings.get((byte) 1, 212), Strings.get((byte) 1, 727), Strings.get((byte) 1, 1718), Strings.get((byte) 1, 214), Strings.get((byte) 1, 732),
				Strings.get((byte) 1, 733) };
		// Seven labels, read from string group 1 in order from entry 165 to entry 171.
		statusLabels = new String[]
		{ Strings.get((byte) 1, 165), Strings.get((byte) 1, 166), Strings.get((byte) 1, 167), Strings.get((byte) 1, 168), Strings.get((byte) 1, 169),
				Strings.get((byte) 1, 170), Strings.get((byte) 1, 171) };
		String[] extraLabels = new String[]
		{ Strings.get((byte) 1, 172), Strings.get((byte) 1, 173), Strings.get((byte) 1, 174), Strings.get((byte) 1, 175), Strings.get((byte) 1, 176),
				Strings.get((byte) 1, 177), Strings.get((byte) 1, 1742) };
	}

	// 用数字图片绘制版本号
	public static final void drawHud(int x, int y, Graphics g)
	{
		int pad0 = 0;
		int pad1 = 0;
		int pad2 = 0;
		int pad3 = 0;
		int pad4 = 0;
		// Each digit moves the pen 5 pixels to the right and each separator 3. The separator is a
		// small piece cut from imgNumber and drawn 5 pixels lower than the digits. This gives the
		// x offsets 0, 5, 8, 13, 18, 21, 26, 31 and 36.
		GuiUtil.drawNumber(x, y, 1, g);
		GuiUtil.drawImageClipped(imgNumber, x + 5, y + 5, 51, 5, 3, 2, g);
		GuiUtil.drawNumber(x + 8, y, 0, g);
		GuiUtil.drawNumber(x + 13, y, 5, g);
		GuiUtil.drawImageClipped(imgNumber, x + 18, y + 5, 51, 5, 3, 2, g);
		GuiUtil.drawNumber(x + 21, y, 0, g);
		GuiUtil.drawNumber(x + 26, y, 3, g);
		GuiUtil.drawImageClipped(imgNumber, x + 31, y + 5, 51, 5, 3, 2, g);
		GuiUtil.drawNumber(x + 36, y, 10122417, g);
	}

	// level 大于10时恒为真，否则检查 flagBits 中的对应位
	public static final boolean isFlagSet(int bit, short level)
	{
		// Any level above 10 counts as set and the bits are never read. Example: isFlagSet(0, 11)
		// is true even when unlockBits is 0.
		if (level > 10)
		{
			return true;
		}
		int bitValue;
		// The byte is widened to int before the shift, but masking with 1 still isolates the one
		// bit, even when bit 7 makes the byte negative. Example: unlockBits 4 with bit 2 gives (4
		// >> 2) & 1 = 1, so the method returns true.
		if ((bitValue = unlockBits >> bit & 1) == 0)
		{
			return false;
		}
		return true;
	}

	// 设置或清除 flagBits 中的一位，只有0~3位可以清除
	public static final void setFlag(int bit, boolean on)
	{
		// The compound assignment narrows the result back to a byte, so bits above 7 are dropped.
		// Example: setFlag(1, true) on 0 leaves unlockBits at 2.
		if (on)
		{
			unlockBits |= 1 << bit;
			return;
		}
		// Each mask has every bit set except the one being cleared. Example: unlockBits 15 with
		// setFlag(2, false) gives 15 & 0xfb = 11.
		if (bit == 0)
		{
			unlockBits &= 0xfe;
			return;
		}
		if (bit == 1)
		{
			unlockBits &= 0xfd;
			return;
		}
		if (bit == 2)
		{
			unlockBits &= 0xfb;
			return;
		}
		if (bit == 3)
		{
			unlockBits &= 0xf7;
		}
	}

	/**
	 * group must be 0 to 2. Group 1 has six slots and the other groups have seven, so slot 6 in
	 * group 1 throws ArrayIndexOutOfBoundsException. The flag and the status text are changed
	 * together: enabled slots take string 157 and disabled slots string 158, which matches the
	 * starting data.
	 */
	public static final void setSlotEnabled(byte group, byte slot, boolean enabled)
	{
		enabledGrid[group][slot] = enabled;
		if (enabled)
		{
			slotLabels[group][slot][1] = Strings.get((byte) 1, 157);
			return;
		}
		slotLabels[group][slot][1] = Strings.get((byte) 1, 158);
	}

	/**
	 * Reads only the flag; the status text in slotLabels is not consulted.
	 */
	public static final boolean isSlotEnabled(byte group, byte slot)
	{
		return enabledGrid[group][slot];
	}

	// 加载通用界面图片
	public static final void loadImages()
	{
		// Each image is loaded through GuiUtil.loadImage in turn; nothing here sets
		// resourcesLoaded.
		faceImages[0] = GuiUtil.loadImage("/ui/Face1.png");
		imgTitle = GuiUtil.loadImage("/ui/t4game.png");
		imgBigBoxTop = GuiUtil.loadImage("/ui/bigBoxTop.png");
		imgPanelCorner = GuiUtil.loadImage("/ui/medBoxTop.png");
		imgSmallBoxTop = GuiUtil.loadImage("/ui/smallBoxTop.png");
		GuiUtil.loadImage("/ui/buttom.png");
		imgBottom = GuiUtil.loadImage("/ui/buttom0.png");
		imgAlertTop = GuiUtil.loadImage("/ui/alertBoxTop.png");
		imgNewTop = GuiUtil.loadImage("/ui/newTop.png");
		smallNumImages[0] = GuiUtil.loadImage("/ui/numSmallImgRed.png");
		smallNumImages[1] = GuiUtil.loadImage("/ui/numSmallImgBlue.png");
		smallNumImages[2] = GuiUtil.loadImage("/ui/numSmallImgGreen.png");
		imgNumber = GuiUtil.loadImage("/ui/normalNum.png");
		attackImages[0] = GuiUtil.loadImage("/ui/attackSmall.png");
		attackImages[1] = GuiUtil.loadImage("/ui/attackBig.png");
		imgBox = GuiUtil.loadImage("/ui/box.png");
		imgMissionFont = GuiUtil.loadImage("/ui/MissionFont.png");
	}

	// 加载或释放加载动画图片
	public static final void loadLoadingImages(boolean load)
	{
		// false only nulls the three references, so the images can be garbage collected once
		// nothing else holds them; a later call with true loads them again.
		if (load)
		{
			loadingJiao1Image = GuiUtil.loadImage("/ui/loadingjiao1.png");
			loadingJiao2Image = GuiUtil.loadImage("/ui/loadingjiao2.png");
			loadingJiao3Image = GuiUtil.loadImage("/ui/loadingjiao3.png");
			return;
		}
		loadingJiao1Image = null;
		loadingJiao2Image = null;
		loadingJiao3Image = null;
	}

	/**
	 * Same load-or-drop pattern as loadLoadingImages, for the job icon.
	 */
	public static final void loadJobIcon(boolean load)
	{
		if (load)
		{
			jobIconImage = GuiUtil.loadImage("/ui/jobicon.png");
			return;
		}
		jobIconImage = null;
	}

	public static final void loadOutfitPos(boolean load)
	{
		if (load)
		{
			outfitPosImage = GuiUtil.loadImage("/ui/outfitPos.png");
			return;
		}
		outfitPosImage = null;
	}

	public static final void loadCoinIcon(boolean load)
	{
		if (load)
		{
			imgCoin = GuiUtil.loadImage("/ui/coin.png");
			return;
		}
		imgCoin = null;
	}

	// 加载战斗相关图片
	public static final void loadBattleImages()
	{
		// Besides this class's fields, it also fills Hud.clockIcon and FaceView.image.
		yinchangImage = GuiUtil.loadImage("/ui/yinchang.png");
		nineImage = GuiUtil.loadImage("/ui/9.png");
		screenDownImage = GuiUtil.loadImage("/ui/ScreenDown.png");
		jobSmallImage = GuiUtil.loadImage("/ui/jobSmall.png");
		defaultAttackImage = GuiUtil.loadImage("/ui/defaulAttack.png");
		missImage = GuiUtil.loadImage("/ui/Rmiss.png");
		levelUpImage = GuiUtil.loadImage("/ui/Rlevelup.png");
		resistImage = GuiUtil.loadImage("/ui/Rdikang.png");
		mianyiImage = GuiUtil.loadImage("/ui/Rmianyi.png");
		evadeImage = GuiUtil.loadImage("/ui/Rweimingzhong.png");
		blockImage = GuiUtil.loadImage("/ui/Rzhaojia.png");
		dodgeImage = GuiUtil.loadImage("/ui/Rxishou.png");
		huomianImage = GuiUtil.loadImage("/ui/Rhuomian.png");
		gedangImage = GuiUtil.loadImage("/ui/Rgedang.png");
		selectDownImage = GuiUtil.loadImage("/ui/selectDown.png");
		Hud.clockIcon = GuiUtil.loadImage("/ui/clock.png");
		FaceView.image = GuiUtil.loadImage("/ui/faceImage.png");
		numBigImage = GuiUtil.loadImage("/ui/numBig.png");
		// Set after every load above has returned, so code that tests the flag can assume those
		// fields were assigned.
		resourcesLoaded = true;
	}
}
