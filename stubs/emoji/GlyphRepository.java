// Stand-in for emoji2's metadata repo: the emoji typeface and its metadata.
package emoji;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public class GlyphRepository {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public GlyphRepository(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
