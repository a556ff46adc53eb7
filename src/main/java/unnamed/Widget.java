/*
 * Builds and draws one row of a menu-style screen, where the type code set by a static factory
 * decides how layout, update and draw behave. A factory sets the text, font and colour, and
 * setFont caches the line height. layout(width) must then run before draw, because it stores the
 * width and computes the height, the wrapped line ends for paragraphs or the column width for the
 * grid. update(delta) advances the button character slide and the focus effect, and draw renders
 * the current state. On its first pass over a button, draw also measures and stores the scroll
 * range. All paragraph layouts share one static 100-entry buffer for line ends.
 */
package unnamed;

import java.util.Vector;

// UI row widget: buttons, paragraphs, selectors, labels, spacers, images and segment grids.
public final class Widget {

    private static final int WIDGET_BUTTON    = 0;
    private static final int WIDGET_SELECTOR  = 2;
    private static final int WIDGET_SPACER    = 4;
    private static final int WIDGET_IMAGE     = 5;
    private static final int WIDGET_SEGMENTS  = 6;
    private static final int WIDGET_BLANK     = 7;
    private static final int WIDGET_LABEL     = 3;
    private static final int WIDGET_PARAGRAPH = 1;

    private final int type;

    private String text;
    private boolean animating;
    private boolean returning;
    private int font;
    private int color;
    private int lineHeight;
    private String secondaryText;
    private String[] optionLabels;
    private Vector optionList;
    private Effect focusEffect;
    private int imageId;
    private int scrollOffset  = 0;
    /**
     * -1 means not yet measured, and the first static button draw computes it; after that, 0 means
     * the text is drawn without scrolling and a positive value is the upper bound for
     * scrollOffset.
     */
    private int scrollLimit   = -1;
    /**
     * Flips sign at each end, so scrollOffset bounces between 0 and scrollLimit one pixel per
     * step.
     */
    private int scrollStep    = 1;
    /**
     * Reset only when the offset reaches an end, so the text pauses there for a second and then
     * moves one step on every draw until the other end.
     */
    private long lastScrollTime = 0;
    /**
     * Chooses the clip side and the scroll direction; the measuring pass clears it whenever
     * iconOffset is positive.
     */
    private boolean scrollForward = true;

    // Paragraph-only fields.
    public int[] lineEnds;

    // Paragraph layout padding style.
    private int align;
    /**
     * Image id, or -1 for none; while the running text height is below the icon height plus twice
     * the padding, lines lose one more inset plus the icon width.
     */
    private int icon;
    private int inset;
    private int margin;
    private int padding;
    /**
     * padding is space above the text and trailing is space below it; when drawing, both also
     * shrink the band in which lines may appear.
     */
    private int trailing;

    // Segment grid fields (type 6).
    private final int[] segmentSizes = new int[] { 2, 2, 3, 3, 4, 4, 4 };
    /**
     * Set by layout; the seven columns plus eight 4-pixel gaps fill the row width.
     */
    private int segmentWidth;
    /**
     * Every column with an index below activeRow is fully lit; in column activeRow, dots below
     * activeColumn are lit and the dot at activeColumn blinks.
     */
    private int activeRow;
    private int activeColumn;

    // Caller-assigned identifier.
    public int tag = Integer.MIN_VALUE;

    // Per-character animation state (used only for type 0).
    private int[] charOffsets;
    /**
     * Resting x of each character, packed right to left so that the text ends exactly at
     * upperBound.
     */
    private int[] lowerBounds;
    /**
     * Per-character rate in 1/1024 pixel per unit of delta, as used by step.
     */
    private int[] speeds;
    private int upperBound;

    /**
     * Also acts as a focus flag, since draw and applyTextStyle treat a positive value as focused;
     * for spacers, layout stores the line's vertical offset here.
     */
    public int offsetY;
    /**
     * Set by setFont only for labels, to the pixel width of secondaryText.
     */
    public int textWidth;
    /**
     * Index into optionLabels for selectors, kept between 0 and the last option by selectPrevious
     * and selectNext.
     */
    public int selectedIndex;
    // When positive, the secondary label text is left-anchored this far from the right edge.
    public int rightInset = 0;

    /**
     * Scratch space shared by every paragraph layout, one entry per wrapped line, so one paragraph
     * can hold at most 100 lines.
     */
    private static final int[] lineBuffer = new int[100];
    /**
     * Rebuilt from text on each animated button draw so that glyphs can be drawn one at a time.
     */
    public char[] chars;
    /**
     * 0 means no blink cycle has started; the first draw of the blinking text sets it.
     */
    private static long blinkStart = 0;

    /**
     * Button text equal to this string blinks instead of staying on screen; see draw.
     */
    private static final String blinkingText = StringTable.getString(181);

    /**
     * Uses align 4, which draw handles through its default or left-aligned branches.
     */
    private Widget(int type) {
        this(type, 4);
    }

    /**
     * lineHeight stays -1 until setFont runs, and both option fields stay null until addOption and
     * ensureOptions create them.
     */
    private Widget(int type, int align) {
        this.type = type;
        this.align = align;
        this.offsetY = 0;
        this.secondaryText = null;
        this.text = null;
        this.lineHeight = -1;
        this.optionList = null;
        this.optionLabels = null;
        this.selectedIndex = 0;
    }

    public final boolean isWrapped() {
        if (type == WIDGET_PARAGRAPH) {
            return true;
        }
        return false;
    }

    public final boolean isLabelRow() {
        if (type == WIDGET_LABEL) {
            return true;
        }
        return false;
    }

    /**
     * Caches the line height for layout. For labels it also records textWidth from secondaryText,
     * so the label factory assigns secondaryText before calling this.
     */
    private final void setFont(int font) {
        this.lineHeight = Canvas.fontHeight(font);
        Canvas.stringWidth(font, this.text);
        this.font = font;

        if (this.type == WIDGET_LABEL) {
            this.textWidth = Canvas.stringWidth(this.font, this.secondaryText);
        }
    }

    /**
     * Options collect in a Vector until ensureOptions copies them into optionLabels on first use;
     * options added after that copy do not appear in the array.
     */
    public final void addOption(int textId) {
        if (this.optionList == null) {
            this.optionList = new Vector();
        }
        this.optionList.addElement(StringTable.getString(textId));
    }

    /**
     * True exactly when draw shows the back arrow, image 565.
     */
    public final boolean hasPrevious() {
        if (this.selectedIndex > 0) {
            return true;
        }
        return false;
    }

    /**
     * Non-selector widgets ignore the call, and at index 0 the index stays at 0 instead of
     * wrapping.
     */
    public final void selectPrevious() {
        if (this.type != WIDGET_SELECTOR) {
            return;
        }
        if (--this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Builds optionLabels first so the upper clamp has a length; with three options, index 2 stays
     * at 2.
     */
    public final void selectNext() {
        if (this.type != WIDGET_SELECTOR) {
            return;
        }
        ensureOptions();
        if (++this.selectedIndex >= this.optionLabels.length) {
            this.selectedIndex = this.optionLabels.length - 1;
        }
    }

    /**
     * Buttons, selectors and labels count as interactive; paragraphs, spacers, images, grids and
     * blanks do not.
     */
    public final boolean isInteractive() {
        switch (this.type) {
            case WIDGET_BUTTON:
            case WIDGET_SELECTOR:
            case WIDGET_LABEL:
                return true;
            default:
                return false;
        }
    }

    private int width;
    public int height;

    /**
     * Stores width for draw and computes height per type; blank widgets keep the height given at
     * creation.
     */
    public final void layout(int width) {
        this.width = width;

        switch (this.type) {
            case WIDGET_BUTTON:
            case WIDGET_SELECTOR:
                // Button and selector rows are the mean of the two image heights, raised to at
                // least one line of text; the shift binds after the addition.
                this.height = Canvas.imageHeight(564) + Canvas.imageHeight(706) >> 1;
                // With image heights of 40 and 30 the mean is 35; a 38-pixel line height raises
                // the row to 38.
                this.height = this.height < this.lineHeight ? this.lineHeight : this.height;
                break;

            case WIDGET_PARAGRAPH: {
                String s = this.text;
                int pos = 0;
                int length = s.length();
                int textHeight = 0;
                int lineCount = 0;

                // Each pass wraps one line from pos, records where it ends and skips past the line
                // break, so an empty text yields zero lines and zero text height.
                while (pos < length) {
                    int maxWidth = width - this.margin - this.inset;
                    // Lines that start higher than the icon height plus twice the padding lose
                    // room for the icon and one extra inset.
                    if (this.icon != -1 && textHeight < Canvas.imageHeight(this.icon) + (this.padding << 1)) {
                        maxWidth -= this.inset + Canvas.imageWidth(this.icon);
                    }

                    int end = Canvas.wrapEnd(s, pos, this.font, maxWidth);
                    Widget.lineBuffer[lineCount++] = end;
                    pos = StringTable.skipLineEnd(s, end);
                    textHeight += this.lineHeight;
                }

                // Copies only the used entries, so lineEnds length equals the number of wrapped
                // lines.
                this.lineEnds = new int[lineCount];
                System.arraycopy(Widget.lineBuffer, 0, this.lineEnds, 0, lineCount);

                // For example, 3 lines of 12 pixels with padding and trailing of 5 give a height
                // of 46.
                this.height = textHeight + (this.padding + this.trailing);
                // A short paragraph beside a taller icon grows to the icon height plus the inset
                // instead.
                if (this.icon != -1 && this.height < Canvas.imageHeight(this.icon)) {
                    this.height = Canvas.imageHeight(this.icon) + this.inset;
                }
                break;
            }

            case WIDGET_LABEL:
                this.height = this.lineHeight;
                break;

            case WIDGET_SPACER:
                // Centres the 2-pixel line drawn by draw inside the current height; a height of 10
                // gives an offset of 4.
                this.offsetY = this.height - 2 >> 1;
                break;

            case WIDGET_IMAGE:
                this.height = Canvas.imageHeight(this.imageId);
                break;

            case WIDGET_SEGMENTS: {
                // Width 200 gives (200 - 32) / 7 = 24 pixels per column, the 32 covering eight
                // 4-pixel gaps.
                this.segmentWidth = (width - 32) / 7;

                // Finds the tallest column; with the fixed sizes this is 4 dots.
                int maxSegment = this.segmentSizes[0];
                for (int i = 1; i < 7; i++) {
                    if (this.segmentSizes[i] > maxSegment) {
                        maxSegment = this.segmentSizes[i];
                    }
                }

                // Equals the label height + 2 + 9 per dot, which matches draw's 7-pixel dots on a
                // 9-pixel pitch; with 4 dots that is the label height + 38.
                this.height = Canvas.fontHeight(3) + 2 * (maxSegment + 1) + 7 * maxSegment;
                break;
            }
        }
    }

    /**
     * Buttons first slide characters toward the upper bound; once all arrive, returning is set and
     * the next updates slide them back to their lower bounds.
     */
    public final void update(int delta) {
        switch (this.type) {
            case WIDGET_BUTTON:
                if (this.animating) {
                    // step returns false once every character has arrived, which ends the outward
                    // phase and starts the return phase.
                    this.animating = step(1, delta);
                    if (!this.animating) {
                        this.returning = true;
                    }
                } else if (this.returning) {
                    // The return phase ends the same way, after which draw goes back to the static
                    // layout.
                    this.returning = step(-1, delta);
                }
                // Buttons and selectors always have a focus effect from their factories; other
                // types must not reach these calls.
                this.focusEffect.update(delta);
                break;
            case WIDGET_SELECTOR:
                this.focusEffect.update(delta);
            default:
                break;
        }
    }

    /**
     * Moves each character by direction * speed * delta / 1024 and clamps it once it reaches its
     * target: upperBound on the way out, its own lower bound on the way back. It returns true
     * while any character is still moving. With speed 700 and delta 50, a character moves 34
     * pixels outward.
     */
    private boolean step(int direction, int amount) {
        int settledCount = 0;
        for (int i = 0; i < this.text.length(); i++) {
            this.charOffsets[i] += direction * this.speeds[i] * amount >> 10;
            // Multiplying both sides by direction makes this a >= test outward and a <= test on
            // return.
            if (direction * this.charOffsets[i] >= direction * (direction > 0 ? this.upperBound : this.lowerBounds[i])) {
                settledCount++;
                this.charOffsets[i] = direction > 0 ? this.upperBound : this.lowerBounds[i];
            }
        }
        if (settledCount == this.text.length()) {
            return false;
        }
        return true;
    }

    /**
     * Copies optionList into an array only once; later calls return at once because optionLabels
     * is no longer null.
     */
    private void ensureOptions() {
        if (this.optionLabels == null) {
            this.optionLabels = new String[this.optionList.size()];
            this.optionList.copyInto(this.optionLabels);
        }
    }

    /**
     * A positive offsetY switches the text to the alternate colours used for the focus-effect
     * variant.
     */
    private void applyTextStyle(Canvas canvas) {
        if (this.offsetY > 0) {
            canvas.textColor = 0;
            canvas.fontPalette = -1;
        } else {
            canvas.textColor = 8082743;
            canvas.fontPalette = this.color;
        }
    }

    /**
     * Places the row at (x, y) using the width and height from layout, and resets textColor to 0
     * on every path.
     */
    public final void draw(Canvas canvas, int x, int y) {
        switch (this.type) {
            case WIDGET_BUTTON: {
                int rowY = y + (this.height >> 1);

                // The static look, with the icon and possibly scrolling text, is drawn only while
                // no slide phase is active; otherwise each character is drawn at its animated x.
                if (!this.animating && !this.returning) {
                    canvas.setFont(this.font);
                    applyTextStyle(canvas);

                    int startX = x;
                    // Starts at three quarters of image 564's width. For align 1 it also adds half
                    // the row width, and for align 8 it is negated so the icon sits inside the
                    // right edge.
                    int iconOffset = Canvas.imageWidth(564) * 3 >> 2;

                    switch (this.align) {
                        case 1:
                            startX = x + (this.width >> 1);
                            iconOffset += this.width >> 1;
                            break;
                        case 8:
                            startX = x + this.width;
                            iconOffset = -iconOffset;
                    }

                    if (this.offsetY > 0) {
                        // The effect is placed by its top edge, so half the icon height is
                        // subtracted from the row centre.
                        this.focusEffect.draw(canvas, startX + iconOffset, rowY - (Canvas.imageHeight(564) >> 1));
                    } else {
                        canvas.drawImage(564, startX + iconOffset, rowY, 3);
                    }

                    // A positive limit scrolls the text inside a clip, 0 draws it once in place,
                    // and -1 only measures on this pass, so the text first appears on the next
                    // draw.
                    if (this.scrollLimit > 0) {
                        if (System.currentTimeMillis() - this.lastScrollTime > 1000) {
                            this.scrollOffset += this.scrollStep;
                            if (this.scrollOffset > this.scrollLimit) {
                                this.scrollOffset = this.scrollLimit;
                                this.lastScrollTime = System.currentTimeMillis();
                                this.scrollStep = -this.scrollStep;
                            } else if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                                this.lastScrollTime = System.currentTimeMillis();
                                this.scrollStep = -this.scrollStep;
                            }
                        }

                        // The clip is saved here and restored after drawing, so the narrowed clip
                        // affects only the scrolling text.
                        int clipX = canvas.getClipX();
                        int clipY = canvas.getClipY();
                        int clipW = canvas.getClipWidth();
                        int clipH = canvas.getClipHeight();

                        // Forward scrolling clips to the area ending a quarter icon width left of
                        // the icon; otherwise the clip runs from the same gap right of the icon to
                        // the row's right edge.
                        if (this.scrollForward) {
                            canvas.setClip(x, clipY, startX + iconOffset - (Canvas.imageWidth(564) * 3 >> 2) - x, clipH);
                        } else {
                            canvas.setClip(startX + iconOffset + (Canvas.imageWidth(564) * 3 >> 2), clipY, this.width + x - (startX + iconOffset + (Canvas.imageWidth(564) * 3 >> 2)), clipH);
                        }

                        // The blinking text is shown for the first second of each 1.5-second
                        // cycle, and hidden for the rest. The cycle start is static, so every
                        // widget showing it blinks in step.
                        if (this.text.equals(Widget.blinkingText)) {
                            if (Widget.blinkStart == 0) {
                                Widget.blinkStart = System.currentTimeMillis();
                            }
                            long elapsed = System.currentTimeMillis() - Widget.blinkStart;
                            if (elapsed <= 1000) {
                                // The text starts two iconOffsets from startX, which places it
                                // beyond the icon when iconOffset is positive.
                                canvas.drawString(this.text, startX + iconOffset + iconOffset + this.scrollOffset, rowY, this.align | 2);
                            } else if (elapsed >= 1500) {
                                Widget.blinkStart = System.currentTimeMillis();
                            }
                        } else if (this.scrollForward) {
                            // Forward scrolling moves the text right by scrollOffset, and the
                            // other branch moves it left.
                            canvas.drawString(this.text, startX + iconOffset + iconOffset + this.scrollOffset, rowY, this.align | 2);
                        } else {
                            canvas.drawString(this.text, startX + iconOffset + iconOffset - this.scrollOffset, rowY, this.align | 2);
                        }

                        canvas.setClip(clipX, clipY, clipW, clipH);
                    } else if (this.scrollLimit == 0) {
                        if (this.text.equals(Widget.blinkingText)) {
                            if (Widget.blinkStart == 0) {
                                Widget.blinkStart = System.currentTimeMillis();
                            }
                            long elapsed = System.currentTimeMillis() - Widget.blinkStart;
                            if (elapsed <= 1000) {
                                canvas.drawString(this.text, startX + iconOffset + iconOffset, rowY, this.align | 2);
                            } else if (elapsed >= 1500) {
                                Widget.blinkStart = System.currentTimeMillis();
                            }
                        } else {
                            canvas.drawString(this.text, startX + iconOffset + iconOffset, rowY, this.align | 2);
                        }
                    } else {
                        // Nothing is drawn on this pass; scrollLimit becomes the measured
                        // overflow, or 0 when that is negative, so the next draw takes one of the
                        // branches above.
                        if (iconOffset > 0) {
                            this.scrollForward = false;
                        }

                        if (this.scrollForward) {
                            this.scrollLimit = Canvas.stringWidth(this.font, this.text) - (startX + iconOffset - (Canvas.imageWidth(564) * 3 >> 2));
                            if (this.scrollLimit < 0) {
                                this.scrollLimit = 0;
                            } else {
                                this.scrollLimit += x;
                            }
                        } else {
                            // For example, text 150 wide, an icon 20 wide and a row 160 wide give
                            // 150 + 30 - 160 = 20, and x is then added because this is not
                            // negative.
                            this.scrollLimit = Canvas.stringWidth(this.font, this.text) + (Canvas.imageWidth(564) * 3 >> 1) - this.width;
                            if (this.scrollLimit < 0) {
                                this.scrollLimit = 0;
                            } else {
                                this.scrollLimit += x;
                            }
                        }
                    }
                } else {
                    canvas.setFont(this.font);
                    this.chars = this.text.toCharArray();
                    for (int i = 0; i < this.text.length(); i++) {
                        canvas.drawChars(this.chars, i, 1, this.charOffsets[i], rowY, 10);
                    }
                }
               break;
            }

            case WIDGET_PARAGRAPH: {
                String s = this.text;
                int pos = 0;
                int length = s.length();
                int lineOffset = 0;

                canvas.setFont(this.font);
                canvas.fontPalette = this.color;

                // Only lines lying fully inside the clip band, shrunk by padding at the top and
                // trailing at the bottom, are drawn; skipped lines still advance pos and the line
                // offset.
                int top = canvas.getClipY() + this.padding;
                int bottom = canvas.getClipY() + canvas.getClipHeight() - this.trailing;

                // The icon is drawn only when its top edge is inside the band.
                if (this.icon != -1 && y + this.padding >= top) {
                    canvas.drawImage(this.icon, x + this.inset, y + this.padding, 20);
                }

                int lineIdx = 0;

                while (pos < length) {
                    // Repeats layout's per-line width rule, so the x positions here match the line
                    // breaks stored in lineEnds.
                    int lineX = this.inset;
                    int maxWidth = this.width - this.margin - this.inset;

                    if (this.icon != -1 && lineOffset < Canvas.imageHeight(this.icon) + (this.padding << 1)) {
                        maxWidth -= this.inset + Canvas.imageWidth(this.icon);
                        lineX += this.inset + Canvas.imageWidth(this.icon);
                    }

                    int end = this.lineEnds[lineIdx++];
                    int anchor;
                    // align 1 places the line at the middle of the available width, align 8 at its
                    // right end, and any other value at the left.
                    switch (this.align) {
                        case 1:
                            anchor = 17;
                            lineX += maxWidth >> 1;
                            break;
                        case 8:
                            anchor = 24;
                            lineX += maxWidth;
                            break;
                        default:
                            anchor = 20;
                    }

                    if (y + this.padding + lineOffset >= top && y + this.padding + lineOffset + this.lineHeight <= bottom) {
                        canvas.drawSubstring(s, pos, end - pos, x + lineX, y + this.padding + lineOffset, anchor);
                    }

                    pos = StringTable.skipLineEnd(s, end);
                    lineOffset += this.lineHeight;
                }

                canvas.fontPalette = -1;
                break;
            }

            case WIDGET_SELECTOR: {
                // The option array is built here on the first draw, so addOption calls must come
                // before it.
                ensureOptions();

                canvas.setFont(this.font);
                applyTextStyle(canvas);

                int rowY = y + (this.height >> 1);
                switch (this.align) {
                    case 1:
                    case 4: {
                        if (this.offsetY > 0) {
                            this.focusEffect.draw(canvas, x + Canvas.imageWidth(564) * 3 / 4, rowY - (Canvas.imageHeight(564) >> 1));
                        } else {
                            canvas.drawImage(564, x + Canvas.imageWidth(564) * 3 / 4, rowY, 3);
                        }

                        canvas.drawString(this.text, x + Canvas.imageWidth(564) * 3 / 2, rowY, 6);

                        // The value area starts at five eighths of the width: a row 200 wide gives
                        // 100 + 25 = 125.
                        int arrowX = (this.width >> 1) + (this.width >> 3);
                        // The back arrow appears only when a lower option exists, and the forward
                        // arrow only when a higher one does.
                        if (this.selectedIndex > 0) {
                            canvas.drawImage(565, arrowX, rowY, 6);
                        }

                        int textX = arrowX + Canvas.imageWidth(565);
                        String current = this.optionLabels[this.selectedIndex];
                        canvas.drawString(current, textX, rowY, 6);

                        int afterX = textX + Canvas.stringWidth(this.font, current);
                        if (this.selectedIndex < this.optionLabels.length - 1) {
                            canvas.drawImage(566, afterX, rowY, 6);
                        }

                        canvas.textColor = 0;
                        break;
                    }
                    case 8: {
                        if (this.offsetY > 0) {
                            this.focusEffect.draw(canvas, x + this.width - Canvas.imageWidth(564) * 3 / 4, rowY - (Canvas.imageHeight(564) >> 1));
                        } else {
                            canvas.drawImage(564, x + this.width - Canvas.imageWidth(564) * 3 / 4, rowY, 3);
                        }
                        canvas.drawString(this.text, x + this.width - Canvas.imageWidth(564) * 3 / 2, rowY, 10);

                        // Right-aligned selectors mirror this from the row's middle, placing the
                        // forward arrow, the value and then the back arrow leftwards.
                        int arrowX = this.width >> 1;
                        if (this.selectedIndex < this.optionLabels.length - 1) {
                            canvas.drawImage(566, arrowX, rowY, 10);
                        }

                        int textX = arrowX - Canvas.imageWidth(566);
                        String current = this.optionLabels[this.selectedIndex];
                        canvas.drawString(current, textX, rowY, 10);

                        int afterX = textX - Canvas.stringWidth(this.font, current);
                        if (this.selectedIndex > 0) {
                            canvas.drawImage(565, afterX, rowY, 10);
                        }

                        canvas.textColor = 0;
                        break;
                    }
                    // Alignments other than 1, 4 and 8 draw nothing for a selector.
                    default:
                        canvas.textColor = 0;
                }
                break;
            }

            case WIDGET_LABEL:
                 canvas.setFont(this.font);
                 applyTextStyle(canvas);
                 // The main text sits 5 pixels in from the left edge, and the secondary text ends
                 // 5 pixels in from the right edge.
                 canvas.drawString(this.text, x + 5, y, 20);

                 if (this.rightInset > 0) {
                     canvas.drawString(this.secondaryText, x + this.width - 5 - this.rightInset, y, 20);
                 } else {
                     canvas.drawString(this.secondaryText, x + this.width - 5, y, 24);
                 }

                 canvas.fontPalette = -1;
                 break;

            case WIDGET_SPACER:
                // Fills a 2-pixel-high bar that leaves 2 pixels free on each side, at the offset
                // computed by layout.
                canvas.style = 1;
                canvas.color = 16777215;
                canvas.fillRect(x + 2, y + this.offsetY, this.width - 4, 2);
                break;

            case WIDGET_IMAGE:
                canvas.drawImage(this.imageId, x + (this.width >> 1), y + (this.height >> 1), 3);
                break;

            // Each of the seven columns has a caption from string ids 267 to 273 and a stack of
            // dots sized by segmentSizes; this case then falls through to default.
            case WIDGET_SEGMENTS: {
                canvas.strokeColor = 11250110;
                canvas.style = 3;
                canvas.setFont(3);

                int startX = x + 4;
                for (int i = 0; i < 7; i++) {
                    int rowTop = y;
                    canvas.drawString(StringTable.getString(267 + i), startX + (this.segmentWidth >> 1), rowTop, 17);
                    int dotY = rowTop + (Canvas.fontHeight(3) + 2);

                    for (int dot = 0; dot < this.segmentSizes[i]; dot++) {
                        int dotColor = 7631491;
                        if (i < this.activeRow) {
                            dotColor = 16777215;
                        } else if (i == this.activeRow) {
                            if (dot < this.activeColumn) {
                                dotColor = 16777215;
                            } else if (dot == this.activeColumn && Game.currentTimeMillis() % 500 < 250) {
                                dotColor = 65280;
                            }
                        }

                        canvas.color = dotColor;
                        canvas.fillRoundRect(startX, dotY, this.segmentWidth, 7, 4, 4);
                        dotY += 9;
                    }
                    startX += this.segmentWidth + 4;
                }
            }

            default:
                break;
        }

        canvas.textColor = 0;
    }

    // Factory: button widget (type 0), optionally with a per-character slide-in animation.
    public static final Widget createButton(int tag, int textId, int align, int font, boolean animate, int color) {
        Widget widget = new Widget(WIDGET_BUTTON, align);
        widget.tag = tag;
        widget.text = StringTable.getString(textId);
        widget.setFont(font);
        widget.color = color;

        if (animate) {
            widget.animating = true;
            widget.returning = false;

            int length = widget.text.length();
            widget.charOffsets = new int[length];
            widget.lowerBounds = new int[length];
            widget.speeds = new int[length];

            // Targets are packed right to left from upperBound. With upperBound 220 and a
            // two-character text of glyph widths 10 and 8, lowerBounds become 202 and 212.
            int pos = widget.upperBound = Screen.getScreenWidth() - Canvas.imageWidth(564);
            for (int i = length - 1; i >= 0; i--) {
                widget.charOffsets[i] = 0;
                pos -= Canvas.stringWidth(font, widget.text.charAt(i));
                widget.lowerBounds[i] = pos;
            }

            widget.speeds[0] = 700;
            for (int i = 1; i < length; i++) {
                // Each speed differs from the previous one by a random amount smaller than a fifth
                // of it, since the remainder keeps nextInt's sign; 700 can become anything from
                // 561 to 839.
                widget.speeds[i] = widget.speeds[i - 1] - RandomUtil.nextInt() % (widget.speeds[i - 1] / 5);
            }
        }

        widget.focusEffect = new Effect(19);
        widget.focusEffect.start(true);
        return widget;
    }

    // Builds a paragraph widget (type 1).
    private static Widget createWrapped(String text, int font, int color, int icon, int inset, int margin, int padding, int trailing) {
        // Does no layout, so layout must run before draw for lineEnds and height to exist.
        Widget widget = new Widget(WIDGET_PARAGRAPH);
        widget.text = text;
        widget.setFont(font);
        widget.color = color;
        widget.inset = inset;
        widget.margin = margin;
        widget.padding = padding;
        widget.trailing = trailing;
        widget.icon = icon;
        return widget;
    }

    // Factory: paragraph with an optional icon and default padding.
    public static final Widget createText(String text, int font, int color, int icon) {
        // Inset, margin, padding and trailing all default to 5 pixels.
        return createWrapped(text, font, color, icon, 5, 5, 5, 5);
    }

    // Factory: paragraph without an icon.
    public static final Widget createText(String text, int font, int color) {
        return createText(text, font, color, -1);
    }

    // Factory: paragraph with the default color.
    public static final Widget createText(String text, int font) {
        return createText(text, font, -1);
    }

    // Factory: paragraph from a string resource.
    public static final Widget createFromResource(int textId, int font) {
        return createText(StringTable.getString(textId), font);
    }

    // Factory: paragraph in font 3.
    public static final Widget createPlain(String text) {
        return createText(text, 3);
    }

    // Factory: paragraph from a string resource in font 3.
    public static final Widget createResource(int textId) {
        return createPlain(StringTable.getString(textId));
    }

    // Factory: option selector widget (type 2).
    public static final Widget createSelector(int tag, int textId, int align, int font, int color) {
        Widget widget = new Widget(WIDGET_SELECTOR, align);
        widget.tag = tag;
        widget.text = StringTable.getString(textId);
        widget.setFont(font);
        widget.color = color;
        widget.focusEffect = new Effect(19);
        widget.focusEffect.start(true);
        return widget;
    }

    // Factory: two-part label whose main text comes from a string resource.
    public static final Widget createLocalizedLabel(int textId, String hint, int font, int color) {
        return createLabelWithHint(StringTable.getString(textId), hint, font, color);
    }

    // Factory: two-part label (type 3): text on the left, secondary text on the right.
    public static final Widget createLabelWithHint(String text, String secondary, int font, int color) {
        Widget widget = new Widget(WIDGET_LABEL);
        widget.text = text;
        widget.secondaryText = secondary;
        widget.setFont(font);
        widget.color = color;
        return widget;
    }

    // Factory: image widget (type 5).
    public static final Widget createImage(int imageId) {
        // Width and height come from the image here; layout later replaces width with the row
        // width.
        Widget widget = new Widget(WIDGET_IMAGE);
        widget.imageId = imageId;
        widget.height = Canvas.imageHeight(imageId);
        widget.width = Canvas.imageWidth(imageId);
        return widget;
    }

    // Factory: blank widget (type 7) of the given height.
    public static final Widget createSpacer(int height) {
        // Blank rows have no layout or draw case, so the height set here is the only space they
        // take.
        Widget widget = new Widget(WIDGET_BLANK);
        widget.height = height;
        widget.width = 0;
        return widget;
    }

    // Factory: segment grid (type 6) with the given active row and column.
    public static final Widget createSegmentGrid(int row, int column) {
        // Uses align 1; row and column mark progress for draw's lit and blinking dots.
        Widget widget = new Widget(WIDGET_SEGMENTS, 1);
        widget.activeRow = row;
        widget.activeColumn = column;
        return widget;
    }
}
