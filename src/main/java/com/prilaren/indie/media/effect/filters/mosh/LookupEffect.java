/*
 * An AssetTextureFilter built on a new default ShaderProgram, with the given asset path passed to
 * its superclass.
 */
package com.prilaren.indie.media.effect.filters.mosh;

import com.prilaren.indie.media.effect.shader.ShaderProgram;
import com.prilaren.indie.media.effect.filters.AssetTextureFilter;

public class LookupEffect extends AssetTextureFilter {

    public LookupEffect(String path) {
        super(new ShaderProgram(), path);
    }
}
