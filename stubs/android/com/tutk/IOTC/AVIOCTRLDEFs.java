// Stand-in for the TUTK P2P SDK's AVIOCTRLDEFs (its command structs' builders and parsers), which cannot be had here.
// Only the members the app calls, the layouts written from the callers and the device stand-in.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * Command payloads and reply records of the device protocol. Every struct is little-endian with
 * fixed offsets; builders return the whole struct, unused bytes zero.
 */
public class AVIOCTRLDEFs {

    /** Set password, as HostSetting00Activity sends the same struct (818) and reads its reply (819). */
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Copies at most max bytes of src to the buffer's position, then moves past the slot. */
    private static void putFixed(ByteBuffer buf, byte[] src, int max) {
        int start = buf.position();
        if (src != null) {
            buf.put(src, 0, Math.min(src.length, max));
        }
        buf.position(start + max);
    }

    private static byte[] copyOf(byte[] src, int offset, int length) {
        byte[] out = new byte[length];
        if (src != null && offset < src.length) {
            System.arraycopy(src, offset, out, 0, Math.min(length, src.length - offset));
        }
        return out;
    }

    /** Date and time in 8 bytes: short year, then month, day, weekday, hour, minute, second. */
    public static class STimeDay {
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;
        private final byte[] raw;

        public STimeDay(byte[] data) {
            // A short or null array reads as zeros here; the TUTK constructor copies eight bytes
            // straight from the array and throws on a shorter one.
            raw = copyOf(data, 0, 8);
            year = (raw[0] & 0xff) | (raw[1] & 0xff) << 8;
            month = raw[2] & 0xff;
            day = raw[3] & 0xff;
            wday = raw[4] & 0xff;
            hour = raw[5] & 0xff;
            minute = raw[6] & 0xff;
            second = raw[7] & 0xff;
        }

        /** The fields read as local time. */
        public long getTimeInMillis() {
            // Reads the fields in the default time zone, where the TUTK STimeDay builds its
            // Calendar in GMT, so the two results differ by the zone offset.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        }

        public byte[] toByteArray() {
            return raw.clone();
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            ByteBuffer buf = buffer(8);
            buf.putShort((short) year);
            buf.put((byte) month).put((byte) day).put((byte) wday);
            buf.put((byte) hour).put((byte) minute).put((byte) second);
            return buf.array();
        }

        static byte[] fromMillis(long millis) {
            // Breaks the millis down in the default time zone; the TUTK list-event request uses a
            // GMT Calendar for its start and end times.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            return parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                    c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
    }

    /**
     * One recorded event, 80 bytes: utctime (STimeDay) 0-8, event type at 8, status at 9, camera
     * index at 10, file length in seconds at 12, file path 16-80. The other fields are the app's.
     */
    public static class SAvEvent2 {
        public byte[] utctime;
        public byte event;
        public byte status;
        public int camindex;
        public int filetime;
        public byte[] filepath;
        public int moveindex;
        public STimeDay timeDay;
        public String devname;
        public int download_status;
        public int event_file_all_size;
        public int event_file_download_size;
        public String event_file_download_path;

        public static int getTotalSize() {
            return 80;
        }

        /** A shorter array leaves the missing fields zero. */
        public SAvEvent2(byte[] data) {
            byte[] d = copyOf(data, 0, getTotalSize());
            utctime = copyOf(d, 0, 8);
            event = d[8];
            status = d[9];
            camindex = d[10] & 0xff;
            filetime = ByteBuffer.wrap(d, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            filepath = copyOf(d, 16, 64);
        }
    }

    /** One access point, 36 bytes: ssid 0-32, mode, enctype, signal, status. */
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public static int getTotalSize() {
            return 36;
        }

        public SWifiAp(byte[] data) {
            byte[] d = copyOf(data, 0, getTotalSize());
            ssid = copyOf(d, 0, 32);
            mode = d[32];
            enctype = d[33];
            signal = d[34];
            status = d[35];
        }
    }

    /** 792: channel, start and end time (STimeDay), event type, status; 24 bytes. */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startMillis, long endMillis, byte event, byte status) {
            ByteBuffer buf = buffer(24);
            buf.putInt(channel);
            buf.put(STimeDay.fromMillis(startMillis));
            buf.put(STimeDay.fromMillis(endMillis));
            buf.put(event).put(status);
            return buf.array();
        }
    }

    /** 794: channel, command, parameter, STimeDay at 12, file path 24-88. */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] timeDay, byte[] filepath) {
            ByteBuffer buf = buffer(88);
            buf.putInt(channel).putInt(command).putInt(param);
            putFixed(buf, timeDay, 8);
            buf.position(24);
            putFixed(buf, filepath, 64);
            return buf.array();
        }
    }

    /** 33068: int 0, utctime 4-12, camera index at 12, file path 16-80. */
    public static class SIoctrlDownloadFileReq {
        public static byte[] createBuff(int channel, byte[] utctime, byte[] filepath, byte camindex) {
            ByteBuffer buf = buffer(80);
            buf.putInt(channel);
            putFixed(buf, utctime, 8);
            buf.put(camindex);
            buf.position(16);
            putFixed(buf, filepath, 64);
            return buf.array();
        }
    }

    /** 33070: the channel. */
    public static class SIoctrlStopDownloadFileReq {
        public static byte[] createBuff(int channel) {
            return buffer(4).putInt(channel).array();
        }
    }

    /** 33152: channel byte, short year at 2, month at 4, day at 5; 8 bytes. */
    public static class SMsgIoctrlDeleteRecordFileReq {
        public static byte[] createBuff(byte channel, short year, byte month, byte day) {
            ByteBuffer buf = buffer(8);
            buf.put(channel).put((byte) 0).putShort(year).put(month).put(day);
            return buf.array();
        }
    }

    /** 806: channel and a reserved int. The 807 reply is channel and sensitivity. */
    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return buffer(8).putInt(channel).array();
        }
    }

    /** 804: channel and sensitivity (0-100). */
    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int channel, int sensitivity) {
            return buffer(8).putInt(channel).putInt(sensitivity).array();
        }
    }

    /** 33288: channel byte; the 33289 reply is channel byte and volume byte. */
    public static class SMsgAVIoctrlGetDoorbellVolumeReq {
        public static byte[] createBuff(int channel) {
            return buffer(4).put((byte) channel).array();
        }
    }

    /** 33290: channel byte, volume byte (0-2). */
    public static class SMsgAVIoctrlSetDoorbellVolumeReq {
        public static byte[] createBuff(byte channel, byte volume) {
            return buffer(4).put(channel).put(volume).array();
        }
    }

    /** 33154: channel; the 33155 reply is channel and mode. */
    public static class SMsgAVIoctrlGetDoorbellSpeakModeReq {
        public static byte[] createBuff(int channel) {
            return buffer(8).putInt(channel).array();
        }
    }

    /** 33156: channel and mode (0 single, 1 double). */
    public static class SMsgAVIoctrlSetDoorbellSpeakModeReq {
        public static byte[] createBuff(int channel, int mode) {
            return buffer(8).putInt(channel).putInt(mode).array();
        }
    }

    /** 33114: channel, then the name in 24 bytes. */
    public static class SMsgAVIoctrlSetDevofcamNameReq {
        public static byte[] parseContent(int channel, byte[] name) {
            ByteBuffer buf = buffer(28);
            buf.putInt(channel);
            putFixed(buf, name, 24);
            return buf.array();
        }
    }

    /** 33112: channel. */
    public static class SMsgAVIoctrlGetDevofcamInfoReq {
        public static byte[] createBuff(int channel) {
            return buffer(4).putInt(channel).array();
        }
    }

    /** 33280: channel byte at 2, where the set request has it; the 33281 reply has the flags at 0 and 1. */
    public static class SMsgAVIoctrlGetGatewayPushStatusReq {
        public static byte[] createBuff(int channel) {
            byte[] b = new byte[4];
            b[2] = (byte) channel;
            return b;
        }
    }

    /** 33282: motion-alarm push flag, calling push flag, channel. */
    public static class SMsgAVIoctrlSetGatewayPushStatusReq {
        public static byte[] createBuff(byte alarm, byte calling, byte channel) {
            return new byte[]{alarm, calling, channel, 0};
        }
    }

    /** 33284: channel byte at 2; the 33285 reply has the two switches at 0 and 1. */
    public static class SMsgAVIoctrlGetGatewayVolumeReq {
        public static byte[] createBuff(int channel) {
            byte[] b = new byte[4];
            b[2] = (byte) channel;
            return b;
        }
    }

    /** 33286: visible switch, push-calling switch, channel. */
    public static class SMsgAVIoctrlSetGatewayVolumeReq {
        public static byte[] createBuff(byte visible, byte calling, byte channel) {
            return new byte[]{visible, calling, channel, 0};
        }
    }

    /** 33048; the 33049 reply is the volume index as an int. */
    public static class SMsgAVIoctrlGetVolumeReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** 33050: volume index (0 close to 3 high) and a reserved int. */
    public static class SMsgAVIoctrlSetVolumeReq {
        public static byte[] parseContent(int volume, int reserved) {
            return buffer(8).putInt(volume).putInt(reserved).array();
        }
    }

    /** 33046: 0 check / 1 upgrade, target type byte, channel byte. */
    public static class SMsgAVIoctrlUpgradeReq {
        public static byte[] parseContent(int action, byte type, byte channel) {
            return buffer(8).putInt(action).put(type).put(channel).array();
        }
    }

    /** 33076: channel, PIN length, PIN in 16 bytes, then the account in 64 bytes when given. */
    public static class SMsgAVIoctrlSetOpenLockReq {
        public static byte[] createBuff(int channel, int length, byte[] pwd) {
            ByteBuffer buf = buffer(24);
            buf.putInt(channel).putInt(length);
            putFixed(buf, pwd, 16);
            return buf.array();
        }

        public static byte[] createBuff(int channel, int length, byte[] pwd, byte[] account) {
            ByteBuffer buf = buffer(88);
            buf.put(createBuff(channel, length, pwd));
            putFixed(buf, account, 64);
            return buf.array();
        }
    }

    /** 33100: channel, PIN length, new PIN in 16 bytes, as the unlock request carries it. */
    public static class SMsgAVIoctrlSetLockPwdReq {
        public static byte[] createBuff(int channel, int length, byte[] pwd) {
            return SMsgAVIoctrlSetOpenLockReq.createBuff(channel, length, pwd);
        }
    }

    /** 896: storage index and a reserved int; the 897 reply has the result byte at 4. */
    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int storage) {
            return buffer(8).putInt(storage).array();
        }
    }

    /** SETPASSWORD_REQ: old password 0-32, new password 32-64. */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPwd, String newPwd) {
            ByteBuffer buf = buffer(64);
            // A password longer than 32 bytes is cut to 32 here, where the TUTK builder copies it
            // whole and fails on it.
            putFixed(buf, oldPwd.getBytes(), 32);
            putFixed(buf, newPwd.getBytes(), 32);
            return buf.array();
        }
    }

    /** 1105; the 1106 reply is the name. */
    public static class SMsgAVIoctrlGetCameraNameReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 1107: the new name in 24 bytes; the 1108 reply is the name as stored. */
    public static class SNeoCamRenameReq {
        public static byte[] parseContent(byte[] name) {
            ByteBuffer buf = buffer(24);
            putFixed(buf, name, 24);
            return buf.array();
        }
    }

    /** 832; the 833 reply is an int count and SWifiAp records. */
    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** 834: ssid 0-32, password 32-64, mode, enctype, reserved to 76. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            ByteBuffer buf = buffer(76);
            putFixed(buf, ssid, 32);
            putFixed(buf, password, 32);
            buf.put(mode).put(enctype);
            return buf.array();
        }
    }

    /** 33090: PIR sensitivity 0 off, 1 low, 2 mid, 3 high, and a reserved int; the 33089 reply holds it at 0. */
    public static class SMsgAVIoctrlSetPirSensitivityReq {
        public static byte[] createBuff(int level) {
            return buffer(8).putInt(level).array();
        }
    }

    /** 33094: record length in seconds and quality (0 QVGA, 1 HD); -1 leaves that one as it is. */
    public static class SMsgAVIoctrlSetRecordSettingsReq {
        public static byte[] createBuff(int duration, int quality) {
            return buffer(8).putInt(duration).putInt(quality).array();
        }
    }

    /** 33098: light (IR-cut LED) 0 off, 1 on, and a reserved int; the 33097 reply holds it at 0. */
    public static class SMsgAVIoctrlSetLightReq {
        public static byte[] createBuff(int enable) {
            return buffer(8).putInt(enable).array();
        }
    }

    /** 33044: 0 reboot, 1 back to factory settings, and a reserved int. */
    public static class SMsgAVIoctrlSetResetReq {
        public static byte[] parseContent(int type) {
            return buffer(8).putInt(type).array();
        }
    }
}
