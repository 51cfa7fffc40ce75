// Stand-in for a media3 SEI reader: its caption track outputs c.
package C0;

public class G_2 {
    public Y.b_2.Output[] c;
}
