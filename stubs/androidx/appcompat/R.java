// Stand-in for appcompat's R.styleable.AppCompatImageView (src, srcCompat, tint, tintMode); framework attributes stand in, src also for srcCompat.
package androidx.appcompat;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] AppCompatImageView = {android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode};

        private styleable() {
        }
    }
}
