// Stand-in for media3's ReorderingSeiMessageQueue.SeiConsumer.
package L;

public interface v_2 {
    void e(long presentationTimeUs, K.t_2 seiBuffer);
}
