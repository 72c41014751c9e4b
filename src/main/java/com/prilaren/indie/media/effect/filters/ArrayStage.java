package com.prilaren.indie.media.effect.filters;

/**
 * Uses TexturePipe raw, so its filter type is not checked.
 */
public interface ArrayStage extends TexturePipe, SizedStage {
}
