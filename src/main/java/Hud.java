import javax.microedition.lcdui.Image;

public class Hud {
    // Clock icon that GuiUtil.drawTime draws before hh:mm:ss; GameConfig.loadBattleImages loads it
    public static Image clockIcon;
}
