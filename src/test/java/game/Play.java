package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The helpers of the game tests: reflection on the MIDlet's own classes (its loader, its statics), keys that wait
 * until the game loop handled them, new games, and driving the game from the test thread while its loop is parked.
 */
final class Play {
  /** GameScreen's turn menu state. */
  static final int TURN = 13;

  private Play() {}

  // ------------------------------------------------------------------ reflection

  /** A class of package com.ea.monopoly as the MIDlet sees it. */
  static Class<?> cls(String simpleName) {
    try {
      return Emu.midletClass("com.ea.monopoly." + simpleName);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(Object obj, String field) {
    try {
      return Emu.get(obj, field);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object obj, String name, Object value) {
    try {
      // Walks up the superclasses so inherited fields are found; a Class target means a static
      // field, set with a null instance.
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

  /** Calls a method by name and argument count: on a Class (given by simple name for com.ea.monopoly) or an object. */
  static Object call(Object target, String name, Object... args) {
    // Methods match by name and argument count only, and the first one found wins, subclass first.
    // Overloads with equal counts cannot be told apart.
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

  static Object screen() {
    return get(cls("MonopolyCanvas"), "currentScreen");
  }

  /** The GameScreen's state number, or -1 while MonopolyCanvas has no current screen yet. */
  static int state() {
    Object screen = screen();
    return screen == null ? -1 : (Integer) get(screen, "state");
  }

  /** An int field of the GameScreen. */
  static int num(String screenField) {
    return (Integer) get(screen(), screenField);
  }

  static boolean menuOpen() {
    return (Boolean) get(screen(), "menuOpen");
  }

  /** A static method of Board; a boolean result is 1 or 0, no result 0. */
  static int board(String name, Object... args) {
    Object r = call("Board", name, args);
    return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : r == null ? 0 : (Integer) r;
  }

  static Object player(int p) {
    return call("Board", "getPlayer", p);
  }

  static int cash(int p) {
    return (Integer) call(player(p), "getCash");
  }

  static boolean human(int p) {
    return (Boolean) call(player(p), "isHuman");
  }

  /** Gives squares to player p (-2: the bank holds them for auction). */
  static void own(int p, int... squares) {
    for (int sq : squares) call("Board", "setOwner", p, sq);
  }

  /** Makes the next Board.rollDice give d1 and d2 (the dice draw from java.util.Random seeded by rngSeed). */
  static void dice(int d1, int d2) {
    // Tries seeds 0, 1, 2 and so on until a Random so seeded gives d1 then d2. A value outside 1
    // to 6 never matches, and then the loop never ends.
    for (int s = 0; ; s++) {
      Random r = new Random(s);
      if (die(r.nextInt()) == d1 && die(r.nextInt()) == d2) {
        set(cls("Board"), "rngSeed", s);
        return;
      }
    }
  }

  /**
   * Has to turn a draw into a face the same way the game does, or the found seed gives other dice.
   * Example: -13 gives 13 % 6 + 1 = 2. For Integer.MIN_VALUE the negation overflows and the result
   * is -1, which matches no die.
   */
  private static int die(int i) {
    return (i < 0 ? -i % 6 : i % 6) + 1;
  }

  static String text(int id) {
    return String.valueOf(call("MonopolyCanvas", "getText", id));
  }

  /** The header and rows of the modal menu, joined by '|'. */
  static String menu() {
    Object m = get(screen(), "modalMenu");
    StringBuilder b = new StringBuilder(String.valueOf(get(m, "currentText")));
    // Empty rows have null text and are left out.
    for (Object t : (Object[]) get(m, "itemTexts")) if (t != null) b.append('|').append(t);
    return b.toString();
  }

  static int selected() {
    return (Integer) call(get(screen(), "modalMenu"), "getSelectedValue");
  }

  /** Values of the selectable rows of the modal menu. */
  static List<Integer> menuValues() {
    Object m = get(screen(), "modalMenu");
    int[] v = (int[]) get(m, "itemValues");
    int[] f = (int[]) get(m, "itemFlags");
    List<Integer> out = new ArrayList<>();
    // Only rows below lastIndex count, and bit 1 of a row's flags marks it selectable.
    for (int i = 0; i < (Integer) get(m, "lastIndex"); i++) if ((f[i] & 1) != 0) out.add(v[i]);
    return out;
  }

  /** The modal menu is open, laid out and done opening, so it takes keys. */
  static boolean ready() {
    Object m = get(screen(), "modalMenu");
    // A timer above zero means the menu is still opening.
    return menuOpen() && (Boolean) get(m, "laidOut") && (Integer) get(m, "timer") <= 0;
  }

  // ------------------------------------------------------------------ waiting and keys

  static void until(BooleanSupplier c, String what) {
    assertTrue(Emu.waitFor(c, 8000), what + ": state " + state() + " errors " + Emu.errors);
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits until the game loop has drained its key queue and ticked once more (the keys are then handled). */
  static void frames() {
    Object canvas = cls("MonopolyCanvas");
    // Emu.ended() ends both waits at once when the MIDlet is gone, instead of failing after 8 s.
    // An empty queue alone is not enough, since the last key may be taken out but not yet handled.
    // So one more tick is awaited.
    until(() -> Emu.ended() || (Integer) get(canvas, "keyQueueCount") == 0, "keys handled");
    int t = num("lastTicks");
    until(() -> Emu.ended() || num("lastTicks") != t, "game loop runs");
  }

  /** Types keys quickly (several per frame, as the key queue allows) where no menu is open, then waits. */
  static void keys(int... codes) {
    for (int i = 0; i < codes.length; i++) {
      // Every seventh key first waits for the game, so no more than six are queued at a time.
      if (i % 7 == 6) frames();
      Emu.key(codes[i]);
    }
    frames();
  }

  /** Presses a key once the modal menu (if open) has finished opening, and waits until the game handled it. */
  static void key(int code) {
    // The wait result is not checked: after 3 s the key goes out anyway.
    Emu.waitFor(() -> !menuOpen() || ready(), 3000);
    Emu.key(code);
    frames();
  }

  /** Moves the open modal menu down to the row carrying value and selects it. */
  static void choose(int value) {
    // At most 12 presses. If the value is not reached, the assertion lists the selectable values.
    for (int i = 0; i < 12 && selected() != value; i++) key(Emu.DOWN);
    assertEquals(value, selected(), "no row " + value + " in " + menuValues());
    key(Emu.SELECT);
  }

  /** Closes an information dialog. */
  static void ok() {
    until(Play::menuOpen, "dialog");
    key(Emu.SOFT1);
    // The dialog counts as closed once the menu is gone or nothing is pending behind it.
    until(() -> !menuOpen() || !(Boolean) get(screen(), "dialogPending"), "dialog closed");
  }

  /** Waits for a human's turn menu, closing the turn prompt if one is shown. */
  static void humanTurn() {
    // Reads as (13, open, current seat human) or (22, open); state 22 is the prompt a human sees
    // first.
    until(() -> state() == 13 && menuOpen() && human(board("getCurrentIndex")) || state() == 22 && menuOpen(), "human turn");
    if (state() == 22) ok();
    until(() -> state() == 13 && menuOpen(), "turn menu");
  }

  // ------------------------------------------------------------------ new games

  /** Fast speed, computer messages close themselves (option "wait for computer moves" off). */
  private static void fastSettings() throws Exception {
    StartTest.startToMainMenu();
    boolean[] flags = (boolean[]) get(cls("MonopolyCanvas"), "flags");
    // Indices as the doc above names them: 7 is the wait option, 5 and 6 the speed.
    flags[7] = false;
    flags[5] = flags[6] = true;
  }

  /**
   * New game from the main menu by keys; types[i] is seat i: 1 human, 2..4 computer level 0..2. Returns on the first
   * turn (state 13, or 22 when a human is prompted); the dice seed is fixed.
   */
  static void newGame(int... types) throws Exception {
    newGame(types, 50, () -> state() == 13 || state() == 22, () -> { });
    assertTrue(state() == 13 || state() == 22, "first turn: state " + state());
  }

  /** newGame, then the game pumped (frames, done, human) from the confirm key on. */
  static int newGame(int[] types, int frames, BooleanSupplier done, Runnable human) throws Exception {
    fastSettings();
    key(Emu.SOFT1);
    until(() -> state() == 7, "setup");
    List<Integer> keys = new ArrayList<>();
    // Each seat's starting type in the setup screen. RIGHT steps a type by one, wrapping after 4.
    // Example: seat 0 from 1 to 3 takes two RIGHTs, and seat 1 from 3 to 1 takes three (4, 0, 1).
    int[] now = {1, 3, 0, 0};
    for (int i = 0; i < 4; i++) {
      int type = i < types.length ? types[i] : 0;
      keys.add(Emu.DOWN);
      for (int k = now[i]; k != type; k = (k + 1) % 5) keys.add(Emu.RIGHT);
      if (type != 0) keys.add(Emu.DOWN);
    }
    keys.addAll(Arrays.asList(Emu.DOWN, Emu.DOWN, Emu.SOFT1, Emu.SOFT1));
    keys(keys.stream().mapToInt(Integer::intValue).toArray());
    // MediaManager is seeded with 7 and key 17 confirms inside the hold, so every such game starts
    // the same way.
    return pump(frames, done, human, () -> {
      call("MediaManager", "setRandomSeed", 7);
      press(17);
    });
  }

  /** The same game set up directly (Board players, then GameScreen state 9): seat 0 starts; returns on its turn menu. */
  static void game(int... types) throws Exception {
    fastSettings();
    until(Play::menuOpen, "main menu");
    call("Board", "setPlayerCount", types.length);
    for (int i = 0; i < types.length; i++) {
      call(player(i), "setHuman", types[i] == 1);
      call(player(i), "setLevel", types[i] == 1 ? 0 : types[i] - 2);
      call(player(i), "setToken", i);
    }
    set(cls("Board"), "currentIndex", -1);
    call(get(screen(), "boardView"), "loadTokens"); // the loop may draw state 9 before it starts the game
    call(screen(), "changeState", 9);
    humanTurn();
  }

  // ------------------------------------------------------------------ the game driven from the test thread

  /** Runs r on the test thread while the game loop is parked between its tick and its paint. */
  static void held(Runnable r) {
    Object lock = get(cls("MonopolyCanvas"), "paintLock");
    // While paintLock is held the loop cannot paint, so it stops right after a tick and leaves the
    // game state to this thread.
    synchronized (lock) {
      Thread loop = null;
      // The game loop is a thread running MonopolyCanvas.run. If several match, the newest one
      // (highest id) is taken.
      for (Thread t : Thread.getAllStackTraces().keySet())
        for (StackTraceElement e : t.getStackTrace())
          if (e.getClassName().endsWith("MonopolyCanvas") && e.getMethodName().equals("run")
              && (loop == null || t.getId() > loop.getId())) loop = t;
      Thread l = loop;
      assertTrue(l != null, () -> "no game loop: ended " + Emu.ended() + " " + Emu.errors);
      // BLOCKED, or inside repaintNow, both mean the loop is stopped at the lock. It has up to 3 s
      // to get there.
      assertTrue(Emu.waitFor(() -> l.getState() == Thread.State.BLOCKED || parked(l), 3000),
          () -> "game loop parked " + l.getState() + Arrays.toString(l.getStackTrace()));
      r.run();
    }
  }

  /** The loop waits in repaintNow (its paint blocked on the lock): it has ticked and not yet drawn. */
  private static boolean parked(Thread t) {
    for (StackTraceElement e : t.getStackTrace())
      if (e.getMethodName().equals("repaintNow")) return true;
    return false;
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
      // The game clock is advanced by hand, 100 ms per frame. It is written back afterwards so the
      // loop carries on from the pumped time.
      int t = (Integer) get(mm, "totalTicks");
      Object s = screen();
      for (; used[0] < frames && !done.getAsBoolean(); used[0]++) {
        // Humans answer when an open menu does not close itself and the dice (state 16) are not
        // shown. They also always answer in states 24 to 26. The && binds before the ||.
        if (menuOpen() && (Integer) get(s, "autoClose") <= 0 && state() != 16 || state() == 24 || state() == 25 || state() == 26)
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
    // The action goes in as both arguments.
    call(screen(), "onKeyPress", action, action);
  }

  /**
   * A human who always takes the preselected answer, except on the turn menu: buys every other square offered
   * (declines the others, so they go to auction), and declares bankruptcy after raising money failed once.
   */
  static Runnable plainHuman() {
    // -9 stands for no earlier answer.
    int[] last = {-9};
    return () -> {
      Object s = screen();
      int st = state();
      if (st == 13 && (Integer) get(s, "afterDialog") == 0 && !(Boolean) get(s, "dialogPending")
          && human(board("getCurrentIndex"))) {
        // With a purchase pending, the answers alternate 19 and 21, starting with 19, so every
        // other offered square goes to auction.
        int v = board("isActionPending") == 1 ? (last[0] == 19 ? 21 : 19) : selected();
        // 27 twice in a row means raising money failed once; 1 is given instead.
        if (v == 27 && last[0] == 27) v = 1;
        last[0] = v;
        call(get(s, "modalMenu"), "reset");
        call(s, "handleSoftKey", v);
      } else if (st == 24 || st == 25 || st == 26 && !menuOpen()) {
        press(18);
      } else {
        press(17);
      }
    };
  }

  /** (Call inside held.) Clears the board (Board.newGame), makes seat p current with no dialog; then setup. */
  static void position(int p, Runnable setup) {
    Object s = screen();
    // Board.newGame clears the board, so owners and cash must be set in setup, after this call.
    call("Board", "newGame");
    set(cls("Board"), "currentIndex", p);
    set(s, "afterDialog", 0);
    set(s, "dialogPending", false);
    set(s, "menuOpen", false);
    call(get(s, "modalMenu"), "reset");
    setup.run();
  }
}
