/*
 * Wraps a DualCheck filter and supplies it with a second input texture from a Supplier, so the
 * delegate gets its main input in one slot and the supplied texture in the other. Nearly every
 * rendering, sizing, target and lifecycle call is passed straight to the delegate. The constructor
 * moves any tasks already queued in the inherited taskQueue onto the delegate. It then queues a
 * task that fetches the texture id on a later draw. destroy tears down the delegate before
 * deleting the fetched texture.
 */
package com.prilaren.indie.media.effect.filters;

import android.opengl.GLES20;
import android.util.Log;

import androidx.annotation.IntRange;

import com.annimon.stream.function.Supplier;
import com.prilaren.indie.media.gl.FrameBuffer;

/**
 * Wraps a filter and feeds a supplied texture into the input slot not used by the main input.
 */
public class CustomTexture extends TextureFilter {

    private Supplier<Integer> textureSupplier;
    /**
     * -1 means no texture is held, so deleteTexture does nothing until updateTexture has stored an
     * id.
     */
    private int textureId = -1;

    /**
     * Slot for the main input; the supplied texture always goes to the other one, so slot 1 puts
     * it in slot 0.
     */
    private int slot = 0;

    protected final DualCheck delegate;

    public CustomTexture(DualCheck delegate, Supplier<Integer> textureSupplier, @IntRange(from = 0, to = 1) int slot) {
        this.delegate = delegate;
        setTextureSupplier(textureSupplier);
        this.slot = slot;

        // Tasks left in the inherited queue would otherwise never run, because runOnDraw sends new
        // tasks to the delegate; clearing stops them being handed over twice.
        for (Runnable runnable : taskQueue) {
            delegate.runOnDraw(runnable);
        }
        taskQueue.clear();

        // The supplier is not called here; updateTexture runs later from the delegate's draw
        // queue.
        scheduleUpdate();
    }

    protected final void setTextureSupplier(Supplier<Integer> supplier) {
        this.textureSupplier = supplier;
    }

    protected final void scheduleUpdate() {
        runOnDraw(this::updateTexture);
    }

    private void updateTexture() {
        try {
            textureId = textureSupplier.get();
            delegate.setTextureId(getOtherSlot(), textureId);
        } catch (Exception e) {
            // If the supplier throws, textureId keeps its previous value and the delegate is not
            // updated.
            Log.e(tag, "updateCustomTex: ", e);
        }
    }

    private void deleteTexture() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            // Resetting the id keeps a second destroy from deleting the same texture again.
            textureId = -1;
        }
    }

    @Override
    public void ensureInitialized() {
        delegate.ensureInitialized();
    }

    @Override
    public void setSize(int width, int height) {
        delegate.setSize(width, height);
    }

    @Override
    public void destroy() {
        delegate.destroy();
        deleteTexture();
    }

    @Override
    public void draw() {
        delegate.draw();
    }

    @Override
    public void renderTo(FrameBuffer frameBuffer) {
        delegate.renderTo(frameBuffer);
    }

    @Override
    public void renderFrame() {
        delegate.renderFrame();
    }

    @Override
    public void setTextureId(int ignored, int id) {
        // The caller's slot is ignored; with slot 1, setTextureId(0, 7) binds 7 to slot 1.
        delegate.setTextureId(getSlot(), id);
    }

    @Override
    public void addTarget(Renderable target, int id) {
        delegate.addTarget(target, id);
    }

    @Override
    public void clearTargets() {
        delegate.clearTargets();
    }

    @Override
    public void renderTargets(int frame) {
        delegate.renderTargets(frame);
    }

    @Override
    public boolean isReady() {
        // Uses only isPrepared, not the DualCheck default that also requires isRendered.
        return delegate.isPrepared();
    }

    @Override
    public void resetReady() {
        delegate.resetReady();
    }

    @Override
    public void markReady(int ignored) {
        delegate.markReady(getSlot());
        // The supplied texture has no upstream producer, so its slot is marked along with the main one.
        delegate.markReady(getOtherSlot());
    }

    @Override
    public void runOnDraw(Runnable runnable) {
        // delegate is still null while the superclass constructor runs, so tasks queued then are
        // dropped.
        if (delegate != null) {
            delegate.runOnDraw(runnable);
        }
    }

    private int getSlot() {
        return slot;
    }

    private int getOtherSlot() {
        return slot == 0 ? 1 : 0;
    }
}
