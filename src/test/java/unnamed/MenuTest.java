/*
 * Drives the menus of one headless game from boot to exit, pressing keys through the Emulator
 * helpers and checking the game's statics, the silent mixer's clips and the saved progress record.
 * Every test shares the same game and progress, so name order matters: g_ relies on the cheat mode
 * that f_ leaves on, and z_ quits the MIDlet, so it must run last. Each test except the last
 * starts at the main menu (state 1) and returns to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/**
 * The menus, with Game-Cheats=true: options, reset progress, help, about, the menu cheats, and
 * exit. The tests run in name order on one game, each from the main menu and back to it; the last
 * one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @BeforeClass
  public static void boot() throws Exception {
    // MicroEmulator creates the WAV players when the game starts, and FakeAudio offers its mixer
    // only while enabled, so both settings come before startToMainMenu.
    FakeAudio.enabled = true;
    System.setProperty("Game-Cheats", "true");
    startToMainMenu();
  }

  static FakeAudio.Handler clip(int sound) throws Exception {
    // A sound number maps through slotMap to a player index; the result is null when that player
    // or its clip does not exist yet.
    short[] slotMap = (short[]) field(MediaManager.class, "slotMap");
    return FakeAudio.clip(((Object[]) field(MediaManager.class, "players"))[slotMap[sound]]);
  }

  static void keys(String digits) throws Exception {
    for (int i = 0; i < digits.length(); i++) {
      // The char widens to its character code, so '3' sends 51, the MIDP key code of the 3 key.
      press(digits.charAt(i));
    }
  }

  @Test
  public void b_optionsTurnMusicAndSoundOnAndOff() throws Exception {
    selectRow(5);
    waitForState(5);
    // Row 0 music, row 1 effects: right turns on, left off.
    press(RIGHT);
    assertTrue(Game.audio.musicEnabled);
    assertTrue("menu music 0 plays", clip(0).running);
    press(LEFT);
    assertFalse(Game.audio.musicEnabled);
    assertFalse("and stops", clip(0).running);
    press(DOWN);
    press(RIGHT);
    assertTrue(Game.audio.effectsEnabled);
    assertTrue("the sample effect 3 plays", clip(3).running);
    // With music on again, effect 1 waits for it. Effect 4, played meanwhile, stops the music,
    // and 1 waits on behind 4 until 4 stops.
    press(UP);
    press(RIGHT);
    assertTrue(clip(0).running);
    Game.audio.playEffect(1);
    Game.audio.playEffect(4);
    assertTrue(clip(4).running);
    // Effect 1 may have no player yet, so a null clip also counts as not playing.
    assertFalse("effect 1 still waits", clip(1) != null && clip(1).running);
    Game.audio.stopEffect(4);
    assertTrue("then plays", clip(1).running);
    press(LEFT);
    press(DOWN);
    press(LEFT);
    assertFalse(Game.audio.effectsEnabled);
    assertFalse("and stops", clip(3).running);
    press(BACK);
    waitForState(1);
  }

  @Test
  public void c_resetProgressAsksThenClearsAndSaves() throws Exception {
    Progress.currentLevel = 2;
    Progress.stage = 1;
    Progress.money = 999;
    Progress.credits = 55;
    Progress.points[9] = 7;
    Progress.ownedFlags[4] = 1;
    MenuScreen.bodyColor = 3;
    selectRow(5);
    waitForState(5);
    selectRow(30);
    waitForState(30);
    // The cursor starts on No.
    press(SELECT);
    waitForState(5);
    assertEquals(999, Progress.money);
    selectRow(30);
    waitForState(30);
    press(UP);
    press(SELECT);
    waitForState(5);
    assertEquals(0, Progress.currentLevel);
    assertEquals(0, Progress.stage);
    assertEquals(0, Progress.money);
    assertEquals(120, Progress.credits);
    assertEquals(0, Progress.points[9]);
    assertEquals(0, Progress.ownedFlags[4]);
    // The record holds the cleared progress and keeps the colours.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("progress")));
    // Record layout as ints: level, stage, money, credits (4), then 64 points, 8 more ints, 14
    // owned flags and 3 more; points[9] sits at index 13, ownedFlags[4] at 80 and the colour
    // scheme at 90.
    int[] saved = new int[4 + 64 + 8 + 14 + 3];
    for (int i = 0; i < saved.length; i++) {
      saved[i] = in.readInt();
    }
    assertEquals("level, stage, money, credits", "0 0 0 120", saved[0] + " " + saved[1] + " " + saved[2] + " " + saved[3]);
    assertEquals(0, saved[4 + 9]);
    assertEquals(0, saved[4 + 64 + 8 + 4]);
    assertEquals("colour scheme kept", 3, saved[4 + 64 + 8 + 14]);
    press(BACK);
    waitForState(1);
  }

  @Test
  public void d_helpPagesTurnRightAndLeft() throws Exception {
    selectRow(3);
    waitForState(3);
    // Each RIGHT moves to the next help page (3, 8, 24, 25); the last RIGHT stays on 25, the final
    // page.
    int[] pages = {8, 24, 25, 25};
    for (int i = 0; i < pages.length; i++) {
      press(RIGHT);
      assertEquals(pages[i], menuState());
    }
    press(LEFT);
    assertEquals(24, menuState());
    press(BACK);
    waitForState(1);
  }

  @Test
  public void e_aboutShowsTheVersionAndHidesACheat() throws Exception {
    selectRow(9);
    waitForState(9);
    String text = (String) field(((MenuList) field(Game.menuScreen, "screenPanel")).getCell(0), "text");
    assertEquals("MIDlet-Version from game.jad", "1.0.0 " + StringTable.getString(24), text);
    assertFalse(Game.cheatMode);
    // The same code toggles the cheat, so entering it a second time turns cheat mode off again.
    keys("3377999");
    assertTrue("cheat code open", Game.cheatMode);
    keys("3377999");
    assertFalse(Game.cheatMode);
    press(BACK);
    waitForState(1);
  }

  @Test
  public void f_mainMenuCheatNeedsGameCheats() throws Exception {
    assertTrue(Framework.cheatsEnabled);
    // The fifth key differs from 13313, so the cheat stays closed and the next full code must
    // start again from its first key.
    keys("13379");
    assertFalse("a wrong key starts over", Game.cheatMode);
    keys("13313");
    assertTrue(Game.cheatMode);
    keys("13313");
    assertFalse(Game.cheatMode);
    // A build without Game-Cheats.
    Framework.cheatsEnabled = false;
    // With cheatsEnabled cleared, the correct code no longer opens the cheat; cheat mode is left
    // on after the last line for g_.
    keys("13313");
    assertFalse(Game.cheatMode);
    Framework.cheatsEnabled = true;
    keys("13313");
    assertTrue(Game.cheatMode);
  }

  @Test
  public void g_shopCheatAddsMoney() throws Exception {
    assertTrue(Game.cheatMode);
    // The demo locks the shop: open it as the full game does.
    Framework.levelLimited = false;
    try {
      selectRow(26);
      waitForState(26);
      press(SELECT);
      waitForState(2);
      selectRow(-7);
      waitForState(20);
      press(SELECT);
      waitForState(10);
      selectRow(14);
      waitForState(14);
      int money = Progress.money;
      // While cheatMode is set, the 0 key adds exactly 1000 money; with it cleared, the same key
      // changes nothing.
      press('0');
      assertEquals(money + 1000, Progress.money);
      Game.cheatMode = false;
      press('0');
      assertEquals(money + 1000, Progress.money);
      press(BACK);
      waitForState(10);
      press(BACK);
      waitForState(20);
      press(BACK);
      waitForState(2);
      press(BACK);
      waitForState(1);
    } finally {
      // Restored even when an assertion fails, so later steps keep the demo's level limit.
      Framework.levelLimited = true;
    }
  }

  @Test
  public void z_exitAsksThenQuits() throws Exception {
    // BACK on the main menu opens the exit prompt (state 6), and BACK on the prompt returns to the
    // main menu.
    press(BACK);
    waitForState(6);
    press(BACK);
    waitForState(1);
    press(BACK);
    waitForState(6);
    // The cursor starts on No.
    press(SELECT);
    waitForState(1);
    press(BACK);
    waitForState(6);
    press(UP);
    press(SELECT);
    // With a null URL this waits only until the MIDlet is destroyed; every player slot must then
    // be null.
    waitForQuit(null);
    Object[] players = (Object[]) field(MediaManager.class, "players");
    for (int i = 0; i < players.length; i++) {
      assertEquals("players released", null, players[i]);
    }
  }
}
