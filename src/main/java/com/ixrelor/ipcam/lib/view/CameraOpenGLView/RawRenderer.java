package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws raw I420 frames handed over by updateFrame. The frame is turned into an ARGB bitmap on
 * the caller's thread and uploaded as a texture on the GL thread.
 */
public class RawRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);\n" +
            "}\n";
    private static final String FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    public OpenGLCameraCallback callback;
    /** Set to have the next drawn frame captured and passed to callback.onBitmapCaptured. */
    public volatile boolean snapshotRequested;
    /** True while the view is full screen. */
    public volatile boolean bigScreen;

    private Bitmap frame;
    private boolean frameDirty;
    private int textureId;
    private int program;
    private FloatBuffer quad = GlQuad.quad(false);

    /** Takes one I420 frame; a frame shorter than width*height*3/2 is ignored. */
    public void updateFrame(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return;
        }
        int[] argb = new int[width * height];
        int frameSize = width * height;
        int uBase = frameSize;
        int vBase = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (data[j * width + i] & 0xff) - 16;
                int uv = (j / 2) * (width / 2) + (i / 2);
                int u = (data[uBase + uv] & 0xff) - 128;
                int v = (data[vBase + uv] & 0xff) - 128;
                if (y < 0) y = 0;
                int r = (1192 * y + 1634 * v) >> 10;
                int g = (1192 * y - 833 * v - 400 * u) >> 10;
                int b = (1192 * y + 2066 * u) >> 10;
                r = r < 0 ? 0 : (r > 255 ? 255 : r);
                g = g < 0 ? 0 : (g > 255 ? 255 : g);
                b = b < 0 ? 0 : (b > 255 ? 255 : b);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        synchronized (this) {
            frame = bmp;
            frameDirty = true;
        }
    }

    public void setRotated(boolean rotated) {
        quad = GlQuad.quad(rotated);
    }

    /** Hands the last frame to callback.onBitmapCaptured now (null when none arrived yet). */
    public void saveSnapshot() {
        Bitmap bmp;
        synchronized (this) {
            bmp = frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (callback != null) {
            callback.onBitmapCaptured(bmp);
        }
    }

    public synchronized void releaseGl() {
        frame = null;
        frameDirty = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GlQuad.program(VERTEX, FRAGMENT);
        synchronized (this) {
            frameDirty = frame != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Bitmap bmp;
        boolean dirty;
        synchronized (this) {
            bmp = frame;
            dirty = frameDirty;
            frameDirty = false;
        }
        if (bmp == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (dirty) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GlQuad.draw(program, quad);
        if (snapshotRequested) {
            snapshotRequested = false;
            saveSnapshot();
        }
    }
}
