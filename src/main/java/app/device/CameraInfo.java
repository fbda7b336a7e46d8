/*
 * Holds one device's video size and its render views. deliverVideo carries frames from the reader
 * thread into the view. It first updates the size, then tells the view once per size change, then
 * wraps the bytes as a FrameData. The view swap and the size bookkeeping share the object's lock,
 * so each frame sees one consistent view and its announced size.
 */
package app.device;

import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView265Hw;

import camera.CameraListener;
import camera.FrameData;

/**
 * One device's video side, kept by DeviceClient (getCameraInfo / addDevice): the views its
 * frames are drawn in and the size of its video. The device stand-in sends H.264 frames, which
 * go to the view set with setGlView; the H.265 view is kept for the screens that show it.
 */
public class CameraInfo {
    /**
     * Filled in by setVideoSize and by frames carrying a size; read without locking.
     */
    public String did;
    public int videoWidth;
    public int videoHeight;

    /**
     * volatile so getters on other threads see the latest view without taking the lock.
     */
    private volatile OpenGLCameraView glView;
    private volatile OpenGLCameraView265Hw glView265;
    /** Size last announced to the view through onFrameChange; 0 = nothing announced yet. */
    private int shownWidth;
    private int shownHeight;

    public CameraInfo(String did) {
        this.did = did;
    }

    public void setGlView(OpenGLCameraView view) {
        synchronized (this) {
            glView = view;
            // Resetting the announced size makes the next frame tell the new view its size, even
            // when the size is unchanged.
            shownWidth = 0;
            shownHeight = 0;
        }
    }

    public void setGlView265(OpenGLCameraView265Hw view) {
        glView265 = view;
    }

    public OpenGLCameraView getGlView() {
        return glView;
    }

    public OpenGLCameraView265Hw getGlView265() {
        return glView265;
    }

    /** The size the video is expected in until the device's frames say otherwise. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /** Hands one H.264 frame (Annex-B access unit) to the view; called on the device's reader thread. */
    void deliverVideo(byte[] frame, int width, int height) {
        // A zero or negative size keeps the previous one, so frames without a size reuse the last
        // known value or the one from setVideoSize.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
        }
        CameraListener view;
        boolean changed;
        synchronized (this) {
            view = glView;
            if (view == null) {
                // With no view attached, the frame is dropped.
                return;
            }
            changed = shownWidth != videoWidth || shownHeight != videoHeight;
            if (changed) {
                shownWidth = videoWidth;
                shownHeight = videoHeight;
            }
        }
        if (changed) {
            // Called outside the lock so a slow view cannot hold up setGlView. The first 1280x720
            // frame after setGlView triggers one onFrameChange(1280, 720); later frames at that
            // size do not.
            view.onFrameChange(this, videoWidth, videoHeight);
        }
        FrameData.FrameInfo info = new FrameData.FrameInfo();
        info.codecId = FrameData.CODEC_H264;
        // The wall-clock time at delivery, not a time carried by the device.
        info.timestamp = System.currentTimeMillis();
        info.width = videoWidth;
        info.height = videoHeight;
        info.skipFlag = 0;
        // The frame array is passed on unchanged with its full length.
        view.sendRawBuf(this, new FrameData(frame, frame.length, isKeyFrame(frame), info));
    }

    /** True when the access unit holds an IDR slice or a sequence parameter set (NAL 5 or 7). */
    static boolean isKeyFrame(byte[] f) {
        // Searches only the first 256 bytes for the start code 00 00 01; a four-byte 00 00 00 01
        // matches at its second byte. The NAL type is the low 5 bits of the next byte: 0x65 gives
        // 5 and 0x67 gives 7.
        for (int i = 0; i + 3 < f.length && i < 256; i++) {
            if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1) {
                int type = f[i + 3] & 0x1f;
                if (type == 5 || type == 7) {
                    return true;
                }
                // Together with the loop's i++, this moves the next check to the NAL header byte,
                // so the start code just matched is not scanned again.
                i += 2;
            }
        }
        return false;
    }
}
