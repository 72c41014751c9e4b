/*
 * Two-input filter that is ready once input 0 is marked and, while requireSecondInput holds, input
 * 1 as well.
 */
package com.prilaren.indie.media.effect.filters;

public class ConditionalDualFilter extends DualTextureFilter implements DualCheckAlias {

    private boolean requireSecondInput = true;

    public ConditionalDualFilter(String shader) {
        super(shader);
    }

    @Override
    public boolean isReady() {
        return super.isPrepared() && (!requireSecondInput || super.isRendered());
    }
}
