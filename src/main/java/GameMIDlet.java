import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Boot sequence: open the store, load the shared images and build the splash. After that, read the
 * channel defaults and then decide from the auto-login flag whether the store is kept.
 */
public class GameMIDlet extends MIDlet {
  GameCanvas2 loadingScreen;
  LoginScreen menuScreen;
  GameScreen gameScreen;
  static TextInput gameState;
  static boolean inGame = false; //标识是否在游戏内

  public GameMIDlet() {
	  RecordCache.openStores();

	GameConfig.loadImages();

    loadingScreen = new GameCanvas2(this);

    gameState = new TextInput();

    // The bundled channel file overrides the default area code and URLs. If it is missing or
    // empty, the earlier values stay.
    loadChannels("/Channels.bin"); //根据地域信息，更改默认url

	GameConfig.quickLogin = RecordCache.loadUserInfo(); //是否自动登录
	// With auto-login off, the store is wiped and reopened, and the return skips the build-stamp
	// check below.
	if (!GameConfig.quickLogin) {
		RecordCache.closeStores();
		GameConfig.buildDate = "2009-12-18-00";
		RecordCache.openStores();
		return;
	}

	// A changed build stamp wipes the store, upgrades it and then reopens it.
	if (RecordCache.isNewerVersion("2009-12-18-00")) {
		RecordCache.closeStores(); //日期不一致
		GameConfig.buildDate = "2009-12-18-00";
		RecordCache.saveUserInfo();
		RecordCache.openStores();
	}
  }

  protected final void destroyApp(boolean b) throws MIDletStateChangeException {
  }

  protected final void pauseApp() {
  }

  protected final void startApp() throws MIDletStateChangeException {
    // On resume, the screen that was current before the pause is shown again.
    Displayable curDisplayable = null;
    curDisplayable = Display.getDisplay(this).getCurrent();
    // assigning canvas to display
    if (curDisplayable == null) {
      Display.getDisplay(this).setCurrent(this.loadingScreen);
    } else {
      Display.getDisplay(this).setCurrent(curDisplayable);
    }
  }

  public final void quitGame() {
    try {
    	RecordCache.resetCache();
      this.destroyApp(true);
      this.notifyDestroyed();
    } catch (MIDletStateChangeException ex) {
    }
  }

  public final void showMenu() {
    loadingScreen = null;
    menuScreen = new LoginScreen(this);
    Display.getDisplay(this).setCurrent(menuScreen);
  }

  /**
   * Reuses an existing GameScreen, drops the menu and clears the busy flag before collecting
   * garbage.
   */
  public final void showGame() {
    menuScreen = null;
    if (this.gameScreen == null) {
      gameScreen = new GameScreen(this);
    }
    Display.getDisplay(this).setCurrent(this.gameScreen);
    GameConfig.isBusy = false;
    System.gc();
  }

  /**
   * Marks the player as in game and drops the GameScreen, so the next showGame builds a fresh one.
   */
  public final void showMenuAfterLoad() {
	  inGame = true; //在游戏内
    gameScreen = null;
    if (this.menuScreen == null) {
      menuScreen = new LoginScreen(this);
    }
    Display.getDisplay(this).setCurrent(this.menuScreen);
    System.gc();
  }
  
  
  public final void loadChannels(String file) {
	    DataInputStream in = null;
	    try {
	      // Four UTF strings are read in fixed order; the second is the login host and gateway. A missing
	      // resource ends in the catch.
	      if ( (in = new DataInputStream(this.getClass().getResourceAsStream(file))).available() > 0) {
	        GameConfig.areaCode = in.readUTF();
	        GameConfig.channelHost = in.readUTF();
	        for (int i = 0; i < GameConfig.serverAddresses.length; i++) {
	          GameConfig.serverAddresses[i] = GameConfig.channelHost;
	        }
	        GameConfig.websiteUrl = in.readUTF();
	        GameConfig.notice = in.readUTF();
	      }
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    } finally {
	      if (in != null) {
	        try {
	          in.close();
	        } catch (Exception e) {
	        }
	      }
	    }

	}
  
}
