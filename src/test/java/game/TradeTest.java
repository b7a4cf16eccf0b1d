/*
 * Drives the trade screen of the game running in the emulator by key presses. Play's helpers read
 * the screen and Board, and stage ownership and cash beforehand. The helpers open the trade from
 * the turn menu, move the trade cursor across the two board halves and pick dialog answers by
 * value. Each trade test follows one trade from editing the offer, through the partner's answer,
 * back to the turn. Each test ends by requiring that Emu recorded no errors, and the MIDlet is
 * stopped after each one.
 */
package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Trading between players. */
class TradeTest {
  /**
   * State number of the trade screen, compared with state() while waiting for the screen to open
   * or close.
   */
  static final int TRADE = 26;

  /**
   * Runs after every test, a failed one too, so no MIDlet threads keep running into the next test.
   */
  @AfterEach
  void after() {
    Emu.stop();
  }

  // ------------------------------------------------------------------ helpers

  static int[] times(int code, int n) {
    // Returns n copies of one key code for keys(); an n of 0 gives an empty array and a negative n
    // throws NegativeArraySizeException.
    int[] k = new int[n];
    java.util.Arrays.fill(k, code);
    return k;
  }

  /**
   * The cast unboxes the field read from the current screen, so a field that is not a Boolean
   * throws instead of giving false.
   */
  static boolean on(String screenField) {
    return (Boolean) get(screen(), screenField);
  }

  /** Waits for the modal dialog, moves up to the answer carrying value and confirms it. */
  static void answer(int value) {
    until(Play::menuOpen, "dialog");
    // At most ten UP presses: an answer that never comes up ends the loop, and the next assertion
    // fails with the menu text.
    for (int i = 0; i < 10 && selected() != value; i++) key(Emu.UP);
    assertEquals(value, selected(), menu());
    key(Emu.SOFT1);
  }

  /** From the turn menu: its trade entry (value 4). */
  static void openTradeFromTurnMenu() {
    while (selected() != 4) key(Emu.DOWN);
    // Soft key 1 confirms the trade entry reached by the loop above; the screen switch can lag,
    // hence the wait.
    key(Emu.SOFT1);
    until(() -> state() == TRADE, "trade screen");
  }

  /** Trade screen, phase 2: moves the cursor by arrows to a square (40.. in the right half) or row. */
  static void cursorTo(int target) {
    // Squares 40 and up are drawn in the right half: they take the geometry of square target % 40
    // shifted 120 pixels right, so 46 sits where 6 does plus 120.
    Object[] r = (Object[]) get(screen(), "boardSquares");
    // Sixteen presses at most; the assertion after the loop reports a target the arrows never
    // reached.
    for (int i = 0; i < 16 && num("selectedSquare") != target; i++) {
      int now = num("selectedSquare");
      int dy = (Integer) get(r[target % 40], "y") - (Integer) get(r[now % 40], "y");
      int dx = (Integer) get(r[target % 40], "x") + target / 40 * 120 - (Integer) get(r[now % 40], "x") - now / 40 * 120;
      // Rows are matched first, columns after: any row difference gives UP or DOWN, and once the
      // rows agree the sign of dx picks RIGHT or LEFT.
      key(dy > 0 ? Emu.DOWN : dy < 0 ? Emu.UP : dx > 0 ? Emu.RIGHT : Emu.LEFT);
    }
    assertEquals(target, num("selectedSquare"));
  }

  // ------------------------------------------------------------------ the game from its keys

  /**
   * The trade screen from the turn menu with three players (partner, cash, squares), left by the back key, and
   * from the tile menu on a player's square (partner fixed).
   */
  @Test
  void turnMenuOpensTheTradeScreen() throws Exception {
    // Three players, so the partner has to be chosen; the squares owned below tell the two
    // partners apart.
    newGame(1, 1, 1);
    humanTurn();
    int me = board("getCurrentIndex");
    own((me + 1) % 3, 6);
    own((me + 2) % 3, 3);
    openTradeFromTurnMenu();
    assertEquals(1, board("isTradeOpen"));
    assertEquals(0, num("tradePhase"), "partner choice with three players");
    ok();
    assertEquals((me + 1) % 3, board("getTradeParty", 1));
    key(Emu.RIGHT);
    assertEquals((me + 2) % 3, board("getTradeParty", 1), "right picks the next partner");
    assertEquals((me + 2) % 3, ((int[]) get(screen(), "selectedPlayers"))[1]);
    key(Emu.SOFT1);
    assertEquals(1, num("tradePhase"));
    // Two steps right give 200, so one step is 100, and a positive amount is paid by me.
    key(Emu.RIGHT);
    key(Emu.RIGHT);
    assertEquals(200, board("getTradeCash"), "cash in steps of 100");
    key(Emu.DOWN);
    assertEquals(2, num("tradePhase"));
    cursorTo(3);
    key(Emu.SOFT1);
    assertEquals(1, board("isTradeOffered", 3), "partner's square offered");
    // Square 6 belongs to the player not chosen, so soft key 1 there leaves it out of the offer.
    cursorTo(6);
    key(Emu.SOFT1);
    assertEquals(0, board("isTradeOffered", 6), "a third player's square is not in this trade");
    Emu.saveScreenshot("trade-screen");
    // Three back presses climb from the squares through the cash and the partner choice to phase
    // 4, the leave confirmation that ok() accepts.
    for (int i = 0; i < 3; i++) key(Emu.SOFT2);
    assertEquals(4, num("tradePhase"), "back from the partner choice leaves");
    ok();
    until(() -> state() == TURN && menuOpen(), "turn menu");
    assertEquals(0, board("isTradeOpen"));
    // Value 5 of the turn menu opens the property browser, state 24; three lefts then bring it to
    // square 3.
    choose(5);
    until(() -> state() == 24, "property browser");
    keys(times(Emu.LEFT, 3));
    assertEquals(3, num("inspectedTile"));
    key(Emu.SOFT1);
    until(Play::menuOpen, "tile menu");
    // Value 4 of the tile menu opens the trade with the square's owner as fixed partner, so phase
    // 0 is skipped.
    choose(4);
    until(() -> state() == TRADE, "trade from the tile menu");
    assertEquals(1, num("tradePhase"), "partner fixed: straight to the cash");
    assertEquals((me + 2) % 3, board("getTradeParty", 1), "the square's owner");
    assertTrue(on("partnerFixed"));
    Emu.saveScreenshot("trade-from-tile-menu");
    assertEquals("[]", Emu.errors.toString());
  }

  /** With a human partner: two humans swap a square for cash; the mini-board comes back. */
  @Test
  void twoHumansSwapASquareForCash() throws Exception {
    game(1, 1);
    int me = board("getCurrentIndex"), other = 1 - me;
    own(me, 1);
    // The mini-board squares are captured as text now, because the trade screen moves them; the
    // end compares them with this snapshot.
    Object[] squares = (Object[]) get(screen(), "boardSquares");
    String miniBoard = squares[5].toString() + squares[25];
    int myCash = cash(me), otherCash = cash(other);
    openTradeFromTurnMenu();
    assertEquals(1, num("tradePhase"), "two players: no partner choice");
    // Five steps left from zero give -500: a negative amount is paid by the partner to me.
    keys(times(Emu.LEFT, 5));
    assertEquals(-500, board("getTradeCash"), "the partner pays");
    key(Emu.DOWN);
    // The first soft key 1 in phase 2 marks square 1, mine; row 0 then proposes.
    key(Emu.SOFT1);
    cursorTo(0);
    key(Emu.SOFT1);
    // Answer 30 sends the proposal; with a human partner the screen is handed to the other side,
    // tradeSide 1.
    answer(30);
    until(() -> num("tradeSide") == 1, "handed over");
    assertTrue(menu().contains(text(148)), "turn prompt: " + menu());
    ok();
    Emu.saveScreenshot("trade-handed-over");
    // On the partner's side the row to act on is 40, in the right half; answer 31 accepts.
    cursorTo(40);
    key(Emu.SOFT1);
    assertTrue(menu().contains(text(165)), menu());
    answer(31);
    until(() -> board("getTileOwner", 1) == other, "square moved");
    assertEquals(myCash + 500, cash(me));
    assertEquals(otherCash - 500, cash(other));
    ok();
    until(() -> state() == TURN, "back to the turn");
    assertEquals(0, board("isTradeOffered", 1), "trade reset");
    assertEquals(miniBoard, squares[5].toString() + squares[25], "mini-board layout restored");
    assertEquals("[]", Emu.errors.toString());
  }

  /** With a computer partner: a greedy request is refused, the improved one accepted. */
  @Test
  void computerRefusesThenAcceptsTheImprovedOffer() throws Exception {
    game(1, 2);
    int me = board("getCurrentIndex"), ai = 1 - me;
    own(me, 1);
    set(player(ai), "cash", 1000);
    openTradeFromTurnMenu();
    // Eleven steps left would make -1100, but the amount stops at the computer's 1000.
    keys(times(Emu.LEFT, 11));
    assertEquals(-1000, board("getTradeCash"), "capped at the partner's cash");
    key(Emu.DOWN);
    key(Emu.SOFT1);
    cursorTo(0);
    key(Emu.SOFT1);
    answer(30);
    until(Play::menuOpen, "answer");
    // The computer refuses with message 222; the screen returns to phase 2 with nothing traded.
    assertTrue(menu().contains(text(222)), "refused: " + menu());
    ok();
    assertEquals(2, num("tradePhase"), "back to editing");
    assertEquals(me, board("getTileOwner", 1), "nothing traded");
    // Up presses climb back to the cash row; at most twelve, so a stuck phase fails the test.
    for (int i = 0; i < 12 && num("tradePhase") != 1; i++) key(Emu.UP);
    // Nine steps right from -1000 give -100, and square 1 is still offered from before; the
    // computer ends with 1000 - 100 = 900.
    keys(times(Emu.RIGHT, 9));
    assertEquals(-100, board("getTradeCash"));
    key(Emu.DOWN);
    cursorTo(0);
    key(Emu.SOFT1);
    answer(30);
    until(Play::menuOpen, "answer");
    assertEquals(ai, board("getTileOwner", 1), "accepted: " + menu());
    assertEquals(900, cash(ai));
    ok();
    until(() -> state() == TURN, "back to the turn");
    assertEquals("[]", Emu.errors.toString());
  }

  /** A computer player's proposal (decideAction 3) reaches the human, who accepts it. */
  @Test
  void computerOfferReachesTheHuman() throws Exception {
    game(1, 2);
    int me = board("getCurrentIndex"), ai = 1 - me;
    own(me, 3);
    own(ai, 1, 6);
    set(player(ai), "idleTurns", 100);
    set(player(ai), "actionPending", true);
    set(cls("Board"), "currentIndex", ai);
    // Re-entering the turn state with the computer current and the menu closed lets its turn run;
    // the test waits for the trade screen its proposal opens.
    call(screen(), "changeState", TURN);
    set(screen(), "menuOpen", false);
    until(() -> state() == TRADE, "offer shown");
    // Party 0 is the side receiving the proposal, here the human.
    assertEquals(me, board("getTradeParty", 0));
    assertEquals(1, board("isTradeOffered", 3), "the computer asks for the human's square");
    ok();
    Emu.saveScreenshot("trade-computer-offer");
    // The cursor starts on row 0, where soft key 1 opens the answer dialog; 31 accepts.
    assertEquals(0, num("selectedSquare"), "on the accept row");
    key(Emu.SOFT1);
    answer(31);
    until(() -> board("getTileOwner", 3) == ai, "accepted");
    ok();
    until(() -> state() != TRADE, "trade screen left");
    assertEquals("[]", Emu.errors.toString());
  }

  // ------------------------------------------------------------------ rules

  /** Nothing offered gives its message; undo, then cancel (32) leaves with the board as it was. */
  @Test
  void emptyOfferAndCancel() throws Exception {
    game(1, 1);
    int me = board("getCurrentIndex");
    own(me, 1);
    openTradeFromTurnMenu();
    // Two soft key 1 presses mark and unmark square 1, leaving the offer empty.
    key(Emu.DOWN);
    key(Emu.SOFT1);
    key(Emu.SOFT1);
    assertEquals(0, board("isTradeOffered", 1));
    // Proposing from row 0 with nothing offered shows message 170 instead of a proposal.
    cursorTo(0);
    key(Emu.SOFT1);
    until(Play::menuOpen, "message");
    assertTrue(menu().contains(text(170)), menu());
    ok();
    // Row 10 undoes the edits and clears offerChanged; soft key 1 there again opens the dialog
    // where 32 cancels.
    cursorTo(10);
    key(Emu.SOFT1);
    assertEquals(0, (on("offerChanged") ? 1 : 0), "undo");
    key(Emu.SOFT1);
    answer(32);
    until(() -> state() == TURN, "left");
    assertEquals(0, board("isTradeOpen"));
    assertEquals(me, board("getTileOwner", 1));
    assertEquals("[]", Emu.errors.toString());
  }

  /** Cash stays within what each side has; a held arrow repeats (19/20). */
  @Test
  void cashLimitsAndRepeat() throws Exception {
    game(1, 1);
    int me = board("getCurrentIndex"), other = 1 - me;
    set(player(me), "cash", 150);
    set(player(other), "cash", 250);
    openTradeFromTurnMenu();
    // Four steps right would give 400; the amount stops at my 150.
    keys(times(Emu.RIGHT, 4));
    assertEquals(150, board("getTradeCash"), "at most my cash");
    // One step left from the cap returns to the 100-step grid: 100, not 50.
    key(Emu.LEFT);
    assertEquals(100, board("getTradeCash"), "back on the grid");
    // Five steps left go 0, -100, -200 and stop at the partner's -250.
    keys(times(Emu.LEFT, 5));
    assertEquals(-250, board("getTradeCash"), "at most the partner's cash");
    key(Emu.RIGHT);
    assertEquals(-200, board("getTradeCash"));
    set(player(me), "cash", 5000);
    // My cash was raised so the held key is not stopped at 150; a one-second hold must climb from
    // -200 to at least 300, five steps or more.
    Emu.press(Emu.RIGHT);
    pause(1000);
    Emu.release(Emu.RIGHT);
    assertTrue(board("getTradeCash") >= 300, "held right repeats: " + board("getTradeCash"));
    assertEquals("[]", Emu.errors.toString());
  }

  /**
   * A mortgaged square, a group with houses and a get-out-of-jail card change hands: both warnings, the houses go back
   * to the bank, the mortgage stays, the card moves.
   */
  @Test
  void mortgagedSquaresHousesAndJailCards() throws Exception {
    game(1, 1);
    int me = board("getCurrentIndex"), other = 1 - me;
    // Squares 1 and 3 are my group with two houses each; the partner's square 6 is mortgaged and
    // the partner holds jail card 0.
    own(me, 1, 3);
    own(other, 6);
    int[] houses = (int[]) get(cls("Board"), "tileHouses");
    houses[1] = 2;
    houses[3] = 2;
    call(cls("Board"), "setMortgaged", 6, true);
    call(player(other), "setJailCard", 0, true);
    openTradeFromTurnMenu();
    key(Emu.DOWN);
    // Marks square 1, mine; then 46 marks the partner's square 6, and row 7 the partner's jail
    // card.
    key(Emu.SOFT1);
    cursorTo(46);
    key(Emu.SOFT1);
    cursorTo(7);
    key(Emu.SOFT1);
    assertEquals(1, board("isTradeCardOffered", 0));
    Emu.saveScreenshot("trade-offer-marks");
    cursorTo(0);
    key(Emu.SOFT1);
    until(Play::menuOpen, "proposal");
    // The proposal dialog carries both warnings, texts 168 and 169, before answer 30 sends it.
    assertTrue(menu().contains(text(168)) && menu().contains(text(169)), menu());
    answer(30);
    ok();
    cursorTo(40);
    key(Emu.SOFT1);
    answer(31);
    until(() -> board("getTileOwner", 6) == me, "traded");
    assertEquals(other, board("getTileOwner", 1));
    // Only square 1 of the group was traded, yet the houses on square 3 are cleared too.
    assertEquals(0, houses[1] + houses[3], "houses of the traded group sold");
    assertEquals(1, board("isMortgaged", 6), "still mortgaged");
    assertTrue((Boolean) call(player(me), "hasJailCardAt", 0), "card moved");
    assertFalse((Boolean) call(player(other), "hasJailCardAt", 0));
    assertEquals("[]", Emu.errors.toString());
  }
}
