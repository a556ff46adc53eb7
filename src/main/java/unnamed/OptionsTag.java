package unnamed;

/**
 * Non-negative values name a page that selecting switches to, and negative values name an action
 * run directly.
 */
public final class OptionsTag {
  static final int HUD = 0;
  static final int RESTORE_PURCHASES = 1;
  static final int SUPPORT = 2;
  static final int WEBSITE = 3;
  static final int BACK = 4;
  static final int LICENSE = 5;
  static final int ACTION_CONTINUE = 6;
  static final int ACTION_EXIT = -1;
  static final int ACTION_BACK = -2;
  static final int ACTION_SUPPORT = -3;
  static final int ACTION_WEBSITE = -4;
  static final int ACTION_TOGGLE_MUSIC = -6;
  static final int ACTION_TOGGLE_SOUND = -7;
}
