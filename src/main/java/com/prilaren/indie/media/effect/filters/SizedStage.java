/*
 * Defaults that pass the slot argument as the texture id for input 0, then either draw, or render
 * into a frame buffer and return that buffer's texture id.
 */
package com.prilaren.indie.media.effect.filters;

import com.prilaren.indie.media.gl.FrameBuffer;

public interface SizedStage extends Renderable {

    default void selectSlot(int slot) {
        setTextureId(0, slot);
        draw();
    }

    default int drawTexture(FrameBuffer buffer, int slot) {
        setTextureId(0, slot);
        renderTo(buffer);
        return buffer.getTextureId();
    }
}
