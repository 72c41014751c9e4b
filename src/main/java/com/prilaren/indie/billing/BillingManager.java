/*
 * Keeps three static unlock flags in step with purchases from a wrapped store client. init first
 * replays the skus cached in SharedPreferences and any still-running free trial, then attaches the
 * listener and starts the client. On connection the listener queries purchases, and each restored
 * or consumed purchase passes through grantSku and is written back to the cache. purchase and
 * subscribe hold a single pending callback, which the listener answers and then clears. prefs is
 * set only by init, so most helpers that read it return a default before init has run.
 */
package com.prilaren.indie.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prilaren.indie.App;
import com.prilaren.indie.util.RandomUtil;

import java.util.Collection;
import java.util.Map;

import com.cerdillac.storyeffecteditor.R;

/**
 * Static front over com.prilaren.billing.BillingManager. It keeps the unlock flags and caches
 * granted skus in "billing_cache", so the flags come back before any store query answers.
 */
public class BillingManager {

    //RSA公钥
    public static String publicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    //是否解锁去水印
    public static volatile boolean proUnlocked;

    //vip是否解锁
    public static volatile boolean vipUnlocked;

    //是否购买了会员（订阅或买断）
    public static volatile boolean subscribed;

    //当前的支付结果回调
    private static PurchaseCallback pendingCallback;

    /**
     * Opened in loadCachedSkus and null until init runs.
     */
    private static SharedPreferences prefs;

    public interface PurchaseCallback {
        void result(boolean s, String msg);
    }

    /**
     * Store events arrive here. Each branch that ends a purchase attempt nulls pendingCallback
     * afterwards, so a stored callback is answered at most once.
     */
    private static com.prilaren.billing.BillingManager.PurchaseListener billingListener = new com.prilaren.billing.BillingManager.PurchaseListener() {

        @Override
        public void onConnected() {
            // Each connection triggers a purchase query whose result lands in onPurchasesRestored
            // and refreshes the flags from the store.
            com.prilaren.billing.BillingManager.getInstance().queryPurchases();
        }

        @Override
        public void onConnectFailed() {
        }

        @Override
        public void onPurchaseConsumed(Purchase p, String token) {
            //获得商品购买成功权益
            if (p != null) {
                // The flags are raised and cached before the callback runs, so the caller already
                // sees them unlocked when told of success.
                grantSku(p.getSku());
                saveSku(p.getSku(), true);
            }

            if (pendingCallback != null) {
                pendingCallback.result(true, "");
                pendingCallback = null;
            }
        }

        @Override
        public void onPurchaseFailed(String s, String msg, boolean cancelled) {
            if (pendingCallback != null) {
                pendingCallback.result(false, "fail");
                pendingCallback = null;
            }
        }

        @Override
        public void onPurchasesRestored(Map<String, Purchase> map) {
            //检查商品存在性
            if (map == null || map.isEmpty()) {
                // Nothing was restored, so the cache is overwritten with an empty string and the
                // next start grants nothing. The flags are kept only while a free trial is still
                // running.
                saveSku("", false);
                //未恢复找到任何商品
                if (BillingManager.isFreeTrialActive()) {
                    return;
                }
                lockAll();
            } else {
                Collection<Purchase> ps = map.values();
                // The cache is reset before the loop so it ends up holding exactly the restored
                // skus, e.g. ",a,b" for skus a and b; grantSku skips the empty first entry. Flags
                // are only raised in this branch, never lowered.
                saveSku("", false);
                for (Purchase p : ps) {
                    grantSku(p.getSku());
                    saveSku(p.getSku(), true);
                }
            }
        }

        @Override
        public void onCancelled() {
            pendingCallback = null;
        }

    };


    public static void init(Context context) {
        // The cache must load first because it opens prefs, which restoreFreeTrial reads. Both run
        // before the client starts, so the flags are set before any store answer. The listener is
        // attached before init starts the client.
        loadCachedSkus();

        restoreFreeTrial();

        com.prilaren.billing.BillingManager.getInstance().setListener(billingListener);
        com.prilaren.billing.BillingManager.getInstance().init(context, publicKey);
    }

    private static void loadCachedSkus() {
        prefs = App.appContext.getSharedPreferences("billing_cache", Context.MODE_PRIVATE);
        String skus = prefs.getString("unlocked_skus", "");
        if (TextUtils.isEmpty(skus)) {
            return;
        }

        // split drops trailing empty strings, so a value of only commas gives an empty array. A
        // leading empty entry remains, and grantSku ignores it.
        String[] skuArray = skus.split(",");
        if (skuArray.length == 0) {
            return;
        }

        for (String sku: skuArray) {
            grantSku(sku);
        }
    }

    private static void saveSku(String sku, boolean merge) {
        if (prefs == null) {
            return;
        }

        String skus = prefs.getString("unlocked_skus", "");
        if (merge) {
            // Merging appends without checking, so buying the same sku twice stores it twice.
            // Repeated entries just set the same flags again on the next load.
            skus = skus + "," + sku;
        } else {
            skus = sku;
        }
        prefs.edit().putString("unlocked_skus", skus).apply();
    }

    public static void purchase(Activity context, String sku, PurchaseCallback callback) {
        if (!com.prilaren.billing.BillingManager.getInstance().isReady()) {
            //检查不通过
            if (callback != null) {
                callback.result(false, "Google service is not available");
            }
            return;
        }

        // Only one callback is kept. A second purchase started before the first ends replaces it,
        // and the earlier caller is never answered.
        pendingCallback = callback;
        com.prilaren.billing.BillingManager.getInstance().purchase(context, sku, "inapp");
    }

    public static void subscribe(Activity context, String sku, PurchaseCallback callback) {
        if (!com.prilaren.billing.BillingManager.getInstance().isReady()) {
            //检查不通过
            if (callback != null) {
                callback.result(false, "Google service is not available");
            }
            return;
        }

        // Subscriptions need an extra capability check that one-off purchases skip.
        if (!com.prilaren.billing.BillingManager.getInstance().areSubscriptionsSupported()) {
            if (callback != null) {
                callback.result(false, "Subscription not supported, please update Google Play");
            }
            return;
        }

        pendingCallback = callback;
        com.prilaren.billing.BillingManager.getInstance().purchase(context, sku, "subs");
    }

    //取消保存的回调 回调被clear后 购买如果成功还是会触发权益下发 但不会触发结果回调
    public static void clearCallback() {
        pendingCallback = null;
    }

    //权益下发 用于恢复购买和购买成功时给予权益
    private static void grantSku(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }

        // The monthly, yearly and one-time skus all unlock everything and mark the user
        // subscribed. The watermark sku only sets proUnlocked, and unknown skus change nothing.
        if (sku.equals("com.cerdillac.storyeffecteditor.monthly")) {
            subscribed = true;
            unlockAll();
        } else if (sku.equals("com.cerdillac.storyeffecteditor.yearly")) {
            subscribed = true;
            unlockAll();
        } else if (sku.equals("com.cerdillac.storyeffecteditor.onetime")) {
            subscribed = true;
            unlockAll();
        } else if (sku.equals("com.cerdillac.storyeffecteditor.removewatermark")) {
            proUnlocked = true;
        }
    }

    public static void unlockAll() {
        proUnlocked = true;
        vipUnlocked = true;
    }

    public static void lockAll() {
        proUnlocked = false;
        vipUnlocked = false;
        subscribed = false;
    }

    /**
     * Unlocks at once and records the start time and length in days. restoreFreeTrial and
     * isFreeTrialActive read these keys back.
     */
    public static void startFreeTrial(int days) {
        unlockAll();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("free_trial", 1);
        editor.putLong("free_trial_time", System.currentTimeMillis());
        editor.putInt("vip_free_days", days);
        editor.apply();
    }

    //兼容老的逻辑
    public static boolean isTrialStarted() {
        if (prefs == null) {
            return true;
        }

        // Reads the trial marker from a second preferences file named after the app and copies any
        // positive value into billing_cache. Only a stored value of exactly 1 makes this return
        // true.
        SharedPreferences oldPrefs = App.appContext.getSharedPreferences(App.appContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        int oldTrial = oldPrefs.getInt("free_trial", 0);

        if (oldTrial > 0) {
            prefs.edit().putInt("free_trial", oldTrial).apply();
        }

        return prefs.getInt("free_trial", 0) == 1;
    }

    //会在init内部调一次
    private static boolean restoreFreeTrial() {
        if (prefs == null) {
            return false;
        }

        int started = prefs.getInt("free_trial", 0);
        long trialTime = prefs.getLong("free_trial_time", 0);
        int days = prefs.getInt("vip_free_days", 0);

        if (started == 1) {
            // Counts elapsed whole days, truncated. With a 3-day trial, 71 hours gives 2 and stays
            // unlocked, while 72 hours gives 3 and fails.
            if ((System.currentTimeMillis() - trialTime) / 1000 / 3600 / 24 < days) {
                unlockAll();
                return true;
            }
        }

        if (started == 1) {
            // An expired trial has its start time zeroed, so later checks measure from the epoch
            // and stay expired. free_trial stays 1.
            prefs.edit().putLong("free_trial_time", 0).apply();
        }
        return false;
    }

    public static boolean isFreeTrialActive() {
        if (prefs == null) {
            return false;
        }

        int started = prefs.getInt("free_trial", 0);
        long trialTime = prefs.getLong("free_trial_time", 0);
        int days = prefs.getInt("vip_free_days", 0);
        if (started == 1) {
            if ((System.currentTimeMillis() - trialTime) / 1000 / 3600 / 24 < days) {
                return true;
            }
        }
        return false;
    }

    public static int getLuckyNumber() {
        if (prefs == null) {
            return 100;
        }

        // -1 means no number is stored yet. The first value drawn from RandomUtil.randomInt(1,
        // 100) is saved and returned on every later call.
        int luckyNum = prefs.getInt("luckyNum", -1);
        if (luckyNum < 0) {
            luckyNum = RandomUtil.randomInt(1, 100);
            prefs.edit().putInt("luckyNum", luckyNum).apply();
        }
        return luckyNum;
    }
}
