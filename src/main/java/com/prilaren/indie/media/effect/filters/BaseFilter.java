/*
 * Base for GL filters that draw a full-screen quad with one shader program, render into their own
 * framebuffer and pass the result on to downstream targets. Uniform setters don't touch GL
 * directly: they queue tasks that beginDraw runs right after glUseProgram, so values set before
 * the program exists still arrive. The program is built lazily by ensureInitialized, and destroy
 * deletes it so the next draw rebuilds it. renderFrame draws into the framebuffer, clears this
 * filter's ready flags, then gives the framebuffer texture to each target, which draws once all
 * its inputs are marked.
 */
package com.prilaren.indie.media.effect.filters;

import android.opengl.GLES20;
import android.util.ArrayMap;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.util.VertexUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseFilter implements Renderable {

    protected final String tag = getClass().getSimpleName();
    /**
     * Direct, native-order buffer of quad positions, read by drawQuad as 2 floats per vertex.
     */
    protected FloatBuffer vertexBuffer;
    /**
     * Own copy of the last accepted vertex matrix, kept so destroy can queue it again for the
     * rebuilt program.
     */
    private final float[] vertexMatrix = new float[16];
    private final float[] vertexCoords = VertexUtil.getVertexCoords();
    protected int programId;
    protected String vertexShader;
    protected String fragmentShader;
    protected int matrixLoc;
    protected int positionLoc;
    /**
     * Uniform locations by name for the current program, cleared on destroy because locations
     * belong to one program.
     */
    private final ArrayMap<String, Integer> uniformLocations = new ArrayMap<>();
    /**
     * Pending uniform uploads, run first in, first out by the next beginDraw.
     */
    protected final LinkedList<Runnable> taskQueue = new LinkedList<>();
    protected int width, height;
    /**
     * Created on first renderFrame and released on destroy.
     */
    private FrameBuffer framebuffer;
    /**
     * Parallel lists: targets[i] receives this filter's output in its input slot targetIndices[i].
     */
    private final List<Renderable> targets = new ArrayList<>();
    private final List<Integer> targetIndices = new ArrayList<>();
    private final int textureCount;
    /**
     * Input texture ids by slot, sized by getTextureCount and -1 until set.
     */
    private final int[] textureIds;
    private boolean clearEnabled = true;

    /**
     * initBuffers and getTextureCount are called here, so subclass overrides run before the
     * subclass constructor body and must not rely on fields it sets.
     */
    public BaseFilter(String vs, String fs) {
        vertexShader = vs;
        fragmentShader = fs;
        initBuffers();
        textureCount = getTextureCount();
        textureIds = new int[textureCount];
        Arrays.fill(textureIds, -1);
        setVertexMatrix(GlUtil.IDENTITY_MATRIX);
    }

    protected abstract int getTextureCount();

    protected void initBuffers() {
        // 32 bytes hold 8 floats, i.e. 4 vertices of 2 coordinates each, which is what drawQuad
        // reads; more than 8 coordinates would make put throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32);
        buffer.order(ByteOrder.nativeOrder());
        vertexBuffer = buffer.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Ignores null or non-16 arrays. The queued upload reads the vertexMatrix field when it runs,
     * so if several calls come before a draw, only the last matrix reaches the shader.
     */
    public void setVertexMatrix(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return;
        }
        System.arraycopy(matrix, 0, vertexMatrix, 0, 16);
        setMatrix4("uVertexMatrix", vertexMatrix);
    }

    /**
     * Failures are printed and swallowed; programId is then not assigned, so on a first build it
     * stays 0 and ensureInitialized tries again on the next draw.
     */
    protected void initProgram() {
        try {
            programId = GlUtil.createProgram(vertexShader, fragmentShader);
            positionLoc = GLES20.glGetAttribLocation(programId, "position");
            matrixLoc = getUniformLocation("uVertexMatrix");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    protected void setViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void ensureInitialized() {
        // A programId of 0 means no program has been built yet, or destroy has deleted it.
        if (programId == 0) {
            initProgram();
        }
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        setViewport(width, height);
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(programId);
        programId = 0;
        // A rebuilt program starts with default uniforms, so the vertex matrix is queued again.
        setMatrix4("uVertexMatrix", vertexMatrix);

        // Cached locations refer to the deleted program and would be wrong for the rebuilt one.
        uniformLocations.clear();

        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }

        // Downstream links are dropped too, so the graph must be wired again after destroy.
        clearTargets();
        onDestroy();
    }

    protected void onDestroy() {
        // to be used by subclasses
    }

    @Override
    public void setTextureId(int position, int textureId) {
        if (position >= 0 && position < textureCount) {
            textureIds[position] = textureId;
        }
    }

    @Override
    public void addTarget(Renderable renderable, int position) {
        targets.add(renderable);
        targetIndices.add(position);
    }

    @Override
    public void renderTargets(int textureId) {
        for (int i = 0, count = targets.size(); i < count; i++) {
            Renderable target = targets.get(i);
            int loc = targetIndices.get(i);
            target.setTextureId(loc, textureId);

            target.markReady(loc);
            if (target.isReady()) {
                target.renderFrame();
            }
        }
    }

    @Override
    public void renderFrame() {
        if (framebuffer == null) {
            framebuffer = new FrameBuffer();
        }
        this.renderTo(framebuffer);

        resetReady();

        if (framebuffer == null) {
            framebuffer = new FrameBuffer();
        }
        renderTargets(framebuffer.getTexture());
    }

    @Override
    public void clearTargets() {
        targets.clear();
        targetIndices.clear();
    }

    /**
     * The loop checks for emptiness each time, so a task queued by another task also runs in the
     * same pass.
     */
    protected void runPendingTasks() {
        while (!taskQueue.isEmpty()) {
            taskQueue.removeFirst().run();
        }
    }

    /**
     * Uploads must follow glUseProgram because glUniform* writes to the program currently in use.
     */
    protected void beginDraw() {
        GLES20.glUseProgram(programId);
        runPendingTasks();
    }


    /**
     * A 4-vertex triangle strip makes the two triangles of the quad; subclasses enable their own
     * attributes around this call.
     */
    protected void drawQuad() {
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
    }

    protected final void clearIfEnabled() {
        if (clearEnabled) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void runOnDraw(Runnable action) {
        taskQueue.addLast(action);
    }

    /**
     * Misses are cached too (-1 for a name the program lacks), so each name is queried once per
     * program.
     */
    protected int getUniformLocation(String name) {
        if (!uniformLocations.containsKey(name)) {
            int loc = GLES20.glGetUniformLocation(programId, name);
            uniformLocations.put(name, loc);
        }
        return uniformLocations.get(name);
    }

    /**
     * Scalars are captured when the call is queued, while the array setters below wrap the
     * caller's array only when the task runs, so later edits to that array are what gets uploaded.
     */
    public void setFloat(String name, float value) {
        runOnDraw(() -> uploadFloat(name, value));
    }

    private void uploadFloat(String name, float value) {
        int loc = getUniformLocation(name);
        GLES20.glUniform1f(loc, value);
    }

    public void setVec2(String name, float[] values) {
        runOnDraw(() -> uploadVec2(name, values));
    }

    private void uploadVec2(String name, float[] values) {
        int loc = getUniformLocation(name);
        GLES20.glUniform2fv(loc, 1, FloatBuffer.wrap(values));
    }

    public void setVec3(String name, float[] values) {
        runOnDraw(() -> uploadVec3(name, values));
    }

    private void uploadVec3(String name, float[] values) {
        int loc = getUniformLocation(name);
        GLES20.glUniform3fv(loc, 1, FloatBuffer.wrap(values));
    }

    /**
     * Uploads count vec3 values, so values needs at least 3*count floats.
     */
    public void setColors(String name, int count, float[] values) {
        runOnDraw(() -> uploadVec3Array(name, count, values));
    }

    private void uploadVec3Array(String name, int count, float[] values) {
        int loc = getUniformLocation(name);
        GLES20.glUniform3fv(loc, count, FloatBuffer.wrap(values));
    }

    public void setFloats(String name, float[] values) {
        runOnDraw(() -> uploadFloatArray(name, values));
    }

    private void uploadFloatArray(String name, float[] values) {
        int loc = getUniformLocation(name);
        // The element count comes from the array length, e.g. 5 floats fill a float[5] uniform.
        GLES20.glUniform1fv(loc, values.length, FloatBuffer.wrap(values));
    }

    public void setMatrix4(String name, float[] values) {
        runOnDraw(() -> uploadMatrix4(name, values));
    }

    private void uploadMatrix4(String name, float[] values) {
        int loc = getUniformLocation(name);
        // transpose false: values are read as a column-major 4x4 matrix.
        GLES20.glUniformMatrix4fv(loc, 1, false, values, 0);
    }

    /**
     * Returns -1 for a slot out of range, the same value as a slot that was never set.
     */
    protected int getTextureId(int position) {
        if (position < 0 || position >= textureIds.length) {
            return -1;
        }
        return textureIds[position];
    }
}
