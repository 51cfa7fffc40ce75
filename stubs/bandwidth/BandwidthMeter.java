// Stand-in for media3's default bandwidth meter: network type, country, samples and estimates.
package bandwidth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BandwidthMeter {
    /** media3's default when no initial estimate is known for a network type. */
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    public Context context;
    public Object clock;
    public final Map<Integer, Long> initialEstimates = new HashMap<>();
    public final SampleWindow samples = new SampleWindow();
    public int networkType;
    public boolean resetOnTypeChange;
    public String countryCode;
    public long bitrateEstimate;
    public int activeTransfers;
    public long sampleStartMs;
    public long sampleBytes;
    public long totalBytes;
    public long totalElapsedMs;
    public long lastReportedBitrate = Long.MIN_VALUE;

    /** The estimate for the type, else for the unknown type (0), else the default. */
    public long initialEstimate(int type) {
        Long estimate = initialEstimates.get(type);
        if (estimate == null) {
            estimate = initialEstimates.get(0);
        }
        return estimate == null ? DEFAULT_INITIAL_BITRATE_ESTIMATE : estimate;
    }

    /** Records a sample; an empty one repeating the last reported estimate is skipped. */
    public void notifySample(int elapsedMs, long bytes, long bitrate) {
        if (elapsedMs == 0 && bytes == 0 && bitrate == lastReportedBitrate) {
            return;
        }
        lastReportedBitrate = bitrate;
    }
}
