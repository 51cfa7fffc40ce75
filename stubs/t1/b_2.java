// Stand-in for the Flutter engine's message handler (BasicMessageChannel.MessageHandler).
package t1;

public interface b_2 {
    void d(Object message, c_2 reply);
}
