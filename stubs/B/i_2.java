// Stand-in for Guava's CharMatcher.is(char), used as a Splitter's separator.
package B;

public final class i_2 extends X0.c_2 {
    public char match;

    @Override
    public boolean a(char ch) {
        return ch == match;
    }
}
