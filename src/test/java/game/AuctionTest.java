package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Auctions. */
class AuctionTest {
  /**
   * The square every auction here uses; its name is text entry 263 + 39 = 302.
   */
  static final int SQ = 39;

  @AfterEach
  void after() {
    Emu.stop();
  }

  /** The human (seat 0) stands on the unowned square SQ with the purchase pending: the turn menu offers to buy. */
  static void offered(int... types) throws Exception {
    newGame(types);
    held(() -> position(0, () -> {
      set(player(0), "position", SQ);
      set(cls("Board"), "actionPending", true);
      call(screen(), "changeState", 13);
    }));
  }

  /** Closes every dialog of the auction; human is called on each bid menu of a human bidder. Ends when state 29 ends. */
  static void bidding(Runnable human) {
    // Capped at 60 passes, so an auction that never leaves state 29 cannot hang the test; the
    // asserts that follow fail instead.
    for (int i = 0; i < 60 && state() == 29; i++) {
      // subSelection 5 with a menu open is a human's bid menu; other open menus are closed with
      // SOFT1, and otherwise frames let the screen advance.
      if (num("subSelection") == 5 && menuOpen()) human.run();
      else if (menuOpen()) key(Emu.SOFT1);
      else frames();
    }
  }

  @Test
  void declinedSquareGoesToTheHighestBidder() throws Exception {
    offered(1, 4);
    choose(21);
    assertEquals(29, state());
    assertTrue(menu().contains(text(263 + SQ)), "intro names the square " + menu());
    // One-element array so the lambda can count its calls; only the first bid menu runs the detour
    // checks.
    int[] turns = {0};
    bidding(() -> {
      assertEquals(0, num("pendingPlayer"));
      if (turns[0]++ == 0) {
        try {
          // Gives the display time to draw the bid menu before the screenshot.
          Thread.sleep(400);
          Emu.saveScreenshot("auction-29");
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        // the card, then the properties, and back to the same bid menu each time
        choose(8);
        assertTrue(menu().contains(text(263 + SQ)), menu());
        key(Emu.SOFT1);
        choose(5);
        assertEquals(24, state());
        key(Emu.SOFT2);
        assertEquals(29, state());
        frames();
        assertEquals(5, num("subSelection"));
        // a typed bid above the cash is refused with the message
        choose(10);
        Object m = get(screen(), "modalMenu");
        // Steps down at most 6 rows to the entry whose value is 0, so the five typed 9s give
        // exactly 99999.
        for (int i = 0; i < 6 && (Integer) call(m, "getSelectedValue") != 0; i++) key(Emu.DOWN);
        keys('9', '9', '9', '9', '9');
        assertEquals(99999, call(m, "getSelectedValue"));
        key(Emu.SELECT);
        assertTrue(menu().contains(text(191)), "refused: " + menu());
        assertEquals(0, board("getAuctionBidOf", 0), "no bid placed");
      } else {
        choose(12);
      }
    });
    int winner = board("getTileOwner", SQ);
    assertEquals(1, winner, "the computer player bid, the human passed");
    // Both players start with 15000, so the winner's cash is 15000 minus the locked price.
    assertEquals(15000 - board("getLockedPrice", SQ), cash(1), "the winner paid its bid");
    assertTrue(board("getLockedPrice", SQ) > 0);
    assertEquals(13, state(), "back to the human's turn");
    assertEquals(0, board("isActionPending"));
  }

  @Test
  void nobodyBidsAndAuctionsOff() throws Exception {
    offered(1, 4);
    set(player(1), "cash", 0);
    choose(21);
    bidding(() -> choose(12));
    assertEquals(-1, board("getTileOwner", SQ), "nobody bought it");
    assertEquals(13, state());
    // rules auction mode 0: a declined square is not auctioned
    held(() -> position(0, () -> {
      set(cls("Board"), "auctionMode", 0);
      set(player(0), "position", SQ);
      set(cls("Board"), "actionPending", true);
      call(screen(), "changeState", 13);
    }));
    choose(21);
    assertEquals(13, state());
    assertEquals(-1, board("getTileOwner", SQ));
  }

  @Test
  void tiesModesAndCash() throws Exception {
    newGame(1, 4, 4);
    // Results are stored inside held() and asserted after it.
    int[] r = new int[5];
    held(() -> {
      set(cls("Board"), "currentIndex", 2);
      // mode 1, sealed bids: nothing is decided before everyone bid; a tie starts a new round of the tied bidders,
      // where the winner pays the runner-up's bid + 10
      set(cls("Board"), "auctionMode", 1);
      call("Board", "startAuction", SQ);
      call("Board", "setAuctionBid", 1, 1000);
      call("Board", "setAuctionBid", 2, 1000);
      call("Board", "setAuctionBid", 0, 900);
      r[0] = board("getAuctionWinner");
      call("Board", "setAuctionBid", 1, 1000);
      call("Board", "setAuctionBid", 2, 1200);
      r[1] = board("getAuctionBid");
      // mode 2, ascending: a tie goes to the first bidder from the start seat; the leader pays its full bid
      set(cls("Board"), "auctionMode", 2);
      call("Board", "startAuction", SQ);
      call("Board", "setAuctionBid", 1, 1000);
      call("Board", "setAuctionBid", 2, 1000);
      r[2] = board("getAuctionWinner");
      call("Board", "setAuctionBid", 2, 1200);
      r[3] = board("getAuctionBid");
      // a bid is capped at the bidder's cash
      r[4] = board("setAuctionBid", 0, 99999);
    });
    // In mode 1, seats 1 and 2 tie at 1000, so -3 means undecided. Their rebids of 1000 and 1200
    // give 1000 + 10 = 1010.
    assertEquals(-3, r[0], "tie in mode 1");
    assertEquals(1010, r[1], "mode 1 price");
    // In mode 2, seat 1 bid 1000 first, so it keeps the lead on the tie; 1200 then wins at its
    // full bid.
    assertEquals(1, r[2], "tie in mode 2");
    assertEquals(1200, r[3], "mode 2 price");
    // The human's 99999 is cut to its 15000 starting cash.
    assertEquals(15000, r[4], "capped bid");
  }

  @Test
  void bankruptPlayersSquareIsAuctioned() throws Exception {
    newGame(1, 4, 4);
    held(() -> position(1, () -> {
      call("Board", "setOwner", 1, SQ);
      // A 40000 debt with only 15000 in cash and one square leaves seat 1 bankrupt, so its square
      // goes to auction.
      call(player(1), "payTo", -1, 40000);
      call(player(1), "setActionPending");
      call(screen(), "changeState", 13);
    }));
    // Presses menu entry 17 until the auction opens, for at most 2000 pumps.
    pump(2000, () -> state() == 29, () -> press(17));
    assertEquals(29, state());
    assertTrue((Boolean) call(player(1), "isOutOfGame"));
    assertEquals(SQ, board("getAuctionTile"));
    bidding(() -> choose(12));
    assertTrue(board("getTileOwner", SQ) != 1, "not the bankrupt's any more");
    // With seat 1 out, the turn passes to seat 2.
    assertEquals(2, board("getCurrentIndex"), "next player's turn");
    assertEquals("[]", Emu.errors.toString());
  }
}
