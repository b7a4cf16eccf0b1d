package game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Helpers for the turn tests: reflection on the MIDlet's own classes and key play. */
final class TurnPlay {
  static final String BOARD = "com.ea.monopoly.Board";

  private TurnPlay() {}

  static Object screen() throws Exception {
    return Emu.get(Emu.midletClass(StartTest.CANVAS), "currentScreen");
  }

  static int gs(String field) throws Exception {
    return (Integer) Emu.get(screen(), field);
  }

  static void set(Object target, String field, Object value) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
        return;
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
      }
    throw new NoSuchMethodException(name);
  }

  static Object board(String name, Object... args) throws Exception {
    return call(Emu.midletClass(BOARD), name, args);
  }

  static void setBoard(String field, Object value) throws Exception {
    set(Emu.midletClass(BOARD), field, value);
  }

  static Object player(int i, String name, Object... args) throws Exception {
    return call(board("getPlayer", i), name, args);
  }

  static int cash(int i) throws Exception {
    return (Integer) player(i, "getCash");
  }

  static int pos(int i) throws Exception {
    return (Integer) player(i, "getPosition");
  }

  /** Makes the next Board.rollDice give d1 and d2 (the dice keep their own java.util.Random seed). */
  static void dice(int d1, int d2) throws Exception {
    for (int s = 0; ; s++) {
      Random r = new Random(s);
      if (die(r.nextInt()) == d1 && die(r.nextInt()) == d2) {
        setBoard("rngSeed", s);
        return;
      }
    }
  }

  /** Makes the next card drawn from deck slot be card id. */
  static void card(int slot, int id) throws Exception {
    int[] order = ((int[][]) Emu.get(Emu.midletClass(BOARD), "cardOrder"))[slot];
    for (int k = 0; k < 16; k++)
      if (order[k] == id) ((int[]) Emu.get(Emu.midletClass(BOARD), "cardIndex"))[slot] = (k + 15) % 16;
  }

  /** Board ready for rule tests: n players, all human, player 0 to move. */
  static void rulesGame(int n) throws Exception {
    StartTest.startToMainMenu();
    board("setPlayerCount", n);
    for (int i = 0; i < n; i++) player(i, "setHuman", true);
    board("newGame");
    board("setCurrentIndex", 0);
    board("moveToNextPlayer");
  }

  /** The current player (made so) lands on square and Board.landOnTile answers. */
  static int land(int who, int square) throws Exception {
    setBoard("currentIndex", who);
    player(who, "setPosition", square);
    return (Integer) board("landOnTile");
  }

  static void own(int who, int... squares) throws Exception {
    for (int sq : squares) board("setOwner", who, sq);
  }

  private static int die(int i) {
    return (i < 0 ? -i % 6 : i % 6) + 1;
  }

  /** Key press and release, then waits until the game loop has handled it. */
  static void press(int code) throws Exception {
    Emu.key(code);
    assertTrue(Emu.waitFor(() -> {
      try {
        return (Integer) Emu.get(Emu.midletClass(StartTest.CANVAS), "keyQueueCount") == 0;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 2000));
    Thread.sleep(120);
  }

  static Object menu() throws Exception {
    return Emu.get(screen(), "modalMenu");
  }

  /** Values of the selectable rows of the open modal menu. */
  static List<Integer> menuValues() throws Exception {
    Object m = menu();
    int n = (Integer) Emu.get(m, "lastIndex");
    int[] v = (int[]) Emu.get(m, "itemValues");
    int[] f = (int[]) Emu.get(m, "itemFlags");
    List<Integer> out = new ArrayList<>();
    for (int i = 0; i < n; i++) if ((f[i] & 1) != 0) out.add(v[i]);
    return out;
  }

  /** Moves the menu cursor to the row with this value and confirms it. */
  static void choose(int value) throws Exception {
    for (int i = 0; i < 12 && (Integer) call(menu(), "getSelectedValue") != value; i++) press(Emu.DOWN);
    assertTrue((Integer) call(menu(), "getSelectedValue") == value, "no row " + value + " in " + menuValues());
    press(Emu.SOFT1);
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void until(String what, Check c) {
    assertTrue(Emu.waitFor(() -> {
      try {
        return c.ok();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 8000), what + ": " + debug());
  }

  /** The modal menu is open, laid out and done opening, so it takes keys. */
  static boolean ready() throws Exception {
    return (Boolean) Emu.get(screen(), "menuOpen") && (Boolean) Emu.get(menu(), "laidOut") && (Integer) Emu.get(menu(), "timer") <= 0;
  }

  static String debug() {
    try {
      return "state " + StartTest.state() + " sub " + gs("subState") + " open " + Emu.get(screen(), "menuOpen") + " laid "
          + Emu.get(menu(), "laidOut") + " after " + gs("afterDialog") + " values " + menuValues() + " " + Emu.errors;
    } catch (Exception e) {
      return e.toString();
    }
  }

  static int cur() throws Exception {
    return (Integer) board("getCurrentIndex");
  }

  /** The turn menu (state 13) is open again and offers these values. */
  static void menuOffers(Integer... offered) throws Exception {
    List<Integer> values = java.util.Arrays.asList(offered);
    until("turn menu " + values, () -> StartTest.state() == 13 && ready() && menuValues().equals(values));
  }

  static void waitState(int s) {
    assertTrue(Emu.waitFor(() -> StartTest.state() == s, 8000), "state " + StartTest.state() + " wanted " + s + " " + Emu.errors);
  }

  /** Waits for the menu or message of a state to open. */
  static void waitMenu(int s) throws Exception {
    waitState(s);
    assertTrue(Emu.waitFor(() -> {
      try {
        return ready();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 8000), "menu of state " + s);
  }

  /**
   * New game from the main menu through the setup pages, player 2 set to human with the rows; ends on the first
   * player's turn prompt (state 22).
   */
  static void twoHumans() throws Exception {
    StartTest.startToMainMenu();
    ((boolean[]) Emu.get(Emu.midletClass(StartTest.CANVAS), "flags"))[6] = true;
    waitMenu(2);
    press(Emu.SOFT1);
    waitState(7);
    for (int k : new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP, Emu.SOFT1, Emu.SOFT1, Emu.SOFT1})
      press(k);
    waitMenu(22);
  }
}
