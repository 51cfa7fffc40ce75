/*
 * Gives every thread it creates the same fixed name, jieli-thumbnail-decoder.
 */
package app.device;

import java.util.concurrent.ThreadFactory;

public final class ThumbnailThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "jieli-thumbnail-decoder");
    }
}
