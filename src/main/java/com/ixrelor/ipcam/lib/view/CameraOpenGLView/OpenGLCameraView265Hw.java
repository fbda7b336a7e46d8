/*
 * Shows an H.265 stream. initRenderer installs an OpenGLRenderer on this GLSurfaceView.
 * onFrameChange builds a MediaCodec decoder whose output Surface wraps the renderer's
 * SurfaceTexture. sendRawBuf feeds each access unit and asks for a redraw, which latches the
 * newest decoded image. The volatile decoderReady flag stops feeding while the decoder is rebuilt,
 * and after the first decode failure feeding stops until the next onFrameChange.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

import app.device.CameraInfo;
import camera.CameraListener;
import camera.FrameData;

/**
 * H.265 counterpart of OpenGLCameraView: MediaCodec ("video/hevc") decodes each access unit onto
 * the SurfaceTexture of an OpenGLRenderer. The device client hands it frames through
 * CameraListener when the stream's codec is H.265.
 */
public class OpenGLCameraView265Hw extends GLSurfaceView implements CameraListener {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;

    private OpenGLRenderer renderer;
    private OpenGLCameraCallback cameraCallback;
    private MediaCodec decoder;
    private Surface outputSurface;
    private volatile boolean decoderReady;
    private boolean decodeFailed;
    /**
     * Source of the presentation times given to MediaCodec: frame n is queued at n * 20
     * microseconds (20, 40, 60 and so on), apart from the device timestamp.
     */
    private long frameCount = 1;
    private String did;
    private boolean autoSize;
    private int viewWidth;
    private int viewHeight;
    private int dataWidth;
    private int dataHeight;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public OpenGLCameraView265Hw(Context context) {
        super(context);
    }

    public OpenGLCameraView265Hw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the GL renderer; call once, before the view is shown and before
     * setOpenGLCamraInterface.
     */
    public void initRenderer(CameraInfo info) {
        if (renderer != null) {
            return;
        }
        if (info != null) {
            did = info.did;
        }
        // The GL version must be set before setRenderer. RENDERMODE_WHEN_DIRTY then redraws only
        // on requestRender, which sendRawBuf issues for each frame.
        setEGLContextClientVersion(2);
        renderer = new OpenGLRenderer(getContext());
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        decoderReady = false;
    }

    public void setOpenGLCamraInterface(OpenGLCameraCallback callback) {
        this.cameraCallback = callback;
        if (renderer != null) {
            // The renderer delivers snapshots itself, so it needs the callback too; if this runs
            // before initRenderer, the renderer never gets it.
            renderer.callback = callback;
        }
    }

    /**
     * With autoSize the height follows the frames' aspect ratio at the given width once frames
     * arrive.
     */
    public void setViewSize(int width, int height, boolean autoSize) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.autoSize = autoSize;
        applySize();
    }

    private void applySize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = viewWidth;
        lp.height = viewHeight;
        setLayoutParams(lp);
    }

    public void setisbigscreen(boolean big) {
        if (renderer != null) {
            renderer.captureDisabled = big;
        }
    }

    /** The next drawn frame is captured; the result arrives in onBitmapCaptured. */
    public void requestSnapshot() {
        if (renderer != null) {
            renderer.saveSnapshot();
            // requestRender forces a draw even when no new frame arrives, so the capture does not
            // wait on the stream.
            requestRender();
        } else if (cameraCallback != null) {
            cameraCallback.onBitmapCaptured(null);
        }
    }

    /** Stops the decoder and frees the surface; a later onFrameChange sets them up again. */
    public void releaseResources() {
        decoderReady = false;
        try {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
        } catch (Exception e) {
            Log.i("aaaa", "265 release decoder:" + e.toString());
        }
        // Nulled even when stop or release threw, so no later call touches the old codec.
        decoder = null;
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        if (renderer != null) {
            renderer.releaseGl();
        }
    }

    @Override
    public boolean onFrameChange(CameraInfo info, int width, int height) {
        if (info != null) {
            did = info.did;
        }
        // Cleared first so that concurrent sendRawBuf calls stop feeding the codec while it is
        // replaced.
        decoderReady = false;
        if (renderer == null) {
            return false;
        }
        try {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (outputSurface == null) {
                // The Surface is kept across size changes and wraps the renderer's single
                // SurfaceTexture; after releaseResources a new one is made here.
                outputSurface = new Surface(renderer.createSurfaceTexture());
            }
            decoder = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
        } catch (Exception e) {
            Log.i("aaaa", "265 decoder init error:" + e.toString());
            // On failure the size and the callback below still run, but decoderReady ends up false
            // and every frame is dropped until the next onFrameChange.
            decoder = null;
        }
        dataWidth = width;
        dataHeight = height;
        if (autoSize && width > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread with the latest data size: a width of 1080 and
                    // a 1920x1080 stream give 1080*1080/1920 = 607, truncated.
                    viewHeight = (int) ((float) (dataHeight * viewWidth) / (float) dataWidth);
                    applySize();
                }
            });
        }
        if (cameraCallback != null) {
            cameraCallback.onFrameSizeChanged(width, height, true);
        }
        decodeFailed = false;
        decoderReady = decoder != null;
        return decoderReady;
    }

    @Override
    public void sendRawBuf(CameraInfo info, FrameData d) {
        if (!decoderReady || d == null || d.data == null) {
            return;
        }
        if (!decodeFailed) {
            // Only the first failure reports onDecoderFailed; the requestRender below still
            // redraws the last decoded image.
            if (!decode(d.data, d.length)) {
                decodeFailed = true;
                if (cameraCallback != null) {
                    cameraCallback.onDecoderFailed(did);
                }
            } else if (cameraCallback != null && d.info != null) {
                cameraCallback.onTimestamp(d.info.timestamp);
            }
        }
        requestRender();
    }

    private boolean decode(byte[] data, int length) {
        try {
            MediaCodec codec = decoder;
            if (codec == null) {
                return false;
            }
            // Waits up to 40 ms for a free input buffer. If none frees up, the frame is dropped
            // but the call still counts as a success.
            int in = codec.dequeueInputBuffer(40 * 1000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(data, 0, length);
                // A frame larger than the input buffer makes put throw, and the catch turns that
                // into a failure.
                codec.queueInputBuffer(in, 0, length, frameCount * 20, 0);
                frameCount++;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int out = codec.dequeueOutputBuffer(bufferInfo, 12 * 1000);
            // At most one output buffer is drained for each input, and releasing it with render
            // set to true sends it to the renderer's surface.
            if (out >= 0) {
                codec.releaseOutputBuffer(out, true);
            }
            return true;
        } catch (Exception e) {
            Log.i("aaaa", "265 decode error:" + e.toString());
            return false;
        }
    }
}
