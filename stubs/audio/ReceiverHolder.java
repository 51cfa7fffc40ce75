// Stand-in for media3's audio-becoming-noisy manager: context, receiver and whether it is registered.
package audio;

public class ReceiverHolder {
    public Object context;
    public Object receiver;
    public boolean enabled;
}
