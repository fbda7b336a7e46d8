/*
 * Packs and unpacks the little-endian binary messages of a device command protocol, and holds a
 * few string and toast helpers. The nested toBytes builders write ints, fixed-width byte fields
 * and timestamps at set offsets in a ByteBuffer of fixed size, so unwritten bytes stay zero. The
 * record classes go the other way: their constructors read a reply buffer at fixed offsets through
 * ByteUtil, and the sensor records also pass each value to their SensorBaseBean setters. The
 * string helpers turn NUL-padded byte fields from those replies into text. The static client field
 * is shared by showToast, which creates it on first use, and release, which cancels it but leaves
 * it in place.
 */
package app.util;

import android.content.Context;

import app.ui.ToastHelper;

import com.raltazo.acebell.bean.SensorBaseBean;
import com.tutk.IOTC.Packet;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProtocolMessages {
	/**
	 * Assigned only by showToast and never set back to null in this class, so every showToast
	 * after the first reuses one ToastHelper.
	 */
	public static ToastHelper client;

	/**
	 * Cancels without clearing the field, so a later showToast reuses the same instance.
	 */
	public static void release() {
		// Calling release before any showToast finds client null and does nothing.
		if(client != null){
			client.cancel();
		}
	}

    public static boolean containsInvalidChar(String str) {
        for (int i = 0, len = str.length(); i < len; i++) {
            if (!isValidXmlChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts tab (0x9), LF (0xA), CR (0xD), 0x20 to 0xD7FF and 0xE000 to 0xFFFD, plus the other
     * values listed; any other control char below 0x20, such as 0x1 or 0x1B, is rejected, and so
     * are 0xFFFE and 0xFFFF.
     */
    private static boolean isValidXmlChar(char c) {
        return c == 0x0 ||
                c == 0x9 ||
                c == 0xA ||
                c == 0xD ||
                (c >= 0x20 && c <= 0xD7FF) ||
                (c >= 0xE000 && c <= 0xFFFD) ||
                (c >= 0x10000 && c <= 0x10FFFF);
    }

    /**
     * Decodes the whole array, NULs included, and then trims it; String.trim strips chars up to
     * U+0020 from both ends, which includes NUL, so {'A','B',0,0} gives "AB", while {'A',0,'B'}
     * keeps its inner NUL.
     */
    public static String decodeUtf8(byte[] bytes) {
        String result = "";
        try {
            result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the charset lookup fails, result is still "", so the method returns an empty
            // string and does not throw.
            e.printStackTrace();
        }
        return result.trim();
    }

    /**
     * Stops at the first zero byte, or runs to the end of the array if there is none, so
     * {'h','i',0,'x'} gives "hi" and the bytes after the terminator are never read.
     */
    public static String bytesToCString(byte[] rawBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawBytes.length; i++) {
            byte rawByte = rawBytes[i];
            if (rawByte == 0) {
                break;
            }
            // Each byte becomes one char with no charset decoding; bytes 0x01 to 0x7F map to the
            // same ASCII chars, and bytes 0x80 and up are sign-extended, so 0xE9 becomes U+FFE9.
            // Multi-byte UTF-8 names need decodeUtf8Terminated instead.
            sb.append((char) rawByte);
        }
        return sb.toString();
    }
    /**
     * Unlike decodeUtf8, the bytes after the first zero are ignored: {'A',' ',0,'B'} decodes only
     * "A " and trims to "A", and an array that starts with 0 gives "".
     */
    public static String decodeUtf8Terminated(byte[] bytes) {
        // 查找终止符位置（0x00），若无则使用全长度
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) end++;

        String result = "";
        try {
            // 使用 UTF-8 编码解析有效部分
            result = new String(bytes, 0, end, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.trim();
    }
    /**
     * Creates the shared ToastHelper lazily on the first call and then always delegates to it, so
     * a later call can replace the toast that an earlier call is showing through that same
     * instance.
     */
    public static void showToast(Context context, String text) {
        if(client == null){
            client = new ToastHelper();
        }
        client.show(context, null, text);
    }


    /**
     * Maps each media selector to the int code that getValue returns: 0 video, 1 audio, 2 both.
     */
    public enum SioType
	{
		SIO_TYPE_VIDEO(0),
		SIO_TYPE_AUDIO(1),
		SIO_TYPE_ALL(2);

		private int value;

		SioType(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * The codes start at 1, not at the ordinal: STREAM_FIRST.getValue() is 1 and
	 * STREAM_LOW.getValue() is 3, so callers must send getValue() and not ordinal().
	 */
	public enum StreamType
	{
		STREAM_FIRST(1),
		STREAM_SECOND(2),
		STREAM_LOW(3);

		private int value;

		StreamType(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}
	}


	/**
	 * Writes four ints, four bytes each, into 16 bytes; toBytes(1, 2, 3, 4) gives 01 00 00 00 02
	 * 00 00 00 03 00 00 00 04 00 00 00.
	 */
	public static class FourIntBytes {
		public static byte[] toBytes(int p1,int p2,int p3,int p4) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.putInt(p2);
			byteBuffer.putInt(p3);
			byteBuffer.putInt(p4);
			// The buffer is not flipped, so after position(0) the limit is still the capacity and
			// remaining() is the full allocated size; the copy therefore always returns the whole
			// buffer, zero tail included, and this idiom is repeated by each builder below.
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Takes its four bytes from Packet.intToByteArray_Little and not from a ByteBuffer; the
	 * arraycopy throws if that array is shorter than 4, and any bytes after the fourth are
	 * dropped.
	 */
	public static class PacketIntBytes {
		public static byte[] toBytes(int data) {
			byte[] bytes = new byte[4];
			System.arraycopy(Packet.intToByteArray_Little(data), 0, bytes, 0, 4);
			return bytes;
		}
	}

	/**
	 * Builds 72 bytes: p1 from offset 0, p2 at 64, p3 at 65, and 66 to 71 left zero.
	 */
	public static final class PaddedBlockBytes {
		public static final byte[] toBytes(byte[] p1,byte p2,byte p3) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(72);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			// The jump to 64 is absolute, so if p1 is longer than 64 bytes its bytes 64 and 65 are
			// overwritten by p2 and p3; if p1 is longer than 72, the earlier put throws
			// BufferOverflowException.
			byteBuffer.position(64);
			byteBuffer.put(p2);
			byteBuffer.put(p3);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}

		/**
		 * Same 72-byte frame with only p1 written; a 10-byte p1 gives those 10 bytes followed by
		 * 62 zeros.
		 */
		public static final byte[] toBytes(byte[] p1) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(72);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Writes three ints at 0, 4 and 8 and the single byte p4 at 12, so the 16-byte result ends
	 * with three zero bytes at 13 to 15.
	 */
	public static final class TripleIntBytes {
		public static final byte[] toBytes(int p1,int p2,int p3,byte p4) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.putInt(p2);
			byteBuffer.putInt(p3);
			byteBuffer.put(p4);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Produces the same four little-endian bytes as IntToBytes; 258 gives 02 01 00 00.
	 */
	public static final class IntToBytesFinal {
		public static final byte[] toBytes(int p1) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * The buffer holds 20 bytes but only three ints go in, so bytes 12 to 19 of the result are
	 * always zero.
	 */
	public static final class ThreeIntBytes {
		public static final byte[] toBytes(int p1,int p2,int p3) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 5);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.putInt(p2);
			byteBuffer.putInt(p3);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * 8 bytes, p1 then p2; toBytes(1, -1) gives 01 00 00 00 FF FF FF FF.
	 */
	public static final class TwoIntBytes {
		public static final byte[] toBytes(int p1,int p2) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 2);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.putInt(p2);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Returns exactly 4 bytes with no trailing zeros, the same output as IntToBytes.
	 */
	public static final class PaddedIntBytesFinal {
		public static final byte[] toBytes(int p1) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Plain 4-byte little-endian int; -1 gives FF FF FF FF and 0x12345678 gives 78 56 34 12.
	 */
	public static final class IntToBytes {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static final class IntBytesCore {
		public final static byte[] toBytes(int data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesLast {
		public static byte[] toBytes(int data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Builds 84 bytes: p1 from 0, p2 at 12, int p3 at 32, int p4 at 36, p5 from 40, int p6 at 60
	 * and p7 from 64.
	 */
	public static class BlockBytesNoTail {
		public static byte[] toBytes(byte[] p1,byte[] p2,int p3,int p4, byte[] p5, int p6,  byte[] p7) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(84);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.position(12);
			byteBuffer.put(p2);
			// Each reposition is absolute, so a p2 longer than 20 bytes loses its tail to p3, and
			// a p1 longer than 12 loses bytes to p2 in the same way.
			byteBuffer.position(32);
			byteBuffer.putInt(p3);
			byteBuffer.putInt(p4);
			byteBuffer.put(p5);
			// p5 has room for 20 bytes, from 40 to 59; anything longer is overwritten by p6.
			byteBuffer.position(60);
			byteBuffer.putInt(p6);
			// p7 fills 64 to 83, so it may be at most 20 bytes, or the put throws
			// BufferOverflowException; a shorter p7 leaves zeros up to 84.
			byteBuffer.put(p7);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesPacked {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Byte-for-byte the same 84-byte layout as BlockBytesNoTail, with the same field limits.
	 */
	public static class LargeBlockBytes {
		public static byte[] toBytes(byte[] p1,byte[] p2,int p3,int p4, byte[] p5, int p6 , byte[] p7) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(84);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.position(12);
			byteBuffer.put(p2);
			byteBuffer.position(32);
			byteBuffer.putInt(p3);
			byteBuffer.putInt(p4);
			byteBuffer.put(p5);
			byteBuffer.position(60);
			byteBuffer.putInt(p6);
			byteBuffer.put(p7);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static final class IntArrayBytes {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return bytes;
		}
	}

	/**
	 * Builds 156 bytes: int p1 at 0, p2 from 4, p3 from 36, int p4 at 56, p5 from 60 and p6 from
	 * 92 to the end.
	 */
	public static class CommandBlockBytes {
		public static byte[] toBytes(int p1,byte[] p2,byte[] p3,int p4, byte[] p5, byte[] p6) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(156);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.put(p2);//offset 4
			// p2 has 32 bytes of room, from 4 to 35; a longer p2 is overwritten by p3.
			byteBuffer.position(36);
			byteBuffer.put(p3);
			// p3 has 20 bytes, from 36 to 55, before p4 is written at 56.
			byteBuffer.position(56);
			byteBuffer.putInt(p4);
			byteBuffer.put(p5);
			// p5 has 32 bytes, from 60 to 91, before p6 starts.
			byteBuffer.position(92);
			// p6 may be at most 64 bytes, from 92 to 155, or the put throws
			// BufferOverflowException.
			byteBuffer.put(p6);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Three 64-byte slots at 0, 64 and 128, 192 bytes in all; each array over 64 bytes loses its
	 * tail to the next one, and p3 over 64 throws.
	 */
	public static final class ThreeBlockBytes {
		public static byte[] toBytes(byte[] p1,byte[] p2,byte[] p3) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(192);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.position(64);
			byteBuffer.put(p2);
			byteBuffer.position(128);
			byteBuffer.put(p3);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Parses an 8-byte reply: int channel at 0, mode byte at 4 and three bytes at 5 to 7 kept in
	 * reserved; info shorter than 8 bytes throws an index exception.
	 */
	public static class StatusRecord {
		public int channel;
		public byte mode;
		/**
		 * Package-private and not exposed by a getter; it only holds the three trailing bytes.
		 */
		byte reserved[] = new byte[3];
		public static int getSize() {return 8;}

		public StatusRecord(byte[] info) {
			channel = ByteUtil.readInt(info, 0);
			mode = info[4];
			System.arraycopy(info, 5, reserved, 0, reserved.length);
		}
	}

    /**
     * Same 4-byte encoding as IntToBytes.
     */
    public static final class IntBufferBytes {
        public static byte[] toBytes(int integer) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(integer);
            byteBuffer.position(0);
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            return bytes;
        }
    }

    /**
     * Same 4-byte encoding as IntToBytes.
     */
    public static final class IntBytesBasic {
        public static byte[] toBytes(int integer) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(integer);
            byteBuffer.position(0);
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            return bytes;
        }
    }

	/**
	 * Writes p1, then startValue, endValue and count as ints, the seven weekDays bytes and the
	 * enabled byte, 19 bytes after p1; p1 may be at most 13 bytes, and a 12-byte p1 leaves exactly
	 * one zero byte at 31.
	 */
	public static final class RecordBytes {
		public static byte[] toBytes(byte[] p1,ScheduleRecord p2) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(32);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.putInt(p2.startValue);
			byteBuffer.putInt(p2.endValue);
			byteBuffer.putInt(p2.count);
			// A ScheduleRecord parsed from bytes holds the chars '0' and '1' here, so unless the
			// caller changes them this writes 0x30 and 0x31, not the 0 and 1 it read; the same
			// applies to enabled.
			byteBuffer.put(p2.weekDays);
			byteBuffer.put(p2.enabled);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * p1 is followed directly by the int, not at a fixed offset: a 12-byte p1 puts p2 at 12 to 15,
	 * while an 8-byte p1 puts it at 8 to 11 and leaves 12 to 15 zero; p1 over 12 bytes throws.
	 */
	public static final class PrefixedIntBytes {
		public static byte[] toBytes(byte[] p1,int p2) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.putInt(p2);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Parses a 20-byte schedule reply: ints startValue at 0, endValue at 4 and count at 8, seven
	 * day flags at 12 to 18, and the enabled flag at 19.
	 */
	public static final class ScheduleRecord implements Serializable{
		public int startValue;
		public int endValue;
		public int count;
		public byte[] weekDays = new byte[7];
		public byte enabled;
		public static int getSize() {return 20;}

		public ScheduleRecord(byte[] info) {
			startValue= ByteUtil.readInt(info, 0);
			endValue = ByteUtil.readInt(info, 4);
			count= ByteUtil.readInt(info, 8);
			byte[] days = new byte[7];
			System.arraycopy(info, 12, days, 0, days.length);
			// 0/1 flags become the characters '0'/'1'
			for (int i = 0; i < 7; i++) {
				// Only 0 and 1 are turned into chars; any other value is copied as it is, so a
				// flag of 2 stays the byte 2.
				if (days[i] == 0)
					days[i] = (byte)'0';
				else if (days[i] == 1)
					days[i] = (byte)'1';
			}
			System.arraycopy(days, 0, weekDays, 0, weekDays.length);
			// Any nonzero byte counts as on: 0 gives '0', and 1, 5 or -1 all give '1'.
			enabled = (info[19]==0) ? (byte)'0' : (byte)'1';
		}

		/**
		 * Leaves the ints at 0, weekDays as seven zero bytes and enabled as 0, for callers that
		 * fill the fields themselves before RecordBytes.
		 */
		public ScheduleRecord() {}
	}

	/**
	 * Parses 92 bytes: int channel at 0, username at 4 to 35, password at 36 to 67, address at 68
	 * to 87, flag1 at 88, flag2 at 89 and port at 90 to 91.
	 */
	public static class ChannelInfo implements Serializable{
		public int channel;
		public byte username[] = new byte[32];
		public byte password[] = new byte[32];
		public byte address[] = new byte[20];
		public byte flag1;
		public byte flag2;
		public byte port[] = new byte[2];

		public ChannelInfo() {}

		public ChannelInfo(byte[] info) {
			channel = ByteUtil.readInt(info, 0);
			System.arraycopy(info, 4, username, 0, username.length);
			System.arraycopy(info, 36, password, 0, password.length);
			System.arraycopy(info, 68, address, 0, address.length);
			flag1 = info[88];
			flag2 = info[89];
			// The two port bytes are kept raw, and their byte order is left to the caller.
			System.arraycopy(info, 90, port, 0, port.length);
		}

		public static int getSize() {return 92;}
	}


	/**
	 * Writes the int at 0 to 3 and leaves 4 to 7 zero, so 7 gives 07 00 00 00 00 00 00 00.
	 */
	public static final class PaddedIntBytes {
		public static byte[] toBytes(int data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}


	/**
	 * Builds 348 bytes: three ints at 0, 4 and 8, then p4 from 12; p4 may be up to 336 bytes, and
	 * one longer throws instead of being cut as RecordPlanSet does.
	 */
	public static class LargeHeaderBytes {
		public static byte[] toBytes(int p1,int p2,int p3,byte[] p4) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(348);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(p1);
			byteBuffer.putInt(p2);
			byteBuffer.putInt(p3);
			byteBuffer.put(p4);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * The 84-byte BlockBytesNoTail layout followed by one more int, p8 at 84, for 88 bytes in all.
	 */
	public static class ExtendedBlockBytes {
		public static byte[] toBytes(byte[] p1,byte[] p2,int p3,int p4, byte[] p5, int p6, byte[] p7, int p8) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(88);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);

			byteBuffer.position(12);
			byteBuffer.put(p2);
			byteBuffer.position(32);
			byteBuffer.putInt(p3);
			byteBuffer.putInt(p4);

			byteBuffer.put(p5);
			byteBuffer.position(60);
			byteBuffer.putInt(p6);

			byteBuffer.put(p7);
			// Absolute jump, so p7 gets 20 bytes, from 64 to 83; longer data is overwritten by p8.
			byteBuffer.position(84);
			byteBuffer.putInt(p8);

			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 88-byte layout and limits as ExtendedBlockBytes.
	 */
	public static class ExtendedBlockBytesAlt {
		public static byte[] toBytes(byte[] p1,byte[] p2,int p3,int p4, byte[] p5, int p6, byte[] p7, int p8) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(88);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);

			byteBuffer.position(12);
			byteBuffer.put(p2);
			byteBuffer.position(32);
			byteBuffer.putInt(p3);
			byteBuffer.putInt(p4);

			byteBuffer.put(p5);
			byteBuffer.position(60);
			byteBuffer.putInt(p6);

			byteBuffer.put(p7);
			byteBuffer.position(84);
			byteBuffer.putInt(p8);

			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Builds 40 bytes: p1 from 0, p2 from 12, int p3 at 32 and p4 from 36; p4 has only 4 bytes of
	 * room, so one longer throws BufferOverflowException.
	 */
	public static class MixedBlockBytes {
		public static byte[] toBytes(byte[] p1,byte[] p2,int p3,byte[] p4) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(40);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1);
			byteBuffer.position(12);
			byteBuffer.put(p2);
			byteBuffer.position(32);
			byteBuffer.putInt(p3);
			byteBuffer.position(36);
			byteBuffer.put(p4);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * A p1 longer than 12 bytes is cut off by p2 at 12, and a p2 longer than 20 bytes throws.
	 */
	public static class PairBlockBytes {
		public static byte[] toBytes(byte[] p1,byte[] p2) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(32);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1); //0-12
			byteBuffer.position(12);
			byteBuffer.put(p2); // 12-32
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 32-byte layout as PairBlockBytes.
	 */
	public static class PairBlockBytesAlt {
		public static byte[] toBytes(byte[] p1,byte[] p2) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(32);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(p1); //0-12
			byteBuffer.position(12);
			byteBuffer.put(p2); // 12-32
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesSimple {
		public static byte[] toBytes(int data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesRaw {
		public static byte[] toBytes(int data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesPlain {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesDefault {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesStandard {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Same 4-byte encoding as IntToBytes.
	 */
	public static class IntBytesCommon {
		public static byte[] toBytes(int integer) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(integer);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Builds 20 bytes: info in 0 to 11, channel at 12 and size at 16; info shorter than 12 leaves
	 * a zero gap before channel, and longer info is overwritten by it.
	 */
	public static class TrailerBytes {
		public static byte[] toBytes(byte[] info,int channel,int size) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(20);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(info);
			byteBuffer.position(12);
			byteBuffer.putInt(channel);
			byteBuffer.putInt(size);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Builds 36 bytes: channel at 0, then username from 4; a name under 32 bytes is zero-filled,
	 * so NUL-terminated readers stop at its end, and one over 32 throws.
	 */
	public static class SmallBlockBytes {
		public static byte[] toBytes(int channel,byte[] username) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(36);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(channel);
			byteBuffer.put(username);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Builds 68 bytes: channel at 0, then up to 64 bytes of data, zero-filled after it.
	 */
	public static class MediumBlockBytes {
		public static byte[] toBytes(int channel,byte[] data) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(68);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(channel);
			byteBuffer.put(data);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * Pads info to exactly 12 bytes with trailing zeros; a 5-byte info gives 5 bytes and 7 zeros,
	 * and info over 12 bytes throws.
	 */
	public static final class HeaderBytes {
		public static byte[] toBytes(byte[] info) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(12);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(info);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}


	/**
	 * Builds 24 bytes: int size at 0, start at 4 to 11, end at 12 to 19 (each 8 bytes from
	 * GmtTimestamp.toBytes) and int mask at 20.
	 */
	public static class TimeRangeBytes {
		public static byte[] toBytes(int size,GmtTimestamp start,GmtTimestamp end,int mask) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(24);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(size);
			byteBuffer.put(GmtTimestamp.toBytes(start));
			byteBuffer.put(GmtTimestamp.toBytes(end));
			byteBuffer.putInt(mask);
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	public static final class TimedIntBytes {
		public static byte[] toBytes(int data,GmtTimestamp timestamp) {
			// After the int and the timestamp, 12 bytes are written, so 12 to 15 of the 16-byte
			// result are always zero.
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(data);
			byteBuffer.put(GmtTimestamp.toBytes(timestamp)); // 8-byte timestamp
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * info fills 0 to 11; shorter info leaves zeros before channel, and info longer than 12 has
	 * its bytes from 12 on overwritten by the channel.
	 */
	public static class TailIntBytes {
		public static byte[] toBytes(byte[] info,int channel) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.put(info);
			byteBuffer.position(12);
			byteBuffer.putInt(channel); // 12-16
			byteBuffer.position(0);
			byte[] bytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(bytes);
			return  bytes;
		}
	}

	/**
	 * A calendar date and time in GMT, held as a short year and six single-byte fields that match
	 * the 8-byte wire form of toBytes and encodeFields.
	 */
	public static class GmtTimestamp implements Serializable{
		public short year;
		public byte month;
		public byte day;
		public byte weekday;
		public byte hour;
		public byte minute;
		public byte second;

		/**
		 * Works in GMT whatever the device's zone is; time 0 gives year 1970, month 1, day 1,
		 * weekday 5 and 0:0:0.
		 */
		public GmtTimestamp(long time) {
			new Date(time);
			Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			gmtCal.setTimeInMillis(time);

			// Calendar.MONTH counts from 0, so one is added to get 1 to 12; DAY_OF_WEEK is sent as
			// Calendar numbers it, 1 for Sunday to 7 for Saturday.
			byte[] bytes = encodeFields(gmtCal.get(Calendar.YEAR),
					gmtCal.get(Calendar.MONTH) + 1, gmtCal.get(Calendar.DATE), gmtCal.get(Calendar.DAY_OF_WEEK),
					gmtCal.get(Calendar.HOUR_OF_DAY), gmtCal.get(Calendar.MINUTE), gmtCal.get(Calendar.SECOND));

			// The fields are read back out of the encoded bytes rather than set straight from the
			// calendar, so they hold exactly what encodeFields wrote, including any narrowing to
			// byte.
			year = ByteUtil.readShort(bytes, 0);
			month = bytes[2];
			day = bytes[3];
			weekday = bytes[4];
			hour = bytes[5];
			minute = bytes[6];
			second = bytes[7];
		}

		/**
		 * Writes the same 8-byte layout as encodeFields, year in 0 to 1, then month, day, weekday,
		 * hour, minute and second in 2 to 7, but takes the fields of an existing object.
		 */
		public static byte[] toBytes(GmtTimestamp timestamp) {
			byte[] bytes = new byte[8];
			System.arraycopy(ByteUtil.shortToBytes(timestamp.year), 0, bytes, 0, 2);
			bytes[2] = (byte)timestamp.month;
			bytes[3] = (byte)timestamp.day;
			bytes[4] = (byte)timestamp.weekday;
			bytes[5] = (byte)timestamp.hour;
			bytes[6] = (byte)timestamp.minute;
			bytes[7] = (byte)timestamp.second;
			return  bytes;
		}

		/**
		 * Each value is cast to byte, so only values from -128 to 127 come out unchanged; the
		 * calendar fields passed in here are all within that range, and year is narrowed to short.
		 */
		public static byte[] encodeFields(int year,int month,int day,int weekday,int hour,int minunte,int second) {
			byte[] bytes = new byte[8];
			System.arraycopy(Packet.shortToByteArray_Little((short)year), 0, bytes, 0, 2);
			bytes[2] = (byte)month;
			bytes[3] = (byte)day;
			bytes[4] = (byte)weekday;
			bytes[5] = (byte)hour;
			bytes[6] = (byte)minunte;
			bytes[7] = (byte)second;
			return bytes;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(year);
			builder.append("-");
			builder.append(month);
			builder.append("-");
			builder.append(day);
			builder.append(" ");
			builder.append(hour);
			builder.append(":");
			builder.append(minute);
			builder.append(":");
			builder.append(second);
			return builder.toString();
		}
	}

	/**
	 * Parses a 96-byte sensor record: devId 0 to 11, devName 12 to 31, then signal, battery,
	 * sensorSwitch, linkCamera and camPreset each read as a short at 32, 36, 40, 44 and 48,
	 * linkSocket 52 to 71, socketActivated at 72 and linkAlarm 76 to 95.
	 */
	public static class SensorInfo extends SensorBaseBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public byte[] devId;
		public byte[] devName;
		public byte[] linkSocket;
		public byte[] linkAlarm;
		public int signal;
		public int battery;
		public int sensorSwitch;
		public int linkCamera;
		public int camPreset;
		public int socketActivated;
		public static int getSize() { return 96;}

		public SensorInfo(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			linkSocket = new byte[20];
			linkAlarm = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			sensorSwitch = ByteUtil.readShort(info, 40);
			linkCamera = ByteUtil.readShort(info, 44);
			camPreset = ByteUtil.readShort(info, 48);
			System.arraycopy(info, 52, linkSocket, 0, linkSocket.length);
			socketActivated = ByteUtil.readShort(info, 72);
			System.arraycopy(info, 76, linkAlarm, 0, linkAlarm.length);
			// Every parsed value is also passed to the SensorBaseBean setters, so code that only
			// holds the base type sees the same data as these public fields.
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			super.setSensorSwitch(sensorSwitch);
			super.setLinkCamera(linkCamera);
			super.setCamPreset(camPreset);
			super.setLinkSocket(linkSocket);
			super.setSocketActivated(socketActivated);
			super.setLinkAlarm(linkAlarm);
		}
	}

	/**
	 * The 44-byte short form: only devId, devName and the shorts at 32, 36 and 40 of the
	 * SensorInfo layout, and only those five are passed to the base bean.
	 */
	public static class SensorDevice extends SensorBaseBean implements Serializable {
		public byte[] devId;
		public byte[] devName;
		public int signal;
		public int battery;
		public int sensorSwitch;

		public static int getSize() {return 44;}

		public SensorDevice(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			sensorSwitch = ByteUtil.readShort(info, 40);
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			super.setSensorSwitch(sensorSwitch);
		}
	}

	/**
	 * Parses the same 44-byte layout as SensorDevice and differs only in declaring
	 * serialVersionUID.
	 */
	public static class SensorDeviceV2 extends SensorBaseBean implements Serializable {
		private static final long serialVersionUID = 1L;

		public byte[] devId;
		public byte[] devName;
		public int signal;
		public int battery;
		public int sensorSwitch;

		public static int getSize() {return 44;}

		public SensorDeviceV2(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			sensorSwitch = ByteUtil.readShort(info, 40);
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			super.setSensorSwitch(sensorSwitch);
		}
	}

	/**
	 * The 96-byte SensorInfo layout plus a sensitivity short at 96, for a 100-byte record, with
	 * sensitivity also passed to the base bean.
	 */
	public static class SensorFullInfo extends SensorBaseBean implements Serializable {
		public byte[] devId;
		public byte[] devName;
		public byte[] linkSocket;
		public byte[] linkAlarm;
		public int signal;
		public int battery;
		public int sensorSwitch;
		public int linkCamera;
		public int camPreset;
		public int socketActivated;
		public int sensitivity;
		public static int getSize() { return 100;}

		public SensorFullInfo(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			linkSocket = new byte[20];
			linkAlarm = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			sensorSwitch = ByteUtil.readShort(info, 40);
			linkCamera = ByteUtil.readShort(info, 44);
			camPreset = ByteUtil.readShort(info, 48);
			System.arraycopy(info, 52, linkSocket, 0, linkSocket.length);
			socketActivated = ByteUtil.readShort(info, 72);
			System.arraycopy(info, 76, linkAlarm, 0, linkAlarm.length);
			sensitivity = ByteUtil.readShort(info, 96);
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			super.setSensorSwitch(sensorSwitch);
			super.setLinkCamera(linkCamera);
			super.setCamPreset(camPreset);
			super.setLinkSocket(linkSocket);
			super.setSocketActivated(socketActivated);
			super.setLinkAlarm(linkAlarm);
			super.setSensitivity(sensitivity);
		}
	}

	/**
	 * Same 100-byte layout and setters as SensorFullInfo.
	 */
	public static class SensorFullInfoV2 extends SensorBaseBean implements Serializable {
		public byte[] devId;
		public byte[] devName;
		public byte[] linkSocket;
		public byte[] linkAlarm;
		public int signal;
		public int battery;
		public int sensorSwitch;
		public int linkCamera;
		public int camPreset;
		public int socketActivated;
		public int sensitivity;
		public static int getSize() { return 100;}

		public SensorFullInfoV2(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			linkSocket = new byte[20];
			linkAlarm = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			sensorSwitch = ByteUtil.readShort(info, 40);
			linkCamera = ByteUtil.readShort(info, 44);
			camPreset = ByteUtil.readShort(info, 48);
			System.arraycopy(info, 52, linkSocket, 0, linkSocket.length);
			socketActivated = ByteUtil.readShort(info, 72);
			System.arraycopy(info, 76, linkAlarm, 0, linkAlarm.length);
			sensitivity = ByteUtil.readShort(info, 96);
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			super.setSensorSwitch(sensorSwitch);
			super.setLinkCamera(linkCamera);
			super.setCamPreset(camPreset);
			super.setLinkSocket(linkSocket);
			super.setSocketActivated(socketActivated);
			super.setLinkAlarm(linkAlarm);
			super.setSensitivity(sensitivity);
		}
	}

	/**
	 * Like SensorInfo without the switch slot, so each field after battery sits 4 bytes earlier:
	 * linkCamera at 40, camPreset at 44, linkSocket 48 to 67, socketActivated at 68 and linkAlarm
	 * 72 to 91, 92 bytes in all.
	 */
	public static class SensorLinkInfo extends SensorBaseBean implements Serializable {
		public byte[] devId;
		public byte[] devName;
		public byte[] linkSocket;
		public byte[] linkAlarm;
		public int signal;
		public int battery;
		public int linkCamera;
		public int camPreset;
		public int socketActivated;
		public static int getSize() { return 92;}

		public SensorLinkInfo(byte[] info){
			devId = new byte[12];
			devName = new byte[20];
			linkSocket = new byte[20];
			linkAlarm = new byte[20];
			System.arraycopy(info, 0, devId, 0, devId.length);
			System.arraycopy(info, 12, devName, 0, devName.length);
			signal = ByteUtil.readShort(info, 32);
			battery = ByteUtil.readShort(info, 36);
			linkCamera = ByteUtil.readShort(info, 40);
			camPreset = ByteUtil.readShort(info, 44);
			System.arraycopy(info, 48, linkSocket, 0, linkSocket.length);
			socketActivated = ByteUtil.readShort(info, 68);
			System.arraycopy(info, 72, linkAlarm, 0, linkAlarm.length);
			super.setSzDevID(devId);
			super.setSzDevName(devName);
			super.setSignal(signal);
			super.setBattery(battery);
			// this layout carries no switch value; the inherited one is kept
			super.setSensorSwitch(SensorSwitch);
			super.setLinkCamera(linkCamera);
			super.setCamPreset(camPreset);
			super.setLinkSocket(linkSocket);
			super.setSocketActivated(socketActivated);
			super.setLinkAlarm(linkAlarm);
		}
	}

	/**
	 * One door-station entry of the camera list (33111, notify 2): version is the camera index the
	 * commands carry, sessionId its online state (1 online), channelId its type (unlock / timeline
	 * rows depend on it), sequence the number reported to the server, payload its name.
	 */
	public static final class AuthHeader {
		public int version;
		public int sessionId;
		public int channelId;
		public int sequence;
		public byte[] payload = new byte[32];
		/**
		 * Four 4-byte ints and the 32-byte payload, 48 bytes; callers stepping through a list of
		 * entries need this stride.
		 */
		public static int getSize() {return 16 + 32;}
		/**
		 * Neither constructor sets this, so it starts false until a caller changes it.
		 */
		public boolean ready = false;

		public AuthHeader() {
		}

		/**
		 * Needs at least 48 bytes from the start of the given array; to read the n-th entry of a
		 * list, the caller must slice or offset it by n times getSize() first.
		 */
		public AuthHeader(byte[] bytes) {
			version = ByteUtil.readInt(bytes, 0);
			sessionId = ByteUtil.readInt(bytes, 4);
			channelId = ByteUtil.readInt(bytes, 8);
			sequence = ByteUtil.readInt(bytes, 12);
			System.arraycopy(bytes, 16, payload, 0, payload.length);
		}
	}

	/** 1109: the target (channel) whose record plan is asked; the 1110 reply is [int mode][int quality][336-byte plan]. */
	public static final class RecordPlanGet {
		public static byte[] toBytes(int target) {
			// Gives the same 4 bytes as IntToBytes, taken straight from the backing array with
			// array() and not copied.
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(target).array();
		}
	}

	/**
	 * 1111: [int target][int mode 0 off / 1 always / 2 by plan][int quality 0 SD / 1 HD] + the plan,
	 * 7 days x 48 half hours, one byte each (1 = record).
	 */
	public static final class RecordPlanSet {
		public static byte[] toBytes(int target, int mode, int quality, byte[] plan) {
			// Allocates the 12-byte header plus 336 plan bytes, 348 in all.
			ByteBuffer b = ByteBuffer.allocate(12 + 336).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(target).putInt(mode).putInt(quality);
			// A null plan leaves all 336 plan bytes zero, so no half hour is marked 1; a shorter
			// plan is zero-filled after its end, and a longer one is cut at 336 bytes instead of
			// throwing.
			if (plan != null) {
				b.put(plan, 0, Math.min(plan.length, 336));
			}
			// array() returns the whole 348-byte backing array whatever the position is, so the
			// zero fill is always sent.
			return b.array();
		}
	}
}
