/*
 * Binds an Android Surface to an EGL window surface created through an EglCore, and forwards
 * make-current, buffer swaps and presentation times for it to that core. The EGL handle starts as
 * EGL_NO_SURFACE, and createSurface refuses to create a second one; destroySurface returns it to
 * that state, so createSurface can run again. release destroys the EGL surface and releases the
 * Surface only when the constructor was told to.
 */
package com.prilaren.indie.media.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

public class EglSurface {

  protected EglCore core;
  private EGLSurface eglSurface;
  private Surface surface;

  private boolean releaseSurface;

  private int cachedWidth = -1;
  private int cachedHeight = -1;

  public EglSurface(EglCore core, Surface surface, boolean releaseSurface) throws Exception{
    eglSurface = EGL14.EGL_NO_SURFACE;
    this.core = core;
    createSurface(surface);
    this.surface = surface;
    this.releaseSurface = releaseSurface;
  }

  public void createSurface(Object surface) throws Exception{
    // Prevents a live EGL surface from being replaced before destroySurface.
    if(eglSurface != EGL14.EGL_NO_SURFACE){
      throw new IllegalStateException("surface already created");
    }
    eglSurface = core.createWindowSurface(surface);
  }

  public Surface getSurface(){
    return surface;
  }

  public void destroySurface(){
    core.releaseSurface(eglSurface);
    eglSurface = EGL14.EGL_NO_SURFACE;
    cachedWidth = cachedHeight = -1;
  }

  public void makeCurrent() {
    core.makeCurrent(eglSurface);
  }

  public boolean swapBuffers() {
    boolean result = core.swapBuffers(eglSurface);
    if (!result) {
      Log.d("GLSurface", "WARNING: swapBuffers() failed" );
    }
    return result;
  }

  public void setPresentationTime(long nSecs) {
    core.setPresentationTime(eglSurface, nSecs);
  }

  public void release() {
    destroySurface();
    if(surface!=null){
      if(releaseSurface){
        surface.release();
      }
      surface = null;
    }
  }
}
