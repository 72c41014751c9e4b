/*
 * Two-input pass linking the default vertex shader with the screen-blend fragment shader.
 */
package com.prilaren.indie.media.shader.effect;

public class ScreenBlendFilter extends ShaderFilter {
    public ScreenBlendFilter() {
        super(2);
        onProgramLinked("kira_default_vs", "kira_blend_screen_fs");
    }
}
