package unnamed;

/**
 * Skid marks of one wheel: the last 24 positions (fixed-point world coordinates, <<10), with
 * consecutive sliding positions joined by dark grey lines.
 */
public final class Trail {
  private static final int SIZE = 24;
  private final int[] xs = new int[SIZE];
  private final int[] ys = new int[SIZE];
  private final boolean[] active = new boolean[SIZE];
  // Next slot to write, and how many slots hold points.
  private int head;
  private int count;

  public void update(int x, int y, boolean active) {
    xs[head] = x;
    ys[head] = y;
    this.active[head] = active;
    // After 24 updates the oldest point is overwritten.
    head = (head + 1) % SIZE;
    if (count < SIZE) {
      ++count;
    }
  }

  public void draw(Canvas c, int camX, int camY) {
    int saved = c.strokeColor;
    c.strokeColor = 0x404040;
    // Oldest point first; each pair of neighbours is joined when both were sliding.
    int prev = (head - count + SIZE) % SIZE;
    for (int i = 1; i < count; i++) {
      int cur = (prev + 1) % SIZE;
      if (active[prev] && active[cur]) {
        // - binds tighter than >>, so the camera is subtracted before the shift to pixels.
        c.drawLine(xs[prev] - camX >> 10, ys[prev] - camY >> 10, xs[cur] - camX >> 10, ys[cur] - camY >> 10);
      }
      prev = cur;
    }
    // Restored so later lines keep their colour.
    c.strokeColor = saved;
  }
}
