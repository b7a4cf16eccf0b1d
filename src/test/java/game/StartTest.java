package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start-up to the main menu, and Exit. */
class StartTest {
  static final String MIDLET = "com.ea.monopoly.MonopolyMIDlet";
  static final String CANVAS = "com.ea.monopoly.MonopolyCanvas";
  static final int MAIN_MENU = 2;

  @AfterEach
  void after() {
    Emu.stop();
  }

  static void startToMainMenu() throws Exception {
    MIDlet m = Emu.start(MIDLET);
    assertEquals(MIDLET, m.getClass().getName());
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
    for (String part : new String[] {"boardView", "effects", "pieceSprite", "digitSprite", "offscreenGraphics"})
      assertNotNull(Emu.get(screen, part), part + " loaded");
    Emu.saveScreenshot("main-menu");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Main menu "Exit" (value 21) runs MonopolyCanvas.exitGame() on the game loop, which ends the MIDlet. */
  @Test
  void exitEndsTheMidlet() throws Exception {
    startToMainMenu();
    Play.choose(21);
    assertTrue(Emu.waitFor(Emu::ended, 5000), "MIDlet ended");
    assertTrue((Boolean) Emu.get(Emu.midletClass(CANVAS), "quitRequested"), "game loop told to stop");
    assertEquals("[]", Emu.errors.toString());
  }
}
