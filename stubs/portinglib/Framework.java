package portinglib;

import javax.microedition.midlet.MIDlet;

import unnamed.MediaManager;

/**
 * Stand-in for the outside porting library that the game was built against. It holds only the
 * members the game calls, and answers as the demo build: demoMode, levelLimited and timeLimited
 * are on, with a fixed race time limit of b_4 seconds. GameMIDlet sets midlet and the fields
 * backed by app properties (absent means null or off); only a test's own code changes the rest.
 */
public final class Framework {
  public static MIDlet midlet;

  /** Demo build: the upsell page after a race or derby. */
  public static boolean demoMode = true;
  /** Demo build: one arena only; quick race, championship, paint, shop and repair are locked. */
  public static boolean levelLimited = true;
  /** Demo build: a race is stopped after b_4 seconds. */
  public static boolean timeLimited = true;
  /** The demo race time limit in seconds. */
  public static int b_4 = 120;
  public static String timeLimitText = b_4 / 60 + ":" + (b_4 % 60 < 10 ? "0" : "") + b_4 % 60;

  /** The running limit in ms, set at the countdown. */
  public static int c_4;
  /** The time limit was reached in the race. */
  public static boolean g;
  /** The upsell page was opened from the race. */
  public static boolean h;
  /** The upsell page offers the link (labels 53/281). */
  public static boolean linkMode;

  public static boolean pauseTracking;
  public static long pauseStart;
  public static int pausedMillis;

  /** App property Game-Buy-URL. */
  public static String purchaseUrl;
  /** App property Game-Upsell-URL. */
  public static String linkUrl;
  public static boolean linkAvailable;
  /** App property Game-More-URL. */
  public static String extraLinkUrl;
  public static boolean extraLinkEnabled;
  /** App property Game-SoftKeys-Reversed = true. */
  public static boolean softKeysReversed;
  /** App property Game-Cheats = true. */
  public static boolean cheatsEnabled;

  private Framework() {}

  /** Quits the application. */
  public static void init() {
    MediaManager.releaseAll();
    midlet.notifyDestroyed();
  }
}
