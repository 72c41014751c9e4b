package com.prilaren.indie.media.effect;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An effect made of several passes run in the order added; each pass reads the previous pass's
 * output. Size, playback and release go to every pass. Subclasses hook in at onPrepare (after the
 * passes are built) and onSizeChanged.
 */
public class Effect extends Effect2 {

    protected final List<Effect2> effects = new ArrayList<>();

    /**
     * owner is not used by the passes; callers pass null.
     */
    public Effect(Object owner) {
        super(null, null);
    }

    public void addEffect(Effect2 effect) {
        effects.add(effect);
    }

    @Override
    public void init() {
        for (Effect2 e : effects) {
            e.init();
        }
        onPrepare();
    }

    /**
     * Runs once every pass is built. By default it sizes the passes.
     */
    public void onPrepare() {
        for (Effect2 e : effects) {
            e.setSize(width, height);
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        onSizeChanged(width, height);
    }

    public void onSizeChanged(int width, int height) {
        for (Effect2 e : effects) {
            e.setSize(width, height);
        }
    }

    /**
     * Sent to every pass's "intensity" uniform, where one is declared.
     */
    public void setIntensity(float intensity) {
        for (Effect2 e : effects) {
            e.setFloat(GLES20.glGetUniformLocation(e.getProgramId(), "intensity"), intensity);
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        for (Effect2 e : effects) {
            e.setPlaying(playing);
        }
    }

    @Override
    public void setPosition(float position) {
        for (Effect2 e : effects) {
            e.setPosition(position);
        }
    }

    @Override
    public void setPreserveAlpha(boolean preserveAlpha) {
        for (Effect2 e : effects) {
            e.setPreserveAlpha(preserveAlpha);
        }
    }

    @Override
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        int texture = textureId;
        for (Effect2 e : effects) {
            texture = e.draw(texture, vertexBuffer, texCoordBuffer);
        }
        return texture;
    }

    @Override
    public void release() {
        for (Effect2 e : effects) {
            e.release();
        }
    }
}
