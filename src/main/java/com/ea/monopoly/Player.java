/*
 * Keeps the state of one seat in the board game and makes the choices for a computer-run seat.
 * Money moves through payTo and receive. These record any shortfall in debt against the creditor
 * in payee, and income that arrives later goes to that creditor; goBankrupt hands everything left
 * to the same creditor. Turns pass through startTurn, moveBy and the jail methods. The AI entry
 * points decideAction, decideBid and evaluateDeal share the trade scratch fields side, sideTotals,
 * threshold and tradeLocked, which computeTradeBalance fills. They price squares with
 * getSquareValue and estimateUpcomingCosts, and reach every game effect through static Board
 * calls.
 */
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
    /**
     * jailState is -1 when free, counts up from 0 while jailed, and is -2 when suspended. payee is
     * the creditor of the last payment, with -1 for the bank and -2 as the reset value. debt is
     * the part of that payment the cash did not cover. partnerIndex is the jail-card holder
     * already asked this turn. idleTurns counts turns since the AI last proposed a trade. level
     * selects the getAiParam and strategy rows; setLevel keeps baseLevel equal to it, but
     * raiseCash changes only level.
     */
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
    /**
     * actionPending marks a landing that still needs handling. passedGo is set when moveBy wraps
     * past square 0. tradeLocked allows evaluateDeal only one counter-offer until beginTrade
     * clears it.
     */
    private boolean actionPending, passedGo, outOfGame, human, tradeLocked;
    /**
     * The two slots match the card indexes passed to Board.setCardAvailable, so a card leaving a
     * player goes back by its slot number.
     */
    private boolean[] jailCards = new boolean[2];
    /**
     * A new seat counts as human and out of the game until init and reset run; only reset clears
     * outOfGame and gives starting cash.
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
    public final void init(Board gb, int i)
    {
        // playerIndex is never loaded or saved, so this call must happen before the seat's state
        // is restored with load.
        playerIndex = token = i;
        if(i == 0)
        {
            human = true;
        } else
        {
            human = false;
        }
    }
    /**
     * Returns the seat to the start of a game without touching the human flag or the token, but a
     * human seat is forced to level 2 again.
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
     * Reads fields in exactly the order save writes them, so adding or reordering a field must be
     * done in both methods at once. partnerIndex, tradeLocked and groupSquares are not part of the
     * stream and keep their values in memory.
     */
    public final void load(DataInputStream datainputstream) throws IOException
    {
        token = datainputstream.readInt();
        cash = datainputstream.readInt();
        position = datainputstream.readInt();
        previousPosition = datainputstream.readInt();
        jailState = datainputstream.readInt();
        passedGo = datainputstream.readBoolean();
        actionPending = datainputstream.readBoolean();
        outOfGame = datainputstream.readBoolean();
        payee = datainputstream.readInt();
        debt = datainputstream.readInt();
        incomeTax = datainputstream.readInt();
        for(int i = 0; i < 2; i++)
        {
            jailCards[i] = datainputstream.readBoolean();
        }
        human = datainputstream.readBoolean();
        baseLevel = datainputstream.readInt();
        level = datainputstream.readInt();
        idleTurns = datainputstream.readInt();
        groupId = datainputstream.readInt();
        targetSquare = datainputstream.readInt();
        rivalIndex = datainputstream.readInt();
        side = datainputstream.readInt();
        for(int j = 0; j < 2; j++)
        {
            sideTotals[j] = datainputstream.readInt();
        }
        threshold = datainputstream.readInt();
    }
    /**
     * Writes the persistent fields in the order load reads them back; the two boolean and int
     * array loops each write exactly two entries.
     */
    public final void save(DataOutputStream dataoutputstream) throws IOException
    {
        dataoutputstream.writeInt(token);
        dataoutputstream.writeInt(cash);
        dataoutputstream.writeInt(position);
        dataoutputstream.writeInt(previousPosition);
        dataoutputstream.writeInt(jailState);
        dataoutputstream.writeBoolean(passedGo);
        dataoutputstream.writeBoolean(actionPending);
        dataoutputstream.writeBoolean(outOfGame);
        dataoutputstream.writeInt(payee);
        dataoutputstream.writeInt(debt);
        dataoutputstream.writeInt(incomeTax);
        for(int i = 0; i < 2; i++)
        {
            dataoutputstream.writeBoolean(jailCards[i]);
        }
        dataoutputstream.writeBoolean(human);
        dataoutputstream.writeInt(baseLevel);
        dataoutputstream.writeInt(level);
        dataoutputstream.writeInt(idleTurns);
        dataoutputstream.writeInt(groupId);
        dataoutputstream.writeInt(targetSquare);
        dataoutputstream.writeInt(rivalIndex);
        dataoutputstream.writeInt(side);
        for(int j = 0; j < 2; j++)
        {
            dataoutputstream.writeInt(sideTotals[j]);
        }
        dataoutputstream.writeInt(threshold);
    }
    /**
     * Must run once at the start of each of this seat's turns, because the jail turn count, the go
     * flag and the per-turn AI state all advance here.
     */
    public final void startTurn()
    {
        if(isInJail())
        {
            // goToJail sets 0, so the third startTurn in jail reaches 3, which is where
            // mustLeaveJail becomes true.
            jailState++;
        } else
        if(isSuspended())
        {
            // A suspension lasts only until the seat's next turn starts.
            jailState = -1;
        }
        passedGo = false;
        idleTurns++;
        // Setting -1 makes getIncomeTax fill in its default again on the next call.
        incomeTax = -1;
        actionPending = false;
        // Clearing this lets decideAction try to buy a jail card again this turn.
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
     * Gives up the seat: cash, squares and jail cards go to the creditor, and the seat is marked
     * out of the game.
     */
    public final void goBankrupt()
    {
        // i is the receiver: the payee when a player debt is open; otherwise -1 for the bank, or
        // -2 when an auction mode is set and the game is not over.
        int i = -1;
        if(payee != -1 && debt > 0)
        {
            i = payee;
        } else
        {
            // With no player creditor, payee is set to the bank. outOfGame is set and then cleared
            // again around the auction-mode check, so it is false when the loop below runs.
            payee = -1;
            outOfGame = true;
            if(Board.getAuctionMode() != 0 && !Board.isGameOver())
            {
                i = -2;
            }
            outOfGame = false;
        }
        // Only a player creditor gets leftover cash; the bank and -2 receivers get nothing through
        // this event.
        if(cash > 0 && i > -1)
        {
            Board.onGameEvent(-1, i, cash, 0);
        }
        // Hand every owned square over to the creditor
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                // Houses are cleared unless a mortgaged square goes to a player; when houses
                // stand, sellAllOfType on the whole group runs first.
                if(!Board.isMortgaged(j) || i == -1 || i == -2)
                {
                    if(Board.getHouses(j) > 0)
                    {
                        Board.sellAllOfType(Board.getTileType(j));
                    }
                    Board.clearHouses(j);
                }
                Board.setOwner(i, j);
                // A price of 0 replaces any locked price from this seat's purchase, so
                // getMinimumValue cannot use it later.
                Board.lockPrice(j, 0);
                if(Board.isMortgaged(j) && i > -1)
                {
                    // A player who takes over a mortgaged square pays a tenth of its mortgage
                    // value, for example 100 for a mortgage value of 1000.
                    Board.onGameEvent(i, -1, Board.getMortgageValue(j) / 10, 11);
                }
            }
        }

        for(int k = 0; k < 2; k++)
        {
            if(jailCards[k])
            {
                jailCards[k] = false;
                if(i > -1)
                {
                    // Cards pass straight into the creditor's slot of the same index; with the
                    // bank or -2 as receiver they go back to the pile through setCardAvailable.
                    Board.getPlayer(i).jailCards[k] = true;
                } else
                {
                    Board.setCardAvailable(k, true);
                }
            }
        }

        if(cash > 0)
        {
            // Positive cash becomes -1, which makes isInDebt true for the finished seat; zero or
            // negative cash is left as it is.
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
    /**
     * Every change to cash goes through here, with no bound, so cash may go negative; that is how
     * payTo records an amount it could not cover.
     */
    private int adjustCash(int i)
    {
        cash += i;
        return cash;
    }
    /**
     * Negative amounts always count as affordable. For example, with 100 cash canAfford(-50) is
     * true and canAfford(150) is false.
     */
    public final boolean canAfford(int i)
    {
        if(cash < i && i >= 0)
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
     * Counts the full tile value even when the square is mortgaged, and each house at its full
     * cost, so it can be higher than getLiquidValue.
     */
    public final int getNetWorth()
    {
        int i = cash;
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                i += Board.getTileValue(j);
                if(Board.getHouses(j) > 0)
                {
                    i += Board.getHouses(j) * Board.getHouseCost(j);
                }
            }
        }

        return i;
    }
    /**
     * Shows what selling could raise: cash, plus the mortgage value of each unmortgaged owned
     * square, plus half the house cost per house. With 500 cash, one unmortgaged square with
     * mortgage value 300 and two houses costing 1000 each, the result is 500 + 300 + 1000 = 1800.
     * raiseCash acts only when this covers the amount it needs.
     */
    public final int getLiquidValue()
    {
        int i = cash;
        for(int j = 0; j < 40; j++)
        {
            if(Board.getTileOwner(j) == playerIndex)
            {
                if(!Board.isMortgaged(j))
                {
                    i += Board.getMortgageValue(j);
                }
                if(Board.getHouses(j) > 0)
                {
                    i += Board.getHouses(j) * (Board.getHouseCost(j) >> 1);
                }
            }
        }

        return i;
    }
    /**
     * Starts from -1 after startTurn and is fixed at 2000 on the first call of the turn.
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
     * The fixed 2000 goes to the bank and the same sum is added to the jackpot, so payee becomes
     * -1 for any debt that follows.
     */
    public final int payIncomeTax()
    {
        incomeTax = 2000;
        Board.onGameEvent(playerIndex, -1, 2000, 8);
        payee = -1;
        Board.addToJackpot(2000);
        return 2000;
    }
    /**
     * Works like payIncomeTax with 1000, and does not change incomeTax.
     */
    public final int payLuxuryTax()
    {
        Board.onGameEvent(playerIndex, -1, 1000, 8);
        payee = -1;
        Board.addToJackpot(1000);
        return 1000;
    }
    /**
     * Takes the full amount from cash even when cash is short, and records the shortfall as debt.
     * Only the covered part reaches a player creditor i; i of -1 means the bank. With 300 cash,
     * paying 500 leaves debt 200 and cash -200, and the creditor gets 300, which is also the
     * return value.
     */
    public final int payTo(int i, int j)
    {
        if(j > cash)
        {
            debt = j - cash;
        } else
        {
            debt = 0;
        }
        adjustCash(-j);
        if(-1 != i)
        {
            Board.getPlayer(i).receive(j - debt);
        }
        payee = i;
        return j - debt;
    }
    /**
     * Adds the money, then passes as much of it as the open debt needs on to payee, without taking
     * it from cash a second time, because payTo already took the full sum. Going on from the payTo
     * example, receive(250) leaves cash 50, forwards 200 and sets debt to 0; the creditor then
     * holds all 500.
     */
    public final int receive(int i)
    {
        adjustCash(i);
        // Money received first settles an outstanding debt
        if(debt >= i && debt > 0)
        {
            // A bank creditor (payee -1) just has the debt reduced, with no money forwarded.
            if(payee >= 0)
            {
                Board.getPlayer(payee).receive(i);
            }
            debt -= i;
        } else
        if(i > debt && debt > 0)
        {
            if(payee >= 0)
            {
                Board.getPlayer(payee).receive(debt);
            }
            debt = 0;
        }
        return i;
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
     * A direct jump: unlike moveBy it pays no salary, leaves actionPending alone and always clears
     * passedGo.
     */
    public final void setPosition(int i)
    {
        previousPosition = position;
        position = i;
        passedGo = false;
    }
    /**
     * Moves round the 40-square board with wraparound. The wrap is spotted when the old square is
     * higher than the new one: from 37, moving 5 reaches 2, so the salary event fires and passedGo
     * is set.
     */
    public final int moveBy(int i)
    {
        previousPosition = position;
        position += i;
        position %= 40;
        Board.clearCardPending();
        // After a non-doubles roll, or while suspended, the landing must be handled before the
        // turn goes on.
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
     * A wrap recorded by moveBy counts only while the seat is not jailed and position is still
     * below previousPosition, so a later setPosition or goToJail cancels it.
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
    public final boolean hasJailCardAt(int i)
    {
        return jailCards[i];
    }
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
     * Puts the seat on square 10 as jailed with count 0, and clears passedGo so the move gives no
     * salary.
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
     * With flag true the 500 is charged even when cash cannot cover it, which can leave the seat
     * in debt; with flag false nothing happens unless canAfford(500) holds.
     */
    public final boolean payBail(boolean flag)
    {
        if(flag || canAfford(500))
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
     * Uses slot 1 when it holds a card, otherwise slot 0, and returns that card to the pile.
     */
    public final boolean useJailCard()
    {
        if(hasJailCard())
        {
            jailState = -1;
            int i = 0;
            if(jailCards[1])
            {
                i = 1;
            }
            jailCards[i] = false;
            Board.setCardAvailable(i, true);
            return true;
        } else
        {
            return false;
        }
    }
    public final void setJailCard(int i, boolean flag)
    {
        jailCards[i] = flag;
    }
    /**
     * An argument of -1 stands for the current square; the test is against the tile's full value.
     */
    public final boolean canAffordSquare(int i)
    {
        if(i == -1)
        {
            i = position;
        }
        if(canAfford(Board.getTileValue(i)))
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Rent is always worked out from the current square's owner and rent, whatever argument is
     * passed, and the event always reports success.
     */
    public final boolean payRent(int i)
    {
        int j = position;
        int k = Board.getTileOwner(j);
        int l = Board.getTileRent(j);
        Board.onGameEvent(playerIndex, k, l, 6);
        return true;
    }
    /**
     * Does nothing if the price cannot be paid. Otherwise it charges the price, locks it as the
     * square's price for later minimum-value checks, and transfers ownership; -1 means the current
     * square.
     */
    public final void buySquare(int i)
    {
        if(i == -1)
        {
            i = position;
        }
        int j = Board.getTileValue(i);
        if(!canAfford(j))
        {
            return;
        } else
        {
            Board.onGameEvent(playerIndex, -1, j, 2);
            Board.lockPrice(i, j);
            Board.applyTransfer(playerIndex, i, true);
            return;
        }
    }
    public final boolean ownsSquare(int i)
    {
        if(Board.getTileOwner(i) == playerIndex)
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Fails for squares not owned, already mortgaged, or with houses. On success it pays out the
     * mortgage value and runs sellAllOfType on the square's group before marking the square
     * mortgaged.
     */
    public final boolean mortgage(int i)
    {
        if(!ownsSquare(i) || Board.isMortgaged(i) || Board.getHouses(i) != 0)
        {
            return false;
        } else
        {
            int j = Board.getMortgageValue(i);
            Board.onGameEvent(-1, playerIndex, j, 11);
            Board.sellAllOfType(Board.getTileType(i));
            Board.setMortgaged(i, true);
            return true;
        }
    }
    /**
     * Integer division rounds the ten percent down, so a mortgage value of 255 costs 280 to lift.
     */
    public final boolean unmortgage(int i)
    {
        // Lifting a mortgage costs its value plus ten percent
        int j = Board.getMortgageValue(i) + Board.getMortgageValue(i) / 10;
        if(ownsSquare(i) && Board.isMortgaged(i) && canAfford(j))
        {
            Board.onGameEvent(playerIndex, -1, j, 11);
            Board.setMortgaged(i, false);
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Always acts on the current square; false hands the square to Board.applyTransfer without
     * buying it.
     */
    public final void resolvePurchase(boolean flag)
    {
        int i = position;
        if(flag)
        {
            buySquare(i);
        } else
        {
            Board.applyTransfer(playerIndex, i, false);
        }
    }

    public final boolean isHuman()
    {
        return human;
    }
    /**
     * Turning a seat human resets its level to 2; turning it back to AI keeps that level.
     */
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
     * Judges the open trade for this seat and marks its side accepted or refused on the Board. It
     * returns 9 to refuse, 8 to accept, and 10 when a counter-offer it built is one it would
     * accept; only 9 leads to setTradeAccepted(false). j is this seat's party slot and k the
     * other. A seat that is in neither slot refuses at once. sideTotals[j] holds what this seat
     * gives and sideTotals[k] what it receives.
     */
    public final int evaluateDeal()
    {
        boolean flag = false;
        int j = 0;
        int k = 1;
        if(Board.getTradeParty(0) != playerIndex)
        {
            j = 1;
            k = 0;
            if(Board.getTradeParty(1) != playerIndex)
            {
                flag = true;
            }
        }
        if(flag)
        {
            return 9;
        }
        // Refuse to give away a complete group or break up a group with the other side
        for(int l = 0; l < 40; l++)
        {
            if(!Board.isTradeOffered(l) || Board.getTileOwner(l) != playerIndex)
            {
                continue;
            }
            if(Board.ownsAllOfTypeFor(Board.getTileType(l), playerIndex))
            {
                flag = true;
                break;
            }
            for(int i1 = 0; i1 < 40; i1++)
            {
                // The inner scan blocks a deal where both sides give squares of the same group.
                if(!Board.isTradeOffered(i1) || Board.getTileOwner(i1) == playerIndex || Board.getTileType(i1) != Board.getTileType(l))
                {
                    continue;
                }
                flag = true;
                break;
            }

            if(flag)
            {
                break;
            }
        }

        // Against a human, the cash this seat would pay must fit on top of estimateUpcomingCosts.
        // Positive trade cash is paid by slot 0 and negative cash by slot 1, so the cash sign is
        // checked against j.
        if(Board.getTradeParticipant(k).human)
        {
            int j1 = estimateUpcomingCosts();
            if(j == 0 && Board.getTradeCash() > 0)
            {
                if(!canAfford(j1 + Board.getTradeCash()))
                {
                    flag = true;
                }
            } else
            if(j == 1 && Board.getTradeCash() < 0)
            {
                if(!canAfford(j1 - Board.getTradeCash()))
                {
                    flag = true;
                }
            }
        }
        // When this parameter is set, it refuses to give squares for none in return to a partner
        // who already owns at least twice as many tiles as this seat.
        if(Board.getAiParam(26, level) != 0)
        {
            int k1 = Board.countTilesOwnedBy(playerIndex);
            int l1 = Board.countTradeOffered(j);
            int i2 = Board.countTilesOwnedBy(Board.getTradeParty(k));
            if(Board.countTradeOffered(k) <= 0 && i2 >= k1 << 1 && l1 > 0)
            {
                flag = true;
            }
        }
        int j2 = computeTradeBalance();
        // The tolerance is the smallest of half of either side's total and parameter 1. With
        // totals 3000 and 2000 and parameter 1 at 400, an even deal may be off by less than 400.
        int k2 = Math.min(Math.min(sideTotals[0] >> 1, sideTotals[1] >> 1), Board.getAiParam(1, level));
        // Refuses if blocked, if what it receives is below threshold (the minimum it accepts for
        // its own squares), or if it gives at least as much as it gets while the gap reaches the
        // tolerance.
        int l2 = flag || sideTotals[k] < threshold || sideTotals[j] >= sideTotals[k] && Math.abs(j2) >= k2 ? 9 : 8;
        // Once per trade, try a counter-offer before refusing
        if(l2 == 9 && !tradeLocked && !flag)
        {
            // The original terms are saved so restoreTradeState can bring them back if the
            // counter-offer is not used; tradeLocked stops the recursive evaluateDeal below from
            // trying another one.
            Board.saveTradeState();
            tradeLocked = true;
            Board.setTradeCash(0);
            computeTradeBalance();
            boolean flag1 = true;
            // If it gives less than it receives it balances with cash only; otherwise it first
            // tries to add one of the partner's squares that findTradeTarget picks.
            if(sideTotals[j] < sideTotals[k])
            {
                adjustTradeCash(true);
            } else
            {
                boolean flag2 = false;
                int i3 = findTradeTarget(1, Board.getTradeParty(k));
                if(i3 == 0)
                {
                    i3 = findTradeTarget(2, Board.getTradeParty(k));
                }
                if(i3 != 0)
                {
                    int k3 = Board.getTileType(i3);
                    int i4 = Board.countTilesOfType(k3);
                    int k4 = 0;
                    for(int l4 = 0; l4 < i4; l4++)
                    {
                        k4 = Board.findNextOfType(k3, k4);
                        if(Board.getTileOwner(k4) == playerIndex && Board.isTradeOffered(k4))
                        {
                            flag2 = true;
                            break;
                        }
                    }

                    // The extra square is added only when this seat is not already giving a square
                    // of that group, which would trip the same-group block.
                    if(!flag2)
                    {
                        Board.setTradeOffered(i3, true);
                    }
                }
                adjustTradeCash(true);
            }
            computeTradeBalance();
            // The counter-offer is dropped when this seat would give nothing, or less than a
            // quarter of what it asks for. Shift binds tighter than comparison here, so
            // sideTotals[k] >> 2 is worked out first.
            if(sideTotals[side] == 0 || sideTotals[side] < sideTotals[k] >> 2)
            {
                flag1 = false;
            }
            if(flag1 && evaluateDeal() == 8)
            {
                l2 = 10;
            } else
            {
                l2 = 9;
                Board.restoreTradeState();
            }
        }
        Board.setTradeAccepted(j, l2 != 9);
        return l2;
    }
    /**
     * Chooses this seat's auction bid and posts it through Board.setAuctionBid. It returns 13 when
     * the bid relies on raising cash, 14 for an ordinary bid, and 15 when it posts -1 and drops
     * out. The base bid is the seat's own valuation less an eighth, plus a random amount up to
     * half the valuation: a square valued 2000 gives 1750 plus up to 999.
     */
    public final int decideBid()
    {
        int i = Board.getAuctionTile();
        int j = getSquareValue(i, playerIndex);
        int k = -(j >> 1 >> 2);
        int l = estimateUpcomingCosts() >> 2;
        int i1 = (j * Board.getAiParam(27, level)) / 100;
        int j1 = j + k + MediaManager.randomInt(j >> 1);
        int k1 = 0;
        for(int l1 = 0; l1 < Board.getPlayerCount(); l1++)
        {
            // k1 ends as the largest cash held by any other active player still in the auction; a
            // bid of -1 marks a player who has dropped out.
            int l2 = Board.getPlayer(l1).cash;
            if(l1 != playerIndex && !Board.getPlayer(l1).outOfGame && Board.getAuctionBidOf(l1) != -1 && l2 > k1)
            {
                k1 = l2;
            }
        }

        boolean flag = false;
        int i2;
        // When the bid and a quarter of the expected costs do not fit in cash, the seat either
        // bids what it can spare, at least the parameter 27 share of value, or keeps the full bid
        // and marks it for raising cash if a rival could outbid its cash.
        if(!canAfford(j1 + l))
        {
            if(Board.getAiParam(32, level) == 0 || canAfford(j1))
            {
                i2 = Math.max(cash - l, Math.min(cash, i1));
            } else
            {
                int j2 = Board.getTileType(i);
                if(k1 > cash || Board.countOtherOwners(j2, playerIndex) == 1 && k1 > cash >> 1)
                {
                    flag = true;
                }
                i2 = j1;
            }
        } else
        {
            i2 = j1;
        }
        if(!canAfford(i2) && !flag)
        {
            i2 = cash;
        }
        // In auction mode 2 it steps up from the current bid instead of jumping to its limit. With
        // a current bid of 1000 and a limit of 1800, 1010 is above 900, so the bid becomes 1000
        // plus a quarter of 800, which is 1200; this is capped at current plus 500 and kept at or
        // above current plus 10.
        if(Board.getAuctionMode() == 2)
        {
            int k2 = Board.getAuctionBid() + 10;
            if(i2 > k2)
            {
                if(k2 > i2 >> 1)
                {
                    int i3 = Board.getAuctionBid() + 500;
                    i2 -= Board.getAuctionBid();
                    i2 >>= 2;
                    i2 += Board.getAuctionBid();
                    if(i2 > i3)
                    {
                        i2 = i3;
                    }
                    if(k2 > i2)
                    {
                        i2 = k2;
                    }
                } else
                {
                    // Far from its limit it bids half of it; parameter 28 then caps this at one
                    // more than the richest rival's cash, while keeping it above the current bid.
                    i2 >>= 1;
                    if(Board.getAiParam(28, level) != 0)
                    {
                        if(i2 > k1)
                        {
                            i2 = k1 + 1;
                        }
                        if(Board.getAuctionBid() > i2)
                        {
                            i2 = Board.getAuctionBid() + 1;
                        }
                    }
                }
            } else
            if(i2 < Board.getAuctionBid())
            {
                i2 = -1;
            }
        }
        if(!canAfford(i2))
        {
            // raiseCash sells or mortgages toward the bid; if that fails the flag is dropped, and
            // cash still short cuts the bid to the cash on hand.
            if(flag && raiseCash(i2, true) == -1)
            {
                flag = false;
            }
            if(!canAfford(i2))
            {
                i2 = cash;
            }
        }
        // In auction mode 1 a bid equal to the highest posted bid is lowered by one, so it never
        // ties.
        if(Board.getAuctionMode() == 1)
        {
            int j3 = -1;
            for(int k3 = 0; k3 < Board.getPlayerCount(); k3++)
            {
                if(Board.getAuctionBidOf(k3) > j3)
                {
                    j3 = Board.getAuctionBidOf(k3);
                }
            }

            if(i2 == j3)
            {
                i2--;
            }
        }
        // A bid is posted only if it is positive and above this seat's previous bid, and in mode 2
        // also above the current bid; anything else withdraws the seat with -1.
        if(i2 > Board.getAuctionBidOf(playerIndex) && i2 > 0 && (Board.getAuctionMode() != 2 || i2 > Board.getAuctionBid()))
        {
            Board.setAuctionBid(playerIndex, i2);
            if(flag)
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
     * Picks the AI's next step and returns a code for the caller. Debt comes first. Then come jail
     * exits, then handling the current landing, then, while actionPending, trade proposals,
     * building and lifting mortgages. Codes seen here: 6 or 7 after raising cash, 1 and 2 for
     * leaving jail, 3 for a trade waiting on a human, 4 for a completed trade, 5 for a confirmed
     * build selection, 11 and 12 for buying or declining a square, 0 when nothing is pending and
     * -1 otherwise.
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
        boolean flag;
        if(!isInJail())
        {
            flag = false;
        } else
        if(mustLeaveJail())
        {
            // On the forced last jail turn it acts only while the landing is still pending;
            // otherwise a pending landing postpones jail decisions.
            flag = actionPending;
        } else
        if(actionPending)
        {
            flag = false;
        } else
        if(!hasJailCard() && !canAfford(500))
        {
            flag = false;
        } else
        if(!hasJailCard() || partnerIndex == -1)
        {
            // The chance of trying to leave is parameter 7, plus parameter 8 for each square whose
            // owner is -1, plus parameter 9 when holding a card. It tries when randomInt(100) does
            // not exceed that total.
            int k = Board.countTilesOwnedBy(-1);
            int i = Board.getAiParam(7, level) + k * Board.getAiParam(8, level);
            if(hasJailCard())
            {
                i += Board.getAiParam(9, level);
            }
            if(MediaManager.randomInt(100) > i)
            {
                flag = false;
            } else
            {
                flag = true;
            }
        } else
        {
            flag = true;
        }
        if(flag)
        {
            if(hasJailCard())
            {
                useJailCard();
                result = 2;
            } else
            {
                // Try to buy a jail card from another player
                int l2 = -1;
                if(!hasJailCard() && Board.getAiParam(10, level) != 0)
                {
                    int l = -1;
                    for(int j1 = 0; j1 < Board.getPlayerCount(); j1++)
                    {
                        if(j1 != playerIndex && j1 != partnerIndex && Board.getPlayer(j1).hasJailCard())
                        {
                            l = j1;
                            break;
                        }
                    }

                    // partnerIndex holds the holder already asked this turn, so only a later seat
                    // index can be approached again; the offer is 300 cash for the first card slot
                    // that holder has.
                    if(l != -1 && l > partnerIndex)
                    {
                        if(!canAfford(300))
                        {
                            l2 = -1;
                        } else
                        {
                            partnerIndex = l;
                            Board.startTrade(l, playerIndex);
                            Board.setTradeCash(-300);
                            for(int i1 = 0; i1 < 2; i1++)
                            {
                                if(Board.getPlayer(l).jailCards[i1])
                                {
                                    Board.setTradeCardOffered(i1, true);
                                    break;
                                }
                            }

                            // If this seat would accept its own offer, a human holder is left to
                            // answer (3), while an AI holder is asked at once through
                            // negotiateWithRival.
                            if(evaluateDeal() == 8)
                            {
                                rivalIndex = l;
                                tradeLocked = true;
                                if(Board.getPlayer(l).human)
                                {
                                    l2 = 3;
                                } else
                                {
                                    l2 = 4;
                                }
                            } else
                            {
                                Board.resetTrade();
                                l2 = -1;
                            }
                        }
                    }
                }
                result = l2;
                if(l2 == 4)
                {
                    result = negotiateWithRival();
                } else
                if(result == -1)
                {
                    if(!canAfford(500))
                    {
                        // Returns 6 straight after raising the 500, without paying bail on this
                        // call; bail is forced only if raising did not report 6.
                        if(raiseCash(500, false) == 6)
                        {
                            return 6;
                        }
                        payBail(true);
                        return 7;
                    }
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
            int j = -1;
            int k1 = position;
            // Only AI seats decide landings here; for a human seat the result stays -1 and the
            // landing is left to the caller.
            if(!human)
            {
                boolean flag1 = false;
                if(canAffordSquare(k1))
                {
                    // Without auctions, or with parameter 32 off, it buys when exactly one other
                    // owner holds part of the group, or when randomInt(100) reaches parameter 33.
                    // With auctions on it buys whenever some active rival could pay half the
                    // price, so the square does not go cheaply at auction.
                    if(Board.getAiParam(32, level) == 0 || Board.getAuctionMode() == 0)
                    {
                        if(Board.countOtherOwners(Board.getTileType(k1), playerIndex) == 1 || Board.getAiParam(33, level) <= MediaManager.randomInt(100))
                        {
                            flag1 = true;
                        }
                    } else
                    {
                        for(int l1 = 0; l1 < Board.getPlayerCount(); l1++)
                        {
                            if(l1 != playerIndex && !Board.getPlayer(l1).outOfGame && Board.getPlayer(l1).canAfford(Board.getTileValue(k1) >> 1))
                            {
                                flag1 = true;
                            }
                        }

                    }
                    resolvePurchase(flag1);
                    if(flag1)
                    {
                        j = 11;
                    } else
                    {
                        j = 12;
                    }
                } else
                if(Board.getAiParam(31, level) != 0 && Board.countOtherOwners(Board.getTileType(k1), playerIndex) == 1)
                {
                    boolean flag2 = true;
                    int k2 = 0;
                    if(Board.getAiParam(32, level) == 0 || Board.getAuctionMode() == 0)
                    {
                        k2 = Board.getTileValue(k1);
                    } else
                    {
                        flag2 = false;
                        for(int i2 = 0; i2 < Board.getPlayerCount(); i2++)
                        {
                            int k3 = Board.getPlayer(i2).cash;
                            if(i2 != playerIndex && !Board.getPlayer(i2).outOfGame && k3 > cash)
                            {
                                flag2 = true;
                            }
                            if(k3 > k2)
                            {
                                k2 = k3;
                            }
                        }

                        k2++;
                    }
                    if(flag2)
                    {
                        if(k2 > Board.getTileValue(k1))
                        {
                            k2 = Board.getTileValue(k1);
                        }
                        if(raiseCash(k2, true) != -1)
                        {
                            j = 6;
                        } else
                        {
                            resolvePurchase(false);
                            j = 12;
                        }
                    } else
                    {
                        resolvePurchase(false);
                        j = 12;
                    }
                } else
                {
                    resolvePurchase(false);
                    j = 12;
                }
            }
            result = j;
        } else
        if(!actionPending)
        {
            result = 0;
        } else
        {
            // After enough idle turns, propose a trade for a square that completes a group
            int l2 = -1;
            int j3 = 0;
            // A trade target is looked for only after parameter 2 idle turns, and groups with two
            // other owners only after parameter 4.
            if(idleTurns > Board.getAiParam(2, level))
            {
                j3 = findTradeTarget(1, -2);
                if(j3 == 0 && idleTurns > Board.getAiParam(4, level))
                {
                    j3 = findTradeTarget(2, -2);
                }
            }
            if(j3 != 0)
            {
                int k4 = Board.getTileOwner(j3);
                int l3 = Board.getTileType(j3);
                idleTurns = 0;
                int j4 = getSquareValue(j3, playerIndex);
                // Its own squares are offered while their running value stays between half and one
                // and a half times the target's value; further squares are added only while the
                // total stays below the parameter 21 share. For a target valued 2000 the first
                // square must be worth 1000 to 3000. A second pass, run only if nothing fitted,
                // drops the lower bound to 0.
                int k5 = j4 >> 1;
                int j5 = j4 + (j4 >> 1);
                int i6 = (j4 * Board.getAiParam(21, level)) / 100;
                Board.startTrade(k4, playerIndex);
                Board.setTradeOffered(j3, true);
                int i7 = 0;
                int offered = 0;
                int l6 = 0;
                while(offered == 0 && l6 < 2)
                {
                    l6++;
                    for(int k7 = 0; k7 < 40; k7++)
                    {
                        int i8 = Board.getTileType(k7);
                        // Squares from the target's group or from groups this seat already
                        // completes are never offered.
                        if(Board.getTileOwner(k7) == playerIndex && i8 != l3 && !Board.ownsAllOfTypeFor(i8, playerIndex))
                        {
                            int i5 = getSquareValue(k7, playerIndex) + i7;
                            if(i5 >= k5 && i5 <= j5 && (offered == 0 || i5 < i6))
                            {
                                offered++;
                                Board.setTradeOffered(k7, true);
                                i7 = i5;
                            }
                        }
                    }

                    k5 = 0;
                }
                adjustTradeCash(false);
                // The proposal is kept only if this seat accepts it and gives at least a quarter
                // of what it receives; otherwise the trade is reset and building is tried instead.
                if(evaluateDeal() == 8 && sideTotals[side] > 0)
                {
                    int j7 = side != 0 ? 0 : 1;
                    if(sideTotals[side] >= sideTotals[j7] >> 2)
                    {
                        idleTurns = 0;
                        groupId = l3;
                        targetSquare = j3;
                        rivalIndex = k4;
                        if(Board.getPlayer(k4).human)
                        {
                            l2 = 3;
                        } else
                        {
                            l2 = 4;
                        }
                    } else
                    {
                        Board.resetTrade();
                        l2 = -1;
                    }
                } else
                {
                    Board.resetTrade();
                    l2 = -1;
                }
            }
            if(l2 != -1)
            {
                if(l2 == 4)
                {
                    result = negotiateWithRival();
                } else
                if(l2 == 3)
                {
                    result = 3;
                }
            } else
            {
                // Spend spare cash on houses, or else on lifting mortgages
                int l5 = estimateUpcomingCosts();
                int k6 = -1;
                // Building or lifting mortgages happens only with cash above the expected costs of
                // the next roll; groups are tried from rank 8 down.
                if(cash > l5)
                {
                    int group = 0;
                    int buildSquare = 0;
groups:
                    for(int j8 = 8; j8 >= 1; j8--)
                    {
                        int k8 = Board.getGroupByRank(j8, level);
                        if(!Board.ownsAllOfTypeFor(k8, playerIndex))
                        {
                            continue;
                        }
                        // findPrevOfType from 0 gives the group square the build steps act on; a
                        // group whose square already has a hotel is skipped.
                        int l7 = Board.findPrevOfType(k8, 0);
                        if(Board.isHotel(l7))
                        {
                            continue;
                        }
                        if(Board.getAiParam(0, level) != 0)
                        {
                            int j9 = Board.countTilesOfType(k8);
                            int l8 = 0;
                            for(int k9 = 0; k9 < j9; k9++)
                            {
                                l8 = Board.findNextOfType(k8, l8);
                                groupSquares[k9] = l8;
                            }

                            // Only build when an opponent is approaching the group
                            boolean flag5 = false;
                            for(int l9 = 0; l9 < Board.getPlayerCount(); l9++)
                            {
                                Player player4 = Board.getPlayer(l9);
                                if(l9 == playerIndex || player4.outOfGame)
                                {
                                    continue;
                                }
                                // With parameter 0 set, a group is built only when an active rival
                                // stands 5 to 9 squares before its span, wrapping at 40. For a
                                // group on squares 6 to 9 the window starts at 37 and ends at 4,
                                // so rivals on 37 to 39 or 0 to 4 count.
                                int i10 = groupSquares[0] - 9;
                                int j10 = groupSquares[j9 - 1] - 5;
                                if(j10 < 0)
                                {
                                    i10 += 40;
                                    j10 += 40;
                                }
                                if(i10 < 0)
                                {
                                    i10 += 40;
                                    if(player4.position < i10 && player4.position > j10)
                                    {
                                        continue;
                                    }
                                    flag5 = true;
                                    break;
                                }
                                if(player4.position >= i10 && player4.position <= j10)
                                {
                                    flag5 = true;
                                    break;
                                }
                            }

                            if(!flag5)
                            {
                                continue groups;
                            }
                        }
                        group = k8;
                        buildSquare = l7;
                        break;
                    }

                    if(group != 0 && buildSquare >= 0)
                    {
                        Board.startSelection(playerIndex);
                        int i9 = 0;
                        boolean flag4 = true;
                        // Adds house steps one at a time while the expected costs, the pending
                        // amount and the next step still fit in cash; a step returning 0 ends the
                        // loop.
                        for(int k3 = l5 + Board.addHouseStep(buildSquare, false); canAfford(k3) && flag4; k3 = l5 + Board.getPendingAmount() + Board.addHouseStep(buildSquare, false))
                        {
                            if(Board.addHouseStep(buildSquare, true) == 0)
                            {
                                flag4 = false;
                            } else
                            {
                                i9++;
                            }
                        }

                        int j6 = l5 + Board.getPendingAmount();
                        // If the loop stopped on cost after adding steps and the pending total no
                        // longer fits, the last step is taken back before confirming.
                        if(flag4 && i9 > 0 && !canAfford(j6))
                        {
                            Board.removeHouseStep(buildSquare, true);
                        }
                        if(Board.hasPendingSelection() && Board.canAffordPending())
                        {
                            if(Board.confirmSelection())
                            {
                                k6 = 5;
                            } else
                            {
                                k6 = -1;
                            }
                        } else
                        {
                            k6 = -1;
                            Board.cancelSelection();
                        }
                    } else
                    {
                        boolean flag6 = false;
                        // Lifting mortgages keeps twice the expected costs in reserve, and each
                        // mortgaged square it owns, from 39 down, is added to the selection only
                        // if its mortgage value still fits.
                        int i3 = l5 << 1;
                        Board.startSelection(playerIndex);
squares:
                        for(int j6 = 39; j6 >= 0; j6--)
                        {
                            int i8 = i3 + Board.getPendingAmount() + Board.getMortgageValue(j6);
                            if(Board.getTileOwner(j6) != playerIndex || !Board.isMortgaged(j6) || !canAfford(i8))
                            {
                                continue;
                            }
                            if(Board.getAiParam(0, level) != 0)
                            {
                                boolean near = false;
                                for(int k3 = 0; k3 < Board.getPlayerCount(); k3++)
                                {
                                    Player player4 = Board.getPlayer(k3);
                                    if(k3 == playerIndex || player4.outOfGame)
                                    {
                                        continue;
                                    }
                                    // The same 5-to-9-squares-behind proximity window as for
                                    // building, applied to this single square.
                                    int l10 = j6 - 9;
                                    int i11 = j6 - 5;
                                    if(i11 < 0)
                                    {
                                        l10 += 40;
                                        i11 += 40;
                                    }
                                    if(l10 < 0)
                                    {
                                        l10 += 40;
                                        if(player4.position < l10 && player4.position > i11)
                                        {
                                            continue;
                                        }
                                        near = true;
                                        break;
                                    }
                                    if(player4.position >= l10 && player4.position <= i11)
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
                            if(Board.addHouseStep(j6, true) != 0)
                            {
                                flag6 = true;
                            }
                        }

                        if(flag6)
                        {
                            if(Board.confirmSelection())
                            {
                                k6 = 5;
                            } else
                            {
                                k6 = -1;
                            }
                        } else
                        {
                            k6 = -1;
                            Board.cancelSelection();
                        }
                    }
                }
                if(k6 == 5)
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
     * Returns the first square, from the highest ranked group down, owned by another player in a
     * group where exactly i other owners hold squares and this seat holds at least one. 0 means
     * none, so square 0 can never be returned. j limits the owner, and -2 allows any owner.
     */
    private int findTradeTarget(int i, int j)
    {
        int result = 0;
        for(int k = 8; k >= 1; k--)
        {
            int l = Board.getGroupByRank(k, level);
            if(Board.countOtherOwners(l, playerIndex) != i || Board.countTilesOfTypeOwnedBy(l, playerIndex) <= 0)
            {
                continue;
            }
            int i1 = 0;
            int k1 = Board.countTilesOfType(l);
            for(int l1 = 0; l1 < k1; l1++)
            {
                i1 = Board.findNextOfType(l, i1);
                int j1 = Board.getTileOwner(i1);
                // One of this seat's own squares with a lock counter below parameter 25 rules out
                // the whole group, discarding a candidate already found in it.
                if(j1 == playerIndex && Board.getLockCounter(i1) < Board.getAiParam(25, level))
                {
                    result = 0;
                    break;
                }
                // The target's own lock counter must reach parameter 25, the square must not
                // already be offered in an open trade, and the last target can be picked again
                // only after parameter 3 idle turns.
                if(result == 0 && j1 != playerIndex && j1 > -1 && (j == -2 || j == j1) && Board.getLockCounter(i1) >= Board.getAiParam(25, level)
                        && (!Board.isTradeOpen() || !Board.isTradeOffered(i1)) && (i1 != targetSquare || idleTurns > Board.getAiParam(3, level)))
                {
                    result = i1;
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
     * Expected cost of the next roll, used as a cash reserve. A board-wide average is made from
     * every rival's rent (type 11 counted seven times), plus 3000 tax, less the jackpot when that
     * setting is not -1, divided over 40 squares, less a sixth of the pass-go amount and scaled by
     * parameter 29. It returns the largest of that, the roll-weighted cost of the next squares,
     * and parameter 30.
     */
    private int estimateUpcomingCosts()
    {
        int i = 0;
        for(int l = 0; l < 40; l++)
        {
            if(Board.getTileOwner(l) != playerIndex && Board.getTileOwner(l) > -1)
            {
                if(Board.getTileType(l) == 11)
                {
                    i += Board.getRentForHouses(l, Board.getHouses(l)) * 7;
                } else
                {
                    i += Board.getRentForHouses(l, Board.getHouses(l));
                }
            }
        }
        i += 2000;
        i += 1000;
        if(Board.getJackpotSetting() != -1)
        {
            i -= Board.getJackpot();
        }
        int i1 = i / 40;
        int l = ((i1 - Board.getPassGoAmount() / 6) * Board.getAiParam(29, level)) / 100;
        // Weighted cost of the squares reachable with the next roll, each by its number of the 36
        // dice throws
        int k1 = 1;
        int j = 0;
        int k = 1;
        // The weight k runs 1, 2, ... 6 for totals 2 to 7 and back down to 1 for 12, which is the
        // number of the 36 dice throws giving each total; so a total of 7 counts six times and j /
        // 36 is the expected value.
        for(int i2 = 2; i2 <= 12; i2++)
        {
            int sq = position + i2;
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
                        // Type 11 rent is multiplied by the dice total reaching the square.
                        j += Board.getRentForHouses(sq, Board.getHouses(sq)) * i2 * k;
                    } else
                    {
                        j += Board.getRentForHouses(sq, Board.getHouses(sq)) * k;
                    }
                }
            } else
            if(sq == 4)
            {
                // Square 4 and square 38 are costed at the 2000 and 1000 that payIncomeTax and
                // payLuxuryTax charge, square 20 at the jackpot, and square 0 as a gain.
                j += k * 2000;
            } else
            if(sq == 38)
            {
                j += k * 1000;
            } else
            if(sq == 20)
            {
                j += Board.getJackpot() * k;
            } else
            if(sq == 0)
            {
                j -= Board.getSalaryAmount() * k;
            }
            // Landing past the wrap, except on square 0 itself, is counted as a gain of the
            // pass-go amount.
            if(position > sq && sq != 0)
            {
                j -= Board.getPassGoAmount() * k;
            }
            k += k1;
            if(i2 == 6)
            {
                k1 = -k1;
            }
        }

        return Math.max(Math.max(l, j / 36), Board.getAiParam(30, level));
    }
    /**
     * Sells or mortgages through a Board selection until cash covers i, trying the strategies
     * listed for this level in order. It does nothing and returns -1 unless cash is below i and
     * getLiquidValue reaches it. It returns 6 once a step covers the amount. With flag true it
     * skips the house-selling strategies and cancels if still short.
     */
    public final int raiseCash(int i, boolean flag)
    {
        int j = 6;
        if(human)
        {
            // For human seats strategies are always read at level 2, and level stays 2 afterwards
            // while baseLevel is left unchanged.
            level = 2;
        }
        int k = getLiquidValue();
        if(cash < i && k >= i)
        {
            // Entry 0 of the strategy row is the count of strategies that follow in entries 1
            // onward.
            int l = Board.getCashStrategy(0, level);
            Board.startSelection(playerIndex);
            // Try each selling strategy of this level in turn
            for(int i1 = 1; i1 <= l; i1++)
            {
                int strategy = Board.getCashStrategy(i1, level);
                switch(strategy)
                {
                case 3:
                    if(Board.countTilesOfTypeOwnedBy(10, playerIndex) >= 1 && mortgageGroupFor(10, i))
                    {
                        return 6;
                    }
                    break;

                case 4:
                    if(Board.countTilesOfTypeOwnedBy(11, playerIndex) >= 1 && mortgageGroupFor(11, i))
                    {
                        return 6;
                    }
                    break;

                case 5:
                    for(int j1 = 1; j1 <= 8; j1++)
                    {
                        int k1 = Board.getGroupByRank(j1, level);
                        if(Board.countTilesOfTypeOwnedBy(k1, playerIndex) >= 1 && !Board.ownsAllOfTypeFor(k1, playerIndex) && mortgageGroupFor(k1, i))
                        {
                            return 6;
                        }
                    }

                    break;

                case 6:
                    if(flag)
                    {
                        break;
                    }
                    for(int l1 = 1; l1 <= 8; l1++)
                    {
                        int i2 = Board.getGroupByRank(l1, level);
                        if(Board.countTilesOfTypeOwnedBy(i2, playerIndex) >= 1 && Board.sumHousesInType(i2) == 0 && mortgageGroupFor(i2, i))
                        {
                            return 6;
                        }
                    }

                    break;

                case 7:
                case 8:
                    if(flag)
                    {
                        break;
                    }
                    boolean flag1 = false;
                    if(strategy == 8)
                    {
                        flag1 = true;
                    }
                    for(int j2 = 1; j2 <= 8; j2++)
                    {
                        int k2 = Board.getGroupByRank(j2, level);
                        // Strategies 7 and 8 take steps off the square with most houses in each
                        // completed group in turn; 8 skips groups without houses and takes back a
                        // step that would leave a square at -1 preview houses.
                        if(!Board.ownsAllOfTypeFor(k2, playerIndex) || Board.sumHousesInType(k2) <= 0 && flag1)
                        {
                            continue;
                        }
                        for(boolean flag2 = true; flag2;)
                        {
                            int l2 = Board.findMaxHousesTile(k2);
                            if(Board.getTileOwner(l2) != playerIndex || Board.getPreviewHouses(l2) <= 0 && flag1 || Board.removeHouseStep(l2, true) == 0)
                            {
                                flag2 = false;
                            } else
                            {
                                flag2 = true;
                                if(flag1 && Board.getPreviewHouses(l2) == -1 && !Board.isMortgaged(l2) && Board.getSelectionChange(l2) < 0)
                                {
                                    Board.addHouseStep(l2, true);
                                    flag2 = false;
                                }
                                if(cash - Board.getPendingAmount() >= i)
                                {
                                    Board.confirmSelection();
                                    return 6;
                                }
                            }
                        }

                    }

                    break;

                case 9:
                    if(flag)
                    {
                        break;
                    }
                    // Strategy 9 goes over every square, selling a group's houses first when its
                    // square still shows some, then taking one step off the square, confirming as
                    // soon as cash less the pending amount reaches i.
                    for(int i3 = 0; i3 <= 40; i3++)
                    {
                        if(Board.getTileOwner(i3) == playerIndex && Board.getPreviewHouses(i3) > -1)
                        {
                            if(Board.getPreviewHouses(i3) > 0)
                            {
                                Board.sellAllOfType(Board.getTileType(i3));
                                if(cash - Board.getPendingAmount() >= i)
                                {
                                    Board.confirmSelection();
                                    return 6;
                                }
                            }
                            Board.removeHouseStep(i3, true);
                            if(cash - Board.getPendingAmount() >= i)
                            {
                                Board.confirmSelection();
                                return 6;
                            }
                        }
                    }

                    break;

                case 1:
                    for(int j3 = 1; j3 <= 8; j3++)
                    {
                        int k3 = Board.getGroupByRank(j3, level);
                        if(Board.countTilesOfTypeOwnedBy(k3, playerIndex) == 1 && mortgageGroupFor(k3, i))
                        {
                            return 6;
                        }
                    }

                    break;

                case 2:
                    if(Board.countTilesOfTypeOwnedBy(11, playerIndex) == 1 && mortgageGroupFor(11, i))
                    {
                        return 6;
                    }
                    break;

                default:
                    break;
                }
            }

            // Without flag the selection is confirmed and 6 returned even if it did not fully
            // cover i.
            if(flag && cash - Board.getPendingAmount() < i)
            {
                Board.cancelSelection();
                j = -1;
            } else
            {
                Board.confirmSelection();
            }
            return j;
        }
        return -1;
    }
    /**
     * Queues one removeHouseStep for each square of group i owned by this seat, and confirms the
     * selection as soon as cash less the pending amount reaches j; returns false, leaving the
     * selection open, if the group never covers it.
     */
    private boolean mortgageGroupFor(int i, int j)
    {
        int k = Board.countTilesOfType(i);
        int l = 0;
        for(int i1 = 0; i1 < k; i1++)
        {
            l = Board.findNextOfType(i, l);
            if(Board.getTileOwner(l) == playerIndex)
            {
                Board.removeHouseStep(l, true);
                if(cash - Board.getPendingAmount() >= j)
                {
                    Board.confirmSelection();
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Asks the rival AI to judge the current trade. 8 completes it. 10 means the rival changed the
     * terms, so this seat judges them again and completes only on its own 8. Anything else resets
     * the trade. Returns 4 on completion, -1 otherwise.
     */
    private int negotiateWithRival()
    {
        int i = Board.getPlayer(rivalIndex).evaluateDeal();
        if(i == 8)
        {
            Board.completeTrade();
            return 4;
        }
        if(i == 10)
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
    /**
     * Must be called when a trade opens so evaluateDeal may make a counter-offer once in it.
     */
    public final void beginTrade(int i)
    {
        tradeLocked = false;
        side = i;
    }
    /**
     * Values each party's offered squares with this seat's own getSquareValue and stores them in
     * sideTotals by party slot, also setting side to this seat's slot and threshold to the least
     * this seat accepts for what it gives. It returns the other side's total minus this seat's, or
     * 9 if this seat is not a party, without touching the fields.
     */
    public final int computeTradeBalance()
    {
        boolean flag = false;
        int i = 0;
        int j = 1;
        int l = 0;
        int j1 = 0;
        if(Board.getTradeParty(0) != playerIndex)
        {
            i = 1;
            j = 0;
            if(Board.getTradeParty(1) != playerIndex)
            {
                flag = true;
            }
        }
        if(flag)
        {
            return 9;
        }
        side = i;
        threshold = 0;
        for(int k = 0; k < 2; k++)
        {
            sideTotals[k] = 0;
            int i1 = Board.getTradeParty(k);
            for(int k1 = 0; k1 < 40; k1++)
            {
                if(!Board.isTradeOffered(k1))
                {
                    continue;
                }
                int l1 = getSquareValue(k1, playerIndex);
                if(Board.getTileOwner(k1) == i1)
                {
                    sideTotals[k] += l1;
                    j1++;
                    if(i1 == playerIndex)
                    {
                        threshold += getMinimumValue(k1, l1, true);
                    } else
                    {
                        l++;
                    }
                }
            }

        }

        for(int i2 = 0; i2 < 2; i2++)
        {
            for(int l2 = 0; l2 < 2; l2++)
            {
                // Each offered jail card counts 250 to its holder's side, or 500 when this seat
                // holds it and is jailed; cards this seat gives also raise threshold by the same
                // amount.
                if(Board.isTradeCardOffered(l2) && Board.getTradeParticipant(i2).jailCards[l2])
                {
                    int k3 = 250;
                    if(i2 == i && isInJail())
                    {
                        k3 = 500;
                    }
                    sideTotals[i2] += k3;
                    if(i2 == i)
                    {
                        threshold += k3;
                    }
                }
            }

        }

        // Positive trade cash is paid by slot 0 and negative by slot 1; cash this seat pays raises
        // threshold by the parameter 18 share of it.
        if(Board.getTradeCash() > 0)
        {
            sideTotals[0] += Board.getTradeCash();
            if(i == 0)
            {
                threshold += (Board.getTradeCash() * Board.getAiParam(18, level)) / 100;
            }
        } else
        {
            sideTotals[1] -= Board.getTradeCash();
            if(i == 1)
            {
                threshold -= (Board.getTradeCash() * Board.getAiParam(18, level)) / 100;
            }
        }
        // When the partner gives no squares at all, its total is scaled by parameter 20 percent.
        // Against a human with at least parameter 22 cash, that percentage drops by one for each
        // parameter 23 above it, but not below parameter 24.
        if(l == 0 && j1 > 0)
        {
            int j2 = Board.getAiParam(20, level);
            if(Board.getTradeParticipant(j).human)
            {
                if(cash >= Board.getAiParam(22, level))
                {
                    j2 -= (cash - Board.getAiParam(22, level)) / Board.getAiParam(23, level);
                    if(j2 < Board.getAiParam(24, level))
                    {
                        j2 = Board.getAiParam(24, level);
                    }
                }
            }
            sideTotals[j] = (sideTotals[j] * j2) / 100;
        } else
        if(Board.getTradeParticipant(j).human)
        {
            if(cash >= Board.getAiParam(22, level))
            {
                int k2;
                if(j == 0)
                {
                    k2 = Board.getTradeCash();
                } else
                {
                    k2 = -Board.getTradeCash();
                }
                // Otherwise a human partner's cash counts at the reduced percentage when it is
                // more than half of their side. At 80 percent, 1000 offered inside a total of 1500
                // counts as 800, leaving 1300.
                if(k2 > sideTotals[j] >> 1 && k2 > 0)
                {
                    int i3 = Board.getAiParam(20, level);
                    if(Board.getTradeParticipant(j).human)
                    {
                        if(cash >= Board.getAiParam(22, level))
                        {
                            i3 -= (cash - Board.getAiParam(22, level)) / Board.getAiParam(23, level);
                            if(i3 < Board.getAiParam(24, level))
                            {
                                i3 = Board.getAiParam(24, level);
                            }
                        }
                    }
                    sideTotals[j] -= k2;
                    sideTotals[j] += (k2 * i3) / 100;
                }
            }
        }
        return sideTotals[j] - sideTotals[i];
    }
    public final int getSideTotal(int i)
    {
        return sideTotals[i];
    }
    /**
     * Sets the trade cash so what this seat gives moves toward the parameter 21 share of what it
     * receives, and returns that cash, negative when this seat pays. Amounts are rounded to
     * hundreds by adding 50 and dividing: 1230 gives 1200 and 1250 gives 1300. When flag is set,
     * half as much again is offered, and half as much asked.
     */
    private int adjustTradeCash(boolean flag)
    {
        computeTradeBalance();
        int i = sideTotals[side];
        int j = side != 0 ? 0 : 1;
        int k = sideTotals[j];
        k = (k * Board.getAiParam(21, level)) / 100;
        int l = 0;
        if(k > i)
        {
            // Offer cash, rounded to hundreds and limited by what can be spared
            int m = k - i >> 1;
            if(flag)
            {
                m += m >> 1;
            }
            m = (m + 50) / 100;
            m *= 100;
            // The offer is raised at least to the partner's parameter 19 minimum, rounded up to
            // hundreds, then capped by this seat's cash above expected costs, floored to hundreds.
            int i1 = (k * Board.getAiParam(19, Board.getTradeParticipant(j).level));
            i1 = (i1 / 100 - i + 99) / 100;
            i1 *= 100;
            if(m < i1 && i1 > 0)
            {
                m = i1;
            }
            int i2 = estimateUpcomingCosts();
            int spare = (cash - i2 <= 0 ? 0 : cash - i2) / 100 * 100;
            l = -(spare < m ? spare : m);
        } else
        if(k < i)
        {
            // Ask for cash, limited by what the other side has
            l = i - k >> 1;
            if(flag)
            {
                l -= l >> 1;
            }
            l = (l + 50) / 100;
            l *= 100;
            // The demand is raised at least to this seat's own parameter 19 minimum and never
            // exceeds the partner's cash.
            int j1 = (i * Board.getAiParam(19, level)) / 100 - k;
            int k1 = (j1 + 99) / 100;
            k1 *= 100;
            if(l < k1 && k1 > 0)
            {
                l = k1;
            }
            if(l > Board.getTradeParticipant(j).cash)
            {
                l = Board.getTradeParticipant(j).cash;
            }
        }
        // Slot 0 paying means positive trade cash, so the signed amount is flipped for slot 0.
        if(side == 0)
        {
            Board.setTradeCash(-l);
        } else
        {
            Board.setTradeCash(l);
        }
        return l;
    }
    /**
     * Values square i as seen by player j: the tile value plus the group bonus percent, then plus
     * a percent from AI parameters chosen by how the group is held, with parameter 17 added when
     * mortgaged. A 2000 tile with a 10 percent bonus becomes 2200, and a 30 percent adjustment
     * makes it 2860.
     */
    public final int getSquareValue(int i, int j)
    {
        int k = Board.getTileValue(i);
        int l = 0;
        int i1 = Board.getTileType(i);
        int j1 = Board.countTilesOfTypeOwnedBy(i1, j);
        int l1 = Board.countDistinctOwners(i1);
        int j2 = Board.countTilesOfType(i1);
        k += (k * Board.getGroupBonus(i1, level)) / 100;
        if(Board.isMortgaged(i))
        {
            l += Board.getAiParam(17, level);
        }
        // When j holds other squares of the group, not counting this one, having all but one earns
        // parameter 12 and fewer earn parameter 13 each. In a group of three where j owns the
        // other two, that gives parameter 12.
        if(j1 > 0 && Board.getTileOwner(i) != j || j1 > 1)
        {
            if(Board.getTileOwner(i) == j)
            {
                j1--;
            }
            if(j1 >= j2 - 1)
            {
                l += Board.getAiParam(12, level);
            } else
            {
                l += j1 * Board.getAiParam(13, level);
            }
        } else
        if(l1 == 1 && Board.getTileOwner(i) != j || l1 == 2 && Board.getTileOwner(i) == j)
        {
            int k1 = Board.getOtherOwner(i1, j);
            int i2 = 0;
            int k2 = 0;
            int l2 = 0;
            if(k1 >= 0)
            {
                i2 = Board.countOtherOwners(i1, k1);
                k2 = Board.getPlayer(k1).cash;
                l2 = Board.getHouseCost(i) * j2 << 1;
            }
            if(k1 >= 0 && i2 <= 1)
            {
                if(k2 > l2)
                {
                    l += Board.getAiParam(16, level);
                } else
                {
                    l += Board.getAiParam(15, level);
                }
            } else
            {
                l += Board.getAiParam(14, level);
            }
        } else
        if(l1 > 1)
        {
            l += Board.getAiParam(11, level);
        }
        k += (k * l) / 100;
        return k;
    }
    /**
     * Least price this seat takes for square i: the parameter 19 share of its value, worked out
     * when j is 0. With flag set it never goes below the price locked when the square was bought.
     */
    public final int getMinimumValue(int i, int j, boolean flag)
    {
        if(j == 0)
        {
            j = getSquareValue(i, playerIndex);
        }
        int k = (j * Board.getAiParam(19, level)) / 100;
        if(flag)
        {
            k = Math.max(k, Board.getLockedPrice(i));
        }
        return k;
    }


}
