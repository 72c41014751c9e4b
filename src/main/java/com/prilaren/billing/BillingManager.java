/*
 * Wraps the Play Billing client in a process-wide singleton that connects, buys, restores and
 * verifies purchases, and reports back through one PurchaseListener. init builds the client once
 * and connects. Every later client call goes through executeWhenReady, which reconnects first if
 * needed. purchase records the pending SKU, its type and the consumable flag, queries the details
 * and launches the flow. The result arrives in onPurchasesUpdated, which keeps only
 * signature-verified purchases and then consumes or acknowledges the pending one. queryPurchases
 * sets restoring so that the same handler also reports every verified owned purchase. Only one
 * pending purchase is tracked at a time.
 */
package com.prilaren.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Static and replaced on every init call; every signature check in verifySignature uses it.
     */
    private static String publicKey;
    private BillingClient billingClient;
    private Context context;

    /**
     * State of the single in-flight purchase, set in purchase() and cleared after the consume or
     * acknowledge callback; calling purchase() again before that overwrites it.
     */
    private String pendingSku;
    private String pendingPayload;
    private boolean consumable;
    /**
     * Set by queryPurchases; onPurchasesUpdated clears it only when a listener is present, so the
     * next OK update delivers onPurchasesRestored.
     */
    private boolean restoring;

    /**
     * The holder creates the instance on the first getInstance call, through class initialization.
     */
    private interface InstanceHolder {
        BillingManager INSTANCE = new BillingManager();
    }

    private PurchaseListener listener;

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only one listener is kept; a new one replaces the previous one.
     */
    public void setListener(PurchaseListener purchaseListener) {
        if (listener != null) {
            listener = null;
        }
        listener = purchaseListener;
    }

    /**
     * A repeated call replaces the context and the key but keeps the existing client, and it
     * starts a new connection either way.
     */
    public void init(Context context, String publicKey) {
        this.context = context;
        BillingManager.publicKey = publicKey;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            Log.w("BillingManager", "<<<<<<< Billing Client has build. >>>>>>>>");
        }
        connect(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected();
                }
                Log.w("BillingManager", "<<<<<<< Google Play Service has connected. >>>>>>>");
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectFailed();
                }
            }
        });
    }

    /**
     * success runs only when setup reports OK and failure runs for any other code; either may be
     * null. A later disconnect is only logged and runs neither.
     */
    public void connect(final Runnable success, final Runnable failure) {
        if (billingClient == null) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    if (success != null) {
                        success.run();
                    }
                } else {
                    if (failure != null) {
                        failure.run();
                    }
                    Log.w("BillingManager", "<<<<<<< Google Play Service connected failed >>>>>>>" +
                            ", billingResponseCode: " + billingResponseCode);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("BillingManager", "<<<<<<< Google Play Service connected failed >>>>>>>");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            // Keyed by SKU, so if two verified purchases share a SKU, only the later one in the
            // list is kept.
            Map<String, Purchase> verifiedPurchases = new HashMap<>();
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    addVerifiedPurchase(purchase, verifiedPurchases);
                }
            }

            if (listener != null) {
                // Only the purchase whose SKU matches the one recorded by purchase() is consumed
                // or acknowledged; the other verified purchases are reported only when restoring.
                final Purchase pendingPurchase = verifiedPurchases.get(pendingSku);
                if (pendingPurchase != null) {
                    if (consumable) {
                        // force is true, so an unacknowledged purchase is consumed too. If the
                        // state is not PURCHASED, consume returns without a callback, so
                        // onPurchaseConsumed is not sent and the pending fields stay set.
                        consume(pendingPurchase, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                Log.w("BillingManager", "consume result: " + billingResult.getResponseCode()
                                        + ", msg: " + billingResult.getDebugMessage());

                                listener.onPurchaseConsumed(pendingPurchase, pendingPayload);

                                pendingSku = "";
                                pendingPayload = "";
                                consumable = false;
                            }
                        }, true);
                    } else {
                        // If the purchase is already acknowledged or not PURCHASED, acknowledge
                        // makes no call and this callback never runs. The listener still gets
                        // onPurchaseConsumed when it does run.
                        acknowledge(pendingPurchase, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                Log.w("BillingManager", "ack code: " + billingResult.getResponseCode()
                                        + ", msg: " + billingResult.getDebugMessage());

                                listener.onPurchaseConsumed(pendingPurchase, pendingPayload);

                                pendingSku = "";
                                pendingPayload = "";
                            }
                        });
                    }
                }

                // The map is the full verified set, which includes a pending purchase that was
                // just handled above.
                if (restoring) {
                    restoring = false;
                    listener.onPurchasesRestored(verifiedPurchases);
                }
            }
        } else if (billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User pressed back or canceled a dialog
            if (listener != null) {
                listener.onCancelled();
            }
        } else {
            if (listener != null) {
                // The pending fields are reported as they stand and are not cleared here; the
                // boolean is true only for ITEM_ALREADY_OWNED.
                listener.onPurchaseFailed(pendingSku, pendingPayload,
                        billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
            }


            Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + billingResponseCode);
        }
    }

    /**
     * A purchase whose signature fails, or whose check throws, is left out of the map.
     */
    private void addVerifiedPurchase(Purchase purchase, Map<String, Purchase> verifiedPurchases) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        if (!verifySignature(signedData, signature)) {
            return;
        }

        verifiedPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * Defaults to a non-consumable purchase, which is acknowledged rather than consumed.
     */
    public void purchase(Activity handler, String sku, String skuType) {
        purchase(handler, sku, skuType, false);
    }

    /**
     * The pending fields are recorded before the connection check, and pendingPayload holds the
     * SKU type. For example, purchase(a, "x", INAPP, true) leads to x being consumed once the flow
     * reports it as verified.
     */
    public void purchase(final Activity activity, final String sku, final String skuType, boolean consumable) {
        if (TextUtils.isEmpty(sku)) {
            Log.e("BillingManager", "purchase failed! sku is null");
            return;
        }
        pendingSku = sku;
        pendingPayload = skuType;
        this.consumable = consumable;
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                // The listener is not told about a rejected type, unsupported subscriptions or
                // empty details; the method just returns.
                if (!BillingClient.SkuType.SUBS.equals(skuType) && !BillingClient.SkuType.INAPP.equals(skuType)) {
                    Log.w("BillingManager", "<<<<<< Invalid SkuType!! >>>>>>");
                    return;
                }
                if (BillingClient.SkuType.SUBS.equals(skuType) && !areSubscriptionsSupported()) {
                    return;
                }

                List<String> skuList = new ArrayList<>(1);
                skuList.add(sku);
                querySkuDetails(skuType, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null
                                && !skuDetailsList.isEmpty()) {
                            // Only one SKU was queried, so the first entry is the one to buy.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(activity, flowParams);
                        }
                    }
                });
            }
        });
    }

    /**
     * The caller's listener always receives a non-null list. It is not called at all if the client
     * is missing or the connection attempt fails.
     */
    public void querySkuDetails(final String type, final List<String> skus, final SkuDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skus).setType(type);
                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList == null) {
                            skuDetailsList = Collections.emptyList();
                        }
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * restoring is set before the ready check, so if the connection fails, the flag stays set and
     * the next OK update still reports the restored purchases.
     */
    public void queryPurchases() {
        restoring = true;
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                // Subscription purchases are appended onto the in-app result's list. Any exception
                // in that step is only logged, so the in-app result is still handled.
                Purchase.PurchasesResult queryInAppResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                try {
                    if (areSubscriptionsSupported()) {
                        Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<Purchase> subPurchase = queryResult.getPurchasesList();
                            if (subPurchase != null && !subPurchase.isEmpty()) {
                                queryInAppResult.getPurchasesList().addAll(subPurchase);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("BillingManager", "query subscription purchase error!");
                }

                // The merged result is forwarded only if the in-app query was OK; a failed
                // subscription query does not block it.
                handleQueryResult(queryInAppResult);
            }
        });
    }

    private void handleQueryResult(Purchase.PurchasesResult queryResult) {
        if (billingClient == null) return;
        if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Replayed through onPurchasesUpdated while restoring is true, so the listener gets
            // onPurchasesRestored. A verified purchase matching a pending SKU is consumed or
            // acknowledged here as well.
            onPurchasesUpdated(queryResult.getBillingResult(), queryResult.getPurchasesList());
        }
    }

    /**
     * The purchase goes ahead when it is PURCHASED and either force is set or it is already
     * acknowledged. For example, with force false and an unacknowledged purchase it is skipped;
     * with force true and a PENDING purchase it is skipped too.
     */
    public void consume(@NonNull Purchase purchase, ConsumeResponseListener listener, boolean force) {
        boolean pass = force;
        if (purchase.isAcknowledged()) pass = true;
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !pass) return;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged is sent.
     */
    private void acknowledge(Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, listener);
        }
    }

    /**
     * Reads billingClient without a null check, so init must have run first.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Runs the task at once if the client is ready, otherwise after a successful reconnect. If the
     * reconnect fails, the task is dropped with only a log entry, and before init nothing happens.
     */
    private void executeWhenReady(final Runnable run) {
        if (billingClient == null) return;
        if (billingClient.isReady()) {
            run.run();
        } else {
            connect(run, null);
        }
    }

    /**
     * Any exception from the verifier counts as a failed check.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return SignatureVerifier.verify(publicKey, signedData, signature);
        } catch (Exception e) {
            Log.e("BillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * onPurchaseConsumed is sent after both a consume and an acknowledge, and its type is the SKU
     * type that was given to purchase().
     */
    public interface PurchaseListener {
        void onConnected();

        void onConnectFailed();

        void onCancelled();

        void onPurchasesRestored(Map<String, Purchase> purchases);

        void onPurchaseFailed(String sku, String type, boolean isOwnedUp);

        void onPurchaseConsumed(Purchase purchase, String type);
    }
}
