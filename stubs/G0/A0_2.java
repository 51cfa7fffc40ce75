// Stand-in for a media3 receiver of G0.X_2 values.
package G0;

public interface A0_2 {
    void e(X_2 value);
}
