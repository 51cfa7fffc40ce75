// Stand-in for the Flutter engine's message reply (BasicMessageChannel.Reply).
package t1;

public interface c_2 {
    void f(Object reply);
}
