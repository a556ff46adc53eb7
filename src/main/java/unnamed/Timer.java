package unnamed;

/**
 * Pausable stopwatch in milliseconds. stop() pauses and keeps the time; setElapsed sets it.
 */
public final class Timer {
  public boolean running;
  // Time counted up to startTime; while running, the time since startTime is added.
  private long elapsedMs;
  private long startTime;

  public void start() {
    // Starting again while running keeps the original start time.
    if (!running) {
      startTime = Game.currentTimeMillis();
      running = true;
    }
  }

  public void stop() {
    if (running) {
      elapsedMs += Game.currentTimeMillis() - startTime;
      running = false;
    }
  }

  public void setElapsed(long ms) {
    elapsedMs = ms;
    // Restarts the running span from now, so time before the set is not counted twice.
    startTime = Game.currentTimeMillis();
  }

  public int elapsed() {
    // The int cast holds up to about 24 days.
    return (int)(running ? elapsedMs + Game.currentTimeMillis() - startTime : elapsedMs);
  }
}
