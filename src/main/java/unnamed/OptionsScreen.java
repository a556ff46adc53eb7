/*
 * Runs the in-race options menu as a page state machine: state holds a page id from OptionsTag,
 * and each setState rebuilds a MenuList for that page and resizes the frame around it. Up and down
 * move the selection on list pages, left and right flip selector cells and apply sound or music at
 * once, select switches page for non-negative tags or runs an action for negative ones, and back
 * steps out. reset must run before keys do anything, since the menu is null until the first
 * setState. Resuming or ending the race goes through the Input passed in.
 */
package unnamed;

import portinglib.Framework;

public final class OptionsScreen implements Scene {
  private int left;
  private int top;
  private int width;
  private int height;
  public int state;
  private int selected;
  private int savedSelection;
  private MenuList menu;
  private final Input input;

  /**
   * The frame starts at 12, 80, 216 by 160; rebuildItems shifts top and height to fit each layout,
   * and since these fields are never reset, each rebuild starts from the previous page's geometry.
   */
  private OptionsScreen(Input input) {
    this.input = input;
    left = 12;
    top = 80;
    width = 216;
    height = 160;
  }

  /**
   * Clears the remembered main-page selection so the list opens on its first cell; in link mode
   * the upsell page opens instead.
   */
  public final void reset() {
    savedSelection = 0;
    if (Framework.linkMode) {
      setState(OptionsTag.UPSELL);
    } else {
      setState(OptionsTag.MAIN);
    }
  }

  public final void dispose() {
    menu = null;
  }

  /**
   * Only the list animates; without a menu nothing happens.
   */
  public final void step(int timestamp, int delta) {
    if (menu != null) {
      menu.update(delta);
    }
  }

  /**
   * The frame is drawn even before a menu exists; in link mode string 284 is added as a heading.
   */
  public final void render(Canvas g) {
    Game.drawFrame(g, left, top, width, height);
    if (Framework.linkMode) {
      g.setFont(4);
      g.drawString(StringTable.getString(284), Screen.getScreenWidth() >> 1, top + 5, 17);
    }
    if (menu != null) {
      menu.draw(g);
    }
  }

  public final void onKey(int keyCode) {
    if (menu == null) {
      return;
    }
    switch (keyCode) {
      case -11:
      case -7: {
        // Back soft key: from the main list it leaves the options, from the upsell page it
        // resumes the game, and from any other page it returns to the main list.
        switch (state) {
          case OptionsTag.MAIN: {
            input.setState(Input.getPreviousState(input));
            return;
          }
          case OptionsTag.UPSELL: {
            Input.slowMotion = true;
            input.endRace();
            return;
          }
          default: {
            setState(OptionsTag.MAIN);
            return;
          }
        }
      }
      case -6:
      case -5:
      case '5': {
        handleSelect();
        return;
      }
      // Left and right change the selected cell's option, then applyToggle applies it when that
      // cell is a sound or music selector.
      case -4:
      case '6': {
        menu.getCell(selected).selectNext();
        applyToggle();
        break;
      }
      case -3:
      case '4': {
        menu.getCell(selected).selectPrevious();
        applyToggle();
        return;
      }
      // Up and down move only on list pages; on ABOUT, LICENSE and UPSELL they do nothing.
      case -2:
      case '8': {
        switch (state) {
          case OptionsTag.MAIN:
          case OptionsTag.OPTIONS:
          case OptionsTag.QUIT_RACE:
          case OptionsTag.EXIT: {
            selected = menu.findNext(selected);
            break;
          }
        }
        return;
      }
      case -1:
      case '2': {
        switch (state) {
          case OptionsTag.MAIN:
          case OptionsTag.OPTIONS:
          case OptionsTag.QUIT_RACE:
          case OptionsTag.EXIT: {
            selected = menu.findPrevious(selected);
            break;
          }
        }
        return;
      }
    }
  }

  private void applyToggle() {
    // The selectors list their off option first and on option second, so having a previous option
    // means on: index 1 gives true, index 0 false.
    boolean nextEnabled = menu.getCell(selected).hasPrevious();
    boolean wasSoundOn = Game.audio.effectsEnabled;
    boolean wasMusicOn = Game.audio.musicEnabled;
    switch (menu.getCell(selected).tag) {
      case OptionsTag.ACTION_TOGGLE_SOUND: {
        Game.audio.effectsEnabled = nextEnabled;
        // Effect 15 confirms only an off-to-on change.
        if (!wasSoundOn && nextEnabled) {
          Game.audio.playEffect(15);
        }
        break;
      }
      case OptionsTag.ACTION_TOGGLE_MUSIC: {
        Game.audio.setMusicEnabled(nextEnabled);
        if (!wasMusicOn && nextEnabled) {
          // The confirmation effect is played even when effects are switched off
          if (!wasSoundOn) {
            Game.audio.effectsEnabled = true;
          }
          Game.audio.playEffect(15);
          if (!wasSoundOn) {
            Game.audio.effectsEnabled = false;
          }
        }
        break;
      }
    }
  }

  public final void onKeyRelease(int keyCode) {
    if (menu == null) {
      return;
    }
    menu.onKeyRelease(keyCode);
  }

  public final void onPause() {
  }

  private final void rebuildItems() {
    if (menu != null) {
      menu = null;
    }
    // The old list is replaced outright and selection restarts at 0 before each page picks its own
    // start cell.
    menu = new MenuList(left, top, width, height);
    selected = 0;
    switch (state) {
      case OptionsTag.MAIN: {
        menu.setTitle(-1);
        menu.addCell(Widget.createButton(OptionsTag.ACTION_RESUME, 176, 8, 3, false, 361));
        // MAIN holds two to four buttons: OPTIONS only when MenuScreen.soundEnabled is set,
        // QUIT_RACE only outside trial mode.
        if (MenuScreen.soundEnabled) {
          menu.addCell(Widget.createButton(OptionsTag.OPTIONS, 3, 8, 3, false, 361));
        }
        if (!Game.isTrialMode()) {
          menu.addCell(Widget.createButton(OptionsTag.QUIT_RACE, 53, 8, 3, false, 361));
        }
        menu.addCell(Widget.createButton(Game.isTrialMode() ? -5 : OptionsTag.EXIT, 7, 8, 3, false, 361));
        // savedSelection must still be a valid index here, yet how many cells exist depends on
        // soundEnabled and trial mode.
        selected = savedSelection;
        menu.getCell(selected).offsetY = 1;
        menu.scrollTo(selected);
        menu.fixedScroll = true;
        break;
      }
      case OptionsTag.OPTIONS: {
        menu.setTitle(3);
        Widget toggle = Widget.createSelector(OptionsTag.ACTION_TOGGLE_MUSIC, 13, 4, 3, 361);
        toggle.addOption(16);
        toggle.addOption(15);
        // Selector positions start from the current audio flags, with 1 meaning on, matching what
        // applyToggle reads.
        toggle.selectedIndex = Game.audio.musicEnabled ? 1 : 0;
        menu.addCell(toggle);
        toggle = Widget.createSelector(OptionsTag.ACTION_TOGGLE_SOUND, 12, 4, 3, 361);
        toggle.addOption(16);
        toggle.addOption(15);
        toggle.selectedIndex = Game.audio.effectsEnabled ? 1 : 0;
        menu.addCell(toggle);
        selected = menu.firstInteractiveIndex;
        menu.getCell(selected).offsetY = 1;
        menu.scrollTo(selected);
        menu.fixedScroll = true;
        break;
      }
      case OptionsTag.QUIT_RACE: {
        menu.setTitle(-1);
        menu.addCell(Widget.createPlain(StringTable.getString(177) + "\n" + StringTable.getString(178)));
        // With a link available the confirm button leads to the UPSELL page instead of ending the
        // race, and as that button is cell 1, setState also turns on link mode.
        if (Framework.linkAvailable) {
          menu.addCell(Widget.createButton(OptionsTag.UPSELL, 28, 8, 3, false, 361));
        } else {
          menu.addCell(Widget.createButton(OptionsTag.ACTION_QUIT_RACE, 28, 8, 3, false, 361));
        }
        menu.addCell(Widget.createButton(OptionsTag.MAIN, 29, 8, 3, false, 361));
        // Confirmation pages open on their last interactive cell.
        selected = menu.lastInteractiveIndex;
        menu.getCell(selected).offsetY = 1;
        break;
      }
      case OptionsTag.EXIT: {
        menu.setTitle(-1);
        menu.addCell(Widget.createPlain(StringTable.getString(179) + "\n" + StringTable.getString(178)));
        menu.addCell(Widget.createButton(OptionsTag.ACTION_EXIT_GAME, 28, 8, 3, false, 361));
        menu.addCell(Widget.createButton(OptionsTag.MAIN, 29, 8, 3, false, 361));
        selected = menu.lastInteractiveIndex;
        menu.getCell(selected).offsetY = 1;
        break;
      }
      case OptionsTag.ABOUT: {
        menu.addCell(Widget.createText(StringTable.getString(17), 3));
        // The version shown comes from the MIDlet-Version application property.
        menu.addCell(Widget.createPlain(StringTable.getFormatted(23, new String[]{Screen.getAppProperty("MIDlet-Version"), StringTable.getString(24)})));
        break;
      }
      case OptionsTag.LICENSE: {
        menu.addCell(Widget.createFromResource(250, 3));
        break;
      }
      case OptionsTag.UPSELL: {
        menu.setTitle(-1);
        menu.addCell(Widget.createResource(285));
        menu.getCell(selected).offsetY = 1;
        break;
      }
    }
    // Subtracting the menu's top and content height before layout and adding them after moves the
    // frame by exactly the change layout makes: if layout moves menu.top from 80 to 95, top grows
    // by 15. ABOUT uses layoutAll, every other page layoutCentered.
    top -= menu.top;
    height -= menu.contentHeight;
    if (state != OptionsTag.ABOUT) {
      menu.layoutCentered();
    } else {
      menu.layoutAll();
    }
    top += menu.top;
    height += menu.contentHeight;
  }

  /**
   * Leaving the main list remembers its selection for the next rebuild. Leaving the quit-race page
   * from cell 1, its upsell cell when a link is available, for any page but the main list turns
   * on link mode. The page is rebuilt even when the state is unchanged.
   */
  private final void setState(int newState) {
    if (newState != state) {
      switch (state) {
        case OptionsTag.MAIN: {
          savedSelection = selected;
          break;
        }
        case OptionsTag.QUIT_RACE: {
          if (Framework.linkAvailable && selected == 1 && newState != OptionsTag.MAIN) {
            Framework.linkMode = true;
          }
          break;
        }
      }
    }
    // state is set before rebuilding because rebuildItems picks the page from it.
    state = newState;
    rebuildItems();
  }

  private final void handleSelect() {
    // Non-negative tags are page ids from OptionsTag and negative ones are actions; a negative tag
    // matching no case does nothing.
    if (menu.hasInteractiveCell()) {
      int selectedTag = menu.getCell(selected).tag;
      if (selectedTag >= 0) {
        setState(selectedTag);
      } else {
        switch (selectedTag) {
          case OptionsTag.ACTION_EXIT: {
            exitGame();
            break;
          }
          case OptionsTag.ACTION_RESUME: {
            input.setState(Input.getPreviousState(input));
            break;
          }
          case OptionsTag.ACTION_QUIT_RACE: {
            Input.slowMotion = true;
            input.endRace();
            break;
          }
          case OptionsTag.ACTION_EXIT_GAME: {
            Screen.exitApp();
            break;
          }
        }
      }
      return;
    }
    // With no interactive cell, select leaves through the link only when a link is available and
    // link mode is on.
    if (Framework.linkAvailable && Framework.linkMode) {
      exitGame();
    }
  }

  /**
   * A failure to open the link is swallowed so exitApp still runs.
   */
  private static void exitGame() {
    try {
      Screen.openUrl(Framework.linkUrl);
    } catch (Throwable ignored) {}
    Screen.exitApp();
  }

  /**
   * The tag argument is not used.
   */
  public OptionsScreen(Input input, OptionsTag tag) {
    this(input);
  }

  /**
   * Static entry so other classes can switch the page, since the instance setState is private.
   */
  public static void setState(OptionsScreen screen, int newState) {
    screen.setState(newState);
  }
}
