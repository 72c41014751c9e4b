package com.prilaren.indie.media.effect.filters;

/**
 * A TexturePipe over filters of type T that also gets the SizedStage drawing defaults.
 */
public interface ArrayStage<T extends Renderable> extends TexturePipe<T>, SizedStage {
}
