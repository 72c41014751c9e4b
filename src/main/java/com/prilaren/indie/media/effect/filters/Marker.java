package com.prilaren.indie.media.effect.filters;

/**
 * Marker interface.
 */
public interface Marker extends Renderable {}
