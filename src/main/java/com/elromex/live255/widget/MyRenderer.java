/*
 * The video source fills the SurfaceTexture, and onFrameAvailable only raises a flag. On the GL
 * thread, onDrawFrame latches the newest frame into the texture and draws the quad with the
 * current rotation and scale. The fields both sides touch (texture, frame flag, attach state,
 * rotation values) are read and written under this object's lock. onSurfaceCreated must run first:
 * it builds the program, makes the texture name and attaches the SurfaceTexture to it. Until that
 * attach succeeds, no frame is latched.
 */
package com.elromex.live255.widget;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the video frames that arrive in a SurfaceTexture (an external OES texture) on one quad
 * filling the view. setRotation turns the quad and scales it per axis before turning, so a ratio
 * above 1 crops that side of the video.
 */
public class MyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = MyRenderer.class.getSimpleName();

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Triangle strip of the full-view quad: x, y, u, v per vertex.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    private final FloatBuffer mQuad;
    private final float[] mMVPMatrix = new float[16];
    private final float[] mSTMatrix = new float[16];

    private SurfaceTexture mSurfaceTexture;
    /**
     * Set by onFrameAvailable and cleared once onDrawFrame has latched a frame, so several
     * arrivals between two draws collapse into one update.
     */
    private boolean mFrameAvailable;
    /**
     * True only after attachToGLContext succeeded in the current surface's onSurfaceCreated.
     */
    private boolean mAttached;

    private int mProgram;
    private int mTextureId;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int maPositionHandle;
    private int maTextureHandle;

    /**
     * Degrees about the z axis; 0 with both ratios at 1 draws the video unturned and unscaled.
     */
    private int mRotation = 0;
    private float mLeftRightRatio = 1f;
    private float mTopBottomRatio = 1f;

    public MyRenderer() {
        // GL reads client vertex arrays from a direct buffer in native byte order; 16 floats at 4
        // bytes each give 64 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so the first read starts at the first vertex.
        mQuad.put(QUAD).position(0);
        // Identity until a frame is latched, so texture coordinates pass through unchanged if a
        // draw comes first.
        Matrix.setIdentityM(mSTMatrix, 0);
    }

    /**
     * The texture the video player draws into. It exists from the first call; it is attached to
     * the GL context when the surface is created.
     */
    public synchronized SurfaceTexture getSurfaceTexture() {
        if (mSurfaceTexture == null) {
            // Created detached from any GL context, so it can be handed to the player before the
            // GL surface exists.
            mSurfaceTexture = new SurfaceTexture(false);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        return mSurfaceTexture;
    }

    /**
     * angle in degrees; leftRightRatio and topBottomRatio scale the video's own x and y axes.
     */
    public synchronized void setRotation(int angle, float leftRightRatio, float topBottomRatio) {
        mRotation = angle;
        mLeftRightRatio = leftRightRatio;
        mTopBottomRatio = topBottomRatio;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only flags the frame, because updateTexImage must run on the GL thread with the context
        // current, which onDrawFrame does.
        mFrameAvailable = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Compile and link failures are only logged by the helpers, and the returned program is
        // used anyway.
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // The external-texture extension allows no mipmaps and only clamp-to-edge wrapping, hence
        // linear filters and clamped edges.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Locked because getSurfaceTexture may be called from the other side too; if no texture
        // exists yet, it is made here.
        synchronized (this) {
            try {
                getSurfaceTexture().attachToGLContext(mTextureId);
                mAttached = true;
            } catch (RuntimeException e) {
                // A texture still attached to an earlier, lost context cannot move to this one.
                Log.e(TAG, "attachToGLContext failed", e);
                mAttached = false;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            // updateTexImage needs the attached texture, so frames are latched only when both
            // flags hold.
            if (mAttached && mFrameAvailable) {
                mSurfaceTexture.updateTexImage();
                // The producer's transform maps the quad's u and v into the frame's texture
                // coordinates; it goes to uSTMatrix.
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                mFrameAvailable = false;
            }
            // Rebuilt each frame: scaleM multiplies on the right, so vertices are scaled before
            // they turn. Example: angle 90 with ratios 1.5 and 1 stretches x to ±1.5, then turns
            // it onto y, and the viewport cuts the 0.5 beyond ±1 at top and bottom.
            Matrix.setRotateM(mMVPMatrix, 0, mRotation, 0f, 0f, 1f);
            Matrix.scaleM(mMVPMatrix, 0, mLeftRightRatio, mTopBottomRatio, 1f);
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

        // Both attributes read the same interleaved buffer: a 16-byte stride is one vertex of four
        // floats, position 0 starts at x and position 2 at u.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(maTextureHandle);

        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
        // Four strip vertices make the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns the shader id even when compiling failed; the error reaches only the log.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Returns the program id whether or not linking succeeded; the link status is only logged.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }
}
