/*
 * Runs the game as a state machine kept in state, subState and stateTimer. The canvas calls tick
 * each frame with a tick count: in state 0 this loads one part, and afterwards it counts down the
 * timers, updates effects and runs the handler of the current state. Keys arrive through
 * onKeyPress; while the modal menu is open they go to it, and it reports its choice to
 * handleSoftKey, which runs any action stored in afterDialog before the per-state handlers.
 * Messages are built into modalMenu by message, line and endMessage, and render draws the state,
 * particles, the menu and the footer.
 */
package com.ea.monopoly;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;
import javax.microedition.lcdui.Image;

/**
 * Main screen of the game: loads the parts, runs the state machine of the front end and of the
 * turn, routes keys and draws every frame. States: 0 loading, 2 main menu, 3 options, 4 help,
 * 5 about, 6 statistics, 7 new-game setup, 9 start a game, 13 turn menu, 16 dice shown, 22
 * message after a move, 24 property browser, 25 building, 26 trade, 29 auction, 37 end of turn,
 * 39 board animation (subState 3 move, 13 jail, 14 leaving the game), 40 game over.
 */
public class GameScreen
{
    /**
     * The fixed arrays are filled once here, so later code only calls set or clear on their
     * objects. iconHeight and footerHeight are pixel heights used by the layout and drawing code.
     */
    GameScreen(MonopolyCanvas canvas, Board board)
    {
        this.canvas = canvas;
        this.board = board;
        for (int i = 0; i < 4; i++)
            scratchTexts[i] = new MutableString();
        for (int i = 0; i < 40; i++)
            boardSquares[i] = new Rect();
        for (int i = 0; i < 3; i++)
            optionTexts[i] = new MutableString();
        // Fonts and the menu come first: MonopolyCanvas may rebuild the pause dialog at any time.
        MonopolyCanvas.initFonts();
        font = MonopolyCanvas.getFont(0);
        Board.init(canvas, this);
        modalMenu = new CommandMenu(canvas, this, board);
        modalMenu.load();
        modalMenu.loadTextFont();
        modalMenu.loadSymbolFont();
        iconHeight = 22;
        footerHeight = 20;
    }

    public final void beginLoading()
    {
        // Sets state directly, without changeState, so the next tick calls loadNext from step 0.
        state = 0;
        loadStep = 0;
    }

    /**
     * Loads one part per frame so the progress bar moves; the main menu follows the last part.
     */
    private void loadNext()
    {
        // Only step 4 uses the size, to make an offscreen image as large as the canvas.
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        switch (loadStep)
        {
        case 0:
            // GameView comes first because layoutMiniBoard in step 4 calls gameView.layoutTiles.
            gameView = new GameView(this, canvas, board);
            gameView.setMenu(modalMenu);
            break;

        case 1:
            boardView = new BoardRenderer(this, board);
            boardView.load();
            break;

        case 2:
            effects = new ParticleSystem();
            effects.init();
            break;

        case 3:
            squareIconSprite = MediaManager.createSprite(512, -1, 513, false);
            symbolSprite = MediaManager.createSprite(514, -1, 515, false);
            diceSprite = MediaManager.createSprite(516, -1, 517, false);
            // symbolSprite starts on animation 0, which drawTicker paints at the start of the
            // ticker.
            symbolSprite.setAnimation(0);
            break;

        case 4:
            offscreenImage = Image.createImage(w, h);
            offscreenGraphics = new GfxContext(offscreenImage.getGraphics(), w, h);
            layoutMiniBoard();
            break;

        case 5:
            // Sound is enabled from the saved flag before the two sounds are loaded.
            MonopolyCanvas.setSoundEnabled(MonopolyCanvas.flags[0]);
            MonopolyCanvas.loadSound(7, 768);
            MonopolyCanvas.loadSound(10, 769);
            break;

        default:
            // loadStep stays at 6, and render stops drawing progress because state is no longer 0.
            changeState(2);
            return;
        }
        loadStep++;
    }

    private void layoutMiniBoard()
    {
        int w = getCanvasWidth();
        // Example: 240x320 with iconHeight 22 and footerHeight 20 gives min(232, 238) = 232, so
        // the board is laid out at x 4, y 26, 232 pixels square with 29 as the last argument.
        int size = Math.min(w - 8, getCanvasHeight() - iconHeight - footerHeight - 40);
        gameView.layoutTiles((w - size) >> 1, iconHeight + 4, size, size, size / 8);
    }

    public final void tick(int ticks)
    {
        // The first tick, when lastTicks is still 0, gets dt 0 because there is no previous count.
        int dt = lastTicks == 0 ? 0 : ticks - lastTicks;
        lastTicks = ticks;
        if (state == 0)
        {
            // Nothing else runs while loading; effects and boardView are only created during the
            // steps.
            loadNext();
            return;
        }
        // The pause dialog holds the game: no timer runs down under it.
        if (stateTimer > 0 && !MonopolyCanvas.pauseDialogOpen)
        {
            stateTimer -= dt;
            // Clamped at 0 so that the handlers below can test stateTimer == 0.
            if (stateTimer < 0)
                stateTimer = 0;
        }
        modalMenu.tick(dt);
        effects.update(dt);
        // States below 9 are front-end pages with no board to update.
        if (state >= 9)
            boardView.update(dt);
        // Integer division: the ticker moves one pixel per 20 units, so dt 50 moves it 2 and dt
        // under 20 moves it none.
        tickerX -= dt / 20;
        updateRepeat(dt);
        // endMessage and the prompt code set dialogPending, so their menu opens on the next tick.
        if (dialogPending && !menuOpen)
            menuOpen = true;
        if (menuOpen && autoClose > 0)
        {
            autoClose -= dt;
            if (autoClose <= 0 && !MonopolyCanvas.pauseDialogOpen)
            {
                autoClose = 0;
                modalMenu.reset();
                // Closing through handleSoftKey with -1 runs the action stored in afterDialog, as
                // pressing OK would.
                handleSoftKey(-1);
            }
        }
        // During dice and board animation the events pile up (up to 8) and are drawn once the
        // state changes.
        if (state != 16 && state != 39)
            flushEvents();
        switch (state)
        {
        case 9:
            startGame();
            break;

        case 13:
            // A computer player acts only with no menu open and after the pause that
            // changeState(13) set.
            if (!menuOpen && !Board.getCurrentPlayer().isHuman() && stateTimer == 0)
                computerStep();
            break;

        case 16:
            if (stateTimer == 0)
                afterDice();
            break;

        case 29:
            if (!menuOpen)
                gameView.updateAuctionView();
            // state is checked again because updateAuctionView runs just before and may change it.
            if (state == 29 && (subSelection == 5 || subSelection == 6) && !closing)
                menuOpen = true;
            break;

        case 37:
            if (!menuOpen)
                endTurn();
            break;

        case 39:
            if (stateTimer == 0)
                afterAnimation();
            break;

        default:
            break;
        }
    }

    // ---------------------------------------------------------------- states

    public final int getState()
    {
        return state;
    }

    public final int getSubState()
    {
        return subState;
    }

    /**
     * Enters a state. It may be called from the activation thread (state 9), so the start of a
     * game itself runs in tick.
     */
    public final void changeState(int s)
    {
        // Every entry resets the timers, so callers that need a timer set it after the call, as
        // roll and the build confirm do.
        state = s;
        subState = 0;
        stateTimer = 0;
        autoClose = 0;
        switch (s)
        {
        case 2:
            effects.clear();
            showMainMenu();
            break;

        case 3:
            buildOptions();
            break;

        case 7:
            summaryMode = -1;
            gameView.runSetup(0);
            break;

        case 13:
            activePlayer = Board.getCurrentIndex();
            setLabels(254, 252);
            // A human gets the turn menu at once; a computer gets a pause, after which tick calls
            // computerStep.
            if (Board.getCurrentPlayer().isHuman())
            {
                modalMenu.reset();
                gameView.buildMainMenu();
                menuOpen = true;
            } else
            {
                stateTimer = pauseMillis();
            }
            break;

        case 24:
            // pendingPlayer is set by auctions, so the browser then shows that bidder's squares
            // instead of the current player's.
            activePlayer = pendingPlayer != -1 ? pendingPlayer : Board.getCurrentIndex();
            if (inspectedTile < 0 || inspectedTile >= 40)
                inspectedTile = Board.getPlayer(activePlayer).getPosition();
            gameView.drawBoard();
            boardView.moveToTile(inspectedTile, 250);
            // The select label shows only for squares with a type of 0 or more; with -1,
            // onKeyPress drops that soft key unless a menu is open.
            setLabels(254, Board.getTileType(inspectedTile) >= 0 ? 252 : -1);
            break;

        case 25:
            setLabels(254, 253);
            break;

        case 29:
            // Coming back from the property browser re-shows the bid menu of the same bidder.
            subSelection = 4;
            break;

        default:
            break;
        }
    }

    private void showMainMenu()
    {
        setLabels(-1, 252);
        modalMenu.reset();
        modalMenu.addTextById(14);
        // Continue (15) is offered only while Board reports a running game. Each item carries its
        // own text id as value, which mainMenuChoice switches on.
        if (Board.isRunning())
            modalMenu.addItem(15, 15);
        modalMenu.addItem(16, 16);
        modalMenu.addItem(17, 17);
        modalMenu.addItem(18, 18);
        modalMenu.addItem(19, 19);
        modalMenu.addItem(20, 20);
        modalMenu.addItem(21, 21);
        modalMenu.selectIndex(0);
        menuOpen = true;
    }

    /**
     * Options rows: 0 sound, 3 game speed (flags 5 and 6), 4 computer messages wait for a key
     * (flag 7), 5 reset statistics.
     */
    private void buildOptions()
    {
        gameView.clearSetupSlots();
        gameView.setSlot(0, 22, 119, 2, MonopolyCanvas.flags[0] ? 1 : 0, false);
        // The speed slot shows 2 when flags[6] is set, 1 when only flags[5] is set, and 0
        // otherwise.
        gameView.setSlot(3, 23, 24, 3, MonopolyCanvas.flags[6] ? 2 : MonopolyCanvas.flags[5] ? 1 : 0, false);
        gameView.setSlot(4, 27, 119, 2, MonopolyCanvas.flags[7] ? 1 : 0, false);
        gameView.setSlot(5, -2, 28, 1, 0, false);
        setLabels(254, -1);
    }

    /**
     * Shows a long text (help, about, statistics) paged by a ListMenu.
     */
    private void showText(int s, MutableString text)
    {
        // changeState comes first because it clears the timers; menuOpen is then false so keys
        // reach the paging code in onKeyPress.
        changeState(s);
        modalMenu.reset();
        menuOpen = false;
        // Example on 240x320: the page is 224 wide and 320 - 20 - 38 = 262 high, starting 30
        // pixels down.
        pageRect.set(8, 30, getCanvasWidth() - 16, getCanvasHeight() - footerHeight - 38);
        textPage.init(font, text, pageRect, null, null);
        setLabels(254, -1);
    }

    private MutableString statsText()
    {
        MutableString[] v = new MutableString[9];
        v[0] = new MutableString().concatInt(Board.getStat(-3));
        v[1] = new MutableString().concatInt(Board.getStat(-2));
        v[2] = new MutableString().concatInt(Board.getStat(-4));
        for (int level = 0; level < 3; level++)
        {
            // Each level fills a pair: level 1 puts stat 3 into v[5] and stat 2 into v[6], so the
            // nine values fill text 29.
            v[3 + (level << 1)] = new MutableString().concatInt(Board.getStat(level << 1 | 1));
            v[4 + (level << 1)] = new MutableString().concatInt(Board.getStat(level << 1));
        }
        return MonopolyCanvas.getText(29).substitute(v);
    }

    private MutableString aboutText()
    {
        MutableString[] v = new MutableString[3];
        v[0] = new MutableString(MonopolyMIDlet.gameName);
        v[1] = new MutableString(MonopolyMIDlet.gameVersion);
        v[2] = new MutableString(MonopolyMIDlet.vendorName);
        return MonopolyCanvas.getText(13).substitute(v);
    }

    /**
     * Starts the game set up on the setup pages: new board, tokens, mini-board, the first turn.
     */
    private void startGame()
    {
        // Runs from tick in state 9, not from changeState. Clearing pendingPlayer and lastPrompted
        // lets the first human get a turn prompt.
        effects.clear();
        Board.newGame();
        MonopolyCanvas.saveSettings();
        boardView.loadTokens();
        layoutMiniBoard();
        pendingPlayer = -1;
        lastPrompted = -1;
        startTurn();
    }

    /**
     * Reloads the saved game and goes on where it stood.
     */
    private void continueGame()
    {
        Board.continueSavedGame();
        // If no saved game could be restored, the player goes back to the main menu.
        if (!Board.isRunning())
        {
            changeState(2);
            return;
        }
        effects.clear();
        boardView.loadTokens();
        layoutMiniBoard();
        pendingPlayer = -1;
        lastPrompted = -1;
        boardView.snapToSlot(Board.getCurrentPlayer().getPosition(), Board.getCurrentIndex());
        // A turn saved after its move reopens on the card dialog through showCard instead of the
        // turn menu.
        if (!Board.isFreshTurn())
        {
            changeState(22);
            showCard();
        } else
        {
            changeState(13);
        }
    }

    private void startTurn()
    {
        int p = Board.moveToNextPlayer();
        // The game is saved at the start of every turn.
        MonopolyCanvas.saveGame();
        boardView.moveToSlot(Board.getPlayer(p).getPosition(), p, 500);
        // The prompt only appears with two or more humans in play and for a player other than the
        // last one prompted, so a player getting another turn in a row skips it.
        if (Board.getPlayer(p).isHuman() && countHumans() > 1 && lastPrompted != p)
        {
            lastPrompted = p;
            changeState(22);
            modalMenu.reset();
            gameView.showTurnPrompt(p);
            dialogPending = true;
            afterDialog = A_TURN;
            return;
        }
        changeState(13);
    }

    private int countHumans()
    {
        int count = 0;
        // Players out of the game are not counted.
        for (int i = 0; i < Board.getPlayerCount(); i++)
            if (Board.getPlayer(i).isHuman() && !Board.getPlayer(i).isOutOfGame())
                count++;
        return count;
    }

    /**
     * One decision of a computer player, shown to the humans before the next one.
     */
    private void computerStep()
    {
        Player p = Board.getCurrentPlayer();
        int who = Board.getCurrentIndex();
        // Most decisions end in a message closing with A_TURN, which returns to state 13; for a
        // computer that sets a new pause and calls this again.
        switch (p.decideAction())
        {
        case 0:
            roll();
            return;

        case 1:
            playerMessage(who, 209);
            return;

        case 2:
            playerMessage(who, 210);
            return;

        case 3:
            presentOffer();
            return;

        case 4:
            layoutMiniBoard();
            playerMessage(who, 211);
            return;

        case 5:
            gameView.drawBoard();
            playerMessage(who, 212);
            return;

        case 6:
            playerMessage(who, 213);
            return;

        case 7:
            changeState(37);
            return;

        case 11:
            // Headers use 263 plus the square index, and names use 243 plus the player index.
            message(263 + p.getPosition());
            modalMenu.addTextById(243 + who);
            line(194, Board.getTileValue(p.getPosition()));
            endMessage(A_TURN);
            return;

        case 12:
            // With auctions on, the square is auctioned; otherwise only message 195 is shown.
            if (Board.getAuctionMode() != 0)
            {
                beginAuction(p.getPosition());
                return;
            }
            playerMessage(who, 195);
            return;

        default:
            // No decision this time: the player's own counters changed, so the next call differs.
            stateTimer = 1;
            return;
        }
    }

    private void playerMessage(int who, int textId)
    {
        // The player's text comes first, then the message, then OK leading back to the turn menu.
        message(243 + who);
        modalMenu.addTextById(textId);
        endMessage(A_TURN);
    }

    /**
     * A computer player offers a trade to a human: the human sees it on the trade screen.
     */
    private void presentOffer()
    {
        partnerFixed = true;
        // With fixed true, openTrade does not call Board.startTrade, so the offer already stored
        // in Board stays as it is.
        openTrade(Board.getTradeParty(0), Board.getTradeParty(1), true);
        // Set after openTrade, which sets phase 1 for a fixed partner.
        tradePhase = 2;
        selectedSquare = 0;
        Board.saveTradeState();
        modalMenu.reset();
        gameView.showTurnPrompt(Board.getTradeParty(0));
        dialogPending = true;
    }

    // ---------------------------------------------------------------- the turn

    private void roll()
    {
        Player p = Board.getCurrentPlayer();
        Board.rollDice(true);
        // The square before moving is kept so afterDice can count the steps taken.
        animPositions[0] = p.getPosition();
        rolledInJail = p.isInJail();
        if (rolledInJail)
        {
            if (Board.isDoubles())
            {
                // A double in jail releases the player and moves them; otherwise they stay and an
                // action is marked as pending.
                p.suspend();
                Board.movePlayer();
            } else
            {
                p.setActionPending();
            }
        } else
        {
            Board.movePlayer();
        }
        changeState(16);
        modalMenu.reset();
        modalMenu.addTextById(241);
        modalMenu.addTextById(247);
        // The dice line opens as a menu at once; a key in state 16 ends the wait early.
        menuOpen = true;
        // Example: default speed gives 1600 + 600 = 2200 before afterDice.
        stateTimer = pauseMillis() + 600;
    }

    private void afterDice()
    {
        modalMenu.reset();
        menuOpen = false;
        Player p = Board.getCurrentPlayer();
        if (p.isInJail())
        {
            changeState(22);
            message(263 + 10);
            // A failed roll in jail gives message 202 and the turn menu. Landing in jail from a
            // free roll gives 201 and the jail animation.
            if (rolledInJail)
            {
                modalMenu.addTextById(202);
                endMessage(A_TURN);
            } else
            {
                modalMenu.addTextById(201);
                endMessage(A_JAIL);
            }
            return;
        }
        // Example: from 38 to 3 is (3 - 38 + 40) % 40 = 5 steps.
        startMove(animPositions[0], (p.getPosition() - animPositions[0] + 40) % 40);
    }

    private void startMove(int from, int steps)
    {
        int cur = Board.getCurrentIndex();
        animPositions[0] = from;
        // The target may pass 39; movingTile takes it modulo 40.
        animPositions[1] = from + steps;
        // Set directly because changeState would reset subState and stateTimer.
        state = 39;
        subState = 3;
        // Duration is a start animation, one step animation per square and an end animation, all
        // read for this player's token.
        stateTimer = boardView.tokenAnimDuration(cur, 1) + boardView.tokenAnimDuration(cur, 2) * steps + boardView.tokenAnimDuration(cur, 3);
    }

    private void afterAnimation()
    {
        if (subState == 3)
        {
            // The token moves into its place on the square before the landing is applied.
            boardView.moveToSlot(Board.getCurrentPlayer().getPosition(), Board.getCurrentIndex(), 250);
            land();
        } else
        if (subState == 13)
        {
            changeState(13);
        } else
        {
            // Covers subState 14: after leaving the game the turn is ended.
            changeState(37);
        }
    }

    /**
     * Applies the square the current player stopped on and tells the players what happened.
     */
    private void land()
    {
        Player p = Board.getCurrentPlayer();
        int who = Board.getCurrentIndex();
        // Amounts shown below come from lastAmount, filled by onGameEvent for each event type.
        int code = Board.landOnTile();
        int pos = p.getPosition();
        changeState(22);
        message(263 + pos);
        modalMenu.addTextById(243 + who);
        if (p.hasPassedGo())
            line(193, Board.getSalary());
        switch (code)
        {
        case 1:
            // With nothing to report and no salary, no message appears and the turn menu returns
            // at once.
            if (!p.hasPassedGo())
            {
                modalMenu.reset();
                changeState(13);
                return;
            }
            break;

        case 2:
            line(196, lastAmount[6]);
            modalMenu.addTextById(243 + Board.getTileOwner(pos));
            break;

        case 3:
        case 4:
            showCard();
            return;

        case 5:
            line(199, lastAmount[7]);
            gameView.drawSparkles(0, 0, 20);
            break;

        case 6:
            modalMenu.addTextById(200);
            endMessage(A_JAIL);
            return;

        case 7:
            line(197, lastAmount[8]);
            break;

        case 8:
            line(198, lastAmount[8]);
            break;

        default:
            if (!p.hasPassedGo())
            {
                modalMenu.reset();
                changeState(13);
                return;
            }
            break;
        }
        endMessage(A_TURN);
    }

    /**
     * Shows the drawn card; it is carried out when the dialog is closed.
     */
    private void showCard()
    {
        int slot = Board.getActiveSlot();
        message(263 + Board.getCurrentPlayer().getPosition());
        if (Board.getCurrentPlayer().hasPassedGo())
            line(193, Board.getSalary());
        // The message is field 3 of the drawn card; A_CARD makes closing it run playCard.
        modalMenu.addTextById(Board.getCardField(slot, Board.getDrawnCard(), 3));
        endMessage(A_CARD);
    }

    private void playCard()
    {
        Player p = Board.getCurrentPlayer();
        // Type and start square are read before the card is carried out, since carrying it out
        // moves the player.
        int type = Board.getDrawnCardType();
        int from = p.getPosition();
        Board.executeDrawnCard();
        switch (type)
        {
        case 6:
        case 7:
        case 8:
            startMove(from, (p.getPosition() - from + 40) % 40);
            break;

        case 9:
            // A zero-step move still ends in land, so the current square is applied again.
            startMove(p.getPosition(), 0);
            break;

        case 10:
            startJail();
            break;

        default:
            changeState(13);
            break;
        }
    }

    private void startJail()
    {
        state = 39;
        subState = 13;
        // The jail phase lasts 6000 whatever the 1500 token move takes; afterAnimation then opens
        // the turn menu.
        stateTimer = 6000;
        boardView.moveToSlot(10, Board.getCurrentIndex(), 1500);
    }

    /**
     * End of a turn: a player in debt goes bankrupt, squares the bank holds are auctioned, then
     * the game ends or the next player starts.
     */
    private void endTurn()
    {
        Player p = Board.getCurrentPlayer();
        int who = Board.getCurrentIndex();
        // Bankruptcy is checked first. A_LEAVE plays the leaving animation and returns to state
        // 37, where the player is now out of the game and the checks go on.
        if (!p.isOutOfGame() && p.isInDebt())
        {
            p.goBankrupt();
            gameView.drawBoard();
            message(243 + who);
            modalMenu.addTextById(214);
            endMessage(A_LEAVE);
            return;
        }
        // tick calls endTurn again in state 37 each time no menu is open, so each bank square is
        // auctioned in turn before the game goes on.
        int sq = Board.findBankAuctionTile(0);
        if (sq >= 0)
        {
            beginAuction(sq);
            return;
        }
        if (Board.isGameOver())
        {
            Board.resolveWinner();
            MonopolyCanvas.saveSettings();
            MonopolyCanvas.saveGame();
            // Entering state 40 before endMessage keeps the final message from closing by itself.
            changeState(40);
            gameView.drawSparkles(12, 30, 20);
            message(219);
            modalMenu.addTextById(243 + Board.getCurrentIndex());
            modalMenu.addTextById(215);
            endMessage(A_MENU);
            return;
        }
        startTurn();
    }

    private void beginAuction(int tile)
    {
        Board.startAuction(tile);
        // The bidder is the current player; changeState(24) uses pendingPlayer when browsing from
        // the auction.
        pendingPlayer = Board.getCurrentIndex();
        pendingSquare = -1;
        nextOwnedIndex = -1;
        changeState(29);
        // Overrides the 4 that changeState(29) sets.
        subSelection = 0;
        boardView.moveToTile(tile, 500);
        message(174);
        modalMenu.addTextById(263 + tile);
        // After 0: the auction message waits for a key and runs nothing when closed.
        endMessage(0);
    }

    /**
     * Runs what a closed information dialog was waiting for.
     */
    private void resume(int action)
    {
        switch (action)
        {
        case A_TURN:
            changeState(13);
            break;

        case A_JAIL:
            startJail();
            break;

        case A_CARD:
            playCard();
            break;

        case A_LEAVE:
            state = 39;
            subState = 14;
            int cur = Board.getCurrentIndex();
            // The timer covers the start, 5 and 6 animations of the leaving token; afterAnimation
            // then changes state to 37.
            stateTimer = boardView.tokenAnimDuration(cur, 1) + boardView.tokenAnimDuration(cur, 5) + boardView.tokenAnimDuration(cur, 6);
            break;

        case A_MENU:
            changeState(2);
            break;

        default:
            break;
        }
    }

    private void message(int headerId)
    {
        modalMenu.reset();
        modalMenu.addTextById(headerId);
    }

    private void line(int textId, int amount)
    {
        // The text and the formatted amount are joined with a space.
        modalMenu.addString(MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(textId), gameView.formatMoney(amount)));
    }

    /**
     * Ends a message with OK; after is what closing it runs (0: nothing, and it never closes by
     * itself).
     */
    private void endMessage(int after)
    {
        // Text 9 is added as plain text, as on the footer when a menu is open.
        modalMenu.addTextById(9);
        dialogPending = true;
        afterDialog = after;
        // Auto-close is set only after a computer's move, with flags[7] off, and not at game over.
        // With flags[5] set the message stays 900.
        if (after != 0 && !Board.getCurrentPlayer().isHuman() && !MonopolyCanvas.flags[7] && state != 40)
            autoClose = pauseMillis();
    }

    /**
     * Pause between computer steps and how long the dice stay, by the speed option.
     */
    private int pauseMillis()
    {
        if (MonopolyCanvas.flags[6])
            return 400;
        // Fastest wins: flags[6] gives 400 even when flags[5] is set too.
        return MonopolyCanvas.flags[5] ? 900 : 1600;
    }

    // ---------------------------------------------------------------- trade

    private void openTrade(int first, int second, boolean fixed)
    {
        partnerFixed = fixed;
        if (second < 0)
            for (second = (first + 1) % Board.getPlayerCount(); Board.getPlayer(second).isOutOfGame(); second = (second + 1) % Board.getPlayerCount());
        if (!fixed)
            Board.startTrade(first, second);
        selectedPlayers[0] = first;
        selectedPlayers[1] = second;
        tradeSide = 0;
        offerChanged = false;
        canCounter = false;
        selectedSquare = 30;
        // Read before changeState(26), so closeTrade can return to the browser or to the turn
        // menu.
        tradeReturn = state;
        changeState(26);
        setLabels(254, 252);
        // The browser's ticker line would stay at its board position.
        tickerText.clear();
        gameView.layoutCards();
        // With only two players left, or a fixed partner, there is no partner to choose and
        // trading starts in phase 1.
        tradePhase = Board.countActivePlayers() == 2 || fixed ? 1 : 0;
        if (tradePhase == 0)
        {
            modalMenu.reset();
            modalMenu.addText(406, -1, 2);
            modalMenu.addTextById(163);
            endMessage(0);
        }
    }

    private void closeTrade()
    {
        Board.resetTrade();
        layoutMiniBoard();
        partnerFixed = false;
        if (tradeReturn == 24)
            changeState(24);
        else
            changeState(13);
    }

    private void tradeAnswer(int value)
    {
        // Values: 30 makes the offer, 31 accepts it, 32 cancels, anything else goes back to
        // editing.
        int other = 1 - tradeSide;
        Player partner = Board.getTradeParticipant(other);
        if (value == 30)
        {
            Board.setTradeAccepted(tradeSide, true);
            Board.setTradeAccepted(other, false);
            if (!partner.isHuman())
            {
                int r = partner.evaluateDeal();
                // Result 8 completes the trade, 10 is a counter-offer and anything else is a
                // refusal.
                if (r == 8)
                {
                    Board.completeTrade();
                    tradeDone();
                    return;
                }
                tradePhase = 2;
                // A counter-offer is the new offer to accept as it is; a refused one stays open to change.
                if (r == 10)
                {
                    offerChanged = false;
                    Board.saveTradeState();
                }
                message(155);
                modalMenu.addTextById(243 + Board.getTradeParty(other));
                modalMenu.addTextById(r == 10 ? 223 : 222);
                endMessage(0);
            } else
            {
                tradeSide = other;
                offerChanged = false;
                Board.saveTradeState();
                tradePhase = 2;
                // Square 1 in the new side's half: 41 stands for square 1 in the second half,
                // since drawTradeMarks takes the half from /40 and the square from %40.
                selectedSquare = tradeSide == 0 ? 1 : 41;
                gameView.drawOwnership();
                modalMenu.reset();
                gameView.showTurnPrompt(Board.getTradeParty(tradeSide));
                dialogPending = true;
            }
        } else
        if (value == 31)
        {
            Board.setTradeAccepted(tradeSide, true);
            // If the trade cannot complete, it goes back to editing in phase 2.
            if (Board.completeTrade())
                tradeDone();
            else
                tradePhase = 2;
        } else
        if (value == 32)
        {
            closeTrade();
        } else
        {
            tradePhase = 2;
        }
    }

    private void tradeDone()
    {
        gameView.drawOwnership();
        // Phase 5 makes the closing of this message close the trade in handleSoftKey.
        tradePhase = 5;
        message(155);
        modalMenu.addTextById(224);
        endMessage(0);
    }

    // ---------------------------------------------------------------- dialogs and keys

    /**
     * Called by the modal menu when it closes with the chosen value (-1 nothing selectable, -2
     * cancel).
     */
    public final void handleSoftKey(int value)
    {
        dialogPending = false;
        menuOpen = false;
        closing = true;
        autoClose = 0;
        // The pause dialog comes first, as it replaced whatever menu was open.
        if (MonopolyCanvas.pauseDialogOpen)
        {
            MonopolyCanvas.pauseDialogOpen = false;
            resumeAfterPause();
            return;
        }
        if (afterDialog != 0)
        {
            int after = afterDialog;
            // Cleared before resume so the action it runs can store a new one.
            afterDialog = 0;
            resume(after);
            return;
        }
        switch (state)
        {
        case 2:
            mainMenuChoice(value);
            break;

        case 3:
            if (value == 64)
            {
                Board.resetStats();
                MonopolyCanvas.saveSettings();
            }
            break;

        case 13:
            if (value == -2)
            {
                // Back from the turn menu leaves the game for the main menu; it is saved first.
                MonopolyCanvas.saveGame();
                changeState(2);
                return;
            }
            turnChoice(value);
            break;

        case 24:
            tileChoice(value);
            break;

        case 25:
            if (value == 64)
            {
                // A failed build shows its message; changeState(24) clears autoClose but not
                // dialogPending, so the message still opens on the next tick.
                if (!Board.confirmSelection())
                {
                    message(205);
                    modalMenu.addTextById(218);
                    endMessage(0);
                }
                changeState(24);
                stateTimer = 1000;
            }
            break;

        case 26:
            // Phase 6 is the answer menu; phases 4 and 5 end the trade when their message is
            // closed.
            if (tradePhase == 6)
                tradeAnswer(value);
            else
            if (tradePhase == 4 || tradePhase == 5)
                closeTrade();
            break;

        case 40:
            changeState(2);
            break;

        default:
            break;
        }
    }

    private void mainMenuChoice(int value)
    {
        switch (value)
        {
        case 15:
            continueGame();
            break;

        case 16:
            changeState(7);
            break;

        case 17:
            changeState(3);
            break;

        case 18:
            // Help, about and statistics go to states 4 to 6, which render titles with text state
            // + 14.
            showText(4, MonopolyCanvas.getText(12));
            break;

        case 19:
            showText(5, aboutText());
            break;

        case 20:
            showText(6, statsText());
            break;

        case 21:
            MonopolyCanvas.exitGame();
            break;

        default:
            // -1, -2 or any other value rebuilds the main menu, so Back stays on it.
            showMainMenu();
            break;
        }
    }

    private void turnChoice(int value)
    {
        Player p = Board.getCurrentPlayer();
        int who = Board.getCurrentIndex();
        switch (value)
        {
        case 0:
            roll();
            return;

        case 1:
            // Declaring bankruptcy in jail after the third roll forces the bail first.
            if (p.isInJail() && p.mustLeaveJail() && p.isActionPending())
                p.payBail(true);
            changeState(37);
            return;

        case 2:
            // A failed bail payment shows message 218 and returns to the turn menu through A_TURN.
            if (!p.payBail(false))
            {
                playerMessage(who, 218);
                return;
            }
            break;

        case 3:
            p.useJailCard();
            break;

        case 4:
            openTrade(who, -1, false);
            return;

        case 5:
            inspectedTile = p.getPosition();
            changeState(24);
            return;

        case 8:
            message(55);
            gameView.drawPropertyCard(p.getPosition(), false);
            // The OK item carries -1, and A_TURN brings the turn menu back when the card is
            // closed.
            addMenuItem(9);
            dialogPending = true;
            afterDialog = A_TURN;
            return;

        case 19:
            // The -1 argument is passed to canAffordSquare for the square the player stands on. If
            // they cannot pay, message 203 is shown.
            if (p.canAffordSquare(-1))
            {
                p.resolvePurchase(true);
                gameView.drawBoard();
            } else
            {
                message(263 + p.getPosition());
                modalMenu.addTextById(203);
                endMessage(A_TURN);
                return;
            }
            break;

        case 21:
            p.resolvePurchase(false);
            if (Board.getAuctionMode() != 0)
            {
                beginAuction(p.getPosition());
                return;
            }
            break;

        case 27:
            // When in debt the argument is 0; otherwise it is 500.
            p.raiseCash(p.isInDebt() ? 0 : 500, false);
            gameView.drawBoard();
            break;

        default:
            break;
        }
        // Choices that break out of the switch end here, rebuilding the turn menu for the same
        // player.
        changeState(13);
    }

    private void tileChoice(int value)
    {
        Player p = Board.getPlayer(activePlayer);
        switch (value)
        {
        case 6:
            Board.startSelection(activePlayer);
            changeState(25);
            break;

        case 7:
            // Toggles the mortgage; on failure message 217 is shown, and the board is redrawn
            // either way.
            if (Board.isMortgaged(inspectedTile) ? !p.unmortgage(inspectedTile) : !p.mortgage(inspectedTile))
            {
                message(263 + inspectedTile);
                modalMenu.addTextById(217);
                endMessage(0);
            }
            gameView.drawBoard();
            break;

        case 8:
            message(55);
            gameView.drawPropertyCard(inspectedTile, false);
            addMenuItem(9);
            // No afterDialog is set, so the OK value -1 reaches tileChoice and does nothing,
            // leaving the browser open.
            dialogPending = true;
            break;

        case 4:
            int owner = Board.getTileOwner(inspectedTile);
            // A square held by another player starts a trade with that owner; otherwise the trade
            // opens on the choice of partner.
            if (owner >= 0 && owner != activePlayer)
            {
                Board.startTrade(activePlayer, owner);
                openTrade(activePlayer, owner, true);
            } else
            {
                openTrade(activePlayer, -1, false);
            }
            break;

        default:
            break;
        }
    }

    /**
     * The pause dialog replaced whatever menu was open; rebuild it or go on without it.
     */
    private void resumeAfterPause()
    {
        if (afterDialog != 0)
        {
            int after = afterDialog;
            afterDialog = 0;
            resume(after);
        } else
        if (state == 2 || state == 13)
        {
            // The main menu and the turn menu are rebuilt by entering their state again.
            changeState(state);
        } else
        if (state == 29 && (subSelection == 5 || subSelection == 6 || subSelection == 7))
        {
            // The bid menus go back to subSelection 4, so the auction shows its bid menu again.
            subSelection = 4;
        } else
        if (state == 26 && tradePhase == 6)
        {
            tradePhase = 2;
        }
    }

    public final void onKeyPress(int keyCode, int action)
    {
        if (action == 17 || action == 18)
        {
            // Action 17 uses the select label and becomes 14; 18 uses the back label and becomes
            // 13. A soft key with no label does nothing unless a menu is open.
            int label = labels[action == 17 ? 1 : 0];
            if (label == -1 && !menuOpen)
                return;
            action = action == 17 ? 14 : 13;
        }
        if (action == 4 || action == 5)
        {
            // Left and right are remembered for updateRepeat; a new press restarts the hold time.
            heldAction = action;
            holdTime = 0;
        }
        if (state == 0)
            return;
        if (menuOpen)
        {
            if (state == 16 && !MonopolyCanvas.pauseDialogOpen)
            {
                // Any key in the dice state ends the wait, except while the pause dialog is up.
                stateTimer = 0;
                return;
            }
            modalMenu.handleKey(keyCode, action);
            return;
        }
        switch (state)
        {
        case 3:
            if (action == 13)
            {
                changeState(2);
                return;
            }
            gameView.moveSelection(action);
            // The option just changed may be sound, so the setting is applied again from flags[0].
            MonopolyCanvas.setSoundEnabled(MonopolyCanvas.flags[0]);
            break;

        case 4:
        case 5:
        case 6:
            if (action == 3 || action == 5)
                textPage.selectNext();
            else
            if (action == 2 || action == 4)
                textPage.selectPrevious();
            else
            if (action == 13 || action == 14 || action == 1)
                changeState(2);
            break;

        case 7:
            gameView.handleSetupKey(keyCode, action);
            break;

        case 24:
            gameView.handleTileAction(action);
            break;

        case 25:
            gameView.handleBuildKey(action);
            break;

        case 26:
            gameView.handleTradeKey(action);
            gameView.drawOwnership();
            break;

        default:
            break;
        }
    }

    public final void onKeyRelease(int action)
    {
        if (action == heldAction)
            heldAction = 0;
    }

    /**
     * Held left or right repeat as 19 and 20 on the trade screen.
     */
    private void updateRepeat(int dt)
    {
        // Repeat runs only on the trade screen with no menu open.
        if (heldAction == 0 || state != 26 || menuOpen)
            return;
        holdTime += dt;
        if (holdTime > 400)
        {
            // The first repeat comes above 400, then one every 100: subtracting 100 brings the
            // hold time back to about 400.
            holdTime -= 100;
            gameView.handleTradeKey(heldAction == 4 ? 19 : 20);
        }
    }

    public final void resetInputCounters()
    {
        heldAction = 0;
        holdTime = 0;
    }

    public final void releaseInput()
    {
        resetInputCounters();
        // Saves only during a running game (state 13 or later) and not at game over.
        if (Board.isRunning() && state >= 13 && state != 40)
            MonopolyCanvas.saveGame();
    }

    public final void releaseInputAfterPause()
    {
        resetInputCounters();
        // Keys queued during the pause are dropped.
        MonopolyCanvas.clearKeyQueue();
        if (MonopolyCanvas.pauseDialogOpen)
        {
            // While loading there is nothing to pause: the main menu comes next.
            if (state == 0)
            {
                MonopolyCanvas.pauseDialogOpen = false;
                return;
            }
            autoClose = 0;
            // The pause dialog shows as the open menu, and auto-close is stopped so it cannot
            // close by itself.
            menuOpen = true;
        }
    }

    public final void setLabels(int backId, int selectId)
    {
        // -2 keeps the current label, and -1 hides it.
        if (backId != -2)
            labels[0] = backId;
        if (selectId != -2)
            labels[1] = selectId;
    }

    public final boolean hasActiveLabels()
    {
        return labels[0] != -1;
    }

    // ---------------------------------------------------------------- events

    public final void onGameEvent(int src, int dst, int amount, int type)
    {
        // The amount is kept per type even when the queue is full, so messages show the latest
        // value. type must be below 12.
        lastAmount[type] = amount;
        if (eventCount < 8)
        {
            eventSrc[eventCount] = src;
            eventDst[eventCount] = dst;
            eventCount++;
        }
    }

    private void flushEvents()
    {
        for (int i = 0; i < eventCount; i++)
            gameView.drawCashTransfer(eventSrc[i], eventDst[i], -1);
        eventCount = 0;
    }

    /**
     * Plays sound n. The options page calls it while switching sound on, before the flag is set.
     */
    public final void playSound(int n)
    {
        if (state == 3)
            MonopolyCanvas.setSoundEnabled(true);
        MonopolyCanvas.playSound(n, 1);
    }

    public final void addMenuItem(int textId)
    {
        // Items added here carry -1, so choosing them is handled like a plain close.
        modalMenu.addItem(textId, -1);
    }

    // ---------------------------------------------------------------- drawing

    public final void render(GfxContext g)
    {
        // The text renderer is pointed at this frame's graphics before any text is drawn.
        TextRenderer.setGraphics(g.getGraphics());
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        if (state == 0)
        {
            // The value grows by 2 per step, from 9 at step 0 to 21 at step 6.
            MonopolyCanvas.drawProgress(g, 9 + loadStep * 2, 22);
            return;
        }
        if (state < 9)
        {
            g.fillRectColor(null, 0xC8E6C8);
            if (state == 3 || state == 7)
                drawRows(g);
            else
            if (state >= 4 && state <= 6)
            {
                font.drawString(g, MonopolyCanvas.getText(state + 14), 8, 8);
                g.fillVisible(textPage.getVisibleBounds(), 0x339944, 0xffffff);
                textPage.paint(g);
            }
        } else
        {
            drawGame(g);
        }
        effects.drawParticles(g);
        if (menuOpen)
            modalMenu.paint(g);
        // The translation is reset so the footer is drawn in screen coordinates whatever the menu
        // left.
        g.setTranslation(0, 0);
        drawFooter(g, w, h);
    }

    private void drawGame(GfxContext g)
    {
        int w = getCanvasWidth();
        if (state == 24 || state == 26)
        {
            g.fillRectColor(null, 0xC8E6C8);
            if (state == 26)
            {
                // The trade screen shows the whole offscreen image; the browser shows only
                // boardRect's region.
                g.drawImage(offscreenImage, 0, boardSquares[1].y);
                drawTradeMarks(g);
            } else
            {
                g.drawImageRegion(offscreenImage, boardRect.x, boardRect.y, boardRect.width, boardRect.height, 0, 0);
                if (inspectedTile >= 0 && inspectedTile < 40)
                    drawFocusRing(g, boardSquares[inspectedTile], 2, 0xFFEA00, averageColor(0, 0xFFEA00));
            }
        } else
        {
            if (state == 39 && subState == 3)
                boardView.focusAndDraw(g, movingTile() % 40, 0);
            else
                boardView.drawBoard(g);
            if (state == 25)
                drawBuildInfo(g);
            if (state == 16)
                font.drawString(g, MonopolyCanvas.getText(192).concat(": ").concatInt(Board.getDieValue(0)).concat(" + ").concatInt(Board.getDieValue(1)), 8, iconHeight + 4);
        }
        if (state != 26)
            drawHud(g, w);
        if (tickerText.length() > 0 && (state == 24 || state == 26))
            drawTicker(g, w);
    }

    private int movingTile()
    {
        int cur = Board.getCurrentIndex();
        int frames = boardView.tokenAnimDuration(cur, 2);
        int start = boardView.tokenAnimDuration(cur, 3);
        // stateTimer counts down; in the end phase, or with no step time, the token is on its
        // target.
        if (frames <= 0 || stateTimer <= start)
            return animPositions[1];
        // Example: from 5 to 10, step time 200, end time 300 and timer 1100 give 10 - 800 / 200 =
        // 6. The value never drops below the start square.
        int t = animPositions[1] - (stateTimer - start) / frames;
        return t < animPositions[0] ? animPositions[0] : t;
    }

    private void drawHud(GfxContext g, int w)
    {
        int n = Board.getPlayerCount();
        g.fillRect(0, 0, w, iconHeight, 0xE8E8E8);
        for (int i = 0; i < n && i < 4; i++)
        {
            // Each player gets a column w/n wide: with w 240 and 3 players, x is 0, 80 and 160
            // with centers 40, 120 and 200.
            labelCenters[i] = (w * ((i << 1) + 1)) / (n << 1);
            int x = (w * i) / n;
            Player p = Board.getPlayer(i);
            scratchRect.set(x + 1, 1, w / n - 2, iconHeight - 2);
            // The current player's box has a black border and the others grey; a player out of the
            // game is filled grey instead of a light tint of their colour.
            g.fillVisible(scratchRect, i == Board.getCurrentIndex() ? 0 : 0x808080, p.isOutOfGame() ? 0xa0a0a0 : averageColor(Board.playerColors[i], 0xffffff));
            font.drawString(g, gameView.formatMoney(p.getCash()), x + 3, 2);
        }
    }

    private void drawBuildInfo(GfxContext g)
    {
        int y = iconHeight + 2;
        scratchRect.set(2, y, getCanvasWidth() - 4, 42);
        g.fillVisible(scratchRect, 0, 0xffffff);
        font.drawString(g, MonopolyCanvas.getText(263 + inspectedTile), 5, y + 1);
        MutableString s = MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(208), gameView.formatMoney(Board.getPendingAmount()));
        font.drawString(g, s.concat(" / ").concatInt(Board.getPreviewHouses(inspectedTile)), 5, y + 20);
    }

    private void drawTradeMarks(GfxContext g)
    {
        int half = getCanvasWidth() >> 1;
        for (int i = 0; i < 40; i++)
        {
            Rect r = boardSquares[i];
            // A square belongs to the first party's half when that player owns it, otherwise to
            // the second.
            int side = Board.getTileOwner(i) == selectedPlayers[0] ? 0 : 1;
            boolean offered = Board.isTradeOffered(i);
            if (i == 7 || i == 22)
            {
                // The get-out-of-jail cards sit in the half of the player holding them.
                int card = i == 7 ? 0 : 1;
                // Squares 7 and 22 stand for the two jail cards, placed in the half of the first
                // party if they hold the card.
                side = Board.getPlayer(selectedPlayers[0]).hasJailCardAt(card) ? 0 : 1;
                offered = Board.isTradeCardOffered(card);
                scratchRect.set(r.x + side * half, r.y, r.width, r.height);
                if (Board.getPlayer(selectedPlayers[side]).hasJailCardAt(card))
                    g.fillVisible(scratchRect, 0, 0xffffcc);
            }
            if (offered)
            {
                scratchRect.set(r.x + side * half - 1, r.y - 1, r.width + 2, r.height + 2);
                g.drawRectOutline(scratchRect, 0xff0000);
            }
            // selectedSquare / 40 is the half and % 40 the square; the ring is drawn here only for
            // squares 0, 10, 7 and 22.
            if (i == selectedSquare % 40 && (i == 0 || i == 10 || i == 7 || i == 22))
            {
                scratchRect.set(r.x + selectedSquare / 40 * half, r.y, r.width, r.height);
                drawFocusRing(g, scratchRect, 2, 0xFFEA00, averageColor(0, 0xFFEA00));
            }
        }
        int y = iconHeight + 2;
        for (int s = 0; s < 2; s++)
        {
            MutableString name = MonopolyCanvas.getText(243 + selectedPlayers[s]);
            font.drawString(g, name, s * half + 3, y);
        }
        int cash = Board.getTradeCash();
        MutableString c = gameView.formatMoney(cash < 0 ? -cash : cash);
        // A positive or zero amount reads "x >" and a negative one "< x".
        c = cash >= 0 ? c.concat(" >") : new MutableString("< ").append(c);
        scratchRect.set(half - (font.stringWidth(c) >> 1) - 2, y + 22, font.stringWidth(c) + 4, font.getHeight());
        // The amount is highlighted in phase 1.
        g.fillVisible(scratchRect, 0, tradePhase == 1 ? 0xFFEA00 : 0xffffff);
        font.drawString(g, c, scratchRect.x + 2, scratchRect.y);
        font.drawString(g, MonopolyCanvas.getText(offerChanged ? 164 : 165), tradeSide * half + 3, boardSquares[0].y);
        if (!offerChanged)
            font.drawString(g, MonopolyCanvas.getText(166), tradeSide * half + 3, boardSquares[10].y);
    }

    private void drawTicker(GfxContext g, int w)
    {
        // Without a set tickerY, or on the trade screen, the ticker sits 22 above the footer.
        int y = tickerY > 0 || state == 26 ? tickerY : getCanvasHeight() - footerHeight - 22;
        // On the mini-board the ticker runs inside the ring of squares.
        int x = state == 24 ? boardSquares[20].x + boardSquares[20].width : 0;
        scratchRect.set(x, y, state == 24 ? boardSquares[30].x - x : w, 20);
        g.fillVisible(scratchRect, 0, 0xffffcc);
        int tw = font.stringWidth(tickerText);
        // When the text has fully left on the left, it starts again from the right edge.
        if (tickerX < -tw)
            tickerX = w;
        g.pushClipTo(scratchRect);
        symbolSprite.paint(g, x + 2, y + 2);
        font.drawString(g, tickerText, tickerX, y);
        g.popClip();
    }

    private void drawRows(GfxContext g)
    {
        int y = 8;
        int w = getCanvasWidth();
        int[][] rows = rowData;
        if (state == 7 && summaryMode >= 2)
        {
            drawRoll(g);
            return;
        }
        font.drawString(g, MonopolyCanvas.getText(state == 3 ? 17 : summaryMode == 1 ? 31 : 30), 8, y);
        y += 24;
        for (int r = 0; r < 16; r++)
        {
            // Rows with -1 in field 0 are hidden; on the first setup page a type-8 row is also
            // hidden when the row before has field 3 at 0.
            if (rows[r][0] == -1 || state == 7 && summaryMode == 0 && rows[r][2] == 8 && rows[r - 1][3] == 0)
                continue;
            if (r == focusRow)
                g.fillRect(4, y - 1, w - 8, 20, 0xFFEA00);
            MutableString s;
            // Field 0 of 0 or more is a caption text id; on the first setup page type-5 rows take
            // a player's name, and type-8 rows are indented.
            if (rows[r][0] >= 0)
                s = MonopolyCanvas.getText(rows[r][0]).concat(": ").append(valueOf(rows[r]));
            else
            if (state == 7 && summaryMode == 0 && rows[r][2] == 5)
                s = MonopolyCanvas.getText(243 + (r >> 1)).concat(": ").append(valueOf(rows[r]));
            else
            if (state == 7 && summaryMode == 0 && rows[r][2] == 8)
                s = new MutableString("   ").append(valueOf(rows[r]));
            else
                s = valueOf(rows[r]);
            font.drawString(g, s, 10, y);
            y += 20;
        }
    }

    private MutableString valueOf(int[] row)
    {
        // Example: field 1 = 100 and field 3 = 2 give text 102, or the number 103 when field 4 is
        // 1.
        if (row[2] == 1)
            return MonopolyCanvas.getText(row[1]);
        if (row[4] == 1)
            return new MutableString().concatInt(row[1] + row[3] + 1);
        return MonopolyCanvas.getText(row[1] + row[3]);
    }

    /**
     * Start roll and confirm pages: each player's dice and who starts.
     */
    private void drawRoll(GfxContext g)
    {
        int y = 8;
        // In mode 2 one more player appears per 1000 of timer: with 4 players and 2500 left, 2 are
        // shown.
        int shown = summaryMode == 2 ? Board.getPlayerCount() - stateTimer / 1000 : Board.getPlayerCount();
        font.drawString(g, MonopolyCanvas.getText(summaryMode == 2 ? 32 : 33), 8, y);
        y += 28;
        for (int i = 0; i < Board.getPlayerCount() && i < shown; i++)
        {
            scratchRect.set(8, y, 14, 14);
            g.fillVisible(scratchRect, 0, Board.playerColors[i]);
            // rowData rows 10 up hold each player's two dice, and row 14 field 1 holds the
            // starting player's index.
            MutableString s = MonopolyCanvas.getText(231 + Board.getPlayer(i).getToken()).concat(": ").concatInt(rowData[i + 10][0]).concat(" + ").concatInt(rowData[i + 10][1]);
            font.drawString(g, s, 28, y);
            y += 22;
        }
        if (shown >= Board.getPlayerCount())
            font.drawString(g, MonopolyCanvas.joinWithSpace(MonopolyCanvas.getText(243 + rowData[14][1]), MonopolyCanvas.getText(34)), 8, y + 8);
    }

    private void drawFooter(GfxContext g, int w, int h)
    {
        g.fillRect(0, h - footerHeight, w, footerHeight, 0xE8E8E8);
        // With no select label, an open menu shows text 9.
        int select = labels[1] != -1 ? labels[1] : menuOpen ? 9 : -1;
        if (select != -1)
            font.drawString(g, MonopolyCanvas.getText(select), 3, h - footerHeight);
        if (labels[0] != -1)
        {
            MutableString s = MonopolyCanvas.getText(labels[0]);
            font.drawString(g, s, w - 3 - font.stringWidth(s), h - footerHeight);
        }
    }

    /**
     * A player row of a menu: the player's colour and token name.
     */
    public final void drawPlayerRow(GfxContext g, Rect r, int color, int tokenValue)
    {
        scratchRect.set(r.x + 2, r.y + 2, r.width - 4, r.height - 4);
        g.fillVisible(scratchRect, 0, averageColor(color, 0xffffff));
        font.drawString(g, MonopolyCanvas.getText(231 + tokenValue), r.x + 5, r.y + 2);
    }

    public final void drawFocusRing(GfxContext g, Rect r, int width, int color, int innerColor)
    {
        for (int i = 0; i < width; i++)
        {
            // Each outer ring grows 1 pixel on every side; ring 0 lies just outside the rect in
            // innerColor.
            ringRect.set(r.x - 1 - i, r.y - 1 - i, r.width + 2 + (i << 1), r.height + 2 + (i << 1));
            g.drawRectOutline(ringRect, i == 0 ? innerColor : color);
        }
    }

    public final void appendTickerText(int textId, int sepId)
    {
        tickerText = tickerText.concat(MonopolyCanvas.getText(textId)).concat(MonopolyCanvas.getText(sepId));
    }

    public final void appendText(MutableString s)
    {
        tickerText = tickerText.concat(s);
    }

    public final void startTicker(int y)
    {
        tickerY = y;
        // The ticker starts at the right edge, and drawTicker uses a positive tickerY as its line.
        tickerX = getCanvasWidth();
    }

    public final int easeValue(int from, int to, int t, int dur, int mode)
    {
        // Linear: from 0 to 100 at t 25 of 100 gives 25. dur must not be 0.
        return from + (to - from) * t / dur;
    }

    // ---------------------------------------------------------------- static helpers

    public static int getCanvasWidth()
    {
        return MonopolyCanvas.getScreenWidth();
    }

    public static int getCanvasHeight()
    {
        return MonopolyCanvas.getScreenHeight();
    }

    public static int averageColor(int c1, int c2)
    {
        // Masking the lowest bit of each channel keeps the sum from carrying into the next channel
        // before the shift; + binds tighter than >>.
        return (c1 & 0xfefefe) + (c2 & 0xfefefe) >> 1;
    }

    public static void drawDashedBorder(GfxContext g, Rect r)
    {
        // Dashes 2 pixels long every 4 pixels, clipped at the rect's far edge.
        for (int x = r.x; x < r.x + r.width; x += 4)
        {
            g.drawLine(x, r.y, Math.min(x + 1, r.x + r.width - 1), r.y, 0);
            g.drawLine(x, r.y + r.height - 1, Math.min(x + 1, r.x + r.width - 1), r.y + r.height - 1, 0);
        }
        for (int y = r.y; y < r.y + r.height; y += 4)
        {
            g.drawLine(r.x, y, r.x, Math.min(y + 1, r.y + r.height - 1), 0);
            g.drawLine(r.x + r.width - 1, y, r.x + r.width - 1, Math.min(y + 1, r.y + r.height - 1), 0);
        }
    }

    /**
     * Adds the yes and no answers of a question; yes carries code, no carries -3.
     */
    public static void addYesNoItems(CommandMenu m, int code)
    {
        m.addItem(10, code);
        m.addItem(11, -3);
    }

    /**
     * Actions stored in afterDialog; 0 means none.
     */
    private static final int A_TURN = 1;
    private static final int A_JAIL = 2;
    private static final int A_CARD = 3;
    private static final int A_LEAVE = 4;
    private static final int A_MENU = 5;

    public static MutableString[] scratchTexts = new MutableString[4];

    private MonopolyCanvas canvas;
    private Board board;
    private GameView gameView;
    private Image offscreenImage;
    private ListMenu textPage = new ListMenu();
    private Rect pageRect = new Rect();
    private Rect scratchRect = new Rect();
    private Rect ringRect = new Rect();
    /**
     * Current loading step, used by loadNext and for the progress bar.
     */
    private int loadStep;
    /**
     * Tick count of the previous frame; 0 makes the next dt 0.
     */
    private int lastTicks;
    private int afterDialog;
    /**
     * Time left before an open message closes by itself; 0 when off.
     */
    private int autoClose;
    private int heldAction;
    private int holdTime;
    /**
     * Left x of the ticker text, moved left by tick and wrapped by drawTicker.
     */
    private int tickerX;
    private int tickerY;
    /**
     * Last player shown the turn prompt, so a player is not prompted twice in a row.
     */
    private int lastPrompted = -1;
    private int tradeReturn;
    private boolean rolledInJail;
    /**
     * Footer text ids: [0] back, [1] select; -1 hides a label.
     */
    private int[] labels = { -1, -1 };
    /**
     * Last amount per event type, written by onGameEvent and shown by land.
     */
    private int[] lastAmount = new int[12];
    private int[] eventSrc = new int[8];
    private int[] eventDst = new int[8];
    private int eventCount;

    CommandMenu modalMenu;
    int state;
    int subState;
    /**
     * Counts down in tick; many states act when it reaches 0.
     */
    int stateTimer;
    /**
     * Start and target square of the current move; the target may pass 39.
     */
    int[] animPositions = new int[2];
    boolean menuOpen;
    int footerHeight;
    Sprite symbolSprite;
    Sprite diceSprite;
    Sprite squareIconSprite;
    BitmapFont font;
    ParticleSystem effects;
    BoardRenderer boardView;
    GfxContext offscreenGraphics;
    Rect boardRect = new Rect();
    /**
     * Screen rectangles of the 40 squares, used for focus and trade marks.
     */
    Rect[] boardSquares = new Rect[40];
    Rect clipRect = new Rect();
    int[] labelCenters = new int[4];
    int iconHeight;
    MutableString messageText = new MutableString();
    MutableString valueText = new MutableString();
    MutableString[] optionTexts = new MutableString[3];
    MutableString tickerText = new MutableString();
    /**
     * Sixteen rows of five fields for the options and setup pages; drawRoll also reads dice from
     * rows 10 up.
     */
    int[][] rowData = new int[16][5];
    int focusRow;
    int summaryMode;
    boolean dialogPending;
    boolean popupPending;
    boolean closing;
    int subSelection;
    int pendingPlayer = -1;
    int pendingSquare;
    int nextOwnedIndex;
    int activePlayer;
    int inspectedTile = -1;
    int selectedSquare;
    int[] selectedPlayers = new int[2];
    int tradeSide;
    /**
     * 0 choosing partner, 1 and 2 editing, 4 and 5 closing, 6 answering.
     */
    int tradePhase;
    boolean offerChanged;
    boolean canCounter;
    boolean partnerFixed;
}
