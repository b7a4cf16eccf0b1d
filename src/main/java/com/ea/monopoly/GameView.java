/*
 * Lays out, paints and drives the main play screens of a property board game. The 40 board squares
 * and the trade cards are laid out into the shared rectangle array `tiles`, taken from
 * `state.boardSquares`, and painted into `state.offscreenGraphics`. Key handlers for setup,
 * trading, square inspection, building and auctions read and write selection fields on the shared
 * `GameScreen`, query `Board`, and build dialogs through `CommandMenu`. `setMenu` must run before
 * any method that adds menu entries. `layoutTiles` and `layoutCards` overwrite the same
 * rectangles, so whichever ran last sets the geometry the other methods use.
 */
package com.ea.monopoly;

import com.ea.text.MutableString;
import com.a.net.ActivationManager;
import javax.microedition.lcdui.Display;

/**
 * Holds no game rules of its own; every decision reads `Board` or the shared `GameScreen`, and
 * every visible result goes to the offscreen graphics, the particle effects or the menu.
 */
public class GameView
{
    /**
     * Every dialog and menu builder in this class writes into this menu, so it has to be set
     * before any of them runs.
     */
    public final void setMenu(CommandMenu menuscreen)
    {
        menu = menuscreen;
    }

    /**
     * Screen size is read once here, so later layout uses the size the canvas had at construction;
     * `resources` is static, so constructing another view replaces it for all instances.
     */
    GameView(GameScreen parent, MonopolyCanvas res, Board board)
    {
        scratchRect = new Rect();
        new MutableString("");
        state = parent;
        resources = res;
        screenWidth = GameScreen.getCanvasWidth();
        screenHeight = GameScreen.getCanvasHeight();
        // This is the same array object as `state.boardSquares`, not a copy, so layout changes
        // made here are seen by `GameScreen` and the reverse.
        tiles = state.boardSquares;
    }

    /**
     * Queues the particle animation for a money transfer between up to two on-screen labels and a
     * central point near the bottom of the screen; a negative index means no particles for that
     * side.
     */
    public final void drawCashTransfer(int firstDie, int secondDie, int bothDice)
    {
        // With only the first index given, it is moved into the second slot so the single transfer
        // uses the right-hand path; for example (2, -1, -1) becomes (-1, 2, -1).
        if (secondDie < 0 && firstDie >= 0 && bothDice < 0)
        {
            int temp = secondDie;
            secondDie = firstDie;
            firstDie = temp;
        }
        if (firstDie >= 0)
        {
            // Starts at the label's center x at half the icon height, ends 9 px left of the screen
            // center and 45 px above the bottom; the second particle continues from there to the
            // left edge at half height.
            int sx = state.labelCenters[firstDie];
            int sy = state.iconHeight >> 1;
            int ex = (screenWidth >> 1) - 9;
            int ey = screenHeight - 45;
            state.effects.addParticle(1, sx, sy, ex, ey, 0, 0, 650, 1, firstDie + 32, 0, 750);
            state.effects.addParticle(1, ex, ey, 0, screenHeight >> 1, 0, 0, 650, 1, firstDie + 36, 1400, 0);
        }
        if (secondDie >= 0)
        {
            int sx = state.labelCenters[secondDie];
            int sy = state.iconHeight >> 1;
            // Mirror of the first path: 9 px right of center, and the second particle ends at the
            // right edge at half height.
            int ex = (screenWidth >> 1) + 9;
            int ey = screenHeight - 45;
            state.effects.addParticle(1, sx, sy, ex, ey, 0, 0, 650, 1, secondDie + 32, 0, 750);
            state.effects.addParticle(1, ex, ey, screenWidth, screenHeight >> 1, 0, 0, 650, 1, secondDie + 36, 1400, 0);
        }
        // These three particles share the screen center x: the first rises from 25 px below the
        // bottom to 25 px above it, the second holds there, and the third drops back.
        state.effects.addParticle(screenWidth >> 1, screenHeight + 25, screenWidth >> 1, screenHeight - 25, 0, 0, 650, 1, 30);
        state.effects.addParticle(screenWidth >> 1, screenHeight - 25, 0, 0, 0, 0, 750, 0, 31, 650);
        state.effects.addParticle(screenWidth >> 1, screenHeight - 25, screenWidth >> 1, screenHeight + 25, 0, 0, 350, 1, 30, 1400);
        // Four particles with random frames fan out from the same point at 25 px above the bottom,
        // each end point offset sideways and upward by a random amount.
        for (int i = 0; i < 4; i++)
            state.effects.addParticle(screenWidth >> 1, screenHeight - 25, (screenWidth >> 1) + MediaManager.randomInt(256) - 128, (screenHeight - 25) - MediaManager.randomInt(192) - 64, 0, 0, 2000, 3, MediaManager.randomInt(7), 650 + MediaManager.randomInt(750));

        // Eight small particles in one color (0xffff00 for both color arguments) scatter around
        // the same point with random delays.
        for (int i = 0; i < 8; i++)
            state.effects.addParticle(screenWidth >> 1, screenHeight - 25, (screenWidth >> 1) + MediaManager.randomInt(64) - 32, (screenHeight - 25) + MediaManager.randomInt(92) - 32, 0xffff00, 0xffff00, 750, 7, -1, 650 + MediaManager.randomInt(750));

    }

    /**
     * Queues three independent batches of particles; each count can be zero to leave that kind
     * out.
     */
    public final void drawSparkles(int burst, int confetti, int glitter)
    {
        for (int i = 0; i < burst; i++)
        {
            int sx = MediaManager.randomInt(screenWidth);
            // Each burst particle keeps its x and runs from a random depth below the bottom edge
            // up to y = 0.
            state.effects.addParticle(sx, screenHeight + MediaManager.randomInt(screenHeight >> 1), sx, 0, 0, 0, 2000, 4, 8 + MediaManager.randomInt(5));
        }

        for (int i = 0; i < confetti; i++)
        {
            int sx = MediaManager.randomInt(screenWidth);
            int ex = MediaManager.randomInt(screenHeight);
            // Confetti starts `ex` pixels above the top and ends at 2 * screenHeight - ex, so each
            // piece covers the same vertical distance of twice the screen height whatever its
            // random start, while drifting sideways by up to about an eighth of the width.
            state.effects.addParticle(sx, -ex, sx + MediaManager.randomInt(screenWidth >> 2) - screenWidth / 8, (screenHeight << 1) - ex, 0, 0, 3000, 1, 24 + MediaManager.randomInt(5));
        }

        for (int i = 0; i < glitter; i++)
        {
            int sx = MediaManager.randomInt(screenWidth);
            int sy = MediaManager.randomInt(screenHeight);
            // Start and end points are equal, so glitter stays in place and only its random last
            // argument varies.
            state.effects.addParticle(sx, sy, sx, sy, 0, 0, 1000, 0, 29, MediaManager.randomInt(1000));
        }

    }

    /**
     * Places all 40 squares around a board whose outer rectangle is (i, j, k, l) with square
     * corners of size i1, numbering clockwise on screen: square 0 bottom-right, 1-9 leftwards
     * along the bottom, 10 bottom-left, 11-19 up the left side, 20 top-left, 21-29 along the top,
     * 30 top-right, 31-39 down the right side.
     */
    public final void layoutTiles(int i, int j, int k, int l, int i1)
    {
        // The four corners sit 1 px inside the board outline.
        state.boardRect.set(i, j, k, l);
        tiles[0].set((i + k) - 1 - i1, (j + l) - 1 - i1, i1, i1);
        tiles[10].set(i + 1, (j + l) - 1 - i1, i1, i1);
        tiles[20].set(i + 1, j + 1, i1, i1);
        tiles[30].set((i + k) - 1 - i1, j + 1, i1, i1);
        // side squares are placed with 16.16 fixed-point steps
        int j1 = i + i1 << 16;
        // The inner span between two corners is split into nine steps; for k = 240 and i1 = 30 the
        // span is 180 and each step is exactly 20 px.
        int l1 = ((k - i1) - i1 << 16) / 9;
        for (int k2 = 1; k2 <= 9; k2++)
        {
            // Each width is the integer distance to the next step plus one, so neighbours share a
            // border pixel; in the example every square is 21 px wide, and a span that does not
            // divide by 9 gives a mix of widths that still ends exactly at the far corner.
            tiles[10 - k2].set(j1 >> 16, (j + l) - 1 - i1, (j1 + l1 >> 16) - (j1 >> 16) + 1, i1);
            tiles[k2 + 20].set(j1 >> 16, j + 1, (j1 + l1 >> 16) - (j1 >> 16) + 1, i1);
            j1 += l1;
        }

        // Same fixed-point stepping for the left and right columns, walking down from the top
        // corner.
        int i2 = j + i1 << 16;
        int k1 = ((l - i1) - i1 << 16) / 9;
        for (int l2 = 1; l2 <= 9; l2++)
        {
            tiles[20 - l2].set(i + 1, i2 >> 16, i1, (i2 + k1 >> 16) - (i2 >> 16) + 1);
            tiles[l2 + 30].set((i + k) - 1 - i1, i2 >> 16, i1, (i2 + k1 >> 16) - (i2 >> 16) + 1);
            i2 += k1;
        }

        // Repaints right away so the offscreen board matches the new geometry.
        drawBoard();
    }

    /**
     * Paints every square into the offscreen buffer in board-relative coordinates: a background
     * fill by type or mortgage state, a color band and house bar for colored groups (types 1 to
     * 8), an icon for other squares, and a dashed border in one game state.
     */
    public final void drawBoard()
    {
        GfxContext g2d = state.offscreenGraphics;
        // The negative translation puts `boardRect`'s top-left at (0, 0) of the buffer, so square
        // rectangles can be used as stored.
        g2d.setTranslation(-state.boardRect.x, -state.boardRect.y);
        // Band thickness is 28% of a corner's width with a floor of 4 px, and `k` is what remains;
        // a 30 px corner gives j = 8 and k = 22.
        int j = (tiles[20].width * 28) / 100;
        int k = 4;
        if (j < k)
            j = k;
        k = tiles[20].width - j;
        g2d.drawRectOutline(state.boardRect, 0);
        for (int i1 = 0; i1 < 40; i1++)
        {
            Rect r2 = tiles[i1];
            if (Board.getTileType(i1) == -2)
                g2d.fillVisible(r2, 0, 0xC1E2F8);
            else
            if (Board.getTileType(i1) == -3)
                g2d.fillVisible(r2, 0, 0xF0E7F1);
            else
            if (!Board.isMortgaged(i1))
                g2d.fillVisible(r2, 0, 0xffffff);
            else
                g2d.fillVisible(r2, 0, 0xa0a0a0);
            if (Board.getTileType(i1) > 0 && Board.getTileType(i1) < 9)
            {
                // The band goes on the square's edge that faces the board's center: top for the
                // bottom row, right for the left column, bottom for the top row, left for the
                // right column.
                if (i1 > 0 && i1 < 10)
                    scratchRect.set(r2.x, r2.y, r2.width, j);
                else
                if (i1 > 10 && i1 < 20)
                    scratchRect.set(r2.x + k, r2.y, j, r2.height);
                else
                if (i1 > 20 && i1 < 30)
                    scratchRect.set(r2.x, r2.y + k, r2.width, j);
                else
                if (i1 > 30 && i1 < 40)
                    scratchRect.set(r2.x, r2.y, j, r2.height);
                g2d.fillVisible(scratchRect, 0, Board.tileColors[Board.getTileType(i1)]);
                // At the house limit the band gets a single block half its length, centered along
                // its long side, instead of the house bar.
                if (Board.getHouses(i1) == Board.getHouseLimit())
                {
                    if (i1 < 10 || i1 > 20 && i1 < 30)
                    {
                        scratchRect.x += scratchRect.width >> 2;
                        scratchRect.width = scratchRect.width >> 1;
                    } else
                    {
                        scratchRect.y += scratchRect.height >> 2;
                        scratchRect.height = scratchRect.height >> 1;
                    }
                    g2d.fillVisible(scratchRect, GameScreen.averageColor(0xC94461, 0), 0xC94461);
                } else
                if (Board.getHouses(i1) > 0)
                {
                    // The bar grows with the house count as a fraction of limit - 1; with a limit
                    // of 5, 2 houses and an 18 px band after the 1 px inset, the bar is 18 * 2 / 4
                    // = 9 px long.
                    scratchRect.inset(scratchRect, 1, 1);
                    // This branch covers the left and right columns, where the band is vertical
                    // and the bar grows along the height; the else branch covers the top and
                    // bottom rows.
                    if (i1 >= 10 && (i1 <= 20 || i1 >= 30))
                    {
                        scratchRect.height = (scratchRect.height * Board.getHouses(i1)) / (Board.getHouseLimit() - 1);
                        scratchRect.width--;
                        if (i1 < 20)
                            scratchRect.x++;
                        g2d.fillRectColor(scratchRect, 0x9D9A);
                        if (i1 < 20)
                            g2d.drawLine((scratchRect.x + scratchRect.width) - 1, scratchRect.y, (scratchRect.x + scratchRect.width) - 1, (scratchRect.y + scratchRect.height) - 1, GameScreen.averageColor(0x9D9A, 0x808080));
                        else
                            g2d.drawLine(scratchRect.x, scratchRect.y, scratchRect.x, (scratchRect.y + scratchRect.height) - 1, GameScreen.averageColor(0x9D9A, 0x808080));
                        // One divider per house, each placed at (k2 + 1) / houses of the bar, so
                        // the last divider lands on the bar's far end.
                        for (int k2 = 0; k2 < Board.getHouses(i1); k2++)
                            g2d.drawLine(scratchRect.x, scratchRect.y + (scratchRect.height * (k2 + 1)) / Board.getHouses(i1), (scratchRect.x + scratchRect.width) - 1, scratchRect.y + (scratchRect.height * (k2 + 1)) / Board.getHouses(i1), GameScreen.averageColor(0x9D9A, 0));

                    } else
                    {
                        scratchRect.width = (scratchRect.width * Board.getHouses(i1)) / (Board.getHouseLimit() - 1);
                        scratchRect.height--;
                        if (i1 > 10)
                            scratchRect.y++;
                        g2d.fillRectColor(scratchRect, 0x9D9A);
                        if (i1 > 10)
                            g2d.drawLine(scratchRect.x, (scratchRect.y + scratchRect.height) - 1, (scratchRect.x + scratchRect.width) - 1, (scratchRect.y + scratchRect.height) - 1, GameScreen.averageColor(0x9D9A, 0x808080));
                        else
                            g2d.drawLine(scratchRect.x, scratchRect.y, (scratchRect.x + scratchRect.width) - 1, scratchRect.y, GameScreen.averageColor(0x9D9A, 0x808080));
                        for (int k2 = 0; k2 < Board.getHouses(i1); k2++)
                            g2d.drawLine(scratchRect.x + (scratchRect.width * (k2 + 1)) / Board.getHouses(i1), scratchRect.y, scratchRect.x + (scratchRect.width * (k2 + 1)) / Board.getHouses(i1), (scratchRect.y + scratchRect.height) - 1, GameScreen.averageColor(0x9D9A, 0));

                    }
                }
                // Only when at least 15 px remain beside the band, three short strokes are drawn
                // in the free area, darker on mortgaged squares.
                if (k >= 15)
                {
                    int j2 = Board.isMortgaged(i1) ? 0x828282 : 0xB4B4B4;
                    if (i1 > 0 && i1 < 10)
                    {
                        g2d.drawLine(r2.x + 3, r2.y + j + 1, (r2.x + r2.width) - 4, r2.y + j + 1, j2);
                        g2d.drawLine(r2.x + 4, r2.y + j + 3, (r2.x + r2.width) - 5, r2.y + j + 3, j2);
                        g2d.drawLine(r2.x + 3, (r2.y + r2.height) - 3, (r2.x + r2.width) - 4, (r2.y + r2.height) - 3, j2);
                    } else
                    if (i1 > 10 && i1 < 20)
                    {
                        g2d.drawLine((r2.x + r2.width) - j - 2, r2.y + 3, (r2.x + r2.width) - j - 2, (r2.y + r2.height) - 4, j2);
                        g2d.drawLine((r2.x + r2.width) - j - 4, r2.y + 4, (r2.x + r2.width) - j - 4, (r2.y + r2.height) - 5, j2);
                        g2d.drawLine(r2.x + 2, r2.y + 3, r2.x + 2, (r2.y + r2.height) - 4, j2);
                    } else
                    if (i1 > 20 && i1 < 30)
                    {
                        g2d.drawLine(r2.x + 3, (r2.y + r2.height) - j - 2, (r2.x + r2.width) - 4, (r2.y + r2.height) - j - 2, j2);
                        g2d.drawLine(r2.x + 4, (r2.y + r2.height) - j - 4, (r2.x + r2.width) - 5, (r2.y + r2.height) - j - 4, j2);
                        g2d.drawLine(r2.x + 3, r2.y + 2, (r2.x + r2.width) - 4, r2.y + 2, j2);
                    } else
                    if (i1 > 30 && i1 < 40)
                    {
                        g2d.drawLine(r2.x + j + 1, r2.y + 3, r2.x + j + 1, (r2.y + r2.height) - 4, j2);
                        g2d.drawLine(r2.x + j + 3, r2.y + 4, r2.x + j + 3, (r2.y + r2.height) - 5, j2);
                        g2d.drawLine((r2.x + r2.width) - 3, r2.y + 3, (r2.x + r2.width) - 3, (r2.y + r2.height) - 4, j2);
                    }
                }
            }
            // Non-group squares get an icon chosen by square number; square 10 is pinned 1 px in
            // from its top-right, others are centered, and an icon larger than its square is
            // clipped to the square instead.
            if (Board.getTileType(i1) < 1 || Board.getTileType(i1) > 8)
            {
                state.squareIconSprite.setAnimation(i1);
                if (state.squareIconSprite.getWidth() <= r2.width && state.squareIconSprite.getHeight() <= r2.height)
                {
                    if (i1 == 10)
                        state.squareIconSprite.paint(g2d, (r2.x + (r2.width - state.squareIconSprite.getWidth())) - 1, r2.y + 1);
                    else
                        state.squareIconSprite.paint(g2d, r2.x + (r2.width - state.squareIconSprite.getWidth() >> 1), r2.y + (r2.height - state.squareIconSprite.getHeight() >> 1));
                } else
                {
                    g2d.pushClipTo(r2);
                    state.squareIconSprite.paint(g2d, r2.x + (r2.width - state.squareIconSprite.getWidth() >> 1), r2.y + (r2.height - state.squareIconSprite.getHeight() >> 1));
                    g2d.popClip();
                }
            }
            // In state 24, squares of negative type not owned by the active player get a dashed
            // outline.
            if (state.getState() == 24 && Board.getTileOwner(i1) != state.activePlayer && Board.getTileType(i1) < 0)
                GameScreen.drawDashedBorder(g2d, r2);
        }

        // Restores the identity translation so later drawing into the shared buffer is not offset.
        g2d.setTranslation(0, 0);
    }

    /**
     * Builds a money string from three localized parts (prefix, digits, unit suffix) substituted
     * into template 405. The value is split into units of 10,000: the suffix index counts how many
     * steps down from 100,000,000 were needed, and at most five digits are shown with the group
     * separator before the last four digits of the unit. With `flag` set, or below 10,000,
     * trailing zeros and a dangling separator are removed.
     */
    public final MutableString formatMoney(int i, boolean flag)
    {
        MutableString s5 = MonopolyCanvas.getString(388, GameScreen.scratchTexts[0]);
        String s4 = "";
        // digit group separator
        char c = MonopolyCanvas.getString(391, GameScreen.scratchTexts[3]).toString().charAt(0);
        int j1 = 100000000;
        int k1 = 0;
        boolean flag1 = false;
        // Zero skips the template and returns only the prefix followed by 0.
        if (i == 0)
            return s5.concatInt(i);
        // The sign is removed here and written back as a leading '-' in the digit string.
        if (i < 0)
        {
            flag1 = true;
            i = -i;
        }
        // pick the unit suffix by steps of 10000
        for (; j1 > 1 && i / j1 <= 0; k1++)
            j1 /= 10000;

        // For 12345 the loop stops at j1 = 10000 with k1 = 1, so suffix 396 is used; for 500 it
        // ends at j1 = 1 with k1 = 2 (suffix 397); for values of 100,000,000 or more k1 stays 0.
        MutableString s6 = MonopolyCanvas.getString(k1 + 395, GameScreen.scratchTexts[1]);
        int i1 = j1 * 10000;
        int k = 0;
        if (flag1)
        {
            s4 = (new StringBuffer()).append(s4).append("-").toString();
            k++;
        }
        // `j` ends as the number of leading digits before the separator: for 12345, i1 drops from
        // 100,000,000 to 10,000 and j goes from 5 to 1.
        int j = 5;
        for (; i / i1 == 0 && i1 > 0; i1 /= 10)
            j--;

        int digits = 5;
        int rest = i;
        // Emits five digits, inserting the separator once `j` reaches zero; `k` tracks the string
        // length so the trimming below can index it. For 12345 the digits come out as 1,
        // separator, 2345.
        do
        {
            int l;
            // Once `i1` reaches zero the rest of the five places are padded with zeros; 500
            // becomes 500, separator, 00 before trimming.
            if (i1 != 0)
            {
                l = rest / i1;
                rest %= i1;
            } else
            {
                l = 0;
            }
            s4 = (new StringBuffer()).append(s4).append(l).toString();
            i1 /= 10;
            k++;
            j--;
            digits--;
            if (j == 0)
            {
                s4 = (new StringBuffer()).append(s4).append(c).toString();
                k++;
            }
        } while (digits > 0 && k < 8);

        // Trimming turns 500 + separator + 00 into 500, and with `flag` set 12000 becomes 1 +
        // separator + 2.
        if (flag || i < 10000)
        {
            for (; k > 0 && s4.charAt(k - 1) == '0'; k--);
            if (s4.charAt(k - 1) == c)
                k--;
            s4 = s4.substring(0, k);
        }
        MutableString f = MonopolyCanvas.getString(405, GameScreen.scratchTexts[2]);
        // The three parts are handed over through the shared `optionTexts` array, so its first
        // three entries are overwritten on every call.
        state.optionTexts[0] = s5;
        state.optionTexts[1] = new MutableString(s4);
        state.optionTexts[2] = s6;
        return f.substitute(state.optionTexts);
    }

    /**
     * Always trims trailing zeros.
     */
    public final MutableString formatMoney(int i)
    {
        return formatMoney(i, true);
    }

    /**
     * Builds the turn menu for the current player from `Board` state; a pending board action takes
     * precedence, then a pending player action, then jail and debt cases, and the last two
     * commands (50 and 51) are always added.
     */
    public final void buildMainMenu()
    {
        menuText(241);
        menu.selectIndex(0);
        if (Board.isActionPending())
        {
            menuCommand(55, 8);
            menuCommand(65, 19);
            menuCommand(66, 21);
        } else
        if (Board.getCurrentPlayer().isActionPending() && (!Board.getCurrentPlayer().isInJail() || !Board.getCurrentPlayer().mustLeaveJail()))
        {
            if (Board.getCurrentPlayer().isInDebt())
            {
                menuCommand(44, 1);
                menuCommand(45, 27);
                menu.selectIndex(1);
            } else
            {
                menuCommand(47, 1);
            }
        } else
        {
            // A jailed player who must leave, or any indebted player, gets no command 46; commands
            // 44 and 45 are added only when in debt, or when forced out of jail with no card and
            // under 500 cash.
            if (Board.getCurrentPlayer().isInJail() && Board.getCurrentPlayer().mustLeaveJail() && Board.getCurrentPlayer().isActionPending() || Board.getCurrentPlayer().isInDebt())
            {
                if (Board.getCurrentPlayer().isInDebt() || Board.getCurrentPlayer().isInJail() && Board.getCurrentPlayer().mustLeaveJail() && Board.getCurrentPlayer().isActionPending() && !Board.getCurrentPlayer().hasJailCard() && Board.getCurrentPlayer().getCash() < 500)
                {
                    menuCommand(44, 1);
                    menuCommand(45, 27);
                    menu.selectIndex(1);
                }
            } else
            {
                menuCommand(46, 0);
            }
            // A jail card command is added before command 48, and only while the player is in
            // jail.
            if (Board.getCurrentPlayer().isInJail() && Board.getCurrentPlayer().hasJailCard())
                menuCommand(49, 3);
            if (Board.getCurrentPlayer().isInJail())
                menuCommand(48, 2);
        }
        menuCommand(50, 4);
        menuCommand(51, 5);
        menu.setFrameColors(0x6D256D, 0x8D4EBD);
        menu.setHighlightColor(0xff00ff);
        menu.loadTextFont();
        menu.loadSymbolFont();
    }

    /**
     * Fills the menu with a property card: title, group color bar, a rent table chosen by square
     * type, then mortgage value, house costs for colored groups and the square's value. The
     * boolean argument is not read.
     */
    public final void drawPropertyCard(int i, boolean flag)
    {
        // Square names are strings 263 to 302, indexed by square number.
        menuCommandWithOptions(263 + i, -1, 64);
        if (Board.getTileType(i) >= 1 && Board.getTileType(i) <= 8)
            menu.setBarColor(Board.tileColors[Board.getTileType(i)]);
        else
        if (Board.getTileType(i) > 0)
            menu.setBarColor(0x339944);
        // Type 10 shows four rent rows, levels 0 to 3 of `getRentAt`; type 11 shows two fixed
        // texts and no amounts.
        if (Board.getTileType(i) == 10)
        {
            menuCommandWithOptions(406, -1, 32);
            state.messageText = MonopolyCanvas.getText(370);
            state.messageText = state.messageText.concat(MonopolyCanvas.getString(248, GameScreen.scratchTexts[0]));
            state.messageText = state.messageText.concat(formatMoney(Board.getRentAt(i, 0), true));
            addWrappedText(state.messageText, 288);
            for (int j = 0; j < 3; j++)
            {
                state.messageText = MonopolyCanvas.getText(j + 375);
                state.messageText = state.messageText.concat(MonopolyCanvas.getString(248, GameScreen.scratchTexts[0]));
                state.messageText = state.messageText.concat(formatMoney(Board.getRentAt(i, j + 1), true));
                addWrappedText(state.messageText, 288);
            }

        } else
        if (Board.getTileType(i) == 11)
        {
            menuCommandWithOptions(384, -1, 32);
            menuCommandWithOptions(385, -1, 32);
        } else
        {
            // Other types show the base rent, rent levels 1 to 4 labelled with texts 371 to 374,
            // and level 5 with text 378.
            state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(370), formatMoney(Board.getRentAt(i, 0), true));
            addWrappedText(state.messageText, 32);
            for (int k = 0; k < 4; k++)
            {
                state.messageText = MonopolyCanvas.getText(k + 371);
                state.messageText = state.messageText.concat(MonopolyCanvas.getText(248));
                state.messageText = state.messageText.concat(formatMoney(Board.getRentAt(i, k + 1), true));
                addWrappedText(state.messageText, 288);
            }

            state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(378), formatMoney(Board.getRentAt(i, 5), true));
            addWrappedText(state.messageText, 32);
        }
        state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(379), formatMoney(Board.getMortgageValue(i), true));
        addWrappedText(state.messageText, 32);
        // Colored groups list the house cost twice, once with text 380 and once combined with
        // texts 381 and 382.
        if (Board.getTileType(i) >= 1 && Board.getTileType(i) <= 8)
        {
            state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(380), formatMoney(Board.getHouseCost(i), true));
            addWrappedText(state.messageText, 32);
            state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(381), formatMoney(Board.getHouseCost(i), true));
            state.messageText = MonopolyCanvas.joinWithSpace(state.messageText, MonopolyCanvas.getText(382));
            addWrappedText(state.messageText, 32);
        }
        state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(383), formatMoney(Board.getTileValue(i), true));
        addWrappedText(state.messageText, 128);
        menu.loadTextFont();
        menu.loadSymbolFont();
    }

    /**
     * Adds a four-entry prompt announcing a player; player names are strings 243 onward by index.
     */
    public final void showTurnPrompt(int playerIndex)
    {
        menuCommandWithOptions(147, -1, 2);
        menuText(148);
        menuText(playerIndex + 243);
        menuText(9);
    }

    /**
     * Moves the trade-screen selection to the nearest card in one direction (0 up, 1 down, 2 left,
     * 3 right). The search area is the strip of screen beyond the current card on that side: full
     * width above or below, or the card's own row band to the left or right. Among the 80 cards (0
     * to 39 in the left half, 40 to 79 the same rectangles shifted by half the screen width), it
     * picks the one whose center is closest by squared distance.
     */
    private void moveCursor(int direction)
    {
        // `% 40` maps a right-half selection back to the shared rectangle; the half-width shift is
        // added back below.
        int tileIndex = state.selectedSquare % 40;
        int sx = tiles[tileIndex].x + (tiles[tileIndex].width >> 1);
        int sy = tiles[tileIndex].y + (tiles[tileIndex].height >> 1);
        switch (direction)
        {
        case 0:
            state.clipRect.set(0, 0, screenWidth, tiles[tileIndex].y);
            break;

        case 1:
            state.clipRect.set(0, tiles[tileIndex].y + tiles[tileIndex].height, screenWidth, screenHeight - tiles[tileIndex].y - tiles[tileIndex].height);
            break;

        case 2:
            state.clipRect.set(0, tiles[tileIndex].y, tiles[tileIndex].x, tiles[tileIndex].height);
            break;

        case 3:
            state.clipRect.set(tiles[tileIndex].x + tiles[tileIndex].width, tiles[tileIndex].y, screenWidth - tiles[tileIndex].x - tiles[tileIndex].width, tiles[tileIndex].height);
            break;

        default:
            break;
        }
        // squares 40..79 are the copies drawn in the right half of the screen
        if (state.selectedSquare >= 40)
        {
            sx += screenWidth >> 1;
            // For a right-half card, the left strip has to reach across the whole left half, and
            // the right strip must start from the shifted card's right edge.
            if (direction == 2)
                state.clipRect.width += screenWidth >> 1;
            else
            if (direction != 0 && direction != 1)
            {
                state.clipRect.x += screenWidth >> 1;
                state.clipRect.width -= screenWidth >> 1;
            }
        }
        // The strip is kept at least 1 px in each direction so the overlap test below always works
        // on a non-empty rectangle.
        state.clipRect.width = Math.max(state.clipRect.width, 1);
        state.clipRect.height = Math.max(state.clipRect.height, 1);
        int sq = state.selectedSquare;
        // The starting best distance is width * height, so a candidate only wins if its squared
        // distance is smaller than that; if none qualifies the selection stays put.
        int md = screenWidth * screenHeight;
        for (int h = 0; h < 80; h++)
        {
            if (h == state.selectedSquare)
                continue;
            Rect tile = tiles[h % 40];
            // Squares 0 and 10 are the two buttons, laid out once per half; only the copy in the
            // half given by `tradeSide` can be selected.
            if (state.tradeSide == 0 && (h == 40 || h == 50) || state.tradeSide == 1 && (h == 0 || h == 10))
                continue;
            scratchRect.set(tile);
            scratchRect.width = Math.max(scratchRect.width, 1);
            scratchRect.height = Math.max(scratchRect.height, 1);
            // Squares that `layoutCards` parked at (-1, -1) with zero size end up 1 px high with
            // their bottom at y = 0, so they never overlap a strip, and strips never start above y
            // = 0.
            if (h >= 40)
                scratchRect.x += screenWidth >> 1;
            Rect clip = state.clipRect;
            boolean overlaps = scratchRect.x < clip.x + clip.width && scratchRect.y < clip.y + clip.height && clip.x < scratchRect.x + scratchRect.width && clip.y < scratchRect.y + scratchRect.height;
            if (!overlaps)
                continue;
            int ex = tile.x + (tile.width >> 1);
            if (h >= 40)
                ex += screenWidth >> 1;
            int ey = tile.y + (tile.height >> 1);
            int d = (ex - sx) * (ex - sx) + (ey - sy) * (ey - sy);
            if (d < md)
            {
                md = d;
                sq = h;
            }
        }

        // When `canCounter` is set, square 10 is never chosen and the selection stays where it
        // was.
        if (state.canCounter && sq == 10)
            sq = state.selectedSquare;
        state.selectedSquare = sq;
    }

    /**
     * Computes trade-screen rectangles for one half of the screen. Colored groups get card-shaped
     * cells in rows of two groups each (odd types on the left, even on the right), types 10 and 11
     * share row 4, squares 7 and 22 become half-height cards in row 5, and squares 0 and 10 become
     * full-width text rows above the footer. Every other square is parked off-screen with no size.
     * These rectangles replace the board geometry until `layoutTiles` runs again.
     */
    public final void layoutCards()
    {
        // Header height is two icon heights plus 4 px and one font line; the bottom area reserves
        // the footer and two lines of text.
        int th = (state.iconHeight + 2 << 1) + state.font.getHeight();
        int bh = state.footerHeight + 6 + (state.font.getHeight() << 1) + 2;
        int ix = 3;
        int cy = screenHeight - th - bh - 3 - 3;
        int cx = (screenWidth >> 1) - ix - 3;
        int c = 4;
        int gap = 5;
        // Card height is chosen so 5.5 card rows fit in the free height, with width at a 12:17
        // ratio; if six cards side by side would not fit the half width, the width is capped and
        // the height recomputed from it.
        int ch2 = ((cy - gap) * 10) / 55;
        int cw = (ch2 * 12) / 17;
        if (cw > (cx - c - gap) / 6)
        {
            cw = (cx - c - gap) / 6;
            ch2 = (cw * 17) / 12;
        }
        // `ni` spreads the leftover height evenly over 5 row gaps, never negative.
        int ni = Math.max((cy - gap - (ch2 * 55) / 10) / 5, 0);
        int stepX = (cw << 2) + (cw << 1) + c + gap;
        int max = 1;
        int iw = 0;
        int ch1 = stepX + 2 - (stepX >> 1);
        int cw1 = ix + (stepX >> 1);
        for (int i = 0; i < 40; i++)
        {
            Rect r = tiles[i];
            if (Board.getTileType(i) < 1 || Board.getTileType(i) > 8)
            {
                r.set(-1, -1, 0, 0);
                continue;
            }
            // `iw` counts a group's cards side by side and restarts whenever the type differs from
            // the previous group square's type, so a group's squares line up only as they are met
            // in index order.
            if (Board.getTileType(i) != max)
            {
                max = Board.getTileType(i);
                iw = 0;
            }
            // Odd types are placed left to right from `ch1` left of the quarter-width center; even
            // types are placed from `cw1` right of it, the first card three positions to the left.
            if (max % 2 != 0)
                r.set((screenWidth >> 2) - ch1 + iw * (cw + 1), th + (max - 1 >> 1) * (ch2 + 1 + ni) + 3, cw, ch2);
            else
                r.set((screenWidth >> 2) + cw1 - (3 - iw) * (cw + 1), th + (max - 1 >> 1) * (ch2 + 1 + ni) + 3, cw, ch2);
            iw++;
        }

        iw = 0;
        for (int i = 0; i < 40; i++)
            if (Board.getTileType(i) == 10)
            {
                tiles[i].set((screenWidth >> 2) - ch1 + iw * (cw + 1), th + 4 * (ch2 + 1 + ni) + 3, cw, ch2);
                iw++;
            }

        iw = 0;
        for (int i = 0; i < 40; i++)
            if (Board.getTileType(i) == 11)
            {
                tiles[i].set((screenWidth >> 2) + cw1 - (2 - iw) * (cw + 1), th + 4 * (ch2 + 1 + ni) + 3, cw, ch2);
                iw++;
            }

        // The two card-offer slots at squares 7 and 22 are 1.5 cards wide, half a card high, and
        // sit 5 px either side of the quarter-width center.
        int cw2 = (cw * 3) >> 1;
        int cy2 = th + 5 * (ch2 + 1 + ni) + 3;
        tiles[7].set((screenWidth >> 2) - 5 - cw2, cy2, cw2, ch2 >> 1);
        tiles[22].set((screenWidth >> 2) + 5, cy2, cw2, ch2 >> 1);
        int iwd = (screenWidth >> 1) - 6;
        int ihe = state.font.getHeight();
        // Squares 0 and 10 become two stacked text rows, each one font line high, spanning the
        // half width less 6 px.
        tiles[0].set(3, (screenHeight - state.footerHeight) - (state.font.getHeight() + 2 << 1) - 2, iwd, ihe);
        tiles[10].set(3, (screenHeight - state.footerHeight) - (state.font.getHeight() + 2) - 2, iwd, ihe);
        drawOwnership();
    }

    /**
     * Repaints both halves of the trade screen: each half gets a background and edge lines tinted
     * with its player's color, then every square with type above 0 is drawn as a card, marked
     * owned when that half's player owns it and focused when it matches the selection for that
     * half.
     */
    public final void drawOwnership()
    {
        GfxContext g2d = state.offscreenGraphics;
        for (int i = 0; i < 2; i++)
        {
            // The third argument is the right edge here, not a width. The fill is drawn untranslated.
            g2d.setTranslation(0, 0);
            state.boardRect.set(i * (screenWidth >> 1), 0, (i + 1) * (screenWidth >> 1), screenHeight);
            g2d.fillRectColor(state.boardRect, GameScreen.averageColor(Board.playerColors[state.selectedPlayers[i]], 0x808080));
            g2d.drawLine(i * (screenWidth >> 1), 0, i * (screenWidth >> 1), screenHeight, GameScreen.averageColor(Board.playerColors[state.selectedPlayers[i]], 0));
            g2d.drawLine((i + 1) * (screenWidth >> 1) - 1, 0, (i + 1) * (screenWidth >> 1) - 1, screenHeight, GameScreen.averageColor(Board.playerColors[state.selectedPlayers[i]], 0));
            // The card origin moves to the half's left edge and up by square 1's top, so card rows
            // are drawn relative to that row.
            g2d.setTranslation(i * (screenWidth >> 1), -tiles[1].y);
            for (int j = 0; j < 40; j++)
                if (Board.getTileType(j) > 0)
                    drawTradeCard(g2d, tiles[j], j, Board.getTileOwner(j) == state.selectedPlayers[i], j == state.selectedSquare - i * 40);

        }

    }

    /**
     * Draws one trade card into `r` for square `i`; `flag` means the card belongs to the half's
     * player and `flag1` draws a focus ring.
     */
    public final void drawTradeCard(GfxContext g2d, Rect r, int i, boolean flag, boolean flag1)
    {
        int j = (r.height * 28) / 100;
        // A value drawn from the generator before reseeding becomes the seed restored at the end,
        // so callers still see the random stream move on after this call.
        int i1 = MediaManager.randomInt(65536);
        // fixed seed so the card stripes look the same every frame
        MediaManager.setRandomSeed(0);
        // The band is 28% of the card height, kept between 4 px and the full height.
        if (j < 4)
            j = 4;
        if (j > r.height)
            j = r.height;
        if (flag)
        {
            if (Board.isMortgaged(i))
                g2d.fillVisible(r, 0, 0xa0a0a0);
            else
                g2d.fillVisible(r, 0, 0x339944);
        } else
        {
            g2d.fillVisible(r, 0, GameScreen.averageColor(0, 0x808080));
        }
        if (flag1)
            state.drawFocusRing(g2d, r, 2, 0xFFEA00, GameScreen.averageColor(0, 0xFFEA00));
        if (Board.getTileType(i) >= 1 && Board.getTileType(i) <= 8)
        {
            scratchRect.set(r.x, r.y, r.width, j);
            // An owned mortgaged card shows a 2 px black line inset 2 px from the top and sides
            // instead of the color band; unowned cards get the band mixed toward black.
            if (flag)
            {
                if (Board.isMortgaged(i))
                {
                    scratchRect.y = r.y + 2;
                    scratchRect.height = 2;
                    scratchRect.x += 2;
                    scratchRect.width -= 4;
                    g2d.fillRectColor(scratchRect, 0);
                } else
                {
                    g2d.fillVisible(scratchRect, 0, Board.tileColors[Board.getTileType(i)]);
                }
            } else
            {
                g2d.fillVisible(scratchRect, 0, GameScreen.averageColor(0, Board.tileColors[Board.getTileType(i)]));
            }
            if (flag)
            {
                // Owned group cards show centered grey strokes every 2 px from the bottom up to
                // just below the band; with the fixed seed their lengths repeat on every frame.
                for (int y = (r.y + r.height) - 3; y > r.y + j + 1; y -= 2)
                {
                    int ss = MediaManager.randomInt(r.width - 4);
                    g2d.drawLine(r.x + (r.width - ss >> 1), y, (r.x + r.width) - (r.width - ss >> 1) - 1, y, 0x808080);
                }

            }
        } else
        if (Board.getTileType(i) == 10)
        {
            // Symbol frames come in owned and not-owned pairs: 13/14 for type 10, 15/16 for square
            // 12, 17/18 for the other type-11 squares.
            if (flag)
                state.symbolSprite.setAnimation(13);
            else
                state.symbolSprite.setAnimation(14);
            state.symbolSprite.paint(g2d, r.x + (r.width - state.symbolSprite.getWidth() >> 1), r.y + (r.height - state.symbolSprite.getHeight() >> 1));
        } else
        if (Board.getTileType(i) == 11)
        {
            if (i == 12)
            {
                if (flag)
                    state.symbolSprite.setAnimation(15);
                else
                    state.symbolSprite.setAnimation(16);
            } else
            if (flag)
                state.symbolSprite.setAnimation(17);
            else
                state.symbolSprite.setAnimation(18);
            state.symbolSprite.paint(g2d, r.x + (r.width - state.symbolSprite.getWidth() >> 1), r.y + (r.height - state.symbolSprite.getHeight() >> 1));
        }
        MediaManager.setRandomSeed(i1);
    }

    /**
     * Moves the setup flow to screen `tosummarymode`: 0 players, 1 rule options, 2 and 3 the
     * opening roll, 4 or more starts the game through state 9, and a negative value leaves through
     * state 2. Before rebuilding the target screen, the rows of the screen being left are first
     * written into `Board`, unless `summaryMode` is already negative. A validation failure shows a
     * dialog and keeps the current screen.
     */
    public final void runSetup(int tosummarymode)
    {
        boolean restart = false;
        if (state.summaryMode >= 0)
            if (state.summaryMode == 0)
            {
                // Rows 1, 3, 5 and 7 hold each seat's kind (0 empty, 1 human, 2 and above a
                // computer whose level is value - 2); the row after each holds its token. Filled
                // seats are packed into consecutive player slots.
                Board.setPlayerCount(state.rowData[0][3] + 2);
                int count = 0;
                int humancount = 0;
                for (int i = 0; i < 4; i++)
                    if (state.rowData[1 + (i << 1)][3] != 0)
                    {
                        Board.getPlayer(count).setToken(state.rowData[2 + (i << 1)][3]);
                        Board.getPlayer(count).setHuman(state.rowData[1 + (i << 1)][3] == 1);
                        Board.getPlayer(count).setLevel(state.rowData[1 + (i << 1)][3] == 1 ? 0 : state.rowData[1 + (i << 1)][3] - 2);
                        if (Board.getPlayer(count).isHuman())
                            humancount++;
                        count++;
                    }

                // Fewer than two players shows text 83 and no human shows text 82; the early
                // return leaves `summaryMode` unchanged.
                int error = -1;
                if (count < 2)
                    error = 83;
                else
                if (humancount < 1)
                    error = 82;
                if (error >= 0)
                {
                    menuText(80);
                    menuText(error);
                    menuText(9);
                    state.dialogPending = true;
                    return;
                }
                Board.setPlayerCount(count);
            } else
            if (state.summaryMode == 1)
                if (state.focusRow == 9)
                {
                    restart = true;
                    tosummarymode = 1;
                } else
                if (state.focusRow != 8 && tosummarymode > state.summaryMode)
                    return;
                else
                {
                    Board.setAuctionMode(state.rowData[0][3]);
                    // Column 1 of row 1 holds the value 3 given to `setSlot` below, so the house
                    // limit is 4 for choice 0 and 5 for choice 1.
                    Board.setHouseLimit(state.rowData[1][3] + state.rowData[1][1] + 1);
                    // Jackpot choice 0 gives 0, choice 1 gives -1, and n >= 2 gives 2500 * (n -
                    // 1): 2500, 5000, 7500 for choices 2 to 4.
                    switch (state.rowData[2][3])
                    {
                    case 0:
                        Board.setJackpotSetting(0);
                        break;

                    case 1:
                        Board.setJackpotSetting(-1);
                        break;

                    default:
                        Board.setJackpotSetting(2500 * (state.rowData[2][3] - 1));
                        break;
                    }
                    // Starting cash is 5000 per step (choice 0 gives 5000), and the pass amount
                    // doubles from 1000 per step, so choice 3 gives 1000 << 2 = 4000.
                    Board.setStartingCash(5000 * (state.rowData[3][3] + 1));
                    int passgosel = state.rowData[4][3];
                    if (passgosel == 0)
                        Board.setPassGoAmount(0);
                    else
                        Board.setPassGoAmount(1000 << passgosel - 1);
                    Board.setDoubleSalary(state.rowData[5][3] != 0);
                    Board.setInitialProperties(state.rowData[6][3] << 1);
                    Board.setRulesEnabled(state.rowData[7][3] != 0);
                }
        // two players may not pick the same token
        if (state.summaryMode == 0 && tosummarymode == 2)
        {
            // A clash returns the flow to the player screen with text 81.
            for (int i = 1; i < Board.getPlayerCount(); i++)
            {
                for (int j = 0; j < i; j++)
                {
                    if (Board.getPlayer(i).getToken() != Board.getPlayer(j).getToken())
                        continue;
                    menu.reset();
                    menuText(80);
                    menuText(81);
                    menuText(9);
                    state.dialogPending = true;
                    tosummarymode = 0;
                    break;
                }
            }

        }
        state.summaryMode = tosummarymode;
        if (state.summaryMode < 0)
        {
            state.changeState(2);
        } else
        if (state.summaryMode == 0)
        {
            // Rebuilds the player screen as 10 rows: row 0, then a kind row (radix 5) and a token
            // row (radix 8) for each of four seats, then row 9; a human shows kind 1 and a
            // computer shows its level + 2, the inverse of the commit above.
            clearSetupSlots();
            addSlot(-2, 76, 1, 0, false);
            for (int i = 0; i < 4; i++)
            {
                if (i >= Board.getPlayerCount())
                {
                    addSlot(-2, 94, 5, 0, false);
                } else
                {
                    addSlot(-2, 94, 5, 1 + (Board.getPlayer(i).isHuman() ? 0 : Board.getPlayer(i).getLevel() + 1), false);
                }
                addSlot(-2, 231, 8, Board.getPlayer(i).getToken(), false);
            }

            addSlot(-2, 77, 1, 0, false);
            state.setLabels(254, 252);
        } else
        if (state.summaryMode == 2)
        {
            // reroll until every player has a distinct total
            for (int i = 0; i < Board.getPlayerCount(); i++)
            {
                boolean redo = true;
                while (redo)
                {
                    redo = false;
                    Board.rollDice(false);
                    // Rows 10 to 13 hold each player's two dice; row 14 then records the highest
                    // total and its player, who becomes the current player.
                    state.rowData[i + 10][0] = Board.getDieValue(0);
                    state.rowData[i + 10][1] = Board.getDieValue(1);
                    for (int j = 0; j < Board.getPlayerCount(); j++)
                        if (j != i && state.rowData[i + 10][0] + state.rowData[i + 10][1] == state.rowData[j + 10][0] + state.rowData[j + 10][1])
                            redo = true;

                }
            }

            state.rowData[14][0] = -1;
            for (int i = 0; i < Board.getPlayerCount(); i++)
                if (state.rowData[i + 10][0] + state.rowData[i + 10][1] > state.rowData[14][0])
                {
                    state.rowData[14][0] = state.rowData[i + 10][0] + state.rowData[i + 10][1];
                    state.rowData[14][1] = i;
                }

            Board.setCurrentIndex(state.rowData[14][1]);
            // The roll screen's timer gets 1000 per player.
            state.stateTimer = 1000 * Board.getPlayerCount();
            state.setLabels(-1, 253);
        } else
        if (state.summaryMode == 3)
        {
            state.setLabels(-1, 253);
        } else
        if (state.summaryMode == 1)
        {
            clearSetupSlots();
            // Rows 0 to 7 are the rule options committed above, and rows 8 and 9 are the forward
            // and reset entries that `handleSetupKey` checks; the fourth argument is the number of
            // choices in each row.
            setSlot(0, 67, 103, 3, 2, false);
            setSlot(1, 68, 3, 2, 1, true);
            setSlot(2, 69, 106, 5, 0, false);
            setSlot(3, 70, 111, 4, 2, false);
            setSlot(4, 71, 115, 4, 2, false);
            setSlot(5, 73, 119, 2, 0, false);
            setSlot(6, 72, 121, 3, 0, false);
            setSlot(7, 74, 99, 2, 1, false);
            setSlot(8, -2, 63, 1, 0, false);
            setSlot(9, -2, 75, 1, 0, false);
            state.setLabels(258, -1);
            if (restart)
            {
                state.focusRow = 9;
                state.setLabels(258, 252);
            } else
            {
                // Without a reset, each row's choice is derived back from `Board`, the inverse of
                // the commit: house limit 4 gives 0, a pass amount of 4000 gives 3, and starting
                // cash 15000 gives 15000 / 5000 - 1 = 2.
                int aisel;
                if (Board.getAuctionMode() == 0)
                    aisel = 0;
                else
                if (Board.getAuctionMode() == 1)
                    aisel = 1;
                else
                    aisel = 2;
                state.rowData[0][3] = aisel;
                int houselmt;
                if (Board.getHouseLimit() == 4)
                    houselmt = 0;
                else
                    houselmt = 1;
                state.rowData[1][3] = houselmt;
                int jackpotsel;
                if (Board.getJackpotSetting() == -1)
                    jackpotsel = 1;
                else
                if (Board.getJackpot() == 2500)
                    jackpotsel = 2;
                else
                if (Board.getJackpot() == 5000)
                    jackpotsel = 3;
                else
                if (Board.getJackpot() == 7500)
                    jackpotsel = 4;
                else
                    jackpotsel = 0;
                state.rowData[2][3] = jackpotsel;
                (new StringBuffer()).append("starting money is ").append(Board.getStartingCash()).append(" and val is ").append(Board.getStartingCash() / 5000 - 1).toString();
                state.rowData[3][3] = Board.getStartingCash() / 5000 - 1;
                int passgos;
                if (Board.getPassGoAmount() == 0)
                    passgos = 0;
                else
                if (Board.getPassGoAmount() == 1000)
                    passgos = 1;
                else
                if (Board.getPassGoAmount() == 4000)
                    passgos = 3;
                else
                    passgos = 2;
                state.rowData[4][3] = passgos;
                int doublesal;
                if (Board.isDoubleSalary())
                    doublesal = 1;
                else
                    doublesal = 0;
                state.rowData[5][3] = doublesal;
                state.rowData[6][3] = Board.getInitialProperties() / 2;
                int rules;
                if (!Board.isRulesEnabled())
                    rules = 0;
                else
                    rules = 1;
                state.rowData[7][3] = rules;
            }
        } else
        {
            state.changeState(9);
        }
    }

    /**
     * Maps setup-screen keys to flow changes: 1 and 14 confirm, 13 goes back, and other keys move
     * the focus or change a value through `moveSelection`. The first argument is not read. The
     * loop runs more than once only when back is turned into confirm on the roll screens.
     */
    public final void handleSetupKey(int i, int j)
    {
        while (true)
        {
            switch (j)
            {
            case 1:
            case 14:
                if (state.summaryMode == 0)
                {
                    if (state.focusRow == 0)
                    {
                        // On the player screen, row 0 starts the opening roll and row 9 opens the
                        // rule options.
                        runSetup(2);
                        return;
                    }
                    if (state.focusRow == 9)
                    {
                        runSetup(1);
                        return;
                    }
                    break;
                }
                if (state.summaryMode == 2)
                {
                    runSetup(3);
                    state.stateTimer = 0;
                    return;
                }
                if (state.summaryMode == 3)
                {
                    // The `ActivationManager` is created on first use and kept in a static field;
                    // when its `canPay` check fails, `start2` takes over with a `QuitTask` for
                    // this view and the flow stays on this screen.
                    if (GameView.dialog == null)
                        GameView.dialog = new ActivationManager();
                    if (!GameView.dialog.canPay())
                    {
                        GameView.dialog.start2(Display.getDisplay(MonopolyMIDlet.instance), resources, MonopolyMIDlet.gameVersion, new QuitTask(this), MonopolyMIDlet.vendorName);
                        return;
                    }
                    runSetup(4);
                    return;
                }
                if (state.summaryMode == 1)
                {
                    if (state.focusRow == 8)
                    {
                        runSetup(0);
                        return;
                    }
                    if (state.focusRow == 9)
                    {
                        runSetup(1);
                        return;
                    }
                }
                break;

            case 13:
                // `summaryMode` is set to -1 before `runSetup` so the screen being left is not
                // committed to `Board` and edits are dropped; from the player screen this means
                // leaving setup, from the options screen going back to the players.
                if (state.summaryMode < 2)
                {
                    int i2 = state.summaryMode;
                    state.summaryMode = -1;
                    runSetup(i2 - 1);
                }
                if (state.summaryMode < 0)
                {
                    state.changeState(2);
                    return;
                }
                // On the roll screens, back acts like confirm.
                if (state.summaryMode >= 2)
                {
                    j = 14;
                    continue;
                }
                break;

            default:
                if (state.summaryMode < 2)
                {
                    moveSelection(j);
                    // skip the token row of a player slot that is switched off
                    if (state.summaryMode == 0 && state.focusRow > 0 && (state.focusRow & 1) == 0 && state.rowData[state.focusRow - 1][3] == 0)
                        moveSelection(j);
                }
                break;
            }
            return;
        }
    }

    /**
     * Marks all 16 rows unused (-1 in column 0) and clears the focus so the next slot added takes
     * it.
     */
    public final void clearSetupSlots()
    {
        for (int i = 0; i < 16; i++)
            state.rowData[i][0] = -1;

        state.focusRow = -1;
    }

    /**
     * Fills the first unused row, marking it used with -2 in column 0; when all 16 rows are in use
     * nothing is stored. The `type` and `enabled` arguments are not stored.
     */
    public final void addSlot(int type, int nameId, int radix, int selected, boolean enabled)
    {
        for (int slot = 0; slot < 16; slot++)
        {
            if (state.rowData[slot][0] != -1)
                continue;
            state.rowData[slot][0] = -2;
            state.rowData[slot][1] = nameId;
            state.rowData[slot][2] = radix;
            state.rowData[slot][3] = selected;
            state.rowData[slot][4] = 0;
            break;
        }

        if (state.focusRow == -1)
            state.focusRow = 0;
    }

    /**
     * Writes a row at a fixed index, ignoring indexes outside 0 to 15; the first slot written
     * after a clear takes the focus.
     */
    public final void setSlot(int slotIndex, int type, int nameId, int range, int selected, boolean enabled)
    {
        if (slotIndex < 0 || slotIndex >= 16)
            return;
        state.rowData[slotIndex][0] = type;
        state.rowData[slotIndex][1] = nameId;
        state.rowData[slotIndex][2] = range;
        state.rowData[slotIndex][3] = selected;
        if (enabled)
            state.rowData[slotIndex][4] = 1;
        else
            state.rowData[slotIndex][4] = 0;
        if (state.focusRow == -1)
            state.focusRow = slotIndex;
    }

    /**
     * Applies one key to the focused row of `rowData`, whose columns are type (-1 unused), name
     * id, number of choices, current choice and an enabled flag. Keys 2 and 3 move the focus up or
     * down with wraparound, skipping unused rows. Keys 4 and 5 step the current choice with
     * wraparound. Setting and setup screens then react to the change.
     */
    public final void moveSelection(int action)
    {
        boolean changed = false;
        int origFocus = state.focusRow;
        switch (action)
        {
        case 1:
        case 14:
            // In state 3, confirming row 5 opens a yes/no dialog built from texts 132 and 133.
            if (state.state == 3 && state.focusRow == 5)
            {
                menuText(132);
                menuText(133);
                GameScreen.addYesNoItems(menu, 64);
                menu.selectIndex(2);
                state.dialogPending = true;
                state.setLabels(254, 252);
            }
            break;

        case 2:
            do
            {
                state.focusRow--;
                if (state.focusRow < 0)
                    state.focusRow = 15;
            } while (state.focusRow != origFocus && state.rowData[state.focusRow][0] == -1);
            if (state.state == 3)
                if (state.rowData[state.focusRow][2] == 1)
                    state.setLabels(254, 252);
                else
                    state.setLabels(254, -1);
            break;

        case 3:
            do
            {
                state.focusRow++;
                if (state.focusRow >= 16)
                    state.focusRow = 0;
            } while (state.focusRow != origFocus && state.rowData[state.focusRow][0] == -1);
            if (state.state == 3)
                if (state.rowData[state.focusRow][2] == 1)
                    state.setLabels(254, 252);
                else
                    state.setLabels(254, -1);
            break;

        case 4:
            // Choices wrap around: with 5 choices, stepping down from 0 gives 4 and stepping up
            // from 4 gives 0.
            state.rowData[state.focusRow][3]--;
            if (state.rowData[state.focusRow][3] < 0)
                state.rowData[state.focusRow][3] = state.rowData[state.focusRow][2] - 1;
            changed = true;
            break;

        case 5:
            state.rowData[state.focusRow][3]++;
            if (state.rowData[state.focusRow][3] >= state.rowData[state.focusRow][2])
                state.rowData[state.focusRow][3] = 0;
            changed = true;
            break;

        default:
            break;
        }
        // In state 3, row 0 toggles sound, playing sound 7 when switched to 1 and stopping
        // playback when switched off; the settings flags are refreshed from the rows every time
        // but saved only on a change.
        if (state.state == 3)
        {
            if (!changed || state.focusRow != 2 || state.rowData[state.focusRow][3] != 1)
            {
                if (changed && state.focusRow == 0 && state.rowData[state.focusRow][3] == 1)
                    state.playSound(7);
                else
                if (changed && state.focusRow == 0)
                    MediaManager.stopPlayback();
            }
            MonopolyCanvas.flags[0] = state.rowData[0][3] != 0;
            MonopolyCanvas.flags[3] = false;
            MonopolyCanvas.flags[5] = state.rowData[3][3] != 0;
            MonopolyCanvas.flags[6] = state.rowData[3][3] == 2;
            MonopolyCanvas.flags[7] = state.rowData[4][3] != 0;
            if (changed)
                MonopolyCanvas.saveSettings();
        } else
        if (state.state == 7 && state.summaryMode == 1)
        {
            // The rule options couple starting cash (row 3) and initial properties (row 6):
            // picking any initial properties raises the cash choice to at least 2 (15000), and
            // lowering cash below that clears the initial properties.
            int[] aux = state.rowData[3];
            int[] tileset = state.rowData[6];
            if (state.focusRow == 6 && changed && tileset[3] != 0 && aux[3] <= 1)
                aux[3] = 2;
            if (state.focusRow == 3 && changed && aux[3] < 2 && tileset[3] != 0)
                tileset[3] = 0;
        }
        if (state.rowData[state.focusRow][2] > 1)
            state.setLabels(-2, -1);
        else
            state.setLabels(-2, 252);
    }

    /**
     * Toggles whether get-out card `id` is part of the trade when the selection is on that card's
     * slot: square 7 for card 0 or 22 for card 1, plus 40 in the right half. It only acts if
     * either trading player holds the card, and returns true when it did.
     */
    private boolean tryToggleCardOffer(int player, int id)
    {
        int refCell = 7;
        if (id != 0)
            refCell = 22;
        if (player != 0)
            refCell += 40;
        if (state.selectedSquare == refCell && (Board.getPlayer(state.selectedPlayers[0]).hasJailCardAt(id) || Board.getPlayer(state.selectedPlayers[1]).hasJailCardAt(id)))
        {
            Board.setTradeCardOffered(id, !Board.isTradeCardOffered(id));
            state.offerChanged = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Drives the trade screen through `tradePhase`: 0 chooses the partner, 1 sets the cash amount,
     * 2 selects cards, 4 is the exit dialog, 5 ignores input, and 6 awaits a yes/no answer. After
     * a key, a change of selection refreshes the ticker with the square's name, owner and value,
     * and a change of phase resets the input counters.
     */
    public final void handleTradeKey(int action)
    {
        int prevSelection = state.selectedSquare;
        int prevPhase = state.tradePhase;
        if (state.tradePhase == 5)
            return;
        switch (action)
        {
        case 1:
        case 14:
            // Confirm steps forward through phases 0 and 1; entering phase 2 selects square 1.
            if (state.tradePhase < 2)
            {
                state.tradePhase++;
                if (state.tradePhase == 2)
                    state.selectedSquare = 1;
            } else
            if (state.tradePhase == 2 && !tryToggleCardOffer(0, 0) && !tryToggleCardOffer(0, 1) && !tryToggleCardOffer(1, 0) && !tryToggleCardOffer(1, 1))
            {
                if (state.selectedSquare < 40 && (Board.getTileOwner(state.selectedSquare) == state.selectedPlayers[0] || Board.getTileOwner(state.selectedSquare) == state.selectedPlayers[1]))
                {
                    Board.setTradeOffered(state.selectedSquare, !Board.isTradeOffered(state.selectedSquare));
                    state.offerChanged = true;
                } else
                if (state.selectedSquare >= 40 && (Board.getTileOwner(state.selectedSquare % 40) == state.selectedPlayers[0] || Board.getTileOwner(state.selectedSquare % 40) == state.selectedPlayers[1]))
                {
                    Board.setTradeOffered(state.selectedSquare % 40, !Board.isTradeOffered(state.selectedSquare % 40));
                    state.offerChanged = true;
                } else
                if (state.selectedSquare % 40 == 0 && state.offerChanged)
                {
                    // The propose button first checks that something is on the table: any offered
                    // square, a non-zero cash amount or an offered card.
                    boolean flag = false;
                    for (int h = 0; h < 40; h++)
                        if (Board.isTradeOffered(h))
                            flag = true;

                    if (Board.getTradeCash() != 0)
                        flag = true;
                    if (Board.isTradeCardOffered(0) || Board.isTradeCardOffered(1))
                        flag = true;
                    if (!flag)
                    {
                        menuText(80);
                        menuText(170);
                        menuText(406);
                        menuText(9);
                    } else
                    {
                        // `offset` counts the entries added before the yes/no pair, so
                        // `selectIndex(offset - 1)` lands on the first of the pair: with one
                        // warning the entries are header, 164, blank, 168, blank, and the index is
                        // 5.
                        int offset = 4;
                        menuCommandWithOptions(157, -1, 2);
                        menuText(164);
                        menuText(406);
                        // Warning 168 refers to the other side's offered properties, warning 169
                        // to this side's.
                        if (Board.hasTradeOfferedMortgaged(state.tradeSide == 0 ? 1 : 0))
                        {
                            menuText(168);
                            offset++;
                        }
                        if (Board.hasTradeOfferedHouses(state.tradeSide))
                        {
                            menuText(169);
                            offset++;
                        }
                        if (offset != 4)
                        {
                            menuText(406);
                            offset++;
                        }
                        GameScreen.addYesNoItems(menu, 30);
                        menu.selectIndex(offset - 1);
                        state.tradePhase = 6;
                    }
                    state.dialogPending = true;
                } else
                if (state.selectedSquare % 40 == 0 && !state.offerChanged)
                {
                    int offset = 4;
                    menuCommandWithOptions(155, -1, 2);
                    menuText(165);
                    menuText(406);
                    if (Board.hasTradeOfferedMortgaged(state.tradeSide == 0 ? 1 : 0))
                    {
                        menuText(168);
                        offset++;
                    }
                    if (Board.hasTradeOfferedHouses(state.tradeSide))
                    {
                        menuText(169);
                        offset++;
                    }
                    if (offset != 4)
                    {
                        menuText(406);
                        offset++;
                    }
                    GameScreen.addYesNoItems(menu, 31);
                    menu.selectIndex(offset - 1);
                    state.dialogPending = true;
                    state.tradePhase = 6;
                } else
                if (state.selectedSquare % 40 == 10)
                {
                    // Square 10 first reverts unsaved changes; pressed again with nothing changed,
                    // it asks to cancel.
                    if (state.offerChanged)
                    {
                        Board.restoreTradeState();
                        state.offerChanged = false;
                    } else
                    {
                        menuCommandWithOptions(156, -1, 2);
                        menuText(166);
                        menuText(406);
                        GameScreen.addYesNoItems(menu, 32);
                        menu.selectIndex(3);
                        state.dialogPending = true;
                        state.tradePhase = 6;
                    }
                }
            }
            break;

        case 2:
            if (state.tradePhase == 2)
            {
                int osq = state.selectedSquare;
                moveCursor(0);
                // Up from the top card row returns to the cash phase and moves the selection to
                // square 30.
                if (state.selectedSquare == osq)
                {
                    state.tradePhase--;
                    state.selectedSquare = 30;
                }
            }
            break;

        case 3:
            if (state.tradePhase == 2)
                moveCursor(1);
            else
            if (state.tradePhase == 1)
            {
                state.tradePhase++;
                state.selectedSquare = 1;
            }
            break;

        case 4:
        case 19:
            if (state.tradePhase == 0 && action == 4)
            {
                // Cycles the partner backwards, skipping the first party and players out of the
                // game; this assumes at least one other eligible player, otherwise the loop does
                // not end.
                do
                {
                    state.selectedPlayers[1]--;
                    if (state.selectedPlayers[1] < 0)
                        state.selectedPlayers[1] = Board.getPlayerCount() - 1;
                } while (state.selectedPlayers[1] == state.selectedPlayers[0] || Board.getPlayer(state.selectedPlayers[1]).isOutOfGame());
                Board.setTradeSecondParty(state.selectedPlayers[1]);
                drawOwnership();
            } else
            if (state.tradePhase == 1)
            {
                // Positive amounts are compared with the first party's cash and negative ones with
                // the second party's; an amount equal to that full cash is kept even when it is
                // not a multiple of 100. For example, if 250 is stored as 150 after the step, the
                // remainder correction adds 50 to give 200.
                int ocash = Board.getTradeCash();
                Board.setTradeCash(ocash - 100);
                if (Board.getTradeCash() % 100 != 0 && Board.getTradeCash() != -Board.getPlayer(state.selectedPlayers[1]).getCash())
                {
                    Board.setTradeCash(Board.getTradeCash() + (100 - ocash % 100));
                }
                // Only a real change in amount counts as an edit.
                if (Board.getTradeCash() != ocash)
                    state.offerChanged = true;
            } else
            if (state.tradePhase == 2 && action == 4)
            {
                moveCursor(2);
            }
            break;

        case 5:
        case 20:
            if (state.tradePhase == 0 && action == 5)
            {
                do
                    state.selectedPlayers[1] = (state.selectedPlayers[1] + 1) % Board.getPlayerCount();
                while (state.selectedPlayers[1] == state.selectedPlayers[0] || Board.getPlayer(state.selectedPlayers[1]).isOutOfGame());
                Board.setTradeSecondParty(state.selectedPlayers[1]);
                drawOwnership();
            } else
            if (state.tradePhase == 1)
            {
                int ocash = Board.getTradeCash();
                Board.setTradeCash(ocash + 100);
                if (Board.getTradeCash() % 100 != 0 && Board.getTradeCash() != Board.getPlayer(state.selectedPlayers[0]).getCash())
                {
                    Board.setTradeCash(Board.getTradeCash() - (100 + ocash % 100));
                }
                if (Board.getTradeCash() != ocash)
                    state.offerChanged = true;
            } else
            if (state.tradePhase == 2 && action == 5)
            {
                moveCursor(3);
            }
            break;

        case 13:
            // Back steps one phase, but a trade that opened on side 1 cannot go back past phase 1;
            // at phase 0 with only two active players or a fixed partner there is no choice to
            // make, so it goes straight to the exit dialog.
            if (state.tradeSide == 0 && state.tradePhase > 0 || state.tradeSide == 1 && state.tradePhase > 1)
            {
                state.tradePhase--;
                state.selectedSquare = 30;
                if (state.tradePhase == 0)
                {
                    menuCommandWithOptions(406, -1, 2);
                    menuText(163);
                    menuText(9);
                    menu.layout();
                }
                if (state.tradePhase == 0 && (Board.countActivePlayers() == 2 || state.partnerFixed))
                    state.tradePhase = 4;
            } else
            {
                state.tradePhase = 4;
            }
            if (state.tradePhase == 4)
            {
                menuText(161);
                menuText(9);
                state.setLabels(254, -1);
                state.dialogPending = true;
            }
            break;

        default:
            break;
        }
        // Selections of 80 or more, and negative ones, leave the ticker unchanged.
        if (state.selectedSquare != prevSelection && state.selectedSquare >= 0 && state.selectedSquare < 80)
        {
            int sq = state.selectedSquare % 40;
            state.tickerText.clear();
            state.appendTickerText(sq + 263, 407);
            if (Board.getTileType(sq) > 0 && Board.getTileOwner(sq) >= 0)
            {
                state.appendTickerText(386, 410);
                state.appendTickerText(231 + Board.getPlayer(Board.getTileOwner(sq)).getToken(), 407);
            } else
            if (Board.getTileType(sq) > 0)
            {
                state.appendTickerText(387, 407);
            }
            state.valueText = formatMoney(Board.getTileValue(sq), true);
            state.appendTickerText(204, 410);
            state.appendText(state.valueText);
            state.startTicker(0);
        }
        if (state.tradePhase != prevPhase)
            state.resetInputCounters();
    }

    /**
     * Moves the inspection cursor around the board with the four direction keys, opens a square's
     * action menu on confirm, and returns to play on back. Each direction resolves to +1, -1 or a
     * jump to the opposite side depending on where the square sits, so the keys match screen
     * directions for the clockwise layout. After a move the board view pans to the square and the
     * ticker describes it.
     */
    public final void handleTileAction(int action)
    {
        int origTile = state.inspectedTile;
        int moveDir = -1;
        switch (action)
        {
        case 1:
        case 14:
            // The menu opens only for squares of type above 0; the active player's own squares get
            // build (groups only), mortgage, or unmortgage when they can pay and no auction is
            // running.
            if (origTile >= 0 && origTile < 40 && Board.getTileType(origTile) > 0)
            {
                menuText(51);
                menu.selectIndex(0);
                if (Board.getTileOwner(origTile) == state.activePlayer)
                {
                    if (Board.getTileType(origTile) >= 1 && Board.getTileType(origTile) <= 8)
                        menuCommand(52, 6);
                    if (!Board.isMortgaged(origTile))
                        menuCommand(53, 7);
                    else
                    if (Board.getPlayer(state.activePlayer).getCash() >= Board.getUnmortgageCost(origTile) && !Board.isAuctionActive())
                        menuCommand(54, 7);
                } else
                {
                    if (Board.getTileOwner(origTile) >= 0)
                    {
                        menuText(386);
                        menuText(243 + Board.getTileOwner(origTile));
                    } else
                    {
                        menuText(387);
                    }
                    menu.selectIndex(2);
                }
                menuCommand(55, 8);
                if (!Board.isAuctionActive())
                    menuCommand(50, 4);
                menuCommand(56, -2);
                state.popupPending = false;
                state.dialogPending = true;
            }
            break;

        case 2:
            // Up on the left column (10 to 19) is +1 because numbers rise upward there; on the
            // right column and square 0 it is -1, so 0 wraps to 39; on the bottom row it jumps
            // across, and on the top row nothing happens.
            if (origTile >= 10 && origTile < 20)
                moveDir = 0;
            else
            if (origTile <= 30 && origTile != 0)
            {
                if (origTile > 0 && origTile < 10)
                    moveDir = 2;
            } else
            {
                moveDir = 1;
            }
            break;

        case 3:
            if (origTile > 10 && origTile <= 20)
                moveDir = 1;
            else
            if (origTile >= 30)
                moveDir = 0;
            else
            if (origTile > 20 && origTile < 30)
                moveDir = 2;
            break;

        case 4:
            if (origTile >= 0 && origTile < 10)
                moveDir = 0;
            else
            if (origTile > 20 && origTile <= 30)
                moveDir = 1;
            else
            if (origTile > 30 && origTile < 40)
                moveDir = 2;
            break;

        case 5:
            if (origTile > 0 && origTile <= 10)
                moveDir = 1;
            else
            if (origTile >= 20 && origTile < 30)
                moveDir = 0;
            else
            if (origTile > 10 && origTile < 20)
                moveDir = 2;
            break;

        case 13:
            state.changeState(state.pendingPlayer == -1 ? 13 : 29);
            return;

        default:
            break;
        }
        if (moveDir != -1)
        {
            if (moveDir == 0)
            {
                state.inspectedTile++;
            } else
            if (moveDir == 1)
            {
                state.inspectedTile--;
            } else
            // jump to the square on the opposite side of the board
            if (state.inspectedTile < 10)
                state.inspectedTile = 30 - state.inspectedTile;
            else
            if (state.inspectedTile < 20)
                state.inspectedTile = 50 - state.inspectedTile;
            else
            if (state.inspectedTile < 30)
                state.inspectedTile = 30 - state.inspectedTile;
            else
            if (state.inspectedTile < 40)
                state.inspectedTile = (20 - state.inspectedTile) + 30;
            // -1 wraps to 39 and 40 wraps to 0.
            if (state.inspectedTile < 0)
                state.inspectedTile += 40;
            state.inspectedTile = state.inspectedTile % 40;
        }
        int newTile = state.inspectedTile;
        if (origTile != newTile)
        {
            // An inspected index outside 0 to 39 pans back to the active player's position
            // instead.
            if (newTile >= 0 && newTile < 40)
                state.boardView.moveToTile(newTile, 250);
            else
                state.boardView.moveToTile(Board.getPlayer(state.activePlayer).getPosition(), 250);
            if (newTile >= 0 && newTile < 40)
            {
                state.tickerText.clear();
                state.appendTickerText(newTile + 263, 407);
                if (Board.getTileType(newTile) > 0 && Board.getTileOwner(newTile) >= 0)
                {
                    state.appendTickerText(386, 410);
                    state.appendTickerText(231 + Board.getPlayer(Board.getTileOwner(newTile)).getToken(), 407);
                } else
                if (Board.getTileType(newTile) > 0)
                {
                    state.appendTickerText(387, 407);
                }
                state.symbolSprite.setAnimation(0);
                // The ticker sits just below the top row of squares.
                state.startTicker(state.boardRect.y + tiles[0].height + 1 + 2);
                if (Board.getTileType(state.inspectedTile) >= 0)
                    state.setLabels(254, 252);
                else
                    state.setLabels(254, -1);
            }
        }
    }

    /**
     * Handles keys on the build screen: 2 and 3 add or remove a house on the inspected square, 4
     * and 5 step to the previous or next square of the same type owned by the active player, and
     * confirm or back leave. Leaving with a non-zero pending amount first asks for confirmation
     * and shows the amount without its sign, with text 207 for a negative amount and 206
     * otherwise.
     */
    public final void handleBuildKey(int option)
    {
        switch (option)
        {
        case 1:
        case 14:
            if (Board.getPendingAmount() != 0)
            {
                int val = Board.getPendingAmount() < 0 ? -Board.getPendingAmount() : Board.getPendingAmount();
                state.valueText = formatMoney(val, true);
                state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(208), state.valueText);
                state.messageText = state.messageText.concat(MonopolyCanvas.getText(389));
                menuText(205);
                if (Board.getPendingAmount() < 0)
                    menuText(207);
                else
                    menuText(206);
                addText(state.messageText);
                menuText(406);
                GameScreen.addYesNoItems(menu, 64);
                menu.selectIndex(3);
                state.dialogPending = true;
                return;
            }
            // fall through

        case 13:
            // Leaving cancels the pending selection, switches to state 24 and feeds key 14 to it
            // straight away.
            Board.cancelSelection();
            state.changeState(24);
            state.onKeyPress(0, 14);
            break;

        case 2:
            Board.addHouse(state.inspectedTile);
            return;

        case 3:
            Board.removeHouse(state.inspectedTile);
            return;

        case 4:
            // The search repeats until it reaches a square the active player owns, which
            // terminates because the inspected square itself is owned.
            do
                state.inspectedTile = Board.findPrevOfType(Board.getTileType(state.inspectedTile), state.inspectedTile);
            while (Board.getTileOwner(state.inspectedTile) != state.activePlayer);
            return;

        case 5:
            do
                state.inspectedTile = Board.findNextOfType(Board.getTileType(state.inspectedTile), state.inspectedTile);
            while (Board.getTileOwner(state.inspectedTile) != state.activePlayer);
            return;

        default:
            break;
        }
    }

    /**
     * Runs the auction one step per call, as a state machine on `subSelection`: 1 picks the next
     * bidder or ends the auction, 2, 3 and 7 wait for a dialog to close, 4 shows the bid menu, 5
     * and 6 act on the chosen entry, and 8 returns to play. `pendingSquare` holds the last bidder
     * and `nextOwnedIndex` the last player prompted.
     */
    public final void updateAuctionView()
    {
        switch (state.subSelection)
        {
        case 0:
            if (!state.dialogPending)
            {
                state.subSelection = 1;
                return;
            }
            break;

        case 1:
        {
            // Advances to the next player whose bid is not negative, trying at most one full
            // round.
            for (int i = 0; i < Board.getPlayerCount(); i++)
            {
                state.pendingPlayer++;
                if (state.pendingPlayer >= Board.getPlayerCount())
                    state.pendingPlayer = 0;
                if (Board.getAuctionBidOf(state.pendingPlayer) >= 0)
                    break;
            }

            int count = 0;
            // In mode 2 only players whose bid is not -1 are counted as still in; other modes
            // count every player and forget the last bidder, and in mode 1 a winner other than -1
            // or -3 ends the auction.
            if (Board.getAuctionMode() == 2)
            {
                for (int i = 0; i < Board.getPlayerCount(); i++)
                    if (Board.getAuctionBidOf(i) != -1)
                        count++;

            } else
            {
                state.pendingSquare = -1;
                count = Board.getPlayerCount();
            }
            if (Board.getAuctionMode() == 1 && Board.getAuctionWinner() != -1 && Board.getAuctionWinner() != -3)
                count = 0;
            // Bidding continues while someone is in and the turn has not come back to the last
            // bidder; for example, in mode 2 with two of three players passed, the count is 1 and
            // the remaining player is also the last bidder, so the auction ends.
            if (count >= 1 && state.pendingSquare != state.pendingPlayer)
            {
                if (!Board.getPlayer(state.pendingPlayer).isHuman())
                {
                    menuText(174);
                    menuText(243 + state.pendingPlayer);
                    int score;
                    // A computer's decision of 15 means it passes; any other result records it as
                    // the last bidder, and 13 adds text 189.
                    if ((score = Board.getPlayer(state.pendingPlayer).decideBid()) != 15)
                    {
                        if (Board.getAuctionMode() == 1)
                        {
                            menuText(187);
                        } else
                        {
                            state.valueText = formatMoney(Board.getAuctionBidOf(state.pendingPlayer), true);
                            state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(187), state.valueText);
                            addText(state.messageText);
                        }
                        if (score == 13)
                            menuText(189);
                        state.pendingSquare = state.pendingPlayer;
                    } else
                    {
                        menuText(188);
                    }
                    menuText(9);
                    menu.layout();
                    state.dialogPending = true;
                    state.subSelection = 2;
                    return;
                }
                // A human is prompted only when the turn has moved to a new player since the last
                // prompt.
                if (state.pendingPlayer != state.nextOwnedIndex)
                {
                    showTurnPrompt(state.pendingPlayer);
                    menu.layout();
                    state.dialogPending = true;
                    state.nextOwnedIndex = state.pendingPlayer;
                    state.subSelection = 3;
                    return;
                }
                state.subSelection = 4;
                return;
            }
            menuText(174);
            if (Board.getAuctionWinner() >= 0)
            {
                menuText(243 + Board.getAuctionWinner());
                menuText(183);
                menuText(263 + Board.getAuctionTile());
                state.valueText = formatMoney(Board.getAuctionBid(), true);
                state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(184), state.valueText);
                addText(state.messageText);
            } else
            {
                menuText(186);
                menuText(406);
                state.messageText = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(239), MonopolyCanvas.getText(185));
                addText(state.messageText);
                menuText(263 + Board.getAuctionTile());
            }
            menuText(406);
            menuText(9);
            menu.layout();
            state.dialogPending = true;
            // Closing ends the auction in `Board` before waiting for the result dialog.
            Board.finishAuction();
            state.subSelection = 8;
            return;
        }

        case 2:
            if (!state.dialogPending)
            {
                state.subSelection = 1;
                return;
            }
            break;

        case 3:
            if (!state.dialogPending)
            {
                state.subSelection = 4;
                return;
            }
            break;

        case 4:
            menuCommandWithOptions(174, -1, 2);
            // The bid command (value 10) appears only when the player has more cash than the
            // current bid.
            if (Board.getPlayer(state.pendingPlayer).getCash() > Board.getAuctionBid())
                menuCommand(175, 10);
            menuCommand(177, 12);
            menuCommand(178, 8);
            menuCommand(51, 5);
            menu.layout();
            menu.selectIndex(0);
            state.closing = false;
            state.setLabels(256, 252);
            state.subSelection = 5;
            return;

        case 5:
            if (state.closing)
            {
                state.closing = false;
                if (menu.getSelectedValue() == 11)
                {
                    state.subSelection = 1;
                    return;
                }
                if (menu.getSelectedValue() == 12)
                {
                    // Value 12 withdraws the player by setting their bid to -1, which the next
                    // round skips.
                    Board.setAuctionBid(state.pendingPlayer, -1);
                    state.subSelection = 1;
                    return;
                }
                if (menu.getSelectedValue() == 8)
                {
                    menuText(55);
                    drawPropertyCard(Board.getAuctionTile(), false);
                    state.addMenuItem(9);
                    menu.layout();
                    menu.fitToScreen();
                    state.dialogPending = true;
                    state.playSound(10);
                    state.setLabels(254, -1);
                    state.subSelection = 7;
                    return;
                }
                if (menu.getSelectedValue() == 5)
                {
                    state.changeState(24);
                    return;
                }
                // Any other value (the bid command) opens the amount menu; mode 1 offers only text
                // 181, other modes also add a one-more command with value -1.
                menuCommandWithOptions(406, -1, 2);
                if (Board.getAuctionMode() == 1)
                {
                    menuText(181);
                } else
                {
                    menuText(180);
                    menuCommand(182, -1);
                }
                menuCommandWithOptions(406, 0, 513);
                menuCommand(56, -2);
                menu.layout();
                menu.selectIndex(1);
                state.setLabels(254, 253);
                state.subSelection = 6;
                return;
            }
            break;

        case 6:
            if (state.closing)
            {
                state.closing = false;
                if (menu.getSelectedValue() == -1)
                {
                    // A one-more bid that the player cannot afford falls through to the range
                    // check below, fails it, and shows the error dialog.
                    if (Board.getAuctionBid() + 1 <= Board.getPlayer(state.pendingPlayer).getCash())
                    {
                        Board.setAuctionBid(state.pendingPlayer, Board.getAuctionBid() + 1);
                        state.pendingSquare = state.pendingPlayer;
                        state.subSelection = 1;
                        return;
                    }
                } else
                if (menu.getSelectedValue() == -2)
                {
                    state.subSelection = 4;
                    return;
                }
                // A typed amount must be above the current bid and no more than the player's cash.
                if (menu.getSelectedValue() > Board.getAuctionBid() && menu.getSelectedValue() <= Board.getPlayer(state.pendingPlayer).getCash())
                {
                    Board.setAuctionBid(state.pendingPlayer, menu.getSelectedValue());
                    state.pendingSquare = state.pendingPlayer;
                    state.subSelection = 1;
                    return;
                }
                menuText(190);
                menuText(191);
                menuText(406);
                menuText(9);
                menu.layout();
                state.dialogPending = true;
                state.subSelection = 7;
                return;
            }
            break;

        case 7:
            if (!state.dialogPending)
            {
                state.subSelection = 4;
                return;
            }
            break;

        case 8:
            if (!state.dialogPending)
            {
                // Clears the bidder, then continues to state 37 if the current player is out of
                // the game, otherwise to state 13.
                state.pendingPlayer = -1;
                if (Board.getCurrentPlayer().isOutOfGame())
                {
                    state.changeState(37);
                    return;
                }
                state.changeState(13);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Adds text `text` as a command returning `action`, with flags 1.
     */
    private void menuCommand(int text, int action)
    {
        menu.addText(text, action, 1);
    }

    private void menuText(int text)
    {
        menu.addTextById(text);
    }

    private void addText(MutableString str)
    {
        menu.addString(str);
    }

    private void menuCommandWithOptions(int text, int action, int flags)
    {
        menu.addText(text, action, flags);
    }

    /**
     * Wrapped text carries action -1; the second argument is passed on as flags.
     */
    private void addWrappedText(MutableString str, int offset)
    {
        menu.addWrappedText(str, -1, offset);
    }


    /**
     * Reused by the drawing and cursor methods in place of new rectangles; its contents are only
     * valid within one call.
     */
    private Rect scratchRect;
    private GameScreen state;
    /**
     * Static and replaced by each constructor; passed to `start2` on the setup screen.
     */
    private static MonopolyCanvas resources;
    private int screenWidth;
    private int screenHeight;
    private Rect tiles[];
    private CommandMenu menu;
    /**
     * Created lazily on the first confirm on setup screen 3 and shared by all instances
     * afterwards.
     */
    private static ActivationManager dialog;

    static 
    {
        new MutableString();
    }
}
