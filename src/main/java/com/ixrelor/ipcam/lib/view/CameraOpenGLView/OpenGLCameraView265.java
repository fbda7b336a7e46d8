/*
 * Displays raw frames in a GLSurfaceView through a RawRenderer that the constructor installs, so
 * the view accepts frames as soon as it exists. Each frame from sendRawBuf goes through
 * setFramDaya to the renderer's updateFrame, and requestRender then draws it, since render mode 0
 * draws only on request. When autoSize is on and the frame dimensions change, a Handler message
 * rescales the view height to the frame aspect ratio. onFrameChange does nothing.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import app.device.CameraInfo;
import camera.FrameData;
import camera.RawCameraListener;

import storage.FileWriter;

public class OpenGLCameraView265 extends GLSurfaceView implements RawCameraListener {
    private Handler messageHandler;
    private Renderer renderer;
    private FileWriter fileWriter;
    private boolean autoSize;
    private int dataWidth;
    private int dataHeight;
    private int viewWidth;
    private int viewHeight;
    // 0: raw frames drawn by RawRenderer
    private int decodeWay;
    private MediaCodec decoder;
    private int frameCount;
    private boolean initOver;
    private Bitmap bitmap;
    private boolean zoomEnabled;
    private float xDiff;
    private float yDiff;
    private float scale;
    private final int diff;
    private float touchX;
    private float touchY;
    private float touchDistance;
    private OpenGLCameraCallback cameraInterface;
    private Context context;

    /**
     * This inflation constructor is the only one and does the full GL setup. setRenderer is called
     * here and must not be called again, and initOver is true from the start.
     */
    public OpenGLCameraView265(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.renderer = null;
        this.autoSize = false;
        this.dataWidth = 0;
        this.dataHeight = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.decodeWay = 0;
        this.decoder = null;
        this.frameCount = 1;
        this.initOver = false;
        this.bitmap = null;
        this.zoomEnabled = true;
        this.xDiff = 0.0F;
        this.yDiff = 0.0F;
        this.scale = 1.0F;
        this.diff = 100;
        this.touchX = 0.0F;
        this.touchY = 0.0F;
        this.touchDistance = 300.0F;
        this.fileWriter = null;
        this.decodeFailed = false;
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    try {
                        // height = dataHeight*viewWidth/dataWidth: 640x480 frames in an 800-wide
                        // view give 480*800/640 = 600. It runs on the looper of the thread that
                        // built the view.
                        OpenGLCameraView265.this.viewHeight = (int) ((float) (OpenGLCameraView265.this.dataHeight * OpenGLCameraView265.this.viewWidth) / (float) OpenGLCameraView265.this.dataWidth);
                        OpenGLCameraView265.this.setViewSize(OpenGLCameraView265.this.viewWidth, OpenGLCameraView265.this.viewHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    super.handleMessage(msg);
                }

            }
        };
        this.ff = 1.0F;
        this.base = this.ff;
        this.dragFlag = true;
        this.context = context;
        this.setEGLContextClientVersion(2);
        this.renderer = new RawRenderer();
        this.setRenderer(this.renderer);
        this.setRenderMode(0);
        this.initOver = true;
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        ViewGroup.LayoutParams lpLayout = this.getLayoutParams();
        if (lpLayout == null) {
            lpLayout = new ViewGroup.LayoutParams(-2, -2);
        }

        lpLayout.width = this.viewWidth;
        lpLayout.height = this.viewHeight;
        this.setLayoutParams(lpLayout);
    }

    @Override
    public void sendRawBuf(CameraInfo info, FrameData d) {
        if (this.initOver) {
            if (d != null) {
                this.setFramDaya(d);
            }
        } else {
            Log.i("aaaa", "opengl render init faile = " + info.did);
        }

    }

    public void setFramDaya(FrameData d) {
        if (this.decodeWay == 0) {
            // The constructor sets decodeWay to 0 and nothing here changes it, so every frame
            // reaches the RawRenderer. A resize is posted only when the header size differs from
            // the last one seen.
            if (this.autoSize && (this.dataWidth != d.header.width || this.dataHeight != d.header.height)) {
                this.dataWidth = d.header.width;
                this.dataHeight = d.header.height;
                this.messageHandler.sendEmptyMessage(100);
            }

            Log.i("H265Decoder_136", "decodeh265:--width:" + d.header.width + "--height:" + d.header.height);
            ((RawRenderer) this.renderer).updateFrame(d.header.data, d.header.width, d.header.height);
        }

        // With render mode 0, the frame is drawn only after this call.
        this.requestRender();
    }

    /**
     * The renderer here is always the RawRenderer the constructor created, so this cast matches
     * it.
     */
    public void setIsRotarion(boolean rotarion) {
        if (this.renderer != null) {
            ((RawRenderer) this.renderer).setRotated(rotarion);
        }

    }

    public void setIsSupportZoom(boolean isSupportZoom) {
        this.zoomEnabled = isSupportZoom;
    }

    /**
     * renderer is the RawRenderer the constructor sets up.
     */
    public void setOpenGLCamraInterface(OpenGLCameraCallback openGLCameraInfterface) {
        this.cameraInterface = openGLCameraInfterface;
        ((RawRenderer) this.renderer).callback = openGLCameraInfterface;
    }

    /**
     * decodeWay stays 0 in this class, so only the bigScreen branch runs.
     */
    public void setisbigscreen(boolean big) {
        if (this.decodeWay == 0) {
            ((RawRenderer) this.renderer).bigScreen = big;
        } else {
            ((OpenGLRenderer) this.renderer).captureDisabled = big;
        }

    }

    private boolean decodeFailed;
    private final float ff;
    private float base;
    private boolean dragFlag;

    /**
     * Ignores the size notice and returns false; setFramDaya takes the dimensions from each
     * frame's header instead.
     */
    @Override
    public boolean onFrameChange(CameraInfo info, int width, int height) {
        return false;
    }
}
