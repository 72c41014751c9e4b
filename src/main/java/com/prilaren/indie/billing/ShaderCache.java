/*
 * Lazily creates one BlendFilter per type key and keeps it for reuse until releaseAll frees every
 * cached filter and empties the map. All access is synchronized on the cache instance.
 */
package com.prilaren.indie.billing;

import com.prilaren.indie.media.shader.BlendFilter;

import java.util.HashMap;

public class ShaderCache {
    private HashMap<Integer, BlendFilter> shaders;

    public ShaderCache() {
        shaders = new HashMap<>();
    }

    public synchronized void prepare() {

    }

    public synchronized BlendFilter getShader(int type) {
        BlendFilter shader = shaders.get(type);
        if (shader != null) {
            return shader;
        }

        // A miss builds and stores the filter, so later calls with the same type return the same
        // object.
        shader = new BlendFilter(type);
        shaders.put(type, shader);
        return shader;
    }

    public synchronized void releaseAll() {
        for (BlendFilter v: shaders.values()) {
            v.release();
        }
        shaders.clear();
    }
}
