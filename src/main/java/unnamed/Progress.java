/*
 * Keeps the championship career in static fields and persists it as a single record in the record
 * store "progress". init sets first-launch defaults, load overwrites them from the record if one
 * exists, and save writes the same fields back. The record is a bare run of ints with no tags:
 * four counters, 64 points, 8 damage values, 14 owned flags and three colours, 93 ints in all. For
 * that reason save and load must keep the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Championship progress and the car colours, kept in record 1 of the record store "progress".
 */
public final class Progress {
  private static final String STORE = "progress";
  // Championship level 0..6; 7 = done.
  public static int currentLevel;
  // Race within the level.
  public static int stage;
  public static int money;
  // Repair points.
  public static int credits;
  // Points, 8 * level + car; row 7 holds the totals.
  public static final int[] points = new int[64];
  // Damage 0..4 per car part.
  public static final int[] partDamage = new int[8];
  // Shop items owned (1).
  public static final int[] ownedFlags = new int[14];
  // False until a save exists (first launch).
  public static boolean saveExists;

  /**
   * Colour index 1 is the default for all three car colours.
   */
  public static void init() {
    reset();
    saveExists = false;
    MenuScreen.bodyColor = 1;
    MenuScreen.stripeColor = 1;
    MenuScreen.trimColor = 1;
  }

  /**
   * Clears the progress; the colours are kept.
   */
  public static void reset() {
    currentLevel = 0;
    stage = 0;
    money = 0;
    credits = 120;
    fill(points);
    fill(partDamage);
    fill(ownedFlags);
  }

  /**
   * Reads the saved record, if any, and re-applies its colours. A damaged record leaves the
   * progress cleared.
   */
  public static void load() {
    RecordStore store = null;
    try {
      // With createIfNecessary false, a missing store throws RecordStoreNotFoundException, which
      // is a RecordStoreException, so a first launch keeps whatever init set.
      store = RecordStore.openRecordStore(STORE, false);
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        try {
          currentLevel = in.readInt();
          stage = in.readInt();
          money = in.readInt();
          credits = in.readInt();
          read(in, points);
          read(in, partDamage);
          read(in, ownedFlags);
          MenuScreen.bodyColor = in.readInt();
          MenuScreen.stripeColor = in.readInt();
          MenuScreen.trimColor = in.readInt();
          saveExists = true;
          MenuScreen.copyPalette(0, MenuScreen.bodyColor);
          MenuScreen.copyPalette(1, MenuScreen.stripeColor);
          MenuScreen.copyPalette(2, MenuScreen.trimColor);
        } catch (IOException e) {
          // reset leaves the colours alone, so a record that ends inside the colour ints keeps
          // those already read, and saveExists is not set.
          reset();
        } finally {
          Resources.close(in);
        }
      }
    } catch (RecordStoreException e) {
    } finally {
      close(store);
    }
  }

  public static void save() {
    saveExists = true;
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(currentLevel);
      out.writeInt(stage);
      out.writeInt(money);
      out.writeInt(credits);
      write(out, points);
      write(out, partDamage);
      write(out, ownedFlags);
      out.writeInt(MenuScreen.bodyColor);
      out.writeInt(MenuScreen.stripeColor);
      out.writeInt(MenuScreen.trimColor);
      // Closing flushes the DataOutputStream, so toByteArray sees every int.
      out.close();
      byte[] record = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      // Record ids start at 1, so the first addRecord creates the record that load reads and that
      // later saves overwrite.
      if (store.getNumRecords() == 0) {
        store.addRecord(record, 0, record.length);
      } else {
        store.setRecord(1, record, 0, record.length);
      }
    } catch (IOException e) {
    } catch (RecordStoreException e) {
    } finally {
      close(store);
    }
  }

  private static void fill(int[] values) {
    for (int i = 0; i < values.length; i++) {
      values[i] = 0;
    }
  }

  /**
   * Reads exactly values.length ints, so the array sizes fix the record layout; resizing points,
   * partDamage or ownedFlags would make older records misread.
   */
  private static void read(DataInputStream in, int[] values) throws IOException {
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
  }

  private static void write(DataOutputStream out, int[] values) throws IOException {
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException ignored) {}
    }
  }
}
