/*
 * Renders an external source texture through a chain of optional GL passes and draws the result to
 * the current target, while subclasses supply the surface, a per-frame program and the task queue.
 * Most public setters only post an apply method through post, so GL objects and effect state
 * change on the rendering thread between frames; setFilterStrength, setPrismOpacity and
 * clearLutBuffer write fields directly instead. renderFrame reads that state and passes textures
 * through a four-slot framebuffer pool, each pass sampling the previous output. initResources must
 * run with an EGL context current before the first frame, and destroy tears down what it and the
 * setters allocated.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.billing.ShaderCache;
import com.prilaren.indie.billing.TextureCache;
import com.prilaren.indie.media.detector.CvDetector;
import com.prilaren.indie.media.effect.Effect2;
import com.prilaren.indie.media.effect.EffectFactory;
import com.prilaren.indie.media.effect.filters.Renderable;
import com.prilaren.indie.media.gl.EglContext;
import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.gl.Viewport;
import com.prilaren.indie.media.shader.BlendFilter;
import com.prilaren.indie.media.shader.BlurFilter;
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
import com.prilaren.indie.util.AspectRatioUtil;
import com.prilaren.indie.util.BitmapUtil;

import java.nio.BufferOverflowException;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Through the callback methods, the caller receives the grid size and the live texCoordArray, and
 * reports a count that lands in lutCount; the LUT pass in renderFrame draws that many entries from
 * texCoordBuffer, which onFeatureUpdate refreshes from the same array.
 */
public abstract class BaseDrawer implements CvDetector.DetectorCallback {

    /**
     * Six (x, y) pairs forming two triangles of a unit quad: (0,0),(1,0),(0,1) and
     * (1,1),(0,1),(1,0). rebuildGrid repeats these twelve values to fill vertexBuffer, so each
     * grid cell is the same full quad.
     */
    protected static float[] DEFAULT_TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
    };

    /**
     * Wraps the context that is current when initResources runs; applyBlendImages posts
     * asynchronous texture loads to it, and clearGlContext and destroy clear and release it.
     */
    protected EglContext eglContext;

    protected FormatFilter textureRenderer;
    protected ColorFilter colorFilter;

    /**
     * Holds the grid size given to rebuildGrid, not the number of vertices; volatile because
     * getFeatureLimit may read it off the rendering thread.
     */
    protected volatile int vertexCount;

    /**
     * Sized by rebuildGrid to gridSize * 12 floats and handed to lutFilter as the vertex data of
     * the LUT pass.
     */
    protected FloatBuffer vertexBuffer;
    /**
     * Same length as vertexBuffer; getSensorMatrix returns this exact array, and onFeatureUpdate
     * copies its contents into texCoordBuffer.
     */
    protected float[] texCoordArray;
    protected FloatBuffer texCoordBuffer;
    /**
     * Texture coordinates for the source draw, switched by applyTexCoordRotation among four fixed
     * GlUtil buffers; any other angle keeps the previous choice.
     */
    protected FloatBuffer textureCoordBuffer = GlUtil.TEXTURE_BUFFER;
    /**
     * Applied in the final rotate-and-flip pass of applyBlurPass; rebuilt by applyRotation and
     * resetDisplayMatrix, replaced by applyDisplayMatrix and premultiplied by
     * applyMultiplyDisplayMatrix.
     */
    private float[] displayMatrix = GlUtil.createIdentityMatrix();

    /**
     * External texture that renderFrame samples first; -1 before initResources and after destroy.
     */
    protected int sourceTextureId = -1;
    /**
     * Reset to identity in initResources and passed unchanged to lutFilter for every LUT draw.
     */
    protected float[] transformMatrix = new float[16];
    /**
     * Applied only to the first source draw of each frame; the flip methods scale it in place, so
     * repeated flips on one axis cancel out.
     */
    protected float[] flipMatrix = GlUtil.createFlipMatrix();

    /**
     * Surface size; a zero width or height makes updateCropCoords, applyRotation,
     * resetDisplayMatrix and updateVideoCrop return without doing anything.
     */
    protected volatile int surfaceWidth;
    protected volatile int surfaceHeight;
    /**
     * Multiplies the working frame size in renderFrame and the size given to video and animation
     * effects; volatile because setScale callers and the rendering thread both touch it.
     */
    protected volatile float zoomScale = 1f;
    /**
     * Target size for effects that need one; applyVideoEffect, applyAnimationEffect, applyKira,
     * applyMask, applyPrism and loadBlendImages do nothing while it is null. applyShot swaps it
     * temporarily and deliverShot restores it.
     */
    protected Viewport drawViewport;

    /**
     * When true, renderFrame stops after the source draw and runs only applyBlurPass and the
     * screen draw, skipping every other effect.
     */
    private boolean directOutput;

    // overlay
    protected View overlayView;
    /**
     * Paired with overlaySurface and overlayTextureId: renderFrame draws overlayView into the
     * Surface, then updateTexImage latches it into the external texture for overlayRenderer.
     */
    protected SurfaceTexture overlayTexture;
    protected Surface overlaySurface;
    /**
     * Shared by the main, top and bottom overlays; whichever apply method runs first creates it.
     */
    protected OverlayFilter overlayRenderer;
    /**
     * Chooses where the main overlay is composited: true puts it right after the lookup pass,
     * false after the blend images.
     */
    protected boolean overlayDrawFirst;

    protected String videoEffectName = null;
    /**
     * At most one of videoEffect, animationEffect and customFilter is drawn per frame, checked in
     * that order, so a video effect hides the other two.
     */
    protected Effect2 videoEffect;

    protected String animationName = null;
    protected Renderable animationEffect;

    // custom filters
    private LutPipeline customFilter;
    /**
     * Texture ids from TextureCache, passed with customFilter to its process call and deleted
     * through TextureCache in releaseCustomFilter.
     */
    private int customTextureA;
    private int customTextureB;

    // filter
    protected int filterTextureId = -1;
    /**
     * Used only by the filter pass; the filter, effect-texture and custom passes each read
     * different combinations of these three values.
     */
    protected float filterStrength = 1f;
    /**
     * renderFrame multiplies filterOpacity by filterIntensity for the effect-texture and custom
     * passes, so 0.5 and 0.8 give a weight of 0.4.
     */
    protected float filterOpacity = 1f;
    protected float filterIntensity = 1f;

    // overlay
    protected int overlayTextureId = -1;
    /**
     * Draws a texture through explicit texture coordinates: the crop step of blend images uses
     * overlayCoords and the blur pass uses rotatedCropCoords.
     */
    private CropFilter overlayFilter;
    /**
     * Built by updateOverlayCoords from the first blend image's size and reused for every image
     * with crop set.
     */
    private FloatBuffer overlayCoords;

//==================== Prism Shape ========================//

    protected PrismPipeline prismFilter;
    /**
     * The prism pass runs only while this is true; applyPrism sets it last, after players and crop
     * coordinates exist, and releasePrism clears it first.
     */
    protected boolean prismEnabled;
    protected int bgVideoTextureId = -1;
    protected int fgVideoTextureId = -1;
    protected float prismOpacity = 1f;

    protected SeekingVideoDecoder bgVideoPlayer;
    protected SeekingVideoDecoder fgVideoPlayer;
    /**
     * Inset coordinates used to crop both prism videos to the viewport aspect, computed in
     * applyPrism only when both the viewport and a video have a non-zero area.
     */
    protected FloatBuffer videoCropCoords;

//==================== Prism Shape ========================//


    // blur effect
    private boolean blurEnabled;
    /**
     * Used only by the distortion pass, which renders at 80% of the frame size outside the pool.
     */
    private FrameBuffer scaledFrameBuffer;
    /**
     * Shared by the blur pass and the blur shot; it is created only in applyBlurEnabled, so both
     * depend on setBlurEnabled having run.
     */
    private FrameBuffer blurFrameBuffer;
    private BlurFilter blurFilter;
    /**
     * Pure rotation by the current angle, applied to the blurred background; unlike displayMatrix
     * it holds no fit scaling.
     */
    private float[] rotationMatrix = GlUtil.createIdentityMatrix();
    /**
     * Inset coordinates from updateCropCoords that crop the frame before blurring; the
     * full-texture buffer is kept until that method first runs.
     */
    private FloatBuffer rotatedCropCoords = GlUtil.TEXTURE_BUFFER;

    // fisheye
    private float[] fisheyeParams;
    private PrequelShader fisheyeFilter;

    // curve filter
    private float[] curveParams;
    private CurveFilter curveFilter;

    // distortion
    private float[] distortionParams;
    private PrequelShader distortionFilter;

    // lookup filter
    protected int effectTextureId = -1;
    private int lookupTextureId = -1;
    /**
     * A non-null array enables the lookup pass; applyLookupParams ignores null, so only
     * releaseLookupFilter turns the pass off.
     */
    private float[] lookupParams;
    private PrequelChain lookupFilter;
    /**
     * Created by any of the three texture setters and used for the copy pass that runs when a
     * filter or effect texture is set.
     */
    private ExposureFilter copyFilter;

    /**
     * Top and bottom overlays are drawn after the blur and display pass, so displayMatrix rotation
     * and scaling do not apply to them.
     */
    protected int bottomOverlayTextureId = -1;
    protected int topOverlayTextureId = -1;
    protected View topOverlayView;
    protected SurfaceTexture topOverlayTexture;
    protected Surface topOverlaySurface;
    protected View bottomOverlayView;
    protected SurfaceTexture bottomOverlayTexture;
    protected Surface bottomOverlaySurface;

    // LUT
    protected LutFilter lutFilter;
    /**
     * The LUT pass needs this texture and a positive lutCount; drawToViewport also returns early
     * while it is -1.
     */
    protected int lutTextureId = -1;
    protected float lutStrength = 1f;

    // layers
    protected FrameBuffer[] frameBufferPool;
    /**
     * Points at the slot bound by the current pass; drawFinalTexture binds whatever this field
     * holds when it is called.
     */
    protected FrameBuffer frameBuffer;
    /**
     * Bound only inside drawToViewport around the source draw and initProgram.
     */
    private FrameBuffer outputFrameBuffer;

    // video
    protected int mainVideoTextureId = -1;
    protected float videoOpacity = 1f;
    /**
     * Issues the ids passed to the main decoder; pendingRequestId keeps the latest so onVideoFrame
     * can ignore frames from earlier requests.
     */
    private AtomicInteger requestCounter;
    private Integer pendingRequestId = -1;
    protected SeekingVideoDecoder mainVideoPlayer;
    /**
     * Both players decode into mainVideoTextureId; the main one runs a loop woken by
     * advanceVideos, the second one is only seeked once by applyBlendVideo.
     */
    protected SeekingVideoDecoder secondVideoPlayer;

    /**
     * Chooses screenCropCoords instead of the full texture when the video frame is drawn in
     * renderFrame.
     */
    protected boolean cropVideo;
    protected FloatBuffer screenCropCoords = GlUtil.TEXTURE_BUFFER;

    /**
     * Gates the video blend pass and advanceVideos; set by onVideoFrame or applyBlendVideo and
     * cleared by releaseVideoPlayers.
     */
    protected volatile boolean videoFrameReady;
    protected BlendFilter blendShader;

    /**
     * Defaults for updateVideoCrop, replaced by the decoder's size when a video loads.
     */
    protected int videoWidth = 720;
    protected int videoHeight = 1280;

    // blend images
    protected List<BlendImage> blendImages;
    protected BlendFilter currentBlendShader;
    /**
     * Shader 0 from the cache, used to combine the LUT output with the frame and the blurred
     * background with the display pass.
     */
    protected BlendFilter mixFilter;
    protected ShaderCache blendShaderFactory;
    /**
     * Multiplies videoOpacity in the video blend pass: 0.8 and 0.5 blend the video at 0.4.
     */
    protected float blendOpacity = 1f;
    /**
     * Scales the opacity only of blend images with canAdjust set; others keep their own opacity.
     */
    protected float alphaScale = 1f;

    // capture
    private ShotCallback shotCallback;
    /**
     * Holds the viewport in use before applyShot resized it, so deliverShot can put it back after
     * the capture.
     */
    private Viewport pendingViewport;

    // capture
    private boolean shotPending;
    /**
     * When true, renderFrame draws a half-size blur of the finished frame and delivers it as the
     * shot; deliverShot clears this and shotPending together.
     */
    private boolean blurShotPending;

    // other
    private int rotation;
    /**
     * True until initResources finishes and again from the start of destroy; loadBlendImages
     * returns early while it is true.
     */
    private boolean released = true;

    /**
     * With maskInverted set, drawToViewport runs once and then skips until needsRedraw is reset to
     * false by applyNeedsRedraw, applyLut, applyLutStrength or rebuildGrid.
     */
    private boolean maskInverted;
    private boolean needsRedraw;

    /**
     * Called at the start of each renderFrame, after drawToViewport and before any pool pass.
     */
    protected abstract void prepareSurface();

    /**
     * Called by drawToViewport with outputFrameBuffer bound and the source already drawn into it;
     * exceptions are caught and printed there.
     */
    protected abstract void initProgram() throws Exception;

    /**
     * If resources already exist, destroy runs first so nothing is allocated twice.
     * EGL14.eglGetCurrentContext only yields a usable context when called on a thread with one
     * current, so this must run on the GL thread.
     */
    protected void initResources() {
        if (!released) {
            destroy();
        }
        frameBufferPool = new FrameBuffer[4];
        for (int i = 0; i < frameBufferPool.length; i++) {
            frameBufferPool[i] = new FrameBuffer();
        }
        sourceTextureId = GlUtil.createExternalTexture();
        textureRenderer = new FormatFilter();
        colorFilter = new ColorFilter();
        // init blend shader factory
        blendShaderFactory = new ShaderCache();
        mixFilter = blendShaderFactory.getShader(0);

        overlayFilter = new CropFilter();

        eglContext = new EglContext(EGL14.eglGetCurrentContext());
        outputFrameBuffer = new FrameBuffer();

        Matrix.setIdentityM(transformMatrix, 0);

        // Posted, not run here, so vertexBuffer and texCoordArray stay null until the queued task
        // runs; 100 gives 1,200 floats per buffer.
        setGridSize(100);

        requestCounter = new AtomicInteger();

        // Cleared last so loadBlendImages only proceeds once every shared renderer exists.
        released = false;
    }

//==================== Scale =======================//

    protected void setScale(float scale) {
        // Posted so effects are resized between frames rather than while renderFrame uses them.
        post(() -> applyScale(scale));
    }

    /**
     * With a 1080x1920 surface and scale 0.5, video and animation effects are resized to 540x960.
     * Video crop is recomputed only once a frame exists, and overlay coordinates are refreshed for
     * the current viewport.
     */
    private void applyScale(float scale) {
        zoomScale = scale;
        int scaledWidth = Math.round(surfaceWidth * scale);
        int scaledHeight = Math.round(surfaceHeight * scale);
        if (videoEffect != null) {
            videoEffect.setSize(scaledWidth, scaledHeight);
        }
        if (animationEffect != null) {
            animationEffect.setSize(scaledWidth, scaledHeight);
        }
        if (videoFrameReady) {
            updateVideoCrop();
        }
        updateOverlayCoords();
    }

    public void setGridSize(int sizeRoot) {
        post(() -> rebuildGrid(sizeRoot));
    }

//==================== Grid =======================//

    private void rebuildGrid(int gridSize) {
        vertexCount = gridSize;
        float[] vertexCoords = new float[gridSize * 6 * 2];
        int texArrayLen = 0;
        for (int i = 0; i < vertexCoords.length; i++, texArrayLen++) {
            vertexCoords[i] = DEFAULT_TEXTURE_COORDS[texArrayLen % DEFAULT_TEXTURE_COORDS.length];
        }
        vertexBuffer = GlUtil.toFloatBuffer(vertexCoords);

        texCoordArray = new float[gridSize * 6 * 2];
        texCoordBuffer = GlUtil.toFloatBuffer(texCoordArray);
        needsRedraw = false;
    }

    /**
     * Copies texCoordArray into the buffer from position 0 and rewinds, so the LUT draw reads from
     * the start. lutCount is written before the copy, so if a BufferOverflowException is caught
     * and printed, the new count still applies to the old buffer contents.
     */
    @Override
    public void onFeatureUpdate(int count) {
        try {
            lutCount = count;

            texCoordBuffer.position(0);
            texCoordBuffer.put(texCoordArray);
            texCoordBuffer.position(0);
        } catch (BufferOverflowException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the grid size from rebuildGrid, which bounds how many entries the caller may write
     * into the array.
     */
    @Override
    public int getFeatureLimit() {
        return vertexCount;
    }

    /**
     * Returns the live array rather than a copy, so writes by the caller reach the LUT draw after
     * the next onFeatureUpdate.
     */
    @Override
    public float[] getSensorMatrix() {
        return texCoordArray;
    }

//==================== Release =======================//

    public void releaseAsync() {
        // Posted so effects are torn down between frames on the rendering thread, keeping the
        // shared renderers for reuse.
        post(this::releaseAll);
    }

    private void releaseAll() {
        // Clears per-effect state but keeps the shared renderers, the framebuffer pool and the EGL
        // wrapper, unlike destroy. Kira and the mask are only switched off through their
        // flags, and their filters stay allocated. Distortion params are dropped while the
        // distortion filter is kept.
        releaseVideoEffect();
        releaseAnimationEffect();

        releaseVideoPlayers();

        releaseLut();
        releaseEffectTexture();

        releaseBlendImages();

        clearMainOverlaySurface();

        releaseBottomOverlay();

        releaseLookupFilter();
        releaseCurve();
        clearDistortionParams();
        disableKira();

        disableMask();

        releasePrism();
        releaseCustomFilter();
        releaseFisheye();

        // Resetting the order means a later overlay is composited after the blend images unless
        // setMainOverlayDrawFirst runs again.
        overlayDrawFirst = false;
    }

    public void setDirectOutput(boolean directOutput) {
        post(() -> applyDirectOutput(directOutput));
    }

    private void applyDirectOutput(boolean passThrough) {
        // Takes effect on the next renderFrame, which then skips every pass but the source draw,
        // blur and display pass, and screen draw.
        directOutput = passThrough;
    }

//==================== Overlay =======================//

    protected void clearMainOverlaySurface() {
        // Drops only the Surface. The SurfaceTexture and its texture id stay so applyMainOverlay
        // can reuse them with a new buffer size. releaseMainOverlay is the full teardown.
        overlayView = null;
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
        }
    }

    /**
     * width and height become the SurfaceTexture buffer size the view is drawn into, independent
     * of the frame size it is composited at.
     */
    public void setMainOverlay(View mainOverlay, int width, int height) {
        post(() -> applyMainOverlay(mainOverlay, width, height));
    }

    /**
     * A null view leaves the overlay off while keeping the texture for reuse. The existing texture
     * and SurfaceTexture are kept and resized, and a new Surface is made because
     * clearMainOverlaySurface released the old one.
     */
    private void applyMainOverlay(View mainOverlay, int width, int height) {
        clearMainOverlaySurface();

        if (mainOverlay == null) {
            return;
        }

        if (overlayRenderer == null) {
            overlayRenderer = new OverlayFilter();
        }

        if (overlayTextureId == -1) {
            overlayTextureId = GlUtil.createExternalTexture();
        }
        if (overlayTexture == null) {
            overlayTexture = new SurfaceTexture(overlayTextureId);
        }
        overlayTexture.setDefaultBufferSize(width, height);
        overlaySurface = new Surface(overlayTexture);

        overlayView = mainOverlay;
    }

    /**
     * Full teardown of the main overlay; renderFrame also calls it when lockCanvas throws
     * IllegalArgumentException, so the overlay stays off until set again.
     */
    private void releaseMainOverlay() {
        overlayView = null;
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
        }
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
        if (overlayTextureId != -1) {
            GlUtil.deleteTexture(overlayTextureId);
            overlayTextureId = -1;
        }
    }

    public void setMainOverlayDrawFirst(boolean drawFirst) {
        post(() -> applyMainOverlayOrder(drawFirst));
    }

    /**
     * Read once per frame by renderFrame, so a change never splits one frame between both overlay
     * positions.
     */
    private void applyMainOverlayOrder(boolean drawFirst) {
        overlayDrawFirst = drawFirst;
    }

    /**
     * Does nothing when no top view is set; otherwise releases the Surface, SurfaceTexture and
     * texture id, so applyTopOverlay always builds fresh ones after replacing a view.
     */
    protected void releaseTopOverlay() {
        if (topOverlayView == null) {
            return;
        }

        topOverlayView = null;
        if (topOverlaySurface != null) {
            topOverlaySurface.release();
            topOverlaySurface = null;
        }
        if (topOverlayTexture != null) {
            topOverlayTexture.release();
            topOverlayTexture = null;
        }
        if (topOverlayTextureId != -1) {
            GlUtil.deleteTexture(topOverlayTextureId);
            topOverlayTextureId = -1;
        }
    }

    public void setTopOverlay(View topOverlay, int width, int height) {
        post(() -> applyTopOverlay(topOverlay, width, height));
    }

    /**
     * A null view removes the top overlay; otherwise the view is drawn into a new Surface at width
     * by height each frame and composited after the blur and display pass.
     */
    private void applyTopOverlay(View topOverlay, int width, int height) {
        releaseTopOverlay();

        if (topOverlay == null) {
            return;
        }

        if (overlayRenderer == null) {
            overlayRenderer = new OverlayFilter();
        }

        if (topOverlayTextureId == -1) {
            topOverlayTextureId = GlUtil.createExternalTexture();
        }
        if (topOverlayTexture == null) {
            topOverlayTexture = new SurfaceTexture(topOverlayTextureId);
        }
        topOverlayTexture.setDefaultBufferSize(width, height);
        topOverlaySurface = new Surface(topOverlayTexture);

        topOverlayView = topOverlay;
    }

    /**
     * Returns early when no bottom view is set; otherwise deletes the texture id first and then
     * releases the Surface and SurfaceTexture.
     */
    private void releaseBottomOverlay() {
        if (bottomOverlayView == null) {
            return;
        }
        bottomOverlayView = null;
        if (bottomOverlayTextureId != -1) {
            GlUtil.deleteTexture(bottomOverlayTextureId);
            bottomOverlayTextureId = -1;
        }
        if (bottomOverlaySurface != null) {
            bottomOverlaySurface.release();
            bottomOverlaySurface = null;
        }
        if (bottomOverlayTexture != null) {
            bottomOverlayTexture.release();
            bottomOverlayTexture = null;
        }
    }

    public void setBottomOverlay(View forePreview, int width, int height) {
        post(() -> applyBottomOverlay(forePreview, width, height));
    }

    /**
     * A null view removes the bottom overlay, which is composited last, after the top overlay.
     */
    private void applyBottomOverlay(View bottomOverlay, int width, int height) {
        releaseBottomOverlay();

        if (bottomOverlay == null) {
            return;
        }

        if (overlayRenderer == null) {
            overlayRenderer = new OverlayFilter();
        }

        // Unlike the main and top overlays, a fresh texture is made every time. releaseBottomOverlay above has
        // already deleted the previous one whenever a view was set.
        bottomOverlayTextureId = GlUtil.createExternalTexture();
        bottomOverlayTexture = new SurfaceTexture(bottomOverlayTextureId);
        bottomOverlayTexture.setDefaultBufferSize(width, height);
        bottomOverlaySurface = new Surface(bottomOverlayTexture);

        bottomOverlayView = bottomOverlay;
    }

//==================== Video Effect =======================//

    public void setVideoEffect(String fxId, boolean play, float position) {
        post(() -> applyVideoEffect(fxId, play, position));
    }

    /**
     * The old effect is released before the checks, so a null id or a missing viewport both leave
     * no effect. An unknown id that EffectFactory maps to null also leaves none. The new effect is
     * sized to the zoomed surface, for example 540x960 for 1080x1920 at 0.5.
     */
    private void applyVideoEffect(String fxId, boolean play, float position) {
        releaseVideoEffect();
        if (fxId == null || drawViewport == null) {
            return;
        }
        Effect2 fx = EffectFactory.createVideoEffect(fxId);
        if (fx == null) {
            return;
        }
        fx.init();
        fx.setSize(Math.round(surfaceWidth * zoomScale), Math.round(surfaceHeight * zoomScale));
        fx.setPlaying(play);
        fx.setPosition(position);

        videoEffect = fx;
        videoEffectName = fxId;
    }

    /**
     * Fields are cleared before release, so the effect is already detached even if release throws.
     */
    protected void releaseVideoEffect() {
        Effect2 old = videoEffect;
        videoEffect = null;
        videoEffectName = null;
        if (old != null) {
            old.release();
        }
    }

//==================== Animation Effect =======================//

    public void setAnimationEffect(String animId) {
        post(() -> applyAnimationEffect(animId));
    }

    /**
     * Unlike applyVideoEffect, the viewport check comes before the release, so a call with no
     * viewport keeps the current animation. A RuntimeException from the factory is printed and
     * leaves no animation.
     */
    private void applyAnimationEffect(String animId) {
        if (drawViewport == null) {
            return;
        }

        releaseAnimationEffect();

        Renderable anim = null;
        try {
            anim = EffectFactory.createAnimation(animId);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (anim == null) {
            return;
        }

        anim.ensureInitialized();
        anim.setSize(
                Math.round(surfaceWidth * zoomScale),
                Math.round(surfaceHeight * zoomScale)
        );

        animationName = animId;
        animationEffect = anim;
    }

    /**
     * Field cleared before destroy, matching releaseVideoEffect.
     */
    protected void releaseAnimationEffect() {
        Renderable old = animationEffect;
        animationEffect = null;
        if (old != null) {
            old.destroy();
        }
    }

//====================  Custom Filter =======================//

    public void setCustomFilter(String lutPath, String imageA, String imageB) {
        post(() -> applyCustomFilter(lutPath, imageA, imageB));
    }

    /**
     * The pipeline is built only once, from the first lutPath; later calls reload the two images
     * but keep that pipeline until releaseCustomFilter nulls it.
     */
    private void applyCustomFilter(String lutPath, String imageA, String imageB) {
        if (customFilter == null) {
            customFilter = new LutPipeline(lutPath);
        }
        customTextureA = TextureCache.getInstance().loadTextureTrimmed(imageA);
        customTextureB = TextureCache.getInstance().loadTextureTrimmed(imageB);
    }

    /**
     * Textures came from TextureCache, so they go back through TextureCache rather than GlUtil.
     */
    private void releaseCustomFilter() {
        if (customFilter != null) {
            customFilter.release();
            customFilter = null;
        }
        if (customTextureA != -1) {
            TextureCache.getInstance().deleteTexture(customTextureA);
            customTextureA = -1;
        }
        if (customTextureB != -1) {
            TextureCache.getInstance().deleteTexture(customTextureB);
            customTextureB = -1;
        }
    }

//==================== Filter Effect =======================//

    public void setFilterEffect(String imagePath) {
        post(() -> applyFilterEffect(imagePath));
    }

    /**
     * The old texture is dropped first, so a null path turns the filter pass off; otherwise the
     * copy filter is created on demand because the copy pass runs whenever a filter texture
     * exists.
     */
    private void applyFilterEffect(String imagePath) {
        releaseFilterEffect();
        if (imagePath == null) {
            return;
        }
        if (copyFilter == null) {
            copyFilter = new ExposureFilter();
        }
        filterTextureId = TextureCache.getInstance().loadTextureTrimmed(imagePath);
    }

    /**
     * The field is reset before deletion so the id is never used after it is deleted.
     */
    protected void releaseFilterEffect() {
        if (filterTextureId == -1) {
            return;
        }
        int textureId = filterTextureId;
        filterTextureId = -1;
        GlUtil.deleteTexture(textureId);
    }

    /**
     * Written directly on the caller's thread rather than posted; renderFrame reads it in the next
     * filter pass.
     */
    public void setFilterStrength(float strength) {
        filterStrength = strength;
    }

    public void setNeedsRedraw(boolean needs) {
        post(() -> applyNeedsRedraw(needs));
    }

    /**
     * Setting false lets drawToViewport run again even with an inverted mask; setting true
     * suppresses it while maskInverted holds.
     */
    private void applyNeedsRedraw(boolean needs) {
        this.needsRedraw = needs;
    }

//==================== LUT =======================//

    public void setLut(String lutPath, boolean maskInverted) {
        post(() -> applyLut(maskInverted, lutPath));
    }

    /**
     * Parameters arrive in the reverse order of setLut. releaseLut also drops effect and lookup
     * textures, so those must be set again after a new LUT. needsRedraw is reset so the next frame
     * runs drawToViewport once more.
     */
    private void applyLut(boolean maskInverted, String lutPath) {
        releaseLut();

        this.maskInverted = maskInverted;
        needsRedraw = false;
        // init filters
        if (lutFilter == null) {
            lutFilter = new LutFilter();
        }
        if (mixFilter == null) {
            if (blendShaderFactory == null) {
                blendShaderFactory = new ShaderCache();
            }
            mixFilter = blendShaderFactory.getShader(0);
        }
        // load texture
        lutTextureId = TextureCache.getInstance().loadTextureByPath(lutPath);
    }

//==================== Kira ============================//

    private ArtisticGroupFilter kiraFilter;
    /**
     * Only applyKira sets this; disableKira clears it while keeping kiraFilter allocated.
     */
    private boolean kiraEnabled;

    public void setKira(boolean animated) {
        post(() -> applyKira(animated));
    }

    private void applyKira(boolean animated) {
        // Needs the viewport to size the kira filter at half resolution. For example, 1080x1920
        // gives 540x960.
        if (drawViewport == null) {
            return;
        }

        // Built and sized only on first use; later calls just change the animated flag, so a
        // viewport change after creation does not resize it.
        if (kiraFilter == null) {
            try {
                kiraFilter = new ArtisticGroupFilter();
                kiraFilter.init();
                kiraFilter.setSize(
                        (int) (drawViewport.width / 2f),
                        (int) (drawViewport.height / 2f)
                );
            } catch (Exception e) {
                // A failed init disables kira and drops the partly built filter.
                e.printStackTrace();
                disableKira();
                releaseKira();
                return;
            }
        }
        // Once enabled, the kira pass replaces the LUT and mask passes in renderFrame.
        kiraFilter.setAnimated(animated);
        kiraEnabled = true;
    }

    public void setKiraParams(float[] tintRgb, boolean keepColours) {
        post(() -> applyKiraParams(tintRgb, keepColours));
    }

    private void applyKiraParams(float[] tintRgb, boolean keepColours) {
        // Creates the kira filter if needed but does not enable it. Only applyKira sets the
        // flag.
        if (drawViewport == null) {
            return;
        }

        if (kiraFilter == null) {
            try {
                kiraFilter = new ArtisticGroupFilter();
                kiraFilter.init();
                kiraFilter.setSize(
                        (int) (drawViewport.width / 2f),
                        (int) (drawViewport.height / 2f)
                );
            } catch (Exception e) {
                e.printStackTrace();
                disableKira();
                releaseKira();
                return;
            }
        }
        // Parameters are applied to the existing or new filter whether or not kira is enabled.
        kiraFilter.setColorMatrixParams(tintRgb, keepColours);
    }

    public void setKiraStrength(float strength) {
        post(() -> applyKiraStrength(strength));
    }

    private void applyKiraStrength(float strength) {
        // Ignored until a kira filter exists.
        if (kiraFilter == null) {
            return;
        }
        kiraFilter.setThreshold(strength);
    }

    /**
     * Keeps kiraFilter and its parameters so a later applyKira re-enables it without rebuilding.
     */
    private void disableKira() {
        kiraEnabled = false;
    }

    /**
     * Frees the filter; the next applyKira or applyKiraParams rebuilds it at the current
     * viewport's half size.
     */
    private void releaseKira() {
        if (kiraFilter == null) {
            return;
        }
        kiraFilter.release();
        kiraFilter = null;
    }

    public void setMask(float[] params) {
        post(() -> applyMask(params));
    }

    /**
     * A null array keeps any current mask. Each accepted call rebuilds the pipeline at the full
     * viewport size, unlike kira's half size, and enables it.
     */
    private void applyMask(float[] params) {
        // The mask only draws when kira is off and the LUT pass does not run.
        if (params == null) {
            return;
        }

        if (drawViewport == null) {
            return;
        }

        releaseMask(); // the previous pipeline's programs and buffers
        maskFilter = new StellarPipeline();
        maskFilter.init();
        maskFilter.setSize(
                drawViewport.width,
                drawViewport.height
        );
        maskFilter.setParams(params);
        maskEnabled = true;
    }

    public void setMaskParams(float[] params) {
        post(() -> applyMaskParams(params));
    }

    /**
     * Changes parameters of an existing mask without enabling it, and is ignored before the first
     * applyMask.
     */
    private void applyMaskParams(float[] params) {
        if (maskFilter == null) {
            return;
        }
        maskFilter.setParams(params);
    }

    /**
     * Keeps maskFilter, so applyMaskParams still reaches it while the mask is off.
     */
    private void disableMask() {
        maskEnabled = false;
    }

    private boolean maskEnabled;
    private StellarPipeline maskFilter;

    /**
     * Used before building a new pipeline and in destroy; releaseAll only calls disableMask.
     */
    private void releaseMask() {
        maskEnabled = false;
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
    }

//==================== Helper =======================//

    protected void releaseLut() {
        if (lutTextureId == -1) {
            return;
        }
        int textureId = lutTextureId;
        lutTextureId = -1;
        GlUtil.deleteTexture(textureId);

        releaseEffectTexture();
    }

    /**
     * Always continues into releaseLookupTexture, so clearing the effect texture also clears the
     * lookup texture.
     */
    protected void releaseEffectTexture() {
        if (effectTextureId != -1) {
            int textureId = effectTextureId;
            effectTextureId = -1;
            GlUtil.deleteTexture(textureId);
        }
        releaseLookupTexture();
    }

    protected void releaseLookupTexture() {
        if (lookupTextureId != -1) {
            int textureId = lookupTextureId;
            lookupTextureId = -1;
            GlUtil.deleteTexture(textureId);
        }
    }

    //==================== Lookup Filter =======================//

    public void setLookupTexture(String imagePath) {
        post(() -> applyLookupTexture(imagePath));
    }

    /**
     * A null, empty or whitespace-only path leaves no lookup texture, and the lookup pass then
     * uses the effect texture instead.
     */
    private void applyLookupTexture(String imagePath) {
        releaseLookupTexture();

        if (imagePath == null || imagePath.trim().length() == 0) {
            return;
        }

        if (copyFilter == null) {
            copyFilter = new ExposureFilter();
        }

        lookupTextureId = TextureCache.getInstance().loadTextureTrimmed(imagePath);
    }

    public void setEffectTexture(String imagePath) {
        post(() -> applyEffectTexture(imagePath));
    }

    /**
     * Releasing the effect texture also releases the lookup texture, so setLookupTexture must be
     * posted after setEffectTexture for both to stay loaded.
     */
    private void applyEffectTexture(String imagePath) {
        releaseEffectTexture();

        if (imagePath == null || imagePath.trim().length() == 0) {
            return;
        }

        if (copyFilter == null) {
            copyFilter = new ExposureFilter();
        }

        effectTextureId = TextureCache.getInstance().loadTextureTrimmed(imagePath);
    }

    public void setLookupParams(float[] params) {
        post(() -> applyLookupParams(params));
    }

    /**
     * null is ignored rather than disabling the pass. The chain filter is created once and keeps
     * receiving new parameters; the array is kept by reference, so later edits by the caller reach
     * the next frame.
     */
    private void applyLookupParams(float[] params) {
        if (params == null) {
            return;
        }

        if (lookupFilter == null) {
            lookupFilter = new PrequelChain();
        }

        lookupFilter.setParams(params);
        lookupParams = params;
    }

    /**
     * Clearing lookupParams is what turns the lookup pass off in renderFrame.
     */
    private void releaseLookupFilter() {
        lookupParams = null;
        if (lookupFilter != null) {
            lookupFilter.release();
            lookupFilter = null;
        }
    }

    //==================== Distortion =======================//

    private void releaseDistortionFilter() {
        if (distortionFilter != null) {
            distortionFilter.release();
            distortionFilter = null;
        }
    }

    /**
     * Disables the distortion pass while keeping the filter, so a later call with the same type
     * reuses it.
     */
    private void clearDistortionParams() {
        distortionParams = null;
    }

    public void setDistortion(PrequelShader.EffectType type, float[] params) {
        post(() -> applyDistortion(type, params));
    }

    /**
     * The scaled buffer is created before any distortion can draw. The filter is swapped only when
     * the type changes, so repeated calls with one type only replace the parameters; null
     * parameters turn the pass off but keep the filter.
     */
    private void applyDistortion(PrequelShader.EffectType type, float[] params) {
        if (scaledFrameBuffer == null) {
            scaledFrameBuffer = new FrameBuffer();
        }

        if (distortionFilter == null || distortionFilter.getEffectType() != type) {
            releaseDistortionFilter();
            distortionFilter = PrequelEffects.createEffect(type);
        }
        distortionParams = params;
    }

    //==================== Fisheye =======================//

    public void setFisheye(float[] fx) {
        post(() -> applyFisheye(fx));
    }

    /**
     * Always releases and rebuilds the fisheye filter, even for identical parameters; null leaves
     * the pass off.
     */
    private void applyFisheye(float[] fx) {
        releaseFisheye();

        if (fx == null) {
            return;
        }

        fisheyeFilter = PrequelEffects.createEffect(PrequelShader.EffectType.FISHEYE);
        fisheyeParams = fx;
    }

    private void releaseFisheye() {
        fisheyeParams = null;
        if (fisheyeFilter != null) {
            fisheyeFilter.release();
            fisheyeFilter = null;
        }
    }

    //==================== Curve =======================//

    public void setCurve(float[] curveData) {
        post(() -> applyCurve(curveData));
    }

    /**
     * The filter is created once; a null array turns the curve pass off while keeping the filter.
     */
    private void applyCurve(float[] curveData) {
        if (curveFilter == null) {
            this.curveFilter = new CurveFilter();
        }
        this.curveParams = curveData;
    }

    private void releaseCurve() {
        curveParams = null;
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
    }

    //==================== Blur Effect =======================//

    public void setBlurEnabled(boolean enabled) {
        post(() -> applyBlurEnabled(enabled));
    }

    /**
     * Allocates the blur filter and buffer even when disabling, so blur shots and setBlurRadius
     * work afterwards. Crop coordinates are recomputed for the current rotation before the next
     * frame.
     */
    private void applyBlurEnabled(boolean enable) {
        if (blurFilter == null) {
            blurFilter = new BlurFilter();
        }
        if (blurFrameBuffer == null) {
            blurFrameBuffer = new FrameBuffer();
        }
        blurEnabled = enable;
        updateCropCoords();
    }

    public void setBlurRadius(float radius) {
        post(() -> applyBlurRadius(radius));
    }

    /**
     * Ignored until applyBlurEnabled or applyPrism has created the blur filter.
     */
    private void applyBlurRadius(float radius) {
        if (blurFilter == null) {
            return;
        }
        blurFilter.setBlurScale(radius);
    }

    //==================== Color Adjustment =======================//

    public void setColorAdjustment(int mode, float value) {
        post(() -> applyColorAdjustment(mode, value));
    }

    /**
     * Ignored before initResources and after destroy, when colorFilter is null.
     */
    private void applyColorAdjustment(int mode, float value) {
        if (colorFilter == null) {
            return;
        }
        colorFilter.setAdjustment(mode, value);
    }

    //==================== Texture coords rotation =======================//

    public void setTexCoordRotation(int degree) {
        post(() -> applyTexCoordRotation(degree));
    }

    /**
     * Only 0, 90, 180 and 270 are handled; any other value such as 45 leaves the current buffer in
     * place.
     */
    private void applyTexCoordRotation(int degree) {
        if (degree == 0) {
            textureCoordBuffer = GlUtil.TEXTURE_BUFFER;
        } else if (degree == 90) {
            textureCoordBuffer = GlUtil.TEXTURE_BUFFER_ROTATE_90;
        } else if (degree == 180) {
            textureCoordBuffer = GlUtil.TEXTURE_BUFFER_ROTATE_180;
        } else if (degree == 270) {
            textureCoordBuffer = GlUtil.TEXTURE_BUFFER_ROTATE_270;
        }
    }

//==================== Flip =======================//

    public float[] getFlipMatrix() {
        float[] matrix = new float[16];
        System.arraycopy(flipMatrix, 0, matrix, 0, matrix.length);
        return matrix;
    }

    public void setFlipMatrix(float[] matrix) {
        post(() -> applyFlipMatrix(matrix));
    }

    /**
     * The array is copied when the posted task runs, so edits between setFlipMatrix and that
     * moment are still picked up. Only the first 16 values are copied; null restores the default
     * flip.
     */
    private void applyFlipMatrix(float[] matrix) {
        float[] backupMatrix = null;
        if (matrix != null) {
            backupMatrix = new float[16];
            System.arraycopy(matrix, 0, backupMatrix, 0, backupMatrix.length);
        }
        flipMatrix = backupMatrix == null ? GlUtil.createFlipMatrix() : backupMatrix;
    }

//==================== Display =======================//

    public float[] getDisplayMatrix() {
        float[] matrix = new float[16];
        System.arraycopy(displayMatrix, 0, matrix, 0, matrix.length);
        return matrix;
    }

    public void setDisplayMatrix(float[] matrix) {
        post(() -> applyDisplayMatrix(matrix));
    }

    /**
     * Same copy rule as applyFlipMatrix; null restores the identity matrix.
     */
    private void applyDisplayMatrix(float[] matrix) {
        float[] backupMatrix = null;
        if (matrix != null) {
            backupMatrix = new float[16];
            System.arraycopy(matrix, 0, backupMatrix, 0, backupMatrix.length);
        }
        displayMatrix = backupMatrix == null ? GlUtil.createIdentityMatrix() : backupMatrix;
    }

    public Viewport getDrawViewport() {
        return drawViewport;
    }

    public void multiplyDisplayMatrix(float[] matrix) {
        post(() -> applyMultiplyDisplayMatrix(matrix));
    }

    private void applyMultiplyDisplayMatrix(float[] matrix) {
        Matrix.multiplyMM(displayMatrix, 0, matrix, 0, displayMatrix, 0);
    }

    /**
     * Output ratio is the surface aspect, inverted at 90 or 270 degrees. The crop is the fraction
     * of the fit rectangle beyond the viewport per axis: if getFitRect returns 1080x1920 for a
     * 1080x1080 viewport, cropX = 0 and cropY = 840/1920 = 0.4375. At 90 or 270 the two values
     * swap to match the rotated texture.
     */
    private void updateCropCoords() {
        if (surfaceWidth * surfaceHeight == 0) {
            return;
        }

        float output = 1f * surfaceWidth / surfaceHeight;
        if (rotation == 90 || rotation == 270) {
            output = 1.0f / output;
        }
        float inputWidth = drawViewport.width;
        float inputHeight = drawViewport.height;

        Rect boundRect = AspectRatioUtil.getFitRect((int) inputWidth, (int) inputHeight, output);
        int boundRectWidth = boundRect.width();
        int boundRectHeight = boundRect.height();

        float cropX = 1f * (boundRectWidth - inputWidth) / boundRectWidth;
        float cropY = 1f * (boundRectHeight - inputHeight) / boundRectHeight;


        if (rotation == 90 || rotation == 270) {
            float temp = cropX;
            cropX = cropY;
            cropY = temp;
        }
        rotatedCropCoords = GlUtil.createInsetBuffer(cropX, cropY);
    }

    public void setRotation(int degree) {
        post(() -> applyRotation(degree));
    }

    /**
     * Fits the surface aspect inside the viewport. Viewport 1080x1920 (0.5625) and surface
     * 1920x1080 (1.777) at 0 degrees give newWidth 1080 and newHeight 607.5, so scaleY = 0.316. At
     * 90 degrees the ratio inverts to 0.5625, equal to the viewport, so both scales stay 1.
     * Rotation is about -z, so positive angles turn clockwise.
     */
    private void applyRotation(int degree) {
        if (surfaceWidth * surfaceHeight == 0) {
            return;
        }

        float viewWidth = drawViewport.width;
        float viewHeight = drawViewport.height;
        float viewRatio = viewWidth * 1f / viewHeight;

        float videoRatio = surfaceWidth * 1f / surfaceHeight;
        if (degree == 90 || degree == 270) {
            videoRatio = 1f / videoRatio;
        }

        float scaleX = 1f;
        float scaleY = 1f;

        float newWidth;
        float newHeight;
        if (videoRatio > viewRatio) {
            newWidth = viewWidth;
            newHeight = newWidth * 1f / videoRatio;
        } else if (videoRatio < viewRatio) {
            newHeight = viewHeight;
            newWidth = newHeight * videoRatio;
        } else {
            newWidth = viewWidth;
            newHeight = viewHeight;
        }

        Matrix.setIdentityM(displayMatrix, 0);
        Matrix.setRotateM(displayMatrix, 0, degree, 0f, 0f, -1f);
        scaleX = (newWidth * 1f / viewWidth);
        scaleY = (newHeight * 1f / viewHeight);
        // The scale is multiplied after the rotation and so acts in the rotated axes; swapping
        // keeps the fitted width and height on the screen axes they were computed for.
        if (degree == 90 || degree == 270) {
            float temp = scaleX;
            scaleX = scaleY;
            scaleY = temp;
        }
        Matrix.scaleM(displayMatrix, 0, scaleX, scaleY, 1f);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setRotateM(rotationMatrix, 0, degree, 0f, 0f, -1f);
        rotation = degree;

        updateCropCoords();
    }

    /**
     * Builds a scale-only fit, then posts applyRotation with the stored angle, which rebuilds
     * displayMatrix from scratch; the scale-only matrix is in effect only until that posted task
     * runs.
     */
    protected void resetDisplayMatrix() {
        if (surfaceWidth * surfaceHeight == 0) {
            return;
        }

        float viewWidth = drawViewport.width;
        float viewHeight = drawViewport.height;
        float viewRatio = viewWidth * 1f / viewHeight;

        float videoRatio;

        float scaleX = 1f;
        float scaleY = 1f;

        float newWidth;
        float newHeight;
        videoRatio = surfaceWidth * 1f / surfaceHeight;
        if (videoRatio > viewRatio) {
            newWidth = viewWidth;
            newHeight = newWidth * 1f / videoRatio;
        } else if (videoRatio < viewRatio) {
            newHeight = viewHeight;
            newWidth = newHeight * videoRatio;
        } else {
            newWidth = viewWidth;
            newHeight = viewHeight;
        }

        Matrix.setIdentityM(displayMatrix, 0);
        scaleX = (newWidth * 1f / viewWidth);
        scaleY = (newHeight * 1f / viewHeight);
        Matrix.scaleM(displayMatrix, 0, scaleX, scaleY, 1f);

        setRotation(rotation);
    }

    public void flipVertical() {
        post(this::applyFlipVertical);
    }

    /**
     * At 90 or 270 the flip matrix is applied before a quarter-turn display rotation, so a
     * vertical flip on screen needs an x scale; otherwise it scales y.
     */
    private void applyFlipVertical() {
        if (this.rotation == 90 || this.rotation == 270) {
            Matrix.scaleM(flipMatrix, 0, -1f, 1f, 1f);
        } else {
            Matrix.scaleM(flipMatrix, 0, 1f, -1f, 1f);
        }
    }

    public void flipHorizontal() {
        post(this::applyFlipHorizontal);
    }

    /**
     * Mirror of applyFlipVertical with the axes exchanged; two calls cancel because the matrix is
     * scaled in place.
     */
    private void applyFlipHorizontal() {
        if (this.rotation == 90 || this.rotation == 270) {
            Matrix.scaleM(flipMatrix, 0, 1f, -1f, 1f);
        } else {
            Matrix.scaleM(flipMatrix, 0, -1f, 1f, 1f);
        }
    }

    /**
     * Not posted: zeroing lutCount turns the LUT pass off until the next onFeatureUpdate. clear
     * resets position and limit without erasing the buffer's contents.
     */
    public void clearLutBuffer() {
        lutCount = 0;
        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer.position();
        }
    }

    public void clearGlContext() {
        if (eglContext != null) {
            eglContext.clear();
        }
    }

//==================== LUT Draw =======================//

    protected volatile int lutCount;

    /**
     * Runs only with a LUT texture. With an inverted mask it runs once and then skips until
     * needsRedraw is reset. The source is drawn into outputFrameBuffer with fixed flip and
     * identity matrices, then initProgram runs with that buffer still bound; failures are printed
     * and the frame continues.
     */
    private void drawToViewport(int x, int y, int width, int height) {
        if (lutTextureId == -1) {
            return;
        }

        if (maskInverted && needsRedraw) {
            return;
        }

        needsRedraw = true;

        try {
            outputFrameBuffer.bind(width, height);
            GLES20.glViewport(x, y, width, height);
            textureRenderer.draw(sourceTextureId, GlUtil.FLIP_MATRIX, GlUtil.IDENTITY_MATRIX, textureCoordBuffer);
            initProgram();
            outputFrameBuffer.unbind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//==================== Display Draw =======================//

    public synchronized void renderFrame(int width, int height) throws Exception {
        // draw to viewport 0
        drawToViewport(0, 0, surfaceWidth, surfaceHeight);

        // Work is done at width times zoomScale. For example, 1080 at 0.5 gives 540, and the final
        // viewport is round(540 / 0.5) = 1080. Each block takes the next pool slot, reads
        // previousTexId and replaces it with its output. Order: source, copy, filter, kira or LUT
        // or mask, effect texture, prism, lookup, early overlay, curve, distortion, fisheye, video
        // effect or animation or custom, video blend, blend images, late overlay, blur and
        // display, top, bottom, then capture or screen.
        prepareSurface();

        int frameWidth = Math.round(width * zoomScale);
        int frameHeight = Math.round(height * zoomScale);
        // Counts passes; each pool pass takes slot frameIndex % 4, so the fifth pass of a frame
        // writes over the first.
        int frameIndex = 0;
        // main
        frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
        frameBuffer.bind(frameWidth, frameHeight);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        // Only this draw applies flipMatrix and the rotated texture coordinates, so flips happen
        // before every effect.
        textureRenderer.draw(sourceTextureId, flipMatrix, GlUtil.IDENTITY_MATRIX, textureCoordBuffer);
        frameBuffer.unbind();
        int previousTexId = frameBuffer.getTextureId();

        if (directOutput) {
            // don't apply any effect when original mode
            previousTexId = applyBlurPass(previousTexId, frameWidth, frameHeight, frameIndex++);
            // Dividing by zoomScale returns to the surface size, for example round(540 / 0.5) =
            // 1080. A pending shot is not delivered on this path.
            GLES20.glViewport(0, 0, Math.round(frameWidth / zoomScale), Math.round(frameHeight / zoomScale));
            colorFilter.draw(
                    null,
                    null,
                    null,
                    previousTexId, -1, 0f,
                    true
            );
            return;
        }

        // copy texture
        if (filterTextureId != -1 || effectTextureId != -1) {
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            copyFilter.draw(previousTexId);
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        // apply filter effect
        if (filterTextureId != -1) {
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            colorFilter.draw(
                    null,
                    null,
                    null,
                    previousTexId,
                    filterTextureId,
                    filterStrength,
                    true
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        // effect params
        if (kiraEnabled) {
            // Kira runs at the viewport size rather than the zoomed frame size, and excludes the
            // LUT and mask.
            previousTexId = kiraFilter.process(
                    drawViewport.width,
                    drawViewport.height,
                    previousTexId
            );
        } else {
            // lut
            if (lutTextureId != -1 && lutCount > 0) {
                // lut draw
                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                frameBuffer.bind(frameWidth, frameHeight);
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                lutFilter.draw(
                        lutStrength,
                        lutTextureId,
                        texCoordBuffer,
                        vertexBuffer,
                        lutCount,
                        transformMatrix,
                        !maskInverted,
                        true
                );
                frameBuffer.unbind();
                int originalTexId = frameBuffer.getTextureId();

                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                frameBuffer.bind(frameWidth, frameHeight);
                // set viewport
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                mixFilter.draw(
                        previousTexId,
                        originalTexId,
                        1f
                );
                frameBuffer.unbind();
                previousTexId = frameBuffer.getTextureId();
            } else {
                // mask draw
                if (maskEnabled) {
                    previousTexId = maskFilter.render(
                            frameWidth,
                            frameHeight,
                            previousTexId,
                            effectTextureId
                    );
                }
            }
        }

        // lut filter effect
        if (effectTextureId != -1) {
            // draw start
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            colorFilter.draw(
                    null,
                    null,
                    null,
                    previousTexId,
                    effectTextureId,
                    filterOpacity * filterIntensity,
                    true
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
            // draw end
        }

        // Each prism video is cropped into its own slot and -1 goes to the pipeline when a video
        // is absent. With both videos, the frame, background and foreground sit in three
        // consecutive slots, within the four-slot window.
        if (prismEnabled) {
            int bgTextureId = -1;
            int fgTextureId = -1;

            if (bgVideoTextureId != -1) {
                // crop bg
                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                frameBuffer.bind(frameWidth, frameHeight);
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                textureRenderer.draw(
                        bgVideoTextureId,
                        GlUtil.FLIP_MATRIX,
                        GlUtil.IDENTITY_MATRIX,
                        videoCropCoords
                );
                frameBuffer.unbind();
                bgTextureId = frameBuffer.getTextureId();
            }

            if (fgVideoTextureId != -1) {
                // crop fg
                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                frameBuffer.bind(frameWidth, frameHeight);
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                textureRenderer.draw(
                        fgVideoTextureId,
                        GlUtil.FLIP_MATRIX,
                        GlUtil.IDENTITY_MATRIX,
                        videoCropCoords
                );
                frameBuffer.unbind();
                fgTextureId = frameBuffer.getTextureId();
            }

            // prism effect
            previousTexId = prismFilter.process(
                    previousTexId,
                    bgTextureId,
                    fgTextureId,
                    prismOpacity
            );
        }

        // lookup table filter
        if (lookupParams != null) {
            // Falls back to the effect texture. The fallback is used for this frame only and is
            // not written to the field.
            int lookupTexId = lookupTextureId != -1 ? lookupTextureId : effectTextureId;

            // The lookup chain returns its own texture and takes no pool slot.
            previousTexId = lookupFilter.process(
                    previousTexId,
                    effectTextureId,
                    lookupTexId,
                    frameWidth,
                    frameHeight,
                    lookupParams
            );
        }

        // overlay draw
        if (overlayDrawFirst && overlayView != null) {
            Canvas canvas;
            try {
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                releaseMainOverlay();
                return;
            }

            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);

            overlayTexture.updateTexImage();
            // draw start
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            overlayRenderer.draw(
                    previousTexId,
                    overlayTextureId
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
            // draw end
        }

        // Uses the fixed full-quad buffers rather than the rotated source coordinates, which were
        // already applied by the source draw.
        if (curveParams != null) {
            // curve draw
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            curveFilter.draw(
                    previousTexId,
                    GlUtil.VERTEX_BUFFER,
                    GlUtil.TEXTURE_BUFFER,
                    curveParams
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        // Renders at 80% of the frame, for example 864x1536 for 1080x1920, into scaledFrameBuffer
        // outside the pool; the next pass samples it back up to the frame size.
        if (distortionParams != null) {
            // distortion draw
            int scaledWidth = (int) (frameWidth * 0.8f);
            int scaledHeight = (int) (frameHeight * 0.8f);
            scaledFrameBuffer.bind(scaledWidth, scaledHeight);
            GLES20.glViewport(0, 0, scaledWidth, scaledHeight);
            distortionFilter.render(
                    previousTexId,
                    scaledWidth,
                    scaledHeight,
                    distortionParams
            );
            scaledFrameBuffer.unbind();
            previousTexId = scaledFrameBuffer.getTextureId();
        }

        // fisheye draw
        if (fisheyeParams != null) {
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            fisheyeFilter.render(
                    previousTexId,
                    frameWidth,
                    frameHeight,
                    fisheyeParams
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        // effect draw
        if (videoEffect != null) {
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            previousTexId = videoEffect.draw(previousTexId, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        } else {
            if (animationEffect != null) {
                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                frameBuffer.bind(surfaceWidth, surfaceHeight);
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
                animationEffect.setTextureId(0, previousTexId);
                animationEffect.draw();
                frameBuffer.unbind();
                previousTexId = frameBuffer.getTextureId();
            } else {
                if (customFilter != null) {
                    previousTexId = customFilter.process(
                            previousTexId,
                            customTextureA,
                            customTextureB,
                            filterOpacity * filterIntensity,
                            frameWidth,
                            frameHeight
                    );
                }
            }
        }

        // video blend draw
        if (videoFrameReady) {
            // crop
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            textureRenderer.draw(
                    mainVideoTextureId,
                    GlUtil.FLIP_MATRIX,
                    GlUtil.INSET_MATRIX,
                    cropVideo ? screenCropCoords : GlUtil.TEXTURE_BUFFER
            );
            frameBuffer.unbind();
            int videoTexId = frameBuffer.getTextureId();
            // draw start
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            blendShader.draw(
                    previousTexId,
                    videoTexId,
                    videoOpacity * blendOpacity
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
            // draw end
        }

        // blend images
        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                int blendTextureId = blendImage.textureId;
                if (blendImage.crop) {
                    // crop image
                    frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                    currentBlendShader = blendShaderFactory.getShader(blendImage.blendMode);
                    frameBuffer.bind(frameWidth, frameHeight);
                    GLES20.glViewport(0, 0, frameWidth, frameHeight);
                    overlayFilter.draw(
                            blendImage.textureId,
                            null,
                            null,
                            overlayCoords
                    );
                    frameBuffer.unbind();
                    blendTextureId = frameBuffer.getTextureId();
                }

                // blend image
                frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
                currentBlendShader = blendShaderFactory.getShader(blendImage.blendMode);
                frameBuffer.bind(frameWidth, frameHeight);
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                // Adjustable images scale their opacity: 0.6 with alphaScale 0.5 blends at 0.3.
                currentBlendShader.draw(
                        previousTexId,
                        blendTextureId,
                        blendImage.canAdjust ? blendImage.opacity * alphaScale : blendImage.opacity
                );
                frameBuffer.unbind();
                previousTexId = frameBuffer.getTextureId();
            }
        }

        // overlay draw
        if (!overlayDrawFirst && overlayView != null) {
            Canvas canvas;
            try {
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                releaseMainOverlay();
                return;
            }

            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);

            overlayTexture.updateTexImage();
            // draw start
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            overlayRenderer.draw(
                    previousTexId,
                    overlayTextureId
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
            // draw end
        }

        // Always runs, even with blur off, because it applies displayMatrix. Only one index is
        // consumed here although applyBlurPass may fill up to four slots from it, since its own
        // increments act on a copy.
        previousTexId = applyBlurPass(previousTexId, frameWidth, frameHeight, frameIndex++);

        // The top overlay is drawn after the display transform, so it stays upright regardless of
        // rotation or flips.
        if (topOverlayView != null) {
            Canvas surfaceCanvas = topOverlaySurface.lockCanvas(null);
            surfaceCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            topOverlayView.draw(surfaceCanvas);
            topOverlaySurface.unlockCanvasAndPost(surfaceCanvas);

            topOverlayTexture.updateTexImage();
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            overlayRenderer.draw(
                    previousTexId,
                    topOverlayTextureId
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        if (bottomOverlayView != null) {
            Canvas surfaceCanvas = bottomOverlaySurface.lockCanvas(null);
            surfaceCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            bottomOverlayView.draw(surfaceCanvas);
            bottomOverlaySurface.unlockCanvasAndPost(surfaceCanvas);

            bottomOverlayTexture.updateTexImage();
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            // set viewport
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            overlayRenderer.draw(
                    previousTexId,
                    bottomOverlayTextureId
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }

        // The finished frame is blurred at half size, for example 540x960 from 1080x1920, into
        // blurFrameBuffer and delivered at full frame size. deliverShot clears shotPending too, so
        // when both flags are set the callback gets the blurred image and the frame then goes to
        // the screen.
        if (blurShotPending) {
            int shootWidth = (int) (frameWidth * 0.5f);
            int shootHeight = (int) (frameHeight * 0.5f);
            blurFrameBuffer.bind(shootWidth, shootHeight);
            GLES20.glViewport(0, 0, shootWidth, shootHeight);
            blurFilter.draw(previousTexId, shootWidth, shootHeight);
            blurFrameBuffer.unbind();
            int shootTexId = blurFrameBuffer.getTextureId();

            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            drawFinalTexture(shootTexId, 0, 0, frameWidth, frameHeight);
        }

        // The shot frame is drawn into a pool slot instead of the screen, so the screen gets no
        // new draw from this frame.
        if (shotPending) {
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            drawFinalTexture(previousTexId, 0, 0, frameWidth, frameHeight);
        } else {
            GLES20.glViewport(0, 0, Math.round(frameWidth / zoomScale), Math.round(frameHeight / zoomScale));
            colorFilter.draw(
                    null,
                    null,
                    null,
                    previousTexId,
                    -1, 0f,
                    true
            );
        }
    }

    /**
     * With blur on, the frame is cropped, blurred at 80% into blurFrameBuffer, rotated by
     * rotationMatrix, then the display pass runs and both are mixed, using up to four slots. With
     * blur off only the display pass runs, in one slot. frameIndex is a local copy, so the
     * caller's counter does not see these increments.
     */
    private int applyBlurPass(int previousTexId, int frameWidth, int frameHeight, int frameIndex) {
        int blurTextureId = -1;
        if (blurEnabled) {
            // ⬆️crop
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            overlayFilter.draw(
                    previousTexId,
                    null,
                    null,
                    rotatedCropCoords
            );
            frameBuffer.unbind();
            int cropTexId = frameBuffer.getTextureId();

            // ⬆️scale
            int scaledWidth = (int) (frameWidth * 0.8f);
            int scaledHeight = (int) (frameHeight * 0.8f);
            blurFrameBuffer.bind(scaledWidth, scaledHeight);
            GLES20.glViewport(0, 0, scaledWidth, scaledHeight);
            blurFilter.draw(cropTexId, scaledWidth, scaledHeight);
            blurFrameBuffer.unbind();
            int scaledTexId = blurFrameBuffer.getTextureId();

            // ⬆️rotation
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            colorFilter.draw(
                    null,
                    null,
                    rotationMatrix,
                    scaledTexId, -1, 0f,
                    true
            );
            frameBuffer.unbind();
            blurTextureId = frameBuffer.getTextureId();
        }

        if (blurTextureId == -1) {
            // ⬆️rotation && flip
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            colorFilter.draw(
                    null,
                    null,
                    displayMatrix,
                    previousTexId, -1, 0f,
                    true
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        } else {
            // ⬆️rotation && flip
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            colorFilter.draw(
                    null,
                    null,
                    displayMatrix,
                    previousTexId, -1, 0f,
                    true
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();

            // ⬆️blur draw
            frameBuffer = frameBufferPool[frameIndex++ % frameBufferPool.length];
            frameBuffer.bind(frameWidth, frameHeight);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            // Mixed with the blurred texture in the first slot and the displayed frame in the
            // second, through the same shader 0 used after the LUT draw.
            mixFilter.draw(
                    blurTextureId,
                    previousTexId,
                    1f
            );
            frameBuffer.unbind();
            previousTexId = frameBuffer.getTextureId();
        }
        return previousTexId;
    }

    /**
     * Binds the framebuffer the caller chose and reads pixels back in deliverShot before
     * unbinding, so the bitmap comes from that buffer and not the screen.
     */
    private void drawFinalTexture(int textureId, int x, int y, int frameWidth, int frameHeight) {
        frameBuffer.bind(frameWidth, frameHeight);
        GLES20.glViewport(x, y, frameWidth, frameHeight);
        colorFilter.draw(
                null,
                null,
                null,
                textureId,
                -1, 0f,
                true
        );
        deliverShot(frameWidth, frameHeight);
        frameBuffer.unbind();
    }

    /**
     * Pixels are read first while the buffer is bound. The viewport saved by applyShot is
     * restored, both shot flags are cleared, and the callback is invoked once and then dropped.
     */
    private void deliverShot(int width, int height) {
        Bitmap frameBitmap = GlUtil.readBitmap(width, height);
        drawViewport = pendingViewport == null ? drawViewport : pendingViewport;
        shotPending = false;
        blurShotPending = false;

        if (shotCallback != null) {
            shotCallback.onShot(frameBitmap);
            shotCallback = null;
        }
    }

    public void requestShot(int maxLength, ShotCallback callback) {
        post(() -> applyShot(maxLength, callback));
    }

    /**
     * Scales the viewport to maxLength keeping its aspect: 1080x1920 with maxLength 720 gives
     * ratio 0.5625 and height round(720 / 0.5625) = 1280. A maxLength equal to the current width
     * keeps the viewport. The shot is taken on the next renderFrame.
     */
    private void applyShot(int maxLength, ShotCallback callback) {
        if (drawViewport == null) {
            Log.e("BaseDrawer", "shoot: drawViewport is null");
            return;
        }

        pendingViewport = drawViewport;
        if (maxLength != drawViewport.width) {
            float ratio = drawViewport.width * 1f / drawViewport.height;
            int scaledHeight = Math.round(maxLength * 1f / ratio);
            drawViewport = new Viewport(0, 0, maxLength, scaledHeight);
        }

        this.shotCallback = callback;
        shotPending = true;
    }

    /**
     * Synchronized with renderFrame, so teardown never overlaps a frame. released is set first so
     * queued blend image loads return early. Unlike releaseAll this also frees kira, mask,
     * distortion, overlays, shared renderers, the pool and every TextureCache entry.
     */
    public synchronized void destroy() {
        released = true;
        blurEnabled = false;

        releaseTopOverlay();

        releaseVideoPlayers();
        releaseBlendImages();
        releaseFilterEffect();
        releaseEffectTexture();
        releaseVideoEffect();
        releaseAnimationEffect();
        releaseLut();
        releaseLookupFilter();
        clearDistortionParams();
        releaseDistortionFilter();
        releaseCurve();
        releaseMainOverlay();
        releaseBottomOverlay();
        releasePrism();
        disableKira();
        releaseKira();
        releaseMask();
        releaseCustomFilter();
        releaseFisheye();

        if (eglContext != null) {
            eglContext.release();
            eglContext = null;
        }
        if (outputFrameBuffer != null) {
            outputFrameBuffer.release();
            outputFrameBuffer = null;
        }
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }

        if (colorFilter != null) {
            colorFilter.release();
            colorFilter = null;
        }

        if (sourceTextureId != -1) {
            GlUtil.deleteTexture(sourceTextureId);
            sourceTextureId = -1;
        }

        if (blendShaderFactory != null) {
            // Nulled under the factory's monitor, the same lock loadBlendImages checks, so a load
            // in progress either finishes first or sees the field changed and stops.
            synchronized (blendShaderFactory) {
                blendShaderFactory.releaseAll();
                blendShaderFactory = null;
            }
        }

        if (frameBufferPool != null) {
            for (FrameBuffer preBuffer : frameBufferPool) {
                if (preBuffer != null) {
                    preBuffer.release();
                }
            }
            frameBufferPool = null;
        }

        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }

        if (scaledFrameBuffer != null) {
            scaledFrameBuffer.release();
            scaledFrameBuffer = null;
        }
        if (blurFrameBuffer != null) {
            blurFrameBuffer.release();
            blurFrameBuffer = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (copyFilter != null) {
            copyFilter.release();
            copyFilter = null;
        }
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        TextureCache.getInstance().clearAll();
    }

//==================== Draw Flow =======================//

    public abstract void post(Runnable runnable);

    //==================== Prism Shape =======================//

    public void setPrism(PrismEffect prismEffect, boolean seekTime) {
        post(() -> applyPrism(prismEffect, seekTime));
    }

    /**
     * releasePrism nulls prismFilter at the start, so the pipeline is rebuilt on each call and
     * sized to the current viewport. Nothing is enabled without shapes or a viewport.
     */
    private void applyPrism(PrismEffect prismEffect, boolean seekTime) {
        releasePrism();

        if (prismEffect == null || !prismEffect.hasShapes()) {
            return;
        }

        if (drawViewport == null) {
            return;
        }

        if (prismFilter == null) {
            prismFilter = new PrismPipeline();
            if (blurFilter == null) {
                blurFilter = new BlurFilter();
            }
            prismFilter.setBlurPass(blurFilter);
            if (blendShaderFactory == null) {
                blendShaderFactory = new ShaderCache();
            }
            prismFilter.setBlendFilter(blendShaderFactory.getShader(0));
            prismFilter.setBgFilter(blendShaderFactory.getShader(2));
            prismFilter.setFinalFilter(blendShaderFactory.getShader(2));
            prismFilter.setSize(drawViewport.width, drawViewport.height);
        }
        prismFilter.setShapes(prismEffect.prismShapes);

        try {
            int videoWidth = 0;
            int videoHeight = 0;
            // In seek mode one frame is decoded at staticFrameTime seconds converted to
            // microseconds, for example 2.5 gives 2,500,000, or at half the duration when it is
            // -1.
            if (prismEffect.bgVideo != null) {
                bgVideoTextureId = GlUtil.createExternalTexture();
                bgVideoPlayer = new SeekingVideoDecoder(
                        prismEffect.getBgVideoSDPath(),
                        bgVideoTextureId
                );
                videoWidth = bgVideoPlayer.getWidth();
                videoHeight = bgVideoPlayer.getHeight();

                if (seekTime) {
                    long seekUs = prismEffect.bgVideo.staticFrameTime == -1 ?
                            bgVideoPlayer.getDuration() / 2 :
                            (long) (prismEffect.bgVideo.staticFrameTime * 1000_000);
                    bgVideoPlayer.seekAndNotify(seekUs, null);
                    // set null to disable decode loop
                    bgVideoPlayer = null;
                } else {
                    bgVideoPlayer.startAt(0, null);
                }
            }

            if (prismEffect.fgVideo != null) {
                fgVideoTextureId = GlUtil.createExternalTexture();
                fgVideoPlayer = new SeekingVideoDecoder(
                        prismEffect.getFgVideoSDPath(),
                        fgVideoTextureId
                );
                // The foreground size is used only when the background gave no size.
                if (videoWidth * videoHeight == 0) {
                    videoWidth = fgVideoPlayer.getWidth();
                    videoHeight = fgVideoPlayer.getHeight();
                }

                if (seekTime) {
                    long seekUs = prismEffect.fgVideo.staticFrameTime == -1 ?
                            fgVideoPlayer.getDuration() / 2 :
                            (long) (prismEffect.fgVideo.staticFrameTime * 1000_000);
                    fgVideoPlayer.seekAndNotify(seekUs, null);
                    // set null to disable decode loop
                    fgVideoPlayer = null;
                } else {
                    fgVideoPlayer.startAt(0, null);
                }
            }

            // Crop is the fraction of the fit rectangle beyond the viewport per axis; if
            // getFitRect returns 3413x1920 for a 1080x1920 viewport, cropX = (3413 - 1080) / 3413,
            // about 0.684, and cropY = 0.
            if (drawViewport.width * drawViewport.height > 0 && videoWidth * videoHeight > 0) {
                Rect bound = AspectRatioUtil.getFitRect(
                        drawViewport.width,
                        drawViewport.height,
                        1f * videoWidth / videoHeight
                );
                float cropX = (1f * (bound.width() - drawViewport.width) / bound.width());
                float cropY = (1f * (bound.height() - drawViewport.height) / bound.height());
                videoCropCoords = GlUtil.createInsetBuffer(cropX, cropY);
            }
            // Blocks the posting thread for 100 ms before prismEnabled is set; an interruption
            // lands in the catch below and releases the prism.
            Thread.sleep(100);

            prismEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
            releasePrism();
        }
    }

    /**
     * Written directly rather than posted; releasePrism resets it to 1.
     */
    public void setPrismOpacity(float opacity) {
        prismOpacity = opacity;
    }

    private void releasePrism() {
        prismEnabled = false;
        prismOpacity = 1f;

        if (fgVideoTextureId != -1) {
            GlUtil.deleteTexture(fgVideoTextureId);
            fgVideoTextureId = -1;
        }
        if (bgVideoTextureId != -1) {
            GlUtil.deleteTexture(bgVideoTextureId);
            bgVideoTextureId = -1;
        }

        if (prismFilter != null) {
            prismFilter.release();
            prismFilter = null;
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

//==================== Video Drawer =======================//

    public void setFilterIntensity(float intensity) {
        post(() -> applyFilterIntensity(intensity));
    }

    /**
     * Read in the effect-texture and custom passes as a factor of filterOpacity.
     */
    private void applyFilterIntensity(float intensity) {
        this.filterIntensity = intensity;
    }

    public void setFilterOpacity(float opacity) {
        post(() -> applyFilterOpacity(opacity));
    }

    private void applyFilterOpacity(float opacity) {
        this.filterOpacity = opacity;
    }

    public void setLutStrength(float strength) {
        post(() -> applyLutStrength(strength));
    }

    /**
     * Resetting needsRedraw lets an inverted-mask LUT draw once more with the new strength.
     */
    private void applyLutStrength(float strength) {
        lutStrength = strength;
        needsRedraw = false;
    }

    public void setAlphaScale(float alphaScale) {
        post(() -> applyAlphaScale(alphaScale));
    }

    private void applyAlphaScale(float alphaScale) {
        this.alphaScale = alphaScale;
    }

    public void setBlendOpacity(float opacity) {
        post(() -> applyBlendOpacity(opacity));
    }

    private void applyBlendOpacity(float opacity) {
        blendOpacity = opacity;
    }

    public void setVideo(VideoEffect videoEffect) {
        setVideoAt(videoEffect, 0L);
    }

    public void setVideoAt(VideoEffect videoEffect, long seekTime) {
        post(() -> applyVideo(videoEffect, seekTime));
    }

    /**
     * Both players are released first, so a null effect or path turns the video off. The texture
     * id is reused, and videoFrameReady stays false until the decoder's callback matches the new
     * request id, so the video blend pass is skipped until then. The crop uses the decoder's size;
     * any failure releases the players again.
     */
    private void applyVideo(VideoEffect videoEffect, long seekTime) {
        releaseVideoPlayers();

        if (videoEffect == null || videoEffect.getVideoSDPath() == null) {
            return;
        }

        try {
            if (blendShaderFactory == null) {
                blendShaderFactory = new ShaderCache();
                blendShaderFactory.prepare();
            }

            if (mainVideoTextureId == -1) {
                mainVideoTextureId = GlUtil.createExternalTexture();
            }

            videoOpacity = videoEffect.opacity;
            blendShader = blendShaderFactory.getShader(videoEffect.blendMode);
            mainVideoPlayer = new SeekingVideoDecoder(
                    videoEffect.getVideoSDPath(),
                    mainVideoTextureId
            );

            pendingRequestId = requestCounter.getAndIncrement();
            mainVideoPlayer.startAtTime(
                    pendingRequestId,
                    seekTime,
                    o -> onVideoFrame(o)
            );
            videoWidth = mainVideoPlayer.getWidth();
            videoHeight = mainVideoPlayer.getHeight();
            updateVideoCrop();

            cropVideo = videoEffect.crop;
        } catch (Exception e) {
            e.printStackTrace();
            releaseVideoPlayers();
        }
    }

    /**
     * Sets videoFrameReady only when the callback argument is the current pendingRequestId;
     * releaseVideoPlayers resets that id to -1.
     */
    private void onVideoFrame(Object o) {
        if (o != pendingRequestId) {
            return;
        }
        videoFrameReady = true;
    }

    /**
     * Crop fractions per axis: with a 1080x1920 surface and a 1920x1080 video, if getFitRect
     * returns 3413x1920, cropX = (3413 - 1080) / 3413, about 0.684, and cropY = 0.
     */
    private void updateVideoCrop() {
        if (surfaceHeight * surfaceWidth == 0) {
            return;
        }
        float videoRatio = 1.0f * videoWidth / videoHeight;
        Rect boundRect = AspectRatioUtil.getFitRect(surfaceWidth, surfaceHeight, videoRatio);

        float cropX = 1f * (boundRect.width() - surfaceWidth) / boundRect.width();
        float cropY = 1f * (boundRect.height() - surfaceHeight) / boundRect.height();
        screenCropCoords = GlUtil.createInsetBuffer(cropX, cropY);
    }

    public void setBlendVideo(VideoEffect videoEffect, long seekUs) {
        post(() -> applyBlendVideo(seekUs, videoEffect));
    }

    /**
     * Shows one accurately seeked frame from the second player instead of a decode loop, so the
     * frame is marked ready at once without a callback. A seek of -1 uses half the duration.
     */
    private void applyBlendVideo(long seekUs, VideoEffect videoEffect) {
        releaseVideoPlayers();

        if (videoEffect == null || videoEffect.getVideoSDPath() == null) {
            return;
        }

        try {
            if (blendShaderFactory == null) {
                blendShaderFactory = new ShaderCache();
                blendShaderFactory.prepare();
            }

            if (mainVideoTextureId == -1) {
                mainVideoTextureId = GlUtil.createExternalTexture();
            }

            videoOpacity = videoEffect.opacity;
            blendShader = blendShaderFactory.getShader(videoEffect.blendMode);
            secondVideoPlayer = new SeekingVideoDecoder(
                    videoEffect.getVideoSDPath(),
                    mainVideoTextureId
            );
            videoWidth = secondVideoPlayer.getWidth();
            videoHeight = secondVideoPlayer.getHeight();
            updateVideoCrop();

            seekUs = seekUs == -1 ? secondVideoPlayer.getDuration() / 2 : seekUs;
            secondVideoPlayer.seekAccurate(seekUs);

            cropVideo = videoEffect.crop;
            videoFrameReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes the decode loops of active players; prism players in seek mode are already null and
     * the second player is never woken, so their frames stay fixed.
     */
    protected void advanceVideos() {
        if (videoFrameReady && mainVideoPlayer != null) {
            mainVideoPlayer.wakeLoop();
        }

        if (prismEnabled && bgVideoPlayer != null) {
            bgVideoPlayer.wakeLoop();
        }

        if (prismEnabled && fgVideoPlayer != null) {
            fgVideoPlayer.wakeLoop();
        }
    }

    protected void rewindVideos() {
        // Uses the same guards as advanceVideos.
        if (videoFrameReady && mainVideoPlayer != null) {
            // Restarts from the beginning of each active player.
            mainVideoPlayer.seekAndDecode(0L);
        }

        if (prismEnabled && bgVideoPlayer != null) {
            bgVideoPlayer.seekAndDecode(0L);
        }

        if (prismEnabled && fgVideoPlayer != null) {
            fgVideoPlayer.seekAndDecode(0L);
        }
    }

    //==================== Blend Images =======================//

    public void setBlendImages(List<BlendImage> blendImages) {
        setBlendImagesAsync(blendImages, false);
    }

    public void setBlendImagesAsync(List<BlendImage> blendImages, boolean async) {
        post(() -> applyBlendImages(blendImages, async));
    }

    /**
     * Current images are released first, so null or an empty list clears them. With async set and
     * a context wrapper present, loading is posted to it; otherwise images load on this thread.
     */
    private void applyBlendImages(List blendImages1, boolean async) {
        releaseBlendImages();

        if (blendImages1 == null || blendImages1.size() <= 0) {
            return;
        }

        if (async && eglContext != null) {
            eglContext.post(() -> applyBlendImagesLocal(blendImages1));
            return;
        }

        loadBlendImages(blendImages1);
    }

    private void applyBlendImagesLocal(List blendImages2) {
        loadBlendImages(blendImages2);
    }

    /**
     * Nothing loads after destroy or without a viewport. Each image is loaded at the viewport size
     * under the factory lock, then published under the this lock that renderFrame also holds, so a
     * frame never sees a partly loaded list.
     */
    private void loadBlendImages(List<BlendImage> blendImages) {
        if (released || drawViewport == null) {
            return;
        }

        ShaderCache factory = blendShaderFactory;
        if (factory == null) {
            factory = new ShaderCache();
            factory.prepare();
            blendShaderFactory = factory;
        }

        synchronized (factory) {
            // destroy nulls the field while holding this same monitor, so a changed field here
            // means teardown ran first.
            if (blendShaderFactory != factory) {
                return;
            }
            for (BlendImage blendImage : blendImages) {
                blendImage.textureId = TextureCache.getInstance().loadTextureChecked(
                        blendImage.getImagePath(),
                        drawViewport.width,
                        drawViewport.height,
                        false
                );
            }
        }
        synchronized (this) {
            this.blendImages = blendImages;
            updateOverlayCoords();
        }
    }

    /**
     * The field is nulled before textures are deleted; recycleBlendImages clears the list object
     * itself, so the list passed to setBlendImages ends up empty.
     */
    protected void releaseBlendImages() {
        List<BlendImage> oldImages = blendImages;
        this.blendImages = null;
        recycleBlendImages(oldImages);
    }

    protected void recycleBlendImages(List<BlendImage> oldImages) {
        if (oldImages == null) {
            return;
        }
        for (BlendImage blendImage : oldImages) {
            if (blendImage.textureId != -1) {
                GlUtil.deleteTexture(blendImage.textureId);
            }
        }
        oldImages.clear();
    }

    /**
     * Only the first image's file size is used, so every cropped image shares these coordinates. A
     * failure is printed and the previous coordinates stay.
     */
    private void updateOverlayCoords() {
        if (blendImages == null || blendImages.size() <= 0 || drawViewport == null) {
            return;
        }
        try {
            BitmapUtil.ImageSize imageSize = BitmapUtil.getImageSize(blendImages.get(0).getImagePath());
            overlayCoords = GlUtil.createAspectCropBuffer(
                    drawViewport.width,
                    drawViewport.height,
                    imageSize.width,
                    imageSize.height
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request id and ready flag are reset first, so renderFrame and advanceVideos stop using
     * the video before its texture and players are freed.
     */
    protected void releaseVideoPlayers() {
        pendingRequestId = -1;
        videoFrameReady = false;
        if (mainVideoTextureId != -1) {
            GlUtil.deleteTexture(mainVideoTextureId);
            mainVideoTextureId = -1;
        }
        if (mainVideoPlayer != null) {
            mainVideoPlayer.release();
            mainVideoPlayer = null;
        }
        if (secondVideoPlayer != null) {
            secondVideoPlayer.release();
            secondVideoPlayer = null;
        }
    }
}
