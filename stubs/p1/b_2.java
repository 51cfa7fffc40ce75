// Stand-in for the Flutter engine's plugin interface (FlutterPlugin).
package p1;

public interface b_2 {
    void onAttachedToEngine(a_2 binding);

    void onDetachedFromEngine(a_2 binding);
}
