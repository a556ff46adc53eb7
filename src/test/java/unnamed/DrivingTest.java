package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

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
    Race.toChooser(Race.DERBY);
    Race.startFromChooser();
    world = Game.menu;
    player = Race.player();
  }

  /** The opponents ram the player all along: its damage is cleared before each rule. */
  @Before
  public void repair() throws Exception {
    Race.locked(new Runnable() {
      public void run() {
        for (int i = 0; i < player.energy.length; i++) {
          player.energy[i] = 0;
        }
      }
    });
  }

  @After
  public void closeCheats() {
    Game.paused = false;
  }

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
    final int[] turned = new int[1];
    final int[] last = {player.angle};
    Emulator.view.keyPressed(key);
    try {
      Emulator.waitFor("a turn", 5000, new Callable() {
        public Object call() {
          int d = player.angle - last[0];
          last[0] = player.angle;
          turned[0] += d > 180 << 10 ? d - (360 << 10) : d < -180 << 10 ? d + (360 << 10) : d;
          return Boolean.valueOf(Math.abs(turned[0]) > 60 << 10);
        }
      });
    } finally {
      Emulator.view.keyReleased(key);
    }
    return turned[0] > 0 ? 1 : -1;
  }

  @Test
  public void a_upRaisesTheTopSpeedAndDownReverses() throws Exception {
    // With no key the car runs up to its cruise speed; UP (2) lets it go faster.
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Emulator.waitFor("above cruise speed", 5000, speedAbove(player.accelRate));
    } finally {
      Emulator.view.keyReleased(Emulator.UP);
    }
    Emulator.waitFor("back to cruise speed", 3000, speedBelow(player.accelRate + 1));
    Emulator.view.keyPressed('8');
    try {
      Emulator.waitFor("reversing", 5000, speedBelow(-(20 << 10)));
    } finally {
      Emulator.view.keyReleased('8');
    }
  }

  @Test
  public void b_leftAndRightSteerAndSlidingLeavesSkidMarks() throws Exception {
    Emulator.waitFor("speed", 5000, speedAbove(100 << 10));
    assertEquals("LEFT turns anticlockwise", -1, turn(Emulator.LEFT));
    boolean[] marks = (boolean[]) Emulator.field(Emulator.field(player, "leftTrail"), "active");
    boolean slid = false;
    for (int i = 0; i < marks.length; i++) {
      slid |= marks[i];
    }
    assertTrue("skid marks", slid);
    assertEquals("RIGHT turns clockwise", 1, turn('6'));
  }

  @Test
  public void c_wallsHoldTheCarInTheArenaAndHitsDamageIt() throws Exception {
    final int width = world.track.pixelWidth << 10;
    final int height = world.track.pixelHeight << 10;
    final boolean[] outside = new boolean[1];
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Emulator.waitFor("a wall", 10000, new Callable() {
        public Object call() {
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
  }

  @Test
  public void d_aPickUpSpawnsAndTheCarTakesIt() throws Exception {
    final Level track = world.track;
    final boolean[] before = new boolean[6];
    for (int i = 0; i < 6; i++) {
      before[i] = track.getTowerType(i) != -1;
    }
    // A pick-up appears every 14 s: the wait is cut short.
    Race.locked(new Runnable() {
      public void run() {
        try {
          Emulator.setField(track, "spawnTimer", Integer.valueOf(14000));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    final int[] slot = {-1};
    Emulator.waitFor("a pick-up", 3000, new Callable() {
      public Object call() {
        for (int i = 0; i < 6; i++) {
          if (!before[i] && track.getTowerType(i) != -1) {
            slot[0] = i;
          }
        }
        return Boolean.valueOf(slot[0] != -1);
      }
    });
    final int type = track.getTowerType(slot[0]);
    Race.moveTo(player, track.getTowerX(slot[0]), track.getTowerY(slot[0]));
    Emulator.waitFor("taken", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(track.getTowerType(slot[0]) == -1);
      }
    });
    assertTrue("the player has it", ((Boolean) Emulator.field(player, "flashing")).booleanValue());
    assertEquals("its kind", type, ((Integer) Emulator.field(player, "flashIndex")).intValue());
  }

  @Test
  public void e_engineStallsAtHalfDamageOfAFrontZoneAndRestartsWithFive() throws Exception {
    final int[] max = (int[]) Emulator.field(player, "energyMax");
    // What a hit does: zone 1 (front left) reaches damage level 2 (set again should another
    // hit in the same step report its own zone first).
    final Runnable hit = new Runnable() {
      public void run() {
        player.energy[1] = max[1] / 2;
        player.changedIndex = 1;
      }
    };
    Emulator.waitFor("stall", 3000, new Callable() {
      public Object call() throws Exception {
        if (!world.boosting) {
          Race.locked(hit);
        }
        return Boolean.valueOf(world.boosting);
      }
    });
    // Stalled, the car brakes and the keys are not read.
    Emulator.view.keyPressed(Emulator.UP);
    try {
      Thread.sleep(200);
      assertTrue("braking", ((Boolean) Emulator.field(player, "braking")).booleanValue());
      assertFalse("UP not read", ((Boolean) Emulator.field(player, "steering")).booleanValue());
    } finally {
      Emulator.view.keyReleased(Emulator.UP);
    }
    int presses = 0;
    while (world.boosting && presses < 5) {
      Emulator.press('5');
      presses++;
    }
    assertFalse("restarted", world.boosting);
    assertTrue("three to five presses", presses >= 3);
    Emulator.waitFor("moving again", 5000, speedAbove(20 << 10));
  }

  @Test
  public void f_cheat456TogglesGodMode() throws Exception {
    Game.paused = true;
    Race.type("456");
    assertTrue(Input.cheatEnabled);
    Race.locked(new Runnable() {
      public void run() {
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
    int car = 1;
    while (world.cars[car].eaten) {
      car++;
    }
    final Vehicle opponent = world.cars[car];
    final int left = world.playerRank;
    final int[] max = (int[]) Emulator.field(opponent, "energyMax");
    Race.locked(new Runnable() {
      public void run() {
        opponent.energy[0] = max[0] - 1;
      }
    });
    Emulator.waitFor("wrecked", 20000, new Callable() {
      public Object call() {
        return Boolean.valueOf(opponent.eaten);
      }
    });
    Emulator.waitFor("one opponent fewer", 3000, new Callable() {
      public Object call() {
        return Boolean.valueOf(world.playerRank == left - 1);
      }
    });
  }

  @Test
  public void h_pauseMenuStopsTheRaceUntilResume() throws Exception {
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_MENU, 3000);
    assertEquals("main page", OptionsTag.HUD, Race.pausePage());
    int clock = Race.clock();
    int x = player.centerX();
    int y = player.centerY();
    Thread.sleep(300);
    assertEquals("clock held", clock, Race.clock());
    assertEquals("car held", x, player.centerX());
    assertEquals("car held", y, player.centerY());
    Race.choose(Emulator.field(world, "menu"), OptionsTag.ACTION_BACK);
    Race.waitForState(Input.STATE_RUNNING, 3000);
    final int held = clock;
    Emulator.waitFor("the clock runs again", 3000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(Race.clock() > held);
      }
    });
  }

  @Test
  public void i_pauseMenuTurnsTheSoundOnAndOff() throws Exception {
    Object pause = Emulator.field(world, "menu");
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_MENU, 3000);
    Race.choose(pause, OptionsTag.RESTORE_PURCHASES);
    assertEquals("sound page", OptionsTag.RESTORE_PURCHASES, Race.pausePage());
    while (Race.selectedTag(pause) != OptionsTag.ACTION_TOGGLE_SOUND) {
      Emulator.press(Emulator.DOWN);
    }
    boolean on = Game.hud.effectsEnabled;
    Emulator.press(on ? Emulator.LEFT : Emulator.RIGHT);
    assertEquals(!on, Game.hud.effectsEnabled);
    Emulator.press(on ? Emulator.RIGHT : Emulator.LEFT);
    assertEquals(on, Game.hud.effectsEnabled);
    Emulator.press(Emulator.BACK);
    assertEquals("main page", OptionsTag.HUD, Race.pausePage());
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_RUNNING, 3000);
  }

  @Test
  public void j_aFullFrontZoneWrecksThePlayerAtItsNextHitAndLosesTheDerby() throws Exception {
    final int[] max = (int[]) Emulator.field(player, "energyMax");
    Race.locked(new Runnable() {
      public void run() {
        player.energy[4] = max[4];
      }
    });
    assertEquals(4, player.getEnergyLevel(4));
    Race.waitForOver();
    assertTrue("wrecked", player.eaten);
    assertFalse("lost", world.lastLap);
  }

  @Test
  public void z_exitInThePauseMenuQuitsTheGame() throws Exception {
    Object pause = Emulator.field(world, "menu");
    Emulator.press(Emulator.BACK);
    Race.waitForState(Input.STATE_MENU, 3000);
    Race.choose(pause, OptionsTag.WEBSITE);
    assertEquals("exit page", OptionsTag.WEBSITE, Race.pausePage());
    Emulator.press(Emulator.UP);
    Race.choose(pause, OptionsTag.ACTION_WEBSITE);
    final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    Emulator.waitFor("quit", 3000, new Callable() {
      public Object call() throws Exception {
        return destroyed.get(Framework.midlet);
      }
    });
  }
}
