/*
 * Static helpers the renderers use on their GL thread: build a direct vertex buffer for the quad,
 * upright or turned, compile and link a shader program, draw the quad as a four-vertex strip and
 * read the framebuffer back as a Bitmap. Compile and link errors are only logged, and the ids are
 * returned anyway, so callers get an id even when the program cannot be used.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL helpers of the two renderers: a full-viewport quad, shader building and reading the
 * drawn picture back into a Bitmap.
 */
class GlQuad {
    // x, y, u, v for a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    // same quad turned by 180 degrees (texture coordinates reversed)
    private static final float[] QUAD_ROTATED = {
            -1f, -1f, 1f, 1f,
            1f, -1f, 0f, 1f,
            -1f, 1f, 1f, 0f,
            1f, 1f, 0f, 0f,
    };

    static FloatBuffer quad(boolean rotated) {
        float[] src = rotated ? QUAD_ROTATED : QUAD;
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; 16 floats take 64 bytes. position(0) after put lets GL start at the first vertex.
        FloatBuffer fb = ByteBuffer.allocateDirect(src.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(src).position(0);
        return fb;
    }

    static int program(String vertex, String fragment) {
        int vs = shader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = shader(GLES20.GL_FRAGMENT_SHADER, fragment);
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vs);
        GLES20.glAttachShader(prog, fs);
        GLES20.glLinkProgram(prog);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.i("aaaa", "gl link error:" + GLES20.glGetProgramInfoLog(prog));
        }
        return prog;
    }

    private static int shader(int type, String src) {
        int sh = GLES20.glCreateShader(type);
        GLES20.glShaderSource(sh, src);
        GLES20.glCompileShader(sh);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            Log.i("aaaa", "gl shader error:" + GLES20.glGetShaderInfoLog(sh));
        }
        return sh;
    }

    /** Draws the quad with the given program, whose attributes are aPosition and aTexCoord. */
    static void draw(int program, FloatBuffer quad) {
        int aPos = GLES20.glGetAttribLocation(program, "aPosition");
        int aTex = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // Each vertex is 4 floats, so the stride is 16 bytes; from the same buffer, position 0
        // feeds x,y and position 2 feeds u,v.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aPos);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTex);
    }

    /** Reads the current viewport (GL thread only) into an upright Bitmap. */
    static Bitmap readPixels(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        // 4 bytes per RGBA pixel, so 1280x720 needs 3,686,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buf.position(0);
        // The RGBA bytes go straight into the ARGB_8888 bitmap, which keeps its pixels in memory
        // in that same byte order.
        bmp.copyPixelsFromBuffer(buf);
        // GL rows start at the bottom
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        // The vertical flip makes a second bitmap, and the unflipped one is not recycled here.
        return Bitmap.createBitmap(bmp, 0, 0, width, height, flip, false);
    }
}
