// Stand-in for emoji2's emoji metadata: the code points of one emoji.
package app.tasks;

public class TreeEntry {
    public int[] codepoints;

    public int keyAt(int index) {
        return codepoints[index];
    }
}
