package com.ea.monopoly;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-player state for a board game seat: money, board position, jail status, debt and the AI's
 * trade and bid reasoning. Squares are indexed 0 to 39 and most player references are indexes into
 * Board's player list, with -1 and -2 used as special non-player values.
 */
public class Player
{
    private int playerIndex,
                token,
                cash,
                position,
                previousPosition,
                jailState,
                payee,
                debt,
                incomeTax,
                baseLevel,
                level,
                partnerIndex,
                idleTurns,
                groupId,
                targetSquare,
                rivalIndex,
                side,
                threshold;
    /**
     * groupSquares holds up to four squares of one group while building decisions are made;
     * sideTotals holds the valued worth of each side of the current trade, index 0 and 1 matching
     * the trade participants.
     */
    private int[] groupSquares = new int[4],
                  sideTotals = new int[2];
    private boolean actionPending, passedGo, outOfGame, human, tradeLocked;
    /**
     * Two slots, one per jail card kind; hasJailCard, useJailCard and the trade code all index
     * these with 0 or 1.
     */
    private boolean[] jailCards = new boolean[2];
    /**
     * Defaults here are replaced by reset for a new game or by load for a saved one; jailState -1
     * means free and payee -2 means no payment yet.
     */
    public Player()
    {
        human = true;
        baseLevel = level = 1;
        jailState = incomeTax = -1;
        payee = -2;
        outOfGame = true;
        rivalIndex = side = -1;
    }
    /**
     * Seat 0 is always marked human and every other seat starts as AI; token starts equal to the
     * seat index.
     */
    public final void init(Board board, int seat)
    {
        playerIndex = token = seat;
        if(seat == 0)
        {
            human = true;
        } else
        {
            human = false;
        }
    }
    /**
     * Prepares the seat for a new game. Human seats are forced to level 2 here, so any earlier
     * level choice does not survive a reset.
     */
    public final void reset()
    {
        cash = Board.getStartingCash();
        position = 0;
        previousPosition = 0;
        passedGo = false;
        jailState = -1;
        incomeTax = -1;
        payee = -2;
        outOfGame = false;
        debt = 0;
        idleTurns = 0;
        jailCards[0] = false;
        jailCards[1] = false;
        if(human)
        {
            setLevel(2);
        }
    }
    /**
     * Field order must match save exactly, because the stream holds no tags. playerIndex,
     * partnerIndex and tradeLocked are not stored, so init and beginTrade must set them again
     * after a load.
     */
    public final void load(DataInputStream in) throws IOException
    {
        token = in.readInt();
        cash = in.readInt();
        position = in.readInt();
        previousPosition = in.readInt();
        jailState = in.readInt();
        passedGo = in.readBoolean();
        actionPending = in.readBoolean();
        outOfGame = in.readBoolean();
        payee = in.readInt();
        debt = in.readInt();
        incomeTax = in.readInt();
        for(int i = 0; i < 2; i++)
        {
            jailCards[i] = in.readBoolean();
        }
        human = in.readBoolean();
        baseLevel = in.readInt();
        level = in.readInt();
        idleTurns = in.readInt();
        groupId = in.readInt();
        targetSquare = in.readInt();
        rivalIndex = in.readInt();
        side = in.readInt();
        for(int j = 0; j < 2; j++)
        {
            sideTotals[j] = in.readInt();
        }
        threshold = in.readInt();
    }
    /**
     * Writes fields in the same order load reads them. Adding a field means changing both methods,
     * or older saves will read out of alignment.
     */
    public final void save(DataOutputStream out) throws IOException
    {
        out.writeInt(token);
        out.writeInt(cash);
        out.writeInt(position);
        out.writeInt(previousPosition);
        out.writeInt(jailState);
        out.writeBoolean(passedGo);
        out.writeBoolean(actionPending);
        out.writeBoolean(outOfGame);
        out.writeInt(payee);
        out.writeInt(debt);
        out.writeInt(incomeTax);
        for(int i = 0; i < 2; i++)
        {
            out.writeBoolean(jailCards[i]);
        }
        out.writeBoolean(human);
        out.writeInt(baseLevel);
        out.writeInt(level);
        out.writeInt(idleTurns);
        out.writeInt(groupId);
        out.writeInt(targetSquare);
        out.writeInt(rivalIndex);
        out.writeInt(side);
        for(int j = 0; j < 2; j++)
        {
            out.writeInt(sideTotals[j]);
        }
        out.writeInt(threshold);
    }
    /**
     * Runs at the start of each turn. A jailed player's counter goes up by one, which is what
     * mustLeaveJail tests against 3; a suspended player (-2) becomes free again.
     */
    public final void startTurn()
    {
        if(isInJail())
        {
            jailState++;
        } else
        if(isSuspended())
        {
            jailState = -1;
        }
        passedGo = false;
        idleTurns++;
        // Setting -1 makes getIncomeTax fill in its default again on the next call.
        incomeTax = -1;
        actionPending = false;
        // Clearing the partner allows a new jail-card trade to be tried this turn.
        partnerIndex = -1;
    }
    public final boolean isActionPending()
    {
        return actionPending;
    }
    public final void clearActionPending()
    {
        actionPending = false;
    }
    public final boolean isOutOfGame()
    {
        return outOfGame;
    }
    /**
     * Removes the player from the game. The creditor is the player owed when a debt exists, -2
     * when the bank takes the assets under an active auction mode, and otherwise -1 (the bank).
     */
    public final void goBankrupt()
    {
        int creditor = -1;
        if(payee != -1 && debt > 0)
        {
            creditor = payee;
        } else
        {
            // With no player creditor, payee is set to the bank. outOfGame is set and then cleared
            // again around the auction-mode check, so it is false when the loop below runs.
            payee = -1;
            outOfGame = true;
            if(Board.getAuctionMode() != 0 && !Board.isGameOver())
            {
                creditor = -2;
            }
            outOfGame = false;
        }
        if(cash > 0 && creditor > -1)
        {
            Board.onGameEvent(-1, creditor, cash, 0);
        }
        // Hand every owned square over to the creditor
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                // Mortgaged squares keep their state when passed to a player creditor. Unmortgaged
                // ones, and every square going to the bank, have their houses sold and are
                // released first.
                if(!Board.isMortgaged(j) || creditor == -1 || creditor == -2)
                {
                    if(Board.getHouses(j) > 0)
                    {
                        Board.sellAllOfType(Board.getTileType(j));
                    }
                    Board.clearHouses(j);
                }
                Board.setOwner(creditor, j);
                Board.lockPrice(j, 0);
                // A player taking over a mortgaged square pays one tenth of its mortgage value to
                // the bank.
                if(Board.isMortgaged(j) && creditor > -1)
                {
                    Board.onGameEvent(creditor, -1, Board.getMortgageValue(j) / 10, 11);
                }
            }
        }

        // Held jail cards go to a player creditor, and are otherwise given back to the card pile.
        for(int k = 0; k < 2; k++)
        {
            if(jailCards[k])
            {
                jailCards[k] = false;
                if(creditor > -1)
                {
                    Board.getPlayer(creditor).jailCards[k] = true;
                } else
                {
                    Board.setCardAvailable(k, true);
                }
            }
        }

        // Positive cash is replaced by -1, which marks the player as in debt for isInDebt;
        // negative cash is left as it is.
        if(cash > 0)
        {
            cash = -1;
        }
        outOfGame = true;
    }
    public final int getToken()
    {
        return token;
    }
    public final void setToken(int i)
    {
        token = i;
    }
    public final int getCash()
    {
        return cash;
    }
    private int adjustCash(int amount)
    {
        cash += amount;
        return cash;
    }
    /**
     * Negative amounts are always affordable, because they mean money coming in.
     */
    public final boolean canAfford(int amount)
    {
        if(cash < amount && amount >= 0)
        {
            return false;
        }
        return true;
    }
    public final boolean isInDebt()
    {
        if(cash < 0)
        {
            return true;
        }
        return false;
    }
    /**
     * Counts full price for every owned square, mortgaged or not, plus the full cost of its
     * houses.
     */
    public final int getNetWorth()
    {
        int total = cash;
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                total += Board.getTileValue(j);
                if(Board.getHouses(j) > 0)
                {
                    total += Board.getHouses(j) * Board.getHouseCost(j);
                }
            }
        }

        return total;
    }
    /**
     * Cash that could be raised now: the mortgage value of each unmortgaged square plus half the
     * build cost of each house. Example: one unmortgaged square worth 600 on mortgage with 2
     * houses costing 1000 each, and 300 cash, gives 300 + 600 + 1000 = 1900.
     */
    public final int getLiquidValue()
    {
        int total = cash;
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                if(!Board.isMortgaged(j))
                {
                    total += Board.getMortgageValue(j);
                }
                if(Board.getHouses(j) > 0)
                {
                    total += Board.getHouses(j) * (Board.getHouseCost(j) >> 1);
                }
            }
        }

        return total;
    }
    /**
     * -1 means unset; the first call after startTurn or reset fills in 2000.
     */
    public final int getIncomeTax()
    {
        if(incomeTax == -1)
        {
            incomeTax = 2000;
        }
        return incomeTax;
    }
    /**
     * Tax is paid to the bank and the same amount is added to the pot, so pot rules see it.
     */
    public final int payIncomeTax()
    {
        incomeTax = 2000;
        Board.onGameEvent(playerIndex, -1, 2000, 8);
        payee = -1;
        Board.addToJackpot(2000);
        return 2000;
    }
    public final int payLuxuryTax()
    {
        Board.onGameEvent(playerIndex, -1, 1000, 8);
        payee = -1;
        Board.addToJackpot(1000);
        return 1000;
    }
    /**
     * Pays as much as the player can; the rest stays in debt and is passed on by receive later.
     * Example: cash 300 and amount 500 gives debt 200, cash -200, and the payee gets 300.
     */
    public final int payTo(int recipient, int amount)
    {
        if(amount > cash)
        {
            debt = amount - cash;
        } else
        {
            debt = 0;
        }
        adjustCash(-amount);
        // Payee -1 is the bank, which gets no receive call.
        if(-1 != recipient)
        {
            Board.getPlayer(recipient).receive(amount - debt);
        }
        payee = recipient;
        return amount - debt;
    }
    /**
     * Adds the money and passes on as much as is needed of any outstanding debt to payee. When the
     * debt is covered, only the debt amount is passed on.
     */
    public final int receive(int amount)
    {
        adjustCash(amount);
        // Money received first settles an outstanding debt
        if(debt >= amount && debt > 0)
        {
            if(payee >= 0)
            {
                Board.getPlayer(payee).receive(amount);
            }
            debt -= amount;
        } else
        if(amount > debt && debt > 0)
        {
            if(payee >= 0)
            {
                Board.getPlayer(payee).receive(debt);
            }
            debt = 0;
        }
        return amount;
    }
    public final int getPosition()
    {
        return position;
    }
    public final int getPreviousPosition()
    {
        return previousPosition;
    }
    /**
     * A direct jump never counts as passing Go, even if the new square is lower than the old one.
     */
    public final void setPosition(int square)
    {
        previousPosition = position;
        position = square;
        passedGo = false;
    }
    /**
     * Moves forward around the 40-square board with wraparound. Example: from 35 with a roll of 8
     * the new square is 3, and because 35 > 3 the Go salary is paid.
     */
    public final int moveBy(int steps)
    {
        previousPosition = position;
        position += steps;
        position %= 40;
        Board.clearCardPending();
        // After a double roll the player rolls again, so the square's action stays pending only
        // when there was no double or the player is suspended.
        if(!Board.isDoubles() || isSuspended())
        {
            actionPending = true;
        }
        if(previousPosition > position)
        {
            Board.onGameEvent(-1, playerIndex, Board.getSalary(), 5);
            passedGo = true;
        } else
        {
            passedGo = false;
        }
        return position;
    }
    /**
     * Also requires the player not to be in jail, so going to jail after a wrap is not reported as
     * passing Go.
     */
    public final boolean hasPassedGo()
    {
        if(passedGo && previousPosition > position && !isInJail())
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final int getJailState()
    {
        return jailState;
    }
    /**
     * jailState is -1 when free, -2 when suspended, and 0 or more while in jail, counting the
     * turns already begun there.
     */
    public final boolean isInJail()
    {
        if(jailState >= 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean isSuspended()
    {
        if(jailState == -2)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean hasJailCard()
    {
        if(!jailCards[0] && !jailCards[1])
        {
            return false;
        } else
        {
            return true;
        }
    }
    public final boolean hasJailCardAt(int slot)
    {
        return jailCards[slot];
    }
    /**
     * True once three turns have been started in jail, which forces leaving.
     */
    public final boolean mustLeaveJail()
    {
        if(jailState >= 3)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final void setActionPending()
    {
        actionPending = true;
    }
    /**
     * Square 10 is the jail square. passedGo is cleared so no salary is reported for this move.
     */
    public final void goToJail()
    {
        jailState = 0;
        passedGo = false;
        previousPosition = position;
        position = 10;
        actionPending = true;
    }
    public final void suspend()
    {
        jailState = -2;
    }
    /**
     * force pays even when the player cannot afford 500, which may leave cash negative.
     */
    public final boolean payBail(boolean force)
    {
        if(force || canAfford(500))
        {
            Board.onGameEvent(playerIndex, -1, 500, 3);
            jailState = -1;
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Slot 1 is used before slot 0 when both are held; the card goes back to the pile.
     */
    public final boolean useJailCard()
    {
        if(hasJailCard())
        {
            jailState = -1;
            int slot = 0;
            if(jailCards[1])
            {
                slot = 1;
            }
            jailCards[slot] = false;
            Board.setCardAvailable(slot, true);
            return true;
        } else
        {
            return false;
        }
    }
    public final void setJailCard(int slot, boolean held)
    {
        jailCards[slot] = held;
    }
    /**
     * -1 means the player's current square.
     */
    public final boolean canAffordSquare(int square)
    {
        if(square == -1)
        {
            square = position;
        }
        if(canAfford(Board.getTileValue(square)))
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * The argument is not used; rent is always for the current square, paid to its owner.
     */
    public final boolean payRent(int i)
    {
        int square = position;
        int owner = Board.getTileOwner(square);
        int rent = Board.getTileRent(square);
        Board.onGameEvent(playerIndex, owner, rent, 6);
        return true;
    }
    /**
     * -1 means the current square. Nothing happens when the price cannot be afforded, and the
     * caller is not told.
     */
    public final void buySquare(int square)
    {
        if(square == -1)
        {
            square = position;
        }
        int price = Board.getTileValue(square);
        if(!canAfford(price))
        {
            return;
        } else
        {
            Board.onGameEvent(playerIndex, -1, price, 2);
            Board.lockPrice(square, price);
            Board.applyTransfer(playerIndex, square, true);
            return;
        }
    }
    public final boolean ownsSquare(int square)
    {
        if(Board.getTileOwner(square) == playerIndex)
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Only an owned, unmortgaged square with no houses can be mortgaged.
     */
    public final boolean mortgage(int square)
    {
        if(!ownsSquare(square) || Board.isMortgaged(square) || Board.getHouses(square) != 0)
        {
            return false;
        } else
        {
            int mortgageValue = Board.getMortgageValue(square);
            Board.onGameEvent(-1, playerIndex, mortgageValue, 11);
            Board.sellAllOfType(Board.getTileType(square));
            Board.setMortgaged(square, true);
            return true;
        }
    }
    public final boolean unmortgage(int square)
    {
        // Lifting a mortgage costs its value plus ten percent
        int cost = Board.getMortgageValue(square) + Board.getMortgageValue(square) / 10;
        if(ownsSquare(square) && Board.isMortgaged(square) && canAfford(cost))
        {
            Board.onGameEvent(playerIndex, -1, cost, 11);
            Board.setMortgaged(square, false);
            return true;
        } else
        {
            return false;
        }
    }
    public final void resolvePurchase(boolean buy)
    {
        int square = position;
        if(buy)
        {
            buySquare(square);
        } else
        {
            Board.applyTransfer(playerIndex, square, false);
        }
    }

    public final boolean isHuman()
    {
        return human;
    }
    public final void setHuman(boolean flag)
    {
        human = flag;
        if(human)
        {
            setLevel(2);
        }
    }
    public final void setLevel(int i)
    {
        baseLevel = level = i;
    }
    public final int getBaseLevel()
    {
        return baseLevel;
    }
    public final int getLevel()
    {
        return level;
    }
    /**
     * Decides this player's answer to the trade on the table: 8 to accept, 9 to refuse, 10 when a
     * counter-offer it made itself would be accepted. ownSide is this player's side and otherSide
     * the other's; 9 comes back at once when this player is not part of the trade.
     */
    public final int evaluateDeal()
    {
        boolean refuse = false;
        int ownSide = 0;
        int otherSide = 1;
        if(Board.getTradeParty(0) != playerIndex)
        {
            ownSide = 1;
            otherSide = 0;
            if(Board.getTradeParty(1) != playerIndex)
            {
                refuse = true;
            }
        }
        if(refuse)
        {
            return 9;
        }
        // Refuse to give away a complete group or break up a group with the other side
        for(int square = 0; square < 40; square++)
        {
            if(!Board.isTradeOffered(square) || Board.getTileOwner(square) != playerIndex)
            {
                continue;
            }
            if(Board.ownsAllOfTypeFor(Board.getTileType(square), playerIndex))
            {
                refuse = true;
                break;
            }
            for(int otherSquare = 0; otherSquare < 40; otherSquare++)
            {
                if(!Board.isTradeOffered(otherSquare) || Board.getTileOwner(otherSquare) == playerIndex || Board.getTileType(otherSquare) != Board.getTileType(square))
                {
                    continue;
                }
                refuse = true;
                break;
            }

            if(refuse)
            {
                break;
            }
        }

        // When the other party is human, this player refuses if handing over the trade cash would
        // leave too little for expected costs.
        if(Board.getTradeParticipant(otherSide).human)
        {
            int reserve = estimateUpcomingCosts();
            if(ownSide == 0 && Board.getTradeCash() > 0)
            {
                if(!canAfford(reserve + Board.getTradeCash()))
                {
                    refuse = true;
                }
            } else
            if(ownSide == 1 && Board.getTradeCash() < 0)
            {
                if(!canAfford(reserve - Board.getTradeCash()))
                {
                    refuse = true;
                }
            }
        }
        // With this AI option on, refuse to give up squares for nothing when the other side
        // already owns at least twice as many squares.
        if(Board.getAiParam(26, level) != 0)
        {
            int ownedCount = Board.countTilesOwnedBy(playerIndex);
            int offeredCount = Board.countTradeOffered(ownSide);
            int otherOwnedCount = Board.countTilesOwnedBy(Board.getTradeParty(otherSide));
            if(Board.countTradeOffered(otherSide) <= 0 && otherOwnedCount >= ownedCount << 1 && offeredCount > 0)
            {
                refuse = true;
            }
        }
        int balance = computeTradeBalance();
        // The required margin is the smaller of half of either side's value and the level's cap,
        // so small trades need only a small edge.
        int margin = Math.min(Math.min(sideTotals[0] >> 1, sideTotals[1] >> 1), Board.getAiParam(1, level));
        // Refuse on any block above, when the incoming value is below this player's minimum, or
        // when this side gives at least as much and the gap is at or over the margin.
        int answer = refuse || sideTotals[otherSide] < threshold || sideTotals[ownSide] >= sideTotals[otherSide] && Math.abs(balance) >= margin ? 9 : 8;
        // Once per trade, try a counter-offer before refusing
        if(answer == 9 && !tradeLocked && !refuse)
        {
            // The offer is saved so it can be put back if the counter fails. tradeLocked stops the
            // recursive evaluateDeal below from making another counter.
            Board.saveTradeState();
            tradeLocked = true;
            Board.setTradeCash(0);
            computeTradeBalance();
            boolean keepCounter = true;
            if(sideTotals[ownSide] < sideTotals[otherSide])
            {
                adjustTradeCash(true);
            } else
            {
                boolean groupOffered = false;
                int target = findTradeTarget(1, Board.getTradeParty(otherSide));
                // Looks for a square that would leave a group one short, then two short.
                if(target == 0)
                {
                    target = findTradeTarget(2, Board.getTradeParty(otherSide));
                }
                if(target != 0)
                {
                    int group = Board.getTileType(target);
                    int groupSize = Board.countTilesOfType(group);
                    int groupSquare = 0;
                    for(int l4 = 0; l4 < groupSize; l4++)
                    {
                        groupSquare = Board.findNextOfType(group, groupSquare);
                        if(Board.getTileOwner(groupSquare) == playerIndex && Board.isTradeOffered(groupSquare))
                        {
                            groupOffered = true;
                            break;
                        }
                    }

                    // A square is added only if none of its group from this player is already in
                    // the trade.
                    if(!groupOffered)
                    {
                        Board.setTradeOffered(target, true);
                    }
                }
                adjustTradeCash(true);
            }
            computeTradeBalance();
            // The counter is dropped when this side ends up offering nothing or under a quarter of
            // what it receives.
            if(sideTotals[side] == 0 || sideTotals[side] < sideTotals[otherSide] >> 2)
            {
                keepCounter = false;
            }
            if(keepCounter && evaluateDeal() == 8)
            {
                answer = 10;
            } else
            {
                answer = 9;
                Board.restoreTradeState();
            }
        }
        Board.setTradeAccepted(ownSide, answer != 9);
        return answer;
    }
    /**
     * Chooses the AI bid for the square being auctioned and sets it on the board. Returns 13 for a
     * bid that may need cash raised, 14 for a normal bid, and 15 for no bid (bid set to -1).
     */
    public final int decideBid()
    {
        int square = Board.getAuctionTile();
        int worth = getSquareValue(square, playerIndex);
        // Example: valued rent 800 gives discount = -100, and the starting bid startBid is 700 plus
        // a random amount below 400.
        int discount = -(worth >> 1 >> 2);
        int reserve = estimateUpcomingCosts() >> 2;
        int ceiling = (worth * Board.getAiParam(27, level)) / 100;
        int startBid = worth + discount + MediaManager.randomInt(worth >> 1);
        int rivalCash = 0;
        // rivalCash is the most cash held by any other active player still bidding; it shows what
        // rivals could pay.
        for(int seat = 0; seat < Board.getPlayerCount(); seat++)
        {
            int seatCash = Board.getPlayer(seat).cash;
            if(seat != playerIndex && !Board.getPlayer(seat).outOfGame && Board.getAuctionBidOf(seat) != -1 && seatCash > rivalCash)
            {
                rivalCash = seatCash;
            }
        }

        boolean stretch = false;
        int bid;
        if(!canAfford(startBid + reserve))
        {
            if(Board.getAiParam(32, level) == 0 || canAfford(startBid))
            {
                bid = Math.max(cash - reserve, Math.min(cash, ceiling));
            } else
            {
                int group = Board.getTileType(square);
                // Stretching past cash is only worth it when a rival could outbid, or when this
                // square would finish a group and a rival holds over half this player's cash.
                if(rivalCash > cash || Board.countOtherOwners(group, playerIndex) == 1 && rivalCash > cash >> 1)
                {
                    stretch = true;
                }
                bid = startBid;
            }
        } else
        {
            bid = startBid;
        }
        if(!canAfford(bid) && !stretch)
        {
            bid = cash;
        }
        // In mode 2 the bid grows from the current highest bid: by a quarter of the gap (at most
        // +500, at least +10) when the target is close, or by half the target otherwise.
        if(Board.getAuctionMode() == 2)
        {
            int minimumBid = Board.getAuctionBid() + 10;
            if(bid > minimumBid)
            {
                if(minimumBid > bid >> 1)
                {
                    int maximumBid = Board.getAuctionBid() + 500;
                    bid -= Board.getAuctionBid();
                    bid >>= 2;
                    bid += Board.getAuctionBid();
                    if(bid > maximumBid)
                    {
                        bid = maximumBid;
                    }
                    if(minimumBid > bid)
                    {
                        bid = minimumBid;
                    }
                } else
                {
                    bid >>= 1;
                    if(Board.getAiParam(28, level) != 0)
                    {
                        if(bid > rivalCash)
                        {
                            bid = rivalCash + 1;
                        }
                        if(Board.getAuctionBid() > bid)
                        {
                            bid = Board.getAuctionBid() + 1;
                        }
                    }
                }
            } else
            if(bid < Board.getAuctionBid())
            {
                // -1 leaves the auction when the target is under the highest bid.
                bid = -1;
            }
        }
        if(!canAfford(bid))
        {
            if(stretch && raiseCash(bid, true) == -1)
            {
                stretch = false;
            }
            if(!canAfford(bid))
            {
                bid = cash;
            }
        }
        // In mode 1, matching the top bid exactly is avoided by bidding one less.
        if(Board.getAuctionMode() == 1)
        {
            int topBid = -1;
            for(int seat = 0; seat < Board.getPlayerCount(); seat++)
            {
                if(Board.getAuctionBidOf(seat) > topBid)
                {
                    topBid = Board.getAuctionBidOf(seat);
                }
            }

            if(bid == topBid)
            {
                bid--;
            }
        }
        if(bid > Board.getAuctionBidOf(playerIndex) && bid > 0 && (Board.getAuctionMode() != 2 || bid > Board.getAuctionBid()))
        {
            Board.setAuctionBid(playerIndex, bid);
            if(stretch)
            {
                return 13;
            } else
            {
                return 14;
            }
        } else
        {
            Board.setAuctionBid(playerIndex, -1);
            return 15;
        }
    }
    /**
     * Picks the AI's next step for this turn and returns a code to the caller: 6 after raising
     * cash, 7 when done or failing, 5 after building, 3 or 4 for a trade with a human or AI
     * player, 11 or 12 for buying or declining a square, 0 when nothing is pending.
     */
    public final int decideAction()
    {
        int result = -1;
        if(isInDebt())
        {
            if(raiseCash(0, false) == 6)
            {
                return 6;
            } else
            {
                return 7;
            }
        }
        // Decide whether to try getting out of jail this turn
        boolean leaveJail;
        if(!isInJail())
        {
            leaveJail = false;
        } else
        if(mustLeaveJail())
        {
            leaveJail = actionPending;
        } else
        if(actionPending)
        {
            leaveJail = false;
        } else
        if(!hasJailCard() && !canAfford(500))
        {
            leaveJail = false;
        } else
        if(!hasJailCard() || partnerIndex == -1)
        {
            int unowned = Board.countTilesOwnedBy(-1);
            int chance = Board.getAiParam(7, level) + unowned * Board.getAiParam(8, level);
            if(hasJailCard())
            {
                chance += Board.getAiParam(9, level);
            }
            if(MediaManager.randomInt(100) > chance)
            {
                leaveJail = false;
            } else
            {
                leaveJail = true;
            }
        } else
        {
            leaveJail = true;
        }
        if(leaveJail)
        {
            if(hasJailCard())
            {
                useJailCard();
                result = 2;
            } else
            {
                // Try to buy a jail card from another player
                int tradeResult = -1;
                if(!hasJailCard() && Board.getAiParam(10, level) != 0)
                {
                    int seller = -1;
                    for(int seat = 0; seat < Board.getPlayerCount(); seat++)
                    {
                        if(seat != playerIndex && seat != partnerIndex && Board.getPlayer(seat).hasJailCard())
                        {
                            seller = seat;
                            break;
                        }
                    }

                    // Only players with a higher index than the last partner are asked, so each
                    // attempt moves to a new seat.
                    if(seller != -1 && seller > partnerIndex)
                    {
                        if(!canAfford(300))
                        {
                            tradeResult = -1;
                        } else
                        {
                            partnerIndex = seller;
                            Board.startTrade(seller, playerIndex);
                            Board.setTradeCash(-300);
                            for(int slot = 0; slot < 2; slot++)
                            {
                                if(Board.getPlayer(seller).jailCards[slot])
                                {
                                    Board.setTradeCardOffered(slot, true);
                                    break;
                                }
                            }

                            if(evaluateDeal() == 8)
                            {
                                rivalIndex = seller;
                                tradeLocked = true;
                                if(Board.getPlayer(seller).human)
                                {
                                    tradeResult = 3;
                                } else
                                {
                                    tradeResult = 4;
                                }
                            } else
                            {
                                Board.resetTrade();
                                tradeResult = -1;
                            }
                        }
                    }
                }
                result = tradeResult;
                if(tradeResult == 4)
                {
                    result = negotiateWithRival();
                } else
                if(result == -1)
                {
                    if(!canAfford(500))
                    {
                        if(raiseCash(500, false) == 6)
                        {
                            return 6;
                        }
                        payBail(true);
                        return 7;
                    }
                    // Bail is forced, so cash may go negative and is settled at once.
                    payBail(true);
                    if(isInDebt())
                    {
                        if(raiseCash(0, false) == 6)
                        {
                            return 1;
                        }
                        return 7;
                    }
                    result = 1;
                }
            }
        } else
        if(Board.isActionPending())
        {
            int outcome = -1;
            int square = position;
            if(!human)
            {
                boolean buy = false;
                if(canAffordSquare(square))
                {
                    if(Board.getAiParam(32, level) == 0 || Board.getAuctionMode() == 0)
                    {
                        if(Board.countOtherOwners(Board.getTileType(square), playerIndex) == 1 || Board.getAiParam(33, level) <= MediaManager.randomInt(100))
                        {
                            buy = true;
                        }
                    } else
                    {
                        for(int seat = 0; seat < Board.getPlayerCount(); seat++)
                        {
                            // When auctions apply, the square is bought if some active rival could
                            // pay half its price, so a rival cannot get it cheaply at auction.
                            if(seat != playerIndex && !Board.getPlayer(seat).outOfGame && Board.getPlayer(seat).canAfford(Board.getTileValue(square) >> 1))
                            {
                                buy = true;
                            }
                        }

                    }
                    resolvePurchase(buy);
                    if(buy)
                    {
                        outcome = 11;
                    } else
                    {
                        outcome = 12;
                    }
                } else
                if(Board.getAiParam(31, level) != 0 && Board.countOtherOwners(Board.getTileType(square), playerIndex) == 1)
                {
                    boolean worthRaising = true;
                    int needed = 0;
                    if(Board.getAiParam(32, level) == 0 || Board.getAuctionMode() == 0)
                    {
                        needed = Board.getTileValue(square);
                    } else
                    {
                        worthRaising = false;
                        for(int seat = 0; seat < Board.getPlayerCount(); seat++)
                        {
                            int seatCash = Board.getPlayer(seat).cash;
                            if(seat != playerIndex && !Board.getPlayer(seat).outOfGame && seatCash > cash)
                            {
                                worthRaising = true;
                            }
                            if(seatCash > needed)
                            {
                                needed = seatCash;
                            }
                        }

                        needed++;
                    }
                    if(worthRaising)
                    {
                        if(needed > Board.getTileValue(square))
                        {
                            needed = Board.getTileValue(square);
                        }
                        if(raiseCash(needed, true) != -1)
                        {
                            outcome = 6;
                        } else
                        {
                            resolvePurchase(false);
                            outcome = 12;
                        }
                    } else
                    {
                        resolvePurchase(false);
                        outcome = 12;
                    }
                } else
                {
                    resolvePurchase(false);
                    outcome = 12;
                }
            }
            result = outcome;
        } else
        if(!actionPending)
        {
            result = 0;
        } else
        {
            // After enough idle turns, propose a trade for a square that completes a group
            int tradeResult = -1;
            int target = 0;
            if(idleTurns > Board.getAiParam(2, level))
            {
                target = findTradeTarget(1, -2);
                if(target == 0 && idleTurns > Board.getAiParam(4, level))
                {
                    target = findTradeTarget(2, -2);
                }
            }
            if(target != 0)
            {
                int owner = Board.getTileOwner(target);
                int group = Board.getTileType(target);
                idleTurns = 0;
                int worth = getSquareValue(target, playerIndex);
                // Squares offered in return must together be valued between half and one and a
                // half times the target's value. After the first pass the lower bound is dropped.
                int lowerBound = worth >> 1;
                int upperBound = worth + (worth >> 1);
                int ratioLimit = (worth * Board.getAiParam(21, level)) / 100;
                Board.startTrade(owner, playerIndex);
                Board.setTradeOffered(target, true);
                int offeredTotal = 0;
                int offered = 0;
                int pass = 0;
                while(offered == 0 && pass < 2)
                {
                    pass++;
                    for(int square = 0; square < 40; square++)
                    {
                        int squareGroup = Board.getTileType(square);
                        if(Board.getTileOwner(square) == playerIndex && squareGroup != group && !Board.ownsAllOfTypeFor(squareGroup, playerIndex))
                        {
                            int newTotal = getSquareValue(square, playerIndex) + offeredTotal;
                            if(newTotal >= lowerBound && newTotal <= upperBound && (offered == 0 || newTotal < ratioLimit))
                            {
                                offered++;
                                Board.setTradeOffered(square, true);
                                offeredTotal = newTotal;
                            }
                        }
                    }

                    lowerBound = 0;
                }
                adjustTradeCash(false);
                // The trade is sent only when the other side would accept and this side gives at
                // least a quarter of what the other side gives.
                if(evaluateDeal() == 8 && sideTotals[side] > 0)
                {
                    int otherSide = side != 0 ? 0 : 1;
                    if(sideTotals[side] >= sideTotals[otherSide] >> 2)
                    {
                        idleTurns = 0;
                        groupId = group;
                        targetSquare = target;
                        rivalIndex = owner;
                        if(Board.getPlayer(owner).human)
                        {
                            tradeResult = 3;
                        } else
                        {
                            tradeResult = 4;
                        }
                    } else
                    {
                        Board.resetTrade();
                        tradeResult = -1;
                    }
                } else
                {
                    Board.resetTrade();
                    tradeResult = -1;
                }
            }
            if(tradeResult != -1)
            {
                if(tradeResult == 4)
                {
                    result = negotiateWithRival();
                } else
                if(tradeResult == 3)
                {
                    result = 3;
                }
            } else
            {
                // Spend spare cash on houses, or else on lifting mortgages
                int reserve = estimateUpcomingCosts();
                int buildResult = -1;
                if(cash > reserve)
                {
                    int group = 0;
                    int buildSquare = 0;
// Groups are tried from the highest rank down; the first fully owned group that is not fully built
// is chosen.
groups:
                    for(int rank = 8; rank >= 1; rank--)
                    {
                        int candidate = Board.getGroupByRank(rank, level);
                        if(!Board.ownsAllOfTypeFor(candidate, playerIndex))
                        {
                            continue;
                        }
                        int candidateSquare = Board.findPrevOfType(candidate, 0);
                        if(Board.isHotel(candidateSquare))
                        {
                            continue;
                        }
                        if(Board.getAiParam(0, level) != 0)
                        {
                            int groupSize = Board.countTilesOfType(candidate);
                            int groupSquare = 0;
                            for(int k9 = 0; k9 < groupSize; k9++)
                            {
                                groupSquare = Board.findNextOfType(candidate, groupSquare);
                                groupSquares[k9] = groupSquare;
                            }

                            // Only build when an opponent is approaching the group
                            boolean approaching = false;
                            for(int seat = 0; seat < Board.getPlayerCount(); seat++)
                            {
                                Player opponent = Board.getPlayer(seat);
                                if(seat == playerIndex || opponent.outOfGame)
                                {
                                    continue;
                                }
                                // An opponent counts as approaching when it stands between 9
                                // squares before the group's first square and 5 before its last,
                                // wrapping at 40. Example: a group at 1 to 3 gives 32 to 38 after
                                // wrapping.
                                int windowStart = groupSquares[0] - 9;
                                int windowEnd = groupSquares[groupSize - 1] - 5;
                                if(windowEnd < 0)
                                {
                                    windowStart += 40;
                                    windowEnd += 40;
                                }
                                if(windowStart < 0)
                                {
                                    windowStart += 40;
                                    if(opponent.position < windowStart && opponent.position > windowEnd)
                                    {
                                        continue;
                                    }
                                    approaching = true;
                                    break;
                                }
                                if(opponent.position >= windowStart && opponent.position <= windowEnd)
                                {
                                    approaching = true;
                                    break;
                                }
                            }

                            if(!approaching)
                            {
                                continue groups;
                            }
                        }
                        group = candidate;
                        buildSquare = candidateSquare;
                        break;
                    }

                    if(group != 0 && buildSquare >= 0)
                    {
                        Board.startSelection(playerIndex);
                        int housesAdded = 0;
                        boolean canAdd = true;
                        // Houses are added one at a time while cash still covers expected costs
                        // plus the plan so far and the next step.
                        for(int nextCost = reserve + Board.addHouseStep(buildSquare, false); canAfford(nextCost) && canAdd; nextCost = reserve + Board.getPendingAmount() + Board.addHouseStep(buildSquare, false))
                        {
                            if(Board.addHouseStep(buildSquare, true) == 0)
                            {
                                canAdd = false;
                            } else
                            {
                                housesAdded++;
                            }
                        }

                        int totalCost = reserve + Board.getPendingAmount();
                        // If the loop stopped because of cost after adding houses, the last step
                        // is undone so the reserve stays covered.
                        if(canAdd && housesAdded > 0 && !canAfford(totalCost))
                        {
                            Board.removeHouseStep(buildSquare, true);
                        }
                        if(Board.hasPendingSelection() && Board.canAffordPending())
                        {
                            if(Board.confirmSelection())
                            {
                                buildResult = 5;
                            } else
                            {
                                buildResult = -1;
                            }
                        } else
                        {
                            buildResult = -1;
                            Board.cancelSelection();
                        }
                    } else
                    {
                        boolean lifted = false;
                        // Lifting mortgages keeps twice the expected-cost reserve, more than
                        // building does.
                        int mortgageReserve = reserve << 1;
                        Board.startSelection(playerIndex);
squares:
                        for(int square = 39; square >= 0; square--)
                        {
                            int required = mortgageReserve + Board.getPendingAmount() + Board.getMortgageValue(square);
                            if(Board.getTileOwner(square) != playerIndex || !Board.isMortgaged(square) || !canAfford(required))
                            {
                                continue;
                            }
                            if(Board.getAiParam(0, level) != 0)
                            {
                                boolean near = false;
                                for(int seat = 0; seat < Board.getPlayerCount(); seat++)
                                {
                                    Player opponent = Board.getPlayer(seat);
                                    if(seat == playerIndex || opponent.outOfGame)
                                    {
                                        continue;
                                    }
                                    int windowStart = square - 9;
                                    int windowEnd = square - 5;
                                    if(windowEnd < 0)
                                    {
                                        windowStart += 40;
                                        windowEnd += 40;
                                    }
                                    if(windowStart < 0)
                                    {
                                        windowStart += 40;
                                        if(opponent.position < windowStart && opponent.position > windowEnd)
                                        {
                                            continue;
                                        }
                                        near = true;
                                        break;
                                    }
                                    if(opponent.position >= windowStart && opponent.position <= windowEnd)
                                    {
                                        near = true;
                                        break;
                                    }
                                }

                                if(!near)
                                {
                                    continue squares;
                                }
                            }
                            if(Board.addHouseStep(square, true) != 0)
                            {
                                lifted = true;
                            }
                        }

                        if(lifted)
                        {
                            if(Board.confirmSelection())
                            {
                                buildResult = 5;
                            } else
                            {
                                buildResult = -1;
                            }
                        } else
                        {
                            buildResult = -1;
                            Board.cancelSelection();
                        }
                    }
                }
                if(buildResult == 5)
                {
                    result = 5;
                } else
                {
                    result = 7;
                }
            }
        }
        return result;
    }
    /**
     * Finds a square owned by another player (any player when owner is -2) in a group where this
     * player holds some squares and misses exactly missing squares. Returns 0 when none is found,
     * so square 0 can never be a target.
     */
    private int findTradeTarget(int missing, int owner)
    {
        int result = 0;
        for(int k = 8; k >= 1; k--)
        {
            int group = Board.getGroupByRank(k, level);
            if(Board.countOtherOwners(group, playerIndex) != missing || Board.countTilesOfTypeOwnedBy(group, playerIndex) <= 0)
            {
                continue;
            }
            int square = 0;
            int groupSize = Board.countTilesOfType(group);
            for(int l1 = 0; l1 < groupSize; l1++)
            {
                square = Board.findNextOfType(group, square);
                int squareOwner = Board.getTileOwner(square);
                // A group is skipped when a square this player already owns there ranks below the
                // level's minimum.
                if(squareOwner == playerIndex && Board.getLockCounter(square) < Board.getAiParam(25, level))
                {
                    result = 0;
                    break;
                }
                if(result == 0 && squareOwner != playerIndex && squareOwner > -1 && (owner == -2 || owner == squareOwner) && Board.getLockCounter(square) >= Board.getAiParam(25, level)
                        && (!Board.isTradeOpen() || !Board.isTradeOffered(square)) && (square != targetSquare || idleTurns > Board.getAiParam(3, level)))
                {
                    result = square;
                }
            }

            if(result != 0)
            {
                return result;
            }
        }

        return result;
    }
    /**
     * Estimates the money this player is likely to lose soon, from rent on others' squares and the
     * two taxes, averaged over the board and weighed by dice chance for the next roll.
     */
    private int estimateUpcomingCosts()
    {
        int total = 0;
        for(int square = 0; square < 40; square++)
        {
            if(Board.getTileOwner(square) != playerIndex && Board.getTileOwner(square) > -1)
            {
                // Group 11 rent is multiplied by 7 here and by the roll below; it is treated as
                // depending on the dice.
                if(Board.getTileType(square) == 11)
                {
                    total += Board.getRentForHouses(square, Board.getHouses(square)) * 7;
                } else
                {
                    total += Board.getRentForHouses(square, Board.getHouses(square));
                }
            }
        }
        total += 2000;
        total += 1000;
        if(Board.getJackpotSetting() != -1)
        {
            total -= Board.getJackpot();
        }
        int perSquare = total / 40;
        int boardEstimate = ((perSquare - Board.getPassGoAmount() / 6) * Board.getAiParam(29, level)) / 100;
        // Weighted cost of the squares reachable with the next roll, each by its number of the 36
        // dice throws
        int step = 1;
        int rollCost = 0;
        int ways = 1;
        for(int roll = 2; roll <= 12; roll++)
        {
            int sq = position + roll;
            if(sq >= 40)
            {
                sq -= 40;
            }
            if(Board.getTileType(sq) > 0)
            {
                if(Board.getTileOwner(sq) != playerIndex && Board.getTileOwner(sq) > -1)
                {
                    if(Board.getTileType(sq) == 11)
                    {
                        rollCost += Board.getRentForHouses(sq, Board.getHouses(sq)) * roll * ways;
                    } else
                    {
                        rollCost += Board.getRentForHouses(sq, Board.getHouses(sq)) * ways;
                    }
                }
            } else
            if(sq == 4)
            {
                rollCost += ways * 2000;
            } else
            if(sq == 38)
            {
                rollCost += ways * 1000;
            } else
            if(sq == 20)
            {
                rollCost += Board.getJackpot() * ways;
            } else
            if(sq == 0)
            {
                rollCost -= Board.getSalaryAmount() * ways;
            }
            if(position > sq && sq != 0)
            {
                rollCost -= Board.getPassGoAmount() * ways;
            }
            ways += step;
            if(roll == 6)
            {
                step = -step;
            }
        }

        return Math.max(Math.max(boardEstimate, rollCost / 36), Board.getAiParam(30, level));
    }
    /**
     * Tries to get cash up to amount by mortgaging or selling houses, using the level's strategies
     * in order. Returns 6 on success and -1 when it cannot. optional means optional buying, which
     * skips house sales and drops the plan if the target is not met.
     */
    public final int raiseCash(int amount, boolean optional)
    {
        int result = 6;
        if(human)
        {
            // Human players always use the level 2 selling rules.
            level = 2;
        }
        int liquid = getLiquidValue();
        if(cash < amount && liquid >= amount)
        {
            int strategyCount = Board.getCashStrategy(0, level);
            Board.startSelection(playerIndex);
            // Try each selling strategy of this level in turn
            for(int i1 = 1; i1 <= strategyCount; i1++)
            {
                int strategy = Board.getCashStrategy(i1, level);
                switch(strategy)
                {
                case 3:
                    if(Board.countTilesOfTypeOwnedBy(10, playerIndex) >= 1 && mortgageGroupFor(10, amount))
                    {
                        return 6;
                    }
                    break;

                case 4:
                    if(Board.countTilesOfTypeOwnedBy(11, playerIndex) >= 1 && mortgageGroupFor(11, amount))
                    {
                        return 6;
                    }
                    break;

                case 5:
                    for(int rank = 1; rank <= 8; rank++)
                    {
                        int group = Board.getGroupByRank(rank, level);
                        if(Board.countTilesOfTypeOwnedBy(group, playerIndex) >= 1 && !Board.ownsAllOfTypeFor(group, playerIndex) && mortgageGroupFor(group, amount))
                        {
                            return 6;
                        }
                    }

                    break;

                case 6:
                    if(optional)
                    {
                        break;
                    }
                    for(int rank = 1; rank <= 8; rank++)
                    {
                        int group = Board.getGroupByRank(rank, level);
                        if(Board.countTilesOfTypeOwnedBy(group, playerIndex) >= 1 && Board.sumHousesInType(group) == 0 && mortgageGroupFor(group, amount))
                        {
                            return 6;
                        }
                    }

                    break;

                case 7:
                case 8:
                    if(optional)
                    {
                        break;
                    }
                    boolean housesOnly = false;
                    if(strategy == 8)
                    {
                        housesOnly = true;
                    }
                    for(int rank = 1; rank <= 8; rank++)
                    {
                        int group = Board.getGroupByRank(rank, level);
                        if(!Board.ownsAllOfTypeFor(group, playerIndex) || Board.sumHousesInType(group) <= 0 && housesOnly)
                        {
                            continue;
                        }
                        for(boolean selling = true; selling;)
                        {
                            int square = Board.findMaxHousesTile(group);
                            if(Board.getTileOwner(square) != playerIndex || Board.getPreviewHouses(square) <= 0 && housesOnly || Board.removeHouseStep(square, true) == 0)
                            {
                                selling = false;
                            } else
                            {
                                selling = true;
                                if(housesOnly && Board.getPreviewHouses(square) == -1 && !Board.isMortgaged(square) && Board.getSelectionChange(square) < 0)
                                {
                                    Board.addHouseStep(square, true);
                                    selling = false;
                                }
                                if(cash - Board.getPendingAmount() >= amount)
                                {
                                    Board.confirmSelection();
                                    return 6;
                                }
                            }
                        }

                    }

                    break;

                case 9:
                    if(optional)
                    {
                        break;
                    }
                    // Runs to 40 inclusive, one past the last square index 39.
                    for(int square = 0; square <= 40; square++)
                    {
                        if(Board.getTileOwner(square) == playerIndex && Board.getPreviewHouses(square) > -1)
                        {
                            if(Board.getPreviewHouses(square) > 0)
                            {
                                Board.sellAllOfType(Board.getTileType(square));
                                if(cash - Board.getPendingAmount() >= amount)
                                {
                                    Board.confirmSelection();
                                    return 6;
                                }
                            }
                            Board.removeHouseStep(square, true);
                            if(cash - Board.getPendingAmount() >= amount)
                            {
                                Board.confirmSelection();
                                return 6;
                            }
                        }
                    }

                    break;

                case 1:
                    for(int rank = 1; rank <= 8; rank++)
                    {
                        int group = Board.getGroupByRank(rank, level);
                        if(Board.countTilesOfTypeOwnedBy(group, playerIndex) == 1 && mortgageGroupFor(group, amount))
                        {
                            return 6;
                        }
                    }

                    break;

                case 2:
                    if(Board.countTilesOfTypeOwnedBy(11, playerIndex) == 1 && mortgageGroupFor(11, amount))
                    {
                        return 6;
                    }
                    break;

                default:
                    break;
                }
            }

            // On a forced payment the plan is committed even if short; the caller deals with any
            // remaining debt.
            if(optional && cash - Board.getPendingAmount() < amount)
            {
                Board.cancelSelection();
                result = -1;
            } else
            {
                Board.confirmSelection();
            }
            return result;
        }
        return -1;
    }
    /**
     * Mortgages this player's squares in group one at a time and commits as soon as cash minus
     * plan cost reaches amount.
     */
    private boolean mortgageGroupFor(int group, int amount)
    {
        int groupSize = Board.countTilesOfType(group);
        int square = 0;
        for(int i1 = 0; i1 < groupSize; i1++)
        {
            square = Board.findNextOfType(group, square);
            if(Board.getTileOwner(square) == playerIndex)
            {
                Board.removeHouseStep(square, true);
                if(cash - Board.getPendingAmount() >= amount)
                {
                    Board.confirmSelection();
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Sends the deal to the AI rival. A counter-offer (10) is accepted only if this player also
     * agrees to the changed terms.
     */
    private int negotiateWithRival()
    {
        int answer = Board.getPlayer(rivalIndex).evaluateDeal();
        if(answer == 8)
        {
            Board.completeTrade();
            return 4;
        }
        if(answer == 10)
        {
            if(evaluateDeal() == 8)
            {
                Board.completeTrade();
                return 4;
            } else
            {
                Board.resetTrade();
                return -1;
            }
        } else
        {
            Board.resetTrade();
            return -1;
        }
    }
    public final void beginTrade(int tradeSide)
    {
        tradeLocked = false;
        side = tradeSide;
    }
    /**
     * Values both sides of the trade from this player's view and sets threshold, the least this
     * player must receive. The return value is the other side's worth minus this side's.
     */
    public final int computeTradeBalance()
    {
        boolean notParty = false;
        int ownSide = 0;
        int otherSide = 1;
        int otherSquares = 0;
        int tradedSquares = 0;
        if(Board.getTradeParty(0) != playerIndex)
        {
            ownSide = 1;
            otherSide = 0;
            if(Board.getTradeParty(1) != playerIndex)
            {
                notParty = true;
            }
        }
        if(notParty)
        {
            return 9;
        }
        side = ownSide;
        threshold = 0;
        for(int k = 0; k < 2; k++)
        {
            sideTotals[k] = 0;
            int owner = Board.getTradeParty(k);
            for(int square = 0; square < 40; square++)
            {
                if(!Board.isTradeOffered(square))
                {
                    continue;
                }
                int worth = getSquareValue(square, playerIndex);
                if(Board.getTileOwner(square) == owner)
                {
                    sideTotals[k] += worth;
                    tradedSquares++;
                    if(owner == playerIndex)
                    {
                        threshold += getMinimumValue(square, worth, true);
                    } else
                    {
                        otherSquares++;
                    }
                }
            }

        }

        for(int sideIndex = 0; sideIndex < 2; sideIndex++)
        {
            for(int slot = 0; slot < 2; slot++)
            {
                if(Board.isTradeCardOffered(slot) && Board.getTradeParticipant(sideIndex).jailCards[slot])
                {
                    // A jail card is worth 250, or 500 to a jailed player who gives it up.
                    int cardValue = 250;
                    if(sideIndex == ownSide && isInJail())
                    {
                        cardValue = 500;
                    }
                    sideTotals[sideIndex] += cardValue;
                    if(sideIndex == ownSide)
                    {
                        threshold += cardValue;
                    }
                }
            }

        }

        // Positive trade cash is paid by participant 0; negative is paid by participant 1.
        if(Board.getTradeCash() > 0)
        {
            sideTotals[0] += Board.getTradeCash();
            if(ownSide == 0)
            {
                threshold += (Board.getTradeCash() * Board.getAiParam(18, level)) / 100;
            }
        } else
        {
            sideTotals[1] -= Board.getTradeCash();
            if(ownSide == 1)
            {
                threshold -= (Board.getTradeCash() * Board.getAiParam(18, level)) / 100;
            }
        }
        // When the other side puts in no squares, its offer is scaled by a percentage that drops
        // for a rich human, down to a floor.
        if(otherSquares == 0 && tradedSquares > 0)
        {
            int percent = Board.getAiParam(20, level);
            if(Board.getTradeParticipant(otherSide).human)
            {
                if(cash >= Board.getAiParam(22, level))
                {
                    percent -= (cash - Board.getAiParam(22, level)) / Board.getAiParam(23, level);
                    if(percent < Board.getAiParam(24, level))
                    {
                        percent = Board.getAiParam(24, level);
                    }
                }
            }
            sideTotals[otherSide] = (sideTotals[otherSide] * percent) / 100;
        } else
        if(Board.getTradeParticipant(otherSide).human)
        {
            if(cash >= Board.getAiParam(22, level))
            {
                int cashIn;
                if(otherSide == 0)
                {
                    cashIn = Board.getTradeCash();
                } else
                {
                    cashIn = -Board.getTradeCash();
                }
                if(cashIn > sideTotals[otherSide] >> 1 && cashIn > 0)
                {
                    int percent = Board.getAiParam(20, level);
                    if(Board.getTradeParticipant(otherSide).human)
                    {
                        if(cash >= Board.getAiParam(22, level))
                        {
                            percent -= (cash - Board.getAiParam(22, level)) / Board.getAiParam(23, level);
                            if(percent < Board.getAiParam(24, level))
                            {
                                percent = Board.getAiParam(24, level);
                            }
                        }
                    }
                    sideTotals[otherSide] -= cashIn;
                    sideTotals[otherSide] += (cashIn * percent) / 100;
                }
            }
        }
        return sideTotals[otherSide] - sideTotals[ownSide];
    }
    public final int getSideTotal(int sideIndex)
    {
        return sideTotals[sideIndex];
    }
    /**
     * Sets trade cash to bring the deal near the level's target ratio. generous makes paying more
     * generous and asking more modest. Results are rounded to hundreds and limited by spare cash
     * or the other side's cash.
     */
    private int adjustTradeCash(boolean generous)
    {
        computeTradeBalance();
        int ownTotal = sideTotals[side];
        int otherSide = side != 0 ? 0 : 1;
        int targetTotal = sideTotals[otherSide];
        targetTotal = (targetTotal * Board.getAiParam(21, level)) / 100;
        int tradeCash = 0;
        if(targetTotal > ownTotal)
        {
            // Offer cash, rounded to hundreds and limited by what can be spared
            int offer = targetTotal - ownTotal >> 1;
            if(generous)
            {
                offer += offer >> 1;
            }
            // Rounds to the nearest hundred, for example 149 to 100 and 150 to 200.
            offer = (offer + 50) / 100;
            offer *= 100;
            int minimum = (targetTotal * Board.getAiParam(19, Board.getTradeParticipant(otherSide).level));
            minimum = (minimum / 100 - ownTotal + 99) / 100;
            minimum *= 100;
            if(offer < minimum && minimum > 0)
            {
                offer = minimum;
            }
            int reserve = estimateUpcomingCosts();
            int spare = (cash - reserve <= 0 ? 0 : cash - reserve) / 100 * 100;
            tradeCash = -(spare < offer ? spare : offer);
        } else
        if(targetTotal < ownTotal)
        {
            // Ask for cash, limited by what the other side has
            tradeCash = ownTotal - targetTotal >> 1;
            if(generous)
            {
                tradeCash -= tradeCash >> 1;
            }
            tradeCash = (tradeCash + 50) / 100;
            tradeCash *= 100;
            int shortfall = (ownTotal * Board.getAiParam(19, level)) / 100 - targetTotal;
            int minimum = (shortfall + 99) / 100;
            minimum *= 100;
            if(tradeCash < minimum && minimum > 0)
            {
                tradeCash = minimum;
            }
            if(tradeCash > Board.getTradeParticipant(otherSide).cash)
            {
                tradeCash = Board.getTradeParticipant(otherSide).cash;
            }
        }
        if(side == 0)
        {
            Board.setTradeCash(-tradeCash);
        } else
        {
            Board.setTradeCash(tradeCash);
        }
        return tradeCash;
    }
    /**
     * AI value of square for the player in seat: price plus the group bonus, then a percentage
     * change based on mortgage and on who holds the rest of the group.
     */
    public final int getSquareValue(int square, int seat)
    {
        int worth = Board.getTileValue(square);
        int percent = 0;
        int group = Board.getTileType(square);
        int held = Board.countTilesOfTypeOwnedBy(group, seat);
        int ownerCount = Board.countDistinctOwners(group);
        int groupSize = Board.countTilesOfType(group);
        worth += (worth * Board.getGroupBonus(group, level)) / 100;
        if(Board.isMortgaged(square))
        {
            percent += Board.getAiParam(17, level);
        }
        // Rivals or this player already hold other squares in the group; holding all but one adds
        // the completion bonus.
        if(held > 0 && Board.getTileOwner(square) != seat || held > 1)
        {
            if(Board.getTileOwner(square) == seat)
            {
                held--;
            }
            if(held >= groupSize - 1)
            {
                percent += Board.getAiParam(12, level);
            } else
            {
                percent += held * Board.getAiParam(13, level);
            }
        } else
        if(ownerCount == 1 && Board.getTileOwner(square) != seat || ownerCount == 2 && Board.getTileOwner(square) == seat)
        {
            int otherOwner = Board.getOtherOwner(group, seat);
            int otherMissing = 0;
            int otherCash = 0;
            int buildCost = 0;
            if(otherOwner >= 0)
            {
                otherMissing = Board.countOtherOwners(group, otherOwner);
                otherCash = Board.getPlayer(otherOwner).cash;
                buildCost = Board.getHouseCost(square) * groupSize << 1;
            }
            // When one other owner is a square away from finishing the group, the value depends on
            // whether it could afford to build.
            if(otherOwner >= 0 && otherMissing <= 1)
            {
                if(otherCash > buildCost)
                {
                    percent += Board.getAiParam(16, level);
                } else
                {
                    percent += Board.getAiParam(15, level);
                }
            } else
            {
                percent += Board.getAiParam(14, level);
            }
        } else
        if(ownerCount > 1)
        {
            percent += Board.getAiParam(11, level);
        }
        worth += (worth * percent) / 100;
        return worth;
    }
    /**
     * Least acceptable price: a level percentage of worth, computing worth when 0 is given;
     * withLockedRent also applies the square's minimum price.
     */
    public final int getMinimumValue(int square, int worth, boolean withLockedRent)
    {
        if(worth == 0)
        {
            worth = getSquareValue(square, playerIndex);
        }
        int minimum = (worth * Board.getAiParam(19, level)) / 100;
        if(withLockedRent)
        {
            minimum = Math.max(minimum, Board.getLockedPrice(square));
        }
        return minimum;
    }


}
