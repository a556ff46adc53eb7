package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The championship: a race from the level screen to the results, the points, prizes and damage
 * kept in the career, the roll-over to the next level, the standings and the end.
 */
public class ChampionshipTest {
  @BeforeClass
  public static void boot() throws Exception {
    fullGame();
    startToMainMenu();
  }

  /** Each test leaves the championship screens for the main menu. */
  @After
  public void toMainMenu() throws Exception {
    backToMainMenu();
  }

  /** Selects Start race on the level screen and waits for the countdown. */
  private static void startRace() throws Exception {
    // The Start race row is the one tagged -3.
    selectRow(-3);
    waitFor("the countdown", 20000, () -> currentScene() == Game.race && Race.state() == Input.STATE_COUNTDOWN);
  }

  /**
   * Once the race runs, wrecks every opponent with the in-race cheat 1-2-3 (open while
   * Game.cheatMode is set, as the About screen's code 3-3-7-7-9-9-9 sets it), waits the 5 s after the
   * end and presses 5 to go on to the results.
   */
  private static void winAndContinue() throws Exception {
    waitFor("the race", 15000, () -> Race.state() == Input.STATE_RUNNING);
    Game.cheatMode = true;
    press('1');
    press('2');
    press('3');
    waitFor("the race end", 5000, () -> Game.race.raceOver);
    assertTrue("won", Game.race.playerWon);
    // 5 is pressed only once finishTimer has run past 5000 ms, the 5 s after the end.
    waitFor("the continue prompt", 10000, () -> ((Timer) field(Game.race, "finishTimer")).elapsed() > 5000);
    press('5');
    waitForState(21);
  }

  @Test
  public void aRaceScoresPaysKeepsTheDamageAndLeadsToTheNextRace() throws Exception {
    Progress.reset();
    // A copy of the stored career before the race. It must differ afterwards, which shows the
    // results were saved.
    byte[] saved = record("progress");
    openChampionship();
    waitForState(10);
    assertEquals(Input.levelTracks[0], Game.menuScreen.trackId);
    startRace();
    assertEquals("a championship race", 1, Game.race.gameMode);
    assertEquals(Input.levelCarCounts[0], Game.race.carCount);
    // A crash into the front: its cell at half the cap is damage level 2.
    Vehicle player = Game.race.cars[0];
    player.energy[0] = ((int[]) field(player, "energyMax"))[0] / 2;
    winAndContinue();

    assertEquals(0, Progress.currentLevel);
    assertEquals(1, Progress.stage);
    assertEquals("first prize", 500, Progress.money);
    // Points are kept per level in rows of 8 cars at index level * 8 + car, with row 7 the running
    // total. Car 3 scores at index 3 for level 0 and at 59 overall. After a reset, both hold only
    // this race's points.
    for (int place = 0; place < Game.race.carCount; place++) {
      int car = Game.race.carsByPosition[place];
      assertEquals("level points of car " + car, Tables.racePoints[place], Progress.points[car]);
      assertEquals("total points of car " + car, Tables.racePoints[place], Progress.points[7 * 8 + car]);
    }
    for (int part = 0; part < 8; part++) {
      assertEquals("damage of part " + part, player.getEnergyLevel(part), Progress.partDamage[part]);
    }
    assertEquals(2, Progress.partDamage[0]);
    assertFalse("saved", Arrays.equals(saved, record("progress")));

    // The results list the places with their points and prizes, under the first prize's box;
    // select closes the box, then shows the standings.
    Widget first = listRow(0);
    assertEquals("1. " + StringTable.getString(68), field(first, "text"));
    assertEquals(Tables.racePoints[0] + " " + StringTable.getString(156) + "/" + Tables.prizeLabels[0], field(first, "secondaryText"));
    assertEquals(Tables.prizeLabels[0], field(Game.menuScreen, "prizeText"));
    // The first select closes the prize box, the second shows the standings and the third returns
    // to the level screen (state 10).
    press(SELECT);
    waitFor("the box closed", 5000, () -> field(Game.menuScreen, "prizeText") == null);
    press(SELECT);
    waitFor("the standings", 5000, () -> field(Game.menuScreen, "standingsMode") == Boolean.TRUE);
    press(SELECT);
    waitForState(10);
  }

  @Test
  public void theLastRaceOfALevelStartsTheNextLevel() throws Exception {
    // A saved career before the fourth and last race of level 5 (a circuit race of 7 cars), with
    // a damaged front and credits spent on repairs.
    Progress.reset();
    // Stages count from 0, so stage 3 is the fourth race.
    Progress.currentLevel = 5;
    Progress.stage = 3;
    Progress.credits = 30;
    Progress.partDamage[0] = 2;
    openChampionship();
    waitForState(10);
    startRace();
    assertEquals("a circuit race", 1, Game.race.playMode);
    assertEquals("the damage carried in", 2, Game.race.cars[0].getEnergyLevel(0));
    winAndContinue();

    assertEquals(6, Progress.currentLevel);
    assertEquals(0, Progress.stage);
    assertEquals(120, Progress.credits);
    assertTrue("repaired", Arrays.equals(new int[8], Progress.partDamage));
    // The last race of levels 4 to 6 pays the bigger points.
    for (int place = 0; place < Game.race.carCount; place++) {
      int car = Game.race.carsByPosition[place];
      // Level 5 scores at 40 + car and the total at 56 + car. After a reset, both equal this
      // race's long points.
      assertEquals("level points of car " + car, Tables.longRacePoints[place], Progress.points[5 * 8 + car]);
      assertEquals("total points of car " + car, Tables.longRacePoints[place], Progress.points[7 * 8 + car]);
    }

    // The first select closes the prize box and the second opens the standings.
    press(SELECT);
    press(SELECT);
    waitFor("the standings", 5000, () -> field(Game.menuScreen, "standingsMode") == Boolean.TRUE);
    // The standings still show level 5, although the career has moved on to 6.
    assertEquals("the standings of the level just ended", 5, ((Integer) field(Game.menuScreen, "standingsLevel")).intValue());
    press(SELECT);
    waitForState(10);
    assertEquals(Input.levelTracks[6], Game.menuScreen.trackId);
    assertEquals("a derby", 0, Game.menuScreen.trackType);
    assertEquals(Input.levelCarCounts[6], Game.menuScreen.carCount);
  }

  @Test
  public void theStandingsListALevelBestFirst() throws Exception {
    Progress.reset();
    Progress.stage = 1;
    // Points of cars 0 to 4 in level 0. Best first they are 9, 7, 3, 1, 0, which gives the order
    // 4, 1, 3, 0, 2 below.
    int[] points = {1, 7, 0, 3, 9};
    System.arraycopy(points, 0, Progress.points, 0, points.length);
    selectRow(2);
    waitForState(2);
    selectRow(22);
    waitForState(21);
    int[] order = {4, 1, 3, 0, 2};
    for (int row = 0; row < order.length; row++) {
      Widget cell = listRow(row);
      // String 68 + car is the name shown for that car.
      assertEquals((row + 1) + ". " + StringTable.getString(68 + order[row]), field(cell, "text"));
      assertEquals(points[order[row]] + " " + StringTable.getString(156), field(cell, "secondaryText"));
    }
    // The next level has no results yet.
    press(RIGHT);
    // Row 0 of the next level shows string 212 in place of a ranked car.
    waitFor("the next level", 5000, () -> StringTable.getString(212).equals(field(listRow(0), "text")));
    press(BACK);
    waitForState(2);
  }

  @Test
  public void aFinishedChampionshipShowsTheEndText() throws Exception {
    Progress.reset();
    // Level 7 is one past level 6, the last level these tests play. The championship therefore
    // opens the end text (state 31), not the level screen.
    Progress.currentLevel = 7;
    openChampionship();
    waitForState(31);
    press(SELECT);
    waitForState(2);
  }

  /** A row of the results or standings list, under its blank head row. */
  private static Widget listRow(int row) throws Exception {
    MenuList list = (MenuList) field(field(Game.menuScreen, "textPanel"), "list");
    // Cell 0 is the blank head row, hence the + 1.
    return list.getCell(row + 1);
  }
}
