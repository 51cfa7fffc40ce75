// Stand-in for Guava's immutable list as media3 uses it: a size and indexed get.
package collect;

public class PeriodQueue {
    public Object[] items;
    public int size;

    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " is not below the size " + size);
        }
        return items[index];
    }
}
