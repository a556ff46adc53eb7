package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import portinglib.Framework;

/**
 * The career is kept across runs: what the game saves in the record store "progress" is read
 * back at the next start, which then skips the first-run text.
 */
public class CareerTest {
  @Test
  public void theNextStartGoesOnWithTheSavedCareer() throws Exception {
    fullGame();
    // The first run shows the first-run text (startToMainMenu answers it); nothing is saved yet.
    startToMainMenu();
    // The first run leaves no record in the store.
    assertNull(record("progress"));

    // This run's career (money left, a bought part), saved as the paint shop saves it when the
    // car is painted in the third colour.
    Progress.money = 4321;
    Progress.ownedFlags[4] = 1;
    openChampionship();
    waitForState(10);
    selectRow(11);
    waitForState(11);
    press(RIGHT);
    // Colour index 2 is the third colour.
    waitFor("the paint", 5000, () -> MenuScreen.bodyColor == 2);

    // Quit through the menu: MicroEmulator goes on to its launcher.
    press(SELECT);
    waitForState(10);
    backToMainMenu();
    press(BACK);
    waitForState(6);
    selectRow(-2);
    // Quitting hands the current MIDlet back to MicroEmulator, so this waits for it to change.
    waitFor("the game to quit", 10000, () -> MIDletBridge.getCurrentMIDlet() != Framework.midlet);

    // The next start. Here the JVM, and with it MicroEmulator's memory record stores, lives on,
    // so end the old loop and clear the flag its hidden view left set (a new VM starts without
    // it), then let MicroEmulator start a new GameMIDlet.
    view.stop();
    Screen.suspended = false;
    Framework.midlet = null;
    ((Common) field(Common.class, "instance")).initMIDlet(true);
    waitFor("MIDlet started again", 10000, () -> Framework.midlet != null && field(Framework.midlet, "view") != null);
    view = (GameView) field(Framework.midlet, "view");
    // Waits for either first state, so a wrong one fails the assert below with its message rather
    // than timing out.
    waitFor("the first menu", 15000, () -> currentScene() == Game.menuScreen && (menuState() == 23 || menuState() == 33));
    assertEquals("the sound prompt, no first-run text", 23, menuState());
    assertEquals(4321, Progress.money);
    assertEquals(1, Progress.ownedFlags[4]);
    assertEquals(2, MenuScreen.bodyColor);
    // paletteRanges[0] holds the start and length of palette range 0. The player palette must
    // match colour scheme 2 there.
    int from = Game.paletteRanges[0][0];
    int to = from + Game.paletteRanges[0][1];
    assertTrue("the paint applied", Arrays.equals(Arrays.copyOfRange(Game.colorSchemes[2], from, to), Arrays.copyOfRange(Game.playerPalette, from, to)));
    press(DOWN);
    press(SELECT);
    waitForState(1);
  }
}
