/*
 * Checks turns of the game in two ways. The first tests play a two-human game through the turn
 * menu and wait on screen states; the rule tests call Board and Player methods directly and
 * compare positions and cash. turn() starts the game and stages the player about to move while its
 * prompt is up. card() fixes the next card of a deck, and land(), move() and draw() put player 0
 * on a square, roll for it or play a card. Starting cash is 15000 and passing Go pays 2000
 * throughout.
 */
package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The turn. The first tests play a two-human game through keys; turn menu values: 0 roll, 1 end turn (or
 * declare bankruptcy), 2 pay bail, 4 trade, 5 properties, 8 view card, 19 buy, 21 decline, 27 raise money.
 * Rule tests drive Board and Player directly.
 */
class TurnTest {
  @AfterEach
  void after() {
    Emu.stop();
    // Checked after stop(), so errors raised while the MIDlet is destroyed count too.
    assertEquals("[]", Emu.errors.toString());
  }

  /** Two humans at the first turn menu; setup runs while the turn prompt is up, for the player about to play. */
  static int turn(Runnable setup) throws Exception {
    newGame(1, 1);
    // State 22 shows the turn prompt; the setup runs before soft key 1 leaves it, so the turn
    // menu, state 13, already reflects it.
    waitMenu(22);
    setup.run();
    key(Emu.SOFT1);
    waitMenu(13);
    return cur();
  }

  static int cur() {
    return board("getCurrentIndex");
  }

  static Object me() {
    return player(cur());
  }

  static int pos(int p) {
    return (Integer) call(player(p), "getPosition");
  }

  static void waitMenu(int s) {
    until(() -> state() == s && ready(), "menu of state " + s);
  }

  /** The turn menu (state 13) is open and offers these values. */
  static void menuOffers(Integer... values) {
    // List.equals compares in order, so the menu must list exactly these values in this sequence.
    until(() -> state() == 13 && ready() && menuValues().equals(Arrays.asList(values)), "turn menu " + Arrays.toString(values));
  }

  /** Makes card id the next one drawn from deck slot. */
  static void card(int slot, int id) {
    int[] order = ((int[][]) get(cls("Board"), "cardOrder"))[slot];
    // The deck index is set one place before the card, wrapping: a card at position 0 gives 15, so
    // the next draw lands on it; a card not in the deck leaves the index as it was.
    for (int k = 0; k < 16; k++) if (order[k] == id) ((int[]) get(cls("Board"), "cardIndex"))[slot] = (k + 15) % 16;
  }

  @Test
  void turnMenuOffersWhatTheMomentAllowsAndHandsOverToTheNextHuman() throws Exception {
    int me = turn(() -> { });
    menuOffers(0, 4, 5);
    // A roll of 3 from the start lands on square 3, which is for sale; buying takes its value from
    // 15000.
    dice(1, 2);
    choose(0);
    // After the roll, 0 is gone and values 8, 19 and 21 are offered.
    menuOffers(8, 19, 21, 4, 5);
    choose(19);
    menuOffers(1, 4, 5);
    assertEquals(me, board("getTileOwner", 3), "bought");
    assertEquals(15000 - board("getTileValue", 3), cash(me));
    choose(1);
    until(() -> state() == 22 && cur() == 1 - me && ready(), "the other human's turn prompt");
    key(Emu.SOFT1);
    menuOffers(0, 4, 5);
  }

  @Test
  void rollShowsTheDiceMovesTheTokenAndPaysGoWithTheCashFlying() throws Exception {
    // 36 plus a roll of 5 passes Go: the animation runs 36 to 41 unwrapped, and the token ends on
    // square 1 with 2000 salary.
    int me = turn(() -> call(player(cur()), "setPosition", 36));
    dice(2, 3);
    choose(0);
    until(() -> state() == 16 && menuOpen(), "dice shown");
    Emu.saveScreenshot("turn-dice");
    until(() -> state() == 39 && (Integer) get(screen(), "subState") == 3, "token moving");
    int[] anim = (int[]) get(screen(), "animPositions");
    assertEquals("36..41", anim[0] + ".." + anim[1]);
    waitMenu(22);
    assertEquals(1, pos(me));
    assertEquals(17000, cash(me), "salary");
    Object fx = get(screen(), "effects");
    short[] sx = (short[]) get(fx, "startX");
    boolean fromLabel = false;
    // At least one effect must start at the x of this player's label centre.
    for (int i = 0; i < (Integer) get(fx, "size"); i++) fromLabel |= sx[i] == ((int[]) get(screen(), "labelCenters"))[me];
    assertTrue(fromLabel, "the salary flies at the player's HUD label");
    Emu.saveScreenshot("turn-salary");
    key(Emu.SOFT1);
    menuOffers(8, 19, 21, 4, 5);
  }

  @Test
  void aCardIsShownThenPlayedAndItsMoveLandsAgain() throws Exception {
    // Square 4 plus a roll of 3 reaches square 7, where card 4 of deck 0, the nearest railroad,
    // sends the player to square 15 of the other human.
    int me = turn(() -> {
      call(player(cur()), "setPosition", 4);
      own(1 - cur(), 15);
      card(0, 4);
    });
    dice(1, 2);
    choose(0);
    until(() -> state() == 22 && pos(me) == 7 && ready(), "card shown");
    // The card is only shown at this point; soft key 1 plays it.
    assertFalse(board("isFreshTurn") == 1, "drawn, not played yet");
    key(Emu.SOFT1);
    until(() -> state() == 22 && pos(me) == 15, "rent message");
    assertEquals(15000 + 2 * rentAt(15, 0), cash(1 - me), "double railroad rent after the card");
  }

  @Test
  void thirdFailedRollInJailForcesTheBail() throws Exception {
    // jailState 3 makes this roll the third in jail, so after a non-double 1 and 2 the player
    // stays on 10 and value 0 disappears, leaving bail.
    int me = turn(() -> {
      set(me(), "jailState", 3);
      call(player(cur()), "setPosition", 10);
    });
    menuOffers(0, 2, 4, 5);
    dice(1, 2);
    choose(0);
    until(() -> state() == 22 && ready(), "still in jail");
    assertEquals(10, pos(me));
    key(Emu.SOFT1);
    menuOffers(2, 4, 5);
    choose(2);
    menuOffers(1, 4, 5);
    // Bail costs 500 of the 15000.
    assertEquals(14500, cash(me));
    assertFalse((Boolean) call(player(me), "isInJail"));
  }

  @Test
  void doublesInJailLeaveAndMoveWithoutAnotherRoll() throws Exception {
    // Doubles 2 and 2 in jail free the player and move it 10 to 14, straight to the buy offer
    // without a second roll.
    int me = turn(() -> {
      set(me(), "jailState", 1);
      call(player(cur()), "setPosition", 10);
    });
    dice(2, 2);
    choose(0);
    menuOffers(8, 19, 21, 4, 5);
    assertEquals(14, pos(me));
    choose(19);
    menuOffers(1, 4, 5);
  }

  @Test
  void bankruptcyEndsTheGameOnTheWinnerScreenAndCountsIt() throws Exception {
    // The player is 100 in debt to the other, who is switched to a computer player.
    int me = turn(() -> {
      own(cur(), 1);
      set(me(), "cash", -100);
      set(me(), "debt", 100);
      set(me(), "payee", 1 - cur());
      call(player(1 - cur()), "setHuman", false);
    });
    // Value 1 stands for declaring bankruptcy here, beside 27 to raise money.
    menuOffers(1, 27, 4, 5);
    choose(1);
    until(() -> state() == 37 && ready(), "bankrupt message");
    key(Emu.SOFT1);
    until(() -> state() == 39 && (Integer) get(screen(), "subState") == 14, "leaving");
    // State 40 is the winner screen and state 2 the one after it; the creditor gets square 1 and
    // is the current player.
    waitMenu(40);
    assertEquals(1 - me, board("getTileOwner", 1), "squares to the creditor");
    assertEquals(1 - me, cur(), "winner");
    assertTrue((Integer) get(get(screen(), "effects"), "size") > 0, "sparkles");
    // getStat(-3) counts finished games: one here.
    assertEquals(1, board("getStat", -3), "game counted");
    Emu.saveScreenshot("turn-winner");
    key(Emu.SOFT1);
    waitMenu(2);
  }

  /** A board for the rule tests: n human players, player 0 to move. */
  static void rulesGame(int n) throws Exception {
    // Every player is human, so no computer turn runs between the direct calls.
    StartTest.startToMainMenu();
    board("setPlayerCount", n);
    for (int i = 0; i < n; i++) call(player(i), "setHuman", true);
    board("newGame");
    board("setCurrentIndex", 0);
    board("moveToNextPlayer");
  }

  /** Player who (made the current one) lands on square: the code of Board.landOnTile. */
  static int land(int who, int square) {
    set(cls("Board"), "currentIndex", who);
    // The current index is written directly so landOnTile acts for who; its code is 2 for rent, 4
    // or 3 for a card of deck 0 or 1, 7 for tax and 0 on one's own square, as the tests below
    // show.
    call(player(who), "setPosition", square);
    return board("landOnTile");
  }

  static int rentAt(int square, int column) throws Exception {
    return board("getRentAt", square, column);
  }

  /** Player 0 lands on square; returns what it paid, after checking player 1 got the same. */
  static int rent(int square) throws Exception {
    int c0 = cash(0), c1 = cash(1);
    assertEquals(2, land(0, square), "rent code");
    // The payer's loss must equal the owner's gain, so nothing goes to the bank.
    assertEquals(c0 - cash(0), cash(1) - c1, "owner gets the rent");
    return c0 - cash(0);
  }

  static void houses(int square, int n) throws Exception {
    ((int[]) get(cls("Board"), "tileHouses"))[square] = n;
  }

  @Test
  void rentForStreetsSetsHousesRailroadsAndUtilities() throws Exception {
    rulesGame(2);
    own(1, 1);
    // Column 0 is a street's base rent; owning squares 1 and 3, the full set, doubles it.
    assertEquals(rentAt(1, 0), rent(1), "street");
    own(1, 3);
    assertEquals(2 * rentAt(1, 0), rent(1), "full set, no houses");
    houses(1, 2);
    // Column n is otherwise the rent with n houses; for railroads it is one less than the count
    // owned.
    assertEquals(rentAt(1, 2), rent(1), "two houses");
    own(1, 5);
    assertEquals(rentAt(5, 0), rent(5), "one railroad");
    own(1, 15, 25);
    assertEquals(rentAt(5, 2), rent(5), "three railroads");
    own(1, 12);
    // Dice 3 and 4 make 7, multiplied by column 0 with one utility and column 1 with both.
    dice(3, 4);
    board("rollDice", true);
    assertEquals(7 * rentAt(12, 0), rent(12), "one utility: the roll times the low factor");
    own(1, 28);
    assertEquals(7 * rentAt(12, 1), rent(12), "both utilities");
    own(0, 39);
    assertEquals(0, land(0, 39), "own square");
  }

  /** Player 0 rolls d1 and d2 from square and moves. */
  static void move(int from, int d1, int d2) throws Exception {
    call(player(0), "setPosition", from);
    dice(d1, d2);
    board("rollDice", true);
    board("movePlayer");
  }

  @Test
  void goSalaryDoubleSalaryDoublesAndTheThirdDouble() throws Exception {
    rulesGame(2);
    // 38 + 4 = 42 wraps to square 2 and pays 2000: 17000.
    move(38, 1, 3);
    assertEquals(2, pos(0));
    assertEquals(17000, cash(0), "passing Go");
    board("setDoubleSalary", true);
    // With double salary, 36 + 4 lands on Go and pays 4000 (21000), while 37 + 4 passes it and
    // pays 2000 (23000).
    move(36, 1, 3);
    assertEquals(21000, cash(0), "landing on Go pays double");
    move(37, 1, 3);
    assertEquals(23000, cash(0), "passing Go pays single");
    // After doubles moveToNextPlayer returns 0, the same player; the third double in a row, 6 + 6
    // from 6, ends on square 10 in jail and passes the turn to player 1.
    move(0, 1, 1);
    assertEquals(0, board("moveToNextPlayer"), "doubles keep the turn");
    move(2, 2, 2);
    assertEquals(0, board("moveToNextPlayer"));
    move(6, 3, 3);
    assertEquals(10, pos(0), "the third double goes to jail");
    assertTrue((Boolean) call(player(0), "isInJail"));
    assertEquals(1, board("moveToNextPlayer"), "and ends the turn");
  }

  /** Player 0 on square draws card id of deck slot and plays it; returns the landing code. */
  static int draw(int square, int slot, int id) throws Exception {
    card(slot, id);
    int code = land(0, square);
    assertEquals(id, board("getDrawnCard"));
    board("executeDrawnCard");
    return code;
  }

  @Test
  void everyCardTypeHasItsEffect() throws Exception {
    // Cash runs on through the whole test: each assertion builds on the amount before it.
    rulesGame(3);
    assertEquals(3, draw(2, 1, 1), "square 2: the second deck");
    assertEquals(17000, cash(0), "1 collect");
    // Card 8 takes 100 from each of the two others: 17200, and player 1 drops to 14900; card 2
    // then costs 500.
    draw(2, 1, 8);
    assertEquals(17200, cash(0), "2 collect from each player");
    assertEquals(14900, cash(1));
    draw(2, 1, 2);
    assertEquals(16700, cash(0), "3 pay");
    own(0, 1);
    houses(1, 2);
    // Card 10 charges for two houses on square 1: 500, so 250 per house.
    assertEquals(4, draw(7, 0, 10), "square 7: the first deck");
    assertEquals(16200, cash(0), "4 repairs per house");
    // Card 14 pays 500 to each of the two others: 16200 - 1000, with player 1 back at 15400.
    draw(7, 0, 14);
    assertEquals(15200, cash(0), "5 pay each player");
    assertEquals(15400, cash(1));
    // From square 36 the advance to Go passes it for 2000: 17200.
    draw(36, 0, 0);
    assertEquals(0, pos(0), "6 advance to Go");
    assertEquals(17200, cash(0), "passing Go on the way");
    own(1, 15);
    draw(7, 0, 4);
    assertEquals(15, pos(0), "7 nearest railroad");
    // Across the card and this landing, one double railroad rent is charged in all.
    assertEquals(2, board("landOnTile"));
    assertEquals(15400 + 2 * rentAt(15, 0), cash(1), "the railroad charges double");
    own(1, 12);
    draw(7, 0, 3);
    assertEquals(12, pos(0), "8 nearest utility");
    int c1 = cash(1);
    board("landOnTile");
    // After the utility card the rent uses column 1 times the dice total, though player 1 owns
    // only square 12.
    assertEquals(c1 + rentAt(12, 1) * board("getDiceTotal"), cash(1), "the utility charges the high factor on a new roll");
    int c0 = cash(0);
    draw(7, 0, 8);
    // Back three from 7 is square 4, with no salary.
    assertEquals(4, pos(0), "9 back three squares");
    assertEquals(c0, cash(0), "no salary going back");
    draw(7, 0, 9);
    assertTrue((Boolean) call(player(0), "isInJail"), "10 go to jail");
    assertEquals(10, pos(0));
    draw(7, 0, 7);
    assertTrue((Boolean) call(player(0), "hasJailCardAt", 0), "11 keep the card");
    // Card 7 stays with the player, so rigging it as the next draw yields another card.
    card(0, 7);
    land(0, 7);
    assertNotEquals(7, board("getDrawnCard"), "a kept card is not drawn again");
  }

  @Test
  void bailCardAndTheThirdTurnInJail() throws Exception {
    rulesGame(2);
    call(player(0), "goToJail");
    // payBail(false) pays 500 when affordable: 15000 to 14500.
    assertTrue((Boolean) call(player(0), "payBail", false));
    assertEquals(14500, cash(0), "bail 500");
    assertFalse((Boolean) call(player(0), "isInJail"));
    call(player(0), "goToJail");
    call(player(0), "setJailCard", 1, true);
    assertTrue((Boolean) call(player(0), "useJailCard"));
    assertFalse((Boolean) call(player(0), "isInJail"), "card used");
    assertFalse((Boolean) call(player(0), "hasJailCard"));
    call(player(0), "goToJail");
    // mustLeaveJail holds only after the third startTurn in jail.
    for (int t = 1; t <= 3; t++) {
      call(player(0), "startTurn");
      assertEquals(t == 3, call(player(0), "mustLeaveJail"), "turn " + t + " in jail");
    }
    set(player(0), "cash", 300);
    assertFalse((Boolean) call(player(0), "payBail", false), "cannot afford");
    // With 300, payBail(false) refuses, while payBail(true) pays anyway, leaving -200 and a debt.
    assertTrue((Boolean) call(player(0), "payBail", true), "forced after the third roll");
    assertEquals(-200, cash(0));
    assertTrue((Boolean) call(player(0), "isInDebt"));
  }

  @Test
  void bankruptcyToACreditorAndToTheBank() throws Exception {
    rulesGame(3);
    own(2, 5);
    set(player(2), "cash", 100);
    // Code 7 is tax; player 2's bankruptcy to the bank marks square 5 with owner -2 for auction.
    assertEquals(7, land(2, 4), "income tax");
    call(player(2), "goBankrupt");
    assertEquals(-2, board("getTileOwner", 5), "tax debt: the bank holds the square for auction");
    assertEquals(5, board("findBankAuctionTile", 0));
    own(0, 1, 3);
    call(player(0), "setJailCard", 0, true);
    own(1, 39);
    set(player(0), "cash", 100);
    // Player 0 owes rent on 39 but holds 100, all of which reaches player 1 (15100) while the rest
    // stays a debt.
    land(0, 39);
    assertEquals(15100, cash(1), "the owner gets what there was");
    assertTrue((Boolean) call(player(0), "isInDebt"));
    call(player(0), "goBankrupt");
    assertTrue((Boolean) call(player(0), "isOutOfGame"));
    // Bankruptcy to a player hands over squares 1 and 3 and jail card 0.
    assertEquals(1, board("getTileOwner", 1), "squares to the creditor");
    assertEquals(1, board("getTileOwner", 3));
    assertTrue((Boolean) call(player(1), "hasJailCardAt", 0), "jail card to the creditor");
  }
}
