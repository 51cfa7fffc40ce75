// Stand-in for media3's BinarySearchSeeker.SeekTimestampConverter.
package Y;

public interface g_2 {
    long c(long timeUs);
}
