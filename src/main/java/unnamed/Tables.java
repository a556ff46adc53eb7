/*
 * Static game data, most of it filled by initLevelData: eight-entry per-model arrays, energy
 * values, two points tables, and levelSettings rows holding an angle, its cosine and sine, and two
 * more values. initLevelData must run before anything reads the mutable fields. Outside trial mode
 * it also rebuilds the per-model arrays and both speed limits, while every other assignment runs
 * on each call.
 */
package unnamed;

public final class Tables {
  public static int currentLevel;
  /**
   * modelCount and maxCars are both set to 8 on every call, the length of each per-model array.
   */
  public static int modelCount;
  public static int maxCars;
  public static int[] carWidths;
  public static int[] carHeights;
  public static int[] accelerations;
  public static int[] turnRates;
  public static int[] boostSpeeds;
  public static int[] inertias;
  public static int[] cruiseSpeeds;
  public static int[] slideDrags;
  public static int[] spinDrags;
  public static int[] brakeRates;
  public static int[] reverseSpeeds;
  public static int[] lateralDrags;
  public static int[] turnLimits;
  public static int[] minTurnRadii;
  public static int[] maxTurnRadii;
  public static int[] impactSlideFactors;
  public static int[] impactSpinFactors;
  public static int[] impactSpeedFactors;
  public static int[] racePoints;
  public static int[] longRacePoints;
  public static int maxVelocity;
  public static int maxSpinSpeed;
  public static int reserveAmount;
  public static int[][] levelSettings;
  public static int maxWaves;
  public static int playerEnergy;
  public static int[] opponentEnergies;
  // Stays 0; at 2 Level draws the checkpoint overlay.
  public static int mode;

  public static final String[] prizeLabels = {"$500", "$250", "$100"};
  /**
   * Three groups of indexes that together list 0 to 13 once each, the same range that unitCosts
   * covers.
   */
  public static final int[][] slotGroups = {
    {0,1,3,5,7}, {9,2,4,6,8}, {10,11,12,13}
  };
  public static final int[] unitCosts = {
    300, 600, 400, 500, 500, 700, 600,
    100, 100, 300, 200, 600, 1400, 2800
  };

  /**
   * Must run before anything reads these arrays. In trial mode, currentLevel, the two speed limits
   * and the eight-entry per-model arrays are not assigned. They keep whatever they held before, which
   * is null or zero on a first call.
   */
  public static void initLevelData() {
    // Set on every call, trial mode included.
    playerEnergy = 70;
    opponentEnergies = new int[] {200, 210, 240, 250, 270, 280, 300};

    modelCount = 8;
    maxCars = 8;

    if (!Game.isTrialMode()) {
      currentLevel = 0;
      maxVelocity = 0x19000;
      maxSpinSpeed = 0x19000;

      // Every per-model array here has eight entries. Only accelerations, cruiseSpeeds,
      // impactSlideFactors, inertias and boostSpeeds differ between models; the rest repeat one
      // value.
      carHeights = new int[] {0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000, 0x5000};
      carWidths = new int[] {0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000, 0x9000};
      accelerations = new int[] {0x2A800, 0x2A800, 0x2A800, 0x2D000, 0x2D000, 0x2D000, 0x2E400, 0x2E400};
      // Model 1 has the lowest value here, and models 5 to 7 share the highest.
      cruiseSpeeds = new int[] {0x25800, 0x24400, 0x25800, 0x26C00, 0x26C00, 0x28000, 0x28000, 0x28000};
      lateralDrags = new int[] {0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800, 0x2F800};
      impactSpinFactors = new int[] {0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400, 0x1400};
      impactSlideFactors = new int[] {0x26C, 0x26C, 0x27A, 0x26C, 0x27A, 0x27A, 0x26C, 0x27A};
      impactSpeedFactors = new int[] {0x600, 0x600, 0x600, 0x600, 0x600, 0x600, 0x600, 0x600};
      brakeRates = new int[] {0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000, 0x64000};
      turnRates = new int[] {0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000, 0x1E000};
      reverseSpeeds = new int[] {0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800, 0x1B800};
      spinDrags = new int[] {0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000, 0x46000};
      slideDrags = new int[] {0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33};
      // Models 4 to 7 get exactly half the value of models 0 to 3.
      inertias = new int[] {0x7D000, 0x7D000, 0x7D000, 0x7D000, 0x3E800, 0x3E800, 0x3E800, 0x3E800};
      turnLimits = new int[] {0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800, 0x7800};
      minTurnRadii = new int[] {0x133, 0x133, 0x133, 0x133, 0x133, 0x133, 0x133, 0x133};
      maxTurnRadii = new int[] {0x366, 0x366, 0x366, 0x366, 0x366, 0x366, 0x366, 0x366};
      // Each boost value is above the same model's cruise value, for example 0x37000 against
      // 0x25800 for model 0.
      boostSpeeds = new int[] {0x37000, 0x34800, 0x37000, 0x39800, 0x38400, 0x3AC00, 0x3C000, 0x3D400};
    }

    // Both points arrays have ten entries while maxWaves is 5.
    racePoints = new int[] {5, 4, 3, 2, 1, 0, 0, 0, 0, 0};
    // Nonzero entries run through index 7 here, but only through index 4 in racePoints.
    longRacePoints = new int[] {0x14, 0x0F, 0x0B, 0x08, 0x06, 5, 4, 3, 0, 0};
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
    // In the levelSettings rows just built, angles of 72, 108, 288 and 252 degrees each appear
    // three times, with fifth values 0x352, 0x1FE and 0xAA in one order or the reverse. Angles of
    // 64, 116, 297 and 244 degrees appear twice, with 0x300 and 0x100. The diagonals 45, 135, 225
    // and 315 appear once each, with 0x200. maxWaves is set on every call.
    maxWaves = 5;
  }
}
