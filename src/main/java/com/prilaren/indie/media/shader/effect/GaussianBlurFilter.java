/*
 * One-dimensional Gaussian blur whose shaders are generated in the constructor, with the radius
 * also used as sigma. Both generators compute the same normalised weights and merge adjacent taps
 * into one linearly interpolated sample. The vertex shader precomputes up to 7 pairs of
 * coordinates, and the fragment shader computes the positions of any further pairs itself.
 * setVertical chooses the axis, applied per draw as a one-texel step.
 */
package com.prilaren.indie.media.shader.effect;

import android.opengl.GLES20;

public class GaussianBlurFilter extends ShaderFilter {

    /**
     * A radius below 1 returns a placeholder string instead of shader source.
     */
    private static String createVertexShader(int blurRadius, float sigma) {
        if (blurRadius < 1) {
            return "NO_FILTER_VERTEX_SHADER";
        }

        float calculatedSampleRadius = 0;
        int count = blurRadius + 1;
        float[] weights = new float[count];
        for (int i = 0; i < count; i++) {
            // Each weight is the Gaussian density at distance i, normalised below so that the
            // centre plus twice each side sums to 1.
            weights[i] = (float) (1 / Math.sqrt(2f * Math.PI * Math.pow(sigma, 2)) * Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2))));
            if (i == 0)
                calculatedSampleRadius += weights[i];
            else
                calculatedSampleRadius += 2 * weights[i];
        }

        for (int i = 0; i < count; i++) {
            weights[i] /= calculatedSampleRadius;
        }

        // offset is the number of tap pairs, radius / 2 rounded up, so radius 4 gives pairs (1, 2)
        // and (3, 4). At most 7 pairs get precomputed varyings.
        int offset = blurRadius / 2 + blurRadius % 2;
        int sampleRadius = Math.min(offset, 7);

        float[] optimizedOffsets = new float[sampleRadius];
        for (int i = 0; i < optimizedOffsets.length; i++) {
            // A pair is sampled once at its weight-averaged position, (w1 * 1 + w2 * 2) / (w1 +
            // w2), which lies between the two texels.
            optimizedOffsets[i] = (weights[i * 2 + 1] * (i * 2 + 1) + weights[i * 2 + 2] * (i * 2 + 2)) / (weights[i * 2 + 1] + weights[i * 2 + 2]);
        }

        String shaderStr = "" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "\n" +
                "uniform lowp  float texelWidthOffset;\n" +
                "uniform lowp  float texelHeightOffset;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 blurCoordinates[" + (optimizedOffsets.length * 2 + 1) + "];\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = aPosition;\n" +
                "   textureCoordinate = aTexCoord.xy;\n" +
                "    \n" +
                "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";

        shaderStr += "" +
                "    blurCoordinates[0] = aTexCoord.xy;\n";

        // Each pair gets a coordinate on both sides of the centre, one step in the positive
        // direction and one in the negative.
        for (int i = 0; i < optimizedOffsets.length; i++) {
            shaderStr += "" +
                    "    blurCoordinates[" + (i * 2 + 1) + "] = aTexCoord.xy + singleStepOffset * " + optimizedOffsets[i] + ";\n" +
                    "    blurCoordinates[" + (i * 2 + 2) + "] = aTexCoord.xy - singleStepOffset * " + optimizedOffsets[i] + ";\n";
        }

        shaderStr += "}\n";
        return shaderStr;
    }

    /**
     * Repeats the vertex generator's weight maths; the two must stay identical or the varyings
     * will not match.
     */
    private static String createFragmentShader(int blurRadius, float sigma) {
        if (blurRadius < 1) {
            return "NO_FILTER_FRAGMENT_SHADER";
        }


        float calculatedSampleRadius = 0;
        int count = blurRadius + 1;
        float[] weights = new float[count];
        for (int i = 0; i < count; i++) {
            weights[i] = (float) (1 / Math.sqrt(2f * Math.PI * Math.pow(sigma, 2)) * Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2))));
            if (i == 0)
                calculatedSampleRadius += weights[i];
            else
                calculatedSampleRadius += 2 * weights[i];
        }

        for (int i = 0; i < count; i++) {
            weights[i] /= calculatedSampleRadius;
        }


        int offset = blurRadius / 2 + blurRadius % 2;
        int sampleRadius = Math.min(offset, 7);


        // The varying array length must equal the vertex shader's, which it does because both use
        // the same capped pair count.
        String shaderStr = "" +
                "uniform sampler2D sTexture;\n" +
                "uniform lowp  float texelWidthOffset;\n" +
                "uniform lowp  float texelHeightOffset;\n" +
                "\n" +
                "varying highp vec2 blurCoordinates[" + (sampleRadius * 2 + 1) + "];\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "   lowp  vec3 sum = vec3(0.0);\n" +
                "   lowp  vec4 fragColor=texture2D(sTexture,textureCoordinate);\n";


        // The centre tap carries weights[0]; each merged tap carries the sum of its pair's two
        // weights.
        shaderStr += "" +
                "    sum += texture2D(sTexture, blurCoordinates[0]).rgb * " + weights[0] + ";\n";

        for (int i = 0; i < sampleRadius; i++) {
            float factor = weights[i * 2 + 1] + weights[i * 2 + 2];
            shaderStr += "" +
                    "    sum += texture2D(sTexture, blurCoordinates[" + (i * 2 + 1) + "]).rgb * " + factor + ";\n" +
                    "    sum += texture2D(sTexture, blurCoordinates[" + (i * 2 + 2) + "]).rgb * " + factor + ";\n";

        }

        // Pairs beyond the 7 varyings are sampled at offsets from blurCoordinates[0], computed in
        // the fragment shader.
        if (offset > sampleRadius) {
            shaderStr += "" +
                    "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";

            for (int i = sampleRadius; i < offset; i++) {
                float factor = weights[i * 2 + 1] + weights[i * 2 + 2];
                float optimizedOffset = (weights[i * 2 + 1] * (i * 2 + 1) + weights[i * 2 + 2] * (i * 2 + 2)) / factor;

                shaderStr += "" +
                        "    sum += texture2D(sTexture, blurCoordinates[0] + singleStepOffset * " + optimizedOffset + ").rgb * " + factor + ";\n" +
                        "    sum += texture2D(sTexture, blurCoordinates[0] - singleStepOffset * " + optimizedOffset + ").rgb * " + factor + ";\n";
            }
        }

        // Alpha comes from the unblurred sample, so only RGB is blurred.
        shaderStr += "" +
                "    gl_FragColor = vec4(sum,fragColor.a);\n" +
                "}\n";

        return shaderStr;
    }

    protected float blurRadius = 1.5f;
    private int texelWidthLocation, texelHeightLocation;
    private boolean vertical;

    /**
     * Sampling radius is the largest distance whose weight stays at or above 1/256, rounded up to
     * even. For 1.5: sqrt(2 pi 2.25) = 3.76, ln(3.76 / 256) = -4.22, sqrt(4.5 * 4.22) = 4.36,
     * floor gives 4, which is already even.
     */
    public GaussianBlurFilter(float radius) {
        super(1);
        blurRadius = radius;

        int samplingRadius = 0;
        if (blurRadius >= 1) {
            float minimumWeightToFindEdgeOfSamplingArea = 1.0f / 256;
            int offset = (int) Math.floor(Math.sqrt(-2 * Math.pow(blurRadius, 2.0) * Math.log(minimumWeightToFindEdgeOfSamplingArea * Math.sqrt(2 * Math.PI * Math.pow(blurRadius, 2.0)))));
            samplingRadius = offset + offset % 2;
        }

        String vs = createVertexShader(samplingRadius, blurRadius);
        String fs = createFragmentShader(samplingRadius, blurRadius);

        compileProgram(vs, fs);
    }

    @Override
    public void compileProgram(String vs, String fs) {
        // Caches the texel uniform locations after the generated program is compiled.
        super.compileProgram(vs, fs);
        texelWidthLocation = GLES20.glGetUniformLocation(programId, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(programId, "texelHeightOffset");
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    @Override
    protected void applyUniforms() {

        // A vertical pass steps one texel in y (1 / viewport height); a horizontal pass steps one
        // texel in x.
        if (vertical) {
            GLES20.glUniform1f(texelWidthLocation, 0f);
            GLES20.glUniform1f(texelHeightLocation, 1.0f / viewport.height());
        } else {
            GLES20.glUniform1f(texelWidthLocation, 1.0f / viewport.width());
            GLES20.glUniform1f(texelHeightLocation, 0f);
        }
    }

}
