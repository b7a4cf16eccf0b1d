/*
 * Lays out a square ring of 40 tiles on a diamond-shaped board and paints the background, tiles,
 * houses and player tokens around a moving camera. load() must run first: it loads sprites and
 * images, derives tile fractions from the sizes of the corner and regular tile sprites, and
 * precomputes tileX/tileY and four outline points. loadTokens() creates one token sprite per
 * player. Each frame, update() advances the camera ease and the idle token animation, then
 * drawBoard() centres the camera and paints in layers, interleaving three token passes with the
 * house loop so later items paint over earlier ones. Token tiles, blends and animations are chosen
 * on every draw from GameScreen state codes and timers.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Image;

public final class BoardRenderer {
    /**
     * Screen whose state, subState, stateTimer and easeValue decide every token position and
     * animation chosen here.
     */
    private GameScreen state;
    /**
     * One token sprite per player index; slots at or beyond the player count stay null, and
     * tokenAnimDuration reports 0 for them.
     */
    private Sprite[] tokens = new Sprite[4];
    private Sprite tiles;
    /**
     * Sprite painted for indices 0, 10, 20 and 30; its size sets tileWidth and tileHeight.
     */
    private Sprite corners;
    private Sprite overlays;
    private Image centerImage;
    private Image topImage;
    private Image bottomImage;
    private Image background;
    /**
     * Top-left board-space offset of each tile, filled by load(); tile 0 sits at the origin.
     */
    private int[] tileX = new int[40];
    private int[] tileY = new int[40];
    private int startX;
    private int startY;
    /**
     * Current camera centre in board space; drawBoard translates so this point lands at the canvas
     * centre.
     */
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    /**
     * Total length of the current camera move in ms; moveRemaining counts down to 0, where the
     * camera rests on the target.
     */
    private int moveDuration;
    private int moveRemaining;
    /**
     * Corner sprite size and its fractions, computed once in load() with integer division.
     */
    private int tileWidth;
    private int tileHeight;
    private int halfTileWidth;
    private int halfTileHeight;
    private int thirdTileWidth;
    private int thirdTileHeight;
    private int twoThirdsTileWidth;
    private int twoThirdsTileHeight;
    private int sixthTileWidth;
    private int sixthTileHeight;
    private int fiveSixthsTileWidth;
    private int fiveSixthsTileHeight;
    /**
     * Regular tile sprite size and its fractions, used for every index other than the four
     * corners.
     */
    private int markerWidth;
    private int markerHeight;
    private int markerHalfWidth;
    private int markerHalfHeight;
    private int markerThirdWidth;
    private int markerThirdHeight;
    private int markerTwoThirdsWidth;
    private int markerTwoThirdsHeight;
    private int markerSixthWidth;
    private int markerSixthHeight;
    private int markerFiveSixthsWidth;
    private int markerFiveSixthsHeight;
    /**
     * Scratch keys for ordering tokens, rewritten on each drawBoard call and set to 16 once
     * consumed.
     */
    private int[] sortKeys = new int[4];
    /**
     * Player indices in ascending key order; drawTokens walks it backwards in pass 0 and forwards
     * in the other passes.
     */
    private int[] turnOrder = new int[4];
    /**
     * Four outline points: bottom centre of tile 0, left middle of tile 10, top centre of tile 20
     * and right middle of tile 30.
     */
    private int[][] boundaryPoints = new int[4][2];
    /**
     * Set during drawBoard from the boolean each tile or corner paint call returns; tokens and
     * houses on a false tile are skipped.
     */
    private boolean[] tileVisible = new boolean[40];
    /**
     * Milliseconds until update() next toggles the idle animation; also sets the time of animation
     * 4 on guestIndex's token.
     */
    private int cooldown;
    /**
     * Player whose token plays idle animation 4, or -1 during the pause between plays.
     */
    private int guestIndex;

    /**
     * X offset of a tile relative to tile 0. step is a third of the regular width, rounded up when
     * not divisible by 3, and span adds the corner's size difference. With markerWidth 30 and
     * tileWidth 45, step is 10 and span is -5, so tile 5 gives -50, tile 10 gives -115, tile 20
     * gives 0, tile 25 gives 65 and tile 30 gives 115.
     */
    private int computeXOffset(int index) {
        int step = this.markerThirdWidth;
        if (this.markerWidth % 3 != 0) {
            ++step;
        }
        int span = this.markerWidth + step - this.tileWidth;
        if (index == 0) {
            return 0;
        }
        if (index < 10) {
            return -step * index;
        }
        if (index == 10) {
            return -step * (index + 1) + span;
        }
        if (index < 20) {
            return -step * (20 - index);
        }
        if (index == 20) {
            return 0;
        }
        // Tiles 21 through 30 share one formula, so the right corner needs no extra term.
        if (index < 30) {
            return step * (index - 20 - 1) - span + (step << 1);
        }
        if (index == 30) {
            return step * (index - 20 - 1) - span + (step << 1);
        }
        return step * (40 - index - 1) - span + (step << 1);
    }

    /**
     * Y offset relative to tile 0; bump is 1, or 2 when markerHeight is not divisible by 3. With
     * markerHeight 15 and tileHeight 22, step is 5, bump is 1 and span is -2, so tiles 10 and 30
     * give -57, tiles 15 and 25 give -79, and tile 20 gives -111, the top of the diamond.
     */
    private int computeYOffset(int index) {
        int step = this.markerThirdHeight;
        int bump = 0;
        if (this.markerHeight % 3 != 0) {
            ++step;
            ++bump;
        }
        ++bump;
        int span = this.markerHeight + step - this.tileHeight;
        if (index == 0) {
            return 0;
        }
        if (index < 10) {
            return -step * index;
        }
        if (index == 10) {
            return -step * (index + 1) + span;
        }
        if (index < 20) {
            return -step * (index + 1) + bump;
        }
        if (index == 20) {
            return -step * (index + 2) + span + bump;
        }
        if (index < 30) {
            return -step * (40 - index + 1) + bump;
        }
        if (index == 30) {
            return -step * (40 - index + 1) + span;
        }
        return -step * (40 - index);
    }

    /**
     * Screen X of token slot on tile index. Slots are spread evenly between from and to,
     * divided by the player count. Slot values above the player count, as used for finished
     * players, land past the normal range.
     */
    private int interpolatedX(int slot, int index) {
        // A slot is centred within its share of the from–to span. Example: for tile 5 with
        // markerWidth 30 and 3 players, from is base+20 and the share is -5, so slots 0, 1 and 2
        // land at base+17, base+12 and base+7.
        int base = this.tileX[index];
        int from;
        int to;
        // Corners 0 and 20 collapse the range to one midpoint, so every token on them shares an X
        // value.
        if (index == 0) {
            to = from = base + this.halfTileWidth;
        } else if (index < 10) {
            to = base + this.markerSixthWidth;
            from = base + this.markerTwoThirdsWidth;
        } else if (index == 10) {
            to = base + this.sixthTileWidth;
            from = base + this.twoThirdsTileWidth;
        } else if (index < 20) {
            to = base + this.markerSixthWidth;
            from = base + this.markerTwoThirdsWidth;
        } else if (index == 20) {
            to = from = base + this.halfTileWidth;
        } else if (index < 30 || index != 30) {
            to = base + this.markerFiveSixthsWidth;
            from = base + this.markerThirdWidth;
        } else {
            to = base + this.fiveSixthsTileWidth;
            from = base + this.thirdTileWidth;
        }
        return from + slot * (to - from) / Board.getPlayerCount() + ((to - from) / Board.getPlayerCount() >> 1);
    }

    private int interpolatedY(int slot, int index) {
        // Uses the same slot scheme as interpolatedX, but here corners 10 and 30 collapse to a
        // single Y, so tokens there spread along X only.
        int base = this.tileY[index];
        int to;
        int from;
        if (index == 0) {
            to = base + this.fiveSixthsTileHeight;
            from = base + this.thirdTileHeight;
        } else if (index < 10) {
            to = base + this.markerFiveSixthsHeight;
            from = base + this.markerThirdHeight;
        } else if (index == 10) {
            to = from = base + this.halfTileHeight;
        } else if (index < 20) {
            to = base + this.markerSixthHeight;
            from = base + this.markerTwoThirdsHeight;
        } else if (index == 20) {
            to = base + this.sixthTileHeight;
            from = base + this.twoThirdsTileHeight;
        } else if (index < 30) {
            to = base + this.markerSixthHeight;
            from = base + this.markerTwoThirdsHeight;
        } else if (index == 30) {
            to = from = base + this.halfTileHeight;
        } else {
            to = base + this.markerFiveSixthsHeight;
            from = base + this.markerThirdHeight;
        }
        return from + slot * (to - from) / Board.getPlayerCount() + ((to - from) / Board.getPlayerCount() >> 1);
    }

    private void drawTokens(GfxContext gfx, int pass) {
        // In pass 1, when state 39/subState 13 is under 4000 ms, or the current player isInJail
        // (except during 39/13 with jail state 0), overlay frames 72 and 73 are painted at tile 10
        // beneath the tokens. After 3000 ms they slide up one canvas height per second, so at 3500
        // ms they sit half a canvas higher.
        if (pass == 1 && (this.state.getState() == 39 && this.state.subState == 13 && this.state.stateTimer < 4000 || Board.getCurrentPlayer().isInJail() && (Board.getCurrentPlayer().getJailState() > 0 || this.state.getState() != 39 || this.state.subState != 13))) {
            int x = this.tileX[10];
            int y = this.tileY[10];
            if (this.state.stateTimer > 3000) {
                y -= (this.state.stateTimer - 3000) * GameScreen.getCanvasHeight() / 1000;
            }
            this.overlays.paintAt(72, gfx, x, y);
            this.overlays.paintAt(73, gfx, x, y);
        }
        for (int slot = 0; slot < Board.getPlayerCount(); ++slot) {
            int who;
            if (pass == 0) {
                who = this.turnOrder[Board.getPlayerCount() - slot - 1];
            } else {
                who = this.turnOrder[slot];
            }
            int rangeEnd = 0;
            int rangeStart = 0;
            int partial = 0;
            boolean wrapped = false;
            int tile;
            // During state 39/subState 3, the current token waits on animPositions[1] for the
            // lead-in, then steps down one tile every frames ms until it reaches animPositions[0].
            // Example: frames 200, lead-in 300, positions 5 and 8 give rangeEnd 900; at 550 ms the
            // tile is 6 and partial is 75, drawn three quarters of the way toward 7.
            if (who == Board.getCurrentIndex() && this.state.getSubState() == 3 && this.state.getState() == 39) {
                int frames = this.tokenAnimDuration(who, 2);
                // A step on the moving token lasts frames ms, after an initial tokenAnimDuration(who, 3)
                // lead-in. rangeEnd is when the last step finishes.
                rangeEnd = this.tokenAnimDuration(who, 3) + frames * (this.state.animPositions[1] - this.state.animPositions[0]);
                rangeStart = this.tokenAnimDuration(who, 3);
                if (this.state.stateTimer > rangeStart && this.state.stateTimer < rangeEnd) {
                    tile = this.state.animPositions[1] - (this.state.stateTimer - rangeStart) / frames;
                    --tile;
                    partial = (frames - (this.state.stateTimer - rangeStart) % frames) * 100 / frames;
                    // Between 30 and 31 the tile is raised to 31 so the pass filter draws it in
                    // pass 2 rather than with the tile-30 tokens.
                    if (tile == 30 && partial != 0) {
                        wrapped = true;
                        ++tile;
                    }
                } else {
                    tile = this.state.stateTimer > rangeStart ? this.state.animPositions[0] : this.state.animPositions[1];
                }
                if (tile == this.state.animPositions[1]) {
                    partial = 0;
                }
                // Positions may run past 39; 43, for example, wraps to 3.
                if (tile >= 40) {
                    tile -= 40;
                }
            } else if (this.state.getState() == 16 && who == Board.getCurrentIndex()) {
                tile = this.state.animPositions[0];
            } else if (who == Board.getCurrentIndex() && this.state.getState() == 39 && this.state.subState == 13 && this.state.stateTimer > 4500) {
                tile = Board.getPlayer(who).getPreviousPosition();
            } else if (who == Board.getCurrentIndex() && Board.getCurrentPlayer().isInJail() && (this.state.getState() == 22 || this.state.getState() == 16)) {
                tile = Board.getPlayer(who).getPreviousPosition();
            } else if (who == Board.getCurrentIndex() && Board.getCurrentPlayer().isInJail() && this.state.getState() == 39 && this.state.subState == 11) {
                tile = Board.getPlayer(who).getPreviousPosition();
            } else {
                tile = Board.getPlayer(who).getPosition();
            }
            // Pass 0 covers tiles 11-29, pass 1 tiles 10 and 30, pass 2 tiles below 10 and above 30.
            if (this.tileVisible[tile] && (pass != 0 || tile > 10 && tile < 30) && (pass != 1 || tile == 10 || tile == 30) && (pass != 2 || tile < 10 || tile > 30)) {
                // The raise to 31 was only for the pass test; restoring 30 makes the token blend
                // from 30 toward 31.
                if (wrapped) {
                    --tile;
                }
                int baseX = this.interpolatedX(who, tile);
                int baseY = this.interpolatedY(who, tile);
                int nextX = baseX;
                int nextY = baseY;
                // Out-of-game tokens, and the current token in 39/subState 14, blend toward slot
                // who+count+1, which lies past the tile's normal slot range. They stay fully there
                // through animation 6, then partial falls from 100 to 0 over animation 5; with
                // durations 400 and 600, a timer of 700 gives partial 50.
                if (Board.getPlayer(who).isOutOfGame() || who == Board.getCurrentIndex() && this.state.getSubState() == 14 && this.state.getState() == 39) {
                    if (Board.getPlayer(who).isOutOfGame() || this.state.stateTimer < this.tokenAnimDuration(who, 6)) {
                        partial = 100;
                    } else if (this.state.stateTimer < this.tokenAnimDuration(who, 6) + this.tokenAnimDuration(who, 5)) {
                        partial = 100 * (this.tokenAnimDuration(who, 5) - this.state.stateTimer + this.tokenAnimDuration(who, 6)) / this.tokenAnimDuration(who, 5);
                    }
                    nextX = this.interpolatedX(who + Board.getPlayerCount() + 1, tile);
                    nextY = this.interpolatedY(who + Board.getPlayerCount() + 1, tile);
                } else if (partial != 0) {
                    // Otherwise a nonzero partial blends toward the next tile, wrapping 39 to 0.
                    nextX = this.interpolatedX(who, (tile + 1) % 40);
                    nextY = this.interpolatedY(who, (tile + 1) % 40);
                }
                // Percent blend: partial 0 keeps the base point and 100 reaches the next point.
                int blendX = (baseX * (100 - partial) + nextX * partial) / 100;
                int blendY = (baseY * (100 - partial) + nextY * partial) / 100;
                // Token flies from jail back up to its previous tile.
                if (who == Board.getCurrentIndex() && this.state.getState() == 39 && this.state.subState == 13 && this.state.stateTimer > 4000 && this.state.stateTimer < 6000) {
                    // Elapsed counts from 4000 ms. In the first 500 ms and after 1500 ms the
                    // position eases between tile 10 and the previous tile; in between, the token
                    // holds at the previous tile's X and half a canvas above its Y.
                    int elapsed = this.state.stateTimer - 3000 - 1000;
                    blendX = this.interpolatedX(who, Board.getCurrentPlayer().getPreviousPosition());
                    int prevY = this.interpolatedY(who, Board.getCurrentPlayer().getPreviousPosition());
                    int tenX = this.interpolatedX(who, 10);
                    int tenY = this.interpolatedY(who, 10);
                    if (elapsed < 500) {
                        blendX = this.state.easeValue(tenX, blendX, elapsed, 11000, 0);
                        blendY = this.state.easeValue(tenY, prevY, elapsed, 11000, 0) - this.state.easeValue(GameScreen.getCanvasHeight() >> 1, 0, 500 - elapsed, 500, 0);
                    } else if (elapsed > 1500) {
                        blendX = this.state.easeValue(tenX, blendX, elapsed + 9000, 11000, 0);
                        // The time argument, 2000 - elapsed, counts down from 500 to 0 over the
                        // final 500 ms.
                        blendY = this.state.easeValue(tenY, prevY, elapsed + 9000, 11000, 0) - this.state.easeValue(0, GameScreen.getCanvasHeight() >> 1, 500 - elapsed + 500 + 1000, 500, 0);
                    } else {
                        blendY = prevY - (GameScreen.getCanvasHeight() >> 1);
                    }
                }
                // Animation 0 is the default. During the walk, animation 3 covers the lead-in, 2
                // loops while stepping and 1 plays after rangeEnd, each timed as duration minus
                // the time spent in that phase. Otherwise the guest token plays 4, timed by the
                // cooldown.
                this.tokens[who].setAnimation(0);
                if (who == Board.getCurrentIndex() && this.state.getSubState() == 3 && this.state.getState() == 39 && this.state.stateTimer > rangeEnd) {
                    this.tokens[who].setAnimation(1);
                    this.tokens[who].setTime(this.tokens[who].getDuration() - this.state.stateTimer + rangeEnd);
                } else if (who == Board.getCurrentIndex() && this.state.getSubState() == 3 && this.state.getState() == 39 && this.state.stateTimer > rangeStart) {
                    this.tokens[who].setAnimation(2);
                    this.tokens[who].setTime(this.tokens[who].getDuration() - (this.state.stateTimer - rangeStart) % this.tokens[who].getDuration());
                } else if (who == Board.getCurrentIndex() && this.state.getSubState() == 3 && this.state.getState() == 39) {
                    this.tokens[who].setAnimation(3);
                    this.tokens[who].setTime(this.tokens[who].getDuration() - this.state.stateTimer);
                } else if (who == this.guestIndex) {
                    this.tokens[who].setAnimation(4);
                    this.tokens[who].setTime(this.tokens[who].getDuration() - this.cooldown);
                }
                // In 39/subState 14 the token plays animations 6, then 5, then 1. The tile is
                // shifted by 30 mod 40 only for the facing choice below (15 is treated as 5, 5 as
                // 35); the position is already computed.
                if (who == Board.getCurrentIndex() && this.state.getSubState() == 14 && this.state.getState() == 39) {
                    if (this.state.stateTimer > this.tokenAnimDuration(who, 6) + this.tokenAnimDuration(who, 5)) {
                        this.tokens[who].setAnimation(1);
                        this.tokens[who].setTime(this.tokens[who].getDuration() - this.state.stateTimer + this.tokenAnimDuration(who, 6) + this.tokenAnimDuration(who, 5));
                    } else if (this.state.stateTimer > this.tokenAnimDuration(who, 6)) {
                        this.tokens[who].setAnimation(5);
                        this.tokens[who].setTime(this.tokens[who].getDuration() - this.state.stateTimer + this.tokenAnimDuration(who, 6));
                    } else {
                        this.tokens[who].setAnimation(6);
                        this.tokens[who].setTime(this.tokens[who].getDuration() - this.state.stateTimer);
                    }
                    tile = (tile + 30) % 40;
                } else if (Board.getPlayer(who).isOutOfGame()) {
                    this.tokens[who].setAnimation(6);
                    this.tokens[who].setTime(this.tokens[who].getDuration());
                    tile = (tile + 30) % 40;
                }
                // Four facings result: tiles 0-9 are plain, 10-19 flipped, 20-29 use animation +7
                // and flipped, 30-39 use +7 and plain. The time is read before the switch and
                // restored after it, so the frame position carries over.
                if (tile >= 20) {
                    int time = this.tokens[who].getTime();
                    this.tokens[who].setAnimation(this.tokens[who].getAnimIndex() + 7);
                    this.tokens[who].setTime(time);
                }
                if (tile >= 10 && tile < 30) {
                    // Tokens on sides 10-29 are painted mirrored (FLIP_X).
                    this.tokens[who].paintWithFlags(gfx, blendX - (this.tokens[who].getWidth() >> 1), blendY - (this.tokens[who].getHeight() >> 1), Sprite.FLIP_X);
                } else {
                    // Tokens are drawn centred on the blended point.
                    this.tokens[who].paint(gfx, blendX - (this.tokens[who].getWidth() >> 1), blendY - (this.tokens[who].getHeight() >> 1));
                }
            }
        }
        // Frames 74 and 75 are painted after the pass-1 tokens under the same condition and slide,
        // so tokens on tile 10 sit between the two overlay layers.
        if (pass == 1 && (this.state.getState() == 39 && this.state.subState == 13 && this.state.stateTimer < 4000 || Board.getCurrentPlayer().isInJail() && (Board.getCurrentPlayer().getJailState() > 0 || this.state.getState() != 39 || this.state.subState != 13))) {
            int x = this.computeXOffset(10);
            int y = this.computeYOffset(10);
            if (this.state.stateTimer > 3000) {
                y -= (this.state.stateTimer - 3000) * GameScreen.getCanvasHeight() / 1000;
            }
            this.overlays.setAnimation(74);
            this.overlays.paint(gfx, x, y);
            this.overlays.setAnimation(75);
            this.overlays.paint(gfx, x, y);
        }
    }

    /**
     * Only the screen is kept; no sprite exists until load() and loadTokens() run.
     */
    public BoardRenderer(GameScreen state, Board board) {
        this.state = state;
    }

    public final void load() {
        // Asks for a collection before the large sprite and image loads.
        System.gc();
        this.tiles = MediaManager.createSprite(2048, -1, 2049, false);
        this.corners = MediaManager.createSprite(2050, -1, 2051, false);
        this.overlays = MediaManager.createSprite(2052, -1, 2053, false);
        this.centerImage = MediaManager.loadImage(1792, false);
        this.topImage = MediaManager.loadImage(1793, false);
        this.bottomImage = MediaManager.loadImage(1794, false);
        this.background = MediaManager.loadImage(1795, false);
        // The sizes read below are taken with corners on animation 0 and tiles on animation 1.
        this.corners.setAnimation(0);
        this.tiles.setAnimation(1);
        this.tileWidth = this.corners.getWidth();
        this.tileHeight = this.corners.getHeight();
        this.halfTileWidth = this.tileWidth >> 1;
        this.halfTileHeight = this.tileHeight >> 1;
        this.thirdTileWidth = this.tileWidth / 3;
        this.thirdTileHeight = this.tileHeight / 3;
        this.twoThirdsTileWidth = (this.tileWidth << 1) / 3;
        this.twoThirdsTileHeight = (this.tileHeight << 1) / 3;
        this.sixthTileWidth = this.tileWidth / 6;
        this.sixthTileHeight = this.tileHeight / 6;
        this.fiveSixthsTileWidth = this.tileWidth * 5 / 6;
        this.fiveSixthsTileHeight = this.tileHeight * 5 / 6;
        this.markerWidth = this.tiles.getWidth();
        this.markerHeight = this.tiles.getHeight();
        this.markerHalfWidth = this.markerWidth >> 1;
        this.markerHalfHeight = this.markerHeight >> 1;
        this.markerThirdWidth = this.markerWidth / 3;
        this.markerThirdHeight = this.markerHeight / 3;
        this.markerTwoThirdsWidth = (this.markerWidth << 1) / 3;
        this.markerTwoThirdsHeight = (this.markerHeight << 1) / 3;
        this.markerSixthWidth = this.markerWidth / 6;
        this.markerSixthHeight = this.markerHeight / 6;
        this.markerFiveSixthsWidth = this.markerWidth * 5 / 6;
        this.markerFiveSixthsHeight = this.markerHeight * 5 / 6;
        // Must follow the fraction setup, since both offset methods read the marker and tile
        // sizes.
        for (int i = 0; i < 40; ++i) {
            this.tileX[i] = this.computeXOffset(i);
            this.tileY[i] = this.computeYOffset(i);
        }
        // These points outline the board for withinRightBound and withinLeftBound.
        this.boundaryPoints[0][0] = this.tileX[0] + (this.tileWidth >> 1);
        this.boundaryPoints[0][1] = this.tileY[0] + this.tileHeight;
        this.boundaryPoints[1][0] = this.tileX[10];
        this.boundaryPoints[1][1] = this.tileY[10] + (this.tileHeight >> 1);
        this.boundaryPoints[2][0] = this.tileX[20] + (this.tileWidth >> 1);
        this.boundaryPoints[2][1] = this.tileY[20];
        this.boundaryPoints[3][0] = this.tileX[30] + this.tileWidth;
        this.boundaryPoints[3][1] = this.tileY[30] + (this.tileHeight >> 1);
    }

    /**
     * Drops every sprite and image; load() and loadTokens() must run again before the next draw.
     */
    public final void release() {
        for (int i = 0; i < 4; ++i) {
            if (this.tokens[i] == null) continue;
            this.tokens[i].release();
            this.tokens[i] = null;
        }
        this.background = null;
        this.bottomImage = null;
        this.topImage = null;
        this.centerImage = null;
        this.overlays = null;
        this.corners = null;
        this.tiles = null;
    }

    public final void update(int elapsed) {
        // The eased progress runs ahead of linear time. With moveDuration 1000 and 500 ms done,
        // progress is 1000*500*3 / ((500+500)*2) = 750; it reaches 1000 when the move ends and is
        // 0 at the start.
        if (this.moveRemaining > 0) {
            this.moveRemaining -= elapsed;
            if (this.moveRemaining < 0) {
                this.moveRemaining = 0;
            }
            int progress = this.moveDuration * (this.moveDuration - this.moveRemaining) * 3 / (this.moveDuration - this.moveRemaining + (this.moveDuration >> 1) << 1);
            this.cameraX = this.state.easeValue(this.startX, this.targetX, progress, this.moveDuration, 0);
            this.cameraY = this.state.easeValue(this.startY, this.targetY, progress, this.moveDuration, 0);
        } else {
            // With no move left, the camera sits exactly on the target.
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
        }
        // Alternates between idle turns and pauses. When the cooldown expires with no guest, a
        // random player other than the current one plays animation 4 for its full length;
        // otherwise the guest is cleared for 2000 plus randomInt(2000) ms.
        this.cooldown -= elapsed;
        if (this.cooldown < 0) {
            if (this.guestIndex == -1) {
                this.guestIndex = MediaManager.randomInt(Board.getPlayerCount());
                if (this.guestIndex == Board.getCurrentIndex()) {
                    this.guestIndex = (this.guestIndex + 1) % Board.getPlayerCount();
                }
                this.cooldown = this.tokenAnimDuration(this.guestIndex, 4);
            } else {
                this.guestIndex = -1;
                this.cooldown = MediaManager.randomInt(2000) + 2000;
            }
        }
    }

    /**
     * Releases every existing token, then builds one sprite per current player, with resource ids
     * chosen by token number; token 2, for example, gives 4096 and 4097. It must be called again
     * whenever the players or their tokens change.
     */
    public final void loadTokens() {
        int i;
        for (i = 0; i < 4; ++i) {
            if (this.tokens[i] == null) continue;
            this.tokens[i].release();
            this.tokens[i] = null;
        }
        System.gc();
        i = 0;
        while (i < Board.getPlayerCount()) {
            this.tokens[i] = MediaManager.createSprite(3584 + (Board.getPlayer(i).getToken() << 8), -1, 3585 + (Board.getPlayer(i).getToken() << 8), false);
            ++i;
        }
    }

    /**
     * Returns 0 for a player with no sprite, which collapses every timing window built from it.
     */
    public final int tokenAnimDuration(int player, int animation) {
        if (this.tokens[player] == null) {
            return 0;
        }
        return this.tokens[player].animationDuration(animation);
    }

    /**
     * Corners are centred with the corner size; every other tile uses the regular tile size.
     */
    private int centreX(int index) {
        if (index == 0 || index == 10 || index == 20 || index == 30) {
            return this.tileX[index] + this.halfTileWidth;
        }
        return this.tileX[index] + this.markerHalfWidth;
    }

    private int centreY(int index) {
        if (index == 0 || index == 10 || index == 20 || index == 30) {
            return this.tileY[index] + this.halfTileHeight;
        }
        return this.tileY[index] + this.markerHalfHeight;
    }

    /**
     * Fraction is a percent toward the next tile; 25 places the camera three quarters of the way
     * from this tile's centre to the next one's. The camera snaps there without easing, and the
     * board is drawn at once.
     */
    public final void focusAndDraw(GfxContext gfx, int index, int fraction) {
        this.corners.setAnimation(0);
        this.tiles.setAnimation(1);
        int x = this.centreX(index);
        int y = this.centreY(index);
        if (fraction != 0) {
            int nextIndex = (index + 1) % 40;
            int nextX = this.centreX(nextIndex);
            x = (x * (100 - fraction) + nextX * fraction) / 100;
            y = (y * (100 - fraction) + this.centreY(nextIndex) * fraction) / 100;
        }
        this.resetCamera(x, y);
        this.drawBoard(gfx);
    }

    public final void drawBoard(GfxContext gfx) {
        int n;
        int shakeY = 0;
        int shakeX = 0;
        // Sort keys: each player normally gets its own index. Out-of-game players, and the current
        // player in 39/subState 14, get index+count+1, which moves them behind the others. During
        // animation 5 the key eases back toward the index, and once animations 6 and 5 have
        // finished it returns to the plain index.
        for (int i = 0; i < Board.getPlayerCount(); ++i) {
            if (i != Board.getCurrentIndex() || this.state.getSubState() != 14 || this.state.getState() != 39 || this.state.stateTimer <= this.tokenAnimDuration(i, 6) + this.tokenAnimDuration(i, 5)) {
                if (i == Board.getCurrentIndex() && this.state.getSubState() == 14 && this.state.getState() == 39 && this.state.stateTimer > this.tokenAnimDuration(i, 6)) {
                    this.sortKeys[i] = this.state.easeValue(i, i + Board.getPlayerCount() + 1, this.tokenAnimDuration(i, 5) - this.state.stateTimer + this.tokenAnimDuration(i, 6), this.tokenAnimDuration(i, 5), 0);
                    continue;
                }
                if (i == Board.getCurrentIndex() && this.state.getSubState() == 14 && this.state.getState() == 39 || Board.getPlayer(i).isOutOfGame()) {
                    this.sortKeys[i] = i + Board.getPlayerCount() + 1;
                    continue;
                }
            }
            this.sortKeys[i] = i;
        }
        // Order players by ascending sort key; 16 marks a key as taken.
        for (int i = 0; i < Board.getPlayerCount(); ++i) {
            n = 0;
            for (int j = 0; j < Board.getPlayerCount(); ++j) {
                if (this.sortKeys[j] >= this.sortKeys[n]) continue;
                n = j;
            }
            this.turnOrder[i] = n;
            this.sortKeys[n] = 16;
        }
        this.corners.setAnimation(0);
        this.tiles.setAnimation(1);
        int markerW = this.markerWidth;
        int markerH = this.markerHeight;
        // The background grid is aligned to the camera modulo the cell size. The columns run from
        // -1 to canvasWidth/width+2, so a 240-pixel canvas with 64-pixel cells covers seven
        // columns.
        int bgX = -(this.cameraX % this.background.getWidth());
        int bgY = -(this.cameraY % this.background.getHeight());
        int width = this.background.getWidth();
        int height = this.background.getHeight();
        int tilesAcross = GameScreen.getCanvasWidth() / width + 2;
        int tilesDown = GameScreen.getCanvasHeight() / height + 2;
        // Between 2500 and 3000 ms of 39/subState 13 the view shakes by a small random offset,
        // except while the menu is open.
        if (this.state.getState() == 39 && this.state.subState == 13 && this.state.stateTimer < 3000 && this.state.stateTimer > 2500) {
            shakeX = MediaManager.randomInt(8) - 4;
            shakeY = MediaManager.randomInt(8) - 4;
            if (this.state.menuOpen) {
                shakeY = 0;
                shakeX = 0;
            }
        }
        // Puts the camera point at the canvas centre; drawX then subtracts the translation so the
        // background cells are placed in screen space.
        gfx.setTranslation(- this.cameraX + (GameScreen.getCanvasWidth() >> 1) + shakeX, - this.cameraY + (GameScreen.getCanvasHeight() >> 1) + shakeY);
        int drawX = - width + bgX - gfx.getTranslationX();
        for (int col = -1; col <= tilesAcross; ++col) {
            int drawY = - height + bgY - gfx.getTranslationY();
            for (int row = -1; row <= tilesDown; ++row) {
                // Background cells fully inside the board outline are filled with a flat colour.
                if (this.withinRightBound(drawX, drawY) && this.withinRightBound(drawX, drawY + height - 1) && this.withinLeftBound(drawX + width - 1, drawY) && this.withinLeftBound(drawX + width - 1, drawY + height - 1)) {
                    gfx.fillRect(drawX, drawY, width, height, 5974131);
                } else {
                    gfx.drawImage(this.background, drawX, drawY);
                }
                drawY += height;
            }
            drawX += width;
        }
        this.corners.setAnimation(0);
        // Addition binds before the shift, so this is (tileY[20] + tileHeight) >> 1; -111 and 22
        // give -45.
        int centerY = this.tileY[20] + this.tileHeight >> 1;
        gfx.drawImage(this.centerImage, 63 - (this.centerImage.getWidth() >> 1), centerY - (this.centerImage.getHeight() >> 1));
        gfx.drawImage(this.topImage, 63 - (this.topImage.getWidth() >> 1), -243 - (this.topImage.getHeight() >> 1));
        gfx.drawImage(this.bottomImage, 63 - (this.bottomImage.getWidth() >> 1), -50 - (this.bottomImage.getHeight() >> 1));
        // Corners paint their own frame plus overlay 64+side. Other tiles use animation index, or
        // 40+side when mortgaged, plus overlay 68+side, the index overlay for types 1-8 and -3,
        // and the owner mark 48 + owner*4 + side; owner 2 on tile 25 gives 58.
        for (int index = 0; index < 40; ++index) {
            int px = this.tileX[index];
            int py = this.tileY[index];
            if (index == 0 || index == 10 || index == 20 || index == 30) {
                if (this.corners.paintAt(index, gfx, px, py)) {
                    this.tileVisible[index] = true;
                    this.overlays.paintAt(64 + index / 10, gfx, px, py);
                    continue;
                }
                this.tileVisible[index] = false;
                continue;
            }
            this.tiles.setAnimation(Board.isMortgaged(index) ? 40 + index / 10 : index);
            if (this.tiles.paint(gfx, px, py)) {
                this.tileVisible[index] = true;
                this.overlays.paintAt(68 + index / 10, gfx, px, py);
                if (Board.getTileType(index) >= 1 && Board.getTileType(index) <= 8 || Board.getTileType(index) == -3) {
                    this.overlays.paintAt(index, gfx, px, py);
                }
                if (Board.getTileOwner(index) < 0) continue;
                this.overlays.paintAt(48 + (Board.getTileOwner(index) << 2) + index / 10, gfx, px, py);
                continue;
            }
            this.tileVisible[index] = false;
        }
        // Pass 0 draws tokens on tiles 11-29 before any houses.
        this.drawTokens(gfx, 0);
        // Houses are drawn alternating outwards from tile 20.
        for (int order = 0; order < 40; ++order) {
            // Visits 20, 19, 21, 18, 22 and so on, ending at 0.
            n = order % 2 == 1 ? 20 - (order + 1 >> 1) : 20 + (order + 1 >> 1);
            // Tile 10 comes up after every tile from 11 to 29, so pass-1 tokens paint over those
            // houses and under the houses on tiles 10 and 30.
            if (n == 10) {
                this.drawTokens(gfx, 1);
            }
            // Skipped unless the tile is visible and has houses or a preview base of at least 1.
            if (!this.tileVisible[n] || Board.getHouses(n) < 1 && Board.getPreviewBase(n) < 1) continue;
            this.overlays.setAnimation(40 + n / 10);
            int dir = 1;
            // Sides 11-19 and 31-39 lay their house row in the opposite X direction.
            if (n > 10 && n < 20 || n > 30) {
                dir = -1;
            }
            int baseX = this.tileX[n];
            int baseY = this.tileY[n];
            if (!Board.isHotel(n) && (this.state.getState() != 24 || Board.getPreviewBase(n) != Board.getHouseLimit() || Board.getHouses(n) > 0 || this.state.stateTimer <= 0)) {
                // In state 24, slots being removed play with time 1000 minus the timer and slots
                // being added play with the timer. Otherwise only built slots draw, at full
                // duration. Offsets step by a third of a tile over limit-1 slots: width 30, height
                // 15, limit 5 and slot 2 give an offset of 5 right and 2 down.
                for (int slot = 0; slot < Board.getHouseLimit() - 1; ++slot) {
                    if (this.state.getState() == 24 && (slot < Board.getHouses(n) && slot >= Board.getPreviewBase(n) || Board.getPreviewBase(n) == Board.getHouseLimit() && slot < Board.getHouses(n))) {
                        this.overlays.setTime(1000 - this.state.stateTimer);
                    } else if (this.state.getState() == 24 && slot >= Board.getHouses(n) && slot < Board.getPreviewBase(n) && this.state.stateTimer > 0) {
                        this.overlays.setTime(this.state.stateTimer);
                    } else {
                        if (slot >= Board.getHouses(n)) continue;
                        this.overlays.setTime(this.overlays.getDuration());
                    }
                    this.overlays.paint(gfx, baseX + slot * markerW * dir / 3 / (Board.getHouseLimit() - 1), baseY + slot * markerH / 3 / (Board.getHouseLimit() - 1));
                }
                continue;
            }
            // Hotel frames sit four animations after the house frame for the same side and are
            // placed by the sprite's own offsets.
            this.overlays.setAnimation(this.overlays.getAnimIndex() + 4);
            if (this.state.getState() == 24 && Board.getPreviewBase(n) < Board.getHouseLimit()) {
                this.overlays.setTime(1000 - this.state.stateTimer);
            } else if (this.state.getState() == 24 && Board.getPreviewBase(n) == Board.getHouseLimit() && Board.getHouses(n) == 0 && this.state.stateTimer > 0) {
                this.overlays.setTime(this.state.stateTimer);
            } else {
                this.overlays.setTime(this.overlays.getDuration());
            }
            this.overlays.paint(gfx, baseX + this.overlays.getOffsetX(), baseY + this.overlays.getOffsetY());
        }
        // Pass 2 draws tokens below 10 and above 30 last; the translation is then cleared so later
        // drawing is not offset.
        this.drawTokens(gfx, 2);
        gfx.setTranslation(0, 0);
    }

    /**
     * True when y lies between the top and bottom outline points and x is right of the left
     * outline. Below point 1 the edge runs from point 0 to point 1, and above it from point 1 to
     * point 2, each interpolated with easeValue along y.
     */
    private boolean withinRightBound(int x, int y) {
        if (y <= this.boundaryPoints[0][1] && y >= this.boundaryPoints[2][1]) {
            if (y > this.boundaryPoints[1][1]) {
                if (x > this.state.easeValue(this.boundaryPoints[0][0], this.boundaryPoints[1][0], y - this.boundaryPoints[0][1], this.boundaryPoints[1][1] - this.boundaryPoints[0][1], 0)) {
                    return true;
                }
                return false;
            }
            if (x > this.state.easeValue(this.boundaryPoints[1][0], this.boundaryPoints[2][0], y - this.boundaryPoints[1][1], this.boundaryPoints[2][1] - this.boundaryPoints[1][1], 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The mirror test against the right outline, using point 3 in place of point 1.
     */
    private boolean withinLeftBound(int x, int y) {
        if (y <= this.boundaryPoints[0][1] && y >= this.boundaryPoints[2][1]) {
            if (y > this.boundaryPoints[3][1]) {
                if (x < this.state.easeValue(this.boundaryPoints[0][0], this.boundaryPoints[3][0], y - this.boundaryPoints[0][1], this.boundaryPoints[3][1] - this.boundaryPoints[0][1], 0)) {
                    return true;
                }
                return false;
            }
            if (x < this.state.easeValue(this.boundaryPoints[3][0], this.boundaryPoints[2][0], y - this.boundaryPoints[3][1], this.boundaryPoints[2][1] - this.boundaryPoints[3][1], 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Start, target and current all match, so any move still counting down in update holds at this
     * point.
     */
    private void resetCamera(int x, int y) {
        this.startX = x;
        this.targetX = x;
        this.cameraX = x;
        this.startY = y;
        this.targetY = y;
        this.cameraY = y;
    }

    /**
     * Centres on the tile using the same corner rule as centreX and centreY, with no easing.
     */
    public final void snapToTile(int index) {
        int baseX = this.tileX[index];
        int baseY = this.tileY[index];
        this.corners.setAnimation(0);
        this.tiles.setAnimation(1);
        int centreX = index == 0 || index == 10 || index == 20 || index == 30
            ? baseX + this.halfTileWidth
            : baseX + this.markerHalfWidth;
        int centreY = index == 0 || index == 10 || index == 20 || index == 30
            ? baseY + this.halfTileHeight
            : baseY + this.markerHalfHeight;
        this.resetCamera(centreX, centreY);
    }

    /**
     * Centres on where token slot would stand on the tile.
     */
    public final void snapToSlot(int index, int slot) {
        this.resetCamera(this.interpolatedX(slot, index), this.interpolatedY(slot, index));
    }

    /**
     * Eases from the current camera toward the tile centre over duration ms, driven by update().
     */
    public final void moveToTile(int index, int duration) {
        int baseX = this.tileX[index];
        int baseY = this.tileY[index];
        this.corners.setAnimation(0);
        this.tiles.setAnimation(1);
        int targetCenterX = index == 0 || index == 10 || index == 20 || index == 30
            ? baseX + this.halfTileWidth
            : baseX + this.markerHalfWidth;
        int targetCenterY = index == 0 || index == 10 || index == 20 || index == 30
            ? baseY + this.halfTileHeight
            : baseY + this.markerHalfHeight;
        this.startMove(targetCenterX, targetCenterY, duration);
    }

    public final void moveToSlot(int index, int slot, int duration) {
        this.startMove(this.interpolatedX(slot, index), this.interpolatedY(slot, index), duration);
    }

    /**
     * Starts from the current camera, so a move that replaces one in progress continues without a
     * jump; a duration of 0 lets the next update place the camera on the target.
     */
    public final void startMove(int targetX, int targetY, int duration) {
        this.startX = this.cameraX;
        this.startY = this.cameraY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.moveRemaining = duration;
        this.moveDuration = duration;
    }
}
