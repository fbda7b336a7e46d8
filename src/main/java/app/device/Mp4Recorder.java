/*
 * Turns a stream of Annex-B H.264 access units into one MP4 video track. write() splits each unit
 * at its start codes, puts SPS and PPS NAL units into the track format and everything else into
 * one sample. The muxer starts only at the first unit that carries both parameter sets. Calls go:
 * construct, then any number of fits/write, then stop once, which releases the muxer.
 */
package app.device;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A local recording of a live stream: Android's MediaMuxer writes the device's H.264 access
 * units (Annex-B) into an .mp4. The track starts at the first access unit that carries the
 * sequence and picture parameter sets, which go into the track's format (csd-0 / csd-1); the
 * samples are the other NAL units of each access unit.
 */
class Mp4Recorder {
    private static final String TAG = "aaaa";

    final String path;
    final int width;
    final int height;
    private final MediaMuxer muxer;
    /**
     * Stays -1 until the track is added, and so also tells whether the muxer has been started.
     */
    private int track = -1;
    /**
     * Holds the timeUs of the unit that started the track; sample times are offsets from it, so
     * the first sample sits at 0.
     */
    private long firstUs = -1;
    private int samples;

    Mp4Recorder(String path, int width, int height) throws IOException {
        this.path = path;
        this.width = width;
        this.height = height;
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** True when frames of this size belong in this file (its track has one size). */
    boolean fits(int w, int h) {
        // Before the track exists any size fits, and a non-positive size counts as unknown and is
        // accepted; e.g. a 640x480 recorder takes 0x0 but refuses 1280x720.
        return track < 0 || w <= 0 || h <= 0 || (w == width && h == height);
    }

    /** Adds one access unit received at timeUs; units before the first with SPS and PPS are skipped. */
    void write(byte[] au, long timeUs) {
        ByteArrayOutputStream sps = new ByteArrayOutputStream();
        ByteArrayOutputStream pps = new ByteArrayOutputStream();
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        boolean key = false;
        int start = nextStart(au, 0);
        while (start >= 0) {
            // nextStart guarantees that start + 2 is in range; a third byte of 1 marks the 3-byte
            // code, else the 4-byte one, so body never passes au.length.
            int body = start + (au[start + 2] == 1 ? 3 : 4);
            int next = nextStart(au, body);
            int end = next < 0 ? au.length : next;
            // The low five bits of the first NAL byte give the H.264 type: 7 SPS, 8 PPS, 5 IDR
            // slice; an empty unit at the very end counts as type 0 and goes to the sample.
            int type = body < au.length ? au[body] & 0x1f : 0;
            ByteArrayOutputStream to = type == 7 ? sps : type == 8 ? pps : sample;
            // Every NAL unit is rewritten with a 4-byte start code, whatever code it arrived with.
            to.write(0);
            to.write(0);
            to.write(0);
            to.write(1);
            to.write(au, body, end - body);
            key |= type == 5;
            start = next;
        }
        if (track < 0) {
            // Units before the first one that holds both SPS and PPS are dropped, because the AVC
            // track format needs both.
            if (sps.size() == 0 || pps.size() == 0) {
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps.toByteArray()));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps.toByteArray()));
            track = muxer.addTrack(format);
            muxer.start();
            firstUs = timeUs;
        }
        if (sample.size() == 0) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, sample.size(), timeUs - firstUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(sample.toByteArray()), info);
        samples++;
    }

    /** Finishes the file; returns how many frames it holds. */
    int stop() {
        try {
            // muxer.stop is only valid after start, which only happens once a track was added;
            // release runs either way.
            if (track >= 0) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "record stop failed:" + path + " " + e);
        }
        muxer.release();
        return samples;
    }

    /** Offset of the next 00 00 01 or 00 00 00 01 start code at or after from, or -1. */
    private static int nextStart(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0) {
                if (b[i + 2] == 1) {
                    return i;
                }
                if (b[i + 2] == 0 && i + 3 < b.length && b[i + 3] == 1) {
                    return i;
                }
            }
        }
        return -1;
    }
}
