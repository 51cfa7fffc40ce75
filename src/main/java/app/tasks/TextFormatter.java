package app.tasks;

/** Small text helpers. */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The number in decimal between prefix and suffix: wrap(8, "(", ")") gives "(8)". */
    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
