// Stand-in for media3's sliding percentile of bandwidth samples; it only holds its state.
package bandwidth;

import java.util.ArrayList;

public class SampleWindow {
    public final ArrayList<Object> samples = new ArrayList<>();
    public int sortOrder = -1;
    public int nextIndex;
    public int totalWeight;
}
