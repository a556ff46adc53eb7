package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

/**
 * Test helper for the race tests: reaches a derby or a race through the menus, reads the state
 * that Input (Game.race) keeps, and changes a running race under the view's lock, so that the
 * game loop never sees half a change.
 */
final class Race {
  /**
   * Row tags in the Play menu.
   */
  static final int DERBY = -7, RACE = -8;

  /** Input's state: 8 countdown, 5 running, 7 pause menu. */
  static int state() throws Exception {
    return ((Integer) Emulator.field(Game.race, "state")).intValue();
  }

  static Vehicle player() {
    // Car 0 is always the player.
    return Game.race.cars[0];
  }

  /** The race clock in ms. */
  static int clock() throws Exception {
    return ((Timer) Emulator.field(Game.race, "raceTimer")).elapsed();
  }

  /** The page the pause menu shows (OptionsScreen.state). */
  static int pausePage() throws Exception {
    return ((OptionsScreen) Emulator.field(Game.race, "menu")).state;
  }

  /** From the main menu of the demo: Demo info, Play, then the derby or race row: the arena/track chooser (state 20). */
  static void toChooser(int kind) throws Exception {
    Emulator.selectRow(26);
    Emulator.waitForState(26);
    Emulator.selectRow(2);
    Emulator.waitForState(2);
    Emulator.selectRow(kind);
    Emulator.waitForState(20);
  }

  /**
   * From the running race: pauses (the pause menu opens on its main page) and selects the row
   * that opens the page. Returns the pause menu.
   */
  static Object openPausePage(int page) throws Exception {
    Object pause = Emulator.field(Game.race, "menu");
    Emulator.press(Emulator.BACK);
    // Input.STATE_MENU is the pause menu, state 7.
    waitForState(Input.STATE_MENU, 3000);
    assertEquals("the main page", OptionsTag.MAIN, pausePage());
    // The pause menu has its own cursor, so rows are chosen on that screen.
    Emulator.selectRow(pause, page);
    assertEquals("the page", page, pausePage());
    return pause;
  }

  /** From the chooser: takes the shown choice, starts, and waits until the race runs. */
  static void startFromChooser() throws Exception {
    Emulator.press(Emulator.SELECT);
    Emulator.waitForState(10);
    Emulator.selectRow(-3);
    // Allows up to 30 s for loading and the countdown.
    waitForState(5, 30000);
  }

  static void waitForState(final int state, long ms) throws Exception {
    Emulator.waitFor("race state " + state, ms, new Callable() {
      public Object call() throws Exception {
        // The scene check stops Game.race from an earlier race from matching.
        return Boolean.valueOf(Emulator.currentScene() == Game.race && state() == state);
      }
    });
  }

  static void waitForLoader() throws Exception {
    Emulator.waitFor("loader", 5000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Emulator.currentScene() instanceof TutorialScene);
      }
    });
  }

  static void waitForOver() throws Exception {
    Emulator.waitFor("race over", 10000, new Callable() {
      public Object call() {
        return Boolean.valueOf(Game.race.raceOver);
      }
    });
  }

  /** Waits until "Press 5 to continue" shows, 5 s after the end. */
  static void waitForContinue() throws Exception {
    Emulator.waitFor("continue prompt", 15000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(((Timer) Emulator.field(Game.race, "finishTimer")).elapsed() > 5000);
      }
    });
  }

  /** Runs the change while the game loop is held. */
  static void locked(Runnable change) throws Exception {
    // Synchronizes on the view's lock object, the one the game loop holds for each step, so the
    // change lands between two steps.
    synchronized (Emulator.field(Emulator.view, "lock")) {
      change.run();
    }
  }

  /** Waits for the game loop's step in progress, so that what it changes is read whole. */
  static void settle() throws Exception {
    locked(new Runnable() {
      public void run() {
      }
    });
  }

  /** Puts the car's centre at (x, y) (fixed point), keeping its heading. */
  static void moveTo(final Vehicle car, final int x, final int y) throws Exception {
    locked(new Runnable() {
      public void run() {
        place(car, x, y);
      }
    });
  }

  /** moveTo for a caller that holds the lock. */
  static void place(Vehicle car, int x, int y) {
    // Moves by the difference, so the offset between the position and the centre, and between pos
    // and base, stays the same.
    int dx = x - car.centerX();
    int dy = y - car.centerY();
    car.posX += dx;
    car.baseX += dx;
    car.posY += dy;
    car.baseY += dy;
  }

  /** Presses the keys one after another (digits as characters). */
  static void type(String keys) throws Exception {
    for (int i = 0; i < keys.length(); i++) {
      Emulator.press(keys.charAt(i));
    }
  }
}
