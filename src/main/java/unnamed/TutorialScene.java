/*
 * step() performs one slice of the current mode per call, chosen by phase, while index walks the
 * current table and completed sums the slices of finished phases. render() turns those counters
 * into a bar scaled by sliceCount, which reset() sets per mode. Mode 0 ends by queuing an intro
 * notice chain whose last callback is a new scene in mode 1, and mode 1 in trial mode turns itself
 * into mode 2 in place. During mode 2 a soft key switches the same scene to mode 3.
 */
package unnamed;

/**
 * Loads and unloads resources in small slices, one per step() call, and draws a progress bar; mode
 * 0 and 1 chain into each other, mode 2 ends on the race screen and mode 3 on the menu screen.
 */
public final class TutorialScene implements Scene {
  // Each entry is {first image id, count}.
  private static final int[][] playerPaletteImages = {
      {0, 1}, {1, 4}, {5, 4}, {9, 4}, {13, 4},
      {17, 4}, {21, 4}, {25, 4}, {29, 4}
  };
  private static final int[][] bootImages = {
      {564, 3}, {704, 3}
  };
  /**
   * Loaded for the menu, unloaded before a race in mode 2 and reloaded in mode 3.
   */
  private static final int[][] menuImages = {
      {537, 26}
  };
  /**
   * Used when isReady() is false; altTrackImages takes its place when it is true.
   */
  private static final int[][] trackImages = {
      {145, 2}, {147, 2}, {149, 2}, {151, 2}
  };
  private static final int[][] altTrackImages = {
      {293, 2}, {295, 2}
  };
  /**
   * Loaded at the end of mode 2 and unloaded first in mode 3; 27 entries.
   */
  private static final int[][] raceImages = {
      {33, 16}, {65, 16}, {81, 16}, {49, 16}, {97, 16}, {113, 16}, {129, 16},
      {490, 38}, {629, 5}, {635, 3}, {639, 3}, {608, 3}, {612, 4},
      {572, 11}, {584, 4}, {527, 1}, {410, 78}, {617, 5}, {623, 5},
      {603, 4}, {652, 14}, {643, 8}, {568, 3}, {695, 8}, {707, 1},
      {594, 8}, {590, 3}
  };

  /**
   * Position within the current table, or the count of cache entries or icon colours done.
   */
  private int index;
  private int phase;
  /**
   * Slices from finished phases, added to the bar.
   */
  private int completed;
  private int mode = -1;
  /**
   * Starts at 1 so render() never divides by zero before reset() sets the real count.
   */
  private int sliceCount = 1;

  private boolean isStartupMode() {
    if (mode == 0 || mode == 1)
      return true;
    return false;
  }

  public TutorialScene(int mode) {
    this.mode = mode;
  }

  private static boolean isReady() {
    // Chooses which track image table modes 2 and 3 use, from the menu's selected track.
    if (Level.tileKind(Game.menuScreen.trackId) == 0)
      return true;
    return false;
  }

  public final void reset() {
    index = 0;
    phase = 0;
    completed = 0;
    updateSoftLabels();
    switch (mode) {
      case 0:
        // Two boot entries plus 5 gives 7.
        sliceCount = bootImages.length + 5;
        break;
      case 1:
        // Nine palette entries plus 8 gives 17, or 18 outside trial mode.
        sliceCount = playerPaletteImages.length + 8;
        if (!Game.isTrialMode())
          sliceCount += menuImages.length;
        break;
      // Totals 1 + 27 + 21 + 2 = 51 when isReady() is true, or 53 with the four-entry track table.
      case 2:
      case 3:
        // The 21 matches the 21 cache indexes walked in phase 2; the track table is picked the same
        // way step() picks it.
        sliceCount = menuImages.length + raceImages.length + 21 + (isReady() ? altTrackImages.length : trackImages.length);
        break;
    }
  }

  private void updateSoftLabels() {
    if (isStartupMode()) {
      // Only mode 2, which a key press can cancel, shows soft label 21.
      Game.setSoftLabels(-1, -1);
    } else if (mode == 2) {
      Game.setSoftLabels(21, -1);
    } else {
      Game.setSoftLabels(-1, -1);
    }
  }

  public final void dispose() {
    MenuScreen.repaintRequested = false;
  }

  public final void onPause() {
  }

  /**
   * Advances one slice per call; timestamp and delta are not used.
   */
  public final void step(int timestamp, int delta) {
    // Refreshed every slice, since the mode can change within the scene.
    updateSoftLabels();
    boolean ready;
    switch (mode) {
      case 0:
        switch (phase) {
          case 0:
            Canvas.loadFont(5, -1);
            Canvas.loadFont(5, -1);
            Canvas.loadFont(4, 365);
            Canvas.loadFont(3, 361);
            ++phase;
            break;
          case 1:
            Canvas.unloadFont(5);
            Canvas.unloadFont(5);
            Canvas.unloadFont(4);
            Canvas.unloadFont(3);
            ++phase;
            break;
          case 2:
            loadImages(bootImages[index]);
            ++index;
            if (index == bootImages.length) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 3:
            Canvas.preloadImage(546);
            Canvas.preloadImage(544);
            // Cache entry 19 loaded here is the one mode 3 leaves loaded.
            Cache.load(19);
            ++phase;
            break;
          case 4:
            Canvas.preloadImage(529);
            Canvas.preloadImage(534);
            ++phase;
            break;
          case 5:
            // Slot 3 is prefetched; the notice built next carries 3 as its music id.
            MediaManager.prefetch(3);
            // Phase is not advanced here; the notice chain ends in a new TutorialScene(1).
            Game.introNotice = new Notice(new Animation(186, 529), 0).setMusicId(3).setBackColor(0).setCallback(new Notice(534).setBackColor(0).setDuration(2000).setCallback(new TutorialScene(1)));
            Game.setNextScreen(Game.introNotice);
            break;
        }
        break;
      case 1:
        switch (phase) {
          case 0:
            // Frees the two notice images preloaded in mode 0's phase 4.
            Canvas.unloadImage(529);
            Canvas.unloadImage(534);
            ++phase;
            break;
          case 1:
            // Palette 0 is passed explicitly, where other loads pass -1.
            loadImages(playerPaletteImages[index], 0);
            ++index;
            if (index == playerPaletteImages.length) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 2:
            // Five colour variants of image 535, one per step, from MenuScreen.iconColors[0] to
            // [4].
            Canvas.preloadImage(535, MenuScreen.iconColors[index]);
            ++index;
            if (index == 5) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 3:
            // Trial mode skips the menu: the scene becomes mode 2 in place, and reset() restarts
            // the counters and sliceCount.
            if (Game.isTrialMode()) {
              dispose();
              mode = 2;
              reset();
            } else {
              loadImages(menuImages[index]);
              ++index;
              if (index == menuImages.length) {
                Game.setNextScreen(Game.menuScreen);
              }
            }
            break;
        }
        break;
      case 2:
        switch (phase) {
          case 0:
            unloadImages(menuImages[index]);
            ++index;
            if (index == menuImages.length) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 1:
            ready = isReady();
            loadImages(ready ? altTrackImages[index] : trackImages[index]);
            ++index;
            if (index == (ready ? altTrackImages.length : trackImages.length)) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 2:
            // Walks cache entries 0 to 20, one per step.
            Cache.load(index);
            ++index;
            if (index == 21) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 3:
            loadImages(raceImages[index]);
            ++index;
            if (index == raceImages.length) {
              // The race is configured from the menu's selections before it becomes the next
              // screen.
              Game.race.configure(Game.menuScreen.trackType, Game.menuScreen.gameMode, Game.menuScreen.trackId, Game.menuScreen.carCount);
              Game.setNextScreen(Game.race);
            }
            break;
        }
        break;
      case 3:
        switch (phase) {
          case 0:
            unloadImages(raceImages[index]);
            ++index;
            if (index == raceImages.length) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 1:
            ready = isReady();
            unloadImages(ready ? altTrackImages[index] : trackImages[index]);
            ++index;
            if (index == (ready ? altTrackImages.length : trackImages.length)) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 2:
            // Entry 19 stays loaded, matching the one mode 0 loads at startup.
            if (index != 19) {
              Cache.unload(index);
            }
            ++index;
            if (index == 21) {
              completed += index;
              index = 0;
              ++phase;
            }
            break;
          case 3:
            loadImages(menuImages[index]);
            ++index;
            if (index == menuImages.length) {
              // Collects what the unloads freed before returning to the menu.
              System.gc();
              Game.setNextScreen(Game.menuScreen);
            }
            break;
        }
    }
  }

  private static void loadImages(int[] range, int palette) {
    // For example {537, 26} preloads ids 537 to 562.
    for (int i = 0; i < range[1]; ++i) {
      Canvas.preloadImage(range[0] + i, palette);
    }
  }

  private final void loadImages(int[] range) {
    loadImages(range, -1);
  }

  private static void unloadImages(int[] range) {
    for (int i = 0; i < range[1]; ++i) {
      Canvas.unloadImage(range[0] + i);
    }
    // Collects once per table entry, after its images are dropped.
    System.gc();
  }

  public final void render(Canvas canvas) {
    canvas.style = 1;
    canvas.color = 0;
    canvas.fillRect(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
    int total;
    switch (mode) {
      case 0:
        // Mode 0 counts its phases plus the boot index directly; mode 1 adds phase to completed
        // and index.
        total = index + phase;
        break;
      case 1:
        total = completed + index + phase;
        break;
      default:
        total = completed + index;
    }
    // Progress bar centred horizontally with a quarter-width margin on each side.
    int screenWidth = Screen.getScreenWidth();
    // On a 240 by 320 screen: margin 60, barY 160, barH 20, barWidth 120.
    int margin = screenWidth >> 2;
    int barY = Screen.getScreenHeight() >> 1;
    int barH = barY >> 3;
    int barWidth = screenWidth - margin - margin;
    canvas.color = 7631491;
    canvas.style = 2;
    canvas.fillRect(margin, barY, barWidth, barH);
    canvas.style = 1;
    // The inner fill is 4 narrower than the frame; with those numbers, 26 of 51 slices fill 26 *
    // 116 / 51 = 59 pixels.
    canvas.fillRect(margin + 2, barY + 2, total * (barWidth - 2 - 2) / sliceCount, barH - 2 - 2);
  }

  public final void onKey(int key) {
    switch (key) {
      case -11:
      case -7:
        if (isStartupMode())
          return;
        // Only the load toward a race can be cancelled; mode 3 ignores the key.
        if (mode == 2) {
          // The menu is asked to rebuild, then the scene restarts in mode 3 with fresh counters.
          Game.menuScreen.requestRebuild();
          dispose();
          mode = 3;
          reset();
        }
          break;
    }
  }

  public final void onKeyRelease(int keyCode) {
  }
}
