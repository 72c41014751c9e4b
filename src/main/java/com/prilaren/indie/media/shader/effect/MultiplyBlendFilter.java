/*
 * Two-input multiply blend pass; the multiply2_fs program combines the textures in slots 0 and 1.
 */
package com.prilaren.indie.media.shader.effect;

public class MultiplyBlendFilter extends ShaderFilter {
    public MultiplyBlendFilter() {
        super(2);
        onProgramLinked("kira_default_vs", "multiply2_fs");
    }

    @Override
    public void onProgramLinked(String vs, String fs) {
        super.onProgramLinked(vs, fs);
    }
}
