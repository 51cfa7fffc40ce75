// Stand-in for the Flutter engine's method call result (MethodChannel.Result): a error, b not implemented, c success.
package s1;

public interface i_2 {
    void a(String code, String message, Object details);

    void b();

    void c(Object result);
}
