/*
 * Serves text from a table loaded lazily from one resource, whose position readHeader reads;
 * readHeader also drops the cached table so the next lookup reloads it. Strings are looked up by
 * index and can be expanded with numbered arguments, and skipLineEnd advances past blanks and a
 * single line break in a string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
  private static int dataOffset;
  private static String[] cachedStrings;

  public static final String getString(int index) {
    if (cachedStrings == null) {
      cachedStrings = loadStrings(0);
    }
    return cachedStrings[index];
  }

  private static void clearCache() {
    cachedStrings = null;
  }

  // The resource holds all strings concatenated, followed by a string whose chars are the individual lengths.
  private static String[] loadStrings(int offset) {
    // The offset argument is added to the header offset; getString passes 0.
    byte[] data = Resources.loadBytes(dataOffset + offset);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    String text = null;
    String lengths = null;
    try {
      try {
        text = in.readUTF();
        lengths = in.readUTF();
      } finally {
        Resources.close(in);
      }
    } catch (IOException e) {
    }

    // With text "HiYou" and length chars 2 and 3, the loop yields "Hi" then "You"; each length is
    // a char value, so it can reach 65535.
    String[] strings = new String[lengths.length()];
    int start = 0;
    for (int i = 0; i < strings.length; ++i) {
      int length = lengths.charAt(i);
      strings[i] = text.substring(start, start + length);
      start += length;
    }

    return strings;
  }

  public static final int skipLineEnd(String text, int start) {
    int length = text.length();
    int pos;
    // Skips spaces and control characters up to the first visible one, or past a single line
    // break, where CR LF or LF CR count as one; "\r\nA" from 0 returns 2, "\n\nA" returns 1, and
    // all-blank text returns its length.
    for (pos = start; pos < length; ++pos) {
      char ch = text.charAt(pos);
      if (ch != '\r' && ch != '\n') {
        if (ch > 32) {
          break;
        }
      } else {
        ++pos;
        char next;
        if (pos <= length - 1 && ((next = text.charAt(pos)) == '\r' || next == '\n') && next != ch) {
          ++pos;
        }
        break;
      }
    }

    return pos;
  }

  public static final String getFormatted(int id, String[] args) {
    return format(getString(id), args);
  }

  // "%N" inserts args[N], "%%" inserts a literal percent sign.
  private static String format(String pattern, String[] args) {
    int length = pattern.length();
    StringBuffer buffer = new StringBuffer(length);
    int advance = 0;
    int state = 0;

    // State 1 means the previous char was '%', so this char goes to appendArg instead of the
    // buffer.
    for (int pos = 0; pos < length; pos += advance) {
      switch (state) {
        case 0:
          if ('%' == pattern.charAt(pos)) {
            state = 1;
          } else {
            buffer.append(pattern.charAt(pos));
          }

          advance = 1;
          break;
        case 1:
          advance = appendArg(buffer, pattern, pos, args);
          state = 0;
      }
    }

    return buffer.toString();
  }

  public static void readHeader(DataInputStream in) throws IOException {
    dataOffset = in.readUnsignedShort();
    clearCache();
  }

  private static final int appendArg(StringBuffer buffer, String pattern, int pos, String[] args) {
    if ('%' == pattern.charAt(pos)) {
      buffer.append('%');
    } else {
      // Only one digit is read, so %0 to %9 work; "%1/%0" with {"3","5"} gives "5/3", and an
      // unknown char or index out of range drops both it and the '%'.
      int argIndex = pattern.charAt(pos) - 48;
      if (argIndex >= 0 && argIndex < args.length) {
        buffer.append(args[argIndex]);
      }
    }

    return 1;
  }
}
