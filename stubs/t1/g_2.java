// Stand-in for the Flutter engine's event sink (EventChannel.EventSink); callable from any thread.
package t1;

public interface g_2 {
    void a(Object event);
}
