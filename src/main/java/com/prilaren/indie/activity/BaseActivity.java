/*
 * Base screen that draws no window background, hides the soft keyboard on every resume and pins
 * the font scale to 1 the same way App does.
 */
package com.prilaren.indie.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prilaren.indie.util.KeyboardUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration cfg = resources.getConfiguration();
        if (cfg.fontScale != 1) { // 非默认值
            cfg.fontScale = 1; // 设置默认值
            resources.updateConfiguration(cfg, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * True once the activity is finishing or already destroyed; use it to skip UI work on a
     * closing screen.
     */
    public boolean isFinishingOrDestroyed() {
        return isDestroyed() || isFinishing();
    }

}
