// Stand-in for media3's TsUtil.readPcrFromPacket.
package a;

import K.t_2;

public final class a_2 {
    private a_2() {
    }

    /** The PCR of the TS packet at start when its PID is pcrPid and it carries one, else TIME_UNSET. */
    public static long B(t_2 packet, int start, int pcrPid) {
        long unset = -9223372036854775807L;
        packet.M(start);
        if (packet.a() < 5) {
            return unset;
        }
        int header = packet.readInt();
        if ((header & 0x800000) != 0 || ((header & 0x1FFF00) >> 8) != pcrPid || (header & 0x20) == 0) {
            return unset;
        }
        int adaptationFieldLength = packet.readUnsignedByte();
        if (adaptationFieldLength >= 7 && packet.a() >= 7 && (packet.readUnsignedByte() & 0x10) == 0x10) {
            byte[] pcr = new byte[6];
            System.arraycopy(packet.a, packet.b, pcr, 0, 6);
            packet.b += 6;
            return (pcr[0] & 0xFFL) << 25 | (pcr[1] & 0xFFL) << 17 | (pcr[2] & 0xFFL) << 9 | (pcr[3] & 0xFFL) << 1
                    | (pcr[4] & 0xFFL) >> 7;
        }
        return unset;
    }
}
