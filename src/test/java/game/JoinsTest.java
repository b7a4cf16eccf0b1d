package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import harness.Emu;
import java.lang.reflect.Method;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The joined parts read the generated resources as the code expects. */
class JoinsTest {
  @AfterEach
  void after() {
    Emu.stop();
  }

  static int call(String method, int arg) throws Exception {
    Method m = Emu.midletClass("com.ea.monopoly.Board").getMethod(method, int.class);
    return (Integer) m.invoke(null, arg);
  }

  @Test
  void boardTablesLoadTheStandardBoard() throws Exception {
    StartTest.startToMainMenu();
    int[] types = new int[40];
    for (int i = 0; i < 40; i++) types[i] = call("getTileType", i);
    assertArrayEquals(new int[] {-1, 1, -3, 1, -1, 10, 2, -2, 2, 2, -1, 3, 11, 3, 3, 10, 4, -3, 4, 4,
        -1, 5, -2, 5, 5, 10, 6, 6, 11, 6, -1, 7, 7, -3, 7, 10, -2, 8, -1, 8}, types);
    assertEquals(4000, call("getTileValue", 39));
    assertEquals(2000, call("getTilePrice", 39), "mortgage value");
    assertEquals(2000, call("getHouseCost", 39));
    Method rent = Emu.midletClass("com.ea.monopoly.Board").getMethod("getRentAt", int.class, int.class);
    assertEquals(20000, rent.invoke(null, 39, 5), "hotel rent");
    assertEquals(2000, rent.invoke(null, 5, 3), "four railroads");
  }

  @Test
  void moneyIsFormattedInUnitsOfTenThousand() throws Exception {
    StartTest.startToMainMenu();
    Object screen = Emu.get(Emu.midletClass(StartTest.CANVAS), "currentScreen");
    Object view = Emu.get(screen, "gameView");
    Method format = view.getClass().getMethod("formatMoney", int.class);
    assertEquals("\uFFE50", format.invoke(view, 0).toString());
    assertEquals("\uFFE52500", format.invoke(view, 2500).toString());
    assertEquals("\uFFE515\u4E07", format.invoke(view, 150000).toString());
    assertEquals("\uFFE5-300", format.invoke(view, -300).toString());
  }
}
