// Stand-in for media3's ExoPlayer component listener: the player and its analytics collector.
package player;

import analytics.EventCollector;

public class PlayerHost {
    public PlayerCore player;
    public EventCollector analytics;
}
