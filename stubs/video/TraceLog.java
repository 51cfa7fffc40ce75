// Stand-in for media3's debug trace log: the recorded events.
package video;

import java.util.LinkedHashMap;

public final class TraceLog {
    public static final LinkedHashMap<Object, Object> events = new LinkedHashMap<>();

    private TraceLog() {
    }
}
