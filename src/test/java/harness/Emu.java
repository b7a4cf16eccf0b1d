package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 in the test JVM, headless, on the 240x320 "large" device with a fresh
 * memory RMS per start (see shared notes test-harness.md). Key codes: SOFT1 -6, SOFT2 -7, SELECT -5, UP -1,
 * DOWN -2, LEFT -3, RIGHT -4, digits 48..57.
 */
public final class Emu {
  public static final String LARGE = "org/microemu/device/large/device.xml";
  public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** Errors seen since the last start(): uncaught exceptions, logged errors, what MIDlet code printed to System.err. */
  public static final List<String> errors = Collections.synchronizedList(new ArrayList<>());
  static volatile int uncaught;

  static {
    // Set in the static block so the property is in place before AWT first reads it. Setting it
    // after any AWT class has checked it has no effect.
    System.setProperty("java.awt.headless", "true");
    StdOutAppender.enabled = Boolean.getBoolean("emu.log");
    // Every uncaught exception is recorded, and the counter rises. sync() compares this counter to
    // tell that the event thread has died.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { errors.add("uncaught in " + t.getName() + ": " + e); uncaught++; });
    Logger.addAppender(Emu::log);
  }

  static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
  static final EmulatorContext CTX = new EmulatorContext() {
    final InputMethod im = new J2SEInputMethod();
    final DeviceDisplay dd = new J2SEDeviceDisplay(this);
    final FontManager fm = new J2SEFontManager();
    public DisplayComponent getDisplayComponent() { return screen; }
    public InputMethod getDeviceInputMethod() { return im; }
    public DeviceDisplay getDeviceDisplay() { return dd; }
    public FontManager getDeviceFontManager() { return fm; }
    public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
    public boolean platformRequest(String url) { return false; }
  };
  static Common common;
  static MIDlet midlet;

  private Emu() {}

  private static void log(LoggingEvent ev) {
    String m = String.valueOf(ev.getMessage());
    // Exceptions thrown inside MIDlet threads reach the log at DEBUG level, not ERROR. Without
    // this match they would not count as errors.
    boolean midletThrows = ev.getLevel() == LoggingEvent.DEBUG && m.startsWith("MIDletThread throws");
    if (ev.getLevel() == LoggingEvent.ERROR || midletThrows)
      errors.add(m + (ev.getThrowable() != null ? ": " + ev.getThrowable() : "")
          + (ev.hasData() ? " " + ev.getFormatedData() : ""));
  }

  /** Starts the MIDlet with an empty RMS and a new class loader (fresh statics); returns once its first screen is set. */
  public static synchronized MIDlet start(String midletClass) {
    stop();
    errors.clear();
    // One Common is built on the first start and reused by every later start.
    if (common == null) common = new Common(CTX);
    List<String> p = new ArrayList<>(Arrays.asList("--rms", "memory", "--device", LARGE, midletClass));
    common.initParams(p, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    // A new memory store per start gives the MIDlet an empty RMS. Only restart() skips this, so
    // the old records survive.
    if (!keepRms) common.setRecordStoreManager(new MemoryRecordStoreManager());
    common.initMIDlet(true);
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    // The emulator shows its Launcher when the MIDlet could not start, so that case fails here
    // with the errors collected so far.
    if (m == null || m instanceof Launcher) throw new IllegalStateException("startApp failed: " + errors);
    midlet = m;
    sync();
    return m;
  }

  /**
   * True only while restart() runs. Both methods lock Emu.class, so the nested start() call
   * re-enters the same lock.
   */
  static boolean keepRms;

  /** Stops and starts the MIDlet again keeping the RMS, as when the user quits and reopens it. */
  public static synchronized MIDlet restart(String midletClass) {
    keepRms = true;
    try {
      return start(midletClass);
    } finally {
      // Reset in finally, so a failed restart does not make later start() calls keep the RMS.
      keepRms = false;
    }
  }

  /** Destroys the running MIDlet (if it has not ended itself) and interrupts its threads. */
  public static synchronized void stop() {
    // stop() runs at the start of every start(). Errors it adds there are cleared right after, so
    // they never reach the new run.
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    if (m != null && !(m instanceof Launcher)) {
      try {
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
      } catch (Exception e) {
        errors.add("destroyApp: " + e);
      }
    }
    midlet = null;
    List<Thread> ts = new ArrayList<>();
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MIDletThread) ts.add(t);
    try {
      // Each thread first gets 200 ms to finish by itself, then is interrupted and given 2 s more.
      // A thread still running after that is left alone. With n threads, the worst case is about n
      // × 2.2 s.
      for (Thread t : ts) t.join(200);
      for (Thread t : ts) { t.interrupt(); t.join(2000); }
    } catch (InterruptedException e) {
      // The interrupt flag is set again so the caller can still see it.
      Thread.currentThread().interrupt();
    }
  }

  /** True once the MIDlet started last has called notifyDestroyed (the emulator then shows its Launcher). */
  public static boolean ended() {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    return m == null || m instanceof Launcher;
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /**
   * Waits until the display's event thread has handled every event queued before this call. Returns early when the
   * MIDlet has ended; throws when the event thread died (uncaught exception) or is stuck for 5 s.
   */
  public static void sync() {
    if (ended()) return;
    final CountDownLatch l = new CountDownLatch(1);
    // Snapshot taken before queuing, so an exception raised while the queued events run shows up
    // as a change.
    int dead = uncaught;
    display().getDisplay().callSerially(new Runnable() { public void run() { l.countDown(); } });
    try {
      for (int i = 0; !l.await(50, TimeUnit.MILLISECONDS); i++) {
        if (ended()) return;
        // && binds tighter than ||. With a new uncaught exception the call gives up after about
        // 250 ms (i = 4). Otherwise it gives up after 5 s (100 × 50 ms).
        if (uncaught != dead && i >= 4 || i >= 100) throw new IllegalStateException("event thread stuck: " + errors);
      }
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Polls cond every 20 ms for up to ms milliseconds; false on time-out. */
  public static boolean waitFor(BooleanSupplier cond, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!cond.getAsBoolean()) {
      // The condition is tested before the clock, so one that turns true just as time runs out
      // still returns true.
      if (System.currentTimeMillis() > end) return false;
      // An interrupt counts as a time-out.
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
    return true;
  }

  /** Raw key press and release straight into the current Displayable, then sync(). */
  public static void key(int code) {
    DisplayAccess da = display();
    // Press and release go in back to back, with no sync in between. Use press()/release() to hold
    // a key across steps.
    da.keyPressed(code);
    da.keyReleased(code);
    sync();
  }

  public static void press(int code) { display().keyPressed(code); sync(); }

  public static void release(int code) { display().keyReleased(code); sync(); }

  /** The last frame painted (240x320 on the large device). */
  public static BufferedImage screenshot() {
    return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
  }

  public static File saveScreenshot(String name) throws IOException {
    // The path is relative to the working directory.
    File f = new File("target/screens/" + name + ".png");
    f.getParentFile().mkdirs();
    ImageIO.write(screenshot(), "png", f);
    return f;
  }

  /** A class as the MIDlet sees it (its own loader, its own statics). */
  public static Class<?> midletClass(String name) throws ClassNotFoundException {
    // Valid only while a MIDlet runs: stop() sets midlet to null.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  /** Reads a field, private or not, of obj (or a static one when obj is a Class). */
  public static Object get(Object obj, String field) throws ReflectiveOperationException {
    // When obj is a Class, the search starts at that class, not at java.lang.Class.
    Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
    // The nearest declaration wins, so a subclass field hides a superclass field of the same name.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(obj instanceof Class ? null : obj);
      } catch (NoSuchFieldException e) {
        // try the superclass
      }
    }
    throw new NoSuchFieldException(field);
  }
}
