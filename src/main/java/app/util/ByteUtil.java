/*
 * Static helpers that read little-endian ints, shorts and unsigned bytes from reply buffers and
 * turn a short into its two bytes. Ints and short-to-bytes are handed to Packet. swapBytes
 * reverses the byte order of each 4-byte word in place.
 */
package app.util;

import com.tutk.IOTC.Packet;

/**
 * Reads numbers out of device replies. Every multi-byte value on the wire is little-endian.
 */
public class ByteUtil {

    public static int readInt(byte[] bytes, int offset) {
        return Packet.byteArrayToInt_Little(bytes, offset);
    }

    public static int readInt(byte[] bytes) {
        return readInt(bytes, 0);
    }

    /** The first byte, unsigned. */
    public static int readByte(byte[] bytes) {
        return bytes[0] & 0xff;
    }

    public static short readShort(byte[] bytes, int offset) {
        // Low byte first: {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives -1 after the cast to
        // short; offset + 1 must lie inside the array.
        return (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8);
    }

    public static byte[] shortToBytes(short value) {
        return Packet.shortToByteArray_Little(value);
    }

    /**
     * Reverses the byte order of each whole 4-byte word, in place (a trailing part word stays): the
     * host sends most sensor lists with their words in the other byte order.
     */
    public static void swapBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i + 4 <= bytes.length; i += 4) {
            byte b0 = bytes[i];
            byte b1 = bytes[i + 1];
            bytes[i] = bytes[i + 3];
            bytes[i + 1] = bytes[i + 2];
            bytes[i + 2] = b1;
            bytes[i + 3] = b0;
        }
    }
}
