/*
 * Lays out, fills and draws a scrollable text panel used for tutorials, help pages, an about page
 * and two-part messages. setLayout must run before any load or paint, because it fixes the shared
 * static geometry: row height, rows that fit, margins, and the text and scrollbar columns. Each
 * load method clears the line Vector, word-wraps its text into it, and resets the scroll position,
 * page size and vertical offset. The scroll methods then move scrollTop within that list, and
 * paint draws rows from scrollTop plus a scrollbar when the lines overflow the page. Help pages
 * loaded in animated mode switch paint to a layout where tagged lines get an icon column, stepped
 * by tickIcons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen {
    /**
     * Rows of plain text that fit in the panel; maxVisibleRows is the smaller count left once rows
     * with icons need extra height.
     */
    private static int visibleRows;
    private static int maxVisibleRows;
    public static int originX;
    public static int originY;
    public static int panelHeight;
    public static int panelWidth;
    private static int textPadding;
    private static int topMargin;
    private static int textWidth;
    private static int contentBottom;
    private static int scrollbarX;
    private static int lineHeight;
    private static int extraRows;
    private static int maxItemWidth;
    /**
     * Frame offsets added to a base sprite frame for the bm and tm tagged rows; both are rerolled
     * on each animated help load.
     */
    private static int bmOffset;
    private static int tmOffset;
    private static int scrollbarWidth;
    /**
     * Two animations drawn beside tagged lines, slot 0 for the bm tag and slot 1 for the ac tag,
     * created once and shared by all instances.
     */
    private static Animation[] icons;
    private Vector lines;
    /**
     * Index of the first painted line; the scroll methods keep it between 0 and lines.size() -
     * pageSize.
     */
    private int scrollTop;
    private int pageSize;
    /**
     * True only after an animated help load; it selects the icon layout in paint and lets
     * tickIcons step the animations.
     */
    private boolean interactive;
    /**
     * Screen Y of the panel top; paint draws the first row at startY + textOffsetY.
     */
    public int startY;
    public int textOffsetY;

    static {
        tmOffset = 0;
        scrollbarWidth = 0;
        Animation[] ancls = new Animation[2];
        ancls[0] = new Animation(1);
        ancls[1] = new Animation(9);
        icons = ancls;
        bmOffset = 0;
    }

    public HelpScreen() {
        this.lines = new Vector();
        this.scrollTop = 0;
    }

    public static void setLayout(int x0, int y0, int width, int height) {
        originX = x0;
        originY = y0;
        panelWidth = width;
        panelHeight = height;
        lineHeight = GameResources.fontHeight(8);
        // Leaves 8 pixels of slack. For example, height 200 and row height 14 give 192 / 14 = 13
        // rows and 182 pixels of rows, so topMargin is 9 and contentBottom is 191.
        visibleRows = (panelHeight - 8) / lineHeight;
        maxVisibleRows = visibleRows;
        int rowsHeight = visibleRows * lineHeight;
        topMargin = (panelHeight - rowsHeight) >> 1;
        contentBottom = topMargin + rowsHeight;
        textPadding = 8;
        scrollbarWidth = SpriteBank.frameWidth(176);
        textWidth = (panelWidth - scrollbarWidth) - 3;
        // Wider screens keep an extra 8 pixels clear of the scrollbar.
        if (BaseCanvas.screenWidth > 320) {
            textWidth -= 8;
        }
        scrollbarX = (panelWidth - scrollbarWidth) - 2;
        maxItemWidth = 0;
        extraRows = 0;
        // The widest icon becomes the indent for tagged text, and extraRows ends as how far the
        // tallest icon exceeds one row, or 0 if none does.
        for (int iconIndex = 0; iconIndex < icons.length; iconIndex++) {
            int iconWidth = icons[iconIndex].getWidth();
            if (maxItemWidth < iconWidth) {
                maxItemWidth = iconWidth;
            }
            int iconHeight = icons[iconIndex].getHeight();
            if (lineHeight + extraRows < iconHeight) {
                extraRows = iconHeight - lineHeight;
            }
        }
        // Reserves four times the extra icon height, then drops a row if that still overruns both
        // margins. With the numbers above and icons 20 high, extraRows is 6: (200 - 8 - 24) / 14 =
        // 12 rows, but 12 * 14 + 24 = 192 exceeds 200 - 18 = 182, so 11 remain.
        maxVisibleRows = (panelHeight - 8 - (extraRows << 2)) / lineHeight;
        if ((maxVisibleRows * lineHeight) + (extraRows << 2) > panelHeight - (topMargin << 1)) {
            maxVisibleRows--;
        }
    }

    /**
     * Looks up the string keyed TUT followed by the number, wraps it to the text column and shows
     * it as centred plain text.
     */
    public final void loadTutorial(int tutorialNumber) {
        this.lines.removeAllElements();
        String text = GameResources.getString(new StringBuffer().append("TUT").append(tutorialNumber).toString());
        GameResources.wrapText(this.lines, text, 4, textWidth - textPadding);
        this.scrollTop = 0;
        this.pageSize = visibleRows;
        this.startY = originY;
        // A text shorter than a page shrinks the page to fit and centres it vertically: 5 rows of
        // 14 in a 200-high panel start (200 - 70) / 2 = 65 down.
        if (this.pageSize > this.lines.size()) {
            this.pageSize = this.lines.size();
            int totalHeight = this.pageSize * lineHeight;
            this.textOffsetY = (panelHeight - totalHeight) >> 1;
        } else {
            this.textOffsetY = topMargin;
        }
        this.interactive = false;
    }

    /**
     * Empties the lines without touching scrollTop, pageSize or the offsets.
     */
    public final void clear() {
        this.lines.removeAllElements();
    }

    /**
     * Moves one line only while a line is still hidden below the page.
     */
    public final void scrollDown() {
        if (this.scrollTop + this.pageSize < this.lines.size()) {
            this.scrollTop++;
        }
    }

    public final void scrollUp() {
        if (this.scrollTop > 0) {
            this.scrollTop--;
        }
    }

    /**
     * Jumps a whole page, or to the last full page when less than a page remains below it. With 30
     * lines and a page of 13, 0 goes to 13, then 13 goes to 30 - 13 = 17 rather than 26.
     */
    public final void pageDown() {
        if (this.scrollTop + this.pageSize < this.lines.size()) {
            if (this.scrollTop + this.pageSize + this.pageSize < this.lines.size()) {
                this.scrollTop += this.pageSize;
                return;
            }
            this.scrollTop = this.lines.size() - this.pageSize;
        }
    }

    /**
     * Mirror of pageDown clamped at 0: from 17 with a page of 13 it goes to 4, then to 0.
     */
    public final void pageUp() {
        if (this.scrollTop > 0) {
            if (this.scrollTop - this.pageSize > 0) {
                this.scrollTop -= this.pageSize;
                return;
            }
            this.scrollTop = 0;
        }
    }

    /**
     * Picks HLP1 or HLP2, with any other value falling to HLP3, and splits on newlines so each
     * paragraph wraps separately.
     */
    public final void loadHelp(int which, boolean animated) {
        this.lines.removeAllElements();
        String key;
        if (which == 1) key = GameResources.getString("HLP1");
        else if (which == 2) key = GameResources.getString("HLP2");
        else key = GameResources.getString("HLP3");
        String[] parts = GameResources.split(key, '\n');
        for (int i = 0; i < parts.length; i++) {
            GameResources.wrapText(this.lines, parts[i], 4, textWidth - textPadding);
        }
        this.scrollTop = 0;
        this.startY = originY;
        this.textOffsetY = topMargin;
        // Animated mode uses the shorter maxVisibleRows page because tagged rows are taller, and
        // rerolls both icon frame offsets; the shift keeps each offset even.
        if (animated) {
            this.interactive = true;
            this.pageSize = maxVisibleRows;
            bmOffset = SmsPurchaseCanvas.randomInRange(0, 5) << 1;
            tmOffset = SmsPurchaseCanvas.randomInRange(0, 5) << 1;
            return;
        }
        this.interactive = false;
        this.pageSize = visibleRows;
    }

    /**
     * Steps both icon animations once per call, but only in animated help.
     */
    public final void tickIcons() {
        if (this.interactive) {
            icons[0].advance();
            icons[1].advance();
        }
    }

    /**
     * Wraps the two strings one after the other into a single scrolling list of plain, centred
     * text.
     */
    public final void setMessage(String first, String second) {
        this.lines.removeAllElements();
        GameResources.wrapText(this.lines, first, 4, textWidth - textPadding);
        GameResources.wrapText(this.lines, second, 4, textWidth - textPadding);
        this.scrollTop = 0;
        this.interactive = false;
        this.pageSize = visibleRows;
        this.startY = originY;
        this.textOffsetY = topMargin;
    }

    /** The trial-ended text when the SSE string gives none: TRIAL_TITLE and TRIAL_TEXT. */
    public final void showDefault() {
        setMessage(GameResources.getString("TRIAL_TITLE"), GameResources.getString("TRIAL_TEXT"));
    }

    /**
     * Fills in the ABOUT_TXT placeholders before wrapping; only the first %VER% is replaced, by
     * the VER string, the app version and the provID string in brackets.
     */
    public final void loadAbout() {
        this.lines.removeAllElements();
        String text;
        int idx;
        if ((idx = (text = GameResources.getString("ABOUT_TXT")).indexOf("%VER%")) != -1) {
            String ver = GameResources.getString("VER");
            String verLine = new StringBuffer().append(ver).append(" ").append(Main.appVersion).append(" (").append(GameResources.getString("provID")).append(")").toString();
            text = new StringBuffer().append(text.substring(0, idx)).append(verLine).append(text.substring(idx + "%VER%".length())).toString();
        }
        // Each %-% becomes a hyphen and a space on screens 176 wide or less, and vanishes
        // elsewhere; every pass removes one marker, so the loop ends once none are left.
        for (int pos = text.indexOf("%-%"); pos != -1; pos = text.indexOf("%-%")) {
            if (BaseCanvas.screenWidth <= 176) text = new StringBuffer().append(text.substring(0, pos)).append("- ").append(text.substring(pos + "%-%".length())).toString();
            else text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(pos + "%-%".length())).toString();
        }
        int pos;
        // Each % % becomes a real space on narrow screens or in altMode, and is removed otherwise.
        while ((pos = text.indexOf("% %")) != -1) {
            if (BaseCanvas.screenWidth <= 176 || Main.altMode) text = new StringBuffer().append(text.substring(0, pos)).append(" ").append(text.substring(pos + "% %".length())).toString();
            else text = new StringBuffer().append(text.substring(0, pos)).append(text.substring(pos + "% %".length())).toString();
        }
        String[] parts = GameResources.split(text, '\n');
        for (int i = 0; i < parts.length; i++) {
            GameResources.wrapText(this.lines, parts[i], 4, textWidth - textPadding);
        }
        this.scrollTop = 0;
        this.interactive = false;
        this.scrollTop = 0;
        this.interactive = false;
        this.pageSize = visibleRows;
        this.startY = originY;
        this.textOffsetY = topMargin;
    }

    public final void paint(Graphics graphics) {
        if (this.lines != null) {
            int i = originX + textPadding;
            int y = this.startY + this.textOffsetY;
            int j = 0;
            int k = this.lines.size();
            // Draws at most one page starting at scrollTop; when there are fewer lines than the
            // page holds, all of them are drawn.
            int endRow = this.scrollTop + (this.lines.size() < this.pageSize ? k : this.pageSize);
            if (this.interactive) {
                // Icons sit 2 pixels lower on screens 132 wide or less.
                int yAdj = BaseCanvas.screenWidth <= 132 ? 2 : 0;
                for (int row = this.scrollTop; row < endRow; row++) {
                    String line;
                    String s = line = (String) this.lines.elementAt(row);
                    // Lines starting with a "%xx%" tag get an icon drawn before the text
                    if (s.startsWith("%")) {
                        // The extra height accumulates in y, so each tagged row takes lineHeight
                        // plus extraRows and every later row shifts down with it.
                        y += extraRows;
                        if (s.startsWith("%bm%")) {
                            // The bm row draws a sprite frame chosen by bmOffset under the
                            // animated icon; the tm row does the same with tmOffset plus a fixed
                            // overlay frame.
                            SpriteBank.drawFrame(graphics, i, y + yAdj, 41 + bmOffset, 20);
                            icons[0].drawCurrent(graphics, i, y + yAdj);
                        } else if (s.startsWith("%ac%")) icons[1].drawCurrent(graphics, i, y + yAdj);
                        else if (s.startsWith("%tm%")) {
                            SpriteBank.drawFrame(graphics, i, y + yAdj, 41 + tmOffset, 20);
                            SpriteBank.drawFrame(graphics, i, y + yAdj, 38, 20);
                        } else if (s.startsWith("%tl%")) {
                            int tileW = SpriteBank.frameWidth(99);
                            // Repeats the tile across the icon column while a whole tile still
                            // fits: a 24-pixel column with 8-pixel tiles gets tiles at 0, 8 and
                            // 16.
                            for (int tx = 0; tx <= maxItemWidth - tileW; tx += tileW) {
                                SpriteBank.drawFrame(graphics, i + tx, y + yAdj, 99, 20);
                            }
                        } else if (s.startsWith("%sh%")) {
                            // Steps by half the width of one frame while drawing a different
                            // frame, so the copies overlap.
                            int step = SpriteBank.frameWidth(7) >> 1;
                            for (int sx = 0; sx <= maxItemWidth - step; sx += step) {
                                SpriteBank.drawFrame(graphics, i + sx, y + yAdj, 39, 20);
                            }
                        }
                        // Drops the four-character tag and indents the text by the width of the
                        // icon column.
                        GameResources.drawString(graphics, s.substring(4), i + maxItemWidth, y, 20, 8);
                    } else {
                        GameResources.drawString(graphics, s, i, y, 20, 8);
                    }
                    y += lineHeight;
                }
            } else {
                // Plain mode centres each row on the screen, shifted left by half the scrollbar
                // column when a scrollbar will be drawn.
                int centerX = BaseCanvas.screenWidth >> 1;
                if (k > this.pageSize) centerX -= (scrollbarWidth + 3) >> 1;
                for (int row = this.scrollTop; row < endRow; row++) {
                    GameResources.drawString(graphics, (String) this.lines.elementAt(row), centerX, y, 17, 8);
                    y += lineHeight;
                }
            }
            // Scrollbar: a top cap, a run of whole track segments, a bottom cap, then a thumb
            // placed in proportion to scrollTop.
            if (k > this.pageSize) {
                int trackStep = SpriteBank.frameHeight(176);
                int barHeight = SpriteBank.frameHeight(169) + SpriteBank.frameHeight(167);
                // The track runs from the first row down to contentBottom, minus both caps; only
                // whole segments are drawn, so any remainder is left blank.
                int trackLen = (contentBottom - this.textOffsetY) - barHeight;
                int halfBar = barHeight >> 1;
                int count = trackLen / trackStep;
                int trackY = this.startY + this.textOffsetY;
                int barX = originX + scrollbarX;
                SpriteBank.drawFrame(graphics, barX, trackY, 169, 17);
                int yy = trackY + halfBar;
                for (int seg = 0; seg < count; seg++) {
                    SpriteBank.drawFrame(graphics, barX, yy, 176, 17);
                    yy += trackStep;
                }
                SpriteBank.drawFrame(graphics, barX, yy, 167, 17);
                int trackTotal = count * trackStep;
                int thumbH = SpriteBank.frameHeight(182);
                int thumbY = 0;
                int range = k - this.pageSize;
                // For example, 42 segments of 4 give a 168-pixel track; with a 10-high thumb, 30
                // lines, a page of 13 and scrollTop 17, the thumb sits (158 * 17) / 17 = 158 below
                // the top cap's midpoint.
                if (range != 0) thumbY = ((trackTotal - thumbH) * this.scrollTop) / range;
                SpriteBank.drawFrame(graphics, barX, (this.startY + this.textOffsetY + halfBar) + thumbY, 182, 17);
            }
        }
    }
}
