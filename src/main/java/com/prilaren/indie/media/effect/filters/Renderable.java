/*
 * Contract for nodes of the filter graph. An upstream node renders, then sets each target's
 * texture slot and marks it ready, and a target renders once isReady holds. runOnDraw defers work
 * to the target's next draw.
 */
package com.prilaren.indie.media.effect.filters;

import com.prilaren.indie.media.gl.FrameBuffer;

public interface Renderable {

    void setSize(int width, int height);

    void ensureInitialized();

    void setTextureId(int position, int textureId);

    void destroy();

    void markReady(int position);

    boolean isReady();

    void draw();

    void resetReady();

    void renderFrame();

    void renderTo(FrameBuffer fbo);

    void addTarget(Renderable renderable, int position);

    /**
     * Wires the target to input slot 0.
     */
    default void attachTarget(Renderable renderable) {
        addTarget(renderable, 0);
    }

    void clearTargets();

    void renderTargets(int textureId);

    void runOnDraw(Runnable action);
}
