// Stand-in for media3's BinarySearchSeeker.TimestampSeeker.
package Y;

public interface i_2 {
    h_2 f(k_2 input, long targetTimestamp);

    void h();
}
