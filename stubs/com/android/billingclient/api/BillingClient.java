// Stand-in for Google Play Billing Library 3.x (BillingClient), which no Maven registry serves.
// It answers as a store where nothing has been bought: the connection succeeds, no purchase is owned,
// sku details come back for the asked skus (sku and type only), and a purchase flow ends without a
// purchase (BILLING_UNAVAILABLE, or ITEM_ALREADY_OWNED for an owned sku) and a null list.
// Callbacks run at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    /**
     * Test hook only: the in-app and subscription purchases the stand-in store reports as owned.
     * Nothing in the app fills these; a test adds Purchase objects (original JSON + signature), e.g.
     * {@code BillingClient.testOwnedInApp.add(new Purchase(json, signature))}, and clears them after.
     */
    public static final List<Purchase> testOwnedInApp = new ArrayList<>();
    public static final List<Purchase> testOwnedSubs = new ArrayList<>();

    private static final String TAG = "BillingClient";

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .toString()));
            }
        } catch (JSONException e) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /** No purchase sheet exists here, so the flow ends at once without a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails() != null ? params.getSkuDetails().getSku() : null;
        BillingResult result = owns(sku)
                ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store in this build");
        Log.w(TAG, "launchBillingFlow(" + sku + "): " + result.getDebugMessage());
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = SkuType.SUBS.equals(skuType) ? testOwnedSubs : testOwnedInApp;
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = remove(testOwnedInApp, params.getPurchaseToken())
                | remove(testOwnedSubs, params.getPurchaseToken());
        listener.onConsumeResponse(removed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
                params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    private static boolean owns(String sku) {
        for (Purchase p : testOwnedInApp) {
            if (p.getSku().equals(sku)) return true;
        }
        for (Purchase p : testOwnedSubs) {
            if (p.getSku().equals(sku)) return true;
        }
        return false;
    }

    private static boolean remove(List<Purchase> owned, String purchaseToken) {
        boolean removed = false;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }
}
