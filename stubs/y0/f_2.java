// Stand-in for media3's TtmlRegion: position b, line c, line type d, line anchor e, width f, height g, text size h/i, vertical type j.
package y0;

public class f_2 {
    public float b;
    public float c;
    public int d;
    public int e;
    public float f;
    public float g;
    public float h;
    public int i;
    public int j;
}
