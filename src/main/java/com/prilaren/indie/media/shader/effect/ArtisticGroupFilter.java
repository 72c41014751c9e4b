/*
 * Builds and drives a multi-pass sparkle effect on an OpenGL texture. A grayscale, derivative,
 * blur and Harris chain finds corner points and multiplies them with the source frame. The result
 * is resampled by two Lanczos passes and smeared by four chains of diagonal motion blurs. The
 * strong blurs are sharpened and merged with the weak ones, tinted, and combined with a vignette
 * of the source in finalMerge, which is the graph output. init must run first: setSize does
 * nothing until it has run, and then assigns every pass its frame size and blur settings.
 * drawFrame binds the input texture, occasionally jitters the Harris sensitivity and renders
 * through the superclass.
 */
package com.prilaren.indie.media.shader.effect;

import java.util.LinkedList;
import java.util.List;

import com.prilaren.indie.util.ScreenUtil;

public class ArtisticGroupFilter extends GroupFilter {
    private InputFilter inputFilter;
    private GrayScaleFilter grayScaleFilter;
    private XYDerivativeFilter xyDerivativeFilter;
    private HarrisFilter harrisFilter;
    private MultiplyBlendFilter multiplyBlendFilter;
    private GaussianBlurFilter horizontalBlur;
    private GaussianBlurFilter verticalBlur;
    private ColorMatrixFilter colorMatrixFilter;
    private VignetteFilter vignette;
    private TintFilter tint;


    private FilterChain horizontalChain;
    private FilterChain verticalChain;
    private FilterChain horizontalMerge;
    private FilterChain finalMerge;

    private ScreenBlendFilter screenBlendFilter;

    private SharpenFilter sharpenFilter;
    private List<MotionBlurFilter> strong45Blurs;
    private List<MotionBlurFilter> strong135Blurs;
    private List<MotionBlurFilter> weak45Blurs;
    private List<MotionBlurFilter> weak135Blurs;

    private LanczosFilter horizontalLanczos;
    private LanczosFilter verticalLanczos;

    private KawaseBlurFilter kawaseBlur;


    private boolean animated = true;
    /**
     * Last nonzero size accepted by setSize, kept so setColorMatrixParams can reapply it; both
     * stay 0 until then.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Phase in [0, 1] that drawFrame advances by 0.05 per frame; it drives the sensitivity sine
     * and is passed to render as progress.
     */
    private float time;

    @Override
    public void init() {
        super.init();

        // Preset 1 overwrites static ShaderParams entries 1 and 105 to 112, which HarrisFilter,
        // MotionBlurFilter and setSize read. Because the table is static, every other filter using
        // it sees these values too.
        ShaderParams.applyPreset(1);

        inputFilter = new InputFilter();
        grayScaleFilter = new GrayScaleFilter();
        xyDerivativeFilter = new XYDerivativeFilter();
        harrisFilter = new HarrisFilter();
        multiplyBlendFilter = new MultiplyBlendFilter();

        horizontalChain = new FilterChain();
        verticalChain = new FilterChain();
        horizontalMerge = new FilterChain();
        finalMerge = new FilterChain();

        screenBlendFilter = new ScreenBlendFilter();
        colorMatrixFilter = new ColorMatrixFilter();
        tint = new TintFilter();
        sharpenFilter = new SharpenFilter();

        // Both blurs use radius 1.5; setSize sets their orientation, and verticalBlur runs first
        // in the chain below.
        horizontalBlur = new GaussianBlurFilter(1.5f);
        verticalBlur = new GaussianBlurFilter(1.5f);

        horizontalLanczos = new LanczosFilter();
        verticalLanczos = new LanczosFilter();

        kawaseBlur = new KawaseBlurFilter();
        vignette = new VignetteFilter();

        // The Harris response lands in multiplyBlendFilter slot 0; drawFrame binds the raw input
        // to slot 1, so corners are masked by the source colours.
        FilterChain.fromSource(inputFilter)
                //灰度化
                .then(grayScaleFilter)
                //一阶导
                .then(xyDerivativeFilter)
                //模糊
                .then(verticalBlur)
                .then(horizontalBlur)
                //哈尼斯
                .then(harrisFilter)
                .connectTo(multiplyBlendFilter, 0);

        // The product is resampled vertically, then horizontally; horizontalLanczos is the shared
        // source of all four blur branches below.
        FilterChain.from(multiplyBlendFilter)
                .then(verticalLanczos)
                .then(horizontalLanczos);

        strong45Blurs = new LinkedList<>();
        strong135Blurs = new LinkedList<>();
        weak45Blurs = new LinkedList<>();
        weak135Blurs = new LinkedList<>();

        // All four motion-blur branches start from the horizontalLanczos output. The strong branches
        // each run 8 passes into horizontalChain slots 0 and 1.
        FilterNode start = FilterChain.from(horizontalLanczos);
        for (int i = 0; i < 8; i++) {
            MotionBlurFilter b = new MotionBlurFilter();
            start = start.then(b);
            strong45Blurs.add(b);
        }
        start.connectTo(horizontalChain, 0);

        start = FilterChain.from(horizontalLanczos);
        for (int i = 0; i < 8; i++) {
            MotionBlurFilter b = new MotionBlurFilter();
            start = start.then(b);
            strong135Blurs.add(b);
        }
        start.connectTo(horizontalChain, 1);

        // Both weak branches pass through the same kawaseBlur instance before their 3 motion-blur
        // passes, and end in verticalChain slots 0 and 1.
        start = FilterChain.from(horizontalLanczos).then(kawaseBlur);
        for (int i = 0; i < 3; i++) {
            MotionBlurFilter b = new MotionBlurFilter();
            start = start.then(b);
            weak45Blurs.add(b);
        }
        start.connectTo(verticalChain, 0);

        start = FilterChain.from(horizontalLanczos).then(kawaseBlur);
        for (int i = 0; i < 3; i++) {
            MotionBlurFilter b = new MotionBlurFilter();
            start = start.then(b);
            weak135Blurs.add(b);
        }
        start.connectTo(verticalChain, 1);

        // Strong blurs are sharpened into horizontalMerge slot 0 and weak blurs go to slot 1;
        // finalMerge gets the vignetted source in slot 0 and the tinted merge in slot 1.
        FilterChain.from(horizontalChain).then(sharpenFilter).connectTo(horizontalMerge, 0);
        FilterChain.from(verticalChain).connectTo(horizontalMerge, 1);
        FilterChain.fromSource(vignette).connectTo(finalMerge, 0);
        FilterChain.from(horizontalMerge).then(tint).connectTo(finalMerge, 1);

        FilterChain.setOutput(finalMerge);

        // Set once here; setColorMatrixParams changes only the tint matrix, not this intensity.
        tint.setIntensity(0.65f);
    }

    public void setSize(int width, int height) {
        // Before init, or when either side is 0, this returns without touching the stored size.
        if (inputFilter == null || width * height == 0) {
            return;
        }

        this.width = width;
        this.height = height;

        int dp = ScreenUtil.getScreenWidthDp();
        FrameSize originalSize = new FrameSize();
        originalSize.inputWidth = width;
        originalSize.inputHeight = height;
        originalSize.outputWidth = width;
        originalSize.outputHeight = height;

        FrameSize screenSize = new FrameSize();
        screenSize.inputWidth = originalSize.inputWidth;
        screenSize.inputHeight = originalSize.inputHeight;
        // Example with preset 1 (params[111] = 0.25) and dp = 400 on a 1080x1920 frame: width 400
        // / 1.25 = 320, height (int)(320.0 * 1920 / 1080) = 568.
        screenSize.outputWidth = (int) (dp / (1.0 + ShaderParams.params[111]));
        screenSize.outputHeight = (int) (dp / (1.0 + ShaderParams.params[111]) * originalSize.outputHeight / originalSize.outputWidth);

        FrameSize screenSizeBackup = new FrameSize();
        screenSizeBackup.inputWidth = originalSize.inputWidth;
        screenSizeBackup.inputHeight = originalSize.inputHeight;
        // With params[109] = 0.375 and dp = 400 the width is 600. The height casts first and then
        // uses integer division: 600 * 1920 / 1080 = 1066.
        screenSizeBackup.outputWidth = (int) (4f * dp * ShaderParams.params[109]);
        screenSizeBackup.outputHeight = (int) (4f * dp * ShaderParams.params[109]) * originalSize.outputHeight / originalSize.outputWidth;

        FrameSize fixSize = new FrameSize();
        // The input pass always uses 1920x1080, whatever size is passed in.
        fixSize.inputWidth = 1920;
        fixSize.inputHeight = 1080;
        fixSize.outputWidth = 1920;
        fixSize.outputHeight = 1080;

        inputFilter.setFrameSize(fixSize);
        grayScaleFilter.setFrameSize(screenSizeBackup);
        xyDerivativeFilter.setFrameSize(screenSizeBackup);
        harrisFilter.setFrameSize(screenSizeBackup);

        horizontalBlur.setFrameSize(screenSizeBackup);
        horizontalBlur.setVertical(false);
        verticalBlur.setFrameSize(screenSizeBackup);
        verticalBlur.setVertical(true);

        multiplyBlendFilter.setFrameSize(screenSizeBackup);

        // The vertical Lanczos pass keeps the detection width but takes the screen height, for
        // example 600x1066 to 600x568. The horizontal pass then narrows that to 320x568.
        FrameSize verticalHickOutputSize = new FrameSize();
        verticalHickOutputSize.inputWidth = screenSize.inputWidth;
        verticalHickOutputSize.inputHeight = screenSize.inputHeight;
        verticalHickOutputSize.outputWidth = screenSizeBackup.outputWidth;
        verticalHickOutputSize.outputHeight = screenSize.outputHeight;

        verticalLanczos.setFrameSize(verticalHickOutputSize);
        verticalLanczos.setVertical(true);
        // Both Lanczos passes take their texel step from the detection-resolution size, not from
        // their own output size.
        verticalLanczos.setSize(screenSizeBackup.outputWidth, screenSizeBackup.outputHeight);

        horizontalLanczos.setFrameSize(screenSize);
        horizontalLanczos.setVertical(false);
        horizontalLanczos.setSize(screenSizeBackup.outputWidth, screenSizeBackup.outputHeight);

        // Kawase and motion blurs run at the small screen size; chains, merges, sharpen, tint and
        // vignette run at the full input size.
        kawaseBlur.setFrameSize(screenSize);
        horizontalChain.setFrameSize(originalSize);
        verticalChain.setFrameSize(originalSize);

        colorMatrixFilter.setFrameSize(originalSize);
        sharpenFilter.setFrameSize(originalSize);
        horizontalMerge.setFrameSize(originalSize);
        finalMerge.setFrameSize(originalSize);
        screenBlendFilter.setFrameSize(originalSize);

        tint.setFrameSize(originalSize);
        vignette.setFrameSize(originalSize);


        // Strength 1 selects MotionBlurFilter's strong parameters; the weak loops below use 0.4,
        // which falls under its 0.5 cutoff.
        for (MotionBlurFilter m : strong45Blurs) {
            m.setFrameSize(screenSize);
            m.setBlur(1f, 45f);
        }

        for (MotionBlurFilter m : strong135Blurs) {
            m.setFrameSize(screenSize);
            m.setBlur(1f, 135f);
        }

        for (MotionBlurFilter m : weak45Blurs) {
            m.setFrameSize(screenSize);
            m.setBlur(0.4f, 45f);
        }

        for (MotionBlurFilter m : weak135Blurs) {
            m.setFrameSize(screenSize);
            m.setBlur(0.4f, 135f);
        }
    }

    /**
     * Does nothing before init. Calling setSize again does nothing if no size has been stored yet,
     * because 0 * 0 is 0.
     */
    public void setColorMatrixParams(float[] values, boolean keepColours) {
        if (tint == null) {
            return;
        }
        tint.setMatrix(values, keepColours);
        setSize(width, height);
    }

    public void setThreshold(float threshold) {
        if (harrisFilter == null) {
            return;
        }
        // HarrisFilter multiplies this by the sensitivity that drawFrame jitters.
        harrisFilter.setThreshold(threshold);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public int drawFrame(int width, int height, int inputTexture) {

        // About 35% of animated frames get a new sensitivity: min(1, 0.9 + 0.25 sin(pi t)) plus up
        // to 0.15. At t = 0.5 that gives [1, 1.15); at t = 0 it gives [0.9, 1.05).
        if (animated) {
            float rand = (float) Math.random();
            if (animated && rand > 0.65f) {
                float min = Math.min(1f, (float) (0.9f + 0.25f * Math.sin(time * Math.PI)));
                float sensitivity = (float) (min + 0.15f * Math.random());
                harrisFilter.setSensitivity(sensitivity);
            }
        }

        time += 0.05f;
        // The phase wraps to 0 once it passes 1, roughly every 20 frames.
        time = time > 1f ? 0.0f : time;

        // The input texture feeds the input filter, the vignette and multiply slot 1.
        inputFilter.setInputTexture(0, inputTexture);
        vignette.setInputTexture(0, inputTexture);
        multiplyBlendFilter.setInputTexture(1, inputTexture);

        return render(width, height, time);
    }

    /**
     * Runs the sparkle graph on texture, with width x height as the target size, and returns the
     * result.
     */
    public int process(int width, int height, int texture) {
        return drawFrame(width, height, texture);
    }

    @Override
    public int render(int width, int height, float progress) {
        return super.render(width, height, progress);
    }
}
