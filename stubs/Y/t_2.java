// Stand-in for media3's FlacStreamMetadata: sample rate e and total samples j.
package Y;

public class t_2 {
    public int e;
    public long j;
}
