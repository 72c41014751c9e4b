/*
 * Runs OpenGL ES drawing for this view on its own thread with its own Looper, and turns
 * SurfaceHolder callbacks and public calls into messages handled there. The constructor starts
 * that thread, which then publishes a RenderHandler. Until it does, every call that needs the
 * handler does nothing. The handler owns the EGL context and the window surface: INIT_GL creates
 * them, RECREATE_EGL_SURFACE rebuilds or resizes the surface, DRAW_FRAME renders,
 * RELEASE_EGL_SURFACE drops only the surface, and DEINIT_GL tears everything down and stops the
 * thread. The Renderer receives each stage as a callback on the render thread.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.CameraBridgeViewBase;

public class VideoSurfaceView extends CameraBridgeViewBase implements SurfaceHolder.Callback,
        Runnable {
    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    /**
     * Set from the caller's thread and read on the render thread at each stage. When it is null,
     * EGL objects are still created and released, but drawFrame draws nothing.
     */
    private Renderer renderer;

    /**
     * Written by the render thread when its Looper starts and cleared when the Looper quits. Each
     * caller copies it to a local before the null check, so it cannot turn null between the check
     * and the use.
     */
    private volatile RenderHandler renderHandler;

    /**
     * All callbacks run on the render thread. onSurfaceCreated follows INIT_GL. onSurfaceChanged
     * gets the view's width and height after a surface change. onDrawFrame and onFrameEnd wrap
     * each buffer swap. onSurfaceReleased follows dropping the window surface.
     */
    public interface Renderer {
        void onSurfaceCreated(EglCore glCore);

        void onSurfaceChanged(int width, int height);

        void onDrawFrame(SurfaceTexture surfaceTexture);

        void onSurfaceReleased();

        void onFrameEnd();
    }

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRenderThread();
    }

    /**
     * Registers for surface callbacks before starting the thread. The handler is created
     * asynchronously, so a surface callback that arrives before it exists sends no message.
     */
    protected void startRenderThread() {
        getHolder().addCallback(this);
        new Thread(this).start();
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Opens no camera and always reports success; frames reach this view through setSurfaceTexture
     * instead.
     */
    @Override
    protected boolean connectCamera(int width, int height) {
        return true;
    }

    @Override
    protected void disconnectCamera() {

    }

    /**
     * Sends INIT_GL before the base class handles the callback; the message is processed later on
     * the render thread, not during this call.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.INIT_GL));
        }
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.RECREATE_EGL_SURFACE));
        }
        super.surfaceChanged(holder, format, width, height);
    }

    /**
     * The base class runs first. Then this call blocks until the render thread has released the
     * EGL surface: the RELEASE_EGL_SURFACE case counts down a CountDownLatch taken from the
     * message, and 1000 is passed to ThreadUtil.sendAndAwait as the wait limit. Releasing before
     * returning matters because the Surface must not be used once surfaceDestroyed returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        RenderHandler handler = renderHandler;
        if (handler != null) {
            ThreadUtil.sendAndAwait(handler, RenderHandler.RELEASE_EGL_SURFACE, 1000);
        }
    }

    /**
     * Both getters read fields owned by the render thread. They return null when the thread is not
     * running or GL setup has not succeeded.
     */
    public EglCore getGLCore() {
        RenderHandler handler = renderHandler;
        return handler != null ? handler.glCore : null;
    }

    public EglSurface getPreviewGLSurface() {
        RenderHandler handler = renderHandler;
        return handler != null ? handler.eglSurface : null;
    }

    /**
     * Queues one render of the given texture; a null texture redraws the one that drawFrame has
     * stored.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        //draw
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.DRAW_FRAME,
                    surfaceTexture));
        }
    }

    /**
     * Teardown is asynchronous. DEINIT_GL releases the surface and the context and quits the
     * Looper; run then clears renderHandler, and every later call here is ignored.
     */
    public void releaseRenderer() {
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RenderHandler.DEINIT_GL));
        }
    }

    /**
     * The runnable runs on the render thread in order with the queued GL messages, so it can use
     * the EGL context made current there.
     */
    public void queueEvent(Runnable runnable) {
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Looper.prepare must come before the Handler is built so the handler binds to this thread's
     * queue; Looper.loop blocks until destroyGl quits it.
     */
    @Override
    public void run() {
        Looper.prepare();
        renderHandler = new RenderHandler(this);
        Looper.loop();
        renderHandler = null;
    }

    /**
     * Static, with a weak reference to the view, so the message queue does not keep a discarded
     * view alive. Each step re-reads the reference and stops if the view is gone.
     */
    private static class RenderHandler extends Handler {
        private static final int INIT_GL = 0;
        private static final int RELEASE_EGL_SURFACE = 1;
        private static final int DEINIT_GL = 2;
        private static final int RECREATE_EGL_SURFACE = 3;
        private static final int DRAW_FRAME = 4;

        private WeakReference<VideoSurfaceView> viewRef;

        private EglCore glCore;
        private EglSurface eglSurface;
        /**
         * The first non-null texture passed to drawFrame, kept so that later draw requests with
         * null can reuse it.
         */
        private SurfaceTexture surfaceTexture;

        public RenderHandler(VideoSurfaceView surfaceView) {
            viewRef = new WeakReference<>(surfaceView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_GL:
                    initGl();
                    break;
                case RELEASE_EGL_SURFACE:
                    // This case requires a CountDownLatch in msg.obj. It is counted down after the
                    // release, so the waiting UI thread resumes only once the surface is gone.
                    releaseEglSurface();
                    ((CountDownLatch) msg.obj).countDown();
                    break;
                case DEINIT_GL:
                    destroyGl();
                    break;
                case RECREATE_EGL_SURFACE:
                    recreateEglSurface();
                    break;
                case DRAW_FRAME:
                    drawFrame((SurfaceTexture) msg.obj);
                    break;
                default:
                    break;

            }
        }

        /**
         * Creates the EGL context once with the recordable flag, then a window surface for the
         * view's current Surface, and makes it current. Existing objects are reused on a repeat
         * call. A failure creating either returns before onSurfaceCreated, while a makeCurrent
         * failure is only printed and the callback still runs.
         */
        private void initGl() {
            VideoSurfaceView surfaceView = viewRef.get();
            if (surfaceView == null) {
                ToastUtil.showShort("create gl context fail because surfaceView weak ref is null");
                return;
            }

            if (glCore == null) {
                try {
                    glCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                } catch (Exception e) {
                    Log.e(TAG, "create EGLSurface failed");
                    e.printStackTrace();
                    return;
                }
            }

            if (eglSurface == null) {
                try {
                    eglSurface = new EglSurface(glCore, surfaceView.getHolder().getSurface(), false);
                } catch (Exception e) {
                    Log.e(TAG, "create EGLSurface failed");
                    e.printStackTrace();
                    return;
                }
                try {
                    eglSurface.makeCurrent();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            if (surfaceView.renderer != null) {
                surfaceView.renderer.onSurfaceCreated(glCore);
            }
        }

        /**
         * Drops only the window surface and keeps the context, so a later message can bind a new
         * Surface to it. onSurfaceReleased fires even when no surface existed.
         */
        private void releaseEglSurface() {
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            VideoSurfaceView surfaceView = viewRef.get();
            if (surfaceView != null && surfaceView.renderer != null) {
                surfaceView.renderer.onSurfaceReleased();
            }
        }

        private void recreateEglSurface() {
            VideoSurfaceView surfaceView = viewRef.get();
            if (surfaceView == null) {
                Log.e(TAG, "create gl context fail because surfaceView weak ref is null");
                return;
            }

            //如果surface未变
            if ((eglSurface != null && eglSurface.getSurface() == surfaceView.getHolder().getSurface())) {
                // Same Surface object as before, so only the size changed: the renderer is told
                // the new view size and two frames are drawn with the stored texture.
                if (surfaceView.renderer != null) {
                    surfaceView.renderer.onSurfaceChanged(surfaceView.getWidth(),
                            surfaceView.getHeight());
                }

                drawFrame(null);

                drawFrame(null);
                return;
            }

            // A different Surface: the old EGL surface is released and a new one is built on the
            // existing context. If building fails, releaseEglSurface notifies the renderer and
            // nothing is drawn.
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }

            //创建EGLSurface
            try {
                eglSurface = new EglSurface(glCore, surfaceView.getHolder().getSurface(), false);
            } catch (Exception e) {
                Log.e(TAG, "create EGLSurface failed");
                releaseEglSurface();
                return;
            }

            // The new surface is not made current here; drawFrame does that before rendering.
            if (surfaceView.renderer != null) {
                surfaceView.renderer.onSurfaceChanged(surfaceView.getWidth(),
                        surfaceView.getHeight());
            }

            // 重新画一遍
            drawFrame(null);
        }

        /**
         * Draws only when a window surface exists and some texture is known. The first non-null
         * texture is stored and never replaced. For example, after a call with texture A, a null
         * call draws A, and a later call with B draws B while A stays stored.
         */
        private void drawFrame(SurfaceTexture surfaceTexture) {
            if (eglSurface == null) {
                return;
            }

            if (this.surfaceTexture != null || surfaceTexture != null) {
                VideoSurfaceView surfaceView = viewRef.get();
                if (surfaceView == null) {
                    return;
                }

                if (surfaceView.renderer != null) {
                    if (this.surfaceTexture == null) {
                        this.surfaceTexture = surfaceTexture;
                    }
                    if (surfaceTexture == null) {
                        surfaceTexture = this.surfaceTexture;
                    }

                    try {
                        eglSurface.makeCurrent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // The viewport is reset to the view's current size on every frame, so a resize
                    // needs no separate viewport call.
                    GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());

                    surfaceView.renderer.onDrawFrame(surfaceTexture);

                    // onFrameEnd runs after the swap, so the frame has already been submitted when
                    // the renderer hears of it.
                    eglSurface.swapBuffers();

                    surfaceView.renderer.onFrameEnd();
                }
            }
        }

        /**
         * Order matters. The window surface is released while the context still exists, then the
         * context is released, and last the Looper quits so run returns and clears renderHandler.
         * The quit discards any messages still queued behind DEINIT_GL.
         */
        private void destroyGl() {
            releaseEglSurface();

            if (glCore != null) {
                glCore.release();
                glCore = null;
            }
            Looper myLooper = Looper.myLooper();
            myLooper.quit();
        }
    }
}
