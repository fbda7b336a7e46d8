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
        return (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8);
    }

    public static byte[] shortToBytes(short value) {
        return Packet.shortToByteArray_Little(value);
    }
}
