package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Save and continue a game, pause and resume. */
class SaveTest {
  static final String STORE = "monopoly_savegame.dat";
  /**
   * Values of the main menu rows Continue and New game.
   */
  static final int CONTINUE = 15, NEW_GAME = 16;

  @AfterEach
  void after() {
    Emu.stop();
  }

  static byte[] record() throws Exception {
    // With false the store must already exist, else openRecordStore throws. Record 1 holds the
    // game.
    RecordStore rs = RecordStore.openRecordStore(STORE, false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  static void write(byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(STORE, true);
    // setRecord replaces record 1 and throws if that record does not exist yet, so the game must
    // have saved once before.
    rs.setRecord(1, data, 0, data.length);
    rs.closeRecordStore();
  }

  /** The record's signature and block, and its last field (Board.running). */
  static void assertSaved(byte[] r, boolean running) {
    // The first eight bytes are the signature and block; a save with another byte 3 is refused.
    assertArrayEquals(new byte[] {0, 0, 0x11, 0x23, 0, 0, 0, 10}, Arrays.copyOf(r, 8));
    assertEquals(running ? 1 : 0, r[r.length - 1], "running");
  }

  /** The MIDlet is paused (as when a call comes in): the game loop pauses and saves. */
  static void pauseAndWait() throws Exception {
    Object midlet = get(cls("MonopolyMIDlet"), "instance");
    call(midlet, "pauseApp");
    until(() -> (Boolean) get(cls("MonopolyCanvas"), "paused"), "paused");
  }

  /** Started again after a pause: the canvas is shown again and the loop resumes. */
  static void resumeApp() throws Exception {
    call(get(cls("MonopolyMIDlet"), "instance"), "startApp");
    until(() -> !(Boolean) get(cls("MonopolyCanvas"), "paused"), "resumed");
  }

  /** Quits and starts the MIDlet again on the same RMS; returns on the main menu. */
  static void restart() throws Exception {
    Emu.restart(StartTest.MIDLET);
    until(() -> state() == 2 && menuOpen(), "main menu");
  }

  // ------------------------------------------------------------------ the game from its keys

  /** The game is written at the start of each turn and when the MIDlet is paused or ended. */
  @Test
  void savedAtTurnStartAndOnPause() throws Exception {
    game(1, 1);
    byte[] atTurnStart = record();
    assertSaved(atTurnStart, true);
    set(player(0), "cash", 12345);
    pauseAndWait();
    byte[] paused = record();
    assertSaved(paused, true);
    // The cash change makes the bytes differ, which shows the pause wrote a new record.
    assertFalse(Arrays.equals(atTurnStart, paused), "pause saved the changed cash");
    set(player(0), "cash", 54321);
    Emu.stop();
    assertFalse(Arrays.equals(paused, record()), "ending the MIDlet saved the changed cash");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Back in the turn menu leaves for the main menu, which saves the game and offers Continue. */
  @Test
  void leavingToTheMainMenuSavesAndContinueComesBack() throws Exception {
    game(1, 1);
    set(player(0), "cash", 12345);
    key(Emu.SOFT2);
    until(() -> state() == 2 && menuOpen(), "main menu");
    assertEquals(CONTINUE, selected(), "Continue comes first");
    Emu.stop();
    restart();
    key(Emu.SOFT1);
    humanTurn();
    assertEquals(12345, call(player(0), "getCash"));
    assertEquals("[]", Emu.errors.toString());
  }

  /** After a restart the main menu offers Continue, which resumes the same game. */
  @Test
  void continueAfterRestart() throws Exception {
    game(1, 1);
    int cur = board("getCurrentIndex");
    own(cur, 1, 3);
    // With two seats, 1 - cur is the other one.
    own(1 - cur, 39);
    ((int[]) get(cls("Board"), "tileHouses"))[3] = 2;
    set(player(cur), "cash", 12345);
    call(player(1 - cur), "setPosition", 24);
    pauseAndWait();
    restart();
    assertEquals(CONTINUE, selected(), "Continue comes first");
    Emu.saveScreenshot("save-main-menu-continue");
    key(Emu.SOFT1);
    until(() -> state() == TURN && menuOpen(), "turn menu");
    assertEquals(cur, board("getCurrentIndex"));
    assertEquals(2, board("getPlayerCount"));
    assertEquals(12345, cash(cur));
    assertEquals(24, (int) (Integer) call(player(1 - cur), "getPosition"));
    assertEquals(cur, board("getTileOwner", 3));
    assertEquals(1 - cur, board("getTileOwner", 39));
    assertEquals(2, board("getHouses", 3));
    key(Emu.SOFT1);
    until(() -> state() != TURN, "the turn goes on (roll)");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Hidden and shown again, the game shows the pause dialog; closing it resumes the turn menu. */
  @Test
  void pauseDialogAndResume() throws Exception {
    game(1, 1);
    pauseAndWait();
    resumeApp();
    until(() -> menuOpen() && menu().contains(text(64)), "pause dialog");
    assertTrue((Boolean) get(cls("MonopolyCanvas"), "pauseDialogOpen"));
    assertEquals(TURN, state());
    Emu.saveScreenshot("save-pause-dialog");
    ok();
    assertFalse((Boolean) get(cls("MonopolyCanvas"), "pauseDialogOpen"));
    until(() -> state() == TURN && menuOpen() && selected() == 0, "turn menu again");
    key(Emu.SOFT1);
    until(() -> state() != TURN, "the turn goes on (roll)");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Paused while the dice are shown, nothing runs down under the dialog; after OK the move and the next key go on. */
  @Test
  void pauseHoldsTheDiceUntilOk() throws Exception {
    game(1, 1);
    boolean[] flags = (boolean[]) get(cls("MonopolyCanvas"), "flags");
    flags[5] = flags[6] = false; // slow speed: the dice stay 2.2 s
    int cur = board("getCurrentIndex");
    // 1 + 2 from the start square lands on square 3.
    dice(1, 2);
    choose(0);
    assertEquals(16, state(), "dice shown");
    pauseAndWait();
    resumeApp();
    until(() -> menuOpen() && menu().contains(text(64)), "pause dialog");
    // This is longer than the 2.2 s the dice stay at slow speed. Without the hold, the move would
    // already have happened.
    pause(3000);
    assertEquals(16, state(), "the dice wait under the dialog");
    assertTrue(menuOpen() && menu().contains(text(64)), menu());
    ok();
    assertFalse((Boolean) get(cls("MonopolyCanvas"), "pauseDialogOpen"));
    until(() -> state() == TURN && menuOpen(), "moved and landed");
    assertEquals(3, (int) (Integer) call(player(cur), "getPosition"));
    // 19 is the buy answer.
    choose(19);
    assertEquals(cur, board("getTileOwner", 3), "bought on the first key");
    assertEquals("[]", Emu.errors.toString());
  }

  // ------------------------------------------------------------------ rules

  /** A finished game is saved as not running: no Continue, and no pause dialog on the game-over screen. */
  @Test
  void finishedGameOffersNoContinue() throws Exception {
    game(1, 2);
    held(() -> {
      call(player(1), "goBankrupt");
      set(screen(), "menuOpen", false);
      // With one of two players bankrupt, state 37 leads on to the game-over state 40.
      call(screen(), "changeState", 37);
    });
    until(() -> state() == 40, "game over");
    assertSaved(record(), false);
    pauseAndWait();
    resumeApp();
    // Gives the resumed loop time to open a pause dialog, if it were going to.
    pause(200);
    assertFalse((Boolean) get(cls("MonopolyCanvas"), "pauseDialogOpen"), "no pause dialog in state 40");
    restart();
    assertEquals(NEW_GAME, selected(), "no Continue");
    assertEquals("[]", Emu.errors.toString());
  }

  /** A save made with a purchase pending resumes it; one made with a card drawn shows and plays the card. */
  @Test
  void pendingPurchaseAndDrawnCardResume() throws Exception {
    game(1, 1);
    int cur = board("getCurrentIndex");
    call(player(cur), "setPosition", 1);
    // Landing on unowned square 1 leaves a purchase pending, and the save has to carry it.
    board("landOnTile");
    pauseAndWait();
    restart();
    key(Emu.SOFT1);
    until(() -> state() == TURN && menuOpen(), "turn menu");
    assertEquals(1, board("isActionPending"));
    choose(19);
    until(() -> board("getTileOwner", 1) == cur, "bought after continuing");

    call(player(cur), "setPosition", 7);
    // Square 7 is a chance square, and landOnTile returns 4 when it draws a card.
    assertEquals(4, board("landOnTile"), "chance card drawn");
    int card = board("getDrawnCard");
    pauseAndWait();
    restart();
    key(Emu.SOFT1);
    until(() -> state() == 22 && menuOpen(), "card shown");
    assertEquals(card, board("getDrawnCard"));
    // Field 3 of the card is the id of its text.
    assertTrue(menu().contains(text(board("getCardField", board("getActiveSlot"), card, 3))), menu());
    assertEquals(0, board("isFreshTurn"));
    ok();
    until(() -> board("isFreshTurn") == 1, "card played");
    assertEquals("[]", Emu.errors.toString());
  }

  /** A record that is damaged (cut short) or foreign (other signature) is ignored; the intact one is not. */
  @Test
  void foreignOrDamagedSaveIsIgnored() throws Exception {
    game(1, 1);
    byte[] good = record();
    Emu.stop(); // ending the MIDlet saves the running game, so the records are written after it
    // Half the bytes make a record that is cut short.
    write(Arrays.copyOf(good, good.length / 2));
    restart();
    assertEquals(NEW_GAME, selected(), "damaged: no Continue");
    assertEquals(0, board("isRunning"));
    byte[] foreign = good.clone();
    // A changed signature byte makes the record foreign.
    foreign[3] = 0x24;
    Emu.stop();
    write(foreign);
    restart();
    assertEquals(NEW_GAME, selected(), "foreign: no Continue");
    Emu.stop();
    write(good);
    restart();
    assertEquals(CONTINUE, selected(), "intact: Continue");
    assertNotEquals(0, board("isRunning"));
    assertEquals("[]", Emu.errors.toString());
  }
}
