/*
 * A process-wide singleton that keeps a sliding window of decoded sticker frames in a shared,
 * reference-counted cache. enqueue queues a LoadRequest, or merges it into a pending request for
 * the same sticker id, and wakes the background thread. That thread drains the queue; for each
 * request it loads the frames around the request's index and releases the others, using the
 * sticker id as the reference owner. The queue is guarded by the pending list's monitor, the cache
 * map by its own, and each CachedBitmap by its own. Locks are always taken cache first, then item.
 */
package com.prilaren.indie.media.fxsticker;

import android.graphics.Bitmap;

import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.utils.EncryptShaderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerImageLoader implements Runnable {

    private static volatile StickerImageLoader instance;

    /**
     * Double-checked locking on a volatile field; the first caller also starts the background
     * thread.
     */
    public static StickerImageLoader getInstance() {
        if (instance == null) {
            synchronized (StickerImageLoader.class) {
                if (instance == null) {
                    instance = new StickerImageLoader();
                    instance.start();
                }
            }
        }
        return instance;
    }

    private final List<LoadRequest> pending = new ArrayList<>();
    private boolean running = false;
    private final Map<String, CachedBitmap> cache = new HashMap<>();

    private StickerImageLoader() {
    }

    @Override
    public void run() {
        while (running) {
            synchronized (pending) {
                // Waits only when the queue is empty; the inner loop then drains every queued
                // request before waiting again.
                if (pending.size() == 0) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            while (running) {
                LoadRequest request = null;
                synchronized (pending) {
                    if (pending.size() > 0) {
                        request = pending.get(0);
                        pending.remove(0);
                    }
                }

                if (request == null) {
                    break;
                }

                List<String> ids = request.paths;
                if (ids.isEmpty()) {
                    continue;
                }
                final int current;
                // The index is read under the request's lock because enqueue may be copying a
                // newer request into it.
                synchronized (request) {
                    current = request.index;
                }
                // keep the previous, current and next two frames loaded, release the rest
                final int start = (current - 1 + ids.size()) % ids.size();
                // Example: with 10 paths and current 0, start is 9 and end is 2, so the window
                // wraps and keeps 9, 0, 1 and 2. An empty path list is skipped above.
                final int end = (current + 2) % ids.size();
                int index = 0;
                for (String id : ids) {
                    // start == end only when the list has 1 or 3 paths, and then every path is
                    // kept. Example: with 10 paths and current 4, start is 3 and end is 6, so
                    // paths 3 to 6 are loaded and the rest released.
                    if (start == end || (start > end && (index >= start || index <= end))
                            || (start < end && index >= start && index <= end)) {
                        loadImage(request.stickerId, id, request.width, request.height);
                    } else {
                        releaseImage(request.stickerId, id);
                    }

                    index++;
                }
            }
        }
    }

    public void releaseImage(int u, String path) {
        synchronized (cache) {
            CachedBitmap item = cache.get(path);
            if (item == null) {
                return;
            }
            // Drops only owner u's reference; the entry leaves the map once the item no longer
            // holds a bitmap.
            synchronized (item) {
                item.release(u);
                if (item.getBitmap() == null) {
                    cache.remove(path);
                }
            }
        }
    }

    public void loadImage(int u, String path, int width, int height) {
        CachedBitmap item;
        synchronized (cache) {
            item = cache.get(path);
            // A cached path only gains a reference for u; it is not decoded again.
            if (item != null) {
                synchronized (item) {
                    item.addRef(u);
                }
                return;
            }
        }

        Bitmap bitmap;
        // A positive width*height asks for a sized decode; zero or negative dimensions load the
        // image at full size.
        if (width * height > 0) {
            // Decoding runs outside the cache lock, so other lookups are not blocked while a file
            // loads.
            bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path, width, height);
        } else {
            bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
        }
        if (bitmap == null) {
            // A failed decode caches nothing, so the path is tried again on the next request.
            return;
        }
        item = CachedBitmap.obtain(bitmap);
        item.addRef(u);
        item.key = path;
        synchronized (cache) {
            cache.put(path, item);
        }
    }

    public void enqueue(LoadRequest request) {
        synchronized (pending) {
            for (LoadRequest r : pending) {
                if (r.stickerId == request.stickerId) {
                    synchronized (r) {
                        // Keeps at most one pending request per sticker id; a newer request
                        // overwrites the queued one in place instead of queuing again.
                        r.copyFrom(request);
                    }
                    return;
                }
            }
            pending.add(request);
            // Only a newly added request wakes the thread; a merge leaves the wakeup to the
            // request already queued.
            pending.notify();
        }
    }

    public CachedBitmap getImage(String path) {
        if (path == null) {
            return null;
        }
        synchronized (cache) {
            return cache.get(path);
        }
    }

    public void releaseAll(Integer u, List<String> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        synchronized (cache) {
            for (String id : ids) {
                CachedBitmap item = cache.get(id);
                if (item != null) {
                    // The entry is removed from the map even if other owners still hold
                    // references, then only u's reference is dropped.
                    cache.remove(id);
                    item.release(u);
                }
            }
        }
    }

    private void start() {
        // Guards against starting a second worker thread on the same instance.
        if (running) {
            return;
        }

        running = true;
        ThreadUtil.runInBackground(this);
    }
}
