/*
 * Renders byte arrays as text in three ways: one flag character per byte, spaced hex, or
 * comma-separated signed decimals.
 */
package app.codec;

/**
 * Turns flag arrays from the device into strings.
 */
public class BitUtil {

    /**
     * One character per byte: '1' for a set flag, '0' for zero. The month-flag replies carry one
     * byte per day, so character d-1 is the flag of day d.
     */
    public static String toBitString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Any non-zero byte counts as set, so 1 and -1 both give '1'. The array {1,0,2} gives
            // "101".
            sb.append(b != 0 ? '1' : '0');
        }
        return sb.toString();
    }

    /** Two lower-case hex digits per byte, space separated; "null" for no data. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xff prints negatives as unsigned: -1 becomes "ff" rather than
            // "ffffffff".
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** Each byte's value in decimal, comma separated: flags 1,0 give "1,0"; the characters '1','0' give "49,48". */
    public static String toBits(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Appends the signed value, so a byte 0xff prints as "-1".
            sb.append(bytes[i]);
        }
        return sb.toString();
    }
}
