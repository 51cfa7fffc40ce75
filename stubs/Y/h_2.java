// Stand-in for media3's BinarySearchSeeker.TimestampSearchResult.
package Y;

/**
 * Unlike media3, has no result factory methods.
 */
public final class h_2 {
    /** No timestamp in range. */
    public static final h_2 d = new h_2(-3, -9223372036854775807L, -1);
    public final int type;
    public final long timestamp;
    public final long offset;

    public h_2(int type, long timestamp, long offset) {
        this.type = type;
        this.timestamp = timestamp;
        this.offset = offset;
    }
}
