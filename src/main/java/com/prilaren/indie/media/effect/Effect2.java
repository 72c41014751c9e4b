package com.prilaren.indie.media.effect;

import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A timed single-pass effect. The shader reads attributes position and inputTextureCoordinate
 * and the sampler inputImageTexture; an "iTime" uniform, when declared, gets the effect time in
 * seconds. draw renders into the effect's own buffer at setSize's size and returns that texture.
 * <p>
 * The time is the position from setPosition plus, while playing, the time since then. Uniform
 * values set through setFloat wait until the next draw, when the program is in use. A program
 * that fails to build is logged and draw passes the input through.
 */
public class Effect2 {

    private static final String TAG = "Effect2";

    private final String vertexShader;
    private final String fragmentShader;
    private int programId;
    private int positionLoc;
    private int texCoordLoc;
    private int textureLoc;
    private int timeLoc = -1;
    private boolean initialized;

    protected int width;
    protected int height;
    /**
     * The texture being drawn, set at the start of drawVertices.
     */
    protected int inputTexture;

    private boolean playing;
    private boolean preserveAlpha;
    private float position;
    private long clockStartNanos = System.nanoTime();

    private final LinkedList<Runnable> pendingUniforms = new LinkedList<>();
    private FrameBuffer frameBuffer;

    public Effect2(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the program once and starts the effect; later calls do nothing.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        initProgram();
        onStart();
    }

    public void initProgram() {
        try {
            programId = GlUtil.createProgram(vertexShader, fragmentShader);
        } catch (RuntimeException e) {
            Log.e(TAG, "program failed, passing input through", e);
            programId = 0;
            return;
        }
        positionLoc = GLES20.glGetAttribLocation(programId, "position");
        texCoordLoc = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        timeLoc = GLES20.glGetUniformLocation(programId, "iTime");
    }

    public int getProgram() {
        return programId;
    }

    public int getProgramId() {
        return programId;
    }

    /**
     * Runs once after the program is built; restarts the clock.
     */
    public void onStart() {
        clockStartNanos = System.nanoTime();
    }

    /**
     * Called with the effect time before every draw. The default uploads it to iTime.
     */
    public void setTime(float time) {
        setFloat(timeLoc, time);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * While not playing the time stays at the position.
     */
    public void setPlaying(boolean playing) {
        if (playing && !this.playing) {
            clockStartNanos = System.nanoTime();
        } else if (!playing && this.playing) {
            position = currentTime();
        }
        this.playing = playing;
    }

    /**
     * Jumps to the given time in seconds.
     */
    public void setPosition(float position) {
        this.position = position;
        clockStartNanos = System.nanoTime();
    }

    /**
     * With true the shader's alpha is kept; otherwise the output is opaque.
     */
    public void setPreserveAlpha(boolean preserveAlpha) {
        this.preserveAlpha = preserveAlpha;
    }

    private float currentTime() {
        if (!playing) {
            return position;
        }
        return position + (System.nanoTime() - clockStartNanos) / 1e9f;
    }

    public void setFloat(int location, float value) {
        if (location < 0) {
            return;
        }
        synchronized (pendingUniforms) {
            pendingUniforms.add(() -> GLES20.glUniform1f(location, value));
        }
    }

    public void setFloatUniform(int location, float value) {
        setFloat(location, value);
    }

    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        init();
        if (programId == 0 || width <= 0 || height <= 0) {
            return textureId;
        }
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer();
        }
        frameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, preserveAlpha ? 0f : 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!preserveAlpha) {
            GLES20.glColorMask(true, true, true, false);
        }
        drawVertices(textureId, vertexBuffer, texCoordBuffer);
        GLES20.glColorMask(true, true, true, true);
        frameBuffer.unbind();
        return frameBuffer.getTextureId();
    }

    public int render(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        return draw(textureId, vertexBuffer, texCoordBuffer);
    }

    /**
     * Draws the quad with the program into the bound target. Returns 1 when drawn and -1 when
     * there is no program.
     */
    public int drawVertices(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        if (programId == 0) {
            return -1;
        }
        inputTexture = textureId;
        GLES20.glUseProgram(programId);
        setTime(currentTime());
        bindTexture(textureId);
        prepareDraw();

        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        return 1;
    }

    /**
     * Runs with the program in use, just before the quad is drawn: uploads the waiting uniform
     * values.
     */
    protected void prepareDraw() {
        synchronized (pendingUniforms) {
            while (!pendingUniforms.isEmpty()) {
                pendingUniforms.removeFirst().run();
            }
        }
    }

    protected void bindTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        initialized = false;
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    public void destroy() {
        release();
    }
}
