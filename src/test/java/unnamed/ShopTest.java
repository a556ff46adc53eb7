package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The championship's level screen between races: the shop, the paint shop and the repair.
 */
public class ShopTest {
  @BeforeClass
  public static void boot() throws Exception {
    // Must come before startToMainMenu, since the flags apply when the main menu is built.
    fullGame();
    startToMainMenu();
  }

  @After
  public void toMainMenu() throws Exception {
    // The methods run in no fixed order, so each must end on the main menu.
    backToMainMenu();
  }

  @Test
  public void theShopSellsWhatTheMoneyPaysForOnce() throws Exception {
    // Starts from no money, so the first purchase is too expensive.
    Progress.reset();
    openChampionship();
    waitForState(10);
    selectRow(14);
    waitForState(14);
    // The item under the cursor when the shop opens.
    int item = Tables.slotGroups[0][0];
    int price = Tables.unitCosts[item];
    press(SELECT);
    waitForState(18);
    assertEquals("too expensive", 0, Progress.money);
    press(BACK);
    waitForState(14);
    // The shop's money cheat, open while Game.cheatMode is set (as the About screen's code
    // 3-3-7-7-9-9-9 sets it).
    Game.cheatMode = true;
    press('0');
    // The cheat adds 1000 to the 0 left by the reset.
    waitFor("the money", 5000, () -> Progress.money == 1000);
    Game.cheatMode = false;
    // Snapshot taken after the cheat, so the comparison below shows the purchase itself was saved.
    byte[] saved = record("progress");
    press(SELECT);
    // State 17 asks to confirm; SELECT buys.
    waitForState(17);
    press(SELECT);
    waitForState(14);
    assertEquals(1, Progress.ownedFlags[item]);
    assertEquals(1000 - price, Progress.money);
    assertFalse("saved", Arrays.equals(saved, record("progress")));
    press(SELECT);
    // A second SELECT on the owned item shows state 15 and charges nothing.
    waitForState(15);
    assertEquals("already owned", 1000 - price, Progress.money);
  }

  @Test
  public void paintRecoloursTheCar() throws Exception {
    openChampionship();
    waitForState(10);
    selectRow(11);
    waitForState(11);
    assertEquals(1, MenuScreen.bodyColor);
    assertEquals("the default paint", MenuScreen.colorPairs[1][0], paint());
    byte[] saved = record("progress");
    press(RIGHT);
    // Also waits for repaintRequested to clear, so the preview is rebuilt before paint() reads it.
    waitFor("the paint applied", 5000, () -> MenuScreen.bodyColor == 2 && !MenuScreen.repaintRequested);
    assertFalse("saved", Arrays.equals(saved, record("progress")));
    // The preview is rebuilt in the new paint, whose main colour is palette entry 0.
    assertEquals(MenuScreen.colorPairs[2][0], paint());
    press(SELECT);
    waitForState(10);
  }

  @Test
  public void aRepairNeedsCredits() throws Exception {
    // A saved career with a damaged front (5 credits a step) and 7 credits left.
    Progress.reset();
    // Two damage steps at 5 credits each, with 7 credits: one repair leaves 2 credits and damage
    // 1; the second needs 5.
    Progress.partDamage[0] = 2;
    Progress.credits = 7;
    openChampionship();
    waitForState(10);
    selectRow(19);
    waitForState(19);
    byte[] saved = record("progress");
    press(FIRE);
    waitFor("the repair", 5000, () -> Progress.credits == 2);
    assertEquals(1, Progress.partDamage[0]);
    assertFalse("saved", Arrays.equals(saved, record("progress")));
    press(FIRE);
    // No waitFor needed: press() returns only once the game has taken the key.
    assertEquals("too few credits", 2, Progress.credits);
    assertEquals(1, Progress.partDamage[0]);
  }

  /**
   * The colour of palette entry 0 (the top-left pixel) in the player's paint: the palette-0
   * variants of the car frames 1..32 in Canvas's image cache, as the paint preview builds them.
   * Fails unless they all have the same one.
   */
  private static int paint() throws Exception {
    final int[] colour = {-1};
    waitFor("a car frame in the player's paint", 10000, () -> {
      Hashtable images = (Hashtable) field(Canvas.class, "images");
      colour[0] = -1;
      for (int id = 1; id <= 32; id++) {
        Hashtable variants = (Hashtable) images.get(new Integer(id));
        Image image = variants == null ? null : (Image) variants.get(new Integer(0));
        if (image != null) {
          // The masked colour is never -1, so -1 can safely mean none found.
          if (colour[0] != -1 && colour[0] != pixel(image)) {
            throw new AssertionError("car frames in two paints");
          }
          colour[0] = pixel(image);
        }
      }
      return colour[0] != -1;
    });
    return colour[0];
  }

  /** The colour of the top-left pixel (palette entry 0 in the car frames). */
  private static int pixel(Image image) {
    int[] argb = new int[1];
    image.getRGB(argb, 0, 1, 0, 0, 1, 1);
    // The mask drops the alpha byte.
    return argb[0] & 0xFFFFFF;
  }
}
