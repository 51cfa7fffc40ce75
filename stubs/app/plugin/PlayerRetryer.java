// Stand-in for media3's sequence advancer: the player and the offset of the periods already played.
package app.plugin;

public class PlayerRetryer {
    public Player player;
    public long offset;
}
