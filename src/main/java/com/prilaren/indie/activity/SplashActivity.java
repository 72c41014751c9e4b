/*
 * Launch screen that closes itself when it is not the root of its task or when the native library
 * failed to load. Otherwise it shows the splash layout, opens MainActivity after a 100 ms delay
 * and then finishes itself.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import androidx.appcompat.app.AppCompatActivity;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.App;
import com.prilaren.indie.util.KeyboardUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set by the first launchMain call, so any later call returns without starting MainActivity
     * again.
     */
    private boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance that is not the root of its task just closes.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        if(!App.nativeLoaded) {
            ToastUtil.showLong("This device is not supported by the app");
            finish();
            return;
        }

        KeyboardUtil.initWindow(this);
        setContentView(R.layout.activity_splash);
        ThreadUtil.runOnMainThreadDelayed(this::launchMain, 100L);
    }

    private void launchMain() {
        if (launched) {
            return;
        }

        launched = true;

        try {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        } catch (AndroidRuntimeException e) {
            // Launch failure is ignored; the splash closes either way
        }
        finish();
    }

}
