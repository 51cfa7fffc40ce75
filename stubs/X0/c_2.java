// Stand-in for Guava's CharMatcher: matching one char and finding the next match; c is none().
package X0;

public abstract class c_2 {
    /** Matches no character. */
    public static final c_2 c = new c_2() {
        @Override
        public boolean a(char ch) {
            return false;
        }
    };

    public abstract boolean a(char ch);

    /** Index of the first match at or after start, or -1. */
    public int b(CharSequence sequence, int start) {
        for (int i = start; i < sequence.length(); i++) {
            if (a(sequence.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
