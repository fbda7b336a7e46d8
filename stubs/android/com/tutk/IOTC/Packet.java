// Stand-in for the TUTK P2P SDK's Packet (its byte-order helpers for the command structs), which cannot be had here.
package com.tutk.IOTC;

/**
 * Little-endian conversions between numbers and bytes, as the device structs are laid out.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16
                | (bytes[offset + 3] & 0xff) << 24;
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }
}
