/*
 * Draws camera frames on a GLSurfaceView. writeSample, from any thread, swaps in a frame and its
 * size under the object's lock. onDrawFrame, on the GL thread, holds the same lock while it
 * uploads the three planes and draws one full-screen quad. The program and textures come from
 * onSurfaceCreated, so drawing relies on it having run on the current GL context.
 */
package cn.valririo.xundian.vstarcam;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest YUV420 (I420) frame with GLES20: the three planes go into luminance textures
 * and a fragment shader turns them into RGB. writeSample takes a frame and asks the view to render.
 */
public class MyRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 position;attribute vec2 texCoord;varying vec2 tc;"
                    + "void main(){gl_Position=position;tc=texCoord;}";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;varying vec2 tc;"
                    + "uniform sampler2D ty;uniform sampler2D tu;uniform sampler2D tv;"
                    + "void main(){float y=texture2D(ty,tc).r;float u=texture2D(tu,tc).r-0.5;"
                    + "float v=texture2D(tv,tc).r-0.5;"
                    + "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";
    /**
     * Two triangles as a strip cover all of clip space, as x,y pairs: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture t is 1 at the bottom and 0 at the top, so the first image row, stored first, shows
     * at the top of the view.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final GLSurfaceView view;
    private final int[] textures = new int[3];
    private int program;
    private byte[] yuv;
    private int width;
    private int height;
    private long framesDrawn;

    public MyRenderer(GLSurfaceView view) {
        this.view = view;
    }

    /**
     * Keeps a reference to the frame, not a copy, so the caller must not rewrite that array while
     * it may still be drawn.
     */
    public synchronized void writeSample(byte[] frame, int width, int height) {
        this.yuv = frame;
        this.width = width;
        this.height = height;
        view.requestRender();
    }

    public synchronized long getFramesDrawn() {
        return framesDrawn;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (yuv == null) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // I420 layout is a full-size Y plane, then quarter-size U and V planes. For 640x480, Y is
        // 307200 bytes, U starts at 307200 with 76800 bytes and V starts at 384000, for 460800
        // bytes in all.
        int ySize = width * height;
        int uvSize = ySize / 4;
        plane(0, "ty", ByteBuffer.wrap(yuv, 0, ySize), width, height);
        plane(1, "tu", ByteBuffer.wrap(yuv, ySize, uvSize), width / 2, height / 2);
        plane(2, "tv", ByteBuffer.wrap(yuv, ySize + uvSize, uvSize), width / 2, height / 2);
        attribute("position", VERTICES);
        attribute("texCoord", TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        framesDrawn++;
    }

    private void plane(int unit, String sampler, ByteBuffer pixels, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // The GLES20 default minifying filter needs mipmaps, which these textures lack; without a
        // non-mipmap filter the texture is incomplete and samples as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // wrap only moves the position to the plane's offset, and slice makes a buffer that starts
        // there, so GL reads from the plane's first byte.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels.slice());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }

    private void attribute(String name, float[] values) {
        // Uses four bytes per float, in native order as GL expects. put leaves the position at the
        // end, so it is reset before the pointer is set.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(values);
        buffer.position(0);
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
