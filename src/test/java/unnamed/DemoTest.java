package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/**
 * The demo build's limits in the menus (demo info, one arena, the held cursor), its race time
 * limit and the upsell page it opens, a suspension in the race, and the more-games link (set by
 * Game-More-URL), which quits. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
  static final String MORE_URL = "http://more.example/games";

  @BeforeClass
  public static void boot() throws Exception {
    // Set before the game starts, so the main menu already offers More games.
    System.setProperty("Game-More-URL", MORE_URL);
    startToMainMenu();
  }

  static int selected() throws Exception {
    return ((Integer) field(Game.menuScreen, "selectedIndex")).intValue();
  }

  /** The tag of a row of the menu. */
  static int rows(int i) throws Exception {
    return ((MenuList) field(Game.menuScreen, "screenPanel")).getCell(i).tag;
  }

  static void waitForRace(String what, final int state, final int page) throws Exception {
    waitFor(what, 30000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(currentScene() == Game.race && Race.state() == state && (page < 0 || Race.pausePage() == page));
      }
    });
    Thread.sleep(300);
  }

  @Test
  public void a_demoInfoLeadsToOneArenaOnly() throws Exception {
    MenuList rows = (MenuList) field(Game.menuScreen, "screenPanel");
    int[] tags = new int[6];
    for (int i = 0; i < tags.length; i++) {
      tags[i] = rows.getCell(i).tag;
    }
    assertArrayEquals("Buy, Demo info, More games, Options, Help, About", new int[] {-12, 26, -1, 5, 3, 9}, tags);
    // DOWN from Buy reaches Demo info. Its screen (state 26) closes onto state 2.
    press(DOWN);
    press(SELECT);
    waitForState(26);
    press(SELECT);
    waitForState(2);
    // Quick race (row 1) and the championship (row 2) are skipped.
    press(DOWN);
    // From row 0, DOWN lands on 3. From 3 it wraps to 0, and UP wraps back to 3.
    assertEquals(3, selected());
    press(DOWN);
    assertEquals(0, selected());
    press(UP);
    assertEquals(3, selected());
    press(DOWN);
    press(SELECT);
    waitForState(20);
    // With one arena, RIGHT leaves the selection on 0.
    press(RIGHT);
    assertEquals("one arena", 0, selected());
    press(SELECT);
    waitForState(10);
    assertEquals("arena track 0", 0, Game.menuScreen.trackId);
    assertEquals("5 cars", 5, Game.menuScreen.carCount);
    int start = selected();
    assertEquals(-3, rows(start));
    // On the start screen the demo holds the cursor on the Start race row (tag -3).
    press(DOWN);
    assertEquals("the cursor stays on Start", start, selected());
  }

  @Test
  public void b_raceTimeLimitOpensTheUpsellPage() throws Exception {
    // The demo's 120 s, shortened (for the rest of this game).
    Framework.b_4 = 3;
    press(SELECT);
    waitForRace("the race", Input.STATE_RUNNING, -1);
    // Another screen takes the display: the race pauses in its menu, not behind the overlay.
    Display display = Display.getDisplay(Framework.midlet);
    display.setCurrent(new Form("call"));
    waitForRace("the pause menu", Input.STATE_MENU, 0);
    assertFalse(Screen.suspended);
    // The game view gets the display back before any key is sent to it.
    display.setCurrent(view);
    // The race clock stands while paused.
    Thread.sleep(3500);
    assertEquals(0, Race.pausePage());
    assertFalse(Framework.g);
    press(BACK);
    waitForRace("the race again", Input.STATE_RUNNING, -1);
    waitForRace("the upsell page", Input.STATE_MENU, 6);
    assertTrue(Framework.g);
    // The clock stands at the 3 s limit, not past it.
    assertEquals("the clock shows the limit", "0:03:0", Game.race.timeBuffer.toString());
    // Without a link, select does nothing there; back leaves the race.
    press(SELECT);
    assertEquals(6, Race.pausePage());
    assertTrue(currentScene() == Game.race);
    press(BACK);
    waitForState(1);
    assertFalse(Framework.g);
    assertFalse(Framework.h);
  }

  @Test
  public void c_moreGamesOpensTheUrlAndQuits() throws Exception {
    // Walks down to the row tagged -1, More games.
    while (rows(selected()) != -1) {
      press(DOWN);
    }
    press(SELECT);
    waitForQuit(MORE_URL);
  }
}
