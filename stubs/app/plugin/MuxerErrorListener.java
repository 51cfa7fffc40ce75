// Stand-in for media3 transformer's muxer error listener.
package app.plugin;

public interface MuxerErrorListener {
    void onError(MediaException exception);
}
