// Stand-in for a media3 analytics listener event; kind says which callback it delivers.
package app.bridge;

public final class EventAction {
    public final int kind;

    public EventAction(int kind) {
        this.kind = kind;
    }
}
