// Stand-in for a media3 component that can be stopped.
package app.plugin;

public interface Stoppable {
    void stop();
}
