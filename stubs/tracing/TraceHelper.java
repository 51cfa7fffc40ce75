// Stand-in for androidx tracing's mode flag.
package tracing;

public final class TraceHelper {
    public static int mode;

    private TraceHelper() {
    }
}
