// Stand-in for media3's video frame processing task executor.
package O;

public interface p0_2 {
    void d(u_2 task, boolean highPriority);
}
