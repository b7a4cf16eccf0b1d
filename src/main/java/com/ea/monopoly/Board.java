/*
 * Holds the state of a four-seat, forty-tile board game in static fields, together with the tile
 * and card tables that init loads. Those fields cover tile owners, building levels, two card
 * decks, dice, the jackpot, and the sessions for building, trading and auctions. A turn runs
 * through rollDice, movePlayer and landOnTile, which may draw a card that executeDrawnCard then
 * applies, and ends with moveToNextPlayer. Building steps collect in pending arrays until
 * confirmSelection applies them, trade offers wait for completeTrade, and bids wait for
 * finishAuction. Money moves through onGameEvent, which tells the GameScreen listener only while a
 * game is running. The constructor must run before init, because init uses the Player objects and
 * instance it creates, and save and load must keep one field order.
 */
package com.ea.monopoly;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Board {
	/**
	 * For each card slot, whether the held card from that slot is part of the open trade offer.
	 */
	private static boolean[] tradeCardOffered = new boolean[2];

    /**
     * Set by updateAuction when the top bid equals the best other bid, and cleared by a clear win
     * or by resetAuction.
     */
    private static boolean auctionTie;

    /**
     * Binds each of the four players to this board, marks every tile as unowned, reads the static
     * tables, then tries to restore a saved game.
     */
    public static void init(MonopolyCanvas canvas, GameScreen gameScreen) {
        listener = gameScreen;
        for (int index = 0; index < 4; ++index) {
            players[index].init(instance, index);
        }
        // Here -1 means unowned for now. newGame later gives -3 to tiles whose type is 0 or below.
        for (int index = 0; index < 40; ++index) {
            tileOwner[index] = -1;
        }
        MonopolyCanvas.readIntArray(priceTable, 7, 267);
        MonopolyCanvas.readIntArray(tileType, 40, 256);
        MonopolyCanvas.readIntArray(tileValue, 40, 257);
        MonopolyCanvas.readIntArray(tileHouseCost, 40, 258);
        MonopolyCanvas.readIntArray(tileMortgageValue, 40, 259);
        MonopolyCanvas.readIntMatrix(rentTable, 40, 6, 260);
        MonopolyCanvas.readIntMatrix(cardDeck[1], 16, 5, 262);
        MonopolyCanvas.readIntMatrix(cardDeck[0], 16, 5, 261);
        MonopolyCanvas.readIntMatrix(aiParamTable, 34, 3, 263);
        MonopolyCanvas.readIntMatrix(groupBonusTable, 8, 3, 264);
        MonopolyCanvas.readIntMatrix(rankGroupTable, 8, 3, 265);
        MonopolyCanvas.readIntMatrix(cashStrategyTable, 9, 3, 266);
        // When no save loads, running stays false, so isRunning reports that there is no game to
        // continue.
        if (!MonopolyCanvas.loadSaveGame()) {
            running = false;
        }
    }

    public static void setStartingCash(int cash) {
        startingCash = cash;
    }

    public static int getStartingCash() {
        return startingCash;
    }

    /**
     * Resets the board, the players, the dice, the decks, the bank supply and all three sessions,
     * optionally deals random properties, and counts the game in the stats.
     */
    public static void newGame() {
        running = false;
        actionPending = false;
        for (int index = 0; index < 40; ++index) {
            tileHouses[index] = 0;
            // Tiles of type above 0 go back to the bank as -1. The rest get -3, so the unowned
            // tests in landOnTile and in the dealing loop pass them by.
            if (tileType[index] > 0) {
                tileOwner[index] = -1;
                continue;
            }
            tileOwner[index] = -3;
        }
        // An out-of-range current index becomes -1, and nextActiveIndex turns that into player 0
        // on the first advance.
        if (currentIndex < -1 || currentIndex >= playerCount) {
            currentIndex = -1;
        }
        previousIndex = -1;
        for (int i1 = 0; i1 < playerCount; ++i1) {
            players[i1].reset();
        }
        diceTotal = 0;
        doublesCount = 0;
        rolledDoubles = false;
        // A fresh seed for the dice stream, which rollDice keeps apart from the shared random
        // stream.
        rngSeed = MediaManager.randomInt(Integer.MAX_VALUE);
        activeSlot = -1;
        drawnCard[0] = -1;
        drawnCard[1] = -1;
        cardDisabled[0] = false;
        cardDisabled[1] = false;
        cardPending = false;
        freshTurn = true;
        // shuffle both card decks
        for (int k = 0; k < 2; ++k) {
            // drawCard advances before it reads, so the first card dealt is the one after this
            // random start.
            cardIndex[k] = MediaManager.randomInt(16);
            // Five passes of sixteen random swaps shuffle the deck order in place.
            for (int m = 0; m < 5; ++m) {
                for (int i = 0; i < 16; ++i) {
                    int n = MediaManager.randomInt(16);
                    int i2 = cardOrder[k][i];
                    cardOrder[k][i] = cardOrder[k][n];
                    cardOrder[k][n] = i2;
                }
            }
        }
        // The bank's building stock, which addHouseStep and removeHouseStep check against when
        // rulesEnabled is set.
        houseSupply = 32;
        hotelSupply = 12;
        selecting = false;
        Board.resetSelection();
        auctionActive = false;
        Board.resetAuction();
        tradeOpen = false;
        Board.resetTrade();
        for (int n = 0; n < 40; ++n) {
            lockedPrice[n] = 0;
            lockCounter[n] = 0;
        }
        if (initialProperties > 0) {
            // Deals initialProperties rounds with one random tile per player each round. A picked
            // tile that is taken or not a property is passed over by stepping forward, so a taken
            // tile 39 moves the search on to 0.
            for (int n = 0; n < initialProperties; ++n) {
                for (int i = 0; i < playerCount; ++i) {
                    int i3 = MediaManager.randomInt(40);
                    while (tileType[i3] < 0 || tileOwner[i3] != -1) {
                        if (++i3 < 40) continue;
                        i3 -= 40;
                    }
                    players[i].buySquare(i3);
                }
            }
        }
        // running turns true only after the dealing above, so no onGameEvent call made during
        // setup reaches the listener.
        running = true;
        // An accumulating jackpot (-1) starts empty. A fixed setting keeps the value that
        // setJackpotSetting put in jackpot.
        if (jackpotSetting == -1) {
            jackpot = 0;
        }
        Board.recordGamePlayed();
    }

    /**
     * Reloads the saved game. If the stats show no game played yet, this one is counted.
     */
    public static void continueSavedGame() {
        if (!MonopolyCanvas.loadSaveGame()) {
            running = false;
        }
        if (MonopolyCanvas.gamesPlayed == 0) {
            Board.recordGamePlayed();
        }
    }

    /**
     * Reads fields in exactly the order save writes them. If a field is added to one method and
     * not the other, every later field is read from the wrong offset.
     */
    public static void load(DataInputStream inputStream) throws IOException {
        for (int index = 0; index < 4; ++index) {
            players[index].load(inputStream);
        }
        currentIndex = inputStream.readInt();
        previousIndex = inputStream.readInt();
        playerCount = inputStream.readInt();
        actionPending = inputStream.readBoolean();
        for (int index = 0; index < 2; ++index) {
            diceValues[index] = inputStream.readInt();
        }
        diceTotal = inputStream.readInt();
        doublesCount = inputStream.readInt();
        rolledDoubles = inputStream.readBoolean();
        rngSeed = inputStream.readInt();
        startingCash = inputStream.readInt();
        passGoAmount = inputStream.readInt();
        doubleSalary = inputStream.readBoolean();
        jackpot = inputStream.readInt();
        lastJackpot = inputStream.readInt();
        jackpotSetting = inputStream.readInt();
        activeSlot = inputStream.readInt();
        for (int index = 0; index < 2; ++index) {
            drawnCard[index] = inputStream.readInt();
            cardDisabled[index] = inputStream.readBoolean();
            cardIndex[index] = inputStream.readInt();
            for (int index2 = 0; index2 < 16; ++index2) {
                cardOrder[index][index2] = inputStream.readInt();
            }
        }
        cardPending = inputStream.readBoolean();
        freshTurn = inputStream.readBoolean();
        initialProperties = inputStream.readInt();
        houseLimit = inputStream.readInt();
        for (int index = 0; index < 40; ++index) {
            tileOwner[index] = inputStream.readInt();
            tileHouses[index] = inputStream.readInt();
        }
        selectingPlayer = inputStream.readInt();
        pendingAmount = inputStream.readInt();
        for (int index = 0; index < 40; ++index) {
            pendingHouses[index] = inputStream.readInt();
        }
        rulesEnabled = inputStream.readBoolean();
        houseSupply = inputStream.readInt();
        hotelSupply = inputStream.readInt();
        pendingHouseSupply = inputStream.readInt();
        pendingHotelSupply = inputStream.readInt();
        // Selection, trade and auction sessions are not stored, so they are closed here. For
        // auctions only the mode survives.
        selecting = false;
        tradeOpen = false;
        Board.resetTrade();
        auctionMode = inputStream.readInt();
        auctionActive = false;
        Board.resetAuction();
        for (int index = 0; index < 40; ++index) {
            lockedPrice[index] = inputStream.readInt();
            lockCounter[index] = inputStream.readInt();
        }
        // running is the last field, so a stream that ends early throws before the game can be
        // marked as running.
        running = inputStream.readBoolean();
    }

    /**
     * Writes the four players first and then the board fields, in the order load expects.
     */
    public static void save(DataOutputStream outputStream) throws IOException {
        for (int index = 0; index < 4; ++index) {
            players[index].save(outputStream);
        }
        outputStream.writeInt(currentIndex);
        outputStream.writeInt(previousIndex);
        outputStream.writeInt(playerCount);
        outputStream.writeBoolean(actionPending);
        for (int index = 0; index < 2; ++index) {
            outputStream.writeInt(diceValues[index]);
        }
        outputStream.writeInt(diceTotal);
        outputStream.writeInt(doublesCount);
        outputStream.writeBoolean(rolledDoubles);
        outputStream.writeInt(rngSeed);
        outputStream.writeInt(startingCash);
        outputStream.writeInt(passGoAmount);
        outputStream.writeBoolean(doubleSalary);
        outputStream.writeInt(jackpot);
        outputStream.writeInt(lastJackpot);
        outputStream.writeInt(jackpotSetting);
        outputStream.writeInt(activeSlot);
        for (int index = 0; index < 2; ++index) {
            outputStream.writeInt(drawnCard[index]);
            outputStream.writeBoolean(cardDisabled[index]);
            outputStream.writeInt(cardIndex[index]);
            for (int index2 = 0; index2 < 16; ++index2) {
                outputStream.writeInt(cardOrder[index][index2]);
            }
        }
        outputStream.writeBoolean(cardPending);
        outputStream.writeBoolean(freshTurn);
        outputStream.writeInt(initialProperties);
        outputStream.writeInt(houseLimit);
        for (int index = 0; index < 40; ++index) {
            outputStream.writeInt(tileOwner[index]);
            outputStream.writeInt(tileHouses[index]);
        }
        outputStream.writeInt(selectingPlayer);
        outputStream.writeInt(pendingAmount);
        for (int index = 0; index < 40; ++index) {
            outputStream.writeInt(pendingHouses[index]);
        }
        outputStream.writeBoolean(rulesEnabled);
        outputStream.writeInt(houseSupply);
        outputStream.writeInt(hotelSupply);
        outputStream.writeInt(pendingHouseSupply);
        outputStream.writeInt(pendingHotelSupply);
        outputStream.writeInt(auctionMode);
        for (int index = 0; index < 40; ++index) {
            outputStream.writeInt(lockedPrice[index]);
            outputStream.writeInt(lockCounter[index]);
        }
        outputStream.writeBoolean(running);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns null for indexes outside 0 to 3 rather than throwing.
     */
    public static Player getPlayer(int index) {
        if (index >= 0 && index < 4) {
            return players[index];
        }
        return null;
    }

    /**
     * An index of -1, used before the first turn, maps to player 0. Other out-of-range values give
     * null.
     */
    public static Player getCurrentPlayer() {
        if (currentIndex == -1) {
            return players[0];
        }
        if (currentIndex >= 0 && currentIndex < 4) {
            return players[currentIndex];
        }
        return null;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static Player getActivePlayer() {
        return players[Board.nextActiveIndex()];
    }

    /**
     * The current player keeps the turn only after rolling doubles while still in the game and
     * neither jailed nor suspended. Otherwise the index steps forward modulo playerCount, past
     * out-of-game players, and from -1 the first step gives 0. For example, with three players,
     * current 2 and player 0 out, the search passes 0 and returns 1.
     */
    public static int nextActiveIndex() {
        int index = currentIndex;
        if (currentIndex < 0 || players[currentIndex].isOutOfGame() || !rolledDoubles || players[currentIndex].isInJail() || players[currentIndex].isSuspended()) {
            while ((index = (index + 1) % playerCount) < 0 || players[index].isOutOfGame()) {
            }
        }
        return index;
    }

    /**
     * Stores one less than the requested index, so that the next advance without doubles steps
     * onto playerIndex unless that player is out. The return value is playerIndex itself.
     */
    public static int setCurrentIndex(int playerIndex) {
        currentIndex = playerIndex - 1;
        return currentIndex + 1;
    }

    public static void setPlayerCount(int playerCount) {
        Board.playerCount = playerCount;
    }

    public static int getPlayerCount() {
        return playerCount;
    }

    /**
     * Counts seated players (below playerCount) who are still in the game.
     */
    public static int countActivePlayers() {
        int count = 0;
        for (int index = 0; index < playerCount; ++index) {
            if (players[index].isOutOfGame()) continue;
            ++count;
        }
        return count;
    }

    private static int countHumanPlayers() {
        int count = 0;
        for (int index = 0; index < playerCount; ++index) {
            if (!players[index].isHuman()) continue;
            ++count;
        }
        return count;
    }

    public static boolean isActionPending() {
        return actionPending;
    }

    /**
     * The game ends once at most one player is left or no human is left among those still playing.
     */
    public static boolean isGameOver() {
        int activeCount = 0;
        boolean hadHuman = false;
        for (int index = 0; index < playerCount; ++index) {
            if (players[index].isOutOfGame()) continue;
            ++activeCount;
            if (!players[index].isHuman()) continue;
            hadHuman = true;
        }
        if (activeCount > 1 && hadHuman) {
            return false;
        }
        return true;
    }

    /**
     * Stops the game and picks the highest net worth. On a tie the lower index keeps the win,
     * because only a strictly higher score replaces it.
     */
    public static void resolveWinner() {
        running = false;
        int best = 0;
        int bestScore = players[0].getNetWorth();
        for (int index = 1; index < playerCount; ++index) {
            int score;
            if ((score = players[index].getNetWorth()) <= bestScore) continue;
            bestScore = score;
            best = index;
        }
        // The winner becomes currentIndex, so getCurrentPlayer reports the winner afterwards.
        currentIndex = best;
        // Stats only count games with exactly one human. A human win adds a won game, and each
        // computer's level is tallied.
        if (Board.countHumanPlayers() == 1) {
            if (players[currentIndex].isHuman()) {
                MonopolyCanvas.gamesWon++;
                for (int index = 0; index < playerCount; ++index) {
                    if (players[index].isHuman()) {
                        continue;
                    }
                    MonopolyCanvas.winsAgainstLevel[players[index].getLevel()]++;
                }
            }
            // This covers a game that was never counted at start, so that the win above has a
            // matching played game.
            if (MonopolyCanvas.gamesPlayed == 0) {
                Board.recordGamePlayed();
            }
        }
    }

    /**
     * Moves money and reports it. A source other than -1 pays the destination, where -1 as the
     * destination is the bank. A source of -1 means the bank pays the destination. With both at -1
     * nothing moves. actionType is passed to the listener unchanged.
     */
    public static void onGameEvent(int srcIndex, int destIndex, int amount, int actionType) {
        if (srcIndex != -1) {
            players[srcIndex].payTo(destIndex, amount);
        } else if (destIndex != -1) {
            players[destIndex].receive(amount);
        }
        if (running) {
            listener.onGameEvent(srcIndex, destIndex, amount, actionType);
        }
    }

    /**
     * Landing exactly on tile 0 earns the possibly doubled salary, while passing it earns the
     * plain amount. For example, 2000 with doubleSalary gives 4000 on landing and 2000 on passing.
     */
    public static int getSalary() {
        if (players[currentIndex].getPosition() == 0) {
            return Board.getSalaryAmount();
        }
        return passGoAmount;
    }

    public static int getPassGoAmount() {
        return passGoAmount;
    }

    public static int getSalaryAmount() {
        if (doubleSalary) {
            // Doubling is a left shift by one.
            return passGoAmount << 1;
        }
        return passGoAmount;
    }

    public static void setPassGoAmount(int passGoAmount) {
        Board.passGoAmount = passGoAmount;
    }

    public static boolean isDoubleSalary() {
        return doubleSalary;
    }

    public static void setDoubleSalary(boolean doubleSalary) {
        Board.doubleSalary = doubleSalary;
    }

    public static int getJackpot() {
        return jackpot;
    }

    public static int getJackpotSetting() {
        return jackpotSetting;
    }

    /**
     * -1 makes the jackpot build up from addToJackpot and start at 0. Any other value, 0 included,
     * sets the jackpot to that amount.
     */
    public static void setJackpotSetting(int jackpotSetting) {
        Board.jackpotSetting = jackpotSetting;
        if (jackpotSetting == -1) {
            jackpot = 0;
        } else {
            jackpot = jackpotSetting;
        }
    }

    /**
     * Payments add to the pot only in accumulating mode (-1).
     */
    public static void addToJackpot(int amount) {
        if (jackpotSetting == -1) {
            jackpot += amount;
        }
    }

    /**
     * Rolls two dice from 1 to 6 and returns their sum. With doubleCheck false, rolledDoubles and
     * doublesCount keep their values, which is how the utility card re-roll works.
     */
    public static int rollDice(boolean doubleCheck) {
        diceTotal = 0;
        // the dice use their own seed; the shared random stream is restored afterwards
        int temp = MediaManager.randomInt(Integer.MAX_VALUE);
        MediaManager.setRandomSeed(rngSeed);
        for (int index = 0; index < 2; ++index) {
            diceValues[index] = MediaManager.randomInt(6) + 1;
            diceTotal += diceValues[index];
        }
        if (doubleCheck) {
            if (diceValues[0] == diceValues[1]) {
                rolledDoubles = true;
                // doublesCount is cleared only by moveToNextPlayer, so it counts consecutive
                // doubles within one player's turn.
                ++doublesCount;
            } else {
                rolledDoubles = false;
            }
        }
        // The next seed is drawn from the dice stream and saved with the game, so a loaded game
        // rolls the same sequence it would have rolled.
        rngSeed = MediaManager.randomInt(Integer.MAX_VALUE);
        MediaManager.setRandomSeed(temp);
        return diceTotal;
    }

    public static int getDiceTotal() {
        return diceTotal;
    }

    public static int getDieValue(int index) {
        return diceValues[index];
    }

    public static boolean isDoubles() {
        return rolledDoubles;
    }

    public static int getActiveSlot() {
        return activeSlot;
    }

    /**
     * Returns -1 when no card has been drawn since the last reset.
     */
    public static int getDrawnCard() {
        if (activeSlot != -1) {
            return drawnCard[activeSlot];
        }
        return -1;
    }

    /**
     * Column 0 of a card row is the action type that executeDrawnCard switches on.
     */
    public static int getDrawnCardType() {
        if (activeSlot != -1 && drawnCard[activeSlot] != -1) {
            return cardDeck[activeSlot][drawnCard[activeSlot]][0];
        }
        return -1;
    }

    public static boolean isFreshTurn() {
        return freshTurn;
    }

    /**
     * Clears the flag that changes rent after a movement card. The return value is false whatever
     * the state was.
     */
    public static boolean clearCardPending() {
        cardPending = false;
        return false;
    }

    public static int getCardField(int slot, int cardId, int fieldIndex) {
        return cardDeck[slot][cardId][fieldIndex];
    }

    /**
     * Advances the slot's read position and returns the first card that may be dealt now, then
     * records it as drawn and clears freshTurn until executeDrawnCard runs.
     */
    private static int drawCard(int slot, int playerIndex, boolean useOldDeck) {
        int cardId = -1;
        boolean skip = true;
        while (skip) {
            cardIndex[slot] = (cardIndex[slot] + 1) % 16;
            skip = false;
            cardId = cardOrder[slot][cardIndex[slot]];
            // A type-11 card is passed over while its slot is disabled, which case 11 of
            // executeDrawnCard does when dealing it.
            if (cardDeck[slot][cardId][0] == 11 && cardDisabled[slot]) {
                skip = true;
                continue;
            }
            // skip collect-from-everyone cards that some player cannot pay
            if (cardDeck[slot][cardId][0] != 2) continue;
            // For example, if the card asks 500 of each other player and one player still in the
            // game cannot afford 500, skip is set and the next card in the order is tried.
            for (int index = 0; index < playerCount; ++index) {
                if (index == playerIndex || players[index].isOutOfGame() || players[index].canAfford(cardDeck[slot][cardId][1])) continue;
                skip = true;
            }
        }
        freshTurn = false;
        activeSlot = slot;
        drawnCard[slot] = cardId;
        return cardId;
    }

	/**
	 * Applies the drawn card's action to the current player. Fields 1 and 2 of the card row hold
	 * the amounts or the target that the type needs. freshTurn is set again, which undoes the
	 * draw's clearing.
	 */
	public static void executeDrawnCard() {
		if (activeSlot != -1 && drawnCard[activeSlot] != -1) {
			int cardSet = activeSlot, cardId = drawnCard[cardSet], playerIndex = currentIndex;
			freshTurn = true;
			int[] drawnCard=cardDeck[cardSet][cardId];
			switch (drawnCard[0]) {
			// Type 1: the bank pays field 1 to the player.
			case 1:
				onGameEvent(-1, playerIndex, drawnCard[1], 4);
				break;
			// Type 2: each other player not in debt pays field 1 to the bank, and the player then
			// receives the sum. For example, three such players and 500 give 1500. The sum is
			// written back into field 2 of the deck row.
			case 2:
				int totalPaid = 0;
				for (int i = 0; i < playerCount; ++i) {
					if (i != playerIndex && !players[i].isInDebt()) {
						players[i].payTo(-1, drawnCard[1]);
						totalPaid = totalPaid + drawnCard[1];
					}
				}
				onGameEvent(-1, playerIndex, totalPaid, 4);
				drawnCard[2] = totalPaid;
				break;
			// Type 3: the player pays field 1 to the bank.
			case 3:
				onGameEvent(playerIndex, -1, drawnCard[1], 4);
				break;
			// Type 4: a per-building charge. A hotel tile costs field 2, any other tile field 1
			// times its houses, and mortgaged tiles (-1) add nothing. For example, 250 and 1000
			// with one 2-house tile and one hotel give 1500.
			case 4:
				int amount = 0;
				for (int tile = 0; tile < 40; ++tile) {
					if (tileOwner[tile] == playerIndex) {
						if (Board.isHotel(tile)) {
							amount += drawnCard[2];
						} else if (tileHouses[tile] > 0) {
							amount += drawnCard[1] * tileHouses[tile];
						}
					}
				}
				onGameEvent(playerIndex, -1, amount, 4);
				break;
			// Type 5: each other player still in the game receives field 1, the player pays the
			// total to the bank, and the total is written into field 2.
			case 5:
				int winnings = 0;
				for (int i = 0; i < playerCount; ++i) {
					if (i == playerIndex || players[i].isOutOfGame()) continue;
					players[i].receive(drawnCard[1]);
					winnings += drawnCard[1];
				}
				onGameEvent(playerIndex, -1, winnings, 4);
				drawnCard[2] = winnings;
				break;
			// Type 6: moves forward to tile field 1. moveBy gets the step count from
			// distanceForward, so a target behind the player wraps around the board.
			case 6:
				int moveSteps = distanceForward(players[playerIndex].getPosition(), drawnCard[1]);
				players[playerIndex].moveBy(moveSteps);
				break;
			// Type 7: goes to the next type-10 tile. cardPending then makes getTileRent double
			// that tile's rent.
			case 7:
				int targetTile = Board.findNextOfType(10, players[playerIndex].getPosition());
				int moveDistance = Board.distanceForward(players[playerIndex].getPosition(), targetTile);
				players[playerIndex].moveBy(moveDistance);
				cardPending = true;
				break;
			// Type 8: goes to the next type-11 tile and rolls fresh dice without the doubles
			// check. With cardPending set, getTileRent uses column 1 times the new total.
			case 8:
				targetTile = Board.findNextOfType(11, players[playerIndex].getPosition());
				moveDistance = Board.distanceForward(players[playerIndex].getPosition(), targetTile);
				players[playerIndex].moveBy(moveDistance);
				Board.rollDice(false);
				cardPending = true;
				break;
			// Type 9: moves back field 1 tiles through setPosition rather than moveBy, so no step
			// count is walked. For example, 3 back from tile 2 lands on 39.
			case 9:
				moveDistance = players[playerIndex].getPosition() - drawnCard[1];
				if (moveDistance < 0) {
					moveDistance = moveDistance + 40;
				}
				players[playerIndex].setPosition(moveDistance);
				break;
			case 10:
				players[playerIndex].goToJail();
				break;
			case 11:
				// setCardAvailable inverts its argument, so passing false disables the slot. The
				// card is held as a pending charge until traded or used.
				setCardAvailable(cardSet, false);
				players[playerIndex].setJailCard(cardSet, true);
			}
		}
	}

	/**
	 * Passing true clears the disabled flag, so drawCard may deal the slot's type-11 card again.
	 */
	public static void setCardAvailable(int slot, boolean disabled) {
		cardDisabled[slot] = !disabled;
	}

	/**
	 * Forward steps from one tile to another on the 40-tile ring. For example, 35 to 5 is -30 plus
	 * 40, that is 10.
	 */
	private static int distanceForward(int fromTile, int toTile) {
		int distance;
		if ((distance = toTile - fromTile) < 0) {
			distance += 40;
		}
		return distance;
	}

	/**
	 * Hands the turn to nextActiveIndex and returns the resulting index. The card, doubles and
	 * action flags are cleared in both cases.
	 */
	public static int moveToNextPlayer() {
		int newIndex;
		// A new index starts a new turn. The same index, after doubles, only clears that player's
		// pending action.
		if ((newIndex = nextActiveIndex()) != currentIndex) {
			previousIndex = currentIndex;
			currentIndex = newIndex;
			doublesCount = 0;
			players[currentIndex].startTurn();
			int index = currentIndex;
			int currentLevel = players[index].getLevel();
			// The new player's level selects the column in AI table rows 6 (percentage) and 5
			// (interval in turns).
			int coveragePercent = aiParamTable[6][currentLevel];
			currentLevel = players[index].getLevel();
			int coverageInterval = aiParamTable[5][currentLevel];
			// The new player's own tiles age their locked prices. Tiles with no owner (-1 or
			// lower) lose their lock data.
			for (int tile = 0; tile < 40; ++tile) {
				if ((newIndex = tileOwner[tile]) == index) {
					++lockCounter[tile];
					// Decay starts once the counter reaches the interval, and it runs only while a
					// locked price is set.
					if (lockCounter[tile] >= coverageInterval && lockedPrice[tile] > 0) {
						int currentRent;
						if ((currentRent = players[newIndex].getMinimumValue(tile, 0, false)) < lockedPrice[tile]) {
							// Once the interval has passed, a locked price above the current rent
							// moves toward it by coveragePercent. For example, 50% from 400 toward
							// 200 gives 300. A locked price at or below the current rent is
							// dropped.
							lockedPrice[tile] = (coveragePercent * currentRent + (100 - coveragePercent) * lockedPrice[tile]) / 100;
						} else {
							// A locked price that is no longer above the current minimum value is
							// dropped.
							lockedPrice[tile] = 0;
						}
					}
				} else if (newIndex <= -1) {
					lockCounter[tile] = 0;
					lockedPrice[tile] = 0;
				}
			}
		} else {
			players[currentIndex].clearActionPending();
		}
		cardPending = false;
		rolledDoubles = false;
		actionPending = false;
		return currentIndex;
	}

	/**
	 * Returns the new position. A third consecutive doubles sends the player to jail instead, and
	 * the jail position is returned.
	 */
	public static int movePlayer() {
		if (doublesCount >= 3) {
			players[currentIndex].goToJail();
			return players[currentIndex].getPosition();
		}
		return players[currentIndex].moveBy(diceTotal);
	}

	/**
	 * Resolves the tile the current player stands on and returns a code: 0 for nothing or own
	 * tile, 1 for buyable, 2 for rent paid, 4 for a card from slot 0, 3 for a card from slot 1, 7
	 * for tile 4, 5 for a jackpot paid, 6 for tile 30 and 8 for tile 38.
	 */
	public static int landOnTile() {
	    int playerTileIndex = players[currentIndex].getPosition();
	    int n2 = 0;
	    actionPending = false;
	    if (tileType[playerTileIndex] > 0) {
	        // Owners -1 and -2 both count as unowned. actionPending lets the caller offer the
	        // tile.
	        if (tileOwner[playerTileIndex] == -1 || tileOwner[playerTileIndex] == -2) {
	            actionPending = true;
	            n2 = 1;
	        } else if (tileOwner[playerTileIndex] == currentIndex) {
	            n2 = 0;
	        } else {
	            // Another player's tile charges rent through the player, with -1 passed as its
	            // argument.
	            players[currentIndex].payRent(-1);
	            n2 = 2;
	        }
	    } else if (tileType[playerTileIndex] == -2) {
	    	// Type -2 draws from slot 0 and type -3 from slot 1. The card waits for
	    	// executeDrawnCard.
	    	drawCard(0, currentIndex, false);
	        n2 = 4;
	    } else if (tileType[playerTileIndex] == -3) {
	    	drawCard(1, currentIndex, false);
	        n2 = 3;
	    } else {
	        switch (playerTileIndex) {
	            case 4: {
	                players[currentIndex].payIncomeTax();
	                n2 = 7;
	                break;
	            }
	            case 20: {
	                boolean bl2 = false;
	                // A setting of 0 disables the payout. Accumulating mode (-1) pays out the pot
	                // and empties it. A positive setting pays its fixed amount every time without
	                // reducing it. lastJackpot records what was paid.
	                if (jackpotSetting != 0) {
	                    Board.onGameEvent(-1, currentIndex, jackpot, 7);
	                    lastJackpot = jackpot;
	                    if (jackpotSetting == -1) {
	                        jackpot = 0;
	                    }
	                    bl2 = true;
	                }
	                if (bl2) {
	                    n2 = 5;
	                }
	                break;
	            }
	            case 30: {
	                players[currentIndex].goToJail();
	                n2 = 6;
	                break;
	            }
	            case 38: {
	                players[currentIndex].payLuxuryTax();
	                n2 = 8;
	                break;
	            }
	            default:
	                break;
	        }
	    }
	    return n2;
	}

	public static int getTileValue(int index) {
		return tileValue[index];
	}

	/**
	 * Rent owed on a tile at its current level. Mortgaged tiles give 0.
	 */
	public static int getTileRent(int index) {
		int rentIndex = 0;
		int tileType = Board.tileType[index];
		int houseCount;
		if ((houseCount = tileHouses[index]) == -1) {
			return 0;
		}
		// Type 11: a multiplier times the dice total. It uses column 1 when one owner holds every
		// type-11 tile or a card sent the player here, and column 0 otherwise.
		if (tileType == 11) {
			if (ownsWholeType(11) || cardPending) {
				rentIndex = rentTable[index][1] * diceTotal;
			} else {
				rentIndex = rentTable[index][0] * diceTotal;
			}
		} else if (tileType == 10) {
			int ownedCount;
			if ((ownedCount = countTilesOfTypeOwnedBy(tileType, tileOwner[index])) >= 1) {
				rentIndex = rentTable[index][ownedCount - 1];
			}
			if (cardPending) {
				rentIndex <<= 1;
			}
		} else if (tileType >= 1 && tileType <= 8) {
			if (isHotel(index)) {
				rentIndex = rentTable[index][5];
			} else {
				rentIndex = rentTable[index][houseCount];
				if (houseCount == 0 && ownsWholeType(tileType)) {
					rentIndex <<= 1;
				}
			}
		}
		return rentIndex;
	}

	/**
	 * Reads rent column rentIndex directly, with -1 (mortgaged) giving 0.
	 */
	public static int getRentAt(int index, int rentIndex) {
		if (rentIndex == -1) {
			return 0;
		}
		return rentTable[index][rentIndex];
	}

	/**
	 * Rent for a given level rather than the stored one. Any level at or above houseLimit reads
	 * the hotel column. For type 11 it returns the multiplier alone, without dice or cardPending.
	 */
	public static int getRentForHouses(int index, int houses) {
		int rentIndex = 0;
		int tileType = Board.tileType[index];
		if (houses == -1) {
			return 0;
		}
		if (tileType == 11) {
			if (ownsWholeType(11)) {
				rentIndex = rentTable[index][1];
			} else {
				rentIndex = rentTable[index][0];
			}
		} else if (tileType == 10) {
			int ownedCount;
			if ((ownedCount = countTilesOfTypeOwnedBy(tileType, tileOwner[index])) >= 1) {
				rentIndex = rentTable[index][ownedCount - 1];
			}
		} else if (tileType >= 1 && tileType <= 8) {
			if (houses >= houseLimit) {
				rentIndex = rentTable[index][5];
			} else {
				rentIndex = rentTable[index][houses];
				if (houses == 0 && ownsWholeType(tileType)) {
					rentIndex <<= 1;
				}
			}
		}
		return rentIndex;
	}

	public static int getTileOwner(int index) {
		return tileOwner[index];
	}

	public static int getMortgageValue(int index) {
		return tileMortgageValue[index];
	}

    public static int getUnmortgageCost(int index) {
        // Costs a tenth more than the mortgage value. For example, 2000 becomes 2200.
        return tileMortgageValue[index] + tileMortgageValue[index] / 10;
    }

    /**
     * A building level of -1 marks a mortgaged tile.
     */
    public static boolean isMortgaged(int index) {
        if (tileHouses[index] == -1) {
            return true;
        }
        return false;
    }

    /**
     * Refuses a tile with houses, returning false. Otherwise it sets the level to -1 or 0 and
     * returns whether the tile is now mortgaged.
     */
    public static boolean setMortgaged(int index, boolean mortgage) {
        if (tileHouses[index] > 0) {
            return false;
        }
        tileHouses[index] = mortgage ? -1 : 0;
        if (tileHouses[index] == -1) {
            return true;
        }
        return false;
    }

    public static int getHouses(int index) {
        return tileHouses[index];
    }

    /**
     * Also lifts a mortgage, since the level becomes 0 and not -1.
     */
    public static int clearHouses(int index) {
        tileHouses[index] = 0;
        return tileHouses[index];
    }

    /**
     * Mortgaged tiles are left out, so their -1 does not reduce the total.
     */
    public static int sumHousesInType(int tileType) {
        int totalHouses = 0;
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || Board.isMortgaged(index)) continue;
            totalHouses += tileHouses[index];
        }
        return totalHouses;
    }

    /**
     * Any level at or above houseLimit counts as a hotel.
     */
    public static boolean isHotel(int index) {
        if (tileHouses[index] >= houseLimit) {
            return true;
        }
        return false;
    }

    public static int getHouseCost(int index) {
        return tileHouseCost[index];
    }

    /**
     * Only tiles of type above 0 are counted, so the -3 markers never match.
     */
    public static int countTilesOwnedBy(int ownerId) {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (tileOwner[index] != ownerId || tileType[index] <= 0) continue;
            ++count;
        }
        return count;
    }

    public static int getTileType(int index) {
        return tileType[index];
    }

    /**
     * True when the first tile of the type has an owner other than -1 and every later tile of the
     * type has the same owner. It is also true when the type has no tiles.
     */
    private static boolean ownsWholeType(int tileType) {
        int firstOwner = -1;
        for (int index = 0; index < 40; ++index) {
            int type = Board.tileType[index];
            if (type != tileType) continue;
            if (firstOwner == -1) {
                if (tileOwner[index] == -1) {
                    return false;
                }
                firstOwner = tileOwner[index];
                continue;
            }
            if (tileOwner[index] == firstOwner) continue;
            return false;
        }
        return true;
    }

    /**
     * True when every tile of the type belongs to ownerId, and also when the type has no tiles.
     */
    public static boolean ownsAllOfTypeFor(int tileType, int ownerId) {
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || tileOwner[index] == ownerId) continue;
            return false;
        }
        return true;
    }

    /**
     * seen has one slot per player index. Negative owners are skipped before they are used as an
     * index.
     */
    public static int countDistinctOwners(int tileType) {
        int ownerCount = 0;
        boolean[] seen = new boolean[]{false, false, false, false};
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || tileOwner[index] <= -1 || seen[tileOwner[index]]) continue;
            seen[tileOwner[index]] = true;
            ++ownerCount;
        }
        return ownerCount;
    }

    public static int countTilesOfTypeOwnedBy(int tileType, int ownerId) {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || tileOwner[index] != ownerId) continue;
            ++count;
        }
        return count;
    }

    /**
     * Counts tiles of the type not held by ownerId, unowned tiles included.
     */
    public static int countOtherOwners(int tileType, int ownerId) {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || tileOwner[index] == ownerId) continue;
            ++count;
        }
        return count;
    }

    public static int countTilesOfType(int tileType) {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType) continue;
            ++count;
        }
        return count;
    }

    /**
     * Searches from the tile after startIndex and wraps, so startIndex itself is checked last.
     * Returns -1 when nothing matches. For example, with the type on tiles 5 and 15, a start of 15
     * returns 5.
     */
    public static int findNextOfType(int tileType, int startIndex) {
        int foundIndex = -1;
        for (int offset = 0; offset < 40; ++offset) {
            if (++startIndex >= 40) {
                startIndex -= 40;
            }
            if (Board.tileType[startIndex] != tileType) continue;
            foundIndex = startIndex;
            break;
        }
        return foundIndex;
    }

    /**
     * The mirror of findNextOfType: it searches backward from the tile before startIndex, wrapping
     * from 0 to 39.
     */
    public static int findPrevOfType(int tileType, int startIndex) {
        int foundIndex = -1;
        for (int offset = 0; offset < 40; ++offset) {
            if (--startIndex < 0) {
                startIndex += 40;
            }
            if (Board.tileType[startIndex] != tileType) continue;
            foundIndex = startIndex;
            break;
        }
        return foundIndex;
    }

    /**
     * Returns the first player-owned tile of the type whose owner is not ownerId, or -1 if there
     * is none.
     */
    public static int getOtherOwner(int tileType, int ownerId) {
        for (int index = 0; index < 40; ++index) {
            if (Board.tileType[index] != tileType || tileOwner[index] < 0 || tileOwner[index] == ownerId) continue;
            return tileOwner[index];
        }
        return -1;
    }

    public static void setOwner(int ownerId, int index) {
        tileOwner[index] = ownerId;
    }

    public static void setInitialProperties(int count) {
        initialProperties = count;
    }

	public static int getInitialProperties() {
		return initialProperties;
	}

    public static void setHouseLimit(int houseLimit) {
        Board.houseLimit = houseLimit;
    }

    public static int getHouseLimit() {
        return houseLimit;
    }

    /**
     * Opens a building session for one player, with all pending changes at zero.
     */
    public static void startSelection(int playerIndex) {
        selectingPlayer = playerIndex;
        selecting = true;
        Board.resetSelection();
    }

    /**
     * pendingAmount is the net cost (positive means the player pays). pendingHouses holds the
     * level change per tile, and the two supply fields hold changes to the bank stock.
     */
    private static void resetSelection() {
        pendingAmount = 0;
        pendingHouseSupply = 0;
        pendingHotelSupply = 0;
        for (int index = 0; index < 40; ++index) {
            pendingHouses[index] = 0;
        }
    }

    public static void cancelSelection() {
        selecting = false;
        Board.resetSelection();
    }

    /**
     * Applies the pending changes if the player can pay the net amount. Otherwise it ends the
     * session without applying them and returns false, and the pending values stay until the next
     * start or cancel.
     */
    public static boolean confirmSelection() {
        if (selectingPlayer < 0 || selectingPlayer >= playerCount || !selecting || !Board.canAffordPending()) {
            selecting = false;
            return false;
        }
        for (int index = 0; index < 40; ++index) {
            // Only tiles the selecting player still owns receive their changes.
            if (tileOwner[index] != selectingPlayer || pendingHouses[index] == 0) continue;
            tileHouses[index] = tileHouses[index] + pendingHouses[index];
        }
        if (rulesEnabled) {
            houseSupply += pendingHouseSupply;
            hotelSupply += pendingHotelSupply;
        }
        // A net refund is paid by the bank. A total of zero goes through this second branch as a
        // payment of 0.
        if (pendingAmount > 0) {
            Board.onGameEvent(selectingPlayer, -1, pendingAmount, 9);
        } else {
            Board.onGameEvent(-1, selectingPlayer, -pendingAmount, 9);
        }
        selecting = false;
        return true;
    }

    /**
     * True while at least one of the selecting player's tiles has a pending change.
     */
    public static boolean hasPendingSelection() {
        for (int index = 0; index < 40; ++index) {
            if (tileOwner[index] != selectingPlayer || pendingHouses[index] == 0) continue;
            return true;
        }
        return false;
    }

    public static int getSelectionChange(int index) {
        return pendingHouses[index];
    }

    /**
     * During a session this is the level the tile will reach after confirming.
     */
    public static int getPreviewHouses(int index) {
        if (!selecting) {
            return tileHouses[index];
        }
        return tileHouses[index] + pendingHouses[index];
    }

    /**
     * Outside a session this subtracts the last applied change, because confirmSelection leaves
     * pendingHouses unchanged. For example, level 3 after confirming +2 gives 1.
     */
    public static int getPreviewBase(int index) {
        if (selecting) {
            return tileHouses[index];
        }
        return tileHouses[index] - pendingHouses[index];
    }

    public static int getPendingAmount() {
        return pendingAmount;
    }

    public static boolean canAffordPending() {
        return players[selectingPlayer].canAfford(pendingAmount);
    }

    /**
     * Removes every building in a street group and returns the money raised. Groups outside types
     * 1–8 give 0.
     */
    public static int sellAllOfType(int tileType) {
        int count = Board.countTilesOfType(tileType);
        int tileIndex = 0;
        int total = 0;
        int lastPlayer = -1;
        if (tileType >= 1 && tileType <= 8) {
            for (int i = 0; i < count; ++i) {
                tileIndex = Board.findNextOfType(tileType, tileIndex);
                lastPlayer = tileOwner[tileIndex];
                int gain = 0;
                // In a session, only the selecting player's tiles with a positive preview level
                // are changed, and the result lands in pendingAmount.
                if (selecting) {
                    int houses;
                    if (lastPlayer == selectingPlayer && (houses = tileHouses[tileIndex] + pendingHouses[tileIndex]) > 0) {
                        if (rulesEnabled) {
                            // A tile at houseLimit returns one hotel to the stock. Lower levels
                            // return their houses.
                            if (houses == houseLimit) {
                                ++pendingHotelSupply;
                            } else {
                                pendingHouseSupply += houses;
                            }
                        }
                        // Pending builds are undone at full cost. If the tile was mortgaged
                        // before, one of those steps was the unmortgage, so it is not counted and
                        // the pending change stays at 1, leaving level 0.
                        if (pendingHouses[tileIndex] > 0) {
                            int count2 = pendingHouses[tileIndex];
                            if (tileHouses[tileIndex] == -1) {
                                --count2;
                                pendingHouses[tileIndex] = 1;
                            } else {
                                pendingHouses[tileIndex] = 0;
                            }
                            gain = count2 * tileHouseCost[tileIndex];
                        }
                        // Built houses that remain sell at half cost, and the pending change is
                        // set to bring the level to 0. For example, cost 100, level 2 and +1
                        // pending: 100 for the pending build plus 2×50 gives 200.
                        if (tileHouses[tileIndex] + pendingHouses[tileIndex] > 0) {
                            gain += (tileHouses[tileIndex] + pendingHouses[tileIndex]) * (tileHouseCost[tileIndex] >> 1);
                            pendingHouses[tileIndex] = -tileHouses[tileIndex];
                        }
                        total += gain;
                    }
                } else {
                    // Outside a session, houses sell at half cost straight away, even a hotel
                    // level's full count.
                    int houses;
                    if ((houses = tileHouses[tileIndex]) > 0) {
                        if (rulesEnabled) {
                            if (tileHouses[tileIndex] == houseLimit) {
                                ++hotelSupply;
                            } else {
                                houseSupply += tileHouses[tileIndex];
                            }
                        }
                        gain = houses * (tileHouseCost[tileIndex] >> 1);
                        tileHouses[tileIndex] = 0;
                        total += gain;
                    }
                }
            }
            if (selecting) {
                pendingAmount -= total;
            } else {
                // The money goes to the owner of the last tile visited in the group.
                Board.onGameEvent(-1, lastPlayer, total, 9);
            }
            return total;
        }
        return 0;
    }

    /**
     * Walks the group in board order and keeps the tile whose preview level beats the stored best.
     * Starting at -2 lets even a mortgaged first tile win. Returns -1 for a type with no tiles.
     */
    public static int findMaxHousesTile(int tileType) {
        int count = Board.countTilesOfType(tileType);
        int bestTile = -1;
        int bestHouses = -2;
        int currentTile = 0;
        for (int i = 0; i < count; ++i) {
            if (Board.getPreviewHouses(currentTile = Board.findNextOfType(tileType, currentTile)) <= bestHouses) continue;
            bestHouses = tileHouses[currentTile];
            bestTile = currentTile;
        }
        return bestTile;
    }

    /**
     * Raises the chosen tile by one level in the current session and keeps the group even. Before
     * the chosen tile goes up, any other tile of the player's that sits below it is raised one
     * step. With actualTransaction false nothing changes and the cost is only measured. Returns 0
     * when the tile is not the selecting player's property.
     */
    public static int addHouseStep(int tileIndex, boolean actualTransaction) {
        int type = tileType[tileIndex];
        int n3 = Board.countTilesOfType(type);
        int iterator = 0;
        boolean addedHouse = false;
        if (tileOwner[tileIndex] == selectingPlayer && tileType[tileIndex] > 0) {
            // the other tiles of the group first, the chosen tile last
            for (int nowHouses = 0, i = 0; i < n3; ++i) {
                if ((iterator = Board.findNextOfType(type, iterator)) == tileIndex) continue;
                // propertyScratch has room for four tiles, so a group must not have more than
                // four.
                propertyScratch[nowHouses] = iterator;
                ++nowHouses;
            }
            propertyScratch[n3 - 1] = tileIndex;
            // The target is the chosen tile's current level. It only rises when the loop reaches
            // that tile, which comes last.
            int targetVal = tileHouses[tileIndex] + pendingHouses[tileIndex];
            int cost = 0;
            // Outside a street group, or without the whole group, the target drops to 0, so the
            // only step allowed is lifting a mortgage.
            if ((tileType[tileIndex] < 1 || tileType[tileIndex] > 8 || !Board.ownsAllOfTypeFor(type, selectingPlayer)) && targetVal > 0) {
                targetVal = 0;
            }
            for (int i = 0; i < n3; ++i) {
                if ((iterator = propertyScratch[i]) == tileIndex && targetVal < houseLimit) {
                    ++targetVal;
                }
                if ((tileType[iterator] < 1 || tileType[iterator] > 8 || !Board.ownsAllOfTypeFor(type, selectingPlayer)) && targetVal > 0) {
                    targetVal = 0;
                }
                if (tileType[iterator] > 8 && targetVal > 0) {
                    targetVal = 0;
                }
                // A tile rises only while below the target. During an auction, only pending sales
                // may be undone.
                if (!(tileHouses[iterator] + pendingHouses[iterator] < targetVal && tileOwner[iterator] == selectingPlayer && (!auctionActive || pendingHouses[iterator] < 0))) continue;
                int n4;
                // A level of -1 means mortgaged. Lifting it costs the mortgage value, plus a tenth
                // more when the mortgage was already in place before this selection.
                if (tileHouses[iterator] + pendingHouses[iterator] == -1) {
                    n4 = tileMortgageValue[iterator];
                    if (tileHouses[iterator] == -1) {
                        n4 += tileMortgageValue[iterator] / 10;
                    }
                } else if (pendingHouses[iterator] < 0) {
                    n4 = tileHouseCost[iterator] >> 1;
                } else {
                    n4 = tileHouseCost[iterator];
                }
                // Stops the loop when the player cannot afford the running cost. That check is
                // waived when the step undoes a sale while the player's cash is negative. It also
                // stops when, under the rules, no house is left, or no hotel when the next level
                // is houseLimit.
                if (!players[selectingPlayer].canAfford(pendingAmount + cost + n4) && (pendingHouses[iterator] >= 0 || players[selectingPlayer].getCash() >= 0)
                        || rulesEnabled && tileHouses[iterator] + pendingHouses[iterator] >= 0 && (tileHouses[iterator] + pendingHouses[iterator] + 1 == houseLimit ? hotelSupply + pendingHotelSupply <= 0 : houseSupply + pendingHouseSupply <= 0)) break;
                cost += n4;
                if (actualTransaction) {
                    pendingHouses[iterator] = pendingHouses[iterator] + 1;
                } else {
                    addedHouse = true;
                }
                if (rulesEnabled && actualTransaction) {
                    // Reaching houseLimit takes one hotel and gives back houseLimit − 1 houses, so
                    // 4 with a limit of 5. A step from -1 to 0 uses no building.
                    if (tileHouses[iterator] + pendingHouses[iterator] == houseLimit) {
                        --pendingHotelSupply;
                        pendingHouseSupply += houseLimit - 1;
                        continue;
                    }
                    if (tileHouses[iterator] + pendingHouses[iterator] <= 0) continue;
                    --pendingHouseSupply;
                    continue;
                }
                if (!actualTransaction) continue;
                pendingHouseSupply = -1;
            }
            if (actualTransaction) {
                pendingAmount += cost;
            }
            // A possible step that costs nothing still returns 1, so a dry run can report that
            // something would change.
            if (addedHouse && cost == 0) {
                cost = 1;
            }
            return cost;
        }
        return 0;
    }

    public static int addHouse(int index) {
        return Board.addHouseStep(index, true);
    }

    /**
     * The reverse of addHouseStep. Any other group tile above the chosen tile's level drops one
     * step first, then the chosen tile drops one, stopping at -1 (mortgaged). The return value is
     * the refund as a negative number. A dry run whose refund is 0 returns 1.
     */
    public static int removeHouseStep(int tileIndex, boolean actualTransaction) {
        int type = tileType[tileIndex];
        int n3 = Board.countTilesOfType(type);
        int iterator = 0;
        boolean removedHouse = false;
        if (tileOwner[tileIndex] == selectingPlayer && tileType[tileIndex] > 0) {
            // the other tiles of the group first, the chosen tile last
            for (int nowHouses = 0, i = 0; i < n3; ++i) {
                if ((iterator = Board.findNextOfType(type, iterator)) == tileIndex) continue;
                propertyScratch[nowHouses] = iterator;
                ++nowHouses;
            }
            propertyScratch[n3 - 1] = tileIndex;
            int targetVal = tileHouses[tileIndex] + pendingHouses[tileIndex];
            int refund = 0;
            for (int i = 0; i < n3; ++i) {
                if ((iterator = propertyScratch[i]) == tileIndex && targetVal > -1) {
                    --targetVal;
                }
                // Only the selecting player's tiles above the target are lowered.
                if (!(tileHouses[iterator] + pendingHouses[iterator] > targetVal && tileOwner[iterator] == selectingPlayer)) continue;
                // Under the rules, a hotel cannot come down unless the stock holds the houseLimit
                // − 1 houses it turns back into.
                if (rulesEnabled && tileHouses[iterator] + pendingHouses[iterator] == houseLimit && houseSupply + pendingHouseSupply < houseLimit - 1) {
                    break;
                }
                // Dropping from level 0 to -1 mortgages the tile. The refund is the mortgage value,
                // plus a tenth when the mortgage was already there and is being undone.
                if (tileHouses[iterator] + pendingHouses[iterator] == 0) {
                    refund += tileMortgageValue[iterator];
                    if (tileHouses[iterator] == -1) {
                        refund += tileMortgageValue[iterator] / 10;
                    }
                } else if (pendingHouses[iterator] <= 0) {
                    refund += tileHouseCost[iterator] >> 1;
                } else {
                    refund += tileHouseCost[iterator];
                }
                if (actualTransaction) {
                    pendingHouses[iterator] = pendingHouses[iterator] - 1;
                } else {
                    removedHouse = true;
                }
                if (rulesEnabled && actualTransaction) {
                    // Leaving hotel level returns the hotel and takes houseLimit − 1 houses. Any
                    // other drop that stays at 0 or above returns one house, and a drop to -1
                    // returns none.
                    if (tileHouses[iterator] + pendingHouses[iterator] + 1 == houseLimit) {
                        ++pendingHotelSupply;
                        pendingHouseSupply -= houseLimit - 1;
                        continue;
                    }
                    if (tileHouses[iterator] + pendingHouses[iterator] < 0) continue;
                    ++pendingHouseSupply;
                    continue;
                }
                if (!actualTransaction) continue;
                pendingHouseSupply = 1;
            }
            if (actualTransaction) {
                pendingAmount -= refund;
            }
            if (removedHouse && refund == 0) {
                refund = -1;
            }
            return -refund;
        }
        return 0;
    }

    public static int removeHouse(int index) {
        return Board.removeHouseStep(index, true);
    }

    public static int getSelectingPlayer() {
        return selectingPlayer;
    }

    public static Player getSelectedPlayer() {
        if (selectingPlayer >= 0 && selectingPlayer < playerCount) {
            return Board.getPlayer(selectingPlayer);
        }
        return null;
    }

    /**
     * Stock including the session's pending changes.
     */
    public static int getHouseSupply() {
        return houseSupply + pendingHouseSupply;
    }

    public static int getHotelSupply() {
        return hotelSupply + pendingHotelSupply;
    }

    public static boolean isRulesEnabled() {
        return rulesEnabled;
    }

    public static void setRulesEnabled(boolean rulesEnabled) {
        Board.rulesEnabled = rulesEnabled;
    }

    /**
     * Rent at the tile's preview level, through getRentForHouses.
     */
    public static int getTileSellValue(int index) {
        return Board.getRentForHouses(index, tileHouses[index] + pendingHouses[index]);
    }

    /**
     * Opens a trade between two players. Side 0 is player1 and side 1 is player2.
     */
    public static void startTrade(int player1, int player2) {
        tradeParties[0] = player1;
        tradeParties[1] = player2;
        players[player1].beginTrade(0);
        players[player2].beginTrade(1);
        Board.resetTrade();
        tradeOpen = true;
    }

    /**
     * Runs only when the trade is open and both sides have accepted. The order matters: cash moves
     * first, then prices are locked while the old owners still hold the tiles, then the tiles
     * change hands, and last the cards move.
     */
    public static boolean completeTrade() {
        if (tradeOpen && tradeAccepted[0] && tradeAccepted[1]) {
            for (int index = 0; index < 2; ++index) {
                players[tradeParties[index]].computeTradeBalance();
            }
            // A positive tradeCash is paid by side 0 to side 1, and a negative one the other way
            // round.
            if (tradeCash > 0) {
                onGameEvent(tradeParties[0], tradeParties[1], tradeCash, 1);
            } else if (tradeCash < 0) {
                onGameEvent(tradeParties[1], tradeParties[0], -tradeCash, 1);
            }
            for (int index = 0; index < 40; ++index) {
                int n3;
                int ownerIndex;
                if (!tradeOffered[index]) continue;
                if (players[tradeParties[0]].ownsSquare(index)) {
                    // ownerIndex here is the receiving side and n3 the giving side.
                    ownerIndex = 1;
                    n3 = 0;
                } else {
                    if (!players[tradeParties[1]].ownsSquare(index)) continue;
                    ownerIndex = 0;
                    n3 = 1;
                }
                Player playerValue = players[tradeParties[ownerIndex]];
                // The tile's value for the receiver is scaled by the ratio of the two sides'
                // totals and locked as its price.
                Board.lockPrice(index, playerValue.getSquareValue(index, tradeParties[ownerIndex]) * players[tradeParties[ownerIndex]].getSideTotal(ownerIndex) / players[tradeParties[ownerIndex]].getSideTotal(n3));
            }
            for (int index = 0; index < 40; ++index) {
                if (!tradeOffered[index]) continue;
                int ownerIndex;
                if (players[tradeParties[0]].ownsSquare(index)) {
                    ownerIndex = tradeParties[1];
                } else {
                    if (!players[tradeParties[1]].ownsSquare(index)) continue;
                    ownerIndex = tradeParties[0];
                }
                // Buildings anywhere in the tile's group are sold off before the tile changes
                // owner.
                int n4 = Board.sumHousesInType(tileType[index]);
                if (n4 > 0) {
                    Board.sellAllOfType(tileType[index]);
                }
                tileOwner[index] = ownerIndex;
            }
            for (int index = 0; index < 2; ++index) {
                int ownerIndex;
                int from;
                if (!tradeCardOffered[index]) continue;
                // The holder loses the card and the other party gains it.
                if (players[tradeParties[0]].hasJailCardAt(index)) {
                    ownerIndex = tradeParties[0];
                    from = tradeParties[1];
                } else {
                    if (!players[tradeParties[1]].hasJailCardAt(index)) continue;
                    ownerIndex = tradeParties[1];
                    from = tradeParties[0];
                }
                players[from].setJailCard(index, true);
                players[ownerIndex].setJailCard(index, false);
            }
            tradeOpen = false;
            return true;
        }
        return false;
    }

    /**
     * Clears cash, acceptances, offers and their saved copies, and closes the trade.
     */
    public static void resetTrade() {
        tradeCash = 0;
        savedTradeCash = 0;
        tradeOpen = false;
        for (int index = 0; index < 2; ++index) {
            tradeAccepted[index] = false;
            savedTradeAccepted[index] = false;
        }
        for (int index = 0; index < 40; ++index) {
            tradeOffered[index] = false;
            savedTradeOffered[index] = false;
        }
        for (int index = 0; index < 2; ++index) {
            tradeCardOffered[index] = false;
            savedTradeCardOffered[index] = false;
        }
    }

    public static boolean isTradeOpen() {
        return tradeOpen;
    }

    public static void setTradeAccepted(int side, boolean accepted) {
        tradeAccepted[side] = accepted;
    }

    public static boolean isSecondAccepted() {
        return tradeAccepted[1];
    }

    /**
     * Changes the counterpart and clears the offer, but keeps the open state as it was.
     */
    public static void setTradeSecondParty(int playerIndex) {
        tradeParties[1] = playerIndex;
        players[playerIndex].beginTrade(1);
        boolean bl2 = tradeOpen;
        Board.resetTrade();
        tradeOpen = bl2;
    }

    public static int getTradeParty(int side) {
        return tradeParties[side];
    }

    public static Player getTradeParticipant(int side) {
        if (tradeParties[side] >= 0 && tradeParties[side] < playerCount) {
            return Board.getPlayer(tradeParties[side]);
        }
        return null;
    }

    /**
     * Takes a snapshot of the offer that restoreTradeState can roll back to.
     */
    public static void saveTradeState() {
        savedTradeCash = tradeCash;
        for (int index = 0; index < 40; ++index) {
            savedTradeOffered[index] = tradeOffered[index];
        }
        for (int index = 0; index < 2; ++index) {
            savedTradeAccepted[index] = tradeAccepted[index];
            savedTradeCardOffered[index] = tradeCardOffered[index];
        }
    }

    public static void restoreTradeState() {
        tradeCash = savedTradeCash;
        for (int index = 0; index < 2; ++index) {
            tradeAccepted[index] = savedTradeAccepted[index];
        }
        for (int index = 0; index < 40; ++index) {
            tradeOffered[index] = savedTradeOffered[index];
        }
        for (int index = 0; index < 2; ++index) {
            tradeCardOffered[index] = savedTradeCardOffered[index];
        }
    }

    /**
     * Rejects tiles that neither party owns. Any change clears both acceptances.
     */
    public static boolean setTradeOffered(int tileIndex, boolean offered) {
        int owner = tileOwner[tileIndex];
        if (tradeParties[0] != owner && tradeParties[1] != owner) {
            return false;
        }
        tradeOffered[tileIndex] = offered;
        Board.clearTradeAccepted();
        return true;
    }

    public static boolean isTradeOffered(int tileIndex) {
        return tradeOffered[tileIndex];
    }

    /**
     * A side of -1 counts the offered tiles of both parties.
     */
    public static int countTradeOffered(int side) {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (!tradeOffered[index] || side != -1 && tradeParties[side] != tileOwner[index]) continue;
            ++count;
        }
        return count;
    }

    /**
     * True if an offered tile belongs to a group that has buildings on any tile.
     */
    public static boolean hasTradeOfferedHouses(int side) {
        for (int index = 0; index < 40; ++index) {
            if (!tradeOffered[index] || side != -1 && tradeParties[side] != tileOwner[index] || Board.sumHousesInType(tileType[index]) <= 0) continue;
            return true;
        }
        return false;
    }

    public static boolean hasTradeOfferedMortgaged(int side) {
        for (int index = 0; index < 40; ++index) {
            if (!tradeOffered[index] || side != -1 && tradeParties[side] != tileOwner[index] || !Board.isMortgaged(index)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the stored offer value, so it is false both when neither party holds the card and
     * when withdrawing it.
     */
    public static boolean setTradeCardOffered(int slot, boolean offered) {
        if (!players[tradeParties[0]].hasJailCardAt(slot) && !players[tradeParties[1]].hasJailCardAt(slot)) {
            return false;
        }
        tradeCardOffered[slot] = offered;
        Board.clearTradeAccepted();
        return offered;
    }

    public static boolean isTradeCardOffered(int slot) {
        return tradeCardOffered[slot];
    }

    /**
     * Clamps the amount to what the paying side holds, or to 0 when its cash is negative. For
     * example, offering 500 with 300 in hand stores 300. Acceptances are cleared only when the
     * value actually changes.
     */
    public static int setTradeCash(int amount) {
        if (amount > 0 && !players[tradeParties[0]].canAfford(amount)) {
            if (players[tradeParties[0]].getCash() >= 0) {
                amount = players[tradeParties[0]].getCash();
            } else {
                amount = 0;
            }
        } else if (amount < 0 && !players[tradeParties[1]].canAfford(-amount)) {
            if (players[tradeParties[1]].getCash() >= 0) {
                amount = -players[tradeParties[1]].getCash();
            } else {
                amount = 0;
            }
        }
        if (tradeCash != amount) {
            tradeCash = amount;
            Board.clearTradeAccepted();
        }
        return amount;
    }

    public static int getTradeCash() {
        return tradeCash;
    }

    private static void clearTradeAccepted() {
        for (int index = 0; index < 2; ++index) {
            tradeAccepted[index] = false;
        }
    }

    public static void setAuctionMode(int auctionMode) {
        Board.auctionMode = auctionMode;
    }

    public static int getAuctionMode() {
        return auctionMode;
    }

    /**
     * Bidding order starts with the player after the current one.
     */
    public static boolean startAuction(int tileIndex) {
        auctionTile = tileIndex;
        Board.resetAuction();
        auctionStart = (currentIndex + 1) % playerCount;
        auctionActive = true;
        return true;
    }

    /**
     * Resolves the auction if no bid has resolved it yet. A negative result returns the tile to
     * the bank as -1. Otherwise the winner pays auctionBid to the bank, that bid becomes the
     * locked price, and the winner takes the tile.
     */
    public static int finishAuction() {
        if (!auctionActive) {
            return -1;
        }
        if (!auctionResolved) {
            Board.updateAuction();
        }
        auctionActive = false;
        if (auctionWinner < 0) {
            tileOwner[auctionTile] = -1;
            return auctionWinner;
        }
        Board.onGameEvent(auctionWinner, -1, auctionBid, 10);
        // The price paid becomes the tile's locked price, and its counter restarts.
        Board.lockPrice(auctionTile, auctionBid);
        tileOwner[auctionTile] = auctionWinner;
        return auctionWinner;
    }

    public static boolean isAuctionActive() {
        return auctionActive;
    }

    public static int getAuctionTile() {
        return auctionTile;
    }

    public static int getAuctionBid() {
        return auctionBid;
    }

    public static int getAuctionWinner() {
        return auctionWinner;
    }

    public static boolean isAuctionTie() {
        return auctionTie;
    }

    /**
     * Players still in the game start with a bid of 0. Empty or out seats get -1, which excludes
     * them.
     */
    private static void resetAuction() {
        auctionWinner = -1;
        auctionBid = 0;
        auctionResolved = false;
        auctionTie = false;
        for (int index = 0; index < 4; ++index) {
            if (index < playerCount && !players[index].isOutOfGame()) {
                auctionBids[index] = 0;
                continue;
            }
            auctionBids[index] = -1;
        }
    }

    public static int getAuctionBidOf(int playerIndex) {
        return auctionBids[playerIndex];
    }

    /**
     * A bid the player cannot afford is lowered to their cash.
     */
    public static int setAuctionBid(int playerIndex, int amount) {
        if (!players[playerIndex].canAfford(amount)) {
            amount = players[playerIndex].getCash();
        }
        auctionBids[playerIndex] = amount;
        // A zero bid only forces a re-evaluation at auctionMode 1, where everyone must bid before the
        // auction resolves.
        if (amount > 0 || auctionMode == 1) {
            auctionResolved = false;
            Board.updateAuction();
        }
        return amount;
    }

	/**
	 * Ranks the bids and returns the winner code: a player index, -1 when no one bid, -2 when
	 * every bid is negative, or -3 for a tie round at auctionMode 1. It also keeps auctionBid from
	 * ever going down.
	 */
	public static int updateAuction() {
		int index;
		int index2 = index = auctionStart;
		int bestPlayer = auctionStart;
		if (auctionMode == 1) {
			for (int i = 0; i < playerCount; ++i) {
				// At auctionMode 1 nothing resolves while a player still in the game has not bid.
				if (auctionBids[i] == 0 && !players[i].isOutOfGame()) {
					return -1;
				}
			}
		}
		// index2 is the highest bidder, bestPlayer the highest among the others
		for (int i = 1; i < playerCount; ++i) {
			// On equal bids the earlier player in bidding order stays on top, because a bid must
			// be strictly higher to replace it.
			if (auctionBids[index = (index + 1) % playerCount] > auctionBids[index2]) {
				index2 = index;
			}
		}
		index = auctionStart;
		if (index2 == index) {
			bestPlayer = (index + 1) % playerCount;
		}
		for (int i = 0; i < playerCount; ++i) {
			if ((index = (index + 1) % playerCount) != index2 && auctionBids[index] > auctionBids[bestPlayer]
					&& !players[index].isOutOfGame()) {
				bestPlayer = index;
			}
		}
		auctionResolved = true;
		int nextBid;
		if (auctionBids[index2] <= 0) {
			auctionWinner = (auctionBids[index2] < 0) ? -2 : -1;
			nextBid = 0;
		} else if (auctionBids[bestPlayer] == auctionBids[index2]) {
			auctionTie = true;
			auctionWinner = index2;
			nextBid = auctionBids[index2];
			// At auctionMode 1 a tie starts a new round (-3). Only the tied top bidders stay in with a
			// bid of 0, and everyone else is out.
			if (auctionMode == 1) {
				auctionWinner = -3;
				for (int i = 0; i < playerCount; ++i) {
					auctionBids[i] = (auctionBids[i] < nextBid) ? -1 : 0;
				}
				auctionBid = 0;
				return auctionWinner;
			}
		} else {
			auctionTie = false;
			auctionWinner = index2;
			// The winner pays the runner-up's bid plus 10, capped at their own bid. At auctionMode 2
			// they pay their full bid.
			nextBid = (auctionBids[bestPlayer] + 10 <= auctionBids[index2] && auctionMode != 2) ? auctionBids[bestPlayer]
					+ 10 : auctionBids[index2];
		}
		nextBid = (nextBid < 0) ? 0 : nextBid;
		auctionBid = (nextBid > auctionBid) ? nextBid : auctionBid;
		// After each update, a bidder whose liquid value is below the current price is dropped by
		// setting their bid to -1.
		for (int i = 0; i < playerCount; ++i) {
			if (auctionBids[i] != -1 && !players[i].isOutOfGame()) {
				nextBid = players[i].getLiquidValue();
				if (auctionBid > nextBid) {
					auctionBids[i] = -1;
				}
			}
		}
		return auctionWinner;
	}

	/**
	 * Returns the first tile with owner -2, searching tiles 1 to 39 and then 0, or -1 if there is
	 * none.
	 */
	public static int findBankAuctionTile(int startIndex) {
		int index = 0;
		int endIndex = -1;
		for (int i = 0; i < 40; ++i) {
			if (++index >= 40) {
				index -= 40;
			}
			if (tileOwner[index] == -2) {
				endIndex = index;
				break;
			}
		}
		return endIndex;
	}

    public static void resetStats() {
        MonopolyCanvas.gamesPlayed = 0;
        MonopolyCanvas.gamesWon = 0;
        running = false;
        for (int index = 0; index < 3; ++index) {
            MonopolyCanvas.gamesAgainstLevel[index] = 0;
            MonopolyCanvas.winsAgainstLevel[index] = 0;
        }
    }

    /**
     * Counts the game, and one game against each computer's level, only when exactly one human is
     * playing.
     */
    private static void recordGamePlayed() {
        if (Board.countHumanPlayers() == 1) {
            MonopolyCanvas.gamesPlayed++;
            for (int index = 0; index < playerCount; ++index) {
                if (players[index].isHuman()) {
                    continue;
                }
                MonopolyCanvas.gamesAgainstLevel[players[index].getLevel()]++;
            }
        }
    }

    /**
     * Codes -1 to -4 return sums or totals directly. For example, 6 is even with level 3, so it
     * gives the sum of gamesAgainstLevel.
     */
    public static int getStat(int playerNum) {
        switch (playerNum) {
            case -1: {
                return Board.sumComputerGames();
            }
            case -2: {
                return MonopolyCanvas.gamesWon;
            }
            case -3: {
                return MonopolyCanvas.gamesPlayed;
            }
            case -4: {
                return Board.sumLosses();
            }
        }
        // Odd codes read winsAgainstLevel and even ones gamesAgainstLevel, with the level in the upper
        // bits. Level 3 is the sum over all three. For example, 5 gives winsAgainstLevel[2].
        int n2 = (playerNum & 1) != 0 ? 1 : 0;
        int n3 = playerNum >> 1;
        if (n2 != 0) {
            return n3 == 3 ? Board.sumLosses() : MonopolyCanvas.winsAgainstLevel[n3];
        }
        return n3 == 3 ? Board.sumComputerGames() : MonopolyCanvas.gamesAgainstLevel[n3];
    }

    private static int sumComputerGames() {
        int sum = 0;
        for (int index = 0; index < 3; ++index) {
            sum += MonopolyCanvas.gamesAgainstLevel[index];
        }
        return sum;
    }

    private static int sumLosses() {
        int sum = 0;
        for (int index = 0; index < 3; ++index) {
            sum += MonopolyCanvas.winsAgainstLevel[index];
        }
        return sum;
    }

    public static int getAiParam(int i, int j) {
        return aiParamTable[i][j];
    }

    /**
     * Maps groups 1–8 to rows 0–7 and gives 0 for anything else.
     */
    public static int getGroupBonus(int i, int j) {
        if (i >= 1 && i <= 8) {
            return groupBonusTable[i - 1][j];
        }
        return 0;
    }

    /**
     * Maps groups 1–8 to rows 0–7. Any other value is returned unchanged.
     */
    public static int getGroupByRank(int i, int j) {
        if (i >= 1 && i <= 8) {
            return rankGroupTable[i - 1][j];
        }
        return i;
    }

    public static int getLockedPrice(int index) {
        return lockedPrice[index];
    }

    /**
     * Setting a price restarts its aging counter, which moveToNextPlayer advances.
     */
    public static void lockPrice(int index, int lockedPrice) {
        Board.lockedPrice[index] = lockedPrice;
        lockCounter[index] = 0;
    }

    public static int getLockCounter(int index) {
        return lockCounter[index];
    }

    public static int getCashStrategy(int i, int j) {
        return cashStrategyTable[i][j];
    }

    /**
     * Optionally gives the tile to the player, and clears actionPending in both cases.
     */
    public static void applyTransfer(int playerIndex, int tileIndex, boolean ownerChange) {
        if (ownerChange) {
            tileOwner[tileIndex] = playerIndex;
        }
        actionPending = false;
    }

	/**
	 * Working list of one group's tile indexes for the building steps.
	 */
	private static int[] propertyScratch = new int[4];

	private static GameScreen listener;

	private static Board instance;

	private static boolean running;

	private static Player[] players = new Player[4];

	/**
	 * -1 before the first turn, otherwise a player index.
	 */
	private static int currentIndex;

	private static int previousIndex;

	private static int playerCount;

	private static int rngSeed;

    private static int[] diceValues = new int[2];
    private static int diceTotal;
    private static int doublesCount;
    private static boolean rolledDoubles;

	private static int[] priceTable = new int[7];

	private static int startingCash;

	private static int passGoAmount;

	private static boolean doubleSalary;

	private static int jackpot;

	private static int lastJackpot;

	private static int jackpotSetting;

	private static int activeSlot;

	/**
	 * Per slot, the index of the last card drawn, or -1 if none.
	 */
	private static int[] drawnCard = new int[2];

	private static boolean[] cardDisabled = new boolean[2];

	/**
	 * Two slots, 16 cards each, and 5 fields per card, with field 0 as the action type.
	 */
	private static int[][][] cardDeck = new int[2][16][5];

	/**
	 * Set by a movement card, and changes getTileRent for type 10 and 11 tiles until cleared.
	 */
	private static boolean cardPending;

	private static boolean freshTurn;

	/**
	 * Deck order per slot. cardIndex is the read position within it.
	 */
	private static int[][] cardOrder = new int[2][16];

	private static int[] cardIndex = new int[2];

	private static int initialProperties;

	private static int houseLimit;

	/**
	 * -1 for unowned, -2 also treated as unowned, -3 for non-property tiles, and otherwise a
	 * player index.
	 */
	private static int[] tileOwner = new int[40];

	/**
	 * -1 for mortgaged, 0 for bare, and houseLimit or above for a hotel.
	 */
	private static int[] tileHouses = new int[40];

	private static int[] tileType = new int[40];
	private static int[] tileValue = new int[40];
	private static int[] tileHouseCost = new int[40];
	private static int[] tileMortgageValue = new int[40];
	private static int[][] rentTable = new int[40][6];

	private static boolean actionPending;

	private static int selectingPlayer;

	private static int pendingAmount;

	/**
	 * Level change per tile in the open building session. It is left in place after confirmation.
	 */
	private static int[] pendingHouses = new int[40];

	private static boolean rulesEnabled;

	private static int houseSupply;

	private static int hotelSupply;

	private static int pendingHouseSupply;

	private static int pendingHotelSupply;

	private static boolean selecting;

	private static int[] tradeParties = new int[2];

	private static int tradeCash;

	private static boolean[] tradeAccepted = new boolean[2];

	private static boolean[] tradeOffered = new boolean[40];

	private static boolean tradeOpen;

	private static int savedTradeCash;

	private static boolean[] savedTradeAccepted = new boolean[2];

	private static boolean[] savedTradeOffered = new boolean[40];

	private static boolean[] savedTradeCardOffered = new boolean[2];

	private static int auctionMode;

	private static int auctionBid;

	private static int auctionWinner;

	private static int auctionTile;

	private static int auctionStart;

	/**
	 * Per player: -1 for out, 0 for no bid yet, otherwise the amount.
	 */
	private static int[] auctionBids = new int[4];

	private static boolean auctionResolved;

	private static boolean auctionActive;

    private static int[][] aiParamTable = new int[34][3];
    private static int[][] groupBonusTable = new int[8][3];
    private static int[][] rankGroupTable = new int[8][3];
    private static int[][] cashStrategyTable = new int[9][3];

	/**
	 * Locked price per tile from auctions and trades, with the turns since it was set.
	 */
	private static int[] lockedPrice = new int[40];
    private static int[] lockCounter = new int[40];

    public static final int[] playerColors = { 255, 65280, 16711680, 12609792 };
    public static final int[] tileColors = { 0, 9718042, 114943, 15153341, 15052034, 15335424, 16250880, 47616, 17824 };

	/**
	 * Creates the four Player objects and fills in the default settings.
	 */
	public Board() {
        instance = this;
        // Defaults set twice. The later assignments win, so auctionMode starts at 2.
        playerCount = 2;
        startingCash = 15000;
        passGoAmount = 2000;
        doubleSalary = false;
        jackpotSetting = 0;
        initialProperties = 0;
        houseLimit = 5;
        rulesEnabled = true;
        auctionMode = 1;
        int n3 = 0;
        // Each deck starts in order 0 to 15, and newGame shuffles it.
        while (n3 < 2) {
            cardIndex[n3] = 0;
            int n2 = 0;
            while (n2 < 16) {
                cardOrder[n3][n2] = n2++;
            }
            n3++;
        }
        startingCash = 15000;
        passGoAmount = 2000;
        doubleSalary = false;
        jackpot = 0;
        lastJackpot = 0;
        jackpotSetting = 0;
        initialProperties = 0;
        houseLimit = 5;
        rulesEnabled = true;
        auctionMode = 2;
        int n2 = 0;
        while (n2 < 4) {
            players[n2] = new Player();
            ++n2;
        }
    }
}
