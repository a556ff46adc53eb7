package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/**
 * A first launch (no save yet) of the demo build: loader, logo, notice, loader, first-run text,
 * sound prompt, main menu; then a suspension in the menus, and the Buy link, which quits. The
 * tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
  static final String BUY_URL = "http://buy.example/derby";

  @BeforeClass
  public static void boot() throws Exception {
    FakeAudio.enabled = true;
    // Screen.getAppProperty falls back to the system properties.
    System.setProperty("Game-Buy-URL", BUY_URL);
    // Set the property before start(), so the buy link is in place from launch; test c quits
    // through it.
    start();
  }

  /** The 32-bit colour of one pixel of the view as the game draws it now. */
  static int pixel(int x, int y) {
    Image image = Image.createImage(240, 320);
    view.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /**
   * Music slot 0 maps through slotMap to an index in players.
   */
  static Object musicClip() throws Exception {
    short[] slotMap = (short[]) field(MediaManager.class, "slotMap");
    return FakeAudio.clip(((Object[]) field(MediaManager.class, "players"))[slotMap[0]]);
  }

  @Test
  public void a_firstLaunchShowsLogoNoticeFirstRunTextAndSoundPrompt() throws Exception {
    Vector scenes = new Vector();
    long end = System.currentTimeMillis() + 20000;
    Object scene;
    // Polls every 2 ms so short scenes are not missed. Only a change of scene is recorded, so the
    // loader that shows twice counts twice, and the total is 5.
    do {
      scene = currentScene();
      if (scene != null && (scenes.isEmpty() || scenes.lastElement() != scene)) {
        scenes.addElement(scene);
      }
      Thread.sleep(2);
    } while (!(scene == Game.menuScreen && menuState() == 33) && System.currentTimeMillis() < end);
    assertEquals("first-run text (no save yet)", 33, menuState());
    assertFalse(Progress.saveExists);
    assertEquals("loader, logo, notice, loader, menu: " + scenes, 5, scenes.size());
    assertEquals(Integer.valueOf(0), field(scenes.elementAt(0), "mode"));
    Notice logo = (Notice) scenes.elementAt(1);
    assertTrue("the logo animation", field(logo, "animation") != null);
    assertEquals("the logo jingle", Integer.valueOf(3), field(logo, "musicId"));
    assertEquals("the notice icon", Integer.valueOf(534), field(scenes.elementAt(2), "iconId"));
    assertEquals(Integer.valueOf(1), field(scenes.elementAt(3), "mode"));

    waitForState(33);
    press(SELECT);
    waitForState(23);
    // Row 0 of the prompt turns music and effects on.
    press(SELECT);
    waitForState(1);
    assertTrue(Game.audio.musicEnabled);
    assertTrue(Game.audio.effectsEnabled);
    FakeAudio.Handler music = (FakeAudio.Handler) musicClip();
    assertTrue("menu music 0 plays", music != null && music.running);
    // A loop count of -1 is endless.
    assertEquals("and loops", -1, music.loopCount);
    // The demo's main menu: Buy and Demo info instead of Play, then Options, Help, About.
    MenuList rows = (MenuList) field(Game.menuScreen, "screenPanel");
    int[] tags = new int[5];
    for (int i = 0; i < tags.length; i++) {
      tags[i] = rows.getCell(i).tag;
    }
    // The order is rows 0 to 4. Test c relies on row 0 being Buy (-12).
    assertArrayEquals(new int[] {-12, 26, 5, 3, 9}, tags);
  }

  @Test
  public void b_suspendInTheMenusShowsTheOverlayUntilAKeyRelease() throws Exception {
    // Read before suspending, and compared again after the resume.
    int background = pixel(2, 2);
    final Display display = Display.getDisplay(Framework.midlet);
    // Another screen takes the display (a call, say): hideNotify.
    display.setCurrent(new Form("call"));
    waitFor("suspension", 5000, new Callable() {
      public Object call() {
        return Boolean.valueOf(Screen.suspended);
      }
    });
    assertEquals("overlay colour", 0x40007F, pixel(2, 2));
    press(DOWN);
    // Index 0 shows that DOWN was dropped.
    assertEquals("keys are ignored while suspended", Integer.valueOf(0), field(Game.menuScreen, "selectedIndex"));
    display.setCurrent(view);
    waitFor("showNotify", 5000, new Callable() {
      public Object call() throws Exception {
        return field(Game.game, "resumeQueued");
      }
    });
    // resumeQueued is set, but the overlay stays until a key is released.
    assertTrue("showNotify alone keeps the overlay", Screen.suspended);
    view.keyReleased(SELECT);
    // The resume drops the keys queued before it, on the next frame.
    waitFor("resume on a key release", 5000, new Callable() {
      public Object call() throws Exception {
        return Boolean.valueOf(!Screen.suspended && field(Game.game, "resetRequested").equals(Boolean.FALSE));
      }
    });
    assertEquals(1, menuState());
    assertEquals(background, pixel(2, 2));
    assertTrue("the music goes on", ((FakeAudio.Handler) musicClip()).running);
  }

  @Test
  public void c_buyOpensTheBuyUrlAndQuits() throws Exception {
    // Row 0 of the demo's main menu.
    press(SELECT);
    waitForQuit(BUY_URL);
  }
}
