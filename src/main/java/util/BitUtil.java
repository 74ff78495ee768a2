package util;

import java.util.BitSet;

/**
 * The bits of a byte: bit i of the set is bit i of the byte, 0 being the lowest.
 */
public final class BitUtil {

    private BitUtil() {
    }

    public static BitSet toBitSet(byte b) {
        BitSet bits = new BitSet(8);
        for (int i = 0; i < 8; i++) {
            if (((b >> i) & 1) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }
}
