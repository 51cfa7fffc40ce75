// Stand-in for a media3 effect static step run after an inline flush; its work is outside this app, so it does nothing here.
package O;

public final class h_2 {
    private h_2() {
    }

    public static void a() {
    }
}
