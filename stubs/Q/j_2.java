// Stand-in for a media3 listener holding the object o it was handed.
package Q;

public class j_2 {
    public H.O_2 o;
}
