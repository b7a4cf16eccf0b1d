/*
 * Drives the game through its emulated keys to test property handling. owner seeds a one-human
 * game in which seat 0 holds squares 1, 3, 5 and 39 and sits in turn state 13. browseTo walks from
 * the turn menu into browser state 24 and onto a square, and houses reads the planned house count.
 * Each test opens the tile menu with SOFT1 and picks entries by value (6 build, 7 mortgage, 8
 * card), then checks cash and board state after confirming. The emulator is stopped after every
 * test.
 */
package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Property management: board browser, property card, mortgage, building and selling, raising cash. */
class PropertyTest {
  /** The human (seat 0) owns the first colour group (squares 1 and 3), railroad 5 and square 39, cash as given. */
  static void owner(int cash) throws Exception {
    // Ownership and cash are set before changeState 13 puts the game in the turn menu, so the
    // first key a test sends already sees them.
    newGame(1, 4);
    held(() -> position(0, () -> {
      for (int sq : new int[] {1, 3, 5, 39}) call("Board", "setOwner", 0, sq);
      set(player(0), "cash", cash);
      call(screen(), "changeState", 13);
    }));
  }

  /** From the turn menu into the board browser, cursor on square sq (arrows as a player would press them). */
  static void browseTo(int sq) {
    // Menu value 5 leads to browser state 24, and the cursor starts on the player's square.
    choose(5);
    assertEquals(24, state());
    // Each pass presses one arrow, chosen by the side of the board the cursor is on (below 10, 10
    // to 19, 20 to 29, 30 and up), then rereads inspectedTile, and the loop stops once it equals
    // sq.
    for (int t; (t = num("inspectedTile")) != sq; )
      key(t < 10 ? Emu.LEFT : t < 20 ? Emu.UP : t < 30 ? Emu.RIGHT : Emu.DOWN);
  }

  /**
   * Reads the build plan, not the board, so the count includes houses not yet paid for; 5 is the
   * hotel limit in the tests below.
   */
  static int houses(int sq) {
    return board("getPreviewHouses", sq);
  }

  @AfterEach
  void after() {
    Emu.stop();
  }

  @Test
  void browserMovesTheCursorNamesTheSquareShowsTheCardAndGoesBack() throws Exception {
    owner(15000);
    choose(5);
    assertEquals(24, state());
    assertEquals(0, num("inspectedTile"), "starts on the player's square");
    key(Emu.LEFT);
    assertEquals(1, num("inspectedTile"), "along the bottom row");
    key(Emu.UP);
    assertEquals(29, num("inspectedTile"), "across the board");
    assertTrue(get(screen(), "tickerText").toString().startsWith(text(263 + 29)), "ticker names the square");
    key(Emu.DOWN);
    assertEquals(1, num("inspectedTile"));
    Emu.saveScreenshot("browser-24");
    key(Emu.SOFT1);
    choose(8);
    assertTrue(menu().contains(text(263 + 1)), "property card " + menu());
    key(Emu.SOFT1);
    assertEquals(24, state());
    assertFalse(menuOpen());
    key(Emu.SOFT2);
    assertEquals(13, state());
    assertTrue(menuOpen(), "turn menu again");
  }

  @Test
  void mortgageRefundsThePriceLiftingCostsTenPercentMoreAndBuiltSquaresAreRefused() throws Exception {
    owner(15000);
    // With a mortgage value of 500, mortgaging brings cash to 15500 and lifting takes 500 + 500/10
    // back, ending at 14950; the tenth uses integer division.
    int price = board("getMortgageValue", 5);
    browseTo(5);
    key(Emu.SOFT1);
    choose(7);
    assertEquals(1, board("isMortgaged", 5));
    assertEquals(15000 + price, cash(0));
    key(Emu.SOFT1);
    choose(7);
    assertEquals(0, board("isMortgaged", 5));
    assertEquals(15000 - price / 10, cash(0));
    // a square with a house cannot be mortgaged: the message says so
    ((int[]) get(cls("Board"), "tileHouses"))[3] = 1;
    while (num("inspectedTile") != 3) key(Emu.RIGHT);
    key(Emu.SOFT1);
    choose(7);
    assertEquals(0, board("isMortgaged", 3));
    assertTrue(menu().contains(text(217)), menu());
  }

  @Test
  void buildEvenlyUpToAHotelConfirmAndSellBack() throws Exception {
    owner(30000);
    int cost = board("getHouseCost", 1);
    browseTo(1);
    key(Emu.SOFT1);
    choose(6);
    assertEquals(25, state());
    // In build state 25 each UP raises the cursor square by one, and the group's other square
    // rises as needed to stay within one: 1/0, then 2/1, then after four more presses 5/5.
    key(Emu.UP);
    assertEquals(1, houses(1));
    assertEquals(0, houses(3));
    key(Emu.UP);
    assertEquals(2, houses(1));
    assertEquals(1, houses(3), "the other square of the group follows: never more than one house apart");
    Emu.saveScreenshot("build-25");
    for (int i = 0; i < 4; i++) key(Emu.UP);
    assertEquals(5, houses(1), "hotel is the limit");
    assertEquals(5, houses(3));
    // Ten houses across both squares give a pending amount of 10 * cost, and nothing is paid
    // before the confirm dialog.
    assertEquals(10 * cost, board("getPendingAmount"));
    key(Emu.SOFT1);
    assertTrue(menu().contains(text(206)), "confirm dialog: you pay " + menu());
    key(Emu.SOFT1);
    assertEquals(24, state());
    // A positive stateTimer means the house animation is still running after the purchase.
    assertTrue(num("stateTimer") > 0, "house animation");
    assertEquals(5, board("getHouses", 1));
    assertEquals(30000 - 10 * cost, cash(0));
    // sell one back: the tile menu, build, one house down on square 3, confirm
    Emu.waitFor(() -> num("stateTimer") == 0, 2000);
    // SOFT1 and then choose(6) reopen the build state from the browser, and they are sent only
    // once stateTimer has reached 0.
    key(Emu.SOFT1);
    choose(6);
    key(Emu.RIGHT);
    assertEquals(3, num("inspectedTile"), "next square of the group");
    // DOWN on square 3 takes it to 4 while square 1 stays at 5, still within one; after both
    // confirms the seller gets cost / 2 back, for example 50 for a cost of 100.
    key(Emu.DOWN);
    assertEquals(4, houses(3));
    assertEquals(5, houses(1));
    key(Emu.SOFT1);
    key(Emu.SOFT1);
    assertEquals(4, board("getHouses", 3));
    assertEquals(30000 - 10 * cost + cost / 2, cash(0), "half the house cost back");
  }

  @Test
  void rulesEvenSellingCancelSupplyAndCash() throws Exception {
    owner(15000);
    int cost = board("getHouseCost", 1);
    ((int[]) get(cls("Board"), "tileHouses"))[1] = 2;
    ((int[]) get(cls("Board"), "tileHouses"))[3] = 2;
    browseTo(1);
    key(Emu.SOFT1);
    choose(6);
    // Starting from 2/2, the two DOWN presses end at 0/1, because square 3 is pulled down to keep
    // the gap at one.
    key(Emu.DOWN);
    key(Emu.DOWN);
    assertEquals(0, houses(1), "selling evenly: the other square follows");
    assertEquals(1, houses(3));
    // back cancels the plan: nothing sold, the tile menu again
    key(Emu.SOFT2);
    assertEquals(24, state());
    assertTrue(menuOpen(), "tile menu again");
    assertEquals(2, board("getHouses", 1));
    assertEquals(15000, cash(0));
    // supply: one house left in the bank
    set(cls("Board"), "houseSupply", 1);
    // With houseSupply at 1, a plan starting from 2/2 can add only one house, so the two squares
    // total 5.
    choose(6);
    key(Emu.UP);
    assertEquals(5, houses(1) + houses(3), "only one house in supply");
    key(Emu.SOFT2);
    // cash: enough for one house only
    set(cls("Board"), "houseSupply", 32);
    set(player(0), "cash", cost);
    choose(6);
    key(Emu.UP);
    key(Emu.UP);
    assertEquals(5, houses(1) + houses(3), "plan stops at the cash");
    assertEquals(cost, board("getPendingAmount"));
  }

  @Test
  void raiseMoneyWhenInDebt() throws Exception {
    // Cash of 100 against a payment of 600 to seat 1 leaves the human in debt, so the turn menu
    // preselects value 27. One SOFT1 raises the money, clears the debt and returns to state 13
    // with value 1 selected.
    owner(100);
    held(() -> {
      call(player(0), "payTo", 1, 600);
      call(player(0), "setActionPending");
      call(screen(), "changeState", 13);
    });
    assertEquals(27, call(get(screen(), "modalMenu"), "getSelectedValue"), "raise money preselected");
    key(Emu.SOFT1);
    assertFalse((Boolean) call(player(0), "isInDebt"));
    assertEquals(13, state());
    assertEquals(1, call(get(screen(), "modalMenu"), "getSelectedValue"), "end of turn offered");
  }
}
