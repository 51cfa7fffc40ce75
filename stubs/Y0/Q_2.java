// Stand-in for Guava's ImmutableMap.Builder.DuplicateKey: a key met twice and its two values.
package Y0;

public final class Q_2 {
    public final Object key;
    public final Object value1;
    public final Object value2;

    public Q_2(Object key, Object value1, Object value2) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }

    public IllegalArgumentException a() {
        return new IllegalArgumentException(
                key + " is given twice: " + value1 + " and " + value2);
    }
}
