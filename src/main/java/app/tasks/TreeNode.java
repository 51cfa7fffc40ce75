/*
 * Builds a trie over the integer keys of TreeEntry objects. Each node maps a key to a child node
 * in a SparseArray, and insert walks the keys from start to end, creating missing children and
 * storing the entry on the node for the last key.
 */
package app.tasks;

import android.util.SparseArray;

public final class TreeNode {
    public final SparseArray children;
    public TreeEntry value;

    public TreeNode(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /**
     * For example, keys [5, 7] with start 0 and end 1 create or reuse child 5, then child 7 under
     * it, which receives the entry; an entry already stored there is replaced.
     */
    public final void insert(TreeEntry entry, int start, int end) {
        int key = entry.keyAt(start);
        SparseArray sparseArray = this.children;
        TreeNode treeNode = sparseArray == null ? null : (TreeNode) sparseArray.get(key);
        if (treeNode == null) {
            treeNode = new TreeNode(1);
            sparseArray.put(entry.keyAt(start), treeNode);
        }
        if (end <= start) {
            treeNode.value = entry;
        } else {
            treeNode.insert(entry, start + 1, end);
        }
    }
}
