/*
 * Shows a camera's live video in a GLSurfaceView. After initView installs an OpenGLRenderer,
 * onFrameChange builds or reconfigures an H.264 MediaCodec that decodes onto a Surface wrapping
 * the renderer's SurfaceTexture. Each frame from sendRawBuf then goes through setFramDaya into
 * onFrame, which feeds the codec and releases one decoded buffer to that surface before
 * requestRender triggers a draw. decodeWay chooses between this path and handing raw frames to a
 * RawRenderer, while flg_mediacode_init_over and decode_fail decide which frames are decoded. A
 * Handler resizes the view height to the frame aspect ratio, and releaseGl tears down the surface,
 * codec and renderer.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import app.device.CameraInfo;
import app.device.CommandRequest;
import app.device.DeviceClient;
import app.util.ProtocolMessages;
import camera.CameraListener;
import camera.FrameData;

import storage.FileWriter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class OpenGLCameraView extends GLSurfaceView implements CameraListener {
    private Handler m_Habdler;
    private float m_x;
    private float m_y;
    private GestureDetector mGestureDetector;
    FileWriter fileWrite2;

    public GLSurfaceView.Renderer m_OpenGLRender;
    private boolean m_isAutoChange;
    private int m_dataWidth;
    private int m_dataHeight;
    private int m_viewWidth;
    private int m_viewHeight;
    // 0: raw frames drawn by RawRenderer, 1: MediaCodec decodes onto the OpenGLRenderer surface
    private int decodeWay;
    private MediaCodec decoder;
    private Surface mOutputSurface;
    private int mCount;
    /**
     * Step in microseconds between the presentation times onFrame assigns, so queued frame n is
     * stamped n*20.
     */
    private static final int TIME_INTERNAL = 20;
    private static final String MIME_TYPE = "video/avc";
    /**
     * Raised only at the end of onFrameChange; until then sendRawBuf drops every frame.
     */
    private boolean flg_mediacode_init_over;
    private Bitmap bitmap;
    private byte[] buf;
    private String did;
    private boolean m_isZoom;
    private float m_XDiff;
    private float m_YDiff;
    private float m_Scale;
    private static final float ZOOM_MAX = 5f;
    private static final int MSG_SetViewSize = 100;
    private Calendar m_touchDownT;
    private final int DIFF;
    private float m_dis;
    private OpenGLCameraCallback openGLCameraInfterface;
    private Context mContext;

    /**
     * No renderer exists until initView runs, so every method that casts m_OpenGLRender has to
     * wait for it.
     */
    public OpenGLCameraView(Context context) {
        super(context);
        this.m_OpenGLRender = null;
        this.m_isAutoChange = false;
        this.m_dataWidth = 0;
        this.m_dataHeight = 0;
        this.m_viewWidth = 0;
        this.m_viewHeight = 0;
        this.decodeWay = 0;
        this.mCount = 1;
        this.flg_mediacode_init_over = false;
        this.bitmap = null;
        this.m_isZoom = true;
        this.m_XDiff = 0.0f;
        this.m_YDiff = 0.0f;
        this.m_Scale = 1.0f;
        this.DIFF = 100;
        this.m_x = 0.0f;
        this.m_y = 0.0f;
        this.m_dis = 300.0f;
        this.fileWrite2 = null;
        this.decode_fail = false;
        // Handler() binds to the looper of the thread that builds the view, so resize requests
        // posted from frame callbacks run there. Message 100 (MSG_SetViewSize) sets height =
        // dataHeight*viewWidth/dataWidth: with 1280x720 frames and a 1080-wide view that is
        // 720*1080/1280 = 607.5, truncated to 607.
        this.m_Habdler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    try {
                        OpenGLCameraView.this.m_viewHeight = (int) ((float) (OpenGLCameraView.this.m_dataHeight * OpenGLCameraView.this.m_viewWidth) / (float) OpenGLCameraView.this.m_dataWidth);
                        OpenGLCameraView.this.setViewSize(OpenGLCameraView.this.m_viewWidth, OpenGLCameraView.this.m_viewHeight);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    super.handleMessage(msg);
                }

            }
        };
        this.ff = 1.0F;
        this.base = ff;
        this.drag_flg = true;
        this.mContext = context;
    }

    /**
     * Layout-inflation constructor with the same defaults and resize handler as the one-argument
     * form.
     */
    public OpenGLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_OpenGLRender = null;
        this.m_isAutoChange = false;
        this.m_dataWidth = 0;
        this.m_dataHeight = 0;
        this.m_viewWidth = 0;
        this.m_viewHeight = 0;
        this.decodeWay = 0;
        this.mCount = 1;
        this.flg_mediacode_init_over = false;
        this.bitmap = null;
        this.m_isZoom = true;
        this.m_XDiff = 0.0f;
        this.m_YDiff = 0.0f;
        this.m_Scale = 1.0f;
        this.DIFF = 100;
        this.m_x = 0.0f;
        this.m_y = 0.0f;
        this.m_dis = 300.0f;
        this.fileWrite2 = null;
        this.decode_fail = false;
        this.m_Habdler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    try {
                        OpenGLCameraView.this.m_viewHeight = (int) ((float) (OpenGLCameraView.this.m_dataHeight * OpenGLCameraView.this.m_viewWidth) / (float) OpenGLCameraView.this.m_dataWidth);
                        OpenGLCameraView.this.setViewSize(OpenGLCameraView.this.m_viewWidth, OpenGLCameraView.this.m_viewHeight);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    super.handleMessage(msg);
                }

            }
        };
        this.ff = 1.0F;
        this.base = ff;
        this.drag_flg = true;
        this.mContext = context;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private final float ff;
    private float base;
    private boolean drag_flg;

    /**
     * Call once before frames arrive, because GLSurfaceView accepts setRenderer only once. Render
     * mode 0 (RENDERMODE_WHEN_DIRTY) draws only on requestRender. decodeWay 1 selects the
     * MediaCodec path, and createMeadiaCodec relies on this renderer being an OpenGLRenderer.
     */
    public void initView() {
        this.setEGLContextClientVersion(2);

        this.decodeWay = 1;
        this.m_OpenGLRender = new OpenGLRenderer(mContext);
        this.setRenderer(this.m_OpenGLRender);
        this.setRenderMode(0);
        this.flg_mediacode_init_over = false;
    }

    /**
     * The codec renders into a Surface over the renderer's SurfaceTexture instead of returning
     * pixels. Failures are only logged and can leave decoder null, after which onFrame returns
     * false.
     */
    private void createMeadiaCodec(int widht, int height) {
        try {
            mOutputSurface = new Surface(((OpenGLRenderer) this.m_OpenGLRender)
                    .createSurfaceTexture());
            decoder = MediaCodec.createDecoderByType("video/avc");

            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", widht, height);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            decoder.configure(mediaFormat, mOutputSurface, null, 0);
            decoder.start();
        } catch (Exception e) {
            Log.i("aaaa", "createMeadiaCodec error:" + e.toString());
        }


    }

    /**
     * Feeds one encoded frame and drains at most one output buffer per call. The input wait is up
     * to 40 ms (timeouts are in microseconds), and if no buffer frees up the frame is dropped
     * without an error. Returns true whenever a decoder exists and nothing throws, otherwise
     * false, which setFramDaya treats as a decode failure.
     */
    public boolean onFrame(byte[] data, int offset, int data_len, boolean bKeyFrame, boolean skip) {
        try {
            if (null != decoder) {
                decoder.getOutputBuffers();
                int inputbuffindex = decoder.dequeueInputBuffer(40 * 1000);
                if (inputbuffindex >= 0) {
                    ByteBuffer putinbuffers = decoder
                            .getInputBuffers()[inputbuffindex];
                    putinbuffers.clear();
                    putinbuffers.put(data, offset, data_len);
                    decoder.queueInputBuffer(inputbuffindex, 0, data_len,
                            mCount * TIME_INTERNAL, 0);
                    mCount++;
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outindex = decoder.dequeueOutputBuffer(bufferInfo, 12 * 1000);
                if (outindex >= 0) {
                    // Passing true renders the buffer to mOutputSurface. Negative indexes (try
                    // again later, format or buffer changes) are ignored for this call.
                    decoder.releaseOutputBuffer(outindex, true);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first call builds the codec and later calls reconfigure it. The flag stays down during
     * the switch, so a concurrent sendRawBuf drops frames meanwhile. The helpers catch codec
     * errors, so reaching the end always raises the flag, clears decode_fail and returns true.
     */
    @Override
    public boolean onFrameChange(CameraInfo info, int width, int height) {
        did = info.did;
        flg_mediacode_init_over = false;
        if (decoder == null) {
            Log.i("aaaa", "tany createMeadiaCodec start");
            createMeadiaCodec(width, height);
        } else {
            Log.i("aaaa", "tany reConfigDecoder start");
            reConfigDecoder(width, height);
        }

        // Stored after the codec call, so the log in reConfigDecoder still shows the old width.
        m_dataWidth = width;
        m_dataHeight = height;

        // Posting to the handler makes the resize run on its looper thread, not on the frame
        // thread.
        if (this.m_isAutoChange) {
            this.m_Habdler.sendEmptyMessage(100);
        }
        if (openGLCameraInfterface != null) {
            openGLCameraInfterface.onFrameSizeChanged(width, height,false);
        }
        flg_mediacode_init_over = true;
        Log.i("aaaa", "init decoder ok");
        decode_fail = false;
        return flg_mediacode_init_over;
    }

    /**
     * Releases the surface, then the codec, file writer and renderer. An exception skips the
     * remaining steps and is only printed. With decoder null, the next onFrameChange builds a
     * fresh codec.
     */
    public void releaseGl(){
        try {
            if (null != mOutputSurface) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
            if (null != decoder) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (fileWrite2 != null) {
                fileWrite2.close();
                fileWrite2 = null;
            }
            if (null != m_OpenGLRender) {
                if (m_OpenGLRender instanceof OpenGLRenderer) {
                    ((OpenGLRenderer) m_OpenGLRender).releaseGl();
                }else if (m_OpenGLRender instanceof RawRenderer) {
                    ((RawRenderer) m_OpenGLRender).releaseGl();
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void sendRawBuf(CameraInfo info, FrameData d) {

        if (this.flg_mediacode_init_over) {
            if (d != null) {
                this.setFramDaya(d);
            }
        } else {
            Log.i("aaaa", "opengl render init faile = " + info.did);
        }

    }

    /**
     * Besides sizing the layout, autoSize turns on height recalculation whenever the frame size
     * changes. -2 is WRAP_CONTENT, used only for newly created params, and both of its dimensions
     * are overwritten at once.
     */
    public void setAutoSize(int viewWidth, int viewHeight, boolean autoSize) {
        this.m_viewWidth = viewWidth;
        this.m_viewHeight = viewHeight;
        this.m_isAutoChange = autoSize;
        ViewGroup.LayoutParams lpLayout = this.getLayoutParams();
        if (lpLayout == null) {
            lpLayout = new ViewGroup.LayoutParams(-2, -2);
        }

        lpLayout.width = this.m_viewWidth;
        lpLayout.height = this.m_viewHeight;
        this.setLayoutParams(lpLayout);
    }

    /**
     * In mode 0 the raw header data goes straight to the RawRenderer, first posting a resize if
     * auto sizing is on and the dimensions changed. In mode 1 the encoded bytes are copied and
     * decoded.
     */
    public void setFramDaya(FrameData d) {
        int opep = decodeWay;
        if (opep == 0) {
            if (m_isAutoChange && (m_dataWidth != d.header.width || m_dataHeight != d.header.height)) {
                m_dataWidth = d.header.width;
                m_dataHeight = d.header.height;
                m_Habdler.sendEmptyMessage(100);
            }
            ((RawRenderer) m_OpenGLRender).updateFrame(d.header.data, d.header.width, d.header.height);
        } else if (opep == 1) {
            // Copies exactly d.length bytes of d.data into a fresh array for onFrame.
            buf = new byte[d.length];
            System.arraycopy(d.data, 0, buf, 0, buf.length);
            boolean decode_result = false;
            // decode_fail latches after a failed decode, but only when a callback is set to hear
            // of it. Later frames then skip decoding yet still report their timestamp and request
            // a draw. onFrameChange clears the flag, and reConfigDecoder uses it to build a new
            // codec instead of flushing.
            if (!decode_fail) {
                decode_result = onFrame(buf, 0, buf.length, d.keyFrame, d.info.skipFlag != 0);
                if (!decode_result) {
                    if (openGLCameraInfterface != null) {
                        openGLCameraInfterface.onDecoderFailed(did);
                        decode_fail = true;
                    }
                    // The failing frame requests a draw but reports no timestamp.
                    requestRender();
                    return;
                }
            }
            if (openGLCameraInfterface != null) {
                openGLCameraInfterface.onTimestamp(d.info.timestamp);
            }
        }
        // Because the render mode is 0, this call is what makes the renderer draw the frame.
        requestRender();
    }
    private boolean decode_fail = false;

    /**
     * The cast fits only the OpenGLRenderer that initView installs.
     */
    public void setIsRotarion(boolean rotarion) {
        if (this.m_OpenGLRender != null) {
            ((OpenGLRenderer) this.m_OpenGLRender).setRotated(rotarion);
        }

    }

    public void setIsSupportZoom(boolean isSupportZoom) {
        this.m_isZoom = isSupportZoom;
    }

    /**
     * Call after initView: before it, decodeWay is 0 and m_OpenGLRender is null. The callback is
     * kept here for decode failures and timestamps, and it is also handed to the renderer.
     */
    public void setOpenGLCamraInterface(OpenGLCameraCallback openGLCameraInfterface) {
        this.openGLCameraInfterface = openGLCameraInfterface;
        int mode = decodeWay;
        if (mode == 0) {
            ((RawRenderer) m_OpenGLRender).callback = openGLCameraInfterface;
        } else if (mode == 1) {
            ((OpenGLRenderer) m_OpenGLRender).callback = openGLCameraInfterface;
        }

    }

    /**
     * Without a failure the same codec is flushed, stopped and configured again. After a failure
     * it is released and replaced. In both cases it restarts on the same mOutputSurface at the new
     * size, and errors are only printed.
     */
    private void reConfigDecoder(int width, int height) {
        try {
            if (decoder != null) {
                Log.i("aaaa", "OLD:" + m_dataWidth + "NEW:" + width);
                if (!decode_fail) {
                    decoder.flush();
                    decoder.stop();
                } else {
                    decoder.release();
                    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    Log.i("55555 hhhhhh", "RESET DECODE");
                }
                MediaFormat newFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                decoder.configure(newFormat, mOutputSurface, null, 0);
                decoder.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an exact layout size; the handler calls this with the aspect-derived height.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        this.m_viewWidth = viewWidth;
        this.m_viewHeight = viewHeight;
        ViewGroup.LayoutParams lpLayout = this.getLayoutParams();
        if (lpLayout == null) {
            lpLayout = new ViewGroup.LayoutParams(-2, -2);
        }

        lpLayout.width = this.m_viewWidth;
        lpLayout.height = this.m_viewHeight;
        this.setLayoutParams(lpLayout);
    }

    /**
     * In mode 1 the value goes to the OpenGLRenderer's captureDisabled field instead of bigScreen.
     */
    public void setisbigscreen(boolean big) {
        int mode = decodeWay;
        if (mode == 0) {
            ((RawRenderer) this.m_OpenGLRender).bigScreen = big;
        } else {
            ((OpenGLRenderer) m_OpenGLRender).captureDisabled = big;
        }
    }

    /**
     * Only raises the renderer's snapshotRequested flag for the renderer to act on; this call
     * saves nothing.
     */
    public void snapShot(){
        int mode = decodeWay;
        if (mode == 0) {
            ((RawRenderer) this.m_OpenGLRender).snapshotRequested = true;
        } else if (mode == 1) {
            ((OpenGLRenderer) this.m_OpenGLRender).snapshotRequested = true;
        }
    }

    /**
     * Unlike snapShot, this calls the renderer's saveSnapshot right away.
     */
    public void snapShot2() {
        if (decodeWay == 1) {
            ((OpenGLRenderer) this.m_OpenGLRender).saveSnapshot();
        } else {
            if (decodeWay == 0) {
                ((RawRenderer) this.m_OpenGLRender).saveSnapshot();
            }
        }
    }

    private void decodeToBitMap(byte[] rawImage) {
        try {
            YuvImage image = new YuvImage(rawImage, ImageFormat.NV21, 1280, 720, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, 1280, 720), 100, stream);
            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
        } catch (Exception e) {
            Log.e("aaaa", "Error:" + e.getMessage());
        }
    }

    /**
     * Same setup as initView(), and it also records the device id before onFrameChange supplies
     * it. Use only one of the two, and only once.
     */
    public void initView(CameraInfo info) {
        this.setEGLContextClientVersion(2);
        this.did = info.did;
        this.decodeWay = 1;
        this.m_OpenGLRender = new OpenGLRenderer(mContext);
        this.setRenderer(this.m_OpenGLRender);
        this.setRenderMode(0);
        this.flg_mediacode_init_over = false;
    }

    /**
     * Asks the device for its video of door station 0 in the smaller quality (command 1, as
     * RealLive00Activity starts its view), or stops it (command 3). The frames reach this view once
     * it is the camera's view (CameraInfo.setGlView) and the client takes live frames.
     */
    public void startVideo(CameraInfo info, boolean start) {
        if (start) {
            DeviceClient.getInstance().sendCommand(new CommandRequest(info.did, 0, 1,
                    ProtocolMessages.ThreeIntBytes.toBytes(2, ProtocolMessages.SioType.SIO_TYPE_VIDEO.getValue(), 0)));
        } else {
            DeviceClient.getInstance().sendCommand(new CommandRequest(info.did, 0, 3, ProtocolMessages.TwoIntBytes.toBytes(0, 0)));
        }
    }
}
