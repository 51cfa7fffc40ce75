// Stand-in for androidx.lifecycle's LifecycleRegistry; it records the last event handled.
package androidx.lifecycle;

public class n_2 {
    public f_2 lastEvent;

    public void c(f_2 event) {
        lastEvent = event;
    }
}
