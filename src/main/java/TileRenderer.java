import javax.microedition.lcdui.Graphics;

/**
 * 瓦片渲染接口
 * 提供精灵数据引用（getCells）和绘制方法（drawCell）。
 */
public abstract interface TileRenderer {

	/** @return 精灵数据引用 */
	public abstract SpriteSheet[] getCells();

	/** 绘制单个瓦片精灵 */
	public abstract void drawCell(Graphics g, SpriteSheet sheet, int index, int variant, int x, int y, int width,
			int height, byte transform);
}
