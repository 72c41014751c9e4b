/*
 * Shake effect on Effect2. Each setTime picks one entry from three 25-entry tables and sends them
 * as iDist, iSet and iAlpha. The shader then samples the input shifted horizontally by iSet and
 * blends in a second sample shifted a further iDist, weighted by iAlpha.
 */
package com.prilaren.indie.media.effect.shader;

import android.opengl.GLES20;

import com.prilaren.indie.media.effect.Effect2;

import java.nio.FloatBuffer;

public class ShakeFilter extends Effect2 {


    /**
     * Uniform locations, valid only after initProgram.
     */
    private int timeLocation;
    private int distLocation;
    private int setLocation;
    private int alphaLocation;


    /**
     * Three parallel tables indexed together by setTime; all must keep 25 entries, because the
     * index is taken modulo 25.
     */
    static float[] offsetTable = {
            0.2f, 0.14f, 0.05f, 0f, 0.03f, 0.08f, 0.18f, 0.2f, 0.18f, 0.08f, -0.05f, -0.18f, -0.2f, -0.18f, -0.08f, -0.03f, 0f, -0.04f, -0.1f, -0.19f, -0.2f, -0.1f, -0.02f, 0.1f, 0.18f
    };
    static float[] scaleTable = {
            0.015f, 0.01f, 0.005f, 0f, 0.005f, 0.08f, 0.012f, 0.012f, 0.012f, 0.08f, 0f, -0.08f, -0.08f, -0.08f, -0.05f, -0.05f, 0f, 0f, -0.05f, -0.1f, -0.1f, -0.05f, 0f, 0.05f, 0.12f
    };
    static float[] alphaTable = {
            0.1f, 0.35f, 0.6f, 0f, 0.8f, 0.5f, 0.1f, 0.05f, 0.1f, 0.5f, 0.5f, 0.2f, 0.1f, 0.2f, 0.5f, 0.8f, 0f, 0.7f, 0.5f, 0.15f, 0.05f, 0.3f, 0.9f, 0.4f, 0.1f
    };

    /**
     * The result is (1 - iAlpha) * sample(x + iSet) + iAlpha * sample(x + iSet + iDist). For
     * example, entry 0 (iDist 0.2, iSet 0.015, iAlpha 0.1) gives a faint copy sampled 0.215 to the
     * right of the base point.
     */
    public ShakeFilter() {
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
                "#define iChannel0 inputImageTexture\n" +
                "#define texture(a,b) texture2D(a,fract(b))\n" +
                "#define fragColor gl_FragColor\n" +
                " varying highp vec2 textureCoordinate;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                "\n" +
                " uniform highp float iTime;\n" +
                " uniform highp float iDist;\n" +
                " uniform highp float iSet;\n" +
                " uniform highp float iAlpha;\n" +
                "\n" +
                " void main() {\n" +
                "\n" +
                "     highp vec2 uv = textureCoordinate;\n" +
                "\n" +
                "     uv.x += iSet;\n" +
                "     gl_FragColor = texture2D(inputImageTexture,uv);\n" +
                "     uv.x += iDist;\n" +
                "     gl_FragColor = mix(gl_FragColor,texture2D(inputImageTexture,uv),iAlpha);\n" +
                " }\n");
    }


    @Override
    public void initProgram() {
        super.initProgram();

        int program = getProgram();
        timeLocation = GLES20.glGetUniformLocation(program, "iTime");
        distLocation = GLES20.glGetUniformLocation(program, "iDist");
        setLocation = GLES20.glGetUniformLocation(program, "iSet");
        alphaLocation = GLES20.glGetUniformLocation(program, "iAlpha");
    }

    @Override
    public void onStart() {
        super.onStart();

        setTime(0);
    }

    @Override
    public int drawVertices(int textureId, FloatBuffer frameVBuffer, FloatBuffer frameTBuffer) {
        return super.drawVertices(textureId, frameVBuffer, frameTBuffer);
    }

    @Override
    protected void prepareDraw() {
        super.prepareDraw();

        bindTexture(inputTexture);
    }

    @Override
    public void setTime(float time) {
        setFloat(timeLocation, time);

        // cycles through the 25 table entries
        int id1 = (int) (time * 25 * 2 % 25);
        // time × 50 moves on one entry per 0.02 of time and wraps every 0.5. For example, time
        // 0.13 gives 6.5, which becomes index 6, so iDist = 0.18, iSet = 0.012 and iAlpha = 0.1.
        setFloat(distLocation, offsetTable[id1]);
        setFloat(setLocation, scaleTable[id1]);
        setFloat(alphaLocation, alphaTable[id1]);
    }

}
