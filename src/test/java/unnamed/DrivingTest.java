package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/**
 * The rules of driving (Vehicle, Input) in one running derby, in name order: keys, walls and
 * damage, pick-ups, the engine stall, god mode, wrecks, the pause menu, and last Exit, which ends
 * the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrivingTest {
  static Input world;
  static Vehicle player;

  @BeforeClass
  public static void startDerby() throws Exception {
    Emulator.startToMainMenu();
    // The demo's time limit would stop this long race.
    Framework.timeLimited = false;
    // The player owns the four ram items (3 to 6), as if bought in the shop.
    for (int i = 3; i <= 6; i++) {
      Progress.ownedFlags[i] = 1;
    }
    Race.toChooser(Race.DERBY);
    Race.startFromChooser();
    world = Game.race;
    player = Race.player();
  }

  /**
   * The cars ram each other all along: their damage is cleared before each rule, lest the derby
   * end on its own.
   */
  @Before
  public void repair() throws Exception {
    Race.locked(new Runnable() {
      public void run() {
        for (int i = 0; i < world.carCount; i++) {
          // Every zone of every car, the player's included, goes back to 0 damage.
          for (int j = 0; j < world.cars[i].energy.length; j++) {
            world.cars[i].energy[j] = 0;
          }
        }
      }
    });
  }

  @After
  public void closeCheats() {
    Game.cheatMode = false;
  }

  /**
   * Speeds share the << 10 scale used below, as in 20 << 10.
   */
  static Callable speedAbove(final int speed) {
    return new Callable() {
      public Object call() {
        return Boolean.valueOf(player.speed > speed);
      }
    };
  }

  static Callable speedBelow(final int speed) {
    return new Callable() {
      public Object call() {
        return Boolean.valueOf(player.speed < speed);
      }
    };
  }

  static int damage() {
    int sum = 0;
    for (int i = 0; i < player.energy.length; i++) {
      sum += player.energy[i];
    }
    return sum;
  }

  /** Holds the key until the car has turned 60 degrees; returns the sign of the turn. */
  static int turn(int key) throws Exception {
    // Locals read by an anonymous class must be final, so the running values live in one-element
    // arrays.
    final int[] turned = new int[1];
    final int[] last = {player.angle};
    Emulator.view.keyPressed(key);
    try {
      Emulator.waitFor("a turn", 5000, new Callable() {
        public Object call() {
          int d = player.angle - last[0];
          last[0] = player.angle;
          // Angles carry 10 fraction bits, so 360 << 10 is a full turn. A step of more than half a
          // turn is taken the short way round: from 359 to 1 degree the raw change is -358 << 10,
          // which counts as +2 << 10.
          turned[0] += d > 180 << 10 ? d - (360 << 10) : d < -180 << 10 ? d + (360 << 10) : d;
          // 60 << 10 is 60 degrees on the same scale.
          return Boolean.valueOf(Math.abs(turned[0]) > 60 << 10);
        }
      });
    } finally {
      // Released in finally, so a failed wait leaves no key held for the later tests.
      Emulator.view.keyReleased(key);
    }
    // A positive sum is clockwise, the way RIGHT turns.
    return turned[0] > 0 ? 1 : -1;
  }

  /**
   * Puts the player at a spot of the open arena clear of the opponents (but the one given, which
   * is put standing 50 px ahead of it), going straight at cruise speed. Returns the damage of
   * the car ahead then.
   */
  static int toOpenSpot(final Vehicle ahead) throws Exception {
    final int[] damage = new int[1];
    Race.locked(new Runnable() {
      public void run() {
        int x = 0;
        int y = 0;
        // Tries a 3 x 3 grid on the quarter lines. Spot 0 is at a quarter of the width and height,
        // spot 4 at the centre and spot 8 at three quarters. With no clear spot the loop ends on
        // spot 8, and that spot is used.
        for (int spot = 0; spot < 9; spot++) {
          x = (world.track.pixelWidth << 10) * (spot % 3 + 1) / 4;
          y = (world.track.pixelHeight << 10) * (spot / 3 + 1) / 4;
          boolean clear = true;
          for (int i = 1; i < world.carCount; i++) {
            Vehicle c = world.cars[i];
            // Clear means more than 150 px of x plus y distance from every opponent except the one
            // to be rammed. The player (car 0) is not checked.
            clear &= c == ahead || Math.abs(c.centerX() - x) + Math.abs(c.centerY() - y) > 150 << 10;
          }
          if (clear) {
            break;
          }
        }
        Race.place(player, x, y);
        player.speed = player.cruiseSpeed;
        player.velocity = 0;
        player.spinSpeed = 0;
        if (ahead != null) {
          // 50 px along the player's heading, so the player drives straight into it.
          Race.place(ahead, x + 50 * player.cosAngle, y + 50 * player.sinAngle);
          ahead.speed = 0;
          ahead.velocity = 0;
          ahead.spinSpeed = 0;
          // -1 clears the last collider, so a later collisionSlot of 0 shows the player's car made
          // the hit.
          ahead.collisionSlot = -1;
          damage[0] = ahead.energy[0];
        }
      }
    });
    return damage[0];
  }

  /**
   * An opponent that takes plain damage from a hit and has room for it: not shielded (pick-up 3)
   * nor doubled (pick-up 1), hit before (a car's first hit in a race does no damage:
   * damageMultiplier starts at 0), and under half its damage limit.
   */
  static Vehicle plainOpponent() throws Exception {
    for (int i = 1; i < world.carCount; i++) {
      Vehicle c = world.cars[i];
      // A damageMultiplier of 1 means the car was hit before. At 0 its hit would do no damage.
      if (!c.wrecked && !c.isActive(1) && !c.isActive(3) && ((Integer) Emulator.field(c, "damageMultiplier")).intValue() == 1
          && c.energy[0] < ((int[]) Emulator.field(c, "energyMax"))[0] / 2) {
        return c;
      }
    }
    throw new AssertionError("no opponent to ram");
  }

  /**
   * The player rams the opponent (standing ahead in the open), once more should the opponent get
   * away or another car hit it first. Returns its damage before the ram.
   */
  static int ram(final Vehicle opponent) throws Exception {
    final int[] before = new int[1];
    Callable rammed = new Callable() {
      public Object call() {
        // A ram counts when the opponent is wrecked, or when the player's car (slot 0) hit it and
        // its front zone changed.
        return Boolean.valueOf(opponent.wrecked || opponent.collisionSlot == 0 && opponent.energy[0] != before[0]);
      }
    };
    // Three tries, i from 0 to 2. The third failed wait is rethrown.
    for (int i = 0;; i++) {
      before[0] = toOpenSpot(opponent);
      try {
        Emulator.waitFor("the ram", 1500, rammed);
        Race.settle();
        return before[0];
      } catch (AssertionError e) {
        if (i == 2) {
          throw e;
        }
      }
    }
  }

  @Test
  public void a_upRaisesTheTopSpeedAndDownReverses() throws Exception {
    // With no key the car runs up to its cruise speed; UP (2) lets it go faster.
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Emulator.waitFor("above cruise speed", 10000, speedAbove(player.cruiseSpeed));
    } finally {
      Emulator.view.keyReleased(Emulator.UP);
    }
    // cruiseSpeed + 1, so reaching exactly cruise speed ends the wait.
    Emulator.waitFor("back to cruise speed", 3000, speedBelow(player.cruiseSpeed + 1));
    Emulator.view.keyPressed('8');
    try {
      // Below -20 << 10 the car is clearly going backwards, not just stopped.
      Emulator.waitFor("reversing", 5000, speedBelow(-(20 << 10)));
    } finally {
      Emulator.view.keyReleased('8');
    }
  }

  @Test
  public void b_leftAndRightSteerAndSlidingLeavesSkidMarks() throws Exception {
    toOpenSpot(null);
    assertEquals("LEFT turns anticlockwise", -1, turn(Emulator.LEFT));
    Race.settle();
    boolean[] marks = (boolean[]) Emulator.field(Emulator.field(player, "leftTrail"), "active");
    boolean slid = false;
    for (int i = 0; i < marks.length; i++) {
      slid |= marks[i];
    }
    assertTrue("skid marks", slid);
    toOpenSpot(null);
    assertEquals("RIGHT turns clockwise", 1, turn('6'));
  }

  @Test
  public void c_wallsHoldTheCarInTheArenaAndHitsDamageIt() throws Exception {
    // World coordinates carry 10 fraction bits, so the arena spans 0 to pixelWidth << 10.
    final int width = world.track.pixelWidth << 10;
    final int height = world.track.pixelHeight << 10;
    final boolean[] outside = new boolean[1];
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Emulator.waitFor("a wall", 10000, new Callable() {
        public Object call() {
          // Checked at every poll, so a car that leaves the arena and comes back is still caught.
          outside[0] |= player.centerX() < 0 || player.centerX() > width || player.centerY() < 0 || player.centerY() > height;
          return Boolean.valueOf(player.touching);
        }
      });
      Emulator.waitFor("damage", 5000, new Callable() {
        public Object call() {
          return Boolean.valueOf(damage() > 0);
        }
      });
    } finally {
      Emulator.view.keyReleased(Emulator.UP);
    }
    assertFalse("left the arena", outside[0]);
    assertTrue("an end zone (front 0 or back 7) takes the first hits", player.energy[0] > 0 || player.energy[7] > 0);
    // Head-on into the right wall at cruise speed, which is the level's speed: a mid-strength
    // hit, whose wall effect (0) shows, not the strong one (1) of a faster car. Set twice: the
    // first step after the move still answers the hits found before it.
    final Effect[] effects = (Effect[]) Emulator.field(player, "effects");
    Runnable run = new Runnable() {
      public void run() {
        player.angle = 0;
        // 100 px short of the right wall at mid height, facing it at angle 0.
        Race.place(player, width - (100 << 10), height / 2);
        player.speed = player.cruiseSpeed;
        player.velocity = 0;
        player.spinSpeed = 0;
        // A faster run before leaves the strong mark set until a hit uses it.
        player.strongHit = false;
        effects[0].reset();
        effects[1].reset();
        // The opponents, who would ram the player, start from the far side.
        for (int i = 1; i < world.carCount; i++) {
          // Opponents line up at x = 100 px, spread over the height. With 5 cars, car 1 stands at
          // a fifth and car 4 at four fifths.
          Race.place(world.cars[i], 100 << 10, height * i / world.carCount);
        }
      }
    };
    Race.locked(run);
    Thread.sleep(200);
    Race.locked(run);
    Emulator.waitFor("a hit", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(effects[0].running || effects[1].running);
      }
    });
    assertTrue("the mid-strength effect", effects[0].running);
  }

  @Test
  public void d_aPickUpSpawnsAndTheCarTakesIt() throws Exception {
    final Level track = world.track;
    // Once more should an opponent take it first.
    for (int attempt = 0;; attempt++) {
      // A pick-up appears every 14 s: the wait is cut short, the others cleared away.
      Race.locked(new Runnable() {
        public void run() {
          // Six pick-up slots, with -1 marking an empty one.
          for (int i = 0; i < 6; i++) {
            if (track.getPickupType(i) != -1) {
              track.removePickup(i);
            }
          }
          try {
            // 14000 ms is the full spawn interval, so the next step spawns.
            Emulator.setField(track, "spawnTimer", Integer.valueOf(14000));
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      });
      // Spawning sets the clock back to 0.
      Emulator.waitFor("a pick-up", 3000, new Callable() {
        public Object call() throws Exception {
          return Boolean.valueOf(((Integer) Emulator.field(track, "spawnTimer")).intValue() < 14000);
        }
      });
      final int[] slot = {-1};
      Race.locked(new Runnable() {
        public void run() {
          // The others were cleared, so a filled slot is the one that just spawned.
          for (int i = 0; i < 6; i++) {
            if (track.getPickupType(i) != -1) {
              slot[0] = i;
            }
          }
        }
      });
      if (slot[0] == -1) {
        // A car stood on the spot and took it in the same step.
        assertTrue("pick-ups taken at once", attempt < 5);
        continue;
      }
      final int type = track.getPickupType(slot[0]);
      Race.moveTo(player, track.getPickupX(slot[0]), track.getPickupY(slot[0]));
      Emulator.waitFor("taken", 3000, new Callable() {
        public Object call() {
          return Boolean.valueOf(track.getPickupType(slot[0]) == -1);
        }
      });
      Race.settle();
      // The player took this pick-up when the car flashes with that pick-up's own type.
      boolean mine = ((Boolean) Emulator.field(player, "flashing")).booleanValue()
          && ((Integer) Emulator.field(player, "flashIndex")).intValue() == type;
      // An opponent may take it twice. The third attempt must be the player's.
      if (mine || attempt >= 2) {
        assertTrue("the player has it", mine);
        return;
      }
    }
  }

  @Test
  public void e_engineStallsAtHalfDamageOfAFrontZoneAndRestartsWithFive() throws Exception {
    toOpenSpot(null);
    final int[] max = (int[]) Emulator.field(player, "energyMax");
    // What a hit does: zone 1 (front left) reaches damage level 2 (set again should another
    // hit in the same step report its own zone first).
    final Runnable hit = new Runnable() {
      public void run() {
        // Applied at each poll until the stall. While zone 1 is the reported part it is left
        // alone.
        if (!world.stalled && player.damagedPart != 1) {
          player.energy[1] = max[1] / 2;
          player.damagedPart = 1;
        }
      }
    };
    Emulator.waitFor("stall", 3000, new Callable() {
      public Object call() throws Exception {
        Race.locked(hit);
        return Boolean.valueOf(world.stalled);
      }
    });
    // Stalled, the car brakes and the keys are not read.
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Thread.sleep(200);
      assertTrue("braking", ((Boolean) Emulator.field(player, "braking")).booleanValue());
      assertFalse("UP not read", ((Boolean) Emulator.field(player, "boosting")).booleanValue());
    } finally {
      Emulator.view.keyReleased(Emulator.UP);
    }
    // Each press of 5 plays the restart key's animation.
    final Effect key = (Effect) Emulator.field(world, "stallWidget");
    assertFalse(key.running);
    Emulator.view.keyPressed('5');
    Emulator.waitFor("the restart key animates", 2000, new Callable() {
      public Object call() {
        return Boolean.valueOf(key.running);
      }
    });
    Emulator.view.keyReleased('5');
    int presses = 1;
    // (More than five only if a hit stalls it again.)
    while (world.stalled && presses < 10) {
      Emulator.press('5');
      presses++;
    }
    assertFalse("restarted", world.stalled);
    // The first 5 above counts as one press.
    assertTrue("three to five presses", presses >= 3);
    Race.settle();
    assertFalse("brakes off", ((Boolean) Emulator.field(player, "braking")).booleanValue());
    Emulator.waitFor("moving again", 15000, speedAbove(20 << 10));
  }

  @Test
  public void f_cheat456TogglesGodMode() throws Exception {
    Game.cheatMode = true;
    Race.type("456");
    assertTrue(Input.cheatEnabled);
    Race.locked(new Runnable() {
      public void run() {
        // 5000 is put on zone 3. With god mode on it must go back to 0.
        player.energy[3] = 5000;
      }
    });
    Emulator.waitFor("damage undone", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(player.energy[3] == 0);
      }
    });
    Race.type("456");
    assertFalse(Input.cheatEnabled);
  }

  @Test
  public void g_anOpponentAtFullDamageIsWreckedByItsNextHit() throws Exception {
    final Vehicle opponent = plainOpponent();
    final int left = world.rivalsLeft;
    final int[] max = (int[]) Emulator.field(opponent, "energyMax");
    Race.locked(new Runnable() {
      public void run() {
        // One short of the cap, so the next hit takes the zone to or past it.
        opponent.energy[0] = max[0] - 1;
      }
    });
    ram(opponent);
    assertTrue("wrecked", opponent.wrecked);
    Emulator.waitFor("one opponent fewer", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(world.rivalsLeft == left - 1);
      }
    });
  }

  @Test
  public void h_ownedRamItemsRaiseTheDamageOfARamByThePlayer() throws Exception {
    // The same impact on an opponent, as a step applies it after the player's car hit it, head-on
    // (items 5, 6) and from the side (items 3, 4), without and with the owned items: these raise
    // the damage by the player's bonus, 1.25.
    final Vehicle opponent = plainOpponent();
    // applyImpact is private, so it is called by reflection with its (boolean, int, int, int)
    // signature.
    final Method impact = Vehicle.class.getDeclaredMethod("applyImpact", boolean.class, int.class, int.class, int.class);
    impact.setAccessible(true);
    final int[] damage = new int[4];
    Race.locked(new Runnable() {
      public void run() {
        for (int i = 0; i < 4; i++) {
          // Items 3 to 6 (index 7 is exclusive) are owned on odd i: i 0 and 2 run without them, 1
          // and 3 with them.
          Arrays.fill(Progress.ownedFlags, 3, 7, i & 1);
          // i 0 and 1 push along the opponent's heading (head-on); i 2 and 3 push across it (from
          // the side).
          int x = i < 2 ? opponent.cosAngle : opponent.sinAngle;
          int y = i < 2 ? opponent.sinAngle : -opponent.cosAngle;
          // Zone 0, the collider and the touching flag are reset, so each impact starts from the
          // same state.
          opponent.energy[0] = 0;
          opponent.collisionSlot = 0;
          opponent.touching = false;
          try {
            impact.invoke(opponent, Boolean.TRUE, Integer.valueOf(x * 100), Integer.valueOf(y * 100), Integer.valueOf(40 << 10));
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          damage[i] = opponent.energy[0];
        }
      }
    });
    assertTrue("damage " + damage[0], damage[0] > 0);
    // 5 / 4 is the 1.25 bonus in integer arithmetic: 40 becomes 50 and 41 becomes 51.
    assertEquals("head-on", damage[0] * 5 / 4, damage[1]);
    assertEquals("from the side", damage[2] * 5 / 4, damage[3]);
  }

  @Test
  public void i_pauseMenuStopsTheRaceUntilResume() throws Exception {
    int running = Race.clock();
    assertTrue("the clock runs", running > 0);
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_MENU, 3000);
    assertEquals("main page", OptionsTag.MAIN, Race.pausePage());
    int clock = Race.clock();
    assertTrue("the paused clock keeps the race's time", clock >= running);
    // Position read while paused. It must not change over 300 ms.
    int x = player.centerX();
    int y = player.centerY();
    Thread.sleep(300);
    assertEquals("clock held", clock, Race.clock());
    assertEquals("car held", x, player.centerX());
    assertEquals("car held", y, player.centerY());
    Emulator.selectRow(Emulator.field(world, "menu"), OptionsTag.ACTION_RESUME);
    Race.waitForState(Input.STATE_RUNNING, 3000);
    final int held = clock;
    Emulator.waitFor("the clock runs again", 3000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Race.clock() > held);
      }
    });
  }

  @Test
  public void j_pauseMenuTurnsTheSoundOnAndOff() throws Exception {
    Object pause = Race.openPausePage(OptionsTag.OPTIONS);
    // Steps down until the sound row is selected.
    while (Emulator.selectedTag(pause) != OptionsTag.ACTION_TOGGLE_SOUND) {
      Emulator.press(Emulator.DOWN);
    }
    boolean on = Game.audio.effectsEnabled;
    // LEFT turns sound off and RIGHT turns it on. Each press is checked, then the setting is put
    // back.
    Emulator.press(on ? Emulator.LEFT : Emulator.RIGHT);
    assertEquals(!on, Game.audio.effectsEnabled);
    Emulator.press(on ? Emulator.RIGHT : Emulator.LEFT);
    assertEquals(on, Game.audio.effectsEnabled);
    Emulator.press(Emulator.BACK);
    assertEquals("main page", OptionsTag.MAIN, Race.pausePage());
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_RUNNING, 3000);
  }

  @Test
  public void k_aFullFrontZoneWrecksThePlayerAtItsNextHitAndLosesTheDerby() throws Exception {
    final int[] max = (int[]) Emulator.field(player, "energyMax");
    Race.locked(new Runnable() {
      public void run() {
        // A full zone 4 is damage level 4, so the player's next hit wrecks the car.
        player.energy[4] = max[4];
      }
    });
    assertEquals(4, player.getEnergyLevel(4));
    Race.waitForOver();
    assertTrue("wrecked", player.wrecked);
    assertFalse("lost", world.playerWon);
  }

  @Test
  public void z_exitInThePauseMenuQuitsTheGame() throws Exception {
    Object pause = Race.openPausePage(OptionsTag.EXIT);
    // UP from the first row selects the exit row.
    Emulator.press(Emulator.UP);
    assertEquals("exit row", OptionsTag.ACTION_EXIT_GAME, Emulator.selectedTag(pause));
    // Not Emulator.press: the game that quits reads no more keys.
    Emulator.view.keyPressed(Emulator.SELECT);
    Emulator.view.keyReleased(Emulator.SELECT);
    Emulator.waitForQuit(null);
  }
}
