/*
 * Holds one block of PCM audio bytes with its sample rate, channel count and sequence number, and
 * gives it value-style equality, hashing and text form.
 */
package app.device;

import java.util.Arrays;
import java.util.Objects;

public final class PcmChunk {
    public final byte[] bytes;
    public final int sampleRate;
    public final int channelCount;
    public final long sequence;

    public PcmChunk(long sequence, byte[] bytes, int sampleRate, int channelCount) {
        this.bytes = bytes;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.sequence = sequence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PcmChunk)) {
            return false;
        }
        PcmChunk other = (PcmChunk) o;
        if (!Objects.equals(this.bytes, other.bytes)) {
            return false;
        }
        if (sampleRate != other.sampleRate) {
            return false;
        }
        if (channelCount != other.channelCount) {
            return false;
        }
        return sequence == other.sequence;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual multiply-by-31 scheme, starting from the array's
        // content hash. Two chunks that differ only in sequence, 1 versus 2, get hashes that
        // differ by 1.
        int result = Arrays.hashCode(bytes) * 31;
        result = (Integer.hashCode(sampleRate) + result) * 31;
        result = (Integer.hashCode(channelCount) + result) * 31;
        return Long.hashCode(sequence) + result;
    }

    @Override
    public final String toString() {
        // Prints every byte of the array, so the text grows with the chunk size.
        return "PcmChunk(bytes=" + Arrays.toString(bytes) + ", sampleRate=" + sampleRate + ", channelCount=" + channelCount
                + ", sequence=" + sequence + ")";
    }
}
