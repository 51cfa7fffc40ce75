// Stand-in for the Flutter engine's key event response handler.
package H;

public interface o_2 {
    void c(boolean handled);
}
