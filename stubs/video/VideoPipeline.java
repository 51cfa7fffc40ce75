// Stand-in for media3's video frame processor: its task executor.
package video;

public class VideoPipeline {
    public Object executor;
}
