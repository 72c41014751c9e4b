/*
 * Runs all EGL work on one HandlerThread: public methods store their arguments and post a message
 * code, and handleMessage dispatches it to context creation, surface recreation, drawing, surface
 * release or shutdown. The RenderListener does the actual drawing in onDraw and hears each
 * lifecycle change. The expected order is setSurface, then updateSurface on each size change,
 * requestRender per frame, requestReleaseEglSurface when the window goes away and requestShutdown
 * last. After shutdown the handler is null and every request returns without effect. surface,
 * width and height are written by the caller and read later on the GL thread.
 */
package com.prilaren.indie.media.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.prilaren.indie.media.gl.EglContext;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.util.ThreadUtil;

import java.util.concurrent.CountDownLatch;

/**
 * <p> 描述：负责GLSurface创建和绘制 </p>
 */
public class GlThread implements Handler.Callback {

    private final static String TAG = EglContext.class.getSimpleName();

    /**
     * Started in the constructor and quit by shutdown.
     */
    private HandlerThread thread = new HandlerThread("GLHandlerThread");
    /**
     * Nulled by shutdown on the GL thread; each caller copies it to a local first so it cannot
     * turn null between the check and the send.
     */
    private volatile Handler handler;
    private EglCore eglCore;
    private EglSurface eglSurface;
    private GlThread.RenderListener listener;
    /**
     * Starts true, becomes false only after createContext has both a core and a surface, and true
     * again at shutdown.
     */
    private volatile boolean released = true;
    /**
     * Last non-null texture passed to drawFrame, reused when a redraw is asked for with null.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Set only by updateSurface and used for glViewport; 0 until then.
     */
    private int width;
    private int height;

    public GlThread() {
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    public void setListener(GlThread.RenderListener listener) {
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(CREATE_CONTEXT));
    }

    public void updateSurface(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SURFACE_UPDATE));
    }

    public void requestReleaseEglSurface() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // Waits, at most a second, until the GL thread has let go of the surface.
        ThreadUtil.sendAndAwait(handler, RELEASE_SURFACE, 1000);
    }

    public void requestShutdown() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(SHUTDOWN));
    }

    public EglCore getEglCore() {
        return eglCore;
    }

    public boolean isReleased() {
        return released;
    }

    public void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(runnable);
    }

    public void requestRender(SurfaceTexture surfaceTexture) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // A null texture asks for a redraw of the cached one.
        handler.sendMessage(handler.obtainMessage(DRAW_FRAME, surfaceTexture));
    }

    public void clearMessages() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // Null removes every pending message and posted runnable, including queued frames.
        handler.removeCallbacksAndMessages(null);
    }

    private static final int CREATE_CONTEXT = 0;
    private static final int RELEASE_SURFACE = 1;
    private static final int SHUTDOWN = 2;
    private static final int SURFACE_UPDATE = 3;
    private static final int DRAW_FRAME = 4;

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage run as well.
        switch (msg.what) {
            case CREATE_CONTEXT:
                createContext();
                break;
            case RELEASE_SURFACE:
                releaseEglSurface(true);
                ((CountDownLatch) msg.obj).countDown();
                break;
            case SHUTDOWN:
                shutdown();
                break;
            case SURFACE_UPDATE:
                recreateEglSurface();
                break;
            case DRAW_FRAME:
                drawFrame((SurfaceTexture) msg.obj);
                break;
        }
        return false;
    }

    /**
     * Does nothing without a surface. The EglCore is created once with the recordable flag and the
     * window surface only if missing, so a repeat call reuses both and still notifies the
     * listener.
     */
    private void createContext() {
        if (surface == null) {
            Log.e(TAG, "doCreateContext: surface is null");
            return;
        }

        if (eglCore == null) {
            try {
                eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            } catch (Exception e) {
                Log.e(TAG, "doCreateContext: create EGLSurface failed");
                e.printStackTrace();
                return;
            }
        }

        if (eglSurface == null) {
            try {
                eglSurface = new EglSurface(eglCore, surface, false);
                eglSurface.makeCurrent();
            } catch (Exception e) {
                Log.e(TAG, "doCreateContext: create EGLSurface failed");
                e.printStackTrace();
                return;
            }
        }

        // Stays true if either step failed.
        released = false;

        if (listener != null) {
            listener.onContextCreated();
        }

    }

    private void releaseEglSurface(boolean notify) {
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }

        // Surface recreation passes false, so the listener hears of a destroyed surface only on a
        // real release.
        if (notify && listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    private void recreateEglSurface() {
        // 复用EglSurface
        if (eglSurface != null && eglSurface.getSurface() == surface) {
            // Nothing is released; the surface is just redrawn twice before onSurfaceCreated is
            // reported.
            drawFrame(null);
            drawFrame(null);
            if (listener != null) {
                listener.onSurfaceCreated();
            }
            return;
        }

        // Without notify, so a size or surface change produces no onSurfaceDestroyed.
        releaseEglSurface(false);

        try {
            // Not made current here; drawFrame does that before drawing.
            eglSurface = new EglSurface(eglCore, surface, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "doRecreateGLSurface: create EGLSurface failed");
            // Leaves eglSurface null so later draws return early.
            releaseEglSurface(false);
            return;
        }
        drawFrame(null);
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    private void drawFrame(SurfaceTexture surfaceTexture) {
        // Returns with no surface, or when no texture was ever given and none is passed now.
        if (eglSurface == null || this.surfaceTexture == null && surfaceTexture == null) {
            return;
        }

        if (this.surfaceTexture == null) {
            this.surfaceTexture = surfaceTexture;
        }

        if (surfaceTexture == null) {
            surfaceTexture = this.surfaceTexture;
        }

        //将EglSurface置成当前上下文
        try {
            eglSurface.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Without a listener the surface is made current but nothing is drawn or swapped.
        if (listener == null) {
            return;
        }

        GLES20.glViewport(0, 0, width, height);
        //渲染
        listener.onDraw(surfaceTexture);
        //交换双缓冲显示结果,没有这一步是渲染不到屏幕的
        eglSurface.swapBuffers();
        listener.onFrameDrawn();
    }

    private void shutdown() {
        // Set first so isReleased already reports true while teardown runs.
        released = true;

        // The window surface goes before the core it was created from.
        releaseEglSurface(false);

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (thread != null) {
            // quit drops any messages still queued.
            thread.quit();
            thread = null;
        }

        handler = null;

        if (listener != null) {
            // The listener hears last, after all EGL objects are gone.
            listener.onContextShutdown();
        }
    }

    public interface RenderListener {

        void onContextCreated();

        void onSurfaceCreated();

        void onDraw(SurfaceTexture surfaceTexture);

        void onFrameDrawn();

        void onSurfaceDestroyed();

        void onContextShutdown();
    }
}
