/*
 * Plays audio resources through the MIDP media API, starting at most one slot at a time. load()
 * must run first: it reads the slot table, in which each slot names a resource index, so several
 * slots can share one Player that is created lazily from that resource. Effect and music requests
 * both go through startSlot, which stops the active slot, prefetches and starts the new one, and
 * records it in playingSlot. A request deferred by schedule() waits in pendingSlot and is played
 * when the active slot is stopped or any player reaches end of media.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaManager implements PlayerListener {
  /**
   * Listener added to each player that startSlot starts; load() creates it through the private
   * constructor.
   */
  private static MediaManager instance;
  /**
   * Slot queued by schedule() while another slot plays; -1 means nothing is queued, and
   * pendingLoop and pendingAsMusic travel with it.
   */
  private static int pendingSlot = -1;
  private static boolean pendingLoop = false;
  private static boolean pendingAsMusic = false;
  /**
   * Minimum gap in milliseconds between two playEffect starts of one slot; even at 0 a repeat
   * within the same millisecond is dropped.
   */
  public static int minIntervalMs = 0;
  /**
   * Per slot, the index into players, resourceIds and mimeIndexes; read signed from the stream.
   */
  private static short[] slotMap;
  private static Player[] players;

  private static int[] resourceIds;

  private static short[] mimeIndexes;
  private static short slotCount;
  private static boolean effectsMuted = false;
  private static boolean musicMuted = false;
  /**
   * Levels for VolumeControl.setLevel; startSlot applies only values from 1 to 100.
   */
  private static int effectVolume = 60;
  private static int musicVolume = 60;
  /**
   * Volumes last used to start a music or effect slot; a changed volume lets startSlot restart a
   * slot that is already playing, and -1 makes the first request count as changed.
   */
  private static int lastMusicVolume = -1;

  private static int lastEffectVolume = -1;
  private static byte[] slotTypes;
  private static boolean[] slotLoop;
  /**
   * Slot of the latest startSlot request, recorded even when muted; isPlaying can be true only for
   * this slot.
   */
  private static int lastSlot = -1;
  /**
   * Slot whose player was last started, or -1; clearActive resets it together with lastSlot.
   */
  private static int playingSlot = -1;
  /**
   * Indexed by the per-resource mime index read in load().
   */
  private static final String[] mimeTypes = new String[]{"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp",
          "audio/x-pmd"};
  private static final byte TYPE_EFFECT = 1;
  private static final byte TYPE_MUSIC = 2;
  /**
   * Per slot, the time of its last throttled playEffect start.
   */
  private static long[] lastPlayTime;

  private MediaManager() {
    instance = this;
  }

  public static void setEffectVolume(int volume) {
    effectVolume = volume;
  }

  public static synchronized void playEffect(int slot, boolean loop) {
    long now = System.currentTimeMillis();
    // With a 200 ms interval and a last start at 1000, a call at 1150 is dropped (1200 < 1150
    // fails) and a call at 1250 plays.
    if (lastPlayTime[slot] + minIntervalMs < now) {
      lastPlayTime[slot] = now;
      startSlot(slot, loop, effectsMuted, TYPE_EFFECT, false, effectVolume);
    }
  }

  public static void stopTrack(int slot) {
    stopSlot(slot, true);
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

  public static synchronized void playMusic(int slot, boolean loop) {
    pendingSlot = -1;
    startSlot(slot, loop, musicMuted, TYPE_MUSIC, false, musicVolume);
  }

  public static synchronized boolean isPlaying(int slot) {
    if (slot < 0) {
      return false;
    } else {
      int playerIndex = playerIndexOf(slot);
      // A looping slot counts as playing whatever its player state; a non-looping one only while
      // its player is STARTED.
      if (players[playerIndex] != null && lastSlot == slot && (slotLoop[slot] || players[playerIndex].getState() == Player.STARTED)) {
        return true;
      }
      return false;
    }
  }

  public static synchronized void prefetch(int slot) {
    // Any failure to create or prefetch is swallowed, so a missing player simply stays null.
    createPlayer(slot);
    try {
      players[playerIndexOf(slot)].prefetch();
    } catch (Exception ex) {
    }
  }

  /**
   * Unlike stopSlot, closes the player and drops it, so the next use rebuilds it from its
   * resource.
   */
  private static synchronized void release(int slot) {
    int playerIndex = playerIndexOf(slot);
    clearActive(slot);
    if (players[playerIndex] == null) {
      return;
    }
    try {
      players[playerIndex].removePlayerListener(instance);
      players[playerIndex].close();
    } catch (Exception ex) {
    }
    players[playerIndex] = null;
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
    // Order in the stream: slot count, one resource index per slot, then resource count and per
    // resource its data id and mime index.
    slotMap = new short[slotCount = (short) dataInputStream.readUnsignedShort()];
    // Each load replaces every table, so throttle times and slot flags start fresh.
    lastPlayTime = new long[slotCount];
    for (int i = 0; i < slotCount; ++i) {
      slotMap[i] = dataInputStream.readShort();
      lastPlayTime[i] = 0L;
    }
    int resourceCount = dataInputStream.readUnsignedShort();
    resourceIds = new int[resourceCount];
    mimeIndexes = new short[resourceCount];
    for (int j = 0; j < resourceCount; ++j) {
      resourceIds[j] = dataInputStream.readUnsignedShort();
      mimeIndexes[j] = (short) dataInputStream.readUnsignedByte();
    }
    // Players are indexed by resource, not slot, so slots mapped to the same resource share one
    // player.
    players = new Player[resourceCount];
    slotTypes = new byte[slotCount];
    slotLoop = new boolean[slotCount];
    // Constructing the singleton sets instance, the listener later added to players.
    new MediaManager();
  }

  public static void prefetchFirst() {
    // Only when exactly one resource exists; slot 0's mapped player is then prefetched.
    if (players.length == 1) {
      prefetch(0);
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

  public final void playerUpdate(Player player, String event, Object eventData) {
    // The player's thread takes the same lock as the static methods the game thread calls.
    synchronized (MediaManager.class) {
      // When the active slot ends and does not loop, it is stopped so playingSlot and isPlaying
      // clear; events from other players are not matched here.
      if (playingSlot >= 0 && event.equals("endOfMedia")) {
        int playerIndex = playerIndexOf(playingSlot);
        if (player == players[playerIndex] && !slotLoop[playingSlot]) {
          stopSlot(playingSlot, true);
        }
      }
      if (event.equals("endOfMedia")) {
        // Any end of media releases a queued slot.
        playPending();
      }
    }
  }

  private static final void playPending() {
    // pendingSlot is cleared before playing so the stop inside startSlot cannot start it twice; a
    // queued request is played through playEffect and its throttle.
    if (pendingSlot >= 0) {
      int slot = pendingSlot;
      pendingSlot = -1;
      playEffect(slot, pendingLoop);
    }
  }

  public static final void playDeferred(int slot, boolean loop) {
    schedule(slot, loop, false);
  }

  // Queues the request while another slot is still playing; otherwise plays it at once.
  private static synchronized void schedule(int slot, boolean loop, boolean asMusic) {
    if (playingSlot >= 0 && isPlaying(playingSlot)) {
      pendingSlot = slot;
      pendingLoop = loop;
      pendingAsMusic = asMusic;
    } else {
      if (pendingAsMusic) {
        playMusic(slot, loop);
      } else {
        playEffect(slot, loop);
      }
    }
  }

  private static synchronized void startSlot(int slot, boolean loop, boolean muted, byte type, boolean force, int volume) {
    // Restarts only when not muted and forced, not already playing, or the active slot is asked
    // for with a different loop flag, type or volume; calling playMusic(4, true) twice at volume
    // 60 starts the track once.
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
      // Clearing it first keeps playPending inside stopSlot from starting the queued slot now.
      pendingSlot = -1;
      stopSlot(playingSlot, true);
      pendingSlot = queued;
      prefetch(slot);
      int playerIndex = playerIndexOf(slot);
      try {
        // An out-of-range volume such as 0 leaves the player's level as it was.
        if (volume > 0 && volume <= 100) {
          applyVolume(players[playerIndex], volume);
        }
        // In MMAPI a loop count of -1 repeats indefinitely; 1 plays once.
        players[playerIndex].setLoopCount(loop ? -1 : 1);
        players[playerIndex].addPlayerListener(instance);
        // Set before start() so that a failing start() is undone by clearActive in the catch.
        playingSlot = slot;
        players[playerIndex].start();
      } catch (Exception ex) {
        // A slot that failed to start is not playing, so it neither blocks nor delays later ones.
        clearActive(slot);
        return;
      }
    }
    // Recorded even when muted or left running, so isPlaying and the next comparison see the
    // latest request.
    slotLoop[slot] = loop;
    slotTypes[slot] = type;
    lastSlot = slot;
  }

  private static synchronized void stopSlot(int slot, boolean force) {
    if (slot < 0)
      return;
    // A queued slot is started before this one stops; playPending clears pendingSlot first, so the
    // nested stop does not replay it.
    playPending();
    // Without force the slot stays recorded as active; every call shown passes true.
    if (force) {
      clearActive(slot);
    }
    int playerIndex = playerIndexOf(slot);
    try {
      if (players[playerIndex] != null) {
        try {
          // Removing the listener first keeps later events from this stopped player out of
          // playerUpdate.
          players[playerIndex].removePlayerListener(instance);
          players[playerIndex].stop();
        } catch (Exception ex) {
        }
        try {
          // Rewinds so that the next start plays from the beginning.
          players[playerIndex].setMediaTime(0L);
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
    }
  }

  private static final void createPlayer(int slot) {
    int playerIndex = playerIndexOf(slot);
    if (players[playerIndex] != null)
      return;
    try {
      // Any failure leaves the entry null, which later callers check or absorb in their own catch
      // blocks.
      players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(resourceIds[playerIndex])), mimeTypes[mimeIndexes[playerIndex]]);
      players[playerIndex].realize();
    } catch (Exception ex) {
    }
  }

  private static final void clearActive(int slot) {
    // Only the active slot is cleared, so stopping an idle slot leaves the active one recorded.
    if (playingSlot == slot) {
      lastSlot = -1;
      playingSlot = -1;
    }
  }

  private static final int playerIndexOf(int slot) {
    // -1 stands for no slot.
    if (slot < 0) {
      return -1;
    }
    return slotMap[slot];
  }

  public static void setMinInterval(int interval) {
    minIntervalMs = interval;
  }

}
