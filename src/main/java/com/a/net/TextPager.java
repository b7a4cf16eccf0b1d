/*
 * Holds the prompt screen's state: wrapped lines, layout metrics, key codes, the current mode,
 * button labels and flags read by the canvas and poll threads. The constructor and setMode rewrap
 * text through TextWrapper and then recompute paging.
 */
package com.a.net;

import javax.microedition.lcdui.Font;

/**
 * 提示界面的文本排版：换行与分页计算
 */
public final class TextPager {

    /**
     * Rows follow modes 0 to 3. The waiting row is blank, and exitLabels is blank for modes 1 and
     * 2, so the success screen offers only a confirm label.
     */
    public final String[][] actionLabels = new String[][]{
        {"确定", "确定"},
        {"", ""},
        {"确定", "确定"},
        {"重试", "重试"}};
    public final String[][] exitLabels = new String[][]{
        {"退出", "返回"},
        {"", ""},
        {"", ""},
        {"退出", "返回"}};
    public int mode;
    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final int lineHeight;
    public int okCode;
    public int cancelCode;
    public int retryCode;
    public int startCode;
    public int bottomY;
    public int textWidth;
    private int wrapPadding;
    public int margin;
    public int textAreaHeight;
    public int buttonTop;
    public String[] lines;
    public int selection;
    public int pendingKeys;
    public int lastKeys;
    public int lineCount;
    public int linesPerPage;
    public boolean hasMorePages;
    public int areaHeight;
    public int activationMode;
    public int screenWidth;
    public int screenHeight;
    public boolean dirty;
    public boolean enabled;
    public String title;
    public boolean running;

    public TextPager(int width, int height, String text) {
        // areaHeight starts at 0, so until other code sets it, linesPerPage comes out as -1 and
        // any text counts as spanning more pages.
        this.linesPerPage = (this.lineCount = (this.areaHeight = 0));
        this.hasMorePages = false;
        // Layout uses a fixed 240x320 screen rather than the width and height arguments.
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.wrapPadding = 10;
        this.dirty = false;
        this.running = true;
        this.enabled = true;
        // With a font height of 16, lineHeight is 18, bottomY 300, buttonTop 26, textAreaHeight
        // 273 and textWidth 230.
        this.lineHeight = this.font.getHeight() + 2;
        this.bottomY = this.screenHeight - this.lineHeight - 2;
        this.margin = 5;
        this.buttonTop = this.lineHeight + 8;
        this.textAreaHeight = this.bottomY - this.buttonTop - 1;
        this.textWidth = this.screenWidth - (this.margin << 1);
        this.wrapText(text);
        this.activationMode = 0;
    }

    public final void setMode(int newMode, String text) {
        // An out-of-range mode leaves the current mode unchanged, but the text is still replaced.
        if (newMode <= 3 && newMode > -1) {
            this.mode = newMode;
        }

        this.wrapText(text);
    }

    private void wrapText(String text) {
        TextWrapper wrapper = new TextWrapper();
        // Wraps to the full screen width with padding 10, not to textWidth.
        this.lines = wrapper.wrap(text, this.screenWidth, this.font, this.wrapPadding, null);
        this.updatePaging();
    }

    public final void updatePaging() {
        this.lineCount = this.lines.length;
        // Each line takes lineHeight + 2. With areaHeight 200 and lineHeight 18, 200 / 20 - 1 = 9
        // lines fit, and 9 * 20 = 180 needs no further decrement, so 10 lines set hasMorePages.
        this.linesPerPage = this.areaHeight / (this.lineHeight + 2) - 1;
        if (this.linesPerPage * (this.lineHeight + 2) > this.areaHeight) {
            --this.linesPerPage;
        }

        if (this.lineCount > this.linesPerPage) {
            this.hasMorePages = true;
        } else {
            this.hasMorePages = false;
        }
    }

    public final int measureWidth(String text) {
        // A null string measures 0.
        return text != null ? this.font.stringWidth(text) : 0;
    }
}
