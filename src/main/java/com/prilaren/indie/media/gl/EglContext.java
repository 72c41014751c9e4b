/*
 * Owns a dedicated HandlerThread on which an EGL context, shared with the given context, is
 * created and made current against a window surface backed by a dummy SurfaceTexture. Work runs on
 * that thread through post, so tasks there run with this context current. The constructor returns
 * at once; setup happens as the first posted task and reports success or failure through
 * onCreated. release drops pending tasks, schedules the EGL teardown and quits the thread.
 */
package com.prilaren.indie.media.gl;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.prilaren.indie.util.Callback2;

/**
 * 1:you can make a eglSurface current
 * 2:post async task in HandlerThread
 */
public class EglContext {

  private EglSurface eglWindow;
  private EglCore core;

  private volatile Handler handler;
  private HandlerThread thread;

  public EglContext(android.opengl.EGLContext sharedContext){
    this(sharedContext,null);
  }

  /**
   * onCreated runs on the GL thread. Tasks posted after construction queue behind init, so they
   * run once the context is current.
   */
  public EglContext(android.opengl.EGLContext sharedContext, Callback2<Boolean> onCreated){
    startThread();
    post(()-> {
      init(sharedContext, onCreated);
    });
  }

  private void init(android.opengl.EGLContext sharedContext, Callback2<Boolean> onCreated){
    try{
      setupEgl(sharedContext);
    }catch (Exception e){
      e.printStackTrace();
      // A failed setup frees whatever was created, then release makes later posts do nothing
      // before false is reported.
      releaseResources();
      release();
      if(onCreated!=null){
        onCreated.result(false);
      }
      return;
    }
    if(onCreated!=null){
      onCreated.result(true);
    }
  }

  private void startThread(){
    thread = new HandlerThread("GLHelperThread");
    thread.start();
    // The callback returns true, so plain messages are consumed; posted Runnables run through
    // their own callback and never reach it.
    handler = new Handler(thread.getLooper(),message -> handleMessage(message));
  }

  private static boolean handleMessage(Message message) {
    return true;
  }

  private void setupEgl(android.opengl.EGLContext sharedContext) throws Exception{
    releaseResources();
    core = new EglCore(sharedContext,EglCore.FLAG_RECORDABLE);
    // Exists only to give EGL a window surface to make the context current with.
    SurfaceTexture dummySurface = new SurfaceTexture(0);
    Surface dummySurface2 = new Surface(dummySurface);
    // releaseSurface is false, so EglSurface.release does not release this Surface.
    eglWindow = new EglSurface(core,dummySurface2,false);
    eglWindow.makeCurrent();
  }

  /**
   * Does nothing after release().
   */
  public void post(Runnable runnable){
    Handler handler = this.handler;
    if(handler==null){
      return;
    }
    handler.post(runnable);
  }

  /**
   * Removes queued tasks but keeps the thread; a task already running finishes.
   */
  public void clear(){
    Handler handler = this.handler;
    if(handler==null){
      return;
    }
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Runs on the GL thread when scheduled by release; nulling the fields makes a second call do
   * nothing.
   */
  private void releaseResources(){
    if(core!=null){
      core.release();
      core = null;
    }
    if(eglWindow!=null){
      eglWindow.release();
      eglWindow = null;
    }
  }

  /**
   * Drops work not yet started; the EGL objects are released on the GL thread, after the task
   * running now.
   */
  public void release(){
    Handler handler = this.handler;
    if(handler!=null){
      handler.removeCallbacksAndMessages(null);
      handler.post(this::releaseResources);
    }
    if(thread!=null){
      // quitSafely still runs messages already due, so the queued releaseResources executes before
      // the looper stops.
      thread.quitSafely();
      thread = null;
    }
    this.handler = null;
  }
}
