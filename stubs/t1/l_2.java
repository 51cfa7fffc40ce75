// Stand-in for the Flutter engine's method call handler (MethodChannel.MethodCallHandler).
package t1;

public interface l_2 {
    void k(j1.n_2 call, s1.i_2 result);
}
