package com.prilaren.indie.media.effect.filters;

/**
 * Ready only when both isPrepared and isRendered hold; implementers supply the two checks.
 */
public interface DualCheck extends Renderable {

    @Override
    default boolean isReady() {
        return isPrepared() && isRendered();
    }

    boolean isPrepared();

    boolean isRendered();
}
