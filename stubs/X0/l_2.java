// Stand-in for Guava's private Splitter.SplittingIterator for a one-char separator matcher, trimming with the splitter's trimmer up to its limit.
package X0;

import com.google.common.base.CharMatcher;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.bridge.ViewAttributeHolder;

public final class l_2 implements Iterator<Object> {
    private final CharMatcher separator;
    private final CharMatcher trimmer;
    private final CharSequence toSplit;
    private int limit;
    private int offset;
    private String next;

    public l_2(CharMatcher separator, ViewAttributeHolder splitter, CharSequence toSplit) {
        this.separator = separator;
        this.trimmer = (CharMatcher) splitter.entries;
        this.limit = splitter.size;
        this.toSplit = toSplit;
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            next = computeNext();
        }
        return next != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String result = next;
        next = null;
        return result;
    }

    private String computeNext() {
        int nextStart = offset;
        while (offset != -1) {
            int start = nextStart;
            int end;
            int separatorPosition = separator.indexIn(toSplit, offset);
            if (separatorPosition == -1) {
                end = toSplit.length();
                offset = -1;
            } else {
                end = separatorPosition;
                offset = separatorPosition + 1;
            }
            if (offset == nextStart) {
                offset++;
                if (offset > toSplit.length()) {
                    offset = -1;
                }
                continue;
            }
            while (start < end && trimmer.matches(toSplit.charAt(start))) {
                start++;
            }
            while (end > start && trimmer.matches(toSplit.charAt(end - 1))) {
                end--;
            }
            // Unlike Guava, which skips pieces that trim to empty when its splitter omits empty
            // strings, this stub always returns empty pieces.
            if (limit == 1) {
                end = toSplit.length();
                offset = -1;
                while (end > start && trimmer.matches(toSplit.charAt(end - 1))) {
                    end--;
                }
            } else {
                limit--;
            }
            return toSplit.subSequence(start, end).toString();
        }
        return null;
    }
}
