// Stand-in for media3's HandlerWrapper: posts work to its thread.
package K;

public interface E_2 {
    boolean c(Object task);
}
