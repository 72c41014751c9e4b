/*
 * Ready only when configured, enabled, bound and valid all hold; the checks stop at the first
 * false.
 */
package com.prilaren.indie.media.effect.filters;

public interface ReadyCheck extends Renderable {

    @Override
    default boolean isReady() {
        return isConfigured() && isEnabled() && isBound() && isValid();
    }

    boolean isConfigured();

    boolean isEnabled();

    boolean isBound();

    boolean isValid();
}
