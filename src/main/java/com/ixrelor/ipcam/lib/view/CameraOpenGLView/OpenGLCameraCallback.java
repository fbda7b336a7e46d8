package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;

/**
 * What a video view reports to its screen. Called from the decoding or GL thread, so
 * implementers move UI work to the main thread themselves.
 */
public interface OpenGLCameraCallback {
    /** The stream has (new) frames of this size; is265 tells which view draws them. */
    void onFrameSizeChanged(int width, int height, boolean is265);

    /** The decoder of the view for this did could not take a frame. */
    void onDecoderFailed(String did);

    /** Device time of the frame just decoded, in milliseconds. */
    default void onTimestamp(long timestamp) {
    }

    /** Result of a snapshot request; null when nothing could be captured. */
    void onBitmapCaptured(Bitmap bitmap);
}
