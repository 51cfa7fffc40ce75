// Stand-in for media3's Util: binary search, clamp and the empty byte array.
package K;

import java.util.Arrays;

public final class G_2 {
    public static final byte[] b = new byte[0];

    private G_2() {
    }

    /**
     * Index of the first element above value (or equal to it when inclusive); array.length when
     * there is none.
     */
    public static int a(long[] array, long value, boolean inclusive) {
        int index = Arrays.binarySearch(array, value);
        if (index < 0) {
            return ~index;
        }
        while (++index < array.length && array[index] == value) {
        }
        return inclusive ? index - 1 : index;
    }

    public static long h(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
