/*
 * Static drawing and text helpers for a 176x208 MIDP screen. Boxes and panels are built from
 * filled rectangles plus corner sprites cut from GameConfig images. All text goes through
 * drawTextWithShadow, which reads GameConfig.cursor to pick its outline mode. Strings are wrapped
 * by width with wrapText and stacked at GameConfig.lineHeight; drawRichText and mergeEqualsTokens
 * handle inline "=NN" icon codes. Static fields carry state between frames: the loading progress
 * counters, the shared ticker offset scrollX, and the hit rectangles that drawSummary records. The
 * remaining methods are small numeric, array and string utilities.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GuiUtil 
{
	/**
	 * Squares of 1 to 16. floorSqrtIndex counts how many of these are not above its argument, so
	 * it can only resolve roots up to 16.
	 */
	private static short[] squares = {1, 4, 9, 16, 25, 36, 49, 64, 81, 100, 121, 144, 169, 196, 225, 256};
	/**
	 * panelY is both the height of the title strip and the top of the panel body in drawTopPanel.
	 */
	public static short panelY = 25; 
	/**
	 * barY + barHeight = 187 + 21 = 208, so the bottom bar ends exactly at the screen's bottom
	 * edge.
	 */
	private static short barHeight = 21; 
	private static short panelHeight = 163; 
    private static short barY = 187; 
	private static Random random = new Random();
	/**
	 * drawLoadingScreen creates these lazily. drawProgressBar reads loadingImage2, so it depends
	 * on drawLoadingScreen having run first.
	 */
	static Image loadingImage1;
	static Image loadingImage2;
	/**
	 * progressMax is both the bar's width in pixels and the ceiling for progress, so one progress
	 * step equals one pixel of fill.
	 */
	static int progressMax = 130;
	static int progress = 0;
	/**
	 * Cycles through 0 to 3 across drawLoadingScreen calls to slow down the progress bar.
	 */
	private static int frameCounter = 0;
	/**
	 * Both drawScrollingText and drawTickerText read and move this one offset.
	 */
	private static int scrollX = 0;
	/**
	 * Input-field rectangle stored by drawSummary as {left, top, right, bottom}.
	 */
	private static int[] bounds = new int[4]; 
	/**
	 * The two button rectangles from drawSummary, in the same layout as bounds; they are rewritten
	 * on every call to drawSummary.
	 */
	private static int[][] buttonBounds = new int[2][4];
	
	// [ Game methods ]------------------------------------------------------------------------------------------------
	public static int parseIntOrZero	( String sValue 					) {try { return Integer.parseInt(sValue); } catch (Exception e) { return 0; }}
	/**
	 * Big-endian: bytes[0] is the high byte. The 0xff masks stop sign extension, so {0, 0, 1,
	 * (byte)0xFF} gives 256 + 255 = 511. The array needs at least four elements.
	 */
	public static final int bytesToInt(byte[] bytes) { return ((0xff & bytes[0]) << 24) | ((0xff & bytes[1]) << 16) | ((0xff & bytes[2]) << 8) | (0xff & bytes[3]);  }
	/**
	 * Reverses bytesToInt for the first four bytes and appends legt2 as a fifth, so 511 gives {0,
	 * 0, 1, -1, legt2}.
	 */
	public static final byte[] intToBytes(int value, byte legt2) {
		byte[] result = new byte[5];
		result[3] = (byte)  (0x0000ff &  value);
		result[2] = (byte) ((0x00ff00 &  value) >> 8);
		result[1] = (byte) ((0xff0000 &  value) >> 16);
		// The mask is an int literal with the sign bit set, so the arithmetic shift sign-extends.
		// The byte cast keeps only the low eight bits, so the top byte still comes out right.
		result[0] = (byte) ((0xff000000 & value) >> 24);
		result[4] = legt2;
		return result;
	}
	
	/**
	 * With keta 0 the integer is printed as is. Otherwise ImageUtil.formatFixed formats value with
	 * keta. The percent sign depends on isPercent: with keta 0 any non-zero isPercent adds it, but
	 * in the other branch only exactly 1 does.
	 */
	public static String formatValue(int value, byte keta, byte isPercent) {
		String result = "";
		if (keta == 0) result = (isPercent == 0)?""+value:value+"%";
		else {
			result = ImageUtil.formatFixed(value, keta);
			if (isPercent == 1) result += "%";
		}																		
		return result;
	}
	
	/**
	 * Integer.MIN_VALUE maps to itself, because its negation overflows back to the same value.
	 */
	public static int abs(int value) 										{ return value >= 0 ? value : -value;                                                       }
	/**
	 * Compares the squared distance with the squared radius, so no square root is needed, and a
	 * point on the boundary counts as inside. For example, (3, 4) against centre (0, 0) with
	 * radius 5 gives 9 + 16 = 25 <= 25, which is true.
	 */
	public static boolean isInCircle(int rx, int ry, int cx, int cy, int radius) { int dx, dy;return ((dx=rx-cx)*dx+(dy=ry-cy)*dy) <= (radius)*(radius);    }
	/**
	 * The shorts are widened to int before subtracting and squaring.
	 */
	public static int distanceSquared(short x1, short y1, short x2, short y2)	        { int dx, dy;return (dx = (x1 - x2)) * dx + (dy = (y1 - y2)) * dy;                             }                                                                        
	/**
	 * Returns the floor of the square root for 0 to 255 by finding the first square greater than
	 * num. For num 10 the scan stops at 16, index 3, so it returns 3. Negative input gives 0, and
	 * anything from 256 up gives 16.
	 */
	public static int floorSqrtIndex  (int num)	                                        { for (int i=0;i<16;i++) { if (num < squares[i]) return i;} return 16; 	                        }
	/**
	 * Returns null when createImage throws IOException, so callers must handle a null image.
	 * Runtime exceptions still propagate.
	 */
	public static Image loadImage(String path) {
		Image result = null;
		try {result = Image.createImage(path); } catch(IOException e) {} 
		return result;
	}
	
	/**
	 * Draws the w by h region at (sx, sy) of the sheet at (cx, cy). A null image draws nothing. A
	 * region reaching past the sheet's right or bottom edge also draws nothing, so an icon index
	 * beyond the sheet is silently skipped.
	 */
	public static final void drawImageClipped(Image image, int cx, int cy, int sx, int sy, int w, int h, Graphics g) {
		if (image  == null)                  return;
		if (image.getWidth()          < sx+w) return;
		if (image.getHeight()         < sy+h) return;
		ImageUtil.drawRegionRotated(g, image, sx, sy, w, h, 0, cx, cy);
	}
	
	/**
	 * If either array is null, the other one is returned itself, not a copy. A new array is built
	 * only when both are present, with src's elements first.
	 */
	public static String[] concatArrays(String[]src, String[]dst) {
		if (src==null&&dst==null) return null;
		else if (src==null)       return dst;
		else if (dst==null)       return src;
		String[] result = new String[src.length+dst.length];
		System.arraycopy(src, 0, result, 0,          src.length);
		System.arraycopy(dst, 0, result, src.length, dst.length);
		return result;
	}
	
	public static void drawWrappedText(String str, int x0, int y0, int color, Graphics g) {
		// Wrap width 176 - 2*x0 leaves an equal margin on both sides of the screen; x0 = 10 gives
		// 156 pixels.
		String[] line = wrapText(str, (176 - (x0 << 1)), GameConfig.defaultFont);				
		g.setColor(color);
		for (byte i=0; i<line.length; i++) {			
			drawTextWithShadow(line[i], x0, y0 + i * GameConfig.lineHeight, GameConfig.anchorTop, 0xffffffff, color, g);						
		}
	}
	
	public static String removeSubstring(
            String s,
            String bad)
	{
		// Returns s itself when bad does not occur. Otherwise it copies the pieces between
		// non-overlapping matches found left to right, so removing "ab" from "xabyab" gives "xy".
		StringBuffer sb=new StringBuffer();
		int i=s.indexOf(bad);
		if(i==-1) return s;
		int lastpos=0;
		int pos=0;
		// Each match moves lastpos past itself, so matches never overlap. The loop ends when
		// indexOf returns -1, and the tail after the last match is appended after the loop.
		while(pos!=-1)
		{
			pos=s.indexOf(bad,lastpos);
			if(pos!=-1)
			{
				sb.append(s.substring(lastpos,pos));
				lastpos=pos+bad.length();
			}
		}                
		sb.append(s.substring(lastpos,s.length()));
		return sb.toString();
	}

	public static String replaceSubstring(
            String s,
            String sub,
            String with)
	{
		// Same scan as removeSubstring, but with is inserted at each match. The search continues
		// in s rather than in the output, so inserted text is never rescanned: replacing "a" with
		// "aa" in "aba" gives "aabaa".
		StringBuffer result=new StringBuffer();
		int i=s.indexOf(sub);
		if(i==-1) return s;
		int lastpos=0;
		int pos=0;
		while(pos!=-1)
		{
			pos=s.indexOf(sub,lastpos);
			if(pos!=-1)
			{
				result.append(s.substring(lastpos,pos));
				result.append(with);
				lastpos=pos+sub.length();
			}
		}                
		result.append(s.substring(lastpos,s.length()));
		return result.toString();
	}
	
	public static String applyReplacements(String originalText) {
		// Applies each effectPaths[i] to codeSuffixes[i] pair in array order, so a later pattern
		// also sees text produced by earlier replacements. codeSuffixes must be at least as long
		// as effectPaths.
		String text = originalText;
		byte length = (byte)GameConfig.effectPaths.length;
		for (byte i = 0; i < length; i++) {
			text = replaceSubstring(text, GameConfig.effectPaths[i], GameConfig.codeSuffixes[i]);
		}
		return text;
	}
	
	// Joins "=NN" icon codes that line wrapping split across two tokens
	public static String[] mergeEqualsTokens(String[] tokens)
	{
		// Works on tokens in place. The returned array is tokens itself unless a token was
		// emptied, in which case a shorter copy is returned.
		boolean emptied = false;
		String[] result = tokens;
		int code = -1;
		int i;
		
		 for(i = 0; i < tokens.length; i++)
		 {
		     // A token of two or more characters ending in '=', whose follower starts with a code
		     // from 0 to 36, hands its '=' to the follower so the whole code begins one token:
		     // {"ab=", "05cd"} becomes {"ab", "=05cd"}. If the follower is shorter than two
		     // characters, substring throws, code becomes -1 and nothing changes.
		     if(tokens[i].length() - 1 > 0 && tokens[i].charAt(tokens[i].length() - 1) == '=') {
		         	
		    	 	if(i+1 < tokens.length) {
		    	 		try {
		    	 			code = Integer.parseInt(tokens[(i+1)].substring(0, 2));		    	 					    	 			
		    	 		} catch (Exception e) {code = -1;}
		    	 		if(code >= 0 && code < 37) {
		    	 			tokens[i] = tokens[i].substring(0, tokens[i].length() - 1);
		    		        tokens[(i + 1)] = new StringBuffer("=").append(tokens[(i + 1)]).toString();	
		    	 		}
		    	 	} 
		    	 	
		     } else if(tokens[i].length() - 2 > 0 && tokens[i].charAt(tokens[i].length() - 2) == '=' &&
		         	i + 1 < tokens.length)
		     {	
		    	 	try {
		    	 		// Here the split fell between the digits. The last character of this token
		    	 		// and the first of the next form the code, so {"ab=0", "5cd"} parses 05 =
		    	 		// 5 and becomes {"ab=05", "cd"}.
		    	 		code = Integer.parseInt(new StringBuffer(String.valueOf(tokens[i].substring(tokens[i].length() - 1))).append(tokens[(i + 1)].substring(0, 1)).toString());
		    	 	} catch (Exception e) {code = -1;}
		    	 	if(code >= 0 && code < 37)
		    	 	{
		    	 		tokens[i] = new StringBuffer(String.valueOf(tokens[i])).append(tokens[(i + 1)].substring(0, 1)).toString();
		    	 		tokens[(i + 1)] = tokens[(i + 1)].substring(1);
		    	 		// If the follower is used up, the scan stops immediately and the trimmed
		    	 		// copy built below is returned.
		    	 		if(tokens[(i + 1)].length() <= 0) { emptied = true; break; }
		    	 	}
		     }
		 }		
		
		if(emptied)
		{
		    // The copy keeps every element except the emptied follower at i + 1.
		    String[] trimmed = new String[tokens.length - 1];
			
		    System.arraycopy(tokens, 0, trimmed, 0, i + 1);
		    System.arraycopy(tokens, i + 2, trimmed, i + 1, tokens.length - i - 2);
		    System.gc();
		    result = trimmed;
		}
		return result;
	}
	
	public static void drawLines(Graphics graphics, String[] arrayOfString, int x, int y, int i, int j)
	{
		for(int k = i; k < j; k++)
		 drawRichText(graphics, arrayOfString[k], x, y + (k - i) * GameConfig.lineHeight);
	}
	
	// "=NN" codes: 0-24 are face icons, 25-36 are coin icons
	public static void drawRichText(Graphics graphics, String str, int x, int y)
	{
		// Fast path: there is no '=', or the first '=' is one of the last two characters, so no
		// two digits can follow it and the whole string is drawn plain. Only the first '=' is
		// tested here; later ones are handled by the loop below.
		if(str.indexOf("=") == -1 || str.indexOf("=") == str.length() - 1 || str.indexOf("=") == str.length() - 2)
		{	
		  drawTextWithShadow(str, x, y, GameConfig.anchorTop, 0xffffffff, graphics.getColor(), graphics);
		  return;
		}
		// k is the pen's x position, i is the start of text not yet drawn, and j is the most
		// recently parsed code.
		int k = x, j = -1, i = 0;
		// Each '=' followed by two characters forming 0 to 36 flushes the text before it, draws
		// the icon and skips the three code characters. Any other '=' stays in the pending text.
		// For example, "hi=03!" draws "hi", then face cell 3 at x 54 of faceImages[0], then "!".
		for(int m = 0; m < str.length(); m++)
			if(str.charAt(m) == '=' && m < str.length() - 2)
			{
				try
				{
					j = Integer.parseInt(str.substring(m + 1, m + 3));
				}catch(NumberFormatException numberformatexception)
				{
					j = -1;
				}
				if(j >= 0 && j < 37)
				{
					String str_2;
					drawTextWithShadow(str_2 = str.substring(i, m), k, y, GameConfig.anchorTop, 0xffffffff, graphics.getColor(), graphics);
					k += GameConfig.defaultFont.stringWidth(str_2);
					// Face icons are 18x16 cells in one row of faceImages[0]. Coin icons are 12x12
					// cells of imgCoin indexed by j - 25, so code 27 uses the cell at x 24. The
					// coin sheet is loaded on first use.
					if(j < 25) drawImageClipped(GameConfig.faceImages[0], k, y, j * 18,  0, 18, 16, graphics);
					else { if (GameConfig.imgCoin == null) {GameConfig.loadCoinIcon(true);}
					       drawImageClipped(GameConfig.imgCoin, k, y, (j-25)*12, 0, 12, 12, graphics);
					}
					// The pen advances by the font width of the literal "=00", not by the icon's
					// width, so icon spacing follows the font.
					k += GameConfig.defaultFont.stringWidth("=00");
					i = m + 3;
				}
			}

		// Draws any text left after the last icon code.
		if(i < str.length()) {
			String str_1;
			drawTextWithShadow(str_1 = str.substring(i, str.length()), k, y, GameConfig.anchorTop, 0xffffffff, graphics.getColor(), graphics);
		}
	}
	
	/**
	 * Greedy wrap by character, with no word breaking. Each line is the longest remaining prefix
	 * whose width fits maxWidth. A null str yields the single line " ", and text that fits whole
	 * comes back as a one-element array.
	 */
	public static String[] wrapText(String str, int maxWidth, Font font){
		int i=0;
		int length=0;
		Vector wrapPool = new Vector(2, 1);
		String[] rs = new String[1];
		if(str==null) {
			rs[0]=" ";
			return rs;
		}		
		length = str.length();
				
		if (font.stringWidth(str) > maxWidth) {
			while(i<length){
				String temp="";
				if(font.stringWidth(str.substring(i,length))<=maxWidth){
					wrapPool.addElement(str.substring(i,length));			
					i=length;
				}else{
					// Grows the candidate one character at a time; the first prefix that overflows
					// ends the line just before its last character. The outer check has already
					// found that the remainder is too wide, so some prefix overflows. With 6-pixel
					// glyphs and maxWidth 20, "abcdefg" becomes "abc", "def", "g".
					for(int k=i;k<length;k++){
						temp=str.substring(i,k+1);
						if(font.stringWidth(temp)>maxWidth){
							wrapPool.addElement(str.substring(i,k));
							i=k;
							break;
						}
					}
				}
			}
			rs=new String[wrapPool.size()];
			for(int k=0;k<wrapPool.size();k++) rs[k]=(String)wrapPool.elementAt(k);
			return rs;
		} else {
			rs=new String[1];
			rs[0]=str.substring(0);
			return rs;
		}
	}
		
	public static void drawWrappedCentered(int y, int width, String text, Graphics g) {
		// Always wraps to 146 pixels and draws each line at x 88, the screen's midpoint, with
		// anchor GameConfig.smallSpacing.
		String[] textList = wrapText(text, 146, GameConfig.defaultFont);
		for (int i = 0; i < textList.length; i++)
			drawTextWithShadow(textList[i], 88, y + i * GameConfig.lineHeight, GameConfig.smallSpacing, 0xffffffff, g.getColor(), g);
	}
	
	/**
	 * Every text helper uses this. A shadowSubColor of 0xffffffff turns the outline off in every
	 * mode. Otherwise GameConfig.cursor chooses the effect: 1 draws four copies offset one pixel
	 * left, up, right and down, 2 draws one copy offset down and right, and 0 draws nothing extra.
	 * The graphics colour is left at mainColor. Null text draws nothing and leaves the colour
	 * unchanged.
	 */
	public static void drawTextWithShadow (String str, int x, int y, int aAnchor, int shadowSubColor, int mainColor, Graphics g) {	
		if (str == null) return;
		int originalY = y;
		
		if (GameConfig.cursor > 0 && shadowSubColor != 0xffffffff) {
			g.setColor(shadowSubColor);
			if (GameConfig.cursor == 1) {
				g.drawString(str,x-1,originalY,aAnchor);
				g.drawString(str,x,originalY-1,aAnchor);
				g.drawString(str,x+1,originalY,aAnchor);
				g.drawString(str,x,originalY+1,aAnchor);
			} else if (GameConfig.cursor == 2) {
				g.drawString(str,x+1,originalY+1,aAnchor);				
			}
		}
		g.setColor(mainColor);
		g.drawString(str,x,originalY,aAnchor);
	} 
	
	public static void drawWrappedTextBlock(String text, int x, int y, int wrapWidth, int shadowColor, int anchor, int color, Graphics g) {
	    // Wraps to wrapWidth and stacks the lines lineHeight apart from (x, y). Each line is drawn
	    // with anchor 20 and no outline.
	    String[] lines = wrapText(text, wrapWidth, GameConfig.defaultFont);
	    for (int i = 0; i < lines.length; i++) {
	        drawTextWithShadow(lines[i], x, y + i * GameConfig.lineHeight, 20, 0xffffffff, color, g);
	    }
	}

	/**
	 * The fill and frame start 4 pixels right of x and reach x + width + 2. The left, top and
	 * right edges are brown and the bottom edge is gold. The label is drawn white at x + 6,
	 * because the colour set just before it is passed on as mainColor.
	 */
	public static void drawLabelBox(Graphics g, String label, int x, int y, int width, int height, int borderColor, int textColor) {
	    g.setColor(GameConfig.colorSky);
	    g.fillRect(x+4, y+1, width-2, height-2);
	    g.setColor(GameConfig.colorBrown);
	    g.drawLine(x+4, y+1, x+width+2, y+1);
	    g.drawLine(x+4, y+1, x+4, y+height-2);
	    g.drawLine(x+width+2, y+1, x+width+2, y+height-2);
	    g.setColor(GameConfig.colorGold);
	    g.drawLine(x+4, y+height-1, x+width+2, y+height-1);
	    g.setColor(GameConfig.colorWhite);
	    drawTextWithShadow(label, x+6, y, 20, 0xffffffff, g.getColor(), g);
	}

	/**
	 * Style 3 draws a green full rectangle with an amber label. Any other style draws a brown
	 * three-sided frame with a gold base and a white label. drawRect covers width + 1 by height +
	 * 1 pixels, so the style 3 outline reaches one pixel past the fill.
	 */
	public static void drawTabBox(Graphics g, String label, int x, int y, int width, int height, int style, int textColor) {
	    g.setColor(GameConfig.colorSky);
	    g.fillRect(x, y, width, height);
	    if (style == 3) {
	        g.setColor(GameConfig.colorGreen);
	        g.drawRect(x, y, width, height);
	        g.setColor(GameConfig.colorAmber);
	    } else {
	        g.setColor(GameConfig.colorBrown);
	        g.drawLine(x, y, x+width-1, y);
	        g.drawLine(x, y, x, y+height-2);
	        g.drawLine(x+width-1, y+1, x+width-1, y+height-2);
	        g.setColor(GameConfig.colorGold);
	        g.drawLine(x, y+height-1, x+width-1, y+height-1);
	        g.setColor(GameConfig.colorWhite);
	    }
	    drawTextWithShadow(label, x+2, y, 20, 0xffffffff, g.getColor(), g);
	}
	
	public static int textWidth(String text)  				{ return GameConfig.defaultFont.stringWidth(text);                                                                                                               }

	// Translucent fill when supported, otherwise an opaque box with a yellow border
	public static void drawHighlightBox(int color, int x, int y, int w, int h, Graphics g) {
		  // GameConfig.enabledGrid[0][4] selects the alpha path. There, drawRGB with processAlpha
		  // true blends the ARGB colour, so 0x80000000 darkens the area by about half. A buffer of
		  // w*h ints is allocated on every call. The fallback draws the same fixed dark fill and
		  // yellow border whatever colour is passed.
		  if (GameConfig.enabledGrid[0][4]) {
		      int size = (w * h);
		      int[] colors = new int[size]; for (int i = 0; i < size; i++) colors[i] = color;
		      g.drawRGB(colors, 0, w, x, y, w, h, true);
		      return;
		  }
		  g.setColor(0x121212);
		  g.fillRect(x, y, w, h);
		  g.setColor(0xffff00);
		  g.drawRect(x, y, w - 1, h - 1);
	}
	
	public static void drawTintedImage(int tintColor, Graphics g, Image image, int dx, int dy, int sx, int sy, int width, int height, int transform) {	
		// Adds tintColor to the whole ARGB int of each pixel whose alpha byte is non-zero. A
		// channel that overflows carries into its neighbour, and a non-zero top byte in tintColor
		// also changes alpha. Because pixels[i] >> 24 is signed, a fully opaque pixel gives -1,
		// which still counts as non-zero.
		int size = width * height;
		int[] pixels = new int[size];
		image.getRGB(pixels, 0, width, sx, sy, width, height);
		for (int i = 0; i < size; i++) {
			int alpha = pixels[i] >> 24;
			if (alpha != 0) pixels[i] += tintColor;
		}
		Image tintedImage = null;
		if ((tintedImage = Image.createRGBImage(pixels, width, height, true)) != null) {
			ImageUtil.drawRegionRotated(g, tintedImage, 0, 0, width, height, transform, dx, dy);
		}
	}
	
	public static String[] splitString(String source, String delimiter) {
	    // An empty source returns null, not an empty array. Adjacent or trailing delimiters
	    // produce empty pieces: "a,,b," split on "," gives {"a", "", "b", ""}.
	    if (source.equals("")) return null;
	    Vector parts = new Vector();
	    int index = source.indexOf(delimiter);
	    while (index != -1) {
	        parts.addElement(source.substring(0, index));
	        source = source.substring(index + delimiter.length());
	        index = source.indexOf(delimiter);
	    }
	    parts.addElement(source);
	    String[] result = new String[parts.size()];
	    for (int i = 0; i < result.length; i++) result[i] = (String)parts.elementAt(i);
	    return result;
	}

	public static short findRangeIndex(short[][] table, short value){
		// Returns the first row whose inclusive [start, end] holds value, or 0 when none does, so
		// a miss looks the same as a hit in row 0. splitHighlights uses this to map a character
		// offset to its wrapped line. Neighbouring line ranges share an end and start offset, so a
		// boundary offset maps to the earlier line.
		short index=0;
		for(short i=0;i<table.length;i++) {
			
			if(value>=table[i][0]&&value<=table[i][1]) {
				index=i;
				break;
			}
		}
		return index;
	}

	//[Grayscale]---------------------------------------------------------------------------------------------------------------------------------------------------------------- 
	public static void drawGrayscale(Image image, Graphics g, int destinationX, int destinationY, int xOffset, int yOffset, int width, int height) {
		// Reads the region at (xOffset, yOffset), gives every pixel a weighted grey in place of
		// its RGB while keeping its alpha, then draws the result with alpha processing at the
		// destination.
		int[] pixels=new int[width*height];
		
		image.getRGB(pixels, 0, width, xOffset, yOffset, width, height);
		
		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				int p=pixels[y*width+x];
				// Shifting right by 24 and back keeps the original alpha bits exactly; the sign
				// bits the right shift brings in are shifted out again.
				int a=(p>>24) << 24;
				// luminance weights 299/587/114 per mille
				int gray=(((p>>16)&0xff)*299 + ((p>>8)&0xff)*587 + (p&0xff)*114)/1000;
				pixels[y*width+x]=a | gray << 16 | gray << 8 | gray;
			}
		}
		g.drawRGB(pixels, 0, width, destinationX, destinationY, width, height, true);
	}
			
final static public void drawGrayscaleAt 	(Graphics graphical, Image image, int destinationX, int destinationY, int xOffset,  int yOffset, int width, int height, boolean p_value) {
	drawGrayscale(image, graphical, destinationX, 192, 0, 0, width, height);
}
                      
//[Numbers]---------------------------------------------------------------------------------------------------------------------------------------------------------------- 
public static void drawNumber(int xPos, int yPos, int value, Graphics g) {
	// Negative values are clamped to 0 before drawing, so only digit glyphs are needed.
	if (value < 0) value = 0;
    String str = Integer.toString(value);
    drawDigits(xPos, yPos, str, g);
}

private static void drawDigits(int xPos, int yPos, String str, Graphics g) {
    // Every character must be a decimal digit, or parseInt throws. Glyphs are 5x7 cells in one row
    // of imgNumber at x = digit*5, placed 5 pixels apart, so "42" draws the cell at 20 and then
    // the cell at 10.
    int[] numbers = new int[str.length()];
    for (int k = 0; k < numbers.length; k++) {
        numbers[k] = Integer.parseInt(str.substring(k, k + 1));
        drawImageClipped(GameConfig.imgNumber, xPos+k*5, yPos, numbers[k]*5, 0, 5, 7, g);
    }
}

public static void drawSignedValue(int xPos, int yPos, int gold, boolean isPositive, byte colorIndex, Graphics g){
	// Clamps gold to 0 and prefixes '+' or '-' according to isPositive. colorIndex 0 to 2 picks a
	// colour from the local table and draws at xPos - 11. colorIndex 3 draws in the first colour
	// with a medium system font at xPos - 13, then restores GameConfig.defaultFont. Values above 3
	// draw nothing.
	if (gold < 0) gold = 0;
    int[] colors = {0xff0000, 0x0d5677, 0x1aff1c};

    if (colorIndex < 3) {
        if (isPositive) drawTextWithShadow("+" + gold, xPos - 11, yPos, GameConfig.anchorTop, 0xffffffff, colors[colorIndex], g);
        else   	        drawTextWithShadow("-" + gold, xPos - 11, yPos, GameConfig.anchorTop, 0xffffffff, colors[colorIndex], g);
    } else if (colorIndex == 3) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        if (isPositive) drawTextWithShadow("+" + gold, xPos - 13, yPos, GameConfig.anchorTop, 0xffffffff, colors[0], g);
        else   	        drawTextWithShadow("-" + gold, xPos - 13, yPos, GameConfig.anchorTop, 0xffffffff, colors[0], g);
        g.setFont(GameConfig.defaultFont);
    }
}


final static public void drawScore				(int destinationX, int destinationY, int goldNumber, Graphics g) {
	// Clamps negative values to 0 and draws the number in red at the fixed point (88, 104).
	int total=goldNumber; 
	if(goldNumber<0) total=0;
	String result = new StringBuffer().append(total).toString();
	drawTextWithShadow(result, 88, 104, GameConfig.anchorTop, 0xffffffff, 0xff0000, g);
}

final static public void drawFramedBox (int xAxis, int yAxis, int width, int height, int color, Graphics g){
    // A color of 0xffffffff (-1) skips the dark fill so only the frame is drawn; any other value
    // gives the same fixed fill. The frame has two black rectangles with a brown one between them
    // and extra edge lines; the right brown line sits at xAxis + width, one pixel past the outer
    // rectangle. The four 17x13 quadrants of imgBigBoxTop are then placed flush with each corner.
    if(color!=0xffffffff){
        g.setColor  (0x121212);
        g.fillRect  (xAxis, yAxis, width, height);
    }
    g.setColor(0x000000);
    g.drawRect  (xAxis, yAxis, width - 1, height - 1);
    g.drawRect  (xAxis + 2, yAxis + 2, width - 5, height - 5);

    g.setColor  (0x7a654a);
    g.drawRect  (xAxis + 1, yAxis + 1, width - 3, height - 3);

    g.setColor  (0x7a654a);
    g.drawLine  (xAxis, yAxis, xAxis, yAxis + height - 2);
    g.drawLine  (xAxis + width, yAxis, xAxis + width, yAxis + height - 2);
    g.setColor  (0x000000);
    g.drawLine  (xAxis + 1, yAxis, xAxis + 1, yAxis + height - 2);
    g.drawLine  (xAxis + width - 1, yAxis, xAxis + width - 1, yAxis + height - 2);

    ImageUtil.drawRegionRotated(g, GameConfig.imgBigBoxTop, 0, 0, 17, 13, 0, xAxis, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgBigBoxTop, 17, 0, 17, 13, 0, xAxis -17+width, yAxis);

    ImageUtil.drawRegionRotated(g, GameConfig.imgBigBoxTop, 0, 13, 17, 13, 0, xAxis, yAxis+ height-13);
    ImageUtil.drawRegionRotated(g, GameConfig.imgBigBoxTop, 17, 13, 17, 13, 0, xAxis -17+width, yAxis +height -13);
}


final static public void drawCornerFrame	(int xAxis, int yAxis, int width, int height, Graphics g) {
    // Stamps each 14x15 quadrant of imgPanelCorner onto the matching corner of the rectangle,
    // top-left to top-left and so on. Nothing else is drawn.
    ImageUtil.drawRegionRotated(g, GameConfig.imgPanelCorner, 0, 0, 14, 15, 0, xAxis, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgPanelCorner, 14, 0, 14, 15, 0, xAxis -14+width, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgPanelCorner, 0, 15, 14, 15, 0, xAxis, yAxis+ height-15);
    ImageUtil.drawRegionRotated(g, GameConfig.imgPanelCorner, 14, 15, 14, 15, 0, xAxis -14+width, yAxis +height -15);
}

public static void drawRoundedBox (int xAxis, int yAxis, int width, int height, Graphics g) {

        // The dark red interior is inset by 4 pixels. Two-tone edge lines start 3 pixels in from
        // the left and top corners, and the top and bottom lines stop at width - 7, where the
        // right-hand corner pieces begin. Three nested rectangles form the inner border, and the
        // 7x7 quadrants of imgBottom are drawn last over all four corners.
        g.setColor  (0x770d0e);
        g.fillRect  (xAxis+4, yAxis+4, width-8, height-8);

        g.setColor  (0x111314);
        g.drawLine  (xAxis+3, yAxis, xAxis+width-7, yAxis);
        g.drawLine  (xAxis+3, yAxis+height-1, xAxis+width-7, yAxis+height-1);
        g.drawLine  (xAxis, yAxis + 3,         xAxis, yAxis + height - 4);
        g.drawLine  (xAxis+width-1, yAxis+3, xAxis+width-1, yAxis + height - 4);

        g.setColor  (0x363638);
        g.drawLine  (xAxis+3, yAxis+1, xAxis+width-7, yAxis+1);
        g.drawLine  (xAxis+3, yAxis+height-2, xAxis+width-7, yAxis+height-2);
        g.drawLine  (xAxis+1, yAxis + 3,         xAxis+1, yAxis + height - 4);
        g.drawLine  (xAxis+width-2, yAxis+3, xAxis+width-2, yAxis + height - 4);

        g.setColor  (0x111314);
        g.drawRect  (xAxis+2, yAxis + 2, width - 5, height - 5);
        g.setColor  (0x420c0e);
        g.drawRect  (xAxis+3, yAxis + 3, width - 7, height - 7);
        g.setColor  (0x580d0e);
        g.drawRect  (xAxis+4, yAxis + 4, width - 9, height - 9);

        ImageUtil.drawRegionRotated(g, GameConfig.imgBottom, 0, 0, 7, 7, 0, xAxis, yAxis);
        ImageUtil.drawRegionRotated(g, GameConfig.imgBottom, 7, 0, 7, 7, 0, xAxis -7+width, yAxis);

        ImageUtil.drawRegionRotated(g, GameConfig.imgBottom, 0, 7, 7, 7, 0, xAxis, yAxis+ height-7);
        ImageUtil.drawRegionRotated(g, GameConfig.imgBottom, 7, 7, 7, 7, 0, xAxis -7+width, yAxis +height - 7);
}


final static public void drawPanelBox     (int xAxis, int yAxis, int width, int height, int color, Graphics g) {

        // color selects the fill. Any non-negative value gives the same full dark fill. -2 and -3
        // give two other fixed fills inset by 3 pixels. Any other negative gives no fill. The
        // frame matches drawFramedBox except that both side lines stay inside the box, and the
        // corners come from drawCornerFrame.
        if(color>-1){
        g.setColor  (0x121212);
        g.fillRect  (xAxis, yAxis, width, height);
        }else if(color==-2){
            g.setColor  (0x262321);
            g.fillRect  (xAxis+3, yAxis+3, width-6, height-6);
        }else if(color==-3){
            g.setColor  (0x100976);
            g.fillRect  (xAxis+3, yAxis+3, width-6, height-6);
        }

        g.setColor  (0x000000);
        g.drawRect  (xAxis, yAxis, width - 1, height - 1);
        g.drawRect  (xAxis + 2, yAxis + 2, width - 5, height - 5);

        g.setColor  (0x7a654a);
        g.drawRect  (xAxis + 1, yAxis + 1, width - 3, height - 3);

        g.setColor  (0x7a654a);
        g.drawLine  (xAxis, yAxis, xAxis, yAxis + height - 2);
        g.drawLine  (xAxis+width-1, yAxis, xAxis+width-1, yAxis + height - 2);

        g.setColor  (0x2c051e);
        g.drawLine  (xAxis + 1, yAxis, xAxis + 1, yAxis + height - 2);
        g.drawLine  (xAxis+width-2, yAxis, xAxis+width-2, yAxis + height - 2);

    drawCornerFrame(xAxis, yAxis, width, height, g);
}

final static public void drawInsetBox     (int xAxis, int yAxis, int width, int height, int color, Graphics g){
        // A non-negative color gives a fixed fill and -2 a blue fill. Any other negative, such as
        // 0xffffffff, gives no fill, which lets drawTag keep its translucent background. The
        // border is a yellow outer rectangle and a dark inner one, with the 3x3 quadrants of
        // imgSmallBoxTop on the corners.
        if(color>=0) {
        g.setColor  (0x2c2512);
        g.fillRect  (xAxis, yAxis, width, height);
    }else if(color==-2){
        g.setColor  (0x100976);
        g.fillRect  (xAxis, yAxis, width, height);
        }
        g.setColor  (0xd4a700);
        g.drawRect  (xAxis, yAxis, width - 1, height - 1);

        g.setColor  (0x121212);
        g.drawRect  (xAxis + 1, yAxis + 1, width - 3, height - 3);

    ImageUtil.drawRegionRotated(g, GameConfig.imgSmallBoxTop, 0, 0, 3, 3, 0, xAxis, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgSmallBoxTop, 3, 0, 3, 3, 0, xAxis -3+width, yAxis);

    ImageUtil.drawRegionRotated(g, GameConfig.imgSmallBoxTop, 0, 3, 3, 3, 0, xAxis, yAxis+ height-3);
    ImageUtil.drawRegionRotated(g, GameConfig.imgSmallBoxTop, 3, 3, 3, 3, 0, xAxis -3+width, yAxis +height -3);
}

final static public void drawDarkBox     (int xAxis, int yAxis, int width, int height, int color, Graphics g) {

    // Uses the same -1 convention as drawFramedBox to skip the fill. The border is three nested
    // rectangles, and the corners are the 5x5 quadrants of imgNewTop.
    if(color!=0xffffffff){
        g.setColor  (0x2b2825);
        g.fillRect  (xAxis, yAxis, width, height);
    }

    g.setColor(0x1b0310);
    g.drawRect  (xAxis, yAxis, width - 1, height - 1);

    g.setColor  (0x7a654a);
    g.drawRect  (xAxis + 1, yAxis + 1, width - 3, height - 3);

    g.setColor  (0x1b0310);
    g.drawRect  (xAxis+2, yAxis+2, width-5,height-5);


    ImageUtil.drawRegionRotated(g, GameConfig.imgNewTop, 0, 0, 5, 5, 0, xAxis, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgNewTop, 5, 0, 5, 5, 0, xAxis -5+width, yAxis);

    ImageUtil.drawRegionRotated(g, GameConfig.imgNewTop, 0, 5, 5, 5, 0, xAxis, yAxis +height-5);
    ImageUtil.drawRegionRotated(g, GameConfig.imgNewTop, 5, 5, 5, 5, 0, xAxis -5+width, yAxis +height -5);
}

static public void drawRoundBox     (int xAxis, int yAxis, int width, int height, int color, Graphics g) {
        // -1 means no fill. -2 and -3 are opaque fills inset by 3 pixels. -4, -5 and every other
        // value go through drawHighlightBox with fixed translucent colours, so the value passed is
        // never itself the fill colour; drawDialog's 0x000000 lands in the default branch. The
        // border is four nested rectangles, and the corners are the 7x8 quadrants of imgAlertTop.
        if(color!=0xffffffff){
            if(color==-2){
                g.setColor  (0x262321);
                g.fillRect  (xAxis+3, yAxis+3, width-6, height-6);
            }else if(color==-3){
                g.setColor  (0x100976);
                g.fillRect  (xAxis+3, yAxis+3, width-6, height-6);
            } else if (color==-4) {
                drawHighlightBox(0xd0100976, xAxis+3, yAxis+3, width-6, height-6, g);
            } else if (color==-5) {
                drawHighlightBox(0x88000000, xAxis+3, yAxis+3, width-6, height-6, g);
            }else{
				drawHighlightBox(0xd0000000,xAxis+3, yAxis+3, width-6, height-6, g);
			}
		}

		g.setColor(0x000000);
		g.drawRect  (xAxis+1, yAxis+2, width-3, height-5);
		g.setColor    (0x7a654a);
		g.drawRect  (xAxis+2, yAxis+3, width-5, height-7);
		g.setColor(0x000000);
		g.drawRect  (xAxis+3, yAxis+4, width-7, height-9);
		g.setColor(0x201d1b);
		g.drawRect  (xAxis+5, yAxis+6, width-11, height-13);


    ImageUtil.drawRegionRotated(g, GameConfig.imgAlertTop, 0, 0, 7, 8, 0, xAxis, yAxis);
    ImageUtil.drawRegionRotated(g, GameConfig.imgAlertTop, 7, 0, 7, 8, 0, xAxis -7+width, yAxis);

    ImageUtil.drawRegionRotated(g, GameConfig.imgAlertTop, 0, 8, 7, 8, 0, xAxis, yAxis +height-8);
    ImageUtil.drawRegionRotated(g, GameConfig.imgAlertTop, 7, 8, 7, 8, 0, xAxis -7+width, yAxis +height -8);
}

							 
							 
final static public void drawOutlineBox	(int xAxis, int yAxis, int width, int height, int color, Graphics g) {
                             // Unlike the other boxes, the fill uses color itself when it is
                             // non-negative. The outline is given height rather than height - 1,
                             // so it covers height + 1 rows.
                             if(color>-1){g.setColor(color);g.fillRect(xAxis,yAxis,width,height);} 
							 g.setColor(0x7a654a);
                             g.drawRect(xAxis, yAxis, width-1, height);
}

final static public void drawGreenBox	(int xAxis, int yAxis, int width, int height, int color, Graphics g) {
                             // Draws a fixed fill with a brown outer outline and a black inner
                             // outline.
                             g.setColor(0x2c2512);
							 g.fillRect(xAxis, yAxis, width, height);
                             g.setColor(0x7a654a);
                             g.drawRect(xAxis, yAxis, width-1, height-1);
							 g.setColor(0x000000);
                             g.drawRect  (xAxis+1, yAxis+1, width-3,height-3);
}							 



final public static void drawTitle (String str, int xAxis, int yAxis, Graphics g) {
	// Moves up 5 pixels, then sizes a rounded box to the text width plus 7 pixels on each side and
	// lineHeight + 8 high. The text sits 4 pixels down and gets a dark outline whenever
	// GameConfig.cursor enables one.
	yAxis-=5;
	drawRoundedBox(xAxis, yAxis, textWidth(str)+14, GameConfig.lineHeight+8, g);
	drawTextWithShadow(str, xAxis+7, yAxis+4, GameConfig.anchorTop, 0x300506, 0xffd100, g);
}

final static public void drawHeaderBar	(String title, int xAxis, int yAxis, int width, int height, Graphics g,boolean aftersel,int sel) {
	// Always draws at y 25 with height 25, and drawRect adds one more row. aftersel true gives a
	// dark grey strip with orange text. false gives a black strip where sel is the text colour,
	// with -1 meaning a fixed grey.
	if(aftersel==true){
		g.setColor(0x121212);
		g.fillRect(xAxis, 25, width, 25);
		g.setColor(0x7a654a);
		g.drawRect(xAxis, 25,width-1,25);
		drawTextWithShadow(title, xAxis+7,28, GameConfig.anchorTop, 0xffffffff, 0xf7941d, g);
	}else
	{
		g.setColor(0x000000);
		g.fillRect(xAxis, 25, width, 25);
		g.setColor(0x7a654a);
		g.drawRect(xAxis, 25,width-1,25);
		if(sel==-1)  drawTextWithShadow(title, xAxis+7, 28, GameConfig.anchorTop, 0xffffffff, 0x5c5c5e , g);
		else       	 drawTextWithShadow(title, xAxis+7, 28, GameConfig.anchorTop, 0xffffffff, sel , g);
	}
}

final static public void drawMultiColorText(int xAxis, int yAxis, String [] parts, int [] colors, Graphics graphical) {
							 // Draws the parts one after another on a single line. Each part
							 // starts where the text of all earlier parts ends, measured with
							 // defaultFont. colors must be at least as long as parts.
							 String color_string="";
							 for(byte i=0; i<parts.length; i++) {
								 if(i==0) drawTextWithShadow(parts[i], xAxis, yAxis, GameConfig.anchorTop, 0xffffffff, colors[i], graphical);
								 else drawTextWithShadow(parts[i], xAxis+GameConfig.defaultFont.stringWidth(color_string), yAxis, GameConfig.anchorTop, 0xffffffff, colors[i], graphical);
                                 color_string+=parts[i];
							 }
}

static public boolean containsByte		(byte containsValues[], byte byteVal) {
							 boolean found=false;
							 for(byte i=0;i<containsValues.length;i++) {
								 if(containsValues[i]==byteVal) {found=true;break;}
							 }
							 return found;
}


public static String formatScore(long l_i)
{
	StringBuffer stringbuffer = new StringBuffer();
	long l_j=l_i/10000L;
	long l_k=(l_i-l_j*10000L)/100L;
	long l_l=(l_i-l_j*10000L-l_k*100L)/1L;
	if(l_j>0L) stringbuffer.append(new StringBuffer(String.valueOf(l_j)).append(Strings.get((byte)1, 267)).toString());
	if(l_k>0L) stringbuffer.append(new StringBuffer(String.valueOf(l_k)).append(Strings.get((byte)1, 268)).toString());
	if(l_l>0L) stringbuffer.append(new StringBuffer(String.valueOf(l_l)).append(Strings.get((byte)1, 269)).toString());
	return stringbuffer.toString();
}	

public static void drawScoreWithIcons(Graphics g, long score, int footWidth, int startY, boolean bRight ){
		// Uses the same base-100 split as formatScore. Each group is drawn as its number followed
		// by a 12-pixel imgCoin cell, at x 0, 12 and 24 of the sheet. For a non-negative score
		// every group is >= 0, so all three are drawn, zeros included. With bRight, footWidth is
		// the right edge and startX moves left by each group's width plus 12; otherwise footWidth
		// is the left edge.
		if (GameConfig.imgCoin == null) {GameConfig.loadCoinIcon(true);}
		long gold_yuan= score / 10000L;
		long gold_jiao=(score-gold_yuan*10000L)/100L;
		long gold_fen =(score-gold_yuan*10000L-gold_jiao*100L)/1L;
		
		
		int columnWX = 0;int columnWJ = 0; int columnWF=0;
		int startX = footWidth;
		if(gold_yuan>=0) {
			columnWX = GameConfig.defaultFont.stringWidth(String.valueOf(gold_yuan));
			if(bRight)
				startX = footWidth - (columnWX+12);
		}
		
		if(gold_jiao>=0){
			columnWJ = GameConfig.defaultFont.stringWidth(String.valueOf(gold_jiao));
			if(bRight)
				startX =  startX - (columnWJ+12);
		}
		
		if(gold_fen>=0){
			columnWF = GameConfig.defaultFont.stringWidth(String.valueOf(gold_fen));
			if(bRight)
				startX =  startX - (columnWF+12);
		}
		
		if(gold_yuan>=0) {
			int midiconX = startX+columnWX;
			
			drawTextWithShadow(String.valueOf(gold_yuan), startX, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
			drawImageClipped(GameConfig.imgCoin, midiconX, startY,  0, 0, 12, 12, g);
		}
		if(gold_jiao>=0){
						
			if(bRight) {
				// Right-aligned positions are counted back from footWidth: the gold_jiao text and
				// icon end where the gold_fen text begins.
				drawTextWithShadow(String.valueOf(gold_jiao), footWidth - columnWF  - (gold_fen>=0?12:0)-columnWJ-12, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, footWidth - columnWF -(gold_fen>=0?12:0)-12, startY, 12, 0, 12, 12, g);
			}
			else{
				// Left-aligned: each later group starts after the earlier groups' text widths plus
				// 12 pixels for each earlier icon.
				drawTextWithShadow(String.valueOf(gold_jiao), footWidth+columnWX+(gold_yuan>=0?12:0), startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, footWidth+columnWX+columnWJ+(gold_yuan>=0?12:0), startY,  12, 0, 12, 12, g);
			}
		}
		
		if(gold_fen>=0){
									
			if(bRight)
			{
				drawTextWithShadow(String.valueOf(gold_fen), footWidth - columnWF-12, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, footWidth -12, startY,  24, 0, 12, 12, g);
			}
			
			else{
				drawTextWithShadow(String.valueOf(gold_fen), 
							footWidth+columnWX+(gold_yuan>=0?12:0)+columnWJ+(gold_jiao>=0?12:0), startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, footWidth+columnWX+(gold_yuan>=0?12:0)+columnWJ+(gold_jiao>=0?12:0)+
										columnWF, startY,  24, 0, 12, 12, g);
			}
			
		}
	}

static public String formatAmount(int i, int tmp){
	// Treats i as hundredths. i / 100 is followed by text 1693 and i % 100 by text 1694, and zero
	// parts are skipped; tmp 1 uses texts 1695 and 1696 instead. For example, 250 gives "2" + t1 +
	// "50" + t2, and 300 has no second part. Zero shows both parts as 0. A negative amount gives
	// an empty string.
	String retAmount = "";
	int integer_amount = i / 100;
	int fraction_amount = i % 100;
	
	String tmpString1=Strings.get((byte)1, 1693);
	String tmpString2=Strings.get((byte)1, 1694);
	if(tmp == 1)
	{
		tmpString1 = Strings.get((byte)1, 1695);
		tmpString2 = Strings.get((byte)1, 1696);
	}
	if(integer_amount>0 ) retAmount += integer_amount + tmpString1;
	if(fraction_amount>0) retAmount += fraction_amount + tmpString2;
	if(i==0) retAmount = 0 + tmpString1 + 0 + tmpString2;
	return retAmount;
}
public static void drawNumberWithIcon(int gold_num, int startX, int startY, byte b, Graphics g){
		// b 0 or 1 splits gold_num into hundreds and remainder. The first part is drawn only when
		// positive, but the remainder is drawn even when it is 0, each followed by a coin cell 3
		// pixels lower. b 0 uses cells at x 36 and 48, and b 1 at x 60 and 72, from (3 + 2b)*12.
		// Any other b draws the whole number with the cell at x 84.
		if (GameConfig.imgCoin == null) {GameConfig.loadCoinIcon(true);}
		if(b==0||b==1){
			long gold_yuan = gold_num / 100;
			long gold_jiao = (int)(gold_num - gold_yuan * 100); 
			
			int columnWX = 0;int columnWJ = 0; 
			if(gold_yuan>0)
				columnWX = GameConfig.defaultFont.stringWidth(String.valueOf(gold_yuan));
			
			if(gold_jiao>=0)
				columnWJ = GameConfig.defaultFont.stringWidth(String.valueOf(gold_jiao));
			if(gold_yuan>0) {
				int midiconX = startX+columnWX;
				drawTextWithShadow(String.valueOf(gold_yuan), startX, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, midiconX, startY+3,  (3+(b<<1))*12, 0, 12, 12, g);
			}
			if(gold_jiao>=0){
				int midiconX = startX+columnWX+(gold_yuan>0?12:0);
				drawTextWithShadow(String.valueOf(gold_jiao), midiconX, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
				drawImageClipped(GameConfig.imgCoin, midiconX+columnWJ, startY+3,  (3+(b<<1)+1)*12, 0, 12, 12, g);
			}
		}else{
			int columnWX = GameConfig.defaultFont.stringWidth(String.valueOf(gold_num));
			drawTextWithShadow(String.valueOf(gold_num), startX, startY, GameConfig.anchorTop, 0xffffffff, 0xffffff, g);
			drawImageClipped(GameConfig.imgCoin, startX+columnWX, startY+3,  84, 0, 12, 12, g);
		}
}

public static boolean allRangesOrdered(short[][] rangeToFindIn){
	boolean error=true;
	for(int i=0;i<rangeToFindIn.length;i++) {
		
		if(rangeToFindIn[i][0]<rangeToFindIn[i][1]) {
			error=false;
			break;
		}
	}
	return error;
}

	public static short[] uniqueSorted(short[] nums){
		// Removes duplicates, keeping first occurrences, then insertion-sorts the distinct values
		// ascending into an array of exactly that size. {5, 2, 5, 1} gives {1, 2, 5}, and an empty
		// input gives an empty array.
		short[] outNums = new short[nums.length];
		short cnt = 0;
        for (int i = 0; i < nums.length; i++)
        {
        	// found stays true only while nums[i] has not been seen among the kept values.
        	boolean found = true;
            for (short j = 0; j < cnt; j++)
            {
            	
                if (outNums[j] == nums[i])
                {
                    found = false;
                    break;
                }
              }
             if (found)                
             {
                 outNums[cnt] = nums[i];
                 cnt++;
             }
        }
        short[] ret = new short[cnt];
        System.arraycopy(outNums, 0, ret, 0, cnt);
        // Insertion sort: larger neighbours shift right until temp's slot is found.
        for (int i = 1; i < ret.length; i++) {
    		short temp = ret[i];
    		int j = i;
    		for (; j > 0 && ret[j - 1] > temp; j--)
    			ret[j] = ret[j - 1];
    		ret[j] = temp;
    	}
       return ret;
	}

	// Direction of a delta: 0 up, 1 right, 2 down, 3 left
	public static byte directionOf(int j, int k)  {
		// Picks the axis with the larger magnitude, and a tie goes to the horizontal axis. (3, -5)
		// gives 0, (4, 4) gives 1, and (0, 0) gives 3.
		if (Math.abs(k) > Math.abs(j)) return ((k > 0)? (byte)2: (byte)0);
		else                           return ((j > 0)? (byte)1: (byte)3);
	}
	public static byte directionBetween(PlayerState actor1, PlayerState actor2)  {
		// Returns actor1.facing when actor2 is null or shares either coordinate with actor1. Only
		// offsets that differ on both axes are passed to directionOf.
		return (actor2 != null && actor2.x != actor1.x && actor2.y != actor1.y)?  directionOf(actor2.x - actor1.x, actor2.y - actor1.y): actor1.facing;
	}
	
	public static void drawCornerMarks(int x, int y, int w, int h, Graphics g) {
		// Draws a 3-pixel L-shaped tick at each corner of the rectangle from (x, y) to (x + w, y +
		// h), in the current colour. Both w and h are inclusive extents.
		g.drawLine(x, y, x+3, y);
		g.drawLine(x, y, x, y+3);
		
		g.drawLine(x+w, y, x+w-3, y);
		g.drawLine(x+w, y, x+w, y+3);

		
		g.drawLine(x, y+h, x, y+h-3);
		g.drawLine(x, y+h, x+3, y+h);

		g.drawLine(x+w, y+h, x+w-3, y+h);
		g.drawLine(x+w, y+h, x+w, y+h-3);
	}

	public static void drawBorder(int x, int y, int w, int h, int len, Graphics g) {
		// drawCornerMarks with ticks len pixels long, in the current colour.
		g.drawLine(x, y, x+len, y);
		g.drawLine(x, y, x, y+len);

		g.drawLine(x+w, y, x+w-len, y);
		g.drawLine(x+w, y, x+w, y+len);

		g.drawLine(x, y+h, x, y+h-len);
		g.drawLine(x, y+h, x+len, y+h);

		g.drawLine(x+w, y+h, x+w-len, y+h);
		g.drawLine(x+w, y+h, x+w, y+h-len);
	}

	public static void drawTag				(String tagLabel, int xPos, int yPos, boolean bOnTouch, Graphics g) {
                                         // The tag starts 10 pixels left of xPos. The translucent
                                         // fill is drawn first, then drawInsetBox with 0xffffffff
                                         // adds only the border and corners on top of it. The text
                                         // is inset 5 pixels with a dark outline.
                                         int tagWidth = GameConfig.defaultFont.stringWidth(tagLabel);
                                         
                                         	drawHighlightBox(0x80690037,xPos-10,yPos,tagWidth+10,GameConfig.lineHeight+4,g);
                                         	drawInsetBox(xPos-10,yPos,tagWidth+10,GameConfig.lineHeight+4,0xffffffff,g);
                                         	
                                         drawTextWithShadow(tagLabel, xPos-5, yPos+2, 20, 0x1b0310, 0xf3d7ae, g);
}

	static public void drawSquareIcon      (int xAxis, int yAxis, Graphics g) {
							 
							 // The fill is 18x18, but drawRect covers 19x19 pixels, so the border
							 // frames the fill.
							 g.setColor(0x353734);
							 g.fillRect(xAxis+1, yAxis+1, 18, 18);
							 g.setColor(0x9d9e96);
							 g.drawRect(xAxis+1, yAxis+1, 18, 18);
	}
	
	
	private static void drawArrow(Graphics g, int cx, int cy, byte dir, int offset, int color_i) {
		// offset moves the triangle along its own axis for animation. dir 0 points up and moves
		// up, 1 points down and moves down, 2 points left and moves left, and 3 points right and
		// moves right.
		g.setColor(color_i);
				switch (dir) {
					case 0:	g.fillTriangle(cx,   cy-offset,	   cx-5, cy+5-offset,   cx+5,   cy+5-offset); break;
			        case 1: g.fillTriangle(cx+3, cy+5+offset, cx - 2, cy + offset, cx + 3 + 5, cy + offset); break;
			        case 2: g.fillTriangle(cx-offset,  cy + 7, cx-offset, cy, cx-offset-5, cy + 3);           break;
			        case 3: g.fillTriangle(cx+offset,  cy + 7, cx+offset, cy, cx+offset+5, cy + 3);           break;
				}
			
	}
	public static void drawArrowShadow(Graphics g, int cx, int cy, byte dir, int offset,
                                       int color_s, int color_i) {
	
		// Draws a larger triangle in color_s, then the drawArrow-sized triangle in color_i on top
		// of it, which gives directions 0 and 1 a border. For 2 and 3 both triangles have the same
		// shape, so only color_i shows.
		g.setColor(color_s);
	    switch (dir) {
	        case 0:	g.fillTriangle(cx,   cy-5,	   cx-7, cy+7,   cx+7,     cy+7);  break;
	        case 1: g.fillTriangle(cx+3, cy+8,     cx-5, cy-1,   cx+3+8,  cy-1);  break;
	        case 2: g.fillTriangle(cx,   cy + 7,   cx,   cy,     cx-5,     cy+3);  break;
	        case 3: g.fillTriangle(cx,   cy + 7,   cx,   cy,     cx + 5,   cy+3);  break;
	    }
	    g.setColor(color_i);
        switch (dir) {
            case 0:	g.fillTriangle(cx,   cy-2,	   cx-5, cy+5,   cx+5,     cy+5);  break;
            case 1: g.fillTriangle(cx+3, cy+6,     cx-2, cy,     cx+3+5,  cy);  break;
            case 2: g.fillTriangle(cx,   cy + 7,   cx,   cy,     cx-5,     cy+3);  break;
            case 3: g.fillTriangle(cx,   cy + 7,   cx,   cy,     cx + 5,   cy+3);  break;
        }
    }
	public static void drawPageIndicator(Graphics g, int pageIndex, int tocount, int arrowAnimFrame, int xAxis, int yAxis, boolean bOnTouch) {

        // Shows "n/total" with a 1-based page number at x 88. An arrow is drawn only toward a page
        // that exists. Touch mode uses directions 0 and 1, otherwise 2 and 3. arrowAnimFrame
        // becomes the arrow's offset, so a growing frame value slides each arrow outward.
        String pageLabel = ""+(pageIndex+1)+"/"+tocount;
        drawTextWithShadow(pageLabel, 88, yAxis, GameConfig.smallSpacing,0,0xffc700,g);
		// arrow to the previous page
		if((pageIndex+1)!=1)
        {
            if(bOnTouch==true)
                drawArrow(g, 65,  yAxis+6, (byte)0, arrowAnimFrame, 0xffc700);
            else
                drawArrow(g, 68, yAxis+6, (byte)2, arrowAnimFrame, 0xffc700);
        }
        // arrow to the next page
        if((pageIndex+1)!=tocount)
        {
            if(bOnTouch==true)
                drawArrow(g, 108,  yAxis+6, (byte)1, arrowAnimFrame, 0xffc700);
			else
                drawArrow(g, 108, yAxis+6, (byte)3, arrowAnimFrame, 0xffc700);
		}
}

	public static void drawTopPanel			(String title, Graphics g) {
		                                 // Draws a full screen: the panel body from panelY over
		                                 // panelHeight rows, a frame above it as the title strip
		                                 // with the title at x 88, and the bottom bar with texts 0
		                                 // and 1 of EchoTable group 0 as its two buttons.
		                                 drawPanelBox			 (0, panelY, 176, panelHeight, 0x121212, g);
		                                 drawFramedBox			 (0, 0, 176, panelY, 0x2b2825, g);
							             drawTextWithShadow      (title, 88, 5, GameConfig.smallSpacing, 0xffffffff, 0xffc700, g);
							             drawBottomBar			 (Strings.get((byte) 0, 0), Strings.get((byte) 0, 1),g);
	}

	public static void drawBottomBar		(String tl,  String br, Graphics g) {
		                                 // Fills the strip from barY and draws imgTitle at its
		                                 // centre. The optional left button sits at x 0. The right
		                                 // button box starts at 162 - width and is width + 14
		                                 // wide, so it always ends at x 176. Either label may be
		                                 // null to leave its button out. Buttons are placed from
		                                 // the fixed bottom edge 208.
		                                 g.setColor (0x313029);
		                                 g.fillRect (0, barY, 176, barHeight);
		                                 g.drawImage(GameConfig.imgTitle, 88, barY+7, GameConfig.smallSpacing);
		                                 if (tl != null) {
		                                     drawRoundedBox(0, 208 - GameConfig.lineHeight - 4, textWidth(tl) + 14, GameConfig.lineHeight+4, g);
		                                     drawTextWithShadow(tl, 7, 208 - GameConfig.lineHeight-2, GameConfig.anchorTop, 0x300506, 0xffd100, g);
		                                 }
		                                 if (br != null) {
		                                     int btnWidth;
		                                     drawRoundedBox(162 - (btnWidth = textWidth(br)), 208 - GameConfig.lineHeight - 4, btnWidth + 14, GameConfig.lineHeight+4, g);
		                                     drawTextWithShadow(br, 169, 208 - GameConfig.lineHeight-2, GameConfig.largeSpacing, 0x300506, 0xffd100, g);
		                                 }
    }

    public static void drawBottomBarAlt(String tl, String br, Graphics g) {

    	 // Works like drawBottomBar without the title image. The left button is inset to x 5, and
    	 // both button boxes are lineHeight + 8 high instead of + 4.
    	 drawOutlineBox(0,barY,176,barHeight,0x121212,g);
                               g.setColor (0x313029);

                               g.fillRect (0, barY, 176, barHeight);
                               if (tl != null) {
                                   drawRoundedBox(5, 208 - GameConfig.lineHeight - 4, textWidth(tl) + 14, GameConfig.lineHeight+8, g);
                                   drawTextWithShadow(tl, 12, 208 - GameConfig.lineHeight-2, GameConfig.anchorTop, 0x300506, 0xffd100, g);
                               }
                               if (br != null) {
                                   int btnWidth;
                                   drawRoundedBox(162 - (btnWidth = textWidth(br)), 208 - GameConfig.lineHeight - 4, btnWidth + 14, GameConfig.lineHeight+8, g);
                                   drawTextWithShadow(br, 169, 208 - GameConfig.lineHeight-2, GameConfig.largeSpacing, 0x300506, 0xffd100, g);
                               }
}

	public static void drawHint				(String hint,Graphics g) {
		                                 // Clears a 76-pixel strip centred on x 88, from 50 to
		                                 // 126, and draws the hint inside the bottom bar.
		                                 g.setColor(0x313029);
		                                 g.fillRect(50,barY,76,barHeight);
							             drawTextWithShadow(hint, 88, 188, GameConfig.smallSpacing, 0xffffffff, 0xffffff, g);
	}
	
public static void drawButtons			(Graphics g, String text, byte type) {
		// type chooses which labels from EchoTable group 0 become buttons: 0 only text 0, 1 only
		// text 1, 3 both. Any other type draws nothing, not even the dialog.
		if(type==1){
			drawDialog(g, text, null, Strings.get((byte) 0, 1));
		}else if(type==0){
			drawDialog(g, text, Strings.get((byte) 0, 0), null);
		}else if(type==3){
			drawDialog(g, text, Strings.get((byte) 0, 0), Strings.get((byte) 0, 1));
		}
}

public static void drawButtonPair(Graphics g, int btnY, String selBtn, String btnLabel) {
    // Uses the same two 48-pixel slots as drawDialog's two-button layout. Each label is drawn at
    // the middle of its box: 20 + 24 = 44 and 108 + 24 = 132.
    if (selBtn != null) {
        drawRoundedBox(20, btnY, 48, GameConfig.lineHeight + 8, g);
        drawTextWithShadow(selBtn, 44, btnY + 4, GameConfig.smallSpacing, 0x300506, 0xFFD100, g);
    }
    if (btnLabel != null) {
        drawRoundedBox(108, btnY, 48, GameConfig.lineHeight + 8, g);
        drawTextWithShadow(btnLabel, 132, btnY + 4, GameConfig.smallSpacing, 0x300506, 0xFFD100, g);
    }
}


public static void drawDialog			(Graphics g, String text, String btnA, String btnB) 
{
	// The box height is the wrapped text plus 46 pixels for padding and the button row, and the
	// box is centred vertically on the 208-pixel screen. Two lines at lineHeight 14 give 74
	// pixels, so by = 67. Buttons sit 30 pixels above the box bottom. With two labels they take
	// fixed left and right slots; with one, a wider box centred at x 88 holds whichever label is
	// non-null.
	String[] lineList=wrapText(text,146,GameConfig.defaultFont);
	int boxHeight=lineList.length*GameConfig.lineHeight+46;
	int by=(208-boxHeight)>>1;
	drawRoundBox(10,by,156,boxHeight,0x000000,g);
	for(int i = 0; i < lineList.length; i++)
		drawTextWithShadow(lineList[i], 88, by+10+ i*GameConfig.lineHeight, GameConfig.smallSpacing, 0xffffffff, 0xffffff, g);
	if(btnA!=null&&btnB!=null)
	{
		drawRoundedBox(20,by+boxHeight-30,48,GameConfig.lineHeight+8,g);
		drawTextWithShadow(btnA,44,by+boxHeight-30+4,GameConfig.smallSpacing,0x300506,0xFFD100,g);
		drawRoundedBox(108,by+boxHeight-30,48,GameConfig.lineHeight+8,g);
		drawTextWithShadow(btnB,132,by+boxHeight-30+4,GameConfig.smallSpacing,0x300506,0xFFD100,g);
	}
	else if(btnA!=null||btnB!=null)
	{
		drawRoundedBox(55,by+boxHeight-30,66,GameConfig.lineHeight+8,g);
		drawTextWithShadow(btnB==null?btnA:btnB,88,by+boxHeight-30+4,GameConfig.smallSpacing,0x300506,0xFFD100,g);
	}
}

	static public String formatSeconds(int second) {
                    // Shows only the largest whole unit, using floor division. 90061 seconds gives
                    // 1 day-unit (text 1758), 7200 gives 2 with text 1697, and 59 stays as seconds
                    // with text 1699.
                    String msg;
					if (second >= 86400) { msg = new StringBuffer(String.valueOf(second/86400)).append(Strings.get((byte)1, 1758)).toString(); }
					else if (second >= 3600) { msg = new StringBuffer(String.valueOf(second/3600)).append(Strings.get((byte)1, 1697)).toString(); }
					else if (second >= 60)   { msg = new StringBuffer(String.valueOf(second/60)).append(Strings.get((byte)1, 1698)).toString(); }
					else { msg = new StringBuffer(String.valueOf(second)).append(Strings.get((byte)1, 1699)).toString(); }
					return msg;
	}

	/**
	 * Masking off the sign bit makes the int non-negative, so the remainder falls in 0 to max - 1.
	 * max must be positive; 0 throws ArithmeticException.
	 */
	public static int randomBelow(int max) {   int result = (random.nextInt() & 0x7FFFFFFF) % max;
		return  result;
	}
	
	public static void drawLoadingDots(int animFrame, Graphics g)
	{
        // Loads the loading images through GameConfig if any of the three is missing.
        if (GameConfig.loadingJiao1Image == null || GameConfig.loadingJiao2Image == null || GameConfig.loadingJiao3Image == null) {
            GameConfig.loadLoadingImages(true);
        }

           drawInsetBox(0,104-(GameConfig.lineHeight>>1)-1,176,GameConfig.lineHeight+3,0,g);

		// Runs a 40-frame cycle. Frames 0 to 10 show text 1808 alone, and each following 10-frame
		// step adds one more dot, up to three. The text is drawn with g.drawString directly, so it
		// gets no outline.
		animFrame=animFrame%40;
		g.setColor(0xffffff);
		
		if (animFrame <= 10) 
			g.drawString(Strings.get((byte) 1, 1808),        88-(GameConfig.lineHeight<<1),  104-(GameConfig.lineHeight>>1), GameConfig.anchorTop);
		else if (animFrame > 10 && animFrame <= 20) 
			g.drawString(new StringBuffer(String.valueOf(Strings.get((byte) 1, 1808))).append(".").toString(),  88-(GameConfig.lineHeight<<1),  104-(GameConfig.lineHeight>>1), GameConfig.anchorTop);
		else if (animFrame > 20 && animFrame <= 30) 
			g.drawString(new StringBuffer(String.valueOf(Strings.get((byte) 1, 1808))).append("..").toString(), 88-(GameConfig.lineHeight<<1), 104-(GameConfig.lineHeight>>1), GameConfig.anchorTop);
		else 
			g.drawString(new StringBuffer(String.valueOf(Strings.get((byte) 1, 1808))).append("...").toString(),88-(GameConfig.lineHeight<<1), 104-(GameConfig.lineHeight>>1), GameConfig.anchorTop);
	}
	
	public static void drawLoadingScreen(Graphics g) {
		    // Call this once per frame. A failed image load only prints the stack trace and leaves
		    // the field null, so the next call tries again.
		    try {
		        if(loadingImage1==null) {loadingImage1 = Image.createImage("/loading1.png");}
		        if(loadingImage2==null) {loadingImage2 = Image.createImage("/loading2.png");}
		    } 
		    catch (Exception e) {
		        e.printStackTrace();
		    }
           g.setColor(0x121212);
           g.fillRect(0, 0, 176, 208);
			g.drawImage(loadingImage1, 88, 104, 0x21);
			drawProgressBar(progress, 134, g);
			// the bar advances one step every fourth frame
			if (++frameCounter > 3) frameCounter = 0; 
			if( progress < progressMax && frameCounter == 3 ) progress += 1;
			String progressText = Strings.get((byte)1, 1700);
			// progress never exceeds progressMax, so percent stays within 0 to 100 and fits in a
			// byte; progress 65 gives 50.
			byte percent = (byte) (progress * 100 / progressMax);
			// Adding the char '%' to a String appends the character itself, not its numeric code.
			drawTextWithShadow(progressText + percent + '%', 88, 154, 17, 0xffffffff, 0xffc700, g);
	}
	
	public static void drawProgressBar(int progress_i, int y, Graphics g) {
		// The bar is progressMax wide and centred on x 88, from 23 to 153 for 130, and filled
		// progress_i pixels from the left under three nested outlines. Two 16x15 cells of
		// loadingImage2 are placed at left = 23 - 16 + 3 = 10 and right = 88 + 65 - 3 = 150.
		int progressStartLeft  = 88 - progressMax / 2;
		int left   = progressStartLeft - 16    + 3;  
		int right  = 88 + progressMax / 2 - 3;
		int top    = y;
		g.setColor(0x262626);
		g.fillRect(progressStartLeft, top, progressMax, 14);
		g.setColor(0x1752f9);
		g.fillRect(88 - progressMax / 2, top, progress_i, 14);
		g.setColor(0x1b0310);
		g.drawRect(progressStartLeft , top  , progressMax, 14    );
		g.setColor(0x7a654a);
		g.drawRect(progressStartLeft , top+1, progressMax,  12  );
		g.setColor(0x1b0310);
		g.drawRect(progressStartLeft , top+2, progressMax, 10    );
		ImageUtil.drawRegionRotated(g, loadingImage2,16,0,16,15,0, left, top);
		ImageUtil.drawRegionRotated(g, loadingImage2,0,0,16,15,0, right, top);
	}	
	

//*Menu*********************************************************************************************************************************   
public static byte stepIndex(byte crtIndex, byte lastIndex, int keyStatus_i)
{
	// keyStatus_i -1 steps back and -2 steps forward, wrapping between 0 and lastIndex; any other
	// key returns crtIndex. crtIndex 0 with -1 and lastIndex 4 gives 4.
	byte temp = crtIndex;
	if (keyStatus_i == -1) {
        if (crtIndex > 0) {
            temp = (byte) (crtIndex - 1);
        } else {
            temp = lastIndex;
        }
    } else if (keyStatus_i == -2) {
        if (crtIndex < lastIndex) {
            temp = (byte) (crtIndex + 1);
        } else {
		    temp = 0;
		}
	}
	return temp;
}


public static void drawScrollList(int x_1, int y_1, int w_1, String title_s, String [] branches, int selected, Graphics graphics, boolean tpchange) {
	// count is an exclusive end index, not a count. When there are more branches than
	// GameConfig.panelHeight rows, the visible window ends at the selected row once the selection
	// passes the first page: panelHeight 5 with selected 7 shows rows 3 to 7.
	int startIdx=0,count=0,offset=0;
	if (branches.length > GameConfig.panelHeight) {
		if (selected + 1 > GameConfig.panelHeight) {
            startIdx = (byte) (selected+1-GameConfig.panelHeight);
            count = (byte) (startIdx+GameConfig.panelHeight);
		} else {
			startIdx = 0;
			count = GameConfig.panelHeight;
		}
    } else {
		startIdx = 0;
		count = (byte) branches.length;
    }
	if (title_s != null) {
		// The title wraps to 166 pixels from x 5. Its line count pushes the list rows down by that
		// many lines.
		String[] lines = wrapText(title_s, 166, GameConfig.defaultFont);
		offset = lines.length;
		for (int i = 0; i < lines.length; i++) {
			drawTextWithShadow(lines[i], 5, 30 + i * GameConfig.lineHeight,
					GameConfig.anchorTop, 0x000000 , 0xffc700, graphics);
		}
	}
	
	for (int i = startIdx; i < count; ++i) {
		int y = 30 + (i - startIdx + offset) * GameConfig.lineHeight;
		// The selected row gets a filled band from x 50, sized to its text width plus 10, with
		// yellow text over it.
		if (selected == i) {
			graphics.setColor(0x764e00);
			graphics.fillRect(50, y, GameConfig.defaultFont.stringWidth(branches[i]) + 10, GameConfig.lineHeight);
			drawTextWithShadow(branches[i], 55, y, GameConfig.anchorTop, 0, 0xf9df00, graphics);
		} else {
			drawTextWithShadow(branches[i], 55, y, GameConfig.anchorTop, 0x000000, 0xffffff,  graphics);
        }
	}
	drawBottomBar(Strings.get((byte) 0, 0), Strings.get((byte) 0, 1), graphics);
}

public static void drawMenu(Graphics graphics, String[] menuItems, int selectedIndex) {
	int boxX;
	// The box is the widest item plus 20 pixels wide and items*lineHeight + 20 high, centred on
	// the screen. A widest item of 60 gives width 80 at x 48. The box is filled because 0xffc700
	// is not -1.
	int boxHeight = menuItems.length * GameConfig.lineHeight + 20;
	int textMaxWidth = 0;
	for (int i = 0; i < menuItems.length; i++) {
		int w = GameConfig.defaultFont.stringWidth(menuItems[i]);
		if (w > textMaxWidth) {
			textMaxWidth = w;
		}
	}
	textMaxWidth += 20;
	boxX = (176 - textMaxWidth) >> 1; // Centered horizontally
	int boxY = (208 - menuItems.length * GameConfig.lineHeight - 20) >> 1;
	drawFramedBox(boxX, boxY, textMaxWidth, boxHeight, 0xffc700, graphics);

	for (int j = 0; j < menuItems.length; j++) {
		if (selectedIndex == j) {
			graphics.setColor(0x754e00);
			graphics.fillRect(boxX+3, boxY+10+j*GameConfig.lineHeight,textMaxWidth-6,GameConfig.lineHeight);
			drawTextWithShadow(menuItems[j], boxX + 10, boxY + 10 + j * GameConfig.lineHeight, 20, 0xffffffff, 0xffee00, graphics);
		} else {
			drawTextWithShadow(menuItems[j], boxX + 10, boxY + 10 + j * GameConfig.lineHeight, 20, 0xffffffff, 0xffffff, graphics);
		}
	}
}

public static void drawCell(int xAxis, int yAxis,short index, Graphics g){
	 // -1 draws an empty 10x10 outline. Otherwise the low nibble and the next nibble of index
	 // become drawTile's two index arguments, and the cell is drawn at y 32.
	 if(index==-1){
           g.setColor(0x7a654a);
           g.drawRect(xAxis, 32, 10,10);
	 }
     else{
    	   GameConfig.panelHolder.drawFrame(g, index&0x0f, (index>>4)&0x0f, xAxis, 32, false, false);
     }
}

public static String[] setElement(String[] strings, int index, String newString) {
	// When index is past the end, the array grows by copying, and any new slots in between stay
	// null: length 2 with index 4 gives length 5 with slots 2 and 3 null. Otherwise the string is
	// written into strings in place and that same array is returned. Callers must use the return
	// value.
	String[] newStrings;
	if((index+1)>strings.length){
		newStrings = new String[index+1];
		System.arraycopy(strings, 0, newStrings, 0, strings.length);
		newStrings[index]=newString;
	}
	else
	{
		newStrings = strings;
		strings[index]=newString;
	}
	return newStrings;
	
}

public static String decodeUtf8(byte[] data, short[] offsets, int index)
{
	// Both offsets are read as unsigned 16-bit positions. The bytes decoded run from offsets[0] up
	// to the byte before offsets[1] - 1, so {10, 20} decodes 9 bytes starting at 10. Returns null
	// if UTF-8 is not supported.
	String str = null;
	try {
		str = new String(data, offsets[0]&0xffff, (offsets[1]&0xffff)-(offsets[0]&0xffff)-1, "UTF-8");
	}catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	return str;
}

// Reads a little-endian count followed by that many little-endian shorts (stored from index 1)
public static short[] readShortTable(InputStream fi){
	// available() is taken as the whole stream size and a single read fills the buffer. table[0]
	// stays 0 because entries start at index 1. For example, bytes 02 00 34 12 01 00 give count 2
	// and table {0, 0x1234, 1}. On any exception the trace is printed and table is returned as it
	// stands, null if allocation had not happened. The stream is closed only on success.
	byte[] data = null;
	short[] table=null;
	int pos,count;
	try{
		data = new byte[fi.available()];
		fi.read(data);
		pos=0;
		count=data[pos++]&0xff|(data[pos++]&0xff)<<8;
		
		table = new short[count+1];	    
		for(int i=1;i<=count;i++){
			table[i]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
		}
		
		fi.close();
    }catch(Exception e){     
    	e.printStackTrace(); 
    }
    return table;
}

// Draws the '|'-separated items of str starting at offset; returns the number of items
static int drawTextAt(Graphics g, String str, int xAxis, int yAxis, int clr, int offset, int itemCount) {
	// idxList stores every '|' position plus a final end position, up to 55 entries in all. Item i
	// runs from just after boundary i - 1 up to boundary i.
	int len = 0;
	int[] idxList = new int[55];
	for (int i = 0; i < str.length(); i++) {
		if ((str.charAt(i)=='|')) {
			idxList[len++]=i;
		}
	}
	idxList[len++]=str.length();
	int itemCnt=len;
	int startV=32;
	// itemCount is capped at the number of items left after offset. If it ends up negative,
	// drawing runs to the last item.
	if(itemCnt-offset<itemCount) itemCount=itemCnt-offset;
	
	int end = itemCount<0 ? len : offset+itemCount;
	
	// Items are drawn at x 25 from y 32, one lineHeight apart. The return value is the total item
	// count, not the number drawn.
	for (int i = offset; i < end; i++) {
		drawTextWithShadow(str.substring((i>0?idxList[i-1]+1:0), idxList[i]), 25, startV, GameConfig.anchorTop, 0xffffffff, clr, g);
		startV += GameConfig.lineHeight;
	}
	return itemCnt;

}


// Splits wrapped text into highlighted and plain pieces with screen positions.
// Returns {highlight texts, highlight positions, plain texts, plain positions, highlight ids}.
public static Vector[] splitHighlights(int xAxis, int yAxis, int maxWidth, int lineHeight,String aStr,String[] highlights,int[] selTias_b){
	// Returns null for null text. The result's five vectors hold strings and short[2] {x, y}
	// positions.
	if(aStr==null) return null;
	Vector imgList=new Vector();
	Vector xList = new Vector();
	// Keeps only highlight strings that actually occur in aStr, in highlight order.
	if(highlights!=null) for(byte i=0;i<highlights.length;i++){			
		 if(highlights[i].length()>0&&aStr.indexOf(highlights[i])!=-1) {
		     imgList.addElement(highlights[i]);
		}
	}	
	String[] imgList1=null;	
	if(imgList.size()!=0){					
		imgList1=new String[imgList.size()];
		for(byte i=0;i<imgList.size();i++) imgList1[i]=(String)imgList.elementAt(i);
	}
		
	Vector stringList_1 = new Vector();
	Vector positionList_i = new Vector();
	Vector stringList = new Vector();
	Vector positionList_s = new Vector();
	
	String[] lines=wrapText(aStr,maxWidth,GameConfig.defaultFont);
	
	int iCount=lines.length;
	// When no highlight occurs, each wrapped line becomes a plain piece at xAxis, yAxis +
	// i*lineHeight.
	if(imgList1==null){
		for(int i=0;i<iCount;i++){
			short[] pos=new short[2];
			pos[0]=(short)xAxis;
			pos[1]=(short)(yAxis+i*lineHeight);
			stringList.addElement(lines[i]);
			positionList_s.addElement(pos);
		}
		return new Vector[]{stringList_1,positionList_i,stringList,positionList_s,xList};
	}
	
	int matchCount=0;
	int offset=0;
	int found;
	// First pass counts every non-overlapping occurrence of each highlight to size indextable. The
	// second pass fills a [start, end) pair for each occurrence.
	for(int i=0;i<imgList1.length;i++){
		while((found=aStr.indexOf(imgList1[i],offset))!=-1){
			offset=found+imgList1[i].length();
			matchCount++;
		}
		offset=0;
	}
	
	int[][] indextable=new int[matchCount][2];
	int filled=0;
	for(int i=0;i<imgList1.length;i++){
		for(;(found=aStr.indexOf(imgList1[i],offset))!=-1;offset=found+imgList1[i].length()){
			indextable[filled][0]=found;
			indextable[filled][1]=indextable[filled][0]+imgList1[i].length();
			filled++;
		}
		offset=0;
	}
	// Selection sort by start offset, swapping start and end together.
	for(int i=0;i<indextable.length-1;i++)
	for(int j=i+1;j<indextable.length;j++){
		if(indextable[i][0]>indextable[j][0]){
			int temp=indextable[i][0];
			indextable[i][0]=indextable[j][0];
			indextable[j][0]=temp;
			temp=indextable[i][1];
			indextable[i][1]=indextable[j][1];
			indextable[j][1]=temp;
		}
	}
	
	int rangCount=0;
	// Plain ranges are the gaps around the sorted matches. There are matchCount + 1 gaps, minus
	// one if a match starts at 0 and minus one if a match ends at aStr.length().
	if(indextable[0][0]==0){
		if(indextable[indextable.length-1][1]==aStr.length()) rangCount=matchCount-1;
		else rangCount=matchCount;
	}else{
		if(indextable[indextable.length-1][1]==aStr.length()) rangCount=matchCount;	
		else rangCount=matchCount+1;
	}
	short[][] rangeTable=new short[rangCount][2];
	int next=0;
	// Walks the gaps left to right, with next pointing at the match just before the current gap.
	// For "aXbYc" with highlights "X" and "Y", the matches are [1,2) and [3,4), so the gaps are
	// [0,1), [2,3) and [4,5). A gap between overlapping matches is clamped to empty.
	for(int i=0;i<rangCount&&next<matchCount;i++){
		if(i==0&&next==0){
			if(indextable[0][0]==0) {	
				rangeTable[i][0]=(short) indextable[next][1];
				if(next+1<matchCount) rangeTable[i][1]=(short) indextable[(++next)][0];
				else rangeTable[i][1]=(short) aStr.length();
			}else {
				rangeTable[i][0]=0;
				rangeTable[i][1]=(short) indextable[next][0];
			}
		}else if(next==matchCount-1){
			if(indextable[next][1]!=aStr.length()){
				rangeTable[i][0]=(short) indextable[next][1];
				rangeTable[i][1]=(short) aStr.length();		
			}
		}else{
			rangeTable[i][0]=(short) indextable[next][1];
			rangeTable[i][1]=(short) indextable[(++next)][0];
			if(rangeTable[i][1]<rangeTable[i][0]) rangeTable[i][1]=rangeTable[i][0];
		}
	}
	
	// Each wrapped line's [start, end) offsets in aStr. These are exact because wrapText splits
	// without dropping characters, so the line lengths add up to aStr.length().
	short[][] lineRanges=new short[iCount][2];
	for(int i=0;i<iCount;i++){
		if(i==0){
			lineRanges[i][0]=0;
			lineRanges[i][1]=(short)lines[0].length();
		}else{
			lineRanges[i][0]=lineRanges[i-1][1];
			lineRanges[i][1]=(short) (lineRanges[i][0]+lines[i].length());
		}
	}
	
	// Each plain range is located by line. A range that crosses lines is cut into the tail of its
	// first line, whole middle lines and the head of its last line, each placed at its line's y.
	// Only the first piece is shifted right by the width of the text before it on that line.
	for(int i=0;i<rangeTable.length;i++){
		if(rangeTable[i][0]==-1) continue;
		short x=findRangeIndex(lineRanges,rangeTable[i][0]);
		short secondStartIdx=(short)(rangeTable[i][0]-lineRanges[x][0]);				
		short y=findRangeIndex(lineRanges,rangeTable[i][1]);
		if(x!=y){
			int multiLineLen=y-x;
			for(int k=0;k<=multiLineLen;k++){
				short[] pos=new short[2];
				if(k==0){
					stringList.addElement(aStr.substring(rangeTable[i][0], lineRanges[x][1]));
					if(secondStartIdx==0){
						pos[0]=(short)xAxis;
						pos[1]=(short)(yAxis+x*lineHeight);
					}else{							
						String str=aStr.substring(lineRanges[x][0],rangeTable[i][0]);
						pos[0]=(short)(xAxis+GameConfig.defaultFont.stringWidth(str));
						pos[1]=(short)(yAxis+x*lineHeight);
					}
					positionList_s.addElement(pos);
				}else if(k==multiLineLen){
					stringList.addElement(aStr.substring(lineRanges[y][0],rangeTable[i][1]));
					pos[0]=(short)xAxis;
					pos[1]=(short)(yAxis+y*lineHeight);
					positionList_s.addElement(pos);
				}else{
					stringList.addElement(aStr.substring(lineRanges[x+k][0], lineRanges[x+k][1]));
					pos[0]=(short)xAxis;
					pos[1]=(short)(yAxis+(x+k)*lineHeight);
					positionList_s.addElement(pos);
				}
			}							 
		}else{
			stringList.addElement(aStr.substring(rangeTable[i][0],rangeTable[i][1]));
			short[] pos=new short[2];
			if(secondStartIdx==0){
				pos[0]=(short)xAxis;
				pos[1]=(short)(yAxis+x*lineHeight);
			}else{
				String str=aStr.substring(lineRanges[x][0],rangeTable[i][0]);
				pos[0]=(short)(xAxis+GameConfig.defaultFont.stringWidth(str));
				pos[1]=(short)(yAxis+x*lineHeight);
			}
			positionList_s.addElement(pos);
		}
	}
			
	// Highlight matches are cut across lines the same way, into stringList_1 and positionList_i.
	for(int i=0;i<indextable.length;i++){
		if(indextable[i][0]==-1) continue;		
		short x=findRangeIndex(lineRanges,(short)indextable[i][0]);
		short secondStartIdx=(short)(indextable[i][0]-lineRanges[x][0]);
		short y=findRangeIndex(lineRanges,(short)indextable[i][1]);
		if(x!=y){
			int multiLineLen=y-x;
			for(int k=0;k<=multiLineLen;k++){
				short[] pos=new short[2];
				if(k==0){
					stringList_1.addElement(aStr.substring(indextable[i][0], lineRanges[x][1]));
					if(secondStartIdx==0){
						pos[0]=(short)xAxis;
						pos[1]=(short)(yAxis+x*lineHeight);
					}else{
						String str=aStr.substring(lineRanges[x][0],indextable[i][0]);
						pos[0]=(short)(xAxis+GameConfig.defaultFont.stringWidth(str));
						pos[1]=(short)(yAxis+x*lineHeight);
					}
					positionList_i.addElement(pos);
				}else if(k==multiLineLen){
					stringList_1.addElement(aStr.substring(lineRanges[y][0],indextable[i][1]));
					pos[0]=(short)xAxis;
					pos[1]=(short)(yAxis+y*lineHeight);				
					positionList_i.addElement(pos);							 
				}else{								 
					stringList_1.addElement(aStr.substring(lineRanges[x+k][0], lineRanges[x+k][1]));					
					pos[0]=(short)xAxis;
					pos[1]=(short)(yAxis+(x+k)*lineHeight);
					positionList_i.addElement(pos);
				}
			}							 
		}else{
			stringList_1.addElement(aStr.substring(indextable[i][0],indextable[i][1]));
			short[] pos=new short[2];
			if(secondStartIdx==0){
				pos[0]=(short)xAxis;
				pos[1]=(short)(yAxis+x*lineHeight);
			}else{
				String str=aStr.substring(lineRanges[x][0] ,indextable[i][0]);
				pos[0]=(short)(xAxis+GameConfig.defaultFont.stringWidth(str));
				pos[1]=(short)(yAxis+x*lineHeight);
			}
			positionList_i.addElement(pos);
		}
	}				
			
	// Removes empty highlight pieces. These come from a match starting exactly where a wrapped
	// line ends, which findRangeIndex maps to the earlier line.
	for(int i=0;i<stringList_1.size();i++){
		String str=(String)stringList_1.elementAt(i);
		if(str.equals("")){
			stringList_1.removeElementAt(i);
			positionList_i.removeElementAt(i);
		}
	}
		
	// Builds xList, the id list. A piece equal to a highlight adds that highlight's selTias_b
	// entry. A piece that is only part of a highlight adds it too, and if joining it with the next
	// piece completes the highlight, the id is added again and the next piece is skipped.
	for(int i=0;i<stringList_1.size();i++){			
		for(int j=0;j<imgList1.length;j++){
			if(((String)stringList_1.elementAt(i)).equals(imgList1[j]))
				xList.addElement(selTias_b[j]+"");
			else{
				String string=(String)stringList_1.elementAt(i);
				if(imgList1[j].indexOf(string)!=-1){
					xList.addElement(selTias_b[j]+"");
					if(i>=stringList_1.size()-1) break;
					String joined=string+(String)stringList_1.elementAt(i+1);
					if(imgList1[j].equals(joined)){
						xList.addElement(selTias_b[j]+"");
						++i;
					}
				}
			}
		}			
	}
	return new Vector[]{stringList_1,positionList_i,stringList,positionList_s,xList};
}

public static int cycleIndex(int index, int selSkill, int b){
	// Cycles through 0 to 3: -1 steps backward and -2 forward, wrapping at both ends. Any other b
	// returns index unchanged.
	if(b==-1){
		if(index==0) index=3;
		else index--;				
	}else if(b==-2){
		if(index==3) index=0;
		else index++;
	}
	return index;
}
public static int cycleIndexPaged(int index, int pgs, int b) {
	// The same wrap over pgs pages with keys -3 and -4, so index 0 with -3 and pgs 5 gives 4.
	if(b==-3){
		if(index==0) index=pgs-1;
		else index--;				
	}else if(b==-4){
		if(index==pgs-1) index=0;
		else index++;
	}
	return index;
}
public static int ceilDiv(int i, byte subTabSum) {
	// Ceiling division for non-negative i: 10 with 3 gives 4, 9 gives 3, 2 gives 1 and 0 gives 0.
	return (i%subTabSum==0)?i/subTabSum:((i/subTabSum==0)?1:(i/subTabSum)+1);
}

public static Image cropIcon(Image p_, int x_, int y_ , int wh ) {
	Image dat = null;
	if(p_!=null)
	{
		int[] pixels=new int[12*12];
		p_.getRGB(pixels,0,12,0,0,12,12);
		dat=Image.createRGBImage(pixels,12,12,true);
	}	
    return  dat;
}

// Nearest-neighbour scale; opaque white pixels become transparent
public static Image scaleImage(Image image, int newWidth, int newHeight) {
	// Treats opaque white (-1) as the key colour and turns it into fully transparent 0x00ffffff
	// before scaling.
	int width = image.getWidth();
	int height = image.getHeight();
	int[] pixels = new int[width * height];
	image.getRGB(pixels, 0, width, 0, 0, width, height);
	int size = width * height;
	for (int i = 0; i < size; i++) {
		if (pixels[i] == -1) pixels[i] = 0xffffff;
	}
	int[] scaled = new int[newWidth * newHeight];
	for (int row = 0; row < newHeight; row++) {
		for (int col = 0; col < newWidth; col++) {
			// Nearest-neighbour sampling by integer division: destination (col, row) takes source
			// (col*width/newWidth, row*height/newHeight). Scaling 32 pixels wide to 16 takes every
			// second column.
			scaled[col + row * newWidth] = pixels[col * width / newWidth + row * height / newHeight * width];
		}
	}
	return Image.createRGBImage(scaled, newWidth, newHeight, true);
}

public static void drawTimerBox(int x_1, int y_1, int w_, int h_, String str_s, Graphics g) {
	// h_ is passed as the panel's fill selector. The current clip is saved and narrowed to the
	// fixed 166x100 panel at (5, 78) while the text is drawn, so long text cannot spill past the
	// box. The old clip is restored afterwards.
	drawPanelBox (5, 78, 166, 100, h_, g);
	int BcurX=g.getClipX();
	int BcurY=g.getClipY();
	int BclipWidth=g.getClipWidth();
	int BclipHeight=g.getClipHeight();
	g.setClip(5, 78, 166, 100);
	drawBoundedText (5, 78, 166, 0xffffff, str_s, g);
	g.setClip(BcurX, BcurY, BclipWidth, BclipHeight);
}

public static int drawBoundedText(int x_, int y_, int w_, int color, String str_s, Graphics g) {
	// Wraps to w_ - 20, leaving 10 pixels of padding on each side, and draws from (x_ + 10, y_ +
	// 10). Returns the height used, lines*lineHeight + 10, so 3 lines at 14 give 52.
	String [] lines = wrapText(str_s, w_ - 20, GameConfig.defaultFont);
	for(int i=0;i<lines.length;i++) {
		drawTextWithShadow(lines[i], x_+10, y_+10+ GameConfig.lineHeight*i, 0, 0xffffffff, color, g);
	}
	return (lines.length * GameConfig.lineHeight) + 10;
}	

public static void drawIcon(int xAxis, int yAxis, int index, Graphics g) {
	// -1 means no icon. Any other index is split into its low nibble and next nibble for drawTile,
	// as in drawCell.
	if (index != -1) {
		GameConfig.panelHolder.drawFrame(g, index&0x0f, (index>>4)&0x0f, xAxis, yAxis, false, false);
	}
}

public static void startLoader(MIDlet midlet, String str) {
	// A null midlet returns without doing anything. Otherwise a UrlLauncher is built from the
	// midlet and the string, and its start method is called.
	if(midlet==null) return;
	UrlLauncher ul = new UrlLauncher(midlet, str);
	ul.start();
}

public static void drawScrollingText(Graphics g,String msg, int startX, int startY, int dw, int color, int dw1, int dh) {
	if(msg==null) return;
	// Each call moves the shared scrollX 3 pixels left. Once the text and a 44-pixel gap have
	// passed, it restarts at 156, the right edge of the clip measured from x 10. Only the area
	// under the text is cleared to black. Afterwards the clip is reset to the full 176x208 screen,
	// not to the clip in force before the call.
	int strW = GameConfig.defaultFont.stringWidth (msg);
	int gap = 44;
	
	scrollX -= 3;
	if (scrollX < (-(strW + gap))) scrollX = 156;
	
	g.setClip(10, startY, 156, GameConfig.lineHeight);
	
	g.setColor(0x000000);
	g.fillRect(10 + scrollX, startY, strW, GameConfig.lineHeight);

	g.setColor(color);
	g.drawString(msg, 10 + scrollX, startY, 0x14);
	
 	g.setClip(0, 0, 176, 208);
}


public static void drawTickerText(
		Graphics graphical,
		String tickerText,
		int parameter_tx0,
		int parameter_ty0_s,
		int screen_w_ln_s,
		int size_h_subtitle,
		int color,
		int parameter_tx1_i,
		int refWidth) {
	if(tickerText==null)return;
	
	// Uses the same shared scrollX as drawScrollingText. It restarts at 85 once the whole text has
	// passed, inside an 85-pixel window starting at x 3, and the clip is then reset to the full
	// screen.
	int strLen=GameConfig.defaultFont.stringWidth(tickerText);
	
 	scrollX-=3;
 	if(scrollX<-strLen) scrollX=85;
 	
	graphical.setClip(3,parameter_ty0_s,85,GameConfig.lineHeight);
	graphical.setColor(color);
	graphical.drawString(tickerText,3+scrollX,parameter_ty0_s,20);
	graphical.setClip(0,0,176,208);
}

// Draws a clock icon followed by hh:mm:ss
public static void drawTime(long millis, Graphics g, int x, int y) {
	// A negative time draws nothing. Hours do not wrap at 24, so 90061000 ms shows 25:01:01.
	if (millis < 0L) return;
	int totalSeconds = (int) (millis / 1000L);
	int seconds = totalSeconds % 60;
	int totalMinutes = totalSeconds / 60;
	int minutes = totalMinutes % 60;
	int hours = totalMinutes / 60;
	g.setColor(0);
	g.drawImage(Hud.clockIcon, x, y - 1, 0);
	// Each group is two 5-pixel digits. A 12-pixel step leads to the colon, made of two 2x2 dots,
	// then 5 more pixels to the next group.
	x += 10;
	drawDigits(x, y, hours < 10 ? "0" + hours : "" + hours, g);
	x += 12;
	g.fillRect(x, y + 1, 2, 2);
	g.fillRect(x, y + 4, 2, 2);
	x += 5;
	drawDigits(x, y, minutes < 10 ? "0" + minutes : "" + minutes, g);
	x += 12;
	g.fillRect(x, y + 1, 2, 2);
	g.fillRect(x, y + 4, 2, 2);
	x += 5;
	drawDigits(x, y, seconds < 10 ? "0" + seconds : "" + seconds, g);
}

// Places two images side by side; opaque white pixels become transparent
public static final Image joinImages(Image left, Image right) {
	// If either image is null the other is returned unchanged, and two nulls return null.
	if (right == null) {
		if (left == null) return null;
		return left;
	}
	if (left == null) return right;
	int leftWidth = left.getWidth();
	int leftHeight = left.getHeight();
	int rightWidth = right.getWidth();
	int rightHeight = right.getHeight();
	int width = leftWidth + rightWidth;
	int height = leftHeight > rightHeight ? leftHeight : rightHeight;
	// A new mutable image starts filled with white, so the area under the shorter image also
	// becomes transparent in the -1 pass below. Opaque white pixels in either source image are
	// cleared as well.
	Image joined = Image.createImage(width, height);
	Graphics g = joined.getGraphics();
	ImageUtil.drawRegionRotated(g, left, 0, 0, leftWidth, leftHeight, 0, 0, 0);
	ImageUtil.drawRegionRotated(g, right, 0, 0, rightWidth, rightHeight, 0, leftWidth, 0);
	int size = width * height;
	int[] pixels = new int[size];
	joined.getRGB(pixels, 0, width, 0, 0, width, height);
	for (int i = 0; i < size; i++) {
		if (pixels[i] == -1) pixels[i] = 0;
	}
	return Image.createRGBImage(pixels, width, height, true);
}

public static String bytesToString(byte[] bytes) {
	if (bytes == null) return null;
	StringBuffer buffer = new StringBuffer();
	// Casting a byte to char sign-extends, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF.
	// Only ASCII maps directly to the same character.
	for (int i = 0; i < bytes.length; i++) buffer.append((char) bytes[i]);
	return buffer.toString();
}

// Box built from a 10x10 tile: 4px corners and edges, 2px repeated centre
public static final void drawTiledBox(int x, int y, int w, int h, Graphics g) {
	Image box;
	// If GameConfig.imgBox is unset, ui/box.png is loaded on every call and not stored.
	if ((box = GameConfig.imgBox) == null) box = loadImage("ui/box.png");
	// The 2-pixel centre tiles come in (w - 8)/2 + 1 columns and (h - 8)/2 + 1 rows, so w 20 gives
	// 7 columns covering x + 4 to x + 17. That overlaps the right edge strip at x + 16. The edge
	// strips are redrawn at each step inside the loops.
	for (int col = 0; col < (w - 8 >> 1) + 1; col++) {
		for (int row = 0; row < (h - 8 >> 1) + 1; row++) {
			ImageUtil.drawRegionRotated(g, box, 4, 4, 2, 2, 0, x + 4 + (col << 1), y + 4 + (row << 1));
			ImageUtil.drawRegionRotated(g, box, 0, 4, 4, 2, 0, x, y + 4 + (row << 1));
			ImageUtil.drawRegionRotated(g, box, 6, 4, 4, 2, 0, x + w - 4, y + 4 + (row << 1));
		}
		ImageUtil.drawRegionRotated(g, box, 4, 0, 2, 4, 0, x + 4 + (col << 1), y);
		ImageUtil.drawRegionRotated(g, box, 4, 6, 2, 4, 0, x + 4 + (col << 1), y + h - 4);
	}
	// Corners are drawn last so they sit on top of the edge strips.
	ImageUtil.drawRegionRotated(g, box, 0, 0, 4, 4, 0, x, y);
	ImageUtil.drawRegionRotated(g, box, 6, 0, 4, 4, 0, x - 4 + w, y);
	ImageUtil.drawRegionRotated(g, box, 0, 6, 4, 4, 0, x, y + h - 4);
	ImageUtil.drawRegionRotated(g, box, 6, 6, 4, 4, 0, x - 4 + w, y + h - 4);
}

// The same box drawn over a fill of color, like the other boxes that take a colour
public static final void drawTiledBox(int x, int y, int w, int h, int color, Graphics g) {
	g.setColor(color);
	g.fillRect(x, y, w, h);
	drawTiledBox(x, y, w, h, g);
}

public static final void drawMissionLabel(int x, int y, byte type, Graphics g) {
	Image sheet;
	if ((sheet = GameConfig.imgMissionFont) == null) sheet = loadImage("ui/MissionFont.png");
	// type 0 joins the first quarter of the sheet with its right half. type 2 draws the last three
	// quarters. Any other type draws nothing.
	if (type == 0) {
		ImageUtil.drawRegionRotated(g, sheet, 0, 0, sheet.getWidth() >> 2, sheet.getHeight(), 0, x, y);
		ImageUtil.drawRegionRotated(g, sheet, sheet.getWidth() >> 1, 0, sheet.getWidth() >> 1, sheet.getHeight(), 0, x + (sheet.getWidth() >> 2), y);
		return;
	}
	if (type == 2) {
		ImageUtil.drawRegionRotated(g, sheet, sheet.getWidth() >> 2, 0, (sheet.getWidth() >> 2) * 3, sheet.getHeight(), 0, x, y);
	}
}

public static final byte quarterOf(int value) {
	// Arithmetic shift, so values round toward minus infinity: 7 gives 1 and -1 gives -1. The byte
	// cast wraps results outside -128 to 127.
	return (byte) (value >> 2);
}

public static final long currentTimeMillis() {
	// GameConfig.useCalendarTime switches to Calendar's current time. Both paths return
	// milliseconds since the epoch.
	if (GameConfig.useCalendarTime) {
		return Calendar.getInstance().getTime().getTime();
	}
	return System.currentTimeMillis();
}

public static final void drawSummary(Graphics g, String title_s, String info) {
	// Lays out a centred prompt: wrapped title lines, an input field showing info, and two
	// drawTitle buttons inside a round box. It stores the field in bounds and the buttons in
	// buttonBounds as left, top, right, bottom, so code reading them sees the layout from the most
	// recent paint. The state's paintOverlay is drawn last, on top.
	String[] lines = wrapText(title_s, 156, GameConfig.defaultFont);
	int infoH = GameConfig.lineHeight * lines.length; 
	
	int btnH = GameConfig.lineHeight + 5;
	int inputH = GameConfig.lineHeight + 2;
	// At lineHeight 14 with two title lines: infoH 28, inputH 16 and btnH 19 give boxH = 28 + 16 +
	// 19 + 20 = 83. That makes Y2 = (208 - 83) >> 1 = 62, Y4 = 96 and btnY = 123.
	int boxH = infoH + inputH + btnH + 12 + 8;
	int Y2 = (208 - boxH) >> 1;
	int Y4 = Y2 + infoH + 6;
	int btnY = Y4 + inputH + 3 + 8;
	
	drawRoundBox(2, Y2, 172, boxH, -2, g);
	drawOutlineBox(10, Y4, 156, inputH, 0x7a654a, g);
	
	bounds[0] = 10;
	bounds[1] = Y4;
	bounds[2] = 166;
	bounds[3] = Y4 + inputH;
	for(int i = 0; i < lines.length; i++)
		drawTextWithShadow(lines[i], 10, Y2 + 3 + i*GameConfig.lineHeight, GameConfig.anchorTop, 0xffffffff, 0xfbaf5d, g);
	drawTextWithShadow(info, 12, Y4+1, GameConfig.anchorTop, 0xffffffff, 0x121212, g);
	
	drawTitle(Strings.get((byte) 0, 0), 12, btnY, g);
	drawTitle(Strings.get((byte) 0, 1), 174 - GameConfig.lineHeight*3, btnY, g);
	
	buttonBounds[0][0] = 12;
	buttonBounds[0][1] = btnY;
	// The right edges assume a label width of 2*lineHeight plus drawTitle's 14 pixels of padding.
	buttonBounds[0][2] = 12+(GameConfig.lineHeight<<1)+14;
	buttonBounds[0][3] = btnY+btnH;

	buttonBounds[1][0] = 174 - GameConfig.lineHeight*3;
	buttonBounds[1][1] = btnY;
	buttonBounds[1][2] = 174 - GameConfig.lineHeight*3+(GameConfig.lineHeight<<1)+14;
	buttonBounds[1][3] = btnY+btnH;

	GameMIDlet.gameState.paint(g);
}


/**
 * The rows [start, end) of a list of total rows that a window of visible rows shows so that the
 * selected row is in it; the window moves only when the selection leaves it at the bottom.
 */
public static int[] computeWindowRange(int total, int visible, int selected) {
	int start = selected - visible + 1;
	if (start < 0) start = 0;
	int end = start + visible;
	if (end > total) end = total;
	return new int[] {start, end};
}

}
