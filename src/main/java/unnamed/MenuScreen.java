/*
 * Runs every menu screen of the game as one integer state machine. setState prepares the cursor
 * and side data for the new state, records the old state, and has rebuildPanel build a MenuList of
 * widgets for it. onKey turns key codes into transitions, list movement, purchases, repairs and
 * paint changes. applySelection resolves confirm actions: a non-negative widget tag is itself the
 * next state id, and a negative tag names an action. step advances panels and timers and refreshes
 * the soft-key labels each frame, and render draws a per-state header before the panel. Cursor
 * positions in static fields carry over between visits, and shop, repair and paint changes write
 * through Progress and the shared palette.
 */
package unnamed;

import portinglib.Framework;

/**
 * Menu screen state machine.
 */
public final class MenuScreen implements Scene {


    /**
     * When false, the options screen builds no music or effects selectors and the left and right
     * key groups there do nothing, so only the button tagged 30 remains.
     */
    public static boolean soundEnabled = true;
    /**
     * Font heights recorded by the constructor: rowHeight uses font 3, titleHeight and lineHeight
     * use font 5, and footerHeight uses font 4. They are static, so each new instance overwrites
     * them, and static drawing code reads the latest values.
     */
    private static int rowHeight;
    private static int titleHeight;
    private static int lineHeight;
    private static int footerHeight;
    /**
     * Track picker tables, indexed by the selected row: the arena arrays serve track type 0 and
     * the race arrays serve type 1. Each group of id, image and name arrays has one length, four
     * for arenas and three for races, which bounds the picker's index.
     */
    private static final int[] arenaTrackIds = new int[]{0, 4, 6, 5};
    private static final int[] raceTrackIds = new int[]{3, 2, 1};
    /**
     * Image and name string ids for the same rows. drawLevelInfo and the level screen text read
     * them with savedTrackIndex, not with the live cursor.
     */
    private static final int[] raceTrackImageIds = new int[]{537, 538, 539};
    private static final int[] arenaImageIds = new int[]{540, 543, 542, 541};
    private static final int[] raceTrackNameIds = new int[]{157, 158, 159};
    private static final int[] arenaNameIds = new int[]{160, 161, 162, 163};
    /**
     * Cursor positions kept across visits and instances because they are static. Each is written
     * when a choice is confirmed in applySelection and read back by setState or rebuildPanel on
     * the next entry, so a menu reopens with the cursor where it was left.
     */
    private static int savedMainIndex;
    private static int savedOptionsIndex;
    private static int savedPlayIndex;
    private static int savedLevelIndex;
    /**
     * savedShopRow and savedShopTab also identify the item being bought. The purchase in the
     * confirm screen reads these rather than shopItem.
     */
    private static int savedShopRow;
    private static int savedShopTab;
    private static int savedTrackIndex;
    /**
     * Indices into colorPairs for the three paint slots, each kept in 0 to 6 by wrapping in onKey.
     * State 11 edits bodyColor with palette part 0, state 12 edits stripeColor with part 1, and
     * state 13 edits trimColor with part 2.
     */
    public static int bodyColor;
    public static int stripeColor;
    public static int trimColor;
    /**
     * Built by buildHeaderText. The level screen shows it, and the results panel receives it as
     * its header.
     */
    private String headerText;
    /**
     * Seven pairs of packed colour values. drawPaintShop fills a 40x40 square with the second
     * value and a 32x32 square inside it with the first, so the second value shows as a 4-pixel
     * border. colorNameIds names each pair at the same index.
     */
    public static final int[][] colorPairs = new int[][]{{16711680, 7734032}, {255, 2449}, {16731847, 10498429}, {3783168, 2388992}, {16771584, 10523136}, {16739115, 12928276}, {7878022, 7022463}};
    public static final int[] colorNameIds = new int[]{48, 50, 51, 49, 47, 45, 46};
    /**
     * previousState is the state before the last setState. The item screens return to it, and it
     * changes key handling and soft keys on the results screen.
     */
    private int state;
    private int previousState;
    /**
     * Cursor row in the current panel. In the track picker, state 20, it is also the tab index
     * that picks the track.
     */
    private int selectedIndex;
    /**
     * Current tab of the shop list, an index into Tables.slotGroups. The tab keys keep it within 0
     * to Tables.slotGroups.length - 1 without wrapping.
     */
    private int shopTab;
    /**
     * Panel for the current state, replaced on every rebuild. It is null before the first setState
     * and after dispose, and step, render and onKey return early while it is null.
     */
    private MenuList screenPanel;
    /**
     * Results and standings panel, recreated on each reset and drawn only in state 21.
     */
    private ScoreList textPanel;
    /**
     * Set by requestRebuild and cleared by every setState. reset reads it to reopen the level
     * screen instead of the main menu.
     */
    private boolean backToLevelScreen;
    /**
     * When true, the level screen leaves out its last button, tag 19, which opens the repair
     * screen.
     */
    private boolean locked;
    /**
     * Key sequence checked on the main menu. cheatProgress counts how many keys in a row have
     * matched, and the fifth match toggles Game.cheatMode when Framework.cheatsEnabled is set.
     */
    public static int[] cheatKeys = new int[]{49, 51, 51, 49, 51};
    public int cheatProgress;
    /**
     * True shows the standings table built from Progress.points. False shows the finishing order
     * of the last race from Game.race.carsByPosition.
     */
    private boolean standingsMode;
    /**
     * Prize label for the box drawn over the results. It is set only when car 0 holds one of the
     * first three positions, and the next back or confirm key clears it before the screen moves
     * on.
     */
    private String prizeText;
    /**
     * Level whose standings are shown. The tab keys move it within 0 to 7.
     */
    private int standingsLevel;
    /**
     * On the next reset, resumePending opens the main menu ahead of everything else, and firstRun
     * makes reset pick the start screen.
     */
    private boolean firstRun;
    private boolean resumePending;
    /**
     * Item id chosen in the shop list, used as an index into titleIds and descIds. shopPrice holds
     * its cost from Tables.unitCosts.
     */
    private int shopItem;
    /**
     * Title and description string ids per shop item id, 14 entries each.
     */
    private static final int[] titleIds = new int[]{54, 55, 55, 57, 57, 59, 59, 61, 61, 63, 64, 65, 66, 67};
    private static final int[] descIds = new int[]{80, 81, 86, 82, 87, 83, 88, 79, 84, 85, 90, 91, 92, 89};
    private int shopPrice;
    /**
     * Set by copyPalette and cleared by refreshPaintedImages on the next step. While it is set,
     * the paint screen shows a notice string.
     */
    public static boolean repaintRequested;
    /**
     * partNameIds, partImageIds and costTable each have one entry per repairable part, 0 to 7.
     * Column c of costTable is the price of repairing from level c+1 down to c. For example, part
     * 4 at level 4 costs costTable[4][3] = 20.
     */
    private static final int[] partNameIds = new int[]{95, 100, 101, 102, 97, 98, 99, 96};
    /**
     * Part under the cursor in the repair screen, 0 to 7.
     */
    private int selectedPart;
    private static final int[][] costTable = new int[][]{{5, 5, 5, 5}, {10, 15, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5}, {10, 10, 15, 20}, {10, 15, 15, 20}, {5, 5, 5, 5}, {5, 5, 5, 5}};
    private static final int[] partImageIds = new int[]{560, 559, 558, 556, 557, 554, 555, 553};
    /**
     * blinkOn false hides the selected part's icon in the garage header. Entering the repair
     * screen and confirming a repair both set it true, so the icon shows at once.
     */
    private int animTimer;
    private int blinkTimer;
    private boolean blinkOn;
    /**
     * Race setup chosen through the menus. trackId and trackType identify the track, gameMode 1 is
     * the level run driven by the Input tables and 0 a single chosen track, and carCount is the
     * number of cars.
     */
    public int trackId;
    public int trackType;
    public int gameMode;
    public int carCount;
    /**
     * Set false only while the track picker draws under Framework.levelLimited, and set back to
     * true right after.
     */
    public static boolean suppressBackdrop = true;
    /**
     * messageIds is indexed [part][damage level], with levels 0 to 4. iconColors gives the image
     * palette for each damage level of the part icons.
     */
    public static final int[][] messageIds = new int[][]{{140, 116, 117, 118, 141}, {140, 119, 120, 121, 141}, {140, 122, 123, 124, 141}, {140, 125, 126, 127, 141}, {140, 128, 129, 130, 141}, {140, 131, 132, 133, 141}, {140, 134, 135, 136, 141}, {140, 137, 138, 139, 141}};
    public static final int[] iconColors = new int[]{211, 212, 213, 214, 215};
    /**
     * Horizontal scroll of the credits line in the garage header. creditScrollLimit is -1 until
     * the first draw measures the text, then holds the overflow in pixels, or 0 when the text
     * fits. creditScrollStep is the pixels moved per draw, and its sign gives the direction.
     * creditPauseStart is the time of the last stop at either end.
     */
    private int creditScrollStep;
    private int creditScrollX;
    private int creditScrollLimit;
    private long creditPauseStart;
    /**
     * Frame of the car animation on the paint screen, 0 to 31. step advances it once frameTick
     * passes 100 ms.
     */
    private static int animFrame;
    private static int frameTick;
    /**
     * String ids of the three paint slot labels, indexed by layoutMode.
     */
    private int[] paintPartLabelIds;
    /**
     * layoutMode is 1 for body (state 11), 2 for stripe (state 12) and 0 for trim (state 13). It
     * decides where drawPaintShop places the two side frames and which label sits in the centre.
     */
    private int layoutMode;

    /**
     * The first run opens screen 33 when no save exists and not in trial mode.
     * Otherwise it opens the default screen 23.
     */
    private static int pickStartState() {
        if (!Progress.saveExists && !Game.isTrialMode()) {
            return 33;
        }

        return defaultState();
    }

    /**
     * Target of the first-run screen's confirm, and the start screen when a save exists or in
     * trial mode. State 23 holds two buttons, tagged -4 and -5, that turn sound on or off and then
     * switch to the intro notice.
     */
    private static int defaultState() {
        return 23;
    }

    /**
     * The next reset then reopens the level screen, state 10, unless resumePending or firstRun
     * take priority or trial mode is on.
     */
    public final void requestRebuild() {
        backToLevelScreen = true;
    }

    /**
     * Sets per-instance timers and labels and records the font heights in the static fields. No
     * panel exists until reset calls setState.
     */
    public MenuScreen() {
        new Cache(6);
        prizeText = null;
        resumePending = false;
        animTimer = 0;
        blinkTimer = 0;
        blinkOn = true;
        creditScrollStep = 1;
        creditScrollX = 0;
        creditScrollLimit = -1;
        creditPauseStart = 0L;
        paintPartLabelIds = new int[]{44, 173, 174};
        firstRun = true;
        // These heights must be set before any rebuild, because rebuildPanel and the header
        // drawing use them for panel tops and line spacing.
        rowHeight = Canvas.fontHeight(3);
        titleHeight = Canvas.fontHeight(5);
        lineHeight = Canvas.fontHeight(5);
        footerHeight = Canvas.fontHeight(4);
    }

    // ── State machine ───────────────────────────────────────────────────────────────

    /** @param next the state id to switch to */
    private final void setState(int next) {
        // The switch runs while this.state still holds the old state, because cases 14, 20 and 21
        // branch on where the player came from. state is assigned only after the switch, and
        // rebuildPanel runs last because it reads the new state.
        backToLevelScreen = false;
        switch (next) {
            // Cases 1, 2 and 5 restore the row last confirmed in that menu.
            case 1:
                selectedIndex = savedMainIndex;
                break;
            case 2:
                selectedIndex = savedPlayIndex;
                break;
            case 5:
                selectedIndex = savedOptionsIndex;
                break;
            case 10:
                selectedIndex = savedLevelIndex;
                // The level screen is locked unless it was entered in mode 1, the current level
                // still has stages left and at least one of parts 0 and 7 is damaged. A
                // locked screen leaves out the last row, which is why the saved index is clamped
                // when the panel is built.
                locked = gameMode != 1 || Progress.stage >= Input.racesPerLevel[Progress.currentLevel] || Progress.partDamage[0] == 0 && Progress.partDamage[7] == 0;
                // In mode 1, the track, its type and the car count come from the Input tables for
                // Progress.currentLevel, so they are refreshed each time the level screen opens.
                if (gameMode == 1) {
                    trackId = Input.levelTracks[Progress.currentLevel];
                    trackType = Level.isSpecialTile(trackId);
                    carCount = Input.levelCarCounts[Progress.currentLevel];
                }
                break;
            // Paint states set layoutMode: state 11 gives 1, state 12 gives 2 and state 13 gives
            // 0.
            case 11:
                layoutMode = 1;
                break;
            case 12:
                layoutMode = 2;
                break;
            case 13:
                layoutMode = 0;
                break;
            // Entering the shop from the level screen resets the tab to 0. Returning from item
            // screen 15, 17 or 18 restores the row and tab saved in applySelection. Any other
            // entry, including a tab change from state 14 itself, starts at row 0 and keeps the
            // tab.
            case 14:
                if (this.state == 10) {
                    this.shopTab = 0;
                }
                if (this.state == 15 || this.state == 17 || this.state == 18) {
                    this.selectedIndex = savedShopRow;
                    this.shopTab = savedShopTab;
                } else {
                    this.selectedIndex = 0;
                }
                break;
            case 19:
                this.blinkOn = true;
                this.animTimer = 0;
                break;
            // Coming from the level screen shows the last chosen track. Re-entering state 20 from
            // itself, after a tab key, keeps the row just moved to. Any other entry starts at row
            // 0.
            case 20:
                if (this.state == 10) {
                    this.selectedIndex = savedTrackIndex;
                } else if (this.state != next) {
                    this.selectedIndex = 0;
                }
                break;
            // State 22 is never kept. It turns standings mode on and falls through to 21, so a
            // button tagged 22 opens the standings table.
            case 22:
                this.standingsMode = true;
                next = 21;
            case 21:
                // When stage is 0, the previous level is shown, but never below level 0. For
                // example, stage 0 at currentLevel 3 gives 2, stage 2 at currentLevel 3 gives 3,
                // and stage 0 at currentLevel 0 gives 0.
                this.standingsLevel = Progress.stage == 0 ? (Progress.currentLevel == 0 ? 0 : Progress.currentLevel - 1) : Progress.currentLevel;
                this.prizeText = null;
                if (this.standingsMode) {
                    this.textPanel.showRows(Progress.points, this.standingsLevel, Input.levelCarCounts[this.standingsLevel], StringTable.getString(144), this.standingsLevel, true, false);
                    break;
                } else {
                    // The prize check runs only when entering from another state, so switching
                    // from standings back to results, 21 to 21, does not bring the box back.
                    // prizeText takes Tables.prizeLabels at the index of whichever of the first
                    // three positions holds car 0.
                    if (this.state != 21) {
                        if (Game.race.carsByPosition[0] == 0) {
                            this.prizeText = Tables.prizeLabels[0];
                        }
                        if (Game.race.carsByPosition[1] == 0) {
                            this.prizeText = Tables.prizeLabels[1];
                        }
                        if (Game.race.carsByPosition[2] == 0) {
                            this.prizeText = Tables.prizeLabels[2];
                        }
                    }
                    this.textPanel.show(Game.race.carsByPosition, Input.levelCarCounts[this.standingsLevel], StringTable.getString(143), this.headerText);
                    break;
                }
            // Both cursor and shop tab go back to 0 for any state without its own case.
            case 26:
                this.selectedIndex = 0;
                break;
            default:
                this.selectedIndex = 0;
                this.shopTab = 0;
                break;
        }
        this.previousState = this.state;
        this.state = next;
        this.rebuildPanel();
    }

    /**
     * The tab helpers pass a fixed list of string ids, the highlighted tab and a font to
     * MenuList.setLabelIds. The about screen has a single tab.
     */
    private static final void addAboutTab(final MenuList menu, final int font) {
        menu.setLabelIds(new int[]{17}, 0, font);
    }

    private static final void addRaceTrackTabs(final MenuList menu, final int selected, final int font) {
        menu.setLabelIds(raceTrackNameIds, selected, font);
    }

    /**
     * Help has four tabs, shown by states 3, 8, 24 and 25 in that order, which is also the order
     * the tab keys step through.
     */
    private static final void addHelpTabs(final MenuList menu, final int selected, final int font) {
        menu.setLabelIds(new int[]{5, 18, 37, 222}, selected, font);
    }

    private static final void addArenaTabs(final MenuList menu, final int selected, final int font) {
        menu.setLabelIds(arenaNameIds, selected, font);
    }

    private static final void addShopTabs(final MenuList menu, final int selected, final int font) {
        menu.setLabelIds(new int[]{42, 43, 52}, selected, font);
    }

    /**
     * Drops the old panel and builds a new MenuList for this.state from the current screen size,
     * then lays it out and scrolls to selectedIndex. Most list screens start at y 85 and take
     * listHeight. Screens with a drawn header compute their own top so the list sits below what
     * render draws, and states with no case get an empty list.
     */
    private final void rebuildPanel() {
        if (this.screenPanel != null) {
            this.screenPanel = null;
        }
        // For example, a 240x320 screen with a 20-pixel soft-key bar gives listHeight 320 - 85 -
        // 20 = 215 and availableHeight 300.
        final int listHeight = Screen.getScreenHeight() - 85 - Game.softKeyBarHeight;
        final int screenWidth = Screen.getScreenWidth();
        final int screenHeight = Screen.getScreenHeight();
        final int availableHeight = screenHeight - Game.softKeyBarHeight;
        switch (this.state) {
            // Main menu. Tag 2 opens the play menu, 5 options, 3 help and 9 about. Tags -12 and -1
            // open a URL and exit. In demo mode, the single play button is replaced by a purchase
            // button (-12) and a limits button (26).
            case 1: {
                this.screenPanel = new MenuList(0, availableHeight, screenWidth, 1);
                if (Framework.demoMode) {
                    this.screenPanel.setTitleLayout(279, 8, 5);
                    this.screenPanel.addCell(Widget.createButton(-12, 281, 8, 5, true, -1));
                    this.screenPanel.addCell(Widget.createButton(26, 280, 8, 5, true, -1));
                } else {
                    this.screenPanel.setTitle(-1);
                    this.screenPanel.addCell(Widget.createButton(2, 2, 8, 5, true, -1));
                }
                if (Framework.extraLinkEnabled) {
                    this.screenPanel.addCell(Widget.createButton(-1, 181, 8, 5, true, -1));
                }
                this.screenPanel.addCell(Widget.createButton(5, 3, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(3, 5, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(9, 17, 8, 5, true, -1));
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                this.screenPanel.fixedScroll = true;
                break;
            }
            // Play menu. Tags -7 and -8 open the track picker for type 0 and type 1, -9 starts
            // level mode, and 22 opens the standings.
            case 2: {
                this.screenPanel = new MenuList(0, availableHeight, screenWidth, 1);
                this.screenPanel.setTitle(-1);
                this.screenPanel.addCell(Widget.createButton(-7, 8, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(-8, 9, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(-9, 10, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(22, 11, 8, 5, true, -1));
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                this.screenPanel.fixedScroll = true;
                break;
            }
            // Help and about pages each hold a tab strip, one resource text, and setMarks flags
            // that differ per tab: false/true on the first, true/true on the middle two,
            // true/false on the last.
            case 3: {
                this.screenPanel = new MenuList(0, MenuScreen.titleHeight, screenWidth, availableHeight - MenuScreen.titleHeight, true);
                addHelpTabs(this.screenPanel, 0, 5);
                this.screenPanel.addCell(Widget.createResource(22));
                this.screenPanel.setMarks(false, true);
                break;
            }
            // Options screen. Each selector has two options, and selectedIndex 1 means enabled;
            // applyToggle relies on this order. A button tagged 30 leads to the reset
            // confirmation.
            case 5: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight);
                this.screenPanel.setTitleLayout(4, 8, 5);
                if (MenuScreen.soundEnabled) {
                    final Widget widget1 = Widget.createSelector(-10, 13, 4, 5, -1);
                    widget1.addOption(16);
                    widget1.addOption(15);
                    widget1.selectedIndex = (Game.audio.musicEnabled ? 1 : 0);
                    this.screenPanel.addCell(widget1);
                    final Widget widget2 = Widget.createSelector(-11, 12, 4, 5, -1);
                    widget2.addOption(16);
                    widget2.addOption(15);
                    widget2.selectedIndex = (Game.audio.effectsEnabled ? 1 : 0);
                    this.screenPanel.addCell(widget2);
                }
                this.screenPanel.addCell(Widget.createButton(30, 172, 4, 5, true, -1));
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                this.screenPanel.fixedScroll = true;
                break;
            }
            // Exit confirmation. Tag -2 exits and tag 1 returns to the main menu. The cursor
            // starts on the last interactive cell, the return button.
            case 6: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight);
                this.screenPanel.setTitleLayout(6, 8, 5);
                this.screenPanel.addCell(Widget.createButton(-2, 28, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(1, 29, 8, 5, true, -1));
                this.selectedIndex = this.screenPanel.lastInteractiveIndex;
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                break;
            }
            case 8: {
                this.screenPanel = new MenuList(0, MenuScreen.titleHeight, screenWidth, availableHeight - MenuScreen.titleHeight, true);
                addHelpTabs(this.screenPanel, 1, 5);
                this.screenPanel.addCell(Widget.createResource(25));
                this.screenPanel.setMarks(true, true);
                break;
            }
            case 9: {
                this.screenPanel = new MenuList(0, MenuScreen.titleHeight, screenWidth, availableHeight - MenuScreen.titleHeight, true);
                addAboutTab(this.screenPanel, 5);
                this.screenPanel.addCell(Widget.createPlain(StringTable.getFormatted(23, new String[]{Screen.getAppProperty("MIDlet-Version"), StringTable.getString(24)})));
                this.screenPanel.setMarks(false, false);
                break;
            }
            // Level screen. In mode 0, the panel starts below the title line and track image that
            // drawLevelInfo draws. In mode 1, it starts at the top and adds the header text and a
            // segment grid for the level and stage.
            case 10: {
                int panelY;
                if (this.gameMode == 0) {
                    panelY = screenHeight / 40 + MenuScreen.lineHeight + Canvas.imageHeight(MenuScreen.arenaImageIds[0]);
                } else {
                    panelY = 0;
                }
                final int panelHeight = screenHeight - panelY - Game.softKeyBarHeight;
                this.screenPanel = new MenuList(0, panelY, screenWidth, panelHeight);
                Widget textItem;
                if (this.gameMode == 1) {
                    this.buildHeaderText();
                    this.screenPanel.addCell(Widget.createText(this.headerText, 3, 361));
                    this.screenPanel.addCell(Widget.createSegmentGrid(Progress.currentLevel, Progress.stage));
                    // The text has three lines: track type name, track name (prefixed by a label
                    // only in portrait) and car count. Mode 1 takes the track name from
                    // Input.levelTrackNames, and mode 0 takes it from the picker arrays at
                    // savedTrackIndex.
                    this.screenPanel.addCell(textItem = Widget.createPlain(new StringBuffer().append(StringTable.getString(2)).append(": ").append(((this.trackType == 0) ? StringTable.getString(8) : StringTable.getString(9)) + "\n" + (hasLandscapeLayout() ? "" : (new StringBuffer().append(StringTable.getString(35)).append(": ").toString())) + StringTable.getString(Input.levelTrackNames[Progress.currentLevel]) + "\n" + StringTable.getString(36) + ": " + this.carCount).toString()));
                } else {
                    this.screenPanel.addCell(textItem = Widget.createPlain(new StringBuffer().append(StringTable.getString(2)).append(": ").append(((this.trackType == 0) ? StringTable.getString(8) : StringTable.getString(9)) + "\n" + (hasLandscapeLayout() ? "" : (new StringBuffer().append(StringTable.getString(35)).append(": ").toString())) + ((this.trackType == 0) ? StringTable.getString(arenaNameIds[savedTrackIndex]) : StringTable.getString(raceTrackNameIds[savedTrackIndex])) + "\n" + StringTable.getString(36) + ": " + this.carCount).toString()));
                }
                // In landscape, the text is laid out at full width first so its height is known,
                // and the spacer gets that height negated. In portrait the spacer has height 0.
                int spacerHeight = 0;
                if (hasLandscapeLayout()) {
                    textItem.layout(screenWidth);
                    spacerHeight = -textItem.height;
                }
                this.screenPanel.addCell(Widget.createSpacer(spacerHeight));
                // Tag -3 starts the tutorial scene, 11 the paint screen, 14 the shop and 19 the
                // repair screen; the repair button is left out when locked.
                this.screenPanel.addCell(Widget.createButton(-3, 34, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(11, 31, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(14, 37, 8, 5, true, -1));
                if (!this.locked) {
                    this.screenPanel.addCell(Widget.createButton(19, 107, 8, 5, true, -1));
                }
                // For example, if savedLevelIndex points at the repair button and the screen is
                // now locked, the index is past lastInteractiveIndex and is pulled back to it.
                final int minIndex = this.screenPanel.firstInteractiveIndex;
                final int maxIndex = this.screenPanel.lastInteractiveIndex;
                this.selectedIndex = savedLevelIndex;
                if (this.selectedIndex > maxIndex) {
                    this.selectedIndex = maxIndex;
                }
                if (this.selectedIndex < minIndex) {
                    this.selectedIndex = minIndex;
                }
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                break;
            }
            // The paint screens use an empty full-screen list; drawPaintShop draws all their
            // content.
            case 13:
            case 11:
            case 12: {
                this.screenPanel = new MenuList(0, 0, screenWidth, screenHeight);
                break;
            }
            case 14: {
                this.buildLevelList();
                break;
            }
            // Item screens: 15 for an owned item, 17 for a purchase confirmation that lists price
            // and money, and 18 for an item the player cannot afford.
            case 15: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createText(StringTable.getString(MenuScreen.titleIds[this.shopItem]), 4, 365));
                this.screenPanel.addCell(Widget.createPlain(new StringBuffer().append(StringTable.getString(MenuScreen.descIds[this.shopItem])).append("\n").append(StringTable.getString(238)).toString()));
                break;
            }
            case 17: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createText(StringTable.getString(MenuScreen.titleIds[this.shopItem]), 4, 365));
                this.screenPanel.addCell(Widget.createPlain(new StringBuffer().append(StringTable.getString(168)).append(": ").append("$").append(this.shopPrice).append("\n").append(StringTable.getString(41)).append(": ").append("$").append(Progress.money).append("\n").append(StringTable.getString(MenuScreen.descIds[this.shopItem])).toString()));
                break;
            }
            case 18: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createText(StringTable.getString(MenuScreen.titleIds[this.shopItem]), 4, 365));
                this.screenPanel.addCell(Widget.createPlain(new StringBuffer().append(StringTable.getString(MenuScreen.descIds[this.shopItem])).append("\n").append(StringTable.getString(94)).toString()));
                break;
            }
            case 19: {
                this.buildRepairPanel();
                break;
            }
            // Track picker below a fixed 110-pixel top, with tabs and a preview image for
            // selectedIndex. The index must stay within the arena or race arrays for the current
            // type.
            case 20: {
                final int panelHeight = screenHeight - 110 - Game.softKeyBarHeight;
                this.screenPanel = new MenuList(0, 110, screenWidth, panelHeight, true);
                if (this.trackType == 0) {
                    addArenaTabs(this.screenPanel, this.selectedIndex, 4);
                    this.screenPanel.addCell(Widget.createImage(MenuScreen.arenaImageIds[this.selectedIndex]));
                    break;
                } else {
                    addRaceTrackTabs(this.screenPanel, this.selectedIndex, 4);
                    this.screenPanel.addCell(Widget.createImage(MenuScreen.raceTrackImageIds[this.selectedIndex]));
                    break;
                }
            }
            // Start screen with two title strings and two buttons; the cursor starts on the first
            // button.
            case 23: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight);
                this.screenPanel.setTitles(207, 208, 8, 8, 5);
                this.screenPanel.addCell(Widget.createButton(-4, 28, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(-5, 29, 8, 5, true, -1));
                this.selectedIndex = this.screenPanel.firstInteractiveIndex;
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                break;
            }
            case 24: {
                this.screenPanel = new MenuList(0, MenuScreen.titleHeight, screenWidth, availableHeight - MenuScreen.titleHeight, true);
                addHelpTabs(this.screenPanel, 2, 5);
                this.screenPanel.addCell(Widget.createResource(26));
                this.screenPanel.setMarks(true, true);
                break;
            }
            case 25: {
                this.screenPanel = new MenuList(0, MenuScreen.titleHeight, screenWidth, availableHeight - MenuScreen.titleHeight, true);
                addHelpTabs(this.screenPanel, 3, 5);
                this.screenPanel.addCell(Widget.createResource(27));
                this.screenPanel.setMarks(true, false);
                break;
            }
            // Limits screen, with a single button to the play menu; render draws the limit text
            // above it.
            case 26: {
                this.screenPanel = new MenuList(0, availableHeight, screenWidth, 1);
                this.screenPanel.setTitle(-1);
                this.screenPanel.addCell(Widget.createButton(2, 2, 8, 5, true, -1));
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                this.screenPanel.fixedScroll = true;
                break;
            }
            // Reset confirmation. Tag -6 resets progress and tag 5 returns to options. The cursor
            // starts on the return button, and this panel alone is laid out centred.
            case 30: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight);
                this.screenPanel.setTitleLayout(215, 8, 5);
                this.screenPanel.addCell(Widget.createText(StringTable.getString(216), 4));
                this.screenPanel.addCell(Widget.createButton(-6, 28, 8, 5, true, -1));
                this.screenPanel.addCell(Widget.createButton(5, 29, 8, 5, true, -1));
                this.selectedIndex = this.screenPanel.lastInteractiveIndex;
                this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
                break;
            }
            // States 31 to 34 each show one full text from a resource.
            case 31: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createFromResource(217, 3));
                break;
            }
            case 32: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createFromResource(248, 3));
                break;
            }
            case 33: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createFromResource(249, 3));
                break;
            }
            case 34: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight, true);
                this.screenPanel.addCell(Widget.createFromResource(250, 3));
                break;
            }
            default: {
                this.screenPanel = new MenuList(0, 85, screenWidth, listHeight);
                break;
            }
        }
        if (this.screenPanel != null) {
            if (this.state == 30) {
                this.screenPanel.layoutCentered();
            } else {
                this.screenPanel.layoutAll();
            }
            // In trial mode, the shop and repair panels cannot be scrolled.
            if (Game.isTrialMode() && (this.state == 17 || this.state == 14 || this.state == 19)) {
                this.screenPanel.fixedScroll = true;
            }
            // Scrolling is applied and finished in one go, so a rebuilt screen appears already
            // scrolled to the cursor.
            if (this.screenPanel.hasInteractiveCell()) {
                this.screenPanel.scrollTo(this.selectedIndex);
                this.screenPanel.finishScroll();
            }
        }
    }

    /**
     * The panel top equals the height of the garage header from drawGarageHeader (title line,
     * image 547 and credits line), so the list starts right under it.
     */
    private final void buildRepairPanel() {
        final int panelTop = Screen.getScreenHeight() / 40 + MenuScreen.lineHeight + Canvas.imageHeight(547) + MenuScreen.footerHeight;
        final int panelHeight = Screen.getScreenHeight() - panelTop - Game.softKeyBarHeight;
        this.screenPanel = new MenuList(0, panelTop, Screen.getScreenWidth(), panelHeight, true);
        this.screenPanel.setLabelIds(MenuScreen.partNameIds, this.selectedPart, 3);
        // The damage level picks the message and the icon image 548 + level, and a damaged part
        // also lists its repair price. For example, part 2 at level 1 costs costTable[2][0] = 10.
        final int tier = Progress.partDamage[this.selectedPart];
        String text = StringTable.getString(MenuScreen.messageIds[this.selectedPart][tier]);
        if (tier != 0) {
            text = new StringBuffer().append(text).append("\n").append(StringTable.getString(106)).append(" ").append(costTable[this.selectedPart][tier - 1]).append(" ").append(StringTable.getString(104)).append("\n").append(StringTable.getString(105)).toString();
        }
        this.screenPanel.addCell(Widget.createText(text, 3, -1, 548 + tier));
    }

    /**
     * Both helpers test width > height. isLandscape drives the shop header, and hasLandscapeLayout
     * drives the level screen text.
     */
    private static boolean isLandscape() {
        return Screen.getScreenWidth() > Screen.getScreenHeight();
    }

    private static boolean hasLandscapeLayout() {
        return Screen.getScreenWidth() > Screen.getScreenHeight();
    }

    /**
     * Shop list. headerSpace follows the three layouts in drawShopHeader: landscape puts title and
     * image side by side, screens 160 pixels tall or less drop the title line, and taller portrait
     * screens stack title, image and money line.
     */
    private final void buildLevelList() {
        int headerSpace;
        if (isLandscape()) {
            headerSpace = Math.max(MenuScreen.lineHeight, Canvas.imageHeight(547));
        } else if (Screen.getScreenHeight() <= 160) {
            headerSpace = Canvas.imageHeight(547) + MenuScreen.footerHeight;
        } else {
            headerSpace = MenuScreen.lineHeight + Canvas.imageHeight(547) + MenuScreen.footerHeight;
        }
        final int listTop = Screen.getScreenHeight() / 40 + headerSpace;
        final int listHeight = Screen.getScreenHeight() - listTop - Game.softKeyBarHeight;
        this.screenPanel = new MenuList(0, listTop, Screen.getScreenWidth(), listHeight, true);
        addShopTabs(this.screenPanel, this.shopTab, 5);
        // One row per item in the current tab, showing its title and either its price from
        // Tables.unitCosts or string 167 when its ownedFlags entry is non-zero.
        for (int i = 0; i < Tables.slotGroups[this.shopTab].length; ++i) {
            this.screenPanel.addCell(Widget.createLocalizedLabel(MenuScreen.titleIds[Tables.slotGroups[this.shopTab][i]], (Progress.ownedFlags[Tables.slotGroups[this.shopTab][i]] == 0) ? ("$" + Tables.unitCosts[Tables.slotGroups[this.shopTab][i]]) : StringTable.getString(167), 3, 361));
        }
        // selectedIndex must be a valid row of the current tab; setState resets it to 0 when the
        // tab changes.
        this.screenPanel.getCell(this.selectedIndex).offsetY = 1;
    }

    // ── Soft-key layout ─────────────────────────────────────────────────────────────

    private final void updateSoftKeys() {
        // Runs every step, so labels follow the cursor. In trial mode, the labels of the shop
        // list, purchase and repair screens are left as they were. In state 5, the right label
        // appears only while the cursor is on the button tagged 30.
        switch (this.state) {
            case 1:
            case 23:
                Game.setSoftLabels(7, 19);
                break;
            case 3:
            case 8:
            case 9:
            case 15:
            case 18:
            case 24:
            case 25:
                Game.setSoftLabels(21, -1);
                break;
            case 5:
                Game.setSoftLabels(21, (this.screenPanel.getCell(this.selectedIndex).tag == 30) ? 19 : -1);
                break;
            case 11:
            case 12:
            case 13:
                Game.setSoftLabels(-1, 38);
                break;
            case 14:
                if (!Game.isTrialMode()) {
                    Game.setSoftLabels(21, 78);
                }
                break;
            case 17:
                if (!Game.isTrialMode()) {
                    Game.setSoftLabels(21, 93);
                }
                break;
            case 19:
                if (!Game.isTrialMode()) {
                    updateBuyKeys();
                }
                break;
            // On the results screen opened from the play menu, only the left label shows.
            // Otherwise the left label appears only in standings mode.
            case 21:
                if (this.previousState == 2) {
                    Game.setSoftLabels(21, -1);
                    break;
                }
                if (this.standingsMode) {
                    Game.setSoftLabels(21, 180);
                    break;
                }
                Game.setSoftLabels(-1, 180);
                break;
            case 31:
                Game.setSoftLabels(-1, 180);
                break;
            case 32:
            case 33:
            case 34:
                Game.setSoftLabels(7, 180);
                break;
            default:
                Game.setSoftLabels(21, 19);
                break;
        }
    }

    /**
     * Damage levels count down. Level 0 means nothing is left to repair, and the price of level n
     * sits at column n-1. For example, part 1 at level 3 costs costTable[1][2] = 15.
     */
    private static boolean canAfford(final int slot) {
        // Levels run 0 to 4, matching the four cost columns and the five entries in each
        // messageIds row and in iconColors.
        int level = Progress.partDamage[slot];
        if (level == 0) {
            return false;
        }
        --level;
        return Progress.credits >= MenuScreen.costTable[slot][level];
    }

    /**
     * Shows label 240 only while the selected part can be repaired with the credits held.
     */
    private void updateBuyKeys() {
        Game.setSoftLabels(21, canAfford(this.selectedPart) ? 240 : -1);
    }

    // ── Scene ───────────────────────────────────────────────────────────────────────

    public final void reset() {
        // Captured before the first-run branch clears firstRun; music starts only on resets after
        // the first one.
        final boolean wasFirstRun = this.firstRun;
        // A fresh results panel each time, with its top one pixel below the title font height.
        this.textPanel = new ScoreList(MenuScreen.titleHeight + 1);
        // resumePending has the highest priority, then the first run. After that, backToLevelScreen
        // sends the player back to the level screen, and otherwise to the main menu or the hint
        // dialog.
        if (this.resumePending) {
            this.resumePending = false;
            this.setState(1);
        } else if (this.firstRun) {
            this.setState(pickStartState());
            this.firstRun = false;
        } else if (!this.backToLevelScreen) {
            if (!Game.isTrialMode()) {
                // Mode 1 after a race that finished and was not quit opens the hint dialog
                // instead of the main menu.
                if (this.gameMode == 1 && Game.race.raceOver && !Input.slowMotion) {
                    this.standingsMode = false;
                    this.setState(21);
                } else {
                    this.setState(1);
                }
            }
        } else if (!Game.isTrialMode()) {
            this.setState(10);
        }
        if (!wasFirstRun) {
            playMenuMusic();
        }
    }

    /**
     * Starts music track 0 only when music is enabled.
     */
    private static void playMenuMusic() {
        if (Game.audio.musicEnabled) {
            Game.audio.playMusic(0);
        }
    }

    /**
     * Dropping both panels makes step, render and onKey return early until reset builds a new
     * panel. A pending image refresh is cancelled and music stops.
     */
    public final void dispose() {
        this.screenPanel = null;
        this.textPanel = null;
        MenuScreen.repaintRequested = false;
        Game.audio.stopMusic();
    }

    /**
     * Per frame: update the panels, then the state timers, a pending image refresh and the
     * soft-key labels.
     */
    public final void step(final int unused, final int delta) {
        if (this.screenPanel == null) {
            return;
        }
        this.screenPanel.update(delta);
        if (this.textPanel != null) {
            this.textPanel.update(delta);
        }
        switch (this.state) {
            case 13:
            case 11:
            case 12:
                // For example, with 40 ms deltas frameTick goes 40, 80, 120. At 120 the frame
                // advances and the tick restarts at 0, so the remainder is dropped and each frame
                // lasts 120 ms here.
                MenuScreen.frameTick += delta;
                if (MenuScreen.frameTick > 100) {
                    MenuScreen.animFrame = (MenuScreen.animFrame + 1) % 32;
                    MenuScreen.frameTick = 0;
                    break;
                }
                break;
            case 19:
                if (!Game.isTrialMode()) {
                    this.blinkTimer += delta;
                    // The selected part blinks with a 250 ms period. animTimer restarts
                    // every 2 s.
                    if (this.blinkTimer > 250) {
                        this.blinkOn = !this.blinkOn;
                        this.blinkTimer = 0;
                    }
                    if (this.animTimer < 2000) {
                        this.animTimer += delta;
                        break;
                    }
                    this.animTimer = 0;
                    break;
                }
                break;
        }
        // The flag set by copyPalette is consumed here, once per step.
        if (MenuScreen.repaintRequested) {
            refreshPaintedImages();
        }
        this.updateSoftKeys();
    }

    /**
     * Default header using the narrow image 544.
     */
    private final void drawFrame(final Canvas graphics) {
        drawHeader(graphics, false);
    }

    /**
     * withWide draws image 545 instead of 544, centred at the top. At level 7, image 546 is drawn
     * right below, at the height of image 544. imagePalette is reset to -1 first, the value the
     * palette draws elsewhere restore afterwards.
     */
    private static void drawHeader(final Canvas graphics, final boolean withWide) {
        graphics.imagePalette = -1;
        graphics.drawImage(withWide ? 545 : 544, Screen.getScreenWidth() >> 1, 0, 17);
        if (Progress.currentLevel == 7) {
            graphics.drawImage(546, Screen.getScreenWidth() >> 1, Canvas.imageHeight(544), 33);
        }
    }

    /**
     * Mode 1, level 7 uses string 155. Other levels format string 76, or 77 on stage 3, with the
     * level name, stage + 1 and the stage count, where a count of 4 is shown as 3. For example,
     * level 2 at stage 1 with 4 races formats name, "2", "3". Mode 0 uses 153 for type 0 and 154
     * otherwise.
     */
    private void buildHeaderText() {
        if (this.gameMode == 1) {
            if (Progress.currentLevel == 7) {
                this.headerText = StringTable.getString(155);
            } else {
                int stages = Input.racesPerLevel[Progress.currentLevel];
                if (stages == 4) {
                    --stages;
                }
                final String[] args = {StringTable.getString(145 + Progress.currentLevel), Integer.toString(Progress.stage + 1), Integer.toString(stages)};
                if (Progress.stage == 3) {
                    this.headerText = StringTable.getFormatted(77, args);
                } else {
                    this.headerText = StringTable.getFormatted(76, args);
                }
                return;
            }
        } else {
            if (this.trackType == 0) {
                this.headerText = StringTable.getString(153);
                return;
            }
            this.headerText = StringTable.getString(154);
        }
    }

    /**
     * Draws per state: a header image, then state-specific extras, then the panel. The results
     * screen draws textPanel instead of screenPanel.
     */
    public final void render(final Canvas graphics) {
        if (this.screenPanel == null) {
            return;
        }
        switch (this.state) {
            case 1:
                this.drawFrame(graphics);
                this.screenPanel.draw(graphics);
                // The cheat notice is centred a quarter of the screen height above the middle.
                if (Game.cheatMode) {
                    graphics.textColor = 16711680;
                    graphics.drawString("cheat code open", Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 2), 17);
                    break;
                }
                break;
            case 3:
            case 8:
            case 24:
            case 25:
                drawHeader(graphics, true);
                graphics.setFont(5);
                graphics.drawString(StringTable.getString(5), 4, 0, 20);
                this.screenPanel.draw(graphics);
                break;
            case 9:
                drawHeader(graphics, true);
                graphics.setFont(5);
                graphics.drawString(StringTable.getString(17), 4, 0, 20);
                this.screenPanel.draw(graphics);
                break;
            case 10:
                drawHeader(graphics, true);
                this.drawLevelInfo(graphics);
                this.screenPanel.draw(graphics);
                break;
            case 13:
            case 11:
            case 12:
                drawHeader(graphics, true);
                this.drawPaintShop(graphics, (this.state == 11) ? MenuScreen.bodyColor : ((this.state == 12) ? MenuScreen.stripeColor : MenuScreen.trimColor));
                this.screenPanel.draw(graphics);
                break;
            case 14:
                drawHeader(graphics, true);
                this.drawShopHeader(graphics);
                this.screenPanel.draw(graphics);
                break;
            case 19:
                drawHeader(graphics, true);
                this.drawGarageHeader(graphics);
                this.screenPanel.draw(graphics);
                break;
            case 20:
                if (Framework.levelLimited) {
                    MenuScreen.suppressBackdrop = false;
                }
                drawHeader(graphics, true);
                this.screenPanel.draw(graphics);
                if (Framework.levelLimited) {
                    MenuScreen.suppressBackdrop = true;
                    break;
                }
                break;
            case 21:
                // The warning box is drawn at fixed coordinates on top of the hint panel. It is
                // shown only while prizeText is set.
                drawHeader(graphics, true);
                this.textPanel.draw(graphics);
                if (this.prizeText != null) {
                    Game.drawFrame(graphics, 12, 80, 216, 160);
                    graphics.setFont(5);
                    graphics.drawString(StringTable.getString(164), 120, 80, 1);
                    graphics.drawString(this.prizeText, 120, 160, 33);
                    graphics.setFont(3);
                    graphics.drawString(StringTable.getString(165), 120, 240 - MenuScreen.rowHeight, 33);
                    graphics.drawString(StringTable.getString(166), 120, 240, 33);
                    break;
                }
                break;
            case 22:
                break;
            case 26:
                this.drawFrame(graphics);
                graphics.setFont(4);
                // The limits text shows the level limit only, the time limit only, or both on two
                // lines. The lines are centred at half the screen height minus an eighth, then
                // minus a thirty-second.
                if (Framework.levelLimited && !Framework.timeLimited) {
                    graphics.drawString(new StringBuffer().append("1 ").append(StringTable.getString(282)).toString(), Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3), 17);
                } else if (!Framework.levelLimited && Framework.timeLimited) {
                    graphics.drawString(new StringBuffer().append(Framework.timeLimitText).append(StringTable.getString(283)).toString(), Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3), 17);
                } else {
                    graphics.drawString(new StringBuffer().append(Framework.timeLimitText).append(StringTable.getString(283)).toString(), Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 3), 17);
                    graphics.drawString(new StringBuffer().append("1 ").append(StringTable.getString(282)).toString(), Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) - (Screen.getScreenHeight() >> 5), 17);
                }
                break;
            default:
                this.drawFrame(graphics);
                this.screenPanel.draw(graphics);
                break;
        }
    }

    // ── Input ───────────────────────────────────────────────────────────────────────

    public final void onKey(final int key) {
        // Two cheat checks run first, then the key groups. -11 and -7 leave the screen. -6, -5 and
        // 53 confirm. -4 and 54 step forward through tabs and values, -3 and 52 step back. -2 and
        // 56 move to the next row, -1 and 50 to the previous one.
        if (this.screenPanel == null) {
            return;
        }
        if (this.state == 9) {
            // On the about screen, the low byte of each key is shifted into a buffer masked to 56
            // bits, holding the last seven keys. When it equals the fixed value, cheat mode
            // toggles and the buffer clears. A negative key code sign-extends when cast to byte,
            // so it sets every bit above its own byte.
            Game.cheatBuffer = (Game.cheatBuffer << 8 | (byte) key);
            Game.cheatBuffer &= 0xFFFFFFFFFFFFFFL;
            if (Game.cheatBuffer == 14411536054958393L) {
                Game.cheatMode = !Game.cheatMode;
                Game.cheatBuffer = 0L;
            }
        }
        if (this.state == 1) {
            // cheatProgress stays within 0 to 4 as an index into cheatKeys, because it returns to
            // 0 on the fifth match.
            if (key == MenuScreen.cheatKeys[this.cheatProgress]) {
                ++this.cheatProgress;
                if (this.cheatProgress == 5) {
                    if (Framework.cheatsEnabled) {
                        Game.cheatMode = !Game.cheatMode;
                    }
                    this.cheatProgress = 0;
                }
            } else {
                this.cheatProgress = 0;
            }
        }
        switch (key) {
            case -11:
            case -7: {
                switch (this.state) {
                    case 1: {
                        if (!Game.isTrialMode()) {
                            this.setState(6);
                        }
                        break;
                    }
                    case 6: {
                        if (!Game.isTrialMode()) {
                            this.setState(1);
                        }
                        break;
                    }
                    case 19:
                    case 14: {
                        if (!Game.isTrialMode()) {
                            this.setState(10);
                            break;
                        }
                        break;
                    }
                    case 5:
                    case 9:
                    case 26:
                    case 2:
                    case 8:
                    case 3:
                    case 24:
                    case 25: {
                        this.setState(1);
                        break;
                    }
                    // Back from the level screen goes to the play menu in mode 1 and to the track
                    // picker in mode 0.
                    case 10: {
                        if (this.gameMode == 1) {
                            this.setState(2);
                            break;
                        }
                        this.setState(20);
                        break;
                    }
                    // Item screens return to previousState, the shop list they were opened from.
                    case 15:
                    case 17:
                    case 18: {
                        this.setState(this.previousState);
                        break;
                    }
                    case 20: {
                        this.setState(2);
                        break;
                    }
                    // Back on the results screen opened from the play menu returns there.
                    // Standings go to results, and results without a prize box go to standings. An
                    // open prize box is only closed.
                    case 21: {
                        if (this.previousState == 2) {
                            this.setState(this.previousState);
                            break;
                        }
                        if (this.standingsMode) {
                            this.standingsMode = false;
                            this.setState(21);
                            break;
                        }
                        if (this.prizeText == null) {
                            this.standingsMode = true;
                            this.setState(21);
                            break;
                        }
                        this.prizeText = null;
                        break;
                    }
                    case 30: {
                        this.setState(5);
                        break;
                    }
                    // Back on the start screen and on text screens 32 to 34 exits the app.
                    case 23:
                    case 32:
                    case 33:
                    case 34: {
                        Screen.exitApp();
                        break;
                    }
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (this.state) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 20:
                    case 23:
                    case 26:
                    case 30: {
                        this.applySelection();
                        break;
                    }
                    case 14: {
                        if (!Game.isTrialMode()) {
                            this.applySelection();
                            break;
                        }
                        break;
                    }
                    case 17: {
                        // savedShopTab and savedShopRow point at the item chosen in
                        // applySelection. The item is marked owned, its price is taken from money
                        // and progress is saved. The shop list then reopens on the same row and
                        // tab, because the state it leaves is 17.
                        Progress.ownedFlags[Tables.slotGroups[MenuScreen.savedShopTab][MenuScreen.savedShopRow]] = 1;
                        // This sound, like those for repairs and paint, plays only while effects
                        // are on and music is off.
                        if (Game.audio.effectsEnabled && !Game.audio.musicEnabled) {
                            Game.audio.playEffect(11);
                        }
                        Progress.money -= this.shopPrice;
                        Progress.save();
                        this.setState(14);
                        break;
                    }
                    case 19: {
                        // The repair screen is rebuilt after a purchase, so the text and price
                        // for the new level are shown.
                        if (!Game.isTrialMode() && canAfford(this.selectedPart)) {
                            this.animTimer = 0;
                            this.blinkOn = true;
                            this.buyRepair(this.selectedPart);
                            this.setState(19);
                            break;
                        }
                        break;
                    }
                    // Confirm does nothing on results opened from the play menu. Standings go to
                    // the level screen, or to state 31 at level 7. Results without a prize box
                    // open the standings in mode 1 and the main menu in mode 0.
                    case 21: {
                        if (this.previousState != 2) {
                            if (this.standingsMode) {
                                if (Progress.currentLevel == 7) {
                                    this.setState(31);
                                    break;
                                }
                                this.setState(10);
                                break;
                            } else {
                                if (this.prizeText == null) {
                                    if (this.gameMode == 1) {
                                        this.standingsMode = true;
                                        this.setState(21);
                                        break;
                                    }
                                    this.setState(1);
                                    break;
                                } else {
                                    this.prizeText = null;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 31: {
                        this.setState(2);
                        break;
                    }
                    case 32:
                    case 34: {
                        if (!Game.isTrialMode()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    // The first-run screen confirms into the start screen.
                    case 33: {
                        this.setState(defaultState());
                        break;
                    }
                }
                break;
            }
            case -4:
            case 54: {
                switch (this.state) {
                    case 5: {
                        if (MenuScreen.soundEnabled) {
                            this.screenPanel.getCell(this.selectedIndex).selectNext();
                            this.applyToggle();
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.setState(8);
                        break;
                    }
                    case 8: {
                        this.setState(24);
                        break;
                    }
                    case 24: {
                        this.setState(25);
                        break;
                    }
                    case 14: {
                        // The tab stops at the last group and does not wrap.
                        if (!Game.isTrialMode() && this.shopTab < Tables.slotGroups.length - 1) {
                            ++this.shopTab;
                            this.setState(14);
                            break;
                        }
                        break;
                    }
                    case 19: {
                        // There are eight parts, 0 to 7, matching partImageIds and
                        // costTable.
                        if (!Game.isTrialMode() && this.selectedPart < 7) {
                            ++this.selectedPart;
                            this.setState(19);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (!Framework.levelLimited) {
                            // Type 0 offers four choices (arenaNameIds) and type 1 offers three
                            // (raceTrackNameIds), so the highest index is 3 or 2.
                            if (this.selectedIndex < ((this.trackType == 0) ? 3 : 2)) {
                                ++this.selectedIndex;
                                this.setState(20);
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case 21: {
                        // For example, a forward key at level 6 moves to 7, and the next press at
                        // 7 is ignored.
                        if (this.standingsMode && this.standingsLevel < 7) {
                            ++this.standingsLevel;
                            this.textPanel.showRows(Progress.points, this.standingsLevel, Input.levelCarCounts[this.standingsLevel], StringTable.getString(144), this.standingsLevel, true, false);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        // All three selectors wrap around through the seven colorPairs entries.
                        // colorNameIds has the same length, so each index also names a label.
                        if (++MenuScreen.trimColor > MenuScreen.colorPairs.length - 1) {
                            MenuScreen.trimColor = 0;
                        }
                        this.applyPaint(2, MenuScreen.trimColor);
                        break;
                    }
                    case 11: {
                        if (++MenuScreen.bodyColor > MenuScreen.colorPairs.length - 1) {
                            MenuScreen.bodyColor = 0;
                        }
                        this.applyPaint(0, MenuScreen.bodyColor);
                        break;
                    }
                    case 12: {
                        if (++MenuScreen.stripeColor > MenuScreen.colorPairs.length - 1) {
                            MenuScreen.stripeColor = 0;
                        }
                        this.applyPaint(1, MenuScreen.stripeColor);
                        break;
                    }
                }
                break;
            }
            case -3:
            case 52: {
                switch (this.state) {
                    case 5: {
                        if (MenuScreen.soundEnabled) {
                            this.screenPanel.getCell(this.selectedIndex).selectPrevious();
                            this.applyToggle();
                            break;
                        }
                        break;
                    }
                    case 24: {
                        this.setState(8);
                        break;
                    }
                    case 8: {
                        this.setState(3);
                        break;
                    }
                    case 25: {
                        this.setState(24);
                        break;
                    }
                    case 14: {
                        if (!Game.isTrialMode() && this.shopTab > 0) {
                            --this.shopTab;
                            this.setState(14);
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (!Game.isTrialMode() && this.selectedPart > 0) {
                            --this.selectedPart;
                            this.setState(19);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            this.setState(20);
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (this.standingsMode && this.standingsLevel > 0) {
                            --this.standingsLevel;
                            this.textPanel.showRows(Progress.points, this.standingsLevel, Input.levelCarCounts[this.standingsLevel], StringTable.getString(144), this.standingsLevel, true, false);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (--MenuScreen.trimColor < 0) {
                            MenuScreen.trimColor = MenuScreen.colorPairs.length - 1;
                        }
                        this.applyPaint(2, MenuScreen.trimColor);
                        break;
                    }
                    case 11: {
                        if (--MenuScreen.bodyColor < 0) {
                            MenuScreen.bodyColor = MenuScreen.colorPairs.length - 1;
                        }
                        this.applyPaint(0, MenuScreen.bodyColor);
                        break;
                    }
                    case 12: {
                        if (--MenuScreen.stripeColor < 0) {
                            MenuScreen.stripeColor = MenuScreen.colorPairs.length - 1;
                        }
                        this.applyPaint(1, MenuScreen.stripeColor);
                        break;
                    }
                }
                break;
            }
            case -2:
            case 56: {
                switch (this.state) {
                    case 14:
                    case 1:
                    case 23:
                    case 30:
                    case 6:
                    case 5: {
                        // findNext returns the new cursor index, which is stored back so later
                        // rebuilds and confirms use it.
                        this.selectedIndex = this.screenPanel.findNext(this.selectedIndex);
                        break;
                    }
                    case 10: {
                        if (!Framework.demoMode || !Framework.levelLimited) {
                            this.selectedIndex = this.screenPanel.findNext(this.selectedIndex);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (Framework.demoMode && Framework.levelLimited) {
                            // In demo mode with a level limit, findNext repeats until it lands on
                            // row 0 or 3, so the other rows are skipped. This relies on findNext
                            // reaching one of them.
                            do {
                                this.selectedIndex = this.screenPanel.findNext(this.selectedIndex);
                            } while (this.selectedIndex != 0 && this.selectedIndex != 3);
                            break;
                        }
                        this.selectedIndex = this.screenPanel.findNext(this.selectedIndex);
                        break;
                    }
                    // Paint states change slot with the row keys. Next goes 11 to 12 and 13 to 11,
                    // previous goes 11 to 13 and 12 to 11, and next in 12 or previous in 13 does
                    // nothing.
                    case 11: {
                        this.setState(12);
                        break;
                    }
                    case 13: {
                        this.setState(11);
                        break;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                switch (this.state) {
                    case 14:
                    case 1:
                    case 23:
                    case 30:
                    case 6:
                    case 5: {
                        this.selectedIndex = this.screenPanel.findPrevious(this.selectedIndex);
                        break;
                    }
                    case 10: {
                        if (!Framework.demoMode || !Framework.levelLimited) {
                            this.selectedIndex = this.screenPanel.findPrevious(this.selectedIndex);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (Framework.demoMode && Framework.levelLimited) {
                            do {
                                this.selectedIndex = this.screenPanel.findPrevious(this.selectedIndex);
                            } while (this.selectedIndex != 0 && this.selectedIndex != 3);
                            break;
                        }
                        this.selectedIndex = this.screenPanel.findPrevious(this.selectedIndex);
                        break;
                    }
                    case 11: {
                        this.setState(13);
                        break;
                    }
                    case 12: {
                        this.setState(11);
                        break;
                    }
                }
                break;
            }
            case 48: {
                switch (this.state) {
                    case 14: {
                        if (Game.cheatMode) {
                            // In the shop with cheat mode on, key 48 adds 1000 money without
                            // saving.
                            Progress.money += 1000;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Passes key releases to the current panel.
     */
    public final void onKeyRelease(final int keyCode) {
        this.screenPanel.onKeyRelease(keyCode);
    }

    private void applyToggle() {
        // Called after the selector has moved. hasPrevious true means option index 1, the enabled
        // option, is now selected. Tag -10 is music and -11 is effects.
        final boolean checked = this.screenPanel.getCell(this.selectedIndex).hasPrevious();
        final int tag = this.screenPanel.getCell(this.selectedIndex).tag;
        switch (tag) {
            case -10: {
                Game.audio.setMusicEnabled(checked);
                if (checked) {
                    Game.audio.playMusic(0);
                    break;
                }
                break;
            }
            case -11: {
                // Sample 3 plays only when effects go from off to on while music is off. Turning
                // effects off stops it.
                final boolean previousEffects = Game.audio.effectsEnabled;
                Game.audio.effectsEnabled = checked;
                if (checked) {
                    if (!previousEffects && !Game.audio.musicEnabled) {
                        Game.audio.playEffect(3);
                        break;
                    }
                    break;
                } else {
                    Game.audio.stopEffect(3);
                    break;
                }
            }
        }
    }

    /**
     * One repair lowers the part's damage level by one and charges the price of the level it
     * leaves. For example, part 0 at level 2 costs costTable[0][1] = 5 credits and drops to level
     * 1. The canAfford check makes a call with nothing affordable change nothing.
     */
    private void buyRepair(final int slot) {
        if (canAfford(slot)) {
            int level = Progress.partDamage[slot];
            Progress.credits -= MenuScreen.costTable[slot][--level];
            Progress.partDamage[slot] = level;
            if (Game.audio.effectsEnabled && !Game.audio.musicEnabled) {
                Game.audio.playEffect(10);
            }
            Progress.save();
        }
    }

    /**
     * Draws the garage header: the title, car image 547 centred, each part icon over it in the
     * palette of its damage level, and a credits line that scrolls when wider than the screen.
     */
    private void drawGarageHeader(final Canvas graphics) {
        graphics.setFont(5);
        final int top = Screen.getScreenHeight() / 40;
        graphics.drawString(StringTable.getString(210), Screen.getScreenWidth() >> 1, top, 17);
        int y = top + MenuScreen.lineHeight;
        graphics.setFont(4);
        final int x = Screen.getScreenWidth() - Canvas.imageWidth(547) >> 1;
        graphics.drawImage(547, x, y, 20);
        for (int i = 0; i < MenuScreen.partImageIds.length; ++i) {
            if (i != this.selectedPart || this.blinkOn) {
                // The colour of each slot shows its damage level from 0 to 4. The slot under the
                // cursor is skipped on blink-off frames.
                graphics.imagePalette = MenuScreen.iconColors[Progress.partDamage[i]];
                graphics.drawImage(MenuScreen.partImageIds[i], x, y, 20);
            }
        }
        y += Canvas.imageHeight(547);
        graphics.imagePalette = -1;
        // For example, a 300-pixel credits line on a 240-pixel screen gives a limit of 60. After a
        // 1 s pause, the line moves one step per draw to -60, pauses, moves back to 0, and
        // repeats. The limit is measured only once per instance.
        if (this.creditScrollLimit < 0) {
            this.creditScrollLimit = Canvas.stringWidth(4, new StringBuffer().append(StringTable.getString(103)).append(" ").append(Progress.credits).append(" ").append(StringTable.getString(104)).toString()) - Screen.getScreenWidth();
            if (this.creditScrollLimit < 0) {
                this.creditScrollLimit = 0;
            } else {
                this.creditPauseStart = System.currentTimeMillis();
                this.creditScrollStep = Math.abs(this.creditScrollStep);
            }
        } else if (this.creditScrollLimit > 0 && System.currentTimeMillis() - this.creditPauseStart > 1000L) {
            this.creditScrollX -= this.creditScrollStep;
            if (this.creditScrollX >= 0) {
                this.creditScrollX = 0;
                this.creditPauseStart = System.currentTimeMillis();
                this.creditScrollStep = Math.abs(this.creditScrollStep);
            } else if (this.creditScrollX <= -this.creditScrollLimit) {
                this.creditScrollX = -this.creditScrollLimit;
                this.creditPauseStart = System.currentTimeMillis();
                this.creditScrollStep = -Math.abs(this.creditScrollStep);
            }
        }
        graphics.drawString(new StringBuffer().append(StringTable.getString(103)).append(" ").append(Progress.credits).append(" ").append(StringTable.getString(104)).toString(), this.creditScrollX, y, 20);
    }

    /**
     * Draws the shop title, image 547 and the money line in one of three layouts, using the same
     * tests as buildLevelList so the list top matches.
     */
    private void drawShopHeader(final Canvas graphics) {
        int anchor = 16;
        final boolean landscape = isLandscape();
        graphics.setFont(5);
        final int top = Screen.getScreenHeight() / 40;
        int lineY;
        if (landscape) {
            graphics.drawImage(547, Screen.getScreenWidth(), top, 24);
            graphics.drawString(StringTable.getString(211), 0, top, 20);
            lineY = top + Math.max(MenuScreen.lineHeight, Canvas.imageHeight(547));
            anchor = 32;
        } else if (Screen.getScreenHeight() <= 160) {
            graphics.drawImage(547, Screen.getScreenWidth() >> 1, top, 17);
            graphics.drawString(StringTable.getString(211), Screen.getScreenWidth() >> 1, 0, 17);
            lineY = top + Canvas.imageHeight(547);
        } else {
            graphics.drawString(StringTable.getString(211), Screen.getScreenWidth() >> 1, top, 17);
            int imageY = top + MenuScreen.lineHeight;
            graphics.drawImage(547, Screen.getScreenWidth() >> 1, imageY, 17);
            lineY = imageY + Canvas.imageHeight(547);
        }
        final String text = new StringBuffer().append(StringTable.getString(41)).append(": ").append("$").append(Progress.money).toString();
        // The money text starts at the left edge of the centred image, x = (W - imageWidth) >> 1.
        final int x = Screen.getScreenWidth() - Canvas.imageWidth(547) >> 1;
        graphics.setFont(4);
        graphics.drawString(text, x, lineY, (anchor | 0x4));
    }

    /**
     * Paint screen. On 240x320, x = (240 - 160) >> 2 = 20, y = (320 - 80) >> 1 = 120 and rightX =
     * 240 - 20 - 80 = 140. So the 80x80 swatch sits on the left and the 80x80 car preview on the
     * right, with equal outer margins.
     */
    private final void drawPaintShop(final Canvas graphics, final int color) {
        final int x = Screen.getScreenWidth() - 80 - 80 >> 2;
        final int y = Screen.getScreenHeight() - 80 >> 1;
        Game.drawFrame(graphics, x, y, 80, 80);
        int upperY;
        int lowerY;
        // Two 80x40 frames show the other two slots. Mode 2 puts both above the swatch, mode 0
        // both below, and mode 1 one on each side. Arrow 561 above is drawn unless mode is 0, and
        // arrow 562 below unless mode is 2.
        if (this.layoutMode == 2) {
            lowerY = y - 40 - Canvas.imageHeight(561) - 4;
            upperY = lowerY - 40 - 2;
        } else if (this.layoutMode == 0) {
            upperY = y + 80 + Canvas.imageHeight(561) + 4;
            lowerY = upperY + 40 + 2;
        } else {
            upperY = y - 40 - Canvas.imageHeight(561) - 4;
            lowerY = y + 80 + Canvas.imageHeight(561) + 4;
        }
        Game.drawFrame(graphics, x, upperY, 80, 40);
        Game.drawFrame(graphics, x, lowerY, 80, 40);
        graphics.style = 1;
        graphics.color = MenuScreen.colorPairs[color][1];
        graphics.fillRect(x + 20, y + 20, 40, 40);
        graphics.color = MenuScreen.colorPairs[color][0];
        graphics.fillRect(x + 20 + 4, y + 20 + 4, 32, 32);
        graphics.drawImage(565, x - 2, y + 40, 10);
        graphics.drawImage(566, x + 80 + 2, y + 40, 6);
        if (this.layoutMode != 0) {
            graphics.drawImage(561, x + 40, y - 2, 33);
        }
        if (this.layoutMode != 2) {
            graphics.drawImage(562, x + 40, y + 80 + 2, 17);
        }
        graphics.setFont(3);
        int centreIndex;
        int upperIndex;
        int lowerIndex;
        // These rotate paintPartLabelIds, so that the label for the current mode is drawn in the
        // centre panel.
        if (this.layoutMode == 0) {
            centreIndex = 0;
            upperIndex = 1;
            lowerIndex = 2;
        } else if (this.layoutMode == 1) {
            centreIndex = 1;
            upperIndex = 0;
            lowerIndex = 2;
        } else {
            centreIndex = 2;
            upperIndex = 0;
            lowerIndex = 1;
        }
        graphics.drawString(StringTable.getString(this.paintPartLabelIds[upperIndex]), x + 40, upperY + 20, 3);
        graphics.drawString(StringTable.getString(this.paintPartLabelIds[lowerIndex]), x + 40, lowerY + 20, 3);
        graphics.drawString(StringTable.getString(this.paintPartLabelIds[centreIndex]), x + 40, y + 40, 3);
        final int rightX = Screen.getScreenWidth() - x - 80;
        Game.drawFrame(graphics, rightX, y, 80, 80);
        graphics.imagePalette = 0;
        // Animation images 1 to 32 are drawn with palette 0, then the palette is set back to -1.
        graphics.drawImage(1 + MenuScreen.animFrame, rightX + 40, y + 40, 3);
        graphics.imagePalette = -1;
        // This message stays up from copyPalette until the next step() clears the flag through
        // refreshPaintedImages.
        if (MenuScreen.repaintRequested) {
            graphics.drawString(StringTable.getString(110), rightX + 40, y + 2, 17);
        }
        graphics.setFont(3);
        final int labelY = y + 82;
        graphics.drawString(new StringBuffer().append(StringTable.getString(109)).append(": ").toString(), rightX, labelY, 20);
        graphics.drawString(StringTable.getString(MenuScreen.colorNameIds[color]), rightX + 10, labelY + MenuScreen.rowHeight, 20);
        graphics.setFont(5);
        graphics.drawString(StringTable.getString(209), Screen.getScreenWidth() - 10, Screen.getScreenHeight() / 40, 24);
    }

    /**
     * Only mode 0 draws here: a title line, then the chosen track image from savedTrackIndex
     * inside a frame with a 7-pixel margin.
     */
    private final void drawLevelInfo(final Canvas graphics) {
        if (this.gameMode == 0) {
            final int top = Screen.getScreenHeight() / 40;
            graphics.setFont(5);
            graphics.drawString(StringTable.getString(33), Screen.getScreenWidth() >> 1, top, 17);
            final int y = top + MenuScreen.lineHeight;
            int imageId;
            if (this.trackType == 0) {
                imageId = MenuScreen.arenaImageIds[MenuScreen.savedTrackIndex];
            } else {
                imageId = MenuScreen.raceTrackImageIds[MenuScreen.savedTrackIndex];
            }
            Game.drawFrame(graphics, 7, y, Screen.getScreenWidth() - 7 - 7, Canvas.imageHeight(imageId) + 7 + 7);
            graphics.drawImage(imageId, Screen.getScreenWidth() >> 1, y + 7, 17);
        }
    }

    /**
     * Unloads image 0 and loads it again through Canvas.preloadImage(0, 0) after copyPalette has
     * changed Game.playerPalette, then clears the flag.
     */
    private static void refreshPaintedImages() {
        Canvas.unloadImage(0);
        Canvas.preloadImage(0, 0);
        MenuScreen.repaintRequested = false;
    }

    /**
     * Switches to Game.introNotice and clears the field, so it is handed over once.
     */
    private static void showIntroNotice() {
        Game.setNextScreen(Game.introNotice);
        Game.introNotice = null;
    }


    private final void applySelection() {
        switch (this.state) {
            case 11:
            case 12:
            case 13:
                this.setState(10);
                break;
            case 14:
                // For example, a price of 300 with 250 money opens state 18, and an owned item
                // opens 15 whatever its price.
                this.shopItem = Tables.slotGroups[this.shopTab][this.selectedIndex];
                MenuScreen.savedShopRow = this.selectedIndex;
                MenuScreen.savedShopTab = this.shopTab;
                this.shopPrice = Tables.unitCosts[Tables.slotGroups[this.shopTab][this.selectedIndex]];
                if (Progress.ownedFlags[Tables.slotGroups[this.shopTab][this.selectedIndex]] == 1) {
                    this.setState(15);
                    break;
                }
                if (this.shopPrice > Progress.money) {
                    this.setState(18);
                    break;
                }
                this.setState(17);
                break;
            case 20:
                // The picker saves its row, then sets trackId and carCount from the arrays for the
                // current type before the level screen opens.
                MenuScreen.savedTrackIndex = this.selectedIndex;
                if (this.trackType == 0) {
                    this.trackId = MenuScreen.arenaTrackIds[this.selectedIndex];
                    this.carCount = Input.arenaCarCounts[this.selectedIndex];
                } else {
                    this.trackId = MenuScreen.raceTrackIds[this.selectedIndex];
                    this.carCount = Input.raceCarCounts[this.selectedIndex];
                }
                this.setState(10);
                break;
            default:
                // Other states need an interactive cell. The confirmed row is remembered for the
                // four menus that restore it.
                if (!this.screenPanel.hasInteractiveCell()) {
                    return;
                }
                switch (this.state) {
                    case 1:
                        MenuScreen.savedMainIndex = this.selectedIndex;
                        break;
                    case 2:
                        MenuScreen.savedPlayIndex = this.selectedIndex;
                        break;
                    case 5:
                        MenuScreen.savedOptionsIndex = this.selectedIndex;
                        break;
                    case 10:
                        MenuScreen.savedLevelIndex = this.selectedIndex;
                        break;
                }
                final int tag = this.screenPanel.getCell(this.selectedIndex).tag;
                // A non-negative tag is taken as the next state id.
                if (tag >= 0) {
                    this.setState(tag);
                    break;
                }
                switch (tag) {
                    // Level mode starts unless the current level is 7, which opens state 31.
                    case -9: {
                        if (Progress.currentLevel != 7) {
                            this.gameMode = 1;
                            this.setState(10);
                            break;
                        }
                        this.setState(31);
                        break;
                    }
                    case -8: {
                        this.trackType = 1;
                        this.gameMode = 0;
                        this.setState(20);
                        break;
                    }
                    case -7: {
                        this.trackType = 0;
                        this.gameMode = 0;
                        this.setState(20);
                        break;
                    }
                    // Start screen buttons set music and effects together, then switch to the
                    // intro notice.
                    case -5: {
                        Game.audio.setMusicEnabled(false);
                        Game.audio.effectsEnabled = false;
                        showIntroNotice();
                        break;
                    }
                    case -4: {
                        Game.audio.setMusicEnabled(true);
                        Game.audio.effectsEnabled = true;
                        showIntroNotice();
                        break;
                    }
                    case -2: {
                        Screen.exitApp();
                        break;
                    }
                    // Resets and saves progress, then returns to the options screen.
                    case -6: {
                        Progress.reset();
                        Progress.save();
                        this.setState(5);
                        break;
                    }
                    case -1: {
                        // The app exits even if openUrl throws.
                        try {
                            try {
                                Screen.openUrl(Framework.extraLinkUrl);
                            } catch (Throwable ignored) {}
                            Screen.exitApp();
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                    case -3: {
                        Game.setNextScreen(new TutorialScene(2));
                        break;
                    }
                    // Same as tag -1, but with the purchase URL.
                    case -12: {
                        try {
                            try {
                                Screen.openUrl(Framework.purchaseUrl);
                            } catch (Throwable ignored) {}
                            Screen.exitApp();
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                }
                break;
        }
    }

    // ── Lifecycle & paint ───────────────────────────────────────────────────────────

    public final void onPause() {}

    /**
     * This copies the range paletteRanges[part] from colour scheme color into the player palette, at the
     * same offset. The flag it sets makes the selector show its notice until the next step().
     */
    public static void copyPalette(final int part, final int color) {
        // For example, if paletteRanges[1] is {16, 8}, entries 16 to 23 of colorSchemes[color]
        // replace the same entries of Game.playerPalette. The method is static, so no instance is
        // needed.
        final int start = Game.paletteRanges[part][0];
        final int length = Game.paletteRanges[part][1];
        System.arraycopy(Game.colorSchemes[color], start, Game.playerPalette, start, length);
        MenuScreen.repaintRequested = true;
    }

    /**
     * Resetting frameTick delays the next animation frame by a full tick. The effect is stopped
     * before it plays, so fast colour changes restart it.
     */
    private void applyPaint(final int part, final int color) {
        // Current progress is saved before the part's palette range is overwritten.
        Progress.save();
        copyPalette(part, color);
        MenuScreen.frameTick = 0;
        if (Game.audio.effectsEnabled && !Game.audio.musicEnabled) {
            Game.audio.stopEffect(12);
            Game.audio.playEffect(12);
        }
    }
}
