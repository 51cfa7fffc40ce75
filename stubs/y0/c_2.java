// Stand-in for media3's TtmlNode: region id h and the cue traversals.
package y0;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class c_2 {
    public String h;

    public abstract void d(TreeSet out, boolean descendsPNode);

    public abstract void g(long timeUs, String regionId, List images);

    public abstract void i(long timeUs, boolean descendsPNode, String regionId, Map regionOutputs);

    public abstract void h(long timeUs, Map globalStyles, Map regions, String regionId, Map regionOutputs);
}
