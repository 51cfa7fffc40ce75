// Stand-in for media3's video frame processing task executor.
package video;

public interface Executor2 {
    void submit(PipelineTask task, boolean highPriority);
}
