/*
 * Contract each screen meets: reset, dispose, per-tick step, render, key input, pause.
 */
package unnamed;

public interface Scene {
  void reset();
  
  void dispose();
  
  void step(int timestamp, int delta);
  
  void render(final Canvas c);
  
  void onKey(int keyCode);
  
  void onKeyRelease(int keyCode);
  
  void onPause();
}
