package unnamed;

import javax.microedition.midlet.MIDlet;

import portinglib.Framework;

/**
 * The start of the game: hands the MIDlet to the porting library, reads its app properties and
 * shows the view whose thread runs the game loop.
 */
public final class GameMIDlet extends MIDlet {
  private GameView view;

  protected void startApp() {
    // startApp is called again after a pause. The view and its thread are made only once.
    if (view != null) {
      return;
    }
    Framework.midlet = this;
    Framework.purchaseUrl = Screen.getAppProperty("Game-Buy-URL");
    Framework.linkUrl = Screen.getAppProperty("Game-Upsell-URL");
    // Each link is offered only when its app property is set.
    Framework.linkAvailable = Framework.linkUrl != null;
    Framework.extraLinkUrl = Screen.getAppProperty("Game-More-URL");
    Framework.extraLinkEnabled = Framework.extraLinkUrl != null;
    // Only the exact text "true" turns these on.
    Framework.softKeysReversed = "true".equals(Screen.getAppProperty("Game-SoftKeys-Reversed"));
    Framework.cheatsEnabled = "true".equals(Screen.getAppProperty("Game-Cheats"));
    view = new GameView();
    javax.microedition.lcdui.Display.getDisplay(this).setCurrent(view);
    // The loop runs on its own thread, so startApp returns at once.
    new Thread(view).start();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    if (view != null) {
      view.stop();
    }
    MediaManager.releaseAll();
  }
}
