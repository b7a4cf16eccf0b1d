/*
 * Drives the MIDlet's front end by keys and checks the effects by reflection: options and their
 * survival across a restart, the loaded sound slots, the statistics reset and page, the help and
 * about pages, and the new-game setup pages up to the first turn. Each test begins at the main
 * menu through StartTest.startToMainMenu, and each key waits until the game loop has handled it.
 * The tests then assert both the GameScreen state number and the fields behind it. Every test that
 * reads Emu.errors expects it to be empty at the end.
 */
package game;

import static game.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ea.text.MutableString;
import harness.Emu;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Options, help and about, statistics, new-game setup up to the first turn. */
class FrontEndTest {
  /**
   * Stops the emulator after each test, so no game loop from one test runs on into the next.
   */
  @AfterEach
  void after() {
    Emu.stop();
  }

  /**
   * Index 0 is the Sound option (row 0 of Options). Indexes 5 to 7 are the flags that the speed
   * and wait options change, as the restart check reads them back.
   */
  static boolean flag(int i) { return ((boolean[]) get(cls("MonopolyCanvas"), "flags"))[i]; }

  /**
   * Lets the loop draw one more frame first, so the image shows what the previous keys produced.
   */
  static void shot(String name) throws Exception {
    frames();
    Emu.saveScreenshot(name);
  }

  /**
   * Column 3 of each row holds its shown value (0 for the off or slow choices checked after the
   * restart); row 14, column 1 holds the start roll's winner.
   */
  static int[][] rows() { return (int[][]) get(screen(), "rowData"); }

  /**
   * Returns the field as text, so int fields such as firstLine compare against strings like "1".
   */
  static String pageText(String field) { return String.valueOf(get(get(screen(), "textPage"), field)); }

  /** gamesPlayed as settings.dat holds it now. */
  static int savedGamesPlayed() throws Exception {
    // Opens with createIfNecessary false, so this throws if the settings were never saved; record
    // 1 holds them.
    RecordStore rs = RecordStore.openRecordStore("settings.dat", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    // gamesPlayed is the int right after the first 8 bytes; this offset must follow any change to
    // the record's layout.
    in.skipBytes(8);
    return in.readInt();
  }

  /**
   * On the main menu, the row with value 16 opens new-game setup: state 7, on the players page
   * (summaryMode 0).
   */
  static void toSetup() throws Exception {
    StartTest.startToMainMenu();
    choose(16);
    assertEquals(7, state());
    assertEquals(0, num("summaryMode"));
  }

  /** Presses select on row 0 (Start game) of the players page and returns the dialog's text, "" when none opened. */
  static String startAndReadDialog() {
    // When a setup rule fails, the screen opens a notice and sets dialogPending. Otherwise it
    // moves on and "" comes back.
    key(Emu.SELECT);
    return (Boolean) get(screen(), "dialogPending") ? menu() : "";
  }

  /**
   * Changes sound, speed and wait, and checks each one takes effect at once. It then restarts the
   * MIDlet to show the values were stored and read back.
   */
  @Test
  void optionsApplyAtOnceAndSurviveARestart() throws Exception {
    StartTest.startToMainMenu();
    choose(17);
    assertEquals(3, state());
    key(Emu.RIGHT); // row 0 sound: on -> off
    assertFalse(flag(0));
    assertFalse((Boolean) get(cls("MediaManager"), "soundEnabled"), "sound off at once");
    keys(Emu.DOWN, Emu.RIGHT); // row 3 game speed: fast -> slow
    assertEquals(3, num("focusRow"));
    keys(Emu.DOWN, Emu.LEFT); // row 4 wait for computer moves: on -> off
    // A slow speed gives a 1600 ms pause, read before leaving the page.
    assertEquals(1600, call(screen(), "pauseMillis"), "slow speed");
    shot("fe-options");
    // Soft key 2 returns to the main menu (state 2); the restart check needs the changes stored by
    // now.
    key(Emu.SOFT2);
    assertEquals(2, state());

    // Waits up to 20 s for the main menu of the restarted MIDlet, so the flags below come from
    // settings.dat.
    Emu.restart(StartTest.MIDLET);
    assertTrue(Emu.waitFor(() -> state() == 2, 20000));
    assertFalse(flag(0) || flag(5) || flag(6) || flag(7), "flags read back from settings.dat");
    choose(17);
    // The sum is 0 only if all three rows show 0, the stored off and slow values.
    assertEquals(0, rows()[0][3] + rows()[3][3] + rows()[4][3], "rows show the saved values");
    assertEquals("[]", Emu.errors.toString());
  }

  /** Loading fills sound slots 7 and 10; switching Sound on in Options plays slot 7 (off plays nothing). */
  @Test
  void soundSlotsAreLoadedAndSoundOnPlaysSlot7() throws Exception {
    StartTest.startToMainMenu();
    Class<?> media = cls("MediaManager");
    byte[][] sounds = (byte[][]) get(media, "soundData");
    // A loaded MIDI file starts with the bytes "MThd", so a missing or wrong load fails here.
    for (int slot : new int[] {7, 10}) assertEquals("MThd", new String(sounds[slot], 0, 4, "US-ASCII"), "slot " + slot);
    choose(17);
    key(Emu.RIGHT); // sound off
    // Turning sound off must not start a track, so loopsRemaining stays 0.
    assertEquals(0, get(media, "loopsRemaining"), "nothing played");
    key(Emu.RIGHT); // sound on
    // without an audio device the player fails after the request (MediaManager copes); with one, slot 7 plays
    assertTrue((Integer) get(media, "currentSlot") == 7 || (Integer) get(media, "loopsRemaining") == 1, "slot 7 played");
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void resetStatisticsAsksNoKeepsYesClearsAndSaves() throws Exception {
    StartTest.startToMainMenu();
    // Stores non-zero figures first, so answering no can be told apart from a reset by reading the
    // store.
    Object canvas = cls("MonopolyCanvas");
    set(canvas, "gamesPlayed", 3);
    ((int[]) get(canvas, "gamesAgainstLevel"))[1] = 3;
    call(canvas, "saveSettings");
    choose(17);
    // Down from row 0 lands on row 3 (rows 1 and 2 are passed over, as the options test shows), so
    // three downs reach row 5.
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
    assertEquals(5, num("focusRow"));
    key(Emu.SELECT);
    assertTrue((Boolean) get(screen(), "menuOpen"), "yes/no dialog shown");
    shot("fe-reset-dialog");
    key(Emu.SELECT); // "no" is preselected
    assertEquals(3, savedGamesPlayed());
    assertEquals(3, state());
    // Opens the dialog again; choose moves to the row with value 64 and selects it, which clears
    // the figures.
    key(Emu.SELECT);
    choose(64);
    // Both Board's statistics and the stored record must read 0 after the reset.
    assertEquals(0, call(cls("Board"), "getStat", -3));
    assertEquals(0, call(cls("Board"), "getStat", 2));
    assertEquals(0, savedGamesPlayed(), "reset saved");
    assertEquals(3, state());
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void helpPagesForwardAndBackAndAboutNamesTheGame() throws Exception {
    StartTest.startToMainMenu();
    choose(18);
    assertEquals(4, state());
    assertTrue(pageText("content").startsWith("KEYS|"), pageText("content"));
    shot("fe-help-1");
    key(Emu.DOWN);
    int second = (Integer) get(get(screen(), "textPage"), "firstLine");
    assertTrue(second > 1, "paged forward");
    shot("fe-help-2");
    key(Emu.UP);
    assertEquals("1", pageText("firstLine"), "paged back");
    key(Emu.SOFT2);
    assertEquals(2, state());
    choose(19);
    assertEquals(5, state());
    assertEquals("Board Game|Version 1.0.0|vendor", pageText("content"));
    shot("fe-about");
    key(Emu.SOFT2);
    assertEquals(2, state());
    assertEquals("[]", Emu.errors.toString());
    // the same entry used twice, and a template that ends in plain text
    assertEquals("pizzuh pooh run pooh.", new MutableString("pizzuh \\1 run \\1.")
        .substitute(new MutableString[] {null, new MutableString("pooh")}).toString());
  }

  @Test
  void statisticsShowTheSavedFigures() throws Exception {
    StartTest.startToMainMenu();
    Object canvas = cls("MonopolyCanvas");
    set(canvas, "gamesPlayed", 7);
    set(canvas, "gamesWon", 4);
    // These are the live static arrays, so writing their entries changes what the page shows.
    int[] played = (int[]) get(canvas, "gamesAgainstLevel");
    int[] won = (int[]) get(canvas, "winsAgainstLevel");
    played[0] = 5;
    won[0] = 3;
    played[2] = 2;
    won[2] = 1;
    choose(20);
    assertEquals(6, state());
    // The level lines follow the arrays in the order easy, normal, hard: 3 of 5, 0 of 0, 1 of 2.
    // Computer players beaten is 3 + 0 + 1 = 4.
    assertEquals("Games played: 7|Games won: 4|Computer players beaten: 4|Wins against easy: 3 of 5"
        + "|Wins against normal: 0 of 0|Wins against hard: 1 of 2", pageText("content"));
    shot("fe-statistics");
    key(Emu.SOFT2);
    assertEquals(2, state());
  }

  @Test
  void newGameWithFourMixedPlayersReachesTheFirstTurn() throws Exception {
    toSetup();
    shot("fe-setup-players");
    // slot 3 None -> CPU (easy), slot 4 None -> Human; tokens stay 0..3
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.RIGHT);
    // Three more downs bring the focus round to row 0 (Start game), as focusRow confirms.
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
    assertEquals(0, num("focusRow"));
    // No dialog means the players are valid. summaryMode then goes 0 → 2 (start roll) and, on the
    // next select, 3 (confirm).
    assertEquals("", startAndReadDialog());
    assertEquals(2, num("summaryMode"), "start roll");
    shot("fe-setup-roll");
    // Read before confirming, while the roll page is shown; with the fixed seed it is seat index
    // 3.
    int first = rows()[14][1];
    key(Emu.SELECT);
    assertEquals(3, num("summaryMode"), "confirm page");
    key(Emu.SELECT);
    assertEquals(3, first, "start roll from the fresh dice seed: 5+5 for player 4");
    // With two humans, the 'your turn' prompt (state 22) comes before the turn menu (13), and
    // select closes it.
    assertTrue(Emu.waitFor(() -> state() == 22, 5000), "two humans: 'your turn' first, state " + state());
    key(Emu.SELECT);
    assertTrue(Emu.waitFor(() -> state() == 13, 5000), "turn menu, state " + state());
    shot("fe-first-turn");
    assertEquals(4, board("getPlayerCount"));
    assertEquals(first, board("getCurrentIndex"), "the start roll's winner begins");
    // -1 marks a human, otherwise the computer level: seat 1 keeps its default level 1, and seat 2
    // was set to easy (0).
    int[] levels = { -1, 1, 0, -1 };
    for (int i = 0; i < 4; i++) {
      Object p = player(i);
      assertEquals(levels[i] < 0, call(p, "isHuman"), "player " + i);
      if (levels[i] >= 0) assertEquals(levels[i], call(p, "getLevel"));
      assertEquals(i, call(p, "getToken"), "token");
      assertEquals(15000, call(p, "getCash"), "default starting cash");
      assertEquals(0, call(p, "getPosition"));
    }
    // The HUD label x centres must be positive and strictly increasing, one per player.
    int[] labels = (int[]) get(screen(), "labelCenters");
    assertTrue(labels[0] > 0 && labels[0] < labels[1] && labels[1] < labels[2] && labels[2] < labels[3],
        "four HUD labels " + Arrays.toString(labels));
    assertEquals(1, board("isRunning"));
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void rulesPageSetsTheBoardRulesAndBackDropsChanges() throws Exception {
    toSetup();
    // Up from row 0 reaches the Rules button, and select opens the rules page (summaryMode 1).
    keys(Emu.UP, Emu.SELECT); // Rules button
    assertEquals(1, num("summaryMode"));
    // Soft key 2 leaves without applying, so the raised starting cash must not reach Board.
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.SOFT2); // starting cash up, then back
    assertEquals(0, num("summaryMode"));
    assertEquals(15000, board("getStartingCash"), "back keeps the old rules");
    keys(Emu.UP, Emu.SELECT);
    keys(Emu.LEFT, Emu.LEFT, Emu.DOWN, Emu.LEFT); // no auction; houses per hotel 5 -> 4
    keys(Emu.DOWN, Emu.RIGHT); // jackpot from taxes
    assertEquals("Taxes", call(screen(), "valueOf", rows()[2]).toString());
    keys(Emu.RIGHT, Emu.RIGHT); // jackpot 5000
    keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT); // starting cash 5000*(3+1), Go salary 4000
    keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.LEFT); // double on GO, 2 properties, unlimited
    shot("fe-setup-rules");
    // OK writes the rules rows to Board, and each value is read back below.
    keys(Emu.DOWN, Emu.SELECT); // OK
    assertEquals(0, num("summaryMode"));
    assertEquals(0, board("getAuctionMode"));
    assertEquals(4, board("getHouseLimit"));
    assertEquals(5000, board("getJackpotSetting"));
    assertEquals(20000, board("getStartingCash"));
    assertEquals(4000, board("getPassGoAmount"));
    assertEquals(1, board("isDoubleSalary"));
    assertEquals(2, board("getInitialProperties"));
    assertEquals(0, board("isRulesEnabled"));
    keys(Emu.UP, Emu.SELECT);
    // Reopening reloads the rows from Board's rules rather than from defaults, so rows 3 and 4
    // both read 3.
    assertEquals(3, rows()[3][3], "rules page shows the board's rules again");
    assertEquals(3, rows()[4][3]);
  }

  @Test
  void setupErrorsShowTheirDialogAndThePageStays() throws Exception {
    // Three invalid setups are tried in turn: too few players, no human, shared tokens. Each must
    // show its notice and leave the players page open.
    toSetup();
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP); // slot 2 off
    // The dialog text is the header and rows joined by '|': title, message, OK.
    assertEquals("Notice|At least two players needed|OK", startAndReadDialog());
    shot("fe-setup-error");
    // Select closes the notice, and the page must stay on players (summaryMode 0) for the next
    // edits.
    key(Emu.SELECT);
    assertEquals(0, num("summaryMode"));
    // slot 1 CPU (easy), slot 2 CPU (easy)
    keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.UP, Emu.UP, Emu.UP);
    assertEquals("Notice|At least one human player needed|OK", startAndReadDialog());
    key(Emu.SELECT);
    assertEquals(0, num("summaryMode"));
    // slot 1 Human; slot 2 takes slot 1's token
    keys(Emu.DOWN, Emu.LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
    assertEquals("Notice|Players must pick different tokens|OK", startAndReadDialog());
    key(Emu.SELECT);
    assertEquals(0, num("summaryMode"));
    // slot 2 takes another token and is switched off; slot 3 Human with slot 1's token
    keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.LEFT);
    // These keys end on row 0, so startAndReadDialog selects Start game.
    keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
    assertEquals(0, num("focusRow"));
    assertEquals("Notice|Players must pick different tokens|OK", startAndReadDialog());
    key(Emu.SELECT);
    assertEquals(0, num("summaryMode"));
    // After every refusal, the screen is still in setup.
    assertEquals(7, state());
    assertEquals("[]", Emu.errors.toString());
  }
}
