/*
 * Holds one owner together with its own new PendingQueue and a counter that starts at zero; every
 * Session shares the single FontProviderHelper in defaultFactory.
 */
package app.tasks;

public final class Session {
    public static final FontProviderHelper defaultFactory = new FontProviderHelper(2);
    public final SessionOwner owner;
    public final PendingQueue queue;
    public int count = 0;

    public Session(SessionOwner sessionOwner) {
        this.queue = new PendingQueue();
        this.owner = sessionOwner;
    }
}
