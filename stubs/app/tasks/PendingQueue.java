// Stand-in for a library session's pending work queue.
package app.tasks;

public final class PendingQueue extends java.util.ArrayDeque<Object> {
}
