/*
 * Builds a layered prism effect on the GL thread. For each shape, the source image may be blurred
 * at half size, blended with a background, and run through the shape's own shader, and the outcome
 * is then blended onto the running result. setSize must run before setShapes, because shape
 * filters take the width and height current at that moment. Intermediate textures live in a
 * four-slot framebuffer pool reused round-robin, while each blurring shape gets its own
 * framebuffer.
 */
package com.prilaren.indie.media.shader.prism;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BlendFilter;
import com.prilaren.indie.media.shader.BlurFilter;

import java.util.List;

public class PrismPipeline {
    
    private int width;
    private int height;
    
    private List<PrismShape> shapes;
    private BlurFilter blurPass;
    private BlendFilter blendFilter; // 用于shape图形混合
    private BlendFilter bgFilter; // 用于背景混合
    private BlendFilter finalFilter;
    
    /**
     * One framebuffer per shape with blur set, allocated in setShapes.
     */
    private FrameBuffer[] blurFbos;
    /**
     * Full-size scratch framebuffers indexed by a counter modulo four, so slots written earlier in
     * a frame are reused later.
     */
    private FrameBuffer[] fboPool;
    
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Old pool targets are destroyed before new ones replace them; shape filters already built
        // keep their earlier size.
        if (fboPool != null) {
            for (FrameBuffer fbo : fboPool) {
                fbo.destroyFrameBuffer();
            }
        }
        fboPool = new FrameBuffer[4];
        for (int i = 0; i < fboPool.length; i++) {
            fboPool[i] = new FrameBuffer();
        }
    }
    
    public void setShapes(List<PrismShape> shapes) {
        // A null list is ignored, leaving the previous shapes, filters and blur framebuffers in
        // place.
        if (shapes == null) return;
        if (this.shapes != null) {
            for (PrismShape shape : this.shapes) {
                if (shape.shapeFilter == null) continue;
                shape.shapeFilter.release();
                shape.shapeFilter = null;
            }
        }
        if (blurFbos != null) {
            for (FrameBuffer fbo : blurFbos) {
                fbo.destroyFrameBuffer();
            }
            blurFbos = null;
        }
        this.shapes = shapes;
        int count = 0;
        for (PrismShape shape : shapes) {
            if (shape.shaderName != null) {
                // Shapes without a shader name get no filter and skip that pass in process.
                shape.shapeFilter = new PrismShapeFilter(shape.shaderName);
                shape.shapeFilter.setSize(width, height);
            }
            shape.texMatrix = new float[16];
            Matrix.setIdentityM(shape.texMatrix, 0);
            // Scales x and y by blurScale: the default 1 keeps the identity, while 0.5 maps
            // texture coordinates 0..1 to 0..0.5.
            Matrix.scaleM(shape.texMatrix, 0, shape.blurScale, shape.blurScale, 1);
            if (shape.blur) {
                count++;
            }
        }
        if (count > 0) {
            blurFbos = new FrameBuffer[count];
            for (int i = 0; i < count; i++) {
                blurFbos[i] = new FrameBuffer();
            }
        }
    }
    
    public void setBlurPass(BlurFilter blurPass) {
        this.blurPass = blurPass;
    }
    
    public void setBgFilter(BlendFilter bgFilter) {
        this.bgFilter = bgFilter;
    }
    
    public void setFinalFilter(BlendFilter finalFilter) {
        this.finalFilter = finalFilter;
    }
    
    public void setBlendFilter(BlendFilter blendFilter) {
        this.blendFilter = blendFilter;
    }
    
    public int process(int imageTexture, int bgTexture, int overTexture, float opacity) {
        // Without shapes the input texture comes back untouched and no framebuffer is bound.
        if (shapes == null) return imageTexture;
        
        int ret = imageTexture;
        int drawTexture;
        int fcount = 0;
        int bcount = 0;
        for (PrismShape shape : shapes) {
            // Each shape starts from the original image, not from the previous shape's output.
            int shapeTexture = imageTexture;
            int overlayTexture;
            if (shape.blur){
                drawTexture = shapeTexture;
                // Blur renders at half size, e.g. 1080x1920 becomes 540x960.
                int w = shape.blur ? (int) (width * 0.5f) : width;
                int h = shape.blur ? (int) (height * 0.5f) : height;
                // bcount rises once per blurring shape, so the nth blurring shape uses
                // blurFbos[n], matching the count made in setShapes.
                FrameBuffer blurFbo = blurFbos[(bcount++) % blurFbos.length];
                blurFbo.bindFrameBuffer(w, h);
                GLES20.glViewport(0, 0, w, h);
                blurPass.drawBlur(drawTexture, w, h, GlUtil.TEXTURE_BUFFER, shape.texMatrix, shape.blurStrength);
                blurFbo.unBindFrameBuffer();
                overlayTexture = blurFbo.getAttachedTexture();
            } else {
                overlayTexture = shapeTexture;
            }
            
            // The background pass runs only when a positive background texture id is given.
            if (shape.bgBlend && bgTexture > 0) {
                drawTexture = overlayTexture;
                // fcount keeps rising across shapes; e.g. the sixth pool use in a frame, fcount 5,
                // lands in slot 5 % 4 = 1.
                FrameBuffer alphaFbo = fboPool[(fcount++) % fboPool.length];
                alphaFbo.bindFrameBuffer(width, height);
                GLES20.glViewport(0, 0, width, height);
                bgFilter.draw(drawTexture, bgTexture, opacity);
                alphaFbo.unBindFrameBuffer();
                overlayTexture = alphaFbo.getAttachedTexture();
            }
            
            if (shape.shapeFilter != null) {
                drawTexture = overlayTexture;
                FrameBuffer fbo = fboPool[(fcount++) % fboPool.length];
                fbo.bindFrameBuffer(width, height);
                GLES20.glViewport(0, 0, width, height);
                shape.shapeFilter.draw(drawTexture);
                fbo.unBindFrameBuffer();
                overlayTexture = fbo.getAttachedTexture();
            }
            
            // While ret still equals imageTexture, the overlay replaces it directly; once a pass
            // has produced another texture, later overlays are blended over ret at full opacity.
            if (ret != imageTexture) {
                FrameBuffer fbo = fboPool[(fcount++) % fboPool.length];
                fbo.bindFrameBuffer(width, height);
                GLES20.glViewport(0, 0, width, height);
                blendFilter.draw(ret, overlayTexture, 1f);
                fbo.unBindFrameBuffer();
                ret = fbo.getAttachedTexture();
            } else {
                ret = overlayTexture;
            }
        }

        // A positive overTexture is blended over the shape result with the caller's opacity.
        if (overTexture > 0) {
            FrameBuffer fbo = fboPool[(fcount++) % fboPool.length];
            fbo.bindFrameBuffer(width, height);
            GLES20.glViewport(0, 0, width, height);
            finalFilter.draw(ret, overTexture, opacity);
            fbo.unBindFrameBuffer();
            ret = fbo.getAttachedTexture();
        }
        
        return ret;
    }
    
    /**
     * Afterwards process returns its input unchanged until setShapes runs again, and setSize is
     * needed again before any pool pass.
     */
    public void release() {
        if (blurFbos != null) {
            for (FrameBuffer fbo : blurFbos) {
                fbo.destroyFrameBuffer();
            }
            blurFbos = null;
        }
        if (fboPool != null) {
            for (FrameBuffer fbo : fboPool) {
                fbo.destroyFrameBuffer();
            }
            fboPool = null;
        }
        if (shapes != null) {
            for (PrismShape shape : shapes) {
                if (shape.shapeFilter == null) continue;
                shape.shapeFilter.release();
            }
            shapes = null;
        }
    }
}
