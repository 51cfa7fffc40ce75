// Stand-in for media3's bandwidth meter network type listener.
package bandwidth;

public class MeterCallback {
    public BandwidthMeter meter;
}
