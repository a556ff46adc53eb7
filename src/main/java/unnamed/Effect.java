package unnamed;

/**
 * One playing instance of an animation set: a sequence of it, its time, one-shot or looping.
 */
public final class Effect {
  public boolean running;
  private final Animation animation;
  private final int seq;
  private boolean loop;
  private int transform;
  private int time;

  public Effect(int set) {
    this(set, 0);
  }

  public Effect(int set, int seq) {
    // The first effect of a set loads it through Cache.
    this.animation = Cache.get(set);
    this.seq = seq;
  }

  public void start(boolean loop) {
    start(loop, 0);
  }

  /**
   * Plays from time 0; transform (orientation 0..7) is passed to the animation.
   */
  public void start(boolean loop, int transform) {
    this.loop = loop;
    this.transform = transform;
    this.time = 0;
    this.running = true;
  }

  /**
   * At the end a loop wraps; a one-shot stops, and draw shows it no more.
   */
  public void update(int dt) {
    if (!running) {
      return;
    }
    time += dt;
    int total = animation.duration(seq);
    if (time >= total) {
      // A loop keeps the overshoot, so total 300 and time 350 become 50. A zero-length loop stops
      // like a one-shot, which also avoids % 0.
      if (loop && total > 0) {
        time %= total;
      } else {
        running = false;
      }
    }
  }

  public void draw(Canvas c, int x, int y) {
    if (running) {
      animation.draw(c, seq, time, x, y, transform);
    }
  }

  public void drawIdle(Canvas c, int x, int y) {
    // Shows frame 0 whether or not the effect is running.
    animation.draw(c, seq, 0, x, y, transform);
  }

  public void reset() {
    running = false;
    time = 0;
  }
}
