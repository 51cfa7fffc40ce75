// Stand-in for the Flutter engine's stream handler (EventChannel.StreamHandler): e on listen, m on cancel.
package t1;

public interface h_2 {
    void e(g_2 events);

    void m();
}
