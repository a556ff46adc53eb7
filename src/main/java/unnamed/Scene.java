package unnamed;

/**
 * A screen driven by the game loop: reset() before use, then repeated step() and render().
 */
public interface Scene {
  void reset();
  
  void clearFlag();
  
  void step(int x, int y);
  
  void render(final Canvas c);
  
  void onKey(int n);
  
  void onPointer(int n);
  
  void onPause();
}
