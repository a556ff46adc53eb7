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
 * opponents and the player, positions, the finish; the wrong-way warning and the demo time limit.
 * The demo blocks the quick race, so the tests switch Framework.levelLimited off themselves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
  @BeforeClass
  public static void boot() throws Exception {
    Emulator.startToMainMenu();
    Framework.levelLimited = false;
  }

  @After
  public void restoreFlags() {
    Framework.demoMode = true;
    Framework.b_4 = 120;
  }

  @Test
  public void a_raceCountsCheckpointsAndLapsAndEndsAfterThree() throws Exception {
    Race.toChooser(Race.RACE);
    assertEquals("race", 1, Game.sound.itemType);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    assertEquals("three tracks", 2, ((Integer) Emulator.field(Game.sound, "selectedIndex")).intValue());
    Emulator.press(Emulator.LEFT);
    Race.startFromChooser();
    final Input world = Game.menu;
    assertEquals("track", 2, world.trackCode);
    assertEquals("race", 1, world.playMode);
    assertEquals("cars", 6, world.carCount);

    // The opponents drive round the checkpoints: one completes a lap (about 11 s), and is ahead
    // of the player.
    final int[] lapped = {0};
    Emulator.waitFor("an opponent's lap", 30000, new Callable() {
      public Object call() {
        for (int i = 1; i < world.carCount; i++) {
          if (world.lapCounts[i] > 1) {
            lapped[0] = i;
          }
        }
        return Boolean.valueOf(lapped[0] > 0);
      }
    });
    Race.settle();
    assertTrue("positions", world.slotOrderIdx[lapped[0]] < world.slotOrderIdx[0]);

    // Driving takes too long for a test: the player is put into its next checkpoint box, in turn
    // till the third lap ends. Passing the last box of the ring counts a lap.
    int n = world.track.pathLengths[0];
    while (world.lapCounts[0] < 4) {
      final int slot = world.currentSlot[0];
      int lap = world.lapCounts[0];
      Race.moveTo(Race.player(), world.getCarCenterX(slot), world.getCarCenterY(slot));
      Emulator.waitFor("checkpoint " + slot, 3000, new Callable() {
        public Object call() {
          return Boolean.valueOf(world.currentSlot[0] != slot);
        }
      });
      Race.settle();
      assertEquals("next checkpoint", (slot + 2) % n, world.currentSlot[0]);
      assertEquals("laps", slot == n - 2 ? lap + 1 : lap, world.lapCounts[0]);
      assertEquals("over at the end of lap 3", world.lapCounts[0] == 4, world.raceOver);
    }
    Emulator.waitFor("finish", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(world.raceOver);
      }
    });
    assertEquals(4, world.lapCounts[0]);
    assertEquals("the player leads", 0, world.slotOrderIdx[0]);
    assertTrue("won", world.lastLap);
    int clock = Race.clock();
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
  public void b_wrongWayWarnsAndTheDemoTimeLimitEndsTheRace() throws Exception {
    Race.toChooser(Race.RACE);
    Race.startFromChooser();
    final Input world = Game.menu;
    final Vehicle player = Race.player();
    // Facing away from the next checkpoint for about a second shows "Wrong way!" (the car is
    // turned round and backs towards the checkpoint, clear of the walls).
    int slot = world.currentSlot[0];
    final int away = MathUtil.atan2(world.getCarCenterY(slot) - player.centerY(), world.getCarCenterX(slot) - player.centerX()) + (180 << 10);
    Race.locked(new Runnable() {
      public void run() {
        player.angle = away % (360 << 10);
        player.speed = 0;
      }
    });
    Emulator.view.keyPressed(Emulator.DOWN);
    try {
      Emulator.waitFor("wrong way", 5000, new Callable() {
        public Object call() throws Exception {
          return Boolean.valueOf(((Integer) Emulator.field(world, "penaltyFrames")).intValue() > 0);
        }
      });
    } finally {
      Emulator.view.keyReleased(Emulator.DOWN);
    }

    // The demo stops a race after Framework.b_4 seconds and shows the upsell page.
    assertEquals(Input.STATE_RUNNING, Race.state());
    Framework.b_4 = 1;
    Emulator.waitFor("upsell page", 5000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Race.state() == Input.STATE_MENU && Race.pausePage() == 6);
      }
    });
    assertTrue(Framework.g);
    assertTrue(Framework.h);
    Emulator.press(Emulator.BACK);
    Emulator.waitForState(1);
    assertFalse(Framework.g);
    assertFalse(Framework.h);
  }
}
