/*
 * Runs a per-frame GPU chain for a camera preview. init creates the camera SurfaceTexture, four
 * rotating framebuffers and shared blend shaders. setSurfaceSize fixes the viewport; then, on each
 * frame, updateFrame latches the camera image and renderFrame passes it through whichever passes
 * the setters have armed. Each setter stores a texture id, matrix or flag that drawPipeline
 * checks, and the matching release helper clears it so the pass is skipped. The final texture is
 * drawn to the current surface, can be read back once into a Bitmap, and is kept so
 * dispatchRecordedFrame can feed it to the RecordingSession. init, drawPipeline and releaseAll
 * synchronize on the renderer; the setters do not.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.billing.ShaderCache;
import com.prilaren.indie.billing.TextureCache;
import com.prilaren.indie.media.effect.Effect2;
import com.prilaren.indie.media.effect.EffectFactory;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.recorder.RecordingSession;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BlendFilter;
import com.prilaren.indie.media.shader.BlurFilter;
import com.prilaren.indie.media.shader.CircleFilter;
import com.prilaren.indie.media.shader.ColorFilter;
import com.prilaren.indie.media.shader.CropFilter;
import com.prilaren.indie.media.shader.CurveFilter;
import com.prilaren.indie.media.shader.ExposureFilter;
import com.prilaren.indie.media.shader.FormatFilter;
import com.prilaren.indie.media.shader.LutFilter;
import com.prilaren.indie.media.shader.OverlayFilter;
import com.prilaren.indie.media.shader.lut.LutPipeline;
import com.prilaren.indie.media.shader.effect.ArtisticGroupFilter;
import com.prilaren.indie.media.shader.multipass.PrequelChain;
import com.prilaren.indie.media.shader.multipass.PrequelEffects;
import com.prilaren.indie.media.shader.multipass.PrequelShader;
import com.prilaren.indie.media.shader.prism.PrismPipeline;
import com.prilaren.indie.media.shader.stellar.StellarPipeline;
import com.prilaren.indie.media.video.SeekingVideoDecoder;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.util.AspectRatioUtil;
import com.prilaren.indie.util.BitmapUtil;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws the camera's external texture through a chain of optional passes and shows the result. The
 * passes cover filters, kira, masks, distortion, effects, video and image blends, and view
 * overlays. GL calls must happen on the thread owning the EglCore context.
 */
public class MediaRenderer {
    /**
     * Set at the end of init and cleared in releaseAll; while it is set, a second init returns at
     * once and keeps the first EglCore and surface.
     */
    private boolean initialized = false;
    private volatile boolean released = false;
    private boolean vignetteEnabled = false;
    /**
     * Set only from the recorder's start callback, and cleared by stopRecording or a failed
     * startRecording; dispatchRecordedFrame reads it before every encode.
     */
    private volatile boolean recording = false;
    /**
     * Raised by setShotCallback and lowered by captureShot after one readback, so each callback
     * receives a single frame.
     */
    private boolean shotPending = false;
    /**
     * When set, the frame ends after the colour filter and goes straight to the screen.
     */
    private boolean passthrough;
    private EglCore frameSource;
    private SurfaceTexture surfaceTexture;
    private ShaderCache blendFactory;
    private FormatFilter oesFilter;
    private ColorFilter screenFilter;
    private FrameBuffer offscreenBuffer;
    private FrameBuffer currentBuffer;
    /**
     * Four framebuffers reused in rotation: a pass writes into pingPongBuffers[topo % 4] while
     * reading the previous pass's texture, so with topo at 5 it writes buffer 1 and reads the
     * texture of buffer 0.
     */
    private FrameBuffer[] pingPongBuffers;

    /**
     * Camera vertex transform; it starts as identity and accumulates every matrix passed to
     * applyTransform.
     */
    private float[] mvpMatrix = GlUtil.createIdentityMatrix();
    /**
     * Refilled from the SurfaceTexture on each updateFrame and handed to the first OES draw.
     */
    private float[] textureMatrix = new float[16];
    /**
     * Texture coordinates that trim the camera image to the view's aspect ratio, recomputed by
     * updateCropMatrix.
     */
    private FloatBuffer cropTexCoords = GlUtil.TEXTURE_BUFFER;
    /**
     * Scratch target for the product in applyTransform.
     */
    float[] tempMatrix = new float[16];
    private EglSurface frameConfig;
    /**
     * Texture the last full pipeline run ended on; onRecordStarted resets it to -1 so encoding
     * waits for a fresh frame.
     */
    private int outputTextureId = -1;

    // viewport
    private int viewWidth, viewHeight;
    /**
     * Whole-surface rectangle from setSurfaceSize; it stays null before that call, and
     * renderFrame, enableProjection and the crop helpers depend on it.
     */
    private Rect viewportRect;

    // oesTexture 首次绘制出来后，放到currentTexture，供后续操作使用
    private int oesTextureId;
    private float maskOpacity = 1f;
    /**
     * Number of points last uploaded; the smear mask pass runs only while this is above zero.
     */
    private int blendPointCount;
    private int segmentCount;
    private CircleFilter vignetteFilter;
    private RecordingSession recorder;
    private CameraView.RecordListener frameListener;
    private BlendFilter blendFilterB;
    /**
     * Staging array with the same length as overlayVertexBuffer; callers fill it and
     * uploadOverlayVertices copies it.
     */
    private float[] vertexArray;
    /**
     * Z-axis rotation passed to the mask filter, set by setRotation90.
     */
    private float[] rotationMatrix = new float[16];
    private CropFilter imageFilter;
    private BlurFilter prismShapeFilter;
    private PrequelShader fisheyeFilter;
    private CurveFilter overlayLutFilter;
    private PrequelChain transformFilter;
    private ArtisticGroupFilter kiraFilter;
    private LutPipeline lutFilter;
    private LutFilter maskFilter;
    private PrismPipeline prismCompositor;
    private ExposureFilter scaleFilter;

    private float[] overlayLutMatrix;
    private float[] transformMatrix;
    private RecordingSession.RecordingListener recorderCallback;
    private ShotCallback shotCallback;

    private int surfaceWidth, surfaceHeight;
    private boolean kiraEnabled;
    private boolean projectionEnabled;
    private boolean prismEnabled;

    private Effect2 effect;
    private float[] fisheyeMatrix;
    /**
     * External texture behind overlayTexture; it survives releaseOverlay(false), so setOverlayView
     * can reuse it.
     */
    private int overlayTexId = -1;

    private StellarPipeline projectionFilter;

    private PrequelShader distortFilter;
    private float[] distortMatrix;

    private int filterTextureId = -1;
    private float filterIntensity = 1f;

    private int overlayFilterId = -1;
    private boolean overlayDrawFirst; // 控制覆盖view的绘制顺序
    private float overlayScale = 1f;
    private float overlayOpacityScale = 1f;
    private int overlayMaskId = -1;
    protected SurfaceTexture previewTexture;
    protected Surface previewSurface;
    protected int previewTextureId = -1;
    protected View previewView;
    private Surface overlaySurface;
    private View overlayView;
    private SurfaceTexture overlayTexture; //view覆盖帧
    private OverlayFilter overlayDrawer;
    /**
     * Source of the ids that tie decoder callbacks to the playVideoEffect call that started them.
     */
    private AtomicInteger frameCounter;
    private SeekingVideoDecoder videoPlayer;
    private int videoTextureId = -1;
    private BlendFilter videoBlendFilter;
    /**
     * -1 while no video plays; onVideoFrame accepts only a callback carrying this id.
     */
    private int videoFrameId = -1;
    private float videoOpacity = 1f;
    /**
     * Set from the decoder callback and read in drawPipeline; the video blend pass runs only while
     * it is true.
     */
    private volatile boolean videoReady = false;
    private boolean videoCrop;
    private FloatBuffer videoTexCoords = GlUtil.TEXTURE_BUFFER;
    /**
     * Replaced by the decoder's real size in playVideoEffect before updateVideoCrop reads it.
     */
    private int videoWidth = 720, videoHeight = 1280;
    private List<BlendImage> blendImages;
    private BlendFilter currentBlendFilter;
    private float videoScale = 1f;
    private float blendOpacityScale = 1f;
    /**
     * One crop buffer shared by every blend image that has crop set, sized from the first image.
     */
    private FloatBuffer imageMatrix;
    private int bgTextureId = -1, fgTextureId = -1;
    private FloatBuffer prismMatrix; //三角形混合矩阵
    private float prismOpacity = 1f;
    private SeekingVideoDecoder bgVideoPlayer, fgVideoPlayer;
    /**
     * The two lookup textures that setLut loads for LutPipeline.
     */
    private int lutTextureId, lutTextureId2;
    /**
     * Used only when no Effect2 is set; it outranks the lut pipeline.
     */
    private Renderable effectPlayer;


    /**
     * Must run with the EGL context current, because it creates GL textures, framebuffers and
     * shaders. A recorder callback set earlier through setRecorderCallback is attached here, and
     * the mask vertex buffers are built for 100 segments.
     */
    public synchronized void init(EglCore eglCore, EglSurface eglSurface) {
        if (initialized) {
            return;
        } else {
            frameConfig = eglSurface;
            frameSource = eglCore;
        }
        frameCounter = new AtomicInteger();
        pingPongBuffers = new FrameBuffer[4];
        for (int i = 0; i < pingPongBuffers.length; i++) {
            pingPongBuffers[i] = new FrameBuffer();
        }
        blendFactory = new ShaderCache();
        blendFactory.prepare();

        // The camera writes into this external texture through surfaceTexture; the first pass of
        // drawPipeline reads it.
        oesTextureId = GlUtil.createExternalTexture();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        oesFilter = new FormatFilter();
        screenFilter = new ColorFilter();
        // Shader 0 from the cache blends the smear mask over the frame.
        blendFilterB = blendFactory.getShader(0);
        imageFilter = new CropFilter();

        recorder = new RecordingSession();
        recorder.setListener(recorderCallback);
        setSegmentCount(100);
        initialized = true;
    }

    /**
     * Must be called before renderFrame, since it creates viewportRect. Kira, the camera crop and
     * the blend-image crop depend on this size and are refreshed here; an Effect2 or effect player
     * keeps the size it was given when it was created.
     */
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.viewportRect = new Rect(0, 0, surfaceWidth, surfaceHeight);

        if (kiraFilter != null) {
            // Kira works at half resolution: 1080x1920 gives 540x960.
            kiraFilter.setSize((int) (surfaceWidth / 2f), (int) (surfaceHeight / 2f));
        }
        // The crop needs both this size and the view size, so whichever of the two setters runs
        // last produces the final crop.
        updateCropMatrix();
        updateBlendCrop();
    }

    /**
     * The crop takes effect only once setSurfaceSize has also run; until then updateCropMatrix
     * does nothing.
     */
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        updateCropMatrix();
    }

    /**
     * Left-multiplies rM onto the running camera matrix, so calls compound: two 90-degree
     * rotations give 180. The product goes to tempMatrix first because multiplyMM's result array
     * must not overlap its inputs.
     */
    public void applyTransform(float[] rM) {
        Matrix.multiplyMM(tempMatrix, 0, rM, 0, mvpMatrix, 0);
        System.arraycopy(tempMatrix, 0, mvpMatrix, 0, 16);
    }

    /**
     * Finds how much of the surface-sized frame lies outside the view's aspect ratio and turns
     * those fractions into inset texture coordinates.
     */
    private void updateCropMatrix() {
        if (viewportRect != null && (viewWidth * viewHeight >= 0)) {
            float viewAspectRatio = viewWidth * 1f / viewHeight;
            Rect frameNoCrop = AspectRatioUtil.getFitRect(viewportRect.width(), viewportRect.height(), viewAspectRatio);
            // For a 1080x1920 viewport and a square view, if getFitRect returned 1920x1920, the
            // width cut is (1920-1080)/1920 = 0.4375 and the height cut is 0.
            float originalWidthCut = (frameNoCrop.width() - viewportRect.width()) * 1f / frameNoCrop.width();
            float originalHeightCut = (frameNoCrop.height() - viewportRect.height()) * 1f / frameNoCrop.height();

            cropTexCoords = GlUtil.createInsetBuffer(originalWidthCut, originalHeightCut);
        }
    }


    /**
     * Copies the caller-filled vertexArray into overlayVertexBuffer from position 0, then rewinds
     * the buffer for the mask draw; pointCount tells that pass how many points to use.
     */
    public void uploadOverlayVertices(int pointCount) {
        try {
            blendPointCount = pointCount;
            ((Buffer) overlayVertexBuffer).position(0);
            overlayVertexBuffer.put(vertexArray);
            ((Buffer) overlayVertexBuffer).position(0);
        } catch (BufferOverflowException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds both mask buffers for the given segment count, so an array fetched earlier with
     * getVertexArray no longer feeds the mask.
     */
    public void setSegmentCount(int segmentCount) {
        // set vertex array buffer
        this.segmentCount = segmentCount;

        // Six vertices of two floats per segment: 100 segments give 1200 floats.
        int componentCount = segmentCount * 6 * 2;
        float[] vertexArray = new float[componentCount];
        // j advances with i, so this repeats the twelve UNIT_UV values once per segment.
        for (int i = 0, j = 0; i < vertexArray.length; i++, j++) {
            vertexArray[i] = UNIT_UV[j % UNIT_UV.length];
        }
        // vertexBuffer keeps the fixed unit-square coordinates; overlayVertexBuffer starts from a
        // zero array and is filled by uploadOverlayVertices.
        vertexBuffer = GlUtil.toFloatBuffer(vertexArray);
        this.vertexArray = new float[componentCount];
        overlayVertexBuffer = GlUtil.toFloatBuffer(this.vertexArray);
    }

    public int getSegmentCount() {
        return this.segmentCount;
    }

    /**
     * Returns the live array rather than a copy; callers write into it and then call
     * uploadOverlayVertices.
     */
    public float[] getVertexArray() {
        return this.vertexArray;
    }

    /**
     * Used only by the smear mask pass: true turns +90 degrees about z, false turns -90.
     */
    public void setRotation90(boolean rotate90) {
        // rotation
        int degree = rotate90 ? 90 : -90;
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, degree, 0f, 0f, 1f);
    }


    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getOesTextureId() {
        return oesTextureId;
    }

    /**
     * updateTexImage latches the newest camera frame into oesTextureId, and the transform matrix
     * is read after it so that it matches that frame. Exceptions are printed and the previous
     * matrix stays.
     */
    public void updateFrame() {
        if (surfaceTexture == null) return;
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws over the whole viewport from setSurfaceSize; any exception from the pipeline,
     * including one caused by a missing viewport, is printed and the frame is dropped.
     */
    public void renderFrame() {
        try {
            if (released) {
                return;
            }
            drawPipeline(viewportRect.left, viewportRect.top, viewportRect.width(), viewportRect.height());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each pass follows one pattern: pick the buffer at topo % 4, size it, set the viewport, draw
     * with the current texture as input, unbind, take the buffer's texture as the new current
     * texture and advance topo. Passes that call a pipeline's own process or render handle their
     * own targets and leave topo alone. The order fixes what each effect sees: filters first, then
     * kira, mask or projection, then overlays, distortions, effects, video, images, vignette and
     * preview.
     */
    private synchronized void drawPipeline(int vx, int vy, int vw, int vh) throws Exception {
        // 1. draw OES
        int topo = 0;
        currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
        currentBuffer.setSize(vw, vh);
        GLES20.glViewport(vx, vy, vw, vh);
        // The camera image is drawn with the accumulated vertex matrix, the SurfaceTexture's
        // matrix and the aspect crop.
        oesFilter.draw(oesTextureId, mvpMatrix, textureMatrix, cropTexCoords);
        currentBuffer.unbind();
        int currentTexture = currentBuffer.getTextureId();

        topo++;
        // scale filter
        if (filterTextureId != -1 || overlayFilterId != -1) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            scaleFilter.draw(currentTexture);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();

            topo++;
        }

        // filter
        if (filterTextureId != -1) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            // Colour lookup through filterTextureId at filterIntensity.
            screenFilter.apply(null, null, null, currentTexture, filterTextureId, filterIntensity, true);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();

            topo++;
        }

        // Draws straight to the bound surface and returns, skipping every later pass and leaving
        // outputTextureId unchanged.
        if (passthrough) {
            GLES20.glViewport(vx, vy, vw, vh);
            screenFilter.apply(null, null, null, currentTexture, -1, 0f, true);
            return;
        }

        // Kira, the smear mask and projection are exclusive, in that priority. The mask runs only
        // when a mask texture is loaded and at least one point was uploaded.
        if (kiraEnabled) {
            currentTexture = kiraFilter.process(vw, vh, currentTexture);
        } else if (maskTextureId != -1 && blendPointCount > 0) {
            // 涂抹效果
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            // The mask is drawn without the camera texture as input, so it lands in its own buffer
            // and the next step blends it over the frame at full strength.
            maskFilter.apply(maskOpacity, maskTextureId, overlayVertexBuffer, vertexBuffer, blendPointCount, rotationMatrix);
            currentBuffer.unbind();
            int maskTexture = currentBuffer.getTextureId();
            topo++;

            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            blendFilterB.draw(currentTexture, maskTexture, 1f);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        } else if (projectionEnabled) { //投影映射滤镜绘制
            // Projection takes the overlay filter texture as a second input, which may be -1.
            currentTexture = projectionFilter.render(vw, vh, currentTexture, overlayFilterId);
        }

        // Overlay filter strength is overlayScale times overlayOpacityScale: 0.5 and 0.8 give 0.4.
        if (overlayFilterId != -1) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            screenFilter.apply(null, null, null, currentTexture, overlayFilterId, overlayScale * overlayOpacityScale, true);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // 三角形混合滤镜
        if (prismEnabled) {
            // -1 tells the compositor that the layer is absent.
            int videoBg = -1;
            if (bgTextureId != -1) {
                currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
                currentBuffer.setSize(vw, vh);
                GLES20.glViewport(vx, vy, vw, vh);
                // Video frames are drawn upright with FLIP_MATRIX and cropped to the surface by
                // prismMatrix.
                oesFilter.draw(bgTextureId, GlUtil.FLIP_MATRIX, GlUtil.IDENTITY_MATRIX, prismMatrix);
                currentBuffer.unbind();
                videoBg = currentBuffer.getTextureId();
                topo++;
            }

            int videoFg = -1;
            if (fgTextureId != -1) {
                currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
                currentBuffer.setSize(vw, vh);
                GLES20.glViewport(vx, vy, vw, vh);
                oesFilter.draw(fgTextureId, GlUtil.FLIP_MATRIX, GlUtil.IDENTITY_MATRIX, prismMatrix);
                currentBuffer.unbind();
                videoFg = currentBuffer.getTextureId();
                topo++;
            }

            currentTexture = prismCompositor.process(currentTexture, videoBg, videoFg, prismOpacity);
        }

        // With overlayDrawFirst the view is drawn here, before the colour, distortion, effect, video
        // and blend passes, so those apply over it. Otherwise it is drawn after the blend images.
        if (overlayDrawFirst && overlayView != null) {
            Canvas canvas;
            try {
                // A failed lock releases the overlay completely and abandons this frame, so
                // nothing reaches the screen this time; later frames skip the overlay because
                // overlayView is now null.
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                releaseOverlay(true);
                return;
            }
            // Clears to transparent first, so only the view's own pixels get blended.
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);
            // Latches the posted canvas into overlayTexId before the draw samples it.
            overlayTexture.updateTexImage();

            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            overlayDrawer.draw(currentTexture, overlayTexId);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // Curve pass, active while setLutOverlay has supplied a matrix.
        if (overlayLutMatrix!= null) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            overlayLutFilter.draw(currentTexture, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER, overlayLutMatrix);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // 哈哈镜矩阵滤镜
        if (distortMatrix != null) {
            // Distortion renders at 80% size into its own buffer, so 1080x1920 becomes 864x1536.
            // topo does not advance because offscreenBuffer is outside the rotation.
            int vw2 = (int) (vw * 0.8f);
            int vh2 = (int) (vh * 0.8f);
            offscreenBuffer.setSize(vw2, vh2);
            GLES20.glViewport(vx, vy, vw2, vh2);
            distortFilter.render(currentTexture, vw2, vh2, distortMatrix);
            offscreenBuffer.unbind();
            currentTexture = offscreenBuffer.getTextureId();
        }

        if (fisheyeMatrix != null) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            fisheyeFilter.render(currentTexture, vw, vh, fisheyeMatrix);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        //遮罩矩阵滤镜
        if (transformMatrix != null) {
            // Without a loaded mask texture, the overlay filter texture serves as the mask.
            int maskId = overlayMaskId != -1 ? overlayMaskId : overlayFilterId;
            currentTexture = transformFilter.process(currentTexture, overlayFilterId, maskId, vw, vh, transformMatrix);
        }

        //特效
        if (this.effect != null) {
            // Only one of Effect2, the effect player and the lut pipeline runs, in that order of
            // priority.
            GLES20.glViewport(vx, vy, vw, vh);
            currentTexture = effect.render(currentTexture, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        } else if (effectPlayer != null) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            // Slot 0 of the player holds the frame to process.
            effectPlayer.setTextureId(0, currentTexture);
            effectPlayer.draw();
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        } else if (lutFilter != null) {
            // lut 滤镜
            currentTexture = lutFilter.process(currentTexture, lutTextureId, lutTextureId2, overlayScale * overlayOpacityScale, vw, vh);
        }

        // draw video;
        if (videoReady) {
            // The decoded frame first goes through its own buffer, cropped to the surface aspect
            // when videoCrop is set. It is then blended over the frame at video opacity times
            // videoScale, so 0.8 and 0.5 give 0.4.
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            oesFilter.draw(videoTextureId, GlUtil.FLIP_MATRIX, GlUtil.INSET_MATRIX, videoCrop ? videoTexCoords : GlUtil.TEXTURE_BUFFER);
            currentBuffer.unbind();
            int videoTexture = currentBuffer.getTextureId();
            topo++;

            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            videoBlendFilter.draw(currentTexture, videoTexture, videoOpacity * videoScale);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        if (blendImages != null) {
            // Images are blended in list order, each one over the result of the one before.
            for (BlendImage image : blendImages) {
                int imageTexture = image.textureId;
                // A cropped image is first redrawn into a buffer through the shared imageMatrix.
                if (image.crop) {
                    currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
                    currentBlendFilter = blendFactory.getShader(image.blendMode);
                    currentBuffer.setSize(vw, vh);
                    GLES20.glViewport(vx, vy, vw, vh);
                    imageFilter.draw(image.textureId, null, null, imageMatrix);
                    currentBuffer.unbind();
                    imageTexture = currentBuffer.getTextureId();
                    topo++;
                }

                currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
                currentBlendFilter = blendFactory.getShader(image.blendMode);
                currentBuffer.setSize(vw, vh);
                GLES20.glViewport(vx, vy, vw, vh);
                // Only images marked canAdjust follow setBlendOpacity; the others keep their own
                // opacity.
                currentBlendFilter.draw(currentTexture, imageTexture, image.canAdjust ? image.opacity * blendOpacityScale : image.opacity);
                currentBuffer.unbind();
                currentTexture = currentBuffer.getTextureId();
                topo++;
            }
        }

        // Same steps as the early overlay, used here when overlayDrawFirst is false.
        if (!overlayDrawFirst && overlayView != null) {
            Canvas canvas;
            try {
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                releaseOverlay(true);
                return;
            }
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);
            overlayTexture.updateTexImage();

            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            overlayDrawer.draw(currentTexture, overlayTexId);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // draw vignette on top
        if (vignetteEnabled) {
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            // Fixed strength of 0.6 with identity matrices.
            vignetteFilter.draw(currentTexture, 0.6f, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // 绘制覆盖层
        if (previewView != null) {
            // Unlike the overlay, a failing lockCanvas is not caught here, so it reaches the
            // handler in renderFrame.
            Canvas canvas = previewSurface.lockCanvas(null);
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            previewView.draw(canvas);
            previewSurface.unlockCanvasAndPost(canvas);
            previewTexture.updateTexImage();

            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            currentBuffer.setSize(vw, vh);
            GLES20.glViewport(vx, vy, vw, vh);
            overlayDrawer.draw(currentTexture, previewTextureId);
            currentBuffer.unbind();
            currentTexture = currentBuffer.getTextureId();
            topo++;
        }

        // draw texture
        if (shotPending) { // draw to shot
            // The buffer at topo is not the one holding currentTexture, which sits at topo - 1, so
            // the shot copy cannot overwrite its own input.
            currentBuffer = pingPongBuffers[topo % pingPongBuffers.length];
            drawToTarget(currentTexture, vx, vy, vw, vh);
        }
        // Read by dispatchRecordedFrame to feed the recorder.
        outputTextureId = currentTexture;

        // draw to view
        GLES20.glViewport(vx, vy, vw, vh);
        // Final draw to whatever surface is current, with no lookup texture.
        screenFilter.apply(null, null, null, currentTexture, -1, 0f, true);
    }

    /**
     * Draws the result once more into a spare buffer and reads its pixels before unbinding, so the
     * Bitmap has the viewport's size and content.
     */
    private void drawToTarget(int tId, int vx, int vy, int vw, int vh) {
        currentBuffer.setSize(vw, vh);
        GLES20.glViewport(vx, vy, vw, vh);
        screenFilter.apply(null, null, null, tId, -1, 0f, true);

        captureShot(vw, vh);
        currentBuffer.unbind();
    }

    /**
     * Needs recording on, a rendered frame and a recorder. The id check fails until a frame
     * renders after onRecordStarted resets outputTextureId. Each call passes the latest texture to
     * the recorder and then reports the recorder's duration.
     */
    public void dispatchRecordedFrame() {
        if (!recording || outputTextureId == -1 || recorder == null) {
            return;
        }

        recorder.drawFrame(outputTextureId);
        if (frameListener != null) {
            long duration = recorder.getDuration();
            frameListener.onProgress(duration);
        }
    }

    /**
     * Returns true once prepare accepts the request; recording turns on only when the recorder
     * calls onRecordStarted. The recorder receives this renderer's EglCore.
     */
    public boolean startRecording(String filePath, int videoWidth, int videoHeight) {
        try {
            recorder.prepare(videoWidth, videoHeight, filePath, frameSource, this::onRecordStarted);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            recording = false;
            return false;
        }
    }

    /**
     * Reattaches the listener and clears outputTextureId, so the first encoded frame is one drawn
     * after the start.
     */
    private void onRecordStarted() {
        if (recorder == null) {
            return;
        }
        recorder.setListener(recorderCallback);
        outputTextureId = -1;
        recording = true;
    }

    /**
     * The flag drops before stop is requested, so dispatchRecordedFrame stops feeding frames at
     * once; the frame listener learns of the end through onRecordStopped.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        if (recorder == null) {
            return;
        }
        recording = false;
        recorder.stop(this::onRecordStopped);
    }

    private void onRecordStopped() {
        if (frameListener != null) {
            frameListener.onRecordFinished();
        }
    }

    /**
     * Arms a one-shot capture: the next fully rendered frame is read back and passed to this
     * callback.
     */
    public void setShotCallback(ShotCallback callback) {
        this.shotPending = true;
        this.shotCallback = callback;
    }

    /**
     * shotPending drops even when there is no callback, so the capture is not repeated.
     */
    private void captureShot(int vw, int vh) {
        Bitmap shot = GlUtil.readBitmap(vw, vh);
        if (shotCallback != null) {
            shotCallback.onShot(shot);
        }
        shotPending = false;
    }

    /**
     * Clears all per-effect state. With releaseFilters false, the mask, transform and distortion
     * filters and the overlay texture are kept for reuse, and only their parameters are dropped.
     * The colour filter from setFilter, the vignette and the projection pipeline stay; kira and
     * projection only lose their flags.
     */
    public void resetEffects(boolean releaseFilters) {
        releaseEffect();
        releaseEffectPlayer();
        releaseVideo();
        releaseMask(releaseFilters);
        releaseOverlayTextures();
        releaseBlendImages();
        releaseOverlay(releaseFilters);
        releasePreview();
        releaseMaskMatrix(releaseFilters);
        releaseDistortion(releaseFilters);
        disableKira(releaseFilters);
        releaseProjectionFlag(releaseFilters);
        releaseLutOverlay();
        releasePrism();
        releaseLut();
        releaseFisheye();
        // Restores the default order, in which the overlay view is drawn after the blend images.
        this.overlayDrawFirst = false;
    }


    /**
     * Takes effect on the next frame, through the early return in drawPipeline.
     */
    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    /**
     * Always drops the view and its Surface; the SurfaceTexture and its GL texture are deleted
     * only when releaseFilters is true.
     */
    private void releaseOverlay(boolean releaseFilters) {
        overlayView = null;
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
        }
        if (!releaseFilters) {
            return;
        }
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
        if (overlayTexId != -1) {
            GlUtil.deleteTexture(overlayTexId);
            overlayTexId = -1;
        }
    }

    /**
     * Reuses the overlay texture and SurfaceTexture when they exist, resizing the buffer and
     * wrapping a new Surface around it; a null view only clears the overlay.
     */
    public void setOverlayView(View view, int overlayWidth, int overlayHeight) {
        releaseOverlay(false);
        if (view == null) {
            return;
        }
        if (this.overlayDrawer == null) {
            this.overlayDrawer = new OverlayFilter();
        }
        if (this.overlayTexId == -1) {
            overlayTexId = GlUtil.createExternalTexture();
        }
        if (this.overlayTexture == null) {
            this.overlayTexture = new SurfaceTexture(overlayTexId);
        }
        this.overlayTexture.setDefaultBufferSize(overlayWidth, overlayHeight);
        this.overlaySurface = new Surface(this.overlayTexture);
        this.overlayView = view;
    }

    public void setOverlayDrawFirst(boolean overlayDrawFirst) {
        this.overlayDrawFirst = overlayDrawFirst;
    }

    /**
     * Does nothing without a view, since setPreviewView assigns the view only after all its
     * resources exist.
     */
    private void releasePreview() {
        if (previewView == null) return;

        previewView = null;
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (previewTextureId != -1) {
            GlUtil.deleteTexture(previewTextureId);
            previewTextureId = -1;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * Unlike the overlay, a fresh texture and SurfaceTexture are made on every call, sized from
     * the view's current width and height, which are 0 if the view has not been laid out yet.
     */
    public void setPreviewView(View previewView) {
        releasePreview();
        if (previewView == null) return;
        if (this.overlayDrawer == null) {
            this.overlayDrawer = new OverlayFilter();
        }
        previewTextureId = GlUtil.createExternalTexture();
        previewTexture = new SurfaceTexture(previewTextureId);
        previewTexture.setDefaultBufferSize(previewView.getWidth(), previewView.getHeight());
        previewSurface = new Surface(previewTexture);

        this.previewView = previewView;
    }

    /**
     * The filter is created on first enable and kept when disabled; releaseAll frees it.
     */
    public void setVignetteEnabled(boolean enabled) {
        if (enabled && vignetteFilter == null) {
            vignetteFilter = new CircleFilter();
        }
        this.vignetteEnabled = enabled;
    }

    /**
     * Replaces any current effect; a null or unknown action leaves none. The effect is sized from
     * the surface as it stands at this moment.
     */
    public void setEffect(String action, boolean preserveAlpha) {
        this.releaseEffect();
        if (action == null) {
            return;
        }
        Effect2 e = EffectFactory.createEffect(action);
        if (e == null) {
            return;
        }
        e.init();
        e.setSize(surfaceWidth, surfaceHeight);
        e.setPreserveAlpha(preserveAlpha);
        this.effect = e;
    }

    /**
     * Creation errors are printed and leave no player. An Effect2 takes priority in drawPipeline,
     * so a player shows only while no effect is set.
     */
    public void setEffectPlayer(String action) {
        this.releaseEffectPlayer();
        Renderable player;
        try {
            player = EffectFactory.createRenderable(action);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            player = null;
        }
        if (player == null) {
            return;
        }
        player.ensureInitialized();
        player.setSize(surfaceWidth, surfaceHeight);
        this.effectPlayer = player;
    }

    /**
     * Clears the field before destroying, so the field never points at a destroyed player.
     */
    public void releaseEffectPlayer() {
        Renderable player = this.effectPlayer;
        this.effectPlayer = null;
        if (player != null) {
            player.destroy();
        }
    }

    /**
     * Same ordering as releaseEffectPlayer.
     */
    public void releaseEffect() {
        Effect2 e = this.effect;
        this.effect = null;
        if (e != null) {
            e.destroy();
        }
    }

    /**
     * The pipeline is built once, with the first vertex shader passed in; later calls only load
     * new lookup textures. The pass runs only when no Effect2 or player is set.
     */
    public void setLut(String layerVsh, String lutName1, String lutName2) {
        if (lutFilter == null) {
            lutFilter = new LutPipeline(layerVsh);
        }
        this.lutTextureId = TextureCache.getInstance().loadTextureTrimmed(lutName1);
        this.lutTextureId2 = TextureCache.getInstance().loadTextureTrimmed(lutName2);
    }

    private void releaseLut() {
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (lutTextureId != -1) {
            TextureCache.getInstance().deleteTexture(lutTextureId);
            lutTextureId = -1;
        }
        if (lutTextureId2 != -1) {
            TextureCache.getInstance().deleteTexture(lutTextureId2);
            lutTextureId2 = -1;
        }
    }

    /**
     * A null name only clears the filter; otherwise the lookup texture arms both the scale pass
     * and the colour filter pass.
     */
    public void setFilter(String filterName) {
        releaseFilter();
        if (filterName == null) {
            return;
        }
        if (scaleFilter == null) {
            this.scaleFilter = new ExposureFilter();
        }
        filterTextureId = TextureCache.getInstance().loadTextureTrimmed(filterName);
    }

    /**
     * Clears the id before deleting, so the pipeline sees -1 rather than a deleted texture.
     */
    public void releaseFilter() {
        if (filterTextureId == -1) {
            return;
        }
        int tempId = filterTextureId;
        filterTextureId = -1;
        GlUtil.deleteTexture(tempId);
    }

    public void setFilterIntensity(float filterIntensity) {
        this.filterIntensity = filterIntensity;
    }

    /**
     * Loads by full path instead of the trimmed lookup used for filters, and keeps the mask filter
     * for reuse. The smear pass also needs points from uploadOverlayVertices.
     */
    public void setMask(String mask) {
        releaseMask(false);
        if (maskFilter == null) {
            maskFilter = new LutFilter();
        }
        this.maskTextureId = TextureCache.getInstance().loadTextureByPath(mask);
    }

    public boolean hasMask() {
        return maskTextureId != -1;
    }

    /**
     * The mask texture is always deleted; the filter is freed only with releaseFilters.
     */
    private void releaseMask(boolean releaseFilters) {
        if (this.maskTextureId != -1) {
            int tempId = maskTextureId;
            this.maskTextureId = -1;
            GlUtil.deleteTexture(tempId);
        }

        if (!releaseFilters) {
            return;
        }
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
    }

    /**
     * A failed init leaves kira disabled with no filter.
     */
    public void enableKira() {
        if (kiraFilter == null) {
            try {
                kiraFilter = new ArtisticGroupFilter();
                kiraFilter.init();
                // Half size, as in setSurfaceSize; with no surface size yet the filter gets 0x0
                // until setSurfaceSize runs.
                kiraFilter.setSize((int) (surfaceWidth / 2f), (int) (surfaceHeight / 2f));
            } catch (Exception ex) {
                ex.printStackTrace();
                disableKira(true);
                releaseKiraFilter();
                return;
            }
        }
        kiraEnabled = true;
    }

    /**
     * Creates the filter if needed but does not turn the pass on; enableKira does that.
     */
    public void setKiraParams(float[] cm, boolean keepColours) {
        if (kiraFilter == null) {
            try {
                kiraFilter = new ArtisticGroupFilter();
                kiraFilter.init();
                kiraFilter.setSize((int) (surfaceWidth / 2f), (int) (surfaceHeight / 2f));
            } catch (Exception ex) {
                ex.printStackTrace();
                disableKira(true);
                releaseKiraFilter();
                return;
            }
        }
        kiraFilter.setColorMatrixParams(cm, keepColours);
    }

    /**
     * Ignored until the kira filter exists.
     */
    public void setKiraThreshold(float radius) {
        if (kiraFilter == null) {
            return;
        }
        kiraFilter.setThreshold(radius);
    }

    /**
     * Only clears the flag. The kira pipeline is kept and released in releaseAll.
     */
    private void disableKira(boolean releaseFilters) {
        kiraEnabled = false;
    }

    private void releaseKiraFilter() {
        if (kiraFilter != null) {
            kiraFilter.release();
            kiraFilter = null;
        }
    }

    /**
     * Needs a matrix and a viewport. Each call tears down the previous pipeline and builds a new
     * one at viewport size; updateProjection changes only the parameters.
     */
    public void enableProjection(float[] pm) {
        if (pm == null || viewportRect == null) {
            return;
        }
        releaseProjection(); // the previous pipeline's programs and buffers
        projectionFilter = new StellarPipeline();
        projectionFilter.init();
        projectionFilter.setSize(viewportRect.width(), viewportRect.height());
        projectionFilter.setParams(pm);
        projectionEnabled = true;
    }

    /**
     * Works whether or not the pass is enabled, as long as a pipeline exists.
     */
    public void updateProjection(float[] pm) {
        if (projectionFilter == null) {
            return;
        }
        projectionFilter.setParams(pm);
    }

    /**
     * Turns the pass off but keeps the pipeline, so updateProjection still works;
     * releaseProjection frees it.
     */
    private void releaseProjectionFlag(boolean releaseFilters) {
        projectionEnabled = false;
    }

    private void releaseProjection() {
        projectionEnabled = false;

        if (projectionFilter != null) {
            projectionFilter.release();
            projectionFilter = null;
        }
    }

    /**
     * Deleting the overlay filter texture also drops the overlay mask.
     */
    private void releaseOverlayTextures() {
        if (overlayFilterId != -1) {
            int tempId = overlayFilterId;
            overlayFilterId = -1;
            GlUtil.deleteTexture(tempId);
        }
        releaseOverlayMask();
    }

    private void releaseOverlayMask() {
        if (overlayMaskId != -1) {
            int tempId = overlayMaskId;
            overlayMaskId = -1;
            GlUtil.deleteTexture(tempId);
        }
    }

    /**
     * Blank names count as none. The texture drives the scale pass and the overlay filter pass,
     * and it is a second input to projection and to the transform pass.
     */
    public void setOverlayFilter(String filter) {
        releaseOverlayTextures();

        if (filter == null || filter.trim().length() == 0) {
            return;
        }
        if (scaleFilter == null) {
            this.scaleFilter = new ExposureFilter();
        }
        overlayFilterId = TextureCache.getInstance().loadTextureTrimmed(filter);
    }

    /**
     * Only the transform pass reads the mask, where it replaces the overlay filter texture.
     */
    public void setOverlayMask(String mask) {
        releaseOverlayMask();
        if (mask == null || mask.trim().length() == 0) {
            return;
        }

        if (scaleFilter == null) {
            this.scaleFilter = new ExposureFilter();
        }
        overlayMaskId = TextureCache.getInstance().loadTextureTrimmed(mask);
    }

    /**
     * overlayScale and overlayOpacityScale are always multiplied where they are used;
     * setOverlayOpacity sets the second factor.
     */
    public void setOverlayScale(float scale) {
        this.overlayScale = scale;
    }

    public void setOverlayOpacity(float opacity) {
        this.overlayOpacityScale = opacity;
    }

    public void setMaskOpacity(float maskOpacity) {
        this.maskOpacity = maskOpacity;
    }

    /**
     * Each call takes a fresh id from frameCounter and hands it to the decoder. Only that id's
     * callback makes the video visible, so a late callback from an earlier decoder is ignored. Any
     * failure releases the partial setup.
     */
    public void playVideoEffect(VideoEffect video) {
        releaseVideo();
        if (video == null || TextUtils.isEmpty(video.fileName)) {
            return;
        }
        try {
            videoBlendFilter = blendFactory.getShader(video.blendMode);
            videoOpacity = video.opacity;
            videoFrameId = frameCounter.getAndIncrement();
            videoTextureId = GlUtil.createExternalTexture();
            videoPlayer = new SeekingVideoDecoder(video.getVideoSDPath(), videoTextureId);
            videoPlayer.startAt(videoFrameId, this::onVideoFrame);
            videoWidth = videoPlayer.getWidth();
            videoHeight = videoPlayer.getHeight();
            // The crop comes from the decoder's size; videoCrop then decides on each frame whether
            // it is used.
            updateVideoCrop();
            videoCrop = video.crop;
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseVideo();
        }
    }

    /**
     * Called by the decoder; a mismatch means the callback belongs to a released or replaced
     * video.
     */
    private void onVideoFrame(Integer frameId) {
        if (videoFrameId == frameId) {
            videoReady = true;
        }
    }

    /**
     * Sets the user multiplier rather than the video's own opacity; the pass uses both.
     */
    public void setVideoOpacity(float videoOpacity) {
        this.videoScale = videoOpacity;
    }

    /**
     * Resetting videoFrameId to -1 turns any later callback from the old decoder into a mismatch.
     */
    private void releaseVideo() {
        videoReady = false;
        videoFrameId = -1;
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (videoTextureId != -1) {
            GlUtil.deleteTexture(videoTextureId);
            videoTextureId = -1;
        }
    }

    /**
     * Skipped until the surface size is known. For a 1080x1920 surface, if getFitRect returned
     * 1080x2400, the insets are 0 for width and (2400-1920)/2400 = 0.2 for height.
     */
    private void updateVideoCrop() {
        if (surfaceWidth * surfaceHeight <= 0) {
            return;
        }
        Rect frameNoCrop = AspectRatioUtil.getFitRect(surfaceWidth, surfaceHeight, videoWidth * 1f / videoHeight);
        videoTexCoords = GlUtil.createInsetBuffer(
                (frameNoCrop.width() - surfaceWidth) * 1f / frameNoCrop.width(),
                (frameNoCrop.height() - surfaceHeight) * 1f / frameNoCrop.height());
    }

    /**
     * releasePrism at the start frees the compositor, so it is rebuilt on every call, while the
     * blur pass is kept. The background video's size sets the crop, and the foreground's size is
     * used only when there is no background. The pass turns on only after all setup succeeds.
     */
    public void setPrismEffect(PrismEffect effect) {
        releasePrism();
        if (effect == null || !effect.hasShapes() || blendFactory == null) {
            return;
        }

        // 滤镜初始化
        if (prismCompositor == null) {
            prismCompositor = new PrismPipeline();
            if (prismShapeFilter == null) {
                prismShapeFilter = new BlurFilter();
            }
            prismCompositor.setBlurPass(prismShapeFilter);
            // Shader 0 goes to the shape blend; shader 2 goes to both the background and the final
            // blend.
            prismCompositor.setBlendFilter(blendFactory.getShader(0));
            prismCompositor.setBgFilter(blendFactory.getShader(2));
            prismCompositor.setFinalFilter(blendFactory.getShader(2));
            prismCompositor.setSize(surfaceWidth, surfaceHeight);
        }

        prismCompositor.setShapes(effect.prismShapes);

        try {
            int vw = 0, vh = 0;
            if (effect.bgVideo != null) {
                bgTextureId = GlUtil.createExternalTexture();
                bgVideoPlayer = new SeekingVideoDecoder(effect.getBgVideoSDPath(), bgTextureId);
                // Started with -1 and no callback, so readiness is not tracked; the pass samples
                // these textures at once.
                bgVideoPlayer.startAt(-1, null);

                vw = bgVideoPlayer.getWidth();
                vh = bgVideoPlayer.getHeight();
            }
            if (effect.fgVideo != null) {
                fgTextureId = GlUtil.createExternalTexture();
                fgVideoPlayer = new SeekingVideoDecoder(effect.getFgVideoSDPath(), fgTextureId);
                fgVideoPlayer.startAt(-1, null);

                if (vw * vh == 0) {
                    vw = fgVideoPlayer.getWidth();
                    vh = fgVideoPlayer.getHeight();
                }
            }
            // Unless both sizes are known, prismMatrix keeps its last value or stays null.
            if (surfaceWidth * surfaceHeight > 0 && vw * vh > 0) {
                Rect videoCrop = AspectRatioUtil.getFitRect(surfaceWidth, surfaceHeight, vw * 1f / vh);
                prismMatrix = GlUtil.createInsetBuffer(
                        (videoCrop.width() - surfaceWidth) * 1f / videoCrop.width(),
                        (videoCrop.height() - surfaceHeight) * 1f / videoCrop.height());
            }
            Thread.sleep(100);
            prismEnabled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            releasePrism();
        }
    }

    public void setPrismOpacity(float opacity) {
        this.prismOpacity = opacity;
    }

    /**
     * Opacity returns to 1, so the next prism effect starts fully visible.
     */
    private void releasePrism() {
        prismEnabled = false;
        prismOpacity = 1f;
        if (fgTextureId != -1) {
            GlUtil.deleteTexture(fgTextureId);
            fgTextureId = -1;
        }
        if (bgTextureId != -1) {
            GlUtil.deleteTexture(bgTextureId);
            bgTextureId = -1;
        }
        if (prismCompositor != null) {
            prismCompositor.release();
            prismCompositor = null;
        }
        if (fgVideoPlayer != null) {
            fgVideoPlayer.release();
            fgVideoPlayer = null;
        }
        if (bgVideoPlayer != null) {
            bgVideoPlayer.release();
            bgVideoPlayer = null;
        }
    }

    /**
     * Loads each image's texture, with a fallback at surface size, and stores its blend shader on
     * the image; the list is kept by reference. If any load fails, textures loaded so far are
     * deleted and the caller's list is cleared.
     */
    public void setBlendImages(List<BlendImage> blendImages) {
        releaseBlendImages();
        if (blendImages == null || blendImages.size() <= 0 || blendFactory == null) {
            return;
        }
        try {
            for (BlendImage image : blendImages) {
                image.textureId = TextureCache.getInstance().loadTextureOrDefault(image.getImagePath(), surfaceWidth, surfaceHeight);
                image.blendFilter = blendFactory.getShader(image.blendMode);
            }
            this.blendImages = blendImages;
            updateBlendCrop();
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseBlendList(blendImages);
        }
    }

    private void releaseBlendImages() {
        List<BlendImage> images = blendImages;
        blendImages = null;
        releaseBlendList(images);
    }

    /**
     * Deletes the textures and empties the list itself, which is the list the caller passed in.
     */
    private void releaseBlendList(List<BlendImage> images) {
        if (images == null) {
            return;
        }
        for (BlendImage image : images) {
            if (image.textureId != -1) {
                GlUtil.deleteTexture(image.textureId);
            }
        }
        images.clear();
    }

    /**
     * Scales only the images marked canAdjust.
     */
    public void setBlendOpacity(float blendOpacity) {
        this.blendOpacityScale = blendOpacity;
    }

    /**
     * Every cropped image shares one buffer, built from the first image's file dimensions and the
     * viewport size. Errors leave the previous buffer in place.
     */
    private void updateBlendCrop() {
        if (blendImages == null || blendImages.size() <= 0) {
            return;
        }
        if (viewportRect == null) {
            return;
        }
        try {
            BitmapUtil.ImageSize sie = BitmapUtil.getImageSize(blendImages.get(0).getImagePath());
            imageMatrix = GlUtil.createAspectCropBuffer(viewportRect.width(), viewportRect.height(), sie.width, sie.height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null matrix is ignored rather than clearing the pass; releaseMaskMatrix clears it. The
     * filter is created once and afterwards only receives new parameters.
     */
    public void setMaskMatrix(float[] matrix) {
        if (matrix == null) {
            return;
        }
        if (transformFilter == null) {
            transformFilter = new PrequelChain();
        }
        transformFilter.setParams(matrix);
        transformMatrix = matrix;
    }

    /**
     * Clearing the matrix turns the pass off; the filter is kept unless releaseFilters is true.
     */
    public void releaseMaskMatrix(boolean releaseFilters) {
        transformMatrix = null;
        if (!releaseFilters) return;
        if (transformFilter != null) {
            transformFilter.release();
            transformFilter = null;
        }
    }

    private void releaseDistortion(boolean releaseFilters) {
        distortMatrix = null;
        if (!releaseFilters) return;
        if (distortFilter != null) {
            distortFilter.release();
            distortFilter = null;
        }
    }

    /**
     * The filter is replaced only when the type changes, so repeated calls with one type just swap
     * the matrix; a null matrix turns the pass off but keeps the filter.
     */
    public void setDistortionEffect(PrequelShader.EffectType effectType, float[] matrix) {
        if (offscreenBuffer == null) {
            offscreenBuffer = new FrameBuffer();
        }
        if (distortFilter == null || distortFilter.getEffectType() != effectType) {
            this.releaseDistortion(true);
            distortFilter = PrequelEffects.createEffect(effectType);
        }
        distortMatrix = matrix;
    }

    /**
     * Builds a new filter on each call; null turns the pass off.
     */
    public void setFisheyeEffect(float[] matrix) {
        releaseFisheye();
        if (matrix == null) {
            return;
        }

        fisheyeFilter = PrequelEffects.createEffect(PrequelShader.EffectType.FISHEYE);
        fisheyeMatrix = matrix;
    }

    private void releaseFisheye() {
        fisheyeMatrix = null;
        if (fisheyeFilter != null) {
            fisheyeFilter.release();
            fisheyeFilter = null;
        }
    }

    /**
     * Null turns the pass off but keeps the filter.
     */
    public void setLutOverlay(float[] matrix) {
        if (overlayLutFilter == null) {
            overlayLutFilter = new CurveFilter();
        }
        overlayLutMatrix = matrix;
    }

    private void releaseLutOverlay() {
        overlayLutMatrix = null;
        if (overlayLutFilter != null) {
            overlayLutFilter.release();
            overlayLutFilter = null;
        }
    }

    // 录制

    public boolean isRecording() {
        return recording;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Has effect only after init, once the camera SurfaceTexture exists.
     */
    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    // 用于重新设置 Recorder listener
    public void setRecorderCallback(RecordingSession.RecordingListener recorderListener) {
        // Stored so that init and onRecordStarted can attach it to a recorder made or started
        // later.
        this.recorderCallback = recorderListener;
        if (recorder != null) {
            recorder.setListener(recorderListener);
        }
    }

    public void setFrameCallback(CameraView.RecordListener listener) {
        this.frameListener = listener;
    }

    public void destroy() {
        releaseAll();
    }

    /**
     * Synchronized with drawPipeline and init, so it cannot interleave with a frame. It releases
     * the shared objects first, then every effect through its helper with releaseFilters true, and
     * finally clears the texture cache; init can then run again.
     */
    public synchronized void releaseAll() {
        frameListener = null;
        initialized = false;

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (recorder != null) {
            recorder.releaseShader();
            recorder.release();
            recorder = null;
        }

        if (oesFilter != null) {
            oesFilter.release();
            oesFilter = null;
        }

        if (screenFilter != null) {
            screenFilter.release();
            screenFilter = null;
        }

        this.vignetteEnabled = false;
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
        }

        // texture
        if (oesTextureId != -1) {
            GlUtil.deleteTexture(oesTextureId);
            oesTextureId = -1;
        }

        if (overlayDrawer != null) {
            overlayDrawer.release();
            overlayDrawer = null;
        }
        if (blendFactory != null) {
            blendFactory.releaseAll();
            blendFactory = null;
        }

        if (pingPongBuffers != null) {
            for (FrameBuffer buffer : pingPongBuffers) {
                if (buffer != null) {
                    buffer.release();
                }
            }
            pingPongBuffers = null;
        }

        if (offscreenBuffer != null) {
            offscreenBuffer.release();
            offscreenBuffer = null;
        }

        if (prismShapeFilter != null) {
            prismShapeFilter.release();
            prismShapeFilter = null;
        }

        if (kiraFilter != null) {
            kiraFilter.release();
            kiraFilter = null;
        }

        if (scaleFilter != null) {
            scaleFilter.release();
            scaleFilter = null;
        }

        if (imageFilter != null) {
            imageFilter.release();
            imageFilter = null;
        }

        overlayDrawFirst = false;
        this.releaseEffect();
        this.releaseEffectPlayer();
        this.releaseVideo();
        releaseMask(true);
        releaseOverlayTextures();
        releaseBlendImages();
        releaseOverlay(true);
        releasePreview();
        releaseMaskMatrix(true);
        releaseLutOverlay();
        releaseDistortion(true);
        disableKira(true);
        releaseProjectionFlag(true);
        // releaseProjectionFlag keeps the pipeline, so releaseProjection frees it here.
        releaseProjection();
        releasePrism();
        releaseFilter();
        releaseLut();
        releaseFisheye();
        TextureCache.getInstance().clearAll();
    }


    /**
     * Two triangles covering the unit square, which setSegmentCount repeats once per segment.
     */
    private static float[] UNIT_UV = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
            0f, 1f,
            1f, 0f
    };

    /**
     * Fixed unit-square coordinates for the mask draw.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Per-point positions copied from vertexArray.
     */
    private FloatBuffer overlayVertexBuffer;
    /**
     * -1 means no mask, which turns off the smear pass.
     */
    private volatile int maskTextureId = -1;

}
