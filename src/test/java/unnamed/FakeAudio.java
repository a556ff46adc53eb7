package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a silent audio mixer for machines without a sound device (CI), so that
 * MicroEmulator can create the game's WAV players. Registered as a javax.sound MixerProvider in
 * META-INF/services; it offers its mixer only after a test sets enabled (before the game starts).
 * Each clip remembers whether it runs and its last loop count: see clip(player).
 */
public final class FakeAudio extends MixerProvider {
  /**
   * Static and volatile: the service loader creates the provider instance, and AudioSystem may
   * query it from a thread other than the test's.
   */
  static volatile boolean enabled;
  /**
   * An anonymous subclass, because the Mixer.Info constructor is protected.
   */
  private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "silent test mixer", "1") {};

  public Mixer.Info[] getMixerInfo() {
    return enabled ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
  }

  public Mixer getMixer(Mixer.Info info) {
    // Compared by identity: this provider only accepts the one INFO it offers.
    if (!enabled || info != INFO) {
      throw new IllegalArgumentException("no such mixer");
    }
    // Every call returns a new mixer proxy.
    return (Mixer) proxy(Mixer.class, new Handler(true));
  }

  /** The state of the clip behind a MicroEmulator player, or null when it has none. */
  static Handler clip(Object player) throws Exception {
    Object clip = player == null ? null : Emulator.field(player, "clip");
    // The cast assumes a clip made by this mixer; a player whose clip is null gives null.
    return clip == null ? null : (Handler) Proxy.getInvocationHandler(clip);
  }

  private static Object proxy(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(FakeAudio.class.getClassLoader(), new Class[] {type}, handler);
  }

  /** The mixer, or one clip: it answers the calls MicroEmulator makes and ignores the rest. */
  static final class Handler implements InvocationHandler {
    private final boolean mixer;
    volatile boolean running;
    volatile int loopCount;

    Handler(boolean mixer) {
      this.mixer = mixer;
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
      String name = m.getName();
      if (name.equals("equals")) {
        // Proxies route equals, hashCode and toString here too. Identity semantics keep them
        // usable as map keys.
        return Boolean.valueOf(proxy == args[0]);
      } else if (name.equals("hashCode")) {
        return Integer.valueOf(System.identityHashCode(proxy));
      } else if (name.equals("toString")) {
        return mixer ? "silent mixer" : "silent clip";
      } else if (mixer && name.equals("getMixerInfo")) {
        return INFO;
      } else if (mixer && name.equals("isLineSupported")) {
        // Only Clip lines are supported, so the emulator asks this mixer for clips and nothing
        // else.
        return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
      } else if (mixer && name.equals("getLine")) {
        return proxy(Clip.class, new Handler(false));
      } else if (mixer && name.equals("getMaxLines")) {
        return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
      } else if (name.equals("start")) {
        running = true;
      } else if (name.equals("loop")) {
        running = true;
        // The count is kept as passed: Clip.LOOP_CONTINUOUSLY for endless play.
        loopCount = ((Integer) args[0]).intValue();
      } else if (name.equals("stop") || name.equals("close")) {
        running = false;
      }
      // Returning null for a primitive result would fail in the proxy. These results get false or
      // 0; object and void results get null.
      Class r = m.getReturnType();
      return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) Integer.valueOf(0)
          : r == long.class ? (Object) Long.valueOf(0) : r == float.class ? (Object) Float.valueOf(0) : null;
    }
  }
}
