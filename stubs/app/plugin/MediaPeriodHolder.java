// Stand-in for one media3 transformer sequence item (an edited media item); it only holds data.
package app.plugin;

public class MediaPeriodHolder {
}
