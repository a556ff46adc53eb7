/*
 * Builds standings tables for results screens. show lists a given finishing order with the points
 * each place earns, and showRows lists one level's cars either ranked from raw scores or in a
 * stored order. Both fill a fresh MenuList that starts with an empty spacer row, building each row
 * in the two reused buffers as "place. name" plus a value hint. draw needs show or showRows to
 * have run first, since the list starts null.
 */
package unnamed;

public final class ScoreList {
  private MenuList list;
  private final int top;
  private StringBuffer lineBuffer;
  private StringBuffer valueBuffer;
  /**
   * Image ids given to setLabelIds by showRows, starting at iconOffset.
   */
  private final int[] iconIds = new int[]{145, 146, 147, 148, 149, 150, 151, 152};
  private String title;

  public ScoreList(int top) {
    this.top = top;
    lineBuffer = new StringBuffer();
    valueBuffer = new StringBuffer();
  }

  public final void show(int[] values, int count, String title, String footer) {
    this.title = title;
    list = new MenuList(0, top, Screen.getScreenWidth(), Screen.getScreenHeight() - top - Game.softKeyBarHeight, true);
    list.addCell(Widget.createLabelWithHint("", "", 3, -1));
    // The value column comes from longRacePoints in normal mode when the last completed level has
    // more than 3 races, otherwise from racePoints. The currentLevel > 0 test guards
    // the index.
    int[] valueTable = Progress.stage == 0 && Progress.currentLevel > 0 && Input.racesPerLevel[Progress.currentLevel - 1] > 3 ? Tables.longRacePoints : Tables.racePoints;
    for (int i = 0; i < count; i++) {
      // Row i names car values[i] through string 68 + values[i] and shows the points for place i;
      // values[0] = 2 gives "1. " followed by string 70. count must not exceed the length of
      // values or the value table.
      lineBuffer.delete(0, lineBuffer.length()).append(i + 1).append(". ").append(StringTable.getString(68 + values[i]));
      valueBuffer.delete(0, valueBuffer.length());
      valueBuffer.append(valueTable[i]);
      valueBuffer.append(' ').append(StringTable.getString(156));
      // Only the first three places add a prize label.
      if (i < 3) {
        valueBuffer.append('/').append(Tables.prizeLabels[i]);
      }
      list.addCell(Widget.createLabelWithHint(lineBuffer.toString(), valueBuffer.toString(), 3, -1));
    }
    list.setLabels(new String[]{footer}, 0, 3);
    list.layoutMeasured();
  }

  /**
   * Without stored ids, this level's scores start at level * maxCars, and scores must hold
   * rowCount values from there.
   */
  private final void fillRows(int[] scores, int level, int rowCount, String title, boolean showValues, boolean useStoredIds) {
    this.title = title;
    list = new MenuList(0, top, Screen.getScreenWidth(), Screen.getScreenHeight() - top - Game.softKeyBarHeight, true);
    int scoreIndex = 0;
    int[] order = new int[rowCount];
    list.addCell(Widget.createLabelWithHint("", "", 3, -1));
    // A level beyond the current one, or the current one in stage 0, shows only string 212 and no
    // rows when it is below 7; showRows still sets labels and lays out.
    if (level == Progress.currentLevel && Progress.stage == 0 || level > Progress.currentLevel) {
      if (level < 7) {
        list.addCell(Widget.createText(StringTable.getString(212), 3, -1));
        return;
      }
    }
    int[] valueTable = Progress.stage == 0 && Progress.currentLevel > 0 && Input.racesPerLevel[Progress.currentLevel - 1] > 3 ? Tables.longRacePoints : Tables.racePoints;
    int scoreBase = level * Tables.maxCars;
    // Ranks by repeated selection over the first rowCount scores from scoreBase: each row takes
    // the highest score whose index is not yet in order, ties going to the lower index. Scores 5,
    // 9, 9 give order 1, 2, 0.
    for (int row = 0; row < rowCount; row++) {
      if (!useStoredIds) {
        // Pick the highest score not yet listed in an earlier row
        int bestScore = -1;
        scoreIndex = 0;
        for (int i = 0; i < rowCount; i++) {
          if (scores[scoreBase + i] > bestScore) {
            boolean unused = true;
            int checked = 0;
            while (checked < row) {
              if (order[checked] == i) {
                unused = false;
              }
              checked++;
            }
            if (unused) {
              bestScore = scores[scoreBase + i];
              scoreIndex = i;
            }
          }
        }
        order[row] = scoreIndex;
      } else {
        // With stored ids, scores holds car ids in display order, the value is the points for that
        // place and the top three get prize labels; otherwise the raw score is shown.
        scoreIndex = scores[row];
      }
      lineBuffer.delete(0, lineBuffer.length()).append(row + 1).append(". ").append(StringTable.getString(68 + scoreIndex));
      valueBuffer.delete(0, valueBuffer.length());
      if (showValues) {
        valueBuffer.append(useStoredIds ? valueTable[row] : scores[scoreBase + scoreIndex]);
        valueBuffer.append(' ').append(StringTable.getString(156));
        if (useStoredIds && row < 3) {
          valueBuffer.append('/').append(Tables.prizeLabels[row]);
        }
      }
      list.addCell(Widget.createLabelWithHint(lineBuffer.toString(), valueBuffer.toString(), 3, -1));
    }
  }

  public final void showRows(int[] scores, int level, int rowCount, String title, int iconOffset, boolean showValues, boolean useStoredIds) {
    fillRows(scores, level, rowCount, title, showValues, useStoredIds);
    list.setLabelIds(iconIds, iconOffset, 3);
    list.layoutMeasured();
  }

  public final void update(int delta) {
    if (list != null) {
      list.update(delta);
    }
  }

  public final void draw(Canvas g) {
    g.setFont(5);
    g.drawString(title, 0, top, 36);
    list.draw(g);
  }
}
