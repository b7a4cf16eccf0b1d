package game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Helpers for the turn tests: reflection on the MIDlet's own classes, dice and cards, key play. */
final class TurnPlay {
  static final String BOARD = "com.ea.monopoly.Board";
  /** Cuts the dice and token animations short while waiting. */
  static boolean hurry;

  interface Check {
    boolean ok() throws Exception;
  }

  private TurnPlay() {}

  static Object screen() throws Exception {
    return Emu.get(Emu.midletClass(StartTest.CANVAS), "currentScreen");
  }

  static Object gs(String field) throws Exception {
    return Emu.get(screen(), field);
  }

  static void set(Object target, String field, Object value) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(target instanceof Class ? null : target, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target instanceof Class ? null : target, args);
    throw new NoSuchMethodException(name);
  }

  static Object board(String name, Object... args) throws Exception {
    return call(Emu.midletClass(BOARD), name, args);
  }

  static Object boardField(String name) throws Exception {
    return Emu.get(Emu.midletClass(BOARD), name);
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

  static int cur() throws Exception {
    return (Integer) board("getCurrentIndex");
  }

  static void own(int who, int... squares) throws Exception {
    for (int sq : squares) board("setOwner", who, sq);
  }

  /** Makes the next Board.rollDice give d1 and d2 (the dice draw from java.util.Random seeded by rngSeed). */
  static void dice(int d1, int d2) throws Exception {
    for (int s = 0; ; s++) {
      Random r = new Random(s);
      if (die(r.nextInt()) == d1 && die(r.nextInt()) == d2) {
        set(Emu.midletClass(BOARD), "rngSeed", s);
        return;
      }
    }
  }

  private static int die(int i) {
    return (i < 0 ? -i % 6 : i % 6) + 1;
  }

  /** Makes card id the next one drawn from deck slot. */
  static void card(int slot, int id) throws Exception {
    int[] order = ((int[][]) boardField("cardOrder"))[slot];
    for (int k = 0; k < 16; k++) if (order[k] == id) ((int[]) boardField("cardIndex"))[slot] = (k + 15) % 16;
  }

  /** A board for the rule tests: n human players, player 0 to move. */
  static void rulesGame(int n) throws Exception {
    StartTest.startToMainMenu();
    board("setPlayerCount", n);
    for (int i = 0; i < n; i++) player(i, "setHuman", true);
    board("newGame");
    board("setCurrentIndex", 0);
    board("moveToNextPlayer");
  }

  /** Player who (made the current one) lands on square: the code of Board.landOnTile. */
  static int land(int who, int square) throws Exception {
    set(Emu.midletClass(BOARD), "currentIndex", who);
    player(who, "setPosition", square);
    return (Integer) board("landOnTile");
  }

  static void until(String what, Check c) {
    assertTrue(Emu.waitFor(() -> {
      try {
        int s = StartTest.state();
        if (hurry && (s == 16 || s == 39)) set(screen(), "stateTimer", 0);
        return c.ok();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }, 8000), what + ": state " + StartTest.state() + " " + Emu.errors);
  }

  /** The modal menu is open, laid out and done opening, so it takes keys. */
  static boolean ready() throws Exception {
    Object m = menu();
    return (Boolean) gs("menuOpen") && (Boolean) Emu.get(m, "laidOut") && (Integer) Emu.get(m, "timer") <= 0;
  }

  static void waitMenu(int s) {
    until("menu of state " + s, () -> StartTest.state() == s && ready());
  }

  /** The turn menu (state 13) is open and offers these values. */
  static void menuOffers(Integer... values) {
    until("turn menu " + Arrays.toString(values), () -> StartTest.state() == 13 && ready() && menuValues().equals(Arrays.asList(values)));
  }

  /** Key presses and releases in a row, then waits until the game loop has handled them. */
  static void press(int... codes) throws Exception {
    Class<?> canvas = Emu.midletClass(StartTest.CANVAS);
    for (int code : codes) {
      Emu.key(code);
      until("key taken", () -> (Integer) Emu.get(canvas, "keyQueueCount") == 0);
    }
    Class<?> mm = Emu.midletClass("com.ea.monopoly.MediaManager");
    for (int i = 0; i < 2; i++) {
      int t = (Integer) Emu.get(mm, "totalTicks");
      until("next frame", () -> (Integer) Emu.get(mm, "totalTicks") != t);
    }
  }

  static Object menu() throws Exception {
    return gs("modalMenu");
  }

  /** Values of the selectable rows of the modal menu. */
  static List<Integer> menuValues() throws Exception {
    Object m = menu();
    int[] v = (int[]) Emu.get(m, "itemValues");
    int[] f = (int[]) Emu.get(m, "itemFlags");
    List<Integer> out = new ArrayList<>();
    for (int i = 0; i < (Integer) Emu.get(m, "lastIndex"); i++) if ((f[i] & 1) != 0) out.add(v[i]);
    return out;
  }

  /** Moves the menu cursor to the row with this value and confirms it. */
  static void choose(int value) throws Exception {
    for (int i = 0; i < 12 && (Integer) call(menu(), "getSelectedValue") != value; i++) press(Emu.DOWN);
    assertTrue((Integer) call(menu(), "getSelectedValue") == value, "no row " + value + " in " + menuValues());
    press(Emu.SOFT1);
  }

  /**
   * New game from the main menu through the setup rows, player 2 made human, fastest speed; returns on the first
   * player's turn prompt (state 22).
   */
  static void twoHumans() throws Exception {
    hurry = true;
    StartTest.startToMainMenu();
    ((boolean[]) Emu.get(Emu.midletClass(StartTest.CANVAS), "flags"))[6] = true;
    waitMenu(2);
    press(Emu.SOFT1, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP, Emu.SOFT1, Emu.SOFT1, Emu.SOFT1);
    waitMenu(22);
  }
}
