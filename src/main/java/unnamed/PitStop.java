package unnamed;

/**
 * AI driver of one opponent car. Input re-plans it every 2 s (update) and asks it each tick for a
 * Vehicle.setControlCode word (nextControl). In a race it steers at its next checkpoint and leaves
 * the throttle flag to Input.updateTraffic; in a derby it rams a victim at full throttle. A car
 * held against a wall backs off for a while.
 */
public final class PitStop {
  private final int car;
  private final int carCount;
  private final Input world;
  /** Car this one rams in a derby, -1 before the first plan. */
  private int victim = -1;
  private long planTime;
  /** Last time the car was against a wall. */
  private long touchTime;
  /** Start of the current stuck spell, 0 when not stuck, and where the car was then. */
  private long stuckSince;
  private int stuckX;
  private int stuckY;
  /** The car reverses until this time. */
  private long reverseUntil;

  public PitStop(int car, int carCount, Input world) {
    this.car = car;
    this.carCount = carCount;
    this.world = world;
  }

  /**
   * Re-plans; in a derby picks a victim that is not wrecked: the player on a coin toss, else the
   * first car from a random start that is neither this one nor wrecked (which may be the player).
   */
  public final void update() {
    planTime = Game.currentTimeMillis();
    // In a race the target is the checkpoint, so there is no victim to pick.
    if (world.playMode == 1) {
      return;
    }

    Vehicle[] cars = world.cars;
    // Stays -1 when every other car is wrecked, and nextControl then brakes.
    victim = -1;
    // The player is taken on half the plans while it is not wrecked.
    if (!cars[0].wrecked && (RandomUtil.nextInt() & 1) == 0) {
      victim = 0;
      return;
    }

    // >>> 1 keeps the draw non-negative.
    int start = (RandomUtil.nextInt() >>> 1) % carCount;
    // Visits each car once, wrapping from start.
    for (int i = 0; i < carCount; ++i) {
      int other = (start + i) % carCount;
      if (other != car && !cars[other].wrecked) {
        victim = other;
        return;
      }
    }
  }

  /** Ms until the next re-plan (Input re-plans every 2000 ms). */
  public final int remainingTime() {
    // For example, re-planned 1500 ms ago gives 500. Past 2000 ms it gives 0, never a negative
    // value.
    long left = 2000L - (Game.currentTimeMillis() - planTime);
    return left > 0L ? (int) left : 0;
  }

  /**
   * Low byte 1 brake, 2 reverse, 3 drive keeping the throttle flag, 4 full throttle; plus 256
   * left (angle decreasing), 512 right, 1024 straight.
   */
  public final int nextControl() {
    Vehicle me = world.cars[car];
    if (me.wrecked || world.isLapDone(car)) {
      // A wrecked or finished car brakes and goes straight.
      return 1 | 1024;
    }

    int targetX;
    int targetY;
    int drive;
    if (world.playMode == 1) {
      targetX = world.getCheckpointX(world.checkpoints[car]);
      targetY = world.getCheckpointY(world.checkpoints[car]);
      drive = 3;
    } else {
      if (victim < 0 || world.cars[victim].wrecked) {
        // Re-plans early when there is no victim yet or the victim is wrecked.
        update();
      }
      if (victim < 0) {
        return 1 | 1024;
      }
      targetX = world.cars[victim].centerX();
      targetY = world.cars[victim].centerY();
      drive = 4;
    }

    // Stuck: against a wall within the last 500 ms and less than 12 px from where that began
    // for 600 ms (a wedged car keeps its speed, so the speed field tells nothing). Then it
    // reverses for 900 ms.
    long now = Game.currentTimeMillis();
    if (me.touching) {
      touchTime = now;
    }
    if (now < reverseUntil) {
      drive = 2;
    } else if (now - touchTime < 500L) {
      if (stuckSince == 0L
          || MathUtil.abs(me.centerX() - stuckX) + MathUtil.abs(me.centerY() - stuckY) > 12 << 10) {
        stuckSince = now;
        stuckX = me.centerX();
        stuckY = me.centerY();
      } else if (now - stuckSince > 600L) {
        reverseUntil = now + 900L;
        // Cleared so that a new stuck spell starts fresh after reversing.
        stuckSince = 0L;
        drive = 2;
      }
    } else {
      // Once 500 ms pass without touching a wall, any stuck spell is forgotten.
      stuckSince = 0L;
    }

    // Angles are degrees << 10, x right and y down, so a growing angle turns clockwise on screen.
    int error = MathUtil.atan2(targetY - me.centerY(), targetX - me.centerX()) - me.angle;
    // Brings the error into -180..180 degrees so the car turns the short way. For example, target
    // 350 and heading 10 give 340, which becomes -20, a left turn.
    if (error > 180 << 10) {
      error -= 360 << 10;
    } else if (error < -180 << 10) {
      error += 360 << 10;
    }

    if (drive == 2) {
      // Backing out turns away from the target: turning toward it is what keeps a wedged car's
      // corner in the wall (the turn acts the same way in reverse).
      return error > 0 ? 2 | 256 : 2 | 512;
    }
    // Errors within 10 degrees drive straight, which keeps the car from weaving.
    if (error > 10 << 10) {
      return drive | 512;
    }
    if (error < -10 << 10) {
      return drive | 256;
    }
    return drive | 1024;
  }
}
