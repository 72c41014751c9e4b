/*
 * Shows an animated sticker as a sequence of frame images drawn inside the view. Frames are looked
 * up by path key in StickerImageLoader as CachedBitmaps. drawCurrentFrame copies the current frame
 * into a private frameBitmap under lock, asks the loader to prefetch the adjacent frame, and
 * invalidates the view; onDraw then scales that copy into the rect from getFrameLocation. Playback
 * runs on a background thread through run(), which steps index forward, or backward while reverse
 * is true, every sleepTime ms; setCurrentTime and setCurrentItem jump straight to one frame. A
 * config must be given through setConfig or startAnimation before any drawing, and stop and
 * onDetachedFromWindow hand the loader's bitmaps and the frame copy back.
 */
package com.prilaren.indie.media.fxsticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.prilaren.indie.util.AspectRatioUtil;
import com.prilaren.indie.util.ThreadUtil;

public class FxStickerView extends AppCompatImageView implements Runnable {

    /**
     * Position in config.framePaths of the frame to draw; written by the playback thread and by
     * setCurrentTime, setCurrentItem, start and the config setters.
     */
    private int index;
    private volatile boolean playing = false;
    private volatile boolean reverse = false;
    /**
     * Delay between frames in ms; 1000 / 24 is 41 after integer division, about 24 frames per
     * second.
     */
    private int sleepTime = 1000 / 24;

    private FxStickerData config;

    private int viewWidth;
    private int viewHeight;

    /**
     * Private copy of the current frame, guarded by lock; onDraw reads only this copy, never the
     * loader's CachedBitmap.
     */
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    /**
     * Destination rect, computed lazily from config and viewWidth/viewHeight; set back to null by
     * setConfig and startAnimation so it is computed again for the new config.
     */
    private Rect frameLocation = null;

    /**
     * Covers the whole frame copy; it is set each time frameBitmap is created.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    /**
     * Guards frameBitmap, frameCanvas and srcRect between the thread that draws frames and onDraw
     * on the UI thread.
     */
    private final Object lock = new Object();

    public FxStickerView(Context context) {
        super(context);
    }

    public FxStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is recorded before super, so a dimension is still set when super
        // throws IllegalStateException, which is only printed.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to frame 0 without drawing or starting playback; viewWidth and viewHeight, not the
     * view's own size, feed getFrameLocation.
     */
    public synchronized void setConfig(FxStickerData stickerData, int viewWidth, int viewHeight) {
        this.config = stickerData;
        index = 0;
        frameLocation = null;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }


    /**
     * Starts at stickerData.startIndex, draws that first frame in the background, and applies the
     * alpha on the UI thread through post.
     */
    public synchronized void startAnimation(FxStickerData stickerData, int viewWidth, int viewHeight) {
        this.config = stickerData;
        index = stickerData.startIndex;
        frameLocation = null;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Polled because the loader may not have the frame decoded yet; each attempt also enqueues
        // the next frame.
        ThreadUtil.runInBackground(this::drawFrameUntilReady);
        post(this::applyAlpha);
    }

    /**
     * Ends once drawCurrentFrame reports success, or when it throws. Exceptions are logged and
     * end the poll; otherwise the poll retries every 50 ms.
     */
    private void drawFrameUntilReady() {
        while (true) {
            try {
                if (drawCurrentFrame()) {
                    break;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    private void applyAlpha() {
        setAlpha(config.alpha);
    }

    /**
     * Does nothing if already playing or there are no frame paths. A new thread is launched only
     * when reverse is false: while reverse is true, the loop in run() is still alive, because it
     * continues on playing or reverse. Clearing reverse then makes that loop go forward.
     */
    public void start() {
        if (playing || config == null || config.framePaths == null) {
            return;
        }
        playing = true;
        index = 0;
        if (!reverse) {
            ThreadUtil.runInBackground(this);
        }
        reverse = false;
    }

    public void stop() {
        // Clearing both flags lets run() leave its loop after its current sleep.
        playing = false;
        reverse = false;
        if (config != null && config.framePaths != null) {
            StickerImageLoader.getInstance().releaseAll(config.id, config.framePaths);
        }

        // Recycled under lock so onDraw never draws it while it is being recycled.
        synchronized (lock) {
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }
    }

    public void setSleepTime(int sleepTime) {
        // Read on every loop pass, so a new value applies from the next frame.
        this.sleepTime = sleepTime;
    }


    @Override
    public void run() {
        // Each pass sleeps first and then checks the flags again, so a stop during the sleep draws
        // no further frame. index moves only when the frame was drawn; a frame not yet loaded is
        // retried on the next tick instead of being skipped. With 10 frames, index 9 going forward
        // becomes 10 % 10 = 0.
        while (playing || reverse) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!playing && !reverse) {
                continue;
            }
            if (!reverse) {
                try {
                    if (drawCurrentFrame()) {
                        index = ((index + 1) % config.framePaths.size());
                        if (index < 0) {
                            index += config.framePaths.size();
                        }
                    }
                } catch (Exception e) {
                    // The failed draw is logged and the loop tries the same index on the next
                    // tick.
                    Log.e("FxStickerView", "redraw: 位图为空或释放了");
                }
            } else {
                try {
                    if (drawCurrentFrame()) {
                        // Java's % keeps the sign of the dividend: with 10 frames, index 0 gives
                        // -1 % 10 = -1, which the check below turns into 9.
                        index = ((index - 1) % config.framePaths.size());
                        if (index < 0) {
                            index += config.framePaths.size();
                        }
                    }
                } catch (Exception e) {
                    Log.e("FxStickerView", "redraw: 位图为空或释放了");
                }
            }
        }
        Log.e("FxStickerView", "动画停止播放");
    }

    /**
     * Maps a time proportionally onto the frames, with getDurationUs as the full length, so
     * currentTime is in microseconds. Example: duration 2 s is 2,000,000 µs; with 10 frames,
     * 500,000 gives 0.25 * 10 = 2.5, so index 2. Later times clamp to 9 and negative times to 0.
     * Nothing is redrawn when the index stays the same.
     */
    public void setCurrentTime(float currentTime) {
        if (config == null || config.framePaths == null || config.framePaths.size() == 0) {
            return;
        }
        int targetIndex = ((int) (currentTime / getDurationUs() * config.framePaths.size()));
        targetIndex = Math.max(0, Math.min(targetIndex, config.framePaths.size() - 1));
        if (index == targetIndex) {
            return;
        } else {
            index = targetIndex;
        }
        try {
            drawCurrentFrame();
        } catch (Exception e) {
            Log.e("FxStickerView", "redraw: 位图为空或释放了");
        }
    }

    public long getDurationUs() {
        // config.duration is in seconds, scaled to microseconds; with no config it gives 1.
        return config != null ? (long) (config.duration * 1E6f) : 1L;
    }

    /**
     * The index is used as given; drawCurrentFrame reads framePaths at it, and anything it throws
     * is logged.
     */
    public void setCurrentItem(int index) {
        if (config == null || config.framePaths == null || config.framePaths.size() == 0) {
            return;
        }
        this.index = index;

        try {
            drawCurrentFrame();
        } catch (Exception e) {
            Log.e("FxStickerView", "redraw: 位图为空或释放了");
        }
    }

    /**
     * Returns false when there are no paths, when the loader has no CachedBitmap for the key, or
     * when its bitmap is null or recycled; otherwise it copies the frame and posts an invalidate.
     * The adjacent frame is requested before the null check, so the prefetch happens even when the
     * current frame is missing.
     */
    private boolean drawCurrentFrame() throws Exception {
        if (config.framePaths == null || config.framePaths.size() == 0) {
            return false;
        }

        String key = config.framePaths.get(index);
        CachedBitmap cachedBitmap = StickerImageLoader.getInstance().getImage(key);

        if (!reverse) {
            loadNextFrame(); //提前开始加载下一张图片
        } else {
            loadPrevFrame();
        }

        if (cachedBitmap == null) {
            return false;
        }

        synchronized (lock) {
            if (cachedBitmap == null) {
                return false;
            }

            // Also holds the CachedBitmap's monitor while its bitmap is checked and copied, so
            // other code that locks the same object cannot change it in between.
            synchronized (cachedBitmap) {

                Bitmap cachedFrameBitmap = cachedBitmap.getBitmap();
                if (cachedFrameBitmap == null || cachedFrameBitmap.isRecycled()) {
                    Log.e("FxStickerView", "已被释放" + index);
                    return false;
                }

                // Reallocated only when the width changes; frames of equal width reuse the
                // existing copy, canvas and srcRect.
                if (frameBitmap == null || frameBitmap.getWidth() != cachedFrameBitmap.getWidth()) {
                    if (frameBitmap != null && !frameBitmap.isRecycled()) {
                        frameBitmap.recycle();
                    }
                    srcRect.set(0, 0, cachedFrameBitmap.getWidth(), cachedFrameBitmap.getHeight());
                    frameBitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
                    frameCanvas = new Canvas(frameBitmap);
                }

                try {
                    // Clearing first keeps transparent pixels of the new frame from showing the
                    // previous frame through them.
                    frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    frameCanvas.drawBitmap(cachedFrameBitmap, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // postInvalidate because this usually runs off the UI thread; onDraw then draws the new
        // copy.
        postInvalidate();
        return true;
    }

    //加载下一张图片
    public void loadNextFrame() {
        if (frameLocation == null) {
            frameLocation = getFrameLocation();
        }
        int nextIndex = (index + 1) % config.framePaths.size();

        LoadRequest loadRequest = new LoadRequest(config.id, config.framePaths, nextIndex);
        loadRequest.width = frameLocation.width();
        loadRequest.height = frameLocation.height();
        StickerImageLoader.getInstance().enqueue(loadRequest);
    }

    /**
     * 加载上一张图
     */
    public void loadPrevFrame() {
        if (frameLocation == null) {
            frameLocation = getFrameLocation();
        }
        // With 10 frames, index 0 gives -1, and adding the size turns it into 9.
        int prevIndex = (index - 1) % config.framePaths.size();
        if (prevIndex < 0) {
            prevIndex = prevIndex + config.framePaths.size();
        }

        LoadRequest loadRequest = new LoadRequest(config.id, config.framePaths, prevIndex);
        loadRequest.width = frameLocation.width();
        loadRequest.height = frameLocation.height();
        StickerImageLoader.getInstance().enqueue(loadRequest);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameLocation == null) {
            frameLocation = getFrameLocation();
        }
        if (frameLocation == null) {
            return;
        }
        dstRect.set(frameLocation.left, frameLocation.top, frameLocation.right, frameLocation.bottom);

        synchronized (lock) {
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                try {
                    canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //拿到frame的位置
    private Rect getFrameLocation() {

        // In fit-screen mode the rect comes from AspectRatioUtil for the view size and
        // aspectRatio, and the margins and scales are ignored.
        if (config.fitScreen) {
            return AspectRatioUtil.getFitRect(viewWidth, viewHeight, config.aspectRatio);
        }

        int stickerW;
        int stickerH;
        float viewRatio = (viewWidth * 1.0f) / (viewHeight * 1.0f);

        // Example: a 1000x500 view has ratio 2.0; with aspectRatio 1.0, stickerH = 500 and
        // stickerW = 500. widthScale 0.5 gives 250, and stickerRatio 2 gives height 125. marginTop
        // 0.1 gives gapY 50, and with no side margins gapX = (1000 - 250) / 2 = 375, so the result
        // is Rect(375, 50, 625, 175).
        if (viewRatio > config.aspectRatio) {
            stickerH = (int) (viewHeight * config.aspectRatio);
            stickerW = stickerH;
        } else {
            stickerW = viewWidth;
        }

        stickerW = (int) (stickerW * config.widthScale);

        stickerH = (int) (stickerW / config.stickerRatio);

        int gapY, gapX;
        // Margins are fractions of the view size. Top wins over bottom, and a bottom margin is
        // measured up from the bottom edge minus the sticker height; with neither, the sticker
        // sits at the top.
        if (config.marginTop > 0) {
            gapY = (int) (viewHeight * config.marginTop);
        } else if (config.marginBottom > 0) {
            gapY = (int) (viewHeight - (viewHeight * config.marginBottom) - (stickerH));
        } else {
            gapY = 0;
        }

        // Left wins over right; with neither, the sticker is centred horizontally.
        if (config.marginLeft > 0) {
            gapX = (int) (viewWidth * config.marginLeft);
        } else if (config.marginRight > 0) {
            gapX = (int) (viewWidth - (viewWidth * config.marginRight) - (stickerW));
        } else {
            gapX = (int) ((viewWidth - stickerW) / 2.0f);
        }

        return new Rect(gapX, gapY, gapX + stickerW, gapY + stickerH);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the playback loop and hands back the loader's bitmaps for this sticker before the
        // view is detached.
        stop();
        super.onDetachedFromWindow();
        synchronized (lock) {
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (config != null) {
            StickerImageLoader.getInstance().releaseAll(config.id, config.framePaths);
        }
        Log.e("FxStickerView", "onDetachedFromWindow: ");
    }
}
