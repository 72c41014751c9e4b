package com.prilaren.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.feedback.message.TalkRepository;
import com.prilaren.utils.SharedContext;

/**
 * Entry point of the feedback chat: set up once by AppBootstrap, then used by the app screens to
 * open the chat and to ask for the number of unread replies.
 */
public class Constants {
    /**
     * System property that overrides the feedback_server string resource.
     */
    public static final String PROPERTY_SERVER = "feedback_server";

    /**
     * The app edition passed to init; TalkManager picks the per-question default reply with it.
     */
    public static AppVersion appVersion = AppVersion.VERSION_GP;

    private static final Constants instance = new Constants();

    private String appKey = "";

    private Constants() {
    }

    public static Constants getInstance() {
        return instance;
    }

    public void init(String appKey, AppVersion version) {
        this.appKey = appKey == null ? "" : appKey;
        if (version != null) {
            appVersion = version;
        }
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The server base URL, always ending with '/': the "feedback_server" system property when
     * set, otherwise R.string.feedback_server.
     */
    public String getServerUrl() {
        String url = System.getProperty(PROPERTY_SERVER);
        Context context = SharedContext.context;
        if (TextUtils.isEmpty(url) && context != null) {
            url = context.getString(R.string.feedback_server);
        }
        if (url == null) {
            url = "";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public void showFeedback(Activity activity) {
        openFeedback(activity);
    }

    /**
     * Opens the chat screen.
     */
    public void openFeedback(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    /**
     * Asks the server how many replies arrived after the newest stored message. The callback
     * runs on a network thread, and not at all when the request fails.
     */
    public void requestUnreadCount(TalkRepository.UnreadCountCallback callback) {
        TalkRepository.getInstance().requestUnreadCount(callback);
    }
}
