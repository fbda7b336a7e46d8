/*
 * Mutable frame holder with two payload forms: encoded bytes with a FrameInfo header, or a
 * RawHeader with decoded I420 pixels. The four-argument constructor fills the encoded form, and
 * the raw form is filled through the public header fields.
 */
package camera;

/**
 * One video frame handed from the device client to a view. An encoded frame (H.264 or H.265
 * access unit) is in data[0..length) with its frame header in info; a frame that is already
 * decoded to raw I420 pixels is in header.
 */
public class FrameData {
    /** Codec ids carried in FrameInfo.codecId. */
    public static final int CODEC_H264 = 78;
    public static final int CODEC_H265 = 80;

    /** Header of an encoded frame as the device sends it. */
    public static class FrameInfo {
        public int codecId;
        /** 1 when the frame may be skipped (not needed for decoding the next ones). */
        public int skipFlag;
        /** Device time of the frame, in milliseconds. */
        public long timestamp;
        public int width;
        public int height;
    }

    /** A raw decoded frame: I420 (Y plane, then U, then V) of width x height. */
    public static class RawHeader {
        public int width;
        public int height;
        public byte[] data;
    }

    public byte[] data;
    public int length;
    public boolean keyFrame;
    public FrameInfo info = new FrameInfo();
    public RawHeader header = new RawHeader();

    public FrameData() {
    }

    public FrameData(byte[] data, int length, boolean keyFrame, FrameInfo info) {
        this.data = data;
        this.length = length;
        // A null info keeps the empty default FrameInfo, so codecId reads 0 and isH265 is false.
        this.keyFrame = keyFrame;
        if (info != null) {
            this.info = info;
        }
    }

    public boolean isH265() {
        // codecId 80 gives true; 78, or any other code, counts as not H.265.
        return info != null && info.codecId == CODEC_H265;
    }
}
