/*
 * Builds and runs a fixed graph of stellar filters that adds coloured volumetric light to a frame.
 * init creates every filter, applies default parameters and wires the graph. setSize then gives
 * each filter its render size, and setParams retunes density, sample count, threshold and colours.
 * render uploads the input textures and draws the group with an advancing phase. init must run
 * first, because the other methods use the filters it creates.
 */
package com.prilaren.indie.media.shader.stellar;

import com.prilaren.indie.media.shader.effect.GroupFilter;
import com.prilaren.indie.media.shader.effect.RenderSize;

public class StellarPipeline extends GroupFilter {

    /**
     * These hold the last non-zero size given to setSize; render and draw use their own arguments
     * instead.
     */
    public int width = 0;
    public int height = 0;

    private VolumetricLightFilter volumeLightA;
    private VolumetricLightFilter volumeLightB;
    private VolumetricLightFilter volumeLightC;
    private LumThresholdFilter lumThreshold;
    private HsvColorGenFilter hsvColorA;
    private HsvColorGenFilter hsvColorB;
    private HsvColorGenFilter hsvColorC;
    private BlendLightenFilter blendLightenA;
    private BlendLightenFilter blendLightenB;
    private BlendLightenFilter blendLightenC;
    private ApplyMaskFilter applyMaskA;
    private ColorInvertFilter colorInvertA;
    private ApplyMaskFilter applyMaskB;
    private ColorInvertFilter colorInvertB;
    private ApplyMaskFilter applyMaskC;
    private ApplyMaskFilter applyMaskD;
    private ApplyMaskFilter applyMaskE;
    private BlendAddFilter blendAdd;
    private BlendMixFilter blendMix;
    private LookupFilter lookup;

    /**
     * Animation value passed to draw as progress, advanced on each render call.
     */
    private float phase;

    @Override
    public void init(){
        super.init();
        volumeLightA = new VolumetricLightFilter();
        volumeLightB = new VolumetricLightFilter();
        volumeLightC = new VolumetricLightFilter();
        lumThreshold = new LumThresholdFilter();
        hsvColorA = new HsvColorGenFilter();
        hsvColorB = new HsvColorGenFilter();
        hsvColorC = new HsvColorGenFilter();
        blendLightenA = new BlendLightenFilter();
        blendLightenB = new BlendLightenFilter();
        blendLightenC = new BlendLightenFilter();

        applyMaskA = new ApplyMaskFilter();
        colorInvertA = new ColorInvertFilter();
        applyMaskB = new ApplyMaskFilter();
        colorInvertB = new ColorInvertFilter();
        applyMaskC = new ApplyMaskFilter();

        applyMaskD = new ApplyMaskFilter();

        applyMaskE = new ApplyMaskFilter();

        blendAdd = new BlendAddFilter();
        blendMix = new BlendMixFilter();

        lookup = new LookupFilter();

        // -------------------------
        // default parameters
        // -------------------------
        float[] floatParams = new float[]{0.6f, 1f, 0.3f, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        // setParams must follow the constructions above because it calls into the light, threshold
        // and colour filters.
        setParams(floatParams);

        //blend mix
        blendMix.setMixturePercent(0.5f);
        // blendMix is a graph source: in render it receives the frame in slot 0, while lookup's
        // output is connected into its slot 1.
        graph.begin(blendMix);

        // -------------------------
        // lookup filter
        // -------------------------
        graph.begin(lookup).connect(blendMix, 1);

        // -------------------------
        // threshold filter
        // -------------------------
        graph.from(blendMix).next(lumThreshold);

        // First light branch: the threshold output drives volumeLightA, which goes into slot 1 of
        // applyMaskA, with hsvColorC as applyMaskA's other input. The result fills slot 0 of
        // blendLightenA.
        graph.from(lumThreshold).next(volumeLightA);
        graph.begin(hsvColorC).next(applyMaskA);
        graph.from(volumeLightA).connect(applyMaskA, 1);
        graph.from(applyMaskA).connect(blendLightenA, 0);
        // The inverted first light is slot 1 of applyMaskB, paired with volumeLightB in slot 0.
        graph.from(volumeLightA).next(colorInvertA).connect(applyMaskB, 1);

        graph.from(lumThreshold).next(volumeLightB).connect(applyMaskB, 0);
        graph.from(applyMaskB).connect(applyMaskC, 1);

        // applyMaskB's output and hsvColorB both go into applyMaskC, whose result fills slot 1 of
        // blendLightenA.
        graph.begin(hsvColorB).connect(applyMaskC, 0);
        graph.from(applyMaskC).connect(blendLightenA, 1);

        // The same pattern one level up: inverted volumeLightB is slot 1 of applyMaskD and
        // volumeLightC is slot 0, and hsvColorA is combined in applyMaskE.
        graph.from(volumeLightB).next(colorInvertB).connect(applyMaskD, 1);

        graph.from(lumThreshold).next(volumeLightC).connect(applyMaskD, 0);
        graph.from(applyMaskD).connect(applyMaskE, 1);

        graph.begin(hsvColorA).connect(applyMaskE, 0);
        graph.from(applyMaskE).connect(blendLightenB, 1);

        // blendLightenA's result is slot 0 of blendLightenB, whose output is slot 1 of blendAdd;
        // blendAdd's slot 0 is the frame set in render.
        graph.from(blendLightenA).connect(blendLightenB, 0);

        //blend_add
        graph.begin(blendAdd);
        graph.from(blendLightenB).connect(blendAdd, 1);
        //end
        graph.end(blendAdd);
    }

    public void setSize(int inWidth, int inHeight) {
        // A zero width or height returns before any field or filter is changed.
        if (inWidth * inHeight == 0) {
            return;
        }
        width = inWidth;
        height = inHeight;
        RenderSize size = new RenderSize();
        size.width = inWidth;
        size.height = inHeight;
        size.outWidth = inWidth;
        size.outHeight = inHeight;

        // Both RenderSize objects hold the full input size. One goes to the seventeen branch
        // filters and the other to blendAdd, blendMix and lookup.
        RenderSize quarterSize = new RenderSize();
        quarterSize.width = inWidth;
        quarterSize.height = inHeight;
        quarterSize.outWidth = inWidth;
        quarterSize.outHeight = inHeight;

        volumeLightA.setRenderSize(quarterSize);
        volumeLightB.setRenderSize(quarterSize);
        volumeLightC.setRenderSize(quarterSize);
        lumThreshold.setRenderSize(quarterSize);
        hsvColorA.setRenderSize(quarterSize);
        hsvColorB.setRenderSize(quarterSize);
        hsvColorC.setRenderSize(quarterSize);
        blendLightenA.setRenderSize(quarterSize);
        blendLightenB.setRenderSize(quarterSize);
        blendLightenC.setRenderSize(quarterSize);
        applyMaskA.setRenderSize(quarterSize);
        colorInvertA.setRenderSize(quarterSize);
        applyMaskB.setRenderSize(quarterSize);
        colorInvertB.setRenderSize(quarterSize);
        applyMaskC.setRenderSize(quarterSize);
        applyMaskD.setRenderSize(quarterSize);
        applyMaskE.setRenderSize(quarterSize);

        blendAdd.setRenderSize(size);
        blendMix.setRenderSize(size);
        lookup.setRenderSize(size);

    }

    public void setParams(float[] floatParams) {

        // floatParams needs at least twelve entries: index 0 scales density, index 1 scales sample
        // count and index 2 is the luminance threshold. With the default 0.6 at index 0 the
        // densities are 0.18, 0.48 and 0.6, and with 1 at index 1 the sample counts are 15, 32 and
        // 32.
        volumeLightA.setDensity(0.3f * floatParams[0]);
        volumeLightB.setDensity(0.8f * floatParams[0]);
        volumeLightC.setDensity(1f * floatParams[0]);

        volumeLightA.setSamples(15f * floatParams[1]);
        volumeLightB.setSamples(32f * floatParams[1]);
        volumeLightC.setSamples(32f * floatParams[1]);

        lumThreshold.setThreshold(floatParams[2]);

        // Indexes 3 to 5 go to hsvColorA, 6 to 8 to hsvColorB and 9 to 11 to hsvColorC, each as a
        // new array.
        hsvColorA.setColor(new float[]{floatParams[3], floatParams[4], floatParams[5]});
        hsvColorB.setColor(new float[]{floatParams[6], floatParams[7], floatParams[8]});
        hsvColorC.setColor(new float[]{floatParams[9], floatParams[10], floatParams[11]});
    }

    public int render(int width, int height, int inputTex, int lookupTex) {
        // phase rises by 0.05 per call and returns to 0 on the first step that takes it above 1,
        // so it cycles about every twenty frames.
        phase += 0.05f;
        phase = phase > 1f ? 0 : phase;

        // The input texture feeds blendMix, lookup, all three colour generators and slot 0 of
        // blendAdd. lookupTex goes to slot 1 of lookup.
        blendMix.setInputTexture(0, inputTex);
        lookup.setInputTexture(0, inputTex);
        lookup.setInputTexture(1, lookupTex);

        hsvColorC.setInputTexture(0, inputTex);
        hsvColorB.setInputTexture(0, inputTex);
        hsvColorA.setInputTexture(0, inputTex);

        blendAdd.setInputTexture(0, inputTex);
        // The width and height arguments, not the fields from setSize, are what draw receives.
        return draw(width, height, phase);
    }

    @Override
    public int draw(int width, int height, float progress){
        return super.draw(width,height,progress);
    }
}
