// Stand-in for a media3 effect job; v says its work may run inline.
package O;

public class y_2 {
    public boolean v;
}
