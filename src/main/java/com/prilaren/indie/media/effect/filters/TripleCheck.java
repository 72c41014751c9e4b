/*
 * Ready when configured, enabled and bound all hold; this is ReadyCheck without the validity
 * check.
 */
package com.prilaren.indie.media.effect.filters;

public interface TripleCheck extends Renderable {

    @Override
    default boolean isReady() {
        return isConfigured() && isEnabled() && isBound();
    }

    boolean isConfigured();

    boolean isEnabled();

    boolean isBound();
}
