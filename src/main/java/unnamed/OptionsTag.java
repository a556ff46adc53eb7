/*
 * Page ids (0 to 6) that OptionsScreen.setState switches between, and negative action ids that
 * handleSelect and applyToggle act on without changing page.
 */
package unnamed;

public final class OptionsTag {
  static final int MAIN = 0;
  static final int OPTIONS = 1;
  static final int QUIT_RACE = 2;
  static final int EXIT = 3;
  static final int ABOUT = 4;
  static final int LICENSE = 5;
  static final int UPSELL = 6;
  static final int ACTION_EXIT = -1;
  static final int ACTION_RESUME = -2;
  static final int ACTION_QUIT_RACE = -3;
  static final int ACTION_EXIT_GAME = -4;
  static final int ACTION_TOGGLE_MUSIC = -6;
  static final int ACTION_TOGGLE_SOUND = -7;
}
