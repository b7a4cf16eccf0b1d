/*
 * Checks that the board tables and the money format, taken from generated resources, give the
 * values the game code relies on. The first test reads all 40 square types and some values, costs
 * and rents through Board. The second formats amounts through the game view's formatMoney. Both
 * tests reach the main menu first, so the resources are loaded, and the emulator stops after each
 * test.
 */
package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import harness.Emu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The joined parts read the generated resources as the code expects. */
class JoinsTest {
  @AfterEach
  void after() {
    Emu.stop();
  }

  @Test
  void boardTablesLoadTheStandardBoard() throws Exception {
    StartTest.startToMainMenu();
    int[] types = new int[40];
    for (int i = 0; i < 40; i++) types[i] = board("getTileType", i);
    assertArrayEquals(new int[] {-1, 1, -3, 1, -1, 10, 2, -2, 2, 2, -1, 3, 11, 3, 3, 10, 4, -3, 4, 4,
        -1, 5, -2, 5, 5, 10, 6, 6, 11, 6, -1, 7, 7, -3, 7, 10, -2, 8, -1, 8}, types);
    assertEquals(4000, board("getTileValue", 39));
    // Square 39 is worth 4000, and its mortgage value is 2000, half of that.
    assertEquals(2000, board("getMortgageValue", 39), "mortgage value");
    assertEquals(2000, board("getHouseCost", 39));
    assertEquals(20000, board("getRentAt", 39, 5), "hotel rent");
    assertEquals(2000, board("getRentAt", 5, 3), "four railroads");
  }

  @Test
  void moneyIsFormattedInUnitsOfTenThousand() throws Exception {
    StartTest.startToMainMenu();
    Object view = get(screen(), "gameView");
    assertEquals("\uFFE50", call(view, "formatMoney", 0).toString());
    assertEquals("\uFFE52500", call(view, "formatMoney", 2500).toString());
    // 150000 prints as 15 and a unit character, that is 150000 / 10000. 2500 and -300 print whole
    // after the same prefix.
    assertEquals("\uFFE515\u4E07", call(view, "formatMoney", 150000).toString());
    assertEquals("\uFFE5-300", call(view, "formatMoney", -300).toString());
  }
}
