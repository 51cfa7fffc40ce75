// Stand-in for appcompat's R.styleable.AppCompatImageView (src, srcCompat, tint, tintMode); framework attributes stand in, src also for srcCompat.
package d;

public final class a_2 {
    public static final int[] e = {android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode};

    private a_2() {
    }
}
