package unnamed;

/**
 * Timed image sequences read from a data resource: u8 sequence count; per sequence u8 frame
 * count; per frame u16 image (added to imageId) and u16 duration in ms.
 */
public final class Animation {
  /**
   * Image numbers in the data are offsets from this base; draw adds them back.
   */
  private final int imageId;
  private final int[][] images;
  private final int[][] durations;
  private final int[] totals;

  public Animation(int resId, int imageId) {
    this.imageId = imageId;
    byte[] data = Resources.loadBytes(resId);
    int p = 0;
    int seqCount = data[p++] & 0xFF;
    images = new int[seqCount][];
    durations = new int[seqCount][];
    totals = new int[seqCount];
    for (int s = 0; s < seqCount; s++) {
      int frames = data[p++] & 0xFF;
      images[s] = new int[frames];
      durations[s] = new int[frames];
      for (int f = 0; f < frames; f++) {
        // Both u16 fields are big-endian. The four bytes per frame are why p advances by 4.
        images[s][f] = (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
        durations[s][f] = (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
        totals[s] += durations[s][f];
        p += 4;
      }
    }
  }

  /**
   * Total duration of the sequence in ms.
   */
  public int duration(int seq) {
    return totals[seq];
  }

  /**
   * Draws the frame shown at time ms (clamped to the sequence), centred on x, y. transform (the
   * orientation 0..7) is ignored.
   */
  public void draw(Canvas c, int seq, int time, int x, int y, int transform) {
    // This clamps to the last millisecond first, then to 0. With a total of 0 the first step gives
    // -1 and the second step brings it back to 0.
    if (time > totals[seq] - 1) {
      time = totals[seq] - 1;
    }
    if (time < 0) {
      time = 0;
    }
    int f = 0;
    // Walks through frames by subtracting each duration and never steps past the last frame. For
    // example, durations 100 and 200 at time 250 show frame 1.
    while (f < images[seq].length - 1 && time >= durations[seq][f]) {
      time -= durations[seq][f];
      f++;
    }
    c.drawImage(imageId + images[seq][f], x, y, 3);
  }
}
