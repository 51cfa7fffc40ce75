// Stand-in for androidx.lifecycle's Lifecycle.Event.
package androidx.lifecycle;

public enum f_2 {
    ON_PAUSE, ON_STOP
}
