/*
 * Eager singleton that shows popup ads through AdmobAdManager. showAd finds the hosting Activity
 * from the anchor view's context, passes on the close listener, and returns the Admob manager's
 * result. initContext copies the context held by AdManager, so AdManager must already have one
 * when it is called.
 */
package com.prilaren.ad.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.prilaren.ad.AdManager;
import com.prilaren.ad.admob.AdmobAdManager;
import com.prilaren.utils.ContextUtils;

public class PopAdManager {

    private Context context;
    private static PopAdManager instance = new PopAdManager();

    public static PopAdManager getInstance() {
        return instance;
    }

    public void initContext() {
        this.context = AdManager.getInstance().getContext();
    }

    public boolean showAd(View anchor, AdSlot adSlot, PopAdCloseListener popAdCloseListener) {
        Activity activity = ContextUtils.getActivity(anchor.getContext());
        return AdmobAdManager.getInstance().showAd(popAdCloseListener, activity);
    }
}
