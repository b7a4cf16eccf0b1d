package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Computer players' turns (issue 5); also the small helpers PropertyTest and AuctionTest share. */
class ComputerTest {

  @AfterEach
  void after() {
    Emu.stop();
  }

  // ------------------------------------------------------------------ shared helpers

  static Object screen() {
    try {
      return Emu.get(Emu.midletClass(StartTest.CANVAS), "currentScreen");
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int state() {
    return StartTest.state();
  }

  static Object field(Object obj, String name) {
    try {
      return Emu.get(obj, name);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int intField(String name) {
    return (Integer) field(screen(), name);
  }

  static void set(Object obj, String name, Object value) {
    try {
      for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
        for (Field f : c.getDeclaredFields())
          if (f.getName().equals(name)) {
            f.setAccessible(true);
            f.set(obj instanceof Class ? null : obj, value);
            return;
          }
      throw new NoSuchFieldException(name);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Class<?> cls(String name) {
    try {
      return Emu.midletClass("com.ea.monopoly." + name);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Calls a method by name and argument count: on a Class (given by simple name for com.ea.monopoly) or an object. */
  static Object call(Object target, String name, Object... args) {
    if (target instanceof String) target = cls((String) target);
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    try {
      for (; c != null; c = c.getSuperclass())
        for (Method m : c.getDeclaredMethods())
          if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
          }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int board(String name, Object... args) {
    Object r = call("Board", name, args);
    return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
  }

  static Object player(int p) {
    return call("Board", "getPlayer", p);
  }

  static int cash(int p) {
    return (Integer) call(player(p), "getCash");
  }

  /** Runs r on the test thread while the game loop is parked between its tick and its paint. */
  static void held(Runnable r) {
    Object lock = field(cls("MonopolyCanvas"), "paintLock");
    synchronized (lock) {
      Thread loop = null;
      for (Thread t : Thread.getAllStackTraces().keySet())
        for (StackTraceElement e : t.getStackTrace())
          if (e.getClassName().endsWith("MonopolyCanvas") && e.getMethodName().equals("run")
              && (loop == null || t.getId() > loop.getId())) loop = t;
      Thread l = loop;
      assertTrue(l != null, () -> "no game loop: ended " + Emu.ended() + " " + Emu.errors + " " + field(cls("MonopolyMIDlet"), "instance"));
      assertTrue(l != null && Emu.waitFor(() -> l.getState() == Thread.State.BLOCKED || parked(l), 3000),
          () -> "game loop parked " + l + " " + l.getState() + java.util.Arrays.toString(l.getStackTrace()) + " " + Emu.display().getCurrent());
      r.run();
    }
  }

  /** The loop waits in repaintNow (its paint blocked on the lock): it has ticked and not yet drawn. */
  private static boolean parked(Thread t) {
    for (StackTraceElement e : t.getStackTrace())
      if (e.getMethodName().equals("repaintNow")) return true;
    return false;
  }

  static void until(BooleanSupplier c, long ms, String what) {
    assertTrue(Emu.waitFor(c, ms), what + ": state " + state() + " errors " + Emu.errors);
  }

  /**
   * New game from the main menu by keys. types[i] is seat i's setup value: 1 human, 2..4 computer level 0..2. The
   * computer messages close themselves (option "wait for computer moves" off), game speed fast.
   */
  static void newGame(int... types) throws Exception {
    newGame(types, 50, () -> state() == 13 || state() == 22, () -> { });
    assertTrue(state() == 13 || state() == 22, "first turn: state " + state());
  }

  /** newGame, then the game pumped (frames, done, human) from the confirm key on: the dice seed is fixed. */
  static int newGame(int[] types, int frames, BooleanSupplier done, Runnable human) throws Exception {
    StartTest.startToMainMenu();
    boolean[] flags = (boolean[]) field(cls("MonopolyCanvas"), "flags");
    flags[7] = false;
    flags[5] = flags[6] = true;
    Play.key(Emu.SOFT1);
    until(() -> state() == 7, 3000, "setup");
    java.util.List<Integer> keys = new java.util.ArrayList<>();
    int[] now = {1, 3, 0, 0};
    for (int i = 0; i < 4; i++) {
      int type = i < types.length ? types[i] : 0;
      keys.add(Emu.DOWN);
      for (int k = now[i]; k != type; k = (k + 1) % 5) keys.add(Emu.RIGHT);
      if (type != 0) keys.add(Emu.DOWN);
    }
    keys.addAll(java.util.Arrays.asList(Emu.DOWN, Emu.DOWN, Emu.SOFT1, Emu.SOFT1));
    Play.keys(keys.stream().mapToInt(Integer::intValue).toArray());
    return pump(frames, done, human, () -> {
      call("MediaManager", "setRandomSeed", 7);
      press(17);
    });
  }

  /**
   * Runs the game from the test thread while its loop is parked: frames of 100 ms, the humans answered by human
   * (called whenever the game waits for a key), until done or the frame budget is spent. Returns the frames used.
   */
  static int pump(int frames, BooleanSupplier done, Runnable human) {
    return pump(frames, done, human, () -> { });
  }

  /** pump, with first run inside the same hold before the first frame. */
  static int pump(int frames, BooleanSupplier done, Runnable human, Runnable first) {
    int[] used = {0};
    held(() -> {
      first.run();
      Class<?> mm = cls("MediaManager");
      int t = (Integer) field(mm, "totalTicks");
      Object s = screen();
      for (; used[0] < frames && !done.getAsBoolean(); used[0]++) {
        if ((Boolean) field(s, "menuOpen") && (Integer) field(s, "autoClose") <= 0 && state() != 16 || state() == 24 || state() == 25 || state() == 26)
          human.run();
        t += 100;
        call(s, "tick", t);
      }
      set(mm, "totalTicks", t);
    });
    return used[0];
  }

  /** A key as the game loop would deliver it (soft keys 17/18, or an action with keyCode 0). */
  static void press(int action) {
    call(screen(), "onKeyPress", action, action);
  }

  /** Text of the modal menu's rows, joined by '|'. */
  static String menu() {
    Object m = field(screen(), "modalMenu");
    StringBuilder b = new StringBuilder();
    for (Object t : (Object[]) field(m, "itemTexts")) if (t != null) b.append(t).append('|');
    return b.toString();
  }

  static String text(int id) {
    return String.valueOf(call("MonopolyCanvas", "getSprite", id));
  }

  static boolean human(int p) {
    return (Boolean) call(player(p), "isHuman");
  }

  /**
   * A human who always takes the preselected answer, except on the turn menu: buys every other square offered
   * (declines the others, so they go to auction), and declares bankruptcy after raising money failed once.
   */
  static Runnable plainHuman() {
    int[] last = {-9};
    return () -> {
      Object s = screen();
      int st = state();
      if (st == 13 && (Integer) field(s, "afterDialog") == 0 && !(Boolean) field(s, "dialogPending")
          && human(board("getCurrentIndex"))) {
        int v = board("isActionPending") == 1 ? (last[0] == 19 ? 21 : 19)
            : (Integer) call(field(s, "modalMenu"), "getSelectedValue");
        if (v == 27 && last[0] == 27) v = 1;
        last[0] = v;
        call(field(s, "modalMenu"), "reset");
        call(s, "handleSoftKey", v);
      } else if (st == 24 || st == 25 || st == 26 && !(Boolean) field(s, "menuOpen")) {
        press(18);
      } else {
        press(17);
      }
    };
  }

  /** (Call inside held.) Clears the board (Board.newGame), makes seat p current with no dialog; then setup. */
  static void position(int p, Runnable setup) {
    {
      Object s = screen();
      call("Board", "newGame");
      set(cls("Board"), "currentIndex", p);
      set(s, "afterDialog", 0);
      set(s, "dialogPending", false);
      set(s, "menuOpen", false);
      call(field(s, "modalMenu"), "reset");
      setup.run();
    }
  }

  // ------------------------------------------------------------------ tests

  @Test
  void computerTurnFromStartToEnd() throws Exception {
    newGame(1, 4);
    Runnable h = plainHuman();
    pump(3000, () -> board("getCurrentIndex") == 1 && state() == 13, h);
    int from = (Integer) call(player(1), "getPosition");
    StringBuilder seen = new StringBuilder();
    pump(3000, () -> {
      seen.append(state()).append(' ');
      return board("getCurrentIndex") == 0;
    }, h);
    String states = seen.toString();
    assertTrue(states.contains("16 ") && states.contains("39 ") && states.contains("37 "), states);
    int to = (Integer) call(player(1), "getPosition");
    assertTrue(to != from, "computer moved " + from + " -> " + to);
    assertTrue((Boolean) field(screen(), "menuOpen"), "human's turn menu");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Seat 1 (computer, level 2) takes one decision in state 13; returns the state GameScreen went to. */
  static int decide(Runnable setup) {
    int[] st = {0};
    held(() -> {
      position(1, setup);
      call(screen(), "changeState", 13);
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
    pump(100, () -> state() != 16, () -> { });
    assertEquals(39, state());
    // 1 paid bail after the third turn in jail; 2 used the jail card instead
    Runnable jailed = () -> {
      call(player(1), "goToJail");
      setP(1, "jailState", 3);
    };
    assertEquals(13, decide(jailed));
    assertTrue(menu().contains(text(209)), menu());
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
      setP(0, "position", 35);
    }));
    assertTrue(menu().contains(text(212)) && board("getHouses", 1) + board("getHouses", 3) > 0, menu());
    // 6 raised cash by mortgaging, 7 in debt with nothing left: end of turn
    assertEquals(13, decide(() -> {
      call("Board", "setOwner", 1, 39);
      setP(1, "cash", -100);
    }));
    assertTrue(menu().contains(text(213)) && board("isMortgaged", 39) == 1 && cash(1) >= 0, menu());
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
      setP(1, "cash", 10);
      set(cls("Board"), "actionPending", true);
    }));
    assertEquals(39, board("getAuctionTile"));
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void computerInDebtGoesBankruptAndOnlyComputersLeftEndsTheGame() throws Exception {
    newGame(1, 4, 4);
    // seat 2 owes the human more than it has and has nothing to sell: its turn ends in bankruptcy
    held(() -> position(2, () -> {
      call(player(2), "payTo", 0, 16000);
      setP(2, "actionPending", true);
      call(screen(), "changeState", 13);
    }));
    pump(2000, () -> board("getCurrentIndex") != 2, plainHuman());
    assertTrue((Boolean) call(player(2), "isTurnOver"), "seat 2 is out");
    assertEquals(30000, cash(0), "the human got all its cash");
    assertEquals(13, state());
    // the human goes bankrupt too: only computer players are left, the game is over
    held(() -> position(0, () -> {
      call(player(0), "payTo", 1, 40000);
      setP(0, "actionPending", true);
      call(screen(), "changeState", 13);
    }));
    assertEquals(1, call(field(screen(), "modalMenu"), "getSelectedValue").equals(27) ? 1 : 0, "raise money preselected");
    held(() -> {
      call(field(screen(), "modalMenu"), "reset");
      call(screen(), "handleSoftKey", 1);
    });
    pump(2000, () -> state() == 40, plainHuman());
    assertEquals(40, state());
    assertEquals(1, board("getCurrentIndex"), "winner");
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void longGameWithThreeComputersEnds() throws Exception {
    int[] turns = {0, -1};
    StringBuilder tail = new StringBuilder();
    int frames = newGame(new int[] {1, 2, 4, 3}, 40000, () -> {
      int c = board("getCurrentIndex");
      if (c != turns[1]) turns[0]++;
      turns[1] = c;
      tail.append(state()).append('/').append(c).append('/').append(field(screen(), "subSelection")).append(' ');
      if (tail.length() > 600) tail.delete(0, 100);
      return state() == 40;
    }, plainHuman());
    assertEquals(40, state(), "game over after " + frames + " frames, " + turns[0] + " turns, " + tail + menu());
    Thread.sleep(300);
    Emu.saveScreenshot("computer-game-over");
    assertEquals("[]", Emu.errors.toString());
  }
}
