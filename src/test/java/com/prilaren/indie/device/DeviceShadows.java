package com.prilaren.indie.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins for the device's media stack that read the picked file itself. Enabled for all tests in
 * src/test/resources/robolectric.properties:
 * shadows=com.prilaren.indie.device.DeviceShadows$Extractor,com.prilaren.indie.device.DeviceShadows$Codec,com.prilaren.indie.device.DeviceShadows$Texture
 */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /**
     * MediaExtractor opened on a file path (or file:// Uri) reads that file with isoparser through
     * {@link MediaDevice#info} and hands out its real samples one by one, with their presentation
     * times, sync flags and seeking, as on a device (Robolectric's ShadowMediaExtractor knows
     * registered bytes only, with no sample times or seeking).
     */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private MediaDevice.Info info;
        private boolean[] selected;
        private int[] cursor;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            info = MediaDevice.info(path);
            if (info == null) {
                throw new IOException("Failed to instantiate extractor.");
            }
            MediaDevice.addDecoders(info);
            selected = new boolean[info.tracks.size()];
            cursor = new int[info.tracks.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            setDataSource(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            setDataSource(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        }

        @Implementation
        protected int getTrackCount() {
            return info == null ? 0 : info.tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return new MediaFormat(info.tracks.get(index).format);
        }

        @Implementation
        protected void selectTrack(int index) {
            selected[index] = true;
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected[index] = false;
        }

        /** The selected track whose next sample comes first in time, or -1 when all are read out. */
        @Implementation
        protected int getSampleTrackIndex() {
            int best = -1;
            for (int i = 0; info != null && i < selected.length; i++) {
                MediaDevice.TrackData t = info.tracks.get(i);
                if (selected[i] && cursor[i] < t.sizes.length
                        && (best < 0 || t.timesUs[cursor[i]] < info.tracks.get(best).timesUs[cursor[best]])) {
                    best = i;
                }
            }
            return best;
        }

        private MediaDevice.TrackData track() {
            int i = getSampleTrackIndex();
            return i < 0 ? null : info.tracks.get(i);
        }

        private int sample() {
            return cursor[getSampleTrackIndex()];
        }

        @Implementation
        protected long getSampleTime() {
            return track() == null ? -1 : track().timesUs[sample()];
        }

        @Implementation
        protected long getSampleSize() {
            return track() == null ? -1 : track().sizes[sample()];
        }

        @Implementation
        protected int getSampleFlags() {
            return track() == null ? -1 : track().sync[sample()] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** Writes the sample at offset and sets position=offset, limit=offset+size, as the device does. */
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            MediaDevice.TrackData t = track();
            if (t == null) {
                return -1;
            }
            int size = t.sizes[sample()];
            if (buffer.capacity() - offset < size) {
                throw new IllegalArgumentException("Buffer too small for a " + size + "-byte sample");
            }
            buffer.clear().position(offset);
            buffer.put(t.data, t.offsets[sample()], size).limit(offset + size).position(offset);
            return size;
        }

        @Implementation
        protected boolean advance() {
            int i = getSampleTrackIndex();
            if (i >= 0) {
                cursor[i]++;
            }
            return i >= 0 && getSampleTrackIndex() >= 0;
        }

        /** Moves every selected track to the sync sample that the mode picks around timeUs. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int i = 0; info != null && i < selected.length; i++) {
                MediaDevice.TrackData t = info.tracks.get(i);
                int before = -1, after = -1;
                for (int s = 0; selected[i] && s < t.sizes.length; s++) {
                    if (t.sync[s] && t.timesUs[s] <= timeUs && (before < 0 || t.timesUs[s] >= t.timesUs[before])) {
                        before = s;
                    }
                    if (t.sync[s] && t.timesUs[s] >= timeUs && (after < 0 || t.timesUs[s] < t.timesUs[after])) {
                        after = s;
                    }
                }
                boolean next = mode == MediaExtractor.SEEK_TO_NEXT_SYNC || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                        && after >= 0 && (before < 0 || t.timesUs[after] - timeUs < timeUs - t.timesUs[before]);
                if (selected[i]) {
                    cursor[i] = next ? (after >= 0 ? after : t.sizes.length) : before >= 0 ? before : Math.max(after, 0);
                }
            }
        }

        @Implementation
        protected void release() {
            info = null;
        }
    }

    private static final Map<String, WeakReference<SurfaceTexture>> TEXTURES = new ConcurrentHashMap<>();

    /**
     * MediaCodec as Robolectric fakes it, plus what a device's decoder does for an output Surface
     * made from a SurfaceTexture: an output buffer released with render=true reaches the texture,
     * whose timestamp becomes the buffer's time and whose OnFrameAvailableListener is called on its
     * handler (the pixels stay blank: no GPU here).
     */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        private Surface surface;

        @Implementation
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                Object descrambler, int flags) {
            this.surface = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            long timeUs = render ? presentationTimeUs(index) : 0;
            super.releaseOutputBuffer(index, render);
            if (render) {
                frameAvailable(timeUs);
            }
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, long renderTimestampNs) {
            long timeUs = presentationTimeUs(index);
            super.releaseOutputBuffer(index, renderTimestampNs);
            frameAvailable(timeUs);
        }

        /** The encoder's input Surface, as a device's codec makes one for Surface-fed encoding (the frames drawn into it stay blank). */
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(false));
        }

        private long presentationTimeUs(int index) {
            MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
            return infos[index].presentationTimeUs;
        }

        private void frameAvailable(long timeUs) {
            String name = surface == null ? null : ReflectionHelpers.getField(surface, "mName");
            WeakReference<SurfaceTexture> texture = name == null ? null : TEXTURES.get(name);
            if (texture != null && texture.get() != null) {
                ((Texture) Shadow.extract(texture.get())).timestampNs = timeUs * 1000;
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
            }
        }
    }

    /** SurfaceTexture that a decoder can find from its Surface (named after it) and that keeps the last frame's time. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        private volatile long timestampNs;

        @Implementation
        protected void nativeInit(boolean detached, int texName, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
            TEXTURES.put(self.get().toString(), self);
        }

        @Implementation
        protected long nativeGetTimestamp() {
            return timestampNs;
        }

        private volatile int bufferWidth = 1, bufferHeight = 1;

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) {
            bufferWidth = Math.max(width, 1);
            bufferHeight = Math.max(height, 1);
        }
    }

    /**
     * A Surface made from a SurfaceTexture, as a device has it: lockCanvas gives a canvas over a buffer
     * of the texture's default size, and unlockCanvasAndPost hands the frame to the texture, whose
     * OnFrameAvailableListener is called (Robolectric's native Surface leaves such a Surface released).
     * Other Surfaces behave as Robolectric makes them. Needs its entry in robolectric.properties
     * (com.prilaren.indie.device.DeviceShadows$TextureSurface).
     */
    @Implements(Surface.class)
    public static class TextureSurface extends ShadowNativeSurface {
        private static final Map<Long, WeakReference<SurfaceTexture>> PRODUCERS = new ConcurrentHashMap<>();
        private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x7e57_0000_0000L);

        @RealObject
        private Surface realSurface;

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            long handle = NEXT_HANDLE.incrementAndGet();
            PRODUCERS.put(handle, new WeakReference<>(texture));
            return handle;
        }

        @Implementation
        protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
            WeakReference<SurfaceTexture> texture = PRODUCERS.get(handle);
            if (texture == null) {
                return ShadowNativeSurface.nativeLockCanvas(handle, canvas, dirty);
            }
            Texture shadow = texture.get() == null ? null : (Texture) Shadow.extract(texture.get());
            canvas.setBitmap(Bitmap.createBitmap(shadow == null ? 1 : shadow.bufferWidth, shadow == null ? 1 : shadow.bufferHeight,
                    Bitmap.Config.ARGB_8888));
            return handle;
        }

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            long handle = ReflectionHelpers.getField(realSurface, "mNativeObject");
            WeakReference<SurfaceTexture> texture = PRODUCERS.get(handle);
            if (texture == null) {
                super.unlockCanvasAndPost(canvas);
                return;
            }
            ReflectionHelpers.setField(realSurface, "mLockedObject", 0L);
            if (texture.get() != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
            }
        }

        @Implementation
        protected static void nativeRelease(long handle) {
            if (PRODUCERS.remove(handle) == null) {
                ShadowNativeSurface.nativeRelease(handle);
            }
        }

        @Implementation
        protected static boolean nativeIsValid(long handle) {
            return PRODUCERS.containsKey(handle) || ShadowNativeSurface.nativeIsValid(handle);
        }
    }
}
