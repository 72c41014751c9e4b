/*
 * Lazily created singleton over one SharedPreferences file that holds the rated flag, the save
 * count and the launch count. The file is opened only if App.appContext is already set when the
 * instance is first created. Otherwise prefs and editor stay null for the life of the process:
 * every getter returns its fallback and every write does nothing.
 */
package com.prilaren.indie.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.indie.App;

/**
 * 本地数据文件，存储用户基本信息
 */
public class StatusStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static volatile StatusStore instance;

    /**
     * Double-checked locking on KeySuffix.class; the volatile field lets the unlocked null check
     * see a fully built instance.
     */
    public static StatusStore getInstance() {
        if (instance == null) {
            synchronized (KeySuffix.class) {
                if (instance == null) {
                    instance = new StatusStore();
                }
            }
        }
        return instance;
    }

    private StatusStore() {
        if (App.appContext != null) {
            // The file name ends with the suffix from KeySuffix.
            String fileName = "StatusData" + KeySuffix.getInstance().getSuffix();
            prefs = App.appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public void markRated() {
        if (editor == null) {
            return;
        }
        editor.putBoolean("rated", true).apply();
    }

    public boolean isRated() {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("rated", false);
    }

    public void incrementSaveCount() {
        if (prefs == null || editor == null) {
            return;
        }
        // A missing count is read as 0, so the first call stores 1; before any call, getSaveCount
        // returns -1 rather than 0.
        int oldCount = prefs.getInt("saveCount", 0);
        editor.putInt("saveCount", oldCount + 1).apply();
    }

    public int getSaveCount() {
        if (prefs == null) {
            return -1;
        }
        return prefs.getInt("saveCount", -1);
    }

    public void incrementLaunchCount() {
        if (prefs == null || editor == null) {
            return;
        }
        int oldCount = prefs.getInt("launchCount", 0);
        editor.putInt("launchCount", oldCount + 1).apply();
    }

    public int getLaunchCount(int defaultValue) {
        if (prefs == null || editor == null) {
            return defaultValue;
        }
        return prefs.getInt("launchCount", defaultValue);
    }
}
