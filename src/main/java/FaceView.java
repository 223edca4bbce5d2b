import javax.microedition.lcdui.Image;

// The face portrait image; GameConfig.loadBattleImages loads it.
public final class FaceView {
    public static Image image;
}
