// Stand-in for the Flutter engine's method call (MethodCall): f the method name, g the arguments.
package j1;

import java.util.Map;

public final class n_2 {
    public final String f;
    public final Object g;

    public n_2(String method, Object arguments) {
        this.f = method;
        this.g = arguments;
    }

    /** One argument of a map; null without arguments, ClassCastException when they are no map. */
    @SuppressWarnings("unchecked")
    public <T> T g(String key) {
        if (g == null) {
            return null;
        }
        if (g instanceof Map) {
            return (T) ((Map<?, ?>) g).get(key);
        }
        throw new ClassCastException();
    }
}
