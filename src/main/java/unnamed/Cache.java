package unnamed;

/**
 * Holds the animation sets 0..20 (data resources 100..120), loaded on demand.
 */
public final class Cache {
  private static final Animation[] sets = new Animation[21];

  public Cache(int unused) {}

  public static void load(int set) {
    // Set n is data resource 100 + n, with image numbers counted from id 0.
    sets[set] = new Animation(100 + set, 0);
  }

  public static void unload(int set) {
    sets[set] = null;
  }

  public static Animation get(int set) {
    // After unload, the next get reads the resource again.
    if (sets[set] == null) {
      load(set);
    }
    return sets[set];
  }
}
