package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Emu;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Issue 3: options, help and about, statistics, new-game setup up to the first turn. */
class FrontEndTest {
  @AfterEach
  void after() {
    Emu.stop();
  }

  static boolean flag(int i) { return ((boolean[]) Play.get(Play.cls("MonopolyCanvas"), "flags"))[i]; }

  static void shot(String name) throws Exception {
    Play.frames();
    Emu.saveScreenshot(name);
  }

  static int[][] rows() { return (int[][]) Play.get(Play.screen(), "rowData"); }

  static String text(String field) { return String.valueOf(Play.get(Play.get(Play.screen(), "textPage"), field)); }

  /** money (games played) as settings.dat holds it now. */
  static int savedGamesPlayed() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("settings.dat", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    in.skipBytes(8);
    return in.readInt();
  }

  static Object board(String method, Object... args) { return Play.call(Play.cls("Board"), method, args); }

  static void toSetup() throws Exception {
    StartTest.startToMainMenu();
    Play.choose(16);
    assertEquals(7, StartTest.state());
    assertEquals(0, Play.num("summaryMode"));
  }

  /** Presses select on row 0 (Start game) of the players page and returns the dialog's text, "" when none opened. */
  static String startAndReadDialog() {
    Play.key(Emu.SELECT);
    Object s = Play.screen();
    if (!(Boolean) Play.get(s, "dialogPending")) return "";
    Object menu = Play.get(s, "modalMenu");
    StringBuilder b = new StringBuilder(String.valueOf(Play.get(menu, "currentText")));
    Object[] items = (Object[]) Play.get(menu, "itemTexts");
    for (int i = 0; i < (Integer) Play.get(menu, "lastIndex"); i++) b.append('|').append(items[i]);
    return b.toString();
  }

  @Test
  void optionsApplyAtOnceAndSurviveARestart() throws Exception {
    StartTest.startToMainMenu();
    Play.choose(17);
    assertEquals(3, StartTest.state());
    Play.key(Emu.RIGHT); // row 0 sound: on -> off
    assertFalse(flag(0));
    assertFalse((Boolean) Play.get(Play.cls("MediaManager"), "soundEnabled"), "sound off at once");
    Play.keys(Emu.DOWN, Emu.RIGHT); // row 3 game speed: fast -> slow
    assertEquals(3, Play.num("focusRow"));
    Play.keys(Emu.DOWN, Emu.LEFT); // row 4 wait for computer moves: on -> off
    assertEquals(1600, Play.call(Play.screen(), "pause"), "slow speed");
    shot("fe-options");
    Play.key(Emu.SOFT2);
    assertEquals(2, StartTest.state());

    Emu.restart(StartTest.MIDLET);
    assertTrue(Emu.waitFor(() -> StartTest.state() == 2, 20000));
    assertFalse(flag(0) || flag(5) || flag(6) || flag(7), "flags read back from settings.dat");
    Play.choose(17);
    assertEquals(0, rows()[0][3] + rows()[3][3] + rows()[4][3], "rows show the saved values");
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void resetStatisticsAsksNoKeepsYesClearsAndSaves() throws Exception {
    StartTest.startToMainMenu();
    Object canvas = Play.cls("MonopolyCanvas");
    Play.set(canvas, "money", 3);
    ((int[]) Play.get(canvas, "playerScores"))[1] = 3;
    Play.call(canvas, "saveSettings");
    Play.choose(17);
    Play.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
    assertEquals(5, Play.num("focusRow"));
    Play.key(Emu.SELECT);
    assertTrue((Boolean) Play.get(Play.screen(), "menuOpen"), "yes/no dialog shown");
    shot("fe-reset-dialog");
    Play.key(Emu.SELECT); // "no" is preselected
    assertEquals(3, savedGamesPlayed());
    assertEquals(3, StartTest.state());
    Play.key(Emu.SELECT);
    Play.choose(64);
    assertEquals(0, Play.call(Play.cls("Board"), "getStat", -3));
    assertEquals(0, Play.call(Play.cls("Board"), "getStat", 2));
    assertEquals(0, savedGamesPlayed(), "reset saved");
    assertEquals(3, StartTest.state());
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void helpPagesForwardAndBackAndAboutNamesTheGame() throws Exception {
    StartTest.startToMainMenu();
    Play.choose(18);
    assertEquals(4, StartTest.state());
    assertTrue(text("host").startsWith("KEYS|"), text("host"));
    shot("fe-help-1");
    Play.key(Emu.DOWN);
    int second = (Integer) Play.get(Play.get(Play.screen(), "textPage"), "selected");
    assertTrue(second > 1, "paged forward");
    shot("fe-help-2");
    Play.key(Emu.UP);
    assertEquals("1", text("selected"), "paged back");
    Play.key(Emu.SOFT2);
    assertEquals(2, StartTest.state());
    Play.choose(19);
    assertEquals(5, StartTest.state());
    assertEquals("Board Game|Version 1.0.0|vendor", text("host"));
    shot("fe-about");
    Play.key(Emu.SOFT2);
    assertEquals(2, StartTest.state());
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void statisticsShowTheSavedFigures() throws Exception {
    StartTest.startToMainMenu();
    Object canvas = Play.cls("MonopolyCanvas");
    Play.set(canvas, "money", 7);
    Play.set(canvas, "turn", 4);
    int[] played = (int[]) Play.get(canvas, "playerScores");
    int[] won = (int[]) Play.get(canvas, "playerCounts");
    played[0] = 5;
    won[0] = 3;
    played[2] = 2;
    won[2] = 1;
    Play.choose(20);
    assertEquals(6, StartTest.state());
    assertEquals("Games played: 7|Games won: 4|Computer players beaten: 4|Wins against easy: 3 of 5"
        + "|Wins against normal: 0 of 0|Wins against hard: 1 of 2", text("host"));
    shot("fe-statistics");
    Play.key(Emu.SOFT2);
    assertEquals(2, StartTest.state());
  }

  @Test
  void newGameWithFourMixedPlayersReachesTheFirstTurn() throws Exception {
    toSetup();
    shot("fe-setup-players");
    // slot 3 None -> CPU (easy), slot 4 None -> Human; tokens stay 0..3
    Play.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.RIGHT);
    Play.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
    assertEquals(0, Play.num("focusRow"));
    assertEquals("", startAndReadDialog());
    assertEquals(2, Play.num("summaryMode"), "start roll");
    shot("fe-setup-roll");
    int first = rows()[14][1];
    Play.key(Emu.SELECT);
    assertEquals(3, Play.num("summaryMode"), "confirm page");
    Play.key(Emu.SELECT);
    assertEquals(3, first, "start roll from the fresh dice seed: 5+5 for player 4");
    assertTrue(Emu.waitFor(() -> StartTest.state() == 22, 5000), "two humans: 'your turn' first, state " + StartTest.state());
    Play.key(Emu.SELECT);
    assertTrue(Emu.waitFor(() -> StartTest.state() == 13, 5000), "turn menu, state " + StartTest.state());
    shot("fe-first-turn");
    assertEquals(4, board("getPlayerCount"));
    assertEquals(first, board("getCurrentIndex"), "the start roll's winner begins");
    int[] levels = { -1, 1, 0, -1 };
    for (int i = 0; i < 4; i++) {
      Object p = board("getPlayer", i);
      assertEquals(levels[i] < 0, Play.call(p, "isHuman"), "player " + i);
      if (levels[i] >= 0) assertEquals(levels[i], Play.call(p, "getLevel"));
      assertEquals(i, Play.call(p, "getValue"), "token");
      assertEquals(15000, Play.call(p, "getCash"), "default starting cash");
      assertEquals(0, Play.call(p, "getPosition"));
    }
    int[] labels = (int[]) Play.get(Play.screen(), "labelCenters");
    assertTrue(labels[0] > 0 && labels[0] < labels[1] && labels[1] < labels[2] && labels[2] < labels[3],
        "four HUD labels " + Arrays.toString(labels));
    assertTrue((Boolean) board("isRunning"));
    assertEquals("[]", Emu.errors.toString());
  }

  @Test
  void rulesPageSetsTheBoardRulesAndBackDropsChanges() throws Exception {
    toSetup();
    Play.keys(Emu.UP, Emu.SELECT); // Rules button
    assertEquals(1, Play.num("summaryMode"));
    Play.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.SOFT2); // starting cash up, then back
    assertEquals(0, Play.num("summaryMode"));
    assertEquals(15000, board("getStartingCash"), "back keeps the old rules");
    Play.keys(Emu.UP, Emu.SELECT);
    Play.keys(Emu.LEFT, Emu.LEFT, Emu.DOWN, Emu.LEFT); // no auction; houses per hotel 5 -> 4
    Play.keys(Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT); // jackpot 5000
    Play.keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT); // starting cash 5000*(3+1), Go salary 4000
    Play.keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.LEFT); // double on GO, 2 properties, unlimited
    shot("fe-setup-rules");
    Play.keys(Emu.DOWN, Emu.SELECT); // OK
    assertEquals(0, Play.num("summaryMode"));
    assertEquals(0, board("getAiLevel"));
    assertEquals(4, board("getHouseLimit"));
    assertEquals(5000, board("getJackpotSetting"));
    assertEquals(20000, board("getStartingCash"));
    assertEquals(4000, board("getPassGoAmount"));
    assertEquals(true, board("isDoubleSalary"));
    assertEquals(2, board("getInitialProperties"));
    assertEquals(false, board("isRulesEnabled"));
    Play.keys(Emu.UP, Emu.SELECT);
    assertEquals(3, rows()[3][3], "rules page shows the board's rules again");
    assertEquals(3, rows()[4][3]);
  }

  @Test
  void setupErrorsShowTheirDialogAndThePageStays() throws Exception {
    toSetup();
    Play.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP); // slot 2 off
    assertEquals("Notice|At least two players needed|OK", startAndReadDialog());
    shot("fe-setup-error");
    Play.key(Emu.SELECT);
    assertEquals(0, Play.num("summaryMode"));
    // slot 1 CPU (easy), slot 2 CPU (easy)
    Play.keys(Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.UP, Emu.UP, Emu.UP);
    assertEquals("Notice|At least one human player needed|OK", startAndReadDialog());
    Play.key(Emu.SELECT);
    assertEquals(0, Play.num("summaryMode"));
    // slot 1 Human; slot 2 takes slot 1's token
    Play.keys(Emu.DOWN, Emu.LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
    assertEquals("Notice|Players must pick different tokens|OK", startAndReadDialog());
    Play.key(Emu.SELECT);
    assertEquals(0, Play.num("summaryMode"));
    assertEquals(7, StartTest.state());
    assertEquals("[]", Emu.errors.toString());
  }
}
