/*
 * Runs the application shell. onInit loads palettes, progress, menus, audio and the key map, then
 * queues the first scene. onTick advances time and swaps scenes. Key presses and releases go to
 * the current scene, and handle draws that scene with the soft-key labels on top. Scenes change
 * only through setNextScreen, which records a target that the next onTick installs, disposing the
 * old scene and resetting the new one. readResource serves the player palette and recolours some
 * palette resources for the resource loader, and soft-key labels are static state set by
 * setSoftLabels.
 */
package unnamed;

import portinglib.Framework;

public final class Game extends Screen {
  /**
   * Scene that currently receives ticks, keys and render calls; it stays null until the first
   * onTick installs the queued scene.
   */
  private static Scene screen;
  /**
   * Target recorded by setNextScreen; onTick installs it only when it differs from screen, so
   * several calls before one tick keep only the last.
   */
  private static Scene nextScreen;
  /**
   * Milliseconds between the last two onTick timestamps; lastFrameTime starts at 0, so the first
   * tick's delta is its whole timestamp.
   */
  private static int frameDelta;
  private static int lastFrameTime;
  private long accumulatedMs;
  private int tickCounter;
  public static boolean cheatMode;
  public static long cheatBuffer;
  public static byte[] playerPalette;
  public static final byte[][] colorSchemes = new byte[7][];
  /**
   * Each pair's first value equals the previous pair's two values added (0+18=18, 18+15=33,
   * 33+18=51), so the pairs read as back-to-back start and length spans.
   */
  public static final int[][] paletteRanges = new int[][]{{0, 18}, {18, 15}, {33, 18}, {51, 42}};
  public static long lastTickTime;
  /**
   * Height of font 4, which the soft labels use; ScoreList subtracts it from its list height.
   */
  public static int softKeyBarHeight;
  private static int leftSoftLabelId;
  private static int rightSoftLabelId;
  private static boolean softLabelsAreImages;
  private static String leftSoftLabel;
  private static String rightSoftLabel;
  public static SoundController audio;
  public static MenuScreen menuScreen;
  /**
   * Paired index by index with keyMasks: 50, 56, 52 and 54 are the characters '2', '8', '4' and
   * '6', and they share masks with -1, -2, -3 and -4 respectively, so both keys of a pair set the
   * same bit.
   */
  public static final int[] keyCodes = new int[]{50, 56, 52, 54, -1, -2, -3, -4};
  public static final long[] keyMasks = new long[]{1L, 2L, 4L, 8L, 1L, 2L, 4L, 8L};
  /**
   * Set to this instance in onInit; race is also the scene isRaceRunning compares against.
   */
  public static Screen game;
  public static Input race;
  public static Notice introNotice;

  private static final int parseIntOr(String s, int fallback) {
    // Any string Integer.parseInt rejects, such as "abc", yields fallback.
    int result = fallback;
    try {
      result = Integer.parseInt(s);
    } catch (NumberFormatException ignored) {}
    return result;
  }

  private static void applyStoredVolumes() {
    String musicVolume = Screen.getAppProperty("MusicVolume");
    if (musicVolume != null) {
      // Stored volumes are clamped to 30..100 and unparsable ones become 60: "10" gives 30, "150"
      // gives 100; a missing property leaves the current volume as it was.
      MediaManager.setMusicVolume(Math.min(100, Math.max(30, parseIntOr(musicVolume, 60))));
    }
    String soundVolume = Screen.getAppProperty("SoundVolume");
    if (soundVolume != null) {
      MediaManager.setEffectVolume(Math.min(100, Math.max(30, parseIntOr(soundVolume, 60))));
    }
  }

  public final void onInit() {
    maxEventsPerTick = Integer.MAX_VALUE;
    game = this;
    setDelayMs(3000);
    softKeyBarHeight = Canvas.fontHeight(4);
    colorSchemes[0] = Resources.loadBytes(3);
    colorSchemes[1] = Resources.loadBytes(5);
    colorSchemes[2] = Resources.loadBytes(4);
    colorSchemes[3] = Resources.loadBytes(2);
    colorSchemes[4] = Resources.loadBytes(6);
    colorSchemes[5] = Resources.loadBytes(8);
    colorSchemes[6] = Resources.loadBytes(7);
    cheatMode = false;
    Tables.initLevelData();
    // Index 0 in readResource is served from this copy rather than from colorSchemes[1] itself.
    playerPalette = new byte[colorSchemes[1].length];
    System.arraycopy(colorSchemes[1], 0, playerPalette, 0, playerPalette.length);
    Progress.init();
    // isTrialMode always returns false here, so saved progress is always loaded after
    // Progress.init.
    if (!isTrialMode()) {
      Progress.load();
    }
    menuScreen = new MenuScreen();
    race = new Input();
    MediaManager.setMinInterval(220);
    audio = new SoundController();
    setKeyMap(keyCodes, keyMasks);
    // Both ids start at -1, so no soft labels are drawn and onPress drops both soft keys until a
    // scene calls setSoftLabels.
    rightSoftLabelId = -1;
    leftSoftLabelId = -1;
    applyStoredVolumes();
    // Only queued here; the first onTick installs and resets it.
    setNextScreen(new TutorialScene(0));
  }

  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public final int onTick(int timestamp) {
    frameDelta = timestamp - lastFrameTime;
    lastFrameTime = timestamp;
    this.accumulatedMs += frameDelta;
    // tickCounter counts ticks and restarts once more than a second has accumulated; the excess
    // carries over, so 1030 ms leaves 30.
    if (this.accumulatedMs > 1000L) {
      this.tickCounter = 0;
      this.accumulatedMs -= 1000L;
    } else {
      ++this.tickCounter;
    }
    if (screen != nextScreen) {
      if (screen != null) {
        screen.dispose();
        // audio.silence runs on every switch away from a non-null scene, after that scene is
        // disposed.
        audio.silence();
      }
      screen = nextScreen;
      requestReset();
      // A newly installed scene is reset but not stepped this tick, which returns 0 instead of 40;
      // when nextScreen is null the old scene is just dropped and the tick returns 40.
      if (screen != null) {
        screen.reset();
        return 0;
      }
    }
    if (screen != null) {
      screen.step(timestamp, frameDelta);
    }
    return 40;
  }

  public final void onPress(int keyCode) {
    if (screen != null) {
      // Soft keys without a label are ignored
      if (keyCode == -7 && leftSoftLabelId < 0) {
        return;
      }
      if (keyCode == -6 && rightSoftLabelId < 0) {
        return;
      }

      screen.onKey(keyCode);
    }
  }

  public final void onRelease(int keyCode) {
    if (screen != null) {
      screen.onKeyRelease(keyCode);
    }
  }

  /**
   * Fills the rounded rectangle with style 1, then with style 2 draws it three more times inset by
   * 0, 1 and 2 pixels, each with its own strokeColor.
   */
  public static final void drawFrame(Canvas g, int x, int y, int width, int height) {
    g.style = 1;
    g.color = 7631491;
    g.fillRoundRect(x, y, width, height, 4, 4);
    g.style = 2;
    g.strokeColor = 0;
    g.fillRoundRect(x, y, width, height, 4, 4);
    g.strokeColor = 16776045;
    g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
    g.strokeColor = 16645629;
    g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
  }

  /**
   * When no race is running, paints a full-screen overlay with message 239 and returns true.
   */
  public final boolean canHandle(Canvas g) {
    boolean drawOverlay = !isRaceRunning();
    // With a null canvas only the running check is made and nothing is painted.
    if (drawOverlay && g != null) {
      g.fillRect(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
      g.color = 4194431;
      g.style = 1;
      g.fillRect(0, 0, Screen.getScreenWidth(), Screen.getScreenHeight());
      g.setFont(3);
      g.drawString(StringTable.getString(239), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 1, 17);
    }
    return drawOverlay;
  }

  /**
   * A negative label id draws nothing. Anchor 36 puts the label at the left edge and anything else
   * at the right. Image labels are drawn with no margin.
   */
  private static void drawSoftLabel(Canvas g, int labelId, String label, int anchor) {
    if (labelId >= 0) {
      int margin = softLabelsAreImages ? 0 : 4;
      int x = anchor == 36 ? margin : Screen.getScreenWidth() - margin;
      int topAnchor = 0x20;
      topAnchor |= anchor == 36 ? 4 : 8;
      if (softLabelsAreImages) {
        g.drawImage(labelId, x, Screen.getScreenHeight(), topAnchor);
      } else {
        g.drawString(label, x, Screen.getScreenHeight(), topAnchor);
      }
    }
  }

  public final void handle(Canvas g) {
    g.textColor = 0;
    if (screen != null) {
      screen.render(g);
    }

    // Soft labels are drawn after the scene renders, so they lie over it.
    g.setFont(4);
    g.fontPalette = -1;
    int anchor;
    // Link mode replaces both label texts with strings 53 and 281, yet a negative id still hides a
    // label. By default the left label gets anchor 40 and so the right edge; softKeysReversed
    // swaps the sides.
    if (Framework.linkMode) {
      anchor = Framework.softKeysReversed ? 36 : 40;
      drawSoftLabel(g, leftSoftLabelId, StringTable.getString(53), anchor);
      anchor = Framework.softKeysReversed ? 40 : 36;
      drawSoftLabel(g, rightSoftLabelId, StringTable.getString(281), anchor);
    } else {
      anchor = Framework.softKeysReversed ? 36 : 40;
      drawSoftLabel(g, leftSoftLabelId, leftSoftLabel, anchor);
      anchor = Framework.softKeysReversed ? 40 : 36;
      drawSoftLabel(g, rightSoftLabelId, rightSoftLabel, anchor);
    }

    g.fontPalette = -1;
  }

  /**
   * Index 0 serves the player palette, 211 to 215 overlay loaded colour triplets, and 361
   * recolours the buffer in place. Every other index falls through to the default loader.
   */
  public final void readResource(byte[] buffer, int offset, int length, int tag, int index) {
    byte[] data;
    switch (index) {
      case 0: {
        System.arraycopy(playerPalette, 0, buffer, offset, length);
        return;
      }
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
        // Copy RGB triplets, leaving those whose channels all have the high nibble set untouched
        data = Resources.loadBytes(index);
        // length is clamped to the resource size and consumed three bytes at a time, so it should
        // be a multiple of three. Example: 0xF3 0xFA 0xF0 is skipped, keeping the buffer's bytes,
        // while 0xF3 0x20 0xF0 is copied.
        if (length > data.length) {
          length = data.length;
        }
        int dataIndex = 0;
        while (dataIndex < length) {
          byte r = data[dataIndex++];
          byte g = data[dataIndex++];
          byte b = data[dataIndex++];
          if ((r & 240) == 240 && (g & 240) == 240 && (b & 240) == 240) {
            offset += 3;
          } else {
            buffer[offset++] = r;
            buffer[offset++] = g;
            buffer[offset++] = b;
          }
        }
        return;
      case 361: {
        // Replace triplets whose first byte has no high bit with a fixed colour
        int end = offset + length;
        // Example: a triplet whose first byte is 0x10 becomes -92, 114, 74, while one whose first
        // byte is 0x80 or above stays; length should be a multiple of three.
        while (offset < end) {
          if ((buffer[offset] & 128) == 0) {
            buffer[offset++] = -92;
            buffer[offset++] = 114;
            buffer[offset++] = 74;
          } else {
            offset += 3;
          }
        }
        return;
      }
      default:
        super.readResource(buffer, offset, length, tag, index);
    }
  }

  public final void onSuspend() {
    super.onSuspend();
    if (screen != null) {
      screen.onPause();
    }
    if (Framework.pauseTracking) {
      // The start is recorded here and onResume adds the elapsed time to pausedMillis: suspended
      // at 5000 and resumed at 7500 adds 2500.
      Framework.pauseStart = currentTimeMillis();
    }
  }

  public final void onResume() {
    super.onResume();
    if (audio != null) {
      audio.resumeMusic();
    }
    if (Framework.pauseTracking) {
      Framework.pausedMillis = (int)((long)Framework.pausedMillis + (currentTimeMillis() - Framework.pauseStart));
    }
  }

  public static void setNextScreen(Scene scene) {
    nextScreen = scene;
  }

  public static final void setSoftLabels(int leftLabelId, int rightLabelId) {
    // Text labels, never images.
    setSoftLabels(leftLabelId, rightLabelId, false);
  }

  /**
   * Label strings are looked up only when not drawing images and either the ids changed or the
   * labels were images before. A negative id keeps the previous string, while the ids and the image
   * flag are always stored.
   */
  public static final void setSoftLabels(int leftLabelId, int rightLabelId, boolean asImages) {
    if ((leftSoftLabelId != leftLabelId || rightSoftLabelId != rightLabelId || softLabelsAreImages) && !asImages) {
      if (leftLabelId >= 0) {
        leftSoftLabel = StringTable.getString(leftLabelId);
      }
      if (rightLabelId >= 0) {
        rightSoftLabel = StringTable.getString(rightLabelId);
      }
    }
    softLabelsAreImages = asImages;
    leftSoftLabelId = leftLabelId;
    rightSoftLabelId = rightLabelId;
  }

  public static boolean isTrialMode() {
    return false;
  }

  public final boolean isEnabled() {
    return true;
  }

  /**
   * True only when the current scene is the race and it is running.
   */
  private static boolean isRaceRunning() {
    if (screen != race || race == null || !race.isRunning()) {
      return false;
    }
    return true;
  }
}
