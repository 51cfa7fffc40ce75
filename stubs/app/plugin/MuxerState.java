// Stand-in for media3 transformer's muxer wrapper state: the watchdog delay and error listener.
package app.plugin;

public class MuxerState {
    public long maxDelayMs;
    public MuxerErrorListener errorListener;
}
