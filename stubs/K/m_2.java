// Stand-in for a media3 clock handed to a format tracker.
package K;

public interface m_2 {
}
