// Stand-in for Guava's immutable list as media3 uses it: a size and indexed get.
package collect;

public class PeriodQueue {
    public final Object[] items;
    public final int size;

    public PeriodQueue(Object... items) {
        this.items = items.clone();
        this.size = items.length;
    }

    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index (" + index + ") must be less than size (" + size + ")");
        }
        return items[index];
    }
}
