/*
 * Receives fetchVersion's outcome; config is null whenever success is false.
 */
package com.prilaren.cdn;

import androidx.annotation.Nullable;

public interface VersionCallback {
    void onVersionResult(boolean success, @Nullable VersionConfig2 config);
}
