// Stand-in for a media3 value passed to a consumer.
package G0;

public class X_2 {
}
