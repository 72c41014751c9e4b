// Stand-in for Firebase Crashlytics (FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled),
// which no Maven registry serves here: it keeps the collection switch; nothing is ever reported.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
