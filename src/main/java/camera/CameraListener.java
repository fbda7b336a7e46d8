/*
 * Two-step contract between the device client and a video view: size the decoder with
 * onFrameChange, then feed frames with sendRawBuf.
 */
package camera;

import app.device.CameraInfo;

/**
 * A sink for one camera's video. The device client calls onFrameChange when the stream starts
 * or its size changes (before the first frame and whenever width/height differ from the last
 * ones), then sendRawBuf for every frame.
 */
public interface CameraListener {
    /**
     * Prepares the decoder for frames of this size. Returns true when the sink is ready.
     */
    boolean onFrameChange(CameraInfo info, int width, int height);

    void sendRawBuf(CameraInfo info, FrameData d);
}
