package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Computer players' turns. */
class ComputerTest {

  @AfterEach
  void after() {
    Emu.stop();
  }

  /** Seat 1 (computer, level 2) takes one decision in state 13; returns the state GameScreen went to. */
  static int decide(Runnable setup) {
    // One-element array so the state read inside held() reaches the return.
    int[] st = {0};
    held(() -> {
      position(1, setup);
      call(screen(), "changeState", 13);
      // A single computerStep, so each case sees exactly one decision.
      call(screen(), "computerStep");
      st[0] = state();
    });
    return st[0];
  }

  static void setP(int p, String f, Object v) {
    set(player(p), f, v);
  }

  @Test
  void everyDecisionIsHandled() throws Exception {
    newGame(1, 4);
    // 0 roll: the dice are shown, then the token moves
    assertEquals(16, decide(() -> { }));
    // Waits out the dice display; state 39 is the token move.
    pump(100, () -> state() != 16, () -> { });
    assertEquals(39, state());
    // 1 paid bail after the third turn in jail; 2 used the jail card instead
    Runnable jailed = () -> {
      call(player(1), "goToJail");
      // jailState 3 is the third turn in jail, where bail must be paid.
      setP(1, "jailState", 3);
    };
    assertEquals(13, decide(jailed));
    assertTrue(menu().contains(text(209)), menu());
    // Bail costs 500 out of the 15000 starting cash.
    assertEquals(15000 - 500, cash(1));
    assertEquals(13, decide(() -> {
      jailed.run();
      call(player(1), "setJailCard", 0, true);
    }));
    assertTrue(menu().contains(text(210)) && !(Boolean) call(player(1), "hasJailCard"), menu());
    // 5 built on its group (an opponent approaches it), board redrawn
    assertEquals(13, decide(() -> {
      call("Board", "setOwner", 1, 1);
      call("Board", "setOwner", 1, 3);
      setP(1, "actionPending", true);
      // The opponent at 35 approaches the group on squares 1 and 3, which is what prompts
      // building.
      setP(0, "position", 35);
    }));
    assertTrue(menu().contains(text(212)) && board("getHouses", 1) + board("getHouses", 3) > 0, menu());
    // 6 raised cash by mortgaging, 7 in debt with nothing left: end of turn
    assertEquals(13, decide(() -> {
      call("Board", "setOwner", 1, 39);
      // Negative cash is a debt; the owned square 39 must be mortgaged to cover it.
      setP(1, "cash", -100);
    }));
    assertTrue(menu().contains(text(213)) && board("isMortgaged", 39) == 1 && cash(1) >= 0, menu());
    // With no debt and the action pending, the turn ends in state 37.
    assertEquals(37, decide(() -> setP(1, "actionPending", true)));
    // 11 bought the square that completes its group; 12 declined one it cannot pay: auction (rules mode 2)
    assertEquals(13, decide(() -> {
      call("Board", "setOwner", 1, 1);
      setP(1, "position", 3);
      set(cls("Board"), "actionPending", true);
    }));
    assertTrue(menu().contains(text(194)) && board("getTileOwner", 3) == 1, menu());
    assertEquals(29, decide(() -> {
      setP(1, "position", 39);
      // 10 cannot pay for square 39, so the square is declined and auctioned.
      setP(1, "cash", 10);
      set(cls("Board"), "actionPending", true);
    }));
    assertEquals(39, board("getAuctionTile"));
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void computerInDebtGoesBankrupt() throws Exception {
    newGame(1, 4, 4);
    // seat 2 owes the human more than it has and has nothing to sell: its turn ends in bankruptcy
    held(() -> position(2, () -> {
      // Owes 16000 while holding 15000. The human receives all of it, so 15000 + 15000 = 30000.
      call(player(2), "payTo", 0, 16000);
      setP(2, "actionPending", true);
      call(screen(), "changeState", 13);
    }));
    // Pumps up to 2000 frames until the turn leaves seat 2.
    pump(2000, () -> board("getCurrentIndex") != 2, plainHuman());
    assertTrue((Boolean) call(player(2), "isOutOfGame"), "seat 2 is out");
    assertEquals(30000, cash(0), "the human got all its cash");
    assertEquals(13, state(), "the game goes on");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Also a whole computer turn: the computers' turns go through the dice, the token move and the end of turn. */
  @Test
  void longGameWithThreeComputersEnds() throws Exception {
    int[] turns = {0, -1};
    StringBuilder tail = new StringBuilder();
    Set<Integer> computerStates = new TreeSet<>();
    int frames = newGame(new int[] {1, 2, 4, 3}, 40000, () -> {
      int c = board("getCurrentIndex");
      // turns[0] counts seat changes, and turns[1] holds the last seat seen.
      if (c != turns[1]) turns[0]++;
      turns[1] = c;
      if (!human(c)) computerStates.add(state());
      tail.append(state()).append('/').append(c).append('/').append(get(screen(), "subSelection")).append(' ');
      // Keeps only recent history for the failure message, at most about 600 characters.
      if (tail.length() > 600) tail.delete(0, 100);
      // State 40, game over, ends the run.
      return state() == 40;
    }, plainHuman());
    assertEquals(40, state(), "game over after " + frames + " frames, " + turns[0] + " turns, " + tail + menu());
    assertTrue(computerStates.containsAll(Arrays.asList(16, 39, 37)), computerStates.toString());
    Thread.sleep(300);
    Emu.saveScreenshot("computer-game-over");
    assertEquals("[]", Emu.errors.toString());
  }
}
