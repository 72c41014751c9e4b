// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which no Maven
// registry serves: connection callback, as called by com.prilaren.billing.BillingManager.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
