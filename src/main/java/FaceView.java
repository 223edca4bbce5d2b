import javax.microedition.lcdui.Image;

// The face portrait image; GameData.loadBattleImages loads it.
public final class FaceView {
    public static Image image;
}
