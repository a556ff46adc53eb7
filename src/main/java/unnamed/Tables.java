package unnamed;

/**
 * Static tables filled by initLevelData. Every field here is program-wide state shared by all
 * callers.
 */
public final class Tables {
  public static int currentLevel;
  public static int tileCountX;
  public static int tileCountY;
  public static int[] textureBudgets;
  public static int[] smallBlockSizes;
  public static int[] mediumBlockSizes;
  public static int[] poolBlockSizes;
  public static int[] largeBlockSizes;
  public static int[] maxHeapSizes;
  public static int[] streamBufferSizes;
  public static int[] thresholdScores;
  public static int[] cacheCapacities;
  public static int[] reserveSizes;
  public static int[] slotSizes;
  public static int[] chunkSizes;
  public static int[] indexSizes;
  public static int[] rowWeights;
  public static int[] stepLimits;
  public static int[] timerDurations;
  public static int[] meshBudgets;
  public static int[] soundBudgets;
  public static int[] waveDelays;
  public static int[] waveSpawnCounts;
  public static int totalMemory;
  public static int maxMemory;
  public static int reserveAmount;
  public static int[][] levelSettings;
  public static int maxWaves;
  public static int baseSpeed;
  public static int[] speedLevels;
  // Stays 0; at 2 Level draws the checkpoint overlay.
  public static int mode;

  /**
   * Three labels, one for each of the three groups in slotGroups.
   */
  public static final String[] prizeLabels = {"$500", "$250", "$100"};
  /**
   * Across the groups, each index from 0 to 13 appears exactly once. That is one per entry of
   * unitCosts.
   */
  public static final int[][] slotGroups = {
    {0,1,3,5,7}, {9,2,4,6,8}, {10,11,12,13}
  };
  public static final int[] unitCosts = {
    300, 600, 400, 500, 500, 700, 600,
    100, 100, 300, 200, 600, 1400, 2800
  };

  /**
   * Must run before anything reads these arrays. In trial mode, currentLevel, the memory totals
   * and the eight-entry size arrays are not assigned. They keep whatever they held before, which
   * is null or zero on a first call.
   */
  public static void initLevelData() {
    baseSpeed = 70;
    speedLevels = new int[] {200, 210, 240, 250, 270, 280, 300};

    tileCountX = 8;
    tileCountY = 8;

    if (!Game.isTrialMode()) {
      currentLevel = 0;
      totalMemory = 0x19000;
      maxMemory = 0x19000;

      // Each array in this block has eight entries, so keep their lengths equal when editing.
      smallBlockSizes = new int[] {0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000};
      textureBudgets = new int[] {0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000};
      mediumBlockSizes = new int[] {0x2A800, 0x2A800, 0x2A800, 0x2D000, 0x2D000, 0x2D000, 0x2E400, 0x2E400};
      streamBufferSizes = new int[] {0x25800, 0x24400, 0x25800, 0x26C00, 0x26C00, 0x28000, 0x28000, 0x28000};
      chunkSizes = new int[] {0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800};
      meshBudgets = new int[] {0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400};
      timerDurations = new int[] {0x26C, 0x26C, 0x27A, 0x26C, 0x27A, 0x27A, 0x26C, 0x27A};
      soundBudgets = new int[] {0x600, 0x600, 0x600, 0x600, 0x600, 0x600, 0x600, 0x600};
      reserveSizes = new int[] {0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000};
      poolBlockSizes = new int[] {0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000};
      slotSizes = new int[] {0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800};
      cacheCapacities = new int[] {0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000};
      thresholdScores = new int[] {0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33};
      maxHeapSizes = new int[] {0x7D000, 0x7D000, 0x7D000, 0x7D000, 0x3E800, 0x3E800, 0x3E800, 0x3E800};
      indexSizes = new int[] {0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800};
      rowWeights = new int[] {0x133, 0x133, 0x133, 0x133, 0x133, 0x133, 0x133, 0x133};
      stepLimits = new int[] {0x366, 0x366, 0x366, 0x366, 0x366, 0x366, 0x366, 0x366};
      largeBlockSizes = new int[] {0x37000, 0x34800, 0x37000, 0x39800, 0x38400, 0x3AC00, 0x3C000, 0x3D400};
    }

    // Both wave arrays have ten entries while maxWaves is 5.
    waveDelays = new int[] {5, 4, 3, 2, 1, 0, 0, 0, 0, 0};
    waveSpawnCounts = new int[] {0x14, 0x0F, 0x0B, 0x08, 0x06, 5, 4, 3, 0, 0};
    // angles are fixed-point degrees (degrees << 10)
    // In each levelSettings row after the first two, the second and third values are the cosine
    // and sine of the first, scaled by 1024. For example, {0x16800, 0, 1024} is 90 degrees and
    // {0x12000, cos, sin} is 72 degrees. Only whole degrees are resolved, because sin drops the
    // fraction. The first two rows have just three entries.
    levelSettings = new int[][] {
      {0, 0, 0}, {-1, -1, -1},
      {0x43800, 0, -1024, 0x200, 0}, {0, 1024, 0, 1024, 0x200},
      {0x16800, 0, 1024, 0x200, 0x400}, {0x2D000, -1024, 0, 0, 0x200},
      {0x12000, MathUtil.cos(0x12000), MathUtil.sin(0x12000), 0x200, 0x352},
      {0x12000, MathUtil.cos(0x12000), MathUtil.sin(0x12000), 0x200, 0x1FE},
      {0x12000, MathUtil.cos(0x12000), MathUtil.sin(0x12000), 0x200, 0xAA},
      {0x1B000, MathUtil.cos(0x1B000), MathUtil.sin(0x1B000), 0x200, 0xAA},
      {0x1B000, MathUtil.cos(0x1B000), MathUtil.sin(0x1B000), 0x200, 0x1FE},
      {0x1B000, MathUtil.cos(0x1B000), MathUtil.sin(0x1B000), 0x200, 0x352},
      {0x48000, MathUtil.cos(0x48000), MathUtil.sin(0x48000), 0x200, 0xAA},
      {0x48000, MathUtil.cos(0x48000), MathUtil.sin(0x48000), 0x200, 0x1FE},
      {0x48000, MathUtil.cos(0x48000), MathUtil.sin(0x48000), 0x200, 0x352},
      {0x3F000, MathUtil.cos(0x3F000), MathUtil.sin(0x3F000), 0x200, 0x352},
      {0x3F000, MathUtil.cos(0x3F000), MathUtil.sin(0x3F000), 0x200, 0x1FE},
      {0x3F000, MathUtil.cos(0x3F000), MathUtil.sin(0x3F000), 0x200, 0xAA},
      {0x10000, MathUtil.cos(0x10000), MathUtil.sin(0x10000), 0x200, 0x300},
      {0x10000, MathUtil.cos(0x10000), MathUtil.sin(0x10000), 0x200, 0x100},
      {0x1D000, MathUtil.cos(0x1D000), MathUtil.sin(0x1D000), 0x200, 0x100},
      {0x1D000, MathUtil.cos(0x1D000), MathUtil.sin(0x1D000), 0x200, 0x300},
      {0x4A400, MathUtil.cos(0x4A400), MathUtil.sin(0x4A400), 0x200, 0x100},
      {0x4A400, MathUtil.cos(0x4A400), MathUtil.sin(0x4A400), 0x200, 0x300},
      {0x3D000, MathUtil.cos(0x3D000), MathUtil.sin(0x3D000), 0x200, 0x300},
      {0x3D000, MathUtil.cos(0x3D000), MathUtil.sin(0x3D000), 0x200, 0x100},
      {0xB400, MathUtil.cos(0xB400), MathUtil.sin(0xB400), 0x200, 0x200},
      {0x21C00, MathUtil.cos(0x21C00), MathUtil.sin(0x21C00), 0x200, 0x200},
      {0x38400, MathUtil.cos(0x38400), MathUtil.sin(0x38400), 0x200, 0x200},
      {0x4EC00, MathUtil.cos(0x4EC00), MathUtil.sin(0x4EC00), 0x200, 0x200}
    };
    maxWaves = 5;
  }
}
