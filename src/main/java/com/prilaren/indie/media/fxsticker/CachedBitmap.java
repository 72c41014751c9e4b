/*
 * Wraps a Bitmap together with the set of sticker ids that use it, and reuses wrapper objects
 * through a static pool. obtain takes the last pooled wrapper, or makes a new one, and attaches
 * the bitmap. addRef records a user. release drops one, and once no ids remain it recycles the
 * bitmap, clears it and returns the wrapper to the pool.
 */
package com.prilaren.indie.media.fxsticker;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CachedBitmap {

  /**
   * Static, so all instances share it; obtain takes from its end and release appends.
   */
  private static List<CachedBitmap> pool = new ArrayList<>();

  public String key;//key

  private Bitmap bitmap;//位图
  private Set<Integer> refs = new HashSet<>();//引用

  private CachedBitmap() {
  }


  public static CachedBitmap obtain(Bitmap bitmap) {
    CachedBitmap cachedBitmap = null;
    if (pool.size() > 0) {
      cachedBitmap = pool.get(pool.size() - 1);
      pool.remove(pool.size() - 1);
    }

    if (cachedBitmap == null) {
      cachedBitmap = new CachedBitmap();
    }
    cachedBitmap.bitmap = bitmap;
    return cachedBitmap;
  }

  public void addRef(Integer stickerId) {
    refs.add(stickerId);
  }

  public void release(Integer stickerId) {
    refs.remove(stickerId);
    // Reached only once the last id is gone; removing an id that was never added changes nothing.
    if (refs.size() == 0) {
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
      bitmap = null;
      if (!pool.contains(this)) {
        pool.add(this);
      }
    }
  }


  public Bitmap getBitmap() {
    return bitmap;
  }


}
