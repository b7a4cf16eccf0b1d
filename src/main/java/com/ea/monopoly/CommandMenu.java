/*
 * Shows a modal menu panel: a header row plus up to 31 body rows, each with its text, an int value
 * and bit flags, all kept in parallel arrays. The add methods fill the arrays and split text that
 * is too wide across several rows. layout() then measures every row, sizes and centres the frame,
 * and works out scrolling; paint() and handleKey() call it themselves if it has not run yet.
 * paint() draws the frame and each row by its flags or its special text, with a zoom or slide-in
 * while the timer runs. handleKey() moves the selection, edits numeric rows and hands the chosen
 * value to the GameScreen. Adding a row after layout starts a new menu.
 */
package com.ea.monopoly;

import com.ea.text.MutableString;
import javax.microedition.lcdui.Image;

public class CommandMenu {

    /**
     * Capacity of the row arrays. addWrappedText stops adding once lastIndex reaches MENU_LIMIT -
     * 1, so at most 31 body rows are stored.
     */
    private static final int MENU_LIMIT = 32;

    /**
     * Per-row bit flags that can be combined. Navigation only stops on rows with ITEM_VISIBLE, and
     * ITEM_WRAPPED marks the continuation rows that word wrapping creates.
     */
    private static final int ITEM_VISIBLE = 1;
    private static final int ITEM_HIDDEN = 2;
    private static final int ITEM_INDENTED = 4;
    private static final int ITEM_WRAPPED = 8;
    private static final int ITEM_BLANK = 0x10;
    private static final int ITEM_BOXED = 0x20;
    private static final int ITEM_MULTI_ROW = 0x40;
    private static final int ITEM_LIST = 0x80;
    private static final int ITEM_RIGHT_ALIGNED = 0x100;
    private static final int ITEM_NUMERIC = 0x200;

    /**
     * Values of mode, which chooses how paint animates the panel while timer is above zero.
     */
    private static final int ANIM_ZOOM = 0;
    private static final int ANIM_SLIDE = 1;

    private GameScreen game;
    private BitmapFont textFont;
    private BitmapFont symbolFont;

    private Rect outlineRect = new Rect();
    private Rect clipArea = new Rect();

    /**
     * Two scroll arrows. Index 0 is drawn at the top edge and index 1 at the bottom edge of the
     * frame or panel.
     */
    private Image[] arrowImages = new Image[2];
    private Sprite scrollBar;
    private Image leftArrowImage;
    private Image tileImage;

    /**
     * Shared by all instances and passed as the second argument of every getString call that reads
     * a row label; load() fills it.
     */
    private static MutableString skin = null;

    /**
     * Screen rectangle of the whole panel, set by layout() and used as the clip and animation base
     * in paint().
     */
    private Rect frame = new Rect();
    /**
     * Rectangle of the header row. The header lives in bounds, currentText and currentFlags rather
     * than in the item arrays.
     */
    private Rect bounds = new Rect();
    /**
     * Header text: the first string added after a reset. It is never wrapped.
     */
    private MutableString currentText;
    private int currentFlags;
    private Rect scratch = new Rect();

    /**
     * Body rows live at indices 0 to lastIndex - 1. Index i holds the row drawn in the (i + 1)-th
     * loop pass of paint and layout, after the header.
     */
    private Rect[] itemRects = new Rect[MENU_LIMIT];
    private MutableString[] itemTexts = new MutableString[MENU_LIMIT];
    private int[] itemValues = new int[MENU_LIMIT];
    private int[] itemFlags = new int[MENU_LIMIT];

    private int frameColor;
    private int borderColor;
    private int highlightColor;
    private int blankFillColor;
    private int blankBorderColor;
    private int barColor;
    private int minWidth;
    private int maxWidth;
    private int maxHeight;
    private int spare;
    /**
     * Holds two things. During layout it first sums the heights of boxed rows, then becomes the
     * pixel height of the scrolling window for those rows, a whole number of text-font lines.
     */
    private int extraHeight;
    /**
     * -1 means empty (not even a header). 0 means only the header. Otherwise it is the number of
     * body rows.
     */
    private int lastIndex;
    /**
     * Index into the item arrays, or -1 for no selection. Note that paint compares it with its
     * pass index minus one.
     */
    private int selected;
    /**
     * Value captured by reset(), so getSelectedValue() still reports the last choice once the rows
     * are cleared; -2 after a cancel.
     */
    private int savedSelection;
    /**
     * Only set when the menu fits without scrolling, to lastIndex. The down key compares the new
     * selection with it to decide whether to scroll.
     */
    private int visibleCount;
    /**
     * Largest allowed scrollOffset; computed in layout() from row heights or, with boxed rows,
     * from how many text lines fit.
     */
    private int maxScroll;
    private int scrollOffset;
    /**
     * Counts down from 250 in tick(). While above zero, input is ignored, the size getters return
     * 0 and paint animates.
     */
    private int timer;
    private int mode;
    private boolean hasTitle;
    private boolean laidOut;
    private boolean scrollable;

    /**
     * Sets the default purple frame, dark border and green highlight colours and sizes the menu to
     * the screen. Fonts and images still need loadTextFont, loadSymbolFont and load before
     * painting.
     */
    public CommandMenu(MonopolyCanvas canvas, GameScreen gameScreen, Board board) {
        game = gameScreen;
        lastIndex = -1;
        selected = -1;

        for (int i = 0; i < MENU_LIMIT; i++) {
            itemRects[i] = new Rect();
        }

        frameColor = 0x8D4EBD;
        borderColor = 0x6D256D;
        highlightColor = 0x339944;
        fitToScreen();
        savedSelection = -1;
    }

    /**
     * Rebuilds the display text of a numeric row from its value, grouping digits by three with the
     * separator string s from text 392 and appending s plus "000". For example, 12345 becomes
     * prefix + "12s345s000", and 0 becomes prefix + "0".
     */
    private void formatValue(int valueIndex) {
        int value = itemValues[valueIndex];
        int digitCount = 0;
        MutableString separator = MonopolyCanvas.getString(392, GameScreen.scratchTexts[3]);
        String separatorText = separator.toString();
        String digits = "";

        // Collects digits least significant first, inserting the separator before every fourth
        // digit. For 12345 this builds "543s21".
        while (value > 0) {
            if (digitCount == 3) {
                digits = digits.concat(separatorText);
                digitCount = 0;
            }

            digits = digits.concat(Integer.toString(value % 10));
            value /= 10;
            digitCount++;
        }

        MutableString formatted = MonopolyCanvas.getText(388);

        // Copies the collected characters back in reverse order, so "543s21" turns into "12s345"
        // after the prefix.
        for (int i = 0; i < digits.length(); i++) {
            formatted = formatted.concat(digits.substring(digits.length() - 1 - i, digits.length() - i));
        }

        // The digit loop produces nothing for 0, so a lone "0" is written instead of the thousands
        // suffix.
        if (itemValues[valueIndex] == 0) {
            formatted = formatted.concat("0");
        } else {
            formatted = formatted.concat(separator).concat("000");
        }

        itemTexts[valueIndex] = formatted;
    }

    /**
     * Loads the two scroll arrows (images 1542 and 1543), the marker sprite, the centre arrow, the
     * header tile and the skin string. paint and layout dereference these, so this must run first.
     */
    public final void load() {
        for (int i = 0; i < 2; i++) {
            arrowImages[i] = MediaManager.loadImage(i + 1542, true);
        }

        scrollBar = MediaManager.createSprite(3072, -1, 3073, true);
        scrollBar.setAnimation(0);
        leftArrowImage = MediaManager.loadImage(1541, true);
        tileImage = MediaManager.loadImage(3074, true);
        skin = MonopolyCanvas.getString(6, skin);
    }

    /**
     * Counts the animation timer down, clamping at zero rather than going negative, and keeps the
     * marker sprite animating even when no animation is running.
     */
    public final void tick(int deltaTime) {
        if (timer > 0) {
            timer -= deltaTime;
            if (timer < 0) {
                timer = 0;
            }
        }

        scrollBar.setTime(scrollBar.getTime() + deltaTime);
    }

    /**
     * Draws the panel and every row in order: the header first, then body rows. Each pass draws
     * the row that the previous pass loaded into rowRect, text and flags. Clip and translation
     * changes are pushed and popped around the rows, and translation is reset to 0,0 at the end.
     */
    public final void paint(GfxContext graphics) {
        Rect rowRect = bounds;
        MutableString text = currentText;
        int flags = currentFlags;
        Rect work = scratch;

        // Painting before layout lays the menu out on demand, so the frame is always measured.
        if (!laidOut) {
            layout();
        }

        graphics.pushClip();

        if (timer > 0) {
            switch (mode) {
                case ANIM_ZOOM:
                    // Zoom grows the clip from the centre. The inset is timer * size / 2 / 250 per
                    // side, so for a 200-wide frame at timer 125 it is 50 per side, leaving 100
                    // px; at 250 the width shrinks to 0.
                    work.inset(frame, (timer * frame.width >> 1) / 250, (timer * frame.height >> 1) / 250);
                    work.x += graphics.getTranslationX();
                    work.y += graphics.getTranslationY();
                    graphics.setClipTo(work);
                    break;
                case ANIM_SLIDE:
                    // Slide moves everything left by timer / 250 of the frame's right edge, so at
                    // 250 the panel sits just off the left side and reaches its place at 0.
                    graphics.shiftX(timer * -(frame.x + frame.width) / 250);
                    graphics.setTranslatedClip(frame);
                    break;
                default:
                    graphics.setTranslatedClip(frame);
                    break;
            }
        } else {
            graphics.setTranslatedClip(frame);
        }

        int originX = graphics.getTranslationX();
        int originY = graphics.getTranslationY();
        // One tile more than the whole count is drawn, so a partial tile covers the leftover
        // width.
        int tileCount = frame.width / tileImage.getWidth();
        graphics.fillRectColor(frame, frameColor);

        for (int i = 0; i <= tileCount; i++) {
            graphics.drawImage(tileImage, i * tileImage.getWidth() + frame.x, frame.y);
        }

        outlineRect.set(frame);

        // The outline is drawn outside the frame, so the clip is widened by 3 px on every side for
        // these three rings and restored afterwards.
        graphics.pushClip();
        graphics.getClipInto(clipArea);
        clipArea.inset(clipArea, -3, -3);
        graphics.setClipTo(clipArea);

        // Three one-pixel rings, each a step further out: black, grey (0x808080), black.
        for (int i = 0; i < 3; i++) {
            outlineRect.inset(outlineRect, -1, -1);
            int color = 0;

            if (i == 1) {
                color = 0x808080;
            }

            graphics.drawRectOutline(outlineRect, color);
        }

        graphics.popClip();

        // When scrolling without a title panel, arrows show which directions have more rows, and
        // the content is shifted up so that row scrollOffset - 1 sits just below the top arrow.
        if (scrollable) {
            work.set(frame);
            work.intersect(graphics.getClip());
            graphics.pushClipTo(work);

            if (!hasTitle) {
                int arrowSpace = arrowImages[1].getHeight() + 2;
                int arrowX = frame.x + (frame.width - arrowImages[0].getWidth() >> 1);

                // The bottom arrow only appears when not fully scrolled. The clip is cut by its
                // height plus a 2 px gap so rows do not draw under it.
                if (scrollOffset != maxScroll) {
                    graphics.drawImage(arrowImages[1], arrowX,
                            frame.y + frame.height - arrowImages[0].getHeight() - 2);
                    work.height -= arrowSpace;
                }

                // Scrolled down: draws the top arrow and moves the clip down. Translation lifts
                // the content by the distance from the frame top to row scrollOffset - 1, then
                // adds back room for the arrow.
                if (scrollOffset != 0) {
                    graphics.drawImage(arrowImages[0], arrowX, frame.y + 2);
                    work.height -= arrowSpace;
                    work.y += arrowSpace;
                    graphics.setTranslation(originX,
                            originY - (itemRects[scrollOffset - 1].y - frame.y) + (2 + arrowImages[0].getHeight()));
                }

                graphics.setClipTo(work);
            }
        }

        // Pass 0 paints the header and pass k paints body row k - 1, so there are lastIndex + 1
        // passes in total.
        for (int itemIndex = 0; itemIndex <= lastIndex; itemIndex++) {
            // Hidden rows draw nothing, but the next row must still be loaded before skipping
            // ahead.
            if ((flags & ITEM_HIDDEN) != 0) {
                rowRect = itemRects[itemIndex];
                text = itemTexts[itemIndex];
                flags = itemFlags[itemIndex];
                continue;
            }

            // In a titled scrolling panel, the list row ends the scrolled window. It pops the clip
            // pushed after the multi-row cap and re-anchors the translation so the last body row
            // lines up with the frame bottom.
            if (scrollable && hasTitle && (flags & ITEM_LIST) != 0) {
                graphics.drawImage(arrowImages[0], frame.x, frame.y);
                graphics.setTranslation(originX,
                        originY
                                - (itemRects[lastIndex - 1].y - frame.y)
                                + frame.height
                                - 2
                                - itemRects[lastIndex - 1].height);
                graphics.popClip();
            }

            boolean handled = false;

            // Texts 241 to 246 are player rows. 241 uses the current player, 242 the next active
            // player, and 243 to 246 map directly to players 0 to 3; for example, text 245 gives
            // player 2.
            for (int textId = 241; textId <= 246 && !handled; textId++) {
                if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(textId, skin))) {
                    int playerIndex;

                    if (textId == 241) {
                        playerIndex = Board.getCurrentIndex();
                    } else if (textId == 242) {
                        playerIndex = Board.nextActiveIndex();
                    } else {
                        playerIndex = textId - 243;
                    }

                    game.drawPlayerRow(graphics, rowRect, Board.playerColors[playerIndex],
                            Board.getPlayer(playerIndex).getToken());
                    handled = true;
                }
            }

            // Text 249 is a zero-size placeholder that draws nothing.
            if (!handled && !MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(249, skin))) {
                // Text 247 is a dice row: the centre arrow is centred in the row, and the two dice
                // sit centred at one quarter and three quarters of its width. The sprite frame is
                // die value minus one.
                if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(247, skin))) {
                    work.inset(rowRect, 0, 0);
                    work.x += work.width - leftArrowImage.getWidth() >> 1;
                    work.width = leftArrowImage.getWidth();
                    work.y += work.height - leftArrowImage.getHeight() >> 1;
                    work.height = leftArrowImage.getHeight();
                    graphics.drawImage(leftArrowImage, work.x, work.y);

                    game.diceSprite.setAnimation(Board.getDieValue(0) - 1);
                    game.diceSprite.paint(graphics,
                            rowRect.x + (rowRect.width >> 2) - (game.diceSprite.getWidth() >> 1),
                            rowRect.y + (rowRect.height - game.diceSprite.getHeight() >> 1));

                    game.diceSprite.setAnimation(Board.getDieValue(1) - 1);
                    game.diceSprite.paint(graphics,
                            rowRect.x + 3 * (rowRect.width >> 2) - (game.diceSprite.getWidth() >> 1),
                            rowRect.y + (rowRect.height - game.diceSprite.getHeight() >> 1));
                } else {
                    // Blank rows get a filled band across the full inner frame width.
                    if ((flags & ITEM_BLANK) != 0) {
                        work.inset(rowRect, 0, 0);
                        work.x = frame.x + 1;
                        work.width = frame.width - 2;
                        graphics.fillVisible(work, blankBorderColor, blankFillColor);
                    }

                    // Boxed rows form the middle of a green panel: a band across the frame, 2 px
                    // in on each side, with two black vertical lines. Only y and height come from
                    // the row, because x and width are replaced.
                    if ((flags & ITEM_BOXED) != 0) {
                        work.inset(rowRect, -5, 0);
                        work.x = frame.x + 2;
                        work.width = frame.width - 2 - 2;
                        graphics.fillRectColor(work, 0x339944);
                        graphics.drawLine(work.x + 2, work.y, work.x + 2, work.y + work.height, 0);
                        graphics.drawLine(work.x + work.width - 2 - 1, work.y, work.x + work.width - 2 - 1,
                                work.y + work.height, 0);
                    }

                    // A multi-row entry is the panel's top cap: green band with side lines and a
                    // top line. The band is extended downward by the top arrow's height when
                    // scrolling, and its inner area, 5 px in, is filled with barColor.
                    if ((flags & ITEM_MULTI_ROW) != 0) {
                        int extraRowHeight = scrollable ? arrowImages[0].getHeight() : 0;
                        work.inset(rowRect, -5, 0);
                        work.x = frame.x + 2;
                        work.width = frame.width - 2 - 2;
                        work.height += extraRowHeight;
                        graphics.fillRectColor(work, 0x339944);
                        graphics.drawLine(work.x + 2, work.y + 2, work.x + 2, work.y + work.height, 0);
                        graphics.drawLine(work.x + work.width - 2 - 1, work.y + 2, work.x + work.width - 2 - 1,
                                work.y + work.height, 0);
                        graphics.drawLine(work.x + 2, work.y + 2, work.x + work.width - 2 - 1, work.y + 2, 0);
                        work.y += 5;
                        work.height -= extraRowHeight + 5;
                        work.x += 5;
                        work.width -= 10;

                        // A bar colour equal to the panel green is left unfilled, since the band
                        // already has that colour.
                        if (barColor != 0x339944) {
                            graphics.fillVisible(work, 0, barColor);
                        }

                        // When the panel is scrolled, the top arrow sits just under this cap row.
                        if (scrollable && scrollOffset != 0) {
                            graphics.drawImage(arrowImages[0], frame.x + (frame.width - arrowImages[0].getWidth() >> 1),
                                    rowRect.y + rowRect.height);
                        }
                    }

                    // A list entry is the panel's bottom cap. The band is extended upward by the
                    // bottom arrow's height when scrolling and closed with a bottom line. The
                    // bottom arrow sits just above the row while more rows lie below.
                    if ((flags & ITEM_LIST) != 0) {
                        int extraRowHeight = scrollable ? arrowImages[1].getHeight() : 0;
                        work.inset(rowRect, -5, 0);
                        work.x = frame.x + 2;
                        work.width = frame.width - 2 - 2;
                        work.y -= extraRowHeight;
                        work.height += extraRowHeight;
                        graphics.fillRectColor(work, 0x339944);
                        graphics.drawLine(work.x + 2, work.y, work.x + 2, work.y + work.height - 2 - 1, 0);
                        graphics.drawLine(work.x + work.width - 2 - 1, work.y, work.x + work.width - 2 - 1,
                                work.y + work.height - 2 - 1, 0);
                        graphics.drawLine(work.x + 2, work.y + work.height - 2 - 1, work.x + work.width - 2 - 1,
                                work.y + work.height - 2 - 1, 0);

                        if (scrollable && scrollOffset < maxScroll) {
                            graphics.drawImage(arrowImages[1], frame.x + (frame.width - arrowImages[1].getWidth() >> 1),
                                    rowRect.y - arrowImages[1].getHeight());
                        }
                    }

                    // The selected row (pass index selected + 1) gets a filled band unless
                    // highlightColor is the 0xFF00FF value, which switches to sprite markers after
                    // the text instead.
                    if (itemIndex > 0 && itemIndex == selected + 1 && highlightColor != 0xFF00FF) {
                        work.inset(rowRect, 0, 0);
                        work.x = frame.x + 1;
                        work.width = frame.width - 2;
                        graphics.fillVisible(work, borderColor, highlightColor);
                    }

                    if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(250, skin))) {
                        game.symbolSprite.paintAt(47, graphics, rowRect.x, rowRect.y);
                    } else if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(251, skin))) {
                        game.symbolSprite.paintAt(48, graphics, rowRect.x, rowRect.y);
                    } else if ((flags & ITEM_MULTI_ROW) != 0) {
                        // Sum of the three colour bytes, 0 to 765. Bars under 300 use textFont;
                        // brighter bars use symbolFont.
                        int brightness = (barColor & 0xFF) + (barColor >> 8 & 0xFF) + (barColor >> 16 & 0xFF);

                        if (brightness < 300) {
                            drawText(graphics, textFont, text, rowRect.x + 5, rowRect.y + 5 + 1);
                        } else {
                            symbolFont.drawString(graphics, text, rowRect.x + 5, rowRect.y + 5 + 1);
                        }
                    } else if ((flags & ITEM_RIGHT_ALIGNED) != 0) {
                        // Splits the text at the first occurrence of string 248. The part before
                        // it is drawn 10 px from the left of work, and the part after it is
                        // right-aligned 10 px from the right of work.
                        MutableString arrow = MonopolyCanvas.getString(248, skin);
                        int arrowIndex = MonopolyCanvas.indexOfText(text, arrow);
                        int afterArrow = arrowIndex + arrow.length();
                        int afterCount = text.length() - afterArrow;

                        symbolFont.drawStringAt(graphics, text, 0, arrowIndex, work.x + 5 + 5, work.y);
                        symbolFont.drawStringAt(graphics, text, afterArrow, afterCount,
                                work.x + work.width - symbolFont.measureWidth(text, afterArrow, afterCount) - 5 - 5, work.y);
                    } else if ((flags & (ITEM_BOXED | ITEM_LIST)) != 0) {
                        symbolFont.drawString(graphics, text, rowRect.x, rowRect.y);
                    } else if ((flags & ITEM_NUMERIC) != 0) {
                        drawText(graphics, textFont, text,
                                rowRect.x + (rowRect.width - textFont.stringWidth(text) >> 1), rowRect.y);
                    } else {
                        drawText(graphics, textFont, text, rowRect.x, rowRect.y);
                    }

                    // Marker mode puts one copy of the marker sprite above the selected row and
                    // one below it, centred in the current clip.
                    if (itemIndex > 0 && itemIndex == selected + 1 && highlightColor == 0xFF00FF) {
                        int markerX = graphics.getClip().x + (graphics.getClip().width - scrollBar.getWidth() >> 1);
                        scrollBar.paint(graphics, markerX, rowRect.y - scrollBar.getHeight());
                        scrollBar.paint(graphics, markerX, rowRect.y + rowRect.height - 1);
                    }
                }
            }

            // After a multi-row cap in a titled scrolling panel, the following boxed rows are
            // clipped to an extraHeight-tall window under the top arrow and shifted up by
            // scrollOffset text lines. The list row pops this clip.
            if (scrollable && hasTitle && (flags & ITEM_MULTI_ROW) != 0) {
                work.x = frame.x;
                work.y = rowRect.y + rowRect.height + arrowImages[0].getHeight();
                work.width = frame.width;
                work.height = extraHeight;
                work.intersect(graphics.getClip());
                graphics.pushClipTo(work);
                graphics.setTranslation(originX,
                        originY - (textFont.getHeight() * scrollOffset - arrowImages[0].getHeight()));
            }

            // Loads the next body row for the following pass. The final pass has no next row.
            if (itemIndex != lastIndex) {
                rowRect = itemRects[itemIndex];
                text = itemTexts[itemIndex];
                flags = itemFlags[itemIndex];
            }
        }

        // Pops the clip pushed for scrolling. The outer pop restores the clip saved at the start
        // of paint.
        if (scrollable) {
            graphics.popClip();
        }

        graphics.popClip();
        graphics.setTranslation(0, 0);
    }

    /**
     * Shifts translation so the frame's top-left corner lands on (x, y) instead of its centred
     * layout position.
     */
    public final void paintAt(GfxContext graphics, int x, int y) {
        graphics.setTranslation(-frame.x + x, -frame.y + y);
        paint(graphics);
    }

    /**
     * keyCode is used only for numeric editing and its exceptions, while action picks the
     * behaviour: 1 or 14 confirm, 2 up, 3 down, 13 back. Other actions do nothing.
     */
    public final void handleKey(int keyCode, int action) {
        int previous = selected;

        if (!laidOut) {
            layout();

            // With no body rows, layout leaves laidOut false, so input is ignored and layout will
            // be retried on the next call.
            if (lastIndex < 1) {
                laidOut = false;
                return;
            }
        }

        // Keys are ignored until the open animation finishes.
        if (timer > 0) {
            return;
        }

        // On a numeric row, key codes 1 to 10 enter digits 0 to 9, shifting the value left one
        // place and capping it at 100000. For example, 12 then keyCode 4 gives 123.
        if (selected >= 0
                && selected < lastIndex
                && (itemFlags[selected] & ITEM_NUMERIC) != 0
                && keyCode >= 1
                && keyCode <= 10) {
            itemValues[selected] *= 10;
            itemValues[selected] += keyCode - 1;

            if (itemValues[selected] > 100000) {
                itemValues[selected] = 100000;
            }

            // formatValue replaces this text straight away with the thousands-grouped form.
            itemTexts[selected] = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(388), itemValues[selected]);
            itemTexts[selected] = itemTexts[selected].concat(MonopolyCanvas.getString(397, skin));
            formatValue(selected);
            return;
        }

        switch (action) {
            // Confirm; keyCode 6 on a numeric row is held back and does not close the menu.
            case 1:
            case 14:
                if (keyCode == 6
                        && selected >= 0
                        && (itemFlags[selected] & ITEM_NUMERIC) != 0) {
                    break;
                }

                // reset() must come first: it stores the selected value in savedSelection, which
                // getSelectedValue returns once the rows are cleared.
                reset();
                game.handleSoftKey(getSelectedValue());
                break;
            // Up is held back for keyCode 3 on a numeric row, since that key enters a digit there
            // instead.
            case 2:
                if (selected >= 0
                        && selected < lastIndex
                        && keyCode == 3
                        && (itemFlags[selected] & ITEM_NUMERIC) != 0) {
                    break;
                }

                int searchSteps = 0;

                // Steps backward, wrapping from 0 to the last row, until it finds an ITEM_VISIBLE
                // row, returns to the start row, or has tried lastIndex rows.
                do {
                    selected--;

                    if (selected < 0) {
                        selected = lastIndex - 1;
                    }

                    searchSteps++;
                } while (selected != previous
                        && (itemFlags[selected] & ITEM_VISIBLE) == 0
                        && searchSteps < lastIndex);

                // If no selectable row was found, the old selection is kept.
                if ((itemFlags[selected] & ITEM_VISIBLE) == 0) {
                    selected = previous;
                }

                // Wrapping around to the bottom while scrolled only scrolls the view up
                if (selected >= previous && scrollOffset > 0) {
                    selected = previous;
                    scrollUp();
                    return;
                }

                // A new selection below the scroll offset stays visible. A selection above it, or
                // no selection, scrolls the view up one step.
                if (selected != -1 && selected >= scrollOffset) {
                    break;
                }

                scrollUp();
                return;
            // Down mirrors up: it searches forward with wrap-around for an ITEM_VISIBLE row, and
            // is held back for keyCode 9 on a numeric row.
            case 3:
                if (selected >= 0
                        && selected < lastIndex
                        && keyCode == 9
                        && (itemFlags[selected] & ITEM_NUMERIC) != 0) {
                    break;
                }

                searchSteps = 0;

                do {
                    selected++;

                    if (selected >= lastIndex) {
                        selected = 0;
                    }

                    searchSteps++;
                } while (selected != previous
                        && (itemFlags[selected] & ITEM_VISIBLE) == 0
                        && searchSteps < lastIndex);

                if ((itemFlags[selected] & ITEM_VISIBLE) == 0) {
                    selected = previous;
                }

                // Selections at or beyond visibleCount - 1 also scroll the view down one step, if
                // scrolling is possible.
                if (selected != -1 && selected < visibleCount - 1) {
                    break;
                }

                if (scrollable && scrollOffset < maxScroll) {
                    scrollOffset++;
                }
                return;
            // Back deletes the last digit of a non-zero numeric value (123 becomes 12). Otherwise,
            // if the game has active labels, it clears the menu and reports -2 both to the game
            // and through savedSelection.
            case 13:
                if (selected >= 0
                        && selected < lastIndex
                        && (itemFlags[selected] & ITEM_NUMERIC) != 0
                        && itemValues[selected] > 0) {
                    itemValues[selected] /= 10;
                    formatValue(selected);
                    return;
                }

                if (game.hasActiveLabels()) {
                    reset();
                    savedSelection = -2;
                    game.handleSoftKey(-2);
                }
                return;
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            default:
                return;
        }
    }

    /**
     * Empties the menu back to lastIndex -1 and forces a new layout. The selected value is saved
     * first, so it can still be read afterwards.
     */
    public final void reset() {
        savedSelection = getSelectedValue();
        currentText = null;

        for (int i = 0; i < MENU_LIMIT; i++) {
            itemTexts[i] = null;
            itemFlags[i] = itemValues[i] = 0;
        }

        lastIndex = -1;
        laidOut = false;
    }

    /**
     * Adds a selectable row whose value is returned when it is chosen.
     */
    public final void addItem(int textId, int value) {
        addWrappedText(MonopolyCanvas.getText(textId), value, ITEM_VISIBLE);
    }

    public final void addText(int textId, int value, int flags) {
        addWrappedText(MonopolyCanvas.getText(textId), value, flags);
    }

    public final void addTextById(int textId) {
        addWrappedText(MonopolyCanvas.getText(textId), -1, 0);
    }

    public final void addString(MutableString text) {
        addWrappedText(text, -1, 0);
    }

    /**
     * The first call after a reset sets the header; later calls append body rows. Rows wider than
     * maxWidth are split at the last space that fits, or mid-word if there is none. The remaining
     * text loops back as further rows with the same value, flagged ITEM_WRAPPED. The first split
     * piece gets ITEM_INDENTED.
     */
    public final void addWrappedText(MutableString text, int value, int flags) {
        // Each pass stores one line; text too wide is split and the rest goes around again
        while (true) {
            if (laidOut) {
                reset();
            }

            // When full, the text, or the rest of a wrapped text, is dropped.
            if (lastIndex == MENU_LIMIT - 1) {
                return;
            }

            // Numeric rows are measured with a fixed 16-letter placeholder; formatValue then sets
            // the real text.
            if ((flags & ITEM_NUMERIC) != 0) {
                text = new MutableString("ABCDEFGHIJKLMNOP");
            }

            // The first string becomes the header, which is stored apart from the item arrays and
            // never wrapped.
            if (lastIndex == -1) {
                currentText = text;
                currentFlags = flags;
                lastIndex++;
                return;
            }

            itemTexts[lastIndex] = text;
            itemValues[lastIndex] = value;
            itemFlags[lastIndex] = flags;

            if ((flags & ITEM_NUMERIC) != 0) {
                formatValue(lastIndex);
            }

            // Multi-row, list and right-aligned rows are never wrapped. Other rows fit if their
            // width plus 4 px, plus 10 more for boxed rows, is within maxWidth.
            if ((flags & (ITEM_MULTI_ROW | ITEM_LIST | ITEM_RIGHT_ALIGNED)) != 0
                    || textFont.stringWidth(text) + 4 + ((flags & ITEM_BOXED) != 0 ? 10 : 0) <= maxWidth) {
                break;
            }

            // Searches for the split point: it measures ever longer prefixes and remembers the
            // last space seen. With maxWidth 100, if the prefix first passes 96 px at index 20 and
            // the last space was at 14, the row keeps characters 0 to 13.
            text.trim();
            int availableWidth = maxWidth - ((flags & ITEM_BOXED) != 0 ? 10 : 0);
            MutableString remainingText = text;
            int breakIndex = -1;
            int searchIndex = 0;
            int split;

            while (true) {
                if (searchIndex >= remainingText.length()) {
                    new StringBuffer()
                            .append("Loop over, last space is ")
                            .append(breakIndex)
                            .toString();

                    if (breakIndex != -1) {
                        split = breakIndex;
                    } else {
                        split = searchIndex - 1;
                    }

                    break;
                }

                // The prefix plus 4 px of padding no longer fits, so the split goes at the last
                // space, or one character back when no space was seen.
                if (textFont.measureWidth(remainingText, 0, searchIndex) + 2 + 2 > availableWidth) {
                    new StringBuffer()
                            .append("break point found, last space is ")
                            .append(breakIndex)
                            .toString();

                    if (breakIndex != -1) {
                        split = breakIndex;
                    } else {
                        split = searchIndex - 1;
                    }

                    break;
                }

                if (remainingText.charAt(searchIndex) == ' ') {
                    breakIndex = searchIndex;
                }

                searchIndex++;
            }

            new StringBuffer()
                    .append("I got back ")
                    .append(split)
                    .append(" as the split point")
                    .toString();

            // The trimmed first piece replaces the full text stored above. Its value and flags
            // stay in place.
            itemTexts[lastIndex] = text.substring(0, split);
            itemTexts[lastIndex].trim();

            // Only the first piece of a split text is marked indented; continuation rows already
            // carry ITEM_WRAPPED.
            if ((itemFlags[lastIndex] & ITEM_WRAPPED) == 0) {
                itemFlags[lastIndex] |= ITEM_INDENTED;
            }

            // The remainder is trimmed and goes round the loop as a new row that carries
            // ITEM_WRAPPED.
            lastIndex++;
            text = text.substring(split, text.length());
            text.trim();
            flags |= ITEM_WRAPPED;
        }

        // Counts the last row stored, the one that fitted or could not wrap.
        lastIndex++;
    }

    /**
     * Sizes every row from its content and flags, sets the frame size (centred above the footer),
     * stacks the rows, and works out scrolling. It then starts the open animation and sets
     * laidOut. It does nothing while there are no body rows.
     */
    public final void layout() {
        Rect rowRect = bounds;
        MutableString text = currentText;
        int flags = currentFlags;

        if (lastIndex < 1) {
            laidOut = false;
            return;
        }

        int headerCount = 0;
        hasTitle = false;
        extraHeight = 0;
        int i = 0;

        // The same header-then-rows pass order as paint. Pass 0 measures bounds, and pass k
        // measures itemRects[k - 1].
        while (i <= lastIndex) {
            if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(241, skin))
                    || MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(242, skin))
                    || MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(243, skin))
                    || MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(244, skin))
                    || MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(245, skin))
                    || MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(246, skin))) {
                // Fixed sizes for special texts: player rows are 80x23 and the dice row 94x54;
                // placeholder 249 takes no space.
                rowRect.set(0, 0, 80, 23);
            } else if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(247, skin))) {
                rowRect.set(0, 0, 94, 54);
            } else if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(249, skin))) {
                rowRect.set(0, 0, 0, 0);
            } else if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(250, skin))) {
                game.symbolSprite.setAnimation(47);
                rowRect.set(0, 0, game.symbolSprite.getWidth(), game.symbolSprite.getHeight());
            } else if (MonopolyCanvas.equalsText(text, MonopolyCanvas.getString(251, skin))) {
                game.symbolSprite.setAnimation(48);
                rowRect.set(0, 0, game.symbolSprite.getWidth(), game.symbolSprite.getHeight());
            } else if ((flags & (ITEM_BOXED | ITEM_LIST)) != 0) {
                rowRect.set(0, 0, symbolFont.stringWidth(text), symbolFont.getHeight());
            } else {
                rowRect.set(0, 0, textFont.stringWidth(text), textFont.getHeight());
            }

            // Panel rows get extra width so the frame can hold the panel sides: 10 px for boxed,
            // list and multi-row, plus 10 more for multi-row. Most of this is taken back once the
            // frame width is known.
            if ((flags & (ITEM_BOXED | ITEM_MULTI_ROW | ITEM_LIST)) != 0) {
                rowRect.width += 10;

                if ((flags & ITEM_MULTI_ROW) != 0) {
                    rowRect.width += 10;
                }
            }

            if ((flags & (ITEM_MULTI_ROW | ITEM_LIST)) != 0) {
                rowRect.height += 5;
            }

            if ((flags & ITEM_MULTI_ROW) != 0) {
                rowRect.height += 2;
            }

            // Each boxed row is counted as one scrollable line of a titled panel.
            if ((flags & ITEM_BOXED) != 0) {
                headerCount++;
                hasTitle = true;
            }

            if ((flags & ITEM_RIGHT_ALIGNED) != 0) {
                rowRect.width += 10;
            }

            if ((flags & ITEM_BLANK) != 0) {
                rowRect.height += 2;
            }

            // Hidden rows take no space.
            if ((flags & ITEM_HIDDEN) != 0) {
                rowRect.set(0, 0, 0, 0);
            }

            if (i != lastIndex) {
                rowRect = itemRects[i];
                text = itemTexts[i];
                flags = itemFlags[i];
            }

            i++;
        }

        // Frame width is the widest row, including the header, plus 4 px.
        int layoutWidth = bounds.width;

        for (i = 0; i < lastIndex; i++) {
            if (itemRects[i].width > layoutWidth) {
                layoutWidth = itemRects[i].width;
            }
        }

        // Frame height is a 2 px top margin, the header, a 4 px gap and all row heights. Without a
        // visible header it uses 2 px less.
        layoutWidth += 4;
        int layoutHeight = 2 + bounds.height;
        layoutHeight += 4;

        for (i = 0; i < lastIndex; i++) {
            layoutHeight += itemRects[i].height;
        }

        if ((currentFlags & ITEM_HIDDEN) != 0) {
            layoutHeight -= 2;
        }

        if (layoutWidth < minWidth) {
            layoutWidth = minWidth;
        }

        if (layoutHeight < 0) {
            layoutHeight = 0;
        }

        scrollOffset = 0;

        // Scrolling is turned on only when the content is taller than the screen height left above
        // the footer.
        if (layoutHeight <= maxHeight - game.footerHeight) {
            visibleCount = lastIndex;
            scrollable = false;
        } else {
            scrollable = true;
        }

        if (layoutWidth > maxWidth) {
            layoutWidth = maxWidth;
        }

        if (layoutHeight > maxHeight - game.footerHeight) {
            layoutHeight = maxHeight - game.footerHeight;
        }

        // Centres the frame horizontally on the canvas and vertically in the area above the
        // footer.
        frame.set(
                GameScreen.getCanvasWidth() - layoutWidth >> 1,
                GameScreen.getCanvasHeight() - game.footerHeight - layoutHeight >> 1,
                layoutWidth,
                layoutHeight);

        // A titled panel gets 3 more pixels of height.
        if (hasTitle) {
            frame.height += 3;
        }

        int itemY = 2 + bounds.height + 2;

        // A hidden header is moved far off-screen, and the rows start 2 px below the frame top
        // instead of below the header.
        if ((currentFlags & ITEM_HIDDEN) != 0) {
            bounds.x = bounds.y = -1000;
            itemY = 2;
        } else {
            bounds.x = frame.x + (layoutWidth - bounds.width >> 1);
            bounds.y = frame.y + 2;
        }

        int currentY = 0;

        // Stacks the body rows downward from itemY. Each row is centred in the frame width, and
        // placeholder rows take no position or height.
        for (i = 0; i < lastIndex; i++) {
            if (!MonopolyCanvas.equalsText(itemTexts[i], MonopolyCanvas.getString(249, skin))) {
                // Removes 10 px of the earlier padding, so the padding widens the frame but not
                // the row used for placing text.
                if ((itemFlags[i] & (ITEM_BOXED | ITEM_MULTI_ROW | ITEM_LIST)) != 0) {
                    itemRects[i].width -= 10;
                }

                if ((itemFlags[i] & ITEM_RIGHT_ALIGNED) != 0) {
                    itemRects[i].width -= 10;
                }

                itemRects[i].x = frame.x + (layoutWidth - itemRects[i].width >> 1);
                itemRects[i].y = frame.y + itemY + currentY;

                // Sums the heights of the boxed rows, which form the scrolling window of a titled
                // panel.
                if ((itemFlags[i] & ITEM_BOXED) != 0) {
                    extraHeight += itemRects[i].height;
                }

                currentY += itemRects[i].height;
            }
        }

        extraHeight = extraHeight;

        // Without boxed rows, maxScroll comes from walking up from the last row until the summed
        // heights reach the frame height. With a 100 px frame and eight 20 px rows the sums are
        // 24, 44, 64, 84, 104. The walk stops at row 3, so maxScroll is 5.
        if (extraHeight <= 0) {
            int searchY = 4;
            maxScroll = 0;

            // Index -1 stands for the header. The 2 px header gap is added once row 0 has been
            // reached.
            for (i = lastIndex - 1; i >= -1; i--) {
                int nextY = searchY + (i >= 0 ? itemRects[i] : bounds).height;

                if (nextY >= frame.height) {
                    maxScroll = i + 2;
                    break;
                }

                searchY = nextY + (i == 0 ? 2 : 0);
            }
        } else {
            // With boxed rows, the window gets whatever height the other rows and both arrows
            // leave. It is rounded down to whole text lines, and the frame shrinks by the
            // remainder. For 10 px lines and a 47 px space the window is 40 px, and with six boxed
            // rows maxScroll is 6 - 4 = 2.
            extraHeight = layoutHeight - (itemY + currentY - extraHeight)
                    - arrowImages[0].getHeight()
                    - arrowImages[1].getHeight();
            frame.height -= extraHeight;
            extraHeight /= textFont.getHeight();
            maxScroll = headerCount - extraHeight;
            extraHeight *= textFont.getHeight();
            extraHeight = extraHeight;
            frame.height += extraHeight;
        }

        // A menu with a selectable row slides in; one without any zooms open and has its selection
        // cleared.
        boolean hasSelectableItem = false;

        for (i = 0; i < lastIndex; i++) {
            if ((itemFlags[i] & ITEM_VISIBLE) != 0) {
                hasSelectableItem = true;
            }
        }

        if (hasSelectableItem) {
            mode = ANIM_SLIDE;
            timer = 250;
        } else {
            mode = ANIM_ZOOM;
            timer = 250;
            selected = -1;
        }

        laidOut = true;
    }

    public final void loadTextFont() {
        textFont = MonopolyCanvas.getFont(1);
    }

    public final void loadSymbolFont() {
        symbolFont = MonopolyCanvas.getFont(1);
    }

    public final void setFrameColors(int borderColorValue, int frameColorValue) {
        frameColor = frameColorValue;
        borderColor = borderColorValue;
    }

    public final void setHighlightColor(int value) {
        highlightColor = value;
    }

    public final void setBlankRowColors(int borderColorValue, int fillColorValue) {
        blankFillColor = fillColorValue;
        blankBorderColor = borderColorValue;
    }

    public final void setBarColor(int value) {
        barColor = value;
    }

    public final void setMaxSize(int width, int height) {
        minWidth = spare = 0;
        maxWidth = width;
        maxHeight = height;
    }

    public final void fitToScreen() {
        spare = minWidth = 0;
        minWidth = GameScreen.getCanvasWidth() >> 1;
        maxWidth = Math.min(GameScreen.getCanvasWidth(), 210);
        maxHeight = GameScreen.getCanvasHeight();
    }

    /**
     * targetIndex counts logical entries and skips wrap continuations. With rows A, A-continued
     * and B, a target of 1 selects array index 2. If no entry matches, selected is left set to
     * targetIndex.
     */
    public final void selectIndex(int targetIndex) {
        int currentVisibleIndex = 0;
        selected = targetIndex;

        for (int i = 0; i < lastIndex; i++) {
            if (currentVisibleIndex == targetIndex && (itemFlags[i] & ITEM_WRAPPED) == 0) {
                selected = i;
                return;
            }

            if ((itemFlags[i] & ITEM_WRAPPED) == 0) {
                currentVisibleIndex++;
            }
        }
    }

    /**
     * Returns the value captured by the last reset() when the menu is empty, and -1 when nothing
     * valid is selected.
     */
    public final int getSelectedValue() {
        if (lastIndex == -1) {
            return savedSelection;
        } else if (selected >= 0 && selected < lastIndex) {
            return itemValues[selected];
        } else {
            return -1;
        }
    }

    public final MutableString getSelectedText() {
        if (lastIndex == -1) {
            return null;
        } else if (selected >= 0 && selected < lastIndex) {
            return itemTexts[selected];
        } else {
            return null;
        }
    }

    /**
     * Both size getters report 0 while the open animation runs.
     */
    public final int getWidth2() {
        return timer > 0 ? 0 : frame.width;
    }

    public final int getHeight2() {
        return timer > 0 ? 0 : frame.height;
    }

    public final boolean isLaidOut() {
        return laidOut;
    }

    /**
     * Ends any animation and puts mode back to ANIM_ZOOM.
     */
    final void stopTimer() {
        mode = timer = 0;
    }

    private static void drawText(GfxContext graphics, BitmapFont font, MutableString text, int x, int y) {
        font.drawString(graphics, text, x, y);
    }

    /**
     * Moves the view up one row when scrolling is possible, never below offset 0.
     */
    private void scrollUp() {
        if (!scrollable) {
            return;
        }

        scrollOffset--;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public final void clearTimer() {
        timer = 0;
    }
}
