// Stand-in for media3's CeaUtil: hands CEA-608 caption data in SEI messages to track outputs.
package Y;

import K.t_2;

public final class b_2 {
    private b_2() {
    }

    /** A track output taking caption samples. */
    public interface Output {
        void sampleData(t_2 data, int length);

        /**
         * Takes no CryptoData argument, unlike media3's TrackOutput.sampleMetadata, so caption
         * samples here never carry encryption data.
         */
        void sampleMetadata(long timeUs, int flags, int size, int offset);
    }

    /** Reads SEI payloads and passes ATSC/DirecTV user data caption messages on. */
    public static void d(long presentationTimeUs, t_2 sei, Output[] outputs) {
        while (sei.a() > 1) {
            int payloadType = readNon255Terminated(sei);
            int payloadSize = readNon255Terminated(sei);
            int next = sei.b + payloadSize;
            if (payloadSize == -1 || payloadSize > sei.a()) {
                next = sei.c;
            } else if (payloadType == 4 && payloadSize >= 8) {
                int country = sei.readUnsignedByte();
                int provider = sei.readUnsignedShort();
                int userId = provider == 49 ? sei.readInt() : 0;
                int userDataType = sei.readUnsignedByte();
                if (provider == 47) {
                    sei.b++;
                }
                boolean supported = country == 181 && (provider == 49 || provider == 47) && userDataType == 3;
                if (provider == 49) {
                    supported &= userId == 0x47413934;
                }
                if (supported) {
                    e(presentationTimeUs, sei, outputs);
                }
            }
            sei.M(next);
        }
    }

    /** Writes the cc_count triplets to every output when process_cc_data_flag is set. */
    public static void e(long presentationTimeUs, t_2 ccData, Output[] outputs) {
        int first = ccData.readUnsignedByte();
        if ((first & 0x40) == 0) {
            return;
        }
        int length = (first & 0x1F) * 3;
        ccData.b++;
        int start = ccData.b;
        for (Output output : outputs) {
            ccData.M(start);
            output.sampleData(ccData, length);
            if (presentationTimeUs != -9223372036854775807L) {
                output.sampleMetadata(presentationTimeUs, 1, length, 0);
            }
        }
    }

    private static int readNon255Terminated(t_2 data) {
        int value = 0;
        int b;
        do {
            if (data.a() == 0) {
                return -1;
            }
            b = data.readUnsignedByte();
            value += b;
        } while (b == 255);
        return value;
    }
}
