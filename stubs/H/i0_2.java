// Stand-in for a media3 component with one step b().
package H;

public interface i0_2 {
    void b();
}
