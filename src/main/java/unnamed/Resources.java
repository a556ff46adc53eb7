package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the raw data resources, one file per id at /data/<id>.bin on the class path.
 */
public final class Resources {

  /**
   * Reads the whole resource. A missing or unreadable resource throws IllegalArgumentException.
   */
  public static byte[] loadBytes(int id) {
    return read("/data/" + id + ".bin");
  }

  /**
   * Reads a whole file from the class path; a missing or unreadable one throws
   * IllegalArgumentException naming it.
   */
  static byte[] read(String path) {
    // getResourceAsStream returns null when the resource is missing.
    InputStream in = Resources.class.getResourceAsStream(path);
    if (in == null) {
      throw new IllegalArgumentException(path);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      // A read may return fewer bytes than asked for; only n bytes are copied each time.
      while ((n = in.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      // The checked exception becomes an unchecked one naming the path.
      throw new IllegalArgumentException(path);
    } finally {
      // Closed on both the return and the throw.
      close(in);
    }
  }

  public static void close(InputStream in) {
    try {
      // Close errors are ignored. in must not be null.
      in.close();
    } catch (IOException ignored) {}
  }
}
