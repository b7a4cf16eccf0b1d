package game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Shared helpers of the game tests: the GameScreen's fields, and keys that wait until the game loop handled them. */
final class Play {
  private Play() {}

  static Object screen() { return get(cls("MonopolyCanvas"), "currentScreen"); }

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

  static int num(String screenField) { return (Integer) get(screen(), screenField); }

  static void set(Object obj, String field, Object value) {
    try {
      Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
      for (; ; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (f.getName().equals(field)) {
            f.setAccessible(true);
            f.set(obj instanceof Class ? null : obj, value);
            return;
          }
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Calls a method (static when obj is a Class) chosen by name and argument count. */
  static Object call(Object obj, String method, Object... args) {
    try {
      Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(obj instanceof Class ? null : obj, args);
        }
      }
      throw new NoSuchMethodException(method);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits until the game loop has drained its key queue and ticked once more (the keys are then handled). */
  static void frames() {
    Object canvas = cls("MonopolyCanvas");
    assertTrue(Emu.waitFor(() -> (Integer) get(canvas, "keyQueueCount") == 0, 3000), "keys handled");
    int t = num("lastTicks");
    assertTrue(Emu.waitFor(() -> num("lastTicks") != t, 3000), "game loop runs");
  }

  /** Types keys quickly (several per frame, as the key queue allows) where no menu is open, then waits. */
  static void keys(int... codes) {
    for (int i = 0; i < codes.length; i++) {
      if (i % 7 == 6) frames();
      Emu.key(codes[i]);
    }
    frames();
  }

  /** Presses a key once the modal menu (if open) has finished opening, and waits until the game handled it. */
  static void key(int code) {
    Object menu = get(screen(), "modalMenu");
    Emu.waitFor(() -> !(Boolean) get(screen(), "menuOpen")
        || (Boolean) get(menu, "laidOut") && (Integer) get(menu, "timer") == 0, 3000);
    Emu.key(code);
    frames();
  }

  /** Moves the open modal menu down to the item carrying value and selects it. */
  static void choose(int value) {
    Object menu = get(screen(), "modalMenu");
    for (int i = 0; i < 12 && (Integer) call(menu, "getSelectedValue") != value; i++) key(Emu.DOWN);
    key(Emu.SELECT);
  }
}
