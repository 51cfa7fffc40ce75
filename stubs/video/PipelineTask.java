// Stand-in for a media3 video frame processor task; kind says which step it runs.
package video;

public final class PipelineTask {
    public final VideoPipeline pipeline;
    public final int kind;

    public PipelineTask(VideoPipeline pipeline, int kind) {
        this.pipeline = pipeline;
        this.kind = kind;
    }
}
