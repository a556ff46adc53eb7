/*
 * Wraps MediaManager for the game, applying the effect and music switches and remembering the
 * current track so it can be resumed. Effects are arbitrated by a priority table, so a
 * higher-priority effect that is still playing is not cut off by a lower one.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class SoundController extends AlertType {
  public boolean effectsEnabled;
  public boolean musicEnabled;
  private int currentTrack;
  public int currentEffect;

  public SoundController() {
    new SoundSetup();
    effectsEnabled = false;
    musicEnabled = false;
    currentTrack = -1;
    currentEffect = -1;
  }

  public static void prepareTrack(int id) {
    MediaManager.prefetch(id);
  }

  public final void silence() {
    stopMusic();
  }

  /**
   * Tracks always loop; the track is remembered only when it was actually requested.
   */
  public final void playMusic(int track) {
    if (!musicEnabled) return;
    if (track < 0) return;
    MediaManager.playMusic(track, true);
    currentTrack = track;
  }

  public final void stopMusic() {
    // stopAll stops every slot, effects included, and drops any queued one.
    MediaManager.stopAll();
    currentTrack = -1;
  }

  public final void setMusicEnabled(boolean enabled) {
    if (!enabled) {
      stopMusic();
    }

    musicEnabled = enabled;
  }

  public final void playEffect(int effect) {
    if (!effectsEnabled) return;
    if (effect < 0) return;
    if (currentEffect >= 0) {
      // Effects 1 and 2 are deferred behind whatever is playing rather than cutting it off.
      switch (effect) {
        case 1:
        case 2:
          currentEffect = effect;
          MediaManager.playDeferred(effect, false);
          return;
        default:
          // A lower-priority effect does not interrupt one that is still playing.
          if (priority(currentEffect) > priority(effect) && MediaManager.isPlaying(currentEffect)) {
            return;
          }
          break;
      }
    }
    // Reached with no current effect, a finished one, or one of equal or lower priority: 8 (50)
    // playing blocks 4 (15), but 6 playing gives way to 7, since both rate 30.
    currentEffect = effect;
    MediaManager.playEffect(effect, false);
  }

  public final void stopEffect(int id) {
    if (id < 0) return;
    currentEffect = -1;
    MediaManager.stopTrack(id);
  }

  public final void resumeMusic() {
    // playMusic still checks musicEnabled, so nothing resumes while music is off.
    if (currentTrack >= 0) {
      playMusic(currentTrack);
    }
  }

  private static final int priority(int effect) {
    switch (effect) {
      case 1:
      case 2:
        return 100;
      case 4:
        return 15;
      case 5:
        return 16;
      case 6:
      case 7:
        return 30;
      case 8:
      case 17:
      case 18:
        return 50;
      case 13:
      case 19:
      case 20:
        return 20;
      case 15:
        return 10;
      default:
        return 0;
    }
  }
}
