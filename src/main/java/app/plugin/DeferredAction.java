package app.plugin;

import kotlin.jvm.functions.Function0;

/**
 * Work handed from a background thread to the thread it is posted on. Kind 20: a cover decoded by
 * the thumbnail handler (owner) is delivered to its result on the main thread.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object action;

    public DeferredAction(int kind, Object owner, Object action) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 20:
                ((Function0<?>) action).invoke();
                return;
        }
    }
}
