/*
 * Shows decoded video from a SurfaceTexture through an external-OES texture drawn on a
 * full-viewport quad. The decoder side gets the surface from createSurfaceTexture. Each
 * onDrawFrame on the GL thread attaches the surface to textureId, latches the newest image, draws
 * it with the surface's transform and serves a pending snapshot. It then detaches the surface and
 * generates a new texture id. surfaceTexture and attached are guarded by this object's lock, which
 * those threads and releaseGl share.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws what a MediaCodec decoder renders onto the SurfaceTexture of createSurfaceTexture. The
 * SurfaceTexture is made detached, so the decoder can be set up from any thread; the GL thread
 * attaches it to its external texture on the next draw.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final Context context;
    public OpenGLCameraCallback callback;
    /** Set to have the next drawn frame captured and passed to callback.onBitmapCaptured. */
    public volatile boolean snapshotRequested;
    /** True while the view is full screen; snapshots are still taken (the flag is only kept). */
    public volatile boolean captureDisabled;

    private SurfaceTexture surfaceTexture;
    private boolean attached;
    private int textureId;
    private int program;
    private FloatBuffer quad;
    private boolean rotated;
    private int viewWidth;
    private int viewHeight;
    /**
     * Becomes true at the first successful updateTexImage and stays so until releaseGl; it gates
     * drawing and snapshots.
     */
    private boolean hasFrame;
    /** releaseGl came while a snapshot was asked for: the surface goes once that frame is captured. */
    private boolean releasePending;
    /**
     * Identity until the first frame supplies the SurfaceTexture's transform.
     */
    private final float[] texMatrix = new float[16];

    public OpenGLRenderer(Context context) {
        this.context = context;
        this.quad = GlQuad.quad(false);
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
    }

    /** The surface a decoder renders to; one per renderer until releaseGl. */
    public synchronized SurfaceTexture createSurfaceTexture() {
        if (surfaceTexture == null) {
            // The boolean constructor creates the texture detached from any GL context, so this
            // can run off the GL thread; attached is reset to match.
            surfaceTexture = new SurfaceTexture(false);
            attached = false;
        }
        return surfaceTexture;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
        // A new buffer is built, and the next draw uses it.
        this.quad = GlQuad.quad(rotated);
    }

    /**
     * Same as setting snapshotRequested: the frame is read back on the GL thread at the next
     * draw, and the result goes to callback.onBitmapCaptured.
     */
    public void saveSnapshot() {
        snapshotRequested = true;
    }

    public synchronized void releaseGl() {
        // With a snapshot pending on a drawn frame, the release is put off. onDrawFrame calls back
        // here after capturing, when snapshotRequested is already false, so the second call goes
        // through.
        if (snapshotRequested && hasFrame) {
            releasePending = true;
            return;
        }
        releasePending = false;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        attached = false;
        hasFrame = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GlQuad.program(VERTEX, FRAGMENT);
        // a new GL context: any texture attached before belongs to the old one
        synchronized (this) {
            if (surfaceTexture != null && attached) {
                try {
                    surfaceTexture.detachFromGLContext();
                } catch (RuntimeException e) {
                    Log.i("aaaa", "detachFromGLContext:" + e.toString());
                }
            }
            attached = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The sizes are kept for readPixels, so snapshots are taken at the view's pixel size.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Cleared to black first, so without a surface or a frame the view shows black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (surfaceTexture == null) {
                return;
            }
            try {
                if (!attached) {
                    surfaceTexture.attachToGLContext(textureId);
                    attached = true;
                }
                // Latches the newest image the decoder released; if this throws, hasFrame keeps
                // its previous value.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
                hasFrame = true;
            } catch (RuntimeException e) {
                Log.i("aaaa", "updateTexImage:" + e.toString());
            }
        }
        if (hasFrame) {
            // Drawing happens outside the lock; only the SurfaceTexture calls need it.
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
            GlQuad.draw(program, quad);
        }
        if (snapshotRequested) {
            // Cleared before reading, so each request gives one capture; before any frame the
            // result is null.
            snapshotRequested = false;
            Bitmap bmp = hasFrame ? GlQuad.readPixels(viewWidth, viewHeight) : null;
            if (callback != null) {
                callback.onBitmapCaptured(bmp);
            }
            if (releasePending) {
                releaseGl();
            }
        }
        // detached after each draw so that a later GL context can attach it; detaching deletes the texture
        synchronized (this) {
            if (surfaceTexture != null && attached) {
                try {
                    surfaceTexture.detachFromGLContext();
                    attached = false;
                    // A fresh texture name replaces the deleted one for the next attach. Right
                    // after a deferred releaseGl above, surfaceTexture is null and this block is
                    // skipped.
                    int[] tex = new int[1];
                    GLES20.glGenTextures(1, tex, 0);
                    textureId = tex[0];
                } catch (RuntimeException e) {
                    Log.i("aaaa", "detachFromGLContext:" + e.toString());
                }
            }
        }
    }
}
