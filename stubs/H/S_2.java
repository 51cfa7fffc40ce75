// Stand-in for a media3 Player listener.
package H;

public interface S_2 {
    void c(I_2 value);
}
