// Stand-in for appcompat's TintInfo: tint list and mode and whether each is set.
package G0;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class W_2 {
    public ColorStateList a;
    public PorterDuff.Mode b;
    public boolean c;
    public boolean d;
}
