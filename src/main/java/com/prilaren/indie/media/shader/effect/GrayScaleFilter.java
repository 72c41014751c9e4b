/*
 * Grayscale pass that links the default vertex shader with the grayscale fragment shader.
 */
package com.prilaren.indie.media.shader.effect;

public class GrayScaleFilter extends ShaderFilter {

    public GrayScaleFilter() {
        super();
        onProgramLinked("kira_default_vs", "kira_gray_scale_fs");
    }
}
