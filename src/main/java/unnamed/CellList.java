package unnamed;

/**
 * A small growable list of objects (menu cells, option labels).
 */
public final class CellList {
  public int count;
  private Object[] items = new Object[8];

  public final void add(Object item) {
    if (this.count == this.items.length) {
      Object[] grown = new Object[this.count << 1];
      System.arraycopy(this.items, 0, grown, 0, this.count);
      this.items = grown;
    }
    this.items[this.count++] = item;
  }

  public final Object get(int index) {
    return this.items[index];
  }

  /**
   * Copies the first count items to the start of target.
   */
  public final void copyInto(Object[] target) {
    System.arraycopy(this.items, 0, target, 0, this.count);
  }
}
