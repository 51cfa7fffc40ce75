// Stand-in for Guava's RegularImmutableMap: alternating keys and values with an open-addressing hash table.
package Y0;

import java.util.Arrays;

public final class s0 extends S_2 {
    public static final s0 h = new s0(null, new Object[0], 0);
    public final Object table;
    public final Object[] entries;
    public final int size;

    public s0(Object table, Object[] entries, int size) {
        this.table = table;
        this.entries = entries;
        this.size = size;
    }

    /**
     * Builds the hash table (int indexes of keys, -1 empty) for n pairs. A repeated key keeps its
     * first slot and takes the later value; then the pairs are compacted and {table, count,
     * duplicate} is returned instead.
     */
    public static Object i(Object[] kv, int n, int tableSize, int keyOffset) {
        if (n == 1) {
            requireEntry(kv[keyOffset], kv[keyOffset ^ 1]);
            return null;
        }
        int mask = tableSize - 1;
        int[] table = new int[tableSize];
        Arrays.fill(table, -1);
        Q_2 duplicate = null;
        int out = 0;
        for (int in = 0; in < n; in++) {
            Object key = kv[2 * in + keyOffset];
            Object value = kv[2 * in + (keyOffset ^ 1)];
            requireEntry(key, value);
            for (int hash = smear(key.hashCode()); ; hash++) {
                int slot = hash & mask;
                int previous = table[slot];
                if (previous == -1) {
                    table[slot] = 2 * out + keyOffset;
                    kv[2 * out + keyOffset] = key;
                    kv[2 * out + (keyOffset ^ 1)] = value;
                    out++;
                    break;
                } else if (key.equals(kv[previous])) {
                    duplicate = new Q_2(key, value, kv[previous ^ 1]);
                    kv[previous ^ 1] = value;
                    break;
                }
            }
        }
        return out == n ? table : new Object[] {table, out, duplicate};
    }

    private static void requireEntry(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    private static int smear(int hashCode) {
        return (int) (0x1b873593 * (long) Integer.rotateLeft((int) (hashCode * 0xcc9e2d51L), 15));
    }
}
