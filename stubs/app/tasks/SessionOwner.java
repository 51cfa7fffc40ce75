// Stand-in for the library object that owns a Session.
package app.tasks;

public class SessionOwner {
}
