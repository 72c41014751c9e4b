/*
 * ConditionalDualFilter built from a fragment shader only and marked Plain.
 */
package com.prilaren.indie.media.effect.filters;

public class ShaderSourceFilter extends ConditionalDualFilter implements Plain {

    public ShaderSourceFilter(String shader) {
        super(shader);
    }
}
