package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Owns one Player per audio resource; several slots may share a resource via slotMap.
 */
public final class MediaManager implements PlayerListener {
  private static MediaManager instance;
  /**
   * A slot waiting for the current one to end; -1 means none.
   */
  private static int pendingSlot = -1;
  private static boolean pendingLoop = false;
  private static boolean pendingImmediate = false;
  public static int minIntervalMs = 0;
  private static short[] slotMap;
  private static Player[] players;

  private static int[] dataOffsets;

  private static short[] mimeIndexes;
  private static short slotCount;
  private static boolean effectsMuted = false;
  private static boolean musicMuted = false;
  private static int effectVolume = 60;
  private static int musicVolume = 60;
  private static int lastMusicVolume = -1;

  private static int lastEffectVolume = -1;
  private static byte[] slotTypes;
  private static boolean[] slotLoop;
  private static int lastSlot = -1;
  private static int playingSlot = -1;
  private static final String[] mimeTypes = new String[]{"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp",
          "audio/x-pmd"};
  private static final byte TYPE_EFFECT = 1;
  private static final byte TYPE_MUSIC = 2;
  private static long[] lastPlayTime;

  private MediaManager() {
    instance = this;
  }

  public static void setEffectVolume(int volume) {
    effectVolume = volume;
  }

  public static synchronized void playEffect(int i, boolean z) {
    long currentTimeMillis = System.currentTimeMillis();
    // Repeats of the same slot within minIntervalMs are dropped; with interval 100, a call 80 ms
    // after the last is ignored.
    if (lastPlayTime[i] + minIntervalMs < currentTimeMillis) {
      lastPlayTime[i] = currentTimeMillis;
      startSlot(i, z, effectsMuted, (byte) 1, false, effectVolume);
    }
  }

  public static void stopTrack(int i) {
    stopSlot(i, true);
  }

  public static synchronized void stopAll() {
    pendingSlot = -1;
    for (int i = 0; i < slotCount; ++i) {
      stopSlot(i, true);
    }
  }

  public static void setMusicVolume(int volume) {
    musicVolume = volume;
  }

  public static synchronized void playMusic(int i, boolean z) {
    pendingSlot = -1;
    startSlot(i, z, musicMuted, (byte) 2, false, musicVolume);
  }

  public static synchronized boolean isPlaying(int i) {
    if (i < 0) {
      return false;
    } else {
      int indexOf = slotOf(i);
      // A looping slot counts as playing without asking the player its state.
      if (players[indexOf] != null && lastSlot == i && (slotLoop[i] || players[indexOf].getState() == Player.STARTED)) {
        return true;
      }
      return false;
    }
  }

  public static synchronized void prefetch2(int i) {
    createPlayer(i);
    try {
      players[slotOf(i)].prefetch();
    } catch (Exception ex) {
    }
  }

  private static synchronized void release(int i) {
    int indexOf = slotOf(i);
    clearActive(i);
    if (players[indexOf] == null) {
      return;
    }
    try {
      players[indexOf].removePlayerListener(instance);
      players[indexOf].close();
    } catch (Exception ex) {
    }
    players[indexOf] = null;
  }

  private static void applyVolume(Player player, int volume) {
    try {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(volume);
      }
    } catch (Exception ex) {
    }
  }

  public static void load(DataInputStream dataInputStream) throws IOException {
    int unsignedShort;
    // Order in the stream: slot count, one resource index per slot, then resource count and per
    // resource a data offset and mime index.
    slotMap = new short[slotCount = (short) dataInputStream.readUnsignedShort()];
    lastPlayTime = new long[slotCount];
    for (int i = 0; i < slotCount; ++i) {
      slotMap[i] = dataInputStream.readShort();
      lastPlayTime[i] = 0L;
    }
    dataOffsets = new int[unsignedShort = dataInputStream.readUnsignedShort()];
    mimeIndexes = new short[unsignedShort];
    for (int j = 0; j < unsignedShort; ++j) {
      dataOffsets[j] = dataInputStream.readUnsignedShort();
      mimeIndexes[j] = (short) dataInputStream.readUnsignedByte();
    }
    players = new Player[unsignedShort];
    slotTypes = new byte[slotCount];
    slotLoop = new boolean[slotCount];
    // The constructor sets instance, which the player listener calls rely on.
    new MediaManager();
  }

  public static void prefetchFirst() {
    if (players.length == 1) {
      prefetch2(0);
    }
  }

  public static void releaseAll() {
    for (int i = 0; i < slotCount; ++i) {
      release(i);
    }
  }

  public static synchronized void reset() {
    pendingSlot = -1;
    stopAll();
  }

  public final void playerUpdate(Player player, String s, Object o) {
    // The player's thread takes the same lock as the static methods the game thread calls.
    synchronized (MediaManager.class) {
      // A finished non-looping slot is stopped so its slot is freed before the queued one starts.
      if (playingSlot >= 0 && s.equals("endOfMedia")) {
        int indexOf = slotOf(playingSlot);
        if (player == players[indexOf] && !slotLoop[playingSlot]) {
          stopSlot(playingSlot, true);
        }
      }
      if (s.equals("endOfMedia")) {
        playPending();
      }
    }
  }

  private static final void playPending() {
    if (pendingSlot >= 0) {
      int n = pendingSlot;
      pendingSlot = -1;
      playEffect(n, pendingLoop);
    }
  }

  public static final void playDeferred(int n, boolean b) {
    schedule(n, b, false);
  }

  // Queues the request while another slot is still playing; otherwise plays it at once.
  private static synchronized void schedule(int n, boolean b, boolean b2) {
    if (playingSlot >= 0 && isPlaying(playingSlot)) {
      pendingSlot = n;
      pendingLoop = b;
      pendingImmediate = b2;
    } else {
      if (pendingImmediate) {
        playMusic(n, b);
      } else {
        playEffect(n, b);
      }
    }
  }

  private static synchronized void startSlot(int slot, boolean loop, boolean muted, byte type, boolean force, int volume) {
    // Restarts only if not playing, or if loop, type or volume differ for the same slot; muted
    // requests still record state below.
    if (!muted && (force || !isPlaying(slot) ||
            (playingSlot == slot && (slotLoop[playingSlot] != loop ||
                    slotTypes[playingSlot] != type ||
                    (type == TYPE_MUSIC && lastMusicVolume != volume) ||
                    (type == TYPE_EFFECT && lastEffectVolume != volume))))) {
      if (type == TYPE_MUSIC) {
        lastMusicVolume = volume;
      } else if (type == TYPE_EFFECT) {
        lastEffectVolume = volume;
      }
      // Only one slot plays at a time; the previous one is stopped first. A queued slot stays
      // queued behind the new one instead of starting with it.
      int queued = pendingSlot;
      pendingSlot = -1;
      stopSlot(playingSlot, true);
      pendingSlot = queued;
      prefetch2(slot);
      int playerIndex = slotOf(slot);
      boolean loops = loop;
      try {
        // Volumes outside 1 to 100 leave the player's level unchanged.
        if (volume > 0 && volume <= 100) {
          applyVolume(players[playerIndex], volume);
        }
        players[playerIndex].setLoopCount(loops ? -1 : 1);
        players[playerIndex].addPlayerListener(instance);
        playingSlot = slot;
        players[playerIndex].start();
      } catch (Exception ex) {
        // A slot that failed to start is not playing, so it neither blocks nor delays later ones.
        clearActive(slot);
        return;
      }
    }
    slotLoop[slot] = loop;
    slotTypes[slot] = type;
    lastSlot = slot;
  }

  private static synchronized void stopSlot(int i, boolean force) {
    if (i < 0)
      return;
    // Stopping a slot starts any queued slot.
    playPending();
    if (force) {
      clearActive(i);
    }
    int playerIndex = slotOf(i);
    try {
      if (players[playerIndex] != null) {
        try {
          players[playerIndex].removePlayerListener(instance);
          players[playerIndex].stop();
        } catch (Exception ex) {
        }
        try {
          players[playerIndex].setMediaTime(0L);
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
    }
  }

  private static final void createPlayer(int i) {
    int indexOf = slotOf(i);
    if (players[indexOf] != null)
      return;
    try {
      // Players are created on demand from the resource bytes; a failure leaves the entry null.
      players[indexOf] = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(dataOffsets[indexOf])), mimeTypes[mimeIndexes[indexOf]]);
      players[indexOf].realize();
    } catch (Exception ex) {
    }
  }

  private static final void clearActive(int n) {
    if (playingSlot == n) {
      lastSlot = -1;
      playingSlot = -1;
    }
  }

  private static final int slotOf(int n) {
    if (n < 0) {
      return -1;
    }
    return slotMap[n];
  }

  public static void setMinInterval(int interval) {
    minIntervalMs = interval;
  }

}
