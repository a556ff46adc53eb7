package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import portinglib.Framework;

/**
 * Test helper: starts GameMIDlet in an in-process, headless MicroEmulator (memory RMS, 240x320,
 * the system class loader, so that tests see the game's statics) and drives its view with keys
 * as a player would. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Emulator {
  /**
   * Negative codes for the direction, fire and soft keys; digit keys are passed as their
   * characters, so '1' arrives as 49.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
  static GameView view;
  /** The URLs the MIDlet handed to platformRequest (the headless emulator only reports them). */
  static final Vector requestedUrls = new Vector();

  /** Starts the MIDlet and waits until its loop runs. */
  static void start() throws Exception {
    start(null);
  }

  /**
   * As start(), running beforeLaunch (if not null) once the emulator and its record stores are
   * up, before the MIDlet starts: e.g. Progress.save() for a save left by an earlier session.
   */
  static void start(Callable beforeLaunch) throws Exception {
    // Registered before the MIDlet starts so that no platform request is missed. The prefix must
    // match the emulator's message text exactly, or the URL is never recorded.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        String prefix = "MIDlet requests that the device handle the following URL: ";
        if (text != null && text.startsWith(prefix)) {
          requestedUrls.addElement(text.substring(prefix.length()));
        }
      }
    });
    // The Common that Headless builds, read from its private field, so that the parameters are set
    // here rather than from a command line.
    Common common = (Common) field(new Headless(), "emulator");
    // --usesystemclassloader puts the game in the test's class loader, so Framework, Game and
    // Progress here are the game's own statics.
    common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "unnamed.GameMIDlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // Runs after initParams, when the memory record stores exist, and before initMIDlet, so the
    // game reads at startup whatever this writes.
    if (beforeLaunch != null) {
      beforeLaunch.call();
    }
    common.initMIDlet(true);
    // The view is assigned after the MIDlet, so both must be non-null before the cast below.
    waitFor("MIDlet started", 10000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Framework.midlet != null && field(Framework.midlet, "view") != null);
      }
    });
    view = (GameView) field(Framework.midlet, "view");
  }

  /** Starts the game and answers the first-run text and the sound prompt (sound off). */
  static void startToMainMenu() throws Exception {
    start();
    waitForState(33);
    press(SELECT);
    waitForState(23);
    press(DOWN);
    press(SELECT);
    waitForState(1);
  }

  /** A key press and release, with a few frames after each; returns once the game handled them. */
  static void press(int key) throws Exception {
    view.keyPressed(key);
    // The gaps leave the game loop frames to see the key down and then up; the released key is
    // only taken after the pressed one.
    Thread.sleep(90);
    view.keyReleased(key);
    Thread.sleep(90);
    handled();
  }

  /** Waits until the game has taken every queued key event (it takes them once a frame). */
  static void handled() throws Exception {
    waitFor("the keys handled", 10000, new Callable() {
      public Object call() throws Exception {
        // A suspended game takes no keys, so its queue may never drain; equal read and write
        // indexes mean the queue is empty.
        return Boolean.valueOf(Screen.suspended || field(Game.game, "readIndex").equals(field(Game.game, "writeIndex")));
      }
    });
  }

  /**
   * Holds the key for ms. Unlike press(), it does not wait for the queue to drain.
   */
  static void hold(int key, int ms) throws Exception {
    view.keyPressed(key);
    Thread.sleep(ms);
    view.keyReleased(key);
    Thread.sleep(90);
  }

  /**
   * Polls every 20 ms. The condition is checked at least once even when ms is 0, and it must
   * return a Boolean. Fails with an AssertionError once the time is up.
   */
  static void waitFor(String what, long ms, Callable condition) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!((Boolean) condition.call()).booleanValue()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Waits until the MIDlet has quit, having asked the device to open the URL (if not null). */
  static void waitForQuit(final String url) throws Exception {
    waitFor("the MIDlet destroyed", 5000, new Callable() {
      public Object call() throws Exception {
        // Field.get boxes the boolean field into the Boolean that waitFor needs.
        return field(Framework.midlet, "destroyed");
      }
    });
    waitFor("the platform request", 5000, new Callable() {
      public Object call() {
        // A null url skips this check.
        return Boolean.valueOf(url == null || requestedUrls.contains(url));
      }
    });
  }

  /** Waits until the menu shows the state, and gives it time to settle. */
  static void waitForState(final int state) throws Exception {
    waitFor("menu state " + state, 15000, new Callable() {
      public Object call() throws Exception {
        // The scene check stops a state left over from before a race from matching while another
        // scene shows.
        return Boolean.valueOf(menuState() == state && currentScene() == Game.menuScreen);
      }
    });
    Thread.sleep(400);
  }

  /** The tag of the row under the cursor of the menu (MenuScreen) or of the pause menu (OptionsScreen). */
  static int selectedTag(Object screen) throws Exception {
    boolean menu = screen instanceof MenuScreen;
    // The two screens keep their list and cursor under different field names.
    MenuList list = (MenuList) field(screen, menu ? "screenPanel" : "menu");
    return list.getCell(((Integer) field(screen, menu ? "selectedIndex" : "selected")).intValue()).tag;
  }

  /** Moves the menu cursor down to the row with the tag, as a player would, and selects it. */
  static void selectRow(int tag) throws Exception {
    selectRow(Game.menuScreen, tag);
  }

  /** selectRow in the given menu (Game.menuScreen) or pause menu (Input's OptionsScreen). */
  static void selectRow(Object screen, int tag) throws Exception {
    // Only moves down. A tag that is missing, or more than 12 presses away, fails instead of
    // looping forever.
    for (int i = 0; selectedTag(screen) != tag; i++) {
      if (i == 12) {
        throw new AssertionError("no menu row " + tag);
      }
      press(DOWN);
    }
    press(SELECT);
  }

  /**
   * The full game instead of the demo build, which blocks the championship and its shops (and
   * shows Buy instead of Play) and stops a race at its time limit: set before the main menu is
   * built.
   */
  static void fullGame() {
    Framework.demoMode = false;
    Framework.levelLimited = false;
    Framework.timeLimited = false;
  }

  /** Main menu, Play, Championship: the level screen of Progress.currentLevel. */
  static void openChampionship() throws Exception {
    selectRow(2);
    waitForState(2);
    selectRow(-9);
  }

  /** Steps back (at most four screens) to the main menu. */
  static void backToMainMenu() throws Exception {
    // Each BACK waits for the state to change, so the next press is not lost. Stops at state 1,
    // and does not fail if four steps fall short.
    for (int i = 0; i < 4 && menuState() != 1; i++) {
      final int state = menuState();
      press(BACK);
      waitFor("a step back", 5000, new Callable() {
        public Object call() throws Exception {
          return Boolean.valueOf(menuState() != state);
        }
      });
    }
  }

  /** Record 1 of the record store, or null when there is none. */
  static byte[] record(String store) throws Exception {
    try {
      // false: a missing store is not created; RMS throws RecordStoreNotFoundException, a
      // RecordStoreException, and this returns null.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
        // RMS record IDs start at 1.
        return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      return null;
    }
  }

  static int menuState() throws Exception {
    // -1 until the menu screen exists.
    return Game.menuScreen == null ? -1 : ((Integer) field(Game.menuScreen, "state")).intValue();
  }

  static Scene currentScene() throws Exception {
    return (Scene) field(Game.class, "screen");
  }

  /** A field of the object (or of the class, for a static), private and inherited ones included. */
  static Object field(Object target, String name) throws Exception {
    Field f = declared(target, name);
    // A Class target means its own static fields, never the fields of java.lang.Class.
    return f.get(target instanceof Class ? null : target);
  }

  static void setField(Object target, String name, Object value) throws Exception {
    declared(target, name).set(target instanceof Class ? null : target, value);
  }

  /**
   * Walks up the superclass chain, so the first match wins and a subclass field hides a parent's
   * field of the same name. Past Object, the last NoSuchFieldException is rethrown.
   */
  private static Field declared(Object target, String name) throws Exception {
    Class c = target instanceof Class ? (Class) target : target.getClass();
    while (true) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if ((c = c.getSuperclass()) == null) {
          throw e;
        }
      }
    }
  }
}
