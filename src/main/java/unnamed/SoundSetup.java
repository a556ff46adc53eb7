package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Feeds the sound table (data resource 1) to MediaManager.
 */
public final class SoundSetup {

  public SoundSetup() {
    try {
      // Read errors are ignored. A missing resource is not, since Resources throws
      // IllegalArgumentException.
      MediaManager.load(new DataInputStream(new ByteArrayInputStream(Resources.loadBytes(1))));
    } catch (IOException ignored) {}
  }
}
