package unnamed;

/**
 * The full-screen lcdui view: its thread initialises the Game and runs the loop, paint hands the
 * frame's Graphics to the long-lived Canvas, and keys and visibility go to the Game. One lock
 * keeps the key queue and the loop apart.
 */
public final class GameView extends javax.microedition.lcdui.Canvas implements Runnable {
  private final Object lock = new Object();
  private final Canvas canvas = new Canvas();
  private Game game;
  private volatile boolean ready;
  private volatile boolean running = true;

  public GameView() {
    setFullScreenMode(true);
  }

  public void run() {
    Game g = new Game();
    // Init runs under the lock and ready is set last. Keys, paints and visibility changes that
    // come earlier are dropped rather than reaching a half-built Game.
    synchronized (lock) {
      game = g;
      g.onInit();
      ready = true;
    }
    long t0 = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      int wait;
      synchronized (lock) {
        // tick gets the milliseconds since the loop began, not a delta, and returns the wanted
        // frame time.
        wait = game.tick((int) (now - t0));
      }
      repaint();
      // Waits until paint has run, so frameTime includes drawing.
      serviceRepaints();
      long frameTime = System.currentTimeMillis() - now;
      try {
        // Sleeps what is left of the wanted time, at least 1 ms. For example, wait 50 with a 20 ms
        // frame sleeps 30.
        Thread.sleep(Math.max(1, wait - frameTime));
      } catch (InterruptedException e) {
        // An interrupt ends the loop.
        return;
      }
    }
  }

  public void stop() {
    running = false;
  }

  protected void paint(javax.microedition.lcdui.Graphics g) {
    if (ready) {
      synchronized (lock) {
        canvas.bind(g);
        game.dispatch(canvas);
      }
    }
  }

  /**
   * Digits, '*', '#' and the soft keys (-6 select, -7 back, -11) keep their codes; the rest are
   * mapped through the game action to -1 up, -2 down, -3 left, -4 right and -5 fire.
   */
  private int map(int keyCode) {
    // 48..57 are '0'..'9', 42 is '*' and 35 is '#'.
    if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35 || keyCode == -6 || keyCode == -7 || keyCode == -11) {
      return keyCode;
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return -1;
      case DOWN:
        return -2;
      case LEFT:
        return -3;
      case RIGHT:
        return -4;
      case FIRE:
        return -5;
      default:
        return keyCode;
    }
  }

  protected void keyPressed(int keyCode) {
    if (ready) {
      synchronized (lock) {
        game.press(map(keyCode));
      }
    }
  }

  protected void keyReleased(int keyCode) {
    if (ready) {
      synchronized (lock) {
        game.release(map(keyCode));
      }
    }
  }

  protected void hideNotify() {
    if (ready) {
      synchronized (lock) {
        game.suspend();
      }
    }
  }

  protected void showNotify() {
    if (ready) {
      synchronized (lock) {
        game.resume();
      }
    }
  }
}
