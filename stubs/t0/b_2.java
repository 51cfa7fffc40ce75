// Stand-in for media3's Subtitle.
package t0;

import java.util.List;

public interface b_2 {
    int a(long timeUs);

    List f(long timeUs);

    long i(int index);

    int o();
}
