/*
 * Base for screens that queue time-stamped key presses and releases in a 64-slot ring and replay
 * them on tick. Each update first honors a requested reset. Otherwise it silently applies events
 * older than delayMs to the held-key state, dispatches up to maxEventsPerTick events to onPress
 * and onRelease, and recomputes the mask read by isActive. A static suspended flag shared by all
 * screens stops ticking, and screens whose canHandle(null) holds finish a resume only on a key
 * release.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import portinglib.Framework;

public abstract class Screen {
  private boolean resumeQueued = false;
  private int[] keys;
  private long[] keyMasks;
  private long activeMask = 0L;
  /**
   * Bits pressed during this tick's dispatch, cleared after each update. A release dispatched in
   * the same tick keeps the bit, so even a short tap is active for one tick.
   */
  private long pressedMask = 0L;
  private long pendingMask = 0L;
  /**
   * MAX_VALUE turns expiry off; any other value is the age in ms at which queued events are
   * applied without callbacks.
   */
  private int delayMs = Integer.MAX_VALUE;

  public int maxEventsPerTick = 1;
  // ring buffer of queued key events
  private int[] eventKeys = new int[64];
  private byte[] eventTypes = new byte[64];
  private long[] eventTimes = new long[64];
  /**
   * Equal indexes mean the ring is empty. One slot always stays free, so at most 63 events wait
   * and any further ones are dropped.
   */
  private int readIndex = 0;
  private int writeIndex = 0;
  /**
   * Honored by the next update, which then dispatches nothing that tick.
   */
  private boolean resetRequested = false;
  public static boolean suspended = false;

  public void onInit() {}

  public void onSuspend() {}

  /**
   * When canHandle(null) holds, this sets the static suspended flag, which is shared by every
   * screen, and clears any queued resume.
   */
  public final void suspend() {
    if (canHandle(null)) {
      resumeQueued = false;
      suspended = true;
    }

    onSuspend();
  }

  public void onResume() {}

  private void completeResume() {
      if (resumeQueued) {
        suspended = false;
        requestReset();
        onResume();
      }
  }

  public final void resume() {
    // Screens where canHandle(null) fails reset and resume at once, leaving suspended unchanged.
    // The others wait for a release, which finishes the resume only while isEnabled holds.
    if (canHandle(null)) {
      resumeQueued = true;
    } else {
      requestReset();
      onResume();
    }
  }

  public int onTick(int timestamp) {
      return Integer.MAX_VALUE;
  }
  public final void setKeyMap(int[] keys, long[] masks) {
    // Either array may be null; only two non-null arrays of different lengths are rejected.
    if (keys != null && masks != null && keys.length != masks.length) {
        throw new IllegalArgumentException("Keys and values number mismatch");
    }
    this.keys = keys;
    this.keyMasks = masks;
    }

  /**
   * ORs every mask mapped to key, so keys {5, 5} with masks {1, 4} give 5 for key 5; unknown keys
   * give 0.
   */
  public final long getKeyMask(int key) {
      if (keys == null) {
          return 0;
      }
      long mask = 0;
      for (int i = 0; i < keys.length; i++) {
          if (key == keys[i]) {
              mask |= keyMasks[i];
          }
      }
      return mask;
  }

  public final boolean isActive(long mask) {
    if ((activeMask & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Aligning the indexes empties the ring without erasing its slots.
   */
  public final void reset() {
    writeIndex = readIndex = 0;
    activeMask = pendingMask = pressedMask = 0L;
  }

  public final void requestReset() {
    resetRequested = true;
  }

  public final void setDelayMs(int delay) {
    this.delayMs = delay;
    dropExpired();
  }

  private static int nextIndex(int i) {
    return ++i % 64;
  }

  // type 1 = press, type 2 = release
  private void advance(boolean dispatch) {
    int key = eventKeys[readIndex];
    byte type = eventTypes[readIndex];
    long keyMask = getKeyMask(key);

    switch (type)
    {
      default:
        break;
      case 1:
        pendingMask |= keyMask;

        if (dispatch) {
          pressedMask |= keyMask;
          onPress(key);
        }
        break;
      case 2:
        pendingMask &= ~keyMask;

        if (dispatch) {
          onRelease(key);
        }
        else {
          pressedMask &= ~keyMask;
        }
        break;
    }

    readIndex = nextIndex(readIndex);
  }

  private void dropExpired() {
      if (delayMs == Integer.MAX_VALUE) {
          return;
      }

      while (readIndex != writeIndex) {
          // Events are queued in time order, so the first one younger than delayMs ends the loop.
          // With a delay of 200, an event stamped 1000 goes once the clock reads 1200.
          if (eventTimes[readIndex] + delayMs > System.currentTimeMillis()) {
              break;
          }
          advance(false);
      }
  }

  private void enqueue(int key, byte type) {
      long now = System.currentTimeMillis();

      dropExpired();

      int next = nextIndex(writeIndex);
      if (next != readIndex) {
          eventKeys[writeIndex] = key;
          eventTypes[writeIndex] = type;
          eventTimes[writeIndex] = now;
          writeIndex = next;
      }
  }

  private void update() {
      if (resetRequested) {
          reset();
          resetRequested = false;
          return;
      }
      dropExpired();

      int remaining = maxEventsPerTick;

      while (readIndex != writeIndex) {
          // Allows exactly maxEventsPerTick dispatches; zero or less dispatches none.
          if (remaining-- <= 0) {
              break;
          }
          advance(true);
      }
      activeMask = pressedMask | pendingMask;
      pressedMask = 0L;
  }

  /**
   * Consumes queued events on every call. While suspended it returns 0x64 and leaves the queue
   * alone.
   */
  public final int tick(int timestamp) {
    if (suspended) {
        return 0x64;
    }
    update();

    return onTick(timestamp);
  }

  /**
   * While suspended, handle runs only for canvases that canHandle rejects.
   */
  public final void dispatch(Canvas canvas) {
    if (suspended) {
      if (!canHandle(canvas)) {
        handle(canvas);
      }
    }        
    else {
      handle(canvas);
    }
  }

  public abstract void handle(Canvas canvas);

  public boolean canHandle(Canvas canvas) {
      return false;
  }

  public boolean isEnabled() {
      return true;
  }

  public void onPress(int key) {
    return;
  }

  public final void press(int key) {
    if (canHandle(null) && suspended) {
      return;
    }

    enqueue(key, (byte) 1);
  }

  public void onRelease(int key) {
    return;
  }

  public final void release(int key) {
    if (canHandle(null) && suspended)
    {
      if (isEnabled()) {
        completeResume();
      }
      return;
    }

    enqueue(key, (byte) 2);
  }

  public static int getScreenHeight() {
      return 320;
  }

  public static int getScreenWidth() {
      return 240;
  }

  public static void exitApp() {
      Framework.init();
  }

  /**
   * Falls back to a system property when the MIDlet has none; any exception yields null.
   */
  public static String getAppProperty(String key) {
      String val;
      try {
          val = Framework.midlet.getAppProperty(key);
          if (val == null) {
              val = System.getProperty(key);
          }
      } catch (java.lang.Exception e) {
          val = null;
      }
      return val;
  }

  public static final boolean openUrl(String url)
          throws ConnectionNotFoundException {
      return Framework.midlet.platformRequest(url);
  }

  /**
   * Copies at most maxLen bytes of resource id into data at offset; the fourth argument is not
   * read.
   */
  public void readResource(byte[] data, int offset, int maxLen, int unusedInt, int id) {
    byte[] buff = Resources.loadBytes(id);
    System.arraycopy(buff, 0, data, offset, Math.min(buff.length, maxLen));
  }
}
