package com.prilaren.indie.media.shader.stellar;

import android.opengl.GLES20;

public class LumThresholdFilter extends StellarFilter {

    private int threshold1Loc;
    private int threshold2Loc;
    private int[] sampleOffsetLocs;

    private float threshold = 0.3f;
    private float radius = 20;

    public LumThresholdFilter() {
        super(1);
        initShaders("stellar_default_vs", "tjh_pq_lumthresold_fs");
    }
    @Override
    public void initShaders(String vertexShaderName, String fragmentShaderName){
        super.initShaders(vertexShaderName, fragmentShaderName);

        threshold1Loc = GLES20.glGetUniformLocation(program, "threshold1");
        threshold2Loc = GLES20.glGetUniformLocation(program, "threshold2");
        // Uniforms d0 to d9 must match the sample count used in setUniforms.
        int samples = 10;
        sampleOffsetLocs = new int[samples];
        for(int i = 0; i < samples; ++i){
            String name = "d"+i;
            sampleOffsetLocs[i] = GLES20.glGetUniformLocation(program, name);
        }
    }

    public void setThreshold(float value) {
        threshold = value;
    }

    @Override
    protected void setUniforms(){
        // The threshold is sent inverted, so the default of 0.3 becomes 0.7.
        GLES20.glUniform1f(threshold1Loc, 1 - threshold);
        GLES20.glUniform1f(threshold2Loc, 0.9f);
        // Converts pixel offsets to texture coordinates using the output size.
        float widthFactor = 1f / renderSize.outWidth;
        float heightFactor = 1f / renderSize.outHeight;
        int samples = 10;
        // sample offsets evenly spaced on a circle, scaled to texel size
        for(int i = 0; i < samples; ++i){
            // Ten angles 36 degrees apart; odd samples use 1.5 times the radius. For i = 1, sin is
            // about 0.588; with radius 30 and an output width of 1080, the x offset is about 0.0163.
            float angle = (float)i * (float) Math.PI * 2 / (float)samples;
            float x = (float) Math.sin(angle);
            float y = (float) Math.cos(angle);
            float r = (0 == (i % 2) ? radius : radius * 1.5f);
            GLES20.glUniform2f(sampleOffsetLocs[i], x*r*widthFactor, y*r*heightFactor);
        }
    }
}
