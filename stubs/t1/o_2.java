// Stand-in for the Flutter engine's codec output stream (StandardMessageCodec.ExposedByteArrayOutputStream).
package t1;

import java.io.ByteArrayOutputStream;

public class o_2 extends ByteArrayOutputStream {
}
