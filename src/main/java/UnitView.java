/*
 * Draws one party member as either a status strip or a portrait, each with HP and MP bars, a job
 * icon and a number. As a TileRenderer, it also hands out the sprite sheets its AnimationSet
 * paints through drawCell. loadSprite fetches the animation from RecordCache and makes one sheet
 * slot per animation frame. setSlot returns a slot's old sheet to the cache before fetching a new
 * one, so each slot holds at most one cache entry.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitView implements TileRenderer
{
    public int level;
    public String label;
    // The team list's names of level, label, iconIndex and hasIcon (GameProtocol.buildSelectionMenu)
    public int id;
    public String name;
    public byte job;
    public byte state;
    public int hpCurrent;
    public int hpMax;
    public int mpCurrent;
    public int mpMax;
    public short shownValue;
    /**
     * When this is 1, an extra 9 by 7 mark from x 44 of the job image is drawn over the icon.
     */
    public byte hasIcon = 0;
    /**
     * Picks an 11-pixel-wide job icon: the source x is iconIndex * 11.
     */
    public byte iconIndex;
    public byte flags;
    public byte selected = 0;
    public AnimationSet frames;
    public SpriteSheet[] slots = null;

    /** Copies the record's id, name, job and mark into the team list's names. */
    public final void setListFields()
    {
        this.id = this.level;
        this.name = this.label;
        this.job = this.iconIndex;
        this.state = this.hasIcon;
    }

    public UnitView(final short n)
    {
        this.loadSprite(n);
    }

    public final void loadSprite(final short n)
    {
        // -1 leaves frames and slots as they were.
        if (n == -1)
            return;
        this.frames = (AnimationSet)RecordCache.getEntry(RecordCache.TYPE_OBJECT, String.valueOf(n), false);
        // Without an animation there are no slots, and setSlot then does nothing.
        if (this.frames != null)
            this.slots = new SpriteSheet[this.frames.frames.length];
    }

    public final void setSlot(final short n, final int n2)
    {
        if (this.slots == null)
            return;
        // An index past the last slot is ignored.
        if (n2 >= this.slots.length)
            return;
        final Asset lv;
        if ((lv = this.slots[n2]) != null)
            RecordCache.releaseEntry(RecordCache.TYPE_IMAGE, lv.name2);
        this.slots[n2] = null;
        // -1 only empties the slot.
        if (n != -1)
            this.slots[n2] = (SpriteSheet)RecordCache.getEntry(RecordCache.TYPE_IMAGE, String.valueOf(n), false);
    }

    public final void drawBars(final int n, final int n2, final Graphics graphics)
    {
        graphics.setColor(97, 55, 41);
        graphics.fillRect(n + 11, n2, 32, 11);
        graphics.setColor(230, 0, 17);
        // Bars are 30 pixels at full value. For example, 45 of 90 HP gives 15 pixels. hpMax and
        // mpMax must not be 0.
        graphics.fillRect(n + 12, n2 + 2, this.hpCurrent * 30 / this.hpMax, 3);
        graphics.setColor(0, 104, 183);
        graphics.fillRect(n + 12, n2 + 7, this.mpCurrent * 30 / this.mpMax, 3);
        GuiUtil.drawImageClipped(GameConfig.jobSmallImage, n, n2, this.iconIndex * 11, 0, 11, 11, graphics);
        GuiUtil.drawNumber(n + 42, n2 + 2, (int)this.shownValue, graphics);
        if (this.hasIcon == 1)
            GuiUtil.drawImageClipped(GameConfig.jobSmallImage, n + 52, n2 + 2, 44, 0, 9, 7, graphics);
    }

    public final void drawPortrait(final int n, final int n2, final Graphics graphics)
    {
        graphics.setColor(97, 55, 41);
        graphics.fillRect(n + 15, n2 + 5, 32, 11);
        graphics.setColor(246, 236, 167);
        graphics.fillRect(n + 15, n2 + 6, 30, 9);
        graphics.setColor(54, 37, 43);
        graphics.fillRect(n + 15, n2 + 7, 30, 7);
        graphics.setColor(199, 187, 127);
        graphics.fillRect(n + 15, n2 + 10, 30, 1);
        graphics.setColor(246, 236, 167);
        graphics.fillRect(n + 45, n2 + 7, 1, 7);
        graphics.setColor(230, 0, 17);
        graphics.fillRect(n + 15, n2 + 7, this.hpCurrent * 30 / this.hpMax, 3);
        graphics.setColor(0, 104, 183);
        graphics.fillRect(n + 15, n2 + 11, this.mpCurrent * 30 / this.mpMax, 3);
        GuiUtil.drawImageClipped(GameConfig.jobSmallImage, n + 47, n2 + 5, this.iconIndex * 11, 0, 11, 11, graphics);
        graphics.setColor(3487540);
        graphics.fillRect(n + 1, n2 + 1, 14, 14);
        // Clipping holds the animation inside the 16 by 16 box, and the clip is then reset to the
        // full 240 by 320 screen.
        graphics.setClip(n, n2, 16, 16);
        // Frame 0 is drawn centred in the box, at an offset of 8 pixels.
        this.frames.paintFrame(graphics, 0, n + 8, n2 + 8, false, false, this, this.selected);
        graphics.setClip(0, 0, 240, 320);
        GuiUtil.drawInsetBox(n, n2, 16, 16, -1, graphics);
        GuiUtil.drawNumber(n + 21, n2, (int)this.shownValue, graphics);
        if (GameConfig.isSlotEnabled((byte)2, (byte)0))
            GuiUtil.drawTextWithShadow(this.label, n, n2 - GameConfig.fontHeight, GameConfig.anchorTop, 0, 16762624, graphics);
        if (this.hasIcon == 1)
            GuiUtil.drawImageClipped(GameConfig.jobSmallImage, n, n2, 44, 0, 9, 7, graphics);
    }

    public final SpriteSheet[] getCells()
    {
        return this.slots;
    }

    public final void drawCell(final Graphics graphics, final SpriteSheet mainPanel, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final byte b)
    {
        // Bit 1 (value 2) and bit 0 (value 1) of the flag byte become drawFrameRect's two
        // booleans.
        mainPanel.drawFrameRect(graphics, n2, n3, n4, (b & 0x2) != 0x0, (b & 0x1) != 0x0, this.selected);
    }
}
