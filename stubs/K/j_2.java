// Stand-in for media3's ListenerSet.Event.
package K;

public interface j_2 {
    void b(Object listener);
}
