/*
 * Manages one offscreen GLES 2.0 framebuffer with a color texture and an optional 16-bit depth
 * renderbuffer, allocated on demand. resize and resizeWithDepth free and reallocate when the size
 * changes and otherwise just rebind; either way the framebuffer is left bound, and the binding
 * that was active before is remembered so unbind can restore it. getTexture exposes the color
 * texture for sampling after rendering. The remaining methods are alternate names that delegate to
 * these. Every call needs a GL context current on the calling thread.
 */
package com.prilaren.indie.media.gl;

import android.opengl.GLES20;

public class FrameBuffer {
    private int width = 0;
    private int height = 0;
    /**
     * Null means nothing is allocated. Slot 3 holds the framebuffer that was bound before the last
     * allocate or bind.
     */
    private int[] ids;

    public int resize(int width, int height){
        return resizeWithDepth(width, height,false);
    }

    public int resizeWithDepth(int width, int height, boolean useDepth){
        // A size change releases the old objects, so ids is null and the branch below allocates.
        // Example: 1280x720 twice just rebinds; a later 640x360 frees and allocates again.
        // useDepth matters only at allocation, so changing it at the same size keeps the existing
        // buffers.
        if(this.width!=width||this.height!=height){
            release();
            this.width = width;
            this.height = height;
        }
        if(ids==null){
            //failure if !=0
            return allocate(useDepth,width,height,
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_RGBA,
                    GLES20.GL_LINEAR,
                    GLES20.GL_LINEAR,
                    GLES20.GL_CLAMP_TO_EDGE,
                    GLES20.GL_CLAMP_TO_EDGE);
        }else{
            return bind();
        }
    }

    //[framebuffer,texture,renderBuffer,defaultFrameBuffer]
    public int allocate(boolean useDepth, int width, int height,
                          int target,int format, int minFilter,int magFilter,int wrapS,int wrapT) {
        // A new int array starts zeroed, so ids[2] stays 0 without depth, which release checks
        // before deleting a renderbuffer.
        ids = new int[4];
        GLES20.glGenFramebuffers(1,ids,0);

        GLES20.glGenTextures(1,ids,1);
        GLES20.glBindTexture(target, ids[1]);
        // Null pixels allocate storage without filling it; format serves as both internal and
        // external format, which GLES 2.0 requires to match.
        GLES20.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrapT);
        // The current binding is captured before ours is bound so unbind can restore it.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,ids,3);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, ids[1], 0);

        if(useDepth){
            GLES20.glGenRenderbuffers(1,ids,2);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[2]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,width,height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, ids[2]);
        }
        // 0 (GL_NO_ERROR) means success; the flag can also hold an error left by earlier GL calls.
        return GLES20.glGetError();
    }

    public int bind(){
        // -1 means nothing is allocated.
        if(ids==null){
            return -1;
        }
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,ids,3);
        if(ids!=null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
            return GLES20.glGetError();
        }
        return -1;
    }

    public void unbind(){
        if(ids!=null){
            // Restores whatever was bound at the last allocate or bind, which may be the default
            // framebuffer 0.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,ids[3]);
        }
    }

    public int getTexture(){
        return ids!=null? ids[1] : -1;
    }

    public void release() {
        // Exceptions from the deletes are ignored and ids is still cleared. width and height are
        // kept, but since ids is null, the next resize allocates again even at the same size.
        if(ids!=null){
            try {
                GLES20.glDeleteFramebuffers(1, ids, 0);
                GLES20.glDeleteTextures(1,ids,1);
                if(ids[2]>0){
                    GLES20.glDeleteRenderbuffers(1,ids,2);
                }
            }catch (Exception e){
            }
            ids = null;
        }
    }

    /**
     * Allocates or resizes to width x height and leaves the buffer bound; same as resize.
     */
    public int bind(int width, int height){
        return resize(width, height);
    }

    public int getTextureId(){
        return getTexture();
    }

    // Other names callers use for the same steps.

    public int setSize(int width, int height){
        return resize(width, height);
    }

    public int bindFrameBuffer(int width, int height){
        return resize(width, height);
    }

    public void unBindFrameBuffer(){
        unbind();
    }

    public int getAttachedTexture(){
        return getTexture();
    }

    public void destroyFrameBuffer(){
        release();
    }

    public void destroy(){
        release();
    }
}
