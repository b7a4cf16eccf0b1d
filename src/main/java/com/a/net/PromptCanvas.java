/*
 * Draws the billing prompt from a shared TextPager and feeds key presses back into it. The
 * constructor sizes the pager's text area and pages the text before the first paint. run, once
 * started on a thread, repaints every 50 ms until the pager's running flag is cleared, and
 * keyPressed records the last key and scrolls the visible lines.
 */
package com.a.net;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 计费提示界面：标题、分页文本与左右软键标签
 */
final class PromptCanvas extends Canvas implements Runnable {

    private final TextPager page;

    PromptCanvas(TextPager page) {
        this.page = page;
        this.setFullScreenMode(true);
        // Paging must follow the area height, so updatePaging runs after it is set and before the
        // first paint.
        page.areaHeight = page.textAreaHeight;
        page.updatePaging();
    }

    public final void run() {
        while (this.page.running) {
            this.repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    protected final void paint(Graphics g) {
        TextPager page = this.page;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x000000);
        g.setFont(page.font);
        if (page.title != null) {
            g.drawString(page.title, page.screenWidth >> 1, (page.buttonTop - page.font.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        String[] lines = page.lines;
        // Only when there are more pages is the count limited to linesPerPage; otherwise every
        // line from selection on is drawn.
        int count = page.hasMorePages ? page.linesPerPage : lines.length;
        int y = page.buttonTop;
        for (int i = page.selection; i < lines.length && i < page.selection + count; i++) {
            g.drawString(lines[i], page.margin, y, Graphics.TOP | Graphics.LEFT);
            y += page.lineHeight + 2;
        }

        // Clamps the mode to column 0 or 1 of the label tables: -1 gives 0, 3 gives 1.
        int col = page.activationMode < 0 ? 0 : (page.activationMode > 1 ? 1 : page.activationMode);
        g.drawString(page.actionLabels[page.mode][col], page.margin, page.bottomY, Graphics.TOP | Graphics.LEFT);
        g.drawString(page.exitLabels[page.mode][col], page.screenWidth - page.margin, page.bottomY, Graphics.TOP | Graphics.RIGHT);
    }

    protected final void keyPressed(int keyCode) {
        if (!this.page.enabled) {
            return;
        }
        // The key is stored even when it does not scroll, so the pager can read the last key
        // pressed.
        this.page.pendingKeys = keyCode;
        // 上下键翻行
        if (keyCode == this.page.okCode && this.page.selection > 0) {
            this.page.selection--;
        } else if (keyCode == this.page.retryCode && this.page.selection < this.page.lineCount - this.page.linesPerPage) {
            this.page.selection++;
        }
    }
}
