/*
 * Glitch effect on Effect2. The fragment shader repeats a cycle of 0.7 units of iTime: during the
 * first 0.2 it zooms toward the center and shifts the red and green channels apart, and for the
 * rest it passes the image through. setTime sends the raw time, and the shader does the modulo.
 */
package com.prilaren.indie.media.effect.shader;

import android.opengl.GLES20;

import com.prilaren.indie.media.effect.Effect2;

public class GlitchFilter extends Effect2 {

    /**
     * Location of iTime, looked up after the program is built.
     */
    private int timeLocation;


    public GlitchFilter() {
        // Worked example: at t = mod(iTime, 0.7) = 0.1, each coordinate moves 10% toward 0.5, red
        // samples at uv.x + 0.015 and green at uv.x - 0.015, so the two channels sit 0.03 apart;
        // at t = 0.3 the plain image is drawn.
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                "varying highp vec2 textureCoordinate;\n" +
                "#define iChannel0 inputImageTexture\n" +
                "#define texture(a,b) texture2D(a,fract(b))\n" +
                "#define fragColor gl_FragColor\n" +
                " uniform sampler2D inputImageTexture;\n" +
                "\n" +
                " uniform highp float iTime;\n" +
                "\n" +
                " highp float rand(highp vec2 co) {\n" +
                "     return fract(sin(dot(co.xy ,vec2(12.9898,78.233)*3.141)) * 43758.5453);\n" +
                " }\n" +
                "\n" +
                " void main() {\n" +
                "     highp vec2 uv = textureCoordinate;\n" +
                "\n" +
                "     //0.5间隔抖动\n" +
                "     highp float t = mod(iTime,0.7);\n" +
                "     if (t < 0.2) {\n" +
                "         uv.x += (0.5-uv.x)*0.1;\n" +
                "         uv.y += (0.5-uv.y)*0.1;\n" +
                "\n" +
                "         highp vec2 uv_r = uv;\n" +
                "         highp vec2 uv_g = uv;\n" +
                "         highp vec2 uv_b = uv;\n" +
                "\n" +
                "         uv_r.x += t * 5.0 * 0.03;\n" +
                "         uv_g.x -= t * 5.0 * 0.03;\n" +
                "\n" +
                "         fragColor.r = texture2D(iChannel0, uv_r).r;\n" +
                "         fragColor.g = texture2D(iChannel0, uv_g).g;\n" +
                "         fragColor.b = texture2D(iChannel0,uv_b).b;\n" +
                "\n" +
                "         //fragColor = mix(fragColor,texture2D(iChannel0, uv),0.3);\n" +
                "     } else {\n" +
                "         fragColor = texture2D(iChannel0,uv);\n" +
                "     }\n" +
                "\n" +
                " }"
        );
    }


    /**
     * Runs after super.initProgram so getProgram returns the built program.
     */
    @Override
    public void initProgram() {
        super.initProgram();

        timeLocation = GLES20.glGetUniformLocation(getProgram(), "iTime");
    }

    @Override
    public void onStart() {
        super.onStart();

        setTime(0);
    }

    @Override
    public void setTime(float time) {
        setFloat(timeLocation, time);
    }
}
