/*
 * Starts the MIDlet in the emulator and checks that it reaches main-menu state 2 with its canvas
 * shown and its resources loaded. Single pieces are then tested directly: menu wrapping and
 * preselection, text search, clipped and flipped drawing in GfxContext, and the Exit entry.
 * startToMainMenu is the shared first step of every test, and after stops the emulator so that
 * each test begins from a fresh start.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start-up to the main menu, and Exit. */
class StartTest {
  /**
   * Full class names resolved through the emulator's MIDlet class loader; SaveTest also uses
   * MIDLET to restart the game on the same RMS.
   */
  static final String MIDLET = "com.ea.monopoly.MonopolyMIDlet";
  static final String CANVAS = "com.ea.monopoly.MonopolyCanvas";
  /**
   * The value Play.state() reports while the main menu is shown.
   */
  static final int MAIN_MENU = 2;

  @AfterEach
  void after() {
    Emu.stop();
  }

  static void startToMainMenu() throws Exception {
    MIDlet m = Emu.start(MIDLET);
    assertEquals(MIDLET, m.getClass().getName());
    // Waits up to 20000 ms; on timeout the message carries the last state and the errors the
    // emulator collected.
    assertTrue(Emu.waitFor(() -> Play.state() == MAIN_MENU, 20000), "state " + Play.state() + ", errors " + Emu.errors);
  }

  @Test
  void startsToMainMenu() throws Exception {
    startToMainMenu();
    Class<?> canvas = Emu.midletClass(CANVAS);
    Object game = Emu.get(canvas, "instance");
    assertTrue(game instanceof GameCanvas);
    assertSame(game, Emu.display().getCurrent(), "game canvas shown");
    assertFalse((Boolean) Emu.get(canvas, "loadFailed"), "every class loaded");
    Object screen = Emu.get(canvas, "currentScreen");
    assertNotNull(Emu.get(screen, "modalMenu"), "menu resources loaded");
    for (String part : new String[] {"boardView", "effects", "squareIconSprite", "diceSprite", "offscreenGraphics"})
      assertNotNull(Emu.get(screen, part), part + " loaded");
    Emu.saveScreenshot("main-menu");
    assertEquals("[]", Emu.errors.toString());
    // an entry that wraps onto a second line still counts as one when an item is preselected
    Object menu = Emu.get(screen, "modalMenu");
    Constructor<?> text = Emu.midletClass("com.ea.text.MutableString").getConstructor(String.class);
    Object title = text.newInstance("Title");
    // Twelve copies of "1000" joined by single spaces make a 59-character entry, long enough to
    // wrap.
    Object wide = text.newInstance(String.join(" ", Collections.nCopies(12, "1000")));
    Object second = text.newInstance("Second");
    Play.held(() -> {
      Play.call(menu, "reset");
      Play.call(menu, "addWrappedText", title, -1, 0);
      Play.call(menu, "addWrappedText", wide, 5, 1);
      Play.call(menu, "addWrappedText", second, 6, 1);
      Play.call(menu, "selectIndex", 1);
    });
    // Only three entries were added, so a lastIndex above 2 shows that the wide entry took extra
    // lines.
    assertTrue((Integer) Emu.get(menu, "lastIndex") > 2, "the first entry wrapped");
    assertEquals(6, Play.selected());
    // a text that ends in the start of the searched-for text does not hold it
    assertEquals(-1, Play.call(canvas, "indexOfText", text.newInstance("ab"), text.newInstance("bc")));
  }

  /** GfxContext clips a flipped image from its far edge and outlines a translated whole area where it fills it. */
  @Test
  void drawingClipsFlippedImagesAndOutlinesTheTranslatedArea() throws Exception {
    startToMainMenu();
    Constructor<?> gfx = Play.cls("GfxContext").getConstructor(Graphics.class, int.class, int.class);
    // A 4x1 source with one colour per column: red, green, blue and yellow from left to right.
    Image src = Image.createImage(4, 1);
    int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
    Graphics sg = src.getGraphics();
    for (int x = 0; x < 4; x++) {
      sg.setColor(colors[x]);
      sg.fillRect(x, 0, 1, 1);
    }
    // A new mutable image starts white, so the clipped column 0 reads 0xffffff. Flipped, the
    // source runs yellow, blue, green, red, and the clip from x 1 to 3 keeps only the last three.
    Image dst = Image.createImage(4, 1);
    Object g = gfx.newInstance(dst.getGraphics(), 4, 1);
    Play.call(g, "setClip", 1, 0, 3, 1);
    Play.call(g, "drawImageTransformed", src, 0, 0, 0x80000000); // FLIP_X, column 0 cut off
    int[] row = new int[4];
    dst.getRGB(row, 0, 4, 0, 0, 4, 1);
    assertEquals(Arrays.asList(0xffffff, 0x0000ff, 0x00ff00, 0xff0000), rgb(row), "column 0 clipped, then the mirror's blue green red");

    Image area = Image.createImage(6, 6);
    g = gfx.newInstance(area.getGraphics(), 6, 6);
    // The translation of (1, 1) moves the origin, so the outline's corner is expected at pixel (1,
    // 1) rather than (0, 0).
    Play.call(g, "setTranslation", 1, 1);
    Play.call(g, "fillVisible", null, 0x000000, 0x00ff00);
    int[] px = new int[2];
    // Reads a column one pixel wide and two tall, pixels (1,1) and (1,2); the second read covers
    // (2,2) and (2,3), inside the outline.
    area.getRGB(px, 0, 1, 1, 1, 1, 2);
    assertEquals(Arrays.asList(0x000000, 0x000000), rgb(px), "outline on the fill's top-left corner");
    area.getRGB(px, 0, 1, 2, 2, 1, 2);
    assertEquals(Arrays.asList(0x00ff00, 0x00ff00), rgb(px), "fill inside the outline");
  }

  /**
   * Masks off the alpha byte that getRGB returns, so the values compare with plain 0xRRGGBB
   * colours.
   */
  static List<Integer> rgb(int[] argb) {
    List<Integer> out = new ArrayList<>();
    for (int c : argb) out.add(c & 0xffffff);
    return out;
  }

  /** Main menu "Exit" (value 21) runs MonopolyCanvas.exitGame() on the game loop, which ends the MIDlet. */
  @Test
  void exitEndsTheMidlet() throws Exception {
    startToMainMenu();
    // The MIDlet must end within 5000 ms, and quitRequested shows that the stop went through the
    // game loop.
    Play.choose(21);
    assertTrue(Emu.waitFor(Emu::ended, 5000), "MIDlet ended");
    assertTrue((Boolean) Emu.get(Emu.midletClass(CANVAS), "quitRequested"), "game loop told to stop");
    assertEquals("[]", Emu.errors.toString());
  }
}
