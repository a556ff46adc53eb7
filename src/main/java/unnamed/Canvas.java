package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's renderer: one long-lived object, bound to each frame's lcdui Graphics, that keeps its
 * drawing state (mode, colours, font, image palette) between frames. Text uses the system fonts,
 * and images are loaded one per id from /img/<id>.png and cached per (id, palette) variant.
 */
public final class Canvas {
  private static final int LEFT = javax.microedition.lcdui.Graphics.LEFT;
  private static final int TOP = javax.microedition.lcdui.Graphics.TOP;
  private static final int HCENTER = javax.microedition.lcdui.Graphics.HCENTER;
  private static final int VCENTER = javax.microedition.lcdui.Graphics.VCENTER;
  private static final int RIGHT = javax.microedition.lcdui.Graphics.RIGHT;
  private static final int BOTTOM = javax.microedition.lcdui.Graphics.BOTTOM;

  /**
   * Font ids 3, 4 and 5 are the small, medium and large system fonts; lower ids take the small
   * one and higher ids the large one.
   */
  private static final Font[] fonts = new Font[]{
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};

  /**
   * Image variants: id -> (palette -> Image), palette -1 being the image as stored.
   */
  private static final Hashtable images = new Hashtable();
  /**
   * Built on the first CRC and then kept.
   */
  private static int[] crcTable;

  /**
   * Drawing mode of fillRect and fillRoundRect: 1 fill, 2 outline, 3 fill then outline.
   */
  public int style = 1;
  public int color;
  public int strokeColor;
  /**
   * Palette variant used by drawImage; -1 draws the image as stored.
   */
  public int imagePalette = -1;
  /**
   * Font palette: 361 and 365 give fixed text colours, anything else uses textColor.
   */
  public int fontPalette = -1;
  public int textColor;
  private int font = 4;
  private javax.microedition.lcdui.Graphics g;

  public final void bind(javax.microedition.lcdui.Graphics graphics) {
    this.g = graphics;
  }

  private static Font getFont(int font) {
    // Maps any id to one of the three fonts, so no font id is out of range.
    return fonts[font <= 3 ? 0 : font == 4 ? 1 : 2];
  }

  public static int fontHeight(int font) {
    return getFont(font).getHeight();
  }

  public static int stringWidth(int font, String s) {
    return getFont(font).stringWidth(s);
  }

  public static int stringWidth(int font, char ch) {
    return getFont(font).charWidth(ch);
  }

  /**
   * Exclusive end of the line that starts at start: the first '\r' or '\n', else the end of the
   * last space-separated run that fits in max pixels, else as many chars as fit. A line that does
   * not start at a break holds at least one char, so the caller's loop always advances.
   */
  public static int wrapEnd(String s, int start, int font, int max) {
    Font f = getFont(font);
    int length = s.length();
    int width = 0;
    int lastSpace = -1;
    for (int i = start; i < length; ++i) {
      char ch = s.charAt(i);
      if (ch == '\r' || ch == '\n') {
        return i;
      }
      // A space at the line start is not a break point, so a line never ends before its first
      // char.
      if (ch == ' ' && i > start) {
        lastSpace = i;
      }
      width += f.charWidth(ch);
      if (width > max) {
        if (lastSpace > start) {
          return lastSpace;
        }
        // With no space to break at, the line ends before the overflowing char. If that char alone
        // is wider than max, the line takes it anyway.
        return i > start ? i : start + 1;
      }
    }
    return length;
  }

  public final void setFont(int font) {
    this.font = font;
  }

  private void applyFont() {
    int rgb;
    switch (this.fontPalette) {
      case 361:
        rgb = 0xA4724A;
        break;
      case 365:
        rgb = 0xFFFFFF;
        break;
      default:
        rgb = this.textColor;
    }
    // Colour and font are set on every text call, because fills and lines change the colour of g
    // in between.
    this.g.setColor(rgb);
    this.g.setFont(getFont(this.font));
  }

  /**
   * Top-left x of a text w pixels wide anchored at x.
   */
  private static int alignX(int x, int w, int anchor) {
    if ((anchor & HCENTER) != 0) {
      // HCENTER wins over RIGHT. Half the width rounds down, so text 7 px wide at x 10 starts at
      // 7.
      return x - (w >> 1);
    }
    if ((anchor & RIGHT) != 0) {
      return x - w;
    }
    return x;
  }

  /**
   * Top y of a text h pixels high anchored at y.
   */
  private static int alignY(int y, int h, int anchor) {
    if ((anchor & VCENTER) != 0) {
      return y - (h >> 1);
    }
    // Any other vertical anchor, BASELINE included, is treated as TOP.
    if ((anchor & BOTTOM) != 0) {
      return y - h;
    }
    return y;
  }

  public final void drawString(String s, int x, int y, int anchor) {
    applyFont();
    Font f = getFont(this.font);
    // The corner is computed here, so g always gets TOP|LEFT.
    this.g.drawString(s, alignX(x, f.stringWidth(s), anchor), alignY(y, f.getHeight(), anchor), TOP | LEFT);
  }

  public final void drawString(StringBuffer s, int x, int y, int anchor) {
    drawString(s.toString(), x, y, anchor);
  }

  public final void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
    applyFont();
    Font f = getFont(this.font);
    this.g.drawSubstring(s, offset, len, alignX(x, f.substringWidth(s, offset, len), anchor), alignY(y, f.getHeight(), anchor), TOP | LEFT);
  }

  public final void drawChars(char[] chars, int offset, int len, int x, int y, int anchor) {
    applyFont();
    Font f = getFont(this.font);
    this.g.drawChars(chars, offset, len, alignX(x, f.charsWidth(chars, offset, len), anchor), alignY(y, f.getHeight(), anchor), TOP | LEFT);
  }

  /**
   * By style: fills with color, and/or outlines in strokeColor so the outline covers exactly
   * width x height.
   */
  public final void fillRect(int x, int y, int width, int height) {
    if ((this.style & 1) != 0) {
      this.g.setColor(this.color);
      this.g.fillRect(x, y, width, height);
    }
    if ((this.style & 2) != 0) {
      this.g.setColor(this.strokeColor);
      // drawRect covers width + 1 by height + 1 pixels, hence the -1 on both sides.
      this.g.drawRect(x, y, width - 1, height - 1);
    }
  }

  public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    if ((this.style & 1) != 0) {
      this.g.setColor(this.color);
      this.g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    if ((this.style & 2) != 0) {
      this.g.setColor(this.strokeColor);
      this.g.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
    }
  }

  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Always fills, whatever the style, in color.
    this.g.setColor(this.color);
    this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    // Lines use strokeColor, not color.
    this.g.setColor(this.strokeColor);
    this.g.drawLine(x1, y1, x2, y2);
  }

  public final void setClip(int x, int y, int width, int height) {
    this.g.setClip(x, y, width, height);
  }

  public final int getClipX() {
    return this.g.getClipX();
  }

  public final int getClipY() {
    return this.g.getClipY();
  }

  public final int getClipWidth() {
    return this.g.getClipWidth();
  }

  public final int getClipHeight() {
    return this.g.getClipHeight();
  }

  /**
   * Draws variant imagePalette of the image, building it on first use; anchor 0 means TOP|LEFT.
   */
  public final void drawImage(int id, int x, int y, int anchor) {
    this.g.drawImage(getImage(id, this.imagePalette), x, y, anchor == 0 ? TOP | LEFT : anchor);
  }

  public static int imageWidth(int id) {
    // The size comes from the stored variant, which is built if not yet cached.
    return getImage(id, -1).getWidth();
  }

  public static int imageHeight(int id) {
    return getImage(id, -1).getHeight();
  }

  public static void preloadImage(int id, int palette) {
    getImage(id, palette);
  }

  public static void preloadImage(int id) {
    preloadImage(id, -1);
  }

  /**
   * Drops every variant of the image. Id 0 also drops the palette 0 variant of every image: the
   * player palette has changed, and those variants are rebuilt on their next use.
   */
  public static void unloadImage(int id) {
    // Integer keys compare by value, so a new Integer finds the entry.
    images.remove(new Integer(id));
    if (id == 0) {
      Integer key = new Integer(0);
      // Only the inner tables change, so the enumeration over the outer table stays valid.
      for (Enumeration e = images.elements(); e.hasMoreElements();) {
        ((Hashtable) e.nextElement()).remove(key);
      }
    }
  }

  /**
   * No-op: with system fonts the palettes 361 and 365 only pick the text colour.
   */
  public static void loadFont(int font, int palette) {}

  /**
   * No-op, as loadFont loads nothing.
   */
  public static void unloadFont(int font) {}

  private static Image getImage(int id, int palette) {
    Integer idKey = new Integer(id);
    Hashtable variants = (Hashtable) images.get(idKey);
    if (variants == null) {
      variants = new Hashtable();
      images.put(idKey, variants);
    }
    Integer paletteKey = new Integer(palette);
    Image image = (Image) variants.get(paletteKey);
    if (image == null) {
      // If the file is missing, loadImage throws before anything is put, so nothing is cached.
      image = loadImage(id, palette);
      variants.put(paletteKey, image);
    }
    return image;
  }

  /**
   * Reads /img/<id>.png. A palette other than -1 is laid over the PLTE chunk through
   * Game.readResource, and the chunk's CRC is recomputed.
   */
  private static Image loadImage(int id, int palette) {
    byte[] data = Resources.read("/img/" + id + ".png");
    if (palette != -1) {
      // Chunks follow the 8-byte signature: u32 length, type, data, u32 CRC.
      int pos = 8;
      // Stops when fewer than 8 bytes remain. A PNG without PLTE is loaded unchanged.
      while (pos + 8 <= data.length) {
        int length = readInt(data, pos);
        if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
          Game.game.readResource(data, pos + 8, length, 0, palette);
          // PNG's CRC covers the 4 type bytes and the data but not the length. It must match the
          // changed data for the decoder to accept the chunk.
          int crc = crc32(data, pos + 4, length + 4);
          int end = pos + 8 + length;
          // The CRC is stored big-endian right after the data.
          data[end] = (byte) (crc >>> 24);
          data[end + 1] = (byte) (crc >>> 16);
          data[end + 2] = (byte) (crc >>> 8);
          data[end + 3] = (byte) crc;
          break;
        }
        // Skips the length, type and CRC (12 bytes) plus the data.
        pos += length + 12;
      }
    }
    return Image.createImage(data, 0, data.length);
  }

  private static int readInt(byte[] data, int pos) {
    return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
  }

  /**
   * CRC-32 as PNG uses it (polynomial 0xEDB88320), by hand since CLDC has no java.util.zip.
   */
  private static int crc32(byte[] data, int offset, int length) {
    if (crcTable == null) {
      int[] table = new int[256];
      for (int n = 0; n < 256; ++n) {
        int c = n;
        for (int k = 0; k < 8; ++k) {
          // This is the bit-reversed form of the CRC-32 polynomial, processed low bit first.
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        table[n] = c;
      }
      crcTable = table;
    }
    // Starts from all ones and is inverted at the end, as PNG requires.
    int c = 0xFFFFFFFF;
    for (int i = offset; i < offset + length; ++i) {
      // The sign extension of data[i] only affects bits that & 0xFF drops.
      c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
    }
    return c ^ 0xFFFFFFFF;
  }
}
