// Stand-in for a library helper object (emoji2's font provider helper, a default factory); it holds its kind.
package app.tasks;

public final class FontProviderHelper {
    public final int kind;

    public FontProviderHelper(int kind) {
        this.kind = kind;
    }
}
