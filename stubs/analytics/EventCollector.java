// Stand-in for media3's default analytics collector: sends events to its listener set.
package analytics;

import app.bridge.EventAction;

public abstract class EventCollector {
    public ListenerSet listeners;

    public abstract Object currentEventTime();

    public abstract void sendEvent(Object eventTime, int eventFlag, EventAction event);

    /** The analytics listener set. */
    public interface ListenerSet {
        void release();
    }
}
