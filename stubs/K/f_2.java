// Stand-in for media3's Consumer.
package K;

public interface f_2 {
    void accept(Object value);
}
