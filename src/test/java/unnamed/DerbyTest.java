package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/**
 * The single derby from the menus to the end: arena choice, loading, countdown, wrecks, the win,
 * back to the menu; and leaving it early (back while loading, Quit race). The tests run in name
 * order on one game. (A lost derby: DrivingTest.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DerbyTest {
  @BeforeClass
  public static void boot() throws Exception {
    Emulator.startToMainMenu();
  }

  @After
  public void closeCheats() {
    // cheatMode is static and outlives a test, so it is cleared for the next one.
    Game.cheatMode = false;
  }

  @Test
  public void a_derbyInTheDemoIsWonWhenEveryOpponentIsWrecked() throws Exception {
    Race.toChooser(Race.DERBY);
    assertEquals("derby", 0, Game.menuScreen.trackType);
    Emulator.press(Emulator.SELECT);
    Emulator.waitForState(10);
    Emulator.selectRow(-3);
    Race.waitForLoader();
    Race.waitForState(Input.STATE_COUNTDOWN, 15000);
    final Input world = Game.race;
    // The clock is checked only once the countdown widget runs, so the countdown is really under
    // way.
    Emulator.waitFor("countdown effect", 5000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(((Effect) Emulator.field(world, "countdownWidget")).running);
      }
    });
    assertEquals(0, world.trackType);
    assertEquals(0, world.trackCode);
    assertEquals("derby", 0, world.playMode);
    assertEquals(5, world.cars.length);
    assertEquals("no clock in the countdown", 0, Race.clock());
    Race.waitForState(Input.STATE_RUNNING, 15000);

    // The opponents ram: one takes damage.
    Emulator.waitFor("an opponent hit", 20000, new Callable() {
      public Object call() {
        for (int i = 1; i < Game.race.carCount; i++) {
          if (Game.race.cars[i].energy[0] > 0) {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      }
    });
    // Read while running. The clock must never fall below it later.
    int running = Race.clock();
    assertTrue("the clock runs", running > 0);

    // The in-race cheat 1-2-3 (open while Game.cheatMode) wrecks every opponent.
    Game.cheatMode = true;
    Race.type("123");
    Race.waitForOver();
    for (int i = 1; i < world.carCount; i++) {
      assertTrue("opponent " + i + " wrecked", world.cars[i].wrecked);
    }
    assertFalse(world.cars[0].wrecked);
    assertEquals("opponents left", 0, world.rivalsLeft);
    assertTrue("won", world.playerWon);
    // 3-2-1 wrecks the player (here after the end, which it does not change). The 3 that ended
    // 1-2-3 already counts as the first key of 3-2-1, so a second 3 would break it (a wrong key
    // does not start a sequence again): 0 clears it first.
    Race.type("0321");
    assertTrue("player wrecked", world.cars[0].wrecked);
    assertTrue("still won", world.playerWon);
    int clock = Race.clock();
    assertTrue("the clock kept the race's time", clock >= running);
    // From here the clock must not move, since it stopped when the race ended.
    Race.waitForContinue();
    assertEquals("the clock stopped at the end", clock, Race.clock());

    // Continue: the demo shows the upsell page over the race; back leaves the race.
    Emulator.press('5');
    Emulator.waitFor("upsell page", 5000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Race.state() == Input.STATE_MENU && Race.pausePage() == 6);
      }
    });
    assertTrue(Framework.h);
    Emulator.press(Emulator.BACK);
    Emulator.waitForState(1);
    assertFalse(Framework.h);
  }

  @Test
  public void b_backWhileLoadingReturnsToTheStartScreen() throws Exception {
    Race.toChooser(Race.DERBY);
    Emulator.press(Emulator.SELECT);
    Emulator.waitForState(10);
    Emulator.selectRow(-3);
    Race.waitForLoader();
    // Back during loading gives up the race before it starts and returns to state 10.
    Emulator.press(Emulator.BACK);
    Emulator.waitForState(10);
  }

  @Test
  public void c_quitRaceInThePauseMenuLeavesForTheMenu() throws Exception {
    // Three backs lead from the start screen, where the previous test ended, to the main menu
    // (state 1).
    Emulator.press(Emulator.BACK);
    Emulator.press(Emulator.BACK);
    Emulator.press(Emulator.BACK);
    Emulator.waitForState(1);
    Race.toChooser(Race.DERBY);
    Race.startFromChooser();
    Object pause = Race.openPausePage(OptionsTag.QUIT_RACE);
    assertEquals("No is offered first", OptionsTag.MAIN, Emulator.selectedTag(pause));
    // UP moves from No to the quit row.
    Emulator.press(Emulator.UP);
    Emulator.selectRow(pause, OptionsTag.ACTION_QUIT_RACE);
    Emulator.waitForState(1);
    assertTrue(Input.slowMotion);
    // Quitting leaves the race unfinished, so raceOver stays false.
    assertFalse(Game.race.raceOver);
  }
}
