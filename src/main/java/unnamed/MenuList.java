/*
 * Holds a vertical list of Widget cells inside a rectangle inset by a 2 px margin, with an
 * optional header row that is either a strip of tab labels or a title with an optional subtitle.
 * addCell collects cells in a Vector, and the first layout call copies them into an array that
 * getCell, update and draw then read, so a layout method must run before update or draw. Layout
 * measures the cells and decides whether the list scrolls or the box grows upward to fit, then
 * starts a 500 ms opening animation. update advances that animation, the cells and the scroll
 * position, which is either tweened to a focused interactive cell or driven by held input for
 * lists without interactive cells. draw renders the header, the clipped visible cells and a scroll
 * bar.
 */
package unnamed;

import java.util.Vector;

public final class MenuList {
    /**
     * 1 while the opening animation runs and 0 once update has counted animationTimer down to
     * zero.
     */
    private int animationState;
    /**
     * Milliseconds left of the 500 ms opening animation; draw scales the box width by it.
     */
    private int animationTimer;
    private final Vector items;
    /**
     * Null until the first layout; after that it is a fixed snapshot of items, and cells added
     * later reach only the Vector.
     */
    private Widget[] cells;
    private int originX;
    /**
     * Y of the content area. drawAt and scrollTo move it past the header for a while and then
     * restore it.
     */
    public int top;
    private int contentWidth;
    public int contentHeight;
    /**
     * Sum of cell heights from the last layout pass.
     */
    private int totalSize;
    private int outerX;
    private int outerY;
    private int outerWidth;
    private int outerHeight;
    private int titleId;
    private int subtitleId;
    private int titleAlign;
    private int subtitleAlign;
    /**
     * Height of the header row; stays 0 when neither labels nor a title are set, so no space is
     * reserved.
     */
    private int rowHeight;
    /**
     * Width of the tab strip, or with a single title line the title text width, which places the
     * right mark.
     */
    private int labelSpace;
    private int titleFont;
    private String[] labels;
    private int[] labelWidths;
    private int fontId;
    private int selectedIndex;
    private int focusIndex;
    private boolean showLeftMark;
    private boolean showRightMark;
    private int scrollFrame;
    private int scrollFrom;
    private int scrollTo;
    /**
     * Shared by all lists and loaded once from image 561; -1 marks "not loaded yet".
     */
    private static int arrowWidth;
    private static int arrowHeight;
    /**
     * In scrollOffset units (1/1024 px) per second: 51200 is 50 px/s and 512000 is 500 px/s.
     */
    private int dragVelocity;
    // Fixed-point value with 10 fractional bits
    private int scrollOffset;
    /**
     * True only when the cells overflow and the box could not grow to fit them; update and draw
     * skip scrolling otherwise.
     */
    private boolean scrollable;
    /**
     * When true, update never scrolls from held input. reset sets it back to false.
     */
    public boolean fixedScroll;
    /**
     * Top gap that centers the cells vertically; only centered layouts of a non-scrolling list set
     * it.
     */
    private int contentPadding;
    private boolean hasBorder;
    public int firstInteractiveIndex;
    public int lastInteractiveIndex;
    /**
     * Widest textWidth among label-row cells; layout gives it to each of them as rightInset so
     * their columns line up.
     */
    private int maxSecondaryWidth;

    public MenuList(int x, int y, int w, int h) {
        this(x, y, w, h, false);
    }

    /**
     * The content area is the rectangle less 2 px on each side: x=10, w=100 gives originX 12 and
     * contentWidth 96.
     */
    public MenuList(int x, int y, int w, int h, boolean border) {
        this.items = new Vector();
        this.cells = null;
        this.labels = null;
        this.labelWidths = null;
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.firstInteractiveIndex = -1;
        this.lastInteractiveIndex = -1;
        this.maxSecondaryWidth = 0;
        // The static block sets -1, so only the first list built reads the arrow image size.
        if (arrowWidth < 0) {
            arrowWidth = Canvas.imageWidth(561);
            arrowHeight = Canvas.imageHeight(561);
        }
        this.titleId = -1;
        this.subtitleId = -1;
        this.rowHeight = 0;
        this.showRightMark = false;
        this.showLeftMark = false;
        this.outerWidth = w;
        this.outerHeight = h;
        this.outerX = x;
        this.outerY = y;
        this.originX = this.outerX + 2;
        this.top = this.outerY + 2;
        this.contentWidth = this.outerWidth - 2 - 2;
        this.contentHeight = this.outerHeight - 2 - 2;
        this.contentPadding = 0;
        this.hasBorder = border;
        // Clears scroll state so a fresh list starts unscrolled, with no tween running.
        this.reset();
    }

    public final boolean hasInteractiveCell() {
        if (this.firstInteractiveIndex >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves focus to the previous interactive cell. It clears offsetY on the old cell and sets it
     * to 1 on the new one, then scrolls so the new cell is visible.
     */
    public final int findPrevious(final int current) {
        int index = current;
        this.getCell(index).offsetY = 0;
        // Wraps around within the interactive range. This needs at least one interactive cell
        // between firstInteractiveIndex and lastInteractiveIndex; with none, the loop would use
        // index -1.
        do {
            --index;
            if (index < this.firstInteractiveIndex) {
                index = this.lastInteractiveIndex;
            }
        } while (!this.getCell(index).isInteractive());
        this.getCell(index).offsetY = 1;
        this.startScroll(index, current);
        return index;
    }

    /**
     * Mirrors findPrevious going forward: with interactive range 2..5 and current 5, index 6
     * passes the last and wraps to 2. It needs at least one interactive cell in that range.
     */
    public final int findNext(final int current) {
        int index = current;
        this.getCell(index).offsetY = 0;
        do {
            ++index;
            if (index > this.lastInteractiveIndex) {
                index = this.firstInteractiveIndex;
            }
        } while (!this.getCell(index).isInteractive());
        this.getCell(index).offsetY = 1;
        this.startScroll(index, current);
        return index;
    }

    public final void addCell(final Widget cell) {
        this.items.addElement(cell);
        if (cell.isInteractive()) {
            // Tracks the index range of interactive cells. A value of -1 means there are none, and
            // hasInteractiveCell relies on that.
            this.lastInteractiveIndex = this.items.size() - 1;
            if (this.firstInteractiveIndex < 0) {
                this.firstInteractiveIndex = this.lastInteractiveIndex;
            }
        }
        // Label rows feed the shared right inset that layoutCells applies.
        if (cell.isLabelRow() && this.maxSecondaryWidth < cell.textWidth) {
            this.maxSecondaryWidth = cell.textWidth;
        }
    }

    /**
     * Before the first layout, cells come from the Vector; afterwards they come from the array
     * snapshot.
     */
    public final Widget getCell(final int index) {
        if (this.cells != null) {
            return this.cells[index];
        }
        return (Widget) this.items.elementAt(index);
    }

    private final void reset() {
        this.dragVelocity = 0;
        this.scrollOffset = 0;
        this.scrollable = false;
        this.totalSize = 0;
        this.fixedScroll = false;
        this.scrollFrame = -1;
    }

    /**
     * A single-line title with align 1, font 5 and no subtitle.
     */
    public final void setTitle(final int titleId) {
        this.setTitleLayout(titleId, 1, 5);
    }

    /**
     * Resolves each string id through StringTable, then uses them as tab labels.
     */
    public final void setLabelIds(final int[] ids, final int selected, final int font) {
        final String[] strings = new String[ids.length];
        for (int idx = 0; idx < ids.length; ++idx) {
            strings[idx] = StringTable.getString(ids[idx]);
        }
        this.setLabels(strings, selected, font);
    }

    /**
     * selected must be a valid index into labels, or the labelWidths write throws. Only the
     * selected tab gets a width; the others stay 0.
     */
    public final void setLabels(final String[] labels, final int selected, final int fontId) {
        this.labels = labels;
        this.selectedIndex = selected;
        this.fontId = fontId;
        this.labelWidths = new int[this.labels.length];
        this.labelSpace = this.contentWidth;
        // Header row height is the font height plus 6 px padding. setTitles overrides it with one
        // or two lines.
        this.rowHeight = Canvas.fontHeight(this.fontId) + 6;
        this.focusIndex = this.selectedIndex;
        // The selected tab takes the whole strip except 4 px per label plus one: width 200 with 3
        // labels leaves 200 - 16 = 184.
        this.labelWidths[this.selectedIndex] = this.labelSpace - 4 * (this.labels.length + 1);
    }

    /**
     * A negative titleId leaves rowHeight and labelSpace unchanged, so only the stored ids, aligns
     * and font change.
     */
    public final void setTitles(final int titleId, final int subtitleId, final int titleAlign, final int subtitleAlign, final int font) {
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        this.titleAlign = titleAlign;
        this.subtitleAlign = subtitleAlign;
        if (this.titleId >= 0) {
            if (this.subtitleId >= 0) {
                // With a subtitle, the header holds two text lines.
                this.rowHeight = (Canvas.fontHeight(font) << 1) + 6;
                this.labelSpace = this.contentWidth;
            } else {
                this.rowHeight = Canvas.fontHeight(font) + 6;
                // With one title line, the right mark is placed just past the title text, so
                // labelSpace is that text's width.
                this.labelSpace = Canvas.stringWidth(font, StringTable.getString(this.titleId));
            }
        }
        this.titleFont = font;
    }

    public final void setTitleLayout(final int titleId, final int align, final int font) {
        this.setTitles(titleId, -1, align, -1, font);
    }

    public final void setMarks(final boolean left, final boolean right) {
        this.showLeftMark = left;
        this.showRightMark = right;
    }

    public final void layoutAll() {
        this.layoutCells(true, true);
    }

    public final void layoutCentered() {
        this.layoutCells(true, false);
    }

    public final void layoutMeasured() {
        this.layoutCells(false, true);
    }

    /**
     * centered picks whether a non-scrolling list is vertically centered. measure picks whether
     * wrapped cells can make it scroll; without measure, anyWrapped stays false and an overflowing
     * list always grows instead.
     */
    private void layoutCells(final boolean centered, final boolean measure) {
        if (this.cells == null) {
            this.cells = new Widget[this.items.size()];
            this.items.copyInto(this.cells);
        }
        this.scrollOffset = 0;
        this.dragVelocity = 0;
        this.totalSize = 0;
        boolean anyWrapped = false;
        for (int idx = 0; idx < this.cells.length; ++idx) {
            final Widget cell = this.cells[idx];
            cell.layout(this.contentWidth);
            this.totalSize += cell.height;
            if (measure) {
                anyWrapped |= cell.isWrapped();
            }
            if (cell.isLabelRow()) {
                cell.rightInset = this.maxSecondaryWidth;
            }
        }
        // The space reserved for the label or title header row counts against the height available
        // to the cells.
        this.scrollable = (this.totalSize > this.contentHeight - this.rowHeight);
        // The box grows upward while its content bottom stays put. With outerY 100, contentHeight
        // 200, rowHeight 20 and totalSize 250, outerY becomes 300 - 270 = 30 and top becomes 32.
        if (this.scrollable && !anyWrapped) {
            this.outerY += this.contentHeight;
            this.contentHeight = this.totalSize + this.rowHeight;
            this.outerY -= this.contentHeight;
            this.scrollable = false;
            this.top = this.outerY + 2;
        }
        // A scrolling list lays its cells out again, narrower by the arrow width to leave room for
        // the scroll bar, and re-sums their heights.
        if (this.scrollable) {
            this.totalSize = 0;
            for (int idx = 0; idx < this.cells.length; ++idx) {
                final Widget cell = this.cells[idx];
                cell.layout(this.contentWidth - MenuList.arrowWidth);
                this.totalSize += cell.height;
            }
        }
        if (!this.scrollable && centered) {
            // Subtraction binds tighter than the shift: (200 - 20 - 100) >> 1 gives 40 px of top
            // padding.
            this.contentPadding = this.contentHeight - this.rowHeight - this.totalSize >> 1;
        }
        // Every layout restarts the 500 ms opening animation.
        this.animationState = 1;
        this.animationTimer = 500;
    }

    public final void onKeyRelease(final int keyCode) {
        if (!this.hasInteractiveCell()) {
            // The key code is not used. Drag speed is cleared only for lists with no
            // interactive cell.
            this.dragVelocity = 0;
        }
    }

    /**
     * Needs a prior layout, because it walks the cells array. delta is in milliseconds.
     */
    public final void update(final int delta) {
        if (this.animationState == 1) {
            this.animationTimer -= delta;
            if (this.animationTimer <= 0) {
                this.animationState = 0;
            }
        }
        for (int idx = 0; idx < this.cells.length; ++idx) {
            this.cells[idx].update(delta);
        }
        if (!this.scrollable) {
            return;
        }
        // A tween interpolates linearly over 300 ms from scrollFrom to scrollTo. At frame 150,
        // going from 0 to -10240, the offset is -5120; at 300 ms or later it snaps to the target.
        if (this.scrollFrame >= 0) {
            this.scrollOffset = this.scrollFrom + this.scrollFrame * (this.scrollTo - this.scrollFrom) / 300;
            this.scrollFrame += delta;
            if (this.scrollFrame >= 300) {
                this.scrollOffset = this.scrollTo;
                this.scrollFrame = -1;
            }
        }
        // Held input moves only lists with no interactive cell and no fixedScroll. When inputs 1
        // and 2 are both held or both released, the speed resets and nothing moves.
        if (!this.fixedScroll && !this.hasInteractiveCell()) {
            final boolean up = Game.game.isActive(1L);
            if (up == Game.game.isActive(2L)) {
                this.dragVelocity = 0;
                return;
            }
            // Acceleration per frame: with delta 50 the step is 204800 * 50 / 1024000 = 10 units.
            final int step = 204800 * delta / 1024000;
            if (up) {
                // Speed starts at 50 px/s in the chosen direction, then grows by step up to 500
                // px/s.
                if (this.dragVelocity < 51200) {
                    this.dragVelocity = 51200;
                }
                this.dragVelocity += step;
                if (this.dragVelocity > 512000) {
                    this.dragVelocity = 512000;
                }
            } else {
                if (this.dragVelocity > -51200) {
                    this.dragVelocity = -51200;
                }
                this.dragVelocity -= step;
                if (this.dragVelocity < -512000) {
                    this.dragVelocity = -512000;
                }
            }
            // With speed 51200 and delta 20, the offset moves 1024 units, which is 1 px.
            this.scrollOffset += this.dragVelocity * delta / 1000;
            // The offset is clamped between 0 (the top) and the overflow, header included. With
            // contentHeight 200, rowHeight 20 and totalSize 300 the floor is -120 << 10 = -122880.
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset < this.contentHeight - this.totalSize - this.rowHeight << 10) {
                this.scrollOffset = this.contentHeight - this.totalSize - this.rowHeight << 10;
            }
        }
    }

    public final void draw(final Canvas canvas) {
        this.drawAt(canvas, 0, 0);
    }

    /**
     * The header moves originX, top and contentHeight while drawing; they are saved here and
     * restored at the end, as is the canvas clip.
     */
    private void drawAt(final Canvas canvas, final int dx, final int dy) {
        final int savedOriginX = this.originX;
        final int savedTop = this.top;
        final int savedHeight = this.contentHeight;
        this.originX += dx;
        this.top += dy;
        // Tabs left of the selection are drawn as 8 px slivers stepping 4 px right. Tabs right of
        // focusIndex step 4 px left from the strip's right end. The full tabs between focus and
        // selection come next, and the selected tab is drawn last, on top, in a lighter color.
        if (this.labels != null) {
            canvas.setFont(this.fontId);
            canvas.strokeColor = 16645629;
            canvas.style = 3;
            canvas.color = 7631491;
            int x = this.originX;
            for (int idx = 0; idx < this.selectedIndex; ++idx) {
                canvas.fillRoundRect(x, this.top, 8, this.rowHeight, 4, 4);
                x += 4;
            }
            canvas.color = 7631491;
            int cursor = this.originX + this.labelSpace - 8;
            for (int idx = this.labels.length - 1; idx > this.focusIndex; --idx) {
                canvas.fillRoundRect(cursor, this.top, 8, this.rowHeight, 4, 4);
                cursor -= 4;
            }
            canvas.color = 7631491;
            for (int col = this.focusIndex; col > this.selectedIndex; --col) {
                cursor -= this.labelWidths[col];
                canvas.fillRoundRect(cursor, this.top, this.labelWidths[col] + 8, this.rowHeight, 4, 4);
                canvas.drawString(this.labels[col], cursor + 4 + (this.labelWidths[col] >> 1), this.top + (this.rowHeight >> 1), 3);
            }
            canvas.color = 11250110;
            final int selectedX = this.originX + this.selectedIndex * 4;
            canvas.fillRoundRect(selectedX, this.top, this.labelWidths[this.selectedIndex] + 8, this.rowHeight, 4, 4);
            // When the first or last label plus two arrow widths does not fit its tab, the text is
            // moved away from the side that has the arrow; otherwise it is centered in the tab.
            if (this.selectedIndex == 0 && Canvas.stringWidth(this.fontId, this.labels[this.selectedIndex]) + (MenuList.arrowWidth << 1) > this.labelWidths[this.selectedIndex]) {
                canvas.drawString(this.labels[this.selectedIndex], selectedX + 4 + this.labelWidths[this.selectedIndex] - MenuList.arrowWidth + 1, this.top + (this.rowHeight >> 1), 10);
            } else if (this.selectedIndex == this.labels.length - 1 && Canvas.stringWidth(this.fontId, this.labels[this.selectedIndex]) + (MenuList.arrowWidth << 1) > this.labelWidths[this.selectedIndex]) {
                canvas.drawString(this.labels[this.selectedIndex], selectedX + 4 + MenuList.arrowWidth - 1, this.top + (this.rowHeight >> 1), 6);
            } else {
                canvas.drawString(this.labels[this.selectedIndex], selectedX + 4 + (this.labelWidths[this.selectedIndex] >> 1), this.top + (this.rowHeight >> 1), 3);
            }
            // The left arrow shows only when a tab lies to the left. The right arrow also needs
            // MenuScreen.suppressBackdrop.
            if (this.selectedIndex > 0) {
                canvas.drawImage(565, selectedX + 2, this.top + (this.rowHeight >> 1), 6);
            }
            if (MenuScreen.suppressBackdrop && this.selectedIndex < this.labels.length - 1) {
                canvas.drawImage(566, selectedX + 8 + this.labelWidths[this.selectedIndex] - 2, this.top + (this.rowHeight >> 1), 10);
            }
            // The rest of drawing sees a content area below the header and smaller by its height.
            this.top += this.rowHeight;
            this.contentHeight -= this.rowHeight;
        } else if (this.titleId >= 0) {
            canvas.setFont(this.titleFont);
            int textX = 0;
            // Align 1 centers the title, 4 puts it 19 px from the left edge and 8 puts it 19 px
            // from the right edge; any other value leaves x at 0.
            switch (this.titleAlign) {
                case 1: {
                    textX = this.originX + (this.contentWidth >> 1);
                    break;
                }
                case 4: {
                    textX = this.originX + 19;
                    break;
                }
                case 8: {
                    textX = this.originX + this.contentWidth - 19;
                    break;
                }
            }
            canvas.drawString(StringTable.getString(this.titleId), textX, this.top + 3, this.titleAlign | 0x10);
            if (this.subtitleId >= 0) {
                // The subtitle sits one title-font height below the title, with 3 px extra
                // spacing.
                this.top += 3;
                switch (this.subtitleAlign) {
                    case 1: {
                        textX = this.originX + (this.contentWidth >> 1);
                        break;
                    }
                    case 4: {
                        textX = this.originX;
                        break;
                    }
                    case 8: {
                        textX = this.originX + this.contentWidth;
                        break;
                    }
                }
                canvas.drawString(StringTable.getString(this.subtitleId), textX, this.top + 3 + Canvas.fontHeight(this.titleFont), this.subtitleAlign | 0x10);
            }
            // Marks are placed against textX from the last line drawn, so with a subtitle they
            // follow the subtitle's alignment.
            if (this.showLeftMark) {
                canvas.drawImage(565, textX - 2, this.top + (this.rowHeight >> 1), 10);
            }
            if (this.showRightMark) {
                canvas.drawImage(566, textX + this.labelSpace + 2, this.top + (this.rowHeight >> 1), 6);
            }
            this.top += this.rowHeight;
            this.contentHeight -= this.rowHeight;
        }
        int rowY = this.top + this.contentPadding;
        final int clipX = canvas.getClipX();
        final int clipY = canvas.getClipY();
        final int clipW = canvas.getClipWidth();
        final int clipH = canvas.getClipHeight();
        int boxX = this.originX;
        int boxW = this.contentWidth;
        // The box widens from the center while the animation runs: with timer 250 and width 200,
        // boxW is 100 and boxX is originX + 50.
        if (this.animationState == 1) {
            boxW = this.contentWidth * (500 - this.animationTimer) / 500;
            boxX = this.originX + (this.contentWidth - boxW >> 1);
        }
        // The border is a filled rounded rectangle with an outline inset 2 px inside it.
        if (this.hasBorder) {
            canvas.style = 1;
            canvas.color = 7631491;
            canvas.fillRoundRect(boxX, this.top, boxW, this.contentHeight, 4, 4);
            canvas.strokeColor = 16645629;
            canvas.style = 2;
            canvas.fillRoundRect(boxX + 2, this.top + 2, boxW - 2 - 2, this.contentHeight - 2 - 2, 4, 4);
        }
        canvas.setClip(boxX, this.top, boxW, this.contentHeight);
        if (this.scrollable) {
            rowY += this.scrollOffset >> 10;
        }
        // Every cell advances rowY, but only cells overlapping the visible band are drawn. They
        // are drawn at originX, not at the animating boxX.
        for (int idx = 0; idx < this.cells.length; ++idx) {
            final Widget cell = this.cells[idx];
            final int next = rowY + cell.height;
            if (rowY <= this.top + this.contentHeight && next > this.top) {
                cell.draw(canvas, this.originX, rowY);
            }
            rowY = next;
        }
        // Lists with interactive cells keep the track between two arrow heights. Otherwise the bar
        // moves down one arrow height, loses four arrow heights of length and shifts 3 px left.
        if (this.scrollable) {
            int barHeight;
            int barX;
            if (this.hasInteractiveCell()) {
                barHeight = this.contentHeight - (MenuList.arrowHeight << 1);
                barX = this.originX + this.contentWidth - (MenuList.arrowWidth >> 1) - 1;
            } else {
                this.top += MenuList.arrowHeight;
                barHeight = this.contentHeight - (MenuList.arrowHeight << 2);
                barX = this.originX + this.contentWidth - (MenuList.arrowWidth >> 1) - 1 - 3;
            }
            if (this.scrollOffset < 0) {
                canvas.drawImage(561, this.hasInteractiveCell() ? (this.originX + this.contentWidth) : (barX + (MenuList.arrowWidth >> 1)), this.top, 24);
            }
            // The down arrow shows while the offset has not reached its lowest point, measured
            // against the header-reduced height.
            if (this.scrollOffset > this.contentHeight - this.totalSize << 10) {
                canvas.drawImage(562, this.hasInteractiveCell() ? (this.originX + this.contentWidth) : (barX + (MenuList.arrowWidth >> 1)), this.top + barHeight + MenuList.arrowHeight, 24);
            }
            canvas.color = 15244547;
            canvas.style = 1;
            canvas.fillRect(barX, this.top + MenuList.arrowHeight, 1, barHeight);
            // Both factors of the ratio are negative, so the thumb moves down as the list scrolls:
            // -60 px * (110 - 10) / (180 - 300) gives 50 px.
            final int thumbOffset = (this.scrollOffset >> 10) * (barHeight - 10) / (this.contentHeight - this.totalSize);
            canvas.color = 16777215;
            canvas.fillRect(barX - 1, this.top + MenuList.arrowHeight + thumbOffset, 3, 10);
        }
        this.originX = savedOriginX;
        this.top = savedTop;
        this.contentHeight = savedHeight;
        canvas.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Starts a 300 ms tween from the current offset to target, which update then advances.
     */
    private final void beginScroll(final int target) {
        this.scrollFrame = 0;
        this.scrollFrom = this.scrollOffset;
        this.scrollTo = target;
    }

    /**
     * Only a scrolling list reacts. dragVelocity gets a 50 px/s sign that follows the direction of
     * the focus move, then the view tweens toward the new cell.
     */
    private void startScroll(final int newIndex, final int oldIndex) {
        if (!this.scrollable) {
            return;
        }
        if (newIndex < oldIndex) {
            this.dragVelocity = 51200;
        } else if (newIndex > oldIndex) {
            this.dragVelocity = -51200;
        }
        this.scrollTo(newIndex);
    }

    /**
     * Only lists that scroll and have interactive cells react; an index past the last cell starts
     * no tween.
     */
    public final void scrollTo(final int index) {
        if (!this.scrollable || !this.hasInteractiveCell()) {
            return;
        }
        final int savedTop = this.top;
        final int savedHeight = this.contentHeight;
        // The header row (tab labels or title) shrinks the viewport while the target is
        // measured. top and contentHeight are restored afterwards.
        if (this.labels != null || this.titleId >= 0) {
            this.top += this.rowHeight;
            this.contentHeight -= this.rowHeight;
        }
        int sum = 0;
        for (int idx = 0; idx < this.cells.length; ++idx) {
            final int end = sum + this.cells[idx].height;
            if (idx == index) {
                int target = 0;
                // The target is placed in proportion within the interactive range, then clamped so
                // that the whole cell is visible. With range 0..9, index 3 and overflow 220, it is
                // 73; a cell spanning 60..100 clamps it to 60, giving a tween to -61440. A single
                // interactive cell skips the division, which would be by zero.
                if (this.firstInteractiveIndex != this.lastInteractiveIndex) {
                    target = (index - this.firstInteractiveIndex) * (this.totalSize - this.contentHeight) / (this.lastInteractiveIndex - this.firstInteractiveIndex);
                }
                if (target > sum) {
                    target = sum;
                }
                if (target < end - this.contentHeight) {
                    target = end - this.contentHeight;
                }
                this.beginScroll(-target << 10);
                break;
            }
            sum = end;
        }
        this.top = savedTop;
        this.contentHeight = savedHeight;
    }

    /**
     * Jumps straight to the tween's target and stops it.
     */
    public final void finishScroll() {
        this.scrollOffset = this.scrollTo;
        this.scrollFrame = -1;
    }

    static {
        // -1 makes the first constructor call load the arrow image size.
        MenuList.arrowWidth = -1;
        MenuList.arrowHeight = -1;
    }
}
