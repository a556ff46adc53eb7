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
 * The single race (three laps round the checkpoints): track choice, checkpoints and laps of the
 * opponents and the player, positions, the finish; the wrong-way warning; Quit race with the upsell
 * link (Game-Upsell-URL), which quits. The demo blocks the quick race, so the tests switch
 * Framework.levelLimited off themselves. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
  static final String UPSELL_URL = "http://upsell.example/derby";

  @BeforeClass
  public static void boot() throws Exception {
    System.setProperty("Game-Upsell-URL", UPSELL_URL);
    Emulator.startToMainMenu();
    // Set after boot and kept for every test, since the demo blocks the quick race.
    Framework.levelLimited = false;
  }

  @After
  public void restoreFlags() {
    // a_ switches the demo off; the next test must start in the demo again.
    Framework.demoMode = true;
  }

  @Test
  public void a_raceCountsCheckpointsAndLapsAndEndsAfterThree() throws Exception {
    Race.toChooser(Race.RACE);
    assertEquals("race", 1, Game.menuScreen.trackType);
    // Three presses end on index 2, so the cursor stops at the last of three tracks. LEFT then
    // picks the middle track.
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    assertEquals("three tracks", 2, ((Integer) Emulator.field(Game.menuScreen, "selectedIndex")).intValue());
    Emulator.press(Emulator.LEFT);
    Race.startFromChooser();
    final Input world = Game.race;
    assertEquals("track", 2, world.trackCode);
    assertEquals("race", 1, world.playMode);
    assertEquals("cars", 6, world.carCount);

    // The opponents drive round the checkpoints: one completes a lap (about 11 s), and is ahead
    // of the player.
    final int[] lapped = {0};
    Emulator.waitFor("an opponent's lap", 30000, new Callable() {
      public Object call() {
        for (int i = 1; i < world.carCount; i++) {
          // Lap counts start at 1, so more than 1 means a lap is complete. A lower position value
          // is further ahead, 0 leading.
          if (world.lapCounts[i] > 1) {
            lapped[0] = i;
          }
        }
        return Boolean.valueOf(lapped[0] > 0);
      }
    });
    // Reads the positions only after the loop's step in progress has finished.
    Race.settle();
    assertTrue("positions", world.positions[lapped[0]] < world.positions[0]);
    int running = Race.clock();

    // Driving takes too long for a test: the player is put into its next checkpoint box, in turn
    // till the third lap ends. Passing the last box of the ring counts a lap.
    int n = world.track.pathLengths[0];
    // 4 means three laps done, since the count starts at 1.
    while (world.lapCounts[0] < 4) {
      final int slot = world.checkpoints[0];
      int lap = world.lapCounts[0];
      Race.moveTo(Race.player(), world.getCheckpointX(slot), world.getCheckpointY(slot));
      Emulator.waitFor("checkpoint " + slot, 3000, new Callable() {
        public Object call() {
          return Boolean.valueOf(world.checkpoints[0] != slot);
        }
      });
      Race.settle();
      assertEquals("next checkpoint", (slot + 2) % n, world.checkpoints[0]);
      assertEquals("laps", slot == n - 2 ? lap + 1 : lap, world.lapCounts[0]);
      assertEquals("over at the end of lap 3", world.lapCounts[0] == 4, world.raceOver);
    }
    Emulator.waitFor("finish", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(world.raceOver);
      }
    });
    assertEquals(4, world.lapCounts[0]);
    assertEquals("the player leads", 0, world.positions[0]);
    assertTrue("won", world.playerWon);
    int clock = Race.clock();
    // A clock above 0 shows it was running before the player's laps.
    assertTrue("the clock kept the race's time", running > 0 && clock >= running);
    Race.waitForContinue();
    assertEquals("the clock stopped at the finish", clock, Race.clock());
    // Outside the demo, continuing leaves for the menu without the upsell page (the flag is set
    // back before the menu is rebuilt).
    Framework.demoMode = false;
    Emulator.press(Emulator.FIRE);
    Race.waitForLoader();
    Framework.demoMode = true;
    assertTrue("no upsell page", Race.state() != Input.STATE_MENU);
    Emulator.waitForState(1);
  }

  @Test
  public void b_wrongWayWarns() throws Exception {
    Race.toChooser(Race.RACE);
    Race.startFromChooser();
    final Input world = Game.race;
    final Vehicle player = Race.player();
    // Facing away from the next checkpoint for about a second shows "Wrong way!" (the car is
    // turned round and backs towards the checkpoint, clear of the walls).
    int slot = world.checkpoints[0];
    // Angles are fixed point with 10 fractional bits: 180 << 10 = 184320 is half a turn, and %
    // (360 << 10) keeps the angle within one turn.
    final int away = MathUtil.atan2(world.getCheckpointY(slot) - player.centerY(), world.getCheckpointX(slot) - player.centerX()) + (180 << 10);
    Race.locked(new Runnable() {
      public void run() {
        player.angle = away % (360 << 10);
        player.speed = 0;
      }
    });
    // A raw keyPressed keeps DOWN held, so the car backs up while the test waits. The finally
    // block releases it, so a failure does not leave it held for c_.
    Emulator.view.keyPressed(Emulator.DOWN);
    try {
      Emulator.waitFor("wrong way", 5000, new Callable() {
        public Object call() throws Exception {
          return Boolean.valueOf(((Integer) Emulator.field(world, "wrongWayTime")).intValue() > 0);
        }
      });
    } finally {
      Emulator.view.keyReleased(Emulator.DOWN);
    }
  }

  /** From the running race: pause (the main page), Quit race, Yes: the upsell page in link mode. */
  static void quitToLinkPage() throws Exception {
    Object pause = Race.openPausePage(OptionsTag.QUIT_RACE);
    // UP moves the confirmation cursor from No to Yes.
    Emulator.press(Emulator.UP);
    Emulator.selectRow(pause, OptionsTag.UPSELL);
    assertEquals(OptionsTag.UPSELL, Race.pausePage());
    assertTrue(Framework.linkMode);
  }

  @Test
  public void c_quitRaceOffersTheUpsellLinkBackLeavesSelectOpensItAndQuits() throws Exception {
    // The race of b_ runs on.
    quitToLinkPage();
    Emulator.press(Emulator.BACK);
    Emulator.waitForState(1);
    assertFalse("link mode ends with the race", Framework.linkMode);
    // Leaving the link page with BACK requests no URL.
    assertTrue(Emulator.requestedUrls.isEmpty());
    Race.toChooser(Race.RACE);
    Race.startFromChooser();
    quitToLinkPage();
    // Not Emulator.press: the game that quits reads no more keys.
    Emulator.view.keyPressed(Emulator.SELECT);
    Emulator.view.keyReleased(Emulator.SELECT);
    Emulator.waitForQuit(UPSELL_URL);
  }
}
