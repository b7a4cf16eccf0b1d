package net;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.app.classloader.MIDletClassLoader;

import billing.BillingServer;
import harness.Emu;

/**
 * The com.a.net activation flow inside MicroEmulator against the billing stand-in (stubs/billing).
 * The library's classes run in the MIDlet's class loader; the test drives them with keys and reads their state.
 */
class ActivationTest {
  static BillingServer server;
  /**
   * Restored after all tests only when it was set beforehand; otherwise the property keeps the
   * value the last test left.
   */
  static String savedGateway;

  Display display;
  Displayable home;
  Object manager;
  /**
   * JUnit makes a new instance per test by default, so each test starts counting from zero.
   */
  final AtomicInteger callbacks = new AtomicInteger();

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; port() reports the one taken.
    server = BillingServer.start(0);
    savedGateway = System.getProperty("cmwap.gateway");
  }

  @AfterAll
  static void stopServer() {
    server.stop();
    if (savedGateway != null) System.setProperty("cmwap.gateway", savedGateway);
  }

  @BeforeEach
  void startHost() throws Exception {
    BillingServer.reset();
    // Set afresh for every test because networkFailureShowsNetworkMessage changes and then clears
    // it.
    System.setProperty("cmwap.gateway", "127.0.0.1:" + server.port());
    MIDlet midlet = Emu.start("net.HostMIDlet");
    // the library from target/classes, loaded (and instrumented) by the MIDlet's own loader
    ((MIDletClassLoader) midlet.getClass().getClassLoader()).addClassURL("com.a.net.ActivationManager");
    display = Display.getDisplay(midlet);
    home = display.getCurrent();
    // The host Form from startApp; assertRestored expects the display to return to exactly this
    // object.
    assertNotNull(home);
  }

  @AfterEach
  void stopHost() throws Exception {
    // manager stays null when a test fails before start2, and page is null when activation was
    // already recorded, so both are checked before clearing running.
    Object page = manager != null ? Emu.get(manager, "page") : null;
    if (page != null) set(page, "running", false);
    Emu.stop();
    // Tests that provoke failures clear Emu.errors themselves so this check passes.
    assertTrue(Emu.errors.isEmpty(), Emu.errors.toString());
  }

  // --- helpers -------------------------------------------------------------------------------------------

  /** new ActivationManager().start2(display, home, prompt, callback counting its calls, null). */
  void start2() throws Exception {
    Class<?> am = Emu.midletClass("com.a.net.ActivationManager");
    // Confirms addClassURL took effect, so the library shares the MIDlet's classes rather than the
    // test loader's copies.
    assertSame(Emu.midletClass("net.HostMIDlet").getClassLoader(), am.getClassLoader());
    Class<?> cb = Emu.midletClass("com.a.net.ActivationCallback");
    // The proxy is built in the library's loader so its interface is the ActivationCallback class
    // that start2 declares.
    Object callback = Proxy.newProxyInstance(am.getClassLoader(), new Class<?>[] {cb}, (p, m, a) -> {
      if (m.getName().equals("onFinished")) callbacks.incrementAndGet();
      // hashCode and identity equals let the proxy be compared or stored; every other method
      // returns null, which fits only void methods.
      return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null;
    });
    manager = am.getConstructor().newInstance();
    am.getMethod("start2", Display.class, Displayable.class, String.class, cb, String.class)
        .invoke(manager, display, home, "prompt", callback, null);
    Emu.sync();
  }

  Object page() throws Exception { return Emu.get(manager, "page"); }

  Object config() throws Exception { return Emu.get(manager, "config"); }

  int mode() throws Exception { return (Integer) Emu.get(page(), "mode"); }

  String status() throws Exception { return (String) Emu.get(config(), "statusMessage"); }

  /**
   * Lines are joined with no separator so confirm can compare the page text with statusMessage
   * directly.
   */
  String shown() throws Exception { return String.join("", (String[]) Emu.get(page(), "lines")); }

  /** Presses a key once the poll thread has taken the previous one (it drops a repeat of the last key until then). */
  void press(int code) throws Exception {
    // Waits up to 2000 ms for both lastKeys and pendingKeys to reach zero; a timeout fails the
    // test.
    assertTrue(Emu.waitFor(() -> {
      try {
        return (Integer) Emu.get(page(), "lastKeys") == 0 && (Integer) Emu.get(page(), "pendingKeys") == 0;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, 2000));
    Emu.key(code);
  }

  /** Presses the left soft key (confirm / retry) and waits for the result page; returns its message. */
  String confirm() throws Exception {
    set(config(), "statusMessage", null);
    // statusMessage was cleared just above, so the wait below cannot pass on the previous result
    // page.
    press(Emu.SOFT1);
    assertTrue(Emu.waitFor(() -> {
      try {
        int m = mode();
        // Per the tests, mode 2 is the paid page and 3 the failure page; done once the page shows
        // the new status text.
        return (m == 2 || m == 3) && status() != null && shown().equals(status());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, 5000), "no result page");
    return status();
  }

  /** The value stored under the config's key field (okKey, failKey, channelKey) in the library's RMS store. */
  String record(String keyField) throws Exception {
    Class<?> kvs = Emu.midletClass("com.a.net.KeyValueStore");
    Constructor<?> c = kvs.getDeclaredConstructor(String.class);
    c.setAccessible(true);
    // Opens the store named by ActivationConfig.NAME; load gives null when the key was never
    // saved, as the unpaid test expects.
    Object store = c.newInstance(Emu.get(Emu.midletClass("com.a.net.ActivationConfig"), "NAME"));
    return (String) kvs.getMethod("load", String.class).invoke(store, Emu.get(config(), keyField));
  }

  static void set(Object obj, String name, Object value) throws Exception {
    Field f = obj.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(obj, value);
  }

  void assertRestored() throws Exception {
    assertTrue(Emu.waitFor(() -> display.getCurrent() == home, 2000), "previous screen not restored");
    assertEquals(false, Emu.get(page(), "running"));
  }

  // --- tests ---------------------------------------------------------------------------------------------

  @Test
  void unpaidShowsNotOrderedWithRetryAndBackRestoresWithoutCallback() throws Exception {
    start2();
    assertNotSame(home, display.getCurrent());
    assertEquals(0, mode());

    String message = confirm();
    assertEquals(3, mode());
    // The first request carries the gateway host header; the second must be the confirm link from
    // the WML onenterforward, with the pay URL as referer.
    assertTrue(BillingServer.requests.get(0).contains("host=pay.example:80"));
    assertTrue(BillingServer.requests.get(1).startsWith("GET /bizcontrol/confirm?step=2&x=1"), "forward not followed");
    assertTrue(BillingServer.requests.get(1).contains("referer=http://pay.example/bizcontrol/OrderSingleGame?"));
    BillingServer.setAnswer("1316");
    // The second confirm is the retry from the failure page, now answered 1316.
    assertEquals(message, confirm(), "1323 and 1316 both mean not ordered");
    assertEquals(3, mode());

    press(Emu.SOFT2);
    assertRestored();
    assertEquals(0, callbacks.get());
    assertNull(record("okKey"));
    assertNull(record("failKey"));
  }

  @Test
  void paidCallsBackOnceSavesRecordAndLaterSkipsPrompt() throws Exception {
    start2();
    BillingServer.setAnswer("1300");
    confirm();
    assertEquals(2, mode());
    // The callback fires only when the paid page is left with SOFT1, not when it appears.
    assertEquals(0, callbacks.get());
    assertEquals("1300", record("okKey"));
    assertEquals("1", record("channelKey"), "channel report");
    assertTrue(BillingServer.requests.stream().anyMatch(r -> r.startsWith("POST /channel")));

    press(Emu.SOFT1);
    assertRestored();
    assertEquals(1, callbacks.get());

    // The okKey record survives in RMS, so a new start2 calls back at once and never shows a page.
    start2(); // activation recorded: no prompt, callback at once
    assertEquals(2, callbacks.get());
    assertNull(page());
    assertSame(home, display.getCurrent());
  }

  @Test
  void eachFailureCodeHasItsMessage() throws Exception {
    start2();
    List<String> messages = new ArrayList<>();
    // Five answers: three known codes, one unknown text, and an XML page whose body contains 1300
    // yet must fail.
    for (String body : new String[] {"1874", "1323", "9602", "error 500", "<?xml version=\"1.0\"?>1300"}) {
      BillingServer.setAnswer(body);
      messages.add(confirm());
      assertEquals(3, mode(), body);
    }
    assertEquals(4, messages.subList(0, 4).stream().distinct().count(), "1874, 1323, 9602, other: one message each");
    assertEquals(messages.get(3), messages.get(4), "an XML page is a failure like any unknown answer");
    assertEquals(0, callbacks.get());
    // These failures log emulator errors, which are cleared so stopHost's check passes.
    Emu.errors.clear();
  }

  @Test
  void networkFailureShowsNetworkMessage() throws Exception {
    start2();
    BillingServer.setAnswer("error");
    String other = confirm();

    // Port 1 refuses the connection; the expected message differs from the "other" one only in its
    // last character.
    System.setProperty("cmwap.gateway", "127.0.0.1:1"); // nothing listens there
    String refused = confirm();
    assertEquals(3, mode());
    assertNotEquals(other, refused);
    assertEquals(other.substring(0, other.length() - 1), refused.substring(0, refused.length() - 1),
        "same text, other final mark");

    System.clearProperty("cmwap.gateway"); // no gateway: refuses, no fixed address
    int requests = BillingServer.requests.size();
    assertEquals(refused, confirm());
    // With no gateway no request reaches the server, yet the refused message is shown.
    assertEquals(requests, BillingServer.requests.size());
    press(Emu.SOFT2);
    assertRestored();
    assertEquals(0, callbacks.get());
    Emu.errors.clear();
  }
}
