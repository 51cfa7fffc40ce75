// Stand-in for androidx core/emoji2 I/O helpers: audio manager lookup, font file mapping, emoji metadata lookup.
package audio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class IoUtils {
    private IoUtils() {
    }

    public static AudioManager audioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Maps the file behind uri read-only, or returns null when it can't be opened. */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Finds the emoji metadata ("Emji" entry of the OpenType "meta" table) and returns a buffer
     * positioned at it.
     */
    public static ByteBuffer readMetadata(MappedByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        buffer.position(4);
        int numTables = buffer.getShort() & 0xFFFF;
        buffer.position(12);
        long metaOffset = -1;
        for (int i = 0; i < numTables; i++) {
            int tag = buffer.getInt();
            buffer.getInt();
            long offset = buffer.getInt() & 0xFFFFFFFFL;
            buffer.getInt();
            if (tag == 0x6D657461) {
                metaOffset = offset;
            }
        }
        if (metaOffset >= 0) {
            buffer.position((int) (metaOffset + 12));
            long dataMaps = buffer.getInt() & 0xFFFFFFFFL;
            for (long i = 0; i < dataMaps; i++) {
                int tag = buffer.getInt();
                long offset = buffer.getInt() & 0xFFFFFFFFL;
                buffer.getInt();
                // Accepts only the Emji tag, while emoji2's MetadataListReader also accepts the
                // older lowercase emji tag.
                if (tag == 0x456D6A69) {
                    buffer.position((int) (metaOffset + offset));
                    return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
                }
            }
        }
        throw new IOException("the font holds no emoji metadata");
    }
}
