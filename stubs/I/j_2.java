// Stand-in for Guava's Preconditions: state, argument and position checks.
package I;

public final class j_2 {
    private j_2() {
    }

    public static void v(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void n(boolean expression, String template, Object arg) {
        if (!expression) {
            int at = template.indexOf("%s");
            throw new IllegalArgumentException(at < 0 ? template + " [" + arg + "]"
                    : template.substring(0, at) + arg + template.substring(at + 2));
        }
    }

    public static int r(int index, int size) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index " + index + " is below 0");
        }
        if (index > size) {
            throw new IndexOutOfBoundsException("index " + index + " is past the size " + size);
        }
        return index;
    }
}
